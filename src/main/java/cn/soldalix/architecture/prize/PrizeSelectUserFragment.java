/*
 * Picks a group member to receive a prize, then replaces itself with the prize picker. It builds
 * the member list adapter with options from a bare builder. When a member is returned, it starts
 * PrizeSelectFragment with that member's id and name and finishes.
 */
package cn.soldalix.architecture.prize;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.userselect.fragment.ChildrenSelectFragment;
import cn.soldalix.groups.ui.userselect.util.UserSelectOption;
import cn.soldalix.groups.utils.FragmentName;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * 选择用户
 */
@FragmentName("PrizeSelectUserFragment")
public class PrizeSelectUserFragment extends ChildrenSelectFragment {

    public static Intent createIntent(Context context, String groupNumber, String groupName) {
        Intent intent = TitleBarFragment.newNormalIntent(context, PrizeSelectUserFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        // Starts with a null list; the options must be set here because convert reads them for
        // every member row.
        PrizeUserSelectAdapter adapter = new PrizeUserSelectAdapter(null);
        adapter.setSelectOption(UserSelectOption.Builder.create().build());
        return adapter;
    }

    @Override
    public void returnSelectedInfo(GroupRelationInfo groupRelationInfo) {
        super.returnSelectedInfo(groupRelationInfo);
        // The superclass handles the selection first, then the prize picker replaces this screen
        // for the chosen member.
        startActivityAndFinish(PrizeSelectFragment.createIntent(getActivity(), groupNumber, groupRelationInfo.getUserId(), groupRelationInfo.getName(), groupName));
    }
}
