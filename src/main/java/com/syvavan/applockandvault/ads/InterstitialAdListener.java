package com.syvavan.applockandvault.ads;

/**
 * Hears when an interstitial of AdManager opens and closes.
 */
public interface InterstitialAdListener {

    /**
     * Called when the interstitial displays, before the matching onAdClosed.
     */
    void onAdOpened();

    /**
     * The handle belongs to the ad that has just closed; destroy it when done.
     */
    void onAdClosed(AdHandle adHandle);
}
