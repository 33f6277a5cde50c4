/*
 * Bridge event for syncing user info that extends the SDK's user-info event and overrides call.
 */
package com.youzan.event;

import com.youzan.sdk.web.bridge.IBridgeEnv;
import com.youzan.sdk.web.event.UserInfoEvent;

/**
 * 同步用户信息的 Event 示例
 */
public final class UserEvent extends UserInfoEvent {
    @Override
    public void call(IBridgeEnv env) {
    }
}
