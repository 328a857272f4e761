/*
 * Robolectric tests that drive the settings screens through their UI and then check what changed:
 * stored preferences, the static service timeout, break-in rows and photos, the pending mail job,
 * the data-size label, and recreated activities. setUp resets the app's singletons and the camera
 * list before every test, so no state carries from one test to the next. openMain and openSettings
 * walk from MainActivity's menu into SettingsActivity. fragment returns its preference fragment,
 * and choose picks a ListPreference value through that preference's dialog. The break-in and mail
 * tests wait on background work, so they poll with waitUntil while the main looper runs.
 */
package com.syvavan.applockandvault;

import static com.syvavan.applockandvault.TestSupport.enterPin;
import static com.syvavan.applockandvault.TestSupport.field;
import static com.syvavan.applockandvault.TestSupport.idle;
import static com.syvavan.applockandvault.TestSupport.resetSingletons;
import static com.syvavan.applockandvault.TestSupport.text;
import static com.syvavan.applockandvault.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syvavan.applockandvault.breakin.BreakInAlertActivity;
import com.syvavan.applockandvault.breakin.BreakinSettingsFragment;
import com.syvavan.applockandvault.db.BreakInItem;
import com.syvavan.applockandvault.db.DBAdapter;
import com.syvavan.applockandvault.settings.MainSettingsFragment;
import com.syvavan.applockandvault.settings.SettingsActivity;
import com.syvavan.applockandvault.util.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Settings, break-in alerts, manage space, and theme and language through the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Both are fetched again in every setUp after the singleton reset, so each test gets a
     * preferences instance bound to its own Application.
     */
    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // This must come before AppPreferences.getInstance; otherwise the test would get back the
        // previous test's instance and its stored values.
        resetSingletons();
        // lockTimeoutMs is static, so a value set by shortExitChoiceSetsTheServiceTimeout would
        // leak into later tests. Resetting it to 0 gives that test a known starting value before
        // it expects 30000.
        MainService.lockTimeoutMs = 0;
        // ShadowCamera keeps camera info statically, so the front camera added by the break-in
        // test is removed here and each test sees no cameras unless it adds one.
        ShadowCamera.clearCameraInfo();
        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance(app);
    }

    @Test
    public void emailDialogRefusesAnInvalidAddressAndSavesAValidOne() {
        MainSettingsFragment fragment = fragment(openSettings(openMain()).get());
        fragment.findPreference("security_email").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText editText = dialog.findViewById(R.id.editText);

        // A bad address is refused without closing the dialog. The dialog stays showing, the
        // invalid_email toast appears, and the stored email stays empty.
        editText.setText("not an address");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This can only hold if the positive button's handler replaces the dialog's default
        // dismiss-on-click.
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getSecurityEmail());

        // The same dialog accepts a valid address. It closes, the address is stored, and the
        // preference summary shows it.
        editText.setText("owner@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("owner@example.com", prefs.getSecurityEmail());
        assertEquals("owner@example.com", fragment.findPreference("security_email").getSummary().toString());
    }

    @Test
    public void shortExitChoiceSetsTheServiceTimeout() {
        MainSettingsFragment fragment = fragment(openSettings(openMain()).get());
        // The entry value "30" is seconds, so the service timeout becomes 30 × 1000 = 30000 ms,
        // while the preference keeps the string "30".
        choose((ListPreference) fragment.findPreference("short_exit_time"), "30");
        assertEquals(30000, MainService.lockTimeoutMs);
        assertEquals("30", prefs.getShortExitTime());
    }

    @Test
    public void wrongAttemptsTakeAPhotoThatBreakInAlertActivityLists() throws Exception {
        // The lock screen's break-in monitor needs the camera permission and a front-facing camera
        // (registered here as id 0) before it can open a camera and take the photo.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        // The settings switch opens the break-in screen; its switch turns the alerts on and its
        // settings set the count to two wrong attempts.
        SettingsActivity settings = openSettings(openMain()).get();
        fragment(settings).findPreference("break_in_alerts").performClick();
        // Clicking the preference starts an activity instead of toggling in place. Robolectric
        // only records the intent, so the test builds BreakInAlertActivity from it.
        Intent alertIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(BreakInAlertActivity.class.getName(), alertIntent.getComponent().getClassName());
        BreakInAlertActivity alert = Robolectric.buildActivity(BreakInAlertActivity.class, alertIntent).setup().get();
        ((SwitchCompat) alert.findViewById(R.id.switchAlert)).performClick();
        assertTrue(prefs.isBreakInAlerts());
        BreakinSettingsFragment breakinSettings = (BreakinSettingsFragment) alert.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The list value "2" is read back as the int 2, which is the number of wrong attempts that
        // triggers a photo.
        choose((ListPreference) breakinSettings.findPreference("breakin_time"), "2");
        assertEquals(2, prefs.getBreakInTime());

        // A locked app's PIN screen: two wrong PINs.
        prefs.setPinCode("1234");
        // enterPin taps buttons under R.id.pin_lock_view, so this unlock mode has to show the PIN
        // keypad for the wrong PINs below to register.
        prefs.setUnlockMode("2");
        ActivityController<LockActivity> lock = Robolectric.buildActivity(LockActivity.class,
                new Intent(app, LockActivity.class).putExtra("packageName", "com.example.mail")).setup();
        // The camera is opened in the background. Polling the monitor's camera field through
        // reflection makes sure it is open before any wrong PIN, or no photo could be taken.
        waitUntil(() -> field(field(lock.get(), "breakInMonitor"), "camera") != null);
        enterPin(lock.get(), "0000");
        // With the count set to two, the first wrong PIN takes no photo yet.
        assertEquals(0, photos().size());
        enterPin(lock.get(), "0000");
        // The second wrong PIN reaches the count. The photo is saved in the background, so the
        // test waits for breakInItem.picFile to be set before counting files whose names start
        // with "breakin".
        waitUntil(() -> field(field(lock.get(), "breakInItem"), "picFile") != null);
        assertEquals(1, photos().size());

        // Leaving the lock screen stores the record and schedules the mail job.
        lock.pause().stop();
        List<BreakInItem> items = DBAdapter.instance(app).getAllBreakInItems();
        assertEquals(1, items.size());
        BreakInItem item = items.get(0);
        assertEquals(2, item.failedCount);
        assertEquals(0, item.unlock);
        // photos() returns bare file names, so this also shows that picFile holds the name, not a
        // full path.
        assertEquals(photos().get(0), item.picFile);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // One pending job is expected, for the mail send of the stored record.
        assertEquals(1, scheduler.getAllPendingJobs().size());
        // The record counts as new until the break-in list is opened. The same count reads 0 once
        // the list below has been shown.
        assertEquals(1, DBAdapter.instance(app).getNewBreakInItemCount());

        // The break-in screen lists it and marks it seen.
        BreakInAlertActivity list = Robolectric.buildActivity(BreakInAlertActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.listView);
        assertEquals(1, listView.getAdapter().getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("com.example.mail", text(row, R.id.tvTitle));
        assertEquals(DateUtils.formatDate(item.startTime), text(row, R.id.tvTime));
        // The count cell is the failure_count string followed by ": " and the failed count, giving
        // "<label>: 2".
        assertEquals(app.getString(R.string.failure_count) + ": 2", text(row, R.id.tvCount));
        assertEquals(0, DBAdapter.instance(app).getNewBreakInItemCount());
    }

    @Test
    public void command9TriesTheMailKeepsTheRecordsUnsentAndRetries() throws Exception {
        // Setup for command 9: a sender and a recipient, auto_send_to_mail in the default shared
        // preferences, and a Google account holding a token for the mail scope. Together these let
        // the send get past authentication and as far as its connect.
        prefs.setSenderEmail("owner@gmail.com");
        prefs.setRecipientEmail("watch@example.com");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_send_to_mail", true).commit();
        Account account = new Account("owner@gmail.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, "oauth2:https://mail.google.com", "mail-token");
        BreakInItem item = new BreakInItem();
        // The record spans the last 5 s, and with picFile set it looks like one from a real
        // break-in.
        item.startTime = System.currentTimeMillis() - 5000;
        item.endTime = System.currentTimeMillis();
        item.appName = "Mail";
        item.failedCount = 3;
        item.picFile = "breakin1.jpg";
        DBAdapter.instance(app).insertBreakInItem(item);

        // Command 9 is delivered through the service's own command intent. Calling create then
        // startCommand with flags 0 and start id 1 mirrors how the system would start the service.
        Robolectric.buildService(MainService.class, MainService.createCommandIntent(app, 9))
                .create().startCommand(0, 1);
        // This list is fetched once and then read on each poll, so it must reflect events logged
        // later by background work.
        List<String> events = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        // The send is tried; the mail server cannot be reached, so it fails at its connect.
        waitUntil(() -> sendAttempts(events) == 1 && retryScheduled());
        assertFalse(events.contains(AnalyticsLogger.sendBreakinEmailSuccessEvent));
        // The failed send leaves the record still waiting for upload.
        assertEquals(1, DBAdapter.instance(app).getAllNeedUploadBreakInItemsCount());

        // The retry comes 10 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitUntil(() -> sendAttempts(events) == 2 && retryScheduled());
        assertEquals(1, DBAdapter.instance(app).getAllNeedUploadBreakInItemsCount());
    }

    /** One mail carries every unsent record; marking it by the list's first id marks them all, and no later one. */
    @Test
    public void markingASentBatchByItsFirstIdMarksTheWholeBatch() {
        // Three blank rows are inserted, so all three need upload and the list's first id is the
        // lowest of the three.
        DBAdapter db = DBAdapter.instance(app);
        for (int i = 0; i < 3; i++) {
            db.insertBreakInItem(new BreakInItem());
        }
        List<BreakInItem> batch = db.getAllNeedUploadBreakInItems();
        assertEquals(3, batch.size());
        db.setBreakInItemsUpload(batch.get(0).id);
        assertEquals(0, db.getAllNeedUploadBreakInItemsCount());
        // A row inserted after the mark is outside the marked batch and counts as unsent again.
        db.insertBreakInItem(new BreakInItem());
        assertEquals(1, db.getAllNeedUploadBreakInItemsCount());
    }

    @Test
    public void manageSpaceShowsTheDataSize() throws Exception {
        // Writes 3000 zero bytes into the files directory, so the measured data is at least 3000
        // bytes.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "space.bin"))) {
            out.write(new byte[3000]);
        }
        // Checks that the manifest names this activity as the manage-space screen, which is how
        // the system would reach it.
        assertEquals(ManagerSpaceActivity.class.getName(), app.getApplicationInfo().manageSpaceActivityName);
        ManagerSpaceActivity activity = Robolectric.buildActivity(ManagerSpaceActivity.class).setup().get();

        // Measures the files directory's parent, the app's whole data directory, so other files
        // count too. That is why the check is at least 3000, not exactly 3000.
        long size = ManagerSpaceActivity.computeDirSize(app.getFilesDir().getParentFile());
        assertTrue(size >= 3000);
        // The label shows the same size, formatted by formatSize and placed into data_size_label.
        assertEquals(app.getString(R.string.data_size_label, ManagerSpaceActivity.formatSize(size)),
                text(activity.getWindow().getDecorView(), R.id.tvData));
    }

    @Test
    public void darkThemeRecreatesTheOpenScreensDark() {
        // MainApplication turns the dark theme on at a first launch in English: start light.
        prefs.setDarkTheme(false);
        ActivityController<MainActivity> main = openMain();
        ActivityController<SettingsActivity> settings = openSettings(main);
        MainActivity oldMain = main.get();
        SettingsActivity oldSettings = settings.get();
        // Both screens must start light, or the later checks could pass without any switch.
        assertTrue(isLightTheme(oldMain));
        assertTrue(isLightTheme(oldSettings));

        fragment(oldSettings).findPreference("darkTheme").performClick();
        // Runs the recreations that the preference change posted to the main looper.
        idle();

        assertTrue(prefs.isDarkTheme());
        // The controllers now hold new activity instances, which shows both screens were recreated
        // rather than restyled in place.
        assertNotSame(oldMain, main.get());
        assertNotSame(oldSettings, settings.get());
        assertFalse(isLightTheme(main.get()));
        assertFalse(isLightTheme(settings.get()));
    }

    @Test
    public void languageChoiceIsStoredAndRecreatesTheOpenScreensInIt() {
        ActivityController<MainActivity> main = openMain();
        ActivityController<SettingsActivity> settings = openSettings(main);
        MainActivity oldMain = main.get();
        SettingsActivity oldSettings = settings.get();

        // A language change takes effect only after recreation, so the new locale is read from
        // each recreated activity's configuration.
        choose((ListPreference) fragment(oldSettings).findPreference("language"), "en");

        assertEquals("en", prefs.getLanguage());
        assertNotSame(oldMain, main.get());
        assertNotSame(oldSettings, settings.get());
        assertEquals(new Locale("en"), main.get().getResources().getConfiguration().getLocales().get(0));
        assertEquals(new Locale("en"), settings.get().getResources().getConfiguration().getLocales().get(0));
    }

    private static ActivityController<MainActivity> openMain() {
        // setup takes the activity through create, start and resume. The idle then runs anything
        // the activity posted while starting.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main;
    }

    /** The main screen's menu opens the settings. */
    private static ActivityController<SettingsActivity> openSettings(ActivityController<MainActivity> main) {
        // clickMenuItem returns true only when the menu item was found and handled.
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.menu_settings));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the recorded intent, so SettingsActivity receives whatever
        // extras MainActivity put on it.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        idle();
        return settings;
    }

    private static MainSettingsFragment fragment(SettingsActivity activity) {
        // The preference fragment is placed straight into android.R.id.content, not into a layout
        // container.
        return (MainSettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Picks a value in a list preference's dialog. */
    private static void choose(ListPreference preference, String value) {
        // The click shows the list dialog. The idle lets it appear before ShadowDialog reads the
        // latest dialog.
        preference.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The dialog lists entries in the preference's order, so the position of the value in
        // entryValues is the row to click.
        int index = preference.findIndexOfValue(value);
        list.performItemClick(null, index, list.getAdapter().getItemId(index));
        idle();
        // Confirms that the click stored the value, not just that the dialog closed.
        assertEquals(value, preference.getValue());
    }

    private List<String> photos() {
        List<String> names = new ArrayList<>();
        // Only the top level of the files directory is scanned, and names are matched by their
        // "breakin" prefix.
        for (String name : app.getFilesDir().list()) {
            if (name.startsWith("breakin")) {
                names.add(name);
            }
        }
        return names;
    }

    private static int sendAttempts(List<String> events) {
        // Counts the send events in a copy of the list, so events added by background threads
        // during the count do not disturb the iteration.
        return Collections.frequency(new ArrayList<>(events), AnalyticsLogger.sendBreakinEmailEvent);
    }

    /** A task runs on the main looper about 10 s from now. */
    private static boolean retryScheduled() {
        // The last task must be due at least 9000 ms past the looper's current uptime, allowing
        // for the 10 s retry. For example, at uptime 1000 a retry due at 11000 passes, while a
        // task due at 1500 fails.
        return shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= SystemClock.uptimeMillis() + 9000;
    }

    private static boolean isLightTheme(Activity activity) {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme lacks the attribute. A true boolean
        // resolves to a nonzero data value, so a missing or false attribute counts as not light.
        return activity.getTheme().resolveAttribute(R.attr.isLightTheme, value, true) && value.data != 0;
    }
}
