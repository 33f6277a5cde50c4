/*
 * Thin wrappers over android.util.Base64 with NO_WRAP, so encoded text never contains line breaks.
 * The methods encode and decode rather than encrypt.
 */
package com.sellerio.request.requestUtils;

import android.util.Base64;

/**
 *      自定义Base64加解密
 */
public class Base64Utils {
    public static byte[] decrypt(String key) throws Exception {
        return Base64.decode(key, Base64.NO_WRAP);
    }

    public static String encrypt(byte[] key) throws Exception {
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }
}
