// Stands in for com.youzan.sdk.web.event.WXAppPayEvent of the Youzan H5 SDK (not served on Maven
// Central): the bridge event of a WeChat app payment asked for by the shop page.
package com.youzan.sdk.web.event;

import com.youzan.sdk.model.trade.WxPayModel;
import com.youzan.sdk.web.bridge.IBridgeEnv;

public abstract class WXAppPayEvent {
    public abstract void call(IBridgeEnv env, WxPayModel item);
}
