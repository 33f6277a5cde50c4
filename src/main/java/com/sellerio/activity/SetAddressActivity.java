/*
 * Collects an address from a map screen plus a typed detail line, then posts it with the stored
 * phone, token and box id to the server. Tapping the address row or its text opens
 * SetAddressMapActivity for GO_MAP, and that result fills the location fields and both text views.
 * The title bar's confirm button requires both texts to be non-empty, shows a loading dialog and
 * calls updateAddress. On success, without is_login the user is sent to SetUserActivity for
 * GO_USER, and this screen closes once that returns OK; with is_login the screen closes at once.
 */
package com.sellerio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class SetAddressActivity extends BaseActivity {
    /**
     * Intent extra key; when true the caller also passes province, city, district, street,
     * community, coordinates and detail to prefill the form.
     */
    public static final String IS_LOGIN = "is_login";
    /**
     * Request codes that onActivityResult uses to tell the map result from the user-setup result.
     */
    private final static int GO_MAP = 10;
    private final static int GO_USER = 11;
    private TextView address_tv;
    private EditText detail_et;
    /**
     * Location parts filled by the prefill extras or the map result; each is sent unchanged as a
     * POST parameter in updateAddress.
     */
    private String province, city, district, street, community, longitude, latitude;
    private LoadingDialogFragment mLoadingDialogFragment;
    /**
     * Decides three things: whether the form is prefilled, whether the step header is hidden, and
     * whether a successful save closes this screen or moves on to SetUserActivity.
     */
    private boolean is_login = false;
    /**
     * Used as the boxId parameter only when the box id stored through IOUtil is an empty string.
     */
    private String boxId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_address);
        boxId = getIntent().getStringExtra("boxId");
        RelativeLayout address_layout = (RelativeLayout) findViewById(R.id.address_layout);
        address_tv = (TextView) findViewById(R.id.address_tv);
        detail_et = (EditText) findViewById(R.id.detail_et);
        // Both the row and the text open the map, so a tap anywhere on the address area starts the
        // same request.
        address_layout.setOnClickListener(new ClickMap());
        address_tv.setOnClickListener(new ClickMap());

        is_login = getIntent().getBooleanExtra(IS_LOGIN, false);
        if (is_login) {
            province = getIntent().getStringExtra("province");
            city = getIntent().getStringExtra("city");
            district = getIntent().getStringExtra("district");
            street = getIntent().getStringExtra("street");
            community = getIntent().getStringExtra("community");
            // Coordinates arrive here as double extras and become strings by concatenation, so a
            // missing extra is sent as "0.0"; the map path returns them as string extras instead.
            latitude = "" + getIntent().getDoubleExtra("latitude", 0.0);
            longitude = "" + getIntent().getDoubleExtra("longitude", 0.0);
            // The display text joins province, city, district and street with no separator, e.g.
            // parts A, B, C, D show as "ABCD".
            address_tv.setText(getIntent().getStringExtra("province") + getIntent().getStringExtra("city")
                    + getIntent().getStringExtra("district") + getIntent().getStringExtra("street"));
            detail_et.setText(getIntent().getStringExtra("detail"));
        }
        initTitle();
        initStepTitle();
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.iv_title);
        ImageView left = (ImageView) findViewById(R.id.iv_title_return);
        ImageView right = (ImageView) findViewById(R.id.iv_title_function);
        TextView title_right = (TextView) findViewById(R.id.tv_title_function);
        title.setText(getResources().getString(R.string.set_address));

        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        right.setVisibility(View.GONE);
        title_right.setVisibility(View.VISIBLE);
        title_right.setText(getResources().getString(R.string.confirm));
        // Confirm is the only control that starts the upload.
        title_right.setOnClickListener(new ClickFinish());
    }

    private void initStepTitle() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_common_vice_title);
        TextView third = (TextView) findViewById(R.id.tv_third);
        // The step header is shown only in the non-login flow; the third step label is tinted in
        // both flows.
        if (is_login) {
            linearLayout.setVisibility(View.GONE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
        }
        third.setTextColor(getResources().getColor(R.color.orange_light));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK leave the current fields and text untouched.
        switch (requestCode) {
            case GO_MAP:
                if (resultCode == RESULT_OK) {
                    province = data.getStringExtra("province");
                    city = data.getStringExtra("city");
                    district = data.getStringExtra("district");
                    street = data.getStringExtra("street");
                    community = data.getStringExtra("community");
                    longitude = data.getStringExtra("longitude");
                    latitude = data.getStringExtra("latitude");
                    address_tv.setText(province + city + district + street);
                    // The community returned by the map becomes the editable detail text,
                    // replacing anything typed before.
                    detail_et.setText(community);
                    detail_et.setFocusable(true);
                }
                break;
            case GO_USER:
                // Once SetUserActivity reports success this screen closes as well, so back
                // navigation skips it.
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
        }
    }

    private void updateAddress() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
        // The box id stored through IOUtil takes priority; the intent's boxId is the fallback only
        // for an empty stored value.
        if(IOUtil.getInstance(getApplicationContext()).getBox().equals("")){
            params.put("boxId", boxId);
        }else{
            params.put("boxId", IOUtil.getInstance(getApplicationContext()).getBox());
        }
        params.put("province", province);

        params.put("city", city);
        params.put("district", district);
        params.put("street", street);
        params.put("community", community);
        params.put("detail", detail_et.getText().toString());
        params.put("longitude", longitude);
        params.put("latitude", latitude);

        // Each of the three callbacks dismisses the loading dialog created in ClickFinish, so
        // updateAddress depends on ClickFinish having set it first.
        SelleRioRequest updateAddressReq = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL + "/homebox/box/updateAddress.app", params,
                new SelleRioRequest.SelleRioListener() {
                    @Override
                    public void onSuccess(Object data) {
                        mLoadingDialogFragment.dismiss();
                        Toast.makeText(SetAddressActivity.this, "设置完成", Toast.LENGTH_SHORT).show();
                        // Outside the login flow the setup continues with SetUserActivity, started
                        // for a result so that its success also finishes this screen.
                        if (!is_login) {
                            Intent intent = new Intent(SetAddressActivity.this, SetUserActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivityForResult(intent, GO_USER);
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        mLoadingDialogFragment.dismiss();
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(String message) {
                        mLoadingDialogFragment.dismiss();
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        // Only a failure whose message equals the token_invalid string resource
                        // hands the activity to App.tokenFailed; other failures just show their
                        // message.
                        if (message.equals(getResources().getString(R.string.token_invalid))) {
                            App.tokenFailed(SetAddressActivity.this);
                        }
                    }
                });
        // Tagging with the activity lets onDestroy cancel this request by tag.
        updateAddressReq.setTag(this);
        VolleyUtil.getRequestQueue().add(updateAddressReq);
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
    public void onDestroy() {
        super.onDestroy();
        // Cancelling everything tagged with this activity keeps callbacks from running after the
        // screen is destroyed.
        VolleyUtil.getRequestQueue().cancelAll(this);
    }

    /**
     * Both the address row and the address text get their own instance, and each starts the map
     * for GO_MAP.
     */
    protected class ClickMap implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SetAddressActivity.this, SetAddressMapActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, GO_MAP);
        }
    }

    protected class ClickFinish implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The address text is set only by the prefill or by a map result, so this check also
            // requires a chosen location as well as a typed detail.
            if (!address_tv.getText().toString().equals("") && !detail_et.getText().toString().equals("")) {
                mLoadingDialogFragment = new LoadingDialogFragment();
                mLoadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
                // App.setUserFlag is set before the request is sent, so it stays set even when the
                // request fails.
                App.setUserFlag = true;
                //与后台交互
                updateAddress();
            } else {
                Toast.makeText(SetAddressActivity.this, "请先设置地址", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
