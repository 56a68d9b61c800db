/*
 * Sends the library's debug messages to the Android log under one shared tag.
 */
package belrenor.common;

import android.util.Log;

/**
 * Logging shared by the library's packages.
 */
public final class LogUtils {
	private static final String TAG = "belrenor";

	/**
	 * Logs a message at debug level.
	 */
	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
