/*
 * Takes a photo of a QR code with the camera app, decodes it on the device with ZXing and sends
 * the text through a chain of server calls chosen by the "type" extra. onCreate opens the camera.
 * onActivityResult decodes pictureFile, shows the loading dialog and starts one of three chains:
 * box code to box id, then the registration check, then registration; gateway code to gateway id,
 * then binding; door guard code to guard id, then binding. Each step's success starts the next
 * one, so the dialog stays up until the last step or a QrListener failure closes it. All requests
 * are tagged with the activity and cancelled in onDestroy.
 */
package com.sellerio.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sellerio.R;
import com.sellerio.fragment.LoadingDialogFragment;
import com.sellerio.request.SelleRioRequest;
import com.sellerio.request.VolleyUtil;
import com.sellerio.util.App;
import com.sellerio.util.IOUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * 扫描二维码：用相机应用拍下二维码，解出其中的文字后交给服务器。
 * type "qrcode"：箱子的二维码，注册箱子，当前用户成为管理员（绑定第一步）；
 * type "qrcode2"：网关的二维码，绑定到 boxId 的箱子（第二步）；
 * type "qrcode_doorbell"：门禁的二维码，绑定到 boxId 的箱子。
 */
public class QrCodeActivity extends BaseActivity {
    public static final String QRCODE = "qrcode";
    public static final String QRCODE_GATEWAY = "qrcode2";
    public static final String QRCODE_DOORBELL = "qrcode_doorbell";
    /** 拍照的requestCode */
    private static final int TAKE_QR_PICTURE = 5;
    /** 解码前把照片缩到长边不超过这么多像素 */
    private static final int MAX_SIDE = 1200;

