// Stands in for com.youzan.sdk.web.event.UserInfoEvent of the Youzan H5 SDK (not served on Maven
// Central): the bridge event asking the app for its user.
package com.youzan.sdk.web.event;

import com.youzan.sdk.web.bridge.IBridgeEnv;

public abstract class UserInfoEvent {
    public abstract void call(IBridgeEnv env);
}
