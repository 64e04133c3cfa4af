/*
 * Picks group members to recommend and returns them to the caller as JSON. getSelectedMembers
 * takes the filtered selection and, in select-all mode, clears each member's user type, adding one
 * extra entry for the whole group when every member was chosen. finishWithSelection trims each
 * entry, serializes the list into the "text" extra with the select_all flag, and finishes. The
 * group avatar for that extra entry comes from the arguments read in onCreate.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

@FragmentName("SelectCommendGroupMenbersFragment")
public class SelectCommendGroupMenbersFragment extends SelectGroupMembersFragment {

    private String groupAvatar;

    /**
     * Without selectAll, or when the filter returns null, the filtered list is returned unchanged.
     * Otherwise every entry first loses its user type before the size comparison decides whether a
     * group entry is added.
     */
    @Override
    public List<GroupRelationInfo> getSelectedMembers(List<GroupRelationInfo> relations, boolean selectAll) {
        List<GroupRelationInfo> relationInfos = super.filterSelectedInfos(relations);
        if (relationInfos != null && selectAll) {
            for (GroupRelationInfo relationInfo : relationInfos) {
                relationInfo.setUserType(null);
            }
            if (relations != null) {
                if (relationInfos.size() == 0) {
                    for (GroupRelationInfo relationInfo : relationInfos) {
                        relationInfo.setUserType(null);
                    }
                } else {
                    // Whole-group case, for example 5 relations with all 5 selected: one entry
                    // with type "2" is appended, built from the group name, number, avatar and id
                    // fields of the parent class, with extension "5". The returned list then holds
                    // 6 items.
                    if (relationInfos.size() == relations.size()) {
                        GroupRelationInfo relationInfo = new GroupRelationInfo();
                        relationInfo.setName(groupName);
                        relationInfo.setUserId(groupNumber);
                        relationInfo.setUserType("2");
                        relationInfo.setAvatar(groupAvatar);
                        relationInfo.setGroupId(groupId);
                        relationInfo.setExtension(String.valueOf(relations.size()));
                        relationInfos.add(relationInfo);
                    } else {
                        for (GroupRelationInfo relationInfo : relationInfos) {
                            relationInfo.setUserType(null);
                        }
                    }
                }
            }
        }
        return relationInfos;
    }

    @Override
    protected void finishWithSelection(ArrayList<GroupRelationInfo> results, boolean selectAll) {
        Intent intent = new Intent();
        if (results != null) {
            for (GroupRelationInfo obj : results) {
                obj.setMetaDatas(null);
                obj.setUserRelations(null);
                obj.setCommonJson(null);
                obj.setAvatar((String) null);
                obj.setIsAudit(null);
                obj.setPinyin(null);
                obj.setCreateTime(null);
                obj.setModifyTime(null);

            }
            Gson gson = GsonUtil.getGson();
            intent.putExtra("text", gson.toJson(results));
            results.clear();
        } else {
            intent.putExtra("text", "");
        }
        intent.putExtra("select_all", selectAll);
        setResultAndFinish(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The avatar is read only when the key is present, so without it the whole-group entry
        // carries a null avatar.
        if (bundle != null) {
            if (bundle.containsKey("group_avatar")) {
                groupAvatar = bundle.getString("group_avatar");
            }
        }
    }
}
