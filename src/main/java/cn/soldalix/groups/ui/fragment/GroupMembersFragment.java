/*
 * Shows a group's members either as a searchable, sectioned list or as an avatar grid, and the
 * title's right image button switches between the two. The list and grid views are inflated lazily
 * from ViewStubs, so adapter and view fields may still be null when data arrives. On activity
 * creation it shows a cached member response and cached count stats, asks GroupManager for fresh
 * members, and registers broadcast receivers that reload, retitle or close the screen. Every
 * member payload passes through handleMembersResponse and updateMembers, which drop removed ids,
 * sort, build the section index and push the lists into whichever adapters exist. Grid deletions
 * go through a confirm dialog, exitGroups with request id 268, and a full refetch.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.Versions;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.TsData;
import cn.soldalix.groups.logic.transport.data.UserStatResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ContactListView;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.ui.view.SectionIndexerView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridItemViewFactory;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.SectionBuilder;
import cn.soldalix.groups.utils.SectionIndex;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The fragment is the listener for most of what it creates: clicks on header rows and the delete
 * icon, grid taps, search bar events, list scrolling and grid measuring. Network replies reach
 * onResponse through WeakRefResponseListener(this).
 */
@FragmentName("GroupMembersFragment")
public class GroupMembersFragment extends BaseFragment implements View.OnClickListener, MemberGridView.OnGridItemClickListener, AdapterView.OnItemClickListener, SearchBar.OnSearchListener, Selectable, AbsListView.OnScrollListener, MemberGridView.OnMeasureListener {
    /**
     * Read from the "default_show" argument in onCreate. A value of 1 builds the grid first; any
     * other value shows the search bar and builds the list.
     */
    public int defaultShowType = 0;
    /**
     * 1 means sorted by name with a section indexer (see isSortByName); 2 means the role-sorted
     * layout with an inserted title row; any other value shows members in the order the server
     * sent them. ensureListView replaces it from AppPrefs unless the group type is "5".
     */
    public int viewMode = 1;
    /**
     * The filtered but unsorted list last stored by updateMembers. startSelectMembers collects its
     * user ids so existing members cannot be picked again.
     */
    public List<GroupRelationInfo> groupMembers;
    protected String groupId;
    protected String groupNumber;
    protected String groupName;
    protected String groupType;
    protected SearchBar searchBar;
    protected SectionIndexerView sectionIndexer;
    protected View extraView;
    protected View clientContactView;

    protected View myInfoView;

    /**
     * 找人加群.
     */
    protected View addMembersView;

    /**
     * 未激活成员.
     */
    protected TextView unSignMobileNum;
    protected View unSignView;

    protected View classGroupInfoView;
    protected int unActiveCount;
    protected View removeMembersView;
    /**
     * Ids of the members ticked in list select mode. The same list object is passed to listAdapter
     * through setCheckedIds. It is cleared when select mode ends and after a removal succeeds.
     */
    protected ArrayList<Long> checkedIds;
    protected MemberGridExtGridView membersGrid;
    protected LinearLayout searchBarLayout;
    /**
     * Ids removed successfully from this screen, kept without duplicates. excludeSelected strips
     * them from every later member list, so a cached or slower response cannot bring them back.
     * Only onDestroyView clears it.
     */
    private ArrayList<Long> removedIds;
    /**
     * While false, a member tap opens that member's info page instead of toggling its check.
     * onBackPressed leaves select mode and consumes the back press.
     */
    private boolean selectMode;
    private ImageButton switchButton;
    private TextView unActiveCountText;
    private View unActiveView;
    private SectionIndex sectionIndex;
    public ListView listView;
    private MemberListAdapter listAdapter;
    private MemberGridAdapter gridAdapter;
    private SectionIndexerView teacherStudentIndexer;
    /**
     * Extra grid cells from finishActivity, kept so onDestroyView can clear them.
     */
    private List<GridItem> extraItems;
    /**
     * The list handed to the grid adapter. It is null in viewMode 2 and when there are no members.
     */
    private List<GroupRelationInfo> sortedMembers;
    /**
     * Raw List because in viewMode 2 it mixes a String title row with GroupRelationInfo entries.
     * The list adapter draws non-member entries as section rows.
     */
    private List displayMembers;
    private String titleOverride;
    private EditText searchEditText;
    private View listContainer;
    /**
     * Set only by addListHeaders, so in grid-first mode no count refresh is sent, whether on
     * creation or from MemberChangeReceiver.
     */
    private boolean needMemberCountRefresh;
    private MessageDialog dialog;
    private boolean showHeader;

    private String parentGroupNumber;
    private String parentGroupName;
    private String showType;
    private boolean showTeacher;
    /**
     * The current user's member role string, read once by applyDisplayMode. "1" adds the
     * remove-members footer, sets grid flag 3 and keeps the add-members row visible in TO_B
     * builds.
     */
    private String cachedMode;
    private GroupManager groupRequest;

    private MemberChangeReceiver memberChangeReceiver;
    private ExitGroupReceiver exitReceiver;
    private BroadcastReceiver groupNameReceiver;
    private MGReceiver closeReceiver;

    /**
     * Set by MemberChangeReceiver on an ADD_PERSON broadcast. onResume then closes the screen
     * unless resultReturned is true.
     */
    private boolean addPersonPending;
    /**
     * Set after request code 1 returns RESULT_OK. It stops onResume from closing the screen a
     * second time after setResultAndFinish.
     */
    private boolean resultReturned;
    /**
     * Set by ExitGroupReceiver when the broadcast names this group. The close is deferred to
     * onResume.
     */
    private boolean groupExited;
    /**
     * Computed in onActivityCreated after the cached response has been handled. While it is still
     * false, an empty cached list is ignored.
     */
    private boolean isManager;
    private ArrayList<GroupRelationInfo> filteredMembers;
    private TextView countSummaryText;
    private ImageView arrowView;

    /**
     * Only consumes the back press while in select mode. In that mode it clears the checks,
     * redraws the rows without checkboxes and restores the title. Returning false lets the host
     * handle back normally.
     */
    @Override
    public boolean onBackPressed() {
        if (selectMode) {
            selectMode = false;
            switchButton.setVisibility(View.VISIBLE);
            if (checkedIds != null) {
                checkedIds.clear();
            }
            if (listAdapter != null) {
                listAdapter.setSelectMode(false);
                listAdapter.notifyDataSetChanged();
            }
            updateTitle(groupName);
            return true;
        }
        return false;
    }

    /**
     * Runs once: a non-null listContainer is the guard. It returns quietly if the fragment has no
     * view yet or the stub is gone. The order matters. applyDisplayMode must run before
     * addListHeaders, because the header rules read cachedMode. Headers must be added before
     * setAdapter, as older ListView versions require.
     */
    protected synchronized void ensureListView() {
        if (listContainer != null) {
            return;
        }

        View root = getView();
        if (root == null) {
            return;
        }

        ViewStub listStub = (ViewStub) root.findViewById(R.id.list_view_stub);
        if (listStub == null) {
            return;
        }
        View view = listStub.inflate();
        listContainer = view;
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        // The stub layout carries its own search_bar_layout. Detaching it leaves the one found in
        // onViewCreated as the only search bar on screen.
        View searchBarLayoutView = view.findViewById(R.id.search_bar_layout);
        ((ViewGroup) searchBarLayoutView.getParent()).removeView(searchBarLayoutView);

        applyDisplayMode();

        if (showHeader) {
            addListHeaders();
        }
        // An empty hook here that subclasses can use during list setup.
        popFragment();
        // An index built earlier by updateMembers is reused, for example when a cached response
        // arrived while only the grid existed. Otherwise an empty one is used.
        if (sectionIndex == null) {
            sectionIndex = new SectionIndex(false);
        }
        int indexerBackground = getSectionIndexerDrawable();
        sectionIndexer = UIAction.setupListIndexer(
                view, R.id.section_indexer, indexerBackground, SectionIndexerView.SECTION_MODE, sectionIndex, listView);

        // A second indexer that shares the same SectionIndex. updateMembers hides it in name-sort
        // mode.
        teacherStudentIndexer = UIAction.setupListIndexer(
                view, R.id.teacher_student_indexer, R.drawable.tearcher_student, SectionIndexerView.TEACHER_MODE,
                sectionIndex, listView);

        // The adapter gets displayMembers as they stand, so members loaded while the grid was
        // showing appear at once.
        listAdapter = createListAdapter();
        listAdapter.setItems(displayMembers);
        listView.setAdapter(listAdapter);

        // Read after the adapter has been filled, so a saved sort type only affects ordering from
        // the next updateMembers call.
        if (!"5".equals(groupType)) {
            viewMode = AppPrefs.getSortType(getActivity(), groupNumber);
        }
    }

    protected void popFragment() {
    }

    protected List<GridItem> finishActivity() {
        return null;
    }

