/*
 * Shows the scan-finished step and starts the binding step on request. Tapping the start-bind text
 * asks for the camera permission through the grant library's PermissionsManager. Once it is
 * granted, the screen opens QrCodeActivity with the boxId it was given and the type "qrcode2",
 * then finishes; on denial it only shows a toast. onRequestPermissionsResult hands the system's
 * answer back to PermissionsManager, which lets those callbacks fire.
 */
package com.sellerio.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.sellerio.R;
import com.umeng.analytics.MobclickAgent;

public class ScanFinishActivity extends AppCompatActivity{
    private TextView tv_start_to_bind;
    /**
     * Read from the "boxId" extra (null if absent) and passed on unchanged to QrCodeActivity.
     */
    private String boxId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_finish);
        tv_start_to_bind = (TextView)findViewById(R.id.tv_start_bind_gate);
        initTitle();
        initStepTitle();
        initView();
        // Read after the listener is attached; this works because the click handler reads the
        // field only when tapped.
        boxId = getIntent().getStringExtra("boxId");
    }

    private void initView(){
        tv_start_to_bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the camera permission is already held the action runs at once, otherwise it
                // runs after the user answers the system dialog.
                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(ScanFinishActivity.this, new String[]{Manifest.permission.CAMERA},
                        new PermissionsResultAction() {
                            @Override
                            public void onGranted() {
                                Intent intent = new Intent(ScanFinishActivity.this, QrCodeActivity.class);
                                intent.putExtra("boxId",boxId);
                                intent.putExtra("type","qrcode2");
                                startActivity(intent);
                                // Finishing here takes this step off the back stack, so going back
                                // from the scanner skips it.
                                ScanFinishActivity.this.finish();
                            }

                            @Override
                            public void onDenied(String permission) {
                                Toast.makeText(ScanFinishActivity.this, "抱歉，您未授予相机权限", Toast.LENGTH_SHORT).show();
                            }
                        });

            }
        });
    }
    private void initTitle() {
        TextView title = (TextView)findViewById(R.id.iv_title);
        ImageView left = (ImageView)findViewById(R.id.iv_title_return);
        title.setText(getResources().getString(R.string.login));
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Replaces the login string set above, so this fixed text is the title shown.
        title.setText("扫描完成");
    }

    private void initStepTitle(){
        TextView first = (TextView)findViewById(R.id.tv_first);
        // Marks the first step label in the orange_light colour.
        first.setTextColor(getResources().getColor(R.color.orange_light));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults){
        // Without this forwarding PermissionsManager never learns the result, and neither
        // onGranted nor onDenied runs.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }
}
