/*
 * Shows the app's label and version name under a title bar whose back icon closes the screen. If
 * the package lookup fails, the version line is hidden. Analytics sessions follow onResume and
 * onPause.
 */
package com.sellerio.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellerio.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于我们: the app's name and version, as the package manager knows them.
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        TextView title = (TextView) findViewById(R.id.iv_title);
        ImageView left = (ImageView) findViewById(R.id.iv_title_return);
        title.setText(R.string.about_us);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView app_name_tv = (TextView) findViewById(R.id.app_name_tv);
        TextView version_tv = (TextView) findViewById(R.id.version_tv);
        PackageManager manager = getPackageManager();
        app_name_tv.setText(getApplicationInfo().loadLabel(manager));
        try {
            // Flags 0: only the basic package data holding versionName is needed.
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            version_tv.setText(getString(R.string.about_version, info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            version_tv.setVisibility(View.GONE);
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
