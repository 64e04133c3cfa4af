/*
 * Runs the launch screen. A user with no login account must first accept the user agreement and
 * then the privacy policy. The app then asks for phone-state and storage permissions while
 * refreshing the cached splash cover list. Once the permissions resolve, showAdOrNext picks an
 * active cover from the cache and shows it with a countdown skip button, or else waits 1.5
 * seconds. After that, goToMain opens the main, login or guide screen and finishes. returnedFromAd
 * links the countdown with an ad page opened by tapping the image, so the app moves on only after
 * both the timer has ended and the user has come back.
 */
package cn.soldalix.groups.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.comm.UserAgreementFragment;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppFiles;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.CommonFuncManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.VersionUpgrader;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CoverListData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * 启动界面
 *
 */
public class Welcome extends Activity implements View.OnClickListener, PermissionManager.PermissionCallbacks, Response.ResponseListener {

    private ImageView logoView;

    private ImageView welcomeImage;

    private View skipView;

    private TextView skipText;

    /**
     * Set in requestPermissions and compared against by the denial callback and request code 124,
     * so it is null until requestPermissions has run.
     */
    private String[] permissions;

    /**
     * Created lazily by scheduleMainStart on the thread that first calls it, here the UI thread.
     */
    private Handler handler;

    private SkipCountDownTimer countDownTimer;

    /**
     * The cover being shown; null means no cover was active, and taps on the image then do
     * nothing.
     */
    private CoverListData.CoverItem adItem;

    /**
     * False only while an ad page opened from the image is in front. In the countdown path,
     * whichever of timer end or ad return comes first sets it back to true, and the second one
     * calls goToMain.
     */
    private boolean returnedFromAd;
    private ImageView copyrightView;

    private class SkipCountDownTimer extends CountDownTimer {
        private TextView skipText;
        public SkipCountDownTimer(TextView textView, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            skipText = textView;
        }

        @Override
        public void onFinish() {
            // Example: a duration of "5" runs 5200 ms, with ticks showing 5, 4, 3 and so on, and
            // this sets the final 0.
            skipText.setText(getString(R.string.skip_text_fmt, String.valueOf(0)));
            // The timer ended while the ad page is open, so leaving waits until the ad returns
            // with request code 1.
            if (!returnedFromAd) {
                returnedFromAd = true;
                return;
            }
            goToMain();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division floors the remaining time; the extra 200 ms added at creation keeps
            // the first tick at the full count, e.g. 5200 gives "5" where about 4999 would give
            // "4".
            skipText.setText(getString(R.string.skip_text_fmt, String.valueOf(millisUntilFinished / 1000)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        // Starts true so that a countdown ending without an ad visit goes straight to goToMain.
        returnedFromAd = true;

        logoView = (ImageView) findViewById(R.id.logo);
        logoView.setImageResource(R.drawable.ic_welcome_soldalix);
        welcomeImage = (ImageView) findViewById(R.id.welcome);
        welcomeImage.setOnClickListener(this);
        copyrightView = (ImageView) findViewById(R.id.copyright);
        copyrightView.setVisibility((CommCheck.isGroupFeatureOn() || CommCheck.isSpecialAccount()) ? View.GONE : View.VISIBLE);
        skipView = findViewById(R.id.skip_view);
        skipView.setOnClickListener(this);
        skipView.setVisibility(View.GONE);
        skipText = (TextView) findViewById(R.id.skip_text);

        if (CommCheck.isGroupFeatureOn()) {
            logoView.setVisibility(View.GONE);
        }
        // Both acceptances are stored under the "user_protocol" key and checked together.
        boolean userAgreementProtocol = UserPrefsCache.isUserAgreementProtocol(this, "user_protocol");
        boolean userAgreementPrivate = UserPrefsCache.isUserAgreementPrivate(this, "user_protocol");
        // With both accepted, the permission request starts at once. Otherwise the agreement pages
        // appear only when no login account exists; an existing account skips them.
        if (userAgreementProtocol && userAgreementPrivate) {
            requestPermissions();
        } else {
            if (!ContentQueries.LoginAccount.hasAccount(this)) {
                Intent intent;
                int requestCode;
                // The agreement opens first with request code 2, and accepting it chains to
                // privacy with code 3; if only privacy is missing, it opens directly with code 3.
                if (!userAgreementProtocol) {
                    intent = UserAgreementFragment.newIntent(this, getString(R.string.user_agreenment_or_privacy_policy), "https://www.app.example/m/agreement.html");
                    requestCode = 2;
                } else if (!userAgreementPrivate) {
                    intent = UserAgreementFragment.newIntent(this, getString(R.string.user_agreenment_or_privacy_policy), UrlHelper.ApiUrls.getPrivacyUrl());
                    requestCode = 3;
                } else {
                    return;
                }
                startActivityForResult(intent, requestCode);
            } else {
                requestPermissions();
            }
        }
    }

    /**
     * 系统权限
     */
    private void requestPermissions() {
        permissions = new String []{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        PermissionManager pm = PermissionManager.getInstance();
        pm.setFinishOnCancel(true);
        pm.requestPermissions(this, permissions);
        // The cover refresh starts alongside the permission request and does not wait for it;
        // showAdOrNext later reads whatever cache exists at that point.
        requestSplashAd();
    }

    private void showAdOrNext() {
        String clientId = MGApp.findClientId(this);
        FileLogger.info("Welcome", String.format("ClientId: %s", clientId));
        // An empty client id ends the launch. The dialog has one button and cannot be cancelled,
        // and both the button and a dismissal finish the activity; the isFinishing check keeps
        // finish from running twice.
        if (StringUtils.isEmpty(clientId)) {
            MessageDialog dialog = UIAction.createCommonDialog(this);
            dialog.setTitle(R.string.tip);
            dialog.setMaxProgress(R.string.client_id_not_found);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            UIAction.configureNonCancelable(dialog);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!isFinishing()) {
                        finish();
                    }
                }
            });
            dialog.show();
            return;
        }

