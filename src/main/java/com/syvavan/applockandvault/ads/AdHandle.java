package com.syvavan.applockandvault.ads;

import com.facebook.ads.InterstitialAd;

/**
 * Handle to an interstitial that has been shown. destroy() releases it.
 */
public class AdHandle {
    private InterstitialAd ad;

    AdHandle(InterstitialAd ad) {
        this.ad = ad;
    }

    /**
     * Call once the interstitial has closed and the screen is done with it.
     */
    public void destroy() {
        ad.destroy();
    }
}
