/*
 * Shows a school's groups as a two-level tree the user can expand and pick from. onActivityCreated
 * asks GroupManager for the tree groups of the school id. onResponse turns the flat reply into a
 * list where some nodes become expandable parents and the nodes after them become their children,
 * then hands that list to the shared adapter. Tapping a group row opens the apply-to-join screen,
 * and tapping a parent row expands or collapses it. The back button opens a cancel dialog, and
 * confirming it closes the screen.
 */
package cn.soldalix.oem;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupTreeItem;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.BaseAlertDialog;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

@FragmentName("SelectTreeGroupSchoolIdFragment")
public class SelectTreeGroupSchoolIdFragment extends TitleBarFragment implements BaseQuickAdapter.OnItemClickListener,
        DialogInterface.OnClickListener {
    private RecyclerView recyclerView;

    private GroupInfoAdpater adapter;

    @SimpleAutowire(value = "school_id")
    protected String schoolId;

    @SimpleAutowire("group_name")
    protected String groupName;

    @SimpleAutowire("openType")
    String mOpenType;

    @SimpleAutowire(value = "from_create")
    boolean mIsFromCreate;

    /**
     * Kept so onClick can tell presses on this cancel dialog from those of any other dialog
     * reporting to this fragment.
     */
    private BaseAlertDialog dialog;

    /**
     * 创建意图
     *
     * @param context Android上下文
     * @return 意图
     */
    public static Intent createIntent(Context context, String name, String schoolId, String openType, boolean fromCreate) {
        Intent intent = NormalActivityIntents.createIntent(context, SelectTreeGroupSchoolIdFragment.class);
        ArgumentInjector.injectIntent(intent, SelectTreeGroupSchoolIdFragment.class, name, schoolId, openType, fromCreate);
        return intent;
    }

    @Override
    protected void onLeftButtonClicked(View v, int backMode) {
        dialog = UIAction.createCancelEditDialog(getActivity(), this);
        dialog.show();
    }

    /**
     * Built lazily so onViewCreated and onResponse get the same instance, whichever of them runs
     * first.
     */
    private GroupInfoAdpater getAdapter() {
        if (adapter == null) {
            // Starts with no data; rows arrive only through setNewData in onResponse.
            adapter = new GroupInfoAdpater(null);
            adapter.setOnItemClickListener(this);
        }
        return adapter;
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Only the tree-group request is handled here; every other response goes to the
        // superclass.
        if (requestId == 374) {
            // Progress is dismissed before any checks, so it closes even when the reply holds no
            // groups.
            dismissProgress();
            GroupResp resp = (GroupResp) response.getData();
            List<GroupInfo> list = resp.getTreeGroups();
            // An empty or missing list returns without touching the adapter, so any rows already
            // shown stay.
            if (Utility.isEmpty(list)) {
                return;
            }

            // Raw list because it mixes standalone rows and expandable parents; children are not
            // added here but held inside their parent.
            List data = new ArrayList<>();
            // The most recent parent; following nodes attach to it, and nodes that come before the
            // first parent are dropped.
            AbstractExpandableItem<GroupTreeItem> parent = null;
            for (GroupInfo g : list) {
                String type = g.getType();
                // Type "4" nodes become standalone rows without resetting parent, so for the
                // sequence 3 A, 4 B, 1 C, node C still ends up under A.
                if ("4".equals(type)) {
                    data.add(new GroupTreeItem(g));
                    continue;
                }

                // Type "3" or a top-level node starts a new expandable parent
                if ("3".equals(type) || (String.valueOf(g.getGradeType()).equals(g.getGradeType()) && (g.getPid() == null || g.getPid() == 0))) {
                    parent = new GroupTreeItem(g);
                    // Marking the promoted node as type "3" makes onItemClick treat it as a
                    // category and never open the join screen for it.
                    g.setType("3");
                    data.add(parent);
                    continue;
                }

                if (parent != null) {
                    parent.addSubItem(new GroupTreeItem(g));
                }
            }
            // Replaces the adapter's previous rows as a whole.
            getAdapter().setNewData(data);
            return;
        }
        super.onResponse(response);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requestGroupInfo();
        showShortToast2(R.string.select_class_title);
        showLongToast(groupName);
    }

    @Override
    protected int popFragment() {
        return R.layout.recycler_view_with_sub_title;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog == this.dialog) {
            finishCurrent();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The view type picks the action: type 0 may open a group, and type 1 toggles its
        // sub-items.
        int itemViewType = adapter.getItemViewType(position);
        GroupTreeItem groupTreeItem = (GroupTreeItem) adapter.getItem(position);
        switch (itemViewType) {
            case 0:
                GroupInfo groupInfo = groupTreeItem.mGroupInfo;
                if (groupInfo == null) {
                    return;
                }
                String groupType = groupInfo.getType();
                // Types "3" and "4" are not joined from here; any other type opens the
                // apply-to-join screen with the open type and from-create flag this fragment
                // received.
                if (!"4".equals(groupType) && !"3".equals(groupType)) {
                    Intent intent = TreeGroupApplyJoinClassFragment.createIntent(getAppContext(), groupInfo.getGroupId(), groupInfo.getName(),
                            groupInfo.getType(), mOpenType, groupInfo.toJson(), mIsFromCreate);
                    startActivity(intent);
                }
                break;
            case 1:
                List<GroupTreeItem> subItems = groupTreeItem.getSubItems();
                // An expanded row always collapses, but a collapsed one expands only when it has
                // children, so empty parents do nothing.
                if (groupTreeItem.isExpanded()) {
                    adapter.collapse(position, true);
                } else if (Utility.isNotEmpty(subItems)) {
                    adapter.expand(position, true);
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycle_view);
        showShortToast2(R.string.praxis_mistake_answer_rang);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(getAdapter());
    }

    /**
     * Called from onActivityCreated; the reply returns through onResponse via getWeakListener().
     */
    protected void requestGroupInfo() {
        GroupManager msgManager = new GroupManager(getAppContext());
        msgManager.getTreeGroups(schoolId, getWeakListener());
    }

    /**
     * Types 0 and 1 share one row layout and differ only in how convert treats the arrow; type 2
     * is a section header.
     */
    public class GroupInfoAdpater<T extends MultiItemEntity> extends BaseMultiItemQuickAdapter<T, BaseViewHolder> {
        public GroupInfoAdpater(List<T> data) {
            super(data);
            addItemType(0, R.layout.pref_item_a);
            addItemType(1, R.layout.pref_item_a);
            addItemType(2, R.layout.list_section_item);
        }

        @Override
        protected void convert(BaseViewHolder helper, T item) {
            int type = item.getItemType();
            GroupTreeItem treeItem = (GroupTreeItem) item;
            switch (type) {
                case 0:
                    helper.setText(R.id.key, StringUtil.nullToEmpty(treeItem.mGroupInfo.getName()));
                    TextView textView = helper.getView(R.id.value);
                    textView.setGravity(Gravity.RIGHT);
                    // INVISIBLE rather than GONE keeps the arrow's space, so the text lines up
                    // with rows that show an arrow.
                    helper.getView(R.id.arrow).setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    helper.setText(R.id.key, StringUtil.nullToEmpty(treeItem.mGroupInfo.getName()));
                    String subGroupType = treeItem.mGroupInfo.getType();

                    ImageView imageView = helper.getView(R.id.arrow);
                    // Type "4" nodes never hold children, so their arrow is hidden; other rows
                    // show an arrow that reflects whether they are expanded.
                    if ("4".equals(subGroupType)) {
                        imageView.setVisibility(View.INVISIBLE);
                    } else {
                        helper.setImageResource(R.id.arrow, treeItem.isExpanded() ? R.drawable.ic_bottom_arrow : R.drawable.ic_up_arrow);
                    }
                    break;
                case 2:
                    helper.setText(R.id.section_title, StringUtil.nullToEmpty(treeItem.mGroupInfo.getName()));
                    break;
            }
        }
    }
}
