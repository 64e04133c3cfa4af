package cn.soldalix.groups.utils;

import java.io.Closeable;
import java.io.File;

/**
 * File and stream helpers (see {@link FileUtil}).
 */
public class IoUtil {

    public static void closeQuietly(Closeable closeable) {
        FileUtil.closeQuietly(closeable);
    }

    public static void deleteFile(String path) {
        FileUtil.deleteFile(path);
    }

    public static boolean copyFile(File src, File dest) {
        return FileUtil.copyFile(src, dest);
    }

    public static boolean isExternalStorageMounted() {
        return FileUtil.isExternalStorageMounted();
    }

    /** Removes the temporary images of corrections (see {@link FileUtil#saveBitmapToTempFile}). */
    public static void clearTempFiles() {
        FileUtil.clearImageCache();
    }
}
