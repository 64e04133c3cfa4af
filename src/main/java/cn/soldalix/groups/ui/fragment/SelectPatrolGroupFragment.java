/*
 * Lists the classes returned for a school group, lets the user choose patrol members for each one,
 * and returns all choices as JSON. The choices live in selectedMembers, keyed by each class's list
 * position. They arrive as JSON in the arguments, are updated each time the member picker returns
 * with request code 45084, and are written back as JSON when the title OK button is tapped.
 * Request id 2072 carries the class list, and updateGroups labels each class that already has
 * members with its count.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FragmentName("SelectPatrolGroupFragment")
public class SelectPatrolGroupFragment extends BaseListFragment2<GroupInfo> {

    /**
     * Position of the class whose picker is open; updateMemberCounts stores the result under it,
     * so it must be set before the picker starts.
     */
    private int selectedPosition;
    /**
     * Map from class position to chosen members; a class has an entry only while it has at least
     * one member, because updateMemberCounts removes empty results.
     */
    private HashMap<Integer, ArrayList<GroupRelationInfo>> selectedMembers = new HashMap<>();
    private List<GroupInfo> groups;
    private String groupId;

    /**
     * Runs on each group reply and reapplies the positions stored in selectedMembers to the fresh
     * list, so labels line up only if the class order is unchanged.
     */
    private void updateGroups(GroupResp result) {
        groups = result.getGroups();
        adapter = getAdapter();
        adapter.setData(groups);
        //先处理保存过 巡查班级成员的班级名称
        for (HashMap.Entry<Integer, ArrayList<GroupRelationInfo>> enter : selectedMembers.entrySet()) {
            Integer index = enter.getKey();
            ArrayList<GroupRelationInfo> childList = enter.getValue();
            if (enter.getValue() != null && index >= 0 && index < groups.size()) {
                // Restores the count label for classes that already had members chosen. Keys
                // outside the returned list are skipped.
                GroupInfo groupInfo = groups.get(index);
                groupInfo.setExtension(String.format(getString(R.string.patrol_member_count), childList.size()));
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected String getItemTitle(GroupInfo group) {
        return group.getName();
    }

    @Override
    protected String getItemValue(GroupInfo group) {
        return group.getSubTitle();
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int what = response.getRequestInfo().getRequestId();
        if (what != 2072) {
            super.handleResponse(response);
            return;
        }

        GroupResp data = (GroupResp) response.getData();
        if (data != null && data.getCode() == 1) {
            updateGroups(data);
        } else {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            groupId = bundle.getString("group_id");
            String json_string = bundle.getString("json_string");
            Type type = new TypeToken<Map<Integer, ArrayList<GroupRelationInfo>>>() {
            }.getType();
            Gson gson = GsonUtil.getGson();
            // A missing json_string makes Gson return null, which the check below turns into an
            // empty map; the Integer key type makes JSON keys such as "0" parse back to positions.
            selectedMembers = gson.fromJson(json_string, type);
        }
        if (selectedMembers == null) {
            selectedMembers = new HashMap<>();
        }
        ensureHandler();
        ClassGroupLogic service = new ClassGroupLogic(getActivity().getApplicationContext());
        // The class list is requested only after selectedMembers is ready, because updateGroups
        // reads it when the reply arrives.
        service.queryGroupBySchoolGroupId(groupId, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the picker updates the counts; a cancelled picker leaves
        // selectedMembers unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 45084:
                    updateMemberCounts(data);
                    return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_img_btn){
            if (selectedMembers != null) {
                Intent intent = new Intent();
                // Serializes the whole map, so a caller can pass it back as json_string to restore
                // every class's selection.
                String jsonString = new Gson().toJson(selectedMembers);
                intent.putExtra("json_string", jsonString);

                setResultAndFinish(intent);
            }
        }
        super.onClick(v);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Taps on header rows give a negative adjusted position and are ignored.
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }

        GroupInfo group = (GroupInfo) parent.getItemAtPosition(position);
        if (group == null) {
            return;
        }
        //保存选择的巡查组班级的index
        selectedPosition = position;

        ArrayList<String> selectIds = new ArrayList<>();
        ArrayList<String> unEnableIds = new ArrayList<>();

        // Splits the chosen members: those stored under this position are preselected, and those
        // stored under any other class go to the second list. For example, {0:[a,b], 2:[c]} and a
        // tap on position 2 give selectIds [c] and unEnableIds [a,b].
        for (HashMap.Entry<Integer, ArrayList<GroupRelationInfo>> enter : selectedMembers.entrySet()) {
            Integer key = enter.getKey();
            ArrayList<GroupRelationInfo> value = enter.getValue();
            if (value != null) {
                for (GroupRelationInfo relationInfo : value) {
                    if (position == key) {
                        selectIds.add(relationInfo.getUserId());
                    } else {
                        unEnableIds.add(relationInfo.getUserId());
                    }
                }
            }
        }
        Intent intent = GroupMembers.newPickerIntent(getActivity(), group.getNumber(), group.getNumber(), group.getName(),true,selectIds, unEnableIds);
        // allowEmpty lets the picker return with nothing chosen, which updateMemberCounts treats
        // as clearing the class.
        intent.putExtra("allowEmpty", true);
        GroupMembers.putSelectType(intent, 0);
        GroupMembers.putShowSelectAll(intent, false);
        startActivityForResult(intent, 45084);
    }

    /**
     * 保存班级成员  并更新班级成员的数量显示
     */
    private synchronized void updateMemberCounts(Intent intent) {
        // The picker returns the members as JSON text under "text".
        ArrayList<GroupRelationInfo> list = (ArrayList<GroupRelationInfo>) Utility.parseArrayList(intent.getStringExtra("text"), GroupRelationInfo.class);

        // For example, three members are stored under selectedPosition and the label becomes
        // patrol_member_count formatted with 3; a null or empty list removes the entry and clears
        // the label.
        if (list != null && list.size() > 0) {
            selectedMembers.put(selectedPosition, list);
            GroupInfo group = groups.get(selectedPosition);
            int size = list.size();
            group.setExtension(String.format(getString(R.string.patrol_member_count), size));
        } else {
            selectedMembers.remove(selectedPosition);
            GroupInfo group = groups.get(selectedPosition);
            group.setExtension("");
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The OK image button in the title bar triggers the JSON result in onClick.
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }
    @Override
    protected int getTitleResId() {
        return R.string.patrol_select_group_class;
    }
}
