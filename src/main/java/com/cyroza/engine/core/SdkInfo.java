/*
 * Read-only description of an SDK: its version and channel strings plus a StatusSource that
 * reports readiness.
 */
package com.cyroza.engine.core;

public interface SdkInfo {
	String getVersion();

	String getChannel();

	StatusSource getStatus();
}
