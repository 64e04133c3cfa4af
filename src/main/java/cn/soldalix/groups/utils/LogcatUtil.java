/*
 * Runs the logcat command as a child process, either to clear the device log buffer or to copy its
 * current contents line by line. The copy goes into FileLogger's file or into a Writer the caller
 * supplies. Failures are reported through FileLogger rather than thrown.
 */
package cn.soldalix.groups.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;

/**
 * 日志输出帮助类
 */
public final class LogcatUtil {

    public static void clearLogcat() {
        try {
            final String cmd[] = new String[]{"logcat", "-c"};
            Runtime.getRuntime().exec(cmd);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("Logcat", "clear error", e);
        }
    }

    public static void printLogcat(int lineCount) {
        BufferedReader report = null;
        try {
            // -d dumps the buffer and exits instead of streaming, and -v time prefixes each line
            // with a timestamp.
            String[] cmd = new String[]{"logcat", "-d", "-v", "time"};
            Process process = Runtime.getRuntime().exec(cmd);
            report = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            int count = 0;
            while ((line = report.readLine()) != null && count++ < lineCount) {
                FileLogger.writeRaw(line);
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("Logcat", "capture error", e);
        } finally {
            // Only the reader is closed here.
            FileUtil.closeQuietly(report);
        }
    }

    public static void writeLogcat(Writer writer, int lineCount) {
        BufferedReader report = null;
        try {
            String[] cmd = new String[]{"logcat", "-d", "-v", "time"};
            Process process = Runtime.getRuntime().exec(cmd);
            report = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            int count = 0;
            while ((line = report.readLine()) != null && count++ < lineCount) {
                writer.write(line);
                writer.write("\n");
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("Logcat", "capture error", e);
        } finally {
            // The caller's writer is neither flushed nor closed; the caller keeps ownership of it.
            FileUtil.closeQuietly(report);
        }
    }
}
