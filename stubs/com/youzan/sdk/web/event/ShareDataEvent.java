// Stands in for com.youzan.sdk.web.event.ShareDataEvent of the Youzan H5 SDK (not served on Maven
// Central): the bridge event carrying a page's share data.
package com.youzan.sdk.web.event;

import com.youzan.sdk.model.goods.GoodsShareModel;
import com.youzan.sdk.web.bridge.IBridgeEnv;

public abstract class ShareDataEvent {
    public abstract void call(IBridgeEnv env, GoodsShareModel data);
}
