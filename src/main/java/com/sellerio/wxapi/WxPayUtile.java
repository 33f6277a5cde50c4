package com.sellerio.wxapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.github.wxpay.sdk.WXPay;
import com.github.wxpay.sdk.WXPayConfig;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Pays an order with WeChat Pay: places the unified order (amount in fen, notify_url for WeChat's
 * answer to the server), then hands the prepaid order to the WeChat app. The order becomes paid
 * only when WeChat tells the server at notify_url; the order screen reads that state again.
 */
public class WxPayUtile {
    /** The app's id, the merchant number and the merchant's API key at WeChat Pay. */
    private static final String APP_ID = "YOUR_WX_APP_ID";
    private static final String MCH_ID = "YOUR_WX_MCH_ID";
    private static final String API_KEY = "YOUR_WX_API_KEY";

    private final Context mContext;
    private final String fen;
    private final String notifyUrl;
    private final String body;
    private final String expressId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private WxPayUtile(Context context, String fen, String notifyUrl, String body, String expressId) {
        this.mContext = context;
        this.fen = fen;
        this.notifyUrl = notifyUrl;
        this.body = body;
        this.expressId = expressId;
    }

    /**
     * @param fen       the amount in fen (hundredths of a yuan), e.g. "210"
     * @param notifyUrl where WeChat Pay tells the server that the order is paid
     * @param body      the goods' description shown by WeChat
     * @param expressId the order, sent as out_trade_no
     */
    public static WxPayUtile getInstance(Context context, String fen, String notifyUrl, String body, String expressId) {
        return new WxPayUtile(context, fen, notifyUrl, body, expressId);
    }

    public void doPay() {
        final Map<String, String> order = new HashMap<String, String>();
        order.put("body", body);
        order.put("out_trade_no", expressId);
        order.put("total_fee", fen);
        order.put("notify_url", notifyUrl);
        order.put("trade_type", "APP");
        // The unified order is a network call, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> answer;
                try {
                    answer = new WXPay(new MerchantConfig()).unifiedOrder(order);
                } catch (Exception e) {
                    answer = null;
                }
                final Map<String, String> result = answer;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onUnifiedOrder(result);
                    }
                });
            }
        }).start();
    }

    private void onUnifiedOrder(Map<String, String> answer) {
        if (answer == null || !"SUCCESS".equals(answer.get("return_code"))
                || !"SUCCESS".equals(answer.get("result_code"))) {
            String reason = answer == null ? null : answer.get("err_code_des");
            Toast.makeText(mContext, "微信支付下单失败，订单未支付（" + amountText() + "）"
                    + (reason == null ? "" : "：" + reason), Toast.LENGTH_SHORT).show();
            return;
        }

        PayReq req = new PayReq();
        req.appId = APP_ID;
        req.partnerId = MCH_ID;
        req.prepayId = answer.get("prepay_id");
        req.packageValue = "Sign=WXPay";
        req.nonceStr = UUID.randomUUID().toString().replace("-", "");
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        req.extData = expressId;
        Map<String, String> signed = new TreeMap<String, String>();
        signed.put("appid", req.appId);
        signed.put("partnerid", req.partnerId);
        signed.put("prepayid", req.prepayId);
        signed.put("package", req.packageValue);
        signed.put("noncestr", req.nonceStr);
        signed.put("timestamp", req.timeStamp);
        req.sign = sign(signed);

        IWXAPI api = WXAPIFactory.createWXAPI(mContext, APP_ID);
        api.registerApp(APP_ID);
        // When the WeChat app takes the request, it shows the payment itself and the server learns
        // the outcome at notify_url.
        if (!api.sendReq(req)) {
            Toast.makeText(mContext, "微信支付未完成，订单未支付（" + amountText() + "）", Toast.LENGTH_SHORT).show();
        }
    }

    /** The amount in yuan, e.g. "210" fen gives "￥2.10". */
    private String amountText() {
        try {
            return "￥" + new BigDecimal(fen).movePointLeft(2).setScale(2).toPlainString();
        } catch (NumberFormatException e) {
            return "￥" + fen + "分";
        }
    }

    /** WeChat Pay's MD5 signature: "k1=v1&k2=v2...&key=API_KEY" in name order, upper-case hex. */
    private static String sign(Map<String, String> sortedParams) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        sb.append("key=").append(API_KEY);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02X", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class MerchantConfig implements WXPayConfig {
        @Override
        public String getAppID() {
            return APP_ID;
        }

        @Override
        public String getMchID() {
            return MCH_ID;
        }

        @Override
        public String getKey() {
            return API_KEY;
        }
    }
}
