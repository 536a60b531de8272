package com.cyrovel.kuaifan.gl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encoding of the request protocol: AES-128 (ECB, PKCS5 padding) with the fixed key, then Base64
 * without line breaks. Plain JDK, so the API server stand-in can reuse it.
 */
public class GTCKey {

    private static final byte[] KEY = "Gtc7Kf2m5Qx9Lp3W".getBytes(StandardCharsets.UTF_8);
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * @param params plain text (null is sent as "")
     * @return Base64 of the AES cipher text, or "" when encryption fails
     */
    public static String encryptParams(String params) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            byte[] data = cipher.doFinal((params == null ? "" : params).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(data);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * @param params Base64 cipher text
     * @return the plain text, or "" for empty or unreadable input
     */
    public static String decryptParams(String params) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            byte[] data = cipher.doFinal(Base64.getDecoder().decode(params.trim()));
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
