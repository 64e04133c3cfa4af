/*
 * Runs the account settings screen: profile, version, cache size and preference toggles, with each
 * row tap leading to an edit screen, a dialog or a request. Profile views are filled first from
 * the local profile row and a cached response, then refreshed by a request whose reply reaches
 * onResponse, which switches on the request id. Background work such as computing or clearing the
 * cache reports through callbacks that post to uiHandler, so views change on the main thread.
 * Logout starts a background LogoutThread and is finished by LogoutUiCallback and LogoutRunnable
 * on a handler created in logout(...).
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.brushface.UserFacesListFragment;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.comm.HelpCenterFragment;
import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.AppSettings;
import cn.soldalix.groups.logic.ClearManager;
import cn.soldalix.groups.logic.CommonFuncManager;
import cn.soldalix.groups.logic.NotificationHelper;
import cn.soldalix.groups.logic.SocialShare;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.services.BLEServices;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.data.CheckVersionUpdateResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.LoginResp;
import cn.soldalix.groups.logic.transport.data.TimeRecord;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.data.UserBrief;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.ChangePwd;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.Login;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.VersionUpdate;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.AlertDialog;
import cn.soldalix.groups.ui.view.NotifyNumberView;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.HandlerContentObserver;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.MaskManager;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.groups.utils.BleManager;
import cn.soldalix.oem.StyleSettingFragment;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself serves as the click, checked-change, clear, picker and handler listener. The
 * same instance is handed to views, ClearManager threads, ImagePicker and each
 * WeakRefResponseListener.
 */
