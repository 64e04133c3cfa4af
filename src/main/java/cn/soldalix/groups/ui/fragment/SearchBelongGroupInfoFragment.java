/*
 * Turns the group-info search into a request to place a group under a chosen school.
 * submitGroupInfo looks up the stored parent id for the group number and the current user, wraps
 * it in a SchoolResponse whose parentId is the chosen school, and sends it through
 * GroupManager.applyBelong. handleResponse closes the screen on a successful reply to request 354
 * and hands every other request id to the parent class.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.SchoolResponse;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("SearchBelongGroupInfoFragment")
public class SearchBelongGroupInfoFragment extends SearchGroupInfoFragment {
    @Override
    protected void submitGroupInfo(SchoolResponse.School school, String number) {
        // Nothing is sent, and no progress dialog is shown, when no school or school id is chosen.
        if (school != null && school.getId() != null) {
            String parentId = ContentQueries.GroupInfo2.getPIdByNumberInUser(getActivity(),
                    ClassTreeContract.GUris.gUri, number, getCurrentUserId());
            SchoolResponse schoolResponse = new SchoolResponse();
            SchoolResponse.School sSchool = new SchoolResponse.School();
            schoolResponse.school = sSchool;
            // Long.parseLong throws if the lookup finds no numeric id, so the number must match a
            // group stored for the current user.
            sSchool.id = Long.parseLong(parentId);
            sSchool.parentId = school.getId();
            ensureHandler();
            showLoadingRes(R.string.submitting_data);
            GroupManager manager = new GroupManager(getActivity().getApplicationContext());
            manager.applyBelong(schoolResponse, getWeakListener());
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies can arrive after the fragment has been detached; they are dropped so that
        // getActivity() and the dialogs are not touched.
        if (!isAdded()) {
            return;
        }

        if (response.getRequestInfo().getRequestId() == 354) {
            dismissProgress();

            BaseResp resp = (BaseResp) response.getData();
            // Code 1 means success. A missing body or any other code shows the server's message
            // and leaves the screen open for another try.
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            setResultAndFinish(new Intent());
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    protected String popFragment() {
        return getString(R.string.subscriber_about_title);
    }
}
