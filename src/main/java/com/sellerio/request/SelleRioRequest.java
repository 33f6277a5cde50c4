/*
 * Wraps Volley's string request so a call can send plain or AES-encrypted parameters and hand the
 * parsed answer to a three-way callback. One random AES key is made per process in the static
 * block, and its RSA-encrypted form is sent in a "secret" header whenever encryption is on;
 * answers to encrypted requests are decrypted with that same key. GET parameters are folded into
 * the URL at construction, while other methods get them from getParams and getBody writes them,
 * plus any images, as a multipart form. The response listener parses JSON and picks the field
 * passed to onSuccess by matching the URL.
 */
package com.sellerio.request;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sellerio.request.requestUtils.AESUtils;
import com.sellerio.request.requestUtils.MD5Utils;
import com.sellerio.request.requestUtils.RSAUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络请求类，支持用post加密的方式请求
 *
 */
public class SelleRioRequest extends StringRequest {


    /**
     * Shared by every instance: the hex output of MD5Utils over the hex text of a random 128-bit
     * number. It stays null if MD5Utils throws in the static block.
     */
    private static final String AES_KEY;
    /**
     * The AES key encrypted with RSA_PUBLIC_KEY by RSAUtils, sent by getHeaders; null if either
     * call in the static block throws.
     */
    private static final String RSA_HEAD;
    private static final String RSA_PUBLIC_KEY="MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDJy5uOmM55mcZcIvCHLR/uJrrjwWfEhZxNG5pjf4Cmk4dDNdTqgaCOmSxOoBYkMnBw/iBxITxK4vy//rGfXnEOSGyKTjUw9Jfq/Z4Dc61fplZKDQ+xDDI8ZPXEPuZhYln3uZSKuIoDxKVjb+kEnMVhRmB14NwHU7yvHtdrktmETQIDAQAB";

    static {
        // Locals are needed because a static final field must be assigned exactly once, so the
        // assignment happens after the try whether or not it failed.
        String aesKey = null, rsaHead = null;
        try {
            // BigInteger(128, SecureRandom) lies in [0, 2^128), so its hex text has at most 32
            // digits before hashing.
            aesKey = MD5Utils.encryptToHex(new BigInteger(128, new SecureRandom()).toString(16));
            rsaHead = RSAUtils.base64EncryptByPublicKey(aesKey,RSA_PUBLIC_KEY);
        } catch (Exception e) {
            // A failure is only logged, so the class still loads with null key fields.
            Log.e("qqq",e.toString());
        }
        AES_KEY = aesKey;
        RSA_HEAD = rsaHead;
    }

    /**
     * Read by getParams for non-GET methods; GET parameters were already put into the URL.
     */
    private final Map<String, String> mParams;
    /**
     * Each key is both the form field name and the file base name; null when built through the
     * shorter constructors.
     */
    private final Map<String,byte[]> mImages;
    /**
     * Turns on the encrypted "data" body parameter and the "secret" header.
     */
    private final boolean mEncrypt;

    /**
     * Plain GET with no encryption and no images.
     */
    public SelleRioRequest(String url, Map<String, String> params, SelleRioListener listener) {
        this(Method.GET, false, url, params, listener);
        setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        setShouldCache(false);
    }

    public SelleRioRequest(int method, boolean encrypt, String url, final Map<String, String> params, final SelleRioListener listener) {
        this(method, encrypt, url, params, null, listener);
        setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        setShouldCache(false);
    }

    /**
     * The URL is computed in the super call because Volley fixes it at construction; encodeUrl is
     * static because it runs before the instance exists. Both Volley listeners wrap the same
     * SelleRioListener.
     */
    public SelleRioRequest(int method, boolean encrypt, String url, final Map<String, String> params, Map<String,byte[]> images, final SelleRioListener listener) {
        super(method, encodeUrl(method, encrypt, url, params, listener), new SelleRioStringListener(encrypt, url, listener), new SelleRioErrorListener(
                        listener));
        mEncrypt = encrypt;
        mParams = params;
        mImages = images;
        // 20000 ms timeout with zero retries, so a slow request is reported once instead of
        // resent; caching is off so every call reaches the network.
        setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        setShouldCache(false);
    }

