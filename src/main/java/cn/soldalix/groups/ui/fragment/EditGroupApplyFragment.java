/*
 * Sends an approval with a note for either a course-creation request or a group join request.
 * onCreate reads the group number, contact id and two flags from the arguments, and returnResult
 * receives the entered text. When createCourseByApply is set, the text goes into a
 * CourseSubscribeResp sent through CourseManager. Otherwise it goes into a GroupResp relation for
 * the contact, sent through GroupManager as a semi-open approval or an apply update. onResponse
 * closes the screen with an empty result once request 296 or 302 succeeds.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.AuditResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("EditGroupApplyFragment")
public class EditGroupApplyFragment extends EditSingleTextFragment {

    private String groupNumber;
    private String contactId;
    private boolean createCourseByApply;
    private boolean isSemiOpen;

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Both request ids are handled the same way: dismiss progress, show the server message and
        // stay when the body is missing or the code is not 1, otherwise finish.
        if (requestId == 296
                || requestId == 302) {
            dismissProgress();
            BaseResp baseResp = (BaseResp) response.getData();
            if (baseResp == null || baseResp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            setResultAndFinish(new Intent());
        } else {
            super.onResponse(response);
        }
    }

    @Override
    protected void returnResult(String text) {
        if (createCourseByApply) {
            CourseSubscribeResp courseSubscribeResp = new CourseSubscribeResp();
            CourseSubscribeResp.CourseInfo courseInfo = new CourseSubscribeResp.CourseInfo();
            // The group number doubles as the course id; Long.valueOf throws if it is missing or
            // not numeric.
            courseInfo.setId(Long.valueOf(groupNumber));
            AuditResp.ExtraDetail extraDetail = new AuditResp.ExtraDetail();
            // Both paths set isAudit to 1 and carry the entered text as the extension.
            extraDetail.setIsAudit(1);
            extraDetail.setExtension(text == null ? null : text);
            courseInfo.setAudit(extraDetail);
            courseSubscribeResp.setCourse(courseInfo);

            showLoadingWithId(R.string.submitting_data, false);
            ensureHandler();
            new CourseManager(getActivity().getApplicationContext()).approveCourseCreate(getCurrentUserId(),
                    courseSubscribeResp, new WeakRefResponseListener(this));
        } else {
            GroupResp groupResp = new GroupResp();
            GroupRelationInfo relationInfo = new GroupRelationInfo();
            // The relation names the applying contact and the group, so the approval applies to
            // that one user.
            relationInfo.setUserId(contactId);
            relationInfo.setGroupId(groupNumber);
            relationInfo.setIsAudit(1);
            relationInfo.setExtension(text == null ? null : text);
            groupResp.setRelation(relationInfo);
            showLoadingWithId(R.string.submitting_data, true);
            ensureHandler();
            // The semi-open flag picks the GroupManager call; both replies arrive through
            // onResponse.
            if (isSemiOpen) {
                new GroupManager(getActivity().getApplicationContext()).approveSemiOpen(groupResp, new WeakRefResponseListener(this));
            } else {
                new GroupManager(getActivity().getApplicationContext()).updateGroupApply(getCurrentUserId(), groupResp, new WeakRefResponseListener(this));
            }
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        groupNumber = data.getString("group_number");
        contactId = data.getString("contact_id");
        // Flags absent from the arguments default to false, which selects the group path with
        // updateGroupApply.
        createCourseByApply = data.getBoolean("create_course_by_apply ", false);
        isSemiOpen = data.getBoolean("is_semi_open", false);
    }
}
