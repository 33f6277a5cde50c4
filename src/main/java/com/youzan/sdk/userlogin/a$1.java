package com.youzan.sdk.userlogin;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.youzan.sdk.YouzanLog;
import com.youzan.sdk.YouzanUser;
import com.youzan.sdk.http.engine.OnQuery;
import com.youzan.sdk.http.engine.OnRegister;
import com.youzan.sdk.http.engine.QueryError;

public final class a$1 implements OnQuery {

    private OnRegister a_4;

    private Context b;

    private YouzanUser c_3;

    public a$1(final OnRegister callback,
                                         final Context context, final YouzanUser user) {
        this.a_4 = callback;
        this.b = context;
        this.c_3 = user;
    }

    @Override
    public final void onSuccess(final Object response) {
        a(((String) response));
    }

    @Override
    public final void onFailed(final QueryError err) {
        YouzanLog.e(err.getMsg());
        if (null != a_4) {
            a_4.onFailed(err);
        }
    }

    // 同步登录 cookie 后保存当前用户并回调
    private void a(final String info) {
        Context context = this.b;
        String cookieInfo = info;
        if (!TextUtils.isEmpty(cookieInfo)) {
            try {
                CookieSyncManager.createInstance(context);
                CookieManager instance = CookieManager.getInstance();
                instance.setAcceptCookie(true);
                instance.setCookie("http://koudaitong" + ".com",
                        cookieInfo);
                CookieSyncManager.getInstance().sync();
                YouzanLog.e("cookie sync info success");
            } catch (Throwable t) {
            }
        } else {
            YouzanLog.e("cookie stream is null");
        }

        c.a.a().a_4 = c_3;
        if (null != a_4) {
            a_4.onSuccess();
        }
    }


}