    /**
     * URL-encodes the map, then AES-encrypts that text under the shared key into Base64, e.g.
     * {a=1} becomes the encryption of "a=1&".
     */
    private static String encryptParams(Map<String, String> params, String paramsEncoding) throws Exception {
        return AESUtils.encryptToBase64(encodeParams(params, paramsEncoding), AES_KEY);
    }

    /**
     * Inverse of encryptParams, used on the "data" field of encrypted answers.
     */
    private static String decryptData(String data) throws Exception {
        return AESUtils.decryptByBase64(data, AES_KEY);
    }

    /**
     * Builds key=value pairs, each followed by '&' including the last, in the map's iteration
     * order; {"q":"a b"} gives "q=a+b&" since URLEncoder turns spaces into '+'.
     */
    private static String encodeParams(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString();
        } catch (UnsupportedEncodingException uee) {
            // Rewrapped unchecked so callers need no checked exception.
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    /**
     * Only GET with a non-empty map changes the URL; every other case returns it unchanged. With
     * encryption the whole query collapses into one parameter, giving url?data=<URL-encoded
     * Base64>&.
     */
    private static String encodeUrl(int method, boolean encrypt, String url, Map<String, String> params, final SelleRioListener listener) {
        if (method == Method.GET && params != null && !params.isEmpty()) {
            if (!encrypt) {
                url += "?" + encodeParams(params, "UTF-8");
            } else {
                try {
                    Map<String, String> ret = new HashMap<String, String>();
                    ret.put("data", encryptParams(params, "UTF-8"));
                    url += "?" + encodeParams(ret, "UTF-8");
                } catch (Exception e) {
                    // The listener is told, and the URL is returned without a query, so the
                    // request is still built.
                    listener.onError("加密数据失败");
                }
            }
        }
        return url;
    }

    /**
     * Maps Volley error types to fixed messages; unmatched types keep the default text, and with a
     * null listener the error is dropped.
     */
    private static class SelleRioErrorListener implements Response.ErrorListener {

        private final SelleRioListener mListener;

        public SelleRioErrorListener(SelleRioListener listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mListener != null) {
                String errorMessage = "未知异常";
                if (error instanceof AuthFailureError) {
                    errorMessage = "身份验证异常";
                } else if (error instanceof NoConnectionError) {
                    errorMessage = "网络连接异常";
                } else if (error instanceof NetworkError) {
                    errorMessage = "网络异常";
                } else if (error instanceof ParseError) {
                    errorMessage = "数据解析异常";
                } else if (error instanceof ServerError) {
                    errorMessage = "服务器响应异常";
                } else if (error instanceof TimeoutError) {
                    errorMessage = "连接超时";
                }
                Log.i("qqq", "VolleyError == "+error.toString());
                mListener.onError(errorMessage);
            }
        }
    }

    /**
     * Keeps the URL and encrypt flag because the field handed to onSuccess depends on both.
     */
    private static class SelleRioStringListener implements Response.Listener<String> {

        private final SelleRioListener mListener;

        private final boolean mEncrypt;

        private final String mUrl;

        public SelleRioStringListener(boolean encrypt, String url, SelleRioListener listener) {
            mEncrypt = encrypt;
            mListener = listener;
            mUrl = url;
        }

