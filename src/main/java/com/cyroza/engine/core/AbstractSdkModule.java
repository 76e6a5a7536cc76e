/*
 * Base module that lays out an SDK's on-disk area under the app's private storage and hands out
 * the shared context and preferences. getRootDir resolves a fixed private app directory through
 * the wrapped context, and getPath builds subdirectories of it, creating them on demand; the libs,
 * log and temp getters are all built on getPath. Subclasses supply the remaining EngineConfig
 * members, and SdkModuleWrapper forwards most calls back to an instance of this class.
 */
package com.cyroza.engine.core;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AbstractSdkModule implements EngineConfig {
	private final AvlContext context;
	private final ReentrantReadWriteLock lock;
	private final Map pathCache;

	public AbstractSdkModule(AvlContext context) {
		// A null context is rejected here, so every getter can use the field without checking it.
		if (context == null) {
			throw new NullPointerException("avlContext is null");
		} else {
			this.context = context;
			this.pathCache = new HashMap();
			this.lock = new ReentrantReadWriteLock();
		}
	}

	@Override
	public final String getPath(String name) {
		// For example, name "sdk_log" yields <root>/sdk_log. The absolute path is returned whether
		// or not mkdirs managed to create the directory.
		File dir = new File(this.getRootDir(), name);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		return dir.getAbsolutePath();
	}

	public void addListener(UpdateListener listener) {
	}

	@Override
	public final String getModuleName() {
		return "avlsdk";
	}

	@Override
	public final String getRootDir() {
		// Context.getDir creates the directory if needed and resolves to the same path on every
		// call, so repeated calls are cheap and stable.
		return this.context.getDir("avlsdk", Context.MODE_PRIVATE).getAbsolutePath();
	}

	@Override
	public final String getLibsDir() {
		return this.getPath("sdk_libs");
	}

	@Override
	public final String getLogDir() {
		return this.getPath("sdk_log");
	}

	@Override
	public final String getTempDir() {
		return this.getPath("sdk_temp");
	}

	@Override
	public final AvlContext getContext() {
		return this.context;
	}

	@Override
	public final SharedPrefs getPrefs() {
		SharedPrefs prefs;
		// Both sides are the same constant, so this branch is the one taken and the default
		// preferences file is used.
		if ("avlsdk".equals("avlsdk")) {
			prefs = new SharedPrefs(this.context);
		} else {
			String name = "avlsdk";
			if ("avlsdk".contains("avlsdk_")) {
				int index = "avlsdk".indexOf("avlsdk_");
				name = "avlsdk".substring("avlsdk_".length() + index);
			}

			prefs = new SharedPrefs(this.context, name);
		}

		return prefs;
	}

	@Override
	public final EngineConfig getBaseModule() {
		// This class is the bottom of the wrapper chain, so it returns itself.
		return this;
	}
}
