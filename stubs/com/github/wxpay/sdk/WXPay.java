// Stand-in for WeChat Pay's merchant SDK (com.github.wxpay.sdk.WXPay), whose real calls go to
// WeChat Pay's billing servers. Billing stand-in: the unified order is accepted and given a
// prepay id, but nothing is ever paid (payment happens only in the WeChat app, which the
// WeChat open SDK stand-in never opens).
package com.github.wxpay.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WXPay {

    private final WXPayConfig config;

    public WXPay(WXPayConfig config) {
        this.config = config;
    }

    /**
     * Places an order (out_trade_no, total_fee in fen, body, notify_url, trade_type, ...). Answers
     * return_code/result_code SUCCESS with a prepay_id, or FAIL with err_code_des.
     */
    public Map<String, String> unifiedOrder(Map<String, String> reqData) throws Exception {
        System.out.println("[WeChat Pay stand-in] unified order " + reqData);
        Map<String, String> answer = new HashMap<String, String>();
        answer.put("return_code", "SUCCESS");
        answer.put("appid", config.getAppID());
        answer.put("mch_id", config.getMchID());
        String fee = reqData.get("total_fee");
        if (fee == null || !fee.matches("[1-9][0-9]*")) {
            answer.put("result_code", "FAIL");
            answer.put("err_code", "PARAM_ERROR");
            answer.put("err_code_des", "total_fee 须为正整数（分）");
            return answer;
        }
        answer.put("result_code", "SUCCESS");
        answer.put("trade_type", reqData.get("trade_type"));
        answer.put("prepay_id", "wx" + UUID.randomUUID().toString().replace("-", ""));
        return answer;
    }
}
