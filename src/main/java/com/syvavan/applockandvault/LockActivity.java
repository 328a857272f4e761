/*
 * Shows the lock screen for the package named in the launching intent. It picks a lock fragment
 * from the saved unlock mode, or a force-close cover first, and passes it the package name. It
 * finishes with RESULT_OK once onUnlocked is called by a fragment or by the fingerprint callback.
 * Each onStart opens a BreakInItem: onWrongAttempt counts failures and asks the front camera for
 * pictures past a threshold, onPhotoSaved collects the file names, and onStop stores the record.
 * The camera lives between onResume and onPause, and fingerprint authentication between onStart
 * and onStop.
 */
package com.syvavan.applockandvault;

import android.app.FragmentTransaction;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.facebook.ads.AdView;
import com.syvavan.applockandvault.breakin.FrontCameraCapture;
import com.syvavan.applockandvault.db.BreakInItem;
import com.syvavan.applockandvault.db.DBAdapter;
import com.syvavan.applockandvault.lock.BaseFragment;
import com.syvavan.applockandvault.lock.DefaultLockFragment;
import com.syvavan.applockandvault.lock.GestureLockController;
import com.syvavan.applockandvault.lock.LockFragmentListener;
import com.syvavan.applockandvault.lock.PinLockController;
import com.syvavan.applockandvault.settings.cover.ForceCloseFragment;

/**
 * Receives callbacks from the cover fragment, the front-camera capture and the lock fragments, and
 * routes them all into the same unlock, leave and break-in bookkeeping.
 */