        @Override
        public void onResponse(String response) {
            if (mListener != null) {
                try {
                    Log.d("hxd", mUrl+"?????" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    // URLs containing this REST path get the whole parsed object without "result"
                    // being read.
                    if(mUrl.contains("www.aikuaidi.cn/rest/")){
                        this.mListener.onSuccess(jsonObject);
                        return;
                    }
                    // getBoolean throws if "result" is missing, which ends in the parse-error
                    // callback below.
                    boolean result = jsonObject.getBoolean("result");
                    if (result) {
                        Object data = null;
                        if (mEncrypt) {
                            String decryptData = decryptData(jsonObject.getString("data"));
                            // The decrypted text is typed by its first character: "{" gives a
                            // JSONObject, "[" a JSONArray, anything else a scalar.
                            if (decryptData.startsWith("{")) {
                                data = new JSONObject(decryptData);
                            } else if (decryptData.startsWith("[")) {
                                data = new JSONArray(decryptData);
                            } else {
                                // Wrapping lets org.json parse a bare value, e.g. decrypted "42"
                                // becomes {"x":42} and yields a number, and "\"ok\"" yields the
                                // string ok.
                                data = new JSONObject(String.format("{\"x\":%s}", decryptData)).get("x");
                            }
                        } else {
                            // these endpoints deliver their result in "message"
                            if (!mUrl.contains("/homebox/user/getCode.app") &&
                                    !mUrl.contains("/homebox/user/validateCode.app") &&
                                    !mUrl.contains("/homebox/user/updatePasswd.app") &&
                                    !mUrl.contains("/homebox/box/isBoxRegistered.app") &&
                                    !mUrl.contains("/homebox/courier/getWallet.app") &&
                                    !mUrl.contains("/homebox/box/registerBox.app") &&
                                    !mUrl.contains("/homebox/box/openBox.app") &&
                                    !mUrl.contains("/homebox/user/deleteConsignee.app") &&
                                    !mUrl.contains("/homebox/user/updateConsignee.app") &&
                                    !mUrl.contains("/homebox/user/addConsignee.app") &&
                                    !mUrl.contains("/homebox/express/saveExpress.app") &&
                                    !mUrl.contains("/homebox/express/updateExpress.app") &&
                                    !mUrl.contains("/homebox/guarantee/save.app") &&
                                    !mUrl.contains("/homebox/user/logout.app") &&
                                    !mUrl.contains("/homebox/user/validateToken.app") &&
                                    !mUrl.contains("/homebox/box/getBoundStatus.app") &&
                                    !mUrl.contains("/homebox/code/getBoxIdByWeiXinParam.app") &&
                                    !mUrl.contains("/homebox/code/getGateWayIdByOriginValue.app") &&
                                    !mUrl.contains("/homebox/shop/getShop.app") &&
                                    !mUrl.contains("/homebox/box/getBoundGuard.app") &&
                                    !mUrl.contains("/homebox/code/getGuardIdByOriginValue.app") &&
                                    !mUrl.contains("/homebox/box/unboundGuard.app") &&
                                    !mUrl.contains("/homebox/box/openGuard.app") &&
                                    !mUrl.contains("/homebox/user/updateGuardInfo.app") &&
                                    !mUrl.contains("/homebox/user/getGuardInfo.app")
                            ) {
                                // these endpoints get the whole response object
                                if ((mUrl.contains("/homebox/user/update.app") ||
                                        mUrl.contains("/homebox/box/updateAddress.app") ||
                                        mUrl.contains("/homebox/box/boundBox.app") ||
                                        mUrl.contains("/homebox/box/transferPermission.app") ||
                                        mUrl.contains("/homebox/box/unboundBox.app") ||
                                        mUrl.contains("/homebox/box/updateGateWayId.app") ||
                                        mUrl.contains("/homebox/box/cancleOrder.app") ||
                                        mUrl.contains("/homebox/box/deleteOrder.app") ||
                                        mUrl.contains("/homebox/box/boundGuard.app"))) {
                                    // The whole object, so the caller can read fields besides
                                    // "data".
                                    data = jsonObject;
                                } else {
                                    // Throws if "data" is absent, reported as a parse error; a
                                    // JSON null arrives as JSONObject.NULL.
                                    data = jsonObject.get("data");
                                }
                            } else {
                                // Matching is by substring and the "message" list is tested first,
                                // so a URL matching both lists gets "message".
                                data = jsonObject.get("message");
                            }
                        }
                        this.mListener.onSuccess(data);
                    } else {
                        // A false "result" passes the server's text; a missing "message" throws
                        // and becomes onError instead.
                        this.mListener.onFailure(jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    // An answer that can't be read (not JSON, a field missing, data that doesn't
                    // decrypt) is reported like Volley's parse error, so the caller stops waiting.
                    mListener.onError("数据解析异常");
                }
            }
        }
    }


    /**
     * GET returns null since parameters are already in the URL. An encrypted POST with parameters
     * sends one "data" field; every other case sends mParams as given, possibly null.
     */
    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> ret;
        if (getMethod() == Method.GET) {
            ret = null;
        } else if (mEncrypt && getMethod() == Method.POST && mParams != null && mParams.size() > 0) {
            ret = new HashMap<String, String>();
            try {
                Log.i("qqq","|"+RSA_HEAD+"|");
                ret.put("data", encryptParams(mParams, getParamsEncoding()));
            } catch (Exception e) {
                // Encryption failure surfaces as Volley's AuthFailureError, so the error listener
                // reports it as an authentication problem.
                throw new AuthFailureError("加密数据失败");
            }
        } else {
            ret = mParams;
        }
        return ret;
    }

    /**
     * Only the "secret" header is sent, and only when encryption is on; otherwise the map is
     * empty.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> ret = new HashMap<String, String>();
        if (mEncrypt) {
            ret.put("secret", RSA_HEAD);
        }
        return ret;
    }

    /**
     * Built once per process from the low 32 bits of both clocks as eight hex digits each, e.g.
     * "Boundary+0000ABCD12345678".
     */
    private final static String kYEGMultipartFormBoundary = String.format("Boundary+%08X%08X", (int) System.nanoTime(), (int) System.currentTimeMillis());
    private final static String kYEGMultipartFormCRLF = "\r\n";
    /**
     * Each part opens with CRLF, "--", boundary, CRLF; the leading CRLF also ends the previous
     * part's content.
     */
    private final static String kYEGMultipartFormInitialBodyBoundary = (kYEGMultipartFormCRLF + "--" + kYEGMultipartFormBoundary + kYEGMultipartFormCRLF);
    /**
     * Closing delimiter, marked by the trailing "--".
     */
    private final static String kYEGMultipartFormInitialFinalBoundary = (kYEGMultipartFormCRLF + "--" + kYEGMultipartFormBoundary + "--" + kYEGMultipartFormCRLF);

    /**
     * Always multipart, overriding Volley's form-urlencoded default, because getBody always writes
     * multipart parts.
     */
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + kYEGMultipartFormBoundary;
    }

