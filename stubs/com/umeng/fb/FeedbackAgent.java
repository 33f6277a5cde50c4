// Stands in for com.umeng.fb.FeedbackAgent of the Umeng feedback SDK 5.x (not served on Maven
// Central): gives the app's one feedback conversation, kept on the device (no server).
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {
    /** The conversation of the running app, shared by every agent, with the context it was read for. */
    private static Conversation conversation;
    private static Context conversationContext;

    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public Conversation getDefaultConversation() {
        synchronized (FeedbackAgent.class) {
            if (conversation == null || conversationContext != context) {
                conversation = new Conversation(context);
                conversationContext = context;
            }
            return conversation;
        }
    }

    /** Hands the user's pending replies on (here: marks them sent on the device). */
    public void sync() {
        getDefaultConversation().sync();
    }
}
