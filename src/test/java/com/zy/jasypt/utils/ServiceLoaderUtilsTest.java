/*
 * Checks ServiceLoaderUtils against the nested Greeting types. load must find both registered
 * implementations, loadFirst and loadLast must pick by registration order, and getFirst must agree
 * with loadFirst. For a type with no registrations, load is empty, loadFirst and loadLast give
 * null, and getFirst throws ClassNotFoundException.
 */
package com.zy.jasypt.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServiceLoaderUtilsTest {

	public interface Greeting {
	}

	public interface Unregistered {
	}

	/**
	 * FirstGreeting must be registered for Greeting before LastGreeting, or the first and last
	 * asserts fail.
	 */
	public static class FirstGreeting implements Greeting {
	}

	public static class LastGreeting implements Greeting {
	}

	@Test
	void findsTheRegisteredImplementationsInOrder() throws ClassNotFoundException {
		// A count of 2 means exactly these two implementations are registered for Greeting, no
		// more.
		assertEquals(2, ServiceLoaderUtils.load(Greeting.class).size());
		assertTrue(ServiceLoaderUtils.loadFirst(Greeting.class) instanceof FirstGreeting);
		assertTrue(ServiceLoaderUtils.loadLast(Greeting.class) instanceof LastGreeting);
		assertTrue(ServiceLoaderUtils.getFirst(Greeting.class) instanceof FirstGreeting);
	}

	@Test
	void nothingRegistered() {
		assertTrue(ServiceLoaderUtils.load(Unregistered.class).isEmpty());
		assertNull(ServiceLoaderUtils.loadFirst(Unregistered.class));
		assertNull(ServiceLoaderUtils.loadLast(Unregistered.class));
		assertThrows(ClassNotFoundException.class, () -> ServiceLoaderUtils.getFirst(Unregistered.class));
	}
}
