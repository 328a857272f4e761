// Stand-in for com.facebook.ads.AdListener of Facebook Audience Network (its real code cannot run on a JVM).
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
