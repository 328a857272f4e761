// Stand-in for com.inmobi.sdk.InMobiSdk of the InMobi SDK (not served).
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public class InMobiSdk {

    public static void init(Context context, String accountId, JSONObject consentObject) {
    }
}