    /**
     * Group types "2", "5", "6", "12", "13" and "14" get the class-style indexer background; every
     * other type gets the default one.
     */
    protected int getSectionIndexerDrawable() {
        if ("2".equals(groupType) || "12".equals(groupType) ||
                "13".equals(groupType) || "14".equals(groupType) ||
                "6".equals(groupType) || "5".equals(groupType)) {
            return R.drawable.section_indexer_class;
        }

        return R.drawable.section_indexer;
    }

    /**
     * The current user id is given to the adapter as its search key. bindCheckBox and
     * isEnabledForType use it to keep that user from being ticked in select mode.
     */
    protected MemberListAdapter createListAdapter() {
        MemberListAdapter adapter = new MemberListAdapter(getActivity());
        adapter.setSearchKey(getCurrentUserId());
        return adapter;
    }

    /**
     * Needs the group's content-provider row. Without one it adds no rows and
     * needMemberCountRefresh stays false. Trace for type "2", role "0", isInvite 1 and a flag
     * other than "g": the class-info and add-members rows are added, the un-sign row and remove
     * footer are not, and the class-info row gets the no-divider background.
     */
    protected void addListHeaders() {
        ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
        if (groupInfo == null) {
            return;
        }

        // The same flag/role/type test also guards the un-sign row below, so the count refresh is
        // requested exactly when that row exists.
        if (!"g".equals(groupInfo.getFlag()) &&
                ("1".equals(cachedMode) ||
                        (!"2".equals(groupType) && !"18".equals(groupType)))) {
            needMemberCountRefresh = true; // 组成员操作后是否需要刷新成员数量
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        if ("16".equals(groupType)) {
            clientContactView = addHeaderItem(inflater, R.drawable.ico_customer_contacts, getString(R.string.crm_client_info_contacts), "client_contact");
        }
        if ("2".equals(groupType)) {
            classGroupInfoView = addHeaderItem(inflater, R.drawable.ic_group_members_list_information, getString(R.string.class_group_info_title), "class_group_info");
        }

        // isInvite widens only the add-members test. For types "2" and "18", invite permission
        // alone is enough to show that row.
        int isInvite = groupInfo.getIsInvite();
        if (!"g".equals(groupInfo.getFlag()) &&
                ("1".equals(cachedMode) ||
                        (1 == isInvite
                                || (!"2".equals(groupType) && !"18".equals(groupType))))) {
            addMembersView = addHeaderItem(inflater, R.drawable.ic_group_members_list_add,
                    getString("16".equals(groupType)
                            ? R.string.group_members_add_client_members
                            : R.string.group_members_add_members), "add_members");
        }

        if (!"g".equals(groupInfo.getFlag()) &&
                ("1".equals(cachedMode) ||
                        (!"2".equals(groupType) && !"18".equals(groupType)))) {
            // Uses the list-row layout so it can show a count in mobile_num. updateCounts fills
            // that text, or hides the row when nobody is unactive.
            unSignView = addListItem(inflater, R.drawable.ico_notsignin, getString(R.string.group_un_sign_members), "un_sign_members");
            unSignMobileNum = (TextView) unSignView.findViewById(R.id.mobile_num);
            UIAction.setBackgroundKeepPadding(unSignView, R.drawable.bg_pref_item_divider_none);
        }

        // Footer only for role "1". Its click opens the remove screen with the current user
        // disabled.
        if ("1".equals(cachedMode)) {
            removeMembersView = addFooterItem(inflater, R.drawable.ic_grid_del,
                    getString("16".equals(groupType) ? R.string.group_members_remove_client_members : R.string.group_members_remove_members), "remove_members");
        }

        // For a non-"1" role there is no footer below, so the class-info row drops its divider
        // background.
        if (classGroupInfoView != null && !"1".equals(cachedMode)) {
            UIAction.setBackgroundKeepPadding(classGroupInfoView, R.drawable.bg_pref_item_divider_none);
        }
    }

    /**
     * In grid-first mode, applyDisplayMode runs before the grid exists, so it only caches the
     * role; ensureGridView calls it again afterwards. The search bar is wired only on the list
     * path.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        switchButton = UIAction.setRightImageButton(view, R.drawable.ic_switch_to_grid, this);

        if (defaultShowType == 1) {
            applyDisplayMode();
            ensureGridView();
            switchButton.setImageResource(R.drawable.ic_switch_to_list);
        } else {
            searchBarLayout = (LinearLayout) view.findViewById(R.id.search_bar_layout);
            searchBar = (SearchBar) view.findViewById(R.id.search_bar);
            searchBar.setOnSearchListener(this);
            searchEditText = searchBar.getEditText();
            searchBarLayout.setVisibility(View.VISIBLE);
            // Keeps the soft keyboard closed when the list first opens, even though the search
            // field is on screen.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            ensureListView();
        }
        // Hidden in both branches right after its image was set to match the starting mode.
        switchButton.setVisibility(View.GONE);
    }

    /**
     * Wraps the row in a new LinearLayout so the inflated row has a parent for its layout params.
     * The wrapper is added as a non-selectable header, so taps arrive only through the row's own
     * click listener, with the tag string telling onClick which row it was. The inner row is
     * returned so callers can hide it.
     */
    protected View addListItem(LayoutInflater inflater, int iconId, CharSequence text, String tag) {
        LinearLayout root = new LinearLayout(getActivity());

        View header = inflater.inflate(R.layout.group_member_list_item, root, false);
        ImageView image = (ImageView) header.findViewById(R.id.icon);
        image.setImageResource(iconId);

        TextView textView = (TextView) header.findViewById(R.id.name);
        textView.setText(text);

        View checkView = header.findViewById(R.id.checkbox);
        checkView.setVisibility(View.GONE);

        header.setTag(R.id.tag_obj, tag);
        root.addView(header);
        header.setOnClickListener(this);
        listView.addHeaderView(root, null, false);

        return header;
    }

    /**
     * Same wrapping as addListItem but with the header layout and no checkbox. The tag string is
     * what onClick's item branch switches on.
     */
    protected View addHeaderItem(LayoutInflater inflater, int iconId, CharSequence text, String tag) {
        LinearLayout root = new LinearLayout(getActivity());

        View header = inflater.inflate(R.layout.group_member_header_item, root, false);
        ImageView image = (ImageView) header.findViewById(R.id.icon);
        image.setImageResource(iconId);
        TextView textView = (TextView) header.findViewById(R.id.title);
        textView.setText(text);

        header.setTag(R.id.tag_obj, tag);
        root.addView(header);
        header.setOnClickListener(this);
        listView.addHeaderView(root, null, false);

        return header;
    }

    /**
     * Mirrors addHeaderItem, but adds the wrapper as a list footer, so the row stays below all
     * members.
     */
    protected View addFooterItem(LayoutInflater inflater, int iconId, CharSequence text, String tag) {
        LinearLayout root = new LinearLayout(getActivity());

        View footer = inflater.inflate(R.layout.group_member_header_item, root, false);
        ImageView image = (ImageView) footer.findViewById(R.id.icon);
        image.setImageResource(iconId);

        TextView textView = (TextView) footer.findViewById(R.id.title);
        textView.setText(text);

        footer.setTag(R.id.tag_obj, tag);

        root.addView(footer);
        footer.setOnClickListener(this);

        listView.addFooterView(root, null, false);

        return footer;
    }

    /**
     * Subclasses can override this to use another layout, as long as it keeps the ids looked up
     * here, such as the two ViewStubs and the search bar.
     */
    protected int getLayoutResId() {
        return R.layout.group_members;
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    /**
     * The order matters. The stored group name replaces the argument, groupRequest must exist
     * before loadMembers or refreshMemberCount use it, and the cached response is drawn before the
     * network request so the screen is not empty while it waits.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();

        ContentQueries.GroupInfo2 groupInfoCrmFinder = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                ClassTreeContract.GUris.gUri, groupNumber, userId);
        if (groupInfoCrmFinder != null) {
            groupName = groupInfoCrmFinder.getName();
        }

        updateTitle(groupName);

        ensureHandler();
        groupRequest = new GroupManager(getActivity().getApplicationContext());
        String fileKey = buildMembersCacheKey();
        if (!StringUtils.isEmpty(fileKey)) {
            Long ts = null;
            GroupResp resp = Utility.readCacheFile(getActivity(), userId, fileKey, GroupResp.class);
            if (resp != null) {
                ts = resp.getTs();
                handleMembersResponse(resp);
            }

            isManager = ContentQueries.GroupMember.isManager(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());

            // A non-manager with a cached response sends the cache's timestamp; managers and first
            // loads send 0.
            if (!isManager && ts != null) {
                loadMembers(ts);
            } else {
                loadMembers(0);
            }
        }

        // The "Member_Count" key matches the tag that refreshMemberCount passes to the count
        // request.
        String countFileId = GroupManager.buildGroupFileKey(userId, "Member_Count",
                groupNumber, null);
        UserStatResp userStatResp = Utility.readCacheFile(getActivity(), userId, countFileId, UserStatResp.class);
        if (userStatResp != null && userStatResp.getCode() == 1) {
            updateCounts(userStatResp);
        }

        if (needMemberCountRefresh) {
            refreshMemberCount();
        }

        // Each of these four receivers is unregistered and nulled in onDestroyView.
        exitReceiver = new ExitGroupReceiver();
        GroupManager.registerReceiver2(
                getActivity(), exitReceiver, buildExitGroupFilter());

        memberChangeReceiver = new MemberChangeReceiver();
        IntentFilter filter = buildMemberChangeFilter();
        GroupManager.registerReceiver2(
                getActivity(), memberChangeReceiver, filter);

        // 当修改群名称后更新成员管理界面的群名称
        groupNameReceiver = new GroupNameReceiver();
        GroupManager.registerReceiver2(
                getActivity(), groupNameReceiver,
                new IntentFilter("cn.soldalix.classtree.action.EDIT_GROUP_NAME"));

        // The MGReceiver registers itself through this fragment. A CLOSE_FRAGMENT broadcast closes
        // the screen, whatever group it came from.
        closeReceiver = new MGReceiver(this,
                new MGReceiver.ReceiveCallback() {
                    @Override
                    public void onIntentReceived(Intent intent, int endStatus) {
                        finishCurrent();
                    }
                },
                "cn.soldalix.classtree.action.CLOSE_FRAGMENT");

    }

    /**
     * Despite its name, this moves members whose head-teacher field contains the enabled flag to
     * the front. Both groups keep their relative order. Example: [A(flag), B, C(flag)] becomes [A,
     * C, B]. The input list is left untouched and a new list is returned.
     */
    protected List sortCurrentFirst(List<GroupRelationInfo> members){
        String headTeacherCode = String.valueOf(Constants.ToggleFlag.ENABLED);
        List<GroupRelationInfo> currentUserList = new ArrayList<GroupRelationInfo>();
        List<GroupRelationInfo> otherUserList = new ArrayList<GroupRelationInfo>();
        for (GroupRelationInfo info :members) {
            String isHeadteacher = info.getIsHeadteacher();
            if (StringUtils.containsFlag(headTeacherCode, isHeadteacher)){
                currentUserList.add(info);
            }else {
                otherUserList.add(info);
            }
        }
        if (!otherUserList.isEmpty()){
            currentUserList.addAll(otherUserList);
        }
        return currentUserList;
    }

    /**
     * The "Member_Count" tag ties the result to the cache key that onActivityCreated reads. The
     * reply comes back through onResponse.
     */
    protected void refreshMemberCount() {
        groupRequest.getGroupMemberCount(getCurrentUserId(), groupNumber, "Member_Count", true, new WeakRefResponseListener(this));
    }

    /**
     * Protected so subclasses can listen for more exit actions. ExitGroupReceiver still only
     * reacts when group_number matches.
     */
    protected IntentFilter buildExitGroupFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.soldalix.classtree.action.EXIT_GROUP");
        filter.addAction("cn.soldalix.classtree.action.EXIT_CLIENT");
        return filter;
    }

    /**
     * Any of these actions makes MemberChangeReceiver reload from timestamp 0; ADD_PERSON also
     * marks the screen for closing.
     */
    protected IntentFilter buildMemberChangeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.soldalix.classtree.action.ADD_PERSON");
        filter.addAction("cn.soldalix.classtree.action.DELETE_PERSON");
        filter.addAction("cn.soldalix.classtree.action.EDIT_PERSON_INFO");
        filter.addAction("cn.soldalix.classtree.action.MODIFY_MOBILE");
        return filter;
    }

