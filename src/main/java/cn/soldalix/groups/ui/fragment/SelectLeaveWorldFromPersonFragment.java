/*
 * Lists the group relations a user can pick from when publishing a leave-word message, and returns
 * the picked relation to the caller. onCreate reads the group number from the arguments.
 * onActivityCreated first shows any cached relation response for that group and then requests a
 * fresh one. Both paths go through showRelations, which puts the current user's own member entry
 * first before handing the list to the adapter. Tapping a row finishes the screen with an Intent
 * whose "text" extra holds that relation as JSON.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布留言板，从人员中选择人员
 */
@FragmentName("SelectLeaveWorldFromPersonFragment")
public class SelectLeaveWorldFromPersonFragment extends BaseListFragment2<GroupRelationInfo> {

    /**
     * Group whose relations are listed, read from the "group_number" argument; it is used both in
     * the cache key and in the network request.
     */
    private String groupNumber;

    @Override
    protected int getTitleResId() {
        return R.string.publish_leave_word_from_person_title;
    }

    @Override
    protected String getItemTitle(GroupRelationInfo object) {
        return StringUtils.orEmpty(object.getName());
    }

    @Override
    protected String getItemValue(GroupRelationInfo object) {
        // No row gets a value text; only the name from getItemTitle is supplied.
        return null;
    }

    public void showRelations(GroupResp response) {
        List<GroupRelationInfo> relations = response.getRelations();

        //增加自己
        ContentQueries.GroupMember groupMember  = ContentQueries.GroupMember.findLatestMember(getActivity(),groupNumber,getCurrentUserId(),getCurrentUserId());
        // If the user's own latest member record in this group is found locally, it becomes the
        // first row so the user can pick themself; for example, relations [B, C] become [self, B,
        // C].
        if(groupMember != null){
            GroupRelationInfo groupRelationInfo = new GroupRelationInfo();
            groupRelationInfo.setUserId(groupMember.getPersonId());
            groupRelationInfo.setName(groupMember.getName());
            groupRelationInfo.setAvatar(groupMember.getAvatar());

            // A null relation list is replaced only when there is an entry to add; with no member
            // record and no relations, null reaches the adapter.
            if (relations == null){
                relations = new ArrayList<GroupRelationInfo>();
            }

            relations.add(0,groupRelationInfo);
        }

        PrefItemAdapter2<GroupRelationInfo> adapter = getAdapter();
        adapter.setData(relations);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(Response response) {
        // A response can arrive after the fragment is detached, when getActivity would return
        // null, so it is dropped.
        if (!isAdded()) {
            return;
        }
        int id = response.getRequestInfo().getRequestId();
        // Only request id 283 is handled here; any other id goes to the base list handling.
        if (id != 283) {
            super.onResponse(response);
            return;
        }

        GroupResp resp = (GroupResp) response.getData();
        // Code 1 marks success; a missing body or any other code shows the response message
        // instead of changing the list.
        if (resp != null && resp.getCode() == 1) {
            showRelations(resp);
        } else {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // show cached relations first
        String currentUserId = getCurrentUserId();
        // The cache key uses the same user, "group_child" kind and group number as the request
        // below, so the cached copy is shown before the network reply arrives.
        String fileKey = GroupManager.buildGroupFileKey(currentUserId, "group_child", groupNumber, (String) null);
        GroupResp response = Utility.readCacheFile(getActivity(), currentUserId, fileKey, GroupResp.class);
        if (response != null && response.getCode() == 1) {
            showRelations(response);
        }

        ensureHandler();
        GroupManager manager = new GroupManager(getActivity().getApplicationContext());
        manager.getChildGroups(getCurrentUserId(),
                groupNumber, "group_child", true, 0L, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        bundle.getString("group_type");
        groupNumber = bundle.getString("group_number");
        bundle.getString("group_id");
        bundle.getString("group_name");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions include header rows, so a negative offset means a header was tapped, and it is
        // ignored.
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }

        GroupRelationInfo relation = (GroupRelationInfo) parent.getItemAtPosition(position);
        if (relation == null) {
            return;
        }

        Intent intent = new Intent();
        // The caller reads the picked relation back from the "text" extra as JSON.
        intent.putExtra("text", relation.toJson());
        setResultAndFinish(intent);
    }
}
