/*
 * Shows a vertical list of manager groups, and each row is drawn by a SelectManagerView. The
 * adapter hands every row the same event listener and the edit flag kept here, and tags each row
 * with its index in the data. setData replaces the whole list, while setCanEdit and refreshAdapter
 * redraw the existing rows.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectManagerGroup extends RecyclerView {

    private GroupAdapter adapter;
    private SelectManagerView.ManagerEventListener eventListener;
    private boolean canEdit = true;
    /**
     * The data last given to setData. After setData it is never null, because a null or empty
     * input is swapped for a new empty list.
     */
    List<GroupData> groupData;

    public SelectManagerGroup(@NonNull Context context) {
        super(context);
        initView();
    }

    public SelectManagerGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SelectManagerGroup(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new GroupAdapter();
        setAdapter(adapter);
    }

    public List<GroupData> getGroupData() {
        return groupData;
    }

    /**
     * Inflates without attaching, using this view only for layout parameters. The adapter then
     * adds the footer below the groups.
     */
    public View addFooter(@LayoutRes int id) {
        View footerView = LayoutInflater.from(getContext()).inflate(id, this, false);
        adapter.addFooterView(footerView);
        return footerView;
    }

    /**
     * Adds a header above the groups. Each header shifts adapter positions, and convert subtracts
     * this count again.
     */
    public View addHeader(@LayoutRes int id) {
        View footerView = LayoutInflater.from(getContext()).inflate(id, this, false);
        adapter.addHeaderView(footerView);
        return footerView;
    }

    /**
     * Rows read canEdit when they are bound, so every row is redrawn to apply the new value.
     */
    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
        adapter.notifyDataSetChanged();
    }

    public class GroupAdapter extends BaseQuickAdapter<GroupData, BaseRVHolderWrapper> {
        public GroupAdapter() {
            super(R.layout.item_select_manager);
        }

        @Override
        protected void convert(BaseRVHolderWrapper helper, GroupData item) {
            SelectManagerView managerView = (SelectManagerView) helper.getView(R.id.select_manager_view);
            managerView.setEventListener(eventListener);
            // The tag is the index into the data list, with headers left out. For example, with
            // one header, adapter position 3 is tagged 2.
            managerView.setTag(helper.getAdapterPosition() - adapter.getHeaderLayoutCount());
            managerView.setMaxSelectCount(item.maxSelectCount);
            // The group id is passed as the row's level, and SelectManagerView reports this value
            // back in onAddClick.
            managerView.setGroupData(item.groupId, item.groupName, item.members);
            managerView.setCanEdit(canEdit);
        }
    }

    /**
     * A null or empty list is replaced with a new empty list, so getGroupData never returns null
     * after this call.
     */
    public void setData(List<GroupData> groupData) {
        this.groupData = groupData;
        if (Utility.isEmpty((Collection) groupData)) {
            this.groupData = new ArrayList<>();
        }
        adapter.setNewData(this.groupData);
    }

    /**
     * Rows pick up the listener only when they are bound. Set it before setData, or call
     * refreshAdapter afterwards.
     */
    public void setEventListener(SelectManagerView.ManagerEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    public static class GroupData {

        public int groupId;
        public String groupName;
        public List<SelectManagerView.ManagerMember> members;
        /**
         * Defaults to no practical limit on how many members can be added.
         */
        public int maxSelectCount = Integer.MAX_VALUE;

        public GroupData(int groupId, String groupName) {
            this.groupId = groupId;
            this.groupName = groupName;
            members = new ArrayList<>();
        }

        public void setMaxSelectCount(int maxSelectCount) {
            this.maxSelectCount = maxSelectCount;
        }

        public void addMember(SelectManagerView.ManagerMember member) {
            members.add(member);
        }

    }


}
