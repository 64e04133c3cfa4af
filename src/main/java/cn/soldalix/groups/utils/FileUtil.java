/*
 * Static file helpers: MIME lookup by extension, launching a viewer for a file, saving bitmaps as
 * JPEG into app directories, recursive and fallback deletion, chunked channel copies and a few
 * existence checks. Methods that touch the disk report failure by returning false or null and log
 * or print the exception rather than throwing it. copyFile and saveBitmapToTempFile close their
 * streams through closeQuietly, and clearImageCache relies on deleteRecursively.
 */
package cn.soldalix.groups.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtil {

    public static MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

    /**
     * Extensions are stored without the dot and are matched case-insensitively by isDocument.
     */
    private static final String[] DOCUMENT_EXTENSIONS = new String[] {
            "doc", "docx", "pdf", "txt", "log",
            "dot", "dotx",
            "xls", "xlsx", "csv", "xlt", "xltx",
            "ppt", "pptx", "pps", "ppsx", "pot", "potx"
    };

    public static String getMimeType(String url) {
        // Returns the wildcard "*" when no extension can be taken: empty input, no dot, a dot at
        // index 0 such as ".nomedia", or a trailing dot.
        if (StringUtil.isEmpty(url) || !url.contains(".")) {
            return "*";
        }

        final int index = url.lastIndexOf('.');
        if (index < 1) {
            return "*";
        }

        final String extension = url.substring(index + 1).toLowerCase();
        if ("".equals(extension)) {
            return "*";
        } else {
            // MimeTypeMap returns null for extensions it does not know, so the result may be null,
            // and only "flv" gets a fallback. Example: "clip.FLV" lowercases to "flv" and, if the
            // map has no entry, becomes "flv-application/octet-stream".
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
            if (StringUtil.isEmpty(mimeType) && "flv".equalsIgnoreCase(extension)) {
                mimeType = "flv-application/octet-stream";
            }
            return mimeType;
        }
    }

    public static boolean openFile(final Context context,
                                   final File file,
                                   final String mimeType,
                                   boolean shouldShowError) {
        if (file == null || !file.exists()) {
            if (shouldShowError) {
                UIAction.makeToast(context, R.string.file_not_found, Toast.LENGTH_LONG).show();
            }
            return false;
        }

        final Intent it = new Intent();
        // This flag is needed when context is not an Activity, since starting an activity from any
        // other context requires a new task.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        it.setAction(Intent.ACTION_VIEW);
        Utility.grantUriRead(it);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            it.setDataAndType(FileProvider.getUriForFile(context, "cn.soldalix.classtree.fileprovider", file), mimeType);
        }else {
            Uri path = Uri.fromFile(file);
            it.setDataAndType(path, mimeType);
        }
        final PackageManager packageManager = context.getPackageManager();
        // Looks for a handler before launching, so a missing viewer shows the can't-open toast
        // instead of throwing. The catch below covers a handler that vanishes between this check
        // and the launch.
        final ResolveInfo info = packageManager.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null) {
            if (shouldShowError) {
                UIAction.makeToast(context, R.string.file_can_not_open, Toast.LENGTH_LONG).show();
            }
            return false;
        }
        try {
            context.startActivity(it);
            return true;
        } catch (ActivityNotFoundException e) {
            if (shouldShowError) {
                UIAction.makeToast(context, R.string.file_can_not_open, Toast.LENGTH_LONG).show();
            }
            return false;
        }
    }

    public static boolean isDocument(Context context, String fileName) {
        if (StringUtil.isEmpty(fileName) || !fileName.contains(".")) {
            return false;
        }

        // The extension is everything after the last dot. "report.PDF" matches "pdf", while
        // "archive.tar.gz" yields "gz" and does not match.
        final String extensionName = fileName.substring(fileName.lastIndexOf('.') + 1);
        final String[] extensions = DOCUMENT_EXTENSIONS;
        for (String extension : extensions) {
            if (extension.equalsIgnoreCase(extensionName)) {
                return true;
            }
        }
        return false;
    }

    public static File saveBitmapToFile(Bitmap bitmap, int quality, String name) {
        // Returns null without writing anything when the app image directory is unavailable.
        File f = MGApp.getImagesDir();
        if (f == null) {
            return null;
        }
        String path = f.getPath();

        new File(path).mkdirs();

        FileOutputStream os = null;
        // The output is always JPEG, whatever extension name carries.
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        try {
            f = new File(path, name);

            if (!f.exists()) {
                f.getParentFile().mkdirs();
                f.createNewFile();
            }

            // The stream is opened with append false, so an existing file of the same name is
            // overwritten.
            os = new FileOutputStream(f, false);
            bitmap.compress(format, quality, os);
            os.flush();
            return f;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // This line is reached only after an exception, because a successful write returns from
        // inside the try.
        return null;
    }

    /**
     * 保存图片到磁盘
     * @param bitmap 位图对象
     * @return 文件路径，失败返回 null
     */
    public static String saveBitmapToTempFile(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        File dir = new File(MGApp.getSdCardClassTreeDir(), "correct-imgs");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String cameraPath = dir.getAbsolutePath();
        // The file is named by the current time in milliseconds, so each call writes a new file
        // under correct-imgs.
        File f = new File(cameraPath + "/" + System.currentTimeMillis() + ".jpg");
        if (!f.exists()) {
            f.mkdirs();
        }

        if (f.exists()) {
            f.delete();
        }
        FileOutputStream os = null;
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        try {
            os = new FileOutputStream(f);
            // Writes JPEG at quality 95 and returns the absolute path as a string.
            bitmap.compress(format, 95, os);
            return f.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(os);
        }
        return null;
    }

    public static void clearImageCache() {
        // Removes the correct-imgs folder filled by saveBitmapToTempFile and the hot folder, both
        // under the same app SD-card directory.
        File file = new File(MGApp.getSdCardClassTreeDir(), "correct-imgs");
        if (file.exists()) {
            deleteRecursively(file);
        }
        file = new File(MGApp.getSdCardClassTreeDir(), "hot");
        if (file.exists()) {
            deleteRecursively(file);
        }
    }

    /**
     * Close a <code>Closeable</code> and hide any Exception that occurs during
     * closing.
     *
     * @param closeable a potentially null Closeable
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void deleteFile(String filePath) {
        if(StringUtils.isEmpty(filePath)){
            return;
        }
        try {
            File file = new File(filePath);
            if (file.exists()) {
                // When an immediate delete fails, deleteOnExit schedules the deletion for VM exit
                // instead of reporting failure.
                if (!file.delete()) {
                    file.deleteOnExit();
                }
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("FileUtil", "deleteFile error", e);
        }
    }

    public static boolean deleteRecursively(File dir) {
        if (dir != null && dir.exists()) {
            // Children are deleted depth first, before the directory itself, since a non-empty
            // directory cannot be deleted. The first child that fails stops the walk and returns
            // false, leaving the remaining entries in place.
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (String aChildren : children) {
                    boolean success = deleteRecursively(new File(dir, aChildren));
                    if (!success) {
                        return false;
                    }
                }
            }

            return dir.delete();
        } else {
            // A null or missing path counts as failure, so deleting an already-deleted directory
            // returns false.
            return false;
        }
    }

    /**
     * Copy chunk size: 1024 * 100 = 102400 bytes per transferTo call.
     */
    private static final int bufLen = 1024 * 100;

    public static boolean copyFile(File src, File dest) {
        if (src == null || dest == null) {
            return false;
        }
        // Creates any missing parent directories and an empty destination before opening streams.
        // An existing destination is instead truncated when FileOutputStream opens it.
        if (!dest.exists()) {
            File parent = dest.getParentFile();
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    FileLogger.warn("FileUtil", "copyFile failed, cause mkdirs return false");
                    return false;
                }
            }

            try {
                if (!dest.createNewFile()) {
                    FileLogger.warn("FileUtil", "copyFile failed, cause createNewFile failed");
                    return false;
                }
            } catch (Exception e) {
                FileLogger.errorWithThrowable("FileUtil", "copyFile failed, cause createNewFile failed", e);
                return false;
            }
        }

        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(src);
            output = new FileOutputStream(dest);
            FileChannel inputChannel = input.getChannel();
            FileChannel outputChannel = output.getChannel();
            // Copies in chunks of at most bufLen until the read position reaches the end of the
            // source. Example: a 250000-byte source goes over as 102400, 102400 and 45200 bytes.
            while (inputChannel.position() != inputChannel.size()) {
                int frag;
                if (inputChannel.size() - inputChannel.position() < bufLen) {
                    frag = (int) (inputChannel.size() - inputChannel.position());
                } else {
                    frag = bufLen;
                }
                inputChannel.transferTo(inputChannel.position(), frag, outputChannel);
                // transferTo does not move the source channel's position, so it is advanced here
                // by hand. Without this step the loop condition would never change.
                inputChannel.position(inputChannel.position() + frag);
            }
            return true;
        } catch (Exception e) {
            FileLogger.errorWithThrowable("FileUtil", "copyFile failed", e);
        } finally {
            closeQuietly(input);
            closeQuietly(output);
        }
        return false;
    }

    public static void deleteFile(File file) {
        try {
            if (null != file && file.exists()) {
                if (!file.delete()) {
                    file.deleteOnExit();
                }
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("FileUtil", "deleteFile error", e);
        }
    }


    public static boolean isExternalStorageMounted() {
        // True only for the mounted read-write state; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isFileExists(String path) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists();
    }

    /**
     * 为了不让目录中的照片在图库中呈现，需要在此目录下建立一个命名为".nomedia"的空文件
     *
     * @param path 文件所在目录
     * @return 是否创建成功
     */
    public static boolean createNoMediaFile(File path) {
        boolean result = false;
        try {
            // Returns true when the file already exists or was just created. Any exception leaves
            // the result false.
            File file = new File(path, ".nomedia");
            if (!file.exists()) {
                result = file.createNewFile();
            } else {
                result = true;
            }
        } catch (Exception ignore) {
        }

        return result;
    }
}
