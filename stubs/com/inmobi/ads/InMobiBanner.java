// Stand-in for com.inmobi.ads.InMobiBanner of the InMobi SDK (not served).
// There is no ad server here: every load answers onAdLoadFailed on the main thread.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBanner extends FrameLayout {

    private BannerAdEventListener listener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoadFailed(InMobiBanner.this,
                            new InMobiAdRequestStatus("Network unreachable: no ad server"));
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
