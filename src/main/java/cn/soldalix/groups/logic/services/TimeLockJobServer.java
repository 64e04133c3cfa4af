package cn.soldalix.groups.logic.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.TimeRecord;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.TimeLockConfirm;

/**
 * 上网时间锁
 */
public class TimeLockJobServer extends JobService implements Response.ResponseListener {

    /**
     * Ticks about once a minute: a one-shot 60 s delay from N on, periodic before that.
     */
    public void scheduleJob() {
        try {
            JobScheduler js = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(getPackageName(), TimeLockJobServer.class.getName()));
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setMinimumLatency(60 * 1000);
            } else {
                builder.setPeriodic(60 * 1000);
            }
            builder.setPersisted(true);
            js.schedule(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        scheduleJob();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Re-queued first so the next tick is queued even when a check below returns early.
        scheduleJob();

        String userId = UserInfo.getInstance().getUserId();
        TimeRecord timeRecord = UserPrefsCache.loadUserTimeLocker(getApplicationContext(), userId);
        // No stored record for this user: nothing is counted or saved.
        if (timeRecord == null) {
            return false;
        }

        // 开关未开启
        if (!timeRecord.isCheck()) {
            return false;
        }

        // 判断前台
        if (MGApp.getActivityState() != 1) {
            return false;
        }

        // 统计时间
        int total = timeRecord.getTotalTime() + 1;
        timeRecord.setTotalTime(total);
        if (total >= timeRecord.getUserTime()) {
            // 显示确认界面
            Intent intent = new Intent(getApplicationContext(), TimeLockConfirm.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // 必须加，否则报错无法获取上下文
            getApplicationContext().startActivity(intent);
            timeRecord.setTotalTime(0);
        }
        // Saved on every counted run, including after the reset to 0.
        UserPrefsCache.saveUserTimeLocker(getApplicationContext(), userId, timeRecord.toJsonString());
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        stopSelf();
        return false;
    }

    /**
     * 服务响应
     *
     * @param response {@link Response}
     */
    @Override
    public void onResponse(Response response) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSelf();
    }
}
