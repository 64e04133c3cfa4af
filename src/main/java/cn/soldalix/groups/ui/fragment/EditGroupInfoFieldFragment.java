/*
 * Edits one text field of a group or course and submits it, reporting the outcome to the caller.
 * onActivityCreated reads the field type and ids from the arguments. returnResult picks the
 * request from the inherited required flag and the type. handleResponse finishes with a result
 * when the reply code is 1 and shows the server message otherwise. The type field is shared by
 * submission and reply handling, so it must be set before the text is returned.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 修改单组信息  组名 简介 地址
 */
@FragmentName("EditGroupInfoFieldFragment")
public class EditGroupInfoFieldFragment extends EditSingleTextFragment {

    private String groupId;
    private String groupNumber;
    private int type = 0; // 0 组名 1 简介  2 上课时间  3 地址 4 科目简介

    @Override
    protected void handleResponse(Response response) {
        // Replies come back through a listener and may arrive after the fragment has left its
        // activity, so they are dropped then.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 256: { // group info update
                dismissProgress();
                GroupResp r = (GroupResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    // The returned name is the current input text, not a value echoed back by the
                    // server.
                    Intent intent = createResultIntent();
                    intent.putExtra("group_number", groupNumber);
                    intent.putExtra("group_name", getInputText());
                    setResultAndFinish(intent);
                    return;
                }
                break;
            }
            case 263: { // course info update
                dismissProgress();
                GroupResp r = (GroupResp) response.getData();
                if (r != null && r.getCode() == 1) {

                    Intent broadcast = new Intent("cn.soldalix.classtree.action.EDIT_GROUP_NAME");
                    // Only a name edit is broadcast and returned; for the other types the activity
                    // finishes with a null result intent.
                    if (type == 0) { // 编辑的是组名
                        broadcast.putExtra("group_number", groupNumber);
                        broadcast.putExtra("group_name", getInputText());
                        GroupManager.sendBroadcast2(getActivity(), broadcast);
                    }
                    if (type != 0) {
                        broadcast = null;
                    }
                    setResultAndFinish(broadcast);
                    return;
                }
                break;
            }
            default: {
                super.handleResponse(response);
                return;
            }
        }
        // Reached only through a break, that is when either update has missing data or a code
        // other than 1.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    protected void returnResult(String text) {
        // required comes from the superclass; when it is set, the text is sent as a course update
        // with the group number as the course's group id and the optional numeric groupId as its
        // id. Types 2, 3 and 4 fill session time, address or description; types 0 and 1 fill none
        // of them.
        if (required) {
            CourseSubscribeResp.CourseInfo courseInfo = new CourseSubscribeResp.CourseInfo();
            courseInfo.setGroupId(groupNumber);
            if (!StringUtils.isEmpty(groupId)) {
                courseInfo.setId(Long.valueOf(groupId));
            }
            if (type == 2) {
                courseInfo.setSessionTime(text);
            } else if (type == 3) {
                courseInfo.setAddress(text);
            } else if (type == 4) {
                courseInfo.setDescription(text);
            }
            CourseSubscribeResp course = new CourseSubscribeResp();
            course.setCourse(courseInfo);

            ensureHandler();
            showLoadingWithId(R.string.submitting_data, false);
            new GroupManager(getActivity().getApplicationContext()).addCourseGroup(course, getCurrentUserId(), new WeakRefResponseListener(this));
        } else {

            String desc = null;
            String groupName = null;
            // Outside course mode, type 1 is the description and every other type, including 2 to
            // 4, is sent as the group name.
            if (type == 1) {
                desc = text;
            } else {
                groupName = text;
            }
            try {
                ensureHandler();
                // The name goes out as the group's name, the introduction as its description.
                if (type == 1) {
                    new GroupManager(getActivity().getApplicationContext()).updateGroupDetail(Long.parseLong(groupId), null, desc, getCurrentUserId(), new WeakRefResponseListener(this));
                } else {
                    new GroupManager(getActivity().getApplicationContext()).updateGroupName(Long.parseLong(groupId), groupName, getCurrentUserId(), new WeakRefResponseListener(this));
                }
                // Shown only after the call returns, so a non-numeric groupId that throws in
                // Long.parseLong is logged and leaves no loading dialog open.
                showLoadingWithId(R.string.submitting_data, false);
            } catch (Exception e) {
                FileLogger.errorWithThrowable("EditGroupInfoFieldFrokokagment", "updateGroupInfo error", e);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle data = getArguments();
        if (data == null) {
            return;
        }
        // A missing type defaults to 0 (name); with no arguments at all, the ids stay null and
        // type keeps 0.
        type = data.getInt("type", 0);
        groupId = data.getString("group_id");
        groupNumber = data.getString("group_number");
    }
}
