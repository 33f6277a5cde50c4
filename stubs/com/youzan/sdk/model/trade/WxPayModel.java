// Stands in for com.youzan.sdk.model.trade.WxPayModel of the Youzan H5 SDK (not served on Maven
// Central): a WeChat app-pay order from the shop page. The app's event reads nothing of it.
package com.youzan.sdk.model.trade;

public class WxPayModel {
}
