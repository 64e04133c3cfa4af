/*
 * Writes application log lines to a text file on external storage, keeps at most one rotated
 * backup, and mirrors warnings and errors to Logcat. All state is static. setContext must be
 * called first, initLogFile opens the shared PrintWriter, and every write method returns silently
 * while that writer is null. Debug and info lines reach the file only for tags in the tags list
 * and never reach Logcat; warnings and errors are written for any tag. LogFormatter turns level,
 * tag and message into one line prefixed with time, user id and process tag.
 */
package cn.soldalix.groups.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class FileLogger {

    /**
     * Size threshold above which initLogFile rotates log.txt; it is read once, at class load, from
     * MGApp's cache size.
     */
    private static final long maxLogSize;

    private static Context context;

    /**
     * Tags whose debug and info lines are written to the file; warn and error ignore this list.
     */
    private static final ArrayList<String> tags = new ArrayList<String>();

    /**
     * Null until initLogFile succeeds and again after closeLogWriter; while null, no file output
     * happens.
     */
    private static PrintWriter writer;

    static {
        tags.add("MGAppEvent");
        tags.add("DBHelper");
        tags.add("MGException");
        tags.add("BootReceiver");
        tags.add("MqttEvent");
        tags.add("UserManager");
        tags.add("CoreServiceEvent");
        tags.add("PAY");
        tags.add("Mp4Recorder");
        tags.add("VcMessageDetailFragment");
        tags.add("InClassFragment");
        tags.add("OkHttpUtil");
        tags.add("MessageManager");
        tags.add("IMManager");
        tags.add("SendMessageProcess");
        tags.add("ResendScheduler");
        tags.add("GroupEvent");
        tags.add("R_HTTP_EVENT");
        tags.add("ApkDownloadManager");
        tags.add("MGJobServer");
        tags.add("VBookTagManager");
        tags.add("VSReader");
        tags.add("GTDataIntentService");
        maxLogSize = MGApp.getInstance().getCacheSize();
    }

    public static void setContext(Context context) {
        FileLogger.context = context;
    }

    public static void initLogFile() {
        // Without mounted external storage nothing is opened and the writer stays null, so later
        // writes are dropped.
        if (!FileUtil.isExternalStorageMounted()) {
            return;
        }

        // An open writer is reused; only a null writer triggers rotation and reopening.
        if (writer == null) {
            try {
                File file = logFile(0);
                boolean append = true;
                // Rotation example: log.txt is over maxLogSize and log.1.txt exists, so log.1.txt
                // is deleted, log.txt is renamed to log.1.txt, and a new log.txt is opened. If the
                // delete or rename fails, append stays false and log.txt is truncated instead, so
                // either way the new log.txt starts empty.
                if (file.exists() && file.length() > maxLogSize) {
                    File dest = logFile(1);
                    append = false;

                    // 旧的备份文件不存在或删除成功后才转存当前日志
                    boolean destRemoved = true;
                    if (dest.exists()) {
                        destRemoved = dest.delete();
                    }
                    if (destRemoved) {
                        if (file.renameTo(dest)) {
                            append = true;
                        }
                    }
                }
                // Autoflush is on, so each println reaches the file immediately.
                writer = new PrintWriter(new FileWriter(file, append), true);
                // 初始化空文件需要写入设备信息
                if(file.length() < 1) {
                    logDeviceInfo();
                }
            } catch (Exception e) {
                // If opening failed the writer is still null, so this error only reaches Logcat.
                FileLogger.errorWithThrowable("Log", "initLogFile error", e);
            }
        }
    }

    /**
     * Closes the writer; initLogFile opens it again.
     */
    public static void closeLogWriter() {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }

    /**
     * An index below 1 gives log.txt; otherwise the name is log.N.txt, so 1 gives log.1.txt,
     * inside MGApp's SD-card directory.
     */
    public static File logFile(int index) {
        String logFileName = index < 1 ? "log.txt" : String.format("log.%d.txt", index);
        return new File(MGApp.getSdCardClassTreeDir(), logFileName);
    }

    /**
     * 记录设备信息
     */
    public static void logDeviceInfo() {
        if (writer == null) {
            return;
        }
        try {
            StringBuilder sb = new StringBuilder();
            // Device and phone details are joined with commas into a single info line.
            CrashLogHandler.appendDeviceInfo(context, sb, ", ");
            sb.append(", ");
            CrashLogHandler.appendPhoneInfo(context, sb, ", ");
            writer.println(LogFormatter.format(2, "DeviceInfo", sb.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录系统内存信息
     */
    public static void logMemoryInfo() {
        if (writer == null) {
            return;
        }
        try {
            StringBuilder sb = new StringBuilder();
            // Storage details are separated by "&", and any failure is ignored silently.
            CrashLogHandler.appendStorageInfo(context, sb, "&");
            writer.println(LogFormatter.format(2, "MemoryInfo", sb.toString()));
        } catch (Exception e) {
        }
    }


    /**
     * 记录储存卡加载状态
     */
    public static void logSdCardStatus() {
        if (writer == null) {
            return;
        }
        try {
            writer.println(LogFormatter.format(2, "SDCard", "Loaded"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录服务器信息
     */
    public static void logUserInfo() {
        if (writer == null) {
            return;
        }

        // Only the auto-login account is read; if there is none, nothing is written.
        cn.soldalix.groups.logic.content.ContentQueries.LoginAccount l =
                cn.soldalix.groups.logic.content.ContentQueries.LoginAccount.getAutoLoginAccount(context);
        if (l != null) {
            String bsv = l.getBsv();
            String fsv = l.getFsv();
            String csv = l.getCsv();
            StringBuilder sb = new StringBuilder();
            try {
                // Each non-empty value is split by UserManager.splitAccountKey and its second part
                // is kept, giving B=x;C=y;F=z in that order. A split result with fewer than two
                // elements throws, and the whole line is dropped.
                if (bsv != null && bsv.length() > 0) {
                    sb.append("B=");
                    sb.append(UserManager.splitAccountKey(bsv)[1]);
                    sb.append(";");
                }
                if (csv != null && csv.length() > 0) {
                    sb.append("C=");
                    sb.append(UserManager.splitAccountKey(csv)[1]);
                    sb.append(";");
                }
                if (fsv != null && fsv.length() > 0) {
                    sb.append("F=");
                    sb.append(UserManager.splitAccountKey(fsv)[1]);
                }
                writer.println(LogFormatter.format(2, "SrvInfo", sb.toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void logVersionInfo() {
        if (writer == null) {
            return;
        }

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            // The line holds versionName and versionCode joined by an underscore.
            writer.println(LogFormatter.
                    format(2, "VerInfo", StringUtils.concat(info.versionName, "_",
                            String.valueOf(info.versionCode))));
        } catch (Exception e) {
        }
    }

    public static void logCrash(Thread thread, Throwable ex) {

        // A crash may happen before normal initialisation, so the file is opened on demand; if
        // that still fails, the crash is not recorded.
        if (writer == null) {
            initLogFile();
        }
        if (writer == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();

        CrashLogHandler.appendDeviceInfo(context, sb, "&");

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            sb.append("&Ver=");
            sb.append(info.versionName).append('_').append(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Level 4 passes the tag filter; writeLine is used directly, so this part goes to the file
        // only and not to Logcat.
        FileLogger.writeLine(4, "MGException", sb.toString());

        try {
            // Formatted lines hold only Throwable.toString(), but here the full stack trace is
            // written and then flushed.
            ex.printStackTrace(writer);
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the line with no formatting or tag filter; it is used to copy captured logcat output
     * into the file.
     */
    static void writeRaw(String line) {
        if (writer == null) {
            return;
        }
        try {
            writer.println(line);
        } catch (RuntimeException e) {

        }
    }

    private static void writeLine(int level, String tag, String msg) {
        if (writer == null) {
            return;
        }
        // Levels 1 and 2 need a listed tag; levels 3 and 4 pass for any tag.
        if (tags.contains(tag) || level == 3 || level == 4) {
            try {
                writer.println(LogFormatter.format(level, tag, msg));
            } catch (RuntimeException e) {

            }
        }
    }

    private static void writeLineWithThrowable(int level, String tag, String msg, Throwable th) {
        if (writer == null) {
            return;
        }
        if (tags.contains(tag) || level == 3 || level == 4) {
            try {
                // Only the throwable's toString() is appended, not its stack trace.
                writer.println(LogFormatter.formatWithThrowable(level, tag, msg, th));
            } catch (RuntimeException e) {

            }
        }
    }

    /**
     * Debug and info go to the file only and are dropped for unlisted tags.
     */
    public static void debug(String tag, String msg) {
        writeLine(1, tag, msg);
    }

    public static void info(String tag, String msg) {
        writeLine(2, tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
        writeLine(3, tag, msg);
    }

    public static void warnWithThrowable(String tag, String msg, Throwable th) {
        Log.w(tag, msg, th);
        writeLineWithThrowable(3, tag, msg, th);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        writeLine(4, tag, msg);
    }

    /**
     * Same as errorWithThrowable.
     */
    public static void error(String tag, String msg, Throwable th) {
        errorWithThrowable(tag, msg, th);
    }

    public static void errorWithThrowable(String tag, String msg, Throwable th) {
        Log.e(tag, msg, th);
        writeLineWithThrowable(4, tag, msg, th);
    }

    private static class LogFormatter {

        /**
         * SimpleDateFormat is not thread-safe, so formatWithThrowable locks on it while
         * formatting.
         */
        private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

        private static final String processTag;

        static {
            // 主进程记为pid，子进程记为pid加进程名后缀
            String tag = null;
            // Runs on the first use of LogFormatter and reads FileLogger.context, so setContext
            // must come before the first formatted line. Example with pid 1234: the main process
            // gives "1234", a process named package:push gives "1234push", and a process that is
            // not found or matches neither pattern gives an empty tag.
            ActivityManager am = (ActivityManager) FileLogger.context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            final String packageName = FileLogger.context.getPackageName();
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (list != null) {
                final int currentProcessId = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo pi : list) {
                    if (pi.pid == currentProcessId) {
                        String pn = pi.processName;
                        if (pn.equals(packageName)) {
                            tag = String.valueOf(currentProcessId);
                        } else if (pn.indexOf(':') > 0) {
                            String s = pn.substring(pn.indexOf(':') + 1);
                            tag = currentProcessId + s;
                        }
                        break;
                    }
                }
            }
            processTag = tag != null ? tag : "";
        }

        public static String format(int level, String tag, String msg) {
            return formatWithThrowable(level, tag, msg, null);
        }

        public static String formatWithThrowable(int level, String tag, String msg, Throwable th) {
            // Result shape: MM-dd HH:mm:ss.SSS: userId: L/processTag/tag: msg. The user id part is
            // left out when null, and L is D, I, W or E for levels 1 to 4 and V for any other
            // level.
            StringBuilder sb = new StringBuilder();
            synchronized (dateFormat) {
                sb.append(dateFormat.format(new Date()));
            }
            sb.append(": ");
            String userId = UserInfo.getInstance().getUserId();
            if (userId != null) {
                sb.append(userId);
                sb.append(": ");
            }
            String levelStr = null;
            switch (level) {
                case 1:
                    levelStr = "D";
                    break;
                case 2:
                    levelStr = "I";
                    break;
                case 3:
                    levelStr = "W";
                    break;
                case 4:
                    levelStr = "E";
                    break;
                default:
                    levelStr = "V";
                    break;
            }
            sb.append(levelStr).append('/');
            sb.append(processTag).append('/');
            sb.append(tag).append(": ");
            sb.append(msg);
            if (th != null) {
                // The throwable goes on its own line, indented by four tabs.
                sb.append("\n\t\t\t\t");
                sb.append(th.toString());
            }
            return sb.toString();
        }

    }

}
