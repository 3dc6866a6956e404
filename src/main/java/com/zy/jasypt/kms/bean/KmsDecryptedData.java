/*
 * Holds one string result; the tests read decryptText's output from it.
 */
package com.zy.jasypt.kms.bean;

public class KmsDecryptedData {
	private String data;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
