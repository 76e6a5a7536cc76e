package com.cyroza.engine.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

public final class UriHelper {
	private static volatile String authority;
	private static volatile Uri baseUri;

	private UriHelper() {
	}

	public static long parseIdFromUri(Uri uri) {
		// For example, .../items/42 gives 42; a missing or non-numeric last segment gives -1.
		long id = -1L;
		String lastSegment = uri.getLastPathSegment();
		if (!TextUtils.isEmpty(lastSegment)) {
			try {
				id = Long.parseLong(lastSegment);
				return id;
			} catch (NumberFormatException e) {
				return id;
			}
		} else {
			return id;
		}
	}

	public static Uri appendPath(Uri uri, String path) {
		return uri.buildUpon().appendPath(path).build();
	}

	public static String getAuthority(Context context) {
		return TextUtils.isEmpty(authority) ? buildAuthority(context.getPackageName()) : authority;
	}

	private static String buildAuthority(String packageName) {
		if (TextUtils.isEmpty(authority)) {
			synchronized (UriHelper.class) {
				if (TextUtils.isEmpty(authority)) {
					StringBuilder builder = new StringBuilder();
					builder.append(packageName);
					// The authority is the package name plus a fixed suffix, so the base URI
					// differs per app.
					builder.append(".AVLprovider");
					authority = builder.toString();
				}
			}
		}

		return authority;
	}

	public static Uri getBaseUri(Context context) {
		return baseUri == null ? buildBaseUri(context.getPackageName()) : baseUri;
	}

	public static Uri appendPathWithId(Uri uri, String path) {
		// appendEncodedPath adds the fixed segment as given, without escaping it.
		return uri.buildUpon().appendPath(path).appendEncodedPath("10001").build();
	}

	private static Uri buildBaseUri(String packageName) {
		if (baseUri != null) {
			return baseUri;
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("content://");
			// The authority is resolved through its own cache before this class's lock is taken,
			// since buildAuthority takes the same lock itself.
			builder.append(buildAuthority(packageName));
			String uriString = builder.toString();
			synchronized (UriHelper.class) {
				if (baseUri == null) {
					baseUri = Uri.parse(uriString);
				}
			}

			return baseUri;
		}
	}
}
