/*
 * Drives billing flows through one shared static IabHelper, which setUp creates lazily and
 * unBindService disposes of when a flow ends. isSupportV3Billing stores support flags in
 * AppPreferences and, on success, runs an inventory query whose listener records ownership through
 * setIm, releases the helper and posts MainUiEnabledEvent. requestPurchase registers the caller's
 * Handler and starts a purchase, whose activity result reaches the helper through
 * handleActivityResult.
 */
package com.google.v3.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.v3.InAppPurchaseV3Observer;
import com.syvavan.applockandvault.AppPreferences;
import com.syvavan.applockandvault.MainActivity;
import com.syvavan.applockandvault.util.AppLog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class InAppBillingUtil {
	public static final String TAG = "InAppBillingUtil";
	public static final int RC_REQUEST = 10001; // request code for the purchase flow
	/**
	 * Null until setUp and again after unBindService; listeners test it to see whether the flow
	 * was torn down in the meantime.
	 */
	private static IabHelper mHelper;
	/**
	 * Set by each requestPurchase and cleared by unBindService, so only the latest handler hears
	 * results.
	 */
	private static InAppPurchaseV3Observer mInAppPurchaseV3Observer;

	public static boolean getIsSupportSubs(Context context) {
		return AppPreferences.getInstance(context).isSupportSubsPayment();
	}

	/**
	 * Returns false when no helper exists; otherwise returns whether the helper handled this
	 * activity result.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null) return false;

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			return false;
		} else {
			return true;
		}
	}

	public static void isSupportV3Billing(final Context context) {
		if (mHelper == null) setUp(context);

		// The specified listener will be called once the check completes.
		mHelper.checkBillingSupported(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				AppLog.logLong("InAppBillingUtilSetup finished.");
				// Response 9 only clears the subscription flag; whether setup counts as successful
				// still depends on isSuccess.
				if (result.mResponse == 9) {
					AppPreferences.getInstance(context).setSupportSubsPayment(false);
				}

				boolean isSetupSuccesful = result.isSuccess();

				AppPreferences.getInstance(context).setSupportInAppPaymentV3(isSetupSuccesful);

				// On success the helper is kept for the inventory query, whose listener disposes
				// of it; on failure it is released here.
				if (isSetupSuccesful && mHelper != null) {
					// IAB is fully set up. Now, let's get an inventory of stuff we have.
					InAppBillingUtil.queryInventoryAsync(context, null);
					AppLog.logLong("InAppBillingUtilSetup successful.");
				} else {
					AppLog.logLong("InAppBillingUtilSetup failed. The problem is:" + result);
					unBindService();
				}
			}
		});
	}

	/**
	 * Drops the result when no observer is registered, as before any requestPurchase or after
	 * unBindService.
	 */
	private static void purchaseResponse(IabResult mIabResult) {
		if (mInAppPurchaseV3Observer != null) {
			mInAppPurchaseV3Observer.postPurchaseStateChange(mIabResult);
		}
	}

	public static void queryInventoryAsync(Context context, String sku) {
		if (mHelper == null) setUp(context);
		mHelper.getPurchasedInfo(false, null, new QueryInventoryFinishedListener(context, sku));
	}

	private static void registerObserver(Handler handler) {
		mInAppPurchaseV3Observer = new InAppPurchaseV3Observer(handler);
	}

	/**
	 * Returns the helper's purchaseRequest result. The payload goes both to the helper and to the
	 * listener, which compares it with the purchase's developer payload.
	 */
	public static boolean requestPurchase(Activity activity, String sku, String payload, Handler handler) {
		registerObserver(handler);

		if (mHelper == null) setUp(activity.getApplicationContext());
		return mHelper.purchaseRequest(activity, sku, "inapp", RC_REQUEST,
				new PurchaseFinishedListener(activity.getApplicationContext(), sku, payload), payload);
	}

	/**
	 * Builds a new helper on each call; callers invoke it only while mHelper is null, so an
	 * existing helper is never replaced.
	 */
	private static void setUp(Context context) {
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(context, base64EncodedPublicKey);

		// disable debug logging
		mHelper.enableDebugLogging(false);
	}

	private static void unBindService() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}

		if (mInAppPurchaseV3Observer != null) {
			mInAppPurchaseV3Observer = null;
		}
	}

	/**
	 * A null purchase passes; otherwise the stored developer payload must equal the requested one
	 * exactly, e.g. "a1" against "a1" passes and "a1" against "A1" fails.
	 */
	private static boolean verifyDeveloperPayload(Purchase purchase, String payload) {
		if (purchase != null) {
			String developerPayload = purchase.getDeveloperPayload();
			if (developerPayload.equals(payload))
				return true;
			else
				return false;
		} else
			return true;
	}

	static class QueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
		String sku = "";
		Context context;

		public QueryInventoryFinishedListener(Context context, String sku) {
			this.context = context;
			this.sku = sku;
		}

		/**
		 * Called to notify that an in-app purchase-v3 inventory query operation completed.
		 *
		 * @param result    The result of the operation.
		 * @param inventory The inventory.
		 */
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Disposed of in the meantime, or a failure?
			if (mHelper == null || result.isFailure()) {
				// On failure the ownership flag in AppPreferences stays as it was.
				AppLog.logLong("InAppBillingUtilFailed to query inventory: " + result);
			} else {
				Log.d(TAG, "Query inventory was successful.");

				// With an sku, a matching "inapp" purchase sets the flag true, no purchase sets it
				// false, and a purchase of another type leaves it unchanged.
				if (sku != null && !TextUtils.isEmpty(sku) && !sku.equals("")) {
					Purchase p1 = inventory.getPurchase(sku);
					if (p1 != null) {
						if (p1.mItemType.equals("inapp")) {
							Log.d(TAG, "We have gas. Consuming it.");

							AppPreferences.getInstance(context).setIm(true);
						}
					} else {
						AppPreferences.getInstance(context).setIm(false);
					}
				} else {
					List<Purchase> gasPurchases = inventory.getAllPurchases();
					AppLog.logLong("InAppBillingUtilQuery inventory gasPurchases size = " + gasPurchases.size());
					// Without an sku, any "inapp" purchase sets the flag true, an empty list sets
					// it false, and a list holding only other types leaves it unchanged.
					if (gasPurchases != null && gasPurchases.size() > 0) {
						for (Purchase p : gasPurchases) {
							if (p.mItemType.equals("inapp")) {
								Log.d(TAG, "We have gas. Consuming it.");

								AppPreferences.getInstance(context).setIm(true);
							}
						}
					} else {
						AppPreferences.getInstance(context).setIm(false);
					}
				}
			}
			// Runs whatever the query outcome, so the helper is released and the main UI is
			// enabled even after a failed query.
			unBindService();
			EventBus.getDefault().post(new MainActivity.MainUiEnabledEvent());
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	}


	static class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
		private Context mContext;

		public ConsumeFinishedListener(Context context) {
			this.mContext = context;
		}

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			AppLog.logLong("InAppBillingUtilConsumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			// Reached only while the helper exists; both outcomes end by releasing it.
			if (result.isSuccess()) {
				AppLog.logLong("InAppBillingUtilConsumption successful. Provisioning.");
			} else {
				AppLog.logLong("InAppBillingUtilError while consuming: " + result);
			}

			unBindService();

			AppLog.logLong("InAppBillingUtilEnd consumption flow.");
		}
	}

	static class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
		String sku;
		String payload;
		Context context;

		public PurchaseFinishedListener(Context context, String sku, String payload) {
			this.sku = sku;
			this.payload = payload;
			this.context = context;
		}

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			AppLog.logLong("InAppBillingUtilPurchase finished: " + result + ", purchase: " + purchase);

			// A disposed helper or a payload mismatch skips the flag update, but the result is
			// still reported and the helper released below.
			if (mHelper != null && verifyDeveloperPayload(purchase, payload)) {
				if (result.isSuccess()) {
					Log.d(TAG, "Purchase successful.");

					// The flag is set only when the bought sku is the requested one and its type
					// is "inapp".
					if (purchase.getSku().equals(sku) && purchase.mItemType.equals("inapp")) {
						AppPreferences.getInstance(context).setIm(true);
					}
				} else if (result.mResponse == 7) {
					// item already owned; ownership is taken from the verified inventory,
					// whose listener releases the helper when it completes
					Log.d(TAG, "Purchase has already owned.");
					// Reporting here and returning skips the report and release below, so the
					// observer is told once and the helper survives for the query.
					purchaseResponse(result);
					queryInventoryAsync(context, sku);
					return;
				} else {
					Log.d(TAG, "Purchase failed.");
					// transaction failed
				}
			} else {
				AppLog.logLong("InAppBillingUtilPurchase error: " + result + ", purchase: " + purchase);
			}

			// Must come before unBindService, which clears the observer this call relies on.
			purchaseResponse(result);

			unBindService();
		}
	}
}
