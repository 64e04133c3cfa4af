/*
 * Lets the user pick members from class groups that match this screen's category and submit them
 * as residents of one dormitory place. Group rows can come from a cached GroupResp read in
 * onPostActivityCreated and from the group request made in onActivityCreated, and both pass
 * through showGroups before reaching the adapter. Tapping a row opens the GroupMembers picker. Its
 * result is stored per group id in groupMembersMap and shown as a count on that row. The right
 * image button turns every stored member into a DormitoryUser and sends them all in one
 * DormitoryData request.
 */
package cn.soldalix.architecture.dormitory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.DormitoryManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.DormitoryData;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ArgumentInjector;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@FragmentName("AddPerToDormitoryFragment")
public class AddPerToDormitoryFragment extends KvRecycleViewFragment<GroupInfo> {

    @SimpleAutowire("appCategoryId")
    Integer cId;

    @SimpleAutowire("placeId")
    Integer dormitoryId;

    @SimpleAutowire("school_id")
    Integer schoolId;

    @SimpleAutowire("filter_ids")
    ArrayList<String> filter;

    /**
     * Sync timestamp passed to the group request. It is reset to 0 in onPostActivityCreated and
     * only replaced when the cache has code 1 and a non-null ts.
     */
    private long lastSyncTime;

    /**
     * The list from the last response shown, filtered in place by showGroups, so it holds exactly
     * the rows the adapter displays.
     */
    private List<GroupInfo> groups;

    private GroupInfo selectedGroup;

    /**
     * Picked members keyed by group id. It is created on the first picker result and stays null
     * until then, and a repeat pick for the same group replaces that group's list.
     */
    private Map<String, List<GroupRelationInfo>> groupMembersMap;

    public static Intent newIntent(Context context, ArrayList<String> filterIds,
                                   Integer categoryId, Integer placeId, Integer schoolId) {
        Intent intent = TitleBarFragment.newNormalIntent(context, AddPerToDormitoryFragment.class);
        ArgumentInjector.injectIntent(intent, AddPerToDormitoryFragment.class, filterIds, categoryId, placeId, schoolId);
        return intent;
    }

    /**
     * Removes from the response's own list every group that fails CommCheck.isTypeTwo or whose cId
     * differs, then hands that same list to the adapter. Ids are compared as strings, so cId 5
     * matches a group cId of 5. A null or empty list leaves the adapter's current rows untouched.
     */
    private void showGroups(GroupResp resp) {
        groups = resp.getGroups();
        if (Utility.isNotEmpty(groups)) {
            String cIdStr = String.valueOf(cId);
            Iterator<GroupInfo> i = groups.iterator();
            // keep only the groups that pass the type check and belong to the current category
            while (i.hasNext()) {
                GroupInfo g = i.next();
                if (CommCheck.isTypeTwo(g.getType()) && cIdStr.equals(String.valueOf(g.getCId()))) {
                    continue;
                } else {
                    // Removal goes through the iterator, because removing from the list during the
                    // loop would throw ConcurrentModificationException.
                    i.remove();
                }
            }
            adapter.setNewData(groups);
        }
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holderWrapper, GroupInfo item) {
        super.convertItem(holderWrapper, item);
        holderWrapper.setText(R.id.key, item.getName());
        // The value column stays blank until a count exists; after a pick of 3 members it shows
        // the select_taget_fmt text formatted with 3.
        holderWrapper.setText(R.id.value, item.getCount() == null ? "" : getString(R.string.select_taget_fmt, item.getCount()));

    }

