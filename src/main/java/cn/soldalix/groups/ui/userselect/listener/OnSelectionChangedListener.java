package cn.soldalix.groups.ui.userselect.listener;

import java.util.List;

import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.userselect.fragment2.BaseSelectFragment;

/**
 * Told when a page of the person picker selects or deselects all of its people at once.
 */
public interface OnSelectionChangedListener {

    /** All of the people were selected in the page. */
    void onSelectionsConfirmed(List<GroupRelationInfo> data, BaseSelectFragment currentFragment);

    /**
     * The selection of the people changed in the page.
     *
     * @param isSelected true when the people were selected before, i.e. they are now deselected
     */
    void onSelectionsChanged(List<GroupRelationInfo> data, boolean isSelected, BaseSelectFragment currentFragment);
}
