/*
 * Lets the user arrange approvers into numbered approval steps plus an executor group, and returns
 * the arrangement as JSON. Subclasses supply loadInitialData and bindAdapter, and ensureSections
 * and the section helpers build the flat items list: each step is a title row (itemType 1), its
 * members, and an add-or-remove footer (itemType 3) that carries the step's approveOrder. Tapping
 * a footer or a member row records that order in selectedOrder and opens the group member picker
 * with request code 1. onActivityResult then drops that step's current members and inserts the
 * picked ones just before its footer. The confirm button strips the title and footer rows and
 * finishes with the remaining rows serialized under "text".
 */
package cn.soldalix.architecture.approval;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.RVSectionAndContentAdapter;
import cn.soldalix.groups.ui.base.SectionAndContentFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GroupMembersIntents;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

@FragmentName("AbsSelectApprovalPerFragment")
public abstract class AbsSelectApprovalPerFragment extends SectionAndContentFragment<GroupRelationInfo> {

    /**
     * JSON text handed to loadInitialData when the activity is created.
     */
    @SimpleAutowire("text")
    String mText;

    /**
     * Supplies the group id, number and name used by the member picker and the subtitle.
     */
    @SimpleAutowire("group_name")
    ParameterEntity mParameter;
    /**
     * Step labels from the big_num_in_chinese array, indexed by approveOrder minus one; loaded in
     * onActivityCreated before any section row is bound.
     */
    private String[] bigNumbers;

    public static Intent newIntent(Context context, ParameterEntity parameter,String text,
            Class clazz) {
        Intent intent = TitleBarFragment.newNormalIntent(context, clazz);
        // Fills the fields marked @SimpleAutowire from parameter and text; clazz is the host class
        // for the title-bar intent.
        ArgumentInjector.injectIntent(intent, AbsSelectApprovalPerFragment.class, parameter,text);
        return intent;
    }

    /**
     * Step whose members the open picker is editing; set in onItemClick and read back in
     * onActivityResult, with -1 meaning the executor group.
     */
    protected Integer selectedOrder;
    /**
     * Reused buffer of user ids placed outside the edited step; it is cleared before each picker
     * launch.
     */
    private ArrayList<String> selectedIds;
    /**
     * Flat adapter data holding title rows, member rows and footer rows in display order.
     */
    protected List<GroupRelationInfo> items = CollectionFactory.newList();
    /**
     * Read from the "select_default" argument; ensureSections applies its own minimum of 3.
     */
    protected int defaultSelect = 3;

    @Override
    protected int getItemLayout() {
        return R.layout.group_member_list_item;
    }

    protected String getReserveTitle() {
        return getString(R.string.select_reserve_person);
    }

    /**
     * Moves every entry of type "to" from data into items, removing it from data, and returns the
     * highest approveOrder seen across all entries, with a floor of 1. Example: orders 2 and 5
     * return 5; an empty list returns 1.
     */
    protected int extractToItems(List<GroupRelationInfo> data, List<GroupRelationInfo> items) {
        Iterator<GroupRelationInfo> iterator = data.iterator();
        int select = 1;
        while (iterator.hasNext()) {
            GroupRelationInfo next = iterator.next();
            if (next.approveOrder > select) {
                select = next.approveOrder;
            }
            //已经选择好的
            if ("to".equals(next.getType())) {
                items.add(next);
                iterator.remove();
            }
        }
        return select;
    }
    /**
     * For order -1, returns the ids of executor rows that have a user id. Otherwise it returns the
     * ids of rows in that step that have a user id and appends the ids of all other rows to
     * selected, including the null ids of title and footer rows. Returns null when items is empty.
     */
    protected ArrayList<String> collectApproverIds(int order, ArrayList<String> selected , List<GroupRelationInfo> items) {
        if (Utility.isEmpty(items)) {
            return null;
        }
        ArrayList<String> approverIds = new ArrayList<>();
        for (GroupRelationInfo info : items) {
            if(order == -1) {
                if(!StringUtils.isEmpty(info.getUserId()) && "executor".equals(info.getType())) {
                    approverIds.add(info.getUserId());
                }
            } else if (isSameOrder(order, info)) {
                approverIds.add(info.getUserId());
            } else {
                selected.add(info.getUserId());
            }
        }
        return approverIds;
    }
    /**
     * Hook called for each picked row before it is inserted; it does nothing here.
     */
    protected void onSectionItemAdded(GroupRelationInfo item, Integer order) {

    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder,GroupRelationInfo item) {
        super.convertItem(holder,item);
        // View type 3 is the footer, which shows its name as a title with the add icon instead of
        // member details.
        if(holder.getItemViewType() != 3) {
            holder.setText(R.id.name, StringUtils.emptyIfNull(item.getName()));
            final ImageView iconView = (ImageView) holder.getView(R.id.icon);
            holder.setGone(R.id.checkbox, false);
            holder.setText(R.id.mobile_num, StringUtils.emptyIfNull(item.getMobile()));
            ImageLoader.loadAvatar(getActivity(),item.avatar, iconView);
        } else {
            final ImageView iconView = (ImageView) holder.getView(R.id.icon);
            holder.setText(R.id.title, StringUtils.emptyIfNull(item.getName()));
            ImageLoader.loadImage(getActivity(),R.drawable.ic_grid_add_normal, iconView);
        }
    }

