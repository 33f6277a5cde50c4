// Stand-in for com.anthonycr.grant.PermissionsResultAction (anthonycr "Grant" permission library,
// not served on Maven Central): the callback of one permission request.
package com.anthonycr.grant;

/**
 * Told once: onGranted() when every asked permission is granted, or onDenied(permission) for the
 * first asked permission that is refused.
 */
public abstract class PermissionsResultAction {

    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
