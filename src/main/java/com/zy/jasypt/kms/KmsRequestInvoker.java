/*
 * Posts JSON requests to the configured KMS base URI and unwraps the response envelope of code,
 * message and data. doRequest fetches a token when the persistor has none, and when a call answers
 * 401, either as the HTTP status or as the body code, it refreshes the token and retries once. Any
 * other non-200 status or nonzero code becomes a KmsException. Configuration and serializer are
 * looked up again on every call, so re-registering takes effect immediately.
 */
package com.zy.jasypt.kms;

import com.zy.jasypt.kms.bean.KmsResponse;
import com.zy.jasypt.kms.bean.KmsToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KmsRequestInvoker {
	private static Logger log = LoggerFactory.getLogger(KmsRequestInvoker.class);

	private HttpClient client = null;

	private static final String NOAUTH_CODE = "401";
	/**
	 * Matched with contains, so "/app/auth/v1/getaccesstoken" counts as a URI that needs no token.
	 */
	private static final String[] NO_TOKEN_URIS = new String[]{"/v1/getaccesstoken"};

	public KmsRequestInvoker() {
		client = new HttpClient();
	}
	
	private KmsConfiguration getConfiguration() {
		return KmsConfiguration.Configurator.getConfiguration();
	}
	
	private String writeValue(Object obj) {
		return getConfiguration().getJsonSerializer().writeValue(obj);
	}
	
	private <T> T readValue(String json, Type type) {
		return KmsConfiguration.Configurator.getConfiguration().getJsonSerializer().readValue(json, type);
	}

	/**
	 * Builds a type such as KmsResponse<KmsEncryptedData> so the serializer decodes the data field
	 * into the requested class.
	 */
	private ParameterizedType buildType(final Class<?> raw, final Type... args) {
		return new ParameterizedType() {
			@Override
			public Type getActualTypeArguments()[] {
				return args;
			}

			@Override
			public Type getRawType() {
				return raw;
			}

			@Override
			public Type getOwnerType() {
				return null;
			}

		};
	}

	@SuppressWarnings("unchecked")
	public <T> T doRequest(String uri, Object params, Type type) {
		boolean needToken = true;

		for(String noTokenUri: NO_TOKEN_URIS) {
			if(uri.contains(noTokenUri)) {
				needToken = false;
			}
		}

		if(needToken) {
			if(this.getToken() == null) {
				this.refreshToken();
			}
		}

		KmsResponse<T> rsp = this._doRequest(uri, params, type);

		// Retries only once, and a second 401 reaches the throw below with code "kms.error.401".
		if(NOAUTH_CODE.equals(rsp.getCode()) && needToken){
			this.refreshToken();
			rsp = this._doRequest(uri, params, type);
		}
		if(NOAUTH_CODE.equals(rsp.getCode())) {
			throw new KmsException("kms.error." + NOAUTH_CODE, rsp.getMessage());
		}

		return rsp.getData();
	}

	@SuppressWarnings("unchecked")
	private <T> KmsResponse<T> _doRequest(String uri, Object params, Type type) {
		HttpResponse response = null;
		// Serialized outside the try block, so serializer errors are not wrapped as "kms.request".
		String requestBody = writeValue(params);
		try {
			Map<String, String> headers = this.createHeader();
			
			String fullUrl = getConfiguration().getBaseUri() + uri;
			response = client.request(fullUrl, "POST", requestBody, headers);

		} catch (Exception e) {
			throw new KmsException("kms.request", "request kms error", e);
		} 

		log.debug("--- KMS response[uri:{}].httpStatus:{}] ---\n{}", uri, response.getHttpCode(), response.getResponseText());

		// An HTTP 401 is returned as a response with code "401" instead of thrown, so doRequest
		// can refresh and retry.
		if (response.getHttpCode() == 401 ) {
			KmsResponse<T> rsp = new KmsResponse<>();
			rsp.setCode(NOAUTH_CODE);
			rsp.setMessage(response.getResponseText());
			return rsp;
		}

		if (response.getHttpCode() != 200) {
			throw new KmsException("kms.httpError", response.getResponseText());
		}

		// The first parse into a map only reads the code, and String.valueOf makes a numeric 0 and
		// a string "0" compare equal, while a missing code becomes "null" and throws below.
		Map<String, Object> ret = this.readValue(response.getResponseText(), HashMap.class);
		String retCode = String.valueOf(ret.get("code"));
		if(NOAUTH_CODE.equals(retCode)) {
			KmsResponse<T> rsp = new KmsResponse<>();
			rsp.setCode(NOAUTH_CODE);
			rsp.setMessage(response.getResponseText());
			return rsp;
		}
		if(!"0".equals(retCode)) {
			throw new KmsException("kms.error." + retCode, response.getResponseText());
		}
		
		// The same text is parsed a second time with the full generic type.
		Type responseType = this.buildType(KmsResponse.class, type);
		return this.readValue(response.getResponseText(), responseType);
	}

	/**
	 * Calls _doRequest directly, skipping the token check and retry, and stores the new token so
	 * that the next createHeader call picks it up.
	 */
	private void refreshToken() {
		Map<String, Object> params = new HashMap<>();
		params.put("appID", getConfiguration().getAppId());
		params.put("appKey", getConfiguration().getAppKey());
		KmsResponse<KmsToken> rsp = this._doRequest("/app/auth/v1/getaccesstoken", params, KmsToken.class);
		KmsToken kmsToken = rsp.getData();
		getConfiguration().getTokenPersistor().setToken(kmsToken.getToken());
	}

	private Map<String, String> createHeader() {
		Map<String, String> headers = new HashMap<>();
		// Read from the persistor on each request, so the value may be null.
		headers.put("TOKEN", this.getToken());
		return headers;
	}

	private String getToken() {
		return getConfiguration().getTokenPersistor().getToken();
	}

}
