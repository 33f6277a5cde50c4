/*
 * Encrypts text with an RSA public key given as Base64 text of its X.509 encoding, and returns the
 * cipher bytes as text through Base64Utils.encrypt.
 */
package com.sellerio.request.requestUtils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 *      RSA公钥加密（X.509公钥的Base64文本），结果为Base64
 */
public class RSAUtils {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static String base64EncryptByPublicKey(String data, String base64Key) throws Exception {
        X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64Utils.decrypt(base64Key));
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(spec);
        // With PKCS#1 padding the UTF-8 input can be at most the key's byte length minus 11, e.g.
        // 117 bytes for a 1024-bit key; longer data makes doFinal throw.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64Utils.encrypt(cipher.doFinal(data.getBytes("UTF-8")));
    }
}
