/*
 * Shows the box-binding success screen, with content chosen by the USER_TYPE extra: 1 for an admin
 * and 0 otherwise. The next button only proceeds after the agreement checkbox is ticked. Type 1
 * then opens SetAddressActivity with the box id and is_login false, and type 0 opens MainActivity;
 * both set RESULT_OK and finish. The agreement link opens TextActivity.
 */
package com.sellerio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellerio.R;
import com.umeng.analytics.MobclickAgent;

public class BindBoxSuccessActivity extends BaseActivity {

    private TextView tv_bind_next;
    private TextView tv_bind_success;
    private String boxId;
    private int type;
    private CheckBox cb_agree;
    /**
     * Intent extra key read in onCreate; when the extra is missing the type defaults to 0.
     */
    public static final String USER_TYPE = "user_type";
    private boolean isAgreed = false; // 是否同意条例
    private TextView tv_agreement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bind_success);

        tv_bind_next = (TextView) findViewById(R.id.tv_bind_next);
        tv_bind_success = (TextView) findViewById(R.id.tv_bind_success);
        tv_agreement = (TextView) findViewById(R.id.tv_agreement);
        cb_agree = (CheckBox) findViewById(R.id.cb_agree);

        // Only 1 and 0 are handled below: with any other value neither text nor step bar is set,
        // and once the box is ticked the next button does nothing.
        type = getIntent().getIntExtra(USER_TYPE, 0);

        initTitle();
        initStepTitle();
        initView();
    }


    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.iv_title);
        ImageView left = (ImageView) findViewById(R.id.iv_title_return);

        title.setText(getResources().getString(R.string.bind_success));

        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BindBoxSuccessActivity.this.finish();
            }
        });
    }

    private void initStepTitle() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_common_vice_title);
        TextView second = (TextView) findViewById(R.id.tv_second);
        // Highlights the second step in the step bar.
        second.setTextColor(getResources().getColor(R.color.orange_light));

        // The step bar is shown only on the admin path, which has a further address step after
        // this screen.
        if (type == 1) { //用户是管理员
            linearLayout.setVisibility(View.VISIBLE);
        } else if (type == 0) {
            linearLayout.setVisibility(View.GONE);
        }
    }

    private void initView() {
        if (type == 1) {
            tv_bind_success.setText(getString(R.string.bind_success_admin));
            tv_bind_next.setText(getString(R.string.next));

            // boxId is read only for type 1, because only the admin path passes it on to
            // SetAddressActivity.
            boxId = getIntent().getStringExtra("boxId");
        } else if (type == 0) {
            tv_bind_success.setText(getString(R.string.bind_success_user));
            tv_bind_next.setText(getString(R.string.start_use_sellerio));
        }

        tv_bind_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAgreed mirrors the checkbox; the button stays clickable when it is unticked,
                // so the toast is the only thing that stops it.
                if (!isAgreed){
                    Toast.makeText(BindBoxSuccessActivity.this, "您还未同意服务条例", Toast.LENGTH_SHORT).show();
                }else {
                    if (type == 1) { //我要成为管理员
                        Intent intent = new Intent(BindBoxSuccessActivity.this, SetAddressActivity.class);
                        intent.putExtra("boxId", boxId);
                        intent.putExtra("is_login", false);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        // RESULT_OK tells the screen that started this one that binding went
                        // through before this screen closes.
                        BindBoxSuccessActivity.this.setResult(Activity.RESULT_OK);
                        BindBoxSuccessActivity.this.finish();
                    } else if (type == 0) {
                        Intent intent = new Intent(BindBoxSuccessActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        BindBoxSuccessActivity.this.setResult(Activity.RESULT_OK);
                        BindBoxSuccessActivity.this.finish();
                    }
                }

            }
        });

        cb_agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the button's background changes with the checkbox; the real gate is the
                // isAgreed check in the click handler.
                isAgreed = isChecked;
                if (isChecked) {
                    tv_bind_next.setBackgroundResource(R.drawable.selector_bg_btn_register);
                } else {
                    tv_bind_next.setBackgroundResource(R.drawable.bg_btn_gray);
                }
            }
        });

        tv_agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BindBoxSuccessActivity.this, TextActivity.class);
                // Opens TextActivity with type 1 and the single-top flag.
                intent.putExtra("type",1);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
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
