// Stand-in for com.facebook.ads.AudienceNetworkAds of Facebook Audience Network (its real code cannot run on a JVM).
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    public static void initialize(Context context) {
    }
}
