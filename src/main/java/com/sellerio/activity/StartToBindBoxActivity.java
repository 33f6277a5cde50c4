/*
 * Shows the binding instructions and a start button. A tap asks for the camera permission and,
 * once it is granted, opens the QR scanner with type "qrcode" and closes this screen. A refusal
 * leaves the screen open with a toast. The grant library learns the user's answer only through
 * onRequestPermissionsResult.
 */
package com.sellerio.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.sellerio.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 开始绑定箱子：说明绑定的步骤，点击后扫描箱子上的二维码
 */
public class StartToBindBoxActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_to_bind_box);
        initTitle();
        TextView tv_start_to_bind = (TextView) findViewById(R.id.tv_start_to_bind);
        // This button is the only way on to the scanner from here.
        tv_start_to_bind.setOnClickListener(new ClickStartToBind());
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.iv_title);
        ImageView left = (ImageView) findViewById(R.id.iv_title_return);
        title.setText(getResources().getString(R.string.bind_box));
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 扫码需要相机权限，得到后打开扫码界面（type "qrcode"），本界面关闭
     */
    protected class ClickStartToBind implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(StartToBindBoxActivity.this,
                    new String[]{Manifest.permission.CAMERA}, new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            Intent intent = new Intent(StartToBindBoxActivity.this, QrCodeActivity.class);
                            intent.putExtra("type", "qrcode");
                            // SINGLE_TOP reuses a QrCodeActivity already at the top of the task
                            // instead of stacking a second one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            // Finishing here means that backing out of the scanner skips these
                            // instructions.
                            finish();
                        }

                        @Override
                        public void onDenied(String permission) {
                            // Nothing else happens on refusal; a later tap starts the request
                            // again.
                            Toast.makeText(StartToBindBoxActivity.this, "抱歉，您未授予相机权限", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Required so that the callbacks given in ClickStartToBind run once the system answers.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session start, paired with MobclickAgent.onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
