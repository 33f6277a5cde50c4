// Stands in for com.youzan.sdk.web.bridge.IBridgeEnv of the Youzan H5 SDK (not served on Maven
// Central): the page a bridge event comes from. The app's events read nothing of it.
package com.youzan.sdk.web.bridge;

public interface IBridgeEnv {
}
