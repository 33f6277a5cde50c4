/*
 * Lazily created singleton that holds one reference each to the main activity and the pay-order
 * activity. Other code can fetch or finish those screens from anywhere.
 */
package com.sellerio.util;

import android.app.Activity;
import android.app.Application;

public class ActivityManage extends Application{

    private static ActivityManage instance;
    private Activity mainActivity;
    private Activity payOrderActivity;

    private ActivityManage(){}

    /**
     * Synchronized so that two threads making the first call cannot create two instances.
     */
    public static synchronized ActivityManage getInstance(){
        if(null == instance){
            instance = new ActivityManage();
        }
        return instance;
    }

    /**
     * Replaces any earlier reference. The stored activity stays reachable through the static
     * singleton until it is replaced.
     */
    public void addMainActivity(Activity activity){
        this.mainActivity = activity;
    }

    public Activity getMainActivity(){
        return mainActivity;
    }

    public void finishMainActivity(){
        // Does nothing if no main activity has been registered yet.
        if (mainActivity != null) mainActivity.finish();
    }

    public void addPayOrderActivity(Activity activity){
        this.payOrderActivity = activity;
    }

    public Activity getPayOrderActivity(){
        return payOrderActivity;
    }

    public void finishPayOrderActivity(){
        // Requires addPayOrderActivity to have been called first.
        payOrderActivity.finish();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

}
