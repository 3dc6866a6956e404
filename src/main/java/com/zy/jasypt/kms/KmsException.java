/*
 * Unchecked KMS failure carrying an optional code such as "kms.httpError".
 */
package com.zy.jasypt.kms;

public class KmsException extends RuntimeException {


	private static final long serialVersionUID = 1L;
	/**
	 * Null when the one-argument constructor is used.
	 */
	public String code;
	
	public KmsException(String msg) {
		super(msg);
	}
	
	public KmsException(String code, String msg) {
		super(msg);
		this.code = code;
	}
	
	public KmsException(String code, String msg, Throwable ex) {
		super(msg, ex);
		this.code = code;
	}
}
