/*
 * Sends one HTTP request with a UTF-8 JSON body and returns its status code and body text. request
 * opens the connection, sets a JSON Content-Type and then the caller's headers, writes the body,
 * and reads the status. readText then drains the matching stream into a UTF-8 string and closes
 * it. Neither body nor headers may be null, since both are used without a check.
 */
package com.zy.jasypt.kms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

class HttpClient {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public HttpResponse request(String url, String method, String body, Map<String, String> headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		// Headers are applied after Content-Type, so a Content-Type entry here replaces it;
		// entries with a null value are skipped.
		for (Map.Entry<String, String> header : headers.entrySet()) {
			if (header.getValue() != null) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(UTF8));
		}

		HttpResponse response = new HttpResponse();
		response.setHttpCode(conn.getResponseCode());
		// getInputStream throws for statuses of 400 and up, so those read the error stream
		// instead; that may be null, which leaves responseText null.
		InputStream in = response.getHttpCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		response.setResponseText(in == null ? null : readText(in));
		return response;
	}

	private static String readText(InputStream in) throws IOException {
		try {
			// Reads in 1024-byte chunks until read returns -1; the finally block closes the stream
			// even when a read fails.
			byte[] bytes = new byte[1024];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int len = 0;
			while ((len = in.read(bytes)) != -1) {
				out.write(bytes, 0, len);
			}
			return new String(out.toByteArray(), UTF8);
		} finally {
			in.close();
		}
	}
}
