// Stands in for com.umeng.update.UmengUpdateListener of the Umeng update SDK (not served on Maven
// Central).
package com.umeng.update;

public interface UmengUpdateListener {
    /**
     * @param updateStatus 0 an update, 1 no update, 2 no wifi, 3 time out
     */
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
