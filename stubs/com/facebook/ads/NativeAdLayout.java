// Stand-in for com.facebook.ads.NativeAdLayout of Facebook Audience Network (its real code cannot run on a JVM).
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdLayout extends FrameLayout {

    public NativeAdLayout(Context context) {
        super(context);
    }
}
