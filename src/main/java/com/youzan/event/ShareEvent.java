/*
 * Bridge event for share data: extends the SDK's share-data event, and call receives the bridge
 * environment and the goods share model.
 */
package com.youzan.event;

import com.youzan.sdk.model.goods.GoodsShareModel;
import com.youzan.sdk.web.bridge.IBridgeEnv;
import com.youzan.sdk.web.event.ShareDataEvent;

/**
 * Share 数据获取 需要自行完成分享面板， 然后用这些分享的数据即可
 */
public final class ShareEvent extends ShareDataEvent {
    @Override
    public void call(IBridgeEnv env, GoodsShareModel data) {
    }
}
