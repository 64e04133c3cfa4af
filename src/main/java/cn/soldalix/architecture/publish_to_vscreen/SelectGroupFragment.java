/*
 * Shows a searchable, checkable list of groups for one group number and records which ones the
 * user picks. onPostActivityCreated applies a cached response and sets syncVersion from its
 * timestamp. initContent requests fresh data, and handleResponse sends that reply through the same
 * handleGroupResponse. The selection lives in two places, the string ids in selectIds and each
 * GroupInfo's isStudentNew flag, and both item clicks and the select-all box update the two
 * together. convertItem draws checkboxes from the flag, and buildSubmitResult turns the flagged
 * items into a GroupSelection2.
 */
package cn.soldalix.architecture.publish_to_vscreen;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSelection2;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckableLinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

@FragmentName("SelectGroupFragment")
public class SelectGroupFragment extends BaseSelectFragment<GroupInfo> implements SearchBar.OnSearchListener {
    @SimpleAutowire("group_number")
    String mGroupNumber;
    /**
     * Group ids as strings. newInstance writes this key only for a non-empty list, so the field
     * can be null until onActivityCreated replaces it with an empty list.
     */
    @SimpleAutowire("selected_ids_in")
    ArrayList<String> selectIds;
    @SimpleAutowire("title")
    boolean needTitle;
    /**
     * The list stored by the last handleGroupResponse after its type filter. It is null until a
     * response arrives.
     */
    private List<GroupInfo> groupList;
    /**
     * Timestamp of the cached response, or 0 when there is none. initContent sends it with the
     * request.
     */
    private long syncVersion;
    private CheckBox selectAllBox;
    private ViewGroup searchPanel;

