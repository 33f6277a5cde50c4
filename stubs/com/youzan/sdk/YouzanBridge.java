// Stands in for com.youzan.sdk.YouzanBridge of the Youzan H5 SDK (not served on Maven Central):
// joins a screen's WebView to the shop: its web client and the page history.
package com.youzan.sdk;

import android.app.Activity;
import android.webkit.WebView;

import com.youzan.sdk.web.plugin.YouzanWebClient;

public class YouzanBridge {
    private final Activity activity;
    private final WebView webView;
    private YouzanWebClient webClient;

    private YouzanBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public static YouzanBridge build(Activity activity, WebView webView) {
        YouzanSDK.appContext = activity.getApplicationContext();
        return new YouzanBridge(activity, webView);
    }

    public YouzanBridge setWebClient(YouzanWebClient client) {
        this.webClient = client;
        return this;
    }

    /** Puts the client (a plain one when none was set) on the WebView, with JavaScript on. */
    public YouzanBridge create() {
        if (webClient == null) {
            webClient = new YouzanWebClient();
        }
        webClient.setActivity(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webClient);
        return this;
    }

    /** Goes back one page; false when the WebView has no earlier page. */
    public boolean pageGoBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
