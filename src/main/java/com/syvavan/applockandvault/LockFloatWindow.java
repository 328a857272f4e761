/*
 * Draws a full-screen lock over other apps through the WindowManager and removes it once the user
 * unlocks or leaves. show inflates a frame and fills it with a PIN, gesture or pattern view chosen
 * by the stored unlock mode. It adds the frame as a system-level window and starts fingerprint
 * listening when that is enabled. The fingerprint callback reports back through onUnlocked, which
 * records the unlock time per package before dismiss tears the window down. Back or Home instead
 * sends the user to the launcher and dismisses the window shortly after.
 */
package com.syvavan.applockandvault;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavan.applockandvault.lock.GestureLockController;
import com.syvavan.applockandvault.lock.LockFragmentListener;
import com.syvavan.applockandvault.lock.PatternSettingController;
import com.syvavan.applockandvault.lock.PinLockController;
import com.syvavan.applockandvault.util.AppLog;

import me.zhanghai.android.patternlock.PatternView;

/**
 * Show Lock Window.
 */
public class LockFloatWindow implements LockFragmentListener {
    protected Context context;
    protected String packageName;
    protected TextView messageView;
    protected ImageView appIconView;
    protected WindowManager windowManager;
    /**
     * Set by show and cleared by dismiss; show does nothing while it is non-null, so at most one
     * window is built at a time.
     */
    private ViewGroup container;
    private boolean shown = false;

    /**
     * Set when fingerprint unlock starts for a window; dismiss cancels it and clears it.
     */
    FingerprintHelper fingerprintHelper;


    public LockFloatWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The controller gets this window as its LockFragmentListener, so its results come back
     * through this window's listener methods.
     */
    private void setupPatternLock(View lockView) {
        PatternView patternView = (PatternView) lockView.findViewById(R.id.pl_pattern);
        new PatternSettingController.PatternLockListener(context, patternView, this);
    }

    private void applyBackgroundIfEnabled() {
        AppPreferences prefs = AppPreferences.getInstance(context);

        if (prefs.isShowBackground()) {
            setWallpaperBackground();
        }
    }

    private void setupFingerprint() {
        AppPreferences prefs = AppPreferences.getInstance(context);

        // Shows the fingerprint icon and starts listening. A match unlocks the same way as the
        // other methods, while a failed match leaves the window up.
        if (prefs.isFingerprintEnabled()) {
            container.findViewById(R.id.imgFinger).setVisibility(View.VISIBLE);

            fingerprintHelper = new FingerprintHelper(context);
            fingerprintHelper.authenticate(new FingerprintHelper.FingerprintCallback() {
                @Override
                public void onSuccess() {
                    onUnlocked();
                }

                @Override
                public void onFailed() {

                }
            });
        }
    }

    private View createLockView() {
        View lockView;

        LayoutInflater inflater = LayoutInflater.from(context);

        AppPreferences prefs = AppPreferences.getInstance(context);

        // Mode "2" selects the PIN layout, "1" the gesture layout, and anything else, including
        // the default "0", the pattern layout. Views are inflated against container for layout
        // parameters but are not attached here; show adds them to the frame.
        if (prefs.getUnlockMode().equals("2")) {
            lockView = inflater.inflate(R.layout.lock_pin, container, false);
            setupPinLock(lockView);
        } else if (prefs.getUnlockMode().equals("1")) {
            lockView = inflater.inflate(R.layout.lock_gesture, container, false);
            setupGestureLock(lockView);
        } else {
            lockView = inflater.inflate(R.layout.lock_pattern, container, false);
            setupPatternLock(lockView);
        }

        messageView = (TextView) lockView.findViewById(R.id.pl_message_text);

        // Switches the message to white when a background image will be drawn behind it.
        if (AppPreferences.getInstance(context).isShowBackground()) {
            messageView.setTextColor(Color.WHITE);
        }

        appIconView = (ImageView) lockView.findViewById(R.id.appIcon);


        // Any other package, including null, gets the incoming-call icon and keeps the layout's
        // own message text.
        if (packageName != null && packageName.equals("com.android.systemui")) { // Recent tasks
            appIconView.setImageResource(R.drawable.recent_task);
            messageView.setText(R.string.recent_task);
        } else {
            appIconView.setImageResource(R.drawable.incoming_call);
        }

        return lockView;
    }

