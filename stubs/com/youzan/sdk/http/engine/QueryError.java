// Stands in for com.youzan.sdk.http.engine.QueryError of the Youzan H5 SDK (not served on Maven
// Central): why a request to the shop failed.
package com.youzan.sdk.http.engine;

public class QueryError {
    private final String msg;

    public QueryError(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
