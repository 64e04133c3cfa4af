/*
 * Shows the apps of the current group session in a five-column grid, with a search bar that
 * filters them by name. loadParams copies session values into fields, then a group-app request is
 * sent; handleResponse, dispatching on request id, builds the visible list through
 * ToolsMenuNavigator and gives it to the adapter. Item taps also go through the navigator, which
 * receives this fragment as its last argument. As an Observer, update either sets the title badge
 * number or reloads the session values and the app list.
 */
package cn.soldalix.oem;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.comm.adapter.AppMatrixViewAdapter;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.AppInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.SubscriberResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.RecyclerViewFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.NotifyNumberView;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToolsMenuNavigator;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.oem.acvtivity.CMCCNewStyleActivity;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

@FragmentName("AppListFragment")
public class AppListFragment extends RecyclerViewFragment implements BaseQuickAdapter.OnItemClickListener, Observer {

    private AppMatrixViewAdapter adapter;
    private NotifyNumberView titleNotifyView;

    private String userId;
    private String schoolId;
    private String token;
    private boolean isTeacher;
    private String roleId;
    private String groupId;
    private String classId;
    /**
     * Full, unfiltered list from the last successful 320 reply; searches build filtered copies
     * from it, and clearing the search puts it back.
     */
    private List<ContentQueries.GroupApp> appList;

    private GroupManager appLoader;

    /**
     * Created on first use with the application context and reused for later requests.
     */
    private GroupManager getAppLoader() {
        if (appLoader == null) {
            appLoader = new GroupManager(getActivity().getApplicationContext());
        }
        return appLoader;
    }

    /**
     * Must run before any request or click handling that reads these fields; update calls it again
     * before reloading.
     */
    private void loadParams() {
        userId = GroupSessionFacade.getGroupNumber();
        schoolId = GroupSessionFacade.getGroupType();
        isTeacher = GroupSessionFacade.isManager();
        roleId = GroupSessionFacade.getOrgType();
        classId = GroupSessionFacade.getGroupId();
        groupId = GroupSessionFacade.getGroupName();
        token = GroupSessionFacade.getParentId();

    }



    public static Intent createIntent(Context context) {
        return NormalActivityIntents.createIntent(context, AppListFragment.class);
    }

    private void setupSearchBar(View root){

        // The search bar sits inside the search_bar_layout container and is found through it.
        SearchBar searchBar = ((SearchBar) root.findViewById(R.id.search_bar_layout).findViewById(R.id.search_bar));
        searchBar.setOnSearchListener(new SearchBar.SearchListener() {
            @Override
            public void onSearchTextChanged(SearchBar view, String text) {
                // Matching goes both ways on the trimmed text but not on the name: an app named
                // "Mail" matches "ai" because the name contains it, and matches "Mail box" because
                // the key contains the name. Apps with empty names never match, and nothing
                // changes while appList is empty.
                List<ContentQueries.GroupApp> tAppList = new ArrayList<>(10);
                if(Utility.isEmpty(appList))
                    return;

                String key = text.trim();
                for(ContentQueries.GroupApp groupApp : appList){
                    if(StringUtils.isNotEmpty(groupApp.getAppName())
                            && (groupApp.getAppName().contains(key) || key.contains(groupApp.getAppName())))
                        tAppList.add(groupApp);
                }
                adapter.setNewData(tAppList);
            }
            @Override
            public void onSearchCleared(SearchBar view) {
                // Clearing puts the full list back, unless there is no list yet.
                if(Utility.isEmpty(appList))
                    return;
                adapter.setNewData(appList);
            }
        });
    }

