/*
 * Converts request objects to JSON and JSON responses to typed objects.
 */
package com.zy.jasypt.kms;

import java.lang.reflect.Type;

public interface IJsonSerializer {

	String writeValue(Object params);

	<T> T readValue(String responseText, Type type);

}
