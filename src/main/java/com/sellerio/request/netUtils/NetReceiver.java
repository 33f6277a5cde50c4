/*
 * Shows a long toast whenever a connectivity-change broadcast finds the network down. A toast for
 * a restored connection appears only after this receiver instance has seen at least one
 * disconnect.
 */
package com.sellerio.request.netUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

public class NetReceiver extends BroadcastReceiver {
    /**
     * Starts true and is cleared by the first disconnect, so connected broadcasts before any drop
     * stay silent.
     */
    private boolean first_flag = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            boolean connected = NetUtil.isNetworkConnected(context);
            if (connected && !first_flag) {
                Toast.makeText(context, "已经连接网络", Toast.LENGTH_LONG).show();
            } else if (!connected) {
                Toast.makeText(context, "已经断开网络", Toast.LENGTH_LONG).show();
                first_flag = false;
            }
        }
    }
}
