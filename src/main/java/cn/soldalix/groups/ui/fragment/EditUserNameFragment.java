/*
 * Sends an edited name for the id passed as group_id and, once the server accepts it, returns the
 * text to the caller. returnResult receives the entered text, keeps it in inputText, and sends it
 * either with a user brief (IS_EDIT false) or with the current user id (IS_EDIT true).
 * handleResponse then returns inputText as the "text" extra on a code-1 reply to request 6 or 10.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.data.UserBrief;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 编辑用户名
 */
@FragmentName("EditUserNameFragment")
public class EditUserNameFragment extends EditSingleTextFragment {

    public static int MAX_LENGTH = 20;
    /**
     * Kept between returnResult and handleResponse so the accepted text can be handed back.
     */
    public String inputText;
    public String groupId;
    private boolean isEdit;

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // Any other reply to request 6 or 10 shows the server message and keeps the screen open.
        if (requestId == 6 || requestId == 10) {
            BaseResp r = (BaseResp) response.getData();
            if (r != null && r.getCode() == 1) {
                Intent intent = new Intent();
                intent.putExtra("text", inputText);
                setResultAndFinish(intent);

            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    protected void returnResult(String text) {
        // groupId is read in onActivityCreated; without it nothing is sent. It must also be a
        // decimal long for parseLong below.
        if (StringUtils.isEmpty(groupId)) {
            return;
        }
        inputText = text;

        CategorySubmitReq req = new CategorySubmitReq();
        CategorySubmitReq.CategoryItemReq item = new CategorySubmitReq.CategoryItemReq();
        item.setId(Long.parseLong(groupId));
        item.setName(text);
        item.setType("1");

        req.addItem(item);
        ensureHandler();

        UserBrief brief = new UserBrief();
        brief.setUserId(groupId);
        brief.setName(text);

        // IS_EDIT defaults to false when absent, which selects sendRegisterWithData with the brief
        // built from groupId and the text.
        if (!isEdit) {
            new UserManager(getActivity()).sendRegisterWithData(req, brief, new WeakRefResponseListener(this));
        } else {
            new UserManager(getActivity()).sendRegisterWithText(req, getCurrentUserId(), new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        groupId = bundle.getString("group_id");
        isEdit = bundle.getBoolean("IS_EDIT", false);
    }


}
