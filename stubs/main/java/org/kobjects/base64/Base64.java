package org.kobjects.base64;

/**
 * Stand-in for kobjects' Base64 (shipped in ksoap2-android, served by no registry here): standard Base64 text.
 */
public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
