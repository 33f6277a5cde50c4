// Stands in for com.youzan.sdk.YouzanSDK of the Youzan H5 SDK (not served on Maven Central): the
// shop's sign-in, handed on to the app's own com.youzan.sdk.userlogin.a, with no network call
// (see userlogin.b).
package com.youzan.sdk;

import android.content.Context;

import com.youzan.sdk.http.engine.OnRegister;

public class YouzanSDK {
    /**
     * The application context the sign-in syncs its cookie with. The real SDK keeps the one given
     * to its init, which the app never calls; here YouzanBridge.build hands it on (H5Activity
     * builds its bridge before it registers the user) and userLogout keeps its own.
     */
    static Context appContext;

    /** Signs the user in to the shop; the callback hears the outcome. */
    public static void asyncRegisterUser(YouzanUser user, OnRegister callback) {
        com.youzan.sdk.userlogin.a.a(appContext, user, callback);
    }

    /** Signs the user out: the shop's cookies and the signed-in user are dropped. */
    public static void userLogout(Context context) {
        appContext = context.getApplicationContext();
        com.youzan.sdk.userlogin.a.a(context);
    }
}
