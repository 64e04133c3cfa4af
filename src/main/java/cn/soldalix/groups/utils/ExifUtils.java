package cn.soldalix.groups.utils;

import android.content.Context;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * The rotation a photo's EXIF data asks for.
 */
public class ExifUtils {

    /** 0, 90, 180 or 270 degrees. */
    public static int getOrientation(Context context, String path) {
        if (StringUtils.isEmpty(path)) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
