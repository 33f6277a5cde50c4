// Stands in for com.youzan.sdk.http.engine.OnRegister of the Youzan H5 SDK (not served on Maven
// Central): the outcome of a shop sign-in.
package com.youzan.sdk.http.engine;

public interface OnRegister {
    void onFailed(QueryError error);

    void onSuccess();
}
