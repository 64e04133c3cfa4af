/*
 * Uncaught-exception handler that, when external storage is mounted, appends a crash record to a
 * text file under the app's external directory, then passes the exception on to the handler that
 * was the default when it was constructed. uncaughtException drives the flow: it prints logcat,
 * calls saveCrashLog, clears logcat, logs the crash through FileLogger and delegates. saveCrashLog
 * writes device and storage details only when the log file did not exist yet, then for every crash
 * a timestamp header, user and version lines, the stack trace and a logcat dump. The static append
 * helpers fill a caller-supplied StringBuilder.
 */
package cn.soldalix.groups.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.os.EnvironmentCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import cn.soldalix.groups.logic.UrlHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 描述：崩溃日志处理处理器
 * 
 */
public class CrashLogHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * Captured in the constructor; every crash is forwarded to it after being recorded here.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;
	private String appDirectory;
	
	public CrashLogHandler(Context context, String appDirectory) {
		this.context = context;
		this.appDirectory = appDirectory;
		// Reads the default at construction time, so an instance chains to whichever handler was
		// installed before it was built.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static File getCrashLogFile(String appDirectory) {
		// Resolves to <external storage>/<appDirectory>/crashlog/log.txt; nothing is created here,
		// and saveCrashLog makes the parent folders when needed.
		File storage = new File(Environment.getExternalStorageDirectory(), appDirectory);
		File crashDir = new File(storage, "crashlog");
		return new File(crashDir, "log.txt");
	}
	
	private static String buildUserInfo(Context context, String lineSeparator) {
		StringBuilder sb = new StringBuilder();
		// UserId, LoginAccount and ClientId are written as keys with empty values; only LoginAddr
		// and AppVersion carry data.
		sb.append("UserId=").append(lineSeparator);
		sb.append("LoginAccount=").append(lineSeparator);
		sb.append("LoginAddr=").append(UrlHelper.ApiUrls.authJsonUrl).append(lineSeparator);
		sb.append("ClientId=").append(lineSeparator);

		PackageManager manager = context.getPackageManager();
		try {
			String packageName = context.getPackageName();
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			// Produces e.g. "AppVersion=2.1_21(pkg)" with no trailing separator; on
			// NameNotFoundException that line is left out and the rest is still returned.
			sb.append("AppVersion=").append(info.versionName).append("_").append(info.versionCode)
					.append("(").append(packageName).append(")");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	@SuppressLint("NewApi")
	public static void appendDeviceInfo(Context context, StringBuilder sb, String lineSeparator) {
		sb.append("Id=").append(Build.ID).append(lineSeparator);
		sb.append("Display=").append(Build.DISPLAY).append(lineSeparator);
		sb.append("Product=").append(Build.PRODUCT).append(lineSeparator);
		sb.append("Device=").append(Build.DEVICE).append(lineSeparator);
		sb.append("Board=").append(Build.BOARD).append(lineSeparator);
		sb.append("CpuAbi=").append(Build.CPU_ABI).append(lineSeparator);
		// CPU_ABI2 and SERIAL are read only on SDK levels that define them; on older devices the
		// whole key is omitted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            sb.append("CpuAbi2=").append(Build.CPU_ABI2).append(lineSeparator);
        }
        sb.append("Manufacturer=").append(Build.MANUFACTURER).append(lineSeparator);
		sb.append("Brand=").append(Build.BRAND).append(lineSeparator);
		sb.append("Model=").append(Build.MODEL).append(lineSeparator);
		sb.append("Hardware=").append(Build.HARDWARE).append(lineSeparator);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            sb.append("Serial=").append(Build.SERIAL).append(lineSeparator);
        }
        
		sb.append("Type=").append(Build.TYPE).append(lineSeparator);
		sb.append("Tags=").append(Build.TAGS).append(lineSeparator);
		sb.append("FingerPrint=").append(Build.FINGERPRINT).append(lineSeparator);
		sb.append("Version.Incremental=").append(Build.VERSION.INCREMENTAL).append(lineSeparator);
		sb.append("Version.Release=").append(Build.VERSION.RELEASE).append(lineSeparator);
		sb.append("SDK=").append(Build.VERSION.SDK).append(lineSeparator);
		sb.append("SDKInt=").append(Build.VERSION.SDK_INT).append(lineSeparator);
		sb.append("Version.CodeName=").append(Build.VERSION.CODENAME).append(lineSeparator);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Display metrics go on one line joined by ';' with no trailing separator, so the caller
		// adds its own before the next block.
		sb.append("Density=").append(dm.density).append(';');
		sb.append("Width=").append(dm.widthPixels).append(';');
		sb.append("Height=").append(dm.heightPixels).append(';');
		sb.append("ScaledDensity=").append(dm.scaledDensity).append(';');
		sb.append("xdpi=").append(dm.xdpi).append(';');
		sb.append("ydpi=").append(dm.ydpi).append(';');
		sb.append("DensityDpi=").append(dm.densityDpi);
	}

	public static void appendPhoneInfo(Context context, StringBuilder sb, String lineSeparator) {
		TelephonyManager phoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		sb.append("DeviceId=");
		// Each identifier is read in its own try block, so a failing service or missing permission
		// leaves just that key empty and the following keys are still written.
		try {
			String deviceId = phoneManager.getDeviceId();
			if (deviceId != null) {
                sb.append(deviceId);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		sb.append(lineSeparator);
		sb.append("SubscriberId=");
		try {
			String subscriberId = phoneManager.getSubscriberId();
			if (subscriberId != null) {
                sb.append(subscriberId);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		sb.append(lineSeparator);
		sb.append("AndroidId=");
		try {
			String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (androidId != null) {
                sb.append(androidId);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		sb.append(lineSeparator);
		sb.append("SerialNo=");
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			java.lang.reflect.Method get = c.getMethod("get", String.class, String.class);
			// android.os.SystemProperties is reached through reflection; its get returns the
			// supplied default "unknown" when the property is unset, and that default is not
			// written, so SerialNo stays empty.
			String serialNo = (String)(get.invoke(c, "ro.serialno", "unknown" ));
			if ( !"unknown".equals( serialNo )) {
                sb.append(serialNo);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("SdCardPath")
    public static void appendStorageInfo(Context context, StringBuilder sb, String lineSeparator) {
		// ESS is the storage state, ESD the canonical external path and ESSC the state reported by
		// EnvironmentCompat; each of the last two falls back to "unknown" on an exception.
		sb.append("ESS=").append(Environment.getExternalStorageState()).append(';');
		sb.append("ESD=");
		try {
			sb.append(Environment.getExternalStorageDirectory().getCanonicalPath());
		} catch (Exception e) {
			sb.append("unknown");
		}
		sb.append(';');
		sb.append("ESSC=");
		try {
			sb.append(EnvironmentCompat.getStorageState(Environment.getExternalStorageDirectory()));
		} catch (Exception e) {
			sb.append("unknown");
		}
		sb.append(';');
		sb.append("EXIST=");
		// EXIST is seven comma-separated booleans for fixed paths in this order: /mnt/sdcard,
		// /sdcard, /storage/sdcard0, /storage/sdcard1, /storage/emulated/0, /storage/emulated/1,
		// /storage/emulated/legacy.
		try {
			sb.append(new File("/mnt/sdcard").exists());
		} catch (Exception e) {
			sb.append(false);
		}
		sb.append(',');
		try {
			sb.append(new File("/sdcard").exists());
		} catch (Exception e) {
			sb.append(false);
		}
		sb.append(',');
		try {
			sb.append(new File("/storage/sdcard0").exists());
		} catch (Exception e) {
			sb.append(false);
		}
		sb.append(',');
		try {
			sb.append(new File("/storage/sdcard1").exists());
		} catch (Exception e) {
			sb.append(false);
		}
		sb.append(',');
		try {
			sb.append(new File("/storage/emulated/0").exists());
		} catch (Exception e) {
			sb.append(false);
		}
		sb.append(',');
		try {
			sb.append(new File("/storage/emulated/1").exists());
		} catch (Exception e) {
			sb.append(false);
		}
		sb.append(',');
		try {
			sb.append(new File("/storage/emulated/legacy").exists());
		} catch (Exception e) {
			sb.append(false);
		}
		
		sb.append(lineSeparator);
		// Internal Memory
		File dataDir = Environment.getDataDirectory();
		StatFs stats = new StatFs(dataDir.getPath());
		long blockSize = Utility.getBlockSize(stats);
		long availableBlocks = Utility.getAvailableBlocks(stats);
		// Bytes are blocks times block size, e.g. 1000 free blocks of 4096 bytes give 4096000
		// bytes before bytesToSize formats them; the product is computed in long.
		sb.append("IMA=").append( Utility.bytesToSize( availableBlocks * blockSize ) ).append(';');
		long totalBlocks = Utility.getBlockCount(stats);
		sb.append("IMT=").append( Utility.bytesToSize( totalBlocks * blockSize ) ).append(';');
		String externalStorageState = Environment.getExternalStorageState();
		// External free and total figures are added only when the card is mounted, read-write or
		// read-only; otherwise this line stays empty.
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
			// External Memory
			File storageDir = Environment.getExternalStorageDirectory();
			StatFs storageStats = new StatFs(storageDir.getPath());
			blockSize = Utility.getBlockSize(storageStats);
			availableBlocks = Utility.getAvailableBlocks(storageStats);
			sb.append("EMA=").append( Utility.bytesToSize( availableBlocks * blockSize ) ).append(';');
			totalBlocks = Utility.getBlockCount(storageStats);
			sb.append("EMT=").append( Utility.bytesToSize( totalBlocks * blockSize ) );
		}
		sb.append(lineSeparator);
		// Activity Manager Memory Info
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		// AM.MEM holds available, total, threshold and lowMemory separated by commas; totalMem is
		// read only from Jelly Bean on, so older devices leave an empty slot between two commas.
		sb.append("AM.MEM=").append( Utility.bytesToSize( info.availMem ) ).append(',');
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			sb.append( Utility.bytesToSize( info.totalMem ) );
		}
		sb.append(',');
		sb.append( Utility.bytesToSize( info.threshold ) ).append(',');
		sb.append(info.lowMemory);
	}
	
	protected void saveCrashLog(Throwable e) {
		File file = getCrashLogFile(appDirectory);
		// Despite its name this is true when the file already existed; device and storage details
		// are written only when it is false, so once per log file.
		boolean isNewFile = file.exists();
		if (!file.exists()) {
			File directory = file.getParentFile();
			directory.mkdirs();
		}
		FileWriter writer = null;
		try {
			// Opened in append mode so each crash adds a record; if it cannot be opened the
			// failure is logged and nothing else is written.
			writer = new FileWriter(file, true);
		} catch (IOException e1) {
			FileLogger.errorWithThrowable("DefaultUncaughtExceptionHandler", "Open crash log file error.", e1);
		}
		
		if (writer == null) {
			return ;
		}
		
		if (!isNewFile) {
			StringBuilder deviceInfo = new StringBuilder();
			String lineSeparator = "\r\n";
			appendDeviceInfo(context, deviceInfo, lineSeparator);
			deviceInfo.append(lineSeparator);
			appendStorageInfo(context, deviceInfo, lineSeparator);
			String deviceInfoString = deviceInfo.toString();
			try {
				writer.write(deviceInfoString);
			} catch (IOException e1) {
				FileLogger.errorWithThrowable("DefaultUncaughtExceptionHandler", "Write device info error.", e1);
			}
		}
		
		try {
			writer.write("\r\n\r\n");
			writer.write("======");
			// The record header is six '=' signs followed by the local time in yyyy-MM-dd HH:mm:ss
			// form.
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			writer.write(time);
		} catch (IOException e1) {
			FileLogger.errorWithThrowable("DefaultUncaughtExceptionHandler", "Write time info error.", e1);
		}
		
		String userInfo = buildUserInfo(context, "\r\n");
		try {
			writer.write("\r\n");
			writer.write(userInfo);
		} catch (IOException e1) {
			FileLogger.errorWithThrowable("DefaultUncaughtExceptionHandler", "Write user info error.", e1);
		}
		
		// The PrintWriter wraps the same FileWriter, so the stack trace lands right after the
		// separator written directly below; closing writer at the end closes the file for both.
		PrintWriter printWriter = new PrintWriter(writer, true);
        try {
			writer.write("\r\n\r\n");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		e.printStackTrace(printWriter);
		
		try {
			writer.write("\r\n\r\nsystem_log:\r\n");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The logcat dump is requested last, after the "system_log:" marker, and is followed by a
		// flush and a quiet close.
		LogcatUtil.writeLogcat(writer, 1000);
		try {
			writer.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		FileUtil.closeQuietly(writer);
	}
	 
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogcatUtil.printLogcat(1000);
		if (FileUtil.isExternalStorageMounted()) {
			// Any exception from saveCrashLog is caught and logged so the remaining steps still
			// reach the previous handler.
			try {
				saveCrashLog(ex);
			} catch (Exception e) {
				FileLogger.errorWithThrowable("DefaultUncaughtExceptionHandler", "saveToLogFile error", e);
			}
		}
		// Clearing comes after saveCrashLog so its logcat dump is taken first.
		LogcatUtil.clearLogcat();
		FileLogger.logCrash(thread, ex);
	 
	    // Delegation is last, so the previous handler sees the crash only after it has been
	    // recorded here.
	    defaultHandler.uncaughtException(thread, ex);
	}
}
