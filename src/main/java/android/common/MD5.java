package android.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    /** The MD5 of the text's UTF-8 bytes, as 32 lower-case hex digits. */
    public static String calculateMD5(String s) {
        return calculateMD5(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The MD5 of the bytes, as 32 lower-case hex digits. */
    public static String calculateMD5(byte[] b) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(b);
            StringBuilder hex = new StringBuilder();
            for (byte d : digest) {
                hex.append(String.format("%02x", d & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