    /**
     * selected_ids_in is left out of the bundle when the list is null or empty.
     */
    public static SelectGroupFragment newInstance(ArrayList<String> selectIds, String type, String gid, boolean isSelectAll, boolean needTitle) {
        final Bundle args = new Bundle();
        args.putString("message_type", type);
        args.putString("group_number", gid);
        args.putBoolean("select_all", isSelectAll);
        args.putBoolean("title", needTitle);
        if (Utility.isNotEmpty((Collection<?>) selectIds)) {
            args.putSerializable("selected_ids_in", selectIds);
        }
        final SelectGroupFragment fragment = new SelectGroupFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected void initContent() {
        super.initContent();
        ensureHandler();
        GroupManager.newInstance(getActivity()).getSchoolClassByGroupId(mGroupNumber, getCurrentUserId(), false, syncVersion, "school_group_list", true, new WeakRefResponseListener(this));
    }

    /**
     * Unchecked groups are removed from a copy of groupList, which stays whole. This only happens
     * when both lists are non-empty.
     */
    public GroupSelection2 buildSubmitResult() {
        int deletedCount = 0;
        List<GroupInfo> result = groupList;
        if (Utility.isNotEmpty((Collection<?>) groupList) && Utility.isNotEmpty((Collection<?>) selectIds)) {
            result = new ArrayList<>(groupList);
            Iterator<GroupInfo> it = result.iterator();
            while (it.hasNext()) {
                GroupInfo groupInfo = it.next();
                // Only flag value 1 counts as checked. Any other value drops the item and counts
                // as a deletion.
                if (groupInfo.getIsStudentNew() != 1) {
                    it.remove();
                    deletedCount++;
                }
            }
        }
        // Example: three groups with two flagged give a two-item list and false. An empty
        // selectIds gives null, and true because nothing was removed.
        return GroupSelection2.of(Utility.isEmpty((Collection<?>) selectIds) ? null : result, deletedCount == 0);
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, GroupInfo info) {
        super.convertItem(helper, info);
        helper.setText(R.id.key, info.getName());
        CheckableLinearLayout groupLayout = (CheckableLinearLayout) helper.getView(R.id.group);
        groupLayout.setCheckableChild((Checkable) helper.getView(R.id.checkbox));
        // buildSubmitResult also reads this flag but returns null whenever selectIds is empty, so
        // the flag and selectIds need to agree.
        groupLayout.setChecked(info.getIsStudentNew() == 1);
    }

    @Override
    public void onSearchCleared(SearchBar searchBar) {
        // Brings back the select-all header that a keyword hid, along with the unfiltered
        // groupList.
        searchPanel.setVisibility(View.VISIBLE);
        adapter.setNewData(groupList);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onSearchTextChanged(SearchBar searchBar, String keyWord) {
        // When StringUtils.isEmptyText(keyWord) holds, the full list and the select-all header come back.
        if (StringUtils.isEmptyText(keyWord)) {
            adapter.setNewData(groupList);
            adapter.notifyDataSetChanged();
            searchPanel.setVisibility(View.VISIBLE);
            return;
        }
        // The header is hidden during a search because select-all would still act on all of
        // groupList, not only the rows shown.
        searchPanel.setVisibility(View.GONE);
        List<GroupInfo> filterClasses = new ArrayList<>();
        for (GroupInfo groupInfo : groupList == null ? new ArrayList<GroupInfo>() : groupList) {
            // The match is a case-sensitive substring test on name or pinyin, and an empty field
            // is skipped. Example: keyword "a" matches the name "Class a" but not "Class A".
            if (!StringUtils.isEmptyText(groupInfo.getName()) && groupInfo.getName().contains(keyWord) || (!StringUtils.isEmptyText(groupInfo.getPinyin()) && groupInfo.getPinyin().contains(keyWord))) {
                filterClasses.add(groupInfo);
            }
        }
        adapter.setNewData(filterClasses);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void handleResponse(Response response) {
        final int requestId = response.getRequestInfo().getRequestId();
        // Request id 270 carries the group list. Every other id goes to the base class.
        if (requestId != 270) {
            super.handleResponse(response);
        } else {
            GroupResp resp = (GroupResp) response.getData();
            handleGroupResponse(resp);
        }
    }

    /**
     * The per-item flag changes here, and selectIds follows it for every group in the list.
     */
    private void updateSelectState(int select_state) {
        if (Utility.isNotEmpty((Collection<?>) groupList)) {
            for (GroupInfo groupInfo : groupList) {
                groupInfo.setIsStudentNew(select_state);
                String groupId = String.valueOf(groupInfo.getId());
                // Removing before the conditional add leaves at most one copy of each listed id.
                // Ids not in groupList are not touched.
                selectIds.remove(groupId);
                if (select_state == 1) {
                    selectIds.add(groupId);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!needTitle) {
            Utility.hideTitleBar(getView(), getActivity());
        }
        // Null here when the caller passed no ids, because newInstance then leaves the key out.
        if (selectIds == null) {
            selectIds = new ArrayList<>();
        }
        addSearchBarHeader(this);
        // Ticking the header box sets every group's flag to 1, and unticking sets every flag to 0.
        searchPanel = createSelectAllHeader();
        selectAllBox = searchPanel.findViewById(R.id.checkbox);
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSelectState(isChecked ? 1 : 0);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.group) {
            // Changing the box fires its listener, so a click here runs updateSelectState for the
            // whole list.
            selectAllBox.setChecked(!selectAllBox.isChecked());
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        GroupInfo info = (GroupInfo) adapter.getItem(position);
        if (info == null) {
            return;
        }
        String infoId = String.valueOf(info.getId());
        // The id and the flag are toggled together. The select-all box is not updated here, so it
        // can stay ticked after an item is unchecked.
        if (selectIds.contains(infoId)) {
            selectIds.remove(infoId);
        } else {
            selectIds.add(infoId);
        }
        //当前Isstudentnew为0。点击后Item对象的Isstudentnew转为1。
        //反之当前Isstudentnew为1。点击后Item对象的Isstudentnew转为0
        //初始化list默认都把Isstudentnew: 0
        info.setIsStudentNew(info.getIsStudentNew() == 1 ? 0 : 1);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // The cache key is built from the user id, "school_group_list" and the group number. A
        // missing entry, or one whose code isn't 1, leaves syncVersion at 0.
        String cacheKey = GroupManager.buildGroupFileKey(getCurrentUserId(), "school_group_list", mGroupNumber, null);
        GroupResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), cacheKey, GroupResp.class);
        syncVersion = 0;
        if (null != resp && resp.getCode() == 1) {
            if (resp.getTs() != null) {
                syncVersion = resp.getTs();
            }
            handleGroupResponse(resp);
        }
    }

    /**
     * 处理班级列表数据
     */
    private void handleGroupResponse(GroupResp resp) {
        // groupList is replaced even when the new list is null or empty. In that case the adapter
        // keeps its previous data.
        List<GroupInfo> list = resp.getGroups();
        groupList = list;
        if (Utility.isNotEmpty((Collection<?>) groupList)) {
            Iterator<GroupInfo> iterator = groupList.iterator();
            while (iterator.hasNext()) {
                GroupInfo info = iterator.next();
                // Groups that fail CommCheck.isType1 are removed. Kept groups are reset to flag 0
                // before the selection is applied.
                if (!CommCheck.isType1(info.getType())) {
                    iterator.remove();
                } else {
                    info.setIsStudentNew(0);
                }
                // This inner pass runs over the whole list on every outer step, so a group reset
                // to 0 when the outer loop reaches it is flagged again in the same step. Example:
                // ids [5] with groups 5 and 6 end as 1 and 0.
                if (Utility.isNotEmpty((Collection<?>) selectIds)) {
                    for (GroupInfo groupInfo: groupList){
                        for (String selectId : selectIds) {
                            if (String.valueOf(groupInfo.getId()).equals(selectId)){
                                groupInfo.setIsStudentNew(1);
                                break;
                            }
                        }
                    }
                }
            }
            adapter.setNewData(groupList);
        }
    }
}
