/*
 * Department variant of the info list: it requests type "1" under the department title and, once
 * the activity is created, shows any cached GroupResp keyed by parent id, "1" and "334" before
 * fresh data loads.
 */
package cn.soldalix.architecture.comm;

import android.support.annotation.NonNull;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 查看部门组织
 */
@FragmentName("ViewGroupInfoListFragment")
public class GroupInfoListFragment extends BaseViewInfoFragment {

    @Override
    public int getTitleResId() {
        return R.string.group_department_title;
    }

    @Override
    @NonNull
    protected String getRequestType() {
        return "1";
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
