// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), not served on Maven Central: the
// bridge to the WeChat app.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    /** Hands the request to the WeChat app; false when the WeChat app did not take it. */
    boolean sendReq(BaseReq req);
}
