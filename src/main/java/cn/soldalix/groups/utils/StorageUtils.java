package cn.soldalix.groups.utils;

import android.os.Environment;

import java.io.File;

/**
 * External storage.
 */
public class StorageUtils {

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean exists(String path) {
        return !StringUtils.isEmpty(path) && new File(path).exists();
    }
}
