package com.syvavan.applockandvault.ads;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeBannerAd;
import com.syvavan.applockandvault.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog showing a message (e.g. the result of a vault task) and, below it, the preloaded native
 * ad when one was set (BaseAdActivity sets it only while ads are allowed).
 */
public class AdDialog {

    public interface AdLoadListener {
        /**
         * Called once the dialog shows; succeeded tells whether an ad shows in it.
         */
        void onAdLoaded(boolean succeeded);
    }

    public interface AdCloseListener {
        void onAdClosed();
    }

    private Activity activity;
    private String message;
    private AdLoadListener adLoadListener;
    private AdCloseListener adCloseListener;
    private NativeBannerAd ad;

    /**
     * positionName names where the dialog is shown; it may be null.
     */
    public AdDialog(Activity activity, String message, String positionName,
                    AdLoadListener adLoadListener, AdCloseListener adCloseListener) {
        this.activity = activity;
        this.message = message;
        this.adLoadListener = adLoadListener;
        this.adCloseListener = adCloseListener;
    }

    /**
     * Optional. Without it, show() displays the message alone. The dialog destroys the ad on
     * dismiss, so one ad serves one dialog only.
     */
    public void setAd(NativeBannerAd ad) {
        this.ad = ad;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        // A null listener makes the button just dismiss, which still reaches the dismiss listener
        // below.
        builder.setPositiveButton(android.R.string.ok, null);
        if (ad != null) {
            // The ad view is placed below the message.
            builder.setView(createAdView(activity, ad));
        }
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cleanup is done on dismiss rather than on the button, so it covers OK, back and
                // a touch outside alike.
                if (ad != null) {
                    ad.destroy();
                }
                if (adCloseListener != null) {
                    adCloseListener.onAdClosed();
                }
            }
        });
        builder.create().show();
        // Called right after show(), not on an ad load. succeeded only tells whether an ad was
        // set.
        if (adLoadListener != null) {
            adLoadListener.onAdLoaded(ad != null);
        }
    }

    /**
     * Binds a loaded native ad to the native_banner_ad_unit layout, as BaseBannerAdActivity does for
     * its banner.
     */
    static View createAdView(Activity activity, NativeBannerAd ad) {
        // Clears any earlier registration, since the ad is registered again with the new views
        // below.
        ad.unregisterView();
        NativeAdLayout adLayout = new NativeAdLayout(activity);
        // Inflated with the layout as parent so it gets layout params, but attached by hand on the
        // next line.
        View adView = LayoutInflater.from(activity).inflate(R.layout.native_banner_ad_unit, adLayout, false);
        adLayout.addView(adView);
        ViewGroup adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        // The AdChoices icon goes first in its container.
        adChoicesContainer.addView(new AdOptionsView(activity, ad, adLayout), 0);
        TextView title = adView.findViewById(R.id.native_ad_title);
        TextView socialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView iconView = adView.findViewById(R.id.native_icon_view);
        Button callToAction = adView.findViewById(R.id.native_ad_call_to_action);
        title.setText(ad.getAdvertiserName());
        socialContext.setText(ad.getAdSocialContext());
        sponsoredLabel.setText(ad.getSponsoredTranslation());
        callToAction.setText(ad.getAdCallToAction());
        // INVISIBLE keeps the button's space, so the layout does not shift when there is no call
        // to action.
        callToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(callToAction);
        ad.registerViewForInteraction(adView, iconView, clickableViews);
        // The NativeAdLayout is returned, not adView, so the options view stays under the layout
        // it was created with.
        return adLayout;
    }
}
