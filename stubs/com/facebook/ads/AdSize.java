// Stand-in for com.facebook.ads.AdSize of Facebook Audience Network (its real code cannot run on a JVM).
package com.facebook.ads;

public class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}
