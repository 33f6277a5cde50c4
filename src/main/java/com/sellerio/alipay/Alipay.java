package com.sellerio.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.sellerio.util.ActivityManage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Pays an order through the Alipay app (alipay.trade.app.pay). The order becomes paid only when
 * Alipay tells the server; the app just reports the answer and, when paid, closes the pay screen
 * so that the order screen shows the server's state again.
 */
public class Alipay {
    /** The app's id at Alipay. */
    private static final String APP_ID = "YOUR_ALIPAY_APP_ID";
    private static final String SUBJECT = "家箱寄件";

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Alipay(Activity activity) {
        mActivity = activity;
    }

    public static Alipay getInstance(Activity activity) {
        return new Alipay(activity);
    }

    /**
     * @param expressId the order, sent as out_trade_no
     * @param fare      the amount in yuan, e.g. "12.0"
     */
    public void pay(String expressId, String fare) {
        final String amount = new BigDecimal(fare).setScale(2, RoundingMode.HALF_UP).toPlainString();
        final String orderInfo = buildOrderInfo(expressId, amount);
        // PayTask waits for the Alipay app, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> result = new PayTask(mActivity).payV2(orderInfo, true);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showResult(result.get("resultStatus"), amount);
                    }
                });
            }
        }).start();
    }

    private void showResult(String resultStatus, String amount) {
        if ("9000".equals(resultStatus)) {
            Toast.makeText(mActivity, "支付成功", Toast.LENGTH_SHORT).show();
            ActivityManage.getInstance().finishPayOrderActivity();
        } else if ("8000".equals(resultStatus)) {
            Toast.makeText(mActivity, "支付结果确认中", Toast.LENGTH_SHORT).show();
        } else if ("6001".equals(resultStatus)) {
            Toast.makeText(mActivity, "支付已取消，订单未支付（￥" + amount + "）", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mActivity, "支付失败，订单未支付（￥" + amount + "）", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The order parameters, sorted by name, values URL-encoded. The merchant's signature is not
     * added here: the private key that makes it is not kept in the app.
     */
    private String buildOrderInfo(String expressId, String amount) {
        JSONObject bizContent = new JSONObject();
        try {
            bizContent.put("out_trade_no", expressId);
            bizContent.put("total_amount", amount);
            bizContent.put("subject", SUBJECT);
            bizContent.put("product_code", "QUICK_MSECURITY_PAY");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Map<String, String> params = new TreeMap<String, String>();
        params.put("app_id", APP_ID);
        params.put("method", "alipay.trade.app.pay");
        params.put("charset", "utf-8");
        params.put("version", "1.0");
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        params.put("biz_content", bizContent.toString());

        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
