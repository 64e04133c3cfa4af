/*
 * A multi-select variant of the tabbed user picker. Tapping a row toggles it in and out of the
 * inherited selected set, and the image button on the right of the title bar ends the screen with
 * the whole set as JSON.
 */
package cn.soldalix.groups.ui.userselect.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.userselect.fragment2.BaseSelectFragment;
import cn.soldalix.groups.ui.userselect.fragment2.UserSelectTabFragment;
import cn.soldalix.groups.ui.userselect.util.UserSelectOption;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("MultipleSelectUserFragment")
public class MultipleSelectUserFragment extends UserSelectTabFragment {

    public static Intent createIntent(Context context, UserSelectOption option) {
        // This changes the caller's own option object before it is put into the intent, so the
        // caller sees multipleSelect set to true as well.
        option.multipleSelect = true;
        return UserSelectOption.createIntent(context, option, MultipleSelectUserFragment.class);
    }

    @Override
    protected void onRightImageClicked(View v, int type) {
        Intent data = new Intent();
        // selectedSet is serialised with the shared Gson instance. "select_all" carries whatever
        // isVoiceListEnabled returns at the moment of the tap.
        data.putExtra("json", GsonUtil.getGson().toJson(selectedSet));
        data.putExtra("select_all", isVoiceListEnabled());
        setResultAndFinish(data);
    }

    @Override
    public void onItemSelected(GroupRelationInfo item, BaseSelectFragment fragment, int position) {
        // The new state is the inverse of the row's current flag. An unselected row is added to
        // the set and a selected one is removed. Only then is the flag flipped and the item passed
        // to addToOtherPages along with the fragment it came from.
        boolean selected = !item.getIsSelect();
        if (selected) {
            addSelected(item);
        } else {
            removeSelected(item);
        }

        item.setIsSelect(selected);
        addToOtherPages(fragment, item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This fragment is the click listener for the button, and it answers in
        // onRightImageClicked.
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }
}
