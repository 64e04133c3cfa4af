package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.TextView;

import c.a.a.grouplist.AppBarOffsetListener;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.UnreadCountManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.ExtraParamResultLoader;
import cn.soldalix.groups.logic.loader.ParamResultLoader;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.MGRelativeLayout;
import cn.soldalix.groups.ui.view.TitleBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;

/**
 * 群消息列表
 */
@FragmentName("GroupMessageListFragment")
public class GroupMessageListFragment extends CourseMessageListFragment {

    private ExtraParamResultLoader groupMessageLoader;
    private View titleBarHolder;
    private TitleBar titleBar;
    private int whiteColor, firstTextColor;

    private AppBarLayout.OnOffsetChangedListener offsetListener;
    private AppBarLayout appBarLayout;
    private int appBarState;
    private TabLayout tabLayout2;
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton addButton;
    private NotifyListFragment notifyListFragment;
    private String fromViewId, gradeName;

    @Override
    protected void onLoadStart() {
        initListHeaders();
        setupTabs(groupType, fromViewId, null);
        addSysMessageHeader();
    }

    @Override
    protected Uri getGroupsUri() {
        if (!isOnline) {
            return ClassTreeContract.GUris.gUri;
        }
        return ClassTreeContract.GUris.ogUri;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.group_message;
    }

    @Override
    protected void addNotifyEntryHeader() {
    }

    @Override
    protected ContentQueries.GroupInfo2 getGroupInfo(String fromViewId, Message msg) {
        ContentQueries.GroupInfo2 group = new ContentQueries.GroupInfo2();
        group.setAvatar(groupImage);
        group.setGroupId(groupId);
        group.setGroupNumber(groupNumber);
        group.setGroupName(groupName);
        return group;
    }

    @Override
    protected void setupTabs(String groupType, String fromViewId, ContentQueries.GroupInfo2 group) {
        if (ViewUtil.isNull(tabLayout2)) {
            return;
        }

        tabLayout2.removeAllTabs();
        addTabItem(1, R.string.newest);
        if (!UserInfo.getInstance().pending || CommCheck.isSpecialAccount()){
            addTabItem(2, R.string.apps);
        }

        if (!StringUtils.isEmpty(parentId)) {
            ContentQueries.GroupInfo2 group5 = ContentQueries.GroupInfo2.findFiveTypeByUserPId(getActivity(), ClassTreeContract.GUris.gUri, getCurrentUserId(), parentId);
            if (CommCheck.isSpecialType(groupType, fromViewId) && !CommCheck.isType5(groupType)
                    && group5 != null && !String.valueOf(500000000).equals(group5.getTypeId())) {
                addTabItem(-1, R.string.course_group_add_column);
            }
        }

        if (group != null){
            int role;
            if (GroupSessionFacade.isManager()) {
                role = 1;
            } else {
                role = Integer.parseInt(group.getRole());
            }

            if (!UserInfo.getInstance().pending && role == 1) {
                addTabItem(3, R.string.members);
            }
        }else {
            addTabItem(3, R.string.members);
        }
        addTabItem(4, R.string.main_right_menu_filter_notification);
        UIAction.addListFooterSpace(listView.getRefreshableView());
    }

