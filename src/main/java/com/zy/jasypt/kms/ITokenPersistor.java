/*
 * Stores and retrieves the KMS access token between requests.
 */
package com.zy.jasypt.kms;

public interface ITokenPersistor {
	void setToken(String token);

	String getToken();
}
