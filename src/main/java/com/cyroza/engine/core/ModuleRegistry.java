/*
 * Static name-to-EngineConfig lookup, filled by setModules; getModule returns null for unknown
 * names.
 */
package com.cyroza.engine.core;

import java.util.HashMap;

public final class ModuleRegistry {
	private static HashMap modules = new HashMap();

	public static EngineConfig getModule(String name) {
		return (EngineConfig) modules.get(name);
	}

	public static void setModules(HashMap map) {
		// A second fill after a non-empty one throws. Filling with an empty map leaves the
		// registry open to another call.
		if (!modules.isEmpty()) {
			throw new IllegalStateException("setSdkModuleCache may only be called once");
		} else {
			modules.putAll(map);
		}
	}
}
