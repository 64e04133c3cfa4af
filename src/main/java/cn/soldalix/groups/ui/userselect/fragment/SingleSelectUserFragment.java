/*
 * A single-select variant of the tabbed user picker. The first row chosen ends the screen with
 * that row's JSON under "json".
 */
package cn.soldalix.groups.ui.userselect.fragment;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.userselect.fragment2.BaseSelectFragment;
import cn.soldalix.groups.ui.userselect.fragment2.UserSelectTabFragment;
import cn.soldalix.groups.ui.userselect.util.UserSelectOption;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("SingleSelectUserFragment")
public class SingleSelectUserFragment extends UserSelectTabFragment {

    public static Intent createIntent(Context context, UserSelectOption option) {
        // The option is passed through unchanged, so multipleSelect keeps whatever value the
        // caller set.
        return UserSelectOption.createIntent(context, option, SingleSelectUserFragment.class);
    }

    @Override
    public void onItemSelected(GroupRelationInfo item, BaseSelectFragment fragment, int position) {
        // A null item is ignored and the screen stays open. No base selection handling runs here.
        if (item != null){
            String json = item.toJson();
            Intent data = new Intent();
            data.putExtra("json", json);
            setResultAndFinish(data);
        }
    }

}
