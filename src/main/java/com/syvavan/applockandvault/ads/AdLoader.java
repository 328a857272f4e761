package com.syvavan.applockandvault.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.syvavan.applockandvault.AppPreferences;
import com.syvavan.applockandvault.util.AppLog;

/**
 * Loads a Facebook banner into the container while ads are allowed. The container shows once the
 * banner loaded; a failure empties and hides it.
 */
public class AdLoader {

    public interface AdLoaderListener {
        void onAdImpression();

        void onAdFailedToLoad();
    }

    private Activity activity;
    private ViewGroup container;
    private AdLoaderListener listener;
    private String placementId;
    private AdView adView;

    public AdLoader(Activity activity, ViewGroup container, AdLoaderListener listener, String placementId) {
        this.activity = activity;
        this.container = container;
        this.listener = listener;
        this.placementId = placementId;
    }

    public void load() {
        // With ads not allowed, the container is hidden and a failure reported, so callers handle
        // both cases the same way.
        if (!AppPreferences.getInstance(activity).shouldShowAd()) {
            hideContainer();
            listener.onAdFailedToLoad();
            return;
        }
        adView = new AdView(activity, placementId, AdSize.BANNER_HEIGHT_50);
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                AppLog.error("AdLoader", "banner failed: " + adError.getErrorMessage());
                // Releases the failed view. adView is null afterwards, so a later destroy() does
                // nothing.
                destroy();
                hideContainer();
                listener.onAdFailedToLoad();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The container keeps its layout visibility until the banner loads.
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {
                AppPreferences.getInstance(activity).recordAdClick();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // The listener hears impressions, not loads.
                listener.onAdImpression();
            }
        });
        // Empties the container first, so only this banner is in it.
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd();
    }

    private void hideContainer() {
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    public void destroy() {
        // The null check lets this run before load() or after an error already destroyed the view.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }
}
