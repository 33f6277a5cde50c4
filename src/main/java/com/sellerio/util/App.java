/*
 * Sends the user back to the login screen when a token check fails, finishing the main activity
 * and the calling activity. invalid_flag stays true after the first call, so later failures do
 * nothing until other code resets it.
 */
package com.sellerio.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.sellerio.activity.LoginActivity;

import java.util.Map;

public class App extends Application {

    public static boolean invalid_flag = false;// token验证失败的flag
    public static boolean setUserFlag = true;
    public static Map<String,Long> map;

    public static void tokenFailed(Context mContext) {
        if (!invalid_flag) {
            invalid_flag = true;
            ActivityManage.getInstance().finishMainActivity();
            Intent intent = new Intent(mContext, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mContext.startActivity(intent);
            ((Activity) mContext).finish();
        }
    }
}
