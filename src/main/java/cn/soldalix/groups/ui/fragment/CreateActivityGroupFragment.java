/*
 * Creates an activity group by reusing CreateGroupFragment, changing only the title, the name
 * label and the group type.
 */
package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 创建活动群
 */
@FragmentName("CreateActivityGroupFragment")
public class CreateActivityGroupFragment extends CreateGroupFragment {
    @Override
    protected void onGroupCreated(GroupInfo entry) {
        // Type "19" is set after the parent's handling, so the parent sees the entry before its
        // type changes.
        super.onGroupCreated(entry);
        entry.setType("19");
    }

    @Override
    protected CharSequence getTitleText() {
        return getString(R.string.create_group_activity_title);
    }

    @Override
    protected CharSequence getNameLabel() {
        return getString(R.string.create_group_activity_hint_name);
    }
}