        CoverListData coverListData = Utility.readCacheFile(this, CommonFuncManager.getWelcomeCoverFileName(), CommonFuncManager.getWelcomeCoverFileName(), CoverListData.class);
        // The cached cover list is used only when its code is 1; any other code, or no cache,
        // falls back to the plain 1.5 second delay.
        if (coverListData != null && coverListData.getCode() == 1) {
            List<CoverListData.CoverItem> covers = coverListData.getCovers();
            if (covers != null && !covers.isEmpty()) {
                Date now = new Date();
                String duration = null;
                String fileId = null;
                // The scan skips covers with status "d" or "0", or with a missing or unparsable
                // begin or end time. It picks the first cover whose window strictly contains now,
                // e.g. begin 08:00, end 20:00 and now 12:00 picks it.
                for (CoverListData.CoverItem cover : covers) {
                    String status = cover.getStatus();
                    if ("d".equals(status) || "0".equals(status)) {
                        continue;
                    }
                    // Each cover that passes the status test overwrites duration, but the value is
                    // only used after a match, and the loop breaks on that cover, so it holds the
                    // matched cover's duration.
                    duration = cover.getDuration();
                    String beginTime = cover.getBeginTime();
                    if (StringUtils.isEmpty(beginTime)) {
                        continue;
                    }
                    Date beginDate = TimeFormatUtil.parseGmtTime(this, beginTime);
                    if (beginDate == null) {
                        continue;
                    }
                    String endTime = cover.getEndTime();
                    if (StringUtils.isEmpty(endTime)) {
                        continue;
                    }
                    Date endDate = TimeFormatUtil.parseGmtTime(this, endTime);
                    if (endDate != null) {
                        if (now.after(beginDate) && now.before(endDate)) {
                            fileId = cover.getFileId();
                            adItem = cover;
                            break;
                        }
                    }
                }
                if (StringUtils.isEmpty(fileId)) {
                    if (CommCheck.isChatFeatureOn()){
                        logoView.setVisibility(View.VISIBLE);
                        copyrightView.setVisibility(View.VISIBLE);
                        scheduleMainStart();
                    } else if (CommCheck.isGroupFeatureOn()) {
                        copyrightView.setVisibility(View.GONE);
                        skipView.setVisibility(View.GONE);
                        goToMain();
                    } else {
                        logoView.setVisibility(View.VISIBLE);
                        copyrightView.setVisibility(View.VISIBLE);
                        scheduleMainStart();
                    }
                } else {
                    logoView.setVisibility(View.GONE);
                    copyrightView.setVisibility(View.GONE);

                    // A cached "<fileId>.png" is preferred; otherwise the image loads by id with
                    // bg_welcome as placeholder.
                    File file = AppFiles.cacheFile(String.format("%s.png", fileId));
                    if (file.exists()) {
                        ImageLoader.loadFromPath(this, file.getPath(), welcomeImage);
                    } else {
                        ImageLoader.loadById(this, fileId, welcomeImage, R.drawable.bg_welcome);
                    }
                    if (!StringUtils.isEmpty(duration)) {
                        // Group-feature builds never count down, even when the cover has a
                        // duration.
                        if (CommCheck.isGroupFeatureOn()) {
                            copyrightView.setVisibility(View.GONE);
                            skipView.setVisibility(View.GONE);
                            goToMain();
                        } else  {
                            try {
                                int i = Integer.parseInt(duration);
                                skipView.setVisibility(View.VISIBLE);
                                // The timer runs whole seconds plus 200 ms and ticks each second.
                                // The return skips scheduleMainStart, so only the timer or the
                                // skip button moves on. A non-numeric duration hides the skip view
                                // and falls back to the delay.
                                countDownTimer = new SkipCountDownTimer(skipText, i * 1000 + 200, 1000);
                                countDownTimer.start();
                                return;
                            } catch (Exception e) {
                                skipView.setVisibility(View.GONE);
                            }
                            scheduleMainStart();
                        }
                    } else {
                        scheduleMainStart();
                    }
                }
            } else {
                scheduleMainStart();
            }
        } else {
            scheduleMainStart();
        }
    }

