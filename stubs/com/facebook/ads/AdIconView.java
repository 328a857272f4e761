// Stand-in for com.facebook.ads.AdIconView of Facebook Audience Network (its real code cannot run on a JVM).
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AdIconView extends ImageView {

    public AdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
