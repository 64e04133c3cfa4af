/*
 * Edits an ID card number in a single-text editor, restricting input to digits and X and
 * validating non-empty values before use. returnResult chooses one of three outcomes. With no
 * contact id and no submit flag, it hands the value back through the parent. With only is_submit
 * set, it sends the value for the current user through modifyTeacher. With a contact id, it sends
 * the value together with that id through sendRegisterWithText. handleResponse closes the screen
 * on a success code from request 10 or 11012, and for 11012 it also broadcasts refresh_list
 * locally.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.data.StaffProfileResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * 个人信息-编辑身份证号
 */
@FragmentName("EditIdCardFragment")
public class EditIdCardFragment extends EditSingleTextFragment {

    /**
     * From the is_submit argument; it is only consulted when no contact id was given.
     */
    private boolean isSubmit;
    /**
     * Optional contact_id argument. When present it must parse as a long, because submitIdCard
     * calls Long.parseLong on it.
     */
    private String contactId;

    private static class IdCardInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Each inserted chunk is kept or dropped whole: typing 5 passes, while pasting 12-3
            // inserts nothing. A deletion arrives as an empty source, fails the match and returns
            // an empty string, which still produces the same deletion.
            if (!Pattern.matches("[0-9Xx]+", source.toString())) {
                return "";
            }
            return source;
        }
    }

    private void submitIdCard(String cer) {
        CategorySubmitReq request = new CategorySubmitReq();
        CategorySubmitReq.CategoryItemReq cr = new CategorySubmitReq.CategoryItemReq();
        cr.setId(Long.parseLong(contactId));
        cr.setIdcard(cer);
        cr.setType("1");
        request.setUser(cr);
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        UserManager userManager = new UserManager(getActivity().getApplicationContext());
        userManager.sendRegisterWithText(request, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    private void submitContactIdCard(String cer) {
        StaffProfileResp.StaffMember staff = new StaffProfileResp.StaffMember();
        ArrayList<StaffProfileResp.StaffMember> list = new ArrayList<>(1);
        StaffProfileResp userInfo = new StaffProfileResp();
        // Targets the signed-in user rather than a contact, so getCurrentUserId must be numeric
        // for Long.valueOf. The single record is wrapped in a one-element users list.
        staff.setId(Long.valueOf(getCurrentUserId()));
        staff.setIdCard(cer);
        list.add(staff);
        userInfo.setUsers(list);
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);

        TeacherManager manager = new TeacherManager(getActivity().getApplicationContext());
        manager.modifyTeacher(userInfo, new WeakRefResponseListener(this));
    }

    @Override
    protected void submit() {
        // Null input becomes an empty string, which skips validation in returnResult and is then
        // sent or returned as empty.
        returnResult(StringUtils.nullToEmpty(getInputText()));
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped before anything touches
        // getActivity().
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        if (requestId == 10 || requestId == 11012) {
            dismissProgress();
            BaseResp baseResp = (BaseResp) response.getData();
            // A missing body or any code other than 1 shows the response message and leaves the
            // screen open for another attempt.
            if (baseResp == null || baseResp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            if (request.getRequestId() == 11012) {
                Intent intent = new Intent();
                intent.setAction("refresh_list");
                // Sent only through LocalBroadcastManager, so only receivers registered there for
                // refresh_list get it.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
            finishCurrent();
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    protected void returnResult(String value) {
        // Empty values bypass the check, which allows the number to be cleared. A non-empty value
        // that fails validation stops here with a toast.
        if (!StringUtils.isEmpty(value)) {
            if (!Utility.isValidIdCard(value)) {
                showShortToast(R.string.student_id_card_error);
                return;
            }
        }
        if (StringUtils.isEmpty(contactId)) {
            // With no contact id and no is_submit, no request is made at all.
            if (!isSubmit) {
                super.returnResult(value);
                return;
            }
            submitContactIdCard(value);
        } else {
            submitIdCard(value);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // With no arguments, isSubmit stays false and contactId stays null, so returnResult always
        // takes the parent path.
        if (arguments == null) {
            return;
        }
        isSubmit = arguments.getBoolean("is_submit");
        if (arguments.containsKey("contact_id")) {
            contactId = arguments.getString("contact_id");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setFilters replaces the whole filter array, so any filter installed earlier on this
        // EditText is dropped.
        editView.getEditText().setFilters(new InputFilter[]{new IdCardInputFilter()});
    }
}
