/*
 * Static holder for an app key, a token and a mode number, all synchronized on the class. The key
 * and token start as empty strings; the mode starts at 0, and reset sets it to 2.
 */
package com.cyroza.engine.core;

public final class SdkState {
	private static String token = "";
	private static String appKey = "";
	private static int mode;

	public static synchronized String getAppKey() {
		return appKey;
	}

	public static synchronized void setAppKey(String key) {
		appKey = key;
	}

	public static synchronized String getToken() {
		return token;
	}

	public static synchronized void setToken(String value) {
		token = value;
	}

	public static synchronized int getMode() {
		return mode;
	}

	public static synchronized void reset() {
		mode = 2;
	}
}
