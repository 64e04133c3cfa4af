package cn.soldalix.groups.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

/**
 * The file of a picked, captured or cropped photo.
 */
public class PhotoPathUtils {

    /**
     * The file the launching intent wrote to (camera: MediaStore.EXTRA_OUTPUT, crop: "output"),
     * else the file of the result's uri (gallery); null when none is known.
     */
    public static String resolvePath(Context context, Intent launchIntent, Intent data) {
        if (launchIntent != null) {
            Parcelable output = launchIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output == null) {
                output = launchIntent.getParcelableExtra("output");
            }
            if (output instanceof Uri && ((Uri) output).getPath() != null) {
                return ((Uri) output).getPath();
            }
        }
        if (data != null && data.getData() != null) {
            return toPath(context, data.getData());
        }
        return null;
    }

    public static String resolveCapturedPath(Context context, Intent captureIntent, Intent data) {
        return resolvePath(context, captureIntent, data);
    }

    static String toPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            FileLogger.errorWithThrowable("PhotoPathUtils", "query path error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
