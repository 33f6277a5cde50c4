// Stands in for com.umeng.update.UpdateResponse of the Umeng update SDK (not served on Maven
// Central): the update service's answer.
package com.umeng.update;

public class UpdateResponse {
    /** Whether a newer version is offered. */
    public boolean hasUpdate;
    /** The offered version name, and what it changes. */
    public String version;
    public String updateLog;

    public UpdateResponse(boolean hasUpdate, String version, String updateLog) {
        this.hasUpdate = hasUpdate;
        this.version = version;
        this.updateLog = updateLog;
    }
}
