// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), not served on Maven Central: the
// base of the requests handed to the WeChat app.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
