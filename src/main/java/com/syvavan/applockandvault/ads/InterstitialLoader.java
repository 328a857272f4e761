package com.syvavan.applockandvault.ads;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.syvavan.applockandvault.AppPreferences;
import com.syvavan.applockandvault.util.AppLog;

/**
 * Keeps one preloaded Facebook native ad (placement id "eal_fb_native_id" of remote config) for
 * AdDialog and FullscreenAd. consume() hands it over and starts the next load; getInstance tries
 * again when nothing is loaded or loading.
 */
public class InterstitialLoader {
    private static InterstitialLoader instance;

    private Context context;
    private NativeBannerAd loadingAd;
    private NativeBannerAd loadedAd;

    private InterstitialLoader(Context context) {
        this.context = context;
    }

    public static synchronized InterstitialLoader getInstance(Context context) {
        if (instance == null) {
            instance = new InterstitialLoader(context.getApplicationContext());
        }
        // Every getInstance call also retries a load, so screens asking for the loader keep one ad
        // ready.
        instance.load();
        return instance;
    }

    /**
     * The loaded ad, or null when none has loaded.
     */
    public NativeBannerAd getAd() {
        // Ownership stays here. Call consume() after giving the ad to a screen, or the same ad is
        // handed out again.
        return loadedAd;
    }

    /**
     * The loaded ad has been handed to a screen, which now owns it.
     */
    public void consume() {
        // Cleared before load(), which returns early while an ad is held.
        loadedAd = null;
        load();
    }

    private void load() {
        // Only one ad is loading or loaded at a time.
        if (loadingAd != null || loadedAd != null || !AppPreferences.getInstance(context).shouldShowAd()) {
            return;
        }
        // Built with the application context, since the load may outlive the screen that started
        // it.
        final NativeBannerAd ad = new NativeBannerAd(context,
                FirebaseRemoteConfig.getInstance().getString("eal_fb_native_id"));
        loadingAd = ad;
        ad.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad a) {
            }

            @Override
            public void onError(Ad a, AdError adError) {
                AppLog.error("InterstitialLoader", "native ad failed: " + adError.getErrorMessage());
                // Cleared, so the next getInstance or consume can try again.
                loadingAd = null;
                ad.destroy();
            }

            @Override
            public void onAdLoaded(Ad a) {
                // Moves from loading to loaded. getAd returns it from now on.
                loadingAd = null;
                loadedAd = ad;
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
}
