package com.sellerio.entity;

/**
 * One tracking step (an item of ExpressAi's data).
 */
public class ExpressRecord {
    private String time;
    private String content;

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }
}
