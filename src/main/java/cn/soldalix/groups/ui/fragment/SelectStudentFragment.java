/*
 * Member picker that, when the "filter_student" argument is true, keeps only members whose user
 * type is "4" after the parent's exclusion step.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.utils.FragmentName;

import java.util.Iterator;
import java.util.List;

@FragmentName("SelectStudentMemberFragment")
public class SelectStudentFragment extends OtherGroupMembersSelectFragment {
    private boolean filterStudent;

    @Override
    protected List<GroupRelationInfo> excludeSelected(List<GroupRelationInfo> list) {
        super.excludeSelected(list);

        Iterator<GroupRelationInfo> it = list.iterator();
        while (it.hasNext()) {
            GroupRelationInfo item = it.next();
            if (filterStudent && !"4".equals(item.getUserType())) {
                it.remove();
            }
        }
        return list;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced directly, so arguments must be supplied; the flag
        // defaults to false.
        filterStudent = getArguments().getBoolean("filter_student", false);
    }
}
