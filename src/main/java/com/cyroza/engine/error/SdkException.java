/*
 * Checked base exception for the SDK, built from a message or a cause; subclasses must supply
 * getDetail, and the protected field is there to hold that text.
 */
package com.cyroza.engine.error;

public abstract class SdkException extends Exception {
	protected String detail;

	public SdkException(String msg) {
		super(msg);
	}

	public SdkException(Throwable throwable) {
		super(throwable);
	}

	public abstract String getDetail();
}
