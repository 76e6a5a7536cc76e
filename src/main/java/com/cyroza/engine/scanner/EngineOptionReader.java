/*
 * Reads the engine's size and count limits from a wrapped value source and packs them into an
 * EngineOption. loadOptions looks up each av.engineOption key as a string and converts it to a
 * long, with -1 marking an absent or empty value.
 */
package com.cyroza.engine.scanner;

import android.text.TextUtils;

import com.cyroza.engine.core.ValueSource;
import com.cyroza.engine.security.EngineOption;

/**
 * 引擎选项加载
 */
public final class EngineOptionReader implements ValueSource {

	/**
	 * 选项值来源
	 */
	private final ValueSource source;

	public EngineOptionReader(ValueSource source) {
		this.source = source;
	}

	@Override
	public final Object getValue(String key) {
		// Goes through lookupValue, so an empty key yields null and any other result is cast to
		// String.
		return lookupValue(key);
	}

	private String lookupValue(String key) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		return (String) source.getValue(key);
	}

	/**
	 * 未配置的选项返回-1
	 */
	private long lookupLong(String key) {
		String v = lookupValue(key);
		if (TextUtils.isEmpty(v)) {
			return -1;
		}
		// A value that is present but not a decimal long makes Long.parseLong throw
		// NumberFormatException out of loadOptions.
		return Long.parseLong(v);
	}

	public final EngineOption loadOptions() {
		return new EngineOption().setTopLimit(lookupLong("av.engineOption.topLimit"))
				.setApkSize(lookupLong("av.engineOption.apkSize"))
				.setDexSize(lookupLong("av.engineOption.dexSize"))
				.setDexApiLength(lookupLong("av.engineOption.dexAPILength"))
				.setDexApiCount(lookupLong("av.engineOption.dexAPICount"))
				.setDexStringLength(lookupLong("av.engineOption.dexStringLength"))
				.setDexStringCount(lookupLong("av.engineOption.dexStringCount"))
				.setOpDexSize(lookupLong("av.engineOption.opDexSize"))
				.setOpDexApiCount(lookupLong("av.engineOption.opDexAPICount"));
	}

}
