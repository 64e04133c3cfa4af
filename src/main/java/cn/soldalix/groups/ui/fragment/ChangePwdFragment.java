/*
 * Changes the account password in one of two modes, chosen in onCreate from the arguments. In
 * ordinary mode the user types the old password; in initial mode the account name, old password
 * and token arrive as arguments. onViewCreated builds the form for the mode, and the right title
 * button runs finishActivity() or popFragment(), which validate the form and submit it. onResponse
 * handles the result: a successful initial change returns RESULT_OK to the calling activity, while
 * an ordinary change ends the session and opens the login screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

/**
 * 修改密码
 *
 */
@FragmentName("ChangePwdFragment")
public class ChangePwdFragment extends BaseFragment implements View.OnClickListener {

    /**
     * oldPwdEdit is set only in ordinary mode; in initial mode it stays null and the old password
     * comes from the arguments.
     */
    private EditText oldPwdEdit;
    private EditText newPwdEdit;
    private EditText confirmPwdEdit;

    /**
     * 是否是初始密码修改
     */
    private boolean isInitialMode;

    private String accountName;

    /**
     * Old password taken from the arguments, used only by the initial-mode submit in
     * popFragment(); it may be null.
     */
    private String oldPwd;

    private String token;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.change_pwd, container, false);
    }

    @Override
    public void onResponse(Response response) {
        // A reply that arrives after the fragment is detached is dropped, because getActivity() is
        // no longer available then.
        if (!isAdded())
            return;
        int requestId = response.getRequestInfo().getRequestId();
        // Request id 5 is the password change; other ids go to BaseFragment.
        if (requestId != 5) {
            super.onResponse(response);
        } else {
            // The progress dialog opened on submit is closed whatever the outcome.
            dismissProgress();
            BaseResp resp = (BaseResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                showLongToast(R.string.change_pwd_successful);
                // Initial mode hands control back to the activity that opened this screen, with
                // RESULT_OK.
                if (isInitialMode) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else {
                    // Ordinary mode ends the session: the stored login is cleared, app states are
                    // reset, the login screen is started and a local broadcast asks listening
                    // activities to finish.
                    UserManager.clearLogin(getActivity());
                    Utility.resetAllIllegalStates(getActivity());
                    startActivity(MGApp.getInstance().getLoginIntent(getActivity(), true));
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                            .sendBroadcast(new Intent("cn.soldalix.classtree.action.FINISH_ACTIVITIES"));
                }
            } else {
                // On failure the fields keep their text, so the user can correct them and submit
                // again.
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            // finishActivity() and popFragment() are the submit paths for ordinary and initial
            // mode respectively.
            if (!isInitialMode) {
                finishActivity();
            } else {
                popFragment();
            }
        }
    }

    /**
     * Validates and submits the ordinary-mode form. It checks the old password, the new one, the
     * confirmation and then their equality, in that order, and the first failure shows its toast
     * and stops. Values are trimmed, so a field of only spaces counts as empty. The local oldPwd
     * shadows the field, so the typed value is sent, with the user name from UserInfo and no
     * token.
     */
    private void finishActivity() {
        // The edits are null before onViewCreated has run.
        if (oldPwdEdit == null || newPwdEdit == null || confirmPwdEdit == null) {
            return;
        }
        String oldPwd = oldPwdEdit.getText().toString().trim();
        if (StringUtils.isEmpty(oldPwd)) {
            showShortToast(R.string.change_pwd_hint_old_pwd);
            return;
        }
        String newPwd = newPwdEdit.getText().toString().trim();
        if (StringUtils.isEmpty(newPwd)) {
            showShortToast(R.string.change_pwd_hint_new_pwd);
            return;
        }
        String confirm = confirmPwdEdit.getText().toString().trim();
        if (StringUtils.isEmpty(confirm)) {
            showShortToast(R.string.change_pwd_hint_confirm_new_pwd);
            return;
        }
        if (!newPwd.equals(confirm)) {
            showShortToast(R.string.change_pwd_err_new_pwd_not_equals);
            return;
        }

        //命令隐藏键盘
        KeyboardUtils.hideSoftInput(getActivity(), getView());

        // The loading dialog is shown after the request is issued; onResponse dismisses it.
        ensureHandler();
        new UserManager(getActivity().getApplicationContext()).changePassword(UserInfo.getInstance().getUserName(),
                oldPwd, newPwd, null, new WeakRefResponseListener(this));
        showLoadingWithId(R.string.submitting_data, false);
    }

    /**
     * Validates and submits the initial-mode form, which has no old-password field. It uses the
     * same trimming and check order as finishActivity() but shows the initial-mode messages, and
     * it sends the account name, old password and token from the arguments.
     */
    private void popFragment() {
        if (newPwdEdit == null || confirmPwdEdit == null) {
            return;
        }
        String newPwd = newPwdEdit.getText().toString().trim();
        if (StringUtils.isEmpty(newPwd)) {
            showShortToast(R.string.change_initial_pwd_hint_new_pwd);
            return;
        }
        String confirm = confirmPwdEdit.getText().toString().trim();
        if (StringUtils.isEmpty(confirm)) {
            showShortToast(R.string.change_initial_pwd_hint_confirm_new_pwd);
            return;
        }

        if (!newPwd.equals(confirm)) {
            showShortToast(R.string.change_pwd_err_new_pwd_not_equals);
            return;
        }

        //命令隐藏键盘
        KeyboardUtils.hideSoftInput(getActivity(), getView());

        ensureHandler();
        new UserManager(getActivity().getApplicationContext()).changePassword(accountName, oldPwd, newPwd,
                token, new WeakRefResponseListener(this));
        showLoadingWithId(R.string.submitting_data, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initial mode needs both a non-empty account name and a non-empty token. If either is
        // missing, or there are no arguments, the screen runs in ordinary mode even when old_pwd
        // was given.
        Bundle args = getArguments();
        if (args != null) {
            accountName = args.getString("account_name");
            oldPwd = args.getString("old_pwd");
            token = args.getString("token");
            if (!StringUtils.isEmpty(accountName) && !StringUtils.isEmpty(token)) {
                isInitialMode = true;
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, isInitialMode ? R.string.change_initial_pwd_title : R.string.change_pwd_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        View oldContainer;
        // Ordinary mode inflates the stub that holds the old-password field. Initial mode instead
        // inserts a section title carrying a tip.
        if (!isInitialMode) {
            ViewStub oldPwdStub = (ViewStub) view.findViewById(R.id.old_pwd_stub);
            oldContainer = oldPwdStub.inflate();
            oldPwdEdit = (EditText) oldContainer.findViewById(R.id.text);
            oldPwdEdit.setHint(R.string.change_pwd_hint_old_pwd);
            oldPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            UIAction.setBackgroundKeepPadding(oldContainer, R.drawable.bg_input_line_divider);
        } else {
            RelativeLayout window = (RelativeLayout) view.findViewById(R.id.window);
            oldContainer = LayoutInflater.from(getActivity()).inflate(R.layout.list_section_item, window, false);
            ((TextView) oldContainer.findViewById(R.id.section_title)).setText(R.string.change_initial_pwd_tip);
            // The inserted view takes the old_pwd id and is placed below the title bar; index 1
            // puts it straight after the window's first child.
            oldContainer.setId(R.id.old_pwd);
            RelativeLayout.LayoutParams oldParams = (RelativeLayout.LayoutParams) oldContainer.getLayoutParams();
            // If the inflated view has no layout params, full width and wrapped height are used.
            if (oldParams == null) {
                oldParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            oldParams.addRule(RelativeLayout.BELOW, R.id.title_bar);
            window.addView(oldContainer, 1, oldParams);
        }

        View newPwdContainer = view.findViewById(R.id.new_pwd);
        newPwdEdit = (EditText) newPwdContainer.findViewById(R.id.text);
        newPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        UIAction.setBackgroundKeepPadding(newPwdContainer, R.drawable.bg_input_line_divider);

        View confirmContainer = view.findViewById(R.id.confirm_new_pwd);
        confirmPwdEdit = (EditText) confirmContainer.findViewById(R.id.text);
        confirmPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The confirm row gets the background without a divider, unlike the two rows above it.
        UIAction.setBackgroundKeepPadding(confirmContainer, R.drawable.bg_input_line_divider_none);

        if (!isInitialMode) {
            newPwdEdit.setHint(R.string.change_pwd_hint_new_pwd);
            confirmPwdEdit.setHint(R.string.change_pwd_hint_confirm_new_pwd);
        } else {
            newPwdEdit.setHint(R.string.change_initial_pwd_hint_new_pwd);
            confirmPwdEdit.setHint(R.string.change_initial_pwd_hint_confirm_new_pwd);
        }
    }
}
