/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS5 padding, using a key forced to
 * 32 bytes from whatever secret is given. The string helpers chain this with Base64Utils, so
 * ciphertext travels as single-line Base64 text.
 */
package com.sellerio.request.requestUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES对称加密算法
 */
public class AESUtils {

    /** 密钥算法 */
    private static final String KEY_ALGORITHM = "AES";
    /** 加密/解密算法 / 工作模式 / 填充方式 */
    private static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";

    /** * 生成密钥（不足32字节补0，超出截断） */
    private static SecretKeySpec generateKey(byte[] secret_bytes) throws Exception {
        // The key always comes out 32 bytes long, which makes it AES-256. For example, a 5-byte
        // secret becomes those 5 bytes followed by 27 zero bytes, and a 40-byte secret keeps only
        // its first 32 bytes.
        SecretKeySpec key;
        if (secret_bytes.length == 32) {
            key = new SecretKeySpec(secret_bytes, KEY_ALGORITHM);
        } else if (secret_bytes.length < 32) {
            byte[] sb = new byte[32];
            int i = 0;
            for (; i < secret_bytes.length; ++i) {
                sb[i] = secret_bytes[i];
            }
            // The index continues from where the copy stopped. A new byte array is already
            // zero-filled, so this loop only makes the padding explicit.
            for (; i < 32;++i) {
                sb[i] = 0;
            }
            key = new SecretKeySpec(sb, KEY_ALGORITHM);
        } else {
            byte[] sb = new byte[32];
            for (int i = 0; i < 32; ++i) {
                sb[i] = secret_bytes[i];
            }
            key = new SecretKeySpec(sb, KEY_ALGORITHM);
        }
        return key;
    }
    /** * 加密 */
    public static byte[] encrypt(byte[] content, byte[] secret_bytes) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);// 创建密码器
        cipher.init(Cipher.ENCRYPT_MODE, generateKey(secret_bytes));// 初始化
        // doFinal pads the input to a multiple of 16 bytes. A 16-byte input therefore produces 32
        // bytes of ciphertext.
        return cipher.doFinal(content);// 加密
    }
    /** * 解密 */
    public static byte[] decrypt(byte[] content, byte[] secret_bytes) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);// 创建密码器
        cipher.init(Cipher.DECRYPT_MODE, generateKey(secret_bytes));// 初始化
        return cipher.doFinal(content);// 解密
    }

    /**
     * Both strings are turned into bytes with the platform default charset. decryptByBase64 needs
     * the same charset and the same secret to get the original string back.
     */
    public static String encryptToBase64(String str,String secret) throws Exception{
        return Base64Utils.encrypt(encrypt(str.getBytes(),secret.getBytes()));
    }

    public static String decryptByBase64(String str,String secret) throws Exception{
        // The steps run in reverse order: Base64 decoding, then AES, then bytes to String. Input
        // whose decoded length is not a multiple of 16 makes doFinal throw.
        return new String(decrypt(Base64Utils.decrypt(str),secret.getBytes()));
    }

}
