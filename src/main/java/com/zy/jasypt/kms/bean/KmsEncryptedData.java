/*
 * Holds ciphertext and its iv; the tests pass encData back to decryptText, with the iv or with
 * null.
 */
package com.zy.jasypt.kms.bean;

public class KmsEncryptedData {
	private String iv;
	private String encData;

	public String getIv() {
		return iv;
	}

	public void setIv(String iv) {
		this.iv = iv;
	}

	public String getEncData() {
		return encData;
	}

	public void setEncData(String encData) {
		this.encData = encData;
	}
}
