/*
 * Guides the user to turn on the app's accessibility service. An optional bottom-sheet dialog
 * leads to the system Accessibility settings, and shortly after that screen is launched a guide
 * view is laid over it as a system window. Before the overlay is added, the settings package is
 * recorded in MainService.unlockedApps so it is treated as unlocked while the user is there. The
 * overlay is kept in one field and removed by the first touch or key event it receives. It is only
 * added when the API is below 23 or canDrawOverlays is true; otherwise a toast is shown.
 */
package com.syvavan.applockandvault;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.syvavan.applockandvault.views.MyFrameLayout;

public class AccessibilityGuide {
	private Activity activity;
	protected Context context;
	protected WindowManager windowManager;
	private ViewGroup overlayView;


	/**
	 * The window manager and overlay view come from the application context, so they are not bound
	 * to this activity while Settings is in front. The activity is still used to inflate layouts
	 * and to start Settings.
	 */
	public AccessibilityGuide(Activity activity) {
		this.activity = activity;
		context = this.activity.getApplicationContext();
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	private void showAccessibilityOverlay() {
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		overlayView = new MyFrameLayout(context);

		activity.getLayoutInflater().inflate(R.layout.access_guide, overlayView);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}else{
			layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		// FLAG_NOT_TOUCH_MODAL lets touches outside the overlay reach the Settings screen beneath.
		// FLAG_WATCH_OUTSIDE_TOUCH still reports those touches to the overlay as ACTION_OUTSIDE,
		// so they dismiss it too.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

		layoutParams.gravity = Gravity.TOP;
		layoutParams.format = PixelFormat.TRANSPARENT;
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		windowManager.addView(overlayView, layoutParams);

		// Lets the view take focus in touch mode so the key listener below receives key events.
		overlayView.setFocusableInTouchMode(true);

		overlayView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				removeAccessibilityOverlay();
				return true;
			}
		});

		overlayView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				// Returning false lets the key, such as Back, still be handled after the overlay
				// is gone.
				removeAccessibilityOverlay();
				return false;
			}
		});
	}


	private Dialog createEnableDialog() {
		View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_view, null);
		Button btnEnable = dialogView.findViewById(R.id.btnEnable);
		final Dialog dialog = new Dialog(activity, R.style.CustomBtnDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		btnEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				openAccessibilitySettings();
			}
		});
		Window window = dialog.getWindow();
		// Zero decor padding, MATCH_PARENT width and bottom gravity together make the dialog span
		// the full screen width at the bottom.
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(layoutParams);
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.main_menu_animstyle);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		return dialog;
	}

	private void openAccessibilitySettings() {
		try {
			Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			activity.startActivity(intent);

			// Prevent that from locking the Settings
			MainService.unlockedApps.put("com.android.settings", new RelockRecord("com.android.settings", System.currentTimeMillis()));
			// Runs 300 ms after Settings is started, on the main looper. Below API 23 no overlay
			// grant is checked; from API 23 a missing grant shows the guide text as a long toast
			// instead.
			new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
						showAccessibilityOverlay();
					} else {
						Toast.makeText(context, R.string.accessibility_open_guide, Toast.LENGTH_LONG).show();
					}
				}
			}, 300);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void removeAccessibilityOverlay() {
		try {
			// Both null checks make this a no-op once the view is gone, so a touch and a key event
			// arriving together remove it only once.
			if (windowManager != null && overlayView != null) {
				windowManager.removeView(overlayView);
				overlayView = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Skips the dialog and goes straight to Accessibility settings.
	 */
	public void requestAccessibility() {
		openAccessibilitySettings();
	}

	public void showEnableDialog() {
		createEnableDialog();
	}

}
