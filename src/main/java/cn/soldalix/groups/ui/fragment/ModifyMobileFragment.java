/*
 * Lets the user change a mobile number using a verification code. The title shows the current
 * number, and tapping the code button requests a code for the number typed in. submitVerification
 * then sends the new number, the code and the group id through UserManager. handleResponse handles
 * only the reply with request id 0x06: on code 1 it returns the new number to the caller as the
 * "text" extra and finishes, and otherwise it shows the server message. All other replies and
 * clicks go to MobileVerifyFragment.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.data.UserBrief;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.view.GetVerifyCodeButton;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 修改手机号
 */
@FragmentName("ModifyMobileFragment")
public class ModifyMobileFragment extends MobileVerifyFragment{

    /**
     * Read from the "group_id" argument in onActivityCreated. submitVerification parses it with
     * Long.parseLong as the user id, so it must hold a decimal long or a NumberFormatException is
     * thrown.
     */
    private String groupId;
    /**
     * Saved in submitVerification so that handleResponse can return the same number once the
     * server confirms it.
     */
    private String newMobile;

    @Override
    protected void setupTitleBar(View root, String mobile) {
        // The title is the number supplied by the superclass, or empty when it is null. The OK
        // button sends its clicks to onClick, which passes every id other than R.id.btn to the
        // superclass.
        TextView titleView = (TextView) root.findViewById(R.id.title_text);
        titleView.setText(StringUtils.nullToEmpty(mobile));

        UIAction.setRightImageButton(root, R.drawable.ic_ok, this);
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies can arrive after the fragment is detached, and this early return keeps
        // getActivity() from being used once it is gone.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 0x06) {
            super.handleResponse(response);
            return;
        }
        BaseResp resp = (BaseResp) response.getData();
        // Null data or any code other than 1 counts as a failure: the reply's message is shown and
        // the screen stays open.
        if (resp == null || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }

        Intent data = new Intent();
        data.putExtra("text", newMobile);
        setResultAndFinish(data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // getArguments() must be set before this runs; otherwise this line throws
        // NullPointerException.
        groupId = args.getString("group_id");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn) { // 点击了获取验证码的按钮
            if (mobileInput == null) {
                return;
            }
            // Spaces are trimmed before the empty check, so input made only of spaces shows the
            // hint toast.
            String mobile = mobileInput.getText().toString().trim();
            if (StringUtils.isEmpty(mobile)) {
                showShortToast(R.string.register_input_mobile_hint_mobile_num);
                return;
            }
            // popFragment() returns true in this class, so the code is always requested with false
            // as the second argument. Focus then moves to the code field with the cursor at its
            // end.
            if(popFragment()) {
                ((GetVerifyCodeButton) v).requestVerifyCode(mobile, false);
                verifyCodeInput.requestFocus();
                verifyCodeInput.setSelection(verifyCodeInput.length());
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public boolean popFragment() {
        return true;
    }

    @Override
    public void submitVerification(String mobile, String verifyCode) {
        newMobile = mobile;
        CategorySubmitReq submitData = new CategorySubmitReq();
        CategorySubmitReq.CategoryItemReq itemData = new CategorySubmitReq.CategoryItemReq();
        // The same group id goes into the request item as the user id and into the UserBrief
        // below, together with the new number.
        itemData.setUserId(Long.valueOf(Long.parseLong(groupId)));
        itemData.setMobile(newMobile);
        itemData.setValidateCode(verifyCode);
        itemData.setType("1");
        submitData.setUser(itemData);
        ensureHandler();
        final UserBrief user = new UserBrief();
        user.setUserId(groupId);
        user.setMobile(newMobile);
        UserManager manager = new UserManager(getActivity());
        // The reply is delivered through a WeakRefResponseListener that wraps this fragment.
        manager.sendRegisterWithData(submitData, user,
                new WeakRefResponseListener(this));
    }
}