public class LockActivity extends BaseActivity
        implements ForceCloseFragment.ForceCloseListener, FrontCameraCapture.PhotoListener,
        LockFragmentListener {

    protected Toolbar toolbar;
    private ImageView backgroundImage; //背景図
    /**
     * Can hold any BaseFragment subtype, including ForceCloseFragment; it is reassigned by each
     * show method and looked up from the fragment manager after recreation.
     */
    protected BaseFragment fragment; //ロック画面_GL
    private RelativeLayout container; //ロック画面サイズ
    private View backgroundView;
    private View frameLayout; //フルスクリーンにするのに必要なためViewを使用

    //some ad flag to determine which ad show or not
    public enum AdType {
        NULL, AD_MOB, AD_FB
    }
    protected AdView adView;
    private FrontCameraCapture breakInMonitor;

    private String packageName; //ロック画面表示のトリガーとなったアプリのパッケージ
    /**
     * Created fresh in every onStart and saved in onStop; onUnlocked, onWrongAttempt and
     * onPhotoSaved write into it, so those callbacks rely on onStart having run first.
     */
    private BreakInItem breakInItem;
    private WallpaperManager wallpaperManager;

    private boolean showWhenLocked = false;

    private FingerprintHelper fingerprintHelper;

    //Fingerprintのアイコンを表示
    private void showFingerprintIcon() {
        if (AppPreferences.getInstance(appContext).isFingerprintEnabled()) {
            findViewById(R.id.imgFinger).setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the cover showing, the status bar is forced black and the root gray; otherwise the root
     * is cleared to transparent and, if backgrounds are enabled, the window goes fullscreen. The
     * wallpaper is reloaded only when force is true, because onCreate already loads it whenever
     * the cover is off.
     */
    private void applyBackground(boolean force) {
        boolean showBackground = AppPreferences.getInstance(appContext).isShowBackground();
        if (fragment instanceof ForceCloseFragment) {
            setStatusBarColor(Color.BLACK);
            backgroundView.setBackgroundColor(getResources().getColor(R.color.gray_text));
        } else {
            backgroundView.setBackgroundResource(R.drawable.transparent);
            if (showBackground) {
                setFullscreen();
                if (force) {
                    loadWallpaperBackground();
                }
            }
        }
    }

    private void setStatusBarColor(int color) {
        // setStatusBarColor exists only from Lollipop on, so older versions keep the default bar.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
            return;
        }
        Window window = getWindow();
        // The translucent flag must be cleared and system-bar drawing enabled, or the colour set
        // next is not drawn.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    private boolean isShowWhenLocked(Intent intent) {
        return intent.getBooleanExtra("needShowWhenLock", false);
    }

    //アプリのパッケージからアプリ名を取得
    private String getAppLabel(String pkg) {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);
            return packageInfo.applicationInfo.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pkg;
    }

    /**
     * Swaps in whichever fragment is currently assigned, handing it the current packageName.
     * commitAllowingStateLoss lets the swap run even after onSaveInstanceState, at the cost that
     * the change can be lost if the activity is recreated.
     */
    private void showFragment() {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("packageName", packageName);
        fragment.setArguments(bundle);
        trans.replace(R.id.fragment, fragment);
        trans.commitAllowingStateLoss();
    }

    /**
     * Uses the system wallpaper when that preference is on, otherwise the app's own stored
     * background; in both branches a null bitmap leaves the image view unchanged.
     */
    private void loadWallpaperBackground() {
        Bitmap bitmap = null;
        if (AppPreferences.getInstance(appContext).isUseWallpaper()) {
            BitmapDrawable bitmapDrawable = null;
            // A failure to fetch the drawable or to cast it to BitmapDrawable is caught and
            // treated like having no wallpaper.
            try {
                bitmapDrawable = (BitmapDrawable)wallpaperManager.getDrawable();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmapDrawable == null) {
                return;
            }
            bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null) {
                backgroundImage.setImageBitmap(bitmap);
            }
        } else {
            bitmap = MainApplication.loadBackground(appContext);
            if (bitmap != null) {
                backgroundImage.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * 認証が成功した際にMainServiceに通知して終了 
     */
    @Override
    public void onUnlocked() {
        // Set before finishing so the record written in onStop shows that this visit ended in a
        // successful unlock.
        breakInItem.unlock = 1;
        onBeforeUnlock();
        // Record the unlock time of this app in MainService
        MainService.unlockedApps.put(packageName,
                new RelockRecord(packageName, System.currentTimeMillis()));
        // A caller that started this screen for a result sees RESULT_OK only on this path; goHome
        // finishes without setting it.
        setResult(RESULT_OK);
        finish();
    }

    //キャンセルボタン
    @Override
    public void onIgnore() {
        // Cancel and back both send the user to the home screen rather than back to the previous
        // task.
        goHome();
    }

    @Override
    public void onBackPressed() {
        goHome();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty value is replaced further down by this app's own package, after the window flag
        // and theme are applied.
        packageName = getIntent().getStringExtra("packageName");
        if (isShowWhenLocked(getIntent())) {
            // Sets FLAG_SHOW_WHEN_LOCKED only when the launching intent asked for "needShowWhenLock";
            // showWhenLocked remembers this so onNewIntent can tell when the mode changes.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            showWhenLocked = true;
        }
        // The theme has to be set before setContentView so the inflated layout uses it.
        if (AppPreferences.getInstance(appContext).isDarkTheme()) {
            setTheme(R.style.AppBaseThemeDark_NoTitle);
        }
        wallpaperManager = WallpaperManager.getInstance(appContext);
        setContentView(R.layout.lock_activity);

        backgroundImage = (ImageView) findViewById(R.id.bgImg);
        container = (RelativeLayout) findViewById(R.id.llContainer);
        backgroundView = findViewById(R.id.llRoot);
        frameLayout = findViewById(R.id.framelayout);

        //壁紙表示
        if (AppPreferences.getInstance(appContext).isShowBackground()) {
            // The cover screen skips the wallpaper; onForceClose loads it later through
            // applyBackground(true).
            if (!isForceClose()) {
                loadWallpaperBackground();
            }
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        AnalyticsLogger.getInstance(appContext).logEvent(AnalyticsLogger.showLockEvent);
        if (TextUtils.isEmpty(packageName)) {
            packageName = getPackageName();
        }
        // On first creation the fragment is chosen from preferences; after recreation the fragment
        // manager has already restored it, so it is only looked up.
        if (savedInstanceState == null) {
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            // The cover takes precedence and hides the toolbar until onForceClose. Otherwise
            // unlock mode "2" selects the PIN controller, "1" the gesture controller, and any
            // other value the default fragment.
            if (isForceClose()) {
                fragment = new ForceCloseFragment();
                toolbar.setVisibility(View.INVISIBLE);
            } else if (AppPreferences.getInstance(appContext).getUnlockMode()
                    .equals("2")) {
                fragment = new PinLockController();
            } else if (AppPreferences.getInstance(appContext).getUnlockMode()
                    .equals("1")) {
                fragment = new GestureLockController();
            } else {
                fragment = new DefaultLockFragment();
            }
            Bundle bundle = new Bundle();
            bundle.putString("packageName", packageName);
            fragment.setArguments(bundle);
            trans.replace(R.id.fragment, fragment);
            trans.commit();
        } else {
            fragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.fragment);
        }
        // force is false because any wallpaper needed was already loaded above.
        applyBackground(false);
    }

    @Override
    public void onDestroy() {
        // Destroys the ad view, if one was set, so it releases its resources before the activity
        // goes away.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents carrying packageName retarget the screen. When the show-when-locked mode
        // differs from this instance, the activity finishes and restarts with the new intent so
        // onCreate applies the window flag afresh.
        if (intent.hasExtra("packageName")) {
            packageName = intent.getStringExtra("packageName");
            if(showWhenLocked != isShowWhenLocked(intent)) {
                finish();
                startActivity(intent);
                return;
            }
            // The existing fragment is reused: its argument bundle is updated in place and
            // refresh() is asked to redraw for the new package.
            if (fragment != null) {
                fragment.getArguments().putString("packageName", packageName);
                fragment.refresh();
            }
            if(packageName!=null&&packageName.equals("com.android.vending")){
                // Nothing in this class makes the container visible again afterwards.
                container.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing and nulling the camera here also stops onWrongAttempt from counting failures
        // while the screen is paused.
        if (breakInMonitor != null) {
            breakInMonitor.close();
            breakInMonitor = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is the only place breakInMonitor is set, so failures are counted only while
        // break-in alerts are enabled.
        if (AppPreferences.getInstance(appContext).isBreakInAlerts()) {
            breakInMonitor = new FrontCameraCapture(appContext, this);
            breakInMonitor.openCameraAsync();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The cover hides only the fingerprint icon; authentication below still starts whenever
        // fingerprint is enabled.
        if (!(fragment instanceof ForceCloseFragment)) {
            showFingerprintIcon();
        }
        if (AppPreferences.getInstance(appContext).isFingerprintEnabled()) {
            fingerprintHelper = new FingerprintHelper(appContext);
            // Success goes through the same onUnlocked path as the lock fragments; failed readings
            // are not counted as wrong attempts.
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

        // A new record starts each time the screen becomes visible, so attempts from separate
        // visible periods are never merged.
        breakInItem = new BreakInItem();
        breakInItem.startTime = System.currentTimeMillis();
        breakInItem.appName = getAppLabel(packageName);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, whether or not the user unlocked.
        UnlockTimeStore.recordUnlock(System.currentTimeMillis());
        if (fingerprintHelper != null) {
            fingerprintHelper.cancelAuthentication();
        }
        breakInItem.endTime = System.currentTimeMillis();
        // Saved only with at least one wrong attempt and at least one photo; for example, three
        // failures with no picture taken are discarded.
        if (breakInItem.failedCount > 0 && breakInItem.picFile != null) {
            DBAdapter.instance(appContext).insertBreakInItem(breakInItem);
            // Below Android O a service is started directly with command 9; from O on a job is
            // scheduled instead, since background service starts are restricted there.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startService(MainService.createCommandIntent(getApplicationContext(), 9));
            }else {
                new MyJobService.JobStarter(appContext).start();
            }
        }
    }

    // Goes to the home screen and closes the lock screen
    public void goHome() {
        // If launching home throws, the exception is logged and the lock screen still finishes.
        try {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * From KitKat the status bar is made translucent; from Lollipop on, that flag is replaced by
     * drawing both bars with a transparent colour so content shows behind them.
     */
    protected void setTransparentSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setNavigationBarColor(Color.TRANSPARENT);
            }
        }
    }

    //カバーが有効ンであるか
    protected boolean isForceClose() {
        // Read from preferences on every call rather than cached.
        return AppPreferences.getInstance(appContext).isFakeCoverEnabled();
    }

    //フルスクリーン
    public void setFullscreen() {
        setTransparentSystemBars();
        // The layout flags let content extend under the status and navigation bars while keeping
        // stable insets.
        frameLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE
        );
    }

    //パターン認証フラグメントを表示
    protected void showPatternFragment() {
        // Each show method builds a new fragment and replaces the current one through
        // showFragment.
        fragment = new GestureLockController();
        showFragment();
    }

    //暗証番号フラグメントを表示
    protected void showPinFragment() {
        fragment = new PinLockController();
        showFragment();
    }

    //デフォルトのフラグメントを表示
    protected void showDefaultFragment() {
        fragment = new DefaultLockFragment();
        showFragment();
    }

    @Override
    public void onForceClose() {
        // Leaving the cover restores the toolbar and shows the real lock for the stored unlock
        // mode, the same choice onCreate makes; applyBackground(true) then loads the wallpaper
        // that onCreate skipped.
        toolbar.setVisibility(View.VISIBLE);
        if (AppPreferences.getInstance(appContext).getUnlockMode().equals("2")) {
            showPinFragment();
        } else if (AppPreferences.getInstance(appContext).getUnlockMode().equals("1")) {
            showPatternFragment();
        } else {
            showDefaultFragment();
        }
        showFingerprintIcon();
        applyBackground(true);
    }

    @Override
    public void onWrongAttempt() {
        // From the configured threshold on, every further failure takes another picture; with a
        // threshold of 3, failures 3, 4 and 5 each call takePicture.
        if (breakInMonitor != null) {
            breakInItem.failedCount++;
            if (breakInItem.failedCount >= AppPreferences.getInstance(appContext).getBreakInTime()) {
                breakInMonitor.takePicture();
            }
        }
    }

    /**
     * Empty hook called from onUnlocked before the relock record is stored; subclasses can
     * override it.
     */
    protected void onBeforeUnlock() {

    }

    @Override
    public void onPhotoSaved(String file) {
        // Several photos are joined into one semicolon-separated string, e.g. a.jpg then b.jpg
        // gives "a.jpg;b.jpg"; a null file is ignored.
        if (file != null) {
            if (breakInItem.picFile == null) {
                breakInItem.picFile = file;
            } else {
                breakInItem.picFile += ";" + file;
            }
        }
    }
}
