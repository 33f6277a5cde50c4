// Stand-in for WeChat Pay's merchant SDK (com.github.wxpay.sdk): the merchant's account.
package com.github.wxpay.sdk;

public interface WXPayConfig {

    String getAppID();

    String getMchID();

    /** The merchant's API key, which signs the requests. */
    String getKey();
}
