/*
 * Wraps Android SharedPreferences with a naming rule: the no-argument constructor opens a fixed
 * default file, while the named constructor forces a common prefix and refuses the default name.
 * Writers commit synchronously by default and return the commit result. The async variants use
 * apply and report true because the disk write finishes later.
 */
package com.cyroza.engine.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class SharedPrefs {
	private final SharedPreferences prefs;

	public SharedPrefs(Context context) {
		this.prefs = context.getSharedPreferences("avl_conf", Context.MODE_PRIVATE);
	}

	public SharedPrefs(Context context, String name) {
		String prefsName;
		if (TextUtils.isEmpty(name)) {
			StringBuilder message = new StringBuilder();
			message.append("shared_pref name is empty!");
			throw new IllegalArgumentException(message.toString());
		} else {
			// A name without the prefix gets it prepended; a name that already has it is used as
			// is.
			if (!name.startsWith("avl_")) {
				StringBuilder builder = new StringBuilder("avl_");
				builder.append(name);
				prefsName = builder.toString();
			} else {
				prefsName = name;
			}

			// The check runs after prefixing, so both the bare suffix and the full default name
			// are refused, keeping named files separate from the default one.
			if ("avl_conf".equals(prefsName)) {
				StringBuilder message = new StringBuilder();
				message.append(name);
				message.append(" is default shared_pref " + "name, please use AVLSharedPreferences(Context context)");
				throw new IllegalArgumentException(message.toString());
			} else {
				this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			}
		}
	}

	public final long getLong(String key, long defValue) {
		return this.prefs.getLong(key, defValue);
	}

	public final boolean remove(String key) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.remove(key);
		// commit blocks until the write finishes and returns false if it could not be persisted.
		return editor.commit();
	}

	public final boolean putString(String key, String value) {
		return this.putString(key, value, false);
	}

	public final boolean putString(String key, String value, boolean async) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString(key, value);
		if (async) {
			// apply only queues the write, so this true says nothing about whether it reached
			// disk.
			editor.apply();
			return true;
		} else {
			return editor.commit();
		}
	}

	public final boolean putBoolean(String key, boolean value) {
		return this.putBoolean(key, value, false);
	}

	public final boolean putBoolean(String key, boolean value, boolean async) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putBoolean(key, value);
		if (async) {
			editor.apply();
			return true;
		} else {
			return editor.commit();
		}
	}

	public final String getString(String key, String defValue) {
		return this.prefs.getString(key, defValue);
	}

	/**
	 * Unlike the string and boolean writers, this always commits synchronously.
	 */
	public final boolean putLong(String key, long value) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putLong(key, value);
		return editor.commit();
	}

	public final boolean getBoolean(String key, boolean defValue) {
		return this.prefs.getBoolean(key, defValue);
	}
}
