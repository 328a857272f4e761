package com.google.v3.util;

/**
 * One purchase as the billing service reports it. mItemType is "inapp" or "subs".
 */
public class Purchase {
	String mItemType;
	String mSku;
	String mDeveloperPayload;

	public Purchase(String itemType, String sku, String developerPayload) {
		mItemType = itemType;
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + mItemType + "): " + mSku;
	}
}
