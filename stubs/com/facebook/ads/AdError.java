// Stand-in for com.facebook.ads.AdError of Facebook Audience Network (its real code cannot run on a JVM).
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public class AdError {

    /** What every load answers here: there is no ad server to reach. */
    public static final AdError NETWORK_ERROR = new AdError("Network Error");

    private final String errorMessage;

    private AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** Answers a load with NETWORK_ERROR on the main thread, to the ad's listener then (none once destroyed). */
    static void answerLoad(final Ad ad, final Supplier<AdListener> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener l = listener.get();
            if (l != null) {
                l.onError(ad, NETWORK_ERROR);
            }
        });
    }
}
