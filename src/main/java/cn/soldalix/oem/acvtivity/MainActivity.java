/*
 * Hosts the app's main screen: a bottom TabLayout whose tabs carry string tags ("home",
 * "work_space", "dis", "mes", "me"), with fragments created on first selection and then only shown
 * or hidden. On create it either continues an existing auto-login session (group sync, home
 * fragment, version check) or logs in as a visitor and finishes that same setup in onResponse once
 * the login replies arrive. After the home fragment is set up, three loaders run in a fixed chain
 * (class ids, then contacts, then class tree) that ends by summing unread counts onto a tab badge.
 * Broadcasts, local intents, a content observer and an RxBus event rebuild the tabs, change
 * badges, or hide the tab bar.
 */
package cn.soldalix.oem.acvtivity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.CommonFuncManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.IMManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.logic.loader.ContactListLoader;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.loader.StringListLoader;
import cn.soldalix.groups.logic.services.TimeLockJobServer;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CheckVersionUpdateResp;
import cn.soldalix.groups.logic.transport.data.FullScreenFlag;
import cn.soldalix.groups.logic.transport.data.LoginTokenResp;
import cn.soldalix.groups.logic.transport.data.MapResp;
import cn.soldalix.groups.logic.transport.data.TimeRecord;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.ChangePwd;
import cn.soldalix.groups.ui.Login;
import cn.soldalix.groups.ui.VersionUpdate;
import cn.soldalix.groups.ui.base.MGBaseActivity;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ClassTreeSettingFragment;
import cn.soldalix.groups.ui.fragment.IMSessionListFragment;
import cn.soldalix.groups.ui.view.NotifyNumberView;
import cn.soldalix.groups.utils.CheckUpdateUtil;
import cn.soldalix.groups.utils.DisposableUtil;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.RxBus;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.oem.AboutMeFragment;
import cn.soldalix.oem.CourseCategoryListFragment;
import cn.soldalix.oem.CourseHomeFragment;
import cn.soldalix.oem.DiscoverCourseFragment;
import cn.soldalix.oem.HomeFragment;
import cn.soldalix.oem.LYHomeFragment;
import cn.soldalix.oem.SessionListFragment;
import cn.soldalix.oem.WorkSpaceFragment;
import cn.soldalix.oem.BaseHomeFragment;
import cn.soldalix.oem.loader.ContentMapLoader;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainActivity extends MGBaseFragmentActivity implements TabLayout.OnTabSelectedListener,LoaderManager.LoaderCallbacks,Response.ResponseListener {

    private TabLayout tabLayout;
    private BaseHomeFragment homeFragment;
    private IMSessionListFragment messageFragment;
    private DiscoverCourseFragment parentDiscoverFragment;
    private CourseCategoryListFragment teacherDiscoverFragment;
    private WorkSpaceFragment workspaceFragment;
    /**
     * Position of the last tab whose selection was accepted; onTabSelected reselects it when a
     * guest taps a tab that needs login.
     */
    private int selectedTab;
    private AboutMeFragment aboutMeFragment;
    /**
     * True between onStart and onStop. A version reply that arrives while it is true opens the
     * full update screen instead of only posting a notification.
     */
    private boolean needsRefresh;
    private ProgressBar progressBar;
    private BroadcastReceiver groupReceiver;
    private UserManager userManager;
    /**
     * Tag keys from reply 1100 whose time is newer than the stored "tags_<key>" time. While it has
     * entries, tab 1 shows the dot badge (-1). Entries are removed by "dis_tab_red_dot" intents.
     */
    private Map<String, String> tagRedDots;
    private GroupManager groupSync;
    private MessageDialog loadingDialog;
    private MGBaseActivity.FinishBroadcastReceiver finishReceiver2;
    private ContentMapLoader classTreeLoader;
    private ContactListLoader contactsLoader;
    private ClassTreeSettingFragment classTreeFragment;
    /**
     * Result of the class-ids loader, passed to the class-tree loader as its filter keys.
     */
    private ArrayList<String> groupIds;
    /**
     * Loader ids; the ids loader starts first and its result triggers the contacts loader, which
     * then triggers the class-tree loader (see onLoadFinished).
     */
    private static final int LOADER_ID_CLASS_TREE = 1;
    private static final int LOADER_ID_CONTACTS = 3;
    private static final int LOADER_ID_CLASS_IDS = 4;

    private Disposable subscription;
    private ContentChangeObserver groupObserver;
    /**
     * When true, the next onResume requests tag modify times and then clears it. It is set in
     * onCreate when the chat feature is on, and in onStop when a system app from another package
     * comes to the top.
     */
    private boolean inForeground;

    /**
     * Maps a tab tag to its fragment. A fragment that already exists is passed first to
     * showOnlyFragment with every other slot after it, so it is shown and the rest hidden. A
     * missing fragment is created and added through showFragment, which hides all fragments the
     * manager holds.
     */
    private void switchTab(int position,String tag) {
        Fragment subFragment;
        if ("mes".equals(tag)) {
            if(messageFragment != null) {
                // The discover and profile slots pick the same variant that the "dis" and "me"
                // branches would create (school mode, special account), so the one actually added
                // is the one hidden.
                showOnlyFragment(messageFragment,homeFragment, isSchoolMode() ? teacherDiscoverFragment : parentDiscoverFragment,
                        CommCheck.isSpecialAccount() ? classTreeFragment : aboutMeFragment,workspaceFragment);
                return;
            }
            messageFragment = SessionListFragment.newInstance();
            subFragment = messageFragment;
        } else if ("dis".equals(tag)) {
            if(isSchoolMode()) {
                if(teacherDiscoverFragment != null) {
                    showOnlyFragment(teacherDiscoverFragment, homeFragment, messageFragment,
                            CommCheck.isSpecialAccount() ? classTreeFragment : aboutMeFragment,workspaceFragment);
                    return;
                }
                teacherDiscoverFragment = new CourseCategoryListFragment();
                subFragment = teacherDiscoverFragment;
            } else {
                if(parentDiscoverFragment != null) {
                    showOnlyFragment(parentDiscoverFragment, homeFragment, messageFragment,
                            CommCheck.isSpecialAccount() ? classTreeFragment : aboutMeFragment,workspaceFragment);
                    return;
                }
                parentDiscoverFragment = new DiscoverCourseFragment();
                subFragment = parentDiscoverFragment;
            }

        } else if("me".equals(tag)) {
            if(CommCheck.isSpecialAccount()) {
                if(classTreeFragment != null) {
                    showOnlyFragment(classTreeFragment,homeFragment,isSchoolMode() ? teacherDiscoverFragment : parentDiscoverFragment,messageFragment,workspaceFragment);
                    return;
                }
                classTreeFragment = new ClassTreeSettingFragment();
                subFragment = classTreeFragment;
            } else {
                if(aboutMeFragment != null) {
                    showOnlyFragment(aboutMeFragment,homeFragment,isSchoolMode() ? teacherDiscoverFragment : parentDiscoverFragment,messageFragment,workspaceFragment);
                    return;
                }
                aboutMeFragment = AboutMeFragment.newInstance();
                subFragment = aboutMeFragment;
            }

        } else if("work_space".equals(tag)) {
            if(workspaceFragment != null) {
                showOnlyFragment(workspaceFragment,homeFragment,isSchoolMode() ? teacherDiscoverFragment : parentDiscoverFragment,messageFragment,CommCheck.isSpecialAccount() ? classTreeFragment : aboutMeFragment);
                return;
            }
            workspaceFragment = WorkSpaceFragment.newInstance();
            subFragment = workspaceFragment;
        }  else {
            showOnlyFragment(homeFragment,isSchoolMode() ? teacherDiscoverFragment : parentDiscoverFragment,messageFragment,CommCheck.isSpecialAccount() ? classTreeFragment : aboutMeFragment,workspaceFragment);
            return;
        }
        // Reached only for a newly created fragment.
        showFragment(subFragment);
    }

    /**
     * Builds a tab from R.layout.tab_item. Unit 0 in setTextSize is pixels, so the dimension is
     * used as already resolved. The tag is stored under key R.id.tab_layout for onTabSelected, and
     * the badge view is cached under R.id.notify_num so other code finds it via getTag without a
     * view lookup.
     */
    private void addTab(TabLayout tabl, int imgId, int title,String tag) {
        TabLayout.Tab tab = tabl.newTab().setCustomView(R.layout.tab_item);
        View view = tab.getCustomView();
        view.findViewById(R.id.icon).setBackgroundResource(imgId);
        TextView textView = (TextView) view.findViewById(R.id.name);
        textView.setText(title);
        textView.setTextSize(0,getResources().getDimension(R.dimen.ts_22));
        // When the layout is empty, TabLayout selects this first tab inside addTab, before setTag
        // below. That selection reaches switchTab with a null tag and falls into the home branch.
        tabl.addTab(tab);
        view.setTag(R.id.tab_layout,tag);
        NotifyNumberView notifyView = (NotifyNumberView) view.findViewById(R.id.notify_num);
        view.setTag(R.id.notify_num,notifyView);
        notifyView.setNumber(0);
    }

    /**
     * Same as addTab but inserts at pos; used when the workspace tab is turned on at runtime.
     */
    private void addTabAt(TabLayout tabl, int imgId, int title, String tag, int pos) {
        TabLayout.Tab tab = tabl.newTab().setCustomView(R.layout.tab_item);
        View view = tab.getCustomView();
        view.findViewById(R.id.icon).setBackgroundResource(imgId);
        TextView tv = (TextView) view.findViewById(R.id.name);
        tv.setText(title);
        tv.setTextSize(0, getResources().getDimension(R.dimen.ts_22));
        tabl.addTab(tab, pos);
        view.setTag(R.id.tab_layout, tag);
        NotifyNumberView nnv = (NotifyNumberView) view.findViewById(R.id.notify_num);
        view.setTag(R.id.notify_num, nnv);
        nnv.setNumber(0);
    }

    /**
     * Hides every fragment already in the manager, then adds the new one to content_frame.
     * commitNowAllowingStateLoss runs the transaction at once and does not throw if state was
     * already saved.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        FragmentTransaction ft = fm.beginTransaction();
        if(Utility.isNotEmpty(fragments)) {
            for (Fragment f : fragments) {
                ft.hide(f);
            }
        }
        ft.add(R.id.content_frame,fragment).commitNowAllowingStateLoss();
    }

    /**
     * Tab order is home, then workspace and discover (group mode, each optional), then messages
     * and me. Group mode gives 3 to 5 tabs, other modes always give 4. For example, with group
     * mode, workspace on and find interface shown, the tabs are home, work_space, dis, mes, me.
     * Later code relies on these counts and positions.
     */
    private void setupTabs(boolean isGroupMode) {
        if(tabLayout.getChildCount() > 0) {
            tabLayout.removeAllTabs();
        }
        // The first tab is titled with the app name only when group mode is off and the account is
        // not special.
        addTab(tabLayout, R.drawable.bg_home_page, !isGroupMode && !CommCheck.isSpecialAccount() ? R.string.app_name : R.string.home_page,"home");
        if(isGroupMode) {
            if(UserPrefsCache.isWorkspaceEnabled()) {
                addTab(tabLayout,R.drawable.bg_workspace_item,R.string.work_space,"work_space");
            }
            if(isFindInterfaceShown()) {
                addTab(tabLayout, R.drawable.bg_search_item, R.string.home_page_discover,"dis");
            }
        } else {
            addTab(tabLayout,R.drawable.bg_search_item, R.string.home_page_discover,"dis");
        }
        addTab(tabLayout, R.drawable.bg_msg, R.string.main_left_menu_act_private_msg,"mes");
        addTab(tabLayout, R.drawable.bg_about_me, R.string.main_right_menu_filter_my,"me");
    }

    /**
     * 显示第一个Fragment，隐藏其余的Fragment
     */
    private void showOnlyFragment(Fragment... fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        for (int i = 1; i < fragment.length; i++) {
            if (fragment[i] != null) {
                ft.hide(fragment[i]);
            }
        }
        // The transaction, including the hides, is committed only when the fragment to show
        // exists.
        if(fragment[0] != null) {
            ft.show(fragment[0]).commitNowAllowingStateLoss();
        }
    }

    /**
     * 初始化首页展示fragment
     */
    private void initHomeFragment() {
        if(homeFragment == null) {
            if(CommCheck.isGroupFeatureOn()) {
                homeFragment = HomeFragment.newInstance();
            } else if(CommCheck.isChatFeatureOn()) {
                homeFragment = LYHomeFragment.newInstance();
            } else if(CommCheck.isSpecialAccount()) {
                homeFragment = CourseHomeFragment.newInstance();
            }
        }
        showFragment(homeFragment);
        // Index 1 is selected when the chat feature is on, otherwise index 0. Selecting a
        // different tab goes through onTabSelected and switchTab.
        tabLayout.getTabAt(CommCheck.isChatFeatureOn() ? 1 : 0).select();
        // Starts the loader chain handled in onLoadFinished.
        getSupportLoaderManager().initLoader(LOADER_ID_CLASS_IDS,null,this);
    }

    /**
     * School mode decides which discover fragment variant is used.
     */
    private boolean isSchoolMode() {
        return CommCheck.isSpecialAccount() || CommCheck.isGroupFeatureOn();
    }

    /**
     * 是否显示发现界面
     */
    private boolean isFindInterfaceShown() {
        // True when the current user's MessageExt store holds key "m_show_find_interface" with the
        // ENABLED value.
        String uid = getCurrentUserId();
        return ContentQueries.MessageExt.hasRecord(this,uid, "m_show_find_interface",
                String.valueOf(Constants.ToggleFlag.ENABLED));
    }

    /**
     * Handles the actions registered in onCreate via registerActions.
     */
    @Override
    public void onNewIntentReceived(Intent intent) {
        super.onNewIntentReceived(intent);
        String action = intent.getAction();
        if ("style_change".equals(action)) {
            if (UserPrefsCache.isWorkspaceEnabled()) {
                // With workspace enabled, the full layout has 5 tabs (with discover) or 4
                // (without); a matching count means the workspace tab is already there. Otherwise
                // it is inserted at position 1, where setupTabs puts it.
                if (tabLayout.getTabCount() == (isFindInterfaceShown() ? 5 : 4)) {
                    return;
                }
                addTabAt(tabLayout,R.drawable.bg_workspace_item, R.string.work_space, "work_space", 1);
            } else {
                // Counts of 4 or 3 mean the workspace tab is already gone. Otherwise position 1 is
                // removed and home reselected. For example, 5 tabs with discover shown becomes 4.
                if (tabLayout.getTabCount() == (isFindInterfaceShown() ? 4 : 3)) {
                    return;
                }
                tabLayout.removeTabAt(1);
                tabLayout.getTabAt(0).select();
            }
        } else if("dis_tab_red_dot".equals(action)) {
            if(tagRedDots != null) {
                // The "text" extra names the tag that has been seen; once none remain, tab 1's
                // badge is cleared.
                tagRedDots.remove(intent.getStringExtra("text"));
                if(tagRedDots.isEmpty()) {
                    NotifyNumberView nnv = (NotifyNumberView) tabLayout.getTabAt(1).getCustomView().getTag(R.id.notify_num);
                    nnv.setNumber(0);
                }
            }
        } else if("m_show_find_interface".equals(action)) {
            // The find-interface flag changed, so the whole tab bar is rebuilt from scratch.
            setupTabs(CommCheck.isGroupFeatureOn());
        }
    }
    @Override
    protected boolean isNotFragmentHost() {
        return true;
    }

    /**
     * Returns null until a home fragment exists.
     */
    public List<GroupListLoader.GroupEntry> getHomeItems() {
        return homeFragment != null ? homeFragment.getItems() : null;
    }

    /**
     * 同步群组信息
     */
    protected void syncGroups() {
        // The GroupManager is created lazily and reused on later syncs.
        if (groupSync == null) {
            groupSync = new GroupManager(getApplicationContext());
        }
        groupSync.getGroupList(getCurrentUserId(), null, null);
    }

    /**
     * Notice type codes handed to the class-tree loader.
     */
    protected ArrayList<String> getNoticeTypes() {
        ArrayList<String> types = new ArrayList<String>();
        types.add("1009");
        types.add("1008");
        return types;
    }

    public View getTabLayout() {
        return tabLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_layout);
        // Receivers are registered before the tabs exist; the observer callback rebuilds tabs
        // later, on the main-thread handler.
        registerReceivers();
        KeyboardUtils.applyStatusBarStyle(this, false,R.color.transparent, true);

        //初始化底部tab栏
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The listener is attached before setupTabs, so the automatic first-tab selection already
        // reaches onTabSelected.
        tabLayout.addOnTabSelectedListener(this);
        setupTabs(CommCheck.isGroupFeatureOn());

        //已自动登录则直接初始化首页，否则先登录
        if (ContentQueries.LoginAccount.hasAutoLoginSession(this) && !UserInfo.getInstance().pending) {
            TimeRecord time = UserPrefsCache.loadUserTimeLocker(getApplicationContext(), getCurrentUserId());
           // When the stored time-lock record is checked, the service is stopped and started again
           // so it runs anew for this session.
           if (time != null && time.getCheck()) {
                stopService(new Intent(this, TimeLockJobServer.class));
                startService(new Intent(this, TimeLockJobServer.class));
            }
            onLoginCheck();
        } else {
            initLoadingView();
        }

        IntentFilter finishFilter = new IntentFilter();
        finishFilter.addAction("cn.soldalix.classtree.action.FINISH_ACTIVITIES");
        finishReceiver2 = new MGBaseActivity.FinishBroadcastReceiver(this);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(finishReceiver2, finishFilter);
        // These actions arrive in onNewIntentReceived.
        registerActions("style_change","dis_tab_red_dot","m_show_find_interface");
       if(UserPrefsCache.isFirstLogin(getApplicationContext(), MGApp.getClientId(getApplicationContext()))) {
            showPasswordDialog();
        }

        // Makes the first onResume request tag modify times.
        if(CommCheck.isChatFeatureOn()) {
            inForeground = true;
        }

        //监听全屏标志，控制底部tab栏显示/隐藏
        subscription = RxBus.getInstance().subscribe(FullScreenFlag.class, new Consumer<FullScreenFlag>() {
            @Override
            public void accept(FullScreenFlag fullScreenFlag) {
                tabLayout.setVisibility(fullScreenFlag.isFullScreen() ? View.GONE : View.VISIBLE);
            }
        });

        if(CommCheck.isSpecialAccount()) {
            // The change-password screen opens at most once per client id, because the flag is
            // saved as false right after.
            if (UserPrefsCache.isShowChangePwd(this, MGApp.getClientId(this))) {
                startActivity(ChangePwd.newIntent(this));
                UserPrefsCache.saveShowChangePwd(this,MGApp.getClientId(this),false);
            }
        }
    }

    /**
     * 已登录，同步群组并初始化首页，检查版本更新
     */
    private void onLoginCheck() {
        syncGroups();
        initHomeFragment();
        MGApp.getInstance().startAndBindCoreService(null);

        if (ContentQueries.WorkUnitRecord.findByUserId(this, getCurrentUserId()) == null) {
            IMManager.getInstance(MGApp.getInstance()).sendOnlineHint(MGApp.getInstance());
        }
        if(CheckUpdateUtil.isReminderDue(this)) {
            CommonFuncManager cm = new CommonFuncManager(getApplicationContext());
            cm.checkVersionUpdate2(new WeakRefResponseListener(this));
        } else if(CheckUpdateUtil.isUpdateAvailable(this)) {
            CheckVersionUpdateResp.VersionInfo vi = AppPrefs.getVersionInfo(this);
            if (vi != null) {
                startActivity(VersionUpdate.newIntent(this, vi));
            }
        }

    }

    /**
     * 如果之前没有自动登录过，先显示登录中动画，然后登录
     */
    private void initLoadingView() {
        // Shows a progress bar on a white background until a login reply (34 or 41) hides it in
        // onResponse.
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        findViewById(R.id.content_frame).setBackgroundColor(getResources().getColor(R.color.white));
        if (userManager == null) {
            userManager = new UserManager(getApplicationContext());
        }
        userManager.loginAsVisitor(this);
    }

    /**
     * 监听群组的变化
     */
    private void registerReceivers() {
        // The null checks keep a second call from registering the receiver or observer twice.
        if(groupReceiver == null) {
            groupReceiver = new GroupChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.ADD_GROUP");
            filter.addAction("cn.soldalix.classtree.action.JOIN_GROUP");
            filter.addAction("cn.soldalix.classtree.action.EXIT_GROUP");
            GroupManager.registerReceiver2(this, groupReceiver, filter);
        }
        // The observer exists only in group mode. The Handler is built on the thread calling this
        // method (onCreate, the main thread), so setupTabs runs on the UI thread whenever the
        // content URI changes.
        if (CommCheck.isGroupFeatureOn() && groupObserver == null) {
            groupObserver = new ContentChangeObserver(new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    setupTabs(CommCheck.isGroupFeatureOn());
                    return false;
                }
            }));
            getContentResolver().registerContentObserver(ClassTreeContract.MdUris.contentUri, false, groupObserver);
        }

    }

    /**
     * 提示修改密码
     */
    private void showPasswordDialog(){
        // Button -2 is the negative button and only closes the dialog. Button -1 is the positive
        // button; it clears the change-password flag and opens ChangePwd.
        loadingDialog = UIAction.createCommonDialog(this);
        loadingDialog.setMaxProgress(R.string.login_input_error_month);
        loadingDialog.setButton(-2, getString(R.string.cancel), null);
        loadingDialog.setButton(-1, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserPrefsCache.saveShowChangePwd(getApplicationContext(),MGApp.getClientId(getApplicationContext()),false);
                startActivity(ChangePwd.newIntent(getApplicationContext()));
            }
        });
        loadingDialog.show();
    }

    /**
     * 群组信息改变时的刷新
     */
    private class GroupChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("group_type") && "16".equals(intent.getStringExtra("group_type"))) {
                return;
            }
            syncGroups();
        }
    }

    /**
     * Forwards every change to the given handler as an empty message with what 0, so the reaction
     * runs on that handler's thread.
     */
    private class ContentChangeObserver extends ContentObserver {
        private Handler handler;

        public ContentChangeObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Undoes registerReceivers; called from onDestroy.
     */
    private void unregisterReceivers() {
        if (groupReceiver != null) {
            GroupManager.unregisterReceiver2(this, groupReceiver);
        }
        if (groupObserver != null) {
            getContentResolver().unregisterContentObserver(groupObserver);
        }
    }

    /**
     * Loader instances are kept in fields. When one already exists, onContentChanged makes it
     * reload instead of a new one being built. An unknown id yields null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch(id) {
            case LOADER_ID_CLASS_TREE:
                if(classTreeLoader == null) {
                    classTreeLoader = new ContentMapLoader(this,getCurrentUserId(),getNoticeTypes());
                } else {
                    classTreeLoader.onContentChanged();
                }
                // The filter is the latest class-id list, or null if that loader has not delivered
                // yet.
                classTreeLoader.setFilterKeys(groupIds);
                return classTreeLoader;
            case LOADER_ID_CONTACTS:
                if(contactsLoader == null) {
                    contactsLoader = new ContactListLoader(getApplicationContext(),getCurrentUserId());
                } else {
                    contactsLoader.onContentChanged();
                }
                return contactsLoader;
            case LOADER_ID_CLASS_IDS:
                return new StringListLoader(getApplicationContext(),getCurrentUserId());
        }
        return null;
    }
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Loader targetLoader;
        switch(loader.getId()) {
            case LOADER_ID_CLASS_IDS:
                groupIds = (ArrayList<String>)data;
                targetLoader = contactsLoader;
                if(targetLoader == null) {
                    getSupportLoaderManager().initLoader(LOADER_ID_CONTACTS,null,this);
                    return;
                }
                break;
            case LOADER_ID_CONTACTS:
                ArrayList<String> list = (ArrayList<String>)data;
                targetLoader = classTreeLoader;
                if(targetLoader == null) {
                    getSupportLoaderManager().initLoader(LOADER_ID_CLASS_TREE,null,this);
                    return;
                }
                // Refreshes the class-tree filter with the current ids before it reloads.
                classTreeLoader.setFilterKeys(groupIds);
                break;
            case LOADER_ID_CLASS_TREE:
                // Finds the messages tab: 5 tabs puts it at 3, 4 tabs at 2, 3 tabs at 1.
                int size = tabLayout.getTabCount();
                int index = 1;
                if(size == 5) {
                    index = 3;
                } else if(size == 4) {
                    index = 2;
                }
                View view = tabLayout.getTabAt(index).getCustomView();
                NotifyNumberView nnv = (NotifyNumberView) view.getTag(R.id.notify_num);
                // Falls back to a view lookup when no badge was cached under R.id.notify_num.
                if(nnv == null) {
                    nnv = (NotifyNumberView)view.findViewById(R.id.notify_num);
                    view.setTag(nnv);
                }
                Map<String,Integer> targetMap = (HashMap<String,Integer>) data;
                int num = 0;
                if(Utility.isMapEmpty(targetMap)) {
                    nnv.setNumber(num);
                    return;
                }
                // Only positive counts are summed. For example, {a:2, b:0, c:null, d:3} gives 5.
                // An empty or null map sets 0.
                for(Map.Entry<String,Integer> entry : targetMap.entrySet()) {
                    Integer inte = entry.getValue();
                    if(inte != null && inte  > 0) {
                        num += inte;
                    }
                }
                nnv.setNumber(num);
                return;
            default:
                return;
        }
        targetLoader.onContentChanged();
    }
    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onResponse(Response response) {
        // Replies arriving after finish are dropped.
        if(isFinishing()) {
            return;
        }
        int index = response.getRequestInfo().getRequestId();
        BaseResp resp;
        switch(index) {
            case 40:
                // A token reply with a user id leads to a region login sent with request id 41,
                // which comes back to the 41 case below.
                LoginTokenResp data = (LoginTokenResp) response.getData();
                if(data != null && data.getUserId() != null) {
                    UserInfo user = UserInfo.getInstance();
                    userManager.loginWithSchoolRegion(null,null,0L,true,String.valueOf(user.getUserId()),user.getPhone(),
                            41,this);
                }
                return;
            case 34:
            case 41:
                resp = (BaseResp)response.getData();
                // A failed or empty login reply only hides the progress bar; the home fragment is
                // not created.
                if(resp == null || resp.getCode() != 1) {
                    progressBar.setVisibility(View.GONE);
                    return;
                }

                syncGroups();
                initHomeFragment();
                progressBar.setVisibility(View.GONE);
                return;
            case 512:
                CheckVersionUpdateResp r = (CheckVersionUpdateResp)response.getData();
                if(r != null && r.getCode() == 1) {
                    CheckVersionUpdateResp.VersionInfo versionInfo = r.getVersion();
                    if(versionInfo != null && !StringUtils.isEmpty(versionInfo.getDownloadUri())) {
                        // Status 5, or the activity being between onStart and onStop, opens the
                        // update screen; otherwise only a notification is shown.
                        if(versionInfo.getStatus() == 5 || needsRefresh) {
                            startActivity(VersionUpdate.newIntent(this, versionInfo));
                        } else {
                            CommonFuncManager.VersionUpdateNotifier.showUpdateNotification(this, versionInfo);
                            return;
                        }

                    }
                }
                return;
            case 1100:
                MapResp m = (MapResp) response.getData();
                if(m != null && m.getCode() == 1) {
                    // An empty reply returns before clear(), so earlier red-dot entries stay.
                    // Otherwise the map is rebuilt from scratch.
                    Map<String, String> newTagRedDots = JsonUtil.toStringMap(m.map);
                    if(Utility.isMapEmpty(newTagRedDots)) {
                        return;
                    }
                    if(tagRedDots == null) {
                        tagRedDots = new HashMap<>();
                    }
                    tagRedDots.clear();
                    Iterator<Map.Entry<String, String>> entryIterator = newTagRedDots.entrySet().iterator();
                    while (entryIterator.hasNext()) {
                        Map.Entry<String, String> entry = entryIterator.next();
                        String key = entry.getKey();
                        String value = entry.getValue();
                        String val = UserPrefsCache.loadString(String.format("tags_%s",key));
                        // A key is kept when no time is stored for it, or when the reply's GMT
                        // time is later than the stored "tags_<key>" time. For example, a reply
                        // time of 10:05 against a stored 10:00 keeps the key.
                        if(val == null || TimeFormatUtil.parseGmtTime(this,value).after(TimeFormatUtil.parseGmtTime(this,val))) {
                            tagRedDots.put(key,value);
                        }
                    }
                    if(Utility.isMapNotEmpty(tagRedDots)) {
                        // -1 is set on tab 1's badge whenever any key remains.
                        NotifyNumberView nnv = (NotifyNumberView) tabLayout.getTabAt(1).getCustomView().getTag(R.id.notify_num);
                        nnv.setNumber(-1);
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    protected  void onDestroy() {
        super.onDestroy();
        // Releases everything registered or started in onCreate and registerReceivers: the finish
        // receiver, the three loaders, the dialog, the group receiver, the observer and the RxBus
        // subscription.
        if(finishReceiver2 != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver2);
        }
        getSupportLoaderManager().destroyLoader(LOADER_ID_CLASS_TREE);
        getSupportLoaderManager().destroyLoader(LOADER_ID_CONTACTS);
        getSupportLoaderManager().destroyLoader(LOADER_ID_CLASS_IDS);
        if(loadingDialog != null) {
            if(loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
        unregisterReceivers();
        DisposableUtil.disposeAll(subscription);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the activity as visible for the version-reply choice in onResponse.
        needsRefresh = true;

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {}

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        View view = tab.getCustomView();
        String tag = (String)view.getTag(R.id.tab_layout);
        if((UserInfo.getInstance().pending || StringUtils.isEmpty(UserInfo.getInstance().getUserName())) && ("me".equals(tag) || "mes".equals(tag))) {
            startActivity(Login.createIntent(this));
            tabLayout.getTabAt(selectedTab).select();
        } else {
            selectedTab = position;
            switchTab(position,(String)view.getTag(R.id.tab_layout));
            // The last flag passed is false only for position 3.
            KeyboardUtils.applyStatusBarStyle(this, false, R.color.transparent, position != 3);
            // Marks the tab's name view selected so its selected-state styling applies.
            view.findViewById(R.id.name).setSelected(tab.isSelected());
        }

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onStop() {
        super.onStop();
        needsRefresh = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
        if(Utility.isEmpty(runningTasks)) {
            return;
        }
        String topActivityPackage = runningTasks.get(0).topActivity.getPackageName();
        String packageName = getPackageName();
        if(StringUtils.isEqual(packageName,topActivityPackage)) {
            return;
        }
        if(!StringUtils.isEqual(packageName,topActivityPackage) && Utility.isSystemApp(this,topActivityPackage) && CommCheck.isChatFeatureOn()) {
            inForeground = true;
        }
    }

    @Override
    protected void onResume() {
        // When inForeground is set, tag modify times are requested once and the flag is cleared;
        // the reply comes back through onResponse.
        super.onResume();
        if(inForeground) {
            MessageManager messageManager = MessageManager.getInstance(getApplicationContext());
            messageManager.findTagModifyTime2(new WeakRefResponseListener(this));
            inForeground = false;
        }
    }
}
