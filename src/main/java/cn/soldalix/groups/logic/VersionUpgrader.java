/*
 * Runs one-time migrations by comparing the version code saved in AppPrefs with the installed
 * package's versionCode. Each step is gated on the previous version, not the current one. Very old
 * installs get legacy databases, prefs and files wiped and the launcher shortcut recreated, two
 * specific versions get a floating-layer setting, and older installs have per-user group-list
 * timestamps reset. The new version code is saved last, so the steps run again on the next launch
 * until it is stored.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.SystemClock;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.ShortcutUtils;
import cn.soldalix.groups.utils.StringUtils;

import java.io.File;

public class VersionUpgrader {
    public static void upgrade(Context context) {
        long t = SystemClock.uptimeMillis();
        int prevVersion = AppPrefs.getCurrVersionCode(context);
        PackageManager packageManager = context.getPackageManager();
        // This stays 0 if the package lookup fails, and then the stored version is not updated at
        // the end.
        int currentVersion = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            currentVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Example: a stored 50800 runs the cleanup and the shortcut refresh. The third gate also
        // fires, because 50800 lies between 0 and 71217.
        if (prevVersion < 50901) {
            cleanLegacyData(context);
            refreshShortcut(context);
        }
        if (prevVersion == 51009 || prevVersion == 51014) {
            AppPrefs.setShowFloatingLayer(context, 2);
        }
        // The prevVersion > 0 test skips this block for a stored 0, even though the legacy cleanup
        // above still runs for it. Each userId row gets its group-list query timestamp reset to
        // 0L.
        if (prevVersion > 0 && prevVersion < 71217) {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(ClassTreeContract.UUris.contentUri, new String[]{"userId"}, null, null, null);
                if (c != null && c.getCount() > 0) {
                    while (c.moveToNext()) {
                        UserPrefsCache.saveQueryGroupListTs(context, c.getString(0), 0L);
                    }
                }
            } finally {
                // Closing in finally releases the cursor even if the query or the iteration
                // throws.
                ContentQueries.closeQuietly(c);
            }
        }
        // A downgrade or an unchanged version keeps the stored value, and the timing log is
        // written only when a newer version is stored.
        if (currentVersion > prevVersion) {
            AppPrefs.setCurrVersionCode(context, currentVersion);
            long deltaMs = SystemClock.uptimeMillis() - t;
            FileLogger.info("VersionCtrl", String.format("checkAndSetVersion cost %dms", deltaMs));
        }
    }

    /**
     * Deletes writable files under dir at any depth, but keeps .nomedia files and every directory,
     * including dir itself. A missing, empty or unreadable dir (listFiles returns null or nothing)
     * returns at once.
     */
    private static void deleteFilesRecursively(File dir) {
        File[] files = dir.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }

        for (File file : files) {
            // A file that cannot be written is skipped silently.
            if (file.isFile() && file.canWrite()) {
                if (!".nomedia".equalsIgnoreCase(file.getName())) {

                    FileUtil.deleteFile(file);
                }
            } else if (file.isDirectory()) {
                deleteFilesRecursively(file);
            }
        }
    }

    /**
     * Opens the old database read-only and returns the accountName of the first LoginAccount row
     * whose autoLogin is 1 or 2. It returns null if no row matches or if anything throws; a throw
     * is also logged.
     */
    private static String readDefaultAccountName(File dbOldFile) {
        SQLiteDatabase db = null;
        Cursor c = null;
        String defaultAccount = null;
        try {
            db = SQLiteDatabase.openDatabase(dbOldFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            if (db != null) {
                c = db.query("LoginAccount", new String[]{"accountName"}, "autoLogin IN (?,?)", new String[]{String.valueOf(1), String.valueOf(2)}, null, null, null);
                if (c != null && c.moveToFirst()) {

                    defaultAccount = c.getString(0);
                }
            }

        } catch (Exception e) {
            FileLogger.errorWithThrowable("VersionCtrl", "upgradeToXiaolaba getDefaultAccountName error", e);
        } finally {
            // The cursor is closed before the database it came from.
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return defaultAccount;
    }

    /**
     * Recreates the launcher shortcut only when shortcuts are enabled. Any failure is logged and
     * swallowed so the upgrade can continue.
     */
    private static void refreshShortcut(Context context) {
        try {
            if (ShortcutUtils.isShortcutEnabled(context)) {
                ShortcutUtils.createShortcut(
                        context,
                        context.getString(R.string.app_name),
                        R.drawable.ic_launcher, ShortcutUtils.buildLaunchIntent(context, context.getPackageName()),
                        false);
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("VersionCtrl", "refreshShortcut error", e);
        }
    }

    /**
     * Wipes data left by old versions in a fixed order. The prefs and files stages are each
     * wrapped in try, so a failure in one is logged and the next stage still runs.
     */
    private static void cleanLegacyData(Context context) {
        File dbOldFile = context.getDatabasePath("Main.db");
        if (dbOldFile.exists()) {
            // The default account must be read before Main.db is deleted below, so the last login
            // name survives the wipe.
            String defaultAccountName = readDefaultAccountName(dbOldFile);
            if (!StringUtils.isEmpty(defaultAccountName)) {
                AppPrefs.setLastLoginAccountName(context, defaultAccountName);
            }
        }
        // These deletions run whether or not Main.db existed.
        context.deleteDatabase("Main.db");
        context.deleteDatabase("MsgCache.db");
        context.deleteDatabase("Msg.db");

        try {
            File sharedPrefsFile = new File("/data/data/" + context.getPackageName() + "/shared_prefs");
            if (sharedPrefsFile.exists()) {
                File[] files = sharedPrefsFile.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        String fileName = file.getName();
                        // Only prefs whose names start with "user", or are exactly default.xml or
                        // cache_index.xml, are deleted; all others are kept.
                        if (fileName.startsWith("user")
                                || "default.xml".equals(fileName)
                                || "cache_index.xml".equals(fileName)) {
                            FileUtil.deleteFile(file);
                        }
                    }
                }
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("VersionCtrl", "upgradeToXiaolaba delete shared prefs error", e);
        }

        try {
            File internalFilesDir = new File("/data/data/" + context.getPackageName() + "/files");
            deleteFilesRecursively(internalFilesDir);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("VersionCtrl",
                    "upgradeToXiaolaba delete internal files error", e);
        }
        // External files are cleaned only when storage is mounted and the app's external files
        // directory exists.
        if (FileUtil.isExternalStorageMounted()) {
            try {
                File externalStorageDirectory = Environment.getExternalStorageDirectory();
                File externalDataFilesDir = new File(externalStorageDirectory,
                        "Android/data/" + context.getPackageName() + "/files");
                if (externalDataFilesDir.exists()) {
                    deleteFilesRecursively(externalDataFilesDir);
                }
            } catch (Exception e) {
                FileLogger.errorWithThrowable("VersionCtrl",
                        "upgradeToXiaolaba delete external files error", e);
            }
        }
    }
}
