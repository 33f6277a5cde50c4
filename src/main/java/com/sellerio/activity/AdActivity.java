/*
 * Shows one advertisement's title, picture and text. onCreate reads the id, shows a loading dialog
 * and posts the user's phone and token to get the whole advertisement list. The success callback
 * parses that list, picks the entry whose id matches and hands it to showAd, which fills the three
 * views. Every callback closes the dialog first. The request is tagged with the activity so that
 * onDestroy can cancel it.
 */
package com.sellerio.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sellerio.R;
import com.sellerio.entity.Advertisement;
import com.sellerio.fragment.LoadingDialogFragment;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.IOUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The page of one advertisement, opened by a tap on the main screen's banner with its id in the
 * int extra "adid". The advertisement is looked up in the server's advertisement list.
 */
public class AdActivity extends BaseActivity {

    private Gson gson = new Gson();
    private int adId;

    private TextView titleTv;
    private ImageView adImg;
    private TextView contentTv;
    private LoadingDialogFragment mLoadingDialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        // With no "adid" extra the id is 0, and the page then shows only if the list holds an
        // advertisement with id 0.
        adId = getIntent().getIntExtra("adid", 0);

        titleTv = (TextView) findViewById(R.id.ad_title_tv);
        adImg = (ImageView) findViewById(R.id.ad_img);
        contentTv = (TextView) findViewById(R.id.ad_content_tv);

        initTitle();

        // Shown before the request is queued; each of the three callbacks dismisses it.
        mLoadingDialogFragment = new LoadingDialogFragment();
        mLoadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
        getAd();
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.iv_title);
        ImageView left = (ImageView) findViewById(R.id.iv_title_return);
        title.setText(getResources().getString(R.string.ad_detail));
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void getAd() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
        SelleRioRequest getAdsReq = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL + "/homebox/advertisement/getAdvertisementList.app", params, new SelleRioRequest.SelleRioListener() {
            @Override
            public void onSuccess(Object data) {
                mLoadingDialogFragment.dismiss();
                Advertisement found = null;
                try {
                    // The anonymous TypeToken subclass keeps the generic type
                    // LinkedList<Advertisement>, which a plain class literal would lose to
                    // erasure, so Gson builds Advertisement elements.
                    Type listType = new TypeToken<LinkedList<Advertisement>>() {
                    }.getType();
                    LinkedList<Advertisement> advertisements = gson.fromJson(((JSONObject) data).getString("advertisementList"), listType);
                    // Linear search: the first advertisement whose id equals adId wins, and any
                    // later duplicates are ignored.
                    for (Advertisement ad : advertisements) {
                        if (ad.getAdvertisementId() == adId) {
                            found = ad;
                            break;
                        }
                    }
                } catch (Exception e) {
                    // A missing "advertisementList" key, unparsable JSON or an answer that is not
                    // a JSONObject ends up here and leaves found null.
                    e.printStackTrace();
                }
                // An id that is not in the list is treated like a parse failure: the toast says
                // the event has ended and the views stay empty.
                if (found == null) {
                    Toast.makeText(AdActivity.this, "该活动已结束", Toast.LENGTH_SHORT).show();
                    return;
                }
                showAd(found);
            }

            @Override
            public void onError(String message) {
                mLoadingDialogFragment.dismiss();
                Toast.makeText(AdActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String message) {
                mLoadingDialogFragment.dismiss();
                Toast.makeText(AdActivity.this, message, Toast.LENGTH_SHORT).show();
                // Only the server's token-invalid message, compared with the string resource,
                // sends the user through App.tokenFailed; other failures just show the message.
                if (message.equals(getResources().getString(R.string.token_invalid))) {
                    App.tokenFailed(AdActivity.this);
                }
            }
        });
        // The activity is the tag, so cancelAll(this) in onDestroy drops the request and its
        // callbacks once the page is gone.
        getAdsReq.setTag(this);
        VolleyUtil.getRequestQueue().add(getAdsReq);
    }

    private void showAd(Advertisement ad) {
        titleTv.setText(ad.getTitle());
        // The thumbnail is a path relative to VolleyUtil.imgURL; with none, the image view keeps
        // whatever the layout gives it.
        if (!TextUtils.isEmpty(ad.getThumbnail())) {
            ImageLoader.getInstance().displayImage(VolleyUtil.imgURL + ad.getThumbnail(), adImg);
        }
        contentTv.setText(ad.getContent());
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
        super.onDestroy();
        VolleyUtil.getRequestQueue().cancelAll(this);
    }
}