    private void goToMain() {
        Intent intent;
        // Notice-feature or special-account builds with the group feature off always open main,
        // and notice builds also push the user guide on top unless the stored guide version is 11.
        // All other builds open main when an auto-login session exists, else login.
        if (!CommCheck.isGroupFeatureOn() && (CommCheck.isNoticeFeatureOn() || CommCheck.isSpecialAccount())) {
            intent = MGApp.getInstance().getMainIntent(this, true);
            startActivity(intent);
            if (CommCheck.isNoticeFeatureOn()
                    && AppPrefs.getUserGuideVersion(this) != 11) {
                intent = UserGuide.newIntent(this);
                startActivity(intent);
            }
        } else {
            intent = ContentQueries.LoginAccount.hasAutoLoginSession(this)
                    ? MGApp.getInstance().getMainIntent(this, false)
                    : MGApp.getInstance().getLoginIntent(this, false);
            startActivity(intent);
        }
        // Always finishes, so Welcome does not stay behind the next screen.
        finish();
    }

    private void scheduleMainStart() {
        if (handler == null) {
            handler = new Handler();
        }
        // The version upgrade is posted to run first on the handler, ahead of the delayed jump.
        handler.post(new Runnable() {
            @Override
            public void run() {
                VersionUpgrader.upgrade(Welcome.this);
            }
        });

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the jump when something else has already finished the activity.
                if (isFinishing()) {
                    return;
                }
                goToMain();
            }
            // 1.5秒后跳转
        }, 1500);
    }

    protected void requestSplashAd() {
        // Sends the id of the last cached cover, or 0 when there is no valid cache or that cover
        // has no id. The response goes through a weak reference to this activity, and onResponse
        // ignores it.
        long id = 0;
        CoverListData coverListData = Utility.readCacheFile(this, CommonFuncManager.getWelcomeCoverFileName(), CommonFuncManager.getWelcomeCoverFileName(), CoverListData.class);
        if (null != coverListData && coverListData.getCode() == 1) {
            List<CoverListData.CoverItem> covers = coverListData.getCovers();
            if (covers != null && !covers.isEmpty()) {
                CoverListData.CoverItem latest = covers.get(covers.size() - 1);
                if (null != latest && latest.getId() != null) {
                    id = latest.getId();
                }
            }
        }
        new CommonFuncManager(getApplicationContext()).checkWelcomeCover2(id, new WeakRefResponseListener(this));
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // A grant issues the same request again for the same array, still finishing on cancel.
        PermissionManager pm = PermissionManager.getInstance();
        pm.setFinishOnCancel(true);
        pm.requestPermissions(this, permissions);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Proceeds only when the denied list is as long as the requested array, e.g. all three
        // denied; a partial denial does nothing here.
        if (perms != null && perms.size() == permissions.length) {
            showAdOrNext();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Return from the ad page: if the timer already ended, leave now; otherwise reset the
            // flag so the timer's end leaves.
            case 1:
                if (returnedFromAd) {
                    goToMain();
                }
                returnedFromAd = true;
                break;
            case 2: {
                // Only an OK result carrying data is acted on; any other result leaves the screen
                // as it is. Declining finishes, and accepting stores the flag and opens the
                // privacy page.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    boolean agree = data.getBooleanExtra("result_operate_type", false);
                    if (!agree) {
                        finish();
                    } else {
                        UserPrefsCache.saveUserAgreementProtocol(this, "user_protocol", agree);
                        startActivityForResult(UserAgreementFragment.newIntent(this,
                                getString(R.string.user_agreenment_or_privacy_policy), UrlHelper.ApiUrls.getPrivacyUrl()), 3);
                    }
                }
                break;
            }
            case 3: {
                // Accepting the privacy policy stores it and moves on to the permission request.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    boolean agree = data.getBooleanExtra("result_operate_type", false);
                    if (!agree) {
                        finish();
                    } else {
                        UserPrefsCache.saveUserAgreementPrivate(this, "user_protocol", agree);
                        requestPermissions();
                    }
                }
                break;
            }
            case 124:
                // Continues only if all three permissions are now held, otherwise finishes.
                if (PermissionManager.hasPermissions(Welcome.this, permissions)) {
                    showAdOrNext();
                } else {
                    finish();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // 启动界面不可以退出
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.welcome:
                // A tap opens the active cover's URL as an ad page with request code 1 and clears
                // returnedFromAd; a cover without a URL ignores taps.
                if (adItem == null) return;
                String url = adItem.getUrl();
                if (!StringUtils.isEmpty(url)) {
                    returnedFromAd = false;
                    startActivityForResult(ViewWebPage.newIntent(this, "", url), 1);
                }
                break;
            case R.id.skip_view:
                // Skip leaves without waiting for the timer, which onDestroy then cancels.
                goToMain();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps onFinish from calling goToMain on a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * The cover refresh result is not handled here.
     */
    @Override
    public void onResponse(Response response) {
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the system result on to the shared PermissionManager.
        PermissionManager.dispatchPermissionResult(requestCode, permissions, grantResults, PermissionManager.getInstance());
    }
}
