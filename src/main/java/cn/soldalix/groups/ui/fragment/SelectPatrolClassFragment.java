/*
 * Lets the user tick classes from one school's class list and hands the ticked ones back as a JSON
 * result. onCreate reads the school id and the earlier selection from the arguments, and
 * onActivityCreated turns that selection into selectedIds before it requests the class list. The
 * reply with request id 2071 goes to showGroupList, which fills or refreshes the checkable
 * adapter. Rows are drawn as checked by asking isItemChecked, which reads selectedIds, and row
 * taps toggle ids in that list. The right title button rebuilds selectedGroups from the loaded
 * groups and finishes with it under "json_string".
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.CheckableListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择巡校关联班级
 */
@FragmentName("SelectPatrolClassFragment")
public class SelectPatrolClassFragment extends BaseListFragment<GroupInfo> implements CheckableListAdapter.ItemProvider<GroupInfo>{

    /**
     * Created on the first reply that has a non-empty list, and reused by later replies.
     */
    private CheckableListAdapter<GroupInfo> adapter;
    /**
     * Holds the incoming selection until onActivityCreated copies its ids, then is overwritten
     * with the confirmed result on the ok button.
     */
    private List<GroupInfo> selectedGroups;
    /**
     * Ids of checked groups, matched against getIdText; it can hold ids that are not in the loaded
     * list.
     */
    private List<String> selectedIds;
    /**
     * Latest list from the server, null until the first class-list reply.
     */
    List<GroupInfo> groups;
    private String schoolId;


    private void showGroupList(GroupResp response){
        // The field is replaced even when the new list is empty, but in that case the adapter is
        // not touched and keeps whatever it showed.
        groups = response.getGroups();
        if (Utility.isEmpty(groups)){
            return;
        }

        if(adapter == null) {
            adapter = new CheckableListAdapter<>(getActivity(), R.layout.select_list_item, false);
            adapter.setItemProvider(this);
            adapter.setShowCheckbox(true);
            adapter.setData(groups);
            listView.setAdapter(adapter);
        }else{
            adapter.setData(groups);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public CharSequence getItemText(GroupInfo item) {
        return item.getName();
    }

    /**
     * Called for each row the adapter binds, so each call scans all selected ids.
     */
    @Override
    public boolean isItemChecked(GroupInfo item) {
        for(String id:selectedIds){
            if(id.equals(item.getIdText()))
                return true;
        }
        return false;
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // Only request 2071 is read as a GroupResp; any other reply is left to the base class.
        if (requestId != 2071) {
            super.onResponse(response);
        } else {
            GroupResp r = (GroupResp) response.getData();
            // A code other than 1 counts as failure: a message is shown and the list stays
            // unchanged.
            if (r == null || r.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            showGroupList(r);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(selectedIds == null)
            selectedIds = new ArrayList<String>();
        // Clearing first keeps ids from piling up when the activity is created again and the field
        // is still set.
        selectedIds.clear();
        for(GroupInfo item:selectedGroups)
            selectedIds.add(item.getIdText());

        ensureHandler();

        ClassGroupLogic logic = new ClassGroupLogic(getActivity().getApplicationContext());
        // The weak-reference listener lets a reply arrive after the fragment is gone; onResponse
        // drops it through the isAdded check.
        logic.querySchoolClassList(schoolId, "2", new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.title_right_img_btn){
            // The result is rebuilt in list order rather than tap order, and ids not present in
            // the currently loaded groups are left out of the result. Until a class list has
            // arrived there is nothing to confirm, and the screen stays open.
            if(selectedIds != null && groups != null) {
                selectedGroups.clear();
                // A group is added once for each matching id, so a duplicated id in the incoming
                // selection yields that group twice.
                for (GroupInfo item : groups) {
                    for(String groupId:selectedIds){
                        if(groupId.equals(item.getIdText()))
                            selectedGroups.add(item);
                    }
                }
                Intent intent = new Intent();
                // Uses the same "json_string" key as the incoming argument, so a caller can pass
                // the result back in unchanged.
                intent.putExtra("json_string", GsonUtil.getGson().toJson(selectedGroups));
                setResultAndFinish(intent);
            }
        }
        // The base handler runs for every click, including right after the result is set.
        super.onClick(v);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null){
            schoolId = bundle.getString("school_id");
            String jsonString = bundle.getString("json_string");
            selectedGroups = Utility.parseArrayList(jsonString,GroupInfo.class);
        }
        // With no arguments, or JSON that does not parse, the screen starts with nothing selected.
        if (selectedGroups == null)
            selectedGroups = new ArrayList<GroupInfo>();

    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        GroupInfo group = (GroupInfo)parent.getItemAtPosition(position);
        if (group == null)
            return;
        String groupId = group.getIdText();
        // Toggles the id: a tap on a checked row unchecks it, so the same id is never added twice
        // this way.
        if(selectedIds.contains(groupId))
            selectedIds.remove(groupId);
        else
            selectedIds.add(groupId);

        // Redraws every row so that isItemChecked is asked again for the new state.
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }

    @Override
    protected int getTitleResId() {
        return R.string.patrol_relative_class;
    }


}
