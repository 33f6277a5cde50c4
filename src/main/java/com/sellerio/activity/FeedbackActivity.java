/*
 * Shows the Umeng default feedback conversation in a list and lets the user add replies to it.
 * onCreate builds the agent, takes its default conversation and wraps it in ReplyListAdapter.
 * sync() runs once there and again after each sent reply. Every sync, and every image reply that
 * finishes loading, ends with the list scrolled to its last row.
 */
package com.sellerio.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellerio.R;
import com.sellerio.adapter.ReplyListAdapter;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;

/**
 * 意见反馈: the Umeng feedback conversation, and a box to add a reply to it.
 */
public class FeedbackActivity extends BaseActivity {

    private FeedbackAgent agent;
    private Conversation conversation;
    private ReplyListAdapter adapter;
    private ListView reply_list;
    private EditText feedback_et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        TextView title = (TextView) findViewById(R.id.iv_title);
        ImageView left = (ImageView) findViewById(R.id.iv_title_return);
        title.setText(R.string.feedback);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        reply_list = (ListView) findViewById(R.id.fb_reply_list);
        feedback_et = (EditText) findViewById(R.id.fb_send_content);
        Button send_btn = (Button) findViewById(R.id.fb_send_btn);

        agent = new FeedbackAgent(this);
        // The adapter reads from this same conversation object, so addUserReply followed by
        // notifyDataSetChanged is enough to show a new reply.
        conversation = agent.getDefaultConversation();
        adapter = new ReplyListAdapter(this, conversation);
        // An image reply is as tall as its picture only once it has loaded, so the list is moved
        // to its end again then.
        adapter.setScrollToBottom(new ReplyListAdapter.ScrollToBottom() {
            @Override
            public void onScrollToBottom() {
                scrollToBottom();
            }
        });
        reply_list.setAdapter(adapter);

        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so input made only of spaces counts as empty and is
                // refused.
                String content = feedback_et.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(FeedbackActivity.this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The box is cleared and the reply added to the conversation first, so the list
                // shows it before sync is asked to hand it on.
                feedback_et.setText("");
                conversation.addUserReply(content);
                adapter.notifyDataSetChanged();
                sync();
            }
        });
        sync();
    }

    /** Hands pending replies on, then shows the conversation as it now stands. */
    private void sync() {
        agent.sync();
        adapter.notifyDataSetChanged();
        scrollToBottom();
    }

    private void scrollToBottom() {
        // An empty list has no last row to select; with n replies row n-1 is selected, e.g. 5
        // replies select row 4.
        if (adapter.getCount() > 0) {
            reply_list.setSelection(adapter.getCount() - 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
