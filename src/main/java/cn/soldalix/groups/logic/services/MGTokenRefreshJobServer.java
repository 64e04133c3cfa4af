package cn.soldalix.groups.logic.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.LoginTokenResp;
import cn.soldalix.groups.utils.Utility;

/**
 * 检查系统Token是否即将失效，并刷新Token
 */
public class MGTokenRefreshJobServer extends JobService implements Handler.Callback {
    /**
     * Created lazily by getUserManager; use that getter rather than the field.
     */
    private UserManager userManager;
    private Handler handler;

    private UserManager getUserManager() {
        if (userManager == null) {
            userManager = new UserManager(getApplicationContext());
        }
        return userManager;
    }

    public void scheduleJob() {
        try {
            JobScheduler js = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Same job id 1 as the other job services; scheduling here replaces a pending job with
            // that id.
            JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(getPackageName(), MGTokenRefreshJobServer.class.getName()));
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
            // From N on, periodic jobs have a 15-minute floor, so a 10-minute one-shot delay is
            // used and re-queued on each run.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 10分钟
                builder.setMinimumLatency(10 * 60 * 1000);
            } else {
                // 每10分钟唤醒一次
                builder.setPeriodic(10 * 60 * 1000);
            }
            builder.setPersisted(true);
            js.schedule(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 1 refreshes with the refresh token carried in obj. Message 2 drops the
        // foreground notification.
        switch (msg.what) {
            case 1: {
                getUserManager().refreshToken((String) msg.obj);
                break;
            }
            case 2 : {
                stopForeground(true);
                break;
            }
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new Handler(this);

        if (CommCheck.isOreoOrLater()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel("MGTokenRefreshJobServer", "MGTokenRefreshJobServer",
                    NotificationManager.IMPORTANCE_NONE);
            notificationManager.createNotificationChannel(mChannel);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "MGTokenRefreshJobServer").build();
            startForeground(1, notification);
            // Message 2 removes the notification after 200 ms.
            handler.sendEmptyMessageDelayed(2, 200);
        }

        scheduleJob();
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        if (CommCheck.isOreoOrLater()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel("MGTokenRefreshJobServer", "MGTokenRefreshJobServer",
                    NotificationManager.IMPORTANCE_NONE);
            notificationManager.createNotificationChannel(mChannel);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "MGTokenRefreshJobServer").build();
            startForeground(1, notification);
            handler.sendEmptyMessageDelayed(2, 200);
        }

        String clientId = MGApp.getClientId(getApplicationContext());
        String key = UserManager.loginRefreshTokenKey(clientId);
        LoginTokenResp resp = Utility.readCacheFile(getApplicationContext(), clientId, key, LoginTokenResp.class);
        // With no cached token or no user id, nothing is refreshed and the job is only re-queued.
        if (resp != null && resp.getUserId() != null) {
            // expiresIn is in seconds; 7200 when absent.
            int expireTime = resp.getExpiresIn() == null ? 7200 : resp.getExpiresIn(); // 2小时过期
            String userId = resp.getUserId() == null ? null : String.valueOf(resp.getUserId());
            String appToken = resp.getAccessToken();
            String refreshToken = resp.getRefreshToken();
            long now = resp.getCurrentTime();
            // Milliseconds since the cached time, as whole seconds.
            int interval = (int) ((System.currentTimeMillis() - now) / 1000); // 当前时间距离上次刷新到现在过去的秒数

            // Refresh once less than 10 minutes remain. With 7200 s expiry: at 100 minutes, 6000 +
            // 600 < 7200, so no refresh. At 110 minutes, 6600 + 600 = 7200, so it refreshes.
            if (interval + 10 * 60 >= expireTime) {
                // token将在10分钟内过期
                Message msg = new Message();
                msg.what = 1;
                msg.obj = refreshToken;
                // The refresh runs on the main looper after onStartJob has returned.
                handler.sendMessage(msg);
            } else {
                // Every path re-queues the job before returning.
                scheduleJob();
                return false;
            }
        }
        scheduleJob();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False asks the scheduler not to retry this run.
        stopSelf();
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSelf();
    }
}
