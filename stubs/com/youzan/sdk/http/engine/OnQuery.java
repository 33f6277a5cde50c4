// Stands in for com.youzan.sdk.http.engine.OnQuery of the Youzan H5 SDK (not served on Maven
// Central): the answer to one request to the shop.
package com.youzan.sdk.http.engine;

public interface OnQuery {
    void onSuccess(Object response);

    void onFailed(QueryError error);
}
