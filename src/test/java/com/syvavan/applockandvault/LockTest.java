/*
 * Drives the app's own lock flows end to end under Robolectric. Each test builds an activity from
 * the intent the previous screen started, taken in order through next, and acts on it with
 * synthetic touches, key events and clicks. setUp resets the app singletons and the static
 * unlockedApps map. Within a test, the saved pattern, preferences and static lock list carry state
 * from screen to screen. Helpers turn cell indexes into pattern cells and screen coordinates, draw
 * gestures and taps, and read private failure counts by reflection. The fingerprint test registers
 * a minimal "AndroidKeyStore" provider only for its own duration.
 */
package com.syvavan.applockandvault;

import static com.syvavan.applockandvault.TestSupport.enterPin;
import static com.syvavan.applockandvault.TestSupport.field;
import static com.syvavan.applockandvault.TestSupport.idle;
import static com.syvavan.applockandvault.TestSupport.resetSingletons;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavan.applockandvault.lock.DefaultLockFragment;
import com.syvavan.applockandvault.lock.GestureLockController;
import com.syvavan.applockandvault.lock.PinLockController;
import com.syvavan.applockandvault.pattern.SetPatternActivity;
import com.syvavan.applockandvault.settings.LockSettingsActivity;
import com.syvavan.applockandvault.util.AppUtils;
import com.syvavan.applockandvault.util.PatternUtils;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import me.zhanghai.android.patternlock.PatternView;

