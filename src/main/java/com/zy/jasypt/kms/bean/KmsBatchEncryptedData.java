/*
 * Holds a batch of encrypted data as a list of string-keyed maps, and prints every map in list
 * order inside a bracketed label.
 */
package com.zy.jasypt.kms.bean;

import java.util.List;
import java.util.Map;

public class KmsBatchEncryptedData {
	private  List<Map<String, String>> encData;

	public List<Map<String, String>> getEncData() {
		return encData;
	}

	public void setEncData(List<Map<String, String>> encData) {
		this.encData = encData;
	}

	@Override
	public String toString() {
		// With no list set, toString returns null instead of text.
		if (encData == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("KmsBatchEncryptedData[");
		for (Map<String, String> tmp : encData) {
			sb.append(tmp);
		}
		sb.append("]");
		return sb.toString();
	}
}
