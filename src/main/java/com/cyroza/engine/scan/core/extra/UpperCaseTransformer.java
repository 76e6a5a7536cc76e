/*
 * Treats the input as a file path and returns that file's MD5 in upper case; an empty result
 * passes through unchanged.
 */
package com.cyroza.engine.scan.core.extra;

import android.text.TextUtils;

import com.cyroza.engine.crypto.Md5Helper;

import java.util.Locale;

public final class UpperCaseTransformer implements StringTransformer {

	@Override
	public final String transform(String src) {
		String md5 = Md5Helper.md5File(src);
		return !TextUtils.isEmpty(md5) ? md5.toUpperCase(Locale.US) : md5;
	}

}
