/*
 * Reacts to system and app broadcasts to keep the lock running and to open the lock screen. For
 * every broadcast it first starts MainService when a pattern is set, as a foreground service on O
 * and later and only if notifications are enabled there. The action then picks one branch: boot
 * schedules a job, screen off may clear unlocked apps and triggers locking, and screen on opens
 * MyLockActivity over this app's screens. The app's open action, a secret code, or dialing a
 * matching code also opens MyLockActivity. Installs, a boosting flag and connectivity changes go
 * to MainService.
 */
package com.syvavan.applockandvault;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.syvavan.applockandvault.util.AppUtils;
import com.syvavan.applockandvault.util.PatternUtils;

/**
 * 应用开机启动广播接收器
 */

public class StartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Below O the service starts on any broadcast once a pattern exists; from O it also needs
        // shouldShowNotification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || AppPreferences.getInstance(context).shouldShowNotification()) {
            if (PatternUtils.hasPattern(context)) {
                //Start main service
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(MainService.createCommandIntent(context,
                            0));
                } else {
                    ContextCompat.startForegroundService(context, MainService.createCommandIntent(context,
                            0));
                }
            }
        }
        // The job is started only after boot and only from O on.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                MyJobService.JobStarter jobStarter = new MyJobService.JobStarter(context);
                jobStarter.start();
            }
        } else if (Intent.ACTION_SCREEN_OFF
                .equals(intent.getAction())) {
            // Unlocked apps are forgotten on screen off when the relock option is set or
            // MainService.lockTimeoutMs is negative.
            boolean relockOnScrOff =
                    AppPreferences.getInstance(context).isRelockOnScreenOn()
                            || MainService.lockTimeoutMs < 0;
            if (relockOnScrOff) {
                MainService.unlockedApps.clear();
            }
            // Locking runs only with the accessibility service on: through a service command below
            // O, and by a direct call from O on.
            if (MyAccessibilityService.isServiceEnabled(context)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(MainService.createCommandIntent(context,
                            12));
                } else {
                    MainService.enforceLock(context);
                }
            }
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())
                || Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            //Procedure of screen reopen
            if (MainApplication.getInstance().isResumed()) {
                String currentActivity = BaseActivity.currentActivityName;
                //Check if locked Activity is already in the front
                if (currentActivity != null
                        && !currentActivity.equals(context.getPackageName() + ".LockActivity")
                ) { //If not, open LockActivity directly
                    Intent i = new Intent(context, MyLockActivity.class);
                    i.putExtra("packageName", context.getPackageName());
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
        } else if (intent.getAction().equals("com.syvavan.applockandvault.open")) {
            Intent i = new Intent(context, MyLockActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else if (Telephony.Sms.Intents.SECRET_CODE_ACTION.equals(intent.getAction())) {
            //Listen for the secret number:
            Intent i = new Intent(context, MyLockActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The fromCall extra marks openings from a secret code or a dialed code.
            i.putExtra("fromCall", true);
            context.startActivity(i);
        } else if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            String outgoingNumber =
                    intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            String pinCode = AppPreferences.getInstance(context).getPinCode();
            if (!TextUtils.isEmpty(pinCode)) {
                // Example: a stored PIN "1234" becomes "#1234", so dialing "#1234" or "#000" opens
                // the lock screen; with no PIN only "#000" does.
                pinCode = "#" + pinCode;
            }
            if (outgoingNumber != null) {
                if (outgoingNumber.equals("#000") || (!TextUtils.isEmpty(pinCode) && outgoingNumber.equals(pinCode))) {
                    Intent i = new Intent(context, MyLockActivity.class);
                    i.putExtra("fromCall", true);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                    // Setting the result data of this ordered broadcast to null cancels the
                    // outgoing call.
                    setResultData(null);
                }
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            Uri data = intent.getData();
            String pkgName = data.getSchemeSpecificPart();
            boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // Updates of an installed package, an empty name and this app's own package are
            // skipped; only fresh installs of other apps reach checkNewApp.
            if (isReplacing || pkgName == null || pkgName.length() == 0) { // application is replacing
                return;
            }
            if (pkgName.equals(context.getPackageName())) {
                return;
            }
            MainService.checkNewApp(pkgName, context);
        } else if (intent.getAction().equals("com.idea.supersaver.boosting")) {
            boolean isBoosting = intent.getBooleanExtra("isBoosting", false);
            // Static flag read by MainService; it is false when the extra is missing.
            MainService.bypassLock = isBoosting;
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // Sends the command only when a network is connected and auto-send to mail is enabled.
            if (AppUtils.isNetworkConnected(context)) {
                if (AppPreferences.getInstance(context).isAutoSendToMail()) {
                    context.startService(MainService.createCommandIntent(context,
                            9));
                }
            }
        }

    }
}
