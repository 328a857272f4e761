/*
 * Adds ad display to BaseActivity. When preferences allow ads, an AdDialog or FullscreenAd gets
 * the shared InterstitialLoader's current ad, and the loader is told to consume it.
 */
package com.syvavan.applockandvault;

import android.os.Bundle;

import com.syvavan.applockandvault.ads.AdDialog;
import com.syvavan.applockandvault.ads.FullscreenAd;
import com.syvavan.applockandvault.ads.InterstitialLoader;

public class BaseAdActivity extends BaseActivity {

	private InterstitialLoader adLoader;

	public BaseAdActivity() {
	}

	public void showAd(String message, String positionName, AdDialog.AdLoadListener adLoadListener) {
		showAdWithCloseListener(message,positionName,adLoadListener,null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adLoader = InterstitialLoader.getInstance(appContext);
	}

	/**
	 * The dialog is always shown; it gets an ad only when ads are allowed and the loader holds
	 * one.
	 */
	public void showAdWithCloseListener(String message, String positionName, AdDialog.AdLoadListener adLoadListener, AdDialog.AdCloseListener adCloseListener) {
		AdDialog adDialog = new AdDialog(this,message,positionName,adLoadListener,adCloseListener);
		if (AppPreferences.getInstance(appContext).shouldShowAd()) {
			if (adLoader.getAd() != null) {
				adDialog.setAd(adLoader.getAd());
				adLoader.consume();
			}
		}
		adDialog.show();
	}

	/**
	 * Shows nothing when ads are disallowed, allowShow is false, or no ad is loaded.
	 */
	public void showFullscreenAd(boolean allowShow) {
		if (AppPreferences.getInstance(appContext).shouldShowAd()) {
			FullscreenAd fullscreenAd = new FullscreenAd(this);
			if (allowShow) {
				if (adLoader.getAd() != null) {
					fullscreenAd.setAd(adLoader.getAd());
					adLoader.consume();
					fullscreenAd.show();
				}
			}
		}
	}
}
