// Stand-in for the Alipay app-payment SDK (com.alipay.sdk.app.PayTask), which is not served on
// Maven Central and would hand the order to the Alipay app. This billing stand-in never takes
// money: every order is answered as cancelled by the user (resultStatus 6001), i.e. not paid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Pays the order described by orderInfo. The real SDK blocks until the Alipay app answers, so
     * it must not be called on the main thread. Answers resultStatus, memo and result.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        System.out.println("[Alipay stand-in] order not paid (cancelled): " + orderInfo);
        Map<String, String> answer = new HashMap<String, String>();
        answer.put("resultStatus", "6001");
        answer.put("memo", "用户中途取消");
        answer.put("result", "");
        return answer;
    }
}
