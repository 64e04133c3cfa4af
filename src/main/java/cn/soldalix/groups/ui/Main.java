/*
 * Hosts the app's home screen: a DrawerLayout whose left drawer holds the group menu fragment and
 * whose content frame holds the main content fragment, plus a title bar with badges and buttons.
 * Choosing a group flows through switchGroup, which updates the session, title and content
 * fragment and restarts a loader that later fills in the title. Notify-group syncing runs off the
 * main thread every 120000 ms while the timer keeps firing; its network answers come back through
 * onResponse, are posted to the main thread and end in handleResponse. Lifecycle methods start,
 * and later release, the group receiver, the BLE and pen helpers, the timer and the login dialog.
 */
package cn.soldalix.groups.ui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppEnvironment;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.CommonFuncManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.NoticeManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.UserPrefs;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.loader.ListLoader;
import cn.soldalix.groups.logic.loader.SingleContentLoader;
import cn.soldalix.groups.logic.services.BLEServices;
import cn.soldalix.groups.logic.services.TimeLockJobServer;
import cn.soldalix.groups.logic.transport.data.CheckVersionUpdateResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.MessageListData;
import cn.soldalix.groups.logic.transport.data.StartupResp;
import cn.soldalix.groups.logic.transport.data.TimeLockInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.GroupMenuFragment;
import cn.soldalix.groups.ui.fragment.LeftMenuFragment;
import cn.soldalix.groups.ui.fragment.MainContentFragment;
import cn.soldalix.groups.ui.fragment.ScrollableFragment;
import cn.soldalix.groups.ui.fragment.SearchFragment;
import cn.soldalix.groups.ui.view.NotifyNumberView;
import cn.soldalix.groups.ui.view.TitleBar;
import cn.soldalix.groups.utils.AppDialog;
import cn.soldalix.groups.utils.BackPressHandler;
import cn.soldalix.groups.utils.BluetoothHelper;
import cn.soldalix.groups.utils.DisplayUtil;
import cn.soldalix.groups.utils.Features;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TaskExecutor;
import cn.soldalix.groups.utils.ToastUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.hardware.pen.cache.PenDataCache;
import cn.soldalix.hardware.pen.cache.SyncDataHelper;
import cn.soldalix.oem.SearchAllRelatieveInfoFragment;

import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Implements the drawer, click, loader, HTTP response, Handler and Bluetooth permission callbacks
 * itself, so each of those sources calls straight back into this activity.
 */
