/*
 * Checks DigestUtils round trips. DES with an 8-byte key must change the bytes and decrypt back,
 * and Base64 must turn "hello" into aGVsbG8= and back.
 */
package com.zy.jasypt.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DigestUtilsTest {

	@Test
	void desEncryptThenDecryptGivesTheDataBack() {
		byte[] key = "8bytekey".getBytes(StandardCharsets.UTF_8);
		byte[] data = "db.password=secret".getBytes(StandardCharsets.UTF_8);

		byte[] encrypted = DigestUtils.desEncrypt(data, key);

		assertFalse(Arrays.equals(data, encrypted));
		assertArrayEquals(data, DigestUtils.desDecrypt(encrypted, key));
		// DES keys are 8 bytes, so a 4-byte key must fail, surfacing as an unchecked exception.
		assertThrows(RuntimeException.class, () -> DigestUtils.desEncrypt(data, new byte[4]));
	}

	@Test
	void base64BothWays() {
		assertEquals("aGVsbG8=", DigestUtils.encodeBase64("hello".getBytes(StandardCharsets.UTF_8)));
		assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), DigestUtils.decodeBase64("aGVsbG8="));
	}
}
