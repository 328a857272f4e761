/*
 * Base class for receivers of billing status messages. The final handleMessage passes msg.what as
 * the first argument, so subclasses switch on the distinct STATUS_ constants, with cancel at 0 and
 * success at 100.
 */
package com.google.v3;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class PaymentHandler extends Handler {
    public static final int STATUS_CANCELED = 0;
    public static final int STATUS_ERROR = -300;
    public static final int STATUS_FAILED = -200;
    public static final int STATUS_MISS_PARAMETERS = -99;
    public static final int STATUS_SUCCESS = 100;
    public static final int STATUS_UN_SUPPORT_TYPE = -404;

    public PaymentHandler() {}

    public PaymentHandler(Looper looper) {
        super(looper);
    }

    @Override
    public final void handleMessage(Message msg) {
        handleMessage(msg.what, msg);
    }

    protected abstract void handleMessage(int i, Message message);
}
