/*
 * Bridge event for app payment that extends the SDK's WeChat app-pay event and overrides call with
 * the bridge environment and pay model.
 */
package com.youzan.event;

import com.youzan.sdk.model.trade.WxPayModel;
import com.youzan.sdk.web.bridge.IBridgeEnv;
import com.youzan.sdk.web.event.WXAppPayEvent;

/**
 * 使用app支付的Bridge Event示例
 */
public final class AppPayEvent extends WXAppPayEvent {
    @Override
    public void call(IBridgeEnv env, WxPayModel item) {
    }
}
