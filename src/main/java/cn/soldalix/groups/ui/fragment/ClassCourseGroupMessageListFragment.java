/*
 * Extends the group message list so that, when CommCheck.isSpecialAccount() is true and
 * queryGroupInfo() returns null, opening a message, running an item action, pressing the action
 * control or clicking any other view shows a "please join course" toast instead of passing to the
 * superclass. The join button builds a one-entry UserRelationRequest for the current user and
 * sends it through GroupManager.classTreeJoinGroup. handleResponse follows a successful response
 * 375 by reloading the group list. On a successful 259 it looks the group up locally by
 * groupNumber, hands it to OEMMainActivity as a JSON extra and closes this screen with a result.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.UserRelationRequest;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.Login;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 班级课程群组消息列表
 */
@FragmentName("ClassCourseGroupMessageListFragment")
public class ClassCourseGroupMessageListFragment extends GroupMessageListFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.tree_course_group_message;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers this fragment as the join button's listener; the join branch of onClick
        // handles it.
        view.findViewById(R.id.join).setOnClickListener(this);
    }

    @Override
    protected void onMessageItemClick(View view, MessageDetail info) {
        // With a null groupNumber the gate is skipped entirely and the superclass handles the
        // click.
        if (groupNumber != null && CommCheck.isSpecialAccount() && queryGroupInfo() == null) {
            showShortToast(R.string.please_join_course);
        } else {
            super.onMessageItemClick(view, info);
        }
    }

    @Override
    protected void onItemAction(MessageDetail md) {
        // Unlike the two neighbouring overrides, this gate does not depend on groupNumber.
        if (CommCheck.isSpecialAccount() && queryGroupInfo() == null) {
            showShortToast(R.string.please_join_course);
        } else {
            super.onItemAction(md);
        }
    }

    @Override
    protected void onActionClick(View view) {
        if (groupNumber != null && CommCheck.isSpecialAccount() && queryGroupInfo() == null) {
            showShortToast(R.string.please_join_course);
        } else {
            super.onActionClick(view);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 375:
                BaseResp resp = (BaseResp) response.getData();
                // A null body or any code other than 1 counts as failure; only this branch
                // dismisses progress, so on success the indicator stays up until the 259 branch
                // dismisses it.
                if (resp == null || resp.getCode() != 1) {
                    dismissProgress();
                    handleError(response);
                } else {
                    showShortToast(R.string.action_successful);
                    GroupManager gm = new GroupManager(getActivity().getApplicationContext());
                    // getWeakListener() routes the group-list answer back into this
                    // handleResponse.
                    gm.getGroupList(getUserId(), 0L, getWeakListener());
                }
                break;
            case 259:
                dismissProgress();
                GroupResp r = (GroupResp) response.getData();

                if (r != null && r.getCode() == 1) {

                    // The group is looked up in the local content provider by groupNumber and user
                    // id; if it is missing the method returns and the fragment stays open without
                    // feedback.
                    ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getUserId());
                    if (info == null) {
                        return;
                    }
                    // Fields are copied into a GroupListLoader.GroupEntry so Gson can serialize
                    // them; the reader of the "json" extra must expect that shape.
                    GroupListLoader.GroupEntry entry = new GroupListLoader.GroupEntry();
                    entry.setGroupId(info.getGroupId());
                    entry.setNumber(info.getNumber());
                    entry.setName(info.getName());
                    entry.setLogo(info.getLogo());
                    entry.setType(info.getType());
                    entry.setVType(info.getVType());
                    entry.setParentId(info.getPId());
                    String json = GsonUtil.getGson().toJson(entry);
                    Intent intent = OEMMainActivity.newIntent(getActivity(), true);
                    intent.putExtra("json", json);
                    startActivity(intent);
                    // Runs after startActivity, so the main screen is launched before this one
                    // finishes with createResultIntent().
                    setResultAndFinish(createResultIntent());
                } else {
                    handleError(response);
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.join) {
            // A pending user is sent to the login screen and nothing is submitted.
            if (UserInfo.getInstance().pending) {
                startActivity(Login.createIntent(getActivity()));
                return;
            }
            ContentQueries.UserProfile userProfile = ContentQueries.UserProfile.findByUserId(getActivity(), getUserId());
            // Without a local profile the join silently does nothing.
            if (userProfile == null) {
                return;
            }

            UserRelationRequest r = new UserRelationRequest();

            // The request carries exactly one relation, for the current user; it is added to the
            // list before its fields are set, which works because the list holds the same object.
            List<UserRelationRequest.UserRelationInfo> l = new ArrayList<>();
            UserRelationRequest.UserRelationInfo info = new UserRelationRequest.UserRelationInfo();
            l.add(info);
            r.setRelations(l);

            info.setName(userProfile.getName());
            // getUserId() is parsed as the user id. A non-numeric value makes parseLong throw
            // NumberFormatException.
            long userId = Long.parseLong(getUserId());
            info.setUserId(userId);
            info.setUserType("1");
            info.setGroupId(groupNumber);
            // The loading indicator is dismissed by handleResponse's failure branch or by the 259
            // branch.
            showLoadingRes(R.string.submitting_data);
            GroupManager gm = new GroupManager(getAppContext());
            gm.classTreeJoinGroup(getUserId(), r, getWeakListener());
            return;
        } else if (id == R.id.title_left_img_btn) {
            Activity a = getActivity();
            a.onBackPressed();
        } else {
            // Other clicks reach the superclass only with a non-null groupNumber; otherwise they
            // are ignored.
            if (groupNumber != null) {
                if (CommCheck.isSpecialAccount() && queryGroupInfo() == null) {
                    showShortToast(R.string.please_join_course);
                    return;
                }
                super.onClick(v);
            }
        }

    }
}
