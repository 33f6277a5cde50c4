/*
 * Shows the signed-in account's avatar, name, sex and phone. They come first from the values saved
 * in IOUtil and then from getUserInfo.app, whose reply also updates the saved copy. Edits come
 * back through onActivityResult. Only a changed value is sent, and it is shown and saved locally
 * only after update.app succeeds. userName and sexType hold the current values, separate from the
 * label text. Requests are tagged with this activity and cancelled in onDestroy. A failure whose
 * message equals the token_invalid string calls App.tokenFailed.
 */
package com.sellerio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sellerio.R;
import com.sellerio.entity.User;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.IOUtil;
import com.sellerio.util.RoundImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * @describe 个人信息界面（主界面侧栏头部进入）
 * Shows the avatar, name, sex and phone from getUserInfo. The name and sex rows open
 * ModNickNameActivity and ModSexActivity; those only hand the new value back, and this screen
 * saves it with update.app and shows it.
 */
public class AccountInfoActivity extends BaseActivity {
    /**
     * Request codes that tell onActivityResult which editor returned.
     */
    private static final int MOD_NICKNAME = 1;
    private static final int MOD_SEX = 2;
    /** The name row's text while the account has no name; ModNickNameActivity then starts empty. */
    private static final String NO_NICKNAME = "用户昵称";

    private RoundImageView iv_avatar;
    private TextView tv_nickname;
    private TextView tv_sex;
    private TextView tv_phone;
    /**
     * The real name, "" when there is none; the name row then shows NO_NICKNAME instead.
     */
    private String userName = "";
    /** 0 男, 1 女 */
    private int sexType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);
        iv_avatar = (RoundImageView) findViewById(R.id.iv_avatar);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);
        tv_sex = (TextView) findViewById(R.id.tv_sex);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        RelativeLayout rl_nickname = (RelativeLayout) findViewById(R.id.rl_nickname);
        RelativeLayout rl_sex = (RelativeLayout) findViewById(R.id.rl_sex);
        rl_nickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountInfoActivity.this, ModNickNameActivity.class);
                // Passes the row's text, which is NO_NICKNAME when the account has no name.
                intent.putExtra("nickname", tv_nickname.getText().toString());
                startActivityForResult(intent, MOD_NICKNAME);
            }
        });
        rl_sex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountInfoActivity.this, ModSexActivity.class);
                // The editor receives and returns sex as the text 男 or 女, not as 0 or 1.
                intent.putExtra("sex", sexType == 0 ? "男" : "女");
                startActivityForResult(intent, MOD_SEX);
            }
        });
        initTitle();
        // 先显示本地保存的信息，再向服务器取
        showUser(IOUtil.getInstance(getApplicationContext()).getUserName(),
                "女".equals(IOUtil.getInstance(getApplicationContext()).getUserGender()) ? 1 : 0);
        // The phone row starts with the saved login, the same value sent as phone in requests.
        tv_phone.setText(IOUtil.getInstance(getApplicationContext()).getUser());
        showAvatar(IOUtil.getInstance(getApplicationContext()).getUserAvatar());
        getUserInfo();
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.iv_title);
        ImageView left = (ImageView) findViewById(R.id.iv_title_return);
        title.setText(getResources().getString(R.string.account_info));
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showUser(String name, int sex) {
        // A null name is stored as "", so later comparisons and saves need no null check.
        userName = name == null ? "" : name;
        sexType = sex;
        tv_nickname.setText(TextUtils.isEmpty(userName) ? NO_NICKNAME : userName);
        tv_sex.setText(sexType == 0 ? "男" : "女");
    }

    /** avatarUrl: the whole address, "" when the account has none */
    private void showAvatar(String avatarUrl) {
        if (TextUtils.isEmpty(avatarUrl)) {
            // Accounts without a photo show the bundled default head.
            iv_avatar.setImageResource(R.drawable.head_default);
        } else {
            ImageLoader.getInstance().displayImage(avatarUrl, iv_avatar);
        }
    }

    private void getUserInfo() {
        Map<String, String> params = new HashMap<>();
        // Both server calls identify the account by the saved phone and token.
        params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
        SelleRioRequest getUserInfoReq = new SelleRioRequest(Request.Method.POST, false,
                VolleyUtil.basicURL + "/homebox/user/getUserInfo.app", params, new SelleRioRequest.SelleRioListener() {
            @Override
            public void onSuccess(Object data) {
                User user = new Gson().fromJson(data.toString(), User.class);
                // An empty head photo or "0" means no avatar. Any other value is a path appended
                // to VolleyUtil.imgURL.
                String avatarUrl = TextUtils.isEmpty(user.getHeadPhoto()) || "0".equals(user.getHeadPhoto())
                        ? "" : VolleyUtil.imgURL + user.getHeadPhoto();
                showAvatar(avatarUrl);
                showUser(user.getUserName(), user.getSexType());
                // The phone row keeps the saved value if the reply has none.
                if (!TextUtils.isEmpty(user.getPhone())) {
                    tv_phone.setText(user.getPhone());
                }
                // Saved as the full address or "", the form onCreate passes back to showAvatar.
                IOUtil.getInstance(getApplicationContext()).saveUserAvatar(avatarUrl);
                saveLocal();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                if (message.equals(getResources().getString(R.string.token_invalid))) {
                    App.tokenFailed(AccountInfoActivity.this);
                }
            }
        });
        getUserInfoReq.setTag(this);
        VolleyUtil.getRequestQueue().add(getUserInfoReq);
    }

    /**
     * 保存修改后的姓名和性别（头像不变，不发送）
     */
    private void updateUserInfo(final String name, final int sex) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
        // Both fields are always sent, so a name edit resends the current sex and a sex edit
        // resends the current name.
        params.put("userName", name);
        params.put("sexType", String.valueOf(sex));
        SelleRioRequest updateReq = new SelleRioRequest(Request.Method.POST, false,
                VolleyUtil.basicURL + "/homebox/user/update.app", params, new SelleRioRequest.SelleRioListener() {
            @Override
            public void onSuccess(Object data) {
                // The screen and the saved copy change only after the server accepts; on error or
                // failure the old values stay.
                showUser(name, sex);
                saveLocal();
                Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                if (message.equals(getResources().getString(R.string.token_invalid))) {
                    App.tokenFailed(AccountInfoActivity.this);
                }
            }
        });
        updateReq.setTag(this);
        VolleyUtil.getRequestQueue().add(updateReq);
    }

    /** Keeps the shown name and sex in IOUtil, where the drawer header and the shop page read them. */
    private void saveLocal() {
        IOUtil.getInstance(getApplicationContext()).saveUserName(userName);
        IOUtil.getInstance(getApplicationContext()).saveUserGender(sexType == 0 ? "男" : "女");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor or missing data changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == MOD_NICKNAME) {
            String name = data.getStringExtra("nickname");
            // An empty or unchanged name sends no request.
            if (!TextUtils.isEmpty(name) && !name.equals(userName)) {
                updateUserInfo(name, sexType);
            }
        } else if (requestCode == MOD_SEX) {
            // Any value other than 男, including a missing one, counts as 1.
            int sex = "男".equals(data.getStringExtra("sex")) ? 0 : 1;
            if (sex != sexType) {
                updateUserInfo(userName, sex);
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
        // Cancels this screen's pending requests before teardown, so their callbacks are not
        // delivered to a destroyed activity.
        VolleyUtil.getRequestQueue().cancelAll(this);
        super.onDestroy();
    }
}