    /**
     * Nulling each receiver after unregistering makes a repeat call harmless. The lists are
     * cleared in place rather than dropped, so anything still holding these same list objects sees
     * them empty.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (memberChangeReceiver != null) {
            GroupManager.unregisterReceiver2(
                    getActivity(), memberChangeReceiver);
            memberChangeReceiver = null;
        }
        if (exitReceiver != null) {
            GroupManager.unregisterReceiver2(
                    getActivity(), exitReceiver);
            exitReceiver = null;
        }

        if (groupNameReceiver != null) {
            GroupManager.unregisterReceiver2(getActivity(), groupNameReceiver);
            groupNameReceiver = null;
        }

        if (closeReceiver != null) {
            closeReceiver.unregister();
            closeReceiver = null;
        }


        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }

        if (groupMembers != null) {
            groupMembers.clear();
        }

        if (sortedMembers != null) {
            sortedMembers.clear();
        }

        if (displayMembers != null) {
            displayMembers.clear();
        }

        if (removedIds != null) {
            removedIds.clear();
        }

        if (checkedIds != null) {
            checkedIds.clear();
        }

        if (extraItems != null) {
            extraItems.clear();
        }
    }

    protected ListView getListView() {
        return listView;
    }

    /**
     * Dispatches on view id. Tagged header and footer rows share the R.id.item branch and are told
     * apart by their tag string. group_info and add_members return early because they start their
     * own flow.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.item: {
                String type = (String) v.getTag(R.id.tag_obj);
                Intent intent = null;
                if ("group_info".equals(type)) {
                    openGroupInfo();
                    return;
                } else if ("my_info".equals(type)) {
                    intent = NormalActivity.memberInfo(getActivity(), getCurrentUserId(), groupNumber, null, false);
                } else if ("add_members".equals(type)) {
                    startSelectMembers();
                    return;
                } else if ("class_group_info".equals(type)) {
                    intent = NormalActivity.classGroupInfo(getActivity(), groupNumber, groupId, groupName);
                } else if ("client_contact".equals(type)) {
                    intent = NormalActivity.clientContacts(getActivity(), groupId, groupNumber, groupName);
                } else if ("remove_members".equals(type)) {
                    // The current user is passed as disabled, so the remove screen cannot offer
                    // removing oneself.
                    ArrayList<String> disabledMembers = new ArrayList<String>();
                    String userId = getCurrentUserId();
                    disabledMembers.add(userId);
                    intent = NormalActivity.removeGroupMembers(getActivity(), groupId, groupNumber, groupName, true, groupType, disabledMembers);

                } else if ("un_sign_members".equals(type)) {
                    intent = NormalActivity.unSignMembers(getActivity(), groupNumber, groupName, groupType);
                }
                if (intent != null) {
                    startActivity(intent);
                }
                return;
            }
            case R.id.tip_item: {
                Intent i = NormalActivity.unSignMembers(getActivity(), groupNumber, groupName, groupType);
                startActivity(i);
                return;
            }
            // Ignored while the button is hidden, so a tap on a hidden button does nothing.
            case R.id.title_right_btn: {
                if (v.getVisibility() != View.VISIBLE) {
                    return;
                }
                startSelectMembers();

                return;
            }
            // The grid adapter tags each delete icon with its member. Members without an id cannot
            // be removed. The dialog is stored so onDestroyView can dismiss it if the view goes
            // away first.
            case R.id.delete: {
                final GroupRelationInfo groupRelationInfo = (GroupRelationInfo) v.getTag();
                if (groupRelationInfo == null) {
                    return;
                }

                final Long id1 = groupRelationInfo.getId();
                if (id1 == null) {
                    return;
                }

                dialog = UIAction.createCommonDialog((Context)getActivity());
                dialog.setMessage(getString(R.string.group_members_delete_confirm_msg, StringUtils
                        .nullToEmpty(groupRelationInfo.getName())));
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.cancel),null);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends a single-element id array; the 268 response later adds these ids
                        // to removedIds.
                        removeMembers(new long[]{id1.longValue()});
                    }
                });
                dialog.show();
                return;
            }
            // Hides the keyboard before the activity handles back, so it does not stay on screen
            // over the next page.
            case R.id.title_left_img_btn: {
                KeyboardUtils.hideKeyboard(getActivity(), getView());
                Activity activity = getActivity();
                activity.onBackPressed();
                return;
            }
            // If the list has never been inflated (grid-first start), listContainer is null and
            // the else branch builds and shows the list. Going to the list clears any search text;
            // going to the grid hides the keyboard.
            case R.id.title_right_img_btn: {
                if (listContainer != null && listContainer.getVisibility() == View.VISIBLE) {
                    ensureGridView();

                    membersGrid.setVisibility(View.VISIBLE);
                    if (listContainer != null) {
                        listContainer.setVisibility(View.GONE);
                    }
                    switchButton.setImageResource(R.drawable.ic_switch_to_list);
                    KeyboardUtils.hideKeyboard(getActivity(), getView());
                } else {
                    ensureListView();
                    listContainer.setVisibility(View.VISIBLE);
                    if (membersGrid != null) {
                        membersGrid.setVisibility(View.GONE);
                    }
                    switchButton.setImageResource(R.drawable.ic_switch_to_grid);
                    if (searchEditText.length() > 0) {
                        searchEditText.setText("");
                    }
                }

                return;
            }
        }
    }

    /**
     * Group type "16" with a parent number picks from the parent group and uses request code 2;
     * every other case adds directly and uses code 1, and needs groupId. In both cases current
     * members' user ids are disabled. Results arrive in onActivityResult.
     */
    protected void startSelectMembers() {
        Intent i;
        final int requestCode;
        ArrayList<String> disabledMembers = null;

        if ("16".equals(groupType) && !StringUtils.isEmpty(parentGroupNumber)) {
            if (groupMembers != null && !groupMembers.isEmpty()) {
                disabledMembers = new ArrayList<String>();
                for (GroupRelationInfo member : groupMembers) {
                    disabledMembers.add(member.getUserId());
                }
            }

            i = NormalActivity.selectParentMembers(getActivity(), parentGroupNumber, parentGroupName, null, disabledMembers, groupNumber);
            requestCode = 2;
        } else {
            if (this.groupId == null) {
                return;
            }

            if (groupMembers != null && !groupMembers.isEmpty()) {
                disabledMembers = new ArrayList<String>();
                for (GroupRelationInfo member : groupMembers) {
                    disabledMembers.add(member.getUserId());
                }
            }

            i = NormalActivity.addMembers(getActivity(), this.groupId, this.groupNumber,
                    this.groupName, this.groupType, disabledMembers);
            requestCode = 1;
        }

        startActivityForResult(i, requestCode);
    }

