/*
 * Wraps android.util.Log so that every call is dropped unless the shared enabled flag is set. The
 * logLong, logWarn, logError and two-argument error methods use a fixed tag and prefix the message
 * with the calling class and method.
 */
package com.syvavan.applockandvault.util;

import android.util.Log;

public class AppLog {
	/**
	 * Starts false, as any static boolean does, so nothing is logged until code sets it.
	 */
	protected static boolean enabled;

	public static void debug(String tag, String msg) {
		if(enabled) {
			Log.d(tag, msg);
		}
	}

	/** Log a string to the debug log. It will be truncated to appear in multiple log entries */
	public static void logLong(String msg) {
		if (enabled) {
			String message = withCaller(msg);
			// Splits the text into 1000-character pieces: a 2500-character message gives i = 0, 1
			// and 2, with pieces 0-1000, 1000-2000 and 2000-2500.
			for (int i = 0; i <= (message.length() / 1000); i++) {
				String subMsg = message.substring((i * 1000), (i + 1) * 1000 > message.length() ? message.length() : (i + 1) * 1000);
				Log.d("App Locker", subMsg);
			}
		}
	}

	public static void info(String tag, String msg) {
		if(enabled) {
			Log.i(tag, msg);
		}
	}

	public static void warn(String tag, String msg) {
		if(enabled) {
			Log.w(tag, msg);
		}
	}

	public static void logWarn(String message) {
		if (enabled) {
			Log.w("App Locker", withCaller(message));
		}
	}

	public static void logError(String message) {
		if (enabled) {
			Log.e("App Locker", withCaller(message));
		}
	}

	public static void error(String tag, String msg) {
		if(enabled) {
			Log.e(tag, msg);
		}
    }
	public static void error(String message, Throwable tr) {
		if(enabled) {
			Log.e("App Locker", withCaller(message), tr);
		}
    }

	protected static String withCaller(String message) {
		// Index 2 skips withCaller itself and the AppLog method that called it, so the name is
		// that method's caller; calling withCaller from any other depth names a different frame.
		StackTraceElement caller = new Throwable().fillInStackTrace().getStackTrace()[2];
		return caller.getClassName() + "." + caller.getMethodName() + "(): " + message;
	}
}
