/*
 * Base for the app's screens built as fragments: it shows and hides a shared LoadingDialog, holds
 * one broadcast receiver, routes activity results to per-request callbacks, and wraps the created
 * view for status-bar styling and swipe-back. Network replies can reach onResponse from any
 * thread. They are posted to a Handler on the main thread and pass a code 17 logout check in
 * ResponseCallback. They then go to onRequestResponse, which tries handleBizError before
 * handleResponse and its success and error hooks. The flags progressShowing and loadingUntilReply
 * tie the progress dialog to that reply path, and onDestroyView releases the dialogs, receivers
 * and result callbacks tied to the view.
 */
package cn.soldalix.groups.ui.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.LoginTokenResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.BaseLocation;
import cn.soldalix.groups.ui.BaseSearchLocation;
import cn.soldalix.groups.ui.ChannelMain;
import cn.soldalix.groups.ui.ChapterChooseMainTab;
import cn.soldalix.groups.ui.Login;
import cn.soldalix.groups.ui.Main;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.ResourceMainTab;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.UserGuide;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewLocations;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.view.SwipeBackLayout;
import cn.soldalix.groups.utils.Cancelable;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.Marker2;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply their view through createView because onCreateView is final, and read replies
 * by overriding onRequestResponse or the success and error hooks it leads to.
 */
