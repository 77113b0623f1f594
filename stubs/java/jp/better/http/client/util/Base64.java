package jp.better.http.client.util;

/**
 * Stand-in for the outside HTTP library's Base64 helper: hands on to android.util.Base64.
 */
public class Base64 {
    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