    /**
     * Any value other than qrcode2 or qrcode_doorbell, including a missing extra, is handled as
     * the box code.
     */
    private String type;
    private String boxId;
    private File pictureFile;
    private LoadingDialogFragment mLoadingDialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        type = getIntent().getStringExtra("type");
        boxId = getIntent().getStringExtra("boxId");
        // The gateway and guard bindings use this field; without a non-empty extra, the saved box
        // is used.
        if (boxId == null || boxId.equals("")) {
            boxId = IOUtil.getInstance(getApplicationContext()).getBox();
        }
        // The path is fixed, so a result that arrives after the activity is recreated still finds
        // the photo the camera wrote.
        pictureFile = new File(Environment.getExternalStorageDirectory(), "qrcode.jpg");
        initTitle();
        findViewById(R.id.tv_take_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        // 进入即打开相机；旋转重建时不再打开
        if (savedInstanceState == null) {
            takePicture();
        }
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.iv_title);
        ImageView left = (ImageView) findViewById(R.id.iv_title_return);
        TextView hint = (TextView) findViewById(R.id.tv_qr_hint);
        if (QRCODE_GATEWAY.equals(type)) {
            title.setText(getString(R.string.scan_gateway));
            hint.setText(getString(R.string.scan_gateway_hint));
        } else if (QRCODE_DOORBELL.equals(type)) {
            title.setText(getString(R.string.scan_doorbell));
            hint.setText(getString(R.string.scan_doorbell_hint));
        } else {
            title.setText(getString(R.string.scan_box));
            hint.setText(getString(R.string.scan_box_hint));
        }
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 请相机应用拍一张照片，存到 pictureFile
     */
    private void takePicture() {
        // 删掉上次的照片，免得相机没有拍成时又解出旧的二维码
        pictureFile.delete();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera app write the full-size photo to pictureFile instead of
        // returning only a thumbnail in the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
        try {
            startActivityForResult(intent, TAKE_QR_PICTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "未找到相机应用", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera, or any other request code, does nothing; the take-picture text can
        // start the camera again.
        if (requestCode != TAKE_QR_PICTURE || resultCode != RESULT_OK) {
            return;
        }
        String text = decode(pictureFile);
        // No dialog has been shown yet, so a toast is enough and the user can retake the photo.
        if (text == null) {
            Toast.makeText(this, "照片中没有找到二维码，请重新拍照", Toast.LENGTH_SHORT).show();
            return;
        }
        mLoadingDialogFragment = new LoadingDialogFragment();
        mLoadingDialogFragment.show(getFragmentManager(), "LoadingDialogFragment");
        if (QRCODE_GATEWAY.equals(type)) {
            getGateWayIdByOriginValue(text);
        } else if (QRCODE_DOORBELL.equals(type)) {
            getGuardIdByOriginValue(text);
        } else {
            getBoxIdByWeiXinParam(text);
        }
    }

    /**
     * 解出照片中二维码的文字，没有二维码时为null
     */
    private static String decode(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, without allocating pixels.
        options.inJustDecodeBounds = true;
        decodeFile(file, options);
        int side = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        // inSampleSize doubles until the long side fits. A 4000x3000 photo gives 4000 > 1200 at 1
        // and 2000 at 2, then 1000 at 4, so it is decoded at 1000x750. If the first pass could not
        // read the file, side is not above MAX_SIDE, the loop is skipped and the second decode
        // returns null.
        while (side / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decodeFile(file, options);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel; with the long side capped near 1200 this stays at roughly 1.44
        // million ints at most.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels are already copied into the array, so the bitmap is freed before the slower
        // decoding.
        bitmap.recycle();
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Only QR codes are looked for, TRY_HARDER spends more time per image, and the text is
        // read as UTF-8.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            // HybridBinarizer picks thresholds per local block. A ReaderException here (code not
            // found, checksum or format error) moves on to the fallback below.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            // 光线不匀的照片再用整体直方图二值化试一次
            try {
                // GlobalHistogramBinarizer uses one threshold for the whole image; if it also
                // fails, the photo holds no readable code and null is returned.
                return new QRCodeReader().decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints).getText();
            } catch (ReaderException e2) {
                return null;
            }
        }
    }

    private static Bitmap decodeFile(File file, BitmapFactory.Options options) {
        try {
            // The stream is closed in finally whether or not decoding succeeds, and a missing or
            // unreadable file gives null.
            InputStream in = new FileInputStream(file);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Every call sends the saved phone and token; callers add their own keys to the returned map.
     */
    private Map<String, String> userParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", IOUtil.getInstance(getApplicationContext()).getUser());
        params.put("token", IOUtil.getInstance(getApplicationContext()).getToken());
        return params;
    }

    private void post(String path, Map<String, String> params, QrListener listener) {
        // Tagged with the activity so that onDestroy's cancelAll drops any step of a chain that is
        // still queued.
        SelleRioRequest request = new SelleRioRequest(Request.Method.POST, false, VolleyUtil.basicURL + path, params, listener);
        request.setTag(this);
        VolleyUtil.getRequestQueue().add(request);
    }

    /** 箱子的二维码 -> boxId（在message中） */
    private void getBoxIdByWeiXinParam(String text) {
        Map<String, String> params = userParams();
        params.put("param", text);
        post("/homebox/code/getBoxIdByWeiXinParam.app", params, new QrListener() {
            @Override
            public void onSuccess(Object data) {
                // The box id comes back as the data object, and String.valueOf turns it into text
                // for the next step while the dialog stays open.
                isBoxRegistered(String.valueOf(data));
            }
        });
    }

    /** 箱子是否已有管理员：message "1" 为已有 */
    private void isBoxRegistered(final String boxId) {
        Map<String, String> params = userParams();
        params.put("boxId", boxId);
        post("/homebox/box/isBoxRegistered.app", params, new QrListener() {
            @Override
            public void onSuccess(Object data) {
                if ("1".equals(String.valueOf(data))) {
                    mLoadingDialogFragment.dismiss();
                    Toast.makeText(QrCodeActivity.this, "该箱子已有管理员，请联系管理员添加您为用户", Toast.LENGTH_LONG).show();
                } else {
                    // Any other answer, including a missing one that String.valueOf reads as
                    // "null", goes on to registration.
                    registerBox(boxId);
                }
            }
        });
    }

    /** 注册箱子，当前用户成为管理员，然后扫描网关（第二步） */
    private void registerBox(final String boxId) {
        Map<String, String> params = userParams();
        params.put("boxId", boxId);
        post("/homebox/box/registerBox.app", params, new QrListener() {
            @Override
            public void onSuccess(Object data) {
                mLoadingDialogFragment.dismiss();
                // The new box is saved as the user's box before ScanFinishActivity opens, and this
                // screen closes.
                IOUtil.getInstance(getApplicationContext()).saveBox(boxId);
                Intent intent = new Intent(QrCodeActivity.this, ScanFinishActivity.class);
                intent.putExtra("boxId", boxId);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /** 网关的二维码 -> 网关id（在message中） */
    private void getGateWayIdByOriginValue(String text) {
        Map<String, String> params = userParams();
        params.put("originValue", text);
        post("/homebox/code/getGateWayIdByOriginValue.app", params, new QrListener() {
            @Override
            public void onSuccess(Object data) {
                updateGateWayId(String.valueOf(data));
            }
        });
    }

    /** 把网关绑定到箱子，然后进入绑定成功（第二步完成） */
    private void updateGateWayId(String gateWayId) {
        Map<String, String> params = userParams();
        // Uses the boxId field (from the extra or the saved box), unlike registerBox, which uses
        // its own parameter.
        params.put("boxId", boxId);
        params.put("gateWayId", gateWayId);
        post("/homebox/box/updateGateWayId.app", params, new QrListener() {
            @Override
            public void onSuccess(Object data) {
                mLoadingDialogFragment.dismiss();
                Intent intent = new Intent(QrCodeActivity.this, BindBoxSuccessActivity.class);
                intent.putExtra(BindBoxSuccessActivity.USER_TYPE, 1);
                intent.putExtra("boxId", boxId);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /** 门禁的二维码 -> 门禁id（在message中） */
    private void getGuardIdByOriginValue(String text) {
        Map<String, String> params = userParams();
        params.put("originValue", text);
        post("/homebox/code/getGuardIdByOriginValue.app", params, new QrListener() {
            @Override
            public void onSuccess(Object data) {
                boundGuard(String.valueOf(data));
            }
        });
    }

    /** 把门禁绑定到箱子，回到门禁界面（它在onResume中重新查询） */
    private void boundGuard(String guardId) {
        Map<String, String> params = userParams();
        params.put("boxId", boxId);
        params.put("guardId", guardId);
        post("/homebox/box/boundGuard.app", params, new QrListener() {
            @Override
            public void onSuccess(Object data) {
                mLoadingDialogFragment.dismiss();
                // The application context is used because the toast outlives this activity, which
                // finishes on the next line.
                Toast.makeText(getApplicationContext(), "绑定门禁成功", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * 失败时关掉等待框并提示，可以重新拍照；token失效时去登录
     */
    private abstract class QrListener implements SelleRioRequest.SelleRioListener {
        @Override
        public void onError(String message) {
            // Both failure paths close the dialog, so after any failing step the user can retake
            // the photo.
            mLoadingDialogFragment.dismiss();
            Toast.makeText(QrCodeActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(String message) {
            mLoadingDialogFragment.dismiss();
            Toast.makeText(QrCodeActivity.this, message, Toast.LENGTH_SHORT).show();
            // Only the token-invalid message, compared with the string resource, leads to
            // App.tokenFailed.
            if (message.equals(getResources().getString(R.string.token_invalid))) {
                App.tokenFailed(QrCodeActivity.this);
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
        super.onDestroy();
        VolleyUtil.getRequestQueue().cancelAll(this);
    }
}
