/*
 * Specializes the shared lock screen for this app's own launches by turning four intent extras
 * into flags that decide what a correct unlock does. onCreate and onNewIntent both read the
 * extras, so a new instance and a reused one behave the same, and a reset request switches to the
 * default lock fragment. The options menu swaps between the default, gesture and PIN lock
 * fragments. It offers only methods whose secret is stored and hides the one already on screen.
 * onBeforeUnlock then either flips the lock-enabled preference (fromNotify launches) or opens the
 * main screen.
 */
package com.syvavan.applockandvault;

import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.syvavan.applockandvault.lock.DefaultLockFragment;
import com.syvavan.applockandvault.lock.GestureLockController;
import com.syvavan.applockandvault.lock.PinLockController;
import com.syvavan.applockandvault.util.AppUtils;

import java.util.ArrayList;

public class MyLockActivity extends LockActivity {
    private boolean resetRequested=false;
    private boolean openedFromNotify=false;
    private boolean enableRequested=false;
    private boolean openedFromCall=false;

    // Returns whether an unlock gesture has been stored
    private boolean hasUnlockGesture(){
        // Reads the same private "gestureStore" file that SetGestureActivity saves to, reloading
        // it on each call. The result is true only if the "unlock" entry holds at least one
        // gesture; a missing entry returns null, which counts as false.
        GestureLibrary gestureLibrary = GestureLibraries.fromPrivateFile(appContext, "gestureStore");
        gestureLibrary.load();
        ArrayList<Gesture> gestures = gestureLibrary.getGestures("unlock");
        return gestures!=null && gestures.size()>0;
    }

    @Override
    public void onBackPressed() {
        // Moves the whole task behind other tasks instead of stepping back to an earlier activity,
        // then finishes this screen.
        moveTaskToBack(true);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The flags are set before super.onCreate, so they already hold their launch values if the
        // base class calls isForceClose or onBeforeUnlock during creation.
        openedFromNotify = getIntent().getBooleanExtra("fromNotify", false);
        enableRequested = getIntent().getBooleanExtra("enable", false);
        openedFromCall = getIntent().getBooleanExtra("fromCall", false);
        resetRequested = getIntent().getBooleanExtra("fromReset", false);
        super.onCreate(savedInstanceState);

        // Only a reset request changes the fragment here; otherwise the one set up by
        // super.onCreate stays.
        if(resetRequested){
            showDefaultFragment();
        }

        // A fromNotify launch without enable means a correct unlock will switch locking off (see
        // onBeforeUnlock), so the title says so in red.
        if(openedFromNotify && !enableRequested){
            setTitle(R.string.turn_off_applock);
            toolbar.setTitleTextColor(Color.RED);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_lock, menu);
        // Methods with no stored secret are removed from the menu, not just hidden: no "unlock"
        // gesture drops the gesture item, and a null or empty PIN drops the PIN item.
        if(!hasUnlockGesture()){
            menu.removeItem(R.id.menu_gesture_mode);
        }
        if(TextUtils.isEmpty(AppPreferences.getInstance(appContext).getPinCode())){
            menu.removeItem(R.id.menu_pin_mode);
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance must refresh these flags, since isForceClose and onBeforeUnlock read
        // them.
        openedFromNotify = intent.getBooleanExtra("fromNotify", false);
        enableRequested = intent.getBooleanExtra("enable", false);
        resetRequested = intent.getBooleanExtra("fromReset", false);
        openedFromCall = intent.getBooleanExtra("fromCall", false);
        if(resetRequested){
            showDefaultFragment();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            AnalyticsLogger.getInstance(appContext).logEvent("forgotten_pattern");
            startActivity(new Intent(MyLockActivity.this, ForgotPasswordActivity.class));
            return true;
        }else if(item.getItemId() == R.id.menu_pattern_mode){
            showDefaultFragment();
            return true;
        }else if(item.getItemId() == R.id.menu_gesture_mode){
            showPatternFragment();
            return true;
        }else if(item.getItemId() == R.id.menu_pin_mode){
            showPinFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Returning false keeps the menu from being shown until a lock fragment exists.
        if(fragment ==null || menu==null){
            return false;
        }
        // The item for the fragment on screen is hidden and the other two are shown. Each findItem
        // is null-checked because onCreateOptionsMenu may have removed the gesture or PIN item.
        // Example: PinLockController on screen with no gesture stored leaves only the pattern item
        // visible.
        if(fragment instanceof DefaultLockFragment){
            if(menu.findItem(R.id.menu_pattern_mode)!=null)
                menu.findItem(R.id.menu_pattern_mode).setVisible(false);
            if(menu.findItem(R.id.menu_gesture_mode)!=null)
                menu.findItem(R.id.menu_gesture_mode).setVisible(true);
            if(menu.findItem(R.id.menu_pin_mode)!=null)
                menu.findItem(R.id.menu_pin_mode).setVisible(true);
        }else if(fragment instanceof GestureLockController){
            if(menu.findItem(R.id.menu_gesture_mode)!=null)
                menu.findItem(R.id.menu_gesture_mode).setVisible(false);
            if(menu.findItem(R.id.menu_pattern_mode)!=null)
                menu.findItem(R.id.menu_pattern_mode).setVisible(true);
            if(menu.findItem(R.id.menu_pin_mode)!=null)
                menu.findItem(R.id.menu_pin_mode).setVisible(true);
        }else if(fragment instanceof PinLockController){
            if(menu.findItem(R.id.menu_pin_mode)!=null)
                menu.findItem(R.id.menu_pin_mode).setVisible(false);
            if(menu.findItem(R.id.menu_pattern_mode)!=null)
                menu.findItem(R.id.menu_pattern_mode).setVisible(true);
            if(menu.findItem(R.id.menu_gesture_mode)!=null)
                menu.findItem(R.id.menu_gesture_mode).setVisible(true);
        }
        return true;
    }

    @Override
    protected boolean isForceClose() {
        // Reset and call launches never force-close; every other launch defers to the base class
        // rule.
        return (resetRequested || openedFromCall) ? false : super.isForceClose();
    }

    @Override
    protected void onBeforeUnlock() {
        super.onBeforeUnlock();
        // There are three outcomes after super runs. fromNotify with enable turns the lock on and
        // opens the main screen. fromNotify alone turns it off, refreshes the lock notification
        // and widgets, and shows a toast without opening the main screen. Any other launch just
        // opens the main screen.
        if (openedFromNotify) {
            if(enableRequested){
                AppPreferences.getInstance(appContext).setPatternLockEnabled(true);
                startActivity(new Intent(MyLockActivity.this, MainActivity.class));
            }else{
                AppPreferences.getInstance(appContext).setPatternLockEnabled(false);
                AppUtils.showLockNotification(appContext);
                // Makes every placed QuickSwitchWidget redraw its icon from the preference just
                // written.
                QuickSwitchWidget.updateWidgets(appContext);
                Toast.makeText(MyLockActivity.this, R.string.lock_off, Toast.LENGTH_SHORT).show();
            }

        } else {
            startActivity(new Intent(MyLockActivity.this, MainActivity.class));
        }
    }
}
