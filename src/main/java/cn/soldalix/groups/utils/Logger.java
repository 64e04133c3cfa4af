package cn.soldalix.groups.utils;

/**
 * Logging to the app's log file (see {@link FileLogger}).
 */
public class Logger {

    public static void e(String tag, String msg, Throwable e) {
        FileLogger.errorWithThrowable(tag, msg, e);
    }

    public static void error(String tag, String msg, Throwable e) {
        FileLogger.errorWithThrowable(tag, msg, e);
    }

    public static void warn(String tag, String msg) {
        FileLogger.warn(tag, msg);
    }
}
