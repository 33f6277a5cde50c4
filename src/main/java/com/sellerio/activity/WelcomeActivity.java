/*
 * Splash and entry screen. It fades in a splash image scaled to the screen, then takes one of two
 * routes. Without a stored user name it shows the login and register buttons; otherwise it asks
 * the server for the user's profile and routes to the main or profile-setup screen. Nothing is
 * decided until the 1.5 second fade ends, and every outcome of that branch sets exit_flag, which
 * gates whether Back leaves the app. Login and register are started for a result, and RESULT_OK
 * from either closes this screen; onDestroy releases the splash bitmap and any pending profile
 * request.
 */
package com.sellerio.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.sellerio.R;
import com.sellerio.entity.User;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.IOUtil;
import com.sellerio.util.ImageUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class WelcomeActivity extends AppCompatActivity {
    private Button login_btn, register_btn;
    private Context mContext;
    private Bitmap bitmap;
    /**
     * Read once in onCreate from locally stored data; at the end of the fade it decides between
     * showing the buttons and fetching the profile.
     */
    private boolean hasUserName;
    private final String TAG = "WelcomeActivity";
    /**
     * Stays false while the splash fades and while the profile request is pending, so Back does
     * nothing in that window.
     */
    private boolean exit_flag = false;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int LOGIN = 1;
    private static final int REGISTER = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("qqq", "WelcomeActivity onCreate");
        setContentView(R.layout.activity_welcome);
        mContext = this;
        login_btn = (Button) findViewById(R.id.login_btn);
        register_btn = (Button) findViewById(R.id.register_btn);
        ImageView imageView = (ImageView) findViewById(R.id.welcome_img);
        String userName = IOUtil.getInstance(getApplicationContext()).getUserName();
        hasUserName = !TextUtils.isEmpty(userName);
        // readBitMap also stores its result in the bitmap field, which onDestroy recycles.
        bitmap = readBitMap();
        imageView.setImageBitmap(bitmap);
        // Alpha runs from 0, fully transparent, to 1, fully opaque, over 1500 ms.
        ObjectAnimator anim = ObjectAnimator.ofFloat(imageView, "alpha", 0f, 1f)
                .setDuration(1500);
        anim.start();
        // Attaching the listener just after start still works because the end callback only fires
        // when the fade finishes.
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!hasUserName) {
                    login_btn.setVisibility(View.VISIBLE);
                    register_btn.setVisibility(View.VISIBLE);
                    exit_flag = true;
                } else {
                    getUserInfo();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        login_btn.setOnClickListener(new ClickLogin());
        register_btn.setOnClickListener(new ClickRegister());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes behave the same: a successful login or registration closes the
        // welcome screen, while any other result leaves it showing its buttons.
        switch (requestCode) {
            // 请求登陆
            case LOGIN:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            case REGISTER:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Posts the stored phone and token, and the response picks the next screen. The request is
     * tagged with TAG so onDestroy can cancel it.
     */
    private void getUserInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());

        SelleRioRequest getUserInfoReq = new SelleRioRequest(Request.Method.POST, false,
                VolleyUtil.basicURL + "/homebox/user/getUserInfo.app", params, new SelleRioRequest.SelleRioListener() {
            @Override
            public void onSuccess(Object data) {
                exit_flag = true;
                Intent intent;
                Gson gson = new Gson();
                User user = gson.fromJson(data.toString(), User.class);
                String serverBoxId = user.getBoxId();
                // The server's profile decides: an account with no name yet goes to the profile
                // screen first, as after a login.
                if (!TextUtils.isEmpty(user.getUserName())) {
                    intent = new Intent(mContext, MainActivity.class);
                    intent.putExtra("type", "login");
                    startActivity(intent);
                    finish();
                } else {
                    intent = new Intent(mContext, SetUserProfileActivity.class);
                    // Example: a profile with no name and no box id starts setup with user_type 1;
                    // a profile with no name but a box id gets user_type 0.
                    if (TextUtils.isEmpty(serverBoxId)) {
                        intent.putExtra("user_type", 1);

                    } else {
                        intent.putExtra("user_type", 0);
                    }
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onError(String message) {
                exit_flag = true;
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.putExtra("type", "login");
                startActivity(intent);

                finish();
            }

            @Override
            public void onFailure(String message) {
                exit_flag = true;
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                // Only an invalid-token failure brings back the buttons so the user can log in
                // again; other failures leave just the image with Back enabled.
                if (message.equals(getResources().getString(R.string.token_invalid))) {
                    login_btn.setVisibility(View.VISIBLE);
                    register_btn.setVisibility(View.VISIBLE);
                }
            }
        });
        getUserInfoReq.setTag(TAG);
        VolleyUtil.getRequestQueue().add(getUserInfoReq);
    }

    // 监听back键，退出程序
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Until exit_flag is set the key is neither handled nor passed to super, so Back does
        // nothing during the splash or the pending request; false is returned in every case.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && exit_flag) {
            MobclickAgent.onKillProcess(this);
            finish();
        }
        return false;
    }

    protected class ClickLogin implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 执行登陆
            Intent intent = new Intent(mContext, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Starting for a result with the LOGIN code lets onActivityResult close this screen
            // once login succeeds.
            startActivityForResult(intent, LOGIN);
        }
    }

    protected class ClickRegister implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 执行注册
            Intent intent = new Intent(mContext, RegisterActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, REGISTER);
        }
    }

    /**
     * Decodes in two passes. The first reads only the image's size, then a sample size is chosen
     * against the screen size so the full-resolution splash is never held in memory. RGB_565 uses
     * 2 bytes per pixel instead of 4.
     */
    public Bitmap readBitMap() {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.splash, opt);
        int screen_width = getResources().getDisplayMetrics().widthPixels;
        int screen_height = getResources().getDisplayMetrics().heightPixels;
        // With inJustDecodeBounds set, opt now holds the image's own size, which the helper
        // compares with the screen height and width given here.
        opt.inSampleSize = ImageUtil.calculateInSampleSize(opt, screen_height, screen_width);
        opt.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash, opt);
        return bitmap;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        // Cancels any profile request still queued under TAG, so its callbacks don't start screens
        // after this one is gone.
        VolleyUtil.getRequestQueue().cancelAll(TAG);
    }
}
