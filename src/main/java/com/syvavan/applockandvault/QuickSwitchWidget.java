/*
 * Provides a home-screen toggle whose icon shows whether app locking is enabled and able to run. A
 * tap comes back to this provider as a private "click_widget" broadcast. It then opens the guide
 * if no pattern exists, or the lock screen to switch locking off if it is on. If locking is off
 * but a watcher is available it sends a service command; otherwise it opens the lock screen in
 * enable mode. updateWidgets lets other code ask for a redraw through the standard update
 * broadcast, which ends in onUpdate.
 */
package com.syvavan.applockandvault;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.syvavan.applockandvault.util.AppLog;
import com.syvavan.applockandvault.util.AppUtils;
import com.syvavan.applockandvault.util.PatternUtils;

public class QuickSwitchWidget extends AppWidgetProvider {
    private Context context;
    /**
     * This name must match this class's package and name, because it is used to find and redraw
     * every placed instance.
     */
    static ComponentName widgetComponent = new ComponentName("com.syvavan.applockandvault", "com.syvavan.applockandvault.QuickSwitchWidget");

    private RemoteViews buildRemoteViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        // The locked icon needs both the enabled preference and a way to watch apps (lock
        // permission or the accessibility service); otherwise the unlocked icon is shown. The same
        // test routes taps in onReceive, so icon and tap agree.
        if(AppPreferences.getInstance(context).isPatternLockEnabled()
                && (AppUtils.hasLockPermission(context) ||
                MyAccessibilityService.isServiceEnabled(context))){
            views.setImageViewResource(R.id.imgSwitch, R.mipmap.ic_launcher);
        }else{
            views.setImageViewResource(R.id.imgSwitch, R.drawable.unlock_widget);
        }
        // The click intent is attached on every rebuild because the new RemoteViews replace the
        // widget's earlier ones.
        views.setOnClickPendingIntent(R.id.imgSwitch, createClickIntent(context));
        return views;
    }

    public static void updateWidgets(Context context){
        Intent intent = new Intent(context, QuickSwitchWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // A null id array skips the broadcast. AppWidgetProvider.onReceive passes this update
        // broadcast on to onUpdate only when the ids extra is present and non-empty.
        int ids[] = widgetManager.getAppWidgetIds(widgetComponent);
        if(ids != null){
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }

    private PendingIntent createClickIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, QuickSwitchWidget.class);
        intent.setAction(QUICK_SWITCH_WIDGET_CLICK_ACTION);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so each
        // rebuild hands out a fresh one.
        return PendingIntent.getBroadcast(context,
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void updateWidget(Context context) {
        AppLog.error("QuickSwitchWidget", "updateWidget");
        RemoteViews views = buildRemoteViews(context);
        if (views == null)
            return;

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        if (widgetManager == null)
            return;

        // Updating by component redraws every instance at once, so the ids given to onUpdate are
        // not needed.
        widgetManager.updateAppWidget(widgetComponent, views);
    }

    private static final String QUICK_SWITCH_WIDGET_CLICK_ACTION = "click_widget";


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
        this.context = context;
        // On Android O and later with the notification preference off, only a redraw is requested.
        // Otherwise MainService gets command 0 if a pattern exists, started as a foreground
        // service from O on, where background service starts are restricted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AppPreferences.getInstance(context).shouldShowNotification()) {
            updateWidgets(context);
        } else {
            if (PatternUtils.hasPattern(context)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(MainService.createCommandIntent(context, 0));
                } else {
                    ContextCompat.startForegroundService(context, MainService.createCommandIntent(context, 0));
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive runs first so standard widget broadcasts still reach onUpdate and the
        // other callbacks; only the click action is handled below.
        super.onReceive(context, intent);
        this.context = context;
        AppLog.error("QuickSwitchWidget", "onReceive");
        if (QUICK_SWITCH_WIDGET_CLICK_ACTION.equals(intent.getAction())) {
            if (!PatternUtils.hasPattern(context)) {
                context.startActivity(new Intent(context, GuideActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                // If locked, MyLockActivity opens with only fromNotify set, so a correct unlock
                // turns locking off. FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context
                // has no task to start into.
                if (AppPreferences.getInstance(context).isPatternLockEnabled()
                        && (AppUtils.hasLockPermission(context) || MyAccessibilityService.isServiceEnabled(context))) {
                    Intent unlockIntent = new Intent(context, MyLockActivity.class);
                    unlockIntent.putExtra("fromNotify", true);
                    unlockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(unlockIntent);
                } else {
                    // If locking is off but a watcher is available, MainService gets command 6 as
                    // a foreground service. With no watcher, the lock screen opens with enable
                    // set, so unlocking turns locking on and opens the main screen.
                    if (MyAccessibilityService.isServiceEnabled(context) || AppUtils.hasLockPermission(context)) {
                        ContextCompat.startForegroundService(context, MainService.createCommandIntent(context, 6));
                    } else {
                        Intent unlockIntent = new Intent(context, MyLockActivity.class);
                        unlockIntent.putExtra("fromNotify", true);
                        unlockIntent.putExtra("enable", true);
                        unlockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(unlockIntent);
                    }
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppLog.error("QuickSwitchWidget", "onUpdate");
        this.context = context;
        updateWidget(this.context);
    }
}
