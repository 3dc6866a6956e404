/*
 * Static facade over the four KMS cipher endpoints. Each method packs its arguments into a
 * parameter map and posts it through one shared KmsRequestInvoker. The invoker attaches the token,
 * sends the request and decodes the response data into the class passed in. A KmsConfiguration
 * must already be registered, because the invoker reads the base URI, credentials and serializer
 * from it.
 */
package com.zy.jasypt.kms;

import com.zy.jasypt.kms.bean.KmsBatchDecryptedData;
import com.zy.jasypt.kms.bean.KmsBatchEncryptedData;
import com.zy.jasypt.kms.bean.KmsDecryptedData;
import com.zy.jasypt.kms.bean.KmsEncryptedData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KmsApi {
	
	/**
	 * One invoker, and therefore one HttpClient, is shared by every call.
	 */
	static KmsRequestInvoker invoker = new KmsRequestInvoker();

	private KmsApi() {
	}
	
	/**
	 * data is sent as given, so the caller supplies it already Base64 encoded, as ZyEncryptorApp
	 * does.
	 */
	public static KmsEncryptedData encryptText(String keyCode, String algorithmParam, String  data) {
		Map<String, Object> params = new HashMap<>();
		params.put("keyCode", keyCode);
		params.put("algorithmParam", algorithmParam);
		params.put("data", data);
		return invoker.doRequest("/api/v1/cipher/encrypt", params, KmsEncryptedData.class);
	}
	
	public static KmsDecryptedData decryptText(String keyCode, String algorithmParam, String iv, String encData) {
		Map<String, Object> params = new HashMap<>();
		params.put("keyCode", keyCode);
		params.put("algorithmParam", algorithmParam);
		// The iv key is put into the map even when the value is null.
		params.put("iv", iv);
		params.put("encData", encData);
		
		
		return invoker.doRequest("/api/v1/cipher/decrypt", params, KmsDecryptedData.class);
	}
	
	/**
	 * Each map in the list is passed through unchanged as an element of the data parameter.
	 */
	public static KmsBatchEncryptedData batchEncrypt(String keyCode, String algorithmParam, List<Map<String, ?>> data) {
		Map<String, Object> params = new HashMap<>();
		params.put("keyCode", keyCode);
		params.put("algorithmParam", algorithmParam);
		params.put("data", data);
		
		return invoker.doRequest("/api/v1/cipher/batch/encrypt", params, KmsBatchEncryptedData.class);
	}
	
	public static KmsBatchDecryptedData batchDecrypt(String keyCode, String algorithmParam, String iv, List<Map<String, String>> encData) {
		Map<String, Object> params = new HashMap<>();
		params.put("keyCode", keyCode);
		params.put("algorithmParam", algorithmParam);
		params.put("iv", iv);
		params.put("encData", encData);
		
		return invoker.doRequest("/api/v1/cipher/batch/decrypt", params, KmsBatchDecryptedData.class);
	}
}
