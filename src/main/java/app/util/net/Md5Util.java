/*
 * Computes the MD5 digest of UTF-8 text and returns it as a hex string.
 */
package app.util.net;

import java.security.MessageDigest;

/**
 * MD5 摘要
 */
public class Md5Util {

    /**
     * @param upperCase 是否大写
     * @param length    32 位或 16 位（取中间 16 位）
     */
    public static String md5(String text, boolean upperCase, int length) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns negative bytes into 0–255, so each byte always gives
                // exactly two hex digits.
                builder.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
            }
            // The 16 digest bytes give 32 hex characters. A length of 16 keeps characters 8 to 23,
            // and any other value returns all 32.
            return length == 16 ? builder.substring(8, 24) : builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
