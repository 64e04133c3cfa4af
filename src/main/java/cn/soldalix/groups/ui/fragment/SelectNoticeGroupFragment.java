/*
 * Lets the user multi-select groups from a three-level tree and returns the choice.
 * onActivityCreated finds the group by number, shows any cached list at once, then requests a
 * fresh one. Both lists pass through handleGroupResponse, which rebuilds groupTree and the
 * adapter. Taps toggle ids in the shared selectedIds list, and the helper methods spread each
 * change down to children and up to parents. The select-all row switches every id on or off.
 * Confirming sends the selected groups, sorted, back as JSON; buildSelectionResult gives the same
 * set as a GroupSelection2.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSelection2;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.GroupCheckAdapter;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@FragmentName("SelectNoticeGroupFragment")

public class SelectNoticeGroupFragment extends BaseListFragment<Object> implements SearchBar.OnSearchListener {

	/**
	 * Rebuilt from selectedIds each time a result is made; it holds only ids that match a loaded
	 * group.
	 */
	private ArrayList<GroupInfo> selectedGroups;
	/**
	 * The working selection, holding ids from any tree level; every toggle and tree update reads
	 * and writes this one list.
	 */
	private ArrayList<Long> selectedIds;
	/**
	 * Initially checked ids from the arguments, parsed to Long in handleGroupResponse.
	 */
	private ArrayList<String> selectedIdStrings;
	/**
	 * The full list from the last response; filtering never replaces it.
	 */
	private List<GroupInfo> groups;
	/**
	 * Shown when confirming with nothing selected; if empty, confirming with nothing selected does
	 * nothing.
	 */
	private String exToast;
	private String title;

	private class GroupSortComparator implements Comparator<GroupInfo> {

		@Override
		public int compare(GroupInfo lhs, GroupInfo rhs) {
			// A null sort on either side counts as equal, and Collections.sort is stable, so such
			// groups keep their selectedIds order.
			return lhs.getSort() != null && rhs.getSort() != null ? lhs.getSort().compareTo(rhs.getSort()) : 0;
		}
	}

	/**
	 * newInstance stores false, which hides the title bar; arguments without is_new give true.
	 */
	private boolean isNew;
	private GroupCheckAdapter adapter;
	private String groupNumber;
	private String groupName;
	protected SearchBar searchBar;
	private TextView selectAllText;
	private View selectAllView;
	private CheckBox selectAllBox;
	/**
	 * True only when selectedIds has as many entries as groups; drives toggleSelectAll and the
	 * select_all result extra.
	 */
	private boolean allSelected = false;
	private boolean selectAllFlag = false;//默认不全选
	private boolean showHeader = true;
	private String messageType;

	/**
	 * Maps a root's cid to its node. The root's children map keys type 2 nodes by their parentId.
	 * Each type 2 node's map keys type 1 nodes by that type 2 node's id.
	 */
	private LinkedHashMap<Long,GroupTreeNode> groupTree;

	/**
	 * Results of the last subgroup and parent checks, kept between calls.
	 */
	private boolean subSelected;
	private boolean parentSelected;



	/**
	 * 设置HeaderViews
	 */
	private void setupHeaderViews() {
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		View v = layoutInflater.inflate(R.layout.search_bar, listView, false);
		searchBar = (SearchBar) v.findViewById(R.id.search_bar);
		searchBar.setOnSearchListener(this);
		// Both headers are non-selectable, so with headers shown the list has two header rows
		// ahead of the groups.
		listView.addHeaderView(v, null, false);
		UIAction.hideKeyboardOnScroll(listView, searchBar.getEditText());
		UIAction.hideKeyboardOnTouch(listView, searchBar.getEditText());

		v = layoutInflater.inflate(R.layout.select_all_view, listView, false);
		selectAllView = v.findViewById(R.id.group);
		// Taps on this row reach onClick through its R.id.group id.
		selectAllView.setOnClickListener(this);
		selectAllBox = (CheckBox) v.findViewById(R.id.checkbox);

		selectAllText = (TextView) v.findViewById(R.id.text);
		selectAllText.setText(R.string.select_all);
		listView.addHeaderView(v, null, false);
	}

	private GroupCheckAdapter getGroupAdapter() {
		// Created once and reused, so every refresh goes to the adapter the list is bound to.
		if (adapter == null) {
			adapter = new GroupCheckAdapter(getActivity());
		}
		return adapter;
	}

	private void updateSelectAllState() {
		if (groups == null || groups.isEmpty()) {
			selectAllView.setVisibility(View.GONE);
			selectAllView.setVisibility(View.VISIBLE);
		}

        // Only sizes are compared: with 4 groups and 4 ids in selectedIds, the row reads
        // un-select-all.
        boolean b = selectedIds != null && !selectedIds.isEmpty() && selectedIds.size() == groups.size();
		// Without headers these views are null, and only allSelected and the adapter are updated.
		if (selectAllText != null) {
			if (b) {
				selectAllText.setText(R.string.un_select_all);
			} else {
				selectAllText.setText(R.string.select_all);
			}
			selectAllBox.setChecked(b);
		}

		allSelected = b;
		GroupCheckAdapter a = getGroupAdapter();
		a.setCheckedIds(selectedIds);
		a.notifyDataSetChanged();
	}

	private void toggleSelectAll() {
		if (allSelected) {
			if (selectedIds != null) {
				// Turning select-all off empties the whole selection, including ids picked one by
				// one.
				selectedIds.clear();
			}
		} else {
			if (groups != null && !groups.isEmpty()) {
				for (GroupBaseInfo contact : groups) {
					// Ids already selected are skipped, so turning select-all on adds only the
					// missing ones.
					if (!selectedIds.contains(contact.getId())) {
						selectedIds.add(contact.getId());
					}
				}
			}
		}
		updateSelectAllState();
	}

	/**
	 * 确认选择
	 */
	private void confirmSelection() {
		// Nothing is returned with an empty selection; the screen stays open.
		if (Utility.isEmpty((Collection<?>) selectedIds)) {
			if (StringUtils.isEmpty(exToast)) {
				return;
			}

			showShortToast(exToast);
		} else {
			if (Utility.isEmpty((Collection<?>) groups)) {
				return;
			}

			selectedGroups = new ArrayList<GroupInfo>();
			// Each selected id is looked up in groups; ids with no matching group are dropped, and
			// each group is added once.
			for (Long id : selectedIds) {
				for (GroupInfo contact : groups) {
					if ((id.equals(contact.getId()))) {
						if (!selectedGroups.contains(contact)) {
                            selectedGroups.add(contact);
						}
					}
				}
			}
			Collections.sort(selectedGroups, new GroupSortComparator());

			GroupResp groupResp = new GroupResp();
			groupResp.setGroups(selectedGroups);

			Intent intent = new Intent();
			intent.putExtra("text", groupResp.toJson());
			// The flag is set only when everything is selected; otherwise the extra is absent.
			if (allSelected) {
				intent.putExtra("select_all", true);
			}
			setResultAndFinish(intent);
		}
	}

	public static SelectNoticeGroupFragment newInstance(ArrayList<String> checkedIds,String groupNumber,String messageType,String title,String exToast,boolean showHeaderView,boolean selectAllFlag) {
		SelectNoticeGroupFragment f = new SelectNoticeGroupFragment();
		Bundle args = new Bundle();
		// Empty or null lists are left out, so onCreate leaves selectedIdStrings null.
		if (Utility.isNotEmpty((Collection<?>) checkedIds)) {
			args.putSerializable("selected_ids_in", checkedIds);
		}
		args.putString("message_type", messageType);
		args.putString("group_number", groupNumber);
		args.putString("title", title);
		args.putString("ex_toast", exToast);
		args.putBoolean("header_view", showHeaderView);
		args.putBoolean("select_all", selectAllFlag);
		args.putBoolean("is_new", false);
		f.setArguments(args);
		return f;
	}



	/**
	 * Called for both the cached and the network list; each call rebuilds groupTree from scratch.
	 */
	private void handleGroupResponse(GroupResp response) {
		if (response == null || response.getCode() != 1) {
			return;
		}
		groups = response.places;
		if (Utility.isEmpty((Collection<?>) groups)) {
			return;
		}
		// The tree is built in list order, so each type 3 root must come before its type 2 nodes,
		// and each type 2 node before its type 1 nodes, or the lookups find nothing.
		groupTree = new LinkedHashMap<Long, GroupTreeNode>();
		if (selectedIds == null) {
			selectedIds = new ArrayList<Long>();
		}

		if (Utility.isNotEmpty((Collection<?>) selectedIdStrings)) {
			for (String id : selectedIdStrings) {
				// Blank ids are skipped; any other non-numeric string throws
				// NumberFormatException.
				if (StringUtils.isEmpty(id)) {
					continue;
				}
				selectedIds.add(Long.parseLong(id));
			}
		}
		for (GroupInfo g : groups) {
			if (selectAllFlag) {
				selectedIds.add(g.getId());
			}
			Long pid = g.getParentId();//pid
			Long cid = g.cid;
			String cd = g.getType();//type

			// A root is a type 3 group with parentId 0, keyed by its cid so that descendants
			// sharing that cid find it.
			if (pid == 0 && "3".equals(cd)){
				GroupTreeNode node = new GroupTreeNode();
				node.info = g;
				node.children = new LinkedHashMap<Long, List<GroupTreeNode>>();
				groupTree.put(cid,node);
			}else if ("2".equals(cd)){
				GroupTreeNode parent = groupTree.get(cid);

				GroupTreeNode children = new GroupTreeNode();
				children.info = g;
				if (children.children == null){
					children.children = new LinkedHashMap<Long, List<GroupTreeNode>>();
				}
				// Type 2 nodes are grouped under their parentId inside the root's map.
				List<GroupTreeNode> nodeList = parent.children.get(pid);
				if (nodeList == null){
					nodeList = new ArrayList<GroupTreeNode>();
				}
				nodeList.add(children);
				parent.children.put(pid,nodeList);

			}else if ("1".equals(cd)){
				GroupTreeNode parent = groupTree.get(cid);

				// Only the list stored under the root's own id is searched, so type 1 nodes attach
				// only to type 2 nodes whose parentId is the root id.
				List<GroupTreeNode> nodeList = parent.children.get(parent.info.getId());
				for (GroupTreeNode node : nodeList){
					if (node.info.getId().equals(pid)){
						Map<Long, List<GroupTreeNode>> map = node.children;
						List<GroupTreeNode> list = map.get(pid);
						if (list == null){
							list = new ArrayList<GroupTreeNode>();
						}
						GroupTreeNode children = new GroupTreeNode();
						children.info = g;
						list.add(children);
						map.put(pid,list);
					}
				}
			}
		}


		GroupCheckAdapter a = getGroupAdapter();
		a.setItems(groups);
		a.notifyDataSetChanged();

		// The select-all state is refreshed only when its header exists.
		if (showHeader) {
			updateSelectAllState();
		}
	}
	/**
	 * A group plus its children grouped by parent id; the tree build stores at most one key per
	 * node.
	 */
	public static class GroupTreeNode{
		public GroupInfo info;
		public Map<Long,List<GroupTreeNode>> children;
	}


	/**
	 *
	 *判断Parent下面所有叶子和子树是否被选中
	 *
	 */
	private void updateSubgroupSelection(GroupTreeNode parent, Long pid,Map<Long, List<GroupTreeNode>> cMap) {
		// Finds the first type 2 node that has leaves under pid (the tapped leaf's parent) and
		// checks those leaves. Example: leaves 31 and 32 under node 20, with 31 already selected;
		// selecting 32 makes every flag true, so 20 is added. If no node matches, subSelected
		// keeps its value from the previous call.
		List<GroupTreeNode> nodeList = cMap.get(parent.info.getId());
		List<Boolean> bMap = new ArrayList<Boolean>();
		for (GroupTreeNode node : nodeList){
			List<GroupTreeNode> children = node.children.get(pid);

			if (children == null){
				continue;
			}
			for (GroupTreeNode child : children){
				Long gid = child.info.getId();

				bMap.add(selectedIds.contains(gid));
			}
			subSelected = !bMap.contains(false);
			break;
		}
		if (subSelected){
			selectedIds.add(pid);
		}else{
			if (selectedIds.contains(pid)){
				selectedIds.remove(pid);
			}
		}

	}

	/**
	 * 判断父对象下面的所有子树和叶子是否被选中,并改变父级选中状态
	 * @param cMap child map
	 */
	private void updateParentSelection(Map<Long, List<GroupTreeNode>> cMap){
		// Checks every type 2 node under the root. If all are selected, the root id is added;
		// otherwise it is removed.
		Set<Map.Entry<Long,List<GroupTreeNode>>> s = cMap.entrySet();
		List<Boolean> bMap = new ArrayList<Boolean>();
		Long pid = null;
		for (Map.Entry<Long,List<GroupTreeNode>> entry : s){
			List<GroupTreeNode> values = entry.getValue();
			for (GroupTreeNode node : values){
				GroupInfo info = node.info;
				Long gid = info.getId();
				pid = info.getParentId();
				bMap.add(selectedIds.contains(gid));
			}
		}
		// pid is taken from the last node seen. With an empty map, bMap is empty, parentSelected
		// is false, pid stays null and nothing is removed.
		parentSelected = !bMap.isEmpty() && !bMap.contains(false);
		if (parentSelected){
			selectedIds.add(pid);
		}else{
			if (selectedIds.contains(pid)){
				selectedIds.remove(pid);
			}
		}
	}


	/**
	 * 判断子节点的选中状态
	 */
	private void updateChildSelection(Map<Long, List<GroupTreeNode>> cMap,Long gid,Long pid){
		if (cMap == null || cMap.isEmpty()){
			return;
        }
		Set<Map.Entry<Long,List<GroupTreeNode>>> set = cMap.entrySet();
		for (Map.Entry<Long,List<GroupTreeNode>> entry : set){
			List<GroupTreeNode> value = entry.getValue();
			for (GroupTreeNode node : value){
				//当自己是父级时，判断所有子节点的选中状态
				if (gid.equals(node.info.getId())){
					List<GroupTreeNode> sub = node.children.get(gid);//获取子元素
					//当父级发生改变时，所有子节点状态跟随父级
					deselectChildren(sub);
					if (sub != null){
						for (GroupTreeNode subNode : sub){
							GroupInfo subInfo = subNode.info;
							toggleId(selectedIds,subInfo.getId());
						}
					}
				}
				//当自己是子元素时，更新其选中状态
				if (gid.equals(node.info.getParentId()) && !(selectedIds.contains(node.info.getId()) && !selectedIds.contains(pid))){
					toggleId(selectedIds,node.info.getId());
				}
		}
		}


	}

	/**
	 * 取消已选节点及其子选项
	 * @param cMap child map
	 * @param pIds  parent ids
	 */
	private void removeSelectedChildren(Map<Long, List<GroupTreeNode>> cMap, ArrayList<Long> pIds){
		if (cMap == null){
			return;
		}
		Collection<List<GroupTreeNode>> values = cMap.values();

		for (List<GroupTreeNode> nodes : values){
			for (GroupTreeNode node : nodes){
				GroupInfo info = node.info;
				Long pid = info.getId();

				// Returns from the whole method at the first node whose parent is in pIds, leaving
				// later nodes untouched.
				if (pIds.contains(info.getParentId())){
					return;
				}

				if (pIds.contains(pid)){
					Long id = pIds.get(pIds.indexOf(pid));
					List<GroupTreeNode> children = node.children.get(id);
					deselectChildren(children);
					pIds.remove(id);
				}
			}
		}
	}

	/**
	 * Children in one list share a parent, so this removes them all unless that parent is still
	 * selected.
	 */
	private void deselectChildren(List<GroupTreeNode> children){
		if (Utility.isEmpty((Collection<?>) children)){
			return;
		}
		for (GroupTreeNode c : children){
			GroupInfo cInfo = c.info;
			if (selectedIds.contains(cInfo.getParentId())){
				return;
			}
			Long cId = cInfo.getId();
			selectedIds.remove(cId);
		}
	}

	/**
	 * 根节点选中或去勾时，同步更新其下节点
	 */
	private void syncSelection(Map<Long, List<GroupTreeNode>> cMap, ArrayList<Long> pIds){
		// Runs before the root itself is toggled. Example: root 1, node 20 and leaves 31 and 32,
		// none selected: each leaf is toggled on, then 20, then the caller adds 1. With all of
		// them selected, the pass removes them in the same order.
		Set<Map.Entry<Long,List<GroupTreeNode>>> set = cMap.entrySet();
		removeSelectedChildren(cMap,pIds);//取消父级后，同步取消其子级
		for (Map.Entry<Long,List<GroupTreeNode>> entry : set){
			List<GroupTreeNode> nodes = entry.getValue();
			for (GroupTreeNode node : nodes){
				GroupInfo info = node.info;
				Long key = info.getId();
				Long pid = info.getParentId();
				updateChildSelection(node.children,key,pid);
				toggleId(pIds,key);
			}
		}
	}

	/**
	 * 判断元素是否在集合内，如果在则移除，不在则添加
	 */
	private void toggleId(List<Long> ids,Long id){
		if (ids.contains(id)){
			ids.remove(id);
		}else{
			ids.add(id);
		}
	}


	/**
	 * 获取选择结果
	 */
	public GroupSelection2 buildSelectionResult() {
		if (Utility.isEmpty((Collection<?>) selectedIds)) {
			return GroupSelection2.createEmpty();
		}

		if (Utility.isEmpty((Collection<?>) groups)) {
			return GroupSelection2.createEmpty();
		}

		selectedGroups = new ArrayList<GroupInfo>();
		for (Long id : selectedIds) {
			for (GroupInfo contact : groups) {
				if ((id.equals(contact.getId()))) {
					if (!selectedGroups.contains(contact)) {
                        selectedGroups.add(contact);
					}
				}
			}
		}

		return GroupSelection2.of(selectedGroups, allSelected);

	}

	@Override
	public void onSearchCleared(SearchBar searchBar) {

		// Only reached when headers exist, since the search bar is one of them.
		selectAllView.setVisibility(View.VISIBLE);

		GroupCheckAdapter a = getGroupAdapter();
		a.setItems(groups);
		a.notifyDataSetChanged();
	}

	@Override
	public void onSearchTextChanged(SearchBar searchBar, String newText) {
		if (StringUtils.isEmpty(newText)) {
			GroupCheckAdapter a = getGroupAdapter();
			a.setItems(groups);
			a.notifyDataSetChanged();

			selectAllView.setVisibility(View.VISIBLE);
		} else {
			// The select-all row is hidden while a filter is on; toggleSelectAll always acts on
			// the full groups list.
			selectAllView.setVisibility(View.GONE);

			List<GroupInfo> l = new ArrayList<GroupInfo>();
			for (GroupInfo selection : groups) {
				// A group matches if its name or its pinyin contains the text; groups with neither
				// are never shown while filtering.
				if ((!StringUtils.isEmpty(selection.getName()) && selection.getName().contains(newText))
						|| (!StringUtils.isEmpty(selection.getPinyin()) && selection.getPinyin().contains(newText))) {
					l.add(selection);
				}
			}

			GroupCheckAdapter a = getGroupAdapter();
			a.setItems(l);
			a.notifyDataSetChanged();
		}
	}

	@Override
	protected void handleResponse(Response response) {
		if (!isAdded()) {
			return;
		}
		final Request request = response.getRequestInfo();
		int requestId = request.getRequestId();
		// Request 323 carries the group list; other replies go to the superclass.
		if (requestId == 323) {
			GroupResp resp = (GroupResp) response.getData();
			if (resp != null && resp.getCode() == 1) {
				handleGroupResponse(resp);
			}
		} else {
			super.handleResponse(response);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final String userId = getCurrentUserId();
		final Context context = getActivity();

		// onViewCreated runs earlier and sets CHOICE_MODE_MULTIPLE; this call replaces it.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

		ContentQueries.GroupInfo2 groupInfo2 = ContentQueries.GroupInfo2.findByNumber(context,
				ClassTreeContract.GUris.gUri, groupNumber, userId);
		// Without a stored group for groupNumber, or without its parent id, the screen closes.
		if (groupInfo2 == null) {
			finishCurrent();
			return;
		}

		String gid = groupInfo2.getPId();
		if (StringUtils.isEmpty(gid)) {
			finishCurrent();
			return;
		}

		String key = GroupManager.buildGroupFileKey(userId, messageType, null, gid);
		// A cached list is shown right away; the request below uses the same user, message type
		// and group id.
		GroupResp response = Utility.readCacheFile(context, getCurrentUserId(), key, GroupResp.class);
		if (response != null && response.getCode() == 1) {
			handleGroupResponse(response);
		}

		ensureHandler();
		GroupManager manager = new GroupManager(getActivity().getApplicationContext());
		manager.getSchoolGroupList(userId, gid, messageType, true, new WeakRefResponseListener(this));

		// Runs after the cached list is handled, so the list starts empty before the network reply
		// arrives.
		selectedIds = new ArrayList<Long>();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_right_img_btn) {
			confirmSelection();
		} else if (id == R.id.group) {
			toggleSelectAll();
		} else {
			super.onClick(v);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		bundle.getString("group_id");

		groupNumber = bundle.getString("group_number");//code
		groupName = bundle.getString("group_name");//name

		if (bundle.containsKey("selected_ids_in")) {
			selectedIdStrings = bundle.getStringArrayList("selected_ids_in");
		}
		if (bundle.containsKey("ex_toast")) {
			exToast = bundle.getString("ex_toast");
		}
		showHeader = bundle.getBoolean("header_view", true);
		// A missing select_all argument reads as false, so nothing is preselected in bulk.
		selectAllFlag = bundle.getBoolean("select_all");
		title = bundle.getString("title");

		// Without a group number the screen closes, and messageType and isNew keep their defaults,
		// null and false.
		if (StringUtils.isEmpty(groupNumber)) {
			finishCurrent();
			return;
		}
		messageType = bundle.getString("message_type");
		isNew = bundle.getBoolean("is_new", true);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (Utility.isEmpty((Collection<?>) groups)) {
			return;
		}

		if (adapterView instanceof ListView) {
			int hc = ((ListView) adapterView).getHeaderViewsCount();
			if (position - hc < 0) {
				return;
			}
		}
		// The tapped group's cid picks its root; cMap holds the root's type 2 nodes.
		GroupInfo s = (GroupInfo) adapterView.getItemAtPosition(position);
		String cd = s.getType();
		Long gid = s.getId();
		Long code = s.cid;
		GroupTreeNode node = this.groupTree.get(code);
		Long pId = s.getParentId();
		Map<Long, List<GroupTreeNode>> cMap = node.children;

		if ("3".equals(cd)){
			syncSelection(cMap,selectedIds);
			toggleId(selectedIds,gid);
		}else{
			if("2".equals(cd)){
				// Children are updated before the tapped id is toggled, because deselectChildren
				// depends on the current state.
				updateChildSelection(cMap,gid,node.info.getParentId());
				toggleId(selectedIds,gid);
			}else{
				// A leaf is toggled first, so the check of its siblings and the parent check
				// include the new state.
				toggleId(selectedIds, gid);
				updateSubgroupSelection(node,pId,cMap);
			}
			updateParentSelection(cMap);
		}
		updateSelectAllState();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A screen built by newInstance hides its own title bar.
		if (!isNew) {
			Utility.hideTitleBar(view, getActivity());
		}
		UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

		UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));

		if (StringUtils.isEmpty(title)) {
			UIAction.setTitleRes(this, R.string.select_school_notice_person_title);
		} else {
			UIAction.setTitleText(this, title);
		}
		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		if (showHeader) {
			// Headers are added before setAdapter, which older Android versions require.
			setupHeaderViews();
		}
		listView.setAdapter(getGroupAdapter());
	}

	@Override
	protected int getItemLayoutResId() {
		return -1;
	}
}
