/*
 * Checks the typed phone and password, posts them to login.app and, on success, stores the account
 * through saveAccount before choosing the next screen. ClickLogin validates the input and shows
 * the loading dialog, and login sends the request whose callbacks dismiss that dialog. saveAccount
 * is static, so RegisterActivity stores its register.app answer the same way. Requests carry the
 * activity as their tag and are cancelled in onDestroy.
 */
package com.sellerio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.sellerio.R;
import com.sellerio.entity.User;
import com.sellerio.fragment.LoadingDialogFragment;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.IOUtil;
import com.sellerio.util.Encryption;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * @describe 登录界面
 * Started for result by WelcomeActivity (RESULT_OK closes it) and by App.tokenFailed. After a
 * successful login it opens MainActivity, or SetUserProfileActivity when the account has no name.
 */
public class LoginActivity extends BaseActivity {
    private EditText et_phone; //电话输入框
    private EditText et_pw; //密码输入框
    private LoadingDialogFragment mLoadingDialogFragment;

    /**
     * Eleven digits: a 1, then 1-9, then nine more digits. matches() needs the whole string, so
     * "13812345678" passes while "10812345678" or a 12-digit number fails.
     */
    private final Pattern phone_pattern = Pattern.compile("1[1-9][0-9]{9}");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_pw = (EditText) findViewById(R.id.et_pw);
        Button login_btn = (Button) findViewById(R.id.btn_login);
        TextView tv_forget_password = (TextView) findViewById(R.id.tv_forget_password);
        login_btn.setOnClickListener(new ClickLogin());
        tv_forget_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        initTitle();
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.iv_title);
        ImageView left = (ImageView) findViewById(R.id.iv_title_return);
        title.setText(getResources().getString(R.string.login));
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 登录
     */
    private void login(final String phone, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        // Only the hash from Encryption.md5 goes into the request, never the typed password.
        params.put("passwd", Encryption.md5(password));
        SelleRioRequest loginReq = new SelleRioRequest(Request.Method.POST, false,
                VolleyUtil.basicURL + "/homebox/user/login.app", params, new SelleRioRequest.SelleRioListener() {
            @Override
            public void onSuccess(Object data) {
                mLoadingDialogFragment.dismiss();
                User user = saveAccount(getApplicationContext(), phone, data);
                Intent intent;
                // A null or empty user name is the test for an unfinished profile.
                if (TextUtils.isEmpty(user.getUserName())) {
                    // 还没有姓名：先完善个人信息，没有箱子的用户接着去绑定
                    intent = new Intent(LoginActivity.this, SetUserProfileActivity.class);
                    intent.putExtra(SetUserProfileActivity.USER_TYPE, TextUtils.isEmpty(user.getBoxId()) ? 1 : 0);
                } else {
                    intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.putExtra("type", "login");
                }
                startActivity(intent);
                // The result is set before finish so that the activity which started this one for
                // result receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(String message) {
                mLoadingDialogFragment.dismiss();
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                mLoadingDialogFragment.dismiss();
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
        loginReq.setTag(this);
        VolleyUtil.getRequestQueue().add(loginReq);
    }

    /**
     * Stores what login.app and register.app answer (the user object plus its "token"): the phone
     * as the user, the token, and the user's name, avatar, sex, box permission and box, as
     * MainActivity keeps them.
     */
    static User saveAccount(Context context, String phone, Object data) {
        // data must be the JSONObject that the request hands over. Gson reads its text into User,
        // and the cast below reads the token, which optString turns into an empty string when it
        // is missing.
        User user = new Gson().fromJson(data.toString(), User.class);
        IOUtil io = IOUtil.getInstance(context);
        io.saveUser(phone);
        io.saveToken(((JSONObject) data).optString("token"));
        // A null name, and below a null box id, are saved as empty strings.
        io.saveUserName(user.getUserName() == null ? "" : user.getUserName());
        // A head photo that is null, empty or "0" means no avatar and saves ""; otherwise the
        // relative path gets the image prefix, e.g. "a.jpg" becomes VolleyUtil.imgURL + "a.jpg".
        io.saveUserAvatar(TextUtils.isEmpty(user.getHeadPhoto()) || "0".equals(user.getHeadPhoto())
                ? "" : VolleyUtil.imgURL + user.getHeadPhoto());
        // sexType 0 is saved as 男 and every other value as 女.
        io.saveUserGender(user.getSexType() == 0 ? "男" : "女");
        io.saveUserBoxPermission(String.valueOf(user.getBoxPermission()));
        io.saveBox(user.getBoxId() == null ? "" : user.getBoxId());
        return user;
    }

    /**
     * 点击登录
     */
    protected class ClickLogin implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String mTel = et_phone.getText().toString().trim();
            // The password is not trimmed, so leading or trailing spaces are part of it; the phone
            // is trimmed.
            String mPwd = et_pw.getText().toString();
            if (TextUtils.isEmpty(mTel)) {
                Toast.makeText(LoginActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
            } else if (!phone_pattern.matcher(mTel).matches()) {
                Toast.makeText(LoginActivity.this, "手机号格式有误", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(mPwd)) {
                Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
            } else {
                // A new dialog is made for each attempt, and the field always points at the latest
                // one, which login's callbacks dismiss.
                mLoadingDialogFragment = new LoadingDialogFragment();
                mLoadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
                login(mTel, mPwd);
            }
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

    @Override
    protected void onDestroy() {
        // Cancelling before super.onDestroy keeps queued login callbacks from opening screens
        // after this one is gone.
        VolleyUtil.getRequestQueue().cancelAll(this);
        super.onDestroy();
    }
}
