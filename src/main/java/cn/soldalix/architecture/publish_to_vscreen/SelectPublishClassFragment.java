/*
 * Lets the user pick from a three-level tree of groups shown as a flat checkable list: type 4
 * roots, type 3 middle nodes and type 2 leaves. The choice is kept as Long ids in selectedIds. A
 * cached response read in onPostActivityCreated and the reply to request 349 from initContent both
 * go through handleGroupResponse, which drops type 1 entries and rebuilds treeRoots with
 * buildTree. onItemClick uses treeRoots to toggle a node, push the change down to its descendants
 * and up to its ancestors, and then sync the select-all box by count. buildSubmitResult filters
 * groupList by selectedIds, and onRightImageClicked sends the result out as JSON.
 */
package cn.soldalix.architecture.publish_to_vscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSelection2;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckableLinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@FragmentName("SelectPublishClassFragment")
public class SelectPublishClassFragment extends BaseSelectFragment<GroupInfo> implements SearchBar.OnSearchListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Incoming ids as strings. onActivityCreated parses them into selectedIds once.
     */
    @SimpleAutowire("selected_ids_in")
    ArrayList<String> mSelectIds;
    /**
     * The working selection. It can hold root, middle and leaf ids, and it drives convertItem,
     * buildSubmitResult and the select-all count.
     */
    ArrayList<Long> selectedIds;
    @SimpleAutowire("group_number")
    String mGroupNumber;
    @SimpleAutowire("select_all")
    boolean selectAllResult;
    @SimpleAutowire("title")
    boolean needTitle;
    /**
     * Assigned only in onPostActivityCreated. initContent passes it to queryPublishGroups.
     */
    private String cacheKey;
    /**
     * The response list with type 1 entries removed. buildTree reads it, and onItemClick compares
     * its size with the selection size.
     */
    private List<GroupInfo> filteredGroups;
    private List<GroupInfo> groupList;
    /**
     * Root nodes keyed by id, in arrival order. It is null until a non-empty response arrives, and
     * onItemClick looks nodes up in it.
     */
    private LinkedHashMap<Long, GroupTreeNode> treeRoots;
    private CheckBox selectAllBox;
    private ViewGroup searchPanel;
    /**
     * Written by selectAll, by onItemClick and by the select_all argument. It is submitted as the
     * second value of GroupSelection2.
     */
    private boolean allSelected;

    public static Intent createIntent(Context context, ArrayList<String> selectIds, String type, String gid, boolean isSelectAll, boolean needTitle) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SelectPublishClassFragment.class);
        ArgumentInjector.injectIntent(intent, SelectPublishClassFragment.class, type, gid, isSelectAll, needTitle, selectIds);
        return intent;
    }

    /**
     * selected_ids_in is written only for a non-empty list, so mSelectIds can be null.
     */
    public static SelectPublishClassFragment newInstance(ArrayList<String> selectIds, String type, String gid, boolean isSelectAll, boolean needTitle) {
        final Bundle args = new Bundle();
        args.putString("message_type", type);
        args.putString("group_number", gid);
        args.putBoolean("select_all", isSelectAll);
        args.putBoolean("title", needTitle);
        if (Utility.isNotEmpty((Collection<?>) selectIds)) {
            args.putSerializable("selected_ids_in", selectIds);
        }
        final SelectPublishClassFragment fragment = new SelectPublishClassFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Selects parentParentId when all of its children are selected, otherwise deselects it
    private void updateBranchSelection(GroupTreeNode parentNode, Long parentParentId, Map<Long, List<GroupTreeNode>> groupTreeNodes) {
        // buildTree keys each middle node's leaves by the middle node's own id. So the leaves are
        // found by scanning the root's middle nodes for the one whose map has parentParentId.
        // Example: leaves 30 and 31 under node 20, both selected, add 20. If no node matches,
        // checked stays false and 20 is removed.
        List<GroupTreeNode> gradeNodes = groupTreeNodes.get(parentNode.info.getId());
        List<Boolean> booleans = new ArrayList<>();
        boolean checked = false;
        for (GroupTreeNode node : gradeNodes) {
            List<GroupTreeNode> groups = node.children.get(parentParentId);
            if (Utility.isNotEmpty((Collection<?>) groups)) {
                for (GroupTreeNode group : groups) {
                    Long level4Id = group.info.getId();
                    booleans.add(selectedIds.contains(level4Id));
                }
                checked = !booleans.contains(false);
                break;
            }
        }
        if (checked) {
            selectedIds.add(parentParentId);
        } else {
            selectedIds.remove(parentParentId);
        }
    }

    private void handleGroupResponse(GroupResp resp) {
        if (resp != null && resp.getCode() == 1) {
            groupList = resp.getGroups();
            filteredGroups = resp.getGroups();
            // A null response, or one whose code isn't 1, is ignored. An empty list returns before
            // treeRoots or the adapter change.
            if (Utility.isEmpty((Collection<?>) filteredGroups)) {
                return;
            }
            // treeRoots is rebuilt from scratch. The three buildTree calls below must run for
            // roots, then middle nodes, then leaves, because each level looks up nodes created by
            // the level before.
            treeRoots = new LinkedHashMap<>();
            Iterator<GroupInfo> it = filteredGroups.iterator();
            while (it.hasNext()) {
                GroupInfo groupInfo = it.next();
                if ("1".equals(groupInfo.getType())) {
                    it.remove();
                }
            }
            //生成一级标题
            buildTree("4");
            //生成二级标题
            buildTree("3");
            //生成三级标题
            buildTree("2");
            adapter.setNewData(filteredGroups);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * id is a Long, so remove matches by value and not by index. Without duplicates, a second call
     * undoes the first.
     */
    private void toggleId(List<Long> selectedIds, Long id) {
        if (selectedIds.contains(id)) {
            selectedIds.remove(id);
        } else {
            selectedIds.add(id);
        }
    }

    /**
     * Adds or removes the root's own id depending on whether every middle node in the map is
     * selected; leaves are not read here. The root id comes from the middle nodes' rootId.
     * Example: middle ids 20 and 21 both selected add root 10, and either one missing removes it.
     */
    private void updateParentSelection(Map<Long, List<GroupTreeNode>> groupTreeNodes) {
        Long id = null;
        boolean allChildrenSelected = false;
        List<Boolean> states = new ArrayList<>();
        for (Map.Entry<Long, List<GroupTreeNode>> entry : groupTreeNodes.entrySet()) {
            for (GroupTreeNode groupTreeNode : entry.getValue()) {
                GroupInfo info = groupTreeNode.info;
                id = info.getRootId();
                states.add(selectedIds.contains(info.getId()));
            }
        }
        if (!states.isEmpty() && !states.contains(false)) {
            allChildrenSelected = true;
        }
        if (allChildrenSelected) {
            selectedIds.add(id);
        } else {
            selectedIds.remove(id);
        }
    }

    /**
     * Called in two ways. With a root's middle-node map and a middle id, the first branch flips
     * that node's leaves. From syncSelection with one middle node's leaf map, the second branch
     * flips leaves whose gId is that middle id.
     */
    private void toggleBranch(Map<Long, List<GroupTreeNode>> children, Long nodeId, Long parentId) {
        if (children == null || children.isEmpty()) {
            return;
        }
        for (List<GroupTreeNode> gradeNodes : children.values()) {
            for (GroupTreeNode node : gradeNodes) {
                if (nodeId.equals(node.info.getId())) {
                    // If the middle node is unselected, deselectChildren clears its leaves and the
                    // toggles then add them all. If it is selected, deselectChildren stops at once
                    // and each leaf flips. Example: node 20 unselected, with leaf 30 selected and
                    // leaf 31 not, ends with both selected before the caller toggles 20.
                    List<GroupTreeNode> leafNodes = node.children.get(nodeId);
                    //传递过来的children   k  V 中的k，肯定是当前点击的id
                    deselectChildren(leafNodes);
                    if (leafNodes != null) {
                        for (GroupTreeNode leafNode : leafNodes) {
                            toggleId(selectedIds, leafNode.info.getId());
                        }
                    }
                }
                if (nodeId.equals(node.info.getGId())) {
                    // A leaf flips when it is unselected or the root is selected. So selecting a
                    // root adds missing leaves and keeps the chosen ones, while deselecting a root
                    // flips every leaf.
                    if (!selectedIds.contains(node.info.getId()) || selectedIds.contains(parentId)) {
                        toggleId(selectedIds, node.info.getId());
                    }
                }
            }
        }
    }

    /**
     * Returns at the first middle node whose root is selected, so it only acts while the root is
     * unselected. In that case each selected middle id is removed. deselectChildren leaves that
     * node's leaves alone because the middle id is still selected when it checks.
     */
    private void unselectBranches(Map<Long, List<GroupTreeNode>> groupTreeNodes, ArrayList<Long> selectedIds) {
        if (groupTreeNodes == null || groupTreeNodes.isEmpty()) {
            return;
        }
        for (List<GroupTreeNode> groups : groupTreeNodes.values()) {
            for (GroupTreeNode group : groups) {
                GroupInfo info = group.info;
                Long nodeId = info.getId();
                Long parentId = info.getRootId();
                if (selectedIds.contains(parentId)) {
                    return;
                }
                if (selectedIds.contains(nodeId)) {
                    int index = selectedIds.indexOf(nodeId);
                    Long id = selectedIds.get(index);
                    Map<Long, List<GroupTreeNode>> children = group.children;
                    List<GroupTreeNode> leaveNodes = children.get(id);
                    deselectChildren(leaveNodes);
                    selectedIds.remove(id);
                }
            }
        }
    }

    private void syncSelection(Map<Long, List<GroupTreeNode>> groupTreeNodes, ArrayList<Long> selectedIds) {
        //           这里取消所有选中的子树树。重新初始化
        Iterator<Map.Entry<Long, List<GroupTreeNode>>> it1 = groupTreeNodes.entrySet().iterator();
        // Runs before the loop so that, when the root is off, every middle id is unselected and
        // the toggle below adds it back. Example with root 10 off and middle 20 selected: 20 is
        // removed, missing leaves are added, 20 is toggled on, and onItemClick then adds 10. With
        // 10 on, every leaf and middle id flips, which clears a fully selected branch.
        unselectBranches(groupTreeNodes, selectedIds);
        while (it1.hasNext()) {
            Map.Entry<Long, List<GroupTreeNode>> next = it1.next();
            List<GroupTreeNode> grades = next.getValue();
            for (GroupTreeNode grade : grades) {
                //                    起始id
                GroupInfo info = grade.info;
                Long nodeId = info.getId();
                Long parentId = info.getRootId();
                Map<Long, List<GroupTreeNode>> children = grade.children;
                toggleBranch(children, nodeId, parentId);
                toggleId(selectedIds, nodeId);
            }
        }
    }

    /**
     * Removes each leaf id, but returns at the first leaf whose gId is selected. For leaves under
     * one middle node, that means nothing is removed while that node is selected.
     */
    private void deselectChildren(List<GroupTreeNode> leaves) {
        if (Utility.isEmpty((Collection<?>) leaves)) {
            return;
        }
        for (GroupTreeNode leaf : leaves) {
            GroupInfo groupInfo = leaf.info;
            if (selectedIds.contains(groupInfo.getGId())) {
                return;
            }
            Long id = groupInfo.getId();
            selectedIds.remove(id);
        }
    }

    /**
     * Checking clears selectedIds and refills it with every id in groupList, in list order; a null
     * or empty groupList leaves the selection as it was. Unchecking clears everything, including
     * ids not in groupList.
     */
    private void selectAll(boolean whetherChecked) {
        this.allSelected = whetherChecked;
        if (whetherChecked) {
            //全选
            if (Utility.isNotEmpty((Collection<?>) groupList)) {
                selectedIds.clear();
                for (GroupBaseInfo info : groupList) {
                    selectedIds.add(info.getId());
                }
            }
            setSelectAllText(R.string.un_select_all);
        } else {//全不选
            setSelectAllText(R.string.select_all);
            selectedIds.clear();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Each call handles one type. Example: root 10, middle 20 (rootId 10) and leaf 30 (rootId 10,
     * gId 20) give treeRoots {10}, children of 10 as {10: [20]}, and children of 20 as {20: [30]}.
     * A middle node's root, and a leaf's root with its middle list, must already exist.
     */
    private void buildTree(String key) {
        for (GroupInfo groupInfo : filteredGroups) {
            if (!key.equals(groupInfo.getType())) {
                continue;
            }
            final Long gradeId = groupInfo.getRootId();
            final Long currentId = groupInfo.getId();
            if ("4".equals(key)) {
                final GroupTreeNode rootNode = new GroupTreeNode();
                rootNode.info = groupInfo;
                Map<Long, List<GroupTreeNode>> secondNodes = new LinkedHashMap<>();
                rootNode.children = secondNodes;
                treeRoots.put(currentId, rootNode);
            } else if ("3".equals(key)) {
                //在next中查找id与parent_id
                final GroupTreeNode gradeNode = treeRoots.get(gradeId);
                final GroupTreeNode secondNode = new GroupTreeNode();
                secondNode.info = groupInfo;

                // A new node has no map yet, so one is created here for leaves to be added under.
                if (secondNode.children == null) {
                    secondNode.children = new LinkedHashMap<>();
                }
                //进行子节点的查找，同级节点选查找,同级节点
                List<GroupTreeNode> sameNode = gradeNode.children.get(gradeId);
                if (sameNode == null) {
                    sameNode = new ArrayList<GroupTreeNode>();
                }
                sameNode.add(secondNode);
                gradeNode.children.put(gradeId, sameNode);
            } else if ("2".equals(key)) {
                //在children中查找id与parent_id
                final GroupTreeNode rootNode = treeRoots.get(gradeId);
                final GroupTreeNode maxRoot = rootNode;
                final List<GroupTreeNode> secondNodes = maxRoot.children.get(maxRoot.info.getId());
                final Long secondId = groupInfo.getGId();
                for (GroupTreeNode secondNode : secondNodes) {
                    if (secondNode.info.getId().equals(groupInfo.getGId())) {
                        Map<Long, List<GroupTreeNode>> thirdNodes = secondNode.children;
                        List<GroupTreeNode> leaves = thirdNodes.get(secondId);
                        if (leaves == null) {
                            leaves = new ArrayList<GroupTreeNode>();
                        }
                        // Leaf nodes keep children null.
                        GroupTreeNode leaf = new GroupTreeNode();
                        leaf.info = groupInfo;
                        leaves.add(leaf);
                        thirdNodes.put(secondId, leaves);
                    }
                }
            }
        }
    }

    @Override
    protected void initContent() {
        super.initContent();
        ensureHandler();
        // cacheKey is set in onPostActivityCreated. If this runs first, null is passed.
        GroupManager.newInstance(getActivity()).queryPublishGroups(cacheKey, getCurrentUserId(), getWeakListener());
    }

    public GroupSelection2 buildSubmitResult() {
        List<GroupInfo> result = groupList;
        if (Utility.isNotEmpty((Collection<?>) groupList) && Utility.isNotEmpty((Collection<?>) selectedIds)) {
            result = new ArrayList<>(groupList);
            Iterator<GroupInfo> it = result.iterator();
            while (it.hasNext()) {
                GroupBaseInfo groupInfo = it.next();
                // Keeps only groups whose id is selected, and ignores selected ids missing from
                // groupList. Example: groups 10, 20 and 30 with selection [10, 30] give [10, 30].
                if (!selectedIds.contains(groupInfo.getId())) {
                    it.remove();
                }
            }
        }
        // The list is null when nothing is selected. allSelected is written by selectAll, by item
        // clicks and from the select_all argument.
        return GroupSelection2.of(Utility.isEmpty((Collection<?>) selectedIds) ? null : result, allSelected);
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, GroupInfo info) {
        super.convertItem(helper, info);
        helper.setText(R.id.key, info.getName());
        CheckableLinearLayout groupLayout = (CheckableLinearLayout) helper.getView(R.id.group);
        groupLayout.setCheckableChild((Checkable) helper.getView(R.id.checkbox));
        // The checked state is read from selectedIds on every bind, so a selection change only
        // needs notifyDataSetChanged to show.
        groupLayout.setChecked(selectedIds.contains(info.getId()));
    }

    @Override
    public void onSearchCleared(SearchBar searchBar) {
        searchPanel.setVisibility(View.VISIBLE);
        adapter.setNewData(groupList);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onSearchTextChanged(SearchBar searchBar, String keyWord) {
        if (StringUtils.isEmptyText(keyWord)) {
            adapter.setNewData(groupList);
            adapter.notifyDataSetChanged();
            searchPanel.setVisibility(View.VISIBLE);
            return;
        }
        searchPanel.setVisibility(View.GONE);
        List<GroupInfo> filterClasses = new ArrayList<>();
        for (GroupInfo groupInfo : groupList) {
            // Same case-sensitive substring test on name or pinyin, with empty fields skipped.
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
        // 349 is also the tag used to read the cached response in onPostActivityCreated.
        if (requestId != 349) {
            super.handleResponse(response);
        } else {
            GroupResp resp = (GroupResp) response.getData();
            handleGroupResponse(resp);
        }
    }

    @Override
    protected void onRightImageClicked(View v, int resId) {
        super.onRightImageClicked(v, resId);
        // Serialises the current selection with Gson and hands it to setResultText. The button
        // exists only when needTitle is set.
        GroupSelection2 build = buildSubmitResult();
        String json = GsonUtil.getGson().toJson(build);
        setResultText(json);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (needTitle) {
            showShortToast2(R.string.select_class_title);
            UIAction.setRightImageButton(getView(), R.drawable.ic_ok, this);
        } else {
            Utility.hideTitleBar(getView(), getActivity());
        }
        // Built only once. Each incoming id must parse as a long, or Long.parseLong throws
        // NumberFormatException.
        if (selectedIds == null) {
            selectedIds = new ArrayList<>();
            if (Utility.isNotEmpty((Collection<?>) mSelectIds)) {
                for (String id : mSelectIds) {
                    selectedIds.add(Long.parseLong(id));
                }
            }
        }
        addSearchBarHeader(this);
        searchPanel = createSelectAllHeader();
        selectAllBox = searchPanel.findViewById(R.id.checkbox);
        // The preset tick happens before the listener is attached below, so it does not run
        // selectAll and the incoming ids stay as given.
        if (selectAllResult) {
            allSelected = selectAllResult;
            selectAllBox.setChecked(true);
            setSelectAllText(R.string.un_select_all);
        }
        selectAllBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        selectAll(isChecked);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.group) {
            // Changing the box fires onCheckedChanged, so this replaces the whole selection
            // through selectAll.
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
        GroupTreeNode node;
        Map<Long, List<GroupTreeNode>> groupTreeNodes;
        Long nodeId;
        String type = info.getType();
        // Every click locates its root, a root by its own id and any other type through rootId.
        if ("4".equals(type)) {
            nodeId = info.getId();
        } else {
            nodeId = info.getRootId();
        }
        node = treeRoots.get(nodeId);
        groupTreeNodes = node.children;
        if ("4".equals(type)) {
            // A root click first cascades through its middle nodes and leaves, then toggles the
            // root id itself.
            syncSelection(groupTreeNodes, selectedIds);
            toggleId(selectedIds, nodeId);
        } else if ("3".equals(type)) {
            // A middle click cascades to its leaves, toggles itself, then recomputes the root from
            // all middle ids.
            toggleBranch(groupTreeNodes, info.getId(), info.getRootId());
            toggleId(selectedIds, info.getId());
            updateParentSelection(groupTreeNodes);
        } else if ("2".equals(type)) {
            // A leaf click updates its middle node through gId before the root, because
            // updateParentSelection reads middle ids.
            toggleId(selectedIds, info.getId());
            updateBranchSelection(node, info.getGId(), groupTreeNodes);
            updateParentSelection(groupTreeNodes);
        }
        // The box is ticked here when a count match is reached and unticked otherwise. Duplicate
        // ids in selectedIds would change the count.
        allSelected = selectedIds.size() == filteredGroups.size();
        // The listener is removed around setChecked because re-entering selectAll would clear or
        // refill the whole selection.
        if (allSelected != selectAllBox.isChecked()) {
            setSelectAllText(allSelected ? R.string.un_select_all : R.string.select_all);
            //checkbox 关闭监听
            selectAllBox.setOnCheckedChangeListener(null);
            //checkbox 全选状态
            selectAllBox.setChecked(allSelected);
            //checkbox 再打开监听
            selectAllBox.setOnCheckedChangeListener(this);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // The key is derived from the user id and group number. The same key is later passed to
        // queryPublishGroups.
        cacheKey = Utility.getMediaTitle(getActivity(), getCurrentUserId(), mGroupNumber);
        GroupResp resp = obtainHelper(GroupResp.class, getCurrentUserId(), cacheKey, String.valueOf(349));
        if (null != resp && resp.getCode() == 1) {
            handleGroupResponse(resp);
        }
    }

    /**
     * A root holds its middle nodes under the root's own id, a middle node holds its leaves under
     * its own id, and leaves keep children null. onItemClick and the helper methods read the maps
     * by those keys.
     */
    public static class GroupTreeNode {
        public GroupInfo info;
        public Map<Long, List<GroupTreeNode>> children;
    }
}
