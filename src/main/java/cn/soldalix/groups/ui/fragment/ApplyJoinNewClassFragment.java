/*
 * Creates a class from the join-class form. The class attributes come from the fragment arguments,
 * and submit attaches them as a type "2" group to the first user entry returned by finishActivity.
 * It then sends the whole list through ClassGroupLogic.addClass with this fragment as listener. A
 * successful reply with id 2049 may enter the new class and then finishes with an empty result; a
 * failed one shows the server's message, and any other reply goes to the base class.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.Versions;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.extend.school.ui.joinclass.ApplyJoinClassFragment;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.region.model.UserInfo2;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

@FragmentName("ApplyJoinNewClassFragment")
public class ApplyJoinNewClassFragment extends ApplyJoinClassFragment{

    /**
     * These fields hold class attributes read from the arguments in onActivityCreated; submit
     * copies only the non-blank ones.
     */
    private String schoolType;
    private String year;
    private String campusId;
    private String groupName11;
    private String schoolId;
    private String avatar;

    @Override
    protected String getTitle() {
        return getString(R.string.class_info_create_title);
    }

    @Override
    protected void submit() {
        ArrayList<UserInfo2> userInfo2List = finishActivity();
        // Nothing is sent when finishActivity returns no users.
        if (userInfo2List == null || userInfo2List.isEmpty()) {
            return;
        }
        UserInfo2.GroupInfo2 groupInfo2 = new UserInfo2.GroupInfo2();
        if (!StringUtils.isBlank(campusId)) {
            groupInfo2.setCampusId(campusId);
        }
        if (!StringUtils.isBlank(schoolId)) {
            // schoolId must be numeric; Long.parseLong throws NumberFormatException otherwise.
            groupInfo2.setSchoolId(Long.parseLong(schoolId));
        }
        if (!StringUtils.isBlank(schoolType)) {
            groupInfo2.setOrgType(schoolType);
        }
        if (!StringUtils.isBlank(year)) {
            groupInfo2.setYear(year);
        }
        if (!StringUtils.isBlank(groupName11)) {
            groupInfo2.setName(groupName11);
        }
        if (!StringUtils.isBlank(avatar)) {
            groupInfo2.setLogo(avatar);
        }
        // Type "2" is the same value the add-entry screen uses for its class row; only the first
        // user in the list carries the group.
        groupInfo2.setType("2");
        UserInfo2 userInfo2 = userInfo2List.get(0);
        userInfo2.setGroup(groupInfo2);
        ClassGroupLogic classGroupLogic = new ClassGroupLogic(getActivity().getApplicationContext());
        classGroupLogic.addClass(userInfo2List,getCurrentUserId(),this);
        // The loading indicator is closed by dismissProgress when the 2049 reply arrives.
        showLoadingWithId(R.string.submitting_data, true);
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        Request r = response.getRequestInfo();
        int requestId = r.getRequestId();
        switch (requestId) {
            case 2049:
                dismissProgress();
                GroupResp resp = (GroupResp) response.getData();
                // A successful reply with no groups, or with a null first group, returns silently;
                // a failed reply falls to the shared message after the switch.
                if (null != resp && resp.getCode() == 1) {
                    List<GroupInfo> groupInfos = resp.getGroups();
                    if (groupInfos == null || groupInfos.isEmpty()) {
                        return;
                    }
                    final GroupInfo data = groupInfos.get(0);
                    if (data == null) {
                        return;
                    }
                    showShortToast(R.string.add_group_entry_success_tip);
                    ArrayList<String> members = new ArrayList<String>();
                    members.add(getCurrentUserId());
                    final boolean hasManagerPermission;
                    // In the TO_B version the user enters the new class only when an active group
                    // exists for them; other versions always enter it. The screen finishes with an
                    // empty result either way.
                    if (Versions.TO_B == AppConfig2.appVersion) {
                        hasManagerPermission = ContentQueries.GroupMember.hasActiveGroup(getActivity(), getCurrentUserId());
                    } else {
                        hasManagerPermission = true;
                    }

                    if (hasManagerPermission) {
                        Intent enterGroupIntent = NormalActivity.newEnterGroupIntent(getActivity(), String.valueOf(data.getId()),
                                data.getGroupId(), data.getName(), data.getType(), members);
                        startActivity(enterGroupIntent);
                    }
                    setResultAndFinish(new Intent());
                    return;
                }
                break;
            default:
                super.onResponse(response);
                return;
        }
        UIAction.showResponseMessage(this, getActivity(), response,0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        schoolType = arguments.getString("schoolType");
        year = arguments.getString("year");
        // campusId is read only when its key is present; otherwise it keeps its earlier value,
        // which starts as null.
        if (arguments.containsKey("campusId")) {
            campusId = arguments.getString("campusId");
        }
        groupName11 = arguments.getString("group_name");
        schoolId = arguments.getString("school_id");
        avatar = arguments.getString("avatar");
    }

    @Override
    protected String getDefaultIdentity() {
        return "";
    }
}