    /**
     * @return 返回 AppListFragment 实例
     */
    public static AppListFragment newInstance() {
        Bundle args = new Bundle();
        AppListFragment fragment = new AppListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onLeftButtonClicked(View view, int requestCode) {
        // The left button opens the side menu only inside CMCCNewStyleActivity; in any other host
        // the click does nothing.
        FragmentActivity activity = getActivity();
        if (activity instanceof CMCCNewStyleActivity) {
            ((CMCCNewStyleActivity) activity).openLeftMenu();
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Dispatches on the request id; any id not handled here goes to the parent class.
        switch (response.getRequestInfo().getRequestId()) {
            case 320: {
                dismissProgress();
                GroupResp r = (GroupResp) response.getData();
                // On code 1 the navigator picks the items visible to this user, school and role
                // and adds section headers; the result replaces both appList and the adapter data.
                // Any other result keeps the old list.
                if (r != null && r.getCode() == 1) {
                    ToolsMenuNavigator navigator = ToolsMenuNavigator.getInstance(getActivity().getApplicationContext());
                    appList = navigator.buildItemListWithHeaders(getActivity(), getCurrentUserId(),
                            navigator.getVisibleItems(getActivity(), userId, getCurrentUserId(), schoolId, isTeacher));
                    adapter.setNewData(appList);

                }
            }
                break;
            case 309: {
                dismissProgress();
                GroupResp r = (GroupResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    List<AppInfo> appInfos = r.getAppManagers();
                    try {
                        ToolsMenuNavigator navigator = ToolsMenuNavigator.getInstance(getActivity().getApplicationContext());
                        // A non-empty manager list counts as manager when the pending item is
                        // resumed; an AndroidRuntimeException from that call is logged and does
                        // not reach the caller.
                        boolean isManager = appInfos != null && !appInfos.isEmpty();
                        navigator.resumePendingItem(groupId, classId, userId, schoolId, isManager);
                    }catch (AndroidRuntimeException e){
                        Log.w("AppListFragment", "resumePendingItem failed", e);
                    }

                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }

            }
            break;
            case 10506: {
                dismissProgress();
                SubscriberResp r = (SubscriberResp) response.getData();
                if (r == null || r.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                // Only the first relation is used as the admin; a null or empty list, or a null
                // first entry, ends without any message.
                List<GroupRelationInfo> admins = r.getRelations();
                if (admins == null || admins.isEmpty()) {
                    return;
                }
                GroupRelationInfo admin = admins.get(0);
                if (admin == null) {
                    return;
                }
                // Search options: type 2, category history, message type 1005, narrowed to that
                // admin's id and name.
                SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(classId,
                        userId, schoolId, groupId);
                options.setSearchType(2);
                options.setCategory("history");
                options.setMessageType("1005");
                options.setUserId(admin.getUserId());
                options.setUserName(admin.getName());
                startActivity(NormalActivity.createSearchMessageIntent(getActivity(), options));
            }
            break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // loadParams comes first because the request reads userId from the fields.
        loadParams();
        getAppLoader().getGroupAppRelations(getCurrentUserId(), userId, (Long) null, getWeakListener());
        showShortToast(StringUtils.emptyIfNull(groupId));

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

        // Items are cast to GroupApp; the navigator gets all the session fields cached by
        // loadParams, with this fragment as the last argument.
        ContentQueries.GroupApp groupApp = (ContentQueries.GroupApp) adapter.getItem(position);
        ToolsMenuNavigator navigator = ToolsMenuNavigator.getInstance(getAppContext());
        navigator.handleItemClick(getActivity(),groupApp ,userId,schoolId, classId, groupId,
                getCurrentUserId(), false,
                token, roleId, this);
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The notch title adjustment runs only on Pie or later.
        if (CommCheck.isPieOrLater()) {
            adjustNotchTitle();

        }
        showShortToast2(R.string.apps);
        setupSearchBar(view);
        titleNotifyView = (NotifyNumberView) view.findViewById(R.id.title_left_notify_num);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleNotifyView.getLayoutParams();
        // The badge's top margin is the status-bar height plus 10dp on notched screens; on a 3x
        // screen with a 72px status bar that gives 30 + 72 = 102px.
        int topMargin = 0;
        if (com.smarx.notchlib.NotchScreenManager.getInstance().hasNotch(getActivity())) {
            topMargin = topMargin + KeyboardUtils.dp2px(getActivity(), 10.0F);

        }
        params.topMargin = topMargin + KeyboardUtils.getStatusBarHeight(getActivity());
        UIAction.setLeftImageButton(view, R.drawable.ic_main_left_menu_black, AppListFragment.this);
        // Starts with no data and separate layouts for section and item rows; the list arrives
        // with the 320 reply.
        adapter = new AppMatrixViewAdapter(getActivity(), null,
                R.layout.section_item, R.layout.app_matrix_view_item);
        recyclerView.setBackgroundColor(Color.WHITE);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        adapter.setSpanSizeLookup(new BaseQuickAdapter.SpanSizeLookup() {
            // In the five-column grid, items of type 0 take all five columns and other types take
            // one; an empty list also returns 5.
            @Override
            public int getSpanSize(GridLayoutManager gridLayoutManager, int position) {
                List<ContentQueries.GroupApp> list = adapter.getData();
                if (Utility.isNotEmpty(list)) {
                    int type = list.get(position).getItemType();
                    // section headers span the whole row
                    if (type != 0) {
                        return 1;
                    }
                }
                return 5;
            }
        });
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(AppListFragment.this);

    }

    @Override
    protected int popFragment() {
        // Layout resource inflated as this fragment's view.
        return R.layout.app_list_layout;
    }

    @Override
    public void update(Observable observable, Object data) {

        // Ignored while the fragment is not attached. Integer data sets the badge count; any other
        // data, null included, reloads the session values and the app list.
        if(!isAdded())
            return;

        if(data instanceof Integer) {
            titleNotifyView.setNumber(NullSafe.intOrZero((Integer) data));
        }else{
            loadParams();
            getAppLoader().getGroupAppRelations(getCurrentUserId(), userId, (Long) null, getWeakListener());
            showShortToast(StringUtils.emptyIfNull(groupId));
        }
    }
}
