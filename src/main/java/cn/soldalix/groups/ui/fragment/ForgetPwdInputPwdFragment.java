/*
 * Lets the user set a new password at the end of password recovery and sends it with the phone
 * number and verification code. newInstance stores four strings as arguments, and onCreate reads
 * them back. onActivityCreated turns the optional JSON text into a CheckVerifyCodeData.
 * submitPassword fills that object's nested validate record with the new password and calls
 * UserManager.forgetPassword. onResponse treats request ids 4 and 44 as the result of that call
 * and passes every other id to the superclass.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import cn.soldalix.architecture.login_forget_psw.StuModifyPwsSuccessFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 忘记密码输入新密码
 */
@FragmentName("ForgetPwdInputPwdFragment")
public class ForgetPwdInputPwdFragment extends InputPwdFragment {

    private String mobileNum;
    private String verifyCode;
    private String title;
    private String text;

    /**
     *
     * @param mobileNum 手机号
     * @param verifyCode 验证码
     * @param title 标题
     * @param text CheckVerifyCodeData json 数据
     */
    public static ForgetPwdInputPwdFragment newInstance(String mobileNum, String verifyCode, String title, String text) {
        // The constructor argument is only an initial capacity, so the bundle still grows to hold
        // the four entries put below.
        Bundle bundle = new Bundle(2);
        bundle.putString("mobile_num", mobileNum);
        bundle.putString("verify_code", verifyCode);
        bundle.putString("title", title);
        bundle.putString("text", text);
        ForgetPwdInputPwdFragment fragment = new ForgetPwdInputPwdFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The request body. Its validate member carries mobile, vcode and newPwd. It is filled either
     * from the JSON in onActivityCreated or lazily in submitPassword.
     */
    private UserManager.CheckVerifyCodeData checkVerifyCodeData;

    @Override
    public void onResponse(Response resp) {
        // The listener is weakly referenced, so a response can arrive after the fragment has left
        // its activity, and nothing may touch the UI then.
        if (!isAdded()) {
            return;
        }
        int requestId = resp.getRequestInfo().getRequestId();
        switch (requestId) {
            case 4:
            case 44: {
                dismissProgress();
                BaseResp r = (BaseResp) resp.getData();
                // A missing body or any code other than 1 counts as failure. The server message is
                // shown and the user stays on this step to try again.
                if (r == null || r.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), resp, 0);
                    return;
                }
                // On success the confirmation screen is opened first, and only then is this step
                // finished, so the user lands on the success page.
                Intent intent = StuModifyPwsSuccessFragment.newIntent(getActivity(), null);
                startActivity(intent);
                finishCurrent();
                break;
            }
            default:
                super.onResponse(resp);
                break;
        }
    }

    @Override
    protected void submitPassword(String newpsw) {
        KeyboardUtils.hideSoftInput(getActivity(), getView());
        ensureHandler();
        // When JSON text was parsed, its own validate record is reused as it stands, and only
        // newPwd is overwritten below.
        UserManager.CheckVerifyCodeData data = checkVerifyCodeData;
        UserManager.CheckVerifyCodeData detail;
        if (data != null) {
            detail = data.validate;
        } else {
            // Without parsed data, a wrapper is built from the mobile and code arguments and kept
            // in the field, so a second submit reuses it instead of rebuilding.
            checkVerifyCodeData = new UserManager.CheckVerifyCodeData();
            detail = new UserManager.CheckVerifyCodeData();
            checkVerifyCodeData.validate = detail;
            detail.mobile = mobileNum;
            detail.vcode = verifyCode;
        }
        detail.newPwd = newpsw;
        UserManager userManager = new UserManager(getActivity().getApplicationContext());
        userManager.forgetPassword(checkVerifyCodeData, new WeakRefResponseListener(this));
        // The loading indicator stays up until onResponse gets request 4 or 44 and dismisses it.
        showLoadingWithId(R.string.submitting_data, false);
    }

    @Override
    protected String getStepTitle() {
        // A title passed in the arguments takes precedence over the parent's default step title.
        if (title != null) {
            return title;
        }
        return super.getStepTitle();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView titleTv = (TextView) view.findViewById(R.id.title_text);
        titleTv.setText(R.string.forget_pwd_title);
        // Both fields are forced to masked text input, whatever input type the parent layout set.
        pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mobileNum = args.getString("mobile_num");
            verifyCode = args.getString("verify_code");
            // Reading the raw value and casting gives the same string as getString for a string
            // entry.
            title = (String) args.get("title");
            text = args.getString("text");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Parsing happens here rather than in onCreate. Any submit after this point uses the
        // parsed object instead of the bare mobile and code arguments.
        if (text != null) {
            Gson gson = GsonUtil.getGson();
            checkVerifyCodeData = gson.fromJson(text, UserManager.CheckVerifyCodeData.class);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
