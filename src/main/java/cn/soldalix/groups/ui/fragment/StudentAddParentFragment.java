/*
 * Sends a request that links a parent, identified by mobile number and SMS verification code, to
 * the current user. The verify button asks for a code for the typed number. The right title-bar
 * button sends the number, the code, the user id and a parent label built from the role name, and
 * handleResponse handles that request. On success, the screen records the link in AppPrefs and
 * opens a success screen; when that screen returns a result, the code countdown is cancelled and
 * both fields are cleared. A receiver registered in onViewCreated closes the screen and is
 * unregistered in onDestroyView.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.ClearableEditView;
import cn.soldalix.groups.ui.view.GetVerifyCodeButton;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 宝宝 添加家长
 */
@FragmentName("StudentAddParentFragment")
public class StudentAddParentFragment extends TitleBarFragment {


    /**
     * Requests verification codes and owns the countdown timer that is cancelled after a
     * successful link.
     */
    private GetVerifyCodeButton verifyButton;
    private EditText mobileEdit;
    /**
     * Wraps the field where the verification code is typed; verifyCodeEdit is its inner EditText.
     */
    private ClearableEditView mobileNumView;
    private EditText verifyCodeEdit;
    /**
     * Created in onViewCreated and unregistered in onDestroyView; it finishes this screen when it
     * receives an intent.
     */
    private MGReceiver receiver;

    /**
     * Built from the current role name in onViewCreated and sent as the relation's name.
     */
    private String parentName; // 家长姓名

    /**
     * 构造宝宝关联家长的Fragment
     *
     * @param context 上下文
     */
    public static Intent newIntent(Context context) {
        return newNormalIntent(context, StudentAddParentFragment.class);
    }

    /**
     * Stops when checkMobileInput rejects the trimmed number; otherwise the button sends the code
     * request.
     */
    private void requestVerifyCode() {
        String mobileNum = mobileEdit.getText().toString().trim();
        if (!UIAction.checkMobileInput(getActivity(), mobileNum)) {
            return;
        }
        verifyButton.requestVerifyCode(mobileNum, false);
    }

    /**
     * Request 15 is the add-parent call. Progress is dismissed, and only code 1 counts as success.
     * Request code 1 for the success screen is matched in onActivityResult.
     */
    @Override
    protected void handleResponse(Response response) {
        int reqId = response.getRequestInfo().getRequestId();
        switch (reqId) {
            // 添加家长
            case 15:
                dismissProgress();
                BaseResp data = (BaseResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    AppPrefs.setStudentParent(getActivity(), true);
                    Intent intent = AddParentSuccessFragment.createIntent(getActivity());
                    startActivityForResult(intent,1);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    /**
     * Checks that the mobile number and the code are both non-empty, then builds a nested entity.
     * relation carries the user id, parent label and mobile number; validate carries the code and
     * mobile number; both are attached to the outer entity.
     */
    @Override
    protected void onRightImageClicked(View v, int id) {
        String verifyCode = verifyCodeEdit.getText().toString().trim();
        String mobile = mobileEdit.getText().toString().trim();

        if (StringUtils.isEmpty(mobile)) {
            showShortToast(R.string.register_input_mobile_hint_mobile_num);
            return;
        }

        if (StringUtils.isEmpty(verifyCode)) {
            showShortToast(R.string.register_input_mobile_hint_verify_code);
            return;
        }

        UserManager.StudentAddParentEntity saepe = new UserManager.StudentAddParentEntity();
        UserManager.StudentAddParentEntity relation = new UserManager.StudentAddParentEntity();
        UserManager.StudentAddParentEntity validate = new UserManager.StudentAddParentEntity();
        saepe.relation = relation;
        saepe.validate = validate;
        relation.userId = getCurrentUserId();
        relation.name = parentName;
        relation.mobile = mobile;
        validate.vcode = verifyCode;
        validate.mobile = mobile;

        // The handler is ensured before the request is sent.
        ensureHandler();
        new UserManager(getActivity().getApplicationContext()).addStudentParent(saepe, new WeakRefResponseListener(this));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with data for request 1 resets the form; anything else goes to the
        // base class.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1:
                    CountDownTimer timer = verifyButton.getTimer();
                    if (timer != null) {
                        timer.cancel();
                    }
                    mobileEdit.setText("");
                    verifyCodeEdit.setText("");
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int popFragment() {
        // The layout resource for this screen, supplied to the base class.
        return R.layout.student_add_parent;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the verify button is handled here; other clicks go to the base class.
            case R.id.btn:
                requestVerifyCode();
                break;

            default:
                super.onClick(v);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        receiver.unregister();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A string broadcast with these values is sent each time the view is created.
        MGReceiver.sendStringBroadcast("2","1");

        showShortToast2(R.string.add_parent_title);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        TextView parentNameTV = findBarText(R.id.parent_name, R.string.add_parent_name);
        // The parent label is a formatted string filled with the current role name; a null result
        // is shown as empty.
        parentName = getString(R.string.user_info_parent_fmt, UserInfo.getInstance().getRoleName());
        parentNameTV.setText(StringUtils.nullToEmpty(parentName));

        verifyButton = (GetVerifyCodeButton) findViewInRoot(R.id.btn);
        verifyButton.setOnClickListener(this);
        // The mobile number is typed into R.id.text, and the verification code into the edit text
        // inside R.id.mobile_num.
        mobileEdit = (EditText) findViewInRoot(R.id.text);
        mobileEdit.setHint(R.string.register_input_mobile_hint_mobile_num);
        mobileNumView = (ClearableEditView) findViewInRoot(R.id.mobile_num);
        UIAction.setBackgroundKeepPadding(mobileNumView, R.drawable.bg_input_line_divider);
        verifyCodeEdit = mobileNumView.getEditText();
        verifyCodeEdit.setHint(R.string.register_input_mobile_hint_verify_code);
        // Request code 1 and filter "1" are passed to MGReceiver as given; any intent it receives
        // finishes this screen.
        receiver = new MGReceiver(this,1 , new MGReceiver.ReceiveCallback() {
            @Override
            public void onIntentReceived(Intent i, int requestCode) {
                finishCurrent();
            }
        }, "1");
    }
}
