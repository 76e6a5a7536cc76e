/*
 * Thin wrapper over ContentResolver that targets the app's own provider. Each operation appends a
 * path segment to the base content URI from UriHelper and forwards the call to the resolver.
 * Errors raised when the provider is missing or its SQLite store fails are logged by handleError
 * and turned into a sentinel result instead: -1 for counts, null for Uri and Cursor. An empty or
 * null path skips the call and returns the same sentinel.
 */
package com.cyroza.engine.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.cyroza.engine.util.Logger;

public final class ProviderClient {
	private final ContentResolver contentResolver;
	private final Uri baseUri;

	public ProviderClient(Context context) {
		this.contentResolver = context.getContentResolver();
		this.baseUri = UriHelper.getBaseUri(context);
	}

	private Uri appendSubPath(String path) {
		return UriHelper.appendPath(this.baseUri, path);
	}

	// Swallows SQLite errors and missing-provider errors, rethrows everything else
	private static void handleError(RuntimeException error) {
		if (error instanceof SQLiteException) {
			Logger.logException("catch a SQLiteException", error);
		} else {
			String message = error.getMessage();
			// The resolver reports an unmatched provider with messages starting "Unknown URI" or
			// "Unknown URL". Every other IllegalArgumentException, including one with no message,
			// is rethrown so that caller errors such as bad columns still surface.
			if (TextUtils.isEmpty(message) || !message.startsWith("Unknown URI") &&
					!message.startsWith("Unknown URL")) {
				throw error;
			}

			StringBuilder builder = new StringBuilder();
			builder.append("AVLSDK catch ");
			builder.append(error.getClass().getSimpleName());
			builder.append(": Failed to find provider\n");
			Logger.logException(builder.toString(), error);
		}

	}

	private Cursor queryInternal(String path, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		if (!TextUtils.isEmpty(path)) {
			Uri uri = this.appendSubPath(path);
			try {

				// The overload that takes a CancellationSignal exists from API 16; passing null
				// means the query cannot be cancelled.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					cursor = this.contentResolver.query(uri, projection, selection, selectionArgs, sortOrder, null);
				} else {
					cursor = this.contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
				}
			} catch (IllegalArgumentException e) {
				handleError(e);
				// This is reached only when handleError swallowed the error; otherwise it has
				// already rethrown.
				cursor = null;
			} catch (SQLiteException e) {
				handleError(e);
				cursor = null;
			}
		}

		return cursor;
	}

	public final int update(String path, ContentValues values, String selection, String[] selectionArgs) {
		// -1 separates "not run or failed" from a real result of zero rows.
		int count = -1;
		if (!TextUtils.isEmpty(path)) {
			Uri uri = this.appendSubPath(path);
			try {
				count = this.contentResolver.update(uri, values, selection, selectionArgs);
			} catch (IllegalArgumentException e) {
				handleError(e);
			} catch (SQLiteException e) {
				handleError(e);
			}
		}

		return count;
	}

	public final int delete(String path, String selection, String[] selectionArgs) {
		int count = -1;
		if (!TextUtils.isEmpty(path)) {
			Uri uri = this.appendSubPath(path);
			try {
				count = this.contentResolver.delete(uri, selection, selectionArgs);
			} catch (IllegalArgumentException e) {
				handleError(e);
			} catch (SQLiteException e) {
				handleError(e);
			}
		}

		return count;
	}

	public final int bulkInsert(String path, ContentValues[] valuesArray) {
		int count = -1;
		if (!TextUtils.isEmpty(path)) {
			Uri uri = this.appendSubPath(path);
			try {
				count = this.contentResolver.bulkInsert(uri, valuesArray);
			} catch (IllegalArgumentException e) {
				handleError(e);
			} catch (SQLiteException e) {
				handleError(e);
			}
		}

		return count;
	}

	/**
	 * The caller owns the returned Cursor and must close it; null means the path was empty or the
	 * error was swallowed.
	 */
	public final Cursor query(String path, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return this.queryInternal(path, projection, selection, selectionArgs, sortOrder);
	}

	public final Uri insert(String path, ContentValues values) {
		// Stays null for an empty path or a swallowed error, as well as whatever null the resolver
		// itself returns.
		Uri result = null;
		if (!TextUtils.isEmpty(path)) {
			Uri uri = this.appendSubPath(path);
			try {
				result = this.contentResolver.insert(uri, values);
			} catch (IllegalArgumentException e) {
				handleError(e);
			} catch (SQLiteException e) {
				handleError(e);
			}
		}

		return result;
	}

	public final int updateByUri(String path, ContentValues values, String selection, String[] selectionArgs) {
		int count = -1;
		if (!TextUtils.isEmpty(path)) {
			Uri uri = UriHelper.appendPathWithId(this.baseUri, path);
			try {
				count = this.contentResolver.update(uri, values, selection, selectionArgs);
			} catch (IllegalArgumentException e) {
				handleError(e);
			} catch (SQLiteException e) {
				handleError(e);
			}
		}

		return count;
	}
}
