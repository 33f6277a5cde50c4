// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), not served on Maven Central: the
// payment request handed to the WeChat app for a prepaid order.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
    /** Data of the caller's own, handed back with the answer. */
    public String extData;
}
