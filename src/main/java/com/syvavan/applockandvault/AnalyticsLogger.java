/*
 * Sends named events to Firebase Analytics through one shared instance, and turns a daily ad-click
 * count into one of four tiered events plus a matching user property. AppPreferences supplies the
 * stored ad id for the ad-click bundle, and calls logAdClick when a day rolls over or a click
 * total reaches a tier.
 */
package com.syvavan.applockandvault;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {

    private FirebaseAnalytics analytics;
    private Context context;


    // Event
    public static String clickVaultEvent = "click_vault";
    public static String clickAddPhotoEvent = "click_add_photo";
    public static String clickAddVideoEvent = "click_add_video";
    public static String lockPhotoEvent = "lock_photo";
    public static String lockVideoEvent = "lock_video";
    public static String showMainEvent = "show_main";
    public static String showLockEvent = "show_lock";
    public static String playPhotosEvent = "play_photos";
    public static String playVideosEvent = "play_videos";
    public static String clickMemberEvent = "click_member";
    public static String clickPayEvent = "click_pay";
    public static String clickUploadEvent = "click_upload";
    public static String syncFolderEvent = "sync_folder";
    public static String syncSuccessEvent = "sync_success";
    public static String syncInfoEvent = "sync_info";
    public static String sendBreakinEmailEvent = "send_breakin_email";
    public static String sendBreakinEmailSuccessEvent = "send_breakin_email_success";

    // Ads Click
    public static String adsClicks5Event = "ads_clicks_5";
    /**
     * These four names, starting with adsClicks5Event just above, are the events logAdClick
     * chooses between by click tier.
     */
    public static String adsClicks10Event = "ads_clicks_10";
    public static String adsClicks20Event = "ads_clicks_20";
    public static String adsClicks50Event = "ads_clicks_50";


    private AnalyticsLogger(Context context) {
        // init firebase analytics object
        analytics = FirebaseAnalytics.getInstance(context);
        this.context = context;
    }

    public static AnalyticsLogger instance;

    /**
     * Lazily creates the single instance. The context from the first call is kept, and contexts
     * passed on later calls are ignored. Synchronized so two first callers cannot build two
     * instances.
     */
    public static synchronized AnalyticsLogger getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsLogger(context);
        }
        return instance;
    }

    /**
     * Logs the event with an empty parameter bundle.
     */
    public void logEvent(String eventName) {
        Bundle bundle = new Bundle();
        analytics.logEvent(eventName, bundle);
    }

    /**
     * Picks the highest tier not above clicks, logs that tier's event with the ad id and count,
     * and sets the user property to the tier. Example: clicks 12 falls in 10..19, so ads_clicks_10
     * is logged and the property is set to "10". Counts below 5, including zero and negatives, log
     * nothing.
     */
    public void logAdClick(int clicks) {
        Bundle bundle = new Bundle();
        bundle.putString("aid", AppPreferences.getInstance(context).getGaId());
        bundle.putInt("ad_clicks", clicks);

        if (clicks >= 5 && clicks < 10) {
            analytics.logEvent(adsClicks5Event, bundle);
            analytics.setUserProperty("EAL_AdHighRisk", "5");
        } else if (clicks >= 10 && clicks < 20) {
            analytics.logEvent(adsClicks10Event, bundle);
            analytics.setUserProperty("EAL_AdHighRisk", "10");
        } else if (clicks >= 20 && clicks < 50) {
            analytics.logEvent(adsClicks20Event, bundle);
            analytics.setUserProperty("EAL_AdHighRisk", "20");
        } else if (clicks >= 50) {
            analytics.logEvent(adsClicks50Event, bundle);
            analytics.setUserProperty("EAL_AdHighRisk", "50");
        }
    }
}
