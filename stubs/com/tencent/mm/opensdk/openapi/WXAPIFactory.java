// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), not served on Maven Central. Billing
// stand-in: there is no WeChat app here, so no request is ever taken and nothing is ever paid.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (req instanceof PayReq) {
                    System.out.println("[WeChat stand-in] payment not taken (cancelled): prepayId="
                            + ((PayReq) req).prepayId + " extData=" + ((PayReq) req).extData);
                }
                return false;
            }
        };
    }
}
