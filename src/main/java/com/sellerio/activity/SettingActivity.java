/*
 * Settings screen that wires its rows to actions: logging out, opening the about and feedback
 * screens, checking for updates through Umeng, clearing the cache, rating the app in a store, and
 * toggling guard notifications. onCreate reads the cache size and the stored guard-notify flag
 * into the views before it attaches any listener. Each listener then starts another activity,
 * shows a confirm dialog or queues a Volley request built with SelleRioRequest. A guard-notify
 * change is sent to the server and saved locally only when the server accepts it. Requests tagged
 * TAG are cancelled in onDestroy.
 */
package com.sellerio.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.sellerio.R;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.ActivityManage;
import com.sellerio.util.DataCleanManager;
import com.sellerio.util.IOUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.youzan.sdk.YouzanSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置 
 *
 */
public class SettingActivity extends BaseActivity {
    /**
     * Tag shared by every request this screen queues but the logout, so onDestroy can cancel them
     * all in one call.
     */
    private final String TAG = "SettingActivity";
    /**
     * Label showing the cache size; it is read again after each clear.
     */
    private TextView cache_size_tv;
    /**
     * Cache size text as last read. The clear-cache toast reports this value, so it must hold the
     * size from before clearing and be refreshed afterwards.
     */
    private String cache_size_str;
    private ToggleButton guard_notify_btn;
    /**
     * Read from the launching intent. When false, the guard-notify row is hidden, so its toggle
     * can't be reached.
     */
    private boolean hasBindGuard;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initTitle();
        hasBindGuard = getIntent().getBooleanExtra("hasBindGuard", false);
        TextView logout_btn =(TextView) findViewById(R.id.logout_btn);
        RelativeLayout about_us_layout = (RelativeLayout) findViewById(R.id.about_us_layout);
        RelativeLayout feedback_layout = (RelativeLayout) findViewById(R.id.feedback_layout);
        RelativeLayout check_update_layout =  (RelativeLayout) findViewById(R.id.check_update_layout);
        RelativeLayout clear_cache_layout =  (RelativeLayout) findViewById(R.id.clear_cache_layout);
        RelativeLayout grade_layout = (RelativeLayout) findViewById(R.id.grade_layout);
        RelativeLayout guard_notify_layout = (RelativeLayout) findViewById(R.id.guard_notify_layout);
        cache_size_tv = (TextView) findViewById(R.id.cache_size_tv);
        guard_notify_btn = (ToggleButton) findViewById(R.id.guard_notify_btn);
       
        // getTotalCacheSize may throw. If the first call fails, the label keeps its layout text
        // and cache_size_str is not set.
        try {
            cache_size_tv.setText(DataCleanManager.getTotalCacheSize(this));
            cache_size_str = DataCleanManager.getTotalCacheSize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stored "0" means notifications are on (toggle checked) and "1" means off; any other
        // value leaves the toggle as the layout sets it. This runs before the change listener is
        // attached at the end of onCreate, so restoring the state sends no update request.
        if(IOUtil.getInstance(this).getGuardNotify().equals("0")) {
            guard_notify_btn.setChecked(true);
        } else if(IOUtil.getInstance(this).getGuardNotify().equals("1")) {
            guard_notify_btn.setChecked(false);
        }
        if(hasBindGuard) {
            guard_notify_layout.setVisibility(View.VISIBLE);
        } else {
            guard_notify_layout.setVisibility(View.GONE);
        }
        logout_btn.setOnClickListener(new ClickLogout());
        about_us_layout.setOnClickListener(new ClickAboutUs());
        feedback_layout.setOnClickListener(new ClickFeedback());
        check_update_layout.setOnClickListener(new ClickUpdate());
        clear_cache_layout.setOnClickListener(new ClickClearCache());
        grade_layout.setOnClickListener(new  ClickGrade());
        guard_notify_btn.setOnCheckedChangeListener(new CheckedChangeGuardNotify());
    }

