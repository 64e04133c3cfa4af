/*
 * Detects whether the device appears rooted by running a chain of independent checks, from
 * file-existence probes to launching processes. isRooted combines them with short-circuit OR, so
 * the first check that returns true decides the answer and the remaining ones are skipped. The
 * file checks test fixed paths. The shell checks go through execCommand or Runtime.exec directly,
 * and the /data check is a round trip through writeFile and readFile. md5 is a separate
 * lowercase-hex digest helper.
 */
package cn.soldalix.groups.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * 描述 : root的检查工具
 */

public final class RootDetector {
    /**
     * Full file paths tested by hasSuperuserApk; if any one of them exists, the check succeeds.
     */
    private static final String[] SUPERUSER_APK_PATHS = {"/system/app/Superuser.apk"};

    /**
     * Directory prefixes, each ending in a slash, because hasSuInPaths appends SU_NAME directly;
     * for example "/sbin/" + "su" gives "/sbin/su".
     */
    private static final String[] SU_PATHS = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
    private static final String SU_NAME = "su";
    /**
     * which is launched by this absolute path rather than looked up, so hasSuViaWhich depends on
     * this exact file existing.
     */
    private static final String WHICH_SUPATH = "/system/xbin/" + "which";

    /**
     * Writes the string's bytes in the platform default charset, replacing any existing file; any
     * exception is printed and turned into false.
     */
    public static Boolean writeFile(String filePath, String fileData) {
        // 创建文件
        try {
            FileOutputStream fos = new FileOutputStream(filePath);
            fos.write(fileData.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks and decodes it with the default
     * charset. Returns null if opening or reading throws, and closes the stream in every case.
     */
    public static String readFile(String filePath) {
        String fileData = null;
        File jsonFile = new File(filePath);
        FileInputStream input = null;
        try {
            input = new FileInputStream(jsonFile);
            byte[] buffer = new byte[1024];
            int len = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while ((len = input.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
            fileData = new String(bos.toByteArray());
            FileLogger.debug("SecurityUtil", fileData);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(input);
        }
        return fileData;
    }


    public static String md5(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(data);
            byte[] digest = md.digest();
            // Each digest byte becomes two lowercase hex digits, so MD5's 16 bytes give a
            // 32-character string.
            StringBuilder builder = new StringBuilder(2 * digest.length);

            for (byte aDigest : digest) {
                int halfByte = (aDigest >>> 4) & 0x0F;
                int twoHalf = 0;
                // The do-while runs exactly twice per byte, first with the high nibble and then
                // with the low one. For byte 0xA3 (signed -93), (0xFFFFFFA3 >>> 4) & 0x0F = 10
                // gives 'a', then 0xA3 & 0x0F = 3 gives '3', appending "a3".
                do {
                    builder.append((0 <= halfByte) && (halfByte <= 9) ? (char) ('0' + halfByte) :
                        (char) ('a' + (halfByte - 10)));
                    halfByte = aDigest & 0x0F;
                } while (twoHalf++ < 1);
            }

            return builder.toString();
        } catch (Exception e) {
            FileLogger.errorWithThrowable("SecurityUtil", "getMD5 error", e);
        }
        // Reached only when getting or running the digest throws, so callers must handle null.
        return null;
    }

    /**
     * Runs the command and collects its standard output line by line until end of stream; the
     * error stream is not read.
     */
    public static ArrayList<String> execCommand(String[] execString) {
        ArrayList<String> response = new ArrayList<>();
        Process process;
        try {
            FileLogger.debug("SecurityUtil", "to shell exec which for find su :");
            process = Runtime.getRuntime().exec(execString);
        } catch (Exception e) {
            // A failed launch returns null, whereas a command that prints nothing returns an empty
            // list.
            return null;
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
            String line = null;
            while ((line = in.readLine()) != null) {
                FileLogger.debug("SecurityUtil", "–> Line received: " + line);
                response.add(line);
            }
        } catch (Exception eq) {
            eq.printStackTrace();
        } finally {
            // Cleanup runs even after a read error, so the lines read so far are still returned.
            FileUtil.closeQuietly(in);
            FileUtil.closeQuietly(process.getErrorStream());
            process.destroy();
        }
        FileLogger.debug("SecurityUtil", "–> Full response was: " + response);
        return response;
    }

    public static boolean isDataWritable() {
        try {
            FileLogger.debug("SecurityUtil", "to write /data");
            // The write result is only logged. The decision rests on reading back the exact
            // marker, so a null read or any other content yields false.
            Boolean bOK = writeFile("/data/su_test", "test_ok");
            FileLogger.debug("SecurityUtil", bOK ? "write ok" : "write failed");
            FileLogger.debug("SecurityUtil", "to read /data");
            String strRead = readFile("/data/su_test");
            FileLogger.debug("SecurityUtil", "strRead=" + strRead);
            FileLogger.debug("SecurityUtil", "strRead=" + strRead);
            return "test_ok".equals(strRead);
        } catch (Exception eq) {
            FileLogger.debug("SecurityUtil", "Unexpected error - Here is what I know: " + eq.getMessage());
            return false;
        }
    }

    public static boolean canExecSu() {
        Process process = null;
        DataOutputStream os = null;
        try {
            FileLogger.debug("SecurityUtil", "to exec su");
            process = Runtime.getRuntime().exec(SU_NAME);
            os = new DataOutputStream(process.getOutputStream());
            // Writing exit to the su shell's stdin lets it terminate, so waitFor returns instead
            // of blocking for more input; an exit code of 0 counts as root.
            os.writeBytes("exit\n");
            os.flush();
            int exitValue = process.waitFor();
            FileLogger.debug("SecurityUtil", "exitValue=" + exitValue);

            return exitValue == 0;
        } catch (Exception e) {
            FileLogger.debug("SecurityUtil", "Unexpected error - Here is what I know: ");

            return false;
        } finally {
            FileUtil.closeQuietly(os);
            if (process != null) {
                process.destroy();
            }
        }
    }

    public static boolean hasSuInPaths() {
        try {
            for (String path : SU_PATHS) {
                File su = new File(path + SU_NAME);
                if (su.exists()) {
                    FileLogger.debug("SecurityUtil", "find su in : " + path);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public static boolean hasSuViaWhich() {

        // Counts as found when Utility.isNotEmpty accepts the output lines; a failed launch makes
        // execCommand return null.
        ArrayList<String> execResult = execCommand(new String[]{WHICH_SUPATH, SU_NAME});
        FileLogger.debug("SecurityUtil", Utility.isNotEmpty(execResult) ? "execResult=" + execResult.toString() : "execResult=null");
        return Utility.isNotEmpty(execResult);
    }


    public static boolean hasSuperuserApk() {
        try {
            for (String path : SUPERUSER_APK_PATHS) {
                File su = new File(path);
                if (su.exists()) {
                    FileLogger.debug("SecurityUtil", path + " exist");
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isRooted() {
        // Because || short-circuits, the /data write and the su launch happen only when every
        // earlier check has returned false.
        return hasSuperuserApk() // first check for the apk
                || hasSuInPaths() // second, look for su in likely locations
                || hasSuViaWhich() // third, look for su in the path
                || isDataWritable() // fourth, try to write and read a file in the protected data directory
                || canExecSu() // lastly, see if you can request su to execute
                ;
    }
}
