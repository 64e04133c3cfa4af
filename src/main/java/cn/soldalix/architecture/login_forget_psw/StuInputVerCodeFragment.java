/*
 * Second step of the student password reset. It collects a parent's phone number and a
 * verification code and forwards them, with the data from the prior step, to the new-password
 * screen. The prior request comes in as JSON under the "text" argument and is parsed into
 * priorData in onActivityCreated. The code button checks the phone and asks UserManager to send a
 * code. OK checks the phone and the code, nests priorData and the phone/code pair inside
 * requestData, and calls checkVerifyCode2. handleResponse acts by request id: 14 updates the code
 * button, and 3 opens ForgetPwdInputPwdFragment.
 */
package cn.soldalix.architecture.login_forget_psw;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.fragment.ForgetPwdInputPwdFragment;
import cn.soldalix.groups.ui.view.GetVerifyCodeButton;
import cn.soldalix.groups.utils.FragmentAdder;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.ui.comm_view.CheckPhoneEditText;

/**
 * 学生忘了密码 -- 输入验证码
 */

@FragmentName("StuInputVerCodeFragment")
public class StuInputVerCodeFragment extends TitleBarFragment {

    private EditText phoneInput;

    private EditText verifyCodeInput;

    private GetVerifyCodeButton verifyCodeButton;

    /**
     * The prior step's data as JSON. It is read in onCreate and parsed in onActivityCreated.
     */
    private String dataJson;

    private UserManager.CheckVerifyCodeData priorData;

    private UserManager userManager;

    /**
     * The phone and the code are stored at submit time so handleResponse can forward them.
     */
    private String phone;

    private String verifyCode;

    private UserManager.CheckVerifyCodeData requestData;

    public static StuInputVerCodeFragment newInstance(String dataJson) {

        Bundle bundle = new Bundle();
        bundle.putString("text", dataJson);
        StuInputVerCodeFragment fragment = new StuInputVerCodeFragment();
        fragment.setArguments(bundle);
        return fragment;

    }

    @NonNull
    private UserManager getUserManager() {
        if (userManager == null) {
            userManager = new UserManager(getActivity().getApplicationContext());
        }
        return userManager;
    }

    @Override
    protected void handleResponse(Response r) {
        // The dialog is dismissed for every response id, including ids not handled below.
        dismissProgress();
        int requestId = r.getRequestInfo().getRequestId();
        switch (requestId) {
            case 14: {
                // Request id 14 notifies the button through onCodeSent.
                verifyCodeButton.onCodeSent();
            }
            break;
            case 3:
                // Request id 3 adds the password screen with the phone, the code, a null third
                // argument and requestData as JSON.
                FragmentAdder.addFragment(getFragmentManager(), R.id.content_frame, ForgetPwdInputPwdFragment.newInstance(
                        phone, verifyCode, null, GsonUtil.getGson().toJson(requestData)));
                break;
        }
    }

    @Override
    protected int popFragment() {
        return R.layout.stu_input_ver_code;
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void onRightImageClicked(View view, int id) {
        super.onRightImageClicked(view, id);
        phone = phoneInput.getText().toString().trim();
        // If checkPhone returns false, the submit stops here and no request is sent.
        if (!CheckPhoneEditText.checkPhone(getActivity(), phone)) {
            return;
        }
        verifyCode = verifyCodeInput.getText().toString().trim();
        // Only emptiness is checked, so any non-empty trimmed code, such as "1", is accepted.
        if (verifyCode.length() < 1) {
            showShortToast(R.string.register_input_mobile_hint_verify_code);
            return;
        }
        // requestData nests priorData under relation and the phone/code object under validate.
        // Only the phone and code go to checkVerifyCode2; requestData is kept for the next screen.
        requestData = new UserManager.CheckVerifyCodeData();
        UserManager.CheckVerifyCodeData resetPwData = new UserManager.CheckVerifyCodeData();
        requestData.relation = priorData;
        requestData.validate = resetPwData;
        resetPwData.mobile = phone;
        resetPwData.vcode = verifyCode;
        // The keyboard is hidden before the loading dialog appears.
        KeyboardUtils.hideSoftInput(getActivity(), getView());
        ensureHandler();
        showLoadingWithId(R.string.please_wait, false);
        getUserManager().checkVerifyCode2(phone, verifyCode,
                new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        priorData = GsonUtil.getGson().fromJson(dataJson, UserManager.CheckVerifyCodeData.class);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ver) {
            // This local phone shadows the field, so asking for a code does not change the phone
            // that is later forwarded.
            String phone = phoneInput.getText().toString().trim();
            if (!CheckPhoneEditText.checkPhone(getActivity(), phone)) {
                return;
            }
            ensureHandler();
            // Unlike the submit path, this loading dialog is created with true.
            showLoadingWithId(R.string.please_wait, true);
            getUserManager()
                    .sendPicVerifyCheck(phone, AppPrefs.getCode(), AppPrefs.getTime(),
                            new WeakRefResponseListener(this));
            return;
        }
        super.onClick(v);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        dataJson = bundle.getString("text");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        ((TextView) view.findViewById(R.id.title_text)).setText(R.string.login_act_forget_pwd);
        ((TextView) view.findViewById(R.id.title_text_1)).setText(R.string.register_input_mobile_title_step_2);
        phoneInput = (EditText) view.findViewById(R.id.phone);
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneInput.setHint(R.string.input_parent_phone);
        phoneInput.setGravity(Gravity.LEFT);
        // The key label is hidden, so the value field stands alone for the code.
        view.findViewById(R.id.key).setVisibility(View.GONE);
        verifyCodeInput = (EditText) view.findViewById(R.id.value);
        verifyCodeInput.setHint(R.string.register_input_mobile_hint_verify_code);
        verifyCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        verifyCodeInput.setGravity(Gravity.LEFT);
        verifyCodeButton = (GetVerifyCodeButton) view.findViewById(R.id.btn_ver);
        verifyCodeButton.setText(R.string.register_input_mobile_act_get_verify_code);
        // Clicks reach onClick, which matches btn_ver.
        verifyCodeButton.setOnClickListener(this);
    }
}