    /**
     * Sets the title bar text, and makes its back icon finish the screen.
     */
    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.iv_title);
        ImageView left = (ImageView) findViewById(R.id.iv_title_return);
        title.setText(getResources().getString(R.string.setting));
        
        left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SettingActivity.this.finish();
            }
        });
    }
    
    /**
     * 登出
     */
    private void logout() {
        // Sends the stored phone and token for the session being ended. Success and failure are
        // ignored; only an error message is shown as a toast.
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone",IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
        SelleRioRequest logoutReq = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL
                + "/homebox/user/logout.app", params, new SelleRioRequest.SelleRioListener() {
            public void onSuccess(Object data) {
                
            }
            public void onError(String message) {
                Toast.makeText(SettingActivity.this, message, Toast.LENGTH_SHORT).show();
            }
            public void onFailure(String message) {
                
            }
            
        });
        // Not tagged TAG: the screen finishes right after, and the logout must still be sent.
        logoutReq.setTag("logout");
        VolleyUtil.getRequestQueue().add(logoutReq);
    }
    
    /**
     * Sends the new flag ("0" on, "1" off). The value is stored through IOUtil only in onSuccess,
     * so an error or failure leaves the saved flag unchanged.
     */
    private void updateGuardInfo(final String guardInfo) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone",IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
        params.put("guardInfo", guardInfo);
        SelleRioRequest updateGuardInfoReq = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL
                + "/homebox/user/updateGuardInfo.app", params, new SelleRioRequest.SelleRioListener() {
            public void onSuccess(Object data) {
                IOUtil.getInstance(SettingActivity.this).saveGuardNotify(guardInfo);
            }
            public void onError(String message) {
                Toast.makeText(SettingActivity.this, message, Toast.LENGTH_SHORT).show();
            }
            public void onFailure(String message) {
                
            }
            
        });
        updateGuardInfoReq.setTag(TAG);
        VolleyUtil.getRequestQueue().add(updateGuardInfoReq);
    }
    
    /**
     * Reads versionName of this app's own package, and returns null if the lookup throws. It is
     * used only in the up-to-date toast.
     */
    public String getVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            return   version;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 更新
     */
    protected class ClickUpdate implements View.OnClickListener {

        /**
         * With auto popup turned off, Umeng's result goes to the listener instead of Umeng's own
         * dialog. The listener is registered before update() is called so it is in place for the
         * result.
         */
        @Override
        public void onClick(View v) {
            // 关闭自动弹出更新对话框
            UmengUpdateAgent.setUpdateAutoPopup(false);
            // 设置对友盟post回来的信息的事件响应
            UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

                @Override
                public void onUpdateReturned(int updateStatus,
                        UpdateResponse updateInfo) {
                    // Statuses 0 and 2 both show the update dialog; 2 first warns that the
                    // connection isn't wifi. Any other status is ignored.
                    switch (updateStatus) {
                    // 有更新
                    case 0:
                        UmengUpdateAgent.showUpdateDialog(SettingActivity.this,
                                updateInfo);
                        break;
                    // 无更新
                    case 1:
                        Toast.makeText(SettingActivity.this, "当前为最新版本 v"+getVersion(),
                                Toast.LENGTH_SHORT).show();
                        break;
                    // 连接无wifi
                    case 2:
                        Toast.makeText(SettingActivity.this, "当前为非wifi连接",
                                Toast.LENGTH_SHORT).show();
                        UmengUpdateAgent.showUpdateDialog(SettingActivity.this,
                                updateInfo);
                        break;
                    // 超时
                    case 3:
                        Toast.makeText(SettingActivity.this, "超时",
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

            });
            // 调用友盟更新检查
            UmengUpdateAgent.update(SettingActivity.this);

        }

    }
    
    /**
     * Opens the feedback screen. With SINGLE_TOP, a repeat tap reuses that screen if it is already
     * on top instead of stacking a second copy.
     */
    protected class ClickFeedback implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingActivity.this,FeedbackActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            SettingActivity.this.startActivity(intent);
        }

    }
    
    /**
     * Checked sends "0" and unchecked sends "1", matching how onCreate reads the stored value
     * back. It reacts only to changes made after onCreate, because the initial state is set before
     * this listener is attached.
     */
    protected class CheckedChangeGuardNotify implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                updateGuardInfo(Integer.toString(0));
            } else {
                updateGuardInfo(Integer.toString(1));
            }
            
        }
    }
    
    /**
     * Same pattern as ClickFeedback, for the about screen.
     */
    protected class ClickAboutUs implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SettingActivity.this,AboutUsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            SettingActivity.this.startActivity(intent);
        }

    }

    /**
     * Asks for confirmation in a non-cancelable dialog, so only its two buttons close it.
     */
    protected class ClickLogout implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Dialog alertDialog = new AlertDialog.Builder(SettingActivity.this)
            .setTitle("确定退出登录吗？")
            .setIcon(R.drawable.ic_launcher)
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }) 
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Order matters: the logout request reads the credentials before clearUser()
                    // removes them. The request doesn't carry TAG, so finish() below and onDestroy
                    // leave it to be sent.
                    logout();
                    // Signs the user out of the Youzan SDK as well, then clears the locally stored
                    // user data.
                    YouzanSDK.userLogout(getApplicationContext());
                    IOUtil.getInstance(getApplicationContext()).clearUser();
                    ActivityManage.getInstance().finishMainActivity();
                    Intent intent = new Intent(SettingActivity.this,WelcomeActivity.class);
                    SettingActivity.this.startActivity(intent);
                    SettingActivity.this.finish();
                }    
            })
            .setCancelable(false)
            .create();
            alertDialog.show();
          }
        }
    
    /**
     * Opens this app's store page through a market: URI with FLAG_ACTIVITY_NEW_TASK. If no
     * installed app handles that scheme, startActivity throws ActivityNotFoundException and a
     * toast is shown instead.
     */
    protected class ClickGrade implements View.OnClickListener {

        @Override
        public void onClick(View v) {
         try {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }catch(ActivityNotFoundException e) {
                Toast.makeText(SettingActivity.this, "Couldn't launch the market !", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * 清除缓存
     *
     */
    protected class ClickClearCache implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The negative button has an empty handler; the dialog still closes on its own.
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
            builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).
            setPositiveButton("确定",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Order matters: the cache is cleared first, and the toast reports
                    // cache_size_str from before the clear. Then the label and cache_size_str are
                    // both refreshed from a new read.
                    DataCleanManager.clearAllCache(SettingActivity.this);
                    Toast.makeText(SettingActivity.this, "已清除"+cache_size_str+"缓存", Toast.LENGTH_SHORT).show();
                    try {
                        cache_size_tv.setText(DataCleanManager.getTotalCacheSize(SettingActivity.this));
                        cache_size_str = DataCleanManager.getTotalCacheSize(SettingActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })
            .setTitle("确认清除所有缓存？")
            .setIcon(R.drawable.ic_launcher)
            .show();
        }
    }
    
    /**
     * Forwards lifecycle events to Umeng analytics; onResume and onPause are paired.
     */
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
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a guard-info request that is still pending, so its callbacks don't toast or save
        // after the screen is gone.
        VolleyUtil.getRequestQueue().cancelAll(TAG);
    }
}
