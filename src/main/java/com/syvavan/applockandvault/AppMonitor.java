/*
 * Polls which package is in the foreground every 100 ms on a Timer thread and reports each change
 * to one ForegroundListener. Below Lollipop it reads the top running task from ActivityManager.
 * From Lollipop on it takes the most recently used UsageStats entry of the last second and, from
 * Marshmallow, confirms it against that second's move-to-foreground and move-to-background events.
 * A screen receiver registered in the constructor stops polling on screen off, restarts it on
 * screen on, and keeps the static isScreenOn flag. The singleton is built lazily; setListener or
 * startTimer starts polling, and destroy tears it down so the next getInstance builds a fresh
 * monitor.
 */
package com.syvavan.applockandvault;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.syvavan.applockandvault.util.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * App monitor that monitors foreground app.
 * Must start polling with {@code startTimer}
 *
 */
public class AppMonitor {
    private Context context;
    private ActivityManager activityManager;
    private UsageStatsManager usageStatsManager;
    /**
     * Filled once by loadHomePackages in the constructor with the packages of activities that
     * answer the HOME intent.
     */
    private ArrayList<String> homePackages = new ArrayList<>();
    /**
     * Static, so it is shared across instances; set in the constructor and then by
     * ScreenStateReceiver on each screen on or off broadcast.
     */
    public static boolean isScreenOn = true;

    private static AppMonitor sInstance;

