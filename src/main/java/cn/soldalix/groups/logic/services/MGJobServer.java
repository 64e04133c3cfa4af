package cn.soldalix.groups.logic.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.utils.FileLogger;

/**
 * Job service that re-queues itself whenever it is created or run. On Oreo and later it goes
 * foreground briefly each time and then drops the notification.
 */
@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
public class MGJobServer extends JobService implements Handler.Callback {
    private boolean logEnabled = true;

    private Handler handler;

    public void scheduleJob() {
        try {
            JobScheduler js = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // The scheduler keys jobs by id across the whole app, and the other job services here
            // also use id 1. A schedule call replaces whatever pending job holds that id.
            JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(getPackageName(), MGJobServer.class.getName()));
            // NETWORK_TYPE_NONE lets the job run whatever the connectivity.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
            // From N on, periodic jobs cannot run more often than every 15 minutes. So a one-shot
            // delayed job is queued instead, and it is queued again on every create and run.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 5分钟
                builder.setMinimumLatency(5 * 60 * 1000);
            } else {
                // 每5分钟唤醒一次
                builder.setPeriodic(5 * 60 * 1000);
            }
            // Persisting across reboot needs the boot-completed permission. Without it schedule
            // throws, and the catch below swallows that, leaving no job pending.
            builder.setPersisted(true);
            js.schedule(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Message 1 removes the foreground notification. Returning false lets the Handler's own
     * handleMessage run too.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                stopForeground(true);
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (logEnabled) {
            FileLogger.debug("MGJobServer", "onCreate");
        }

        // Created in onCreate on the main thread, so delayed messages run on the main looper.
        handler = new Handler(this);

        // On Oreo and later a notification on an IMPORTANCE_NONE channel is posted with
        // startForeground and removed 200 ms later. Creating a channel that already exists is
        // harmless.
        if (CommCheck.isOreoOrLater()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel("MGJobServer", "MGJobServer",
                    NotificationManager.IMPORTANCE_NONE);
            notificationManager.createNotificationChannel(mChannel);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "MGJobServer").build();
            startForeground(1, notification);
            handler.sendEmptyMessageDelayed(1, 200);
        }

        scheduleJob();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same foreground step as onCreate for starts through startService. START_STICKY asks the
        // system to recreate the service after it is killed.
        if (CommCheck.isOreoOrLater()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel("MGJobServer", "MGJobServer",
                    NotificationManager.IMPORTANCE_NONE);
            notificationManager.createNotificationChannel(mChannel);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "MGJobServer").build();
            startForeground(1, notification);
            handler.sendEmptyMessageDelayed(1, 200);
        }
        return START_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (logEnabled) {
            FileLogger.debug("MGJobServer", "onStartJob");
        }

        if (CommCheck.isOreoOrLater()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel("MGJobServer", "MGJobServer",
                    NotificationManager.IMPORTANCE_NONE);
            notificationManager.createNotificationChannel(mChannel);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "MGJobServer").build();
            startForeground(1, notification);
            // Here the notification stays for 10 seconds rather than 200 ms.
            handler.sendEmptyMessageDelayed(1, 10 * 1000);
        }

        Context context = getApplicationContext();

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.getActiveNetworkInfo();

        // Re-queued before returning false. False means the work is already done, so jobFinished
        // is not called.
        scheduleJob();
        return false;
    }

    /**
     * Stops CoreService only while the app process is in the foreground. False asks the scheduler
     * not to retry this run.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        if (logEnabled) {
            FileLogger.debug("MGJobServer", "onStopJob");
        }
        if (MGApp.isProcessForeground(getApplicationContext())) {
            try {
                Intent i = new Intent(this, CoreService.class);
                stopService(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
