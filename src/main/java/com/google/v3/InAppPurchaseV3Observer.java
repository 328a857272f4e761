/*
 * Turns a billing result into a PaymentHandler status message. postPurchaseStateChange queues the
 * work on the handler's thread, where onPurchaseStateChange logs the response code and sends an
 * empty message whose what field is the mapped status.
 */
package com.google.v3;

import android.os.Handler;

import com.google.v3.util.IabResult;
import com.syvavan.applockandvault.util.AppLog;

public class InAppPurchaseV3Observer {
    /**
     * This handler receives both the posted runnable and the status message; when it is null,
     * postPurchaseStateChange does nothing.
     */
    private Handler mHandler;

    public InAppPurchaseV3Observer(Handler handler) {
        this.mHandler = handler;
    }

    private void onPurchaseStateChange(IabResult mIabResult) {
        AppLog.logLong(
                "InAppBillingService purchaseResponse， purchaseState=" + mIabResult.getResponse());
        // Maps the billing response code to a PaymentHandler status
        switch (mIabResult.getResponse()) {
            case 0:
                mHandler.sendEmptyMessage(PaymentHandler.STATUS_SUCCESS);
                break;
            case 1:
                mHandler.sendEmptyMessage(PaymentHandler.STATUS_CANCELED);
                break;
            case 3:
                mHandler.sendEmptyMessage(PaymentHandler.STATUS_FAILED);
                break;
            case 4:
                mHandler.sendEmptyMessage(PaymentHandler.STATUS_FAILED);
                break;
            case 5:
                mHandler.sendEmptyMessage(PaymentHandler.STATUS_ERROR);
                break;
            case 6:
                mHandler.sendEmptyMessage(PaymentHandler.STATUS_ERROR);
                break;

            // Any code not listed above lands here, e.g. response 2 sends STATUS_FAILED (-200).
            default:
                mHandler.sendEmptyMessage(PaymentHandler.STATUS_FAILED);
                break;
        }
    }

    public void postPurchaseStateChange(final IabResult mIabResult) {
        // The mapping runs later on the handler's looper, not on the caller's thread.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPurchaseStateChange(mIabResult);
                }
            });
        }
    }
}
