// Stand-in for com.facebook.ads.AdView (banner) of Facebook Audience Network (its real code cannot run on a JVM).
// There is no ad server here: every load answers onError on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {

    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        AdError.answerLoad(this, () -> listener);
    }

    @Override
    public void destroy() {
        listener = null;
    }
}
