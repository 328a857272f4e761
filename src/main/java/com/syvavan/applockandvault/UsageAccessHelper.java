/*
 * Opens the system Usage access settings and records the settings package in
 * MainService.unlockedApps with the current time, so it is treated as unlocked. It then
 * immediately lays the shared guide layout, with its image hidden, over the screen as a
 * bottom-aligned system window. The overlay is kept in one field and removed by the first touch or
 * key event it receives. Any exception from starting Settings or adding the window is printed and
 * otherwise ignored.
 */
package com.syvavan.applockandvault;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.syvavan.applockandvault.views.MyFrameLayout;

public class UsageAccessHelper {
	private Activity activity;
	protected Context context;
	protected WindowManager windowManager;
	private ViewGroup overlayView;


	/**
	 * The window manager and overlay view use the application context, while the activity is still
	 * used to inflate and to start Settings.
	 */
	public UsageAccessHelper(Activity activity) {
		this.activity = activity;
		context = this.activity.getApplicationContext();
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	private void removeUsageOverlay() {
		try {
			// This is a no-op once the view is removed, so touch and key events arriving together
			// remove it only once.
			if (windowManager != null && overlayView != null) {
				windowManager.removeView(overlayView);
				overlayView = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showUsageOverlay() {
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		overlayView = new MyFrameLayout(context);

		activity.getLayoutInflater().inflate(R.layout.access_guide, overlayView);
		overlayView.findViewById(R.id.image).setVisibility(View.GONE);
		// TYPE_TOAST before API 26; from API 26 apps may only add TYPE_APPLICATION_OVERLAY, which
		// needs the draw-over-apps grant. addView errors are caught in openUsageAccessSettings.
		layoutParams.type = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_TOAST
				: WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		// Touches outside the overlay pass through to Settings but are also reported to it as
		// ACTION_OUTSIDE, which removes it.
		layoutParams.flags = 	WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		layoutParams.gravity = Gravity.BOTTOM;
		layoutParams.format = PixelFormat.TRANSPARENT;
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		windowManager.addView(overlayView, layoutParams);

		overlayView.setFocusableInTouchMode(true);

		overlayView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				removeUsageOverlay();
				return true;
			}
		});

		overlayView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				removeUsageOverlay();
				// Returning false lets the key still be handled after the overlay is removed.
				return false;
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void openUsageAccessSettings() {

		try {
			Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			activity.startActivity(intent);

			// Prevent that from locking the Settings
			MainService.unlockedApps.put("com.android.settings", new RelockRecord("com.android.settings", System.currentTimeMillis()));
			showUsageOverlay();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestUsageAccess() {
		openUsageAccessSettings();
	}

}
