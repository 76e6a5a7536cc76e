/*
 * Reports whether something is ready, together with a numeric status code.
 */
package com.cyroza.engine.core;

public interface StatusSource {
	boolean isReady();

	int getCode();
}