    private static void appendFormData(ByteArrayOutputStream stream, String key, String value) throws IOException {
        stream.write(kYEGMultipartFormInitialBodyBoundary.getBytes("UTF-8"));
        // No CRLF follows the value because the next boundary string starts with one.
        stream.write(String.format("Content-Disposition: form-data; name=\"%s\"\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n%s", key, value).getBytes("UTF-8"));
    }

    private static void appendImageData(ByteArrayOutputStream stream, String key, byte[] image) throws IOException {
        stream.write(kYEGMultipartFormInitialBodyBoundary.getBytes("UTF-8"));
        // The filename is the key plus ".jpg" and the type is always image/jpeg, e.g. key "avatar"
        // becomes "avatar.jpg".
        stream.write(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s.jpg\"\r\nContent-Type: image/jpeg\r\nContent-Transfer-Encoding: binary\r\n\r\n", key, key).getBytes("UTF-8"));
        stream.write(image);
    }

    public byte[] getBody() throws AuthFailureError {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Going through getParams means an encrypted POST writes only the single "data" part.
            Map<String, String> params = getParams();
            if (params != null && params.size() > 0) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    appendFormData(stream, entry.getKey(), entry.getValue());
                }
            }
            if(mImages != null && mImages.size() >0){
                for (Map.Entry<String, byte[]> entry : mImages.entrySet()) {
                    appendImageData(stream, entry.getKey(), entry.getValue());
                }
            }
            // With no parameters and no images the body is just this closing delimiter.
            stream.write(kYEGMultipartFormInitialFinalBoundary.getBytes("UTF-8"));
            return stream.toByteArray();
        } catch (IOException uee) {
            // IOException is rewrapped unchecked since getBody may only throw AuthFailureError.
            throw new RuntimeException("Encoding not failed: ", uee);
        }
    }


    /**
     * onSuccess gets the value picked by the response listener, onFailure the server's message
     * when "result" is false, and onError a fixed message for network, parse or encryption
     * failure.
     */
    public interface SelleRioListener {

        public void onSuccess(Object data);

        public void onFailure(String message);

        public void onError(String error);
    }

}
