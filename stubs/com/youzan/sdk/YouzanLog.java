// Stands in for com.youzan.sdk.YouzanLog of the Youzan H5 SDK (not served on Maven Central).
package com.youzan.sdk;

import android.util.Log;

public class YouzanLog {
    private static final String TAG = "YouzanSDK";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
