/*
 * Lets the user pick one or more groups and returns the choice to the caller as JSON. The list is
 * first filled from a cached group response and then refreshed from the network. onActivityCreated
 * builds the adapter, the selection map and the two list headers, loads the cache, then starts the
 * request whose answer comes back through handleResponse. Both paths go through loadGroups, which
 * filters by filterType and replaces groupList. selectedGroups, keyed by group id, holds the
 * selection: row clicks, the select-all header and the "is_selected" ids write to it, while
 * bindItemView and updateSelectAllState read it. The search bar changes only what the adapter
 * shows, not the selection.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.adapter.CategoryAdapter2;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.RxSchedulers;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@FragmentName("SelectSchooAllGroupFragment")
public class SelectGroupFragment extends BaseListFragment implements CategoryAdapter2.ItemBinder{

    private BaseListAdapter2<GroupInfo> adapter;
    /**
     * Selected groups keyed by id, so selecting the same group twice keeps one entry. loadGroups
     * does not clear it, so selections survive searches and reloads of groupList.
     */
    private Map<Long, GroupInfo> selectedGroups;
    private SearchBar searchBar;
    private List<GroupInfo> groupList;
    /**
     * 0 keeps every group, 1 keeps only groups of type "2" and 2 keeps only type "1"; any other
     * value also keeps every group. loadGroups reads it while filtering, so it must be set before
     * the groups load.
     */
    public int filterType = 0x00;
    private View selectAllView;
    private CheckBox selectAllCheckBox;
    private TextView selectAllText;
    /**
     * Mirrors the select-all checkbox. toggleSelectAll reads it to choose between clearing and
     * filling the selection, and submitSelection reports it.
     */
    private boolean selectAllFlag;
    /**
     * Once preselected ids have been applied, a later network load does not apply them again. This
     * keeps a deselection the user made in the meantime.
     */
    private boolean preselectedApplied;
    private ArrayList<Integer> selectedIds;
    public String groupNumber;
    private String messageType;

    /**
     * Compares counts only: with 5 groups and 5 selected the header reads un_select_all and is
     * checked, while 0 selected or 4 of 5 gives select_all. It also redraws the list so the row
     * checkboxes follow selectedGroups.
     */
    private void updateSelectAllState() {
        if (Utility.isEmpty((Collection<?>) groupList)) {
            selectAllView.setVisibility(View.GONE);
        }
        if (selectedGroups.size() == 0 || selectedGroups.size() != groupList.size()) {
            selectAllText.setText(R.string.select_all);
            selectAllCheckBox.setChecked(false);
            selectAllFlag = false;
        } else {
            selectAllText.setText(R.string.un_select_all);
            selectAllCheckBox.setChecked(true);
            selectAllFlag = true;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * With the flag set it empties the selection. Otherwise it adds each loaded group that is not
     * yet selected, leaving existing entries in place. Either way it then refreshes the header and
     * rows, and it always works on the full groupList, not on a filtered view.
     */
    private void toggleSelectAll() {
        if (selectAllFlag) {
            if (selectedGroups != null) {
                selectedGroups.clear();
            }
        } else {
            if (Utility.isNotEmpty((Collection<?>) groupList)) {
                for (GroupInfo groupInfo : groupList) {
                    Long infoId = groupInfo.getId();
                    GroupInfo userInfo1 = selectedGroups.get(infoId);
                    if (userInfo1 == null) {
                        selectedGroups.put(infoId, groupInfo);
                    }
                }
            }
        }
        updateSelectAllState();
    }

    /**
     * Marks groups whose id is in the "is_selected" argument. It does nothing when either list is
     * null or empty. After it has run once, later loads do not apply the ids again.
     */
    private void applyPreselectedIds() {
        if (Utility.isEmpty((Collection<?>) groupList) || Utility.isEmpty((Collection<?>) selectedIds)) {
            return;
        }
        // The flag is set as soon as both lists have entries and before any matching, so it stays
        // set even when no id matches.
        preselectedApplied = true;
        boolean atta = false;
        for (GroupInfo groupInfo : groupList) {
            Long infoId = groupInfo.getId();
            // The argument list holds Integer and group ids are Long, so both are compared as long
            // values; for example, 42 in the argument matches a group whose id is 42L.
            for (Integer id : selectedIds) {
                if (id.longValue() == infoId.longValue()) {
                    atta = true;
                }
            }
            if (atta) {
                selectedGroups.put(infoId, groupInfo);
                atta = false;
            }
        }
        updateSelectAllState();
    }

    private void submitSelection() {
        if (selectedGroups.size() == 0) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.select_commend_group_title));
            return;
        }
        // The result is built from the map's values, so it follows HashMap order rather than list
        // order; selecting two groups gives a JSON array of those two GroupInfo objects under
        // "text".
        ArrayList<GroupInfo> groupList = new ArrayList<GroupInfo>(selectedGroups.values());
        Intent intent = new Intent();
        // "select_all" is added only when every loaded group was selected; otherwise the extra is
        // absent rather than false.
        if (selectAllFlag) {
            intent.putExtra("select_all", true);
        }
        final String json = GsonUtil.getGson().toJson(groupList);
        intent.putExtra("text", json);
        setResultAndFinish(intent);
    }

    protected void initSearchBar() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View searchBarLayout = inflater.inflate(R.layout.search_bar, listView, false);
        searchBar = (SearchBar) searchBarLayout.findViewById(R.id.search_bar);
        searchBar.setOnSearchListener(new SearchBar.OnSearchListener() {
            @Override
            public void onSearchCleared(SearchBar searchBar) {
                // Clearing the search restores the full list and shows the select-all header
                // again.
                selectAllView.setVisibility(View.VISIBLE);
                adapter.setData(groupList);
            }

            @Override
            public void onSearchTextChanged(SearchBar searchBar, String text) {
                if (StringUtils.isEmpty(text)) {
                    adapter.setData(groupList);
                    selectAllView.setVisibility(View.VISIBLE);
                } else {
                    // The select-all header is hidden while a query is active, so select-all is
                    // only offered over the full list.
                    selectAllView.setVisibility(View.GONE);
                    List<GroupInfo> groups = new ArrayList<GroupInfo>();
                    for (GroupInfo g : groupList) {
                        // Matching is a case-sensitive substring test on name or alias, and it
                        // always searches the full groupList, not the previous results; for
                        // example, "Cl" matches "Class 1" but "cl" does not.
                        if ((!StringUtils.isEmpty(g.getName()) && g.getName().contains(text)) ||
                            (!StringUtils.isEmpty(g.getAlias()) && g.getAlias().contains(text))) {
                            groups.add(g);
                        }
                    }
                    adapter.setData(groups);
                }
            }
        });
        // Headers are added before onActivityCreated sets the adapter, which ListView on older
        // Android versions requires. The search bar goes in first, so it sits above the select-all
        // row.
        listView.addHeaderView(searchBarLayout, null, false);
        UIAction.hideKeyboardOnScroll(listView, searchBar.getEditText());
        UIAction.hideKeyboardOnTouch(listView, searchBar.getEditText());
        initHeaderView(inflater);
    }

    protected BaseListAdapter2<GroupInfo> createAdapter() {
        CategoryAdapter2<GroupInfo> adapter = new CategoryAdapter2<GroupInfo>(getActivity());
        // Rows are bound by this fragment through bindItemView.
        adapter.setItemBinder(this);
        return adapter;
    }

    protected void setupRightButton() {
        // The OK image button is handled in onClick, which submits the selection.
        UIAction.setRightImageButton(getView(), R.drawable.ic_ok,
                this);
    }

    /**
     * Filtered groups reach the screen through groupList and the adapter inside the subscriber,
     * not through the return value; nothing is added to the list returned here. A null response, a
     * code other than 1 or no groups leaves groupList and the adapter unchanged.
     */
    public List<GroupInfo> loadGroups(GroupResp resp, final boolean fromCache) {
        final List<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
        if (resp != null) {
            int code = resp.getCode();
            if (code == 1) {
                List<GroupInfo> groups = resp.getGroups();
                if (Utility.isNotEmpty((Collection<?>) groups)) {
                    io.reactivex.Observable.fromIterable(groups).compose(RxSchedulers.IoScheduler.transformer()).filter(new Predicate<GroupInfo>() {
                        @Override
                        public boolean test(GroupInfo groupInfo) {
                            if (filterType != 0) {
                                if (filterType == 1) {
                                    return "2".equals(groupInfo.getType());
                                } else if (filterType == 2) {
                                    return "1".equals(groupInfo.getType());
                                }
                            }
                            return true;
                        }
                    }).collect(new Callable<List<GroupInfo>>() {
                        @Override
                        public List<GroupInfo> call() {
                            return new ArrayList<>();
                        }
                    }, new BiConsumer<List<GroupInfo>, GroupInfo>() {
                        @Override
                        public void accept(List<GroupInfo> groupInfos, GroupInfo groupInfo) {
                            groupInfos.add(groupInfo);
                        }
                    }).subscribe(new BiConsumer<List<GroupInfo>, Throwable>() {
                        @Override
                        public void accept(List<GroupInfo> groupInfos, Throwable throwable) {
                            // Each load replaces groupList entirely. selectedGroups is not pruned,
                            // so ids selected from an earlier list remain.
                            groupList = groupInfos;
                            // Preselection runs once: from the cached load when it has groups,
                            // otherwise from the network result.
                            if (fromCache || !preselectedApplied) {
                                applyPreselectedIds();
                            }
                            adapter.setData(groupList);
                            updateSelectAllState();
                        }
                    });
                }
            }
        }
        return groupInfos;
    }

    @Override
    public void bindItemView(int position, GridItemViews.AddressViewHolder holder) {
        GroupInfo groupInfo = adapter.getItem(position);
        holder.nameView.setText(StringUtils.nullToEmpty(groupInfo.getName()));

        // The checkbox reflects map membership by id, so a group stays checked across searches and
        // reloads while its id is selected.
        GroupInfo userInfo1 = selectedGroups.get(groupInfo.getId());
        if (userInfo1 != null) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
    }

    protected void initHeaderView(LayoutInflater inflater) {
        View selectAllView = inflater.inflate(R.layout.select_all_view, listView, false);
        // Within the inflated select_all_view, the R.id.group child is the clickable row whose
        // clicks reach onClick and toggleSelectAll.
        this.selectAllView = selectAllView.findViewById(R.id.group);
        this.selectAllView.setOnClickListener(this);
        selectAllCheckBox = (CheckBox)selectAllView.findViewById(R.id.checkbox);
        selectAllText = (TextView)selectAllView.findViewById(R.id.text);

        selectAllText.setText(R.string.select_all);
        listView.addHeaderView(selectAllView, null, false);
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // A response with request id 270 and code 1 reloads the groups as a network result;
            // any other id is left to the base class.
            case 270:
                GroupResp data1 = (GroupResp) response.getData();
                if (data1 != null && data1.getCode() == 1) {
                    loadGroups(data1, false);
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupRightButton();
        UIAction.setTitleRes(this, getTitleResId());
        ensureHandler();
        // 无论是否读缓存都要请求接口
        String recentFileName = GroupManager.buildGroupFileKey(getCurrentUserId(), "school_class", groupNumber, (String) null);
        GroupResp groupResp = Utility.readCacheFile(getActivity(), getCurrentUserId(), recentFileName, GroupResp.class);

        // The adapter and selectedGroups must exist before initSearchBar and loadGroups, which
        // both use them.
        adapter = createAdapter();

        selectedGroups = new HashMap<Long, GroupInfo>();

        initSearchBar();

        // The cached response's timestamp is sent with the request; without a usable cache or
        // timestamp it stays 0.
        long ts = 0;
        if (groupResp != null && groupResp.getCode() == 1) {
            if (groupResp.getTs() != null) {
                ts = groupResp.getTs();
            }
            loadGroups(groupResp, true);
        }
        listView.setAdapter(adapter);
        new GroupManager(getActivity().getApplicationContext()).getSchoolClassByGroupId(groupNumber, getCurrentUserId(), false, ts, "school_class", true,
                new WeakRefResponseListener(this));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.group:
                toggleSelectAll();
                break;
            case R.id.title_right_img_btn:
                submitSelection();
                break;
            default:
                super.onClick(v);
                break;
        }


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        groupNumber = arguments.getString("group_number");
        arguments.getBoolean("select_all");
        // "is_selected" may be null, in which case applyPreselectedIds does nothing.
        selectedIds = arguments.getIntegerArrayList("is_selected");

        messageType = arguments.getString("message_type");
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        // getItemAtPosition counts the header rows, which were added with null data, so a header
        // position gives null and is ignored.
        GroupInfo groupInfo = (GroupInfo) parent.getItemAtPosition(position);
        if (groupInfo == null) {
            return;
        }
        Long infoId = groupInfo.getId();
        GroupInfo userInfo1 = selectedGroups.get(infoId);
        // A click toggles the group: an absent id is added and a present one removed.
        if (userInfo1 == null) {
            selectedGroups.put(infoId, groupInfo);
        } else {
            selectedGroups.remove(infoId);
        }
        adapter.notifyDataSetChanged();
        updateSelectAllState();
    }

    @Override
    protected int getTitleResId() {
        // The title depends on message_type: "1007" and "1265" get their own strings, and any
        // other value or none gets the default.
        if ("1007".equals(messageType)) {
            return R.string.select_range;
        }
        else if ("1265".equals(messageType)) {
            return R.string.payment_target;
        }
        return R.string.select_commend_group_title;
    }
}
