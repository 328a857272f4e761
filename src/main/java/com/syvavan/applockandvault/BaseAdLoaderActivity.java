/*
 * Each call to attachAdContainer stores the container, resets adStatus to 0 and builds a fresh
 * AdLoader for it; the loader is destroyed with the activity. Both listener callbacks do nothing
 * here. On every resume, when preferences say ads should not be shown, an attached container is
 * emptied and hidden; nothing here makes it visible again when ads are allowed.
 */
package com.syvavan.applockandvault;

import android.view.View;
import android.view.ViewGroup;

import com.syvavan.applockandvault.ads.AdLoader;

/**
 * Activity that hands banner loading to AdLoader, using the value from getBannerPlacementId(),
 * and receives the loader's callbacks.
 */
public abstract class BaseAdLoaderActivity extends BaseActivity implements AdLoader.AdLoaderListener {
	private AdLoader adLoader;
	private ViewGroup adContainer;
	private int adStatus = 0;


	private void loadBanner() {
		adStatus = 0;
		adLoader = new AdLoader(this, adContainer, this,getBannerPlacementId());
		adLoader.load();
	}

	public void attachAdContainer(ViewGroup container) {
		adContainer = container;
		loadBanner();
	}

	@Override
	public void onAdImpression() {
	}

	@Override
	public void onAdFailedToLoad() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adLoader != null) {
			adLoader.destroy();
			adLoader = null;
		}
	}

	public abstract String getBannerPlacementId();
	@Override
	protected void onResume() {
		super.onResume();

		if(!AppPreferences.getInstance(appContext).shouldShowAd()){

			if (adContainer != null) {
				adContainer.removeAllViews();
				adContainer.setVisibility(View.GONE);
			}


		}
	}


}
