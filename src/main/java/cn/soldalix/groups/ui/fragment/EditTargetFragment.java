/*
 * Edits a contact's personal goal as single-line text and sends it to the server instead of
 * returning it to the caller. submit and returnResult both lead to submitEdit, which wraps the
 * text in PersonalArchive JSON inside a CategorySubmitReq. The reply with request id 10 closes the
 * screen on success and shows the server message on failure. onCreate closes the screen when the
 * arguments or the contact id are missing.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.data.PersonalArchive;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 修改单行文本
 */
@FragmentName("EditTargetFragment")
public class EditTargetFragment extends EditSingleTextFragment {
    private String contactId;
    private String archiveId;

    /**
     * Sends the edited target as a type "1" item whose userJson is the archive JSON.
     */
    private void submitEdit(String target) {
        CategorySubmitReq categorySubmitReq = new CategorySubmitReq();
        CategorySubmitReq.CategoryItemReq item = new CategorySubmitReq.CategoryItemReq();
        // onCreate guarantees contactId is non-empty here; it must also be numeric for parseLong.
        item.setUserId(Long.parseLong(contactId));
        item.setType("1");
        PersonalArchive archive = new PersonalArchive();
        archive.setPersonalGoal(target);
        // The archive id is attached only when one was passed.
        if (!StringUtils.isEmpty(archiveId)) {
            archive.setArchivesId(Long.parseLong(archiveId));
        }
        item.setUserJson(archive.toJsonString());
        categorySubmitReq.addItem(item);
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        new UserManager(getActivity().getApplicationContext()).sendRegisterWithText(categorySubmitReq,
                getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    protected void submit() {
        // A null input is sent as an empty goal.
        returnResult(StringUtils.nullToEmpty(getInputText()));
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId) {
            case 10:
                dismissProgress();
                BaseResp data = (BaseResp) response.getData();
                // On failure the message is shown and the screen stays open, so the user can
                // retry.
                if (data == null || data.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    break;
                }
                finishCurrent();
                break;

            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    protected void returnResult(String finalText) {
        submitEdit(finalText);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EditText editText = getEditText();
        // Places the cursor after any prefilled text.
        editText.setSelection(editText.getText().length());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle == null) {
            finishCurrent();
            return;
        }
        // The archive id is read only when a contact id key exists; an empty contact id still
        // closes the screen below.
        if (bundle.containsKey("contact_id")) {
            contactId = bundle.getString("contact_id");
            archiveId = bundle.getString("ArchiveId");
        }
        if (StringUtils.isEmpty(contactId)) {
            finishCurrent();
        }
    }
}
