/*
 * A browsing variant of the tabbed user picker. Choosing a row keeps this screen open and starts
 * that user's member detail page instead of returning a result.
 */
package cn.soldalix.groups.ui.userselect.fragment;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.userselect.fragment2.BaseSelectFragment;
import cn.soldalix.groups.ui.userselect.fragment2.UserSelectTabFragment;
import cn.soldalix.groups.ui.userselect.util.UserSelectOption;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("UserListFragment")
public class UserListFragment extends UserSelectTabFragment {

    public static Intent createIntent(Context context, UserSelectOption option) {
        return UserSelectOption.createIntent(context, option, UserListFragment.class);
    }

    @Override
    public void onItemSelected(GroupRelationInfo item, BaseSelectFragment fragment, int position) {
        // The base selection handling runs first. item must not be null, since its user id and
        // name are read directly. The group id comes from the option this screen was started with,
        // and false is passed as the last argument.
        super.onItemSelected(item, fragment, position);
        Intent intent = NormalActivity.newMemberDetailIntent(getActivity(), item.getUserId(), getOption().groupId, item.getUserName(), false);
        startActivity(intent);
    }
}
