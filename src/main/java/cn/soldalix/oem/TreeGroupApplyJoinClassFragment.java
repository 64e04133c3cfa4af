/*
 * Applies to join a class group. createIntent packs the group number, name and type, openType, the
 * group as JSON under "text", and the fromCreate flag. onActivityCreated parses that group and
 * hides the reason field when fromCreate is set. submit builds a UserRelationRequest with one
 * relation filled from the first user returned by finishActivity, and sends it with
 * classTreeJoinGroup. Reply 375 shows success, requests the group list again, and opens the main
 * screen with CLEAR_TOP.
 */
package cn.soldalix.oem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.region.model.UserInfo2;
import cn.soldalix.groups.extend.school.ui.joinclass.ApplyJoinClassFragment;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.UserRelationRequest;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

@FragmentName("TreeGroupApplyJoinClassFragment")
public class TreeGroupApplyJoinClassFragment extends ApplyJoinClassFragment {


    private FaceEditText reasonInput;
    private String openType;
    /**
     * Stays null when the "text" extra is empty, and submit then does nothing.
     */
    private GroupInfo groupInfo;
    private View textWrapper;
    /**
     * When true, the reason is neither shown nor required, and the request carries a null content.
     */
    private boolean fromCreate;

    @Override
    protected int getLayoutRes() {
        return R.layout.class_tree_apply_join_class;
    }

    public static Intent createIntent(Context context, String groupNumber, String groupName, String groupType, String openType, String text, boolean fromCreate) {
        Intent intent = NormalActivityIntents.createIntent(context, TreeGroupApplyJoinClassFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("openType", openType);
        intent.putExtra("text", text);
        intent.putExtra("from_create", fromCreate);
        return intent;
    }

    @Override
    protected void submit() {
        GroupInfo groupInfo = this.groupInfo;
        if (groupInfo == null) {
            return;
        }

        String reason = null;
        if (!fromCreate) {
            // The reason is trimmed, so input made only of spaces counts as empty.
            reason = reasonInput.getText().toString().trim();
            if (StringUtils.isEmpty(reason)) {
                showShortToast(R.string.leave_reason_hint);
                return;
            }
        }

        // The users come from finishActivity; with none, nothing is sent.
        ArrayList<UserInfo2> userInfos = finishActivity();
        if (userInfos == null || userInfos.isEmpty()) {
            return;
        }
        UserRelationRequest userRelationRequest;
        userRelationRequest = new UserRelationRequest();
        userRelationRequest.setContent(reason);

        List<UserRelationRequest.UserRelationInfo> list = new ArrayList<>();
        UserRelationRequest.UserRelationInfo relationInfo = new UserRelationRequest.UserRelationInfo();
        // The relation is added to the list before it is filled; because it is the same object,
        // the later setters still reach the request.
        list.add(relationInfo);
        userRelationRequest.setRelations(list);

        UserInfo2 userInfo = userInfos.get(0);

        // openType "2" attaches the whole GroupInfo; any other value sends only the group id. The
        // other fields are the same in both branches.
        if ("2".equals(openType)) {
            relationInfo.setGroup(groupInfo);
            relationInfo.setName(userInfo.getName());
            // The user id must be a numeric string, because Long.parseLong throws otherwise.
            relationInfo.setUserId(Long.parseLong(userInfo.getUserId()));
            relationInfo.setUserType(userInfo.getUserType());
            relationInfo.setBirthDay(userInfo.getBirthDay());
            relationInfo.setAge(userInfo.getAge());
            relationInfo.setSex(userInfo.getSex());
        } else {
            relationInfo.setName(userInfo.getName());
            relationInfo.setUserId(Long.parseLong(userInfo.getUserId()));
            relationInfo.setUserType(userInfo.getUserType());
            relationInfo.setBirthDay(userInfo.getBirthDay());
            relationInfo.setAge(userInfo.getAge());
            relationInfo.setSex(userInfo.getSex());
            relationInfo.setGroupId(groupInfo.getGroupId());
        }
        // Mobile and relations are set on both paths.
        relationInfo.setMobile(userInfo.getMobile());
        relationInfo.setUserRelations(userInfo.getUserRelations());

        showLoadingRes(R.string.submitting_data);
        GroupManager groupManager = new GroupManager(getAppContext());
        groupManager.classTreeJoinGroup(getCurrentUserId(), userRelationRequest, getWeakListener());
    }

    @Override
    public void onResponse(Response response) {
        Request request = response.getRequestInfo();
        switch (request.getRequestId()) {
            case 375: {
                dismissProgress();
                BaseResp resp = (BaseResp) response.getData();

                // A null reply or a code other than 1 goes to handleError, and the screen stays
                // open.
                if (resp == null || resp.getCode() != 1) {
                    handleError(response);
                } else {
                    showShortToast(R.string.action_successful);
                    //申请成功跳转到首页
                    new GroupManager(getActivity().getApplicationContext())
                            .getGroupList(getCurrentUserId(), 0L, getWeakListener());
                    // CLEAR_TOP brings the main screen forward and removes the activities above
                    // it.
                    Intent mainIntent = MGApp.getInstance().getMainIntent(getActivity(), false);
                    startActivity(mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            }
            break;
            default:
                super.onResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments must be non-null here, because the values are read from it directly.
        openType = bundle.getString("openType");

        String g = bundle.getString("text");
        GroupInfo groupInfo;
        if (!StringUtils.isEmpty(g)) {
            groupInfo = GroupInfo.fromJson(g);
            this.groupInfo = groupInfo;
        }

        fromCreate = bundle.getBoolean("from_create", false);
        if (fromCreate) {
            // textWrapper is already set, because onViewCreated runs before onActivityCreated.
            textWrapper.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reasonInput = (FaceEditText) view.findViewById(R.id.text);
        reasonInput.setHint(R.string.input_content_please);
        textWrapper = view.findViewById(R.id.text_wrapper);
        // Visible by default; it is hidden later only when fromCreate is true.
        textWrapper.setVisibility(View.VISIBLE);
    }
}
