package com.syvavan.applockandvault.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils
{

	/**
	 * Must be called on a thread with a Looper, usually the main thread.
	 */
	public static void showToast(CharSequence text, int duration, Context context)
	{
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	public static void showToast(CharSequence s, Context context)
	{ showToast(s, Toast.LENGTH_SHORT, context); }

	/**
	 * resId is a string resource id and is resolved with the given context.
	 */
	public static void showToast(int resId, Context context)
	{
		showToast(context.getText(resId), context);
	}

}
