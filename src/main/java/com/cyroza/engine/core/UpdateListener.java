/*
 * Callback run when a value store changes; SdkConfFile calls it before each save and after each
 * successful reload.
 */
package com.cyroza.engine.core;

public interface UpdateListener {
	void onUpdated();
}
