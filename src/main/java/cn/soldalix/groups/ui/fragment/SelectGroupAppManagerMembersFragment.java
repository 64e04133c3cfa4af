/*
 * Lets the user pick group members who become managers of a group application, then submits them.
 * finishWithSelection looks up the local group record to get its parent id and number. It builds
 * one app item per selected member, carrying the message type and status "1", and sends the items
 * through GroupManager.setAppManager. handleResponse closes the screen when request 310 succeeds.
 * onCreate reads messageType from the arguments.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.AppInfos;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择群应用管理成员
 */
@FragmentName("SelectGroupAppManagerMembersFragment")
public class SelectGroupAppManagerMembersFragment extends SelectGroupMembersFragment {

    private String messageType;

    /**
     * Resolves the content URI for the current user; it is used to query the local group table.
     */
    private Uri initCardHeader() {
        String userId = getCurrentUserId();
        return CommCheck.resolveUri(getActivity(), userId);
    }

    @Override
    protected void finishWithSelection(ArrayList<GroupRelationInfo> selectedMembers, boolean needValidate) {
        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), initCardHeader(), groupNumber, getCurrentUserId());
        String parentId = null;
        // If the group is not stored locally, parentId stays null and each item uses the group
        // number from the arguments.
        if (groupInfo != null) {
            parentId = groupInfo.getPId();
        }
        String currentUser = getCurrentUserId();
        List<AppInfos.AppInfoItem> items = new ArrayList<>();
        AppInfos.AppInfoItem item;
        // An empty selection gives an empty item list, which is still submitted.
        for (GroupRelationInfo gr : selectedMembers) {
            item = new AppInfos.AppInfoItem();
            item.setType(messageType);
            item.setParentId(parentId);
            item.setNumber(groupInfo != null ? groupInfo.getNumber() : groupNumber);
            item.setUserId(gr.getUserId());
            item.setStatus("1");
            items.add(item);
        }
        ensureHandler();
        // The progress dialog cannot be cancelled; handleResponse dismisses it when request 310
        // returns.
        showLoadingWithId(R.string.submitting_data,false);
        GroupManager manager = new GroupManager(getActivity().getApplicationContext());
        manager.setAppManager(items, currentUser, parentId, new WeakRefResponseListener<SelectGroupAppManagerMembersFragment>(this));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Only request 310 is handled here; other ids go to the parent.
        if (requestId != 310) {
            super.handleResponse(response);
            return;
        }
        dismissProgress();

        Object data = response.getData();
        GroupResp resp = (GroupResp) data;
        // A missing body or any code other than 1 shows the server message and leaves the screen
        // open.
        if (resp == null || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        Intent intent = new Intent();
        // On success an empty result intent is returned and the screen closes.
        setResultAndFinish(intent);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bd = getArguments();
        this.messageType = bd.getString("message_type");
    }
}
