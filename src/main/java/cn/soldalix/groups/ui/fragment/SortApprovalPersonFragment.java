/*
 * Edits an ordered chain of approval levels on top of the approval picker it extends. Each level
 * is a GroupData numbered from 1, and the chain starts as levels 1 to 3. Picking people while the
 * last level is selected appends a new empty level. A submitted list of people is regrouped by
 * each person's level into contiguous levels, followed by one empty level. groups, selectedIndex
 * and groupSelector are inherited.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.SelectManagerGroup;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@FragmentName("SortApprovalPersonFragment")
public class SortApprovalPersonFragment extends EditAppSelectApprovalFragment {
    /**
     * Builds the launch Intent, putting the message type, group number, group name and group id in
     * as extras.
     */
    public static final Intent newIntent(Context context, String msgType, String groupNumber, String groupName, String groupId) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SortApprovalPersonFragment.class);
        intent.putExtra("message_type", msgType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    @Override
    protected void onRelationsSelected(ArrayList<GroupRelationInfo> relations, int lastIndex) {
        // 选中最后一级时自动追加新的一级
        if (selectedIndex == groups.size() - 1) {
            // Levels are numbered from 1, so the new level gets size + 1. For example, with 3
            // levels and the third selected, level 4 is added before the selection is passed on.
            int index = groups.size() + 1;
            groups.add(new SelectManagerGroup.GroupData(index, getString(R.string.leave_rule_approve_index_fmt, index)));
            groupSelector.refreshAdapter();
        }
        super.onRelationsSelected(relations, lastIndex);
    }

    @Override
    protected void onPersonsSubmitted(List<GroupRelationInfo> relations) {
        // The superclass handles the submission first. The levels are then rebuilt only when the
        // list is not empty; otherwise they stay as they were.
        super.onPersonsSubmitted(relations);
        if (Utility.isNotEmpty(relations)) {
            // groups is cleared here and refilled only when at least one person has a level.
            // People with no level are skipped.
            groups.clear();
            HashMap<Integer, SelectManagerGroup.GroupData> map = new HashMap<>();
            int lastIndex = 0;
            for (GroupRelationInfo info : relations) {
                Integer index = info.level;
                if (index == null) {
                    continue;
                }
                // 补齐中间缺失的级别
                if (index != 1 && index - lastIndex > 1) {
                    // Creates each missing level from lastIndex + 1 up to index. Example with
                    // levels 1 then 3: level 1 is added directly. For 3, 3 - 1 = 2 > 1, so the
                    // loop runs i = 1..2 and creates levels 2 and 3, and the person then joins
                    // level 3.
                    for (int i = lastIndex; i < index; i++) {
                        SelectManagerGroup.GroupData pre = map.get(i + 1);
                        if (pre == null) {
                            SelectManagerGroup.GroupData data = new SelectManagerGroup.GroupData(i + 1, getString(R.string.leave_rule_approve_index_fmt, (i + 1)));
                            map.put(i + 1, data);
                        }
                    }
                }
                lastIndex = index;
                SelectManagerGroup.GroupData data = map.get(index);
                if (data == null) {
                    data = new SelectManagerGroup.GroupData(index, getString(R.string.leave_rule_approve_index_fmt, index));
                    map.put(index, data);
                }
                data.addMember(info);
            }
            // For positive levels, the filling keeps the keys contiguous from 1 up to the highest
            // level. Reading keys 1 through map.size() therefore returns every level in order.
            int size = map.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    groups.add(map.get(i + 1));
                }
                // One empty level is appended after the highest filled one; for levels 1 to 3 this
                // adds level 4.
                int index = groups.size() + 1;
                groups.add(new SelectManagerGroup.GroupData(index, getString(R.string.leave_rule_approve_index_fmt, index)));
                groupSelector.refreshAdapter();
            }
        }
    }

    @Override
    protected ArrayList<SelectManagerGroup.GroupData> createGroups() {
        // Three empty levels, numbered 1 to 3, are added after whatever the superclass returns.
        ArrayList<SelectManagerGroup.GroupData> result = super.createGroups();
        result.add(new SelectManagerGroup.GroupData(1, getString(R.string.leave_rule_approve_index_fmt, 1)));
        result.add(new SelectManagerGroup.GroupData(2, getString(R.string.leave_rule_approve_index_fmt, 2)));
        result.add(new SelectManagerGroup.GroupData(3, getString(R.string.leave_rule_approve_index_fmt, 3)));
        return result;
    }
}
