/*
 * Exercises the parts of the app that act on other apps and on the system: the lock list, the
 * foreground monitoring that MainService turns into lock screens, the new-app prompt, widget,
 * notification, outgoing-call codes, icon hiding and setup guides. Other apps are faked by
 * installing package info with a launcher activity in the shadow package manager. Foreground
 * changes are fed in as accessibility events, and the service command each one produces is passed
 * to MainService.onStartCommand by hand. setUp clears the static state shared across the sandbox
 * and saves a pattern before each test.
 */
package com.syvavan.applockandvault;

import static com.syvavan.applockandvault.TestSupport.clear;
import static com.syvavan.applockandvault.TestSupport.idle;
import static com.syvavan.applockandvault.TestSupport.layout;
import static com.syvavan.applockandvault.TestSupport.resetSingletons;
import static com.syvavan.applockandvault.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvavan.applockandvault.util.AppUtils;
import com.syvavan.applockandvault.util.PackageUtils;
import com.syvavan.applockandvault.util.PatternUtils;
import com.syvavan.applockandvault.views.MyFrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.zhanghai.android.patternlock.PatternView;

/**
 * The lock list, locking another app, a new app, the widget and notification, the dial code and
 * hidden icon, and the guides through the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private static final String NOTES = "com.example.notes";
    private static final String HOME = "com.example.home";

    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The sandbox is shared by the tests: start from fresh app singletons and static state.
        resetSingletons();
        // lastPackageName is a static field of MainService, so it would otherwise keep the last
        // front app from an earlier test.
        clear(MainService.class, "lastPackageName");
        MainActivity.lockList.clear();
        MainService.unlockedApps.clear();
        // The relock timeout and the bypass flag are static too, and are reset to 0 and false.
        MainService.lockTimeoutMs = 0;
        MainService.bypassLock = false;
        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance(app);
        // A four-cell pattern is saved, so MainActivity and the lock flows find a lock already set
        // up.
        PatternUtils.savePattern(Arrays.asList(PatternView.Cell.of(0, 0), PatternView.Cell.of(0, 1),
                PatternView.Cell.of(0, 2), PatternView.Cell.of(1, 2)), app);
    }

    @Test
    public void switchOnMainScreenLocksTheAppUntilUnlockedThenAgainAfterShortExitOrScreenOff() throws Exception {
        installLaunchableApp(NOTES, "Notes");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The app list fills in asynchronously, so the test polls until a row exists. It then lays
        // the list out at 1080 by 1920 so the row views are created.
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        layout(list, 1080, 1920);
        View row = list.getChildAt(0);
        assertEquals("Notes", ((TextView) row.findViewById(R.id.tvLabel)).getText().toString());
        SwitchCompat lockSwitch = row.findViewById(R.id.swLock);
        assertFalse(lockSwitch.isChecked());
        // Turning the row's switch on writes NOTES into the saved set of locked packages.
        lockSwitch.performClick();
        assertTrue(PackageUtils.getLockedPackages(app).contains(NOTES));

        // The service starts afresh and reads the saved list; the accessibility service reports
        // the apps that come to the front (short exit: 15 s by default).
        MainActivity.lockList.clear();
        MainService service = Robolectric.buildService(MainService.class).create().get();
        MyAccessibilityService monitor = Robolectric.buildService(MyAccessibilityService.class).create().get();
        // Earlier activity starts are dropped, so the next start read is the one caused by the
        // front change.
        shadowOf(app).clearNextStartedActivities();

        assertEquals(NOTES, lockedOnFront(monitor, service, NOTES).getStringExtra("packageName"));

        unlocked(NOTES);
        shadowOf(app).clearNextStartedActivities();
        // Leaving for home and coming straight back falls within the short-exit time, so no lock
        // screen is started.
        toFront(monitor, service, HOME);
        toFront(monitor, service, NOTES);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Left for longer than the short-exit time: locked again.
        toFront(monitor, service, HOME);
        // (The app's clock is the real one: the leave time is moved back instead of waiting.)
        MainService.unlockedApps.get(NOTES).timestamp -= 16000;
        lockedOnFront(monitor, service, NOTES);

        // Unlocked, then the screen goes off: locked again.
        unlocked(NOTES);
        toFront(monitor, service, HOME);
        // The screen-off broadcast relocks NOTES at once, although no time has passed.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        shadowOf(app).clearNextStartedActivities();
        lockedOnFront(monitor, service, NOTES);
    }

    @Test
    public void withShortExitOffTheUnlockedAppStaysOpenUntilLeftForHome() throws Exception {
        // Settings -> Allow short exit -> Off; Notes is in the lock set.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("short_exit_time", "0").commit();
        MainActivity.lockList.add(NOTES);
        AppUtils.saveObject(app, MainActivity.lockList, "whitelist");
        MainService service = Robolectric.buildService(MainService.class).create().get();
        MyAccessibilityService monitor = Robolectric.buildService(MyAccessibilityService.class).create().get();
        shadowOf(app).clearNextStartedActivities();

        Intent lock = lockedOnFront(monitor, service, NOTES);
        // The lock screen is in front, takes the right pattern and closes; Notes comes back.
        toFront(monitor, service, app.getPackageName());
        // The lock activity is built from the intent the service started and reports the unlock.
        // Meanwhile this app's own package is in front.
        Robolectric.buildActivity(LockActivity.class, lock).setup().get().onUnlocked();
        shadowOf(app).clearNextStartedActivities();
        toFront(monitor, service, NOTES);
        assertNull(shadowOf(app).getNextStartedActivity());

        // With short exit off, going home is enough to relock NOTES on its next return.
        toFront(monitor, service, HOME);
        lockedOnFront(monitor, service, NOTES);
    }

    @Test
    public void quickLockPollingKeepsTheAppInFrontWhileItMovesBetweenItsScreens() throws Exception {
        // The AppMonitor singleton is cleared so a new one is built that reads this test's usage
        // stats.
        clear(AppMonitor.class, "sInstance");
        ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
        // Timestamps run now-4 to now-1. NOTES's move-to-background comes before its
        // move-to-foreground, so the latest event leaves NOTES in front.
        long now = System.currentTimeMillis();
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(NOTES).setFirstTimeStamp(now - 4).setLastTimeStamp(now - 3).setLastTimeUsed(now - 3).build());
        // Notes goes from one of its screens to another: the one it leaves reports first. (The
        // polls look one second back; these usage stats leave that window first.)
        usage.addEvent(NOTES, now - 2, UsageEvents.Event.MOVE_TO_BACKGROUND);
        usage.addEvent(NOTES, now - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // A CopyOnWriteArrayList lets the listener add while the test reads the list during
        // waitUntil.
        List<String> reported = new CopyOnWriteArrayList<>();
        AppMonitor monitor = AppMonitor.getInstance(app);
        monitor.setListener(reported::add);
        try {
            waitUntil(() -> !reported.isEmpty());
            assertEquals(NOTES, reported.get(0));
        } finally {
            // The monitor is destroyed in finally so its polling stops even when the assertion
            // fails.
            monitor.destroy();
        }
    }

    @Test
    public void newLaunchableAppPromptsAndOkPutsItInTheLockSet() {
        installLaunchableApp(NOTES, "Notes");
        shadowOf(app).clearNextStartedActivities();
        // The package-added broadcast carries a "package:" URI naming the new app. It must start
        // the new-app prompt.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + NOTES)));
        idle();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(LockNewAppActivity.class.getName(), prompt.getComponent().getClassName());

        Robolectric.buildActivity(LockNewAppActivity.class, prompt).setup();
        // The prompt shows an AlertDialog, and its positive button adds NOTES to both the static
        // list and the saved lock set.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(MainActivity.lockList.contains(NOTES));
        assertTrue(PackageUtils.getLockedPackages(app).contains(NOTES));
    }

    @Test
    public void widgetClickOpensTheLockScreenToTurnTheLockOff() {
        // The pattern lock is on by default, so a widget click without "enable" leads to turning
        // the lock off.
        enableAccessibilityService();
        assertTrue(prefs.isPatternLockEnabled());
        shadowOf(app).clearNextStartedActivities();
        // onReceive is called directly with the widget's "click_widget" action.
        new QuickSwitchWidget().onReceive(app, new Intent(app, QuickSwitchWidget.class).setAction("click_widget"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MyLockActivity.class.getName(), intent.getComponent().getClassName());
        // From the widget without "enable", unlocking turns the lock off.
        assertTrue(intent.getBooleanExtra("fromNotify", false));
        assertFalse(intent.getBooleanExtra("enable", false));
    }

    @Test
    public void notificationSaysLockOnOrOff() {
        enableAccessibilityService();
        prefs.setPatternLockEnabled(false);
        MainService service = Robolectric.buildService(MainService.class).create().get();
        // Each command intent comes with a new start id, and the title is read from notification
        // id 1. With the lock disabled, command 4 gives the lock-off title and command 6 then
        // gives the lock-on title.
        service.onStartCommand(MainService.createCommandIntent(app, 4), 0, 1);
        assertEquals(app.getString(R.string.lock_off), notificationTitle());

        service.onStartCommand(MainService.createCommandIntent(app, 6), 0, 2);
        assertEquals(app.getString(R.string.lock_on), notificationTitle());
    }

    @Test
    public void dialling000OrHashPinOpensTheLockScreen() {
        shadowOf(app).clearNextStartedActivities();
        // The outgoing-call broadcast is sent ordered, as the system sends it, with "#000" as the
        // number.
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "#000");
        app.sendOrderedBroadcast(call, null);
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MyLockActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromCall", false));

        // # and the PIN does the same.
        prefs.setPinCode("2580");
        shadowOf(app).clearNextStartedActivities();
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "#2580"), null);
        idle();
        assertEquals(MyLockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hidingTheIconDisablesSplashAndShowingEnablesItAgain() {
        ComponentName splash = new ComponentName(app, SplashActivity.class);
        PackageManager pm = app.getPackageManager();

        HideAppIconActivity hide = Robolectric.buildActivity(HideAppIconActivity.class).setup().get();
        // The screen that tells the dial codes asks for the permission they need.
        assertEquals(Manifest.permission.PROCESS_OUTGOING_CALLS, shadowOf(hide).getLastRequestedPermission().requestedPermissions[0]);
        hide.findViewById(R.id.btnHide).performClick();
        // Hiding disables the splash component, which is the one the launcher shows.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(splash));

        HideAppIconActivity again = Robolectric.buildActivity(HideAppIconActivity.class).setup().get();
        // A newly created screen reads the disabled state and offers to show the icon again;
        // clicking re-enables the splash component.
        assertEquals(app.getString(R.string.show_app_icon), ((TextView) again.findViewById(R.id.btnHide)).getText().toString());
        again.findViewById(R.id.btnHide).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(splash));
    }

    @Test
    public void enableDialogOpensAccessibilitySettingsWithAGuideThatBackCloses() {
        // Overlay permission is granted so the guide window can be added, and the main screen
        // shows its enable dialog.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(app).clearNextStartedActivities();
        dialog.findViewById(R.id.btnEnable).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // The settings package is put into unlockedApps, so it counts as already unlocked while
        // the user works there.
        assertTrue(MainService.unlockedApps.containsKey("com.android.settings"));

        // The guide overlay appears only after a short delay, so 300 ms of looper time are run
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View guide = guideOverlay();
        assertNotNull(guide);
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(guideOverlay());
    }

    @Test
    public void onSamsungTheGuideShowsTheHelpWhoseButtonOpensTheAppSettings() {
        String manufacturer = Build.MANUFACTURER;
        // Build.MANUFACTURER is set to the value the guide checks for. Build is shared by the
        // sandbox, so the old value is restored in finally.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        try {
            Robolectric.buildActivity(GuideActivity.class).setup();
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        }
        Intent help = null;
        // All started intents are drained, and the help screen's intent is kept wherever it falls
        // in the queue.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (SamsungHelpActivity.class.getName().equals(started.getComponent().getClassName())) {
                help = started;
            }
        }
        assertNotNull(help);

        // The help button opens this app's details page in the system settings.
        Robolectric.buildActivity(SamsungHelpActivity.class, help).setup().get().findViewById(R.id.btnSettings).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    /** What LockActivity.onUnlocked records. */
    private static void unlocked(String packageName) {
        // The record's timestamp is the leave time that the short-exit test moves back.
        MainService.unlockedApps.put(packageName, new RelockRecord(packageName, System.currentTimeMillis()));
    }

    /** The accessibility service reports the app in front; MainService gets its command. */
    private void toFront(MyAccessibilityService monitor, MainService service, String packageName) {
        // Started services are cleared, so the next one read is the command this event produced.
        shadowOf(app).clearStartedServices();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        monitor.onAccessibilityEvent(event);
        Intent command = shadowOf(app).getNextStartedService();
        assertNotNull(command);
        // Robolectric records services started by the app without running them, so the command is
        // delivered to the service by hand.
        service.onStartCommand(command, 0, 1);
    }

    /** The app comes to the front and MainService puts the lock screen over it. */
    private Intent lockedOnFront(MyAccessibilityService monitor, MainService service, String packageName) {
        toFront(monitor, service, packageName);
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        return lock;
    }

    private void installLaunchableApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A ".Main" activity with a MAIN/LAUNCHER filter makes the package appear as launchable,
        // with its label as the row text.
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private void enableAccessibilityService() {
        // Writes this app's service as the only enabled accessibility service in secure settings.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, MyAccessibilityService.class).flattenToString());
    }

    /** The guide's overlay window (its root is a MyFrameLayout), or null. */
    private View guideOverlay() {
        // The guide window is found by its root type among all views added to the window manager,
        // and null means it is gone.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (view instanceof MyFrameLayout) {
                return view;
            }
        }
        return null;
    }

    private String notificationTitle() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's status notification is posted under id 1.
        Notification notification = shadowOf(manager).getNotification(1);
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }
}
