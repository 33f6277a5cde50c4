// Stands in for com.youzan.sdk.userlogin.b of the Youzan H5 SDK (not served on Maven Central; an
// obfuscated request builder that com.youzan.sdk.userlogin.a uses). No network call: post answers
// locally, as the shop's sign-in would, with the session cookie of the named user.
package com.youzan.sdk.userlogin;

import android.text.TextUtils;

import com.youzan.sdk.http.engine.OnQuery;
import com.youzan.sdk.http.engine.QueryError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public final class b {
    /** The one request this stand-in knows: the shop's buyer sign-in. */
    private static final String SIGN_IN_PATH = "/v2/buyer/kdtunion/index.json";

    private String url;
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public b url(String url) {
        this.url = url;
        return this;
    }

    public b put(String key, String value) {
        params.put(key, value == null ? "" : value);
        return this;
    }

    public b put(String key, int value) {
        params.put(key, String.valueOf(value));
        return this;
    }

    /** Answers the request at once: a cookie text for a known user, an error otherwise. */
    public void post(OnQuery callback) {
        if (url == null || !url.contains(SIGN_IN_PATH)) {
            callback.onFailed(new QueryError("请求地址无效"));
            return;
        }
        String userId = params.get("user_id");
        if (TextUtils.isEmpty(userId)) {
            callback.onFailed(new QueryError("用户未登录"));
            return;
        }
        try {
            callback.onSuccess("kdt_union_user=" + URLEncoder.encode(userId, "UTF-8")
                    + "; path=/");
        } catch (UnsupportedEncodingException e) {
            callback.onFailed(new QueryError(e.getMessage()));
        }
    }
}
