/*
 * Builds one approver group per step name passed in the arguments and files submitted members into
 * those groups by their level. onCreate reads the step names and per-step maximum counts,
 * createGroups turns them into numbered groups, and onPersonsSubmitted appends each member to the
 * group matching its level before handing the groups to the selector.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.view.SelectManagerGroup;
import cn.soldalix.groups.ui.view.SelectManagerView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 新建选人审批选人
 */
@FragmentName("AppSelectApprovalFragment")
public class AppSelectApprovalFragment extends EditAppSelectApprovalFragment{

    public String[] names;
    public int[] maxCounts;

    @Override
    protected void onPersonsSubmitted(List<GroupRelationInfo> mems) {

        if(Utility.isNotEmpty((Collection) mems)){
            for(GroupRelationInfo info:mems){
                //分配的是哪一步审批人
                Integer level=info.level;
                if(level!=null){
                    // Levels are 1-based to match the ids given in createGroups, so level 2 goes
                    // to index 1, the second group; a level outside 1 to groups.size() throws.
                    int index=level-1;
                    List<SelectManagerView.ManagerMember> approvers = groups.get(index).members;
                    approvers.add(info);
                }
            }
        }
        groupSelector.setData(groups);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        names= bundle.getStringArray("datas");
        maxCounts = bundle.getIntArray("max_counts");
    }

    @Override
    protected ArrayList<SelectManagerGroup.GroupData> createGroups() {
       ArrayList<SelectManagerGroup.GroupData> groups = new ArrayList<>(names.length);
        for(int i=0;i<names.length;i++){
            // Group ids start at 1, so names[0] becomes step 1; maxCounts must hold at least as
            // many entries as names, or this loop throws.
            SelectManagerGroup.GroupData groupData = new SelectManagerGroup.GroupData(i + 1, names[i]);
            groupData.setMaxSelectCount(maxCounts[i]);
            groups.add(groupData);
        }
        return groups;
    }

}
