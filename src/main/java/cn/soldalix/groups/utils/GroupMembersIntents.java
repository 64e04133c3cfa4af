/*
 * Builds a group-member picker intent from GroupMembers.newPickerIntent, then stores the selection
 * type and select-all flag on it through GroupMembers' put methods.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.ui.GroupMembers;

import java.util.ArrayList;

public class GroupMembersIntents {
    public static Intent newGroupMembersIntent(Context context,
                                               String groupId, String groupNumber, String remoteServiceTag,
                                               boolean allowEmptySelect, boolean selectAll, int selectType,
                                               ArrayList<String> filter,
                                               ArrayList<String> extra) {
        Intent intent = GroupMembers.newPickerIntent(context, groupId, groupNumber, remoteServiceTag, allowEmptySelect, filter, extra);
        // newPickerIntent is not given these two values, so they are written onto its intent
        // afterwards.
        GroupMembers.putSelectType(intent, selectType);
        GroupMembers.putSelectAll(intent, selectAll);
        return intent;
    }
}
