// Stands in for com.umeng.update.UmengUpdateAgent of the Umeng update SDK (not served on Maven
// Central): a plain update service that offers no newer version, so every check answers
// "no update" (status 1).
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;

public class UmengUpdateAgent {
    public static final int STATUS_UPDATE = 0;
    public static final int STATUS_NO_UPDATE = 1;

    private static boolean updateAutoPopup = true;
    private static UmengUpdateListener updateListener;

    public static void setUpdateAutoPopup(boolean autoPopup) {
        updateAutoPopup = autoPopup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    /** Checks for a newer version and tells the listener; pops the dialog up when asked to. */
    public static void update(Context context) {
        String current = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            current = info.versionName;
        } catch (Exception e) {
            // no version known: the answer stays "no update"
        }
        UpdateResponse response = new UpdateResponse(false, current, "");
        int status = response.hasUpdate ? STATUS_UPDATE : STATUS_NO_UPDATE;
        if (updateListener != null) {
            updateListener.onUpdateReturned(status, response);
        }
        if (updateAutoPopup && status == STATUS_UPDATE) {
            showUpdateDialog(context, response);
        }
    }

    /** Offers the version of the response; nothing when it offers none. */
    public static void showUpdateDialog(Context context, UpdateResponse response) {
        if (response == null || !response.hasUpdate) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("发现新版本 v" + response.version)
                .setMessage(response.updateLog)
                .setPositiveButton("确定", null)
                .show();
    }
}
