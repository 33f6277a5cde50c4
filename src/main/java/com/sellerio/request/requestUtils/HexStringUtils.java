/*
 * Converts bytes to lowercase hex text, two digits per byte, and parses such text back into bytes.
 */
package com.sellerio.request.requestUtils;

import java.util.Locale;

/**
 *      自定义hexString加解密
 */
public class HexStringUtils {
    private static final char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    public static byte[] decrypt(String str) throws Exception{
        char[] arrCh = str.toLowerCase(Locale.getDefault()).toCharArray();
        // Two characters make one byte, so an odd-length string silently drops its last character.
        byte[] ret = new byte[arrCh.length/2];
        int k = 0;
        for (int i = 0; i < ret.length; ++i){
            byte b1;
            // The input was lowercased first, so letters always fall in the else branch. For "1F",
            // the '1' gives b1 = 1 and 'f' gives b2 = 'f' - 'a' + 10 = 15, so the result is (1 <<
            // 4) | 15 = 31.
            if (arrCh[k] < 'A'){
                b1 = (byte) (arrCh[k]-'0');
            }else {
                b1 = (byte) (arrCh[k]-'a'+10);
            }
            ++k;
            byte b2;
            if (arrCh[k] < 'A'){
                b2 = (byte) (arrCh[k]-'0');
            }else {
                b2 = (byte) (arrCh[k]-'a'+10);
            }
            ++k;
            ret[i] = (byte) ((b1 << 4) | b2);
        }
        return ret;
    }
    public static String encrypt(byte[] content) throws Exception{
        char[] strChar = new char[content.length*2];
        int k = 0;
        for (byte b :content){
            // The byte is sign-extended to int before the shift, and the 0xf mask keeps only the
            // high nibble. For example, -1 (0xFF) becomes "ff".
            strChar[k++] = hexDigits[(b >>> 4) & 0xf];
            strChar[k++] = hexDigits[b & 0xf];
        }
        return new String(strChar);
    }
}
