package com.syvavan.applockandvault;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syvavan.applockandvault.ads.AdManager;
import com.syvavan.applockandvault.db.DBAdapter;
import com.syvavan.applockandvault.vault.VaultFolderActivity;
import com.syvavan.applockandvault.vault.VaultFolderFragment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Helpers the app's tests share. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * The sandbox is shared by the tests, so the app's singletons would carry one test's state (and
     * its old Application) into the next: each test starts from fresh ones.
     */
    static void resetSingletons() throws Exception {
        // Each name must be a static field the class itself declares; otherwise getDeclaredField
        // throws and the test fails in setup.
        clear(AppPreferences.class, "instance");
        clear(DBAdapter.class, "instance");
        clear(AnalyticsLogger.class, "instance");
        clear(FirebaseAnalytics.class, "instance");
        clear(AdManager.class, "instance");
    }

    /** Grants the app the external storage permissions. */
    static void grantStorage(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Sets a static field to null. */
    static void clear(Class<?> owner, String name) throws Exception {
        // getDeclaredField sees only the class's own fields, never inherited ones.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper's due tasks. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's background tasks work, for at most 30 seconds. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is set once, so the whole wait is bounded to 30 seconds rather than each
        // poll.
        long end = System.currentTimeMillis() + 30000;
        // Runs tasks already posted before the first check, so an already-finished wait returns
        // without sleeping.
        idle();
        while (!done.getAsBoolean()) {
            // The deadline is checked only while done is still false, so a last-moment success
            // still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives background threads time; the next idle runs what they posted to the
            // main looper.
            Thread.sleep(20);
            idle();
        }
    }

    /** A field of the owner's own class, or null for a null owner. */
    static Object field(Object owner, String name) {
        // Only finds fields on the runtime class itself; a field a superclass declares needs the
        // three-argument form.
        return owner == null ? null : field(owner, owner.getClass(), name);
    }

    /** A field that type declares, read from owner. */
    static Object field(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test as an assertion, and callers need no
            // throws clause.
            throw new AssertionError(e);
        }
    }

    /** Measures and lays out the view at the given size. */
    static void layout(View view, int width, int height) {
        // EXACTLY specs force this size whatever the layout params say, so a RecyclerView binds
        // holders for the positions that fit.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** The text of the TextView with that id under root. */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The vault folder's cell at that position. */
    static View cell(VaultFolderActivity folder, int position) {
        RecyclerView grid = folder.findViewById(R.id.recyclerView);
        layout(grid, 480, 800);
        // Null for a position that did not fit in 480 by 800, which throws here.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A long press on the folder's cell selects it; the action bar's item runs the action. */
    static void runAction(VaultFolderActivity folder, int position, int actionId) {
        assertTrue(cell(folder, position).performLongClick());
        VaultFolderFragment fragment = (VaultFolderFragment) folder.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // Null here means the long press did not start selection mode.
        ActionMode mode = (ActionMode) field(fragment, "actionMode");
        assertNotNull(mode);
        assertTrue(mode.getMenu().performIdentifierAction(actionId, 0));
        idle();
    }

    /** Taps the PIN's digits on the activity's keypad. */
    static void enterPin(Activity activity, String pin) {
        ViewGroup keypad = activity.findViewById(R.id.pin_lock_view);
        for (char c : pin.toCharArray()) {
            // One click per character, in order; a character with no matching key gives null and
            // fails here.
            findKey(keypad, String.valueOf(c)).performClick();
        }
        idle();
    }

    /** The keypad's button with that label. */
    private static Button findKey(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // contentEquals compares the characters whatever CharSequence class the button's text
            // is.
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            // Depth-first: a nested group is searched before its later siblings.
            if (child instanceof ViewGroup) {
                Button found = findKey((ViewGroup) child, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
