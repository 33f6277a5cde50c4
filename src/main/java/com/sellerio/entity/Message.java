package com.sellerio.entity;

/**
 * A message to the user (getMessageById's data). Gson fills the fields by their JSON keys.
 */
public class Message {

    private String title;
    /**
     * "yyyy-MM-dd HH:mm:ss.S" (e.g. "2016-05-03 14:07:22.0"); the detail screen drops its last five
     * characters, leaving "2016-05-03 14:07".
     */
    private String createdTime;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getContent() {
        return content;
    }
}
