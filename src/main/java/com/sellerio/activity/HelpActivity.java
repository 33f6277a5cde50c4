/*
 * Help screen that holds no state of its own. Each row's click goes through openGuarantee, so the
 * two rows differ only in the page type they pass to GuaranteeActivity.
 */
package com.sellerio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellerio.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 帮助: two rows, repair (报修) and how to use (使用说明), each opening GuaranteeActivity with its
 * page_type.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        TextView title = (TextView) findViewById(R.id.iv_title);
        ImageView left = (ImageView) findViewById(R.id.iv_title_return);
        // The shared title bar: the title is set from a resource and the back arrow just finishes
        // this screen.
        title.setText(R.string.help);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RelativeLayout guarantee_layout = (RelativeLayout) findViewById(R.id.guarantee_layout);
        RelativeLayout how_to_use_layout = (RelativeLayout) findViewById(R.id.how_to_use_layout);
        // Both rows use the same helper, so the extra name and the flags stay the same for either
        // page type.
        guarantee_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuarantee(GuaranteeActivity.GUARANTEE);
            }
        });
        how_to_use_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuarantee(GuaranteeActivity.HOW_TO_USE);
            }
        });
    }

    /** GuaranteeActivity reads the int extra "page_type" (its PAGE_TYPE is not static). */
    private void openGuarantee(int pageType) {
        Intent intent = new Intent(this, GuaranteeActivity.class);
        intent.putExtra("page_type", pageType);
        // With SINGLE_TOP, if GuaranteeActivity is already on top, the intent goes to its
        // onNewIntent instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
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
