package cn.soldalix.groups.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import cn.soldalix.groups.R;

import java.io.File;

public class FileUtil {

    public static MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

    private static final String[] DOCUMENT_EXTENSIONS = new String[] {
            "doc", "docx", "pdf", "txt", "log",
            "dot", "dotx",
            "xls", "xlsx", "csv", "xlt", "xltx",
            "ppt", "pptx", "pps", "ppsx", "pot", "potx"
    };

    /**
     * Returns "*" when there is no extension, the dot is first (".nomedia"), or nothing follows
     * the dot. Unknown extensions give null, except flv. For example, "Report.PDF" gives
     * "application/pdf".
     */
    public static String getMimeType(String url) {
        if (StringUtil.isEmpty(url) || !url.contains(".")) {
            return "*";
        }

        final int index = url.lastIndexOf('.');
        if (index < 1) {
            return "*";
        }

        // The MimeTypeMap lookup expects lowercase extensions.
        final String extension = url.substring(index + 1).toLowerCase();
        if ("".equals(extension)) {
            return "*";
        } else {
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
        // This flag is needed because context may not be an Activity.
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
        // Checking first lets a missing viewer show a toast instead of throwing.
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

    /**
     * The match is case-insensitive on the text after the last dot. "a.tar." has an empty
     * extension and returns false.
     */
    public static boolean isDocument(Context context, String fileName) {
        if (StringUtil.isEmpty(fileName) || !fileName.contains(".")) {
            return false;
        }

        final String extensionName = fileName.substring(fileName.lastIndexOf('.') + 1);
        final String[] extensions = DOCUMENT_EXTENSIONS;
        for (String extension : extensions) {
            if (extension.equalsIgnoreCase(extensionName)) {
                return true;
            }
        }
        return false;
    }
}
