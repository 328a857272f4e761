/*
 * Runs the lock logic as a long-lived service. Foreground package changes arrive from AppMonitor
 * or as command intents, and LockActivity is started for locked packages that are not in the
 * unlocked set. Unlocked packages and their relock timestamps live in the static unlockedApps map,
 * shared with the static enforceLock; lockTimeoutMs decides whether leaving an app relocks it at
 * once, after a delay, or clears every unlock in enforceLock. onStartCommand dispatches integer
 * commands built with createCommandIntent. Break-in email uploads run on worker threads, guarded
 * by the uploading flag, and schedule follow-ups through the main-thread handler.
 */
package com.syvavan.applockandvault;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.syvavan.applockandvault.breakin.EmailSender;
import com.syvavan.applockandvault.db.BreakInItem;
import com.syvavan.applockandvault.db.DBAdapter;
import com.syvavan.applockandvault.util.AppLog;
import com.syvavan.applockandvault.util.AppUtils;
import com.syvavan.applockandvault.util.DateUtils;
import com.syvavan.applockandvault.util.PackageUtils;
import com.syvavan.applockandvault.util.PatternUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MainService extends Service implements AppMonitor.ForegroundListener {
    private Context context;

    /**
     * Package name to its relock record; a package present here counts as unlocked and skips the
     * lock screen. Static so enforceLock and other classes share one set.
     */
    public static HashMap<String, RelockRecord> unlockedApps = new HashMap<>();
    /**
     * While true, neither onForegroundChanged nor enforceLock starts a lock screen; a zero-timeout
     * switch to a package that is not unlocked resets it to false.
     */
    public static boolean bypassLock = false;

    /**
     * Short exit time in seconds times 1000. 0 relocks on leaving an app, positive values expire
     * unlocks after that many milliseconds, negative values make enforceLock drop all unlocks.
     */
    public static long lockTimeoutMs = 0; //in millisecond

    private LockFloatWindow lockHelper;
    private AppPreferences settings;
    /**
     * Last foreground package seen; enforceLock relocks this one.
     */
    private static String lastPackageName;
    public static List<String> lockedPackages;
    private String dialerPackage;
    private KeyguardManager keyguardManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run there.
     */
    private Handler handler = new Handler();
    /**
     * Set under the service monitor when an upload starts, so a second concurrent sendBreakInEmail
     * returns early.
     */
    private volatile boolean uploading;

    /**
     * Collects expired keys first and removes them afterwards, since removing during iteration of
     * keySet would throw ConcurrentModificationException. Example: short exit time "30" gives
     * 30000 ms, so a record stamped at 100000 expires once the clock passes 130000. The timeout is
     * read from settings on each call.
     */
    private void removeExpiredUnlocks(String except) {
        List<String> expiredKeys = new ArrayList<>();
        final long timeoutMS = Long.parseLong(settings.getShortExitTime()) * 1000;
        for (String key : unlockedApps.keySet()) {
            RelockRecord value = unlockedApps.get(key);
            if (System.currentTimeMillis() > value.timestamp + timeoutMS) {
                expiredKeys.add(key);

            }
        }
        for (String expiredKey : expiredKeys) {
            unlockedApps.remove(expiredKey);
        }
    }


    public static ComponentName componentName = null;

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = getApplicationContext();
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        settings = AppPreferences.getInstance(context);
        // Long.parseLong throws if the stored value is not numeric.
        lockTimeoutMs = Long.parseLong(settings.getShortExitTime()) * 1000;

        // startForeground
        if (settings.shouldShowNotification() && PatternUtils.hasPattern(context)) {
            // Foreground mode is entered only when the notification setting is on and a pattern
            // exists; a null notification leaves the service in the background.
            Notification notification = AppUtils.showLockNotification(context);
            if (notification != null) {
                startForeground(1, notification);
            }

        }

        QuickSwitchWidget.updateWidgets(context);

        // Exceptions from background initialization are only printed, so a failure there does not
        // stop the service.
        new Thread(){
            @Override
            public void run() {
                try {
                    BackgroundInitializer.initialize(context);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }.start();


        MainActivity.updateState(context);


        //init state data
        unlockedApps.clear();
        // With unlockedApps emptied just above, a recreated service asks again for every locked
        // app.
        lockedPackages = PackageUtils.getLockedPackages(context);
        lockHelper = new LockFloatWindow(context);
        // AppMonitor feeds onForegroundChanged only with quick lock on or below API 21; otherwise
        // it runs through command 2 or after command 10 attaches the listener.
        if( settings.isQuickLockEnabled() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ){
            AppMonitor.getInstance(context).setListener(this);
        }
        findDialerPackage();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the call-state listener registered in onStartCommand.
        if (phoneStateListener != null) {
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Below API 26 the call-state listener is registered once, on the first command. With
        // incoming-call locking on and overlays allowed, a ringing call shows the overlay lock for
        // the dialer package; any other state dismisses it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (phoneStateListener == null) {
                phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String phoneNumber) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                            return;
                        }

                        if (AppPreferences.getInstance(context).isLockIncomingCall()) {
                            if (TelephonyManager.CALL_STATE_RINGING == state) {
                                //call state ringing
                                lockHelper.dismiss();
                                lockHelper.show(dialerPackage);
                            } else {
                                lockHelper.dismiss();
                            }
                        }
                    }
                };
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        // START_STICKY restarts deliver a null intent, so only the setup above runs then; a
        // missing command extra counts as 0.
        if (intent != null) {
            switch (intent.getIntExtra("command", 0)) {
                case 0:
                    // startForeground
                    if (settings.shouldShowNotification() && PatternUtils.hasPattern(context)) {
                        Notification notification = AppUtils.showLockNotification(context);
                        if (notification != null) {
                            startForeground(1, notification);
                        }
                    }
                    break;
                case 9:
                    if (settings.isAutoSendToMail() && AppUtils.isNetworkConnected(context) ) {
                        uploadLogsAsync(0);
                    }
                    break;
                case 2:
                    String packageName = intent.getStringExtra("packageName");
                    onForegroundChanged(packageName);
                    break;
                case 1:
                    // Records the package as last foreground and starts LockActivity unless it is
                    // unlocked; this path does not consult the lock list or bypassLock.
                    if (PatternUtils.hasPattern(context) && (settings.isPatternLockEnabled())) {
                        String needLockPackageName = intent.getStringExtra("packageName");
                        lastPackageName = needLockPackageName;
                        if (!unlockedApps.containsKey(needLockPackageName)) {
                            startActivity(new Intent(context, LockActivity.class).putExtra("packageName", needLockPackageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }
                    break;

                case 4:
                    // Show the lock notification
                    Notification notification = AppUtils.showLockNotification(context);
                    if (notification != null) {
                        startForeground(1, notification);
                    }
                    break;
                case 3:
                    packageName = intent.getStringExtra("packageName");
                    checkNewApp(packageName, context);
                    break;
                case 5:
                    //Hide Notification
                    stopForeground(true);
                    break;
                // Attaches this service to AppMonitor and, with the notification setting on, sends
                // command 4 to itself to post the notification.
                case 10:
                    AppMonitor.getInstance(context).setListener(this);
                    if (settings.shouldShowNotification()) {
                        startService(MainService.createCommandIntent(context, 4));
                    }
                    break;
                // Stops AppMonitor and detaches the listener, so foreground changes then arrive
                // only through command 2.
                case 11:
                    AppMonitor.getInstance(context).destroy();
                    AppMonitor.getInstance(context).clearListener();
                    if (settings.shouldShowNotification()) {
                        startService(MainService.createCommandIntent(context, 4));
                    }
                    break;
                case 6:
                    // Enables locking, then refreshes the notification and widgets so they show
                    // the new state.
                    settings.setPatternLockEnabled(true);
                    Notification enabledNotification = AppUtils.showLockNotification(context);
                    if (enabledNotification != null) {
                        startForeground(1, enabledNotification);
                    }
                    QuickSwitchWidget.updateWidgets(context);
                    Toast.makeText(context, R.string.lock_on, Toast.LENGTH_SHORT).show();
                    break;
                case 12:
                    enforceLock(context);
                    break;
                case 7:
                case 8:
                    if (settings.shouldShowNotification()) {
                        Notification updatedNotification = AppUtils.showLockNotification(context);
                        if (updatedNotification != null) {
                            startForeground(1, updatedNotification);
                        }

                    }
                    QuickSwitchWidget.updateWidgets(context);
                    break;
            }
        }
        return START_STICKY;
    }


    /**
     * Checks MainActivity.lockList, not lockedPackages.
     */
    private static boolean isInLockList(String packageName) {
        return MainActivity.lockList.contains(packageName);
    }

    /**
     * onStartCommand reads the int extra "command" set here.
     */
    public static Intent createCommandIntent(Context context, int command) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("command", command);
        return intent;
    }

    /**
     * Without overlay permission on API 23+, falls back to starting LockActivity for systemui;
     * otherwise posts the overlay to the handler so the window is shown on the main thread, and
     * only when it is not already showing.
     */
    private void lockSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            startActivity(new Intent(context, LockActivity.class).putExtra("packageName", "com.android.systemui").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
        } else {
            if (!lockHelper.isShowing()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        lockHelper.show("com.android.systemui");
                    }
                });

            }
        }
    }

    /**
     * Resolves the default dial activity; dialerPackage stays null if none resolves, which turns
     * off the dialer exemption in onForegroundChanged.
     */
    private void findDialerPackage() {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        ResolveInfo info = getPackageManager().resolveActivity(callIntent, 0);
        if (info != null) {
            dialerPackage = info.activityInfo.packageName;
        }
    }

    /**
     * A negative timeout first clears all unlocks. When the last package is this app,
     * MyLockActivity starts unless the current activity is LockActivity or none is recorded. For
     * another app, a lock screen starts only when relock-on-screen-on is set or the timeout is
     * negative, the app is locked, not unlocked, a pattern exists, locking is on, bypass is off
     * and it is not systemui.
     */
    public static void enforceLock(Context context) {
        if(lockTimeoutMs < 0){
            unlockedApps.clear();
        }
        if (TextUtils.isEmpty(lastPackageName)) return;
        if (lastPackageName.equals(context.getPackageName())) {
            String activityName = BaseActivity.currentActivityName;
            if (activityName != null && !activityName.equals(context.getPackageName() + ".LockActivity")) {
                Intent intent = new Intent(context, MyLockActivity.class);
                intent.putExtra("packageName", context.getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent );
            }
        } else {
            if ((AppPreferences.getInstance(context).isRelockOnScreenOn() || lockTimeoutMs < 0) && isInLockList(lastPackageName) && !unlockedApps.containsKey(lastPackageName) && PatternUtils.hasPattern(context)
                    && AppPreferences.getInstance(context).isPatternLockEnabled() && !bypassLock && !lastPackageName.equals("com.android.systemui")
            ) {
                context.startActivity(new Intent(context, LockActivity.class).putExtra("packageName", lastPackageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs sendBreakInEmail on a new thread because it does network I/O; retry counts attempts
     * already made.
     */
    private void uploadLogsAsync(final int retry) {
        new Thread() {
            @Override
            public void run() {
                MainService.this.sendBreakInEmail(retry);
            }
        }.start();
    }

    /**
     * Reloads lockedPackages and shows the new-app prompt only when the dialog setting is on, the
     * package is in neither lock list and it has a launch intent; packages with no launchable
     * activity are skipped.
     */
    public static void checkNewApp(String packageName, Context context) {
        lockedPackages = PackageUtils.getLockedPackages(context);
        if (AppPreferences.getInstance(context).shouldShowNewAppDialog() &&  (!isInLockList(packageName)) && (!lockedPackages.contains(packageName))  && context.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
            promptNewApp(context, packageName);
        }
    }

    /**
     * Screen-off, empty and "android" events return without touching lastPackageName; this app,
     * and the dialer while the call overlay shows, only update it.
     */
    @Override
    public void onForegroundChanged(String packageName) {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (!powerManager.isScreenOn()) {
            //screen off, do nothing
            AppLog.error("MainService", "isScreenOn = false ");
            return;
        }

        if (TextUtils.isEmpty(packageName) || packageName.equals("android")) {
            return;
        }

        if (packageName.equals(getPackageName())) {
            lastPackageName = packageName;
            return;
        }

        if (dialerPackage != null && packageName.equals(dialerPackage) && lockHelper.isShowing()) {
            lastPackageName = packageName;
            return;
        }
        // The app being left gets its timestamp refreshed on each switch, so the countdown runs
        // from leaving, not from unlocking. Example: timeout 60000 ms, A left at 0; back to A at
        // 50000 it is still unlocked, at 70000 removeExpiredUnlocks drops it and the lock screen
        // shows.
        if (lastPackageName != null && unlockedApps.containsKey(lastPackageName)) {
            RelockRecord relockRecord = unlockedApps.get(lastPackageName);
            if (relockRecord != null) {
                relockRecord.timestamp = System.currentTimeMillis();
            }
        }

        // decide if need lock package
        if (lockTimeoutMs == 0) {
            //lock immediately , so if leave from app , re lock

            if (!unlockedApps.containsKey(packageName)) {

                AppLog.error("MainService", "unlockedApps.clear " + packageName);
                // With a zero timeout, entering any package that is not unlocked (so the unlocked
                // app was left) drops all earlier unlocks and resets the bypass.
                unlockedApps.clear();
                bypassLock = false;

            }
        } else if (lockTimeoutMs > 0) {
            //check active ? not active remove it
            if (lastPackageName == null || !packageName.equals(lastPackageName)) {

                removeExpiredUnlocks(packageName);
            }
        }

        if (isInLockList(packageName) && !unlockedApps.containsKey(packageName) && PatternUtils.hasPattern(context) && settings.isPatternLockEnabled() && !bypassLock) {
            if (packageName.equals("com.android.systemui")) {//notification center, control center
                lockSystemUi();
            } else {
                // The keyguard state is passed along as needShowWhenLock.
                startActivity(new Intent(context, LockActivity.class).putExtra("needShowWhenLock", keyguardManager.inKeyguardRestrictedInputMode()).putExtra("packageName", packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
            }
        }
        // Set last so the checks above compare against the previous package.
        lastPackageName = packageName;
    }

    /**
     * Needs both addresses and at least one pending BreakInItem. The body is HTML with one block
     * per item, and each picFile value is split on ';' into attachment paths. A partial wake lock
     * keeps the CPU awake during the send; after a successful send the items are marked uploaded
     * using the first item's id.
     */
    private void sendBreakInEmail(int retry) {
        AppLog.error("MainService", "doSendLogEmail retry=" + retry);
        if (!TextUtils.isEmpty(settings.getSenderEmail()) && !TextUtils.isEmpty(settings.getRecipientEmail())   ){
            List<BreakInItem> needUploadBreakInItems = DBAdapter.instance(this.context).getAllNeedUploadBreakInItems();
            if (needUploadBreakInItems != null && needUploadBreakInItems.size() != 0) {
                // Check and set happen under one lock, so only one thread uploads; a caller that
                // finds an upload running returns without scheduling a retry.
                synchronized (this) {
                    if (uploading) {
                        AppLog.error("MainService", "doSendLogEmail retry=" + retry + " mIsUploading" + uploading + " return");
                        return;
                    }
                    uploading = true;
                }
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.idea.easyapplock:upload");
                wakeLock.acquire();
                List<String> paths = new ArrayList<>();


                StringBuffer body = new StringBuffer();


                for (BreakInItem item : needUploadBreakInItems) {
                    body.append(getString(R.string.start_time) + " : " + DateUtils.formatDate(item.startTime) + "<br/>");
                    body.append(getString(R.string.end_time) + " : " + DateUtils.formatDate(item.endTime) + "<br/>");
                    body.append(getString(R.string.app) + ":" + item.appName + "<br/>");
                    if (item.unlock == 1) {
                        body.append(getString(R.string.unlock) + ":" + getString(R.string.success) + "<br/>");
                    } else {
                        body.append(getString(R.string.unlock) + ":" +  getString(R.string.failure) + "<br/>");
                    }
                    body.append(getString(R.string.failure_count) + ":" + item.failedCount + "<br/>");
                    body.append(item.picFile + "<br/>");

                    body.append("<br/>");

                    String[] files = item.picFile.split(";");
                    Collections.addAll(paths, files);
                }

                String subject = getString(R.string.app_name) + " " + getString(R.string.break_in);
                String[] files = paths.toArray(new String[]{});

                AnalyticsLogger.getInstance(context).logEvent(AnalyticsLogger.sendBreakinEmailEvent);
                EmailSender sender = new EmailSender(this.context, settings.getSenderEmail(),  settings.getRecipientEmail());
                boolean sendResult = false;
                if (sender.connect()) {
                    sendResult = sender.sendEmail(subject, body.toString(), files);
                    if (sendResult) {
                        AnalyticsLogger.getInstance(context).logEvent(AnalyticsLogger.sendBreakinEmailSuccessEvent);
                        DBAdapter.instance(this.context).setBreakInItemsUpload(needUploadBreakInItems.get(0).id);
                    }

                    sender.disconnect();
                }

                wakeLock.release();
                uploading = false;
                AppLog.error("MainService", "send email " + sendResult);
                // Follow-ups run only while connected: after success, items added meanwhile are
                // sent 1 s later; after failure, retries follow 10 s apart while retry is below 2,
                // giving at most three attempts (retry 0, 1 and 2).
                if (AppUtils.isNetworkConnected(this.context)) {
                    if (sendResult) {
                        if (DBAdapter.instance(this.context).getAllNeedUploadBreakInItemsCount() > 0) {
                            //new items need to upload post recall;
                            AppLog.error("MainService", "send email " + sendResult + " has new");
                            final long uploadInterval = 1000;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    uploadLogsAsync(0);
                                }
                            }, uploadInterval);
                        }
                    } else {
                        int MAX_RETRY_COUNT = 2;
                        if (retry < MAX_RETRY_COUNT) {
                            AppLog.error("MainService", "send email " + sendResult + " post retry");
                            final long retryInterval = 10 * 1000;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    uploadLogsAsync(retry + 1);
                                }
                            }, retryInterval);
                        }

                    }

                }
            }
        }






    }

    private static void promptNewApp(Context context, String packageName) {
        context.startActivity(new Intent(context, LockNewAppActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("packageName", packageName));
    }
}
