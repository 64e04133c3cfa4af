/*
 * Splash screen that shows a circular countdown for about five seconds and then routes to the main
 * or login screen. Either the timer's onFinish or a tap on the skip view calls enterMainPage, and
 * the shared entering flag lets routing start only once. enterMainPage may defer itself through
 * retryHandler while the stored version code lags the installed one. onDestroy clears those
 * retries and cancels the timer.
 */
package cn.soldalix.groups.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.DefaultAppConfig;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.ui.comm_view.CircleProgressBar;

/**
 * 启动页
 */
public class LYStartupPage extends Activity implements View.OnClickListener {


    //等待进度
    private CircleProgressBar progressBar;
    private ProgressCountDownTimer countDownTimer;
    private long duration;
    private int retryCount;
    /**
     * Set by whichever of the skip click or the timer finish comes first; the other path then does
     * nothing.
     */
    private boolean entering;
    private final Handler retryHandler = new Handler();

    private void enterMainPage(){

        int currVersionCode = AppPrefs.getCurrVersionCode(this);

        int newVersionCode = 0;
        try {
            newVersionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 保存的版本号还未更新时，最多重试5次
        if(currVersionCode < newVersionCode && retryCount < 5)
        {
            retryCount++;
            // Each retry waits 1500 ms, so five retries delay entry by up to 7.5 s. If the package
            // lookup failed, newVersionCode stays 0 and no retry happens.
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    enterMainPage();
                }
            }, 1500);
            return;
        }

        // With the group feature off and the default app config in use, the main screen opens
        // without checking for a session. Otherwise a stored auto-login session chooses main, else
        // login.
        if(!CommCheck.isGroupFeatureOn() && AppConfig.appSettings instanceof DefaultAppConfig){
            Intent intent = MGApp.getInstance().getMainIntent(this, true);
            startActivity(intent);
        }
        else {
            Intent intent = null;
            if (ContentQueries.LoginAccount.hasAutoLoginSession(this)) {
                intent = MGApp.getInstance().getMainIntent(this, false);
            } else {
                intent = MGApp.getInstance().getLoginIntent(this, false);
            }

            startActivity(intent);
        }
        // finish removes the splash from the back stack, so pressing back on the next screen does
        // not return here.
        finish();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip_view://跳过
                if (!entering) {
                    entering = true;
                    enterMainPage();
                }
                break;

        }
    }



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ly_startup_age);

        progressBar = (CircleProgressBar) findViewById(R.id.process);
        duration = 5000;
        if(countDownTimer == null) {
            // The timer runs 200 ms longer than the 5000 ms used for progress and ticks every
            // second.
            countDownTimer = new ProgressCountDownTimer(duration, duration + 200,1000);
            countDownTimer.start();
        }
        findViewById(R.id.skip_view).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending version retry so that enterMainPage cannot run after this activity is
        // destroyed.
        retryHandler.removeCallbacksAndMessages(null);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private class ProgressCountDownTimer extends CountDownTimer {

        private long totalDuration;

        public ProgressCountDownTimer(long duration, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            totalDuration = duration;
        }

        @Override
        public void onFinish() {
            // Forces the bar to full, since the last tick may stop short of 100.
            progressBar.setProgress(100);
            if (!entering) {
                entering = true;
                enterMainPage();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Progress is the elapsed share of totalDuration as a percentage, e.g. 3200 ms
            // remaining gives (5000 - 3200) * 100 / 5000 = 36.
            int progressValue = (int) ((totalDuration - millisUntilFinished) * 100 / totalDuration);
            progressBar.setProgress(progressValue);
        }
    }
}
