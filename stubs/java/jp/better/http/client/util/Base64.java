package jp.better.http.client.util;

/**
 * Stand-in for the outside HTTP library's Base64 helper: hands on to java.util.Base64.
 */
public class Base64 {
    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
