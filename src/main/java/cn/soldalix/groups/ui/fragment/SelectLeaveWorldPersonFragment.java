/*
 * Lets the user choose who a leave-word message is addressed to. The choices are the whole class,
 * shown as a header row, or one student from the list. onActivityCreated adds the header, fills
 * the list from a cached GroupResp if a successful one is stored, then requests the same student
 * list from the network. handleResponse refills the list when request 316 succeeds. Clicking the
 * header or a student row returns that entry as JSON in the "text" extra and finishes.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("SelectLeaveWorldPersonFragment")
public class SelectLeaveWorldPersonFragment extends BaseListFragment2<GroupRelationInfo> {

    private String groupName;

    private String groupNumber;

    private String groupType;


    @Override
    protected int getItemLayoutRes() {
        return R.layout.pref_item;
    }

    protected boolean hasSearchBar() {
        return false;
    }

    @Override
    protected int getTitleResId() {
        return R.string.publish_leave_word_person_title;
    }

    @Override
    protected String getItemTitle(GroupRelationInfo info) {
        return StringUtils.nonNull(info.getName());
    }

    @Override
    protected String getItemValue(GroupRelationInfo info) {
        return null;
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        // A failed or empty reply is ignored silently, which leaves any cached list on screen.
        if (response.getRequestInfo().getRequestId() == 316) {
            GroupResp resp = (GroupResp) response.getData();
            if (resp == null || resp.getCode() != 1) {
                return;
            }
            fillList(resp);
        } else {
            super.handleResponse(response);
        }
    }

    /**
     * Replaces the adapter's data with the reply's relations and redraws, so a network reply
     * overwrites what the cache showed.
     */
    private void fillList(GroupResp resp) {
        List<GroupRelationInfo> parents = resp.getRelations();
        PrefItemAdapter2<GroupRelationInfo> adapter = getAdapter();
        adapter.setData(parents);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The header is added before super.onActivityCreated, which matters because ListView needs
        // header views in place before its adapter is attached.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.leave_word_person_header_item, listView, false);
        headerView.findViewById(R.id.item).setOnClickListener(this);
        UIAction.setBackgroundKeepPadding(headerView.findViewById(R.id.item), R.drawable.bg_pref_item_divider_none);
        TextView view = (TextView) headerView.findViewById(R.id.key);
        view.setText(StringUtils.nonNull(groupName));
        listView.addHeaderView(headerView);
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        // The cache key is built from the same user, group number and "student" type as the
        // network request below, so the cached reply matches what the request fetches.
        String key = GroupManager.buildGroupFileKey(userId, null, groupNumber, "student");
        GroupResp resp = Utility.readCacheFile(getActivity(), userId, key, GroupResp.class);
        if (resp != null && resp.getCode() == 1) {
            fillList(resp);
        }
        ensureHandler();
        GroupManager manager = new GroupManager(getActivity().getApplicationContext());
        manager.getGroupUserInfos(getCurrentUserId(), null, groupNumber, "student", true, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The header row stands for the whole class: the group number is sent as the user id,
            // with the group type from the arguments.
            case R.id.item:{
                GroupRelationInfo info = new GroupRelationInfo();
                info.setName(groupName);
                info.setUserId(groupNumber);//班号
                info.setType(groupType);
                Intent intent = new Intent();
                intent.putExtra("text", info.toJson());
                setResultAndFinish(intent);
                break;
            }
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments() is dereferenced without a check, so the fragment needs an arguments
        // bundle. The group_id value is read but not kept.
        bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupType = bundle.getString("group_type");
        groupName = bundle.getString("group_name");
    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
        // Positions are counted with header rows included, so a position below the header count is
        // the class header. Clicks on it reach onClick through the item view's listener instead.
        if (parentView instanceof ListView && position - ((ListView) parentView).getHeaderViewsCount() < 0) {
            return;
        }
        GroupRelationInfo info = (GroupRelationInfo) parentView.getItemAtPosition(position);
        if (info == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("text", info.toJson());
        setResultAndFinish(intent);
    }
}
