package com.jaldano.avl.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared preference store
 */
public class PreferenceStore {
    /**
     * One editor is created per store and reused for every write.
     */
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    /**
     * Constructor
     *
     * @param context context 对象
     * @param name    存储文件名
     */
    @SuppressLint("CommitPrefEdits")
    public PreferenceStore(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.editor = this.preferences.edit();
    }

    /**
     * 存储int
     *
     * @param name  key
     * @param value value
     * @return commit result
     */
    public boolean putInt(String name, int value) {
        // commit writes synchronously on the calling thread and returns whether the write reached
        // storage. The same applies to the other put methods.
        return editor.putInt(name, value).commit();
    }

    /**
     * 存储long
     *
     * @param name  key
     * @param value value
     * @return commit result
     */
    public boolean putLong(String name, long value) {
        return editor.putLong(name, value).commit();
    }

    /**
     * 存储String
     *
     * @param name  key
     * @param value value
     * @return commit result
     */
    public boolean putString(String name, String value) {
        return editor.putString(name, value).commit();
    }

    /**
     * 存储Boolean
     *
     * @param name  key
     * @param value value
     * @return commit result
     */
    public boolean putBoolean(String name, boolean value) {
        return editor.putBoolean(name, value).commit();
    }

    /**
     * 获取Int
     *
     * @param name         key
     * @param defaultValue 为null 所返回的默认值
     * @return value
     */

    public int getInt(String name, int defaultValue) {
        // The default is returned only when the key is absent. A key stored under another type
        // throws ClassCastException on read.
        return this.preferences.getInt(name, defaultValue);
    }

    /**
     * 获取long
     *
     * @param name         key
     * @param defaultValue 为null 所返回的默认值
     * @return value
     */
    public long getLong(String name, long defaultValue) {
        return this.preferences.getLong(name, defaultValue);
    }

    /**
     * 获取String
     *
     * @param name         key
     * @param defaultValue 为null 所返回的默认值
     * @return value, null
     */
    public String getString(String name, String defaultValue) {
        return this.preferences.getString(name, defaultValue);
    }

    /**
     * 获取Boolean
     *
     * @param name         key
     * @param defaultValue 为null 所返回的默认值
     * @return value
     */
    public boolean getBoolean(String name, boolean defaultValue) {
        return this.preferences.getBoolean(name, defaultValue);
    }
}
