// Stands in for com.youzan.sdk.web.plugin.YouzanWebClient of the Youzan H5 SDK (not served on
// Maven Central): the shop's WebViewClient, which knows the screen it serves.
package com.youzan.sdk.web.plugin;

import android.app.Activity;
import android.webkit.WebViewClient;

public class YouzanWebClient extends WebViewClient {
    private Activity activity;

    /** Set by YouzanBridge.create. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
