/*
 * Implements a member picker on top of GroupMembersFragment. onCreate reads the launch arguments:
 * select type, single or multi select, preselected user ids, filters, limits and title.
 * loadMembers and buildMembersCacheKey then choose the request and the cache key by select type,
 * and updateMembers, excludeSelected and filterSelectedInfos turn the loaded list into candidates
 * and chosen members. Taps in the list or grid go through toggleMemberSelection, which keeps
 * checkedIds (row ids), selectedIds (user ids) and members (rows shown in the horizontal strip) in
 * step, while strip taps undo them through onItemClick. A single-select tap returns its member at
 * once; in multi-select the confirm button goes through onClick to finishWithSelection, which
 * returns JSON or opens a follow-up screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.Chat;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.HorizontalMemberAdapter;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.GroupCardHeaderView;
import cn.soldalix.groups.ui.view.HorizontalSelectGroupMemberView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.ui.comm_view.CheckBoxView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 选取群成员
 *
 */
@FragmentName("SelectGroupMembersFragment")
public class SelectGroupMembersFragment extends GroupMembersFragment
        implements HorizontalMemberAdapter.OnItemClickListener, GroupCardHeaderView.OnSelectItemClickListener {

    /**
     * Strip adapter, created once in initHorizontalSelect over the members list itself, so edits
     * to members show in the strip after refreshHorizontalView.
     */
    public HorizontalMemberAdapter adapter;
    /**
     * From show_select_all, default true; addListHeaders builds the select-all row only when this
     * is set.
     */
    protected boolean showSelectAll = true;
    /**
     * The clickable inner row with id group. It is hidden when created and handed to
     * updateSelectAll in refreshSelection.
     */
    protected View selectAllView;
    protected CheckBox selectAllCheckBox;
    protected TextView selectAllText;

    /**
     * Set by createGridAdapter and given the current selectedIds again after each selection
     * change, in case the list object was replaced.
     */
    private SelectMemberGridAdapter selectGridAdapter;

    /**
     * Set by createListAdapter; its checked ids are the user ids in selectedIds, not the row ids
     * in checkedIds.
     */
    private MemberSelectAdapter selectListAdapter;

    /**
     * User ids dropped from the candidates in excludeSelected. Read from filter_ids and set to
     * null in onDestroy.
     */
    private ArrayList<String> filterIds;
    /**
     * User ids of the chosen members, and the main selection state. It can hold ids from
     * selected_ids_in before their members are loaded, and onCreate makes sure it is never null
     * afterwards.
     */
    protected ArrayList<String> selectedIds;
    /**
     * From multi_select. It decides whether a tap returns at once or toggles, and whether the
     * strip and confirm button exist.
     */
    private boolean multiSelect;
    /**
     * From select_type, default 0. It picks the request, cache key, title, layout and some limits;
     * unknown values fall back to the parent's behaviour.
     */
    private int selectType = 0;
    /**
     * From select_all. When set and nothing is preselected, updateMembers selects every loaded
     * member.
     */
    protected boolean selectAll;

    /**
     * When set, confirming with nothing selected returns an empty result instead of showing a
     * prompt.
     */
    private boolean allowEmpty = false;

    /**
     * Used as title text for type 13 and inside the empty-selection hint from getHint.
     */
    private String title;

    private boolean selectPlaceReserve;

    /**
     * For type 8, a non-zero value replaces the title that updateTitle picked.
     */
    private int titleRes;

    /**
     * Passed to the class member query. When it is 1005 or 1264, finishWithSelection opens a
     * NormalActivity selection screen and addListHeaders shows the divider.
     */
    protected String messageType;

    private String categoryId;

    /**
     * toggleMemberSelection refuses a new user id once selectedIds holds this many. Example: with
     * 3 set and 3 ids chosen, a fourth tap shows maxCountErrorMsg and undoes the row-id toggle.
     */
    private int maxCount = Integer.MAX_VALUE;
    /**
     * String resource formatted with maxCount when the limit is hit; 0 means the refusal is
     * silent.
     */
    private int maxCountErrorMsg;

    /**
     * When non-empty, excludeSelected keeps only members whose user type is in this list.
     */
    private ArrayList<String> showUserTypes;
    /**
     * Result of updateSelectAll. onClick reads it to decide whether the select-all row clears or
     * fills the selection, and it is returned as select_all.
     */
    private boolean allSelected;
    /**
     * The last loaded list in multi-select mode, with repeated user ids removed. It is the source
     * for select-all and for the total passed to updateSelectAll.
     */
    private List<GroupRelationInfo> allMembers;
    private boolean showGroupInfo = false;
    /**
     * Makes the class group list for the header be requested once per fragment instance, although
     * updateMembers runs on every load.
     */
    private boolean groupRequested;
    private GroupCardHeaderView cardHeaderView;
    /**
     * User ids toggled by header taps in onItemClick2. When the select-all row clears the
     * selection with the header shown, these ids are put back into selectedIds.
     */
    protected ArrayList<String> groupSelectedIds;
    /**
     * Rows shown in the strip. The code here only changes this list in place, which the strip
     * adapter depends on because it was built over this same object.
     */
    public ArrayList<GroupRelationInfo> members;
    /**
     * Stays null in single-select mode or display mode 1, and every strip refresh checks for that.
     */
    private HorizontalSelectGroupMemberView horizontalSelectView;
    private ArrayList<GroupRelationInfo> chosenMembers;
    //当前选择中班级的信息
    protected ArrayList<GroupRelationInfo> selectedGroupInfos;

    /**
     * From user_type; sent with the type 21 request.
     */
    private String userType;

    /**
     * 添加班级卡片头部
     *
     */
    private void initCardHeader() {
        // Inflated against listView for layout params but not attached, then added as a header
        // that cannot be selected.
        cardHeaderView = (GroupCardHeaderView) LayoutInflater.from(getActivity()).inflate(R.layout.group_card_header_view, this.listView, false)
                .findViewById(R.id.group_card_view);
        this.listView.addHeaderView(cardHeaderView, null, false);
        // When the header has loaded its groups, the strip is rebuilt from the loaded members plus
        // the header's selected groups, matched against selectedIds. An empty match leaves the
        // strip as it was instead of clearing it.
        cardHeaderView.setOnLoadFinish(new GroupCardHeaderView.OnLoadFinishListener() {
            @Override
            public void onLoadFinish() {
                // We have to set the horizontal member and listview member to select state
                List<GroupRelationInfo> members = getGroupMembers();
                ArrayList<GroupRelationInfo> infos = (ArrayList<GroupRelationInfo>) filterSelectedInfos(members);
                if (infos == null || infos.isEmpty()) {
                    return;
                }
                // The outer-class prefix is needed because the local variable members shadows the
                // field.
                SelectGroupMembersFragment.this.members.clear();
                SelectGroupMembersFragment.this.members.addAll(infos);
                refreshHorizontalView();
            }
        });
        cardHeaderView.setOnSelectItemClickListener(this);

    }

    //刷新班级卡片的成员
    private void refreshCardHeader() {
        // Reloads the header with the current selectedIds so its checks follow removals made from
        // the strip. It does nothing when the header is off.
        if (cardHeaderView != null && showGroupInfo) {
            cardHeaderView.loadMembers(this, getCurrentUserId(), groupId, selectedIds);
        }
    }

    /**
     * 当只显示集体的时候所有班级的话，在选择班级的时候，需要将选择班级的成员加入上来
     */
    private void appendSelectedGroups(List<GroupRelationInfo> dst) {
        // dst is extended in place, so the list the caller passed grows by the header's selected
        // groups.
        if (!showGroupInfo)
            return;
        if (cardHeaderView == null)
            return;
        ArrayList<GroupRelationInfo> groupInfos = cardHeaderView.getSelectGroups();
        if (groupInfos != null && groupInfos.size() > 0) {
            dst.addAll(groupInfos);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutResId() {
        // Type 3 uses its own layout; every other type keeps the parent's.
        if (3 == selectType) {
            return R.layout.sub_group_members;
        }
        return super.getLayoutResId();
    }

    @Override
    protected void showSectionIndexer() {
        if (sectionIndexer != null) {
            // Hidden when selecting the approval person (type 14)
            sectionIndexer.setVisibility(selectType != 14 ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected MemberGridAdapter createGridAdapter() {
        // The adapter stores the selectedIds list itself, so adds and removes show on its next
        // redraw. Later code calls setSelectedIds again wherever selectedIds may have been
        // replaced.
        selectGridAdapter = new SelectMemberGridAdapter(getActivity(), getCurrentUserId(), multiSelect);
        selectGridAdapter.setSelectedIds(selectedIds);
        return selectGridAdapter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MemberSelectAdapter createListAdapter() {
        selectListAdapter = new MemberSelectAdapter(getActivity());
        selectListAdapter.setSelectMode(multiSelect);
        // The checked ids are handed over only in multi-select mode; in single-select bindCheckBox
        // leaves them null.
        if (multiSelect) {
            selectListAdapter.setCheckedIds(selectedIds);
        }
        return selectListAdapter;
    }

    /**
     * Empty override, so the parent's display-mode handling is not run for this picker.
     */
    @Override
    protected void applyDisplayMode() {
    }

    /**
     * Returns 0, which getView in SelectMemberGridAdapter reads as no grid view type.
     */
    public int ensureGridView() {
        return 0;
    }

    protected void refreshSelection() {
        // This needs horizontalSelectView, which initHorizontalSelect sets only in multi-select
        // mode outside display mode 1, and is skipped without it. The total is 0 until members
        // have loaded.
        if (horizontalSelectView != null) {
            // updateSelectAll gets the full loaded count, and its result becomes allSelected,
            // which the next select-all tap reads.
            allSelected = horizontalSelectView.
                    updateSelectAll(selectAllView, selectAllText, selectAllCheckBox, selectedIds, groupId, allMembers == null ? 0 : allMembers.size(), selectListAdapter);
        }

        // The grid is redrawn only while it is visible; a hidden grid is not touched.
        if (selectGridAdapter != null) {
            selectGridAdapter.setSelectedIds(selectedIds);
            MemberGridExtGridView gridView = getGridView();
            if (gridView != null && gridView.getVisibility() == View.VISIBLE) {
                gridView.refreshItems();
            }
        }
    }

    /**
     * 刷新当前成员中所有的数据
     */
    public void refreshHorizontalView() {
        // The strip receives the sectionIndexer along with the chosen rows.
        if (horizontalSelectView != null) {
            horizontalSelectView.updateMembers(members, sectionIndexer);
        }
    }

    protected void showSelectPrompt() {
        // Called when confirming with nothing selected and allowEmpty off. An empty hint shows no
        // toast.
        String hint = getHint();
        if (StringUtils.isEmpty(hint)) {
            return;
        }
        showShortToast(hint);
    }

    /** The prompt shown when nothing is selected; empty for none. */
    protected String getHint() {
        // Without a title there is no hint; with one, please_select_fmt_toast is formatted with
        // it.
        if (StringUtils.isEmpty(title)) {
            return "";
        }
        return getString(R.string.please_select_fmt_toast, title);
    }

    /**
     * excludeSelf is not read. The result is the members whose user id is in selectedIds, plus any
     * header groups, or null when none match.
     */
    public List<GroupRelationInfo> getSelectedMembers(final List<GroupRelationInfo> items, boolean excludeSelf) {
        //we only care about the selected members
        return filterSelectedInfos(items);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected synchronized void toggleMemberSelection(int position, GroupRelationInfo info, View view) {
        if (info == null) {
            return;
        }
        // The row id used in checkedIds; user ids drive everything else below.
        Long id = info.getId();
        if (checkedIds == null) {
            checkedIds = new ArrayList<Long>();
        }
        // checkedIds is toggled by row id before the user id check and before the maxCount
        // check, which takes the row id back out when it refuses. Members without a user id
        // therefore only change this list.
        if (checkedIds.contains(id)) {
            checkedIds.remove(id);
        } else {
            checkedIds.add(id);
        }
        // From here on selection is keyed by user id, so two rows with the same user id share one
        // check.
        String number = info.getUserId();
        if (StringUtils.isEmpty(number)) {
            return;
        }
        boolean added;
        // Single-select keeps at most one id: earlier ids are cleared before this tap is recorded,
        // and the result is returned further down.
        if (!multiSelect && selectedIds != null) {
            selectedIds.clear();
        }
        // A tap on an already chosen user removes its id and strip row. Otherwise the id and row
        // are added, subject to maxCount.
        if (selectedIds != null && selectedIds.contains(number)) {
            selectedIds.remove(number);
            added = false;
            members.remove(info);
        } else {
            if (selectedIds == null) {
                selectedIds = new ArrayList<String>();
            }
            // Only additions are capped, so removals always go through even when the count is at
            // the limit.
            if (selectedIds.size() >= maxCount) {
                if (maxCountErrorMsg != 0) {
                    showShortToast(getString(maxCountErrorMsg, maxCount));
                }
                checkedIds.remove(id);
                return;
            }
            selectedIds.add(number);
            added = true;
            members.add(info);
        }

        if (selectGridAdapter != null) {
            selectGridAdapter.setSelectedIds(selectedIds);
            MemberGridExtGridView gridView = getGridView();
            if (gridView != null && gridView.getVisibility() == View.VISIBLE) {
                gridView.refreshItems();
            }
        }
        // If the tapped view's tag is a MemberViewHolder, only that row's checkbox is set, which
        // avoids a full rebind. Otherwise the whole list is redrawn.
        if (selectListAdapter != null && multiSelect) {
            selectListAdapter.setCheckedIds(selectedIds);
            ListView listView = getListView();
            if (listView != null && listView.getVisibility() == View.VISIBLE) {
                boolean done = false;
                Object o = view.getTag();
                if (o instanceof GridItemViews.MemberViewHolder) {
                    GridItemViews.MemberViewHolder viewHolder = (GridItemViews.MemberViewHolder) o;
                    viewHolder.checkBox.setChecked(added);
                    done = true;
                }
                if (!done) {
                    selectListAdapter.notifyDataSetChanged();
                }
            }
        }

        // Single-select ends here: the tapped member goes back as JSON under text, together with
        // group_number.
        if (!multiSelect) {
            Intent data = new Intent();
            data.putExtra("text", info.toJson());
            data.putExtra("group_number", groupNumber);
            setResultAndFinish(data);
        } else {
            refreshSelection();
            refreshHorizontalView();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadMembers(long newId) {
        // Each select type uses its own request. For most of them the string passed along is the
        // same key buildMembersCacheKey uses for that type. Responses come back through
        // handleResponse.
        String userId = getCurrentUserId();
        if (selectType == 1) {
            getGroupService().getGroupMembers(userId, groupType, groupNumber, "group_members", true, newId, new WeakRefResponseListener(this));
        } else if (selectType == 2) {
            getGroupService().getGroupWorks(userId, groupNumber, newId, "work", true, new WeakRefResponseListener(this));
        } else if (selectType == 6 || selectType == 7 || selectType == 9) {
            getGroupService().getGroupAccountList(userId, groupNumber, newId, "account", true, new WeakRefResponseListener(this));
        } else if (selectType == 3) {
            getGroupService().getChatGroupAccounts(userId, groupNumber, "chat", true, new WeakRefResponseListener(this));
        } else if (selectType == 4) {
            // Type 4 branches on whether the current user manages the group: managers get the
            // class member query also used for type 13, and others get the child-group list.
            // buildMembersCacheKey makes the same check so the key follows.
            if (ContentQueries.GroupMember.isManager(getActivity(), groupNumber, userId, userId)) {
                ClassGroupLogic classGroupLogic = new ClassGroupLogic(getActivity().getApplicationContext());
                classGroupLogic.queryClassMembersByType(groupNumber, "4", messageType, newId, getCurrentUserId(), new WeakRefResponseListener(this));
            } else {
                getGroupService().getChildGroups(userId, groupNumber, "group_child", true, newId, new WeakRefResponseListener(this));
            }
        } else if (selectType == 5) {
            getGroupService().getActivityMembersList(getCurrentUserId(), groupNumber, "activity_members", true, new WeakRefResponseListener(this));
        } else if (selectType == 8) {
            getGroupService().getGroupManagers(getCurrentUserId(), groupNumber, "managers", true, newId, new WeakRefResponseListener(this));
        } else if (selectType == 11) {
            getGroupService().getIncludingPeopleList(groupNumber, categoryId, new WeakRefResponseListener(this));
        } else if (selectType == 12) {
            super.loadMembers(newId);
        } else if (selectType == 13) {
            ClassGroupLogic classGroupLogic = new ClassGroupLogic(getActivity().getApplicationContext());
            classGroupLogic.queryClassMembersByType(groupNumber, "4", messageType, newId, getCurrentUserId(), new WeakRefResponseListener(this));
        } else if (selectType == 14) {
            getGroupService().getUserListByType(groupNumber, Integer.valueOf("2"), getCurrentUserId(), new WeakRefResponseListener(this));
        } else if (selectType == 18) {
            getGroupService().getCommendStudent(groupNumber, getCurrentUserId(), "1048", new WeakRefResponseListener(this));
        } else if (selectType == 19) {//加载学校学生列表
            // Type 19 needs the parent id from the local group row. If that row is missing, no
            // request is sent and the list stays as it was.
            ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
            if (info == null)
                return;
            String sUnitPid = info.getPId();
            getGroupService().getSchoolStudentList(getCurrentUserId(), "school_student_list", sUnitPid, true, new WeakRefResponseListener(this));
        } else if (selectType == 20) {
            // Types 20 and 21 always request from 0 instead of newId.
            getGroupService().getGroupMembers(getCurrentUserId(), groupType, groupNumber, "get_parent_list", "3", true, 0, new WeakRefResponseListener(this));
        } else if (selectType == 21) {//加载crm客户
            getGroupService().getGroupMembers(getCurrentUserId(), groupType, groupNumber, "customer", userType, true, 0, new WeakRefResponseListener(this));
        } else if (selectType == 22) {
            GroupManager groupManager = getGroupService();
            groupManager.queryAllTeacher(getCurrentUserId(), groupType, groupNumber, "all_teacher", true, new WeakRefResponseListener(this));
        } else {
            super.loadMembers(newId);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes members, the same list the strip adapter shows.
        GroupRelationInfo info = members.get(position);
        if (info == null)
            return;
        String sNumber = info.getUserId();
        if (StringUtils.isEmpty(sNumber))
            return;
        // A strip tap removes the member from every selection list: user ids, header ids, row ids
        // and header group infos. This undoes both list taps and header taps.
        if (selectedIds != null && selectedIds.contains(sNumber)) {
            selectedIds.remove(sNumber);
        }

        if (groupSelectedIds != null && groupSelectedIds.contains(sNumber)) {
            groupSelectedIds.remove(sNumber);
        }

        if (checkedIds != null && checkedIds.contains(info.getId())) {
            checkedIds.remove(info.getId());
        }
        // Removed by position, so this takes out exactly the tapped strip entry even if an equal
        // row appears twice.
        members.remove(position);
        if (selectedGroupInfos != null && selectedGroupInfos.contains(info)) {
            selectedGroupInfos.remove(info);
        }

        // After the removal, the strip, list checks, select-all state and header are all
        // refreshed, and then the hook is called.
        refreshHorizontalView();

        if (selectListAdapter != null) {
            selectListAdapter.setCheckedIds(selectedIds);
            selectListAdapter.notifyDataSetChanged();
        }
        refreshSelection();
        refreshCardHeader();
        onItemClickedHook();
    }

    /**
     * On item click in RecyclerView
     */
    @Override
    public void onItemClick2(View view, int position, GroupRelationInfo info) {

        if (info == null) {
            return;
        }
        // Header tap. The view's tag holds the checkbox, which is flipped to match the new state.
        String sNumber = info.getUserId();
        if (StringUtils.isEmpty(sNumber)) {
            return;
        }
        CheckBox checkBox = (CheckBox) view.getTag();
        view.setTag(checkBox);

        // An id already chosen is unchecked and removed from selectedIds, the header's selected
        // groups, the strip list and selectedGroupInfos. Otherwise it is added to all of them.
        if (selectedIds.contains(sNumber)) {
            checkBox.setChecked(false);
            selectedIds.remove(sNumber);
            cardHeaderView.getSelectGroups().remove(info);
            if(members != null)
                 members.remove(info);
            if(selectedGroupInfos != null) {
                selectedGroupInfos.remove(info);
            }
        } else {
            checkBox.setChecked(true);
            selectedIds.add(sNumber);
            cardHeaderView.getSelectGroups().add(info);
            if(members != null)
                 members.add(info);
            if(selectedGroupInfos != null)
                selectedGroupInfos.add(info);
        }

        // groupSelectedIds is toggled by its own membership, so it records header taps only,
        // separate from list taps.
        if (groupSelectedIds.contains(sNumber)) {
            groupSelectedIds.remove(sNumber);
        } else {
            groupSelectedIds.add(sNumber);
        }

        refreshHorizontalView();
    }

    /**
     * Select the members and finish this activity
     *
     * @param members    The selected members
     * @param allChecked Whether all members are selected
     */
    protected void finishWithSelection(ArrayList<GroupRelationInfo> members, boolean allChecked) {
        // Large fields are set to null before serializing, so Gson, which skips nulls by default,
        // leaves them out of the Intent extra. This changes the member objects themselves.
        Intent data = new Intent();
        if (members != null) {
            for (GroupRelationInfo info : members) {
                info.setMetaDatas(null);
                info.setUserRelations(null);
                info.setCommonJson(null);
                info.setAvatar((String) null);
                info.setIsAudit(null);
                info.setExtension(null);
                info.setPinyin(null);
                info.setCreateTime(null);
                info.setModifyTime(null);
            }
            data.putExtra("text", GsonUtil.getGson().toJson(members));
            // The passed list is cleared after serializing. When onClick calls this, chosenMembers
            // was filled from it beforehand with addAll, so chosenMembers keeps its entries.
            members.clear();
        } else {
            data.putExtra("text", "");
        }
        data.putExtra("select_all", allChecked);
        // With a message type and a card header, the ids of the header's selected groups are
        // collected and those groups are taken out of chosenMembers, leaving individual members.
        // For 1005 and 1264 the result opens a NormalActivity screen and this fragment is not
        // finished.
        if (!StringUtils.isEmpty(messageType)) {
            ArrayList<String> groupIds = new ArrayList<String>();
            if (cardHeaderView != null) {
                //Get group list from card header
                ArrayList<GroupRelationInfo> infos = cardHeaderView.getSelectGroups();

                if (infos != null && !infos.isEmpty()) {
                    for (GroupRelationInfo groupInfo : infos) {
                        groupIds.add(groupInfo.getGroupId());
                        if (chosenMembers.contains(groupInfo)) {
                            chosenMembers.remove(groupInfo);
                        }
                    }
                }
                if ("1005".equals(messageType) || "1264".equals(messageType)) {
                    Intent intent = NormalActivity.newSelectionIntent(getActivity(), groupId, groupName, groupNumber
                            , messageType, chosenMembers, groupIds);
                    startActivity(intent);
                    return;
                }
            }
        }
        setResultAndFinish(data);
    }

    public ArrayList<GroupRelationInfo> removeDuplicates(ArrayList<GroupRelationInfo> list) {
        // Keeps the first entry of each user id and removes later ones in place, returning the
        // same list. The inner loop runs from the end so a removal never shifts an index still to
        // be checked, and a null user id is never used as the key.
        if (list == null || list.isEmpty()) {
            return list;
        } else {
            for (int i = 0; i < list.size() - 1; i++) {
                // Example with user ids [a, b, a, c, b]: i=0 removes index 2, giving [a, b, c, b];
                // i=1 removes index 3, giving [a, b, c]; i=2 ends the loop.
                for (int j = list.size() - 1; j > i; j--) {
                    if (list.get(i).getUserId() != null && list.get(i).getUserId().equals(list.get(j).getUserId())) {
                        list.remove(j);
                    }
                }
            }
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<GridItem> finishActivity() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<GroupRelationInfo> excludeSelected(List<GroupRelationInfo> items) {
        // The parent filter runs first on the same list. After that, and only if a filter is set,
        // entries are removed in place.
        super.excludeSelected(items);
        if (items != null && !items.isEmpty()) {
            if ((filterIds != null && !filterIds.isEmpty())
                    || (showUserTypes != null && !showUserTypes.isEmpty())) {
                // Removed are null entries, members whose user id is in filterIds, and, when
                // showUserTypes is set, members whose type is not listed. Example: filterIds [u1],
                // showUserTypes [2]: u1 goes whatever its type, u2 of type 3 goes, u3 of type 2
                // stays.
                Iterator<GroupRelationInfo> it = items.iterator();
                while (it.hasNext()) {
                    GroupRelationInfo info = it.next();
                    if (info != null) {
                        if (filterIds == null || !filterIds.contains(info.getUserId())) {
                            if (showUserTypes != null && !showUserTypes.contains(info.getUserType())) {
                                it.remove();
                            }
                        } else {
                            it.remove();
                        }
                    } else {
                        it.remove();
                    }
                }
            }
        }
        return items;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped, because the code below
        // uses views and getActivity().
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // These request ids get only handleBizError here.
            case 264:
            case 267:
            case 277:
            case 282:
            case 283:
            case 289:
            case 306:
            case 312:
            case 319:
            case 337:
            case 364:
            case 2054:
                handleBizError(response);
                break;
            // With code 1 the card header reloads its members against selectedIds; any other code
            // shows the server message.
            case 2060: {
                BaseResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    if (showGroupInfo && cardHeaderView != null) {
                        cardHeaderView.loadMembers(this, getCurrentUserId(), groupId, selectedIds);
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                break;
            }
            default:
                super.handleResponse(response);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void updateMembers(List<GroupRelationInfo> items) {
        // The parent handles the display first. Everything else here applies only to multi-select.
        super.updateMembers(items);
        if (multiSelect) {
            // allMembers keeps this list object, and removeDuplicates then strips repeated user
            // ids from it in place; the cast throws if items is not an ArrayList.
            allMembers = (List) items;
            removeDuplicates((ArrayList<GroupRelationInfo>) allMembers);
            // With select_all and no preselected ids, the loaded user ids are added so the screen
            // opens with every member chosen. Ids passed in are kept as they are.
            if (selectAll) {
                if (allMembers != null && !allMembers.isEmpty()) {
                    if (selectedIds == null) {
                        selectedIds = new ArrayList<String>();
                        selectedIds.clear();
                    }
                    if (selectedIds.isEmpty()) {
                        for (GroupRelationInfo groupRelationInfo : allMembers) {
                            String number = groupRelationInfo.getUserId();
                            if (!selectedIds.contains(number)) {
                                selectedIds.add(number);
                            } else {
                                selectedIds.remove(number);
                            }
                        }
                    }
                    if (selectGridAdapter != null) {
                        selectGridAdapter.setSelectedIds(selectedIds);
                    }
                }
            }
            //Load the card head view data
            if (showGroupInfo && !groupRequested) {
                ensureHandler();
                ClassGroupLogic mTreeLogic = new ClassGroupLogic(getActivity().getApplicationContext());
                mTreeLogic.queryClassGroupList(getCurrentUserId(), groupNumber, groupId, new WeakRefResponseListener(SelectGroupMembersFragment.this));
                groupRequested = true;
            }
            //Do the filter for select members
            if (!showGroupInfo && multiSelect) {
                List<GroupRelationInfo> members = getGroupMembers();
                ArrayList<GroupRelationInfo> info = (ArrayList<GroupRelationInfo>) filterSelectedInfos(members);
                this.members.clear();
                if (info != null) {
                    this.members.addAll(info);
                    refreshHorizontalView();
                }
            }
            refreshSelection();
        }
    }

    public List<GroupRelationInfo> filterSelectedInfos(List<GroupRelationInfo> items) {
        // A null input gives null, the same value as no match.
        if (items == null) {
            return null;
        }
        //Append selected groups first
        appendSelectedGroups(items);

        //Match the selected ids against a copy of the items
        ArrayList<GroupRelationInfo> newItems = new ArrayList<>();
        newItems.addAll(items);
        // Result order follows selectedIds, not items. Example: selectedIds [b, a] with items [a,
        // b] gives [b, a].
        ArrayList<GroupRelationInfo> infos = new ArrayList<GroupRelationInfo>();
        if (selectedIds != null) {
            for (String id : selectedIds) {
                for (GroupRelationInfo info : newItems) {
                    if (id.equals(info.getUserId()))
                        infos.add(info);
                }
            }
        }
        // Duplicates by user id are dropped. An empty result is turned into null, which every
        // caller checks.
        removeDuplicates(infos);
        newItems.clear();
        return infos.isEmpty() ? null : infos;
    }


    /**
     * Init the horizontal view
     *
     * @param rootView the root view
     */
    protected synchronized void initHorizontalSelect(View rootView) {
        // Display mode 1 gets no strip, so horizontalSelectView stays null.
        if (defaultShowType == 1) {
            return;
        }

        horizontalSelectView = (HorizontalSelectGroupMemberView) rootView.findViewById(R.id.recyler_root_view);
        // The adapter is made once over members. If the view is created again, the same adapter is
        // attached to the new strip view and given the listener again.
        if (adapter == null) {
            adapter = new HorizontalMemberAdapter(members, getActivity());
            adapter.setMemberView(horizontalSelectView);
        }
        horizontalSelectView.setAdapter(adapter);
        //Init the item click listener
        adapter.setItemClickListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void updateTitle(String groupNumber) {
        // Types 3, 8, 13 and 14 set a title and then reach the subtitle line at the end. Types 10,
        // 11 and 12 return early, and every other type defers to the parent.
        int title;
        if (selectType == 3) {
            title = R.string.select_group_to_view_members_title;
            UIAction.setTitleRes(this, title);
            groupNumber = StringUtils.nonNull(groupNumber);
        } else if (selectType == 8) {
            // Whichever title is picked here, a non-zero titleRes from the arguments replaces it.
            title = selectPlaceReserve ? R.string.select_reserve_person : R.string.crm_contract_to;
            if (selectPlaceReserve) {
                UIAction.setTitleRes(this, title);
            } else {
                UIAction.setTitleRes(this, title);
            }
            title = titleRes;
            if (title != 0) {
                UIAction.setTitleRes(this, title);
            }
            groupNumber = StringUtils.nonNull(groupNumber);
        } else if (selectType == 10) {
            // Type 10 hides the subtitle and centers the title in its RelativeLayout parent. If
            // there is no view yet, it falls back to the parent's title.
            View content = getView();
            if (content == null) {
                super.updateTitle(groupNumber);
                return;
            }
            TextView titleView = (TextView) content.findViewById(R.id.title_text);
            title = R.string.select_message_at_member_title;
            UIAction.setTitleRes(this, title);
            TextView textView = (TextView) content.findViewById(R.id.sub_title_text);
            textView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            titleView.setLayoutParams(layoutParams);
            return;
        } else if (selectType == 11) {
            title = R.string.publish_hand_over_including_people;
            UIAction.setTitleRes(this, title);
            return;
        } else if (selectType == 12) {
            title = R.string.publish_hand_over_inheritor_people;
            UIAction.setTitleRes(this, title);
            return;
        } else if (selectType == 13) {
            if (!StringUtils.isEmpty(SelectGroupMembersFragment.this.title)) {
                UIAction.setTitleText(this, SelectGroupMembersFragment.this.title);
            } else {
                UIAction.setTitleRes(this, R.string.encourage_title);
            }
            // Types 13 and 14 show the group name as subtitle instead of the number passed in.
            groupNumber = this.groupName;
        } else if (selectType == 14) {
            title = R.string.publish_approval_person;
            UIAction.setTitleRes(this, title);
            groupNumber = this.groupName;
        } else {
            super.updateTitle(groupNumber);
            return;
        }
        UIAction.setSubTitleText(this, groupNumber);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.title_right_img_btn) {
            // Confirming with nothing selected: if allowed, types 1 and 2 return an empty text
            // with select_all false, and other types return an empty Intent. Otherwise type 13
            // shows its own tip, the rest show the title hint, and the screen stays open.
            if (selectedIds == null || selectedIds.isEmpty()) {
                // 允许空选择。
                if (allowEmpty) {
                    if (2 == selectType || 1 == selectType) {
                        finishWithSelection(null, false);
                    } else {
                        setResultAndFinish(new Intent());
                    }
                } else {
                    // 鼓励操作成员提示
                    if (selectType == 13) {
                        showShortToast(R.string.please_select_encourage_person_tip);
                        return;
                    }
                    showSelectPrompt();
                }
                return;
            }
            // With ids selected but no members loaded, the tap does nothing.
            List<GroupRelationInfo> members = getGroupMembers();
            if (members == null || members.isEmpty()) {
                return;
            }
            ArrayList<GroupRelationInfo> selectMembers = (ArrayList<GroupRelationInfo>) getSelectedMembers(members, true);
            // Types 11 and 12 take at most 8 members; choosing 9 shows a message and keeps the
            // screen open.
            if (selectType == 12 || selectType == 11) {
                if (selectMembers != null && selectMembers.size() > 8) {
                    showShortToast(getString(R.string.publish_hand_over_most_people));
                    return;
                }
            }
            if (selectMembers != null) {
                // chosenMembers holds the members of the latest confirmation. finishWithSelection
                // reads it for the follow-up screen.
                if (chosenMembers == null) {
                    chosenMembers = new ArrayList<GroupRelationInfo>();
                }
                chosenMembers.clear();
                chosenMembers.addAll(selectMembers);
            }
            finishWithSelection(selectMembers, allSelected);
        } else if (id == R.id.group) {//全选的逻辑的处理。
            // Select-all row. If everything is already selected, it clears all three lists and,
            // with the header on, puts back the ids and infos chosen by header taps, so header
            // choices survive.
            if (allSelected) {
                if (selectedIds != null) {
                    selectedIds.clear();
                }
                if (checkedIds != null) {
                    checkedIds.clear();
                }
                if (this.members != null) {
                    this.members.clear();
                }
                // groupSelectedIds is never null here because onCreate creates it.
                if (showGroupInfo && !groupSelectedIds.isEmpty()) {
                    for (String number : groupSelectedIds) {
                        selectedIds.add(number);
                    }
                    if (selectedGroupInfos != null && !selectedGroupInfos.isEmpty())
                        this.members.addAll(selectedGroupInfos);
                }
            } else {
                if (selectedIds == null) {
                    selectedIds = new ArrayList<String>();
                }
                if (checkedIds == null) {
                    checkedIds = new ArrayList<Long>();
                }
                // Otherwise each loaded member's user id and row id are added. A member enters the
                // strip only when its row id was not already checked, which stops it appearing
                // twice.
                if (allMembers != null && !allMembers.isEmpty()) {
                    Iterator<GroupRelationInfo> it = allMembers.iterator();
                    while (it.hasNext()) {
                        GroupRelationInfo info = it.next();
                        String number = info.getUserId();
                        if (!selectedIds.contains(number)) {
                            selectedIds.add(number);
                        }
                        // A member without a row id still gets its user id selected but never
                        // enters the strip.
                        if(info.getId() != null){
                            long memberId = info.getId();
                            if (!checkedIds.contains(memberId)) {
                                checkedIds.add(memberId);
                                if(multiSelect && defaultShowType != 1 && !this.members.contains(info))
                                  this.members.add(info);
                            }
                        }
                    }
                }
            }
            refreshSelection();
            refreshHorizontalView();
            onItemClickedHook();
        } else if (id == R.id.title_right_btn) {
            // Type 3 opens the group chat. In single-panel mode this screen also finishes with an
            // empty result; in dual-panel mode it stays.
            if (selectType == 3) {
                if (groupNumber == null) {
                    return;
                }
                if (!isInDualPanel()) {
                    Intent intent = Chat.newIntent(getActivity(), groupNumber, "2", groupName);
                    Chat.setFlag(intent, true);
                    startActivity(intent);
                    setResultAndFinish(new Intent());
                } else {
                    Intent intent = Chat.newIntent(getActivity(), groupNumber, "2", groupName);
                    Chat.setFlag(intent, true);
                    startActivity(intent);
                }
            } else {
                super.onClick(view);
            }
        } else {
            super.onClick(view);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launch arguments. A key that is absent leaves the field as declared or takes the default
        // passed to the getter; for example, a missing max_count keeps the limit at
        // Integer.MAX_VALUE.
        Bundle data = getArguments();
        if (data != null) {
            if (data.containsKey("show_group_info")) {
                showGroupInfo = data.getBoolean("show_group_info");
            }
            if (data.containsKey("selected_ids_in")) {
                selectedIds = data.getStringArrayList("selected_ids_in");
            }
            if (data.containsKey("filter_ids")) {
                filterIds = data.getStringArrayList("filter_ids");
            }
            multiSelect = data.getBoolean("multi_select", false);
            selectType = data.getInt("select_type", 0);
            selectAll = data.getBoolean("select_all", false);
            showUserTypes = data.getStringArrayList("show_user_types");
            showSelectAll = data.getBoolean("show_select_all", true);
            maxCount = data.getInt("max_count", Integer.MAX_VALUE);
            maxCountErrorMsg = data.getInt("max_count_error_msg", 0);
            allowEmpty = data.getBoolean("allowEmpty", false);
            title = data.getString("title");
            selectPlaceReserve = data.getBoolean("select_place_reserve", false);
            titleRes = data.getInt("title_res");
            data.getString("simple_message");
            if (data.containsKey("message_type")) {
                messageType = data.getString("message_type");
            }
            categoryId = data.getString("category_id");
            userType = data.getString("user_type");
        }
        // These lists are created when absent so that onClick, onItemClick2 and
        // toggleMemberSelection can use them. selectedGroupInfos is made only when the header is
        // shown, and code elsewhere checks it for null.
        if (selectedIds == null) {
            selectedIds = new ArrayList<String>();
        }
        if (groupSelectedIds == null) {
            groupSelectedIds = new ArrayList<String>();
        }
        if (showGroupInfo && selectedGroupInfos == null) {
            selectedGroupInfos = new ArrayList<>();
        }
        // Init the data for horizontal item
        if (members == null) {
            members = new ArrayList<GroupRelationInfo>();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // selectedIds is cleared when the view goes. The grid and list adapters were given this
        // same list, so they see it empty too.
        if (selectedIds != null) {
            selectedIds.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        filterIds = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Type 13 hides the search bar.
        if (selectType == 13) {
            LinearLayout layout = searchBarLayout;
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
        }
        // Type 3 shows a group chat button when the local group row is flagged as a chat.
        // Multi-select shows the confirm button and sets up the strip, returning before the hide
        // below. All other cases hide the confirm button, since a tap returns directly.
        if (selectType == 3) {
            ContentQueries.GroupInfo2 groupEntry = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
            if (groupEntry != null) {
                if (1 == groupEntry.getIsChat()) {
                    UIAction.setRightTitleButton(getView(), R.string.group_chat, this);
                }
            }
        } else if (multiSelect) {
            UIAction.setRightImageButton(getView(), R.drawable.ic_ok, this);
            initHorizontalSelect(view);
            return;
        }
        view.findViewById(R.id.title_right_img_btn).setVisibility(View.GONE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void popFragment() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addListHeaders() {
        // The card header is added first, so it sits above the select-all row in the list.
        if (showGroupInfo) {
            initCardHeader();
        }
        if (showSelectAll) {
            View selectAllView = LayoutInflater.from(getActivity()).inflate(R.layout.select_all_view, getListView(), false);
            // For message types 1005 and 1264, the divider under the row is shown.
            if (!StringUtils.isEmpty(messageType) && ("1005".equals(messageType) || "1264".equals(messageType))) {
                selectAllView.findViewById(R.id.devider).setVisibility(View.VISIBLE);
            }
            // The field holds the inner row with id group, which onClick matches. The inflated
            // wrapper is what goes into the list as the header.
            this.selectAllView = selectAllView.findViewById(R.id.group);
            this.selectAllView.setOnClickListener(this);
            selectAllCheckBox = (CheckBox) selectAllView.findViewById(R.id.checkbox);
            selectAllText = (TextView) selectAllView.findViewById(R.id.text);
            selectAllText.setText(R.string.select_all);

            // Starts hidden; refreshSelection hands it to updateSelectAll once members are loaded.
            this.selectAllView.setVisibility(View.GONE);
            getListView().addHeaderView(selectAllView, null, false);
            // The row's background depends on whether the list is sorted by name, and the padding
            // is kept.
            if (!isSortByName()) {
                UIAction.setBackgroundKeepPadding(this.selectAllView, R.drawable.bg_notify_list_item);
            } else {
                UIAction.setBackgroundKeepPadding(this.selectAllView, R.drawable.bg_input_line_divider_none);
            }
        }
    }

    @Override
    protected String buildMembersCacheKey() {
        // A type 4 manager uses the class key, as type 13 does.
        String accountNumber = getCurrentUserId();
        // Defaults to account. Each type maps to the same string its request in loadMembers uses
        // where one is passed, and the key combines the user id, that string and the group number.
        String groupKey = "account";
        if (selectType == 1) {
            groupKey = "group_members";
        } else if (selectType == 2) {
            groupKey = "work";
        } else if (selectType == 6 || selectType == 7 || selectType == 9) {
            groupKey = "account";
        } else if (selectType == 3) {
            groupKey = "chat";
        } else if (selectType == 4) {
            if (!ContentQueries.GroupMember.isManager(getActivity(), groupNumber, accountNumber, accountNumber)) {
                groupKey = "group_child";
                ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                        ClassTreeContract.GUris.gUri, groupNumber, accountNumber);
                // For a non-manager whose group row has vtype 22, the key is built without the
                // group number.
                if (info != null && "22".equals(info.getVType())) {
                    return GroupManager.buildGroupFileKey(accountNumber, "group_child", null, null);
                }
            } else {
                return ClassGroupLogic.buildClassKey(accountNumber, groupNumber, "4");
            }
        } else if (selectType == 5) {
            groupKey = "activity_members";
        } else if (selectType == 8) {
            groupKey = "managers";
        } else if (selectType == 11) {
            groupKey = "including_people";
        } else if (selectType == 12) {
            return super.buildMembersCacheKey();
        } else if (selectType == 13) {
            return ClassGroupLogic.buildClassKey(getCurrentUserId(), groupNumber, "4");
        } else if (selectType == 14) {
            groupKey = "2";
        } else if (selectType == 18) {
            groupKey = "1048";
        } else if (selectType == 19) {
            groupKey = "school_student_list";
        } else if (selectType == 20) {
            groupKey = "get_parent_list";
        } else if (selectType == 21) {
            groupKey = "customer";
        } else if (selectType == 22) {
            groupKey = "all_teacher";
        } else {
            return super.buildMembersCacheKey();
        }
        if (!StringUtils.isEmpty(groupKey)) {
            return GroupManager.buildGroupFileKey(accountNumber, groupKey, groupNumber, null);
        }
        return super.buildMembersCacheKey();
    }

    /**
     * List adapter whose checkboxes follow a list of user ids. Rows without a user id show no
     * checkbox and are not enabled.
     */
    public class MemberSelectAdapter extends MemberListAdapter {

        /**
         * Holds the list the caller passes, which contains user ids; it shadows the fragment's
         * checkedIds, which holds row ids.
         */
        private List<String> checkedIds;

        public MemberSelectAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindCheckBox(GroupRelationInfo itemData, GridItemViews.MemberViewHolder viewHolder) {
            // Outside select mode, and for rows without a user id, the checkbox is hidden, so it
            // never shows a stale state.
            if (!isSelectMode() || itemData == null || itemData.getUserId() == null) {
                viewHolder.checkBox.setVisibility(View.GONE);
                return;
            }

            viewHolder.checkBox.setChecked(checkedIds != null && checkedIds.contains(itemData.getUserId()));
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        }

        @Override
        protected boolean isEnabledForType(int position, int viewType) {
            // Only rows of view type 1 that carry a user id are enabled; every other row cannot be
            // clicked.
            if (viewType == 1) {
                GroupRelationInfo itemData = (GroupRelationInfo) getItem(position);
                if (itemData == null || itemData.getUserId() == null) {
                    return false;
                }
                return true;
            }
            return false;
        }

        public void setCheckedIds(List<String> checkedIds) {
            this.checkedIds = checkedIds;
        }
    }

    /**
     * 列表网格适配器。
     */
    class SelectMemberGridAdapter extends MemberGridAdapter {

        /**
         * Grid selection is looked up by user id in this list, which setSelectedIds replaces.
         */
        private ArrayList<String> selectedIds;

        public SelectMemberGridAdapter(Context context, String userId, boolean selectMode) {
            super(context, userId);
        }


        @Override
        public View getView(View convertView, LayoutInflater inflater,
                      ViewGroup parent, int position) {

            CheckableViewHolder holder;
            View view = convertView;
            // Views are recycled through the tag. The checkbox is registered with the
            // CheckableChild item view and made non-clickable, so taps land on the item.
            if (view == null) {
                view = getInflater().inflate(R.layout.grid_item_select, parent, false);
                holder = new CheckableViewHolder();
                view.setTag(holder);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                ((CheckBoxView.CheckableChild) view).setCheckableChild(holder.checkBox);
                holder.checkBox.setClickable(false);
            } else {
                holder = (CheckableViewHolder) view.getTag();
            }

            GroupRelationInfo itemData = (GroupRelationInfo) getItem(position);
            if (itemData != null) {
                holder.name.setText(StringUtils.nonNull(itemData.getName()));

                // ensureGridView returns 0 in this class, so the avatar is loaded only when the
                // item's load-more flag is empty, and the flag is left unchanged.
                int vt = ensureGridView();
                String needLoadMore = itemData.getIsNeedLoadMore();
                if (vt != 0 && StringUtils.isEmpty(needLoadMore)) {
                    ImageLoaderUtils.displayAvatar(holder.icon, itemData.getAvatar());
                    itemData.setIsNeedLoadMore(String.valueOf(vt));
                } else if (StringUtils.isEmpty(needLoadMore)) {
                    ImageLoaderUtils.displayAvatar(holder.icon, itemData.getAvatar());
                }

                // A checked item returns early. Every other path, including a null item, ends with
                // the checkbox cleared, which resets recycled views that still carry an old check.
                if (selectedIds != null && selectedIds.contains(itemData.getUserId())) {
                    holder.checkBox.setChecked(true);
                    return view;
                }
            } else {
                holder.name.setText("");
                ImageLoaderUtils.cancelDisplayTask(holder.icon);
                holder.icon.setImageResource(R.drawable.ic_avatar_def_2);
            }

            holder.checkBox.setChecked(false);
            return view;
        }

        public void setSelectedIds(final ArrayList<String> ids) {
            selectedIds = ids;
        }

        /**
         * The grid holder plus the checkbox that getView sets from selectedIds.
         */
        public class CheckableViewHolder extends MemberGridAdapter.ViewHolder {
            public CheckBox checkBox;

            public CheckableViewHolder() {
                super();
            }
        }
    }
}
