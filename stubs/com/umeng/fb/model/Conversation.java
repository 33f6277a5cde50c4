// Stands in for com.umeng.fb.model.Conversation of the Umeng feedback SDK 5.x (not served on Maven
// Central): the replies of the feedback conversation, kept on the device in SharedPreferences
// (no server).
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Conversation {
    private static final String PREFS = "umeng_feedback_conversation";
    private static final String KEY_REPLIES = "replies";

    private final Context context;
    private final List<Reply> replies = new ArrayList<Reply>();

    /** Reads the stored conversation; an empty one when nothing is stored. */
    public Conversation(Context context) {
        this.context = context.getApplicationContext();
        String stored = prefs().getString(KEY_REPLIES, "[]");
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Reply r = new Reply();
                r.type = o.optString("type", Reply.TYPE_USER_REPLY);
                r.content_type = o.optString("content_type", Reply.CONTENT_TYPE_TEXT_REPLY);
                r.content = o.optString("content", "");
                r.status = o.optString("status", Reply.STATUS_SENT);
                r.reply_id = o.optString("reply_id", "");
                r.created_at = o.optLong("created_at", 0);
                replies.add(r);
            }
        } catch (JSONException e) {
            replies.clear();
        }
    }

    /** The replies, oldest first. */
    public List<Reply> getReplyList() {
        return replies;
    }

    /** Adds a text reply of the user, "sending" until the next sync, and stores it. */
    public void addUserReply(String content) {
        Reply r = new Reply();
        r.type = Reply.TYPE_USER_REPLY;
        r.content_type = Reply.CONTENT_TYPE_TEXT_REPLY;
        r.content = content;
        r.status = Reply.STATUS_SENDING;
        r.reply_id = UUID.randomUUID().toString();
        r.created_at = System.currentTimeMillis();
        replies.add(r);
        save();
    }

    /** Marks the user's pending replies as sent and stores the conversation. */
    public void sync() {
        for (Reply r : replies) {
            if (Reply.STATUS_SENDING.equals(r.status) || Reply.STATUS_NOT_SENT.equals(r.status)) {
                r.status = Reply.STATUS_SENT;
            }
        }
        save();
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (Reply r : replies) {
                JSONObject o = new JSONObject();
                o.put("type", r.type);
                o.put("content_type", r.content_type);
                o.put("content", r.content);
                o.put("status", r.status);
                o.put("reply_id", r.reply_id);
                o.put("created_at", r.created_at);
                array.put(o);
            }
        } catch (JSONException e) {
            return;
        }
        prefs().edit().putString(KEY_REPLIES, array.toString()).apply();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
