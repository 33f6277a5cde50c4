/*
 * Screen for one other user of a box, identified by the phone passed in the intent, with two
 * actions: handing over management permission to that user, or unbinding them. Tapping a row marks
 * it with an arrow, then builds and shows a bottom popup for that action. Confirming in the popup
 * sends the matching POST request with the current user's phone and token, and a loading dialog
 * stays up until the response. On success the screen finishes. On failure, a token-invalid message
 * also calls App.tokenFailed. Requests are tagged with the activity and cancelled in onDestroy.
 */
package com.sellerio.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.sellerio.R;
import com.sellerio.fragment.LoadingDialogFragment;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.IOUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 移交用户解绑盒子
 * 
 */
public class TransferUserActivity extends BaseActivity {
    /**
     * Action codes passed to initPopupWindow. They pick both the popup text and the request the
     * confirm button sends.
     */
    private final int TRANSFER_USER = 0;
    private final int UNBIND_USER = 1;

    private RelativeLayout rl_transfer_permission;
    private RelativeLayout rl_unbind_the_user;
    private LinearLayout rootView;
    /**
     * Arrow icons, one shown at a time, marking which row opened the popup.
     */
    private ImageView iv_up, iv_down;
    /**
     * Replaced for each request; the callbacks dismiss whichever instance the field holds when the
     * response arrives.
     */
    private LoadingDialogFragment mLoadingDialogFragment;
    /**
     * Phone of the target user from the intent. It is shown as the title and sent as unboundPhone
     * or newManagerPhone.
     */
    private String curUserPhone;
    /**
     * Rebuilt on every row tap, so it holds the most recently built popup.
     */
    private PopupWindow mPopupWindow;
    private Context mContext;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so the request callbacks can use it for toasts and App.tokenFailed.
        mContext = this;
        setContentView(R.layout.activity_transfer_user);
        rootView = (LinearLayout) findViewById(R.id.ll_transfer_root);
        rl_transfer_permission = (RelativeLayout) findViewById(R.id.rl_transfer_permission);
        rl_unbind_the_user = (RelativeLayout) findViewById(R.id.rl_unbind_the_user);
        iv_up = (ImageView) findViewById(R.id.iv_up);
        iv_down = (ImageView) findViewById(R.id.iv_down);
        curUserPhone = getIntent().getStringExtra("phone");
        // initTitle uses curUserPhone, so it must run after the intent extra is read.
        initTitle();
        initView();
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.iv_title);
        ImageView left = (ImageView) findViewById(R.id.iv_title_return);
        ImageView right = (ImageView) findViewById(R.id.iv_title_function);
        TextView title_right = (TextView) findViewById(R.id.tv_title_function);
        title.setText(curUserPhone);

        left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TransferUserActivity.this.finish();
            }
        });
        // Hides the title bar's right-hand icon and text.
        right.setVisibility(View.GONE);
        title_right.setVisibility(View.GONE);
    }

    private void initView() {
        rl_transfer_permission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iv_up.setVisibility(View.VISIBLE);
                iv_down.setVisibility(View.GONE);

                // A new popup is built before each show, so the type captured by its confirm
                // listener matches the row tapped.
                initPopupWindow(TRANSFER_USER);
                mPopupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
            }
        });
        rl_unbind_the_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iv_up.setVisibility(View.GONE);
                iv_down.setVisibility(View.VISIBLE);

                initPopupWindow(UNBIND_USER);
                mPopupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
            }
        });
    }

    /**
     * Each call inflates a fresh layout and replaces mPopupWindow. The final type is captured by
     * the confirm listener, and it selects both the text and the request.
     */
    private void initPopupWindow(final int type) {
        LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_window_transfer_user,
                null);
        mPopupWindow = new PopupWindow(linearLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // 点击外部消失
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        // 刷新状态
        mPopupWindow.update();
        // 点击取消时弹窗消失
        TextView cancel = (TextView) linearLayout.findViewById(R.id.tv_popup_cancel);
        TextView tv_text = (TextView) linearLayout.findViewById(R.id.tv_text);
        if (type == TRANSFER_USER)
            tv_text.setText(R.string.transfer_info);
        else
            tv_text.setText(R.string.unbind_user_info);
        TextView confirm = (TextView) linearLayout.findViewById(R.id.tv_popup_confirm);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // UNBIND_USER falls into an empty default, so either branch sends one request. The
                // popup is then dismissed at once, while the loading dialog stays up until the
                // response.
                switch (type) {
                case TRANSFER_USER:
                    transferPermission(curUserPhone);
                    break;
                case UNBIND_USER:
                    unboundBox(curUserPhone);
                default:
                    break;
                }
                mPopupWindow.dismiss();
            }
        });
    }

    /**
     * Sends no boxId, unlike transferPermission: only the caller's credentials and the phone to
     * unbind.
     */
    private void unboundBox(String unboundPhone) {
        Map<String, String> params = new HashMap<String, String>();
        mLoadingDialogFragment = new LoadingDialogFragment();
        mLoadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
        params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
        params.put("unboundPhone", unboundPhone);
        SelleRioRequest unboundBoxReq = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL
                + "/homebox/box/unboundBox.app", params, new SelleRioRequest.SelleRioListener() {
            @Override
            public void onSuccess(Object data) {
                mLoadingDialogFragment.dismiss();
                TransferUserActivity.this.finish();
            }

            @Override
            public void onError(String message) {
                mLoadingDialogFragment.dismiss();
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }

            // Only onFailure checks for the token-invalid case, comparing the message with the
            // token_invalid string resource. onError only shows a toast.
            @Override
            public void onFailure(String message) {
                mLoadingDialogFragment.dismiss();
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                if (message.equals(getResources().getString(R.string.token_invalid))) {
                    App.tokenFailed(mContext);
                }
            }

        });
        // Tagged with this activity instance so that onDestroy cancels exactly this screen's
        // requests.
        unboundBoxReq.setTag(this);
        VolleyUtil.getRequestQueue().add(unboundBoxReq);
    }

    private void transferPermission(String newManagerPhone) {
        mLoadingDialogFragment = new LoadingDialogFragment();
        mLoadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
        // The box id comes from the box stored through IOUtil, not from the intent.
        params.put("boxId", IOUtil.getInstance(getApplicationContext()).getBox());
        params.put("newManagerPhone", newManagerPhone);
        SelleRioRequest transferPermissionReq = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL
                + "/homebox/box/transferPermission.app", params, new SelleRioRequest.SelleRioListener() {
            @Override
            public void onSuccess(Object data) {
                mLoadingDialogFragment.dismiss();
                TransferUserActivity.this.finish();
            }

            @Override
            public void onError(String message) {
                mLoadingDialogFragment.dismiss();
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                mLoadingDialogFragment.dismiss();
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                if (message.equals(getResources().getString(R.string.token_invalid))) {
                    App.tokenFailed(mContext);
                }
            }

        });
        transferPermissionReq.setTag(this);
        VolleyUtil.getRequestQueue().add(transferPermissionReq);
    }

     @Override
     protected void onDestroy() {
     super.onDestroy();
     // Cancels any transfer or unbind request still pending, so its callbacks don't finish or
     // toast for a destroyed screen.
     VolleyUtil.getRequestQueue().cancelAll(this);
     }
}
