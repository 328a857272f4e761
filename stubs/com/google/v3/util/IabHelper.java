// Stand-in for com.google.v3.util.IabHelper, the app's helper around the Google Play in-app billing
// service (IInAppBillingService), which is not served. There is no billing service here, so it answers
// unpaid: setup succeeds, the inventory is empty and a purchase is not completed (an error result).
// Only a test's own call to recordPurchaseForTest(sku) puts a purchase into what the inventory reports;
// a purchase request for such a sku answers "already owned" (response 7), as the billing service does.
package com.google.v3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
	private static final List<Purchase> recordedPurchases = new ArrayList<Purchase>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDisposed = false;

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** For tests only: the billing service will report this in-app sku as owned. */
	public static void recordPurchaseForTest(String sku) {
		recordedPurchases.add(new Purchase("inapp", sku, ""));
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void dispose() {
		mDisposed = true;
	}

	/** No purchase activity is ever started, so no result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void checkBillingSupported(final OnIabSetupFinishedListener listener) {
		answer(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful.")));
	}

	public void getPurchasedInfo(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		for (Purchase p : recordedPurchases) {
			inventory.addPurchase(p);
		}
		answer(() -> listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory));
	}

	public boolean purchaseRequest(Activity act, String sku, String itemType, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		boolean owned = false;
		for (Purchase p : recordedPurchases) {
			owned |= p.getSku().equals(sku);
		}
		final IabResult result = owned ? new IabResult(7, "Item Already Owned")
				: new IabResult(6, "No billing service: the purchase was not completed.");
		answer(() -> listener.onIabPurchaseFinished(result, null));
		return true;
	}

	private void answer(final Runnable callback) {
		mHandler.post(() -> {
			if (!mDisposed) callback.run();
		});
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
}
