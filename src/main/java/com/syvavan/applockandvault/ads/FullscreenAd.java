package com.syvavan.applockandvault.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.facebook.ads.NativeBannerAd;

/**
 * The preloaded native ad over the whole screen; back closes it. BaseAdActivity shows it only
 * with an ad set while ads are allowed.
 */
public class FullscreenAd {
    private Activity activity;
    private NativeBannerAd ad;

    public FullscreenAd(Activity activity) {
        this.activity = activity;
    }

    public void setAd(NativeBannerAd ad) {
        this.ad = ad;
    }

    /**
     * setAd must have been called first. The ad is destroyed on dismiss, so it serves one show
     * only.
     */
    public void show() {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        dialog.setContentView(AdDialog.createAdView(activity, ad));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Dismissal includes closing with back.
                ad.destroy();
            }
        });
        dialog.show();
    }
}
