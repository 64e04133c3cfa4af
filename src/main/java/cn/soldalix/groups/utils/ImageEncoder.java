package cn.soldalix.groups.utils;

import android.util.Base64;

/**
 * Base64 text of image bytes.
 */
public class ImageEncoder {

    public static String encodeToString(byte[] bytes) {
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