@FragmentName("SettingsFragment")
public class SettingsFragment extends TitleBarFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, ClearManager.ClearListener, ImagePicker.PickCallback,
        ImagePicker.ResultCallback, Handler.Callback, Selectable {

    /**
     * Receives the messages posted by the ClearManager callbacks. what 1 carries the size string
     * for clearDataText; what 2 means clearing finished. Returning false lets the Handler's own
     * handleMessage run as well.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String text = (String) msg.obj;
                    // clearDataText stays null until onViewCreated, so a size that arrives before
                    // the view exists is dropped.
                    if (clearDataText != null) {
                        clearDataText.setText(StringUtils.nullToEmpty(text));
                    }
                    break;

                case 2:
                    dismissProgress();
                    // Recomputing the size after a clear refreshes the shown value through another
                    // SizeThread.
                    fetchSettings();
                    break;
            }
            return false;
        }
    });

    /** 清除数据 */
    private TextView clearDataText;

    /**
     * Built with a Handler on this fragment and the value 0, which handleMessage maps to
     * loadUserInfo. A null value means the observer has not been registered yet.
     */
    private HandlerContentObserver settingsObserver;

    private ImageView avatarView;
    private TextView mobileView;
    private TextView nameView;
    private TextView qqAccountView;
    private TextView wxAccountView;
    private TextView timeLockerView;
    private NotifyNumberView faceIdNotifyView;
    private TextView userStateView;

    /**
     * An empty id means that account is not bound, so tapping its row starts binding instead of
     * offering to unbind.
     */
    private String wxUnionId;
    private String qqOpenId;
    private ContentQueries.UserProfile userContent;
    private TextView versionView;
    private CheckBox eyeCareCheckBox;

    /**
     * Read from the "check_update" argument in onCreate. When it is true, onActivityCreated starts
     * a version check at once.
     */
    private boolean checkUpdateOnStart = false;
    private MessageDialog logoutDialog;
    private MessageDialog clearDataDialog;
    private ImagePicker avatarPicker;
    private String avatarUrl;
    private MessageDialog unbindDialog;
    private UserBaseInfoResp.UserState userState;
    private UserBaseInfoResp.UserBaseData userBaseData;
    protected View userStateLayout;
    private UserManager userManager;
    /**
     * Set by logout() before any other work, so any later call returns at once.
     */
    private boolean loggingOut;
    private UIAction.CommonReceiver modifyInfoReceiver;
    private String accessToken;

    private SocialShare accountManager;

    /**
     * Cached copy of the "show_floating_layer_face_id" flag. It decides whether opening face
     * registration clears the flag and hides the badge.
     */
    private boolean faceIdShown;
    /**
     * Handles the Tencent login result. On completion it reads access_token and openid from the
     * JSON and sends the bind request through userManager. If either key is missing, a
     * JSONException is only printed and no request is sent.
     */
    private IUiListener loginListener = new IUiListener() {

        @Override
        public void onCancel() {
            showShortToast(getString(R.string.user_cancal));
        }

        @Override
        public void onComplete(Object result) {
            // A null result is ignored with no toast, unlike cancel and error.
            if (result == null) {
                return;
            }
            JSONObject obj = (JSONObject) result;
            try {
                accessToken = obj.getString("access_token");
                String openID = obj.getString("openid");
                userManager.sendQqBind(accessToken, openID, new WeakRefResponseListener(SettingsFragment.this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError error) {
            showShortToast(getString(R.string.login_fail));
        }
    };
    /**
     * Counts double taps on the title. Starting at 0, the first three taps raise it to 3 and the
     * fourth passes the > 2 test, so that one and every later one export silently.
     */
    private int doubleTapCount;
    /**
     * Style loaded in onViewCreated for special accounts only. handleBack compares it with the
     * saved style to choose between a restart and finishing.
     */
    private int userMode;

    /**
     * Shows a loading dialog and starts a ClearThread for the current user. The thread reports
     * back through onClearFinished, which posts message 2 so the dialog is dismissed on
     * uiHandler's thread.
     */
    private synchronized void clearAllData() {
        showLoadingWithId(R.string.setting_clear_data_loading, false);

        new ClearManager.ClearThread(getActivity(), getCurrentUserId(), this).start();
    }

    /**
     * Special accounts call this class's logout(...) with restart and finishActivities both true
     * and the Login intent. Their listener also marks the user info pending and starts the main
     * intent with CLEAR_TOP, before LogoutRunnable starts the Login intent. Other accounts go
     * through Utility.logout and only finish this screen.
     */
    private synchronized void logout() {
        if (loggingOut) {
            return;
        }
        loggingOut = true;
        showLoadingWithId(R.string.please_wait, false);
        if (CommCheck.isSpecialAccount()) {
            logout(getActivity(), true, true, Login.createIntent(getActivity()), new Utility.LogoutCallback() {
                @Override
                public void onLogoutFinished() {
                    // Runs only while the app holds a BLE service: the connection is dropped
                    // first, then the service is stopped.
                    if (MGApp.getInstance().bleService != null) {
                        BleManager.getInstance().disconnect();
                        Intent intentt = new Intent(getActivity(), BLEServices.class);
                        getActivity().stopService(intentt);
                    }
                    UserInfo.getInstance().pending = true;
                    startActivity(MGApp.getInstance().getMainIntent(getActivity(), false).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            });
        } else {
            Utility.logout(getActivity(), new Utility.LogoutCallback() {
                @Override
                public void onLogoutFinished() {
                    if (MGApp.getInstance().bleService != null) {
                        BleManager.getInstance().disconnect();
                        Intent intentt = new Intent(getActivity(), BLEServices.class);
                        getActivity().stopService(intentt);
                    }
                    finishCurrent();
                }
            });
        }
    }

    /**
     * Created lazily and then reused. A 1:1 crop with 640x640 output gives a square avatar.
     * onDestroyView cancels the picker and clears the field, so the next call builds a new one.
     */
    private ImagePicker getAvatarPicker() {
        if (avatarPicker == null) {
            avatarPicker = new ImagePicker(getActivity(), this, this, this);
            avatarPicker.setCropSize(1, 1);
            avatarPicker.setOutputSize(640, 640);
        }
        return avatarPicker;
    }

    /**
     * Branches on the bind state. With no openId it starts QQ login, and loginListener turns the
     * result into a bind request. Otherwise it asks for confirmation and then sends the unbind
     * with a progress dialog.
     */
    private void handleQqUnbind() {
        if (StringUtils.isEmpty(qqOpenId)) {
            accountManager.loginQq(this, loginListener);
        } else {
            AlertDialog.Builder builder = AlertDialog.create(getActivity());
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.setGravity(Gravity.CENTER);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showLoadingRes(R.string.please_wait);
                    userManager.unbindQq(qqOpenId, new WeakRefResponseListener(SettingsFragment.this));
                }
            });
            builder.setButtonOrder(DialogInterface.BUTTON_NEGATIVE);
            unbindDialog = builder.build();
            if (unbindDialog.isShowing()) {
                unbindDialog.dismiss();
            } else {
                unbindDialog.setMessage(getString(R.string.unbind_qq_hint));
                unbindDialog.show();
            }
        }
    }

    /**
     * Follows the QQ handler's pattern. With no unionId it starts WeChat login with this fragment
     * as both targets; otherwise it confirms and then sends the unbind for wxUnionId.
     */
    private void handleWxUnbind() {
        if (StringUtils.isEmpty(wxUnionId)) {
            accountManager.loginWeChat(this, this, true);
        } else {
            AlertDialog.Builder builder = AlertDialog.create(getActivity());
            builder.setGravity(Gravity.CENTER);
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showLoadingRes(R.string.please_wait);
                    userManager.unbindWx(wxUnionId, new WeakRefResponseListener(SettingsFragment.this));
                }
            });
            builder.setButtonOrder(DialogInterface.BUTTON_NEGATIVE);
            unbindDialog = builder.build();
            if (unbindDialog.isShowing()) {
                unbindDialog.dismiss();
            } else {
                unbindDialog.setMessage(getString(R.string.unbind_wx_fmt));
                unbindDialog.show();
            }
        }
    }

    /**
     * For special accounts, leaving restarts the app only when the style changed and either the
     * old or the new style is 3. For example, 1 to 3 restarts, 3 to 2 restarts and 1 to 2 just
     * finishes. Non-special accounts always finish.
     */
    private void handleBack() {
        if (CommCheck.isSpecialAccount()) {
            int i = UserPrefsCache.loadStyle();
            if (userMode != i) {
                if (i == 3) {
                    restartApp();
                    return;
                } else {
                    if (userMode == 3) {
                        restartApp();
                        return;
                    }
                }
            }
        }
        finishCurrent();
    }

    /**
     * Starts the main intent, then dismisses the dialog and finishes this screen after 1000 ms.
     * clearDataText only serves as the view the delayed runnable is posted on, so the view must
     * exist.
     */
    private void restartApp() {
        showLoadingRes(R.string.please_wait);
        Intent intent = MGApp.getInstance().getMainIntent(getActivity(), true);
        startActivity(intent);
        clearDataText.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                finishCurrent();
            }
        }, 1000);
    }

    /**
     * The reply arrives in onResponse, which drops it when the fragment is no longer added.
     */
    private void fetchUserInfo(String id, UserManager manager) {
        manager.getMyselfInfo2(id, new WeakRefResponseListener(this));
    }

    /**
     * Stores the server data. The state row shows only when a user state exists. Avatar, name and
     * mobile are overwritten only by non-empty values, so values from the local profile stay when
     * the server leaves them empty. It runs only after onViewCreated, because it writes to views.
     */
    protected void updateUserBaseInfo(UserBaseInfoResp.UserBaseData userBaseInfoData) {
        userBaseData = userBaseInfoData;
        List<GroupRelationInfo.School> schools = userBaseData.schools;

        userState = userBaseInfoData.getUserState();
        if (userState != null) {
            userStateLayout.setVisibility(View.VISIBLE);
            userStateView.setText(StringUtils.nullToEmpty(userState.getState()));
        } else {
            userStateLayout.setVisibility(View.GONE);
        }

        if (!StringUtils.isEmpty(userBaseInfoData.getAvatar())) {
            ImageLoaderUtils.displayAvatar(avatarView, userBaseInfoData.getAvatar());
        }
        if (!StringUtils.isEmpty(userBaseInfoData.getName())) {
            nameView.setText(StringUtils.nullToEmpty(userBaseInfoData.getName()));
        }
        if (!StringUtils.isEmpty(userBaseInfoData.getMobile())) {
            mobileView.setText(StringUtils.nullToEmpty(userBaseInfoData.getMobile()));
        }
    }

    private void unregisterSettingsObserver() {
        if (settingsObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(settingsObserver);
        }
    }

    /**
     * Computes the cache size on a background SizeThread for the current user. The result comes
     * back through onSizeComputed and is posted as message 1, so the text is set on uiHandler's
     * thread.
     */
    protected void fetchSettings() {
        new ClearManager.SizeThread(getActivity().getApplicationContext(), getCurrentUserId(), this).start();
    }

    /**
     * Registers only once. A notifyForDescendants of false limits notifications to that exact URI
     * and leaves out its descendants.
     */
    private void registerSettingsObserver() {
        if (settingsObserver == null) {
            settingsObserver = new HandlerContentObserver(new Handler(this), 0);
            getActivity().getContentResolver().registerContentObserver(ClassTreeContract.GrUris.contentUri, false, settingsObserver);
        }
    }

    /**
     * The dialog is built on first use and reused after that; its positive button runs
     * clearAllData. onDestroyView dismisses and nulls it, so a new view gets a fresh dialog for
     * the current activity.
     */
    private void showClearConfirm() {
        synchronized (SettingsFragment.this) {
            if (clearDataDialog == null) {
                clearDataDialog = UIAction.createCommonDialog(getActivity());
                clearDataDialog.setMaxProgress(R.string.setting_clear_confirm_tip);
                clearDataDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
                clearDataDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearAllData();
                    }
                });
            }
            clearDataDialog.show();
        }
    }

    /**
     * Cancels any version-update notification, sends the check and shows a loading dialog. The
     * reply is handled in onResponse's CheckVersionUpdateResp case, which dismisses that dialog.
     */
    private void checkUpdate() {
        CommonFuncManager.VersionUpdateNotifier.cancelNotification(getActivity());
        ensureHandler();
        CommonFuncManager manager = new CommonFuncManager(getActivity().getApplicationContext());
        manager.checkVersionUpdate2(new WeakRefResponseListener(this));
        showLoadingWithId(R.string.settings_checking_version_update, true);
    }

    /**
     * A missing package info is only logged, and the version text is left unchanged.
     */
    private void showVersion() {
        PackageManager pm = getActivity().getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(getActivity().getPackageName(), 0);
            versionView.setText(getString(R.string.settings_version_title_format, info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            FileLogger.errorWithThrowable("SettingsFragment", "getPackageInfo error.", e);
        }
    }

    protected int getLayoutRes() {
        return R.layout.settings;
    }

    /**
     * Fills the profile in three steps: the local profile row for the current user, then a cached
     * UserBaseInfoResp stored under "11" and used only when its code is 1, then a fresh request.
     * Code 1 counts as success throughout this class. handleMessage calls this again for message
     * 0.
     */
    private void loadUserInfo() {
        String userId = getCurrentUserId();
        userContent = ContentQueries.UserProfile.findByUserId(getActivity(), userId);
        if (userContent != null) {
            ImageLoaderUtils.displayAvatar(avatarView, userContent.getAvatar());
            nameView.setText(StringUtils.nullToEmpty(userContent.getName()));
            mobileView.setText(StringUtils.nullToEmpty(userContent.getMobile()));
        }
        UserBaseInfoResp localResponse = Utility.readCache(getActivity(), getCurrentUserId(), UserBaseInfoResp.class, String.valueOf(11));
        if (localResponse != null && localResponse.getCode() == 1) {
            updateUserBaseInfo(localResponse.getUser());
        }
        ensureHandler();
        userManager = new UserManager(getActivity().getApplicationContext());
        fetchUserInfo(userId, userManager);
    }

    /**
     * Runs after onViewCreated, so showVersion and loadUserInfo find their views. The WeChat info
     * request is skipped for special accounts, whose WeChat and QQ rows are hidden in
     * onViewCreated.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        showVersion();
        fetchSettings();

        if (checkUpdateOnStart) {
            checkUpdate();
        }

        ensureHandler();
        userManager = new UserManager(getActivity().getApplicationContext());
        if (!CommCheck.isSpecialAccount()) {
            userManager.sendWxInfoRequest(new WeakRefResponseListener(this));
        }

        accountManager = SocialShare.create(getActivity().getApplicationContext());

        loadUserInfo();
    }

    @Override
    protected int popFragment() {
        return getLayoutRes();
    }

    /**
     * The receiver is registered once here with a Handler on this fragment, and onDestroy
     * unregisters it. The pairing covers the fragment's whole life, not just its view. The action
     * matches the one broadcastModifyInfo sends, so this fragment also gets its own edits.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            checkUpdateOnStart = args.getBoolean("check_update", false);
        }

        Handler handler = new Handler(this);
        if (modifyInfoReceiver == null) {
            modifyInfoReceiver = new UIAction.CommonReceiver(this, handler, 0, "cn.soldalix.classtree.action.MODIFY_INFO");
            IntentFilter messageFilter = new IntentFilter();
            messageFilter.addAction("cn.soldalix.classtree.action.MODIFY_INFO");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(modifyInfoReceiver, messageFilter);
        }

        registerSettingsObserver();
    }

    /**
     * Releases what onCreate registered: the content observer and the local broadcast receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterSettingsObserver();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(modifyInfoReceiver);
    }

    /**
     * Releases what belongs to the view. Dialogs are dismissed and nulled so the next view builds
     * new ones, the progress is closed, the picker is cancelled and the social-account receiver is
     * stopped.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (logoutDialog != null) {
            if (logoutDialog.isShowing()) {
                logoutDialog.dismiss();
            }
            logoutDialog = null;
        }

        if (clearDataDialog != null) {
            if (clearDataDialog.isShowing()) {
                clearDataDialog.dismiss();
            }
            clearDataDialog = null;
        }

        dismissProgress();

        if (avatarPicker != null) {
            avatarPicker.cancel();
            avatarPicker = null;
        }

        if (accountManager != null) {
            accountManager.stopReceiver();
        }
    }

    /**
     * Dispatches on the request id. A successful case, with code 1, updates the UI and returns. A
     * failed case breaks out to the generic response message at the end. Unknown ids return
     * silently. The isAdded check drops replies that arrive after the fragment has left its
     * activity.
     */
    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        Object json = response.getData();
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Avatar update reply: avatarUrl was stored in onResult before the request, and it is
            // shown only when the reply succeeds.
            case 6:
                dismissProgress();
                BaseResp pricematchResp = (BaseResp) json;
                if (pricematchResp != null && pricematchResp.getCode() == 1) {
                    ImageLoaderUtils.displayAvatar(avatarView, avatarUrl);
                    showShortToast(R.string.action_successful);
                    broadcastModifyInfo();
                    return;
                }
                break;
            case 11:
                UserBaseInfoResp baseInfoResp = (UserBaseInfoResp) json;
                if (baseInfoResp != null && baseInfoResp.getCode() == 1) {
                    updateUserBaseInfo(baseInfoResp.getUser());
                    return;
                }
                break;
            // Version check reply. A successful reply with a version opens VersionUpdate. A
            // successful reply with no version shows the no-update toast. Anything else shows the
            // server's message. Each path of this case returns, so the generic message at the end
            // is never added.
            case 512: {
                dismissProgress();
                if (response.getBusinessCode() == 1) {
                    CheckVersionUpdateResp reply = (CheckVersionUpdateResp) response.getData();
                    if (reply != null && reply.getCode() == 1) {
                        CheckVersionUpdateResp.VersionInfo version = reply.getVersion();
                        if (version != null) {
                            startActivity(VersionUpdate.newIntent(getActivity(), version));
                            return;
                        }
                    }
                }
                BaseResp reply = (CheckVersionUpdateResp) response.getData();
                if (reply != null && reply.getCode() == 1) {
                    showLongToast(R.string.settings_no_version_update);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            return;
            // Success clears wxUnionId, so the next tap on the row starts binding again.
            case 25: {
                dismissProgress();
                BaseResp handleResp = (BaseResp) response.getData();
                if (handleResp != null && handleResp.getCode() == 1) {
                    showShortToast(R.string.unbind_toast);
                    wxUnionId = null;
                    wxAccountView.setText(R.string.bind);
                    return;
                }
            }
            break;
            // A successful reply takes the nickname and unionId through setWxInfo, which replaces
            // the bind label.
            case 29: {
                LoginResp reply = (LoginResp) response.getData();
                dismissProgress();
                if (reply != null && reply.getCode() == 1) {
                    setWxInfo(reply);
                    showShortToast(getString(R.string.bind_succ));
                    return;
                }
            }
            break;
            // The QQ counterpart of the unbind case: clearing qqOpenId makes the row offer binding
            // again.
            case 28: {
                dismissProgress();
                BaseResp handleResp = (BaseResp) response.getData();
                if (handleResp != null && handleResp.getCode() == 1) {
                    showShortToast(R.string.unbind_toast);
                    qqOpenId = null;
                    qqAccountView.setText(R.string.bind);
                    return;
                }
            }
            break;
            // A successful reply stores the openId and nickname through setQqInfo.
            case 30: {
                LoginResp reply = (LoginResp) response.getData();
                dismissProgress();
                if (reply != null && reply.getCode() == 1) {
                    setQqInfo(reply);
                    showShortToast(getString(R.string.bind_succ));
                    return;
                }
            }
            break;
            // Unlike the other LoginResp cases, this one dismisses no progress and refreshes both
            // account rows from a single reply.
            case 24: {
                LoginResp reply = (LoginResp) response.getData();
                if (reply != null && reply.getCode() == 1) {
                    setWxInfo(reply);
                    setQqInfo(reply);
                    return;
                }
            }
            break;
            // Replies with any other id are ignored without a message.
            default:
                return;
        }

        // Reached only by the handled cases whose reply was missing or not code 1.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * Only a non-null weixinUserInfo sets wxUnionId and shows the nickname. A null one just shows
     * the bind label.
     */
    private void setWxInfo(LoginResp reply) {
        if (reply.weixinUserInfo == null) {
            wxAccountView.setText(R.string.bind);
        } else {
            LoginResp.WeixinUserInfo weixInfo = reply.weixinUserInfo;
            wxUnionId = weixInfo.unionId;
            wxAccountView.setText(StringUtils.nullToEmpty(weixInfo.nickName));
        }
    }

    /**
     * Same rule as setWxInfo: a null qqUserInfo only resets the label to bind.
     */
    private void setQqInfo(LoginResp reply) {
        if (reply.qqUserInfo == null) {
            qqAccountView.setText(R.string.bind);
        } else {
            LoginResp.QqUserInfo qqInfo = reply.qqUserInfo;
            qqOpenId = qqInfo.openId;
            qqAccountView.setText(StringUtils.nullToEmpty(qqInfo.nickname));
        }
    }

    /**
     * Called from the SizeThread, so the size string is posted to uiHandler as what 1 and not
     * written to the view here.
     */
    @Override
    public void onSizeComputed(String sizeString) {
        Message msg = uiHandler.obtainMessage();
        msg.what = 1;
        msg.obj = sizeString;
        uiHandler.sendMessage(msg);
    }

    /**
     * Also called off the main thread. Message 2 dismisses the progress and recomputes the size.
     */
    @Override
    public void onClearFinished() {
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * Serves the Handlers created in onCreate and registerSettingsObserver; what 0 reloads the
     * user info. The isAdded check keeps a late message from using getActivity or the views after
     * the fragment detaches.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded()) {
            return false;
        }
        switch (msg.what) {
            case 0:
                loadUserInfo();
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Attaches a double-tap detector to the title text. onDown must return true, or
     * GestureDetector gets none of the gesture's later events and onDoubleTap never fires.
     */
    private void setupDoubleTapListener(final View view) {
        GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleTapCount > 2) {
                    exportDatabase(true);
                    return true;
                }
                doubleTapCount = doubleTapCount + 1;
                return super.onDoubleTap(e);
            }
        };

        final GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(getActivity(), listener);
        view.findViewById(R.id.title_text).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetectorCompat.onTouchEvent(event);
            }
        });
    }

    /**
     * Copies MainV2.db to cn.soldalix.classtree/tmp on external storage. silence turns off the
     * toasts, as on the double-tap path. Returns false when storage is not mounted, with no toast,
     * or when the copy throws.
     */
    private boolean exportDatabase(boolean silence) {
        if (FileUtil.isExternalStorageMounted()) {
            try {
                copyDatabase(getActivity(), "MainV2.db", "cn.soldalix.classtree/tmp");
                if (!silence) {
                    showShortToast(R.string.action_successful);
                }
                return true;
            } catch (Exception e) {
                FileLogger.errorWithThrowable("SettingsFragment", "Get data failed", e);
                if (!silence) {
                    showShortToast(R.string.action_failed);
                }
                return false;
            }
        }
        return false;
    }

    /**
     * getDatabasePath gives the app's private file for that database name, which is then handed to
     * copyFileToExternal.
     */
    private static void copyDatabase(Activity activity, String databaseName, String path) {
        File file = activity.getDatabasePath(databaseName);
        copyFileToExternal(activity, file, path);
    }

    /**
     * A missing source is skipped without error. The path names the target file itself:
     * "cn.soldalix.classtree/tmp" writes a file named tmp, so its parent cn.soldalix.classtree is
     * created first.
     */
    private static void copyFileToExternal(Activity activity, File sourceFile, String path) {
        if (sourceFile.exists()) {
            File destFile = new File(Environment.getExternalStorageDirectory(), path);
            // 创建目录（如果不存在的话）
            File parentDir = destFile.getParentFile();
            parentDir.mkdirs();

            FileUtil.copyFile(sourceFile, destFile);
        }
    }

    /**
     * Passes -1 to the badge when the flag is set and 0 when it is not. The badge is visible only
     * while the flag is set.
     */
    public void refreshFaceIdState() {

        faceIdShown = AppPrefs.getFlag(getActivity(),
                "show_floating_layer_face_id");

        faceIdNotifyView.setNumber(faceIdShown ? -1 : 0);

        ViewUtil.updateVisibility(faceIdNotifyView, faceIdShown);
    }

    /**
     * Wires the rows to onClick and caches the views that responses update later. Each checkbox
     * gets its state before its listener, so restoring the state does not save the preference
     * again or vibrate.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.settings_title);

        view.findViewById(R.id.reset_password_layout).setOnClickListener(this);
        view.findViewById(R.id.face_register_layout).setOnClickListener(this);

        View weState = view.findViewById(R.id.group_manger_layout);
        weState.setOnClickListener(this);
        view.findViewById(R.id.check_update_layout).setOnClickListener(this);
        view.findViewById(R.id.logout).setOnClickListener(this);
        view.findViewById(R.id.clear_data_layout).setOnClickListener(this);
        view.findViewById(R.id.user_avatar).setOnClickListener(this);
        view.findViewById(R.id.user_mobile).setOnClickListener(this);
        view.findViewById(R.id.user_name).setOnClickListener(this);
        view.findViewById(R.id.user_state).setOnClickListener(this);

        clearDataText = (TextView) view.findViewById(R.id.clear_data);

        avatarView = (ImageView) view.findViewById(R.id.avatar);
        nameView = (TextView) view.findViewById(R.id.name);
        mobileView = (TextView) view.findViewById(R.id.mobile);
        userStateView = (TextView) view.findViewById(R.id.state);
        userStateLayout = view.findViewById(R.id.user_state);

        View getData = view.findViewById(R.id.get_data);
        getData.setVisibility(View.VISIBLE);
        getData.setOnClickListener(this);

        versionView = (TextView) view.findViewById(R.id.version);

        Context context = getActivity();

        CheckBox soundCheckBox = (CheckBox) view.findViewById(R.id.chk_is_sound_on);
        soundCheckBox.setChecked(UserPrefsCache.isSoundOn(context, getCurrentUserId()));
        soundCheckBox.setOnCheckedChangeListener(this);

        CheckBox vibCheckBox = (CheckBox) view.findViewById(R.id.chk_is_vibrate_on);
        vibCheckBox.setChecked(UserPrefsCache.isVibrateOn(context, getCurrentUserId()));
        vibCheckBox.setOnCheckedChangeListener(this);

        setupDoubleTapListener(view);

        // The row with the language id is clickable only when the feature flag is on; otherwise it
        // is hidden. The null check covers layouts that lack it.
        View photoAlbumView = view.findViewById(R.id.language);
        if (photoAlbumView != null) {
            if (AppConfig2.FeatureFlags.isEnabled()) {
                photoAlbumView.setOnClickListener(this);
            } else {
                photoAlbumView.setVisibility(View.GONE);
            }
        }

        faceIdNotifyView = (NotifyNumberView) view.findViewById(R.id.face_id_notify_number_view);
        refreshFaceIdState();

        // For special accounts both rows are hidden and wxAccountView and qqAccountView stay null.
        // onActivityCreated skips the WeChat info request for them as well.
        if (!CommCheck.isSpecialAccount()) {
            wxAccountView = UIAction.bindRightValueItem(view, R.id.wx_account_layout, getString(R.string.wx_account_fmt), this);
            qqAccountView = UIAction.bindRightValueItem(view, R.id.qq_account_layout, getString(R.string.qq_acc_fmt), this);
        } else {
            view.findViewById(R.id.wx_account_layout).setVisibility(View.GONE);
            view.findViewById(R.id.qq_account_layout).setVisibility(View.GONE);
        }
        UIAction.bindRightValueItem(view, R.id.help_item, getString(R.string.help_center), this);

        UIAction.setBackgroundKeepPadding(view.findViewById(R.id.help_item), R.drawable.bg_pref_item_none_divider);

        // The listener is passed as null and attached afterwards, so setting the initial state
        // does not toggle the mask.
        eyeCareCheckBox = UIAction.setCheckBoxItemWithListener(view, R.id.eye_care_mode, R.string.eye_care_mode, UserPrefsCache.isEyeCare(
                getActivity(), getCurrentUserId()), (CompoundButton.OnCheckedChangeListener) null);
        eyeCareCheckBox.setOnCheckedChangeListener(this);

        AppSettings appSettings = AppConfig.appSettings;
        weState.setVisibility(View.VISIBLE);

        // Hidden by default and shown only for special accounts, which also record the current
        // style for handleBack.
        View styleSetting = view.findViewById(R.id.style_setting_layout);
        styleSetting.setVisibility(View.GONE);

        if (CommCheck.isSpecialAccount()) {
            styleSetting.setVisibility(View.VISIBLE);
            UIAction.bindRightAlignedClickItem(view, R.id.style_setting_layout, R.string.sytle_setting_title, this);
            userMode = UserPrefsCache.loadStyle();
        }
        UIAction.bindRightAlignedClickItem(view, R.id.time_locker_item, R.string.time_locker, this);

        // Starts with the closed label; onResume replaces it from the saved time record.
        timeLockerView = UIAction.setItemValue(view.findViewById(R.id.time_locker_item), R.string.time_locker_close);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        getAvatarPicker().onPermissionsGranted(requestCode, perms);
    }

    /**
     * Hands the picked file back to the picker with the uploading text. The picker then reports to
     * onResult with a path or a failed response.
     */
    @Override
    public void onPicked(ImagePicker picker, String filePathFromSource) {
        picker.checkImage(filePathFromSource, R.string.uploading_avatar, false);
    }

    /**
     * An empty path means the upload failed, so the response message is shown. Otherwise the path
     * becomes avatarUrl and a user update of type "1" is sent, and the view changes only when that
     * reply succeeds. getCurrentUserId must be numeric, or parseLong throws NumberFormatException.
     */
    @Override
    public void onResult(ImagePicker picker, String path, Response httpResult) {
        if (StringUtils.isEmpty(path)) {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), httpResult, 0);
            return;
        }
        avatarUrl = path;
        CategorySubmitReq mJson = new CategorySubmitReq();
        CategorySubmitReq.CategoryItemReq req = new CategorySubmitReq.CategoryItemReq();
        req.setId(Long.valueOf(Long.parseLong(getCurrentUserId())));
        req.setAvatar(avatarUrl);
        req.setType("1");
        dismissProgress();
        mJson.setUser(req);

        UserBrief brief = new UserBrief();
        brief.setUserId(getCurrentUserId());
        brief.setAvatar(avatarUrl);
        new UserManager(getActivity()).sendRegisterWithData(mJson, brief, new WeakRefResponseListener(this));
    }

    /**
     * Clears notifications at once, then runs Utility.LogoutThread in the background. new
     * Handler() binds to the calling thread's looper, so the caller must be on a looper thread,
     * such as the main thread from logout(). LogoutRunnable then runs on that thread. The
     * application context goes to the app-wide managers, and context is used for activities and
     * intents.
     */
    public void logout(Context context, boolean restart, boolean finishActivities, Intent intent, Utility.LogoutCallback callback) {
        FileLogger.info("SettingsFragment", "logoutInUI");
        final Context mContext = context.getApplicationContext();
        final Handler handler = new Handler();
        NotificationHelper.clearNotifications(context);
        Utility.LogoutThread logoutThread = new Utility.LogoutThread(new LogoutUiCallback(this, handler, mContext, finishActivities, context, callback, restart, intent), true);
        logoutThread.start();
    }

    /**
     * Sound and vibration are matched by view id. The eye-care box is matched by reference in the
     * default branch; it updates the mask first and then saves the preference.
     */
    @Override
    public void onCheckedChanged(CompoundButton view, boolean checked) {
        final int id = view.getId();
        switch (id) {
            case R.id.chk_is_sound_on:
                UserPrefsCache.saveSoundOn(getActivity(), getCurrentUserId(), checked);
                break;

            case R.id.chk_is_vibrate_on:
                if (checked) {
                    Vibrator vibrator = (Vibrator) getActivity().getSystemService(
                            Context.VIBRATOR_SERVICE);
                    // Turning vibration on plays a sample: 0 ms delay, 150 ms on, 350 ms off, 150
                    // ms on. A repeat index of -1 plays it once.
                    long[] pattern = {0, 150, 350, 150};
                    vibrator.vibrate(pattern, -1);
                }
                UserPrefsCache.saveVibrateOn(getActivity(), getCurrentUserId(), checked);
                break;
            default: {
                if (view == eyeCareCheckBox) {
                    MaskManager.getInstance().updateMask(getActivity(), getCurrentUserId(), checked);
                    UserPrefsCache.saveEyeCare(getActivity(), getCurrentUserId(), checked);
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        Intent intent;
        if (id == R.id.title_left_img_btn) {
            handleBack();
        } else if (id == R.id.reset_password_layout) {
            intent = ChangePwd.newIntent(getActivity());
            startActivity(intent);
        } else if (id == R.id.face_register_layout) {
            UserFacesListFragment.launch(getActivity());
            // Opening face registration clears the one-time flag and hides the badge.
            if (faceIdShown) {
                AppPrefs.setFlag(getActivity(), "show_floating_layer_face_id", false);
                refreshFaceIdState();
            }
        } else if (id == R.id.check_update_layout) {
            checkUpdate();
        } else if (id == R.id.get_data) {
            exportDatabase(false);
        } else if (id == R.id.logout) {
            showLogoutConfirm();
        } else if (id == R.id.user_avatar) {
            // When the storage check fails, the method returns without showing the picker sheet.
            if (!Utility.checkSdcardAvailable(getActivity())) {
                return;
            }
            getAvatarPicker().showSheet();
        } else if (id == R.id.user_name) {
            // The edit screen returns the new name in the "text" extra under request 8192, and
            // onActivityResult applies it.
            intent = NormalActivity.newEditNameIntent(getActivity(), getCurrentUserId());
            EditSingleText.putTextExtras(intent,
                    getString(R.string.user_info_modify_name_title),
                    userContent == null ? "" : StringUtils.nullToEmpty(userContent.getName()),
                    getString(R.string.user_info_modify_name_hint), R.string.user_info_modify_empty_toast, getString(R.string.user_info_modify_name_hint),
                    1, true, EditUserNameFragment.MAX_LENGTH);
            startActivityForResult(intent, 8192);
        } else if (id == R.id.user_mobile) {
            // The result returns under 8193; a non-empty new mobile makes onActivityResult log the
            // user out.
            intent = NormalActivity.newMobileIntent(getActivity(),
                    getString(R.string.user_info_modify_mobile_title), getCurrentUserId());
            startActivityForResult(intent, 8193);
        } else if (id == R.id.user_state) {
            // The row does nothing until a user state has been loaded.
            if (userState == null) {
                return;
            }
            intent = NormalActivity.createUserStateIntent(getActivity(), getCurrentUserId(), null, userState);
            startActivityForResult(intent, 8195);
        } else if (id == R.id.group_manger_layout) {
            // Opens group management only when the query returns at least one group; otherwise the
            // tap does nothing.
            List groupInfo = ContentQueries.GroupInfo2.getFiveTypeList(getActivity(), ClassTreeContract.GUris.gUri, getCurrentUserId());
            if (groupInfo != null && !groupInfo.isEmpty()) {
                intent = NormalActivity.newGroupManageIntent(getActivity());
                startActivity(intent);
                return;
            }
        } else if (id == R.id.clear_data_layout) {
            //if empty, then do nothing
            if (clearDataText != null && !StringUtils.isEmpty(clearDataText.getText().toString())) {
                showClearConfirm();
            }
        } else if (id == R.id.language) {
            intent = NormalActivity.newLanguageIntent(getActivity());
            startActivity(intent);
        } else if (id == R.id.wx_account_layout) {

            handleWxUnbind();

        } else if (id == R.id.qq_account_layout) {

            handleQqUnbind();

        } else if (id == R.id.style_setting_layout) {
            intent = StyleSettingFragment.createIntent(getActivity());
            startActivity(intent);
        } else if (id == R.id.time_locker_item) {
            intent = TimeLockerFragment.newIntent(getActivity());
            startActivity(intent);
        } else if (id == R.id.help_item) {
            startActivity(HelpCenterFragment.createIntent(getActivity()));
        }

    }

    /**
     * A local broadcast, so only receivers in this process get it, including this fragment's own
     * modifyInfoReceiver.
     */
    public void broadcastModifyInfo() {
        LocalBroadcastManager.getInstance(getActivity())
                .sendBroadcast(new Intent("cn.soldalix.classtree.action.MODIFY_INFO"));
    }

    /**
     * Reloads the time locker each time the screen resumes. With no saved record the label keeps
     * its text. A checked record with user time 30 passes "30" into the format string.
     */
    @Override
    public void onResume() {
        super.onResume();
        final TimeRecord userTimeRecord = UserPrefsCache.loadUserTimeLocker(getActivity(), getCurrentUserId());
        if (userTimeRecord == null) {
            return;
        }
        if (userTimeRecord.isCheck()) {
            timeLockerView.setText(getString(R.string.time_locker_fmt, String.valueOf(userTimeRecord.getUserTime())));
        } else {
            timeLockerView.setText(R.string.time_locker_close);
        }
    }

    /**
     * Always consumes the back press; handleBack chooses between a restart and finishing.
     */
    @Override
    public boolean onBackPressed() {
        handleBack();
        return true;
    }

    /**
     * The picker's request codes go to the picker before the resultCode check, so it also sees
     * cancelled results. Other codes need RESULT_OK and are otherwise passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Image picker request codes (gallery, camera, crop)
        if (requestCode == 7001
                || requestCode == 7002
                || requestCode == 7003) {
            getAvatarPicker().onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // A new mobile updates the local profile copy and the view, broadcasts the change and
            // then logs out at once.
            case 8193: {
                if (data != null) {
                    String mobile = data.getStringExtra("text");
                    if (!StringUtils.isEmpty(mobile)) {
                        if (userContent != null) {
                            userContent.setMobile(mobile);
                        }
                        mobileView.setText(mobile);
                        broadcastModifyInfo();
                        logout();
                    }
                }
            }
            break;

            // A new name updates the local copy and the view and broadcasts the change; an empty
            // result is ignored.
            case 8192: {
                if (data != null) {
                    String name = data.getStringExtra("text");
                    if (!StringUtils.isEmpty(name)) {
                        if (userContent != null) {
                            userContent.setName(name);
                        }
                        nameView.setText(name);
                        broadcastModifyInfo();
                    }
                }
            }
            break;

            // Both codes go to the Tencent SDK with loginListener, which then receives the login
            // result.
            case 10102:
            case 11101:
                Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Built once and reused, like the clear dialog. Confirming calls logout(), whose loggingOut
     * flag makes any repeat confirm return early.
     */
    private synchronized void showLogoutConfirm() {
        if (logoutDialog == null) {
            logoutDialog = UIAction.createCommonDialog(getActivity());
            logoutDialog.setMaxProgress(R.string.settings_logout_confirm);
            logoutDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
            logoutDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    logout();
                }
            });
        }
        logoutDialog.show();
    }
}
