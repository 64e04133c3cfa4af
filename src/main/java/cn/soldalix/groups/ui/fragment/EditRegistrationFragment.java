/*
 * Edits a contact's name in a single text field that accepts only ASCII letters and digits, and
 * sends the name to the server as a registration request. The contact id comes from the fragment
 * arguments. The screen closes when the id is missing or once the server accepts the name, while a
 * failed reply shows the server message and keeps the screen open.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 注册
 */
@FragmentName("EditRegistrationFragment")
public class EditRegistrationFragment extends EditSingleTextFragment {

    /**
     * Contact id from the arguments; it must be a decimal number, because updateUserName parses it
     * with Long.parseLong.
     */
    private String contactId;

    /**
     * Each edit is checked as a whole: typing "a" or pasting "ab12" passes, while pasting "ab-1"
     * drops the whole paste, not just the dash. A deletion has an empty source, which fails the
     * match and returns "", the same empty text, so deleting still works.
     */
    private static class AlphanumericFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            Pattern pattern = Pattern.compile("[0-9A-Za-z]+");
            Matcher matcher = pattern.matcher(source.toString());
            if (!matcher.matches()) {
                return "";
            }
            return source;
        }
    }

    /**
     * Wraps the name in a CategorySubmitReq holding a single item of type "1" for the contact,
     * then shows progress and sends it; the reply comes back in handleResponse as request 10.
     */
    private void updateUserName(String name) {
        CategorySubmitReq request = new CategorySubmitReq();
        CategorySubmitReq.CategoryItemReq item = new CategorySubmitReq.CategoryItemReq();
        item.setUserId(Long.parseLong(contactId));
        item.setName(name);
        item.setType("1");
        request.addItem(item);

        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        new UserManager(getActivity().getApplicationContext()).sendRegisterWithText(request, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    /**
     * valueOrEmpty turns a missing input into "", so updateUserName never receives null.
     */
    @Override
    protected void submit() {
        returnResult(StringUtils.valueOrEmpty(getInputText()));
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        Request r = response.getRequestInfo();
        int rid = r.getRequestId();
        switch (rid) {
            // Progress is hidden first, so it goes away on both success and failure.
            case 10: {
                dismissProgress();
                BaseResp data = (BaseResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                finishCurrent();
            }
            break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    protected void returnResult(String name) {
        // Instead of handing the text back, the name is sent to the server, and the screen closes
        // only after a successful reply.
        updateUserName(name);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactId = getArguments().getString("contact_id");
        if (StringUtils.isEmpty(contactId)) {
            // Without a contact there is nothing to update, so the screen closes at once.
            finishCurrent();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText editText = editView.getEditText();
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new AlphanumericFilter();
        // setFilters replaces the field's whole filter array with this single filter.
        editText.setFilters(filters);
    }
}
