/*
 * Shows the apps of one group entry, picked through a drop-down popup, either as a five-column
 * grid with category headers or as a list where each app carries its latest message text. Startup
 * runs in two steps: onViewCreated binds the views and restores the saved display mode, then
 * onActivityCreated picks the first usable entry and calls refreshPageInfo. refreshPageInfo starts
 * requests whose answers come back through onRequestResponse, keyed by request id. The fields
 * copied from the selected entry, such as groupId and groupType, are shared by every later step,
 * as are appItems and currentAdapter.
 */
package cn.soldalix.oem;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.comm.adapter.AppDesViewAdapter;
import cn.soldalix.architecture.comm.adapter.AppMatrixViewAdapter;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.transport.data.AppInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.SubscriberResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.SimpleAdapter;
import cn.soldalix.groups.ui.base.RecyclerViewFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToolsMenuNavigator;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.oem.acvtivity.MainActivity;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Fragment that owns the group popup, the search bar, the mode toggle button and one recycler view
 * whose layout manager and adapter change with matrixMode.
 */
@FragmentName("WorkSpaceFragment")
public class WorkSpaceFragment extends RecyclerViewFragment
        implements BaseQuickAdapter.OnItemClickListener {

    /**
     * Created lazily with the application context rather than the activity context.
     */
    private GroupManager messageManager;
    private GroupManager getMessageManager() {
        if (messageManager == null) {
            messageManager = new GroupManager(getActivity().getApplicationContext());
        }
        return messageManager;
    }

    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    /**
     * true for the grid (matrix) adapter, false for the description list. onViewCreated overwrites
     * it from the saved preference before the first switchViewMode.
     */
    boolean matrixMode = true; //显示模式
    // 切换显示模式的按钮
    private ImageButton publishButton;
    /**
     * One instance is shared by getDesViewAdapter, switchViewMode and handleAppData, whichever
     * creates it first.
     */
    private AppDesViewAdapter desAdapter;
    private AppDesViewAdapter getDesViewAdapter() {
        if (desAdapter == null) {
            desAdapter = new AppDesViewAdapter(getActivity(), null);
        }
        return desAdapter;
    }

    /**
     * Rebuilds appItems from the stored app list of the selected group. The grid only shows the
     * new list when it is the current adapter. In list mode appItems is still updated, so a later
     * switch to the grid shows it.
     */
    private void loadAppList() {
        if (selectedEntry == null) {
            return;
        }
        appItems = buildAppList(getActivity(), getCurrentUserId(),
                GroupManager.queryGroupAppList(getActivity(), selectedEntry.getGroupId(),
                        null, getCurrentUserId()));
        if (currentAdapter instanceof AppMatrixViewAdapter) {
            if (!matrixMode) {
                return;
            }
            currentAdapter.setNewData(appItems);
        }
    }

    /**
     * Copies the selected entry into the page fields, publishes them to GroupSessionFacade, and
     * starts two requests. Callers select the entry first and show the loading indicator, which is
     * later dismissed by dismissProgress in onRequestResponse. selectedEntry must be non-null
     * here.
     */
    private void refreshPageInfo() {
        groupId = selectedEntry.getGroupId();
        groupType = selectedEntry.getType();
        hasSubscription = ContentQueries.GroupMember.isSubscribed(getActivity(), groupId, getCurrentUserId(), getCurrentUserId());
        appType = selectedEntry.getOType();
        groupNumber = selectedEntry.getNumber();
        groupTitle = selectedEntry.getName();
        appCode = selectedEntry.getNId();
        titleText.setText(selectedEntry.getName());
        GroupSessionFacade.setGroupInfo(selectedEntry.getParentId(), groupNumber, groupType,
                groupTitle, groupId, appType, selectedEntry.getVType(), selectedEntry.getLogo(),
                ContentQueries.GroupMember.isManager(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId()));

        // Both requests report back through the weak listener, so their answers arrive in
        // onRequestResponse.
        getMessageManager().getGroupAppRelations(getCurrentUserId(), groupId, (Long) null, getWeakListener());
        MessageManager.getInstance(getActivity()).getLatestDes2(getCurrentUserId(), groupId, getWeakListener());
    }

    private String groupId;
    private String groupType;
    private String appType;
    private String groupNumber;
    private String groupTitle;
    private String appCode;
    private boolean hasSubscription;

    /**
     * Copy of the host activity's home items, minus entries whose type passes CommCheck.isType5.
     * Stays null if the host list was empty.
     */
    private List<GroupListLoader.GroupEntry> appEntries;
    /**
     * Currently shown entry. The popup adapter compares entries to it by reference to mark the
     * selected row.
     */
    private GroupListLoader.GroupEntry selectedEntry;
    /**
     * Builds the popup only on the first call, so the entry list passed then is the one it keeps
     * showing. Every call toggles the popup: it shuts it if shown, otherwise it flips the arrow up
     * and drops it below the title bar.
     */
    private void showGroupPopup(List<GroupListLoader.GroupEntry> appList) {
        if (popupWindow == null) {
            popupWindow = new PopupWindow();
            View contentView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.simple_group_list_layout, null, false);

            // holderView2 is the area outside the list, so tapping it closes the popup.
            View holderView = contentView.findViewById(R.id.holderView2);
            holderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }
            });

            // Alpha 80 out of 255 makes the backdrop partly transparent.
            holderView.getBackground().setAlpha(80);
            RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.rv);
            // On API levels up to N, the list gets an extra top margin of dp_50.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                ((LinearLayout.LayoutParams) recyclerView.getLayoutParams()).topMargin = getResources().
                        getDimensionPixelSize(R.dimen.dp_50);
            }
            // A background drawable together with setFocusable(true) lets the popup take focus and
            // be dismissed outside the list.
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            popupWindow.setContentView(contentView);
            popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            // Whether the popup closed by a row pick or by a tap outside, this restores the
            // selected entry's name and the down arrow.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (selectedEntry != null) {
                        titleText.setText(selectedEntry.getName());
                    }
                    arrowIcon.setImageResource(R.drawable.ic_arrow_down);
                }
            });
            AppPopupAdapter simpleAdapter = new AppPopupAdapter();
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(simpleAdapter);
            simpleAdapter.setNewData(appList);
        }
        // Reached on every call, so a second tap on the title closes the open popup.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            arrowIcon.setImageResource(R.drawable.ic_black_up);
            popupWindow.showAsDropDown(titleBar);
        }
    }

    /**
     * Either matrixAdapter or desAdapter, set only by switchViewMode. The search callbacks and
     * loadAppList check its type to tell which mode is active.
     */
    private BaseQuickAdapter currentAdapter;
    private SearchBar searchBar;

    private void initSearchBar(View view) {
        searchBar = (SearchBar) view.findViewById(R.id.search_bar_layout).findViewById(R.id.search_bar);
        searchBar.setOnSearchListener(new SearchBar.OnSearchListener() {
            @Override
            public void onSearchCleared(SearchBar searchBar) {
                // With no app items, or with the list adapter current, clearing the search leaves
                // the adapter as it is.
                if (!(currentAdapter instanceof AppMatrixViewAdapter)
                        || Utility.isEmpty((Collection<?>) appItems)) {
                    return;
                }
                currentAdapter.setNewData(appItems);
            }

            @Override
            public void onSearchTextChanged(SearchBar searchBar, String text) {
                // Filtering only runs for the grid adapter with at least one app item. Otherwise
                // the text change is ignored.
                List<ContentQueries.GroupApp> newList = new ArrayList<>(10);
                if (!(currentAdapter instanceof AppMatrixViewAdapter)
                        || Utility.isEmpty((Collection<?>) appItems)) {
                    return;
                }
                // Matching works both ways after trimming. Keyword "Mail" keeps an app named
                // "Mailbox" because the name contains it. Keyword "Mail box" keeps an app named
                // "Mail" because the keyword contains the name. Items with an empty name are
                // always dropped.
                String keyword = text.trim();
                for (ContentQueries.GroupApp item : appItems) {
                    if (StringUtils.isNotEmpty(item.getName()) && (item.getName().contains(keyword) || keyword.contains(item.getName()))) {
                        newList.add(item);
                    }
                }
                currentAdapter.setNewData(newList);
            }
        });
    }


    /**
     * Creates the fragment with an empty argument bundle. It needs no arguments, since the entries
     * come from the host activity.
     */
    public static WorkSpaceFragment newInstance() {
        Bundle args = new Bundle();
        WorkSpaceFragment fragment = new WorkSpaceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Applies matrixMode to the recycler view and saves the choice. Callers flip matrixMode first.
     * The search text is cleared so a filter typed in one mode does not carry over. The icon shows
     * ic_list while in grid mode and ic_matrix while in list mode.
     */
    public void switchViewMode() {
        searchBar.clear();
        publishButton.setImageResource(matrixMode ?
                R.drawable.ic_list : R.drawable.ic_matrix);
        // Each adapter is created once and reused, so switching back and forth keeps the same
        // instances.
        BaseQuickAdapter adapter =
                matrixMode ? (matrixAdapter == null ?
                        (matrixAdapter = new AppMatrixViewAdapter(getActivity(),
                                null, R.layout.section_item, R.layout.app_matrix_view_item)) :
                        matrixAdapter) : (desAdapter == null? (desAdapter = new AppDesViewAdapter(getActivity(),
                        null)) : desAdapter);
        currentAdapter = adapter;
        if (currentAdapter instanceof AppMatrixViewAdapter) {
            if (gridLayoutManager == null) {
                gridLayoutManager = new GridLayoutManager(getActivity(), 5);
            }
            recyclerView.setLayoutManager(gridLayoutManager);
            // Of the 5 spans, items with itemType 0, the headers from createAppItem, take all 5
            // and so fill a row alone. Other items take 1, giving five apps per row. If the data
            // is empty the lookup also answers 5.
            currentAdapter.setSpanSizeLookup(new BaseQuickAdapter.SpanSizeLookup() {
                @Override
                public int getSpanSize(GridLayoutManager gridLayoutManager, int i) {
                    List<ContentQueries.GroupApp> data = currentAdapter.getData();
                    return Utility.isNotEmpty((Collection<?>)data) && data.get(i).getItemType() != 0 ? 1 : 5;
                }
            });
            recyclerView.setAdapter(currentAdapter);
            currentAdapter.setNewData(appItems); //showData
        } else {
            if (linearLayoutManager == null) {
                linearLayoutManager = new LinearLayoutManager(getActivity());
            }
            currentAdapter.setSpanSizeLookup(null);
            recyclerView.setLayoutManager(linearLayoutManager);

            // The cache is read with the same number, 1081, that onRequestResponse uses for the
            // message response. No request is made here when nothing is cached. The description
            // adapter is attached to the view in handleAppData, not here.
            MessageResp messageData = Utility.readCache(getActivity(), getCurrentUserId(),
                    MessageResp.class, groupId, String.valueOf(1081));
            if (messageData != null) {
                handleAppData(messageData);
                // handleAppData sets the keyword to groupId only when the cached message list was
                // non-empty. So a fresh request goes out only when the cache held no messages for
                // this group.
                if (!StringUtils.isEqual(desAdapter.getKeyword(), groupId)) {
                    MessageManager.getInstance(getActivity()).getLatestDes2
                            (getCurrentUserId(), groupId, new WeakRefResponseListener(this));
                }
            }
        }
        // Stored as 0 for grid and 1 for list; onViewCreated reads it back with the same encoding.
        UserPrefsCache.saveUseMode(matrixMode ? 0 : 1);
        currentAdapter.setOnItemClickListener(this);
    }
    /**
     * Sectioned app list from buildAppList. It is null when the group has no apps or before the
     * first load.
     */
    private List<ContentQueries.GroupApp> appItems;

    /**
     * Inserts a header item (itemType 0) each time the category differs from the previous
     * categorised app. Apps with an empty category are added without a header and do not reset the
     * current category. Example: categories A, A, empty, B give header A, a1, a2, x, header B, b1.
     * Categories A, empty, A give header A, a1, x, a2, with no second header. Returns null for
     * null or empty input.
     */
    public List<ContentQueries.GroupApp> buildAppList(Context context, String schoolId, List<ContentQueries.GroupApp> appList) {
        if (Utility.isEmpty((Collection<?>) appList)) {
            return null;
        }

        List<ContentQueries.GroupApp> result = new ArrayList<>();
        String current = null;
        for (ContentQueries.GroupApp appinfoInfo : appList) {
            String catName = appinfoInfo.getCategory();
            if (StringUtils.isEmpty(catName)) {
                result.add(appinfoInfo);
                continue;
            }
            if (catName.equals(current)) { //如果是当前设置, 继续下一个, 不需要重复节点
                result.add(appinfoInfo);
                continue;
            }
            current = catName;
            result.add(createAppItem(0/*isSection*/, catName));

            // For a new CRM run, the apps from queryCrmApps follow the header in place of the app
            // that opened the run. Later apps in the same run are appended as usual.
            if (catName.equals("CRM")) {
                List<ContentQueries.GroupApp> crmApps = GroupManager.queryCrmApps(context, schoolId);
                if (Utility.isNotEmpty((Collection<?>) crmApps)) {
                    result.addAll(crmApps);
                }
                continue;
            }
            result.add(appinfoInfo);
        }
        return result;
    }

    /**
     * Removes messages with no id or no app type from the response's own list. It then shows the
     * visible tool items with their latest message text in the description adapter. Nothing
     * happens when the list is empty before filtering. If every message is filtered out, the items
     * are still shown, just without text.
     */
    protected void handleAppData(MessageResp messageData) {
        List<Message> list = messageData.getMessages();
        if (Utility.isNotEmpty((Collection<?>) list)) {
            ListIterator<Message> iterator = list.listIterator();
            while (iterator.hasNext()) {
                Message appinfoInfo = iterator.next();
                if (appinfoInfo.getId() == null ||
                        StringUtils.isEmpty(appinfoInfo.getAppType())) {
                    iterator.remove();
                }
            }
            // The description adapter is attached here and tagged with groupId. switchViewMode
            // compares that tag to decide whether to request fresh messages.
            recyclerView.setLayoutManager(linearLayoutManager);

            AppDesViewAdapter adapter = this.desAdapter;
            adapter.setKeyword(groupId);
            recyclerView.setAdapter(adapter);

            List<ContentQueries.GroupApp> visibleItems = ToolsMenuNavigator.getInstance(
                    getActivity().getApplicationContext()).
                    getVisibleItems(getActivity(), groupId, getCurrentUserId(), groupType, hasSubscription);
            fillMessageInfo(visibleItems, list);
            adapter.setNewData(visibleItems);
        }
    }

    /**
     * Gives each visible app the content and create time of the first message with the same app
     * type. Apps with no matching message keep whatever des and createTime they already had. Does
     * nothing when either list is empty.
     */
    protected void fillMessageInfo(List<ContentQueries.GroupApp> visibleItems, List<Message> list) {
        if (Utility.isNotEmpty((Collection<?>) visibleItems) && Utility.isNotEmpty((Collection<?>) list)) {
            for (ContentQueries.GroupApp groupApp : visibleItems) {
                String name = groupApp.getAppType();
                for (Message message : list) {
                    String type = message.getAppType();
                    if (StringUtils.isNotEmpty(type)) {
                        if (name.equals(type)) {
                            groupApp.des = message.getContent();
                            groupApp.createTime = message.getCreateTime();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Used with itemType 0 to make category headers. Only the category is set, which the span
     * lookup and the adapters rely on.
     */
    public ContentQueries.GroupApp createAppItem(int itemType, String catName) {
        ContentQueries.GroupApp app = new ContentQueries.GroupApp();
        app.itemType = itemType;
        app.setCategory(catName);
        return app;
    }

    /**
     * Handles responses by request id. Ids 320, 309 and 10506 dismiss the loading indicator first.
     * 1081 leaves it as it is. Unknown ids go to the base class.
     */
    @Override
    protected void onRequestResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // On success the app list is reloaded. A failure shows no message.
            case 320:
                dismissProgress();
                GroupResp data = (GroupResp) response.getData();
                if (data != null && data.getCode() == 1) {
                   loadAppList();
                }
                break;
            // On success, resumePendingItem is told whether the response listed any apps. On
            // failure the response message is shown and the method returns.
            case 309:
                dismissProgress();
                data = (GroupResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    List<AppInfo> subApps = data.getApps();
                    // An AndroidRuntimeException from resuming the pending item is logged. The
                    // response is still treated as handled.
                    try {
                        ToolsMenuNavigator.getInstance(getActivity().
                                getApplicationContext()).resumePendingItem(groupTitle, groupNumber,
                                groupId, groupType,
                                subApps != null && !subApps.isEmpty());
                    } catch (AndroidRuntimeException e) {
                        Log.w("WorkSpaceFragment", "resumePendingItem failed", e);
                    }
                    break;
                }
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            // On success, only the first relation is used to open a history search screen. An
            // empty list or a null first relation ends the method silently. Failure shows the
            // response message.
            case 10506:
                dismissProgress();

                SubscriberResp resp = (SubscriberResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    List<GroupRelationInfo> relationInfoList = resp.getRelations();
                    if (relationInfoList == null || relationInfoList.isEmpty()) {
                        return;
                    }
                    GroupRelationInfo relationInfo = relationInfoList.get(0);
                    if (relationInfo == null) {
                        return;
                    }
                    SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupNumber, groupId, groupType,
                            groupTitle);
                    options.setCategory(2);
                    options.setSubCategory("history");
                    options.setMessageType("1005");
                    options.setParentId(relationInfo.getParentId());
                    options.setSubtitleText(relationInfo.getName());
                    startActivity(NormalActivity.createIntent(getActivity(), options));
                    break;
                }
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            // Failure shows the response message. In grid mode a successful answer is ignored.
            case 1081:
                MessageResp messageResp = (MessageResp)response.getData();
                if (messageResp == null || messageResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    break;
                }
                if (matrixMode) {
                    return;
                }
                List<ContentQueries.GroupApp> visibleItems = ToolsMenuNavigator.getInstance(
                        getActivity().getApplicationContext()).
                        getVisibleItems(getActivity(), groupId, getCurrentUserId(), groupType, hasSubscription);
                AppDesViewAdapter desViewAdapter = getDesViewAdapter();
                fillMessageInfo(visibleItems, messageResp.getMessages());
                // setData first fills the adapter from the unfiltered messages. handleAppData then
                // filters the messages and, if any arrived, replaces the data with a fresh visible
                // list.
                desViewAdapter.setData(visibleItems);
                handleAppData(messageResp);
                break;
            default:
                super.onRequestResponse(response);
                break;
        }
    }

    private TextView titleText;
    private View titleBar;
    private ImageView arrowIcon;

    /**
     * Runs after onViewCreated, so the views and adapters already exist when the first entry is
     * loaded. The host must be MainActivity. With no usable entries, no entry is selected and no
     * loading indicator is shown.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<GroupListLoader.GroupEntry> appList = ((MainActivity) getActivity()).getHomeItems();
        if (Utility.isEmpty((Collection<?>) appList)) {
            return;
        }
        // Copied so that removing entries here leaves the activity's list untouched.
        appEntries = new ArrayList<>(appList);
        Iterator<GroupListLoader.GroupEntry> iterator = appEntries.iterator();
        while (iterator.hasNext()) {
            if (CommCheck.isType5(iterator.next().getType())) {
                iterator.remove();
            }
        }
        if (appEntries.isEmpty()) {
            return;
        }
        // The first remaining entry becomes the initial selection.
        selectedEntry = appEntries.get(0);
        showLoadingRes(R.string.please_wait);
        refreshPageInfo();
    }

    /**
     * A tap on the title opens or closes the group popup. The publish button toggles matrixMode
     * and reapplies it.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_text:
                showGroupPopup(appEntries);
                break;
            case R.id.publish:
                matrixMode = !matrixMode;
                switchViewMode();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private AppMatrixViewAdapter matrixAdapter;
    /**
     * Shared by both adapters through setOnItemClickListener in switchViewMode. Items with an
     * empty app type are ignored, and all others are passed with the page fields to
     * ToolsMenuNavigator.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        ContentQueries.GroupApp item = (ContentQueries.GroupApp) adapter.getItem(position);
        if (StringUtils.isEmpty(item.getAppType())) {
            return;
        }
        ToolsMenuNavigator.getInstance(getAppContext()).handleItemClick(
                getActivity(), item, groupNumber, groupType,
                groupId, groupTitle, getCurrentUserId(),false,
                appCode, appType,this);
    }

    /**
     * appCode is assigned only in refreshPageInfo, which needs a selected entry. So a non-null
     * appCode means selectedEntry is set, and the same group info is published again on each
     * resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (appCode != null) {
            GroupSessionFacade.setGroupInfo(selectedEntry.getParentId(), groupNumber, groupType,
                    groupTitle, groupId, appType, selectedEntry.getVType(), selectedEntry.getLogo(),
                    ContentQueries.GroupMember.isManager(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId()));
        }
    }

    /**
     * The views must be bound before switchViewMode, which uses searchBar, publishButton and
     * recyclerView. No entry is selected yet at this point, so the first switchViewMode runs with
     * a null groupId and null appItems.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleBar = view.findViewById(R.id.title_bar);
        titleText = (TextView) view.findViewById(R.id.title_text);
        titleText.setOnClickListener(this);
        arrowIcon = (ImageView) view.findViewById(R.id.container);
        publishButton = (ImageButton) view.findViewById(R.id.publish);
        publishButton.setOnClickListener(this);
        recyclerView.setBackgroundColor(Color.WHITE);
        initSearchBar(view);
        matrixMode = UserPrefsCache.loadUseMode() == 0;
        switchViewMode();
    }

    /**
     * Supplies work_space_layout to the base class.
     */
    @Override
    protected int popFragment() {
        return R.layout.work_space_layout;
    }

    private PopupWindow popupWindow;

    /**
     * Rows of the group popup. Each row shows an entry name, with the selected entry coloured
     * differently and its arrow view given the check icon. A tap selects that entry and reloads
     * the page.
     */
    private class AppPopupAdapter extends SimpleAdapter<GroupListLoader.GroupEntry> implements BaseQuickAdapter.OnItemClickListener {

        public AppPopupAdapter() {
            super(R.layout.pref_item_a);
            setOnItemClickListener(this);
        }

        @Override
        protected void convert(BaseRVHolderWrapper baseViewHolder, GroupListLoader.GroupEntry appinfoInfo) {
            super.convert(baseViewHolder, appinfoInfo);
            baseViewHolder.setText(R.id.key, appinfoInfo.getName());
            // Compared by reference, so only the exact object held in selectedEntry counts as
            // selected.
            boolean isCurrentApp = selectedEntry != null && selectedEntry == appinfoInfo; //选择当前的应用
            baseViewHolder.setTextColor(R.id.key,
                    WorkSpaceFragment.this.getResources().getColor(isCurrentApp ? R.color.workspace_group_color : R.color.content_color));

            // The arrow's visibility follows isCurrentApp through setGone.
            baseViewHolder.setGone(R.id.arrow, isCurrentApp);
            baseViewHolder.setImageResource(R.id.arrow, R.drawable.ic_blue_ok);
        }

        @Override
        public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            // A null item still overwrites selectedEntry before the method returns.
            selectedEntry = (GroupListLoader.GroupEntry) baseQuickAdapter.getItem(position);
            if (selectedEntry == null){
                return;
            }
            // Redraws the rows so the highlight moves to the new selection before the page is
            // reloaded.
            notifyDataSetChanged(); //更新
            showLoadingRes(R.string.please_wait);
            refreshPageInfo();
        }
    }
}