    /**
     * Types "12", "13" and "14" share one info screen, "16" has its own, and every other type uses
     * the generic group info screen.
     */
    protected void openGroupInfo() {
        Intent intent;
        if ("12".equals(groupType) || "13".equals(groupType) || "14".equals(groupType)) {
            intent = NormalActivity.groupInfoOfType(getActivity(), groupId, groupNumber, groupType);
        } else if ("16".equals(groupType)) {
            intent = NormalActivity.clientGroupInfo(getActivity(), groupId, groupNumber);
        } else {
            intent = NormalActivity.groupInfo(getActivity(), groupId, groupNumber);
        }
        startActivity(intent);
    }

    /**
     * Cancelled or failed results go to the base class untouched. Code 1 hands the result on and
     * closes. Code 2 refetches the whole list with timestamp 0, since members were added to this
     * group from the parent group.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 1: {
                setResultAndFinish(data);
                resultReturned = true;
                return;
            }

            case 2: {
                // 重新拉取服务器的数据

                String tableName = "5".equals(groupType) ? "school_members"
                        : "group_members";
                groupRequest.getGroupMembers(getCurrentUserId(), groupType, groupNumber, tableName, true, 0L, new WeakRefResponseListener(this));
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Only a touch-driven scroll hides the keyboard, so fling settling or programmatic scrolls
     * leave it alone.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            if (searchEditText != null) {
                KeyboardUtils.hideKeyboardForToken(getActivity(), searchEditText.getWindowToken());
            }
        }
    }

    @Override
    public synchronized void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getItemAtPosition(position);
        GroupRelationInfo member = (GroupRelationInfo) obj;
        toggleMemberSelection(position, member, view);
        onItemClickedHook();
    }

    protected void onItemClickedHook() {
    }

    /**
     * Outside select mode a tap opens the member's page. In select mode it toggles the member id
     * in checkedIds; members without an id are ignored. If the tapped view carries a
     * MemberViewHolder, its checkbox is updated directly and the full notifyDataSetChanged is
     * skipped.
     */
    protected synchronized void toggleMemberSelection(int position,
            GroupRelationInfo member, View v) {
        if (listView == null || listView.getVisibility() != View.VISIBLE || !selectMode) {
            startActivity(NormalActivity.memberInfo(getActivity(), member.getUserId(), groupNumber, member.getName(), false));
            return;
        }

        boolean chosen = false;
        Long id2 = member.getId();
        if (id2 == null) {
            return;
        }
        if (checkedIds == null) {
            checkedIds = new ArrayList<Long>();
        }
        if (checkedIds.contains(id2)) {
            checkedIds.remove(id2);
        } else {
            chosen = true;
            checkedIds.add(id2);
        }

        boolean rebind = false;
        Object tag = v.getTag();
        if (tag instanceof GridItemViews.MemberViewHolder) {
            ((GridItemViews.MemberViewHolder)tag).checkBox.setChecked(chosen);
            rebind = true;
        }
        if (listAdapter != null) {
            listAdapter.setCheckedIds(checkedIds);
            if (!rebind) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Same one-time inflation guard as ensureListView. A measure listener is attached only when
     * there are extra items, because the adapter needs the column count to pad them into full
     * rows. The fragment becomes the delete listener, so R.id.delete taps reach onClick.
     * applyDisplayMode runs last so role flag 3 can apply to the new grid.
     */
    private synchronized void ensureGridView() {
        if (membersGrid != null) {
            return;
        }

        View root = getView();
        if (root == null) {
            return;
        }

        ViewStub stub = (ViewStub) root.findViewById(R.id.grid_view_stub);
        if (stub == null) {
            return;
        }
        View view = stub.inflate();

        membersGrid = (MemberGridExtGridView) view.findViewById(R.id.grid);
        membersGrid.setOnGridItemClickListener(this);
        membersGrid.setOtherItemViewFactory(new GridItemFactory());

        gridAdapter = createGridAdapter();

        List<GridItem> items = finishActivity();
        gridAdapter.setExtraItems(items);
        this.extraItems = items;
        if (items != null && !items.isEmpty()) {
            membersGrid.setOnMeasureListener(this);
        }
        gridAdapter.setMembers(sortedMembers);
        gridAdapter.setDeleteListener(this);

        membersGrid.setMembers(gridAdapter);
        applyDisplayMode();
    }

    protected MemberGridAdapter createGridAdapter() {
        return new MemberGridAdapter(getActivity(), getCurrentUserId());
    }

    /**
     * The role lookup happens once and is cached. After that it only adjusts the grid flags and
     * the visibility of the add-members row.
     */
    protected void applyDisplayMode() {
        if (cachedMode == null) {
            String userId = getCurrentUserId();
            cachedMode = ContentQueries.GroupMember.getMemberRole(getActivity(), groupNumber, userId, userId);
        }
        if (cachedMode != null) {
            if (membersGrid != null && membersGrid.getVisibility() == View.VISIBLE && "1".equals(cachedMode)) {
                membersGrid.setFlags(3);
            }
            // TO_B builds hide the add-members row from anyone without role "1"; onSearchCleared
            // applies the same rule when it shows rows again.
            if (addMembersView != null && AppConfig2.VERSION == Versions.TO_B && !"1".equals(cachedMode)) {
                addMembersView.setVisibility(View.GONE);
            }
        }
        if (listView != null) {
            listView.getVisibility();
        }
    }

    /**
     * Both close paths are deferred to here because the broadcasts can arrive while the screen is
     * in the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (groupExited) {
            finishCurrent();
        } else if (addPersonPending) {
            if (!resultReturned) {
                finishCurrent();
            }
        }
    }

    /**
     * Types 0 and 1 are the add and remove cells from the item factory. Flag bit 4 is delete mode,
     * set with OR so other bits survive: flags 3 become 7. Among GridItems, type 1 adds, type 2
     * toggles bit 4, and actions 1 to 3 open pages after leaving delete mode. Any other tap also
     * leaves delete mode.
     */
    @Override
    public boolean onGridItemClick(MemberGridView gridView, int index, int type, View view, Object obj) {
        if (type == 0) {//添加item
            startSelectMembers();
            return true;
        }
        if (type == 1) {//移除item
            // 4: 删除模式
            membersGrid.setFlags(membersGrid.getFlags() | 4);
            return true;
        }
        if (obj instanceof GridItem) {
            GridItem item = (GridItem) obj;
            int itemType = item.getType();

            if (itemType == 1) {
                membersGrid.exitDeleteMode();
                startSelectMembers();
                return true;
            }
            if (itemType == 2) {
                int flags = membersGrid.getFlags();
                if ((flags & 4) != 0) {
                    membersGrid.exitDeleteMode();
                } else {
                    membersGrid.setFlags(flags | 4);
                }
                return true;
            }

            int action = item.getAction();
            if (action == 1) {
                membersGrid.exitDeleteMode();
                openGroupInfo();
                return true;
            }
            if (action == 2) {
                membersGrid.exitDeleteMode();
                startActivity(NormalActivity.memberInfo(getActivity(), getCurrentUserId(), groupNumber, null, false));
                return true;
            }
            if (action == 3) {
                membersGrid.exitDeleteMode();
                startActivity(NormalActivity.classGroupInfo(getActivity(), groupNumber, groupId, groupName));
            }
        } else {
            if (obj instanceof GroupRelationInfo) {
                GroupRelationInfo member = (GroupRelationInfo) obj;
                // Unless select mode is on, this opens the member's info page.
                toggleMemberSelection(index, member, view);
                return true;
            }
            int flags = membersGrid.getFlags();
            if ((flags & 4) != 0) {
                membersGrid.exitDeleteMode();
            }
        }

        return false;
    }

    protected boolean isSortByName() {
        return viewMode == 1;
    }

    /**
     * Replies that arrive after the fragment is detached are dropped. Case 268 handles removal and
     * its refetch, 286 fills the counts, and 1045 opens a report page. Cases 261 and 319 break out
     * of the switch and go on to handleBizError. Other ids go to the base class.
     */
    @Override
    public void onResponse(Response response) {
        if(!isAdded()){
            return;
        }
        Request request1 = response.getRequestInfo();
        int requestId = request1.getRequestId();
        switch (requestId) {
            case 261: {
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // Tells other screens this group's members were fetched, before handleBizError
                    // applies the same payload here.
                    Intent intent = new Intent("cn.soldalix.classtree.action.GET_MEMBERS");
                    intent.putExtra("group_number", groupNumber);
                    GroupManager.sendBroadcast2(getActivity(), intent);
                }
                break;
            }

            case 319: {
                break;
            }

            case 268: {
                dismissProgress();
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // On success the removed ids are recorded first, so the following
                    // updateMembers(groupMembers) drops them at once without waiting for the
                    // refetch.
                    if (checkedIds != null) {
                        checkedIds.clear();
                    }

                    GroupManager.ExitGroupData data1 = (GroupManager.ExitGroupData) request1
                            .getData();
                    long[] ids = data1.getIds();

                    if (removedIds == null) {
                        removedIds = new ArrayList<Long>();
                    }

                    for (long id : ids) {
                        if (!removedIds.contains(id)) {
                            removedIds.add(id);
                        }
                    }


                    updateMembers(groupMembers);

                    // Setting the same flags again and refreshing redraws the grid with delete
                    // mode unchanged.
                    if (membersGrid != null) {
                        int flags = membersGrid.getFlags();
                        membersGrid.setFlags(flags);
                        membersGrid.refresh();
                    }
                    String currentUserId = getCurrentUserId();
                    String tableName = "5".equals(groupType)?
                            "school_members" :
                            "group_members";
                    groupRequest.getGroupMembers(currentUserId, groupType, groupNumber, tableName, true, 0L,
                            new WeakRefResponseListener(this));

                    return;
                }

                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            case 286: {
                UserStatResp resp = (UserStatResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    updateCounts(resp);
                } else if (countSummaryText != null) {
                    unActiveView.setVisibility(View.GONE);
                    countSummaryText.setText("");
                }
                return;
            }
            case 1045: {
                TsData resp = (TsData) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // The returned ts becomes the mid parameter of the unactive-members report
                    // URL, opened in a web page. Without a ts nothing opens.
                    Long mid = resp.getTs();
                    if (mid == null) {
                        return;
                    }
                    String url = ApiUrls.formatUrl("/rest/group/report/unActive?userId=%1$s&mid=%2$s", getCurrentUserId(), String.valueOf(mid));
                    startActivity(ViewWebPage.newIntent(getActivity(), null, url));
                    return;
                }
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            default: {
                super.onResponse(response);
                return;
            }
        }

        handleBizError(response);
    }

    /**
     * Assumes the reply data is a GroupResp. A success code is treated as a fresh member list;
     * anything else shows the server's message.
     */
    protected void handleBizError(Response response) {
        GroupResp resp = (GroupResp) response.getData();
        if (resp != null && resp.getCode() == 1) {
            handleMembersResponse(resp);
            return;
        }

        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * The progress indicator is dismissed in case 268 of onResponse, whether the removal succeeded
     * or not.
     */
    private void removeMembers(long[] ids) {
        groupRequest.exitGroups(ids, groupNumber, 268, new WeakRefResponseListener(this));
        showLoadingWithId(R.string.submitting_data, false);
    }

    /**
     * With showType set, only members whose type matches are kept. If none match, result stays
     * null and updateMembers empties the screen. Null or empty relations clear the lists only for
     * managers; other users keep what is already shown.
     */
    protected void handleMembersResponse(GroupResp resp) {
        if (resp == null || resp.getCode() != 1) {
            return;
        }
        List<GroupRelationInfo> members = resp.getRelations();
        if (members != null && !members.isEmpty()) {
            ArrayList<GroupRelationInfo> result;
            if (showType != null) {
                result = null;
                for (GroupRelationInfo m : members) {
                    if (m == null) {
                        continue;
                    }

                    if (showType.equals(m.getType())) {
                        if (result == null) {
                            result = new ArrayList<GroupRelationInfo>();
                        }
                        result.add(m);
                    }
                }
            } else {
                result = new ArrayList<GroupRelationInfo>();
                result.addAll(members);
            }

            updateMembers(result);
        } else {
            if (isManager) {
                updateMembers(new ArrayList<GroupRelationInfo>());
            }
        }
    }

    /**
     * Works on the given list in place and returns that same list. Entries with a null id, or any
     * list when nothing has been removed, pass through unchanged.
     */
    protected List<GroupRelationInfo> excludeSelected(List<GroupRelationInfo> members) {
        if (members != null && !members.isEmpty()) {
            Iterator<GroupRelationInfo> it = members.iterator();
            while (it.hasNext()) {
                GroupRelationInfo m = it.next();
                if (removedIds != null && m.getId() != null) {
                    if (!removedIds.contains(m.getId())) {
                        continue;
                    }
                    it.remove();
                }
            }
        }
        return members;
    }

    private void updateCounts(UserStatResp resp) {
        UserStatResp.UserStatistics stat = resp.getUserStatistics();
        if (stat != null) {
            // A missing count counts as 0, which hides the un-sign row and gives the add row the
            // no-divider background.
            unActiveCount = stat.getUnActiveCount() == null ?
                    0 : stat.getUnActiveCount();
            if (unActiveCount > 0) {
                if (unSignMobileNum != null && unActiveCount > 0) {
                    unSignMobileNum.setText(getString(R.string.group_un_active_count_fmt, unActiveCount));
                }

                if (addMembersView != null) {
                    // With unactive members the add row takes the notify background, since the
                    // un-sign row follows it.
                    UIAction.setBackgroundKeepPadding(addMembersView, R.drawable.bg_notify_list_item);
                }
            } else {
                if (unSignView != null) {
                    unSignView.setVisibility(View.GONE);
                }
                if (addMembersView != null) {
                    UIAction.setBackgroundKeepPadding(addMembersView, R.drawable.bg_pref_item_divider_none);
                }
            }
        }

        if (countSummaryText == null) {
            return;
        }

        if (stat == null) {
            unActiveView.setVisibility(View.GONE);
            countSummaryText.setText("");
            return;
        }

        Integer userCount = stat.getUserCount();
        Integer unActive = stat.getUnActiveCount();

        StringBuilder sb = new StringBuilder();

        // For type "2", counts are shown per teacher, student and parent, skipping zero or missing
        // ones, and the last character of the joined text is dropped. Example: 3 teachers, 20
        // students and no parents give the teacher and student strings joined, minus that final
        // character.
        if ("2".equals(groupType)) {
            Integer parentCount = stat.getParentCount();
            Integer studentCount = stat.getStudentCount();

            if (userCount != null && userCount > 0) {
                sb.append(getString(R.string.group_teacher_count_fmt, userCount));
            }
            if (studentCount != null && studentCount > 0) {
                sb.append(getString(R.string.group_student_count_fmt, studentCount));
            }
            if (parentCount != null && parentCount > 0) {
                sb.append(getString(R.string.group_parent_count_fmt, parentCount));
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
        } else {
            if (userCount != null && userCount > 0) {
                sb.append(getString(R.string.group_person_count_fmt, userCount));
            }
        }
        // With unactive members the count text is left-aligned and the row opens the un-sign
        // screen. Otherwise the summary is centred over the full width and the arrow is hidden.
        if (unActive != null && unActive > 0) {
            unActiveCountText.setText(getString(R.string.group_un_active_count_fmt, unActive));

            countSummaryText.setGravity(Gravity.LEFT);
            unActiveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = NormalActivity.unSignMembers(getActivity(), groupNumber, groupName, groupType);
                    startActivity(i);
                }
            });
            arrowView.setVisibility(View.VISIBLE);

        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 1.0f;
            unActiveCountText.setText("");
            unActiveCountText.setVisibility(View.GONE);

            countSummaryText.setLayoutParams(params);
            countSummaryText.setGravity(Gravity.CENTER);
            unActiveView.setVisibility(View.GONE);
            arrowView.setVisibility(View.GONE);

        }

        // The row stays visible if there is any summary text or a non-zero unactive count.
        if (sb.length() > 0 || (unActive != null && unActive != 0)) {
            unActiveView.setVisibility(View.VISIBLE);
            countSummaryText.setText(sb.toString());
        } else {
            unActiveView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the member lists for both views. Removed ids are dropped first. Name mode keeps two
     * sorted copies: the grid copy is role-first when showTeacher is set, while the list copy is
     * sorted by name only. viewMode 2 sorts by role, then puts a title row and the pending groups
     * ahead of the members. Any other mode shares one list for all three fields.
     */
    protected void updateMembers(List<GroupRelationInfo> members) {
        members = excludeSelected(members);
        List sortedMembers = null;
        List displayMembers = null;
        SectionIndex index = null;

        if (isSortByName()) {
            if (members != null && !members.isEmpty()) {
                int size = members.size();
                sortedMembers = new ArrayList<GroupRelationInfo>(size);
                sortedMembers.addAll(members);

                displayMembers = new ArrayList<GroupRelationInfo>(size);
                displayMembers.addAll(members);

                SortKeyGenerator generator = new SortKeyGenerator();
                MemberComparator comparator = new MemberComparator(
                        generator);

                comparator.setSortByRole(showTeacher);
                Collections.sort(sortedMembers, comparator);

                comparator.setSortByRole(false);
                Collections.sort(displayMembers, comparator);

                // Without showTeacher, head-teacher members are moved to the top of both lists
                // after sorting.
                if (!showTeacher) {

                    displayMembers = sortCurrentFirst(displayMembers);
                    sortedMembers = sortCurrentFirst(sortedMembers);
                }

                // Sections come from the list copy, so index positions match list rows: keys
                // starting "01" go under the teacher title, letters under their first letter,
                // everything else under "#".
                index = SectionBuilder.createSections(
                        displayMembers, generator, new SectionKeyResolver(),
                        new TeacherSectionTitler(), false);

                showSectionIndexer();

                // 是否显示老师学生索引条
                if (teacherStudentIndexer != null) {
                    teacherStudentIndexer.setVisibility(View.GONE);
                }
            }
        } else if (viewMode == 2) {
            if (Utility.isNotEmpty(members)) {

                // sort
                int size = members.size();
                displayMembers = new ArrayList<GroupRelationInfo>(size);
                displayMembers.addAll(members);
                SortKeyGenerator keyGenerator = new SortKeyGenerator();
                MemberComparator nameComparator = new MemberComparator(keyGenerator);
                nameComparator.setSortByRole(true);
                Collections.sort(displayMembers, nameComparator);
                displayMembers = sortCurrentFirst(displayMembers);

                // build
                List pendingGroups = Utility.extractPendingGroups(displayMembers);
                if (Utility.isEmpty(pendingGroups)) {
                    return;
                }
                // The result is [title, pending groups..., members...]. The index has a single "~"
                // entry at position 0, and sortedMembers stays null, so the grid gets no members
                // in this mode.
                displayMembers.add(0, getString(R.string.user_base_info_student));
                displayMembers.addAll(1, pendingGroups);

                // 不使用索引条
                if (sectionIndexer != null) {
                    sectionIndexer.setVisibility(View.GONE);
                }

                // 索引数据
                index = new SectionIndex(false);
                index.add("~", 0);
            }
        } else {
            displayMembers = members;
            sortedMembers = members;
        }

        // Old lists are cleared only when they are being replaced. This matters when
        // updateMembers(groupMembers) passes the current list back in.
        if (groupMembers != null && groupMembers != members) {
            groupMembers.clear();
        }

        if (this.sortedMembers != null && this.sortedMembers != sortedMembers) {
            this.sortedMembers.clear();
        }

        if (this.displayMembers != null && this.displayMembers != displayMembers) {
            this.displayMembers.clear();
        }

        groupMembers = members;
        this.sortedMembers = sortedMembers;
        this.displayMembers = displayMembers;

        if (gridAdapter != null) {
            gridAdapter.setMembers(this.sortedMembers);
            membersGrid.refresh();
        }
        if (listAdapter != null) {
            listAdapter.setItems(this.displayMembers);
            listAdapter.notifyDataSetChanged();
        }

        // A new index is stored even while the indexer is hidden, so ensureListView or a later
        // call can use it. A null index hides the indexer.
        if (index != null) {
            sectionIndex = index;
            if (sectionIndexer != null && sectionIndexer.getVisibility() == View.VISIBLE) {
                sectionIndexer.setSectionIndexer(index);
            }
        } else {
            if (sectionIndexer != null) {
                sectionIndexer.setVisibility(View.GONE);
            }
            if (sectionIndexer != null) {
                sectionIndexer.setVisibility(View.GONE);
            }
        }

    }

    protected void showSectionIndexer() {
        if (sectionIndexer != null) {
            sectionIndexer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once: the listener is removed after the first useful measurement. The column count
     * falls back from getNumColumns to getNumOfColumns to 4; in the last case 4 is also set on the
     * grid so the adapter's padding matches the layout.
     */
    @Override
    public void onGridMeasured(MemberGridView gridView) {
        if (gridAdapter == null || gridView.getCount() < 1) {
            return;
        }
        gridView.setOnMeasureListener(null);
        int colums = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            colums = gridView.getNumColumns();
        }

        if (colums < 1) {
            colums = gridView.getNumOfColumns();
        }

        if (colums < 1) {
            colums = 4;
            membersGrid.setNumColumns(4);
        }
        gridAdapter.setColumns(colums);
        membersGrid.refresh();
    }

    /**
     * A "title" argument replaces the default members title; the group name always goes in the
     * subtitle.
     */
    protected void updateTitle(String groupName) {
        UIAction.setTitleText(this, this.titleOverride == null ? getString(R.string.group_info_members) : this.titleOverride);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
    }

    /**
     * Restores the unfiltered list and the rows that onSearchTextChanged hid. The indexer returns
     * only when the list is showing in name mode, add-members follows the TO_B rule from
     * applyDisplayMode, and the un-sign row only comes back when unActiveCount is above 0.
     */
    @Override
    public void onSearchCleared(SearchBar searchBar) {
        if (listAdapter != null) {
            listAdapter.setItems(displayMembers);
            listAdapter.notifyDataSetChanged();
        }

        if (listContainer.getVisibility() == View.VISIBLE && isSortByName()) {
            sectionIndexer.setVisibility(View.VISIBLE);
        } else {
            sectionIndexer.setVisibility(View.GONE);
        }

        if (classGroupInfoView != null) {
            classGroupInfoView.setVisibility(View.VISIBLE);
        }

        if (clientContactView != null) {
            clientContactView.setVisibility(View.VISIBLE);
        }

        if (extraView != null) {
            extraView.setVisibility(View.VISIBLE);
        }
        if (myInfoView != null) {
            myInfoView.setVisibility(View.VISIBLE);
        }

        if (addMembersView != null && (AppConfig2.VERSION != Versions.TO_B || "1".equals(cachedMode))) {
            addMembersView.setVisibility(View.VISIBLE);
        }

        if (unActiveView != null) {
            unActiveView.setVisibility(View.VISIBLE);
        }


        if (removeMembersView != null) {
            removeMembersView.setVisibility(View.VISIBLE);
        }

        if (unSignView != null && unActiveCount > 0) {
            unSignView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSearchTextChanged(SearchBar searchBar, String query) {
        // Matching ignores case on name, pinyin and subject, while mobile is compared as typed.
        // Non-member entries such as title rows are always removed, so results come out as a flat
        // list. Example: query "bc" becomes "BC" and matches pinyin "abcd". With nothing to
        // search, the adapter gets null.
        ArrayList filteredMembers = null;
        if (displayMembers != null && !displayMembers.isEmpty()) {
            filteredMembers = new ArrayList();
            filteredMembers.addAll(displayMembers);

            Iterator iterator = filteredMembers.iterator();
            query = query.toUpperCase();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                boolean remove = true;
                if (obj instanceof GroupRelationInfo) {
                    GroupRelationInfo m = (GroupRelationInfo) obj;
                    String name = m.getName();
                    String mobile = m.getMobile();
                    String job = m.getSubject();
                    String pinyin = m.getPinyin();
                    if ((name != null && name.toUpperCase().contains(query)) ||
                            (pinyin != null && pinyin.toUpperCase().contains(query)) ||
                            (mobile != null && mobile.contains(query)) || (job != null && job.toUpperCase().contains(query))) {
                        remove = false;
                    }
                }

                if (remove) {
                    iterator.remove();
                }
            }
        }

        if (listAdapter != null) {
            listAdapter.setItems(filteredMembers);
            listAdapter.notifyDataSetChanged();
        }

        if (this.filteredMembers != null && this.filteredMembers != filteredMembers) {
            this.filteredMembers.clear();
        }

        this.filteredMembers = filteredMembers;

        // While results are filtered the section index no longer matches the rows, so it is hidden
        // along with the header rows.
        if (listContainer.getVisibility() == View.VISIBLE) {
            sectionIndexer.setVisibility(View.GONE);
        }

        if (classGroupInfoView != null) {
            classGroupInfoView.setVisibility(View.GONE);
        }

        if (clientContactView != null) {
            clientContactView.setVisibility(View.GONE);
        }

        if (myInfoView != null) {
            myInfoView.setVisibility(View.GONE);
        }

        if (addMembersView != null) {
            addMembersView.setVisibility(View.GONE);
        }

        if (unActiveView != null) {
            unActiveView.setVisibility(View.GONE);
        }

        if (extraView != null) {
            extraView.setVisibility(View.GONE);
        }

        if (removeMembersView != null) {
            removeMembersView.setVisibility(View.GONE);
        }
        if (unSignView != null) {
            unSignView.setVisibility(View.GONE);
        }
    }

    protected MemberGridExtGridView getGridView() {
        return membersGrid;
    }

    protected GroupManager getGroupService() {
        return groupRequest;
    }

    protected List<GroupRelationInfo> getGroupMembers() {
        return groupMembers;
    }

    /**
     * showHeader defaults to true and showTeacher to false when the arguments omit them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            groupId = data.getString("group_id");
            groupNumber = data.getString("group_number");
            groupName = data.getString("group_name");
            groupType = data.getString("group_type");
            defaultShowType = data.getInt("default_show");
            data.getBoolean("from_detail");

            titleOverride = data.getString("title");

            data.getString("parent_id");

            parentGroupNumber = data.getString("parent_group_number");
            parentGroupName = data.getString("parent_group_name");
            data.getString("parent_group_type");


            showType = data.getString("show_type");
            showHeader = data.getBoolean("show_header", true);
            showTeacher = data.getBoolean("show_teacher", false);
        }
    }

    /**
     * showTeacher switches to a user-list request of type 2, which ignores the timestamp.
     * Otherwise the table name depends on whether the group type is "5".
     */
    protected void loadMembers(long ts) {
        String currentUserId = getCurrentUserId();
        String tableName = "5".equals(groupType) ? "school_members"
                : "group_members";

        if (showTeacher) {
            getGroupService().getUserListByType(groupNumber, Integer.valueOf("2"), getCurrentUserId(), new WeakRefResponseListener(this));
            return;
        }
        groupRequest.getGroupMembers(currentUserId, groupType, groupNumber, tableName, true, ts,
                new WeakRefResponseListener(this));
    }

    /**
     * Uses the same table-name choice as loadMembers, so the key lines up with the member request
     * for the same group.
     */
    protected String buildMembersCacheKey() {

        String tableName = "5".equals(groupType) ? "school_members"
                : "group_members";
        return GroupManager.buildGroupFileKey(getCurrentUserId(), tableName, groupNumber, null);
    }

    /**
     * Row type 0 is a section title, drawn with String.valueOf of the entry; type 1 is a member.
     * The last row of a section gets the notify background, the others the plain divider.
     */
    public static class MemberListAdapter extends DividerListAdapter {
        private boolean selectMode;

        private ArrayList<Long> checkedIds;

        private String searchKey;
        private LayoutInflater inflater;
        private Context context;

        public MemberListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        protected int getDividerRes(int position, boolean isLastInSection) {
            return isLastInSection ? R.drawable.bg_notify_list_item : R.drawable.bg_pref_item_divider_none;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int type) {
            if (type == 0) {
                GridItemViews.SectionViewHolder holder = null;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                    holder = new GridItemViews.SectionViewHolder();
                    convertView.setTag(holder);
                    holder.bindView(convertView);
                } else {
                    holder = (GridItemViews.SectionViewHolder) convertView.getTag();
                }
                holder.title.setText(String.valueOf(getItem(position)));
            } else if (type == 1) {
                GridItemViews.MemberViewHolder holder = null;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.group_member_list_item, parent, false);
                    holder = new GridItemViews.MemberViewHolder();
                    convertView.setTag(holder);
                    // bindView runs first, and the fields are then looked up explicitly, so the
                    // holder is filled from this layout's ids either way.
                    holder.bindView(convertView);
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.subjects = (TextView) convertView.findViewById(R.id.subjects);
                    holder.mobileNum = (TextView) convertView.findViewById(R.id.mobile_num);
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                    holder.headTeacher = (TextView) convertView.findViewById(R.id.head_teacher);
                } else {
                    holder = (GridItemViews.MemberViewHolder) convertView.getTag();
                }

                GroupRelationInfo member = (GroupRelationInfo) getItem(position);
                bindItem(member, holder);
            }

            return convertView;
        }

        /**
         * A different list replaces the old one, which is cleared; passing the same list again, as
         * the fragment does, only keeps the reference.
         */
        public void setCheckedIds(ArrayList<Long> checkedIds) {
            if (this.checkedIds != null && this.checkedIds != checkedIds) {
                this.checkedIds.clear();
            }
            this.checkedIds = checkedIds;
        }

        /**
         * User types "4" and "2" show the student number, falling back to mobile; others show
         * mobile. A null member blanks every field so a recycled row keeps no old data.
         */
        protected void bindItem(GroupRelationInfo member,
                                GridItemViews.MemberViewHolder holder) {
            if (member != null) {
                ImageLoader.displayImage(context, member.getAvatar(), holder.icon);
                holder.name.setText(StringUtils.nullToEmpty(member.getName()));
                String type = member.getUserType();

                String numberText;
                if ("4".equals(type) || "2".equals(type)) {
                    numberText = member.getStudentNo();
                    if (StringUtils.isEmpty(numberText)) {
                        numberText = StringUtils.nullToEmpty(member.getMobile());
                    }
                    holder.mobileNum.setText(numberText);
                } else {
                    holder.mobileNum.setText(StringUtils.nullToEmpty(member.getMobile()));
                }

                if ("1".equals(member.getUserType())) {
                    holder.subjects.setText(StringUtils.nullToEmpty(member.getJob()));
                } else {
                    holder.subjects.setText(StringUtils.nullToEmpty(member.getJob()));
                }

                holder.headTeacher.setVisibility(StringUtils.containsFlag(String.valueOf(Constants.ToggleFlag.ENABLED), member.getIsHeadteacher())
                        ? View.VISIBLE : View.GONE);

            } else {
                holder.icon.setImageResource(R.drawable.ic_avatar_def_2);
                holder.name.setText("");
                holder.subjects.setText("");
                holder.mobileNum.setText("");
                holder.headTeacher.setVisibility(View.GONE);
            }
            bindCheckBox(member, holder);
        }

        /**
         * Three states: gone outside select mode or for members without an id; invisible for the
         * current user so rows keep their alignment; visible with the checked state for everyone
         * else.
         */
        protected void bindCheckBox(GroupRelationInfo info, GridItemViews.MemberViewHolder holder) {
            if (selectMode && info != null && info.getId() != null) {
                if (!StringUtils.equalsNullable(searchKey, info.getUserId())) {
                    holder.checkBox.setChecked(checkedIds != null && checkedIds.contains(info.getId()));
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
        }

        public void setSearchKey(String searchKey) {
            this.searchKey = searchKey;
        }

        public void setSelectMode(boolean selectMode) {
            this.selectMode = selectMode;
        }

        public boolean isSelectMode() {
            return selectMode;
        }

        /**
         * Section rows are never enabled. Member rows are enabled outside select mode; inside it,
         * every member except the current user is.
         */
        @Override
        protected boolean isEnabledForType(int position, int type) {
            if (type == 1) {
                if (!selectMode) {
                    return true;
                }

                GroupRelationInfo member = (GroupRelationInfo) getItem(position);
                if (member != null && !StringUtils.equalsNullable(searchKey, member.getUserId())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            if (getItem(position) instanceof GroupRelationInfo) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Grid positions start with extraCount slots of extra items, padded to full rows, followed by
     * the members. Example: 5 extras and 4 columns give extraCount 8; positions 5 to 7 are blank,
     * and position 8 is members[0].
     */
    public class MemberGridAdapter extends cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter {

        private LayoutInflater inflater;
        private List<GroupRelationInfo> members;
        private int columns;
        private View.OnClickListener deleteListener;
        private String ownerNumber;
        private List<GridItem> extraItems;
        private int extraCount;

        public MemberGridAdapter(Context context, String ownerNumber) {
            inflater = LayoutInflater.from(context);
            this.ownerNumber = ownerNumber;
        }

        protected LayoutInflater getInflater() {
            return inflater;
        }

        public void setDeleteListener(View.OnClickListener l) {
            this.deleteListener = l;
        }

        protected int getDeleteIconRes() {
            return R.drawable.ic_grid_item_delete;
        }

        @Override
        public View getView(View convertView, LayoutInflater inflater,

                                ViewGroup parent, int position) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.members_grid_item_del, parent, false);

                holder = new ViewHolder();
                convertView.setTag(holder);

                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.delete = (ImageView) convertView.findViewById(R.id.delete);

                if (holder.delete != null) {
                    holder.delete.setImageResource(getDeleteIconRes());
                    // The listener is attached only when the view is first created. Each bind puts
                    // the current member in the delete icon's tag, so onClick knows which member
                    // to remove.
                    if (deleteListener != null) {
                        holder.delete.setOnClickListener(deleteListener);
                    }
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (extraCount > 0 && position < extraCount) {
                if (position < extraItems.size()) {
                    GridItem gridItem = extraItems.get(position);
                    ImageLoaderUtils.cancelDisplayTask(holder.icon);
                    holder.icon.setImageResource(gridItem.getIcon());
                    holder.name.setText(StringUtils.nullToEmpty(gridItem.getTitle()));
                } else {
                    ImageLoaderUtils.cancelDisplayTask(holder.icon);
                    holder.icon.setImageResource(R.drawable.transparent);
                    holder.name.setText("");
                }

                if (holder.delete != null) {
                    holder.delete.setVisibility(View.GONE);
                }

            } else {
                GroupRelationInfo member = (GroupRelationInfo) getItem(position);
                if (member != null) {
                    holder.name.setText(StringUtils.nullToEmpty(member.getName()));
                    ImageLoaderUtils.displayAvatar(holder.icon, member.getAvatar());
                    if (holder.delete != null) {
                        if (deleteListener != null) {
                            holder.delete.setTag(member);
                        }

                        if (canDelete(member.getUserId())) {
                            holder.delete.setVisibility(View.VISIBLE);
                        } else {
                            holder.delete.setVisibility(View.GONE);
                        }
                    }
                } else {
                    holder.name.setText("");
                    ImageLoaderUtils.cancelDisplayTask(holder.icon);
                    holder.icon.setImageResource(R.drawable.ic_avatar_def_2);
                    if (holder.delete != null) {
                        holder.delete.setVisibility(View.GONE);
                    }
                }
            }

            return convertView;
        }

        /**
         * Delete icons show only in delete mode (bit 4), and never on the member whose user id
         * equals ownerNumber, which the fragment sets to the current user.
         */
        protected boolean canDelete(String userId) {
            // 4: 删除模式
            return (getFlags() & 4) != 0 && !StringUtils.equalsNullable(userId, ownerNumber);
        }

        /**
         * With no members, the count is just the number of extras, without padding. Until
         * onGridMeasured supplies columns, extras are left out of the count. getItem and getView
         * depend on extraCount as last computed here.
         */
        @Override
        public int getCount() {
            int size = members != null ? members.size() : 0;
            if (size < 1 && extraItems != null) {
                return extraCount = extraItems.size();
            }

            if (extraItems != null && !extraItems.isEmpty()) {
                if (columns <= 0) {
                    return size;
                }

                extraCount = (int) Math.ceil((float) extraItems.size() / (float) columns) * columns;
                size += extraCount;
            }

            return size;
        }

        @Override
        public Object getItem(int position) {
            // Positions between the extras' size and extraCount return null, and getView draws
            // them as transparent padding cells.
            if (extraCount > 0 && position < extraItems.size()) {
                return extraItems.get(position);
            } else if (position >= extraCount) {
                return this.members.get(position - extraCount);
            }
            return null;
        }

        public void setMembers(List<GroupRelationInfo> members) {
            this.members = members;
        }

        public void setColumns(int columns) {
            this.columns = columns;
        }

        public void setExtraItems(List<GridItem> extraItems) {
            this.extraItems = extraItems;
        }

        public class ViewHolder {
            public ImageView icon;
            public TextView name;
            public ImageView delete;
        }
    }

    /**
     * Supplies no cells of its own (count 0). Type 0 uses the add icon and type 1 the delete icon;
     * any other type throws.
     */
    public static class GridItemFactory extends MemberGridItemViewFactory {

        @Override
        protected int getItemCount() {
            return 0;
        }

        @Override
        protected int getIconRes(int gridType) {
            if (gridType == 0) {
                return R.drawable.ic_grid_add;
            }
            if (gridType != 1) {
                throw new IllegalArgumentException();
            }
            return R.drawable.ic_grid_del_normal;
        }

        @Override
        protected int getLayoutRes(int gridType) {
            return R.layout.grid_item_del;
        }
    }

    /**
     * Nulls sort last. In role mode, user type "2" comes before every other type. Ties fall back
     * to the string keys from SortKeyGenerator, which are never null.
     */
    class MemberComparator implements Comparator<GroupRelationInfo> {
        private boolean sortByRole;
        private SortKeyGenerator keyGen;

        public MemberComparator(SortKeyGenerator keyGen) {
            this.keyGen = keyGen;
        }

        @Override
        public int compare(GroupRelationInfo lhs, GroupRelationInfo rhs) {
            if (lhs == null) {
                return 1;
            } else if (rhs == null) {
                return -1;
            }

            if (sortByRole) {
                String lhsType = lhs.getUserType();
                String rhsType = rhs.getUserType();
                if ("2".equals(lhsType) && !"2".equals(rhsType)) {
                    return -1;
                } else if (!"2".equals(lhsType) && "2".equals(rhsType)) {
                    return 1;
                }
            }

            String l = keyGen.extractKey(lhs);
            String r = keyGen.extractKey(rhs);
            return l.compareTo(r);
        }

        public void setSortByRole(boolean sortByRole) {
            this.sortByRole = sortByRole;
        }

    }

    /**
     * One extra grid cell. onGridItemClick reads its type (1 add, 2 toggle delete mode) and its
     * action (1 to 3 open pages); getView draws its icon and title.
     */
    protected class GridItem {
        private int iconRes;
        private String title;
        private int action;
        private int type;

        public int getIcon() {
            return iconRes;
        }

        public int getAction() {
            return action;
        }

        public String getTitle() {
            return title;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Maps sort keys to section names: "01" keys go to "*", "10" keys to their first pinyin letter
     * (index 2, so "10WANG" gives "W"), and everything else to "#".
     */
    public class SectionKeyResolver implements SectionBuilder.SectionResolver<GroupRelationInfo> {
        @Override
        public String resolveSection(GroupRelationInfo obj, String label) {
            if (label != null && label.startsWith("01")) {
                return "*";
            } else if (label != null && label.startsWith("10")) {
                return String.valueOf(label.charAt(2));
            }
            return "#";
        }
    }

    /**
     * The key is a two-digit group prefix plus uppercase pinyin, so plain string order puts "01"
     * before "10" before "30". User type "2" without showTeacher gets a bare "01", so those users
     * all tie and, since the sort is stable, keep their earlier order. Example: pinyin "li" gives
     * "10LI", while pinyin that is null, empty or starts with a digit goes under "30".
     */
    public class SortKeyGenerator implements SectionBuilder.KeyExtractor<GroupRelationInfo> {

        @Override
        public String extractKey(GroupRelationInfo member) {
            if (member == null) {
                return "30";
            }

            String pinyin = member.getPinyin();
            if (pinyin != null) {
                pinyin = pinyin.toUpperCase();
            }

            if ("2".equals(member.getUserType())) {
                if (!showTeacher) {
                    return "01";
                }
            }

            if (pinyin == null) {
                return "30";
            }
            char c = pinyin.length() < 1 ? '#' : pinyin.charAt(0);
            String prefix;
            if (c >= 'A' && c <= 'Z') {
                prefix = "10";
            } else {
                prefix = "30";
            }

            return prefix + pinyin;
        }
    }

    /**
     * Turns the "*" section into the teacher title; every other section keeps its letter or "#".
     */
    public class TeacherSectionTitler implements SectionBuilder.ExtraItemProvider<GroupRelationInfo> {
        @Override
        public String createExtraItem(GroupRelationInfo obj, String type, String sectionTitle) {
            if ("*".equals(sectionTitle)) {
                return getString(R.string.list_section_teacher);
            }

            return sectionTitle;
        }
    }

    private class MemberChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(! isAdded()){
                return;
            }
            loadMembers(0);

            if (needMemberCountRefresh) {
                refreshMemberCount();
            }

            if ("cn.soldalix.classtree.action.ADD_PERSON".equals(intent.getAction())) {
                addPersonPending = true;
            }
        }
    }

    private class ExitGroupReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(! isAdded()){
                return;
            }

            if (StringUtils.equalsNullable(
                    intent.getStringExtra("group_number"), groupNumber)) {
                groupExited = true;
            }
        }
    }

    /**
     * 当修改群名称后更新成员管理界面的群名称
     */
    private class GroupNameReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(! isAdded()){
                return;
            }
            String receiverGroupNumber = intent.getStringExtra("group_number");
            if (StringUtils.equalsNullable(receiverGroupNumber, groupNumber)) {
                groupName = intent.getStringExtra("group_name");
                switchButton.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            updateTitle(groupName);
                        }
                    }
                });
            }
        }
    }

}
