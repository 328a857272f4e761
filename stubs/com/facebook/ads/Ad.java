// Stand-in for com.facebook.ads.Ad of Facebook Audience Network (its real code cannot run on a JVM).
package com.facebook.ads;

public interface Ad {

    void loadAd();

    void destroy();
}
