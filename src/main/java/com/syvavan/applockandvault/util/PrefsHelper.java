/*
 * Thin helpers over the app's default SharedPreferences; each call fetches that instance again
 * rather than caching it.
 */
package com.syvavan.applockandvault.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsHelper
{
	public static String getString(String key, String defaultValue, Context context)
	{
		SharedPreferences prefs = getPrefs(context);
		return prefs.getString(key, defaultValue);
	}

	public static SharedPreferences getPrefs(Context context)
	{ return PreferenceManager.getDefaultSharedPreferences(context); }

	public static boolean getBoolean(String key, boolean defaultValue, Context context)
	{
		SharedPreferences prefs = getPrefs(context);
		return prefs.getBoolean(key, defaultValue);
	}

	public static void putString(String key, String value, Context context)
	{
		SharedPreferences.Editor edit = getEditor(context).putString(key, value);
		// apply updates memory at once and writes to disk in the background, without reporting
		// failure.
		edit.apply();
	}

	public static SharedPreferences.Editor getEditor(Context context)
	{
		SharedPreferences prefs = getPrefs(context);
		// A new editor on each call; its changes take effect only when the caller applies or
		// commits it.
		return prefs.edit();
	}
}