public abstract class BaseFragment extends LifecycleFragment implements Response.ResponseListener, SwipeBackLayout.OnSwipeBackListener,
        PermissionManager.PermissionCallbacks, Marker2, Cancelable {

    /**
     * The single progress dialog, built lazily by showProgressDialog and reused by every progress
     * call until onDestroyView drops it.
     */
    private LoadingDialog progressDialog;
    /**
     * Dismissed and cleared in onDestroyView along with progressDialog.
     */
    private MessageDialog loadingDialog;
    /**
     * Page name from the FragmentName annotation, read in onCreate and passed to the analytics
     * page calls; stays null when the annotation is absent.
     */
    private String fragmentName;
    private boolean interceptResponse;
    /**
     * Callbacks keyed by request code; a later registration with the same code replaces the
     * earlier one.
     */
    private Map<Integer, ResultCallback> resultCallbacks;
    /**
     * The receiver from the latest registerGlobalReceiver or registerLocalReceiver call;
     * globalReceiver tells onDestroyView which registry to unregister it from.
     */
    private BroadcastReceiver broadcastReceiver;
    private boolean globalReceiver;
    /**
     * Bound to the main looper by ensureHandler and carries each reply to ResponseCallback.
     */
    private Handler handler;

    /**
     * Set from the in_dual_panel argument; when true, closing pops the fragment back stack instead
     * of finishing the activity.
     */
    private boolean inDualPanel;
    /**
     * Blocks onSwipeBack while true; cleared when onCreateView wraps the view in a
     * SwipeBackLayout.
     */
    private boolean backDisabled;

    /**
     * Does nothing once the fragment is detached, since the dialog needs the activity as its
     * context. Example: showProgressDialog("Saving", true, false) on a fresh fragment builds the
     * dialog, lets back cancel it, keeps outside touches from cancelling it, and shows it.
     */
    public void showProgressDialog(CharSequence message, boolean cancelable, final boolean cancelOnTouchOutside) {
        if (!isAdded()) {
            return;
        }

        // Read on the error paths to decide whether to dismiss the dialog before showing the
        // error.
        progressShowing = true;
        if (progressDialog == null) {
            // Listeners are attached only once, at creation, and forward to the onProgressDismiss
            // and onProgressCancel hooks.
            progressDialog = new LoadingDialog(getActivity());
            progressDialog.setCancelable(cancelable);
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    onProgressDismiss();
                }
            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    onProgressCancel();
                }
            });
        }

        // Because the dialog is reused, cancel behaviour is reapplied on each call; clearing the
        // key listener leaves back key events to the dialog's default handling, while the other
        // branch hands the dialog to KeyboardUtils.disableBackKey.
        if (cancelable) {
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
            progressDialog.setOnKeyListener(null);
        } else {
            KeyboardUtils.disableBackKey(progressDialog);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }
    /**
     * Outside touches never cancel this variant; the int overloads below resolve the string
     * resource first.
     */
    public void showProgress(CharSequence message, boolean cancelable) {
        showProgressDialog(message, cancelable, false);
    }

    public void showProgress(int resId, boolean cancelable) {
        showProgress(getString(resId), cancelable);
    }

    public void showMessage(int resId) {
        showMessage(getString(resId));
    }

    /**
     * Cancelable by back but not by an outside touch.
     */
    protected void showProgress(int resId) {
        showProgress(getString(resId), true);
    }

    /**
     * Shows the progress with the default "please wait" text.
     */
    protected void showProgress() {
        showProgress(R.string.please_wait);
    }

    protected void showProgressDialog(int resId, boolean cancelable) {
        showProgressDialog(getString(resId), cancelable, false);
    }

    protected void showProgressDialog(int resId) {
        showProgressDialog(resId, true);
    }

    /**
     * The chain ends in showProgressDialog with R.string.please_wait, cancelable true and no
     * outside-touch cancel.
     */
    protected void showProgressDialog() {
        showProgressDialog(R.string.please_wait);
    }

    /**
     * Shows the "please wait" progress until the next reply reaches this screen, or hideLoading.
     */
    protected void showLoading() {
        // ResponseCallback.handleMessage reads this flag and calls hideLoading for the first reply
        // that passes the kick check; a reply that starts the logout returns before that.
        loadingUntilReply = true;
        showProgressDialog();
    }

    protected void hideLoading() {
        // Clearing the flag first keeps later replies from dismissing a dialog shown by other
        // calls.
        loadingUntilReply = false;
        dismissProgress();
    }

    /**
     * 创建系统样式的进度对话框
     */
    protected ProgressDialog createProgressDialog(CharSequence message, boolean cancelable) {
        // Returns a separate dialog that is neither shown nor stored here, so the caller must show
        // and dismiss it; onDestroyView does not touch it.
        ProgressDialog dialog = UIAction.createProgressDialog((Context) getActivity());
        dialog.setMessage(message);
        if (cancelable) {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(null);
        } else {
            KeyboardUtils.disableBackKey(dialog);
        }
        return dialog;
    }
    /**
     * 通过资源ID显示进度条
     *
     * @param resId
     *            资源ID
     * @param cancelable
     *            是否可以取消
     */
    public void showLoadingWithId(int resId, boolean cancelable) {
        showProgressDialog(getString(resId), cancelable, false);
    }

    public void showLoadingRes(int messageId) {
        showProgress(getString(messageId), true);
    }
    /**
     * 调用此方法隐藏进度条
     */
    public void dismissProgress() {
        // Does nothing when no dialog exists or it is hidden; LoadingDialog.dismiss may still
        // defer the close if the dialog appeared less than 500 ms ago.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }


    /**
     * Hook run when the user cancels the dialog; Dialog.cancel also dismisses, so
     * onProgressDismiss follows.
     */
    protected void onProgressCancel() {
    }
    /**
     * Hook run on every dismissal, cancels included.
     */
    protected void onProgressDismiss() {
    }


    /**
     * Needs the fragment attached, as getActivity() is used directly. The new receiver replaces
     * any stored one, and onDestroyView unregisters only the stored receiver, through the activity
     * since globalReceiver is set. With a null scheduler the activity delivers on the main thread.
     */
    public void registerGlobalReceiver(String... actions) {
        IntentFilter filter = new IntentFilter();
        broadcastReceiver = new IntentReceiver();
        for (String action : actions) {
            filter.addAction(action);
        }
        getActivity().registerReceiver(broadcastReceiver, filter, null, null);
        globalReceiver = true;
    }

    /**
     * Same as registerGlobalReceiver but through LocalBroadcastManager, so only broadcasts sent
     * inside the app process reach it; globalReceiver false routes the unregister there.
     */
    public void registerLocalReceiver(String... actions) {
        IntentFilter filter = new IntentFilter();
        broadcastReceiver = new IntentReceiver();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
        globalReceiver = false;
    }


    /**
     * 启动Activity，并按requestCode登记结果回调
     */
    public void startActivityWithCallback(Intent intent, int requestCode, ResultCallback callback) {
        // The map is created on first use. Example: two calls with request code 5 and different
        // callbacks leave only the second, which onActivityResult runs when code 5 returns
        // RESULT_OK with data.
        if(resultCallbacks == null) {
            resultCallbacks = new LinkedHashMap<Integer, ResultCallback>();
        }
        ResultCallback resultCallback = resultCallbacks.get(requestCode);
        // Storing the same callback again would change nothing, so only a different one is put.
        if (resultCallback != callback) {
            resultCallbacks.put(requestCode, callback);
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built once per fragment instance: any intent for the network_enable action dismisses the
        // progress dialog, and onDestroyView unregisters it.
        if (networkReceiver == null) {
            networkReceiver = new MGReceiver(this, new MGReceiver.ReceiveCallback() {
                @Override
                public void onIntentReceived(Intent intent, int message) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }, "network_enable");
        }
    }

    public Intent createResultIntent() {
        return new Intent();
    }

    /**
     * In a dual panel the fragment pops itself and hands the result straight to its target
     * fragment with the target request code; otherwise the hosting activity returns RESULT_OK to
     * its caller and finishes. A BaseFragment target then runs the callback stored for that code,
     * provided data is not null.
     */
    public void setResultAndFinish(Intent data) {
        Fragment targetFragment = getTargetFragment();

        if (isInDualPanel()) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.popBackStack();

            if (targetFragment != null) {
                targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            }
        } else {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }


    /**
     * Callers read the value from the text extra; setResultJson and setResultObject use the same
     * key with a JSON string.
     */
    public void setResultText(String text) {
        Intent data = new Intent();
        data.putExtra("text", text);
        setResultAndFinish(data);
    }

    /**
     * 延迟弹出软键盘，并把光标移到末尾
     *
     * @param editText 输入框
     */
    public void showKeyboard(final EditText editText) {
        // Focusable in touch mode must be set, or requestFocus fails while the device is in touch
        // mode.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // Fires once on a new Timer thread after 200 ms and posts to the main thread, which shows
        // the keyboard and moves the cursor to the end of the current text.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                editText.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have detached during the 200 ms wait, so a null
                        // activity stops the call.
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        InputMethodManager inputManager = (InputMethodManager) activity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(editText, 0);
                        // Example: with text "abc" the selection goes to 3, after the last
                        // character.
                        editText.setSelection(editText.getText().length());
                    }
                });
            }
        }, 200);
    }

    /**
     * Does nothing before the view exists or after it is destroyed.
     */
    protected void hideSoftInput() {
        if (getView() != null) {
            KeyboardUtils.hideSoftInput(getActivity(), getView());
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without the key, inDualPanel keeps its false default.
        if (arguments != null && arguments.containsKey("in_dual_panel")) {
            inDualPanel = arguments.getBoolean("in_dual_panel");
        }
        if (arguments != null) {
            // Marks fragments hosted in a view pager; onCreateView skips the notch padding for
            // them.
            fromViewPager = arguments.getBoolean("is_from_view_pager", false);
        }

        // The annotation's value becomes the analytics page name; subclasses without it report a
        // null name.
        FragmentName fragmentName = getClass().getAnnotation(FragmentName.class);
        if (fragmentName != null) {
            this.fragmentName = fragmentName.value();
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A clickable root consumes touches, so taps on its empty areas do not fall through to
        // views beneath it.
        if (isInDualPanel()) {
            view.setClickable(true);
        }
    }

    public final boolean isInDualPanel() {
        return inDualPanel;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
      // Granted permissions are handed to PermissionManager.showPermissionDialog together with the
      // activity.
      PermissionManager.getInstance().showPermissionDialog(getActivity(), perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
     // Results go to PermissionManager.dispatchPermissionResult with the PermissionManager
     // singleton as the receiver of the callbacks.
     PermissionManager.dispatchPermissionResult(requestCode, permissions, grantResults, PermissionManager.getInstance());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive while detached are dropped.
        if(isAdded() == false) {
            return;
        }
        // A RESULT_OK with data is consumed here even when no callback is stored, so super never
        // sees it; cancelled results and null data go to super.
        if(resultCode == Activity.RESULT_OK && data != null) {
            if (resultCallbacks != null && resultCallbacks.get(requestCode) != null) {
                resultCallbacks.get(requestCode).onResult(requestCode, resultCode, data);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 创建视图，并按需处理状态栏和右滑返回
     */
    @Override
    @Nullable
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Final, so subclasses build their view in createView and adjust this flow through the
        // boolean and resource hooks below.
        View view = createView(inflater, container, savedInstanceState);
        // Title bar padding runs only when the immersive status bar is configured,
        // Utility.isNetworkRestricted returns true, shouldAdjustNotch allows it and the fragment
        // is not in a view pager. A notched screen adds 10 dp to the status bar height, so the
        // title bar gets getStatusBarHeight() plus that amount.
        if (AppConfig2.immersiveStatusBar && Utility.isNetworkRestricted() && shouldAdjustNotch() && !isFromViewPager()) {
            int statusBarHeight = KeyboardUtils.getStatusBarHeight(getActivity());
            if (statusBarHeight > 0) {
                if (com.smarx.notchlib.NotchScreenManager.getInstance().hasNotch(getActivity())) {
                    statusBarHeight += KeyboardUtils.dpToPx(getActivity(), 10);
                }
                // The status bar is made translucent only if the title bar accepted the padding.
                if (setTitleBarColor(view, statusBarHeight)) {
                    UIAction.applyTranslucentStatus(getActivity(), true);
                }
            }
        }

        // Applied for every fragment unless shouldSetStatusBar is overridden to return false.
        if (shouldSetStatusBar()) {
            KeyboardUtils.setStatusBar(getActivity(), shouldAdjustTitleBar(), getBackgroundColorRes(), isStatusBarTranslucent());
        }

        boolean swipeBack = AppConfig2.swipeBackEnabled;
        // A view that is already a SwipeBackLayout is returned as is, so it is never wrapped
        // twice.
        if (swipeBack && isNormalActivity() && !(view instanceof SwipeBackLayout)) {
            FragmentActivity activity = getActivity();
            // Swipe-back is left off for each of these activity types.
            if (!(activity instanceof Main) && !(activity instanceof Login)
                    && !(activity instanceof UserGuide) && !(activity instanceof ViewImages)
                    && !(activity instanceof PublishMessage) && !(activity instanceof SelectImages)
                    && !(activity instanceof ChannelMain) && !(activity instanceof ChapterChooseMainTab)
                    && !(activity instanceof BaseLocation) && !(activity instanceof BaseSearchLocation)
                    && !(activity instanceof ViewLocations)
                    && !(activity instanceof ResourceMainTab)
                    && !(activity instanceof ViewWebPage)
                    ) {
                // Wrapping enables back so that onSwipeBack responds; a null wrapper from an
                // override falls back to the plain view.
                setBackEnabled(true);
                SwipeBackLayout parent = wrapInLayout(view);
                if (parent != null) {
                    return parent;
                }
            }
        }
        return view;
    }

    /**
     * These three defaults feed KeyboardUtils.setStatusBar: no title bar adjustment, a translucent
     * status bar and a transparent background.
     */
    protected boolean shouldAdjustTitleBar() {
        return false;
    }

    protected boolean isStatusBarTranslucent() {
        return true;
    }

    protected int getBackgroundColorRes() {
        return R.color.transparent;
    }

    /**
     * Colors the bar with the user's link color, or the fixed fallback color when there is no user
     * or no color; the boolean result decides whether onCreateView makes the status bar
     * translucent.
     */
    protected boolean setTitleBarColor(View view, int titleBarHeight) {
        UserInfo info =  UserInfo.getInstance();
        return UIAction.addStatusBarToTitleBar(view,
                titleBarHeight, info != null && !StringUtils.isEmpty(info.getLinkColor()) ? info.getLinkColor() : "#6A8EC4");
    }

    /**
     * 子类override此方法
     */
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    protected boolean shouldSetStatusBar() {
        return true;
    }

    /**
     * 统一显示响应中的错误信息
     * @see #isErrorHandlingEnabled()
     *
     * @param response HTTP请求结果
     */
    protected final void handleError(Response response) {
        // A null reply shows nothing; otherwise UIAction.showResponseMessage displays the message
        // with 0 as its last argument.
        if (response != null) {
      UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }
    /**
     * 此处处理业务错误
     * @see #isErrorHandlingEnabled()
     *
     * @param response HTTP请求结果
     */
    protected void onResponseError(Response response) {
        // Reached from handleBizError after the progress dialog has been dismissed.
        handleError(response);
    }
    /**
     * 此处处理业务错误
     * @see #isErrorHandlingEnabled()
     */
    protected void onResponseError(Response response, BaseResp resp, int requestId) {
        // Reached from handleResponse when the code is not 1 or onResponseSuccess returns false;
        // resp may be null.
        if (progressShowing) {
            dismissProgress();
        }

       UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * 处理response，通过callback形式
     *
     * @param response
     *            HTTP请求结果
     */
    @Override
    public void onResponse(final Response response) {
        // May run on any thread. On the main thread ensureHandler creates the handler at once; on
        // another thread it only posts the creation, so handler can still be null, and the reply
        // is then posted to the main thread, where the handler is ensured and the message sent.
        // Every reply reaches ResponseCallback as message 0.
        ensureHandler();
        if (handler != null) {
            handler.obtainMessage(0, response).sendToTarget();
        } else {
            MGApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ensureHandler();
                    handler.obtainMessage(0, response).sendToTarget();
                }
            });
        }
    }

    /**
     * Runs only when isErrorHandlingEnabled is true. Example: data is a BaseResp with code 3, so
     * the progress is dismissed, onResponseError runs and true is returned; code 1 returns false
     * and handleResponse continues. Data that is neither null nor a BaseResp also returns false.
     */
    private boolean handleBizError(Response response) {
        if (response == null || !isErrorHandlingEnabled()) {
            return false;
        }
        Object data = response.getData();
        if(data instanceof BaseResp) {
            BaseResp resp = ((BaseResp) response.getData());
            if (resp == null || resp.getCode() != 1) {
                if(progressShowing) {
                    dismissProgress();
                }
                onResponseError(response);
                return true;
            }
        }
        if(data == null) {
            if (progressShowing) {
                dismissProgress();
            }
            onResponseError(response);
            return true;
        }
        return false;
    }

    /**
     * 是否同时处理业务错误
     * @see #onResponseError(Response)
     *
     * @return 默认不处理， true：同时处理。
     */
    protected boolean isErrorHandlingEnabled() {
        // With the default false, handleBizError returns false and every reply goes on to
        // handleResponse.
        return false;
    }

    /**
     * 获取当前userId
     * @return 当前userId
     */
    public String getCurrentUserId() {
        return UserInfo.getInstance().getUserId();
    }

    /**
     * Sub classes must override this
     *
     * @return true if handled
     */
    protected boolean onResponseSuccess(Response response, BaseResp d, int requestId) {
        // Reached only from handleResponse with a code 1 reply; returning false sends the reply to
        // onResponseError.
        throw new UnsupportedOperationException();
    }

    /**
     * Delivers on the main thread for both registration paths and drops broadcasts once the
     * fragment is detached.
     */
    private class IntentReceiver extends BroadcastReceiver {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent receiverIntent) {
            if(isAdded() == false) {
                return;
            }
            onBroadcastReceived(receiverIntent);
        }
    }

    /**
     * Hook for the actions given to registerGlobalReceiver or registerLocalReceiver.
     */
    public void onBroadcastReceived(Intent intent) {

    }

    private MGReceiver networkReceiver;

    @Override
    public void onResume() {
        super.onResume();

        // Page start and session resume pair with the end and pause calls in onPause, using the
        // fragmentName from onCreate.
        if (AppConfig2.analytics.isEnabled()) {
            MobclickAgent.onPageStart(fragmentName);
            MobclickAgent.onResume(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        if (AppConfig2.analytics.isEnabled()) {
            MobclickAgent.onPageEnd(fragmentName);
            MobclickAgent.onPause(getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        // Dialogs are dismissed and set to null so that a recreated view builds new ones. Only the
        // broadcastReceiver is unregistered from the activity or the local broadcast manager,
        // whichever registered it.
        if(resultCallbacks != null) {
            // Cleared before super, so results arriving after the view is gone find no callback; a
            // RESULT_OK with data is then consumed without one.
            resultCallbacks.clear();
        }
        super.onDestroyView();
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
        if (broadcastReceiver != null) {
            if (globalReceiver) {
                getActivity().unregisterReceiver(broadcastReceiver);
                globalReceiver = false;
            } else {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
            }
        }
        if (networkReceiver != null) {
            networkReceiver.unregister();
        }
    }

    /**
     * 设置是否允许右滑返回键
     * @param backEnabled
     */
    public void setBackEnabled(boolean backEnabled) {
        // Stored inverted in backDisabled; onCreateView calls this with true when it wraps the
        // view.
        backDisabled = !backEnabled;
    }

    /**
     * The host offers the back key here first. By default the screen does not keep it.
     *
     * @return true when handled here and the screen stays
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * 以第二个资源的字符串为参数格式化第一个资源字符串
     */
    public final String getStringWithArg(int id, int args) {
        // Example: id resolving to "Hello %s" and args resolving to "world" give "Hello world".
        return getString(id, getString(args));
    }

    /**
     * 关闭并且回退
     */
    public final void finishCurrent() {
        // A dual panel pops the fragment back stack; otherwise the activity finishes when one is
        // attached.
        if (isInDualPanel()) {
            popFragment();
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    public final void startActivityAndFinish(Intent intent) {
        // popBackStack is asynchronous, so the fragment is still attached when startActivity runs
        // after it; in a single panel the new activity starts before this one finishes.
        if (isInDualPanel()) {
            finishCurrent();
            startActivity(intent);
        } else {
            startActivity(intent);
            finishCurrent();
        }
    }

    private void popFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack();
    }

    public boolean isProgressShowing() {
        // Reads the field once into a local before checking it.
        Dialog pd = progressDialog;
        return pd != null && pd.isShowing();
    }

    public WeakRefResponseListener getWeakListener() {
        // Returns a new wrapper on each call.
        return new WeakRefResponseListener(this);
    }
    /**
     * Set by showProgressDialog; read by the error paths before dismissing.
     */
    private boolean progressShowing;
    /**
     * Set by showLoading and cleared by hideLoading, including the call ResponseCallback makes on
     * a reply.
     */
    private boolean loadingUntilReply;

    /**
     * From the is_from_view_pager argument in onCreate.
     */
    private boolean fromViewPager = false;

    public boolean isFromViewPager() {
        return fromViewPager;
    }

    /**
     * 检测输入的内容是为空（选择器的值也是为空的时候）
     * @param value 校验的值
     * @param typeID 弹出提示文字的类型 0：文本输入 1：选择器选择的
     * @param messageID string.xml中提示文字的id
     * @return true 输入框为空
     */
    public boolean validateInput(Object value, int typeID, @StringRes int messageID) {
        // Example: typeID 0 with messageID naming a field formats please_input_fmt with that label
        // and shows it as a short toast; any typeID other than 0 uses please_select_fmt.
        boolean b = isEmptyValue(value);
        if (b) {
            int typeName = typeID == 0 ? R.string.please_input_fmt : R.string.please_select_fmt;
            showShortToast(String.format(getString(typeName),getString(messageID)));
        }
        return b;
    }

    /**
     * Null, a String that StringUtils.isEmpty rejects, and an empty Collection or Map count as
     * empty; every other type, a number 0 for instance, counts as filled.
     */
    public boolean isEmptyValue(Object value) {
        boolean empty = value == null;
        if (!empty) {
            if (value instanceof String) {
                empty = StringUtils.isEmpty((String) value);
            } else if (value instanceof Collection<?>) {
                empty = ((Collection<?>) value).size() == 0;
            } else if (value instanceof Map<?, ?>) {
                empty = ((Map<?, ?>) value).size() == 0;
            }
        }
        return empty;
    }

    public void adjustNotchTitle() {
        // The notch check answers through a callback, so the view and activity are checked again
        // inside it. On a notched screen the title_bar height shrinks by 10 dp, the same amount
        // onCreateView adds for notches.
        com.smarx.notchlib.NotchScreenManager.getInstance().getNotchInfo(getActivity(), new com.smarx.notchlib.INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(com.smarx.notchlib.INotchScreen.NotchScreenInfo info) {
                if (!info.hasNotch) {
                    return;
                } else {
                    if (getView() == null || getActivity() == null) {
                        return;
                    }
                    View titleBar = getView().findViewById(R.id.title_bar);
                    if (ViewUtil.isNotNull(titleBar)) {
                        titleBar.getLayoutParams().height -= KeyboardUtils.dpToPx(getActivity(), 10);
                    }
                }
            }
        });
    }

    @Override
    public void onSwipeBack() {
        // Does nothing while back is disabled or the view is gone; otherwise it hides the keyboard
        // from the focused view and hands the back action to the activity.
        if (backDisabled) {
            return;
        }
        if (getView() == null) {
            return;
        }
        View view = getView().findFocus();
        if (view != null) {
            KeyboardUtils.hideSoftInput(getActivity(), view);
        }
        getActivity().onBackPressed();
    }

    /**
     * Returning true keeps the screen on a code 17 reply; replies to request id 36 are checked
     * regardless of this.
     */
    protected boolean shouldIgnoreKick() {
        return false;
    }

    private void finishActivity() {
        // Logs out through Utility.logout and finishes the activity in its callback if one is
        // still attached.
        Utility.logout(getActivity(), new Utility.LogoutCallback() {
            @Override
            public void onLogoutFinished() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * Always true here; subclasses return false to skip the title bar padding in onCreateView.
     */
    protected boolean shouldAdjustNotch() {
        getActivity();
        return true;
    }

    protected SwipeBackLayout wrapInLayout(View view) {
        // Passes this fragment as the listener, so a swipe reaches onSwipeBack.
        SwipeBackLayout parent = new SwipeBackLayout(view.getContext(), this);
        parent.addView(view);
        return parent;
    }

    protected boolean isNormalActivity() {
        return !NormalActivity.isNotNormal(this);
    }

    protected void handleResponse(Response response) {
        // Proceeds only when interceptResponse is true.
        if (!interceptResponse) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        Object data = response.getData();

        // A reply counts as handled only when it is a non-null BaseResp with code 1 and
        // onResponseSuccess returns true; everything else goes to onResponseError with the same
        // request id.
        BaseResp resp = (BaseResp) data;
        if (resp != null && resp.getCode() == 1) {
            if (onResponseSuccess(response, resp, requestId)) {
                return;
            }
        }
        onResponseError(response, resp, requestId);
    }

    public Context getAppContext() {
        // Needs an attached activity.
        return getActivity().getApplicationContext();
    }
    public final void ensureHandler() {
        // A Handler built with only a callback binds to the creating thread's looper, which is why
        // creation is forced onto the main thread; from another thread the handler exists only
        // after the posted runnable runs.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (handler == null) {
                handler = new Handler(new ResponseCallback());
            }
        } else {
            MGApp.getInstance();
            MGApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (handler == null) {
                        handler = new Handler(new ResponseCallback());
                    }
                }
            });
        }
    }
    /**
     * Ignored once detached. Replies to request id 36 are read as LoginTokenResp: a null reply or
     * code 17 starts the logout, but processing continues. Other replies whose data is a BaseResp
     * with code 17 start the logout and stop there, unless shouldIgnoreKick is true. Returning
     * false lets the Handler fall back to its own handleMessage.
     */
    private class ResponseCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            Response response = (Response) msg.obj;
            if (!isAdded()) {
                return false;
            }

            if (response.getRequestInfo().getRequestId() != 36) {
                Object data = response.getData();
                if (data instanceof BaseResp) {
                    int code = ((BaseResp) data).getCode();
                    if (!shouldIgnoreKick() && code  == 17) {
                        finishActivity();
                        return false;
                    }
                }
            } else {
                LoginTokenResp resp = (LoginTokenResp) response.getData();
                if (resp == null || resp.getCode() == 17) {
                    finishActivity();
                }
            }

            // Checked again because the logout in the request 36 branch can run before this point
            // without returning.
            if (!isAdded()) {
                return false;
            }

            // Ends a showLoading wait before the reply reaches subclasses.
            if (loadingUntilReply) {
                hideLoading();
            }
            onRequestResponse(response);
            return true;
        }
    }

    /**
     * Replies on the main thread, after the kick check; subclasses override this to read them.
     */
    protected void onRequestResponse(Response response) {
        // Business errors are checked first; only replies they pass on reach handleResponse.
        if (handleBizError(response)) {
            return;
        }
        handleResponse(response);
    }

    /**
     * Run by onActivityResult only for RESULT_OK with non-null data.
     */
    public interface ResultCallback {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    public void setResultJson(Object data) {
        // Serialized with GsonUtil's Gson into the same text extra setResultText uses;
        // setResultObject below does the same for a typed value.
        String json = GsonUtil.getGson().toJson(data);
        Intent intent = new Intent();
        intent.putExtra("text", json);
        setResultAndFinish(intent);
    }

    public <T> void setResultObject(T bean) {
        Intent intent = new Intent();
        String json11 = GsonUtil.getGson().toJson(bean);
        intent.putExtra("text", json11);
        setResultAndFinish(intent);
    }
}