    private AppMonitor(Context cxt) {
        // Only the application context is kept, so the singleton and its receiver registration do
        // not hold on to the calling activity.
        this.context = cxt.getApplicationContext();
        loadHomePackages();

        //Use ActivityManager for Android < 5.0
        activityManager = (ActivityManager)
                cxt.getSystemService(Context.ACTIVITY_SERVICE);

        IntentFilter flt = new IntentFilter(Intent.ACTION_SCREEN_ON);
        flt.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenStateReceiver();
        // Registered once per instance; only destroy unregisters it.
        context.registerReceiver(screenReceiver, flt);

        // Reads the current state, since the receiver only reports later changes.
        isScreenOn = readScreenOn(); //may be off on startup
        AppLog.info("MService"," AppMonitor  isScreenOn = "+isScreenOn);
        //Use UsageStatsManager for Android >= 5.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set only on Lollipop and later; PollTask calls getForegroundPackage only on those
            // versions.
            usageStatsManager = (UsageStatsManager)cxt.getSystemService("usagestats");
        }
    }

    private Timer timer;
    private ForegroundListener listener;
    private ScreenStateReceiver screenReceiver;

    /**
     * Not synchronized; the first call creates the instance and later calls ignore their context.
     */
    public static AppMonitor getInstance(Context cxt) {
        if (sInstance == null) {
            sInstance = new AppMonitor(cxt);
        }
        return sInstance;
    }

    @SuppressLint("NewApi")
    private String getForegroundPackage() {
        String currentApp = "";
        long now = System.currentTimeMillis();
        // The window is the last 1000 ms, so an app with no recorded use in that window is not
        // found and the result stays empty.
        List<UsageStats> result = this.usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,now-1000L,now);
        if (result != null) {
            //the most recently used entry is the foreground candidate
            SortedMap<Long,UsageStats> mySortedMap = new TreeMap<Long,UsageStats>();
            for (UsageStats usageStats : result) {
                // Keyed by last use time, so two entries with the same time collapse to the one
                // later in the list; lastKey is then the newest use.
                mySortedMap.put(usageStats.getLastTimeUsed(),usageStats);
            }
            if (!mySortedMap.isEmpty()) {
                UsageStats lastStats = mySortedMap.get(mySortedMap.lastKey());
                currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                AppLog.warn("AppMonitor"," UsageStats packageName  = " + currentApp + " lastTime=" + lastStats.getLastTimeUsed());
            }
        }

        // A candidate equal to MainApplication.installerPackage is reported as empty, which also
        // skips the event check below.
        if (currentApp.equals(MainApplication.installerPackage)) {
            currentApp = "";

        }
        // Example with candidate "p": events FG(p), BG(p) end with ""; FG(p), BG(p), FG(p) end
        // with "p"; no events for "p" keep "p". For com.android.systemui only a foreground move
        // whose class contains recents.RecentsActivity keeps it; any other move of it clears the
        // result.
        if (!TextUtils.isEmpty(currentApp) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                UsageEvents usageEvents = this.usageStatsManager.queryEvents(now-1000L, now);
                UsageEvents.Event localEvent = new UsageEvents.Event();
                String candidate = currentApp;
                while (usageEvents.hasNextEvent()) {
                    usageEvents.getNextEvent(localEvent);
                    int eventType = localEvent.getEventType();
                    String eventPackage = localEvent.getPackageName();
                    AppLog.warn("AppMonitor"," activity "+" localEvent p = " + eventPackage + " t=" + eventType);
                    if (candidate.equals(localEvent.getPackageName()) && (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND
                            || eventType == UsageEvents.Event.MOVE_TO_BACKGROUND)) {
                        //the last foreground or background event of the candidate package decides,
                        //so a move between two of its activities keeps it in front
                        if (localEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND &&
                                ((candidate.equals("com.android.systemui") && localEvent.getClassName().toString()
                                        .contains("recents.RecentsActivity")) ||
                                        !candidate.equals("com.android.systemui"))) {
                            currentApp = candidate;
                            continue;
                        }
                        currentApp = "";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        return currentApp;
    }

    private boolean readScreenOn() {
        PowerManager pm = (PowerManager)
                context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    private void loadHomePackages() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the match to activities that also declare CATEGORY_DEFAULT.
        List<ResolveInfo> resolveInfo =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        //get package names of available home apps
        for (int i = 0; i < resolveInfo.size(); i++) {
            homePackages.add(resolveInfo.get(i).activityInfo.packageName);
        }
    }

    /**
     * Does nothing while a timer exists. The task runs at once and then every 100 ms on the
     * Timer's own thread, so listener calls come off the main thread.
     */
    public void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new PollTask(), 0, 100);
        }
    }

    /**
     * Returns true only when the usage-stats app op is MODE_ALLOWED. Any other mode, or a failed
     * lookup of this app's own package, yields false.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean hasUsageStatsPermission(Context context) {
        boolean granted = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                     appInfo.uid, appInfo.packageName);
            if (mode == AppOpsManager.MODE_ALLOWED) {
                granted = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            //do nothing
        }
        return granted;
    }

    /**
     * Replaces any earlier listener and starts polling if it is not running.
     */
    public void setListener(ForegroundListener listener) {
        this.listener = listener;
        startTimer();
    }

    /**
     * Cancels polling, unregisters the receiver and drops the singleton so the next getInstance
     * builds a new monitor. Call it at most once per instance, since unregistering a receiver that
     * is no longer registered throws.
     */
    public void destroy() {
        if (timer != null)
            timer.cancel();
        if (screenReceiver != null)
            context.unregisterReceiver(screenReceiver);
        sInstance = null;
    }

    /**
     * The field is nulled because a cancelled Timer cannot be scheduled again; startTimer then
     * builds a new Timer and PollTask.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * getRunningTasks(1) returns at most the top task; the result is "" when there is no task or
     * no top activity.
     */
    public String getTopActivityPackage(Context context) {
        String currentApp = "";
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks != null && tasks.size() != 0) {
            ActivityManager.RunningTaskInfo taskInfo = tasks.get(0);
            if (taskInfo != null && taskInfo.topActivity != null) {
                currentApp = taskInfo.topActivity.getPackageName();
            }
        }

        return currentApp;
    }

    /**
     * lastPackage lives in each PollTask, so each new timer starts from "" and reports its first
     * non-empty package again.
     */
    private class PollTask extends TimerTask {

        private String lastPackage = "";

        @Override
        public void run() {
            String currentApp;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                currentApp = getTopActivityPackage(context);
            } else {
                currentApp = getForegroundPackage();
            }
            // The listener is read once into a local, so a clearListener from another thread
            // between the null check and the call cannot cause a null dereference.
            ForegroundListener foregroundListener = listener;
            if (foregroundListener != null) {
                // Only changes are reported, including a change to "". For example, polls "x",
                // "x", "" give callbacks "x" then "".
                if (!lastPackage.equals(currentApp)) {
                    foregroundListener.onForegroundChanged(currentApp);
                }
            }


            // Updated even with no listener, so a listener set later hears only the next change.
            lastPackage = currentApp;
        }
    }

    public interface ForegroundListener {
        public void onForegroundChanged(String pkgName);
    }

    /**
     * Screen on starts polling. Screen off stops the current singleton's timer, so the next start
     * uses a fresh PollTask and reports the foreground package again even if it has not changed.
     */
    private class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_SCREEN_ON)) {
                startTimer();
                isScreenOn = true;
                AppLog.info("MService"," AppMonitor  isScreenOn = "+isScreenOn);
            } else if (TextUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
                if (sInstance != null) {
                    sInstance.stopTimer();
                }
                isScreenOn = false;
                AppLog.info("MService"," AppMonitor  isScreenOn = "+isScreenOn);
            }
        }
    }
}
