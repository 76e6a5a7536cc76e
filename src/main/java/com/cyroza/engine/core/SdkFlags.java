/*
 * Process-wide static flags: an enabled switch, a numeric error code and a language string. Each
 * is read and written under the class lock so that updates are visible across threads.
 */
package com.cyroza.engine.core;

public final class SdkFlags {
	private static boolean enabled = true;

	/**
	 * Holds -404 until setErrorCode is called; the language starts as null.
	 */
	private static int errorCode = -404;

	private static String language;

	public static synchronized void setErrorCode(int code) {
		errorCode = code;
	}

	public static synchronized void setLanguage(String value) {
		language = value;
	}

	public static synchronized void setEnabled(boolean value) {
		enabled = value;
	}

	public static synchronized boolean isEnabled() {
		return enabled;
	}

	public static synchronized String getLanguage() {
		return language;
	}

	public static synchronized int getErrorCode() {
		return errorCode;
	}
}
