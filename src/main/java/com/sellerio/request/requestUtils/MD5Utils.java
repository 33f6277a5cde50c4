/*
 * Hashes text with MD5 over its UTF-8 bytes and turns the 16-byte digest into text with
 * HexStringUtils.encrypt.
 */
package com.sellerio.request.requestUtils;

import java.security.MessageDigest;

/**
 *      MD5摘要，输出小写十六进制字符串
 */
public class MD5Utils {
    public static String encryptToHex(String content) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        return HexStringUtils.encrypt(md.digest(content.getBytes("UTF-8")));
    }
}
