// Stands in for com.youzan.sdk.a.c of the Youzan H5 SDK (not served on Maven Central; an obfuscated
// cookie helper that com.youzan.sdk.userlogin.a's logout calls): drops the shop's cookies.
package com.youzan.sdk.a;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public final class c {
    /** Removes the WebView's cookies, the shop's sign-in among them. */
    public static void a(Context context) {
        try {
            CookieSyncManager.createInstance(context);
            CookieManager.getInstance().removeAllCookie();
        } catch (Throwable t) {
        }
    }

    /** Writes the cookie change through. */
    public static void a() {
        try {
            CookieSyncManager.getInstance().sync();
        } catch (Throwable t) {
        }
    }
}