/**
 * First run, unlocking this app, the unlock settings, the fake cover, the forgotten pattern and
 * fingerprint unlock through the app.
 */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    /** An "L" over the 3x3 grid (cells numbered 0-8 by rows), and a different one. */
    private static final int[] PATTERN = {0, 3, 6, 7, 8};
    /**
     * Top row, then down one: cells (0,0), (0,1), (0,2), (1,2). It shares only its first cell with
     * PATTERN, so drawn on a lock set to PATTERN it must be refused.
     */
    private static final int[] OTHER_PATTERN = {0, 1, 2, 5};
    /**
     * The package the fingerprint test locks and brings to the front. It is removed from the
     * static lock list again in that test's finally block.
     */
    private static final String SYSTEM_UI = "com.android.systemui";

    /** The host's "AndroidKeyStore", which Robolectric lacks: its AES generator and store hand out one key. */
    private static final Provider ANDROID_KEY_STORE = new Provider("AndroidKeyStore", "1", "") {
        // A single key shared by both services, so the key the generator produces is the one the
        // store returns for any alias and password.
        private final SecretKey key = new SecretKeySpec(new byte[16], "AES");

        {
            // The KeyStore service returns a BouncyCastle store whose engineGetKey ignores alias
            // and password and always hands back the shared key.
            putService(new Service(this, "KeyStore", "AndroidKeyStore", "", null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new BcKeyStoreSpi.Std() {
                        @Override
                        public Key engineGetKey(String alias, char[] password) {
                            return key;
                        }
                    };
                }
            });
            // The AES KeyGenerator ignores every init argument, so whatever key size, parameter
            // spec or random source the app passes is accepted and the shared key comes out.
            putService(new Service(this, "KeyGenerator", "AES", "", null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new KeyGeneratorSpi() {
                        protected void engineInit(SecureRandom random) {
                        }

                        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                        }

                        protected void engineInit(int size, SecureRandom random) {
                        }

                        protected SecretKey engineGenerateKey() {
                            return key;
                        }
                    };
                }
            });
        }
    };

    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The Robolectric sandbox is shared by the tests, so singletons from an earlier test are
        // dropped before AppPreferences is fetched again for this one.
        resetSingletons();
        // unlockedApps is static, so unlock records left by an earlier test are removed first.
        MainService.unlockedApps.clear();
        app = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance(app);
    }

    @Test
    public void firstRunFromTheLauncherSetsAPatternAndReachesTheMainScreen() {
        // No pattern is saved yet, so the splash screen must start the guide. Each next call pops
        // the oldest started intent not yet consumed and checks its class.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent guide = next(GuideActivity.class);
        Robolectric.buildActivity(GuideActivity.class, guide).setup();
        SetPatternActivity setPattern = Robolectric.buildActivity(SetPatternActivity.class,
                next(SetPatternActivity.class)).setup().get();
        // Pending main-thread work runs here, before the pattern is drawn on the set screen.
        idle();

        setPattern(setPattern, PATTERN);

        // After Confirm the set screen finishes and the pattern is saved. Because this is a first
        // run, MainActivity must be the next start.
        assertTrue(setPattern.isFinishing());
        assertTrue(PatternUtils.hasPattern(app));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup().get();
        assertFalse(main.isFinishing());
    }

    @Test
    public void patternModeRefusesAWrongPatternCountingItAndUnlocksWithTheRightOne() {
        // The pattern is saved directly, skipping the set screens. Break-in alerts are switched on
        // before every failure-count check in this file.
        PatternUtils.savePattern(cells(PATTERN), app);
        prefs.setBreakInAlerts(true);
        MyLockActivity lock = launchToLock();
        assertTrue(lockFragment(lock) instanceof DefaultLockFragment);
        assertEquals(app.getString(R.string.app_name), text(lock, R.id.appName));

        // A wrong pattern shows the wrong-pattern message, raises the break-in failure count to 1
        // and leaves the lock open.
        drawPattern(lock.findViewById(R.id.pl_pattern), OTHER_PATTERN);
        assertEquals(app.getString(R.string.pl_wrong_pattern), text(lock, R.id.pl_message_text));
        assertEquals(1, failedCount(lock));
        assertFalse(lock.isFinishing());

        drawPattern(lock.findViewById(R.id.pl_pattern), PATTERN);
        assertTrue(lock.isFinishing());
        // The lock was reached from the launcher, so unlocking it must start the main screen.
        next(MainActivity.class);
    }

    @Test
    public void pinSetFromLockSettingsRefusesShortAndDifferentEntriesThenUnlocks() {
        PatternUtils.savePattern(cells(PATTERN), app);
        LockSettingsActivity settings = openLockSettings();
        // Choosing PIN in the settings starts the set-PIN screen, which is built from that intent.
        settings.findViewById(R.id.rbPin).performClick();
        SetPinActivity setPin = Robolectric.buildActivity(SetPinActivity.class, next(SetPinActivity.class)).setup().get();
        Button right = setPin.findViewById(R.id.pl_right_button);

        // Three digits keep Continue disabled, and the fourth digit enables it.
        enterPin(setPin, "123");
        assertFalse(right.isEnabled());
        enterPin(setPin, "4");
        assertTrue(right.isEnabled());
        right.performClick();
        assertEquals(app.getString(R.string.confirm_pin_code), text(setPin, R.id.pl_message_text));
        // The confirmation differs from the first entry (5678 against 1234).
        enterPin(setPin, "5678");
        right.performClick();
        // Two seconds of main-looper time let any delayed reaction to the mismatch run. The screen
        // must still be open with no PIN saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(setPin.isFinishing());
        assertEquals("", prefs.getPinCode());
        enterPin(setPin, "1234");
        right.performClick();
        assertTrue(setPin.isFinishing());
        // A matching confirmation saves the PIN and sets the unlock mode to "2".
        assertEquals("1234", prefs.getPinCode());
        assertEquals("2", prefs.getUnlockMode());

        // The lock now asks for the PIN.
        prefs.setBreakInAlerts(true);
        MyLockActivity lock = launchToLock();
        // With a PIN set, the lock screen's fragment slot holds the PIN controller.
        assertTrue(lockFragment(lock) instanceof PinLockController);
        enterPin(lock, "0000");
        assertEquals(app.getString(R.string.wrong_pin_code), text(lock, R.id.pl_message_text));
        assertEquals(1, failedCount(lock));
        assertFalse(lock.isFinishing());
        enterPin(lock, "1234");
        assertTrue(lock.isFinishing());
        next(MainActivity.class);

        // Its menu switches to the pattern, which unlocks too.
        lock = launchToLock();
        // clickMenuItem returns true only when the activity handles the item.
        assertTrue(shadowOf(lock).clickMenuItem(R.id.menu_pattern_mode));
        idle();
        assertTrue(lockFragment(lock) instanceof DefaultLockFragment);
        drawPattern(lock.findViewById(R.id.pl_pattern), PATTERN);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void gestureSetFromLockSettingsRefusesAMismatchThenUnlocks() {
        PatternUtils.savePattern(cells(PATTERN), app);
        LockSettingsActivity settings = openLockSettings();
        settings.findViewById(R.id.rbGesture).performClick();
        SetGestureActivity setGesture = Robolectric.buildActivity(SetGestureActivity.class,
                next(SetGestureActivity.class)).setup().get();
        GestureOverlayView overlay = setGesture.findViewById(R.id.gesture);
        Button right = setGesture.findViewById(R.id.pl_right_button);

        // The "L" is drawn first and confirmed with "7", a mismatch. That shows the wrong-gesture
        // message and disables the right button, until the "L" is drawn again.
        drawGesture(overlay, false);
        right.performClick();
        drawGesture(overlay, true);
        assertEquals(app.getString(R.string.pl_wrong_gesture), text(setGesture, R.id.pl_message_text));
        assertFalse(right.isEnabled());
        drawGesture(overlay, false);
        assertTrue(right.isEnabled());
        right.performClick();
        assertTrue(setGesture.isFinishing());
        // A confirmed gesture sets the unlock mode to "1".
        assertEquals("1", prefs.getUnlockMode());

        prefs.setBreakInAlerts(true);
        MyLockActivity lock = launchToLock();
        assertTrue(lockFragment(lock) instanceof GestureLockController);
        drawGesture(lock.findViewById(R.id.gesture), true);
        assertEquals(app.getString(R.string.pl_wrong_gesture), text(lock, R.id.pl_message_text));
        assertEquals(1, failedCount(lock));
        assertFalse(lock.isFinishing());
        drawGesture(lock.findViewById(R.id.gesture), false);
        assertTrue(lock.isFinishing());
        next(MainActivity.class);
    }

    @Test
    public void coverSingleTapGoesHomeAndDoubleTapShowsTheLock() {
        PatternUtils.savePattern(cells(PATTERN), app);
        // With the fake cover on, LockActivity is started the way it is for a locked app, with
        // this app's own package name and a new-task flag.
        prefs.setFakeCoverEnabled(true);
        Intent intent = new Intent(app, LockActivity.class).putExtra("packageName", app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        LockActivity lock = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        idle();
        View ok = lock.findViewById(R.id.btnOk);
        // One tap at (10,10), then a second of looper time so that a wait for a second tap can run
        // out. That single tap must start the home screen and finish the lock.
        tap(ok, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(lock.isFinishing());

        lock = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        idle();
        ok = lock.findViewById(R.id.btnOk);
        long t = SystemClock.uptimeMillis();
        tap(ok, t);
        // The second tap comes down 150 ms after the first, which is 100 ms after the first tap's
        // up event. The pair counts as a double tap and shows the pattern lock instead.
        tap(ok, t + 150);
        idle();
        assertTrue(lockFragment(lock) instanceof DefaultLockFragment);
        assertFalse(lock.isFinishing());
        drawPattern(lock.findViewById(R.id.pl_pattern), PATTERN);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void forgottenPatternIsResetByTheRightSecurityAnswerOnly() {
        PatternUtils.savePattern(cells(PATTERN), app);
        MyLockActivity lock = launchToLock();
        // On the lock screen, the settings menu item opens the forgotten-pattern screen.
        assertTrue(shadowOf(lock).clickMenuItem(R.id.action_settings));
        Intent forgotIntent = next(ForgotPasswordActivity.class);

        // No question set: it says so.
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, forgotIntent).setup().get();
        assertEquals(app.getString(R.string.no_security_question), text(forgot, R.id.tvQuestion));

        prefs.setSecurityQuestion("First pet?");
        prefs.setSecurityQuestionAnswer("Rex");
        // The question is read when the screen is set up, so the screen is built again from the
        // same intent after the question and answer are saved.
        forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, forgotIntent).setup().get();
        assertEquals("First pet?", text(forgot, R.id.tvQuestion));
        EditText answer = forgot.findViewById(R.id.etAnswer);
        answer.setText("Tom");
        forgot.findViewById(R.id.btnOk).performClick();
        // A wrong answer starts nothing and puts the wrong-answer error on the answer field.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.wrong_answer), answer.getError().toString());

        answer.setText("Rex");
        forgot.findViewById(R.id.btnOk).performClick();
        Intent setIntent = next(SetPatternActivity.class);
        SetPatternActivity setPattern = Robolectric.buildActivity(SetPatternActivity.class, setIntent).setup().get();
        idle();
        setPattern(setPattern, OTHER_PATTERN);
        assertTrue(setPattern.isFinishing());
        // Not a first run: the main screen does not follow.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(MainActivity.class.getName().equals(started.getComponent().getClassName()));
        }
        // The set screen's OK result is handed to the forgotten-pattern screen by hand. That
        // screen then starts the lock with fromReset and finishes.
        shadowOf(forgot).receiveResult(setIntent, Activity.RESULT_OK, null);

        Intent reset = next(MyLockActivity.class);
        assertTrue(reset.getBooleanExtra("fromReset", false));
        assertTrue(forgot.isFinishing());
        // The new pattern now matches and the old one no longer does.
        assertTrue(PatternUtils.checkPattern(cells(OTHER_PATTERN), app));
        assertFalse(PatternUtils.checkPattern(cells(PATTERN), app));
    }

    @Test
    public void fingerprintMatchUnlocksTheLockScreen() {
        PatternUtils.savePattern(cells(PATTERN), app);
        // The fingerprint shadow reports hardware and one enrolled fingerprint, the permission is
        // granted and the fingerprint preference is on. With all of these set, the lock screen
        // shows the finger icon.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_fingerprint", true).apply();
        // The provider is added for the try block only and is removed in finally, so later tests
        // in the sandbox do not see it.
        Security.addProvider(ANDROID_KEY_STORE);
        try {
            MyLockActivity lock = launchToLock();
            assertEquals(View.VISIBLE, lock.findViewById(R.id.imgFinger).getVisibility());
            assertFalse(lock.isFinishing());

            // The shadow delivers a success to the callback the lock screen registered. The lock
            // then finishes and records this app in unlockedApps.
            fingerprints.authenticationSucceeds();
            assertTrue(lock.isFinishing());
            assertTrue(MainService.unlockedApps.containsKey(app.getPackageName()));
            next(MainActivity.class);

            // The float window over the locked system UI listens too; Back sends the user home,
            // closes the window and ends the listening.
            MainActivity.lockList.add(SYSTEM_UI);
            // The list is saved under "whitelist", so the freshly created service reads SYSTEM_UI
            // as locked.
            AppUtils.saveObject(app, MainActivity.lockList, "whitelist");
            // Overlay permission lets the service add its float window through the window manager.
            ShadowSettings.setCanDrawOverlays(true);
            // The foreground change is fed straight to the service rather than through the
            // accessibility service.
            Robolectric.buildService(MainService.class).create().get().onForegroundChanged(SYSTEM_UI);
            idle();
            ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
            // The float window is taken as the most recently added window view.
            View window = windows.getViews().get(windows.getViews().size() - 1);
            assertEquals(View.VISIBLE, window.findViewById(R.id.imgFinger).getVisibility());
            window.requestFocus();
            assertTrue(window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(windows.getViews().contains(window));
            // Listening has ended, so no authentication is pending and the shadow throws
            // IllegalStateException.
            assertThrows(IllegalStateException.class, fingerprints::authenticationSucceeds);
        } finally {
            // Static lock list and security provider are restored whether or not the assertions
            // passed.
            MainActivity.lockList.remove(SYSTEM_UI);
            Security.removeProvider(ANDROID_KEY_STORE.getName());
        }
    }

    // --- helpers ---

    /** The launcher start with a pattern set: Splash opens the lock screen for this app. */
    private MyLockActivity launchToLock() {
        // A pattern is already saved, so the splash screen starts MyLockActivity rather than the
        // guide.
        Robolectric.buildActivity(SplashActivity.class).setup();
        MyLockActivity lock = Robolectric.buildActivity(MyLockActivity.class, next(MyLockActivity.class)).setup().get();
        idle();
        return lock;
    }

    private LockSettingsActivity openLockSettings() {
        // The lock settings are reached through the main screen's menu. On arrival, the pattern
        // option must be the one selected.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.menu_lock_settings));
        LockSettingsActivity settings = Robolectric.buildActivity(LockSettingsActivity.class,
                next(LockSettingsActivity.class)).setup().get();
        assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.rbPattern)).isChecked());
        return settings;
    }

    /** Draws the pattern twice, pressing Continue and then Confirm. */
    private static void setPattern(Activity setPattern, int[] pattern) {
        // The same view is drawn on twice. The first right-button press is Continue and the second
        // is Confirm.
        PatternView view = setPattern.findViewById(R.id.pl_pattern);
        drawPattern(view, pattern);
        setPattern.findViewById(R.id.pl_right_button).performClick();
        drawPattern(view, pattern);
        setPattern.findViewById(R.id.pl_right_button).performClick();
    }

    private Intent next(Class<?> expected) {
        // The started intents form a queue; this pops one, and a null result fails with the
        // expected class name.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Object lockFragment(Activity lock) {
        // The lock screen's current method is whichever fragment is in R.id.fragment:
        // DefaultLockFragment for the pattern, PinLockController or GestureLockController.
        return lock.getFragmentManager().findFragmentById(R.id.fragment);
    }

    private static int failedCount(LockActivity lock) {
        // Reads the private breakInItem, then that item's failedCount, both through reflection.
        // The count comes back boxed as an Integer.
        Object item = field(lock, LockActivity.class, "breakInItem");
        return (Integer) field(item, item.getClass(), "failedCount");
    }

    private static List<PatternView.Cell> cells(int[] indexes) {
        List<PatternView.Cell> cells = new ArrayList<>();
        for (int i : indexes) {
            // Index i maps to row i / 3 and column i % 3. For example, 7 gives row 2, column 1,
            // and 5 gives row 1, column 2.
            cells.add(PatternView.Cell.of(i / 3, i % 3));
        }
        return cells;
    }

    /** Drags a finger through the centres of the given cells. */
    private static void drawPattern(PatternView view, int[] pattern) {
        // An unlaid view would give zero-sized cells and put every touch at the padding corner.
        assertTrue("pattern view not laid out", view.getWidth() > 0);
        // The cell size is the content area over 3. With width 900 and no padding, each cell is
        // 300 wide and cell 7's centre x is (1 + 0.5) * 300 = 450.
        float cellWidth = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float cellHeight = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        long t = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < pattern.length; i++) {
            x = view.getPaddingLeft() + (pattern[i] % 3 + 0.5f) * cellWidth;
            y = view.getPaddingTop() + (pattern[i] / 3 + 0.5f) * cellHeight;
            // All events share one down time and are spaced 20 ms apart. The first is a down and
            // the rest are moves; the up follows the loop at the last centre.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + pattern.length * 20, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** An "L" (down, then right), or when other is set a "7" (right, then down). */
    private static void drawGesture(GestureOverlayView overlay, boolean other) {
        long t = SystemClock.uptimeMillis();
        List<float[]> points = new ArrayList<>();
        // For the "L", 21 points run down from (60,60) to (60,260) in 10 px steps, then 20 points
        // run right to (220,260) in 8 px steps. The "7" runs right from (60,60) to (220,60), then
        // down to (220,260).
        for (int i = 0; i <= 20; i++) {
            points.add(other ? new float[]{60 + i * 8, 60} : new float[]{60, 60 + i * 10});
        }
        for (int i = 1; i <= 20; i++) {
            points.add(other ? new float[]{220, 60 + i * 10} : new float[]{60 + i * 8, 260});
        }
        for (int i = 0; i < points.size(); i++) {
            // The 41 points are 10 ms apart: the first is a down, the last an up and the rest
            // moves, so the stroke lasts 400 ms.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.size() - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, points.get(i)[0], points.get(i)[1], 0));
        }
        // The gesture is reported once the stroke's fade-out delay has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static void tap(View view, long downTime) {
        // A tap at (10,10) with its up event 50 ms after its down, both stamped from the given
        // time so callers can space taps.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
