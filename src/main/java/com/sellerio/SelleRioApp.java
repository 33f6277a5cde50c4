/*
 * Sets up the process-wide tools when the application starts: LeakCanary's watcher, the default
 * Universal Image Loader configuration, and the request queue behind VolleyUtil. getRefWatcher
 * casts the application context to this class, so it works only when this class is the running
 * application.
 */
package com.sellerio;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

/**
 * The application: installs LeakCanary, Universal Image Loader and the request queue.
 */
public class SelleRioApp extends App {

    private RefWatcher refWatcher;

    public static RefWatcher getRefWatcher(Context context) {
        return ((SelleRioApp) context.getApplicationContext()).refWatcher;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        refWatcher = LeakCanary.install(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        VolleyUtil.init(this);
    }
}
