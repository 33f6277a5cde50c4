// Stand-in for com.anthonycr.grant.PermissionsManager (anthonycr "Grant" permission library,
// not served on Maven Central): asks for runtime permissions through ActivityCompat and tells the
// waiting PermissionsResultActions when the activity forwards the answer.
package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PermissionsManager {
    private static final int REQUEST_CODE = 1;
    private static PermissionsManager sInstance;

    /** Actions still waiting for an answer, each with the permissions it still waits for. */
    private final List<Pending> mPending = new ArrayList<>();

    private static class Pending {
        final PermissionsResultAction action;
        final Set<String> waiting;

        Pending(PermissionsResultAction action, Set<String> waiting) {
            this.action = action;
            this.waiting = waiting;
        }
    }

    public static synchronized PermissionsManager getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionsManager();
        }
        return sInstance;
    }

    /**
     * Calls action.onGranted() at once when every permission is already granted; otherwise asks
     * for the missing ones, and the answer arrives through notifyPermissionsChange.
     */
    public synchronized void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions,
                                                                     PermissionsResultAction action) {
        Set<String> missing = new HashSet<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (action != null) {
                action.onGranted();
            }
            return;
        }
        if (action != null) {
            mPending.add(new Pending(action, missing));
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    /** The activity's onRequestPermissionsResult hands the answer on here. */
    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        int size = Math.min(permissions.length, results.length);
        Iterator<Pending> it = mPending.iterator();
        List<Runnable> calls = new ArrayList<>();
        while (it.hasNext()) {
            final Pending pending = it.next();
            String denied = null;
            for (int i = 0; i < size; i++) {
                if (!pending.waiting.contains(permissions[i])) {
                    continue;
                }
                if (results[i] == PackageManager.PERMISSION_GRANTED) {
                    pending.waiting.remove(permissions[i]);
                } else {
                    denied = permissions[i];
                    break;
                }
            }
            if (denied != null) {
                it.remove();
                final String permission = denied;
                calls.add(new Runnable() {
                    @Override
                    public void run() {
                        pending.action.onDenied(permission);
                    }
                });
            } else if (pending.waiting.isEmpty()) {
                it.remove();
                calls.add(new Runnable() {
                    @Override
                    public void run() {
                        pending.action.onGranted();
                    }
                });
            }
        }
        for (Runnable call : calls) {
            call.run();
        }
    }
}
