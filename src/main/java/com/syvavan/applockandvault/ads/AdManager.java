package com.syvavan.applockandvault.ads;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.syvavan.applockandvault.AppPreferences;
import com.syvavan.applockandvault.util.AppLog;

/**
 * Process-wide holder of one Facebook interstitial. loadInterstitial preloads it and
 * showInterstitial shows it when it is ready, ads are allowed and the last one was long enough ago.
 */
public class AdManager {
    /**
     * Facebook placement id of the interstitial; BaseActivity.fetchRemoteConfig sets it from remote
     * config.
     */
    public static String interstitialId = "";

    /**
     * One minute in milliseconds: 60 * 1000 = 60000.
     */
    private static final long MIN_SHOW_INTERVAL = 60 * 1000;
    private static AdManager instance;

    private Context context;
    private InterstitialAd interstitialAd;
    private Activity activity;
    private InterstitialAdListener listener;

    private AdManager(Context context) {
        this.context = context;
    }

    /**
     * Holds the application context, since the instance lives as long as the process.
     */
    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Starts loading an interstitial unless one is already loading or loaded. The listener hears
     * the open and close of the ad later shown by showInterstitial.
     */
    public void loadInterstitial(Activity activity, InterstitialAdListener listener) {
        // Stored before the early return, so the latest caller hears the open and close even of an
        // ad an earlier caller started loading.
        this.activity = activity;
        this.listener = listener;
        // At most one interstitial at a time. A failed or dismissed one is set to null, which lets
        // the next call load again.
        if (interstitialAd != null || !AppPreferences.getInstance(context).shouldShowAd()) {
            return;
        }
        final InterstitialAd ad = new InterstitialAd(activity, interstitialId);
        interstitialAd = ad;
        ad.setAdListener(new com.facebook.ads.InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad a) {
                AdManager.this.listener.onAdOpened();
            }

            @Override
            public void onInterstitialDismissed(Ad a) {
                // Cleared before the callback, so a reloadAd called from onAdClosed can start a
                // new load.
                interstitialAd = null;
                // Not destroyed here. The listener owns the ad through the handle.
                AdManager.this.listener.onAdClosed(new AdHandle(ad));
            }

            @Override
            public void onError(Ad a, AdError adError) {
                AppLog.error("AdManager", "interstitial failed: " + adError.getErrorMessage());
                interstitialAd = null;
                // The listener is not told. showInterstitial returns false until a later load
                // succeeds.
                ad.destroy();
            }

            @Override
            public void onAdLoaded(Ad a) {
            }

            @Override
            public void onAdClicked(Ad a) {
                AppPreferences.getInstance(context).recordAdClick();
            }

            @Override
            public void onLoggingImpression(Ad a) {
            }
        });
        ad.loadAd();
    }

    /**
     * Returns true when an interstitial is being shown; the caller then waits for onAdClosed.
     * Unless forced, an ad is not shown again within a minute of the last one.
     */
    public boolean showInterstitial(boolean force) {
        AppPreferences prefs = AppPreferences.getInstance(context);
        if (interstitialAd == null || !interstitialAd.isAdLoaded() || !prefs.shouldShowAd()) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Example: last show at 100000, now 150000. 50000 < 60000, so it is skipped unless forced.
        if (!force && now - prefs.getLastInterstitialAdShowTime() < MIN_SHOW_INTERVAL) {
            return false;
        }
        if (interstitialAd.show()) {
            // Recorded only when show() succeeded, so a failed show does not start the interval.
            prefs.setLastInterstitialAdShowTime(now);
            return true;
        }
        return false;
    }

    /**
     * Loads again for the last screen that asked, when no interstitial is loading or loaded.
     */
    public void reloadAd() {
        // Skipped once the last screen is gone or finishing, so no ad is built on it.
        if (activity != null && !activity.isFinishing()) {
            loadInterstitial(activity, listener);
        }
    }

    public void destroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        // Drops the screen and listener, so the process-wide instance keeps no activity alive.
        activity = null;
        listener = null;
    }
}