    /**
     * Subclasses attach their layouts to the adapter; called from onViewCreated.
     */
    protected abstract void bindAdapter(RVSectionAndContentAdapter<GroupRelationInfo> adapter);
    /**
     * Removes a step's current members before the picker result is reinserted. Only rows with a
     * user id match, so title and footer rows stay, and order -1 matches executor rows. The
     * condition groups as A || (B && C).
     */
    protected void removeOrderItems(Integer order) {
        //检查是否已在items中
        Iterator<GroupRelationInfo> iterator = items.iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if(object instanceof GroupRelationInfo) {
                GroupRelationInfo info = (GroupRelationInfo)object;
                if((order == -1 && !StringUtils.isEmpty(info.getUserId()) &&
                        "executor".equals(info.getType())) || order.equals(info.approveOrder)
                        && !StringUtils.isEmpty(info.getUserId())) {
                    iterator.remove();
                }
            }
        }
    }
    protected void insertApprovers(Integer order, List<GroupRelationInfo> infos) {

        //重新插入一次
        int pos = 0;
        for(int i = 0;i<items.size();i++) {
            GroupRelationInfo info = items.get(i);
            if(order.equals(info.approveOrder)) {
                if(info.itemType != null && info.itemType.equals(3)) {
                    pos = i;
                    break;
                }
            }
        }
        for(GroupRelationInfo info:infos) {
            //修复approveOrder
            info.approveOrder = order == -1?1:order;
            onSectionItemAdded(info,order);
        }
        // Inserting at the footer's index places the new rows at the end of the step, just above
        // its footer.
        items.addAll(pos,infos);
    }
    protected void buildSections(List<GroupRelationInfo> data, int select) {
        // i is incremented when the title is made, so steps run from 1 to select. Example: select
        // 3 adds title, members and footer for orders 1, 2 and 3 in turn.
        for (int i = 0; i < select;) {
            GroupRelationInfo title = new GroupRelationInfo();
            title.itemType = 1;
            title.approveOrder = ++i;
            items.add(title);
            for (GroupRelationInfo info : data) {
                if (i == info.approveOrder) {
                    items.add(info);
                }
            }
            // The footer must carry the step's order, because insertApprovers locates it by order
            // and itemType 3, and tapping it sets selectedOrder.
            GroupRelationInfo footer = new GroupRelationInfo();
            footer.name = getString(R.string.approval_item_add_or_del);
            footer.itemType = 3;
            //!!! 重要
            footer.approveOrder = i;
            items.add(footer);
        }
    }
    /**
     * A row counts as part of a step only if its order matches and it has a user id, which
     * excludes that step's title and footer.
     */
    protected boolean isSameOrder(int order, GroupRelationInfo info) {
        return (order == info.approveOrder && !StringUtils.isEmpty(info.getUserId()));
    }

    @Override
    public void convertSection(BaseRVHolderWrapper holder, GroupRelationInfo item) {
        int order = item.approveOrder;
        // Order 1 maps to bigNumbers[0], and order 2 maps to bigNumbers[1]; order 0 also uses
        // index 0.
        holder.setText(R.id.section_title, getString(R.string.document_section_hint,
                bigNumbers[(order == 0 ? 0 : order - 1)]));
    }

    /**
     * With no data, three empty steps are added. Otherwise the "to" rows are pulled out and
     * grouped into max(3, highest order) steps, so a highest order of 5 gives 5 steps and a
     * highest order of 2 gives 3. Whatever is left in data then fills the executor group.
     */
    protected void ensureSections(List<GroupRelationInfo> data) {
        int select = 3;
        if(Utility.isEmpty(data)) {
            addDefaultSections(data);
        } else {
            List<GroupRelationInfo> infos = CollectionFactory.newList();
            int maxUser = extractToItems(data,infos);
            select = maxUser < select?select:maxUser;
            buildSections(infos,select);
        }
        //添加执行人
        addExecutorSection(items,data);

    }
    /**
     * Appends the executor group with order -1 on both its title and footer, adding data's rows
     * unchanged between them.
     */
    protected void addExecutorSection(List<GroupRelationInfo> items,List<GroupRelationInfo> data) {
        GroupRelationInfo title = new GroupRelationInfo();
        title.itemType = 1;
        title.name = getString(R.string.approval_executor_title);
        title.approveOrder = -1;
        items.add(title);
        if(Utility.isNotEmpty(data)) {
            items.addAll(data);
        }
        GroupRelationInfo footer = new GroupRelationInfo();
        footer.name = getString(R.string.approval_item_add_or_del);
        footer.itemType = 3;
        //!!! 重要
        footer.approveOrder = title.approveOrder;
        items.add(footer);
    }
    /**
     * Adds steps 1 to 3 with no members, but only when data is empty.
     */
    protected void addDefaultSections(List<GroupRelationInfo> data) {
        if (Utility.isEmpty(data)) {
            addSection(items, null, 1);
            addSection(items, null, 2);
            addSection(items, null, 3);
        }
    }
    /**
     * Strips title (1) and footer (3) rows in place and leaves member rows; rows with a null
     * itemType are kept.
     */
    protected void removeSectionItems(List<GroupRelationInfo> items) {
        ListIterator<GroupRelationInfo> iterator = items.listIterator();
        while (iterator.hasNext()) {
            GroupRelationInfo info = iterator.next();
            if (info.itemType != null && (3 == info.itemType
                    || 1 == info.itemType)) {
                iterator.remove();
            }
        }
    }
    /**
     * Adds one step: a title, then itemsAll unchanged, then a footer, all carrying the given
     * order.
     */
    protected void addSection(List<GroupRelationInfo> items,
                                 List<GroupRelationInfo> itemsAll, int order) {
        GroupRelationInfo topTitle = new GroupRelationInfo();
        topTitle.itemType = 1;
        topTitle.approveOrder = order;
        items.add(topTitle);
        if (Utility.isNotEmpty(itemsAll)) {
            items.addAll(itemsAll);
        }
        GroupRelationInfo footer = new GroupRelationInfo();
        footer.name = getString(R.string.approval_item_add_or_del);
        footer.itemType = 3;
        footer.approveOrder = order;
        items.add(footer);
    }
    @Override
    protected void onRightImageClicked(View v, int resId) {
        super.onRightImageClicked(v,resId);
        // Nothing is returned when items is empty. removeSectionItems changes items itself, so the
        // section rows also disappear from the list on screen.
        if (Utility.isNotEmpty(items)) {
            removeSectionItems(items);
            setResultAndFinish(createResultIntent().putExtra("text", GsonUtil.getGson().toJson(items)));
        }
    }
    /**
     * Empty text or an empty parsed list leaves the step as removeOrderItems left it.
     */
    protected void parseSelectedResult(String returnData) {
        if (StringUtils.isEmpty(returnData)) {
            return;
        }
        List<GroupRelationInfo> selectedItems = Utility.parseArrayList(returnData, GroupRelationInfo.class);
        if (Utility.isEmpty(selectedItems)) {
            return;
        }
        insertApprovers(selectedOrder,selectedItems);
    }
    protected abstract List<GroupRelationInfo> loadInitialData(String jsonText);
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Labels must be loaded before setNewData binds any section row.
        bigNumbers = getResources().getStringArray(R.array.big_num_in_chinese);
        List<GroupRelationInfo> loadItems = loadInitialData(mText);
        // A non-empty result replaces items; otherwise the existing items list, which the section
        // helpers append to, is shown.
        if (Utility.isNotEmpty(loadItems)) {
            items = loadItems;
        }
        adapter.setNewData(items);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && resultCode == FragmentActivity.RESULT_OK) {
            if (requestCode == 1) {
                String returnData = data.getStringExtra("text");
                // Old members are removed before parsing, so an empty picker result (allowed
                // through "allowEmpty") empties the step.
                removeOrderItems(selectedOrder);
                parseSelectedResult(returnData);
            }
            // Refresh runs for any OK result that carries data, whatever the request code.
            adapter.notifyDataSetChanged();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments() must be non-null at this point.
        defaultSelect = bundle.getInt("select_default", 3);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        GroupRelationInfo info  = (GroupRelationInfo)adapter.getItem(position);
        // Section titles and rows with an avatar are ignored; footers and member rows without an
        // avatar open the picker.
        if(info == null || info.avatar != null || (info.itemType != null && info.itemType.intValue() == 1)) {
            return;
        }
        ArrayList<String> approverIds = null;
        selectedOrder = info.approveOrder;
        if(selectedIds == null) {
            selectedIds = new ArrayList<>();
        }
        selectedIds.clear();
        // approverIds are the ids already in this step; selectedIds receives the ids of every
        // other row.
        approverIds = collectApproverIds(info.approveOrder,selectedIds,items);
        Intent intent = GroupMembersIntents.newGroupMembersIntent(getActivity(), mParameter.
                        groupId, mParameter.groupNumber,
                mParameter.groupName,true,
                false, 0, approverIds, selectedIds);
        intent.putExtra("allowEmpty",true);
        // Request code 1 is the one onActivityResult handles.
        startActivityForResult(intent,1);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(getView(), R.drawable.ic_ok, this);
        UIAction.setTitleText(this,getReserveTitle());
        UIAction.setSubTitleText(this, StringUtils.emptyIfNull(mParameter.groupName));
        bindAdapter(adapter);
    }
}
