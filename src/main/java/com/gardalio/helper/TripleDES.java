package com.gardalio.helper;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES of the server's parameters (APIGetParametriBorsellino): the key is the MD5 of the pass phrase
 * (16 bytes, two-key 3DES: K1 K2 K1), ECB mode with PKCS5/PKCS7 padding, text in Base64.
 */
public class TripleDES {

    private SecretKeySpec key;

    public TripleDES(String passPhrase) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(passPhrase.getBytes("UTF-8"));
        // Zero-pads the 16-byte MD5 to 24 bytes. The next line overwrites bytes 16 to 23 with MD5
        // bytes 0 to 7, giving K1 K2 K1.
        byte[] keyBytes = Arrays.copyOf(md5, 24);
        System.arraycopy(md5, 0, keyBytes, 16, 8);
        key = new SecretKeySpec(keyBytes, "DESede");
    }

    /** Decrypts a Base64 cipher text. */
    public String soften(String cipherText) throws Exception {
        // ECB takes no IV, so init needs only the key.
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // Base64.DEFAULT accepts line breaks in the cipher text.
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), "UTF-8");
    }
}
