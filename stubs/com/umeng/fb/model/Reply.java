// Stands in for com.umeng.fb.model.Reply of the Umeng feedback SDK 5.x (not served on Maven
// Central): one message of a feedback conversation, with the public fields the app reads.
package com.umeng.fb.model;

public class Reply {
    /** type: a reply written by the app's user, or one from the developer. */
    public static final String TYPE_USER_REPLY = "user_reply";
    public static final String TYPE_DEV_REPLY = "dev_reply";
    /** content_type: plain text, or an image kept on the device (see com.umeng.fb.util.c). */
    public static final String CONTENT_TYPE_TEXT_REPLY = "text_reply";
    public static final String CONTENT_TYPE_IMAGE_REPLY = "image_reply";
    /** status of a user reply. */
    public static final String STATUS_NOT_SENT = "not_sent";
    public static final String STATUS_SENDING = "sending";
    public static final String STATUS_SENT = "sent";

    public String type;
    public String content_type;
    public String content;
    public String status;
    public String reply_id;
    /** Milliseconds since the epoch. */
    public long created_at;
}
