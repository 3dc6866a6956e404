/*
 * Implements the JSON serializer with one shared Jackson ObjectMapper, turning any IOException
 * from either direction into a KmsException with code kms.json.
 */
package com.zy.jasypt.kms;

import java.io.IOException;
import java.lang.reflect.Type;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonSerializer implements IJsonSerializer {
	private ObjectMapper mapper = new ObjectMapper();

	@Override
	public String writeValue(Object params) {
		try {
			return mapper.writeValueAsString(params);
		} catch (IOException e) {
			throw new KmsException("kms.json", "write json error", e);
		}
	}

	@Override
	public <T> T readValue(String responseText, Type type) {
		try {
			// constructType keeps a generic Type's arguments, so a parameterized response type
			// comes back fully typed.
			return mapper.readValue(responseText, mapper.getTypeFactory().constructType(type));
		} catch (IOException e) {
			throw new KmsException("kms.json", "read json error", e);
		}
	}
}
