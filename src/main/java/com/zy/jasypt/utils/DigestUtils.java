/*
 * Encrypts and decrypts byte arrays with DES in ECB mode and PKCS5 padding, and converts between
 * bytes and Base64 text. Both cipher methods get a new Cipher from getDesCiper on each call, so
 * calls share no state. Any checked failure is rethrown as an unchecked RuntimeException.
 */
package com.zy.jasypt.utils;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DigestUtils {
	private DigestUtils() {

	}

	/**
	 * 加密
	 * 
	 * @param data 待加密的数据的字节码数组
	 * @param key 密钥
	 * @return 经DES加密的二进制字节码
	 */
	public static byte[] desEncrypt(byte[] data, byte[] key) {
		try {
			// PKCS5 padding rounds the output up to the next multiple of 8 bytes, so 5 input bytes
			// give 8 and 8 input bytes give 16.
			Cipher cipher = getDesCiper(Cipher.ENCRYPT_MODE, key);
			// 加密结果的字节码
			byte[] encryptedData = cipher.doFinal(data);
			return encryptedData;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 解密
	 * 
	 * @param data 待解密的字节码数组
	 * @param key 密钥
	 * @return 解密之后的字节码
	 */
	public static byte[] desDecrypt(byte[] data, byte[] key) {
		try {
			// The input must be whole 8-byte blocks made with the same key, or doFinal fails and
			// the error is rethrown unchecked.
			Cipher cipher = getDesCiper(Cipher.DECRYPT_MODE, key);
			// 解密之后的字节码
			byte[] decryptedData = cipher.doFinal(data);
			return decryptedData;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only the first 8 bytes of the key are used for the DES key, and a shorter key makes
	 * DESKeySpec throw InvalidKeyException.
	 */
	private static Cipher getDesCiper(int mode, byte[] key)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidKeySpecException {
		// 加密模式
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// 随机源
		SecureRandom sr = new SecureRandom();
		// 生成一个DESKeySpec对象
		DESKeySpec dks = new DESKeySpec(key);
		// 创建一个密匙工厂
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		// 生成一个密匙对象
		SecretKey secretKey = keyFactory.generateSecret(dks);
		// 加密或者解密模式并init
		cipher.init(mode, secretKey, sr);
		return cipher;
	}

	/**
	 * 解base64字符串
	 * 
	 * @param str String
	 * @return byte[]
	 */
	public static byte[] decodeBase64(String str) {
		// The string is turned into UTF-8 bytes before it is decoded, and malformed Base64 throws
		// IllegalArgumentException.
		return Base64.getDecoder().decode(str.getBytes(Charset.forName("UTF-8")));
	}

	/**
	 * 生成base64字符串
	 * 
	 * @param sign byte[]
	 * @return base64字符串
	 */
	public static String encodeBase64(byte[] sign) {
		return Base64.getEncoder().encodeToString(sign);
	}

}
