/*
 * Loads one banner into a caller-supplied container by trying three networks in turn: a Facebook
 * native banner, then a MoPub banner if that errors, then an InMobi banner if MoPub fails. An
 * InMobi failure is only logged. Each fallback starts only while isActive is true, and each
 * network's load callback shows or hides the container according to settings.shouldShowAd().
 * Clicks on any of them go to settings.recordAdClick(). Subclasses supply the three placement or
 * unit ids, and onDestroy releases whichever ad objects still exist.
 */
package com.syvavan.applockandvault;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.syvavan.applockandvault.util.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseBannerAdActivity extends BaseActivity {
	/**
	 * Holds the last container passed to loadBanner, and onResume hands it to hideAdView. It stays
	 * null until a banner has been requested.
	 */
	protected ViewGroup bannerContainer;

	protected InMobiBanner inMobiBanner;
	protected MoPubView moPubBanner;
	private AdView facebookBanner;
	private NativeBannerAd nativeBannerAd;

	public abstract String getNativeBannerPlacementId();
	public abstract long getInMobiPlacementId();
	public abstract String getMoPubAdUnitId();

	private void loadNativeBanner(final ViewGroup container) {
		// Destroying the previous native ad first leaves only one live request, so the identity
		// check in onAdLoaded can drop callbacks from any ad this replaced.
		if (nativeBannerAd != null) {
			nativeBannerAd.destroy();
			nativeBannerAd = null;
		}
		this.bannerContainer = container;
		// The value from getNativeBannerPlacementId() is passed as the Facebook placement id.
		nativeBannerAd = new NativeBannerAd(appContext, getNativeBannerPlacementId());
		nativeBannerAd.setAdListener(new NativeAdListener() {
			@Override
			public void onMediaDownloaded(Ad ad) {}
			@Override
			public void onLoggingImpression(Ad ad) {}
			@Override
			public void onAdClicked(Ad ad) {
				settings.recordAdClick();
			}

			@Override
			public void onAdLoaded(Ad ad) {
				// Nothing is rendered once the activity is no longer active, or when this callback
				// belongs to an ad that has since been destroyed or replaced.
				if (!isActive) return;
				if (nativeBannerAd == null || nativeBannerAd != ad) {
					return;
				}
				if (settings.shouldShowAd()) {
					container.setVisibility(View.VISIBLE);
					renderNativeAd(container, nativeBannerAd);
				} else {
					container.setVisibility(View.GONE);
				}
			}

			@Override
			public void onError(Ad ad, AdError error) {
				// The failed native ad is released and the container hidden before MoPub is tried
				// in the same container.
				if (nativeBannerAd != null) {
					nativeBannerAd.destroy();
					nativeBannerAd = null;
				}
				container.setVisibility(View.GONE);
				if (isActive)loadMoPubBanner(getMoPubAdUnitId(), container);
			}
		});

		nativeBannerAd.loadAd();
	}


	private void loadInMobiBanner(final ViewGroup container) {
		// Clears whatever the previous network left in the container before the InMobi view is
		// added.
		container.removeAllViews();
		// The long from getInMobiPlacementId() is passed as the InMobi placement id.
		inMobiBanner = new InMobiBanner(this, getInMobiPlacementId());
		inMobiBanner.setListener(new BannerAdEventListener() {
			@Override
			public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
				super.onAdLoadSucceeded(inMobiBanner);
				Log.d("InMobi","onAdLoadSucceeded");
				if (settings.shouldShowAd()) {
					container.setVisibility(View.VISIBLE);
				} else {
					container.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
				super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
				// A failed InMobi load ends the chain: no further network is tried, and the
				// container keeps the GONE visibility set by the MoPub failure.
				Log.d("InMobi", "Banner ad failed to load with error: " + inMobiAdRequestStatus.getMessage());
			}

			@Override
			public void onAdDisplayed(InMobiBanner inMobiBanner) {
				super.onAdDisplayed(inMobiBanner);
				Log.d("InMobi","onAdDisplayed");
			}

			@Override
			public void onAdDismissed(InMobiBanner inMobiBanner) {
				super.onAdDismissed(inMobiBanner);
				Log.d("InMobi","onAdDismissed");
			}

			@Override
			public void onAdClicked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
				super.onAdClicked(inMobiBanner, map);
				Log.d("InMobi","onAdClicked");
				settings.recordAdClick();
			}

			@Override
			public void onUserLeftApplication(InMobiBanner inMobiBanner) {
				super.onUserLeftApplication(inMobiBanner);
				Log.d("InMobi","onUserLeftApplication");
			}

			@Override
			public void onRewardsUnlocked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
				super.onRewardsUnlocked(inMobiBanner, map);
				Log.d("InMobi","onRewardsUnlocked");
			}
		});

		applyInMobiLayout();
		container.addView(inMobiBanner);
		inMobiBanner.load();
	}

	private void applyInMobiLayout() {
		// Converts 320 by 50 dp to pixels. At density 2.75 this gives 880 by 138, since 50 × 2.75
		// = 137.5 rounds up.
		int width = dpToPx(320);
		int height = dpToPx(50);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		// These rules only take effect when the container is a RelativeLayout.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		inMobiBanner.setLayoutParams(layoutParams);
	}

	public void loadBanner(ViewGroup container) {
		this.bannerContainer = container;
		loadNativeBanner(container);//this will load MoPub, InMobi ads if network error occur
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each network object is destroyed and cleared on its own, so any mix of loaded and
		// never-loaded ads is released.
		if (inMobiBanner != null) {
			inMobiBanner.destroy();
			inMobiBanner = null;
		}
		if (moPubBanner != null) {
			moPubBanner.destroy();
			moPubBanner = null;
		}
		if (facebookBanner != null) {
			facebookBanner.destroy();
			facebookBanner = null;
		}
		if (nativeBannerAd != null) {
			nativeBannerAd.destroy();
			nativeBannerAd = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		hideAdView(bannerContainer);
	}

	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Math.round on the float product gives the nearest whole pixel, so 50 dp at density 1.5
		// becomes 75.
		return Math.round(dp * displayMetrics.density);
	}


	private void loadMoPubBanner(String id, final ViewGroup container) {
		// The MoPub view is added to the emptied container before its unit id and 50-dp height are
		// set and loading starts.
		container.removeAllViews();
		moPubBanner = new MoPubView(this);
		container.addView(moPubBanner);
		moPubBanner.setAdUnitId(id);
		moPubBanner.setAdSize(MoPubView.MoPubAdSize.HEIGHT_50);

		moPubBanner.setBannerAdListener(new MoPubView.BannerAdListener() {
			@Override
			public void onBannerLoaded(MoPubView banner) {
				AppLog.error("MoPub","onBannerLoaded ");
				if (settings.shouldShowAd()) {
					container.setVisibility(View.VISIBLE);
				} else {
					container.setVisibility(View.GONE);
				}
			}

			@Override
			public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
				AppLog.error("MoPub","onBannerFailed "+errorCode.toString());
				// Clears the outer field so the activity stops holding the failed view before
				// falling back to InMobi.
				if (BaseBannerAdActivity.this.moPubBanner != null) {
					BaseBannerAdActivity.this.moPubBanner.destroy();
					BaseBannerAdActivity.this.moPubBanner = null;
				}
				container.setVisibility(View.GONE);
				if (isActive)loadInMobiBanner(container);
			}

			@Override
			public void onBannerClicked(MoPubView banner) {
				settings.recordAdClick();
			}

			@Override
			public void onBannerExpanded(MoPubView banner) {

			}

			@Override
			public void onBannerCollapsed(MoPubView banner) {

			}
		});

		moPubBanner.loadAd();
	}

	private void renderNativeAd(ViewGroup bannerContainer, NativeBannerAd nativeBannerAd) {
		// Unregistering first drops any earlier view registration for this ad, because the layout
		// below is rebuilt from scratch in an emptied container.
		nativeBannerAd.unregisterView();
		NativeAdLayout adView = new NativeAdLayout(this);
		adView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		bannerContainer.removeAllViews();
		bannerContainer.addView(adView);
		adView.setVisibility(RelativeLayout.VISIBLE);
		LinearLayout nativeAdView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.native_banner_ad_unit, adView, false);
		adView.addView(nativeAdView);
		RelativeLayout adChoicesContainer = nativeAdView.findViewById(R.id.ad_choices_container);
		AdOptionsView adOptionsView = new AdOptionsView(this, nativeBannerAd, adView);
		adChoicesContainer.removeAllViews();
		adChoicesContainer.addView(adOptionsView, 0);

		// Set the Text.
		TextView nativeAdTitle = nativeAdView.findViewById(R.id.native_ad_title);
		TextView nativeAdSocialContext = nativeAdView.findViewById(R.id.native_ad_social_context);
		TextView sponsoredLabel = nativeAdView.findViewById(R.id.native_ad_sponsored_label);
		AdIconView nativeAdIconView = nativeAdView.findViewById(R.id.native_icon_view);
		Button nativeAdCallToAction = nativeAdView.findViewById(R.id.native_ad_call_to_action);
		nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
		// INVISIBLE rather than GONE keeps the button's space in the row when the ad has no call
		// to action.
		nativeAdCallToAction.setVisibility(nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
		nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
		nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
		sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());
		// Only the call-to-action button is registered as clickable; the inflated row and the icon
		// view are passed as the ad's view and icon.
		List<View> clickableViews = new ArrayList<>();
		clickableViews.add(nativeAdCallToAction);
		nativeBannerAd.registerViewForInteraction(nativeAdView, nativeAdIconView, clickableViews);
	}
}
