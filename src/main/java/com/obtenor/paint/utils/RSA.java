package com.obtenor.paint.utils;

import com.obtenor.paint.PaintView;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA with the public key that the native library holds (PaintView.getRsaPublice).
 */
public class RSA {

    /** Decrypts Base64 data encrypted with the private key; null when it cannot. */
    public static String decryptByPublic(String data) {
        try {
            byte[] key = Base64.getDecoder().decode(PaintView.getRsaPublice());
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
