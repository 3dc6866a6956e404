/*
 * Holds one access token string, used as a request result type.
 */
package com.zy.jasypt.kms.bean;

public class KmsToken {
	private String token;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