    private void setWallpaperBackground() {
        AppPreferences prefs = AppPreferences.getInstance(context);

        if (prefs.isUseWallpaper()) {
            WallpaperManager manager = WallpaperManager.getInstance(context);
            BitmapDrawable wallpaperDrawable = null;
            // A failure, or a drawable that is not a BitmapDrawable, throws here and leaves the
            // drawable null; the method then returns without changing the background.
            try {
                wallpaperDrawable = (BitmapDrawable) manager.getDrawable();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (wallpaperDrawable == null) {
                return;
            }
            Bitmap bitmap = wallpaperDrawable.getBitmap();
            float ratio = (float) bitmap.getWidth() * 1.0F / bitmap.getHeight();

            DisplayMetrics d_metrics = context.getResources().getDisplayMetrics();
            float screenWidth = d_metrics.widthPixels;
            float screenHeight = d_metrics.heightPixels;
            float screenRatio = screenWidth * 1.0F / screenHeight;
            // Uses the wallpaper as is when its width-to-height ratio is within 0.1 of the
            // screen's. Otherwise it is scaled and cropped to the screen shape, capped at 1024 px
            // wide. Example: a 1080x1920 wallpaper (0.5625) on a 1080x2340 screen (0.4615) differs
            // by about 0.10, so it is scaled to 1024 wide and round(1024 / 0.4615) = 2219 high.
            if (Math.abs(ratio - screenRatio) < 0.1F) {
                container.setBackgroundDrawable(wallpaperDrawable);

            } else {
                int width = Math.round(screenWidth);
                int height = Math.round(screenHeight);
                if (width > 1024) {
                    width = 1024;
                    height = Math.round(width * 1f / screenRatio);
                }

                Bitmap scaleBitmap = com.syvavan.applockandvault.util.BitmapUtils.scaleAndCrop(bitmap, width, height);
                container.setBackgroundDrawable(new BitmapDrawable(context.getResources(), scaleBitmap));
            }

        } else {
            // Without the wallpaper option, the image from MainApplication.loadBackground is used
            // instead.
            Bitmap bmp = MainApplication.loadBackground(context);
            container.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bmp));
        }
    }

    /**
     * Returns at once while a window is already up. The context field is replaced by a themed
     * wrapper, so the inflated views, the controllers and later goHome calls all use the dark or
     * default app theme.
     */
    public void show(String packageName) {
        if (container != null) {
            return;
        }

        this.packageName = packageName;

        if (AppPreferences.getInstance(context).isDarkTheme()) {
            context = new ContextThemeWrapper(context, R.style.AppBaseThemeDark);
        } else {
            context = new ContextThemeWrapper(context, R.style.AppTheme);
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        container = (ViewGroup) inflater.inflate(R.layout.lock_window, null);

        if (AppPreferences.getInstance(context).isDarkTheme()) {
            container.setBackgroundColor(context.getResources().getColor(R.color.black_bg));
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        FrameLayout frameContainer = (FrameLayout) container.findViewById(R.id.framelayout);
        frameContainer.addView(createLockView());

        // The recent-tasks screen gets an alert window, which is TYPE_APPLICATION_OVERLAY from
        // Android 8.0 on; other packages get TYPE_SYSTEM_ERROR.
        if (packageName != null && packageName.equals("com.android.systemui")) { // Recent tasks
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                // android 8.0
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }
        }

        // FLAG_LAYOUT_IN_SCREEN is set only when a background is shown; otherwise the flags stay
        // 0.
        if (AppPreferences.getInstance(context).isShowBackground()) {
            params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }


        params.gravity = Gravity.TOP;

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        windowManager.addView(container, params);
        shown = true;

        // Makes the root focusable so the key listener below receives key presses.
        container.setFocusableInTouchMode(true);

        setupFingerprint();
        applyBackgroundIfEnabled();

        container.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back or Home is consumed and sends the user to the launcher rather than
                // revealing the locked app; other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
                    goHome();
                    AppLog.error("LockFloatWindow", "doExit keycode = " + keyCode);
                    return true;
                }
                return false;
            }
        });


    }

    public boolean isShowing() {
        return shown;
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onUnlocked() {
        // Remembers the unlock in MainService.unlockedApps, keyed by package, with the current
        // time. An empty or null package records nothing but still dismisses.
        if (!TextUtils.isEmpty(packageName)) {
            MainService.unlockedApps.put(packageName, new RelockRecord(packageName, System.currentTimeMillis()));
        }

        dismiss();
    }

    /**
     * It is safe to call repeatedly. The fingerprint listening stops with the window. Clearing
     * container lets show() build a new window; container and shown are cleared even if removeView
     * throws.
     */
    public void dismiss() {
        if (fingerprintHelper != null) {
            fingerprintHelper.cancelAuthentication();
            fingerprintHelper = null;
        }
        try {
            if (windowManager != null && container != null) {
                windowManager.removeView(container);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        container = null;
        shown = false;
    }

    /**
     * Wires the whole PIN layout to its controller, with the same listener as the pattern and
     * gesture setups.
     */
    private void setupPinLock(View lockView) {
        new PinLockController.PinLockListener(context, lockView, this);

    }

    /**
     * Starts the home screen as a new task, which starting an activity from a non-activity context
     * requires, then removes the lock 800 ms later. If the window was already dismissed, container
     * is null and the resulting exception is caught after the home screen has started.
     */
    public void goHome() {
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(home);

            // Dismiss the lock window after 0.8 second.
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 800);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Looks up the gesture overlay and hands it to the gesture controller, with this window as
     * listener.
     */
    private void setupGestureLock(View lockView) {
        GestureOverlayView gestureView = (GestureOverlayView) lockView.findViewById(R.id.gesture);
        new GestureLockController.GestureLockListener(context, gestureView, this);
    }
}
