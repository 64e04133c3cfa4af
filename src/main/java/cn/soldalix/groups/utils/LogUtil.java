package cn.soldalix.groups.utils;

/**
 * Logging to the app's log file (see {@link FileLogger}).
 */
public class LogUtil {

    public static void e(String tag, String msg, Throwable e) {
        FileLogger.errorWithThrowable(tag, msg, e);
    }

    public static void errorWithThrowable(String tag, String msg, Throwable e) {
        FileLogger.errorWithThrowable(tag, msg, e);
    }
}
