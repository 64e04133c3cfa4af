package cn.soldalix.groups.ui.userselect.listener;

import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.userselect.fragment2.BaseSelectFragment;

/**
 * Told when a person is tapped in one of the pages of the person picker.
 */
public interface ItemClickHandler {

    /**
     * @param item     the person tapped
     * @param fragment the page it was tapped in
     * @param position its position in that page's list
     */
    void onItemSelected(GroupRelationInfo item, BaseSelectFragment fragment, int position);
}
