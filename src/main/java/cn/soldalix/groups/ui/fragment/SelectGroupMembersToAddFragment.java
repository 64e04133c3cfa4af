/*
 * Lets the user pick members of the current group and adds them to another group named by the
 * "to_group_number" argument. The inherited member picker calls finishWithSelection, which builds
 * one new relation per picked user and submits them all in a single request. onResponse then
 * closes the screen on success or shows the server message on failure.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 * 选择群成员(添加到另一个班级)
 */
@FragmentName("SelectGroupMembersToAddFragment")
public class SelectGroupMembersToAddFragment extends SelectGroupMembersFragment {

    private String toGroupNumber;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            toGroupNumber = args.getString("to_group_number");
        }
    }

    /**
     * A null or empty selection does nothing and leaves the screen open; isFinish is not
     * consulted.
     */
    @Override
    protected void finishWithSelection(ArrayList<GroupRelationInfo> selectList, boolean isFinish) {
        // 执行添加动作
        if (selectList == null || selectList.isEmpty()) {
            return;
        }

        // Only the user id is copied from each picked relation; every new relation gets
        // toGroupNumber as its group and "2" as its type.
        ArrayList<GroupRelationInfo> newMemberRelation = new ArrayList<>();
        for (GroupRelationInfo relationInfo : selectList) {
            GroupRelationInfo newMember = new GroupRelationInfo();
            newMember.setGroupId(toGroupNumber);
            newMember.setUserId(relationInfo.getUserId());
            newMember.setType("2");
            newMemberRelation.add(newMember);
        }

        ensureHandler();
        // The progress dialog is dismissed in onResponse on failure; on success the screen
        // finishes instead.
        showLoadingWithId(R.string.submitting_data, false);
        new GroupManager(getActivity().getApplicationContext())
               .joinGroupRelations(newMemberRelation, getCurrentUserId(), new WeakRefResponseListener(this));
    }


    /**
     * Request 298 is the join submission. A missing body or a code other than 1 keeps the screen
     * open and shows the server message, success finishes with no result data, and any other
     * request goes to the parent.
     */
    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 298) {
            GroupResp resp = (GroupResp) response.getData();
            if (resp == null || resp.getCode() != 1) {
                dismissProgress();
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            } else {
                setResultAndFinish(null);
            }
        } else {
            super.onResponse(response);
        }
    }
}
