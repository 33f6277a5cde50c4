/*
 * Shows a titled block of text chosen by the "type" extra, with a back button in the title bar
 * that closes the screen.
 */
package com.sellerio.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellerio.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 显示一段文字的界面；type 1 为服务条例
 */
public class TextActivity extends BaseActivity {
    /** 服务条例 */
    public static final int AGREEMENT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        TextView title = (TextView) findViewById(R.id.iv_title);
        ImageView left = (ImageView) findViewById(R.id.iv_title_return);
        TextView tv_text = (TextView) findViewById(R.id.tv_text);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A missing "type" counts as AGREEMENT, so a bare launch shows the service terms. Any
        // other value leaves the title and text as the layout defines them.
        if (getIntent().getIntExtra("type", AGREEMENT) == AGREEMENT) {
            title.setText(getResources().getString(R.string.agreement_title));
            tv_text.setText(getResources().getString(R.string.agreement_text));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session start, paired with onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
