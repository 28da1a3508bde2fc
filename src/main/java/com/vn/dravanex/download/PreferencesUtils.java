/*
 * Wraps one private SharedPreferences file with typed reads and writes; every write commits
 * synchronously and returns whether it was stored.
 */
package com.vn.dravanex.download;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The store's download state (download id, queued URLs) in one preferences file.
 */
public class PreferencesUtils {

	/**
	 * Every key read or written here lives in this single file.
	 */
	private static final String PREFERENCE_NAME = "dravanex_download";

	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defaultValue) {
		return get(context).getString(key, defaultValue);
	}

	public static boolean putString(Context context, String key, String value) {
		// commit blocks until the value is written and returns false if writing fails.
		return get(context).edit().putString(key, value).commit();
	}

	/** Returns -1 when the key is not set. */
	public static long getLong(Context context, String key) {
		// A stored value of -1 reads the same as an absent key.
		return getLong(context, key, -1);
	}

	public static long getLong(Context context, String key, long defaultValue) {
		return get(context).getLong(key, defaultValue);
	}

	public static boolean putLong(Context context, String key, long value) {
		return get(context).edit().putLong(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return get(context).getBoolean(key, defaultValue);
	}
}
