// Stand-in for com.facebook.ads.NativeAdListener of Facebook Audience Network (its real code cannot run on a JVM).
package com.facebook.ads;

public interface NativeAdListener extends AdListener {

    void onMediaDownloaded(Ad ad);
}