    private void addTabItem(int id, int stringId) {
        final TabLayout.Tab tab = tabLayout2.newTab().setCustomView(R.layout.tab_view);

        View tabView = tab.getCustomView();
        tab.setTag(id);
        ((TextView) tabView.findViewById(R.id.text)).setText(stringId);

        tabLayout2.addTab(tab);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        KeyboardUtils.setStatusBar(getActivity(), false, R.color.transparent,true);

        titleBar = (TitleBar) view.findViewById(R.id.title_bar);
        titleText = (TextView) view.findViewById(R.id.title_text_1);
        titleText.setText(StringUtils.nullToEmpty(groupName));

        whiteColor = getResources().getColor(R.color.white);
        firstTextColor = getResources().getColor(R.color.first_text_color);

        backButton = UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        addButton = UIAction.setRightImageButton(view, R.drawable.btn_footer_add, this);
        titleBarHolder = view.findViewById(R.id.title_bar_holder_view);

        updateTitleAlpha(0.4f);

        appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar);
        offsetListener = new AppBarOffsetListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, int state, int verticalOffset) {
                appBarState = state;

                if (ViewUtil.isNotNull(titleBar)) {
                    int color = titleBar.applyScrollAlpha(appBarLayout.getTotalScrollRange(), verticalOffset);

                    if (null != titleBarHolder) {
                        titleBarHolder.setBackgroundColor(color);
                    }
                }

                float percentage = 1f * Math.abs(verticalOffset) / appBarLayout.getTotalScrollRange();

                updateTitleAlpha(percentage);

                switch (state) {
                    case 4:
                    case 2:
                        refreshListView.setCanRefresh(false);
                        break;
                    case 1:
                        refreshListView.setCanRefresh(true);
                        break;
                }
            }
        };

        // 添加成员列表
        membersStub = (ViewStub) view.findViewById(R.id.members_stub);

        appBarLayout.addOnOffsetChangedListener(offsetListener);

        final View stub = view.findViewById(R.id.recycle_view_stub);
        recyclerViewStub = (ViewStub) stub;

        tabLayout2 = (TabLayout) view.findViewById(R.id.tab);
        tabLayout2.addOnTabSelectedListener(tabSelectedListener);

        setupTabs(groupType, fromViewId, (ContentQueries.GroupInfo2) null);
        //设置 布局管理器
        gridLayoutManager = new GridLayoutManager(getActivity(), 5);
    }

    @Override
    protected void onListScrolled(int state, boolean scrolledToTop) {
        // 列表停止滚动时根据 AppBar 状态展开或收起
        if (state == 0 && ViewUtil.isNotNull(appBarLayout) && !refreshListView.isRefreshing()) {
            if (appBarState == 2) {
                appBarLayout.setExpanded(true, true);
            } else if (appBarState == 4) {
                appBarLayout.setExpanded(false, true);
            }

        }

        if (appBarState == 1 && state > 0 && appBarLayout != null) {
            appBarLayout.setExpanded(false, true);
        }
    }

    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            final ViewGroup tabView = (ViewGroup) tab.getCustomView();
            tabView.getChildAt(1).setSelected(tab.isSelected());
            int position = (int) tab.getTag();

            final String key = toggleSortType(tabView, position, null);
            tabView.setTag(key);

            if (position == 1 || position == 2) {
                AppPrefs.setCardShowType(groupNumber, position);
            }

            switch (position) {
                case 1: // 最新
                    showMessageList();
                    break;
                case 2: // 应用
                    showApps(key);
                    break;
                case 3: // 成员
                    inflateContactList();
                    contactListView.bindGroup(GroupMessageListFragment.this,
                            getCurrentUserId(), groupType, groupId, groupNumber, getCurrentUserId(), getGroupsUri(), parentId);
                    ViewUtil.updateVisibility(refreshListView, false);
                    ViewUtil.updateVisibility(recyclerContainer, false);
                    ViewUtil.updateVisibility(contactListView, true);
                    ViewUtil.updateVisibility(notifyListContainer, false);
                    break;
                case 4: // 通知
                    //检测是否应该初始化 notify 列表
                    if (groupNumber != null) {
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        if (notifyListFragment == null){
                            notifyListFragment = NotifyListFragment.newInstance2(groupId, groupNumber, groupName, groupType, true, false);
                            ft.add(R.id.notify_list_container, notifyListFragment);
                        }else if (notifyListFragment != null){
                            ft.show(notifyListFragment);
                        }
                        ft.commitNow();
                    }
                    ViewUtil.updateVisibility(notifyListContainer, true);
                    ViewUtil.updateVisibility(contactListView, false);
                    ViewUtil.updateVisibility(recyclerContainer, false);
                    break;
                case -1: // 添加课程栏目
                    ViewUtil.updateVisibility(contactListView, false);
                    ViewUtil.updateVisibility(recyclerContainer, false);
                    ViewUtil.updateVisibility(notifyListContainer, false);
                    showCourseCategories();
                    break;
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            final ViewGroup tabView = (ViewGroup) tab.getCustomView();
            if (tabView.getTag() != null) {
                tabView.setTag(null);
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            int position = (int) tab.getTag();
            switch (position) {
                case 2:
                    final ViewGroup tabView = (ViewGroup) tab.getCustomView();
                    tabView.getChildAt(1).setSelected(tab.isSelected());
                    final String key = toggleSortType(tabView, position, null);
                    tabView.setTag(key);
                    showApps(key);
                    break;
            }
        }

    };

    /**
     * @param alpha [0, 1.0]：大于 0.5 时使用深色图标和文字，否则使用白色
     */
    public void updateTitleAlpha(float alpha) {
        if (alpha > 0.5) {
            backButton.setImageResource(R.drawable.ic_back);
            addButton.setImageResource(R.drawable.ic_about_black);

            titleText.setTextColor(firstTextColor);
        } else {
            backButton.setImageResource(R.drawable.ic_back_normal_white);
            addButton.setImageResource(R.drawable.ic_about_white);
            titleText.setTextColor(whiteColor);
        }
    }

    public void onEventReceived(UnreadCountManager.UnreadCounts unreadCounts) {
        applyUnreadCounts(unreadCounts);
    }

    // The notification tab shows this group's unread count.
    private void applyUnreadCounts(UnreadCountManager.UnreadCounts unreadCounts) {
        setTabNotifyCount(unreadCounts == null ? null : unreadCounts.getCounts().get(groupNumber));
    }

    @Override
    protected boolean applyTranslucentStatus(View rootView, int color) {
        MGRelativeLayout view = ((MGRelativeLayout) rootView);
        view.setTranslucentStatus(color);
        return true;
    }

    public void openDetail() {
        Intent intent;

        if (CommCheck.isType5(groupType)) {
            intent = NormalActivity.buildType5DetailIntent(getActivity(), groupId, groupName);
        } else {
            intent = NormalActivity.buildGroupDetailIntent(getAppContext(), groupId, groupNumber);
            GroupInfo info = new GroupInfo();
            if (parentId != null) {
                info.setParentId(Long.valueOf(parentId));
            }
            info.setName(groupName);
            info.setId(Long.valueOf(groupId));
            info.setNumber(groupNumber);
            info.setType(groupType);
            info.setLogo(groupImage);
            info.setGradeName(gradeName);
            intent.putExtra("group_info_string", info.toJson());
        }
        intent.putExtra("group_online", isOnline);

        startActivity(intent);
    }

    @Override
    protected ContentQueries.GroupInfo2 getItemGroupInfo(String fromViewId, cn.soldalix.groups.logic.model.MessageItem msg) {
        ContentQueries.GroupInfo2 group = new ContentQueries.GroupInfo2();
        group.setAvatar(groupImage);
        group.setGroupId(groupId);
        group.setGroupNumber(groupNumber);
        group.setGroupName(groupName);
        return group;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(2, null, this);

        requestGroupInfo(getCurrentUserId(), groupNumber);

        if ("5".equals(groupType)) {
            inflateRecyclerView();
            loadColumns(getCurrentUserId(), groupNumber);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (offsetListener != null) {
            appBarLayout.removeOnOffsetChangedListener(offsetListener);
        }
        if (tabSelectedListener != null) {
            tabLayout2.removeOnTabSelectedListener(tabSelectedListener);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            if (groupNumber != null) {
                openDetail();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data == null) {
            return;
        }
        groupId = data.getString("group_id");
        groupNumber = data.getString("group_number");
        groupName = data.getString("group_name");
        groupType = data.getString("group_type");
        groupImage = data.getString("group_avatar");
        isOnline = data.getBoolean("group_online", false);
        fromViewId = data.getString("from_view_id");
        parentId = data.getString("parent_id");
        gradeName = data.getString("grade_name");
        isOnline = data.getBoolean("group_online");
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id == 2) {
            ParamResultLoader loader = groupMessageLoader;
            if (loader == null) {
                loader = new ExtraParamResultLoader(getActivity(), getCurrentUserId(), groupNumber);
                loader.setIds(null);
                groupMessageLoader = (ExtraParamResultLoader) loader;
            } else {
                loader.setIds(null);
                loader.onContentChanged();
            }
            return loader;
        } else {
            return super.onCreateLoader(id, args);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() == 2) {
            onEventReceived((UnreadCountManager.UnreadCounts) data);
        } else {
            super.onLoadFinished(loader, data);
        }
    }
}
