/*
 * Looks up a configuration value by key; SdkConfFile implements it over its loaded map, returning
 * null for absent keys.
 */
package com.cyroza.engine.core;

public interface ValueSource {
	Object getValue(String key);
}
