/*
 * Decides whether once-a-day work is due and whether a newer app version may be installed. The two
 * due checks follow one rule. They return false before 6:00 local time and true when no time is
 * stored. Otherwise they return true only if the stored time's calendar day, compared as a
 * yyyyMMdd integer, is earlier than today's. isUpdateAvailable compares a stored new version code
 * with the installed one from getVersionCode, and it also requires a stored status of 5.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import cn.soldalix.groups.logic.AppPrefs;

public class CheckUpdateUtil {


	/**
	 * 6点之后，且上次记录的时间不是今天（或没有记录）时返回 true
	 */
	public static boolean isCheckDue(Context context){
		boolean isDue = true;
		Calendar calendar = Calendar.getInstance();
		int hour24 = calendar.get(Calendar.HOUR_OF_DAY);//24小时制 ,当前时间
		// Before 6:00 the check is never due, whatever time was stored.
		if(!(hour24 < 6)) {
			Date lastCheckTime = AppPrefs.getWelcomeCoverLastTime(context);
			if(lastCheckTime != null){

				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

				// yyyyMMdd integers keep calendar order across month and year boundaries, because
				// any later day gives a larger number. A stored time from earlier today, or from a
				// future day, gives a difference below 1, so the check is not due.
				int firstOpenDay = Integer.parseInt(sdf.format(lastCheckTime));
				int nowDay = Integer.parseInt(sdf.format(calendar.getTime()));

				if (nowDay - firstOpenDay < 1) {
					isDue = false;
				}else {
					isDue = true;
				}

			} else {
				 isDue = true;
			}

		}else {
			isDue = false;
		}

		return isDue;
	}
	/**
	 * 6点之后，且上次检查版本的时间不是今天（或没有记录）时返回 true
	 */
	public static boolean isReminderDue(Context context){
	    boolean isDue = true;
	    Calendar calendar = Calendar.getInstance();
	    int hour24 = calendar.get(Calendar.HOUR_OF_DAY);//24小时制
	    //当前时间
	    if(!(hour24 < 6)){

	        // This follows the same rule as isCheckDue, but it reads the version-check timestamp
	        // from a separate pref.
	        Date lastCheckTime = AppPrefs.getVersionLastCheckTime(context);

	        if(lastCheckTime != null){

	            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

	            int firstOpenDay = Integer.parseInt(sdf.format(lastCheckTime));
	            int nowDay = Integer.parseInt(sdf.format(calendar.getTime()));

	            if (nowDay - firstOpenDay < 1) {
	                isDue = false;
	            }else {
	                isDue = true;
	            }

	        } else {
	            isDue = true;
	        }
	    }else {
	        isDue = false;
	    }
	    return isDue;
	}

	public static int getVersionCode(Context context) {
		// Stays 0 when the package lookup fails. isUpdateAvailable then treats any stored positive
		// new code as newer.
		int versionCode = 0;

		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			FileLogger.errorWithThrowable("CheckUpdateUtil", "getPackageInfo error.", e);
		}

		return versionCode;
	}

	//自更新：新版本号大于当前版本号且状态为5时可更新
	public static boolean isUpdateAvailable(Context context) {
        int data = AppPrefs.getVersionCodeNew(context);
        int versionCode = getVersionCode(context);
        // A stored code of 0 means no new version is known, so nothing is offered.
        if(data == 0)
        {
            return false;
        }

        boolean isAvailable = data > versionCode;

        if(isAvailable) {
            int type = AppPrefs.getVersionStatusNew(context);
            // Only status value 5 lets a newer version count as available.
            if(type == 5)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return false;


    }
}
