/*
 * Stores, checks and detects the unlock pattern by keeping the string the patternlock library
 * derives from it in default shared preferences under one key. savePattern writes that string,
 * checkPattern compares a fresh conversion against it, and hasPattern reports whether one is
 * stored.
 */
package com.syvavan.applockandvault.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.syvavan.applockandvault.pattern.SetPatternActivity;

import java.util.List;

import me.zhanghai.android.patternlock.PatternView;

public class PatternUtils
{

	private static String getPatternHash(Context context)
	{
		return PrefsHelper.getString("pref_key_pattern_sha1", PrefDefaults.defaultPattern,
				context);
	}

	public static void savePattern(List<PatternView.Cell> pattern, Context context)
	{
		String pw = me.zhanghai.android.patternlock.PatternUtils.patternToSha1String(pattern);
		PrefsHelper.putString("pref_key_pattern_sha1", pw, context);
	}

	public static void startSetPatternActivity(Context context)
	{
		Intent createPattern = new Intent(context, SetPatternActivity.class);
		context.startActivity(createPattern);
	}

	public static boolean checkPattern(List<PatternView.Cell> pattern, Context context)
	{
		String enterd_string = me.zhanghai.android.patternlock.PatternUtils.patternToSha1String(pattern);
		String stored_string = getPatternHash(context);
		if (TextUtils.equals(enterd_string, stored_string))
		{
			return true;
		}
		return false;
	}


	public static boolean hasPattern(Context context)
	{
		// With no saved pattern the null default comes back, so this stays false until savePattern
		// runs.
		String stored_string = getPatternHash(context);
		if (TextUtils.isEmpty(stored_string))
		{
			return false;
		}
		else
		{
			return true;
		}
	}
}
