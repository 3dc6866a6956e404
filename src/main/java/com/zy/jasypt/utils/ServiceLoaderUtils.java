/*
 * Finds the implementations of a service type with the JDK ServiceLoader and keeps them in the
 * order they are found. The loadFirst and loadLast helpers take one end of that list. Each call
 * scans again and creates new instances.
 */
package com.zy.jasypt.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * ServiceLoader工具类
 */
public class ServiceLoaderUtils {
	private ServiceLoaderUtils() {

	}

	public static <T> List<T> load(Class<T> clazz) {
		ServiceLoader<T> loader = ServiceLoader.load(clazz);

		Iterator<T> it = loader.iterator();
		List<T> rs = new ArrayList<>();
		// Each provider is created here, and a broken provider makes next throw
		// ServiceConfigurationError.
		while (it.hasNext()) {
			rs.add(it.next());
		}
		return rs;
	}

	public static <T> T loadFirst(Class<T> clazz) {
		List<T> rs = load(clazz);
		return rs.isEmpty() ? null : rs.get(0);
	}

	public static <T> T loadLast(Class<T> clazz) {
		List<T> rs = load(clazz);
		return rs.isEmpty() ? null : rs.get(rs.size() - 1);
	}

	/**
	 * Unlike loadFirst, it reports a missing implementation with a checked exception instead of
	 * null.
	 */
	public static <T> T getFirst(Class<T> clazz) throws ClassNotFoundException {
		List<T> rs = load(clazz);
		if (rs.isEmpty()) {
			throw new ClassNotFoundException(clazz.getName() + " implementor not found");
		}
		return rs.get(0);
	}

}
