package com.syvavan.applockandvault;

import android.content.Context;

import com.syvavan.applockandvault.util.AppUtils;

/**
 * One-off work run on a worker thread when MainService starts.
 */
public class BackgroundInitializer {

    public static void initialize(Context context) {
        // Drops cached vault images and videos older than two hours.
        AppUtils.clearImageCache(context);
    }
}