public class Main extends MGBaseFragmentActivity implements DrawerLayout.DrawerListener,
        View.OnClickListener, LoaderManager.LoaderCallbacks,
        Response.ResponseListener, Handler.Callback, BluetoothHelper.PermissionCallbacks {

    /**
     * GROUP_CONTENT_LOADER loads a single group using the id and number that switchGroup puts in
     * its args; GROUP_LIST_LOADER hands back the listLoader instance built in onCreate.
     */
    private static final int GROUP_CONTENT_LOADER = 100;
    private static final int GROUP_LIST_LOADER = 101;

    private DrawerLayout drawerLayout;

    private View leftMenuView;

    private LeftMenuFragment leftMenuFragment;

    private FrameLayout contentFrame;

    private MainContentFragment contentFragment;

    private Handler responseHandler;

    private BroadcastReceiver groupReceiver;

    protected TitleBar titleBar;

    protected ImageView titleLeftImage;

    protected ImageView titleRightImage;

    protected ImageButton notifyButton;

    private TextView titleText;

    private NotifyNumberView notifyNumberView;

    /**
     * Receives only the touch events from the title bar, through the listener set in
     * initTitleBarGestures.
     */
    private GestureDetectorCompat gestureDetector;

    private String currentGroupName;
    private String currentGroupType;
    private String currentGroupNumber;
    private String currentGroupId;
    private String currentGroupNotice;

    /**
     * The set of views that showOnlyView switches between; onCreate builds it holding only
     * contentFrame.
     */
    private View[] contentViews;

    private GroupManager groupService;
    /**
     * Holds the most recent group-list request from setupNfcFilters; each call replaces it, so
     * onDestroy can cancel only the last one.
     */
    private Call<GroupResp> groupCall;
    /**
     * 同步管理器
     */
    private MessageManager syncManager;
    /**
     * 通知号码
     */
    private NotifyNumberView rightNotifyView;
    private NotifyNumberView leftNotifyView;
    /**
     * A null value means the flag has not been read from AppPrefs yet; updateRightNotify,
     * updateNotifyCount and initFloatingLayer fill these in lazily or directly.
     */
    private Boolean showFloatingContact;
    private Boolean floatingLayerShown;
    /**
     * The last value passed to updateNotifyCount; initFloatingLayer and enableNfcForeground pass
     * it back in to redraw the left badge.
     */
    private int tabIndex;
    private ContentListLoader listLoader;
    /**
     * Filled once in onCreate and then by the list loader; switchGroup passes this same list
     * object to the content fragment.
     */
    private ArrayList<ContentQueries.GroupInfo2> groupItems;
    private int whiteColor;
    private int firstTextColor;
    private AppDialog loginDialog;
    // 同步版本号
    private long syncVersion = -2;
    /**
     * Uptime in milliseconds at which the last sync began; refreshIfStale compares against it with
     * a 120000 ms limit.
     */
    private long lastRefreshTime;

    /**
     * 停止时是否需要关闭左侧菜单并重置其位置
     */
    private boolean drawerRestorePending;

    /** 是否已启动 */
    private boolean started2;

    /**
     * 双击标题栏
     */
    private void initTitleBarGestures() {
        // A double tap on the title bar scrolls the current content fragment to the top, and does
        // nothing while no fragment exists.
        gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                ScrollableFragment l = getContentFragment();
                if (l != null) {
                    l.scrollToTop();
                }
                return super.onDoubleTap(e);
            }
        });

        // Returns whatever the detector returns, so the title bar consumes only the touches the
        // detector reports as handled.
        findViewById(R.id.title_bar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    protected int getLayoutId() {
        return R.layout.main;
    }

    protected MainContentFragment getContentFragment() {
        return contentFragment;
    }

    public TitleBar getTitleBar() {
        return titleBar;
    }

    protected ImageView getTitleRightImage() {
        return titleRightImage;
    }

    protected TextView getTitleText() {
        return titleText;
    }

    private LeftMenuFragment getLeftMenuFragment() {
        return leftMenuFragment;
    }

    /**
     * 是否已打开左侧菜单栏
     *
     * @return 左侧菜单是否已打开
     */
    public boolean isLeftMenuOpen() {
        return isDrawerOpened();
    }

    /**
     * 后台同步任务
     */
    private class RefreshTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs the sync off the main thread; loadGroupData is synchronized, so two overlapping
            // tasks run it one after the other instead of at the same time.
            loadGroupData();
            return null;
        }
    }

    private void runBackgroundRefresh() {
        TaskExecutor.execute(new RefreshTask());
    }

    /**
     * 显示密码修改提示对话框
     */
    private void showChangePwdDialog() {
        // The dialog is kept in a field so onDestroy can dismiss it. Both buttons turn the tip off
        // for the last logged-in account, which is the same pref onCreate reads before it calls
        // this method, so the dialog is not shown again for that account.
        loginDialog = UIAction.createDialog(this);
        loginDialog.setMessageRes(R.string.login_input_error_month);
        loginDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 不再显示
                UserPrefs.setPasswordTipEnabled(getApplicationContext(), AppPrefs.getLastLoginAccountName(getApplicationContext()), false);
            }
        });
        loginDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 不再显示
                UserPrefs.setPasswordTipEnabled(getApplicationContext(), AppPrefs.getLastLoginAccountName(getApplicationContext()), false);
                // 打开修改密码页面
                startActivity(ChangePwd.newIntent(getApplicationContext()));
            }
        });
        loginDialog.show();
    }

    /**
     * Lists the groups of one user from ClassTreeContract.GUris.gUri; onCreate primes it with a
     * first result and registers it as GROUP_LIST_LOADER.
     */
    static class ContentListLoader extends ListLoader<ContentQueries.GroupInfo2> {

        private String userId;

        public ContentListLoader(Context context, String userId) {
            super(context);
            this.userId = userId;
            // With a 200 ms throttle, a burst of content changes inside 200 ms leads to at most
            // one reload.
            setUpdateThrottle(200);
        }

        @Override
        protected Loader<ArrayList<ContentQueries.GroupInfo2>>.ForceLoadContentObserver createObserver() {
            Loader<ArrayList<ContentQueries.GroupInfo2>>.ForceLoadContentObserver observer = new ForceLoadContentObserver();
            // Registered with notifyForDescendants set to false, so only change notifications for
            // gUri itself force a reload.
            getContext().getContentResolver().registerContentObserver(
                    ClassTreeContract.GUris.gUri, false, observer);
            return observer;
        }

        @Override
        protected boolean needsLoad() {
            return true;
        }

        @Override
        public ArrayList<ContentQueries.GroupInfo2> loadInBackground() {
            return ContentQueries.GroupInfo2.queryAll(getContext(), ClassTreeContract.GUris.gUri, userId);
        }
    }

    public static Intent newIntent(Context context, boolean keepTask) {
        // FLAG_ACTIVITY_CLEAR_TOP is always set, which drops activities stacked above an existing
        // Main. When keepTask is false, FLAG_ACTIVITY_SINGLE_TOP is added as well, so that
        // instance gets the intent in onNewIntent and is not recreated.
        Intent intent = new Intent(context, Main.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!keepTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return intent;
    }

    /**
     * 内容Fragment
     */
    protected MainContentFragment createContentFragment() {
        return new MainContentFragment();
    }

    /**
     * 左侧Fragment
     */
    protected LeftMenuFragment createHomeFragment() {
        return GroupMenuFragment.newInstance();
    }

    // 通过反射将drawer的onScreen重置为0
    private void resetDrawerOnScreen(DrawerLayout.LayoutParams lp) {
        try {
            // Writes the private DrawerLayout.LayoutParams field onScreen through reflection. If
            // the field cannot be found or set, the exception is printed and the drawer's state is
            // left unchanged.
            Field openField = DrawerLayout.LayoutParams.class.getDeclaredField("onScreen");
            openField.setAccessible(true);
            openField.setFloat(lp, 0.f);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 只显示一个Views
     *
     * @param v     显示的View
     */
    private void showOnlyView(View v) {
        // A null or empty array does nothing. With {contentFrame}, passing contentFrame makes it
        // VISIBLE and every other entry GONE.
        if (contentViews != null && contentViews.length > 0) {
            for (View c : contentViews) {
                if (c == v) {
                    c.setVisibility(View.VISIBLE);
                } else {
                    c.setVisibility(View.GONE);
                }
            }
        }
    }

    private class ResponseHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // The Message must carry a Response in obj, which is how onResponse builds it.
            Response response = (Response) msg.obj;
            handleResponse(response);
            return true;
        }
    }

    private class GroupChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast whose group_type extra is "16" is ignored. Any other type, or no extra
            // at all, requests the group list again.
            if (intent.hasExtra("group_type")) {
                String groupType = intent.getStringExtra("group_type");
                if ("16".equals(groupType)) {
                    return;
                }
            }
            setupNfcFilters();
        }
    }

    /**
     * 注册群组变化广播接收器
     */
    protected void registerGroupReceiver() {
        groupReceiver = new GroupChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.soldalix.classtree.action.ADD_GROUP");
        filter.addAction("cn.soldalix.classtree.action.JOIN_GROUP");
        filter.addAction("cn.soldalix.classtree.action.EXIT_GROUP");
        // The ADD, JOIN and EXIT group actions are registered through
        // GroupManager.registerReceiver2, and onDestroy removes them with unregisterReceiver2.
        GroupManager.registerReceiver2(this, groupReceiver, filter);
    }

    protected synchronized void loadGroupData() {
        // Skipped once the activity is finishing, so no request or timer tick starts after that
        // point.
        if (isFinishing()) {
            return;
        }
        lastRefreshTime = SystemClock.uptimeMillis();
        // -2 marks "not read yet": the first call loads the stored notify version for the current
        // user, and later calls use the value that handleResponse (case 1031) updates.
        if (syncVersion == -2L) {
            syncVersion = UserPrefs.getNotifyVersion(this, getCurrentUserId());
        }
        if (syncManager == null) {
            syncManager = MessageManager.getInstance(getApplicationContext());
        }
        // The answer reaches onResponse through a WeakRefResponseListener, is posted to
        // responseHandler, and is handled in handleResponse under request id 1031.
        syncManager.queryNotifyGroups2(syncVersion, getCurrentUserId(), new WeakRefResponseListener(this));
        // Schedules the next timer tick (what == 1) 120000 ms from now; handleMessage either runs
        // it or reschedules it.
        timerHandler.sendEmptyMessageDelayed(1, 120000L);
    }

    protected void refreshIfStale() {
        long t = SystemClock.uptimeMillis();
        // For example, a last refresh at uptime 10000 and a current uptime of 130000 gives a
        // difference of 120000, so a refresh runs; at 129999 nothing happens.
        if (t - lastRefreshTime >= 120000L) {
            // Removes the pending tick because loadGroupData schedules a fresh one, which keeps
            // exactly one tick in the queue.
            timerHandler.removeMessages(1);
            lastRefreshTime = SystemClock.uptimeMillis();
            runBackgroundRefresh();
        }
    }

    // 定时器
    protected Handler timerHandler = new Handler(this);

    /** The group notify counts the card list loaded last; kept for the screens Main hosts. */
    private cn.soldalix.groups.logic.NotifyManager.Counts notifyCounts;

    public void setNotifyCounts(cn.soldalix.groups.logic.NotifyManager.Counts counts) {
        this.notifyCounts = counts;
    }

    /**
     * 清除未读数
     */
    public void clearNotifyCount() {
        // Clears both the stored unread count for the current user and the number shown on the
        // title badge.
        UserManager.clearUnreadCount(this, getCurrentUserId());
        notifyNumberView.setNumber(0);
    }

    /**
     * 初始化视图
     */
    protected void initViews() {
        leftMenuView = findViewById(R.id.left_menu);
        // The drawer starts closed regardless of its layout default.
        drawerLayout.closeDrawer(leftMenuView);
        notifyNumberView = (NotifyNumberView) findViewById(R.id.title_notify_num);
        notifyNumberView.setVisibility(View.GONE);
        leftNotifyView = (NotifyNumberView) findViewById(R.id.title_left_notify_num);
        rightNotifyView = (NotifyNumberView) findViewById(R.id.title_right_notify_num);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) leftNotifyView.findViewById(R.id.circle).getLayoutParams();
        // Sets the right margin of the left badge's circle view to zero.
        layoutParams.rightMargin = 0;
        notifyButton = (ImageButton) findViewById(R.id.title_notify);
        notifyButton.setOnClickListener(this);
        notifyButton.setVisibility(View.VISIBLE);
    }

    protected void initFloatingLayer() {
        // Runs only while the stored guide version is below 2. Because it then stores 2, the flags
        // are reset to true once, and later launches skip this block.
        if (AppPrefs.getUserGuideVersion(this) < 2) {
            // 重置所有的浮动层开关项
            AppPrefs.setFlags(this, new String[] {
                    "show_floating_layer_setting",
                    "key_show_floating_contact",
                    "show_floating_layer_index",
                    "show_floating_layer_new_msg",
                    "show_floating_layer_me_settings",
                    "show_floating_layer_face_id"
            }, true);
            // 显示联系人浮动框
            floatingLayerShown = true;
            showFloatingContact = true;
            AppPrefs.setUserGuideVersion(this, 2);

            if (leftNotifyView != null) {
                // Redraws the left badge so that the dot (number -1) shows right away when
                // tabIndex is 0.
                updateNotifyCount(tabIndex);
            }
        }
    }

    protected void adjustStatusBarPadding() {
        // Applies only when immersive status bar is configured, translucent status is supported
        // and a positive status bar height is found.
        if (AppConfig.immersiveStatusBar && Utility.supportsTranslucentStatus()) {
            int height = DisplayUtil.getStatusBarHeight(this);
            if (height > 0) {
                UIAction.applyTranslucentStatus(this, true);
                leftMenuView.setBackgroundColor(Color.WHITE);
                // Adds the status bar height to the existing top padding; for example, a padding
                // of 10 px and a height of 24 px gives 34 px, which keeps the menu clear of the
                // status bar.
                leftMenuView.setPadding(leftMenuView.getPaddingLeft(), leftMenuView.getPaddingTop() + height,
                        leftMenuView.getPaddingRight(), leftMenuView.getPaddingBottom());
                findViewById(R.id.title_bar_padding_top).getLayoutParams().height = height;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_content);
        // 检测锁定状态
        TimeLockInfo lockState = UserPrefs.getTimeLockInfo(getApplicationContext(), getCurrentUserId());
        // While a time lock is active, the TimeLockJobServer service is stopped and then started
        // again on each creation.
        if (lockState != null && lockState.isLocked()) {
            stopService(new Intent(this, TimeLockJobServer.class));
            startService(new Intent(this, TimeLockJobServer.class));
        }
        UIAction.setSoftInputMode(getWindow(), 0);
        setContentView(getLayoutId());
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(this);
        initViews();
        titleText = (TextView) findViewById(cn.soldalix.groups.R.id.title_text_1);
        initTitleBarGestures();
        titleLeftImage = (ImageView) findViewById(R.id.title_left_img_btn);
        titleLeftImage.setVisibility(View.VISIBLE);
        titleLeftImage.setImageResource(R.drawable.ic_main_left_menu);
        titleLeftImage.setOnClickListener(this);
        titleRightImage = (ImageView) findViewById(R.id.title_right_img_btn);
        titleRightImage.setOnClickListener(this);
        titleRightImage.setVisibility(View.VISIBLE);
        titleRightImage.setImageResource(R.drawable.ic_about_white);
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        if (titleBar != null) {
            titleBar.getProgressBars();
        }
        titleBar.setColorTransparent(getResources().getColor(R.color.transparent));
        adjustStatusBarPadding();
        // Must come before attachLeftMenu, since this call creates the leftMenuFragment that the
        // transaction adds.
        initHomeFragment();
        contentFragment = createContentFragment();
        contentFragment.setDrawerLayout(drawerLayout);
        contentFrame = (FrameLayout) findViewById(cn.soldalix.groups.R.id.content_frame);
        // contentViews is built only after contentFrame is found, so showOnlyView has real views
        // to toggle.
        contentViews = new View[] {
                contentFrame
        };
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        attachLeftMenu(ft);
        if (contentFragment != null) {
            ft.replace(cn.soldalix.groups.R.id.content_frame, contentFragment);
        }
        ft.commit();

        registerGroupReceiver();
        setupNfcFilters();

        // Built before the version check and welcome-cover requests are sent, so their answers
        // find a handler to post to; onResponse drops any answer that arrives while this is still
        // null.
        responseHandler = new Handler(new ResponseHandler());
        // Either asks the server for a version update, or, in offline mode, opens VersionUpdate
        // when a version info is stored in AppPrefs.
        if (Features.isVersionCheckEnabled(this)) {
            CommonFuncManager l = new CommonFuncManager(getApplicationContext());
            l.checkVersionUpdate2(new WeakRefResponseListener(this));
        } else if (Features.isOfflineUpdateEnabled(this)) {
            CheckVersionUpdateResp.VersionInfo versionInfo = AppPrefs.getVersionInfo(this);
            if (versionInfo != null) {
                startActivity(VersionUpdate.newIntent(this, versionInfo));
            }
        }

        disableNfcForeground();

        listLoader = new ContentListLoader(this, getCurrentUserId());
        // The first group list is queried synchronously and set as the loader's result before
        // initLoader. That way groupItems is filled before any group switch and the loader starts
        // out holding data.
        groupItems = listLoader.loadInBackground();
        listLoader.setResult(groupItems);
        getSupportLoaderManager().initLoader(GROUP_LIST_LOADER, null, this);

        // 显示或隐藏浮动层
        initFloatingLayer();

        MGApp.getInstance().initBleServices();

        BluetoothHelper permissionConfig = BluetoothHelper.getInstance();
        permissionConfig.setRefresh(false);
        // Resets the Bluetooth helper with refresh off and this activity as its context. The BLE
        // service, when present, is attached to this activity as well.
        permissionConfig.init((Context) this);
        if (MGApp.getInstance().bleService != null) {
            MGApp.getInstance().bleService.attachActivity(this);
        }

        AppEnvironment umengAnalytics = AppConfig.environment;

        // When AppPrefs.isFirstLogin returns false, client info is uploaded after 5000 ms and the
        // flag is then set. The timer handler runs this, and onDestroy's
        // removeCallbacksAndMessages drops it if the activity goes away first.
        if (!AppPrefs.isFirstLogin(getApplicationContext())) {
            timerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new CommonFuncManager(MGApp.getInstance()).uploadClientInfo();
                    AppPrefs.setFirstLogin(getApplicationContext());
                }
            }, 5000);
        }

        firstTextColor = getResources().getColor(R.color.first_text_color);
        whiteColor = getResources().getColor(R.color.white);

        // 检测是否需要密码更改
        if (UserPrefs.isPasswordTipEnabled(getApplicationContext(), AppPrefs.getLastLoginAccountName(getApplicationContext()))) {
            showChangePwdDialog();
        }

        // A stored profile with an empty name opens the child info screen for the user id itself.
        // Otherwise the screen opens for the first child record, and nothing opens when there are
        // no child records or the first one is null.
        String userId = getCurrentUserId();
        ContentQueries.UserProfile detail = ContentQueries.UserProfile.query(this, userId);
        if (detail != null) {
            Intent intent;
            if (StringUtil.isEmpty(detail.getName())) {
                intent = NormalActivity.createChildInfoIntent(this, userId, false);
            } else {
                List<ContentQueries.ChildRecord> children = ContentQueries.ChildRecord.queryAll(this, userId);
                if (children == null || children.isEmpty()) {
                    return;
                }
                ContentQueries.ChildRecord child = children.get(0);
                if (child == null) {
                    return;
                }
                intent = NormalActivity.createChildInfoIntent(this, child.getId(), true);
            }
            startActivity(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 切换到指定班级
        if (intent.hasExtra("target_group_number")) {
            String groupNumber = intent.getStringExtra("target_group_number");
            if (!StringUtil.isEmpty(groupNumber)) {
                LeftMenuFragment m = getLeftMenuFragment();
                if (m != null && m.isAdded()) {
                    m.selectGroup(groupNumber);
                }
            }
        }
    }

    protected void initHomeFragment() {
        leftMenuFragment = createHomeFragment();
        Intent intent = getIntent();
        // On first creation the group is selected on the new fragment before it is attached;
        // onNewIntent handles later intents.
        if (intent.hasExtra("target_group_number")) {
            String groupNumber = intent.getStringExtra("target_group_number");
            if (!StringUtil.isEmpty(groupNumber)) {
                leftMenuFragment.selectGroup(groupNumber);
            }
        }
    }

    protected void attachLeftMenu(FragmentTransaction ft) {
        ft.replace(R.id.left_menu, leftMenuFragment);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Forwards each slide step to the menu fragment; slideOffset is not passed on.
        LeftMenuFragment left = getLeftMenuFragment();
        if (left != null) {
            left.onSlide();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // Only the SETTLING state is forwarded to the content fragment.
        if (newState == DrawerLayout.STATE_SETTLING) {
            MainContentFragment f = getContentFragment();
            if (f != null) {
                f.onDrawerSettling();
            }
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Only the left drawer notifies the fragments. For any drawer that opens, the soft
        // keyboard is hidden from the view that has focus.
        if (drawerView == leftMenuView) {
            MainContentFragment f = getContentFragment();
            if (f != null) {
                f.onDrawerShown();
            }
            getLeftMenuFragment().onOpened();
        }

        View v = getCurrentFocus();
        if (v != null) {
            DisplayUtil.hideSoftInput(this, v);
        }
    }

    public void closeLeftMenu(boolean immediately) {
        // With immediately false, closing is deferred: the flag is acted on by initNfc during
        // onStop, which closes the drawer and resets its position.
        if (!immediately) {
            drawerRestorePending = true;
        } else if(drawerLayout != null){
            drawerLayout.closeDrawer(leftMenuView);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    public void onUpdateIgnored(NoticeManager.NoticeUpdate info) {

    }

    public void onUpdateReceived(NoticeManager.NoticeUpdate info) {
        // Clears the unread count before passing the update to the content fragment.
        clearNotifyCount();
        MainContentFragment f = getContentFragment();
        if (f != null) {
            f.applyUpdate(info);
        }
    }

    /**
     * 更新右侧按钮上的提醒数字
     */
    protected void updateRightNotify(boolean hide) {
        if (rightNotifyView == null) {
            return;
        }

        // Reads the flag from AppPrefs on first use only.
        if (showFloatingContact == null) {
            showFloatingContact = AppPrefs.getFlag(this, "key_show_floating_contact");
        }
        if (hide) {
            showFloatingContact.booleanValue();
        }
        rightNotifyView.setNumber(0);
    }

    public void setTitleProgress(boolean show) {
        if (titleBar != null) {
            titleBar.setProgressBarVisible(show);
        }
    }

    /**
     * 更新左侧按钮上的消息提醒数字
     *
     * @param index 数量, 负数为小圆点
     */
    public void updateNotifyCount(int index) {
        tabIndex = index;
        if (leftNotifyView != null) {
            // While the floating layer flag is true and tabIndex is 0, the badge shows -1 (a dot)
            // instead of the count. For example, updateNotifyCount(0) shows a dot, while
            // updateNotifyCount(3) shows 3.
            if (supportsFloatingLayer()) {
                if (floatingLayerShown == null) {
                    // Read lazily from "show_floating_layer_index"; enableNfcForeground sets it to
                    // false for good once the drawer is opened.
                    floatingLayerShown = AppPrefs.getFlag(this, "show_floating_layer_index");
                }
                if (floatingLayerShown && tabIndex == 0) {
                    leftNotifyView.setNumber(-1);
                    return;
                }
            }
            leftNotifyView.setNumber(index);
        }
    }

    /**
     * 按比例切换标题栏的深浅样式
     */
    public void updateTitleStyle(float fraction) {
        double value = fraction;
        // Any fraction above 0.5 switches to the dark icons and firstTextColor. For example, 0.6
        // gives the black icons, while 0.5 or less keeps the white icons and white text.
        titleLeftImage.setImageResource(value > 0.5 ? R.drawable.ic_main_left_menu_black
                : R.drawable.ic_main_left_menu);
        titleRightImage.setImageResource(value > 0.5 ? R.drawable.ic_about_black
                : R.drawable.ic_about_white);
        titleText.setTextColor(value > 0.5 ? firstTextColor : whiteColor);
        // The search icon is changed only while the notify button is visible.
        if (ViewUtil.isVisible(notifyButton)) {
            notifyButton.setImageResource(value > 0.5 ? R.drawable.ico_search
                    : R.drawable.ico_in_group_search_normal);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returns false in every case, so the Handler falls back to its own handleMessage after
        // this method returns.
        if (isFinishing()) {
            return false;
        }
        if (msg.what == 1) {
            // When MGApp.getActivityState() returns 1, the sync runs (and loadGroupData schedules
            // the next tick). Otherwise the tick is simply put off by another 120000 ms.
            if (MGApp.getActivityState() == 1) {
                runBackgroundRefresh();
            } else {
                timerHandler.removeMessages(1);
                timerHandler.sendEmptyMessageDelayed(1, 120000L);
            }
        }
        return false;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case GROUP_CONTENT_LOADER: {
                // The args must contain the keys that switchGroup puts in; a null args bundle
                // would fail here.
                String groupId = args.getString("group_id");
                String groupNumber = args.getString("group_number");
                return new SingleContentLoader(this, groupId, groupNumber, getCurrentUserId());
            }
            case GROUP_LIST_LOADER: {
                // Returns the instance already primed in onCreate, so the first delivery can use
                // its preset result.
                return listLoader;
            }
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            case GROUP_CONTENT_LOADER: {
                // With a null result the title keeps its current text.
                if (data == null) {
                    return;
                }
                ContentQueries.GroupInfo2 g = (ContentQueries.GroupInfo2) data;
                titleText.setText(StringUtil.emptyIfNull(g.getName()));
                break;
            }
            case GROUP_LIST_LOADER: {
                ArrayList<ContentQueries.GroupInfo2> gs = (ArrayList<ContentQueries.GroupInfo2>) data;
                // A null or empty result is ignored, so the last non-empty list stays in place.
                if (gs == null || gs.isEmpty()) {
                    return;
                }
                if (groupItems != null) {
                    // The list is refilled in place rather than replaced, so the object
                    // switchGroup passed on keeps the same identity.
                    groupItems.clear();
                } else {
                    groupItems = new ArrayList<ContentQueries.GroupInfo2>();
                }
                groupItems.addAll(gs);
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    protected void handleResponse(Response response) {
        if (isFinishing()) {
            return;
        }
        // The request id chooses how the response data is cast and used.
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // 版本检查
            case 512: {
                CheckVersionUpdateResp r = (CheckVersionUpdateResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    CheckVersionUpdateResp.VersionInfo info = r.getVersionInfo();
                    if (info != null && !StringUtil.isEmpty(info.getDownloadUri())) {
                        // The update screen opens when status is 5 or when the activity is between
                        // onStart and onStop; in all other cases only a notification is posted.
                        if (info.getStatus() == 5
                                || started2) {
                           startActivity(VersionUpdate.newIntent(this, info));
                        } else {
                           CommonFuncManager.VersionUpdateNotifier.showUpdateNotification(this, info);
                        }
                    }
                }
                break;
            }
            // 通知群组
            case 1031: {
                MessageListData r = (MessageListData) response.getData();
                if (r == null || r.getCode() != 1) {
                    break;
                }
                Long version = r.getTs();
                if (version != null) {
                    List<MessageListData.MessageItem> items = r.getMessages();
                    // The server timestamp is adopted only when messages came back or when the
                    // current version is 0. For example, with syncVersion 0 and an empty list, ts
                    // is still stored; with syncVersion 7 and an empty list it is not.
                    if (items != null && !items.isEmpty() || syncVersion == 0) {
                        syncVersion = version;
                    }
                }
                LeftMenuFragment fragment = getLeftMenuFragment();
                // Only a GroupMenuFragment receives the notify-group data; any other menu fragment
                // ignores it.
                if (fragment instanceof GroupMenuFragment) {
                    ((GroupMenuFragment) fragment).updateNotifyGroups(r);
                }
                break;
            }
        }
    }

    @Override
    public void onResponse(Response response) {
        if (responseHandler != null) {
            // Posts the response to responseHandler, whose Handler was built on the main thread in
            // onCreate, so handleResponse runs there.
            responseHandler.obtainMessage(0, response).sendToTarget();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // An analytics event is recorded for every click, whichever view was pressed.
        MobclickAgent.onEvent(this, "event_newMessage");
        if (id == R.id.title_left_img_btn) {
            // The left title button opens the drawer and updates the floating-layer state (see
            // enableNfcForeground).
            enableNfcForeground();
        } else if (id == R.id.title_right_img_btn) {
            MainContentFragment f = getContentFragment();
            if (f != null) {
                f.onRightButtonClick();
            }
        } else if (R.id.title_notify == id) {
            // Sends the current group fields to the search screen; they are null until switchGroup
            // has run once.
            cn.soldalix.groups.ui.fragment.SearchMessageFragment.SearchOptions info = new cn.soldalix.groups.ui.fragment.SearchMessageFragment.SearchOptions(currentGroupId, currentGroupNumber, currentGroupType, currentGroupName);
            startActivity(SearchAllRelatieveInfoFragment.newIntent(this,info));
        }
    }

    protected boolean isDrawerOpened() {
        // Returns false while drawerLayout has not been set up yet.
        return drawerLayout != null && drawerLayout.isDrawerOpen(leftMenuView);
    }

    protected boolean supportsFloatingLayer() {
        return true;
    }

    public void enableNfcForeground() {
        // Opening the drawer also permanently clears the "show_floating_layer_index" flag. The
        // badge is then redrawn, so the dot gives way to the real count.
        drawerLayout.openDrawer(leftMenuView);
        if (floatingLayerShown != null && floatingLayerShown) {
            floatingLayerShown = false;
            AppPrefs.setFlag(this, "show_floating_layer_index", false);
        }
        updateNotifyCount(tabIndex);
        MainContentFragment f = getContentFragment();
        if (f != null) {
            f.onOpenDrawer();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only reacts when exactly two permissions were denied and coarse location is the first of
        // them; it then stops the pen scan if a connector exists.
        if (perms.size() == 2 && "android.permission.ACCESS_COARSE_LOCATION".equals(perms.get(0))) {
            if (MGApp.getInstance().bleService == null) {
                return;
            }
            SyncDataHelper syncDataHelper = MGApp.getInstance().bleService.peekPenConnector();
            if (syncDataHelper != null) {
                syncDataHelper.stopScan();
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Releases the pen connector and cache, cancels the last group request, unregisters the
        // receiver, empties the timer queue, stops BLEServices and dismisses the login dialog.
        super.onDestroy();
        if (MGApp.getInstance().bleService != null) {
            SyncDataHelper syncDataHelper = MGApp.getInstance().bleService.peekPenConnector();
            if (syncDataHelper != null) {
                syncDataHelper.release();
            }
        }

        PenDataCache.getInstance().release();

        // 取消群组请求
        if (groupCall != null) {
            groupCall.cancel();
        }
        // 取消组变化接收器
        if (groupReceiver != null) {
            GroupManager.unregisterReceiver2(this, groupReceiver);
            groupReceiver = null;
        }

        if (timerHandler != null) {
            timerHandler.removeMessages(1);
            // Passing null removes every pending message and runnable, including the delayed
            // client-info upload.
            timerHandler.removeCallbacksAndMessages(null);
        }

        if (MGApp.getInstance().bleConnection != null) {
            // BLEServices is stopped only when MGApp holds a BLE connection.
            stopService(new Intent(this, BLEServices.class));
        }
        if(loginDialog != null) {
            if(loginDialog.isShowing()) {
                loginDialog.dismiss();
            }
            loginDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first back press and closes it.
        boolean drawerOpened = drawerLayout != null && drawerLayout.isDrawerOpen(leftMenuView);
        if (drawerOpened) {
            drawerLayout.closeDrawer(leftMenuView);
            return;
        }
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (f instanceof BackPressHandler && ((BackPressHandler) f).handleBackPressed()) {
            // 已由当前Fragment处理
        } else {
            // When no content fragment handles back, the task moves to the background and the
            // activity is not finished.
            moveTaskToBack(true);
            return;
        }
    }

    protected void setupNfcFilters() {
        if (groupService == null) {
            groupService = new GroupManager(getApplicationContext());
        }

        // Asks for the current user's group list with no listener, keeping the Call so onDestroy
        // can cancel it. onCreate and GroupChangeReceiver call this.
        groupCall = groupService.getGroupList(getCurrentUserId(), (Long) null, (Response.ResponseListener) null);
    }

    protected void initNfc() {
        // Does something only when closeLeftMenu(false) set the flag. If the drawer is open, it is
        // closed and its onScreen value is set to 0 through resetDrawerOnScreen.
        if (drawerLayout != null && drawerRestorePending) {
            drawerRestorePending = false;
            DrawerLayout.LayoutParams params = null;
            boolean needReset = false;
            if (drawerLayout.isDrawerOpen(leftMenuView)) {
                drawerLayout.closeDrawer(leftMenuView);
                params = (DrawerLayout.LayoutParams) leftMenuView.getLayoutParams();
                needReset = true;
            }
            if (needReset) {
                resetDrawerOnScreen(params);
            }
        }
    }

    protected void disableNfcForeground() {
        // Runs only when the preload feature is enabled.
        if (!Features.isPreloadEnabled(this)) {
            return;
        }
        StartupResp db = Utility.readCacheFile(this, CommonFuncManager.getWelcomeCoverFileName(), CommonFuncManager.getWelcomeCoverFileName(), StartupResp.class);
        long coverLastTime = 0l;
        if (db != null && db.getCode() == 1) {
            List<StartupResp.Item> list = db.getItems();
            if (list != null && !list.isEmpty()) {
                // The time of the last cached item is sent; coverLastTime stays 0 when the cache
                // is missing, not successful, empty, or has no time.
                StartupResp.Item entry = list.get(list.size() - 1);
                if (entry != null && entry.getTime() != null) {
                    coverLastTime = entry.getTime();
                }
            }
        }
        CommonFuncManager l = new CommonFuncManager(this.getApplicationContext());
        l.checkWelcomeCover2(coverLastTime, new WeakRefResponseListener(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // started2 is true between onStart and onStop; handleResponse reads it to decide between
        // opening VersionUpdate and posting a notification.
        started2 = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the activity resumes, a sync runs if 120000 ms or more have passed since the
        // last one.
        refreshIfStale();
    }

    @Override
    protected void onStop() {
        super.onStop();
        started2 = false;
        // Deferred drawer closing from closeLeftMenu(false) takes place here, while the activity
        // is no longer visible.
        initNfc();

        // 获取当前的topactivity包名
        List<ActivityManager.RunningTaskInfo> task = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningTasks(1);
        // A null or empty task list means the top activity is unknown, so no toast is shown.
        if (Utility.isEmpty(task)) {
            return;
        }

        String topActivityPackageName = task.get(0).topActivity.getPackageName();
        String pkg = getPackageName();
        if (StringUtil.equals(pkg, topActivityPackageName)) {
            // 仍在本应用内
            return;
        }
        // A system app in front also suppresses the toast.
        if (!StringUtil.equals(pkg, topActivityPackageName) && Utility.isSystemApp(this, topActivityPackageName)) {
            return;
        }
        // 提示应用已转入后台
        String alam = getString(R.string.alam_fmt, getString(R.string.app_name));
        // A long toast appears only when the app in front is another non-system app.
        showLongToast(alam);
    }

    /**
     * 显示班级信息
     */
    protected void bindGroupInfo(GroupListLoader.GroupEntry entry) {
        MainContentFragment f = getContentFragment();
        // Pushes the entry's icon, intro and category into the content fragment; the fragment is
        // used without a null check.
        f.setGroupIcon(entry.getIcon());
        f.setGroupIntro(entry.getIntro());
        f.setGroupCategory(entry.getCategory());
    }

    // 切换班级
    public void switchGroup(GroupListLoader.GroupEntry entry, String id, String number, String name, String type,
                            String publicStatus, boolean addGroup) {
        // A null entry ends the switch before the session or any view changes.
        if (entry == null) {
            return;
        }

        // The manager check passes the current user id for both of its user arguments.
        GroupSessionFacade.setGroupInfo(entry.getParentId(), number, type, name, id, entry.getOType(), publicStatus, entry.getLogo(),
                ContentQueries.GroupMember.isManager(this, number, getCurrentUserId(), getCurrentUserId()));
        currentGroupNotice = entry.getNotice();
        if (titleText != null) {
            titleText.setText(StringUtil.emptyIfNull(name));
            titleText.setTextColor(whiteColor);
        }
        MainContentFragment f = getContentFragment();
        if (f != null) {
            // The notice is pushed only for type "23" with a non-empty notice.
            if (StringUtil.equals(type, "23") && !StringUtil.isEmpty(currentGroupNotice)) {
                f.setGroupNotice(currentGroupNotice);
            }

            String logo = entry != null ? entry.getLogo() : null;
            if (entry != null) {
                f.setGroupIcon(entry.getIcon());
                f.setGroupIntro(entry.getIntro());
                f.setGroupCategory(entry.getCategory());
                this.bindGroupInfo(entry);
            }
            f.showGroup(id, number, name, type, publicStatus, addGroup,
                    groupItems, logo == null ? "" : logo);
        }
        currentGroupName = name;
        // Choosing the same group again refreshes the title and content fragment, then returns.
        // The loader restart, prefs writes and count clearing below run only for a new id.
        if (id != null && id.equals(currentGroupId)) {
            return;
        }
        currentGroupId = id;
        currentGroupNumber = number;
        currentGroupType = type;

        if (notifyNumberView != null) {
            notifyNumberView.setVisibility(View.GONE);
            notifyNumberView.setNumber(0);
        }
        showOnlyView(contentFrame);
        updateRightNotify(true);
        "5".equals(type);
        // The new id is stored per user before the loader starts; a null id is stored as well.
        UserPrefs.setCurrentGroupId(this, getCurrentUserId(), id);
        if (id != null) {
            // These keys are the ones onCreateLoader reads for GROUP_CONTENT_LOADER; restartLoader
            // throws away any earlier group's load.
            Bundle args = new Bundle(2);
            args.putString("group_id", id);
            args.putString("group_number", number);
            getSupportLoaderManager().restartLoader(GROUP_CONTENT_LOADER, args, this);

        } else {
            // A null id has nothing to load, so the content loader is destroyed and the title
            // keeps the name set above.
            getSupportLoaderManager().destroyLoader(GROUP_CONTENT_LOADER);
        }

        UserPrefs.setCurrentGroupNumber(this, getCurrentUserId(), number);

        // Clears the unread count once the switch is complete.
        clearNotifyCount();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // For request code 1111, authorization starts if Bluetooth is now enabled; otherwise a
            // toast is shown.
            case 1111: {
                // 开启蓝牙后执行授权操作
                if (BluetoothHelper.isBluetoothEnabled(this)) {
                    BluetoothHelper.startAuthorization(this, null, false);
                } else {
                    ToastUtil.show(this, R.string.ble_toast);
                }
                break;
            }
            default: {
                // Every other request code is passed to the superclass, which lets fragments
                // receive their results.
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }
}
