/*
 * Shows a category list for one teacher profile field and, when the user taps an item, saves that
 * category as the current user's value through TeacherManager. The reply to request 11012 either
 * broadcasts "refresh_list" locally and finishes, or shows the server message. Every other
 * response is passed to SelectCategoryBaseFragment.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.data.StaffProfileResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择教师基础信息分类并提交
 */
@FragmentName("SelectTeacherBaseInfoFragment")
public class TeacherBaseInfoSelectFragment extends SelectCategoryBaseFragment {

    /**
     * Filled from getLong, which gives 0 for a missing key, so after onViewCreated it is never
     * null and the member id is always set.
     */
    private Long argId;
    private TeacherManager infoRequester;

    /**
     * Builds a nested payload. First, one member with the id, name and category id is placed in
     * the extra-info list for select type "135", or in the base-info list otherwise. That wrapper
     * is turned into a JSON string, which becomes the value of a second member carrying the
     * current user id. getSelectType must not return null.
     */
    private void submitCategory(CategoryResp.Category category) {
        String valueStr;
        StaffProfileResp.StaffMember member = new StaffProfileResp.StaffMember();
        List profileList = new ArrayList<>(1);
        if (argId != null) {
            member.setId(argId);
        }
        member.setName(category.getName());
        member.setCategoryId(category.getId());
        profileList.add(member);
        StaffProfileResp metaData = new StaffProfileResp();
        if(getSelectType().equals("135")) {
            metaData.setExtraInfoList(profileList);
        } else {
            metaData.setBaseInfoList(profileList);
        }
        valueStr = metaData.toJsonString();
        StaffProfileResp.StaffMember contentItem = new StaffProfileResp.StaffMember();
        contentItem.setUserId(getCurrentUserId());
        contentItem.setValue(valueStr);
        // The list can be reused because the JSON string has already captured the first member;
        // clearing it leaves only the user entry in the request.
        profileList.clear();
        profileList.add(contentItem);
        StaffProfileResp requestData = new StaffProfileResp();
        requestData.setUsers(profileList);
        infoRequester.modifyTeacher(requestData, new WeakRefResponseListener(TeacherBaseInfoSelectFragment.this));
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.pref_sub_list_view;
    }

    /**
     * Code 1 on reply 11012 tells listeners to refresh and then finishes; any other outcome shows
     * the response message after dismissing progress.
     */
    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 11012:
                dismissProgress();
                final Object data = response.getData();
                if (data instanceof StaffProfileResp) {
                    StaffProfileResp r = (StaffProfileResp) data;
                    if (r.getCode() == 1) {
                        Intent intent = new Intent();
                        intent.setAction("refresh_list");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        setResultAndFinish(new Intent());
                        return;
                    }
                }
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                break;
            default:
                super.handleResponse(response);
        }
    }

    /**
     * Null items are ignored; loading is shown before the submit and dismissed in handleResponse.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CategoryResp.Category item = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        this.ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        submitCategory(item);
    }

    /**
     * The manager and argId are set up here, so item clicks, which can only come once the view
     * exists, find them ready.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        argId = getArguments().getLong("id");
        UIAction.setSubTitleText(this, UserInfo.getInstance().getRoleName());
        infoRequester = new TeacherManager(getActivity().getApplicationContext());
    }
}