    @Override
    protected void handleResponse(Response response) {
        // Responses are routed by request id; ids not listed here fall through to the base class.
        switch (response.getRequestInfo().getRequestId()) {
            case 270: {
                GroupResp resp = (GroupResp) response.getData();
                showGroups(resp);
                break;
            }
            // Hides the progress dialog and finishes with an empty Intent as the result.
            case 36868: {
                dismissProgress();
                setResultAndFinish(new Intent());
            }
            break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    protected void onRightImageClicked(View view, int index) {
        super.onRightImageClicked(view, index);
        // With no picks at all, a hint toast is shown and no request is sent.
        if (Utility.isMapEmpty(groupMembersMap)) {
            showShortToast(getStringWithArg(R.string.shop_order_area_hint, R.string.members));
            return;

        }

        // Flattens the map into one list. A group with three picked members adds three
        // DormitoryUser entries, each carrying that group's id plus this screen's cId, dormitoryId
        // and schoolId.
        DormitoryData data = new DormitoryData();
        List<DormitoryData.DormitoryUser> relations = CollectionFactory.newList();
        data.dormitoryUserRelations = relations;
        for (Map.Entry<String, List<GroupRelationInfo>> entry : groupMembersMap.entrySet()) {
            String key = entry.getKey();
            List<GroupRelationInfo> values = entry.getValue();
            for (GroupRelationInfo i : values) {
                DormitoryData.DormitoryUser relation = new DormitoryData.DormitoryUser();
                relation.cId = cId;
                relation.groupId = key;
                relation.placeId = dormitoryId;
                relation.schoolId = schoolId;
                relation.userId = i.getUserId();
                relations.add(relation);
            }
        }
        showLoadingRes(R.string.please_wait);
        // The weak-reference listener delivers the response back to handleResponse.
        DormitoryManager.create(getActivity()).addPersonToDormitory(data, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        GroupManager groupManager = GroupManager.newInstance(getActivity());
        // Uses the same "school_class" tag as the cache key built in onPostActivityCreated, along
        // with lastSyncTime.
        groupManager.getSchoolClassByGroupId(GroupSessionFacade.getGroupNumber(), getCurrentUserId(), false,
                lastSyncTime, "school_class", true, new WeakRefResponseListener(this));
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // Kept in a field because the picker callback below updates this group's count and map
        // entry.
        selectedGroup = (GroupInfo) adapter.getItem(position);
        if (selectedGroup == null) {
            return;
        }

        ArrayList filterIds = null;
        // Only a group with a positive count passes the user ids already picked for it; otherwise
        // filterIds stays null.
        if (selectedGroup.getCount() != null && selectedGroup.getCount() > 0) {
            filterIds = GroupRelationInfo.getUserIds(groupMembersMap.get(selectedGroup.getGroupId()));
        }
        Intent intent = GroupMembers.newPickerIntent(getActivity(), String.valueOf(selectedGroup.getId()),
                selectedGroup.getGroupId(), selectedGroup.getName(), true, filterIds, filter);
        // Configures the picker to allow several selections and to return them as a result instead
        // of acting on them itself.
        GroupMembers.putSelectType(intent, 6);
        GroupMembers.setMultiSelect(intent, true);
        GroupMembers.setReturnResult(intent, true);
        startActivityWithCallback(intent, 1111, new BaseFragment.ResultCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                // Lazily creates the map on the first returned pick.
                if (groupMembersMap == null) {
                    groupMembersMap = CollectionFactory.newMap();
                }

                // The picker's choice arrives as serialized text under "text". If parsing yields
                // null, the previous pick for the group is kept.
                List<GroupRelationInfo> list = Utility.parseArrayList(data.getStringExtra("text"), GroupRelationInfo.class);
                if (list == null) {
                    return;
                }

                // Count and stored members are replaced together, and notifyDataSetChanged redraws
                // the row so convertItem shows the new count.
                selectedGroup.setCount(list.size());
                groupMembersMap.put(selectedGroup.getGroupId(), list);
                AddPerToDormitoryFragment.this.adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.class_rating_select_class_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        // The ok button uses this fragment as its click target, matching the submit logic in
        // onRightImageClicked.
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // The cache key is built from the current user, the "school_class" tag and the session
        // group number, with no extra qualifier.
        String fileName = GroupManager.buildGroupFileKey(getCurrentUserId(), "school_class", GroupSessionFacade.getGroupNumber(), (String) null);
        GroupResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, GroupResp.class);
        lastSyncTime = 0L;
        // Only a cached response with code 1 is shown. A missing ts keeps lastSyncTime at 0.
        if (resp != null && resp.getCode() == 1) {
            if (resp.getTs() != null) {
                lastSyncTime = resp.getTs();
            }
            showGroups(resp);
        }
    }
}
