/*
 * Process-wide ContextWrapper singleton, built either from a Context passed in or from the
 * Application that AppContextHolder resolves. A second static field keeps the first context ever
 * supplied. Both factories are synchronized on the class.
 */
package com.cyroza.engine.core;

import android.content.Context;
import android.content.ContextWrapper;

public final class AvlContext extends ContextWrapper {
	private static AvlContext instance;
	private static Context appContext;

	private AvlContext(Context context) {
		super(context);
	}

	public static synchronized AvlContext getInstance() {
		// Automatic creation happens only on the main thread. Off the main thread, this returns
		// whatever instance already exists, which may be null.
		if (instance == null && AppContextHolder.isMainThread()) {
			Context context = AppContextHolder.resolveApplication();
			if (context != null) {
				instance = new AvlContext(context);
				if (!hasAppContext()) {
					setAppContext(context);
				}

				return instance;
			}
		}

		// Both factories set the app context whenever they create the instance. So this yields the
		// existing instance, or null when none has been created.
		return instance != null && !hasAppContext() ? null : instance;
	}

	public static synchronized AvlContext getInstance(Context context) {
		if (context == null) {
			return null;
		} else {
			// The first context wins: later calls reuse the existing instance and ignore the
			// context passed in.
			if (instance == null) {
				instance = new AvlContext(context);
			}

			if (!hasAppContext()) {
				setAppContext(context);
			}

			return instance;
		}
	}

	private static void setAppContext(Context context) {
		if (!hasAppContext()) {
			appContext = context;
		}

	}

	private static boolean hasAppContext() {
		return appContext != null;
	}
}
