package cn.soldalix.groups.utils;

import java.io.Closeable;
import java.io.File;

/**
 * File and stream helpers (see {@link FileUtil2}).
 */
public class IoUtil {

    public static void closeQuietly(Closeable closeable) {
        FileUtil2.closeQuietly(closeable);
    }

    public static void deleteFile(String path) {
        FileUtil2.deleteFile(path);
    }

    public static boolean copyFile(File src, File dest) {
        return FileUtil2.copyFile(src, dest);
    }

    public static boolean isExternalStorageMounted() {
        return FileUtil2.isExternalStorageMounted();
    }

    /** Removes the temporary images of corrections (see {@link FileUtil2#saveBitmapToTempFile}). */
    public static void clearTempFiles() {
        FileUtil2.clearImageCache();
    }
}
