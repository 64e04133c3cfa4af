/*
 * Base for screens that pick approvers into several slots. A subclass supplies the slots through
 * createGroups, and these fill the SelectManagerGroup view. Pressing add in a slot records its
 * index and opens the group member picker with the ids already in that slot. The picker's JSON
 * result is parsed into GroupRelationInfo objects and passed to onRelationsSelected together with
 * that index. selectedIndex must therefore hold from onAddClick until onActivityResult.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.SelectManagerGroup;
import cn.soldalix.groups.ui.view.SelectManagerView;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

abstract public class BaseSelectApprovalFragment extends TitleBarFragment implements SelectManagerView.ManagerEventListener {

    protected SelectManagerGroup groupSelector;
    protected String groupName;
    protected String groupId;
    protected String groupNumber;
    protected String messageType;
    protected int selectedIndex;
    /**
     * This class only ever sets it to false; subclasses decide when it becomes true.
     */
    protected boolean selectionPending;
    protected ArrayList<SelectManagerGroup.GroupData> groups;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are expected to be present. Each of the four strings is null if its key was
        // not supplied.
        Bundle arguments = getArguments();
        groupNumber = arguments.getString("group_number");
        groupName = arguments.getString("group_name");
        messageType = arguments.getString("message_type");
        groupId = arguments.getString("group_id");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        groupSelector = (SelectManagerGroup) findViewInRoot(R.id.select_approval_framgent);
        groupSelector.setEventListener(this);

        groups = createGroups();
        // groups is kept even when empty, but the view only gets data when there is something to
        // show.
        if(Utility.isNotEmpty(groups)) {
            groupSelector.setData(groups);
        }
    }

    /**
     * Each slot view's tag must hold its index into the returned list, because onAddClick and
     * onMemberDelete cast the tag to int and use it.
     */
    abstract ArrayList<SelectManagerGroup.GroupData> createGroups();

    @Override
    public void onAddClick(SelectManagerView smview, int maxNum) {
        // Existing member ids are turned into strings for the picker; e.g. members with ids 12 and
        // 40 give ["12", "40"].
        selectedIndex = (int) smview.getTag();
        ArrayList<String> selfRelationInfos = new ArrayList<>();
        List<SelectManagerView.ManagerMember> managerMembers = groups.get(selectedIndex).members;
        if(Utility.isNotEmpty(managerMembers)) {
            for(SelectManagerView.ManagerMember selfRelationInfo : managerMembers) {
                selfRelationInfos.add(String.valueOf(selfRelationInfo.getId()));
            }
        }

        Intent intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, true, null, selfRelationInfos);
        GroupMembers.putSelectType(intent, 1);
        GroupMembers.setEditable(intent, false);
        // Request code 16386 is the one matched in onActivityResult.
        startActivityForResult(intent, 16386);
    }

    @Override
    public void onMemberDelete(SelectManagerView smview, SelectManagerView.ManagerMember member) {
        // Only resets selectionPending and records the slot; nothing is removed from groups here.
        selectionPending = false;
        selectedIndex = (int) smview.getTag();
    }

    @Override
    protected int popFragment() {
        return R.layout.app_select_approval_fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that arrives after the fragment is detached is dropped.
        if(!isAdded()){
            return;
        }

        if(resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 16386:
                ArrayList<GroupRelationInfo> info = null;
                String selectRelationInfosStr = data.getStringExtra("text");
                Type type = new TypeToken<ArrayList<GroupRelationInfo>>(){}.getType();
                try {
                    // A parse failure is printed and info stays null, so onRelationsSelected can
                    // receive null as well as a list.
                    info = GsonUtil.getGson().fromJson(selectRelationInfosStr, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onRelationsSelected(info, selectedIndex);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Does nothing here; subclasses override it to use the picked relations for slot idx.
     */
    protected void onRelationsSelected(ArrayList<GroupRelationInfo> relations, int idx){}
}
