/*
 * Class-organization variant of the info list: it requests type "2" under the classroom title and,
 * once the activity is created, shows any cached GroupResp keyed by parent id, "2" and "334"
 * before data loads.
 */
package cn.soldalix.architecture.comm;

import android.support.annotation.NonNull;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 查看班级组织
 */
@FragmentName("ViewClassInfoFragment")
public class ClassInfoFragment extends BaseViewInfoFragment {

    @Override
    public int getTitleResId() {
        return R.string.classroom;
    }

    @Override
    @NonNull
    protected String getRequestType() {
        return "2";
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
