/*
 * EngineConfig layered on an AbstractSdkModule: it forwards info, config, level, shared
 * directories, context and preferences to that base module, but has its own root directory. That
 * root is a subdirectory of the base module's root named after this wrapper's getModuleName, so
 * paths from getPath nest one level deeper. Subclasses must supply getModuleName and any other
 * members.
 */
package com.cyroza.engine.core;

import java.io.File;

public abstract class SdkModuleWrapper implements EngineConfig {
	private final AbstractSdkModule baseModule;

	public SdkModuleWrapper(AbstractSdkModule baseModule) {
		if (baseModule == null) {
			throw new NullPointerException("avlSdkModule is null");
		} else {
			this.baseModule = baseModule;
		}
	}

	@Override
	public final SdkInfo getInfo() {
		return this.baseModule.getInfo();
	}

	@Override
	public final String getPath(String name) {
		// With base root R, module name "scan" and name "cache", this gives R/scan/cache;
		// getRootDir creates R/scan and mkdirs creates the last level.
		File dir = new File(this.getRootDir(), name);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		return dir.getAbsolutePath();
	}

	@Override
	public final String getDisplayName() {
		return this.baseModule.getDisplayName();
	}

	@Override
	public final ValueSource getConfig() {
		return this.baseModule.getConfig();
	}

	@Override
	public final int getLevel() {
		return this.baseModule.getLevel();
	}

	@Override
	public final String getRootDir() {
		return this.baseModule.getPath(this.getModuleName());
	}

	@Override
	public final String getLibsDir() {
		// The libs, log and temp directories stay shared with the base module rather than moving
		// under this wrapper's root.
		return this.baseModule.getLibsDir();
	}

	@Override
	public final String getLogDir() {
		return this.baseModule.getLogDir();
	}

	@Override
	public final String getTempDir() {
		return this.baseModule.getTempDir();
	}

	@Override
	public final AvlContext getContext() {
		return this.baseModule.getContext();
	}

	@Override
	public final SharedPrefs getPrefs() {
		return this.baseModule.getPrefs();
	}

	@Override
	public final EngineConfig getBaseModule() {
		return this.baseModule;
	}
}
