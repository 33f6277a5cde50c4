package com.sellerio.request;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.sellerio.R;

/**
 * The app server's address (the setting R.string.server_url) and the one request queue.
 */
public class VolleyUtil {

    public static String basicURL;
    public static String imgURL;
    /** The parcel tracking service; SelleRioRequest knows its answers by "www.aikuaidi.cn/rest/" in the URL. */
    public static String trackURL;

    private static RequestQueue requestQueue;

    public static void init(Context context) {
        setServer(context.getString(R.string.server_url));
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static void setServer(String url) {
        basicURL = url;
        imgURL = url + "/img/";
        trackURL = url + "/www.aikuaidi.cn/rest/";
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
