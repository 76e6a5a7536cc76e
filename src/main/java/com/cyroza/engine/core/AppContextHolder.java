/*
 * Finds and caches the process Application object without being handed a Context, by reflecting on
 * the framework's ActivityThread. The first successful lookup must happen on the main thread;
 * after that, any thread gets the cached instance.
 */
package com.cyroza.engine.core;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

public final class AppContextHolder {
	private static Application application;

	private AppContextHolder() {
	}

	public static boolean isMainThread() {
		// True only when the calling thread's Looper is the main Looper; a thread with no Looper
		// gets null here and so returns false.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	// Obtains the Application through ActivityThread reflection; main thread only
	public static Context resolveApplication() {
		// Once the Application is cached, this path returns it without taking the lock.
		if (application != null) {
			return application;
		} else {
			synchronized (AppContextHolder.class) {
				if (application == null) {
					// A first lookup from a background thread fails with IllegalStateException
					// instead of reflecting.
					if (!isMainThread()) {
						StringBuilder builder = new StringBuilder();
						builder.append("method called is not in main thread.");
						throw new IllegalStateException(builder.toString());
					}

					try {
						Class activityThreadClass = Class.forName("android.app.ActivityThread");
						Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(activityThreadClass);
						application = (Application) activityThread.getClass().getMethod("getApplication")
								.invoke(activityThread);
					} catch (Exception e) {
						// Reflection failures are only printed, so the field stays null, null is
						// returned, and a later call tries again.
						e.printStackTrace();
					}
				}
			}

			return application;
		}
	}
}
