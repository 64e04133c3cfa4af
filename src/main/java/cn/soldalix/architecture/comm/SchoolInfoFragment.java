/*
 * School-structure variant of the info list: it requests type "5" under the school title and, once
 * the activity is created, shows any cached GroupResp keyed by parent id, "5" and "334" before
 * data loads.
 */
package cn.soldalix.architecture.comm;

import android.support.annotation.NonNull;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 查看学校组织结构
 */
@FragmentName("ViewSchoolInfoFragment")
public class SchoolInfoFragment extends BaseViewInfoFragment {

    @Override
    public int getTitleResId() {
        return R.string.school;
    }

    @Override
    @NonNull
    protected String getRequestType() {
        return "5";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the base teardown and resets the changed state held by the UserInfo singleton
        // when this view goes away.
        UserInfo.getInstance().clearChanged();
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        GroupResp groupResp = obtainHelper(GroupResp.class, mParentId, getRequestType(), String.valueOf(334));
        if (groupResp != null) {
            handleGroupResp(groupResp);
        }
    }

}
