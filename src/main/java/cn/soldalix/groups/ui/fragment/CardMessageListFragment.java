/*
 * Shows one group's message feed as cards and, through a tab bar, switches the same screen to an
 * apps view, course or column categories, a member list or a notification list. Data flows in two
 * directions. Network pages are requested through requestRefresh and requestLoadMore, arrive in
 * handleResponse and are checked by processMessageList. That method moves the anchor of the local
 * MessageListLoader (id 1) and marks it changed, and onLoadFinished drops older duplicates of
 * one-per-type messages before replacing the adapter's items. switchGroup must run before any
 * loading, because it sets the group fields, messagesUri and the loader. requestSerial and
 * messageListCall make sure only the latest request's reply is applied, while content observers
 * and receivers send handler messages that onHandleMessage turns into state updates.
 */
package cn.soldalix.groups.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.architecture.comm.GroupTypes;
import cn.soldalix.architecture.comm.RecentApps;
import cn.soldalix.architecture.comm.SearchInGroupNewStyleFragment;
import cn.soldalix.architecture.comm.adapter.AppDesViewAdapter;
import cn.soldalix.architecture.comm.adapter.AppMatrixViewAdapter;
import cn.soldalix.architecture.comm.adapter.ColumnAdapter;
import cn.soldalix.architecture.comm.adapter.CourseAdapter;
import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppUsage;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.Locator;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageLoaderListeners;
import cn.soldalix.groups.logic.MessageQueries;
import cn.soldalix.groups.logic.NotifyManager;
import cn.soldalix.groups.logic.DutyManager;
import cn.soldalix.groups.logic.SchoolEdition;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.SysMessages;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.UserPrefs;
import cn.soldalix.groups.logic.content.contract.GroupMembers;
import cn.soldalix.groups.logic.content.contract.Groups;
import cn.soldalix.groups.logic.content.contract.Messages;
import cn.soldalix.groups.logic.content.ContentQueries.GroupApp;
import cn.soldalix.groups.logic.content.ContentQueries.GroupInfo2;
import cn.soldalix.groups.logic.content.ContentQueries.GroupMember;
import cn.soldalix.groups.logic.content.entity.LocalMessages;
import cn.soldalix.groups.logic.content.entity.MessageStore;
import cn.soldalix.groups.logic.content.entity.SysMessage;
import cn.soldalix.groups.logic.loader.MessageListLoader2;
import cn.soldalix.groups.logic.loader.message.MessageListLoader;
import cn.soldalix.groups.logic.loader.NotifyCountLoader;
import cn.soldalix.groups.logic.model.ActionItem;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.AppInfo;
import cn.soldalix.groups.logic.transport.data.AppSummaryResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GetMessageListOptions;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MemberPermission;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageListResp;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.logic.transport.data.SubscriberResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.Main;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.NotifyList;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.MessageListAdapter;
import cn.soldalix.groups.ui.adapter.NotifyAdapter;
import cn.soldalix.groups.ui.view.AppNotifyView;
import cn.soldalix.groups.ui.view.AppsEntryLayout;
import cn.soldalix.groups.ui.view.AppsEntryViewPager;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.CardView;
import cn.soldalix.groups.ui.view.ContactListView;
import cn.soldalix.groups.ui.view.ExpandTextLayout;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.ui.view.ImagesView;
import cn.soldalix.groups.ui.view.LoadImage;
import cn.soldalix.groups.ui.view.MGRelativeLayout;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.MediaPanel;
import cn.soldalix.groups.ui.view.MeetingNoteView;
import cn.soldalix.groups.ui.view.MessageAudiosView;
import cn.soldalix.groups.ui.view.MessageViewListener;
import cn.soldalix.groups.ui.view.NotifyNumberView;
import cn.soldalix.groups.ui.view.PlanLogView;
import cn.soldalix.groups.ui.view.PopupPanel;
import cn.soldalix.groups.ui.view.PraiseShowView;
import cn.soldalix.groups.ui.view.PublishMessageFooter;
import cn.soldalix.groups.ui.view.RecordViews;
import cn.soldalix.groups.ui.view.RecyclerScrollHelper;
import cn.soldalix.groups.ui.view.RemindToPublishView;
import cn.soldalix.groups.ui.view.ReplyListView;
import cn.soldalix.groups.ui.view.ScrollDirectionHelper;
import cn.soldalix.groups.ui.view.ShowCardGridTwo;
import cn.soldalix.groups.ui.view.SysMessageView;
import cn.soldalix.groups.ui.view.TitleBar;
import cn.soldalix.groups.ui.view.VoteView;
import cn.soldalix.groups.utils.ToolsMenuNavigator;
import cn.soldalix.groups.utils.AsyncTasks;
import cn.soldalix.groups.utils.BackHandler;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.groups.utils.DisplayUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GeoUtil;
import cn.soldalix.groups.utils.HandlerContentObserver;
import cn.soldalix.groups.utils.InputPanel;
import cn.soldalix.groups.utils.LogUtil;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.NumberUtil;
import cn.soldalix.groups.utils.SimpleAnimatorListener;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.oem.AppListFragment;
import cn.soldalix.oem.SearchAllRelatieveInfoFragment;
import cn.soldalix.oem.ViewColumnFragment;
import cn.soldalix.oem.ViewSchoolColumnFragment;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import c.a.a.grouplist.AppBarOffsetListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;

/**
 * Show group messages
 */
@FragmentName("CardMessageListFragment")
public class CardMessageListFragment extends MessageListFragment implements View.OnClickListener,
        AbsListView.OnScrollListener, BackHandler, MessageViewListener,
        VoteView.Item.Listener, AppsEntryViewPager.OnAppClickListener,
        AppsEntryLayout.OnHiddenListener, CardView.Holder.Listener,
        AdapterView.OnItemClickListener, DialogInterface.OnClickListener,
        MessageLoaderListeners.DataListener,
        MessageLoaderListeners.UserListener, MessageLoaderListeners.GroupListener,
        ScrollDirectionHelper.OnDirectionListener,
        AppNotifyView.OnAppNotifyListener, RecordViews.LinkView.Listener,
        RecordViews.FileView.Listener, SysMessageView.OnSysMessageListener, View.OnTouchListener,
        InputPanel.OnVisibilityListener,
        Locator.Callback,
        PublishMessageFooter.OnDisplayListener, RecentApps.OnRecentAppsListener {

    private static final String TAG = "CardMessageListFragment";

    /**
     * Request code for the publish screen. onActivityResult matches it to scroll the list back to
     * the top and, for a returned message of type "1142", open that message.
     */
    private static final int REQUEST_CODE_ADD_PUBLISH_MESSAGE = 0;
    /**
     * Category key passed to the course catalog request and used to build its cache file name, so
     * the cached and the fresh catalog share one key.
     */
    private static final String REQUEST_CODE_COLUMN = "course_category";
    /**
     * Intent extra key that carries a tapped category's JSON to the SearchMessage screen.
     */
    public static final String CHAPTER_INFO_TEXT = "chapter_info_text";

    private TitleBar titleBar;
    private MGReceiver tabActionReceiver;
    private ViewStub listStub;
    /**
     * True when the local group row has isReview == 1 or when an "m_group_is_review" broadcast
     * carries the value 1. Combined by OR with isManager, it decides the manager permission and
     * whether the adapter offers review actions.
     */
    protected boolean groupNeedsReview;
    private ListView stubListView;
    private NotifyNumberView searchNotifyNumber;
    private NotifyAdapter stubListAdapter;
    private UserManager userManager;
    private RefreshReceiver refreshReceiver;
    private RemindToPublishView remindToPublishView;
    protected View newCountNotifyView;
    private View columnView;
    protected TextView newCountNotifyText;
    /**
     * Y coordinate of the last ACTION_DOWN on the list. onTouch subtracts it from later move
     * events to get touchMoveDistance.
     */
    private int touchDownY;
    /**
     * Observes the messages table and sends handler message 4's sibling code 2 to the handler. All
     * four observers are created once in registerContentObservers and set back to null on
     * unregister.
     */
    private HandlerContentObserver messageObserver;
    /**
     * Signed distance of the current drag from touchDownY. onScroll only lets the app bar react
     * once its magnitude exceeds 40 pixels, so small finger jitters do not collapse or expand the
     * header.
     */
    protected int touchMoveDistance;
    /**
     * Observes the groups table and sends what 4, which re-reads the group row in
     * refreshGroupState.
     */
    private HandlerContentObserver groupObserver;
    private NotifyCountLoader notifyCountLoader;
    /**
     * Observes the group members table and sends what 5. This class does not handle 5 itself, so
     * it reaches the parent's onHandleMessage.
     */
    private HandlerContentObserver memberObserver;
    private View holderView;
    protected ImageView headerImage;
    private NotifyListFragment notifyListFragment;
    protected View emptyGuideView;
    protected View notifyListContainer;
    private CategoryRequestManager columnManager;
    /**
     * Number of apps that GroupManager.queryGroupAppList returns for the group with flag "1".
     * showNewMsgButton refuses to show the button while it is null or 0.
     */
    private Integer newAppCount;
    /**
     * Master gate for the new-message button, set by applyPublishState. While it is false,
     * showNewMsgButton always hides the button instead.
     */
    boolean canShowNewButton;
    private NotifyNumberView tabNotifyNumber;
    /**
     * Cached value of the "show_floating_layer_new_msg" preference. It is read lazily on first use
     * and set to false when the user taps the button.
     */
    private Boolean showNewMsgLayer;
    /**
     * Group row loaded in switchGroup. While set, getGroupInfo and getItemGroupInfo return it for
     * every message instead of the parent's per-message lookup.
     */
    private GroupInfo2 currentGroup;
    /**
     * Fallback count that setTabNotifyCount shows on the notification tab when no count is passed.
     * setPendingNotifyCount keeps it at zero or above.
     */
    private int pendingNotifyCount;
    private String courseType;
    private Toolbar toolbar;
    /**
     * Messages the server reports as still remaining after the last page. A missing value is
     * stored as 0; onLoadMore needs it above 0, and requestLoadMore passes it along with the next
     * request.
     */
    protected Integer remainCount;
    /**
     * More-pages flag from the last message list reply, compared with Constants.ToggleFlag.ENABLED
     * and DISABLED to decide whether load-more stays possible.
     */
    protected Integer moreFlag;
    private View networkUnavailableView;
    private ConnectivityReceiver connectivityReceiver;
    private View activateHintView;
    private MGReceiver activateReceiver;
    protected String parentId;
    protected ViewStub recyclerViewStub;
    /**
     * Serial of the latest message list request. Every request increments it and passes it along,
     * and switchGroup also increments it. handleResponse drops any reply whose bundle count
     * differs, so a slow reply for an old group or page is ignored.
     */
    protected int requestSerial;
    protected RecyclerView recyclerView;
    /**
     * The single in-flight message list call. It is cancelled before each new request, on group
     * switch and in onDestroyView, so at most one list request runs at a time.
     */
    protected Call<MessageListResp> messageListCall;
    protected View recyclerContainer;
    private NotifyNumberView newMsgNumberView;
    private TextView recyclerNotifyText;
    protected ImageButton appsButton;
    private View recyclerNotifyEntry;
    protected SysMessageView sysMessageView;
    private ColumnAdapter columnAdapter;
    protected View footerView;
    private CourseAdapter courseAdapter;
    protected PublishMessageFooter publishFooter;
    private GroupManager groupManager;
    /**
     * Group numbers that have had a successful "down" refresh in this view's life. switchGroup
     * shows the refresh progress only for groups not in this list, and onDestroyView clears it.
     */
    private ArrayList<String> refreshedGroupNumbers;
    private CourseManager courseCategoryManager;
    private AppsEntryLayout appsEntryLayout;
    private AppMatrixViewAdapter appMatrixAdapter;
    private ArrayList<GroupApp> appItems;
    private LinearLayoutManager linearLayoutManager;
    private ViewGroup appsEntryContainer;
    protected GridLayoutManager gridLayoutManager;
    /**
     * Set when an app is opened from the apps entry. onStop then closes the apps entry panel once
     * and clears the flag.
     */
    private boolean appEntryOpened;
    protected String appScope;
    protected View newMsgButton;
    private HandlerContentObserver groupStateObserver;
    private NotifyManager.Counts notifyCounts;
    private boolean canPublish;
    private View notifyEntry;
    protected LoadImage loadImage;
    private View stubNotifyEntry;
    private TitleBar mainTitleBar;
    private ObjectAnimator fadeInAnimator;
    protected TabLayout tabLayout;
    private ObjectAnimator fadeOutAnimator;
    private ObjectAnimator newMsgFadeInAnimator;
    private ObjectAnimator newMsgFadeOutAnimator;
    protected ViewStub membersStub;
    /**
     * When true, scroll direction fades the footer and the new-message button in and out. It is
     * turned off on group switch and while the list is moving, and turned on when scrolling stops
     * or the footer is shown for a group.
     */
    protected boolean footerAutoHide;
    protected ContactListView contactListView;
    /**
     * Whether the new-message button was showing when the input panel opened. onInputHidden uses
     * it to bring the button back.
     */
    private boolean newMsgWasVisible;
    private AppBarLayout appBarLayout;
    private MessageListLoader messageLoader;
    private ViewGroup toolbarContent;
    /**
     * The item list that was shown before the last loader result replaced it. It is stored by
     * onItemsReplaced and cleared in onDestroyView.
     */
    private ArrayList<MessageItem> cachedItems;
    private AppDesViewAdapter appDesAdapter;
    /**
     * Reset to 0 on pull-to-refresh and group switch. When it is positive and a reply holds no
     * usable message, processMessageList zeroes it and forces the loader to reload.
     */
    private int pendingReloadCount;
    /**
     * Holds the last state passed by AppBarOffsetListener. onAppBarStateChanged and onListScrolled
     * compare it with 1, 2 and 4.
     */
    private int appBarState;    //AppBar 折叠状态
    private Uri messagesUri;
    /**
     * Maps "groupNumber_messageType" to the newest time seen for types that allow only one visible
     * item. It is created in onActivityCreated and read and written by onLoadFinished's filter,
     * which runs on a computation thread, hence the concurrent map.
     */
    private ConcurrentHashMap<String, String> latestTimeByType;
    private TextView notifyEntryText;
    /**
     * Last pull-to-refresh state. While the user is pulling or releasing, app bar state changes
     * and scroll-driven app bar moves leave pull-to-refresh alone.
     */
    private MGSwipeRefreshListView.State refreshState;
    private TextView stubNotifyEntryText;
    private View shareEntry;
    private AppNotifyView appNotifyView;
    private MGReceiver shareReceiver;
    private InputPanel inputPanel;
    private PopupPanel popupPanel;
    private String groupSubType;
    /**
     * Message types for which a shared-message broadcast shows the share header. If it is null or
     * empty the header never appears.
     */
    private List<String> shareTypes;
    /**
     * The new-message click re-requests the group's app relations while this is false.
     * handleResponse sets it to true once a reply with code 1 arrives.
     */
    private boolean groupInfoLoaded = false;   // 网络请求是否完成
    /**
     * Click handler shared by the column, course, app description and app matrix adapters.
     * Category rows open a category search, and any other item is delegated to ToolsMenuNavigator.
     */
    private BaseQuickAdapter.OnItemClickListener recyclerItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            // loadGroupInfo returns null when the group is not in the local store for this user.
            // In that case the user is asked to join and nothing opens.
            if (CardMessageListFragment.this.loadGroupInfo() == null) {
                CardMessageListFragment.this.showShortToast(R.string.please_join_course);
                return;
            }
            Object item = adapter.getItem(position);
            if (item instanceof CategoryResp.Category) {
                CategoryResp.Category category = (CategoryResp.Category) item;
                if (category == null) {
                    return;
                }
                Long id = category.getId();
                if (id == null) {
                    return;
                }
                Intent intent = SearchMessage.createIntent(CardMessageListFragment.this.getActivity());
                GroupFragment fragment = CardMessageListFragment.this;
                SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(fragment.groupId, fragment.groupNumber,
                        fragment.groupType, fragment.groupName, category.getName(), String.valueOf(id));
                // Mode 5 is the search mode used for a category. Group type "5" searches message
                // type "1011" and type "23" searches "1199"; other types search without a message
                // type.
                options.setMode(5);
                String messageType;
                if ("5".equals(CardMessageListFragment.this.groupType)) {
                    messageType = "1011";
                    options.setMessageType(messageType);
                } else if ("23".equals(CardMessageListFragment.this.groupType)) {
                    messageType = "1199";
                    options.setMessageType(messageType);
                }
                // The search screen receives the options as JSON, the category as JSON under
                // CHAPTER_INFO_TEXT, and this fragment's name as its origin.
                intent.putExtra("options", options.toJson());
                intent.putExtra(CHAPTER_INFO_TEXT, category.toJson());
                intent.putExtra("from_where", "CardMessageListFragment");
                CardMessageListFragment.this.startActivity(intent);
            } else {
                // Every item that is not a category is opened through ToolsMenuNavigator with the
                // current group context.
                ToolsMenuNavigator manager = ToolsMenuNavigator.getInstance(CardMessageListFragment.this.getActivity()
                        .getApplicationContext());
                // The navigator receives the full group context, including online state, parent id
                // and app scope, and this fragment as callback. A pending item it cannot open at
                // once can later be resumed from handleResponse.
                FragmentActivity activity = CardMessageListFragment.this.getActivity();
                CardMessageListFragment fragment = CardMessageListFragment.this;
                String groupNumber = fragment.groupNumber;
                String groupType = fragment.groupType;
                String groupId = fragment.groupId;
                String groupName = fragment.groupName;
                String userId = fragment.getUserId();
                manager.handleItemClick(activity, item, groupNumber, groupType, groupId, groupName, userId, fragment.isOnline,
                        fragment.parentId, fragment.appScope, fragment);
            }
        }
    };
    /**
     * Forwards app bar collapse state and offset to onAppBarStateChanged. It is added in
     * onViewCreated and removed in onDestroyView.
     */
    private AppBarOffsetListener appBarStateListener = new AppBarOffsetListener() {
        @Override
        public void onStateChanged(AppBarLayout layout, int state, int offset) {
            CardMessageListFragment.this.onAppBarStateChanged(layout, state, offset);
        }
    };
    /**
     * Tab tags as set by setupTabs and updateColumnTab: 1 newest messages, 2 apps, -1 columns, 3
     * members, 4 notifications. Each tab's custom view tag holds the apps sort kind, "1" or "2".
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Only the apps tab reacts to a second tap. Each reselect flips its sort kind through
            // toggleSortType, so repeated taps alternate between the description list ("1") and
            // the app matrix ("2").
            if (((Integer) tab.getTag()).intValue() != 2) {
                return;
            }
            ViewGroup customView = (ViewGroup) tab.getCustomView();
            // Child 1 of the tab's custom view mirrors the selected state, for example for an
            // arrow or highlight.
            customView.getChildAt(1).setSelected(tab.isSelected());
            int type = (Integer) tab.getTag();
            // For any tab other than apps, toggleSortType returns the null default, so the custom
            // view tag is cleared. For apps it returns the flipped kind, for example a null tag
            // becomes "1".
            String contentType = CardMessageListFragment.this.toggleSortType(customView, type, null);
            customView.setTag(contentType);
            CardMessageListFragment.this.showApps(contentType);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            ViewGroup customView = (ViewGroup) tab.getCustomView();
            customView.getChildAt(1).setSelected(tab.isSelected());
            int type = (Integer) tab.getTag();
            String contentType = CardMessageListFragment.this.toggleSortType(customView, type, null);
            customView.setTag(contentType);
            // Only the newest and apps tabs are remembered per group; switchGroup reads this back
            // to reselect the same tab.
            if (type == 1 || type == 2) {
                UserPrefs.saveSortTab(CardMessageListFragment.this.groupNumber, type);
            }
            if (type != -1) {
                if (type != 1) {
                    if (type != 2) {
                        View hiddenView;
                        if (type != 3) {
                            if (type != 4) {
                                return;
                            }
                            // 通知
                            CardMessageListFragment fragment = CardMessageListFragment.this;
                            // Without a group number no child fragment is touched, but the
                            // notification container is still made visible below.
                            if (fragment.groupNumber != null) {
                                FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
                                // The notification list fragment is created and added on the first
                                // selection only. Later selections rebind it to the current group
                                // and show it again.
                                if (CardMessageListFragment.this.notifyListFragment == null) {
                                    CardMessageListFragment current = CardMessageListFragment.this;
                                    current.notifyListFragment = NotifyListFragment.newInstance2(current.groupId,
                                            current.groupNumber, current.groupName, current.groupType, true, false);
                                    transaction.add(R.id.notify_list_container, CardMessageListFragment.this.notifyListFragment);
                                } else if (CardMessageListFragment.this.notifyListFragment != null) {
                                    NotifyListFragment listFragment = CardMessageListFragment.this.notifyListFragment;
                                    GroupFragment current = CardMessageListFragment.this;
                                    listFragment.refresh(current.groupId, current.groupNumber, current.groupName,
                                            current.groupType, true, false);
                                    transaction.show(CardMessageListFragment.this.notifyListFragment);
                                }
                                // commitNow attaches or shows the child fragment synchronously,
                                // before its container is made visible.
                                transaction.commitNow();
                            }
                            ViewUtil.setVisibilityIfNotNull(CardMessageListFragment.this.notifyListContainer, true);
                            ViewUtil.setVisibilityIfNotNull(CardMessageListFragment.this.contactListView, false);
                            hiddenView = CardMessageListFragment.this.recyclerContainer;
                        } else {
                            //成员
                            CardMessageListFragment.this.inflateContactList();
                            CardMessageListFragment fragment = CardMessageListFragment.this;
                            fragment.contactListView.bindGroup(fragment, fragment.getUserId(), fragment.groupType,
                                    fragment.groupId, fragment.groupNumber, CardMessageListFragment.this.getUserId(),
                                    CardMessageListFragment.this.getGroupsUri(),
                                    CardMessageListFragment.this.parentId);
                            ViewUtil.setVisibilityIfNotNull(CardMessageListFragment.this.refreshListView, false);
                            ViewUtil.setVisibilityIfNotNull(CardMessageListFragment.this.recyclerContainer, false);
                            ViewUtil.setVisibilityIfNotNull(CardMessageListFragment.this.contactListView, true);
                            hiddenView = CardMessageListFragment.this.notifyListContainer;
                        }
                        ViewUtil.setVisibilityIfNotNull(hiddenView, false);
                    } else {
                        CardMessageListFragment.this.showApps(contentType);
                    }
                } else {
                    CardMessageListFragment.this.showMessageList();
                }
            } else {
                // Column tab: all other content views are hidden first, then showCourseCategories
                // fills and shows the recycler container.
                ViewUtil.setVisibilityIfNotNull(CardMessageListFragment.this.contactListView, false);
                ViewUtil.setVisibilityIfNotNull(CardMessageListFragment.this.recyclerContainer, false);
                ViewUtil.setVisibilityIfNotNull(CardMessageListFragment.this.notifyListContainer, false);
                CardMessageListFragment.this.showCourseCategories();
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            ViewGroup customView = (ViewGroup) tab.getCustomView();
            if (customView == null) {
                return;
            }
            if (customView.getTag() != null) {
                customView.setTag(null);
            }
        }
    };
    /**
     * Hides the share header. It is posted 5 seconds after a matching share broadcast, and any
     * earlier pending run is removed first, so each new share restarts the timer.
     */
    private Runnable hideShareEntryRunnable = new Runnable() {
        @Override
        public void run() {
            ViewUtil.setVisibilityIfNotNull(CardMessageListFragment.this.shareEntry, false);
        }
    };

    public CardMessageListFragment() {
        new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
                RecyclerView.Adapter adapter = parent.getAdapter();
                if (adapter instanceof AppMatrixViewAdapter) {
                    int column = position % 5;
                    GroupApp item = ((AppMatrixViewAdapter) adapter).getItem(parent.getChildAdapterPosition(view));
                    if (item != null) {
                        Log.d(TAG, "getItemOffsets: " + item.getAction() + "-----" + parent.getChildAdapterPosition(view) + "----");
                    }
                } else {
                    outRect.set(0, 0, 0, 0);
                }
            }
        };
    }

    /**
     * Runs only when hosted by Main. State 1, or a manager, enables the new-message button and
     * scroll auto-hide; any other state disables both and hides the button.
     */
    private void applyPublishState(int state) {
        if (getActivity() instanceof Main) {
            if (state != 1 && !MemberPermission.isManager()) {
                canShowNewButton = false;
                footerAutoHide = false;
                hideNewMsgButton();
            } else {
                canShowNewButton = true;
                showNewMsgButton();
                footerAutoHide = true;
            }
        }
    }

    /**
     * Adds a header row, reusing the notify entry layout, that stays hidden until a share
     * broadcast shows it with the shared Message as its custom_id tag. It is added as not
     * selectable, and its click goes through onClick to onNotifyEntryClick.
     */
    private void addShareHeader() {
        ListView listView = getListView();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.notify_entry_item, listView, false);
        shareEntry = view.findViewById(R.id.notify_entry);
        ((ViewGroup) shareEntry).getChildAt(0).setVisibility(View.GONE);
        shareEntry.setBackgroundResource(R.drawable.bg_pref_item_divider_full);
        shareEntry.setTag(R.id.custom_id, "1");
        shareEntry.setVisibility(View.GONE);
        shareEntry.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.text)).setText(R.string.card_message_list_share);
        listView.addHeaderView(view, null, false);
    }

    /**
     * 剩余空间判断有没有刘海
     */
    private void adaptNotch() {
        com.smarx.notchlib.NotchScreenManager.getInstance().getNotchInfo(getActivity(), new com.smarx.notchlib.INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(com.smarx.notchlib.INotchScreen.NotchScreenInfo info) {
                // Only notch rectangles whose bottom lies between 0 and the status bar height move
                // the toolbar. For example, a bottom of 60 with a status bar of 80 gives a top
                // margin of -60. The loop stops if the fragment has lost its activity while the
                // callback was pending.
                if (info.hasNotch) {
                    List<Rect> rects = info.notchRects;
                    if (rects != null) {
                        for (Rect rect : rects) {
                            if (CardMessageListFragment.this.getActivity() == null) {
                                return;
                            }
                            int bottom = rect.bottom;
                            if (bottom > 0 && bottom < DisplayUtil.getStatusBarHeight(CardMessageListFragment.this.getActivity())) {
                                ((FrameLayout.LayoutParams) CardMessageListFragment.this.toolbarContent.getLayoutParams())
                                        .topMargin = -rect.bottom;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * A student may publish only when the group row has both isNew == 1 and isStuNew == 1 and the
     * button exists. canPublish stores the result for showNewMsgButton.
     */
    private void updatePublishButton(GroupInfo2 group) {
        if (newMsgButton != null && group.getIsNew() == 1 && group.getIsStuNew() == 1) {
            canPublish = true;
            showNewMsgButton();
        } else {
            canPublish = false;
            hideNewMsgButton();
        }
    }

    /**
     * Copies each summary's total onto every matrix item with the same app type. For example, a
     * summary of type "x" with total 3 sets count 3 on all "x" items. Nothing is refreshed unless
     * both lists are non-empty.
     */
    private void updateAppCounts(AppSummaryResp resp) {
        AppMatrixViewAdapter adapter = getAppMatrixAdapter();
        List<GroupApp> data = adapter.getData();
        List<AppSummaryResp.AppSummary> appSummarys = resp.appSummarys;
        if (!Utility.isEmpty((Collection) appSummarys) && !Utility.isEmpty((Collection) data)) {
            for (AppSummaryResp.AppSummary summary : appSummarys) {
                String type = summary.type;
                for (GroupApp item : data) {
                    if (StringUtil.isEqual(type, item.getAppType())) {
                        item.count = summary.total;
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns false without a request when the group is not stored or has no parent id. Otherwise
     * it shows progress, asks for the parent's duty campus list and returns true; the reply
     * arrives through the weak listener.
     */
    private boolean openParentGroupApp() {
        GroupInfo2 group = GroupInfo2.queryByNumber(getActivity(), getGroupsUri(), groupNumber, getUserId());
        if (group == null) {
            return false;
        }
        String parentGroupId = group.getParentId();
        if (StringUtil.isEmpty(parentGroupId)) {
            return false;
        }
        showProgress();
        new DutyManager(getActivity().getApplicationContext())
                .getDutyCampusList(getUserId(), parentGroupId, false, new WeakRefResponseListener(this));
        return true;
    }

    /**
     * Binds the course adapter to a linear layout on the recycler and shows the empty view before
     * data arrives. The row arrow is hidden for special courses, and the new-message button is
     * hidden for special or organization course groups.
     */
    private void showCourses(CategoryResp resp) {
        CourseAdapter adapter = getCourseAdapter();
        RecyclerView view = recyclerView;
        if (view == null) {
            return;
        }
        view.setAdapter(adapter);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter.setEmptyView(R.layout.list_empty_view, recyclerView);
        adapter.setOnItemClickListener(recyclerItemClickListener);
        ViewUtil.setVisible(adapter.getEmptyView().findViewById(R.id.empty_view));
        updateNotifyCounts();
        adapter.setNewData(resp.getCategories());
        adapter.setArrowHidden(isSpecialCourse());
        adapter.notifyDataSetChanged();
        if (isSpecialCourse() || isOrgCourseGroup()) {
            hideNewMsgButton();
        }
    }

    /**
     * Stores the count and shows or hides the new-message button. A null count counts as 0, which
     * hides it.
     */
    private void updateNewAppCount(Integer count) {
        newAppCount = count;
        if (NumberUtil.orZero(newAppCount).intValue() > 0) {
            showNewMsgButton();
        } else {
            hideNewMsgButton();
        }
    }

    @NonNull
    private GroupManager getGroupManager() {
        if (groupManager == null) {
            groupManager = new GroupManager(getActivity().getApplicationContext());
        }
        return groupManager;
    }

    /**
     * A positive count fades the notice in over 400 ms. When the fade ends, handler message 3 is
     * sent after 1 second, and onHandleMessage answers it with hideNewCountNotify. A null or zero
     * count hides the notice at once.
     */
    private void showNewCountNotify(Integer count) {
        if (newCountNotifyView == null) {
            return;
        }
        if (count != null && count.intValue() > 0) {
            newCountNotifyText.setText(getString(R.string.main_new_notify_count_fmt, count));
            newCountNotifyView.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(newCountNotifyView, "alpha", new float[]{0.0F, 1.0F});
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animator);
            set.setDuration(400L);
            set.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    CardMessageListFragment.this.handler.sendEmptyMessageDelayed(3, 1000L);
                }

                @Override
                public void onAnimationStart(Animator animator) {
                    CardMessageListFragment.this.newCountNotifyView.setVisibility(View.VISIBLE);
                }
            });
            set.start();
            return;
        }
        newCountNotifyView.setVisibility(View.GONE);
    }

    private UserManager getUserManager() {
        if (userManager == null) {
            userManager = new UserManager(getActivity().getApplicationContext());
        }
        return userManager;
    }

    /**
     * Adds or removes the column tab (tag -1); school groups are never changed. State 1 removes
     * the first column tab found. Other states add it at index 2 unless initial is true or there
     * are already 5 tabs. For example, newest, apps, members and notifications are 4 tabs, so
     * adding the column makes 5 and a second call adds nothing.
     */
    private void updateColumnTab(int columnState, boolean initial) {
        updateManagerState();
        TabLayout tabs = this.tabLayout;
        if (tabs != null && tabs.getTabCount() != 0 && !GroupTypes.isSchool(groupType)) {
            int index = 0;
            if (columnState == 1) {
                for (; index < this.tabLayout.getTabCount(); index++) {
                    TabLayout.Tab tabAt = this.tabLayout.getTabAt(index);
                    Object tag = tabAt.getTag();
                    if (tabAt.getTag() != null && -1 == ((Integer) tag).intValue()) {
                        this.tabLayout.removeTab(tabAt);
                        return;
                    }
                }
                return;
            }
            if (initial) {
                return;
            }
            if (this.tabLayout.getTabCount() == 5) {
                return;
            }
            TabLayout.Tab tab = this.tabLayout.newTab().setCustomView(R.layout.tab_view);
            View customView = tab.getCustomView();
            tab.setTag(-1);
            ((TextView) customView.findViewById(R.id.text)).setText(R.string.member_permission_view_column);
            this.tabLayout.addTab(tab, 2, false);
        }
    }

    /**
     * Counts the group's apps on a computation thread and hands the count to updateNewAppCount on
     * the main thread. An empty or null query result counts as 0. The subscription is registered
     * with addDisposable.
     */
    private void loadNewAppCount() {
        addDisposable(io.reactivex.Observable.just(groupNumber).flatMap(new io.reactivex.functions.Function<String, io.reactivex.ObservableSource<Integer>>() {
            @Override
            public io.reactivex.ObservableSource<Integer> apply(String number) {
                ArrayList<GroupApp> list = GroupManager.queryGroupAppList(CardMessageListFragment.this.getActivity(),
                        number, "1", CardMessageListFragment.this.getUserId());
                return io.reactivex.Observable.just(Integer.valueOf(Utility.isEmpty((Collection) list) ? 0 : list.size()));
            }
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).subscribe(new io.reactivex.functions.Consumer<Integer>() {
            @Override
            public void accept(Integer count) {
                CardMessageListFragment.this.updateNewAppCount(count);
            }
        }));
    }

    /**
     * The notice header holds both the offline banner and the new-message count notice.
     * initListHeaders adds it before the share header, so it sits above that header.
     */
    private void addNoticeHeader() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.card_notice_layout, getListView(), false);
        networkUnavailableView = view.findViewById(R.id.network_un_enable_view);
        newCountNotifyView = view.findViewById(R.id.new_count_notify_view);
        newCountNotifyText = (TextView) newCountNotifyView.findViewById(R.id.new_count_notify);
        getListView().addHeaderView(view, null, false);
    }

    /**
     * Only the exact CardMessageListFragment class broadcasts, never a subclass. The first item of
     * the list is treated as the latest message, and receivers must read the same three extra
     * keys.
     */
    private void broadcastLatestMessage(ArrayList<MessageItem> list) {
        if (!getClass().equals(CardMessageListFragment.class)) {
            return;
        }
        if (Utility.isNotEmpty((Collection) list)) {
            MessageItem item = list.get(0);
            final String text = item.getText();
            final long time = item.getTime();
            final String number = item.getGroupNumber();
            MGReceiver.sendConfiguredBroadcast("action_lastest_message", new MGReceiver.IntentConfigurer() {
                @Override
                public void configure(Intent intent) {
                    intent.putExtra("text", text);
                    intent.putExtra("create_course_by_apply ", time);
                    intent.putExtra("group_number", number);
                }
            });
        }
    }

    private void registerReceivers() {
        // The receivers are registered only for this exact class, and each only once, since a
        // non-null field skips creation. unregisterReceivers releases them in onDestroyView.
        String name = getClass().getName();
        if (!CardMessageListFragment.class.getName().equals(name)) {
            return;
        }
        if (shareReceiver == null) {
            shareReceiver = new MGReceiver(this, new MGReceiver.ReceiveCallback() {
                @Override
                public void onIntentReceived(Intent intent, int code) {
                    // The shared message arrives as JSON in the "text" extra. It shows the share
                    // header only when its type is listed in shareTypes; the header keeps the
                    // Message as its tag and hides again after 5 seconds.
                    Message message = Message.fromJsonString(intent.getStringExtra("text"));
                    if (message == null) {
                        return;
                    }
                    String type = message.getMessageType();
                    if (Utility.isNotEmpty((Collection) CardMessageListFragment.this.shareTypes)
                            && ViewUtil.isNotNull(CardMessageListFragment.this.shareEntry)
                            && CardMessageListFragment.this.shareTypes.contains(type)) {
                        CardMessageListFragment.this.shareEntry.setVisibility(View.VISIBLE);
                        CardMessageListFragment.this.shareEntry.setTag(R.id.custom_id, message);
                        CardMessageListFragment.this.shareEntry.removeCallbacks(CardMessageListFragment.this.hideShareEntryRunnable);
                        CardMessageListFragment.this.shareEntry.postDelayed(CardMessageListFragment.this.hideShareEntryRunnable, 5000L);
                    }
                }
            }, "action_share_to_third_part");
        }
        if (tabActionReceiver == null) {
            tabActionReceiver = new MGReceiver(this, new MGReceiver.ReceiveCallback() {
                @Override
                public void onIntentReceived(Intent intent, int code) {
                    // Each action is mapped to an index: "action_able_new" 0 applies the publish
                    // state, "m_group_is_review" 1 sets the review flag, and "action_show_column"
                    // 3 adds or removes the column tab. Other registered actions map to -1 and are
                    // not acted on.
                    String action = intent.getAction();
                    boolean review = true;
                    int actionIndex;
                    switch (action) {
                        case "action_able_new":
                            actionIndex = 0;
                            break;
                        case "m_show_app":
                            actionIndex = 2;
                            break;
                        case "action_show_column":
                            actionIndex = 3;
                            break;
                        case "m_group_is_review":
                            actionIndex = 1;
                            break;
                        default:
                            actionIndex = -1;
                            break;
                    }
                    if (actionIndex != 0) {
                        if (actionIndex != 1) {
                            if (actionIndex != 2) {
                                if (actionIndex == 3 && !ViewUtil.isNull(CardMessageListFragment.this.tabLayout)) {
                                    // A missing extra is read as Constants.ToggleFlag.ENABLED.
                                    int value = intent.getIntExtra("text", Constants.ToggleFlag.ENABLED);
                                    CardMessageListFragment.this.updateColumnTab(value, false);
                                }
                            } else if (!ViewUtil.isNull(CardMessageListFragment.this.tabLayout)) {
                                intent.getIntExtra("text", 0);
                            }
                        } else {
                            int value = intent.getIntExtra("text", 0);
                            // Only the value 1 marks the group as needing review; any other value,
                            // including a missing extra (0), clears it.
                            CardMessageListFragment.this.groupNeedsReview = 1 != value ? false : review;
                        }
                    } else {
                        int value = intent.getIntExtra("text", 0);
                        CardMessageListFragment.this.applyPublishState(value);
                    }
                }
            }, "action_able_new", "action_able_to_view_mem", "m_group_is_review", "m_show_app", "action_show_column");
        }
    }

    /**
     * Registered once until onDestroyView. Both connectivity and Wi-Fi state changes are forwarded
     * by ConnectivityReceiver to the handler as message 8.
     */
    private void registerConnectivityReceiver() {
        if (connectivityReceiver != null) {
            return;
        }
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        getActivity().registerReceiver(connectivityReceiver, filter, null, null);
    }

    /**
     * Its return value is the handler result for message 4. It returns true at once for an empty
     * group number, type "9" or an online group, and false when the group row is missing.
     * Otherwise it applies review, manager, publish and column state from the row, and for types
     * "1" and "2" it updates notification counts when notifyState is non-zero.
     */
    private boolean refreshGroupState() {
        if (StringUtil.isEmpty(groupNumber)) {
            return true;
        }
        if ("9".equals(groupType)) {
            return true;
        }
        if (isOnline) {
            return true;
        }
        GroupInfo2 group = GroupInfo2.queryByNumber(getActivity(), getGroupsUri(), groupNumber, getUserId());
        if (group == null) {
            return false;
        }
        int publishState = group.getIsNew();
        groupNeedsReview = group.getIsReview() == 1;
        MemberPermission.setManager(groupNeedsReview || isManager);
        applyPublishState(publishState);
        // A missing view type defaults to "1", which removes the column tab. initial is true here,
        // so this path never adds the tab.
        updateColumnTab(Integer.parseInt(StringUtil.defaultIfEmpty(group.getViewType(), "1")), true);
        MessageListAdapter adapter = this.messageAdapter;
        if (adapter != null) {
            adapter.setReviewEnabled(groupNeedsReview || isManager);
            this.messageAdapter.notifyDataSetChanged();
        }
        if (!"1".equals(groupType) && !"2".equals(groupType)) {
            return true;
        }
        if (group != null && group.getNotifyState() != 0) {
            updateNotifyCounts();
        }
        return false;
    }

    /**
     * Appends an unselected tab. The integer tag is what tabSelectedListener switches on.
     */
    private View addTab(int type, int titleRes) {
        TabLayout.Tab tab = tabLayout.newTab().setCustomView(R.layout.tab_view);
        View customView = tab.getCustomView();
        tab.setTag(type);
        ((TextView) customView.findViewById(R.id.text)).setText(titleRes);
        tabLayout.addTab(tab, false);
        return customView;
    }

    private void hideFooter() {
        View footer = this.footerView;
        if (footer != null) {
            footer.clearAnimation();
            this.footerView.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses one fade-in and one fade-out animator of 300 ms. Showing cancels a running fade-out
     * and does nothing if the footer is already visible. Hiding does nothing if the footer is gone
     * or already fading out. The fade-out ends by setting the footer to GONE through hideFooter.
     */
    private void animateFooter(boolean show) {
        ObjectAnimator animator;
        if (show) {
            ObjectAnimator fadeOut = this.fadeOutAnimator;
            if (fadeOut != null) {
                fadeOut.cancel();
            }
            if (footerView.getVisibility() == View.VISIBLE) {
                return;
            }
            // showFooter resets alpha to 1 and makes the view visible before the animator runs
            // from 0 to 1.
            showFooter();
            if (this.fadeInAnimator == null) {
                this.fadeInAnimator = ObjectAnimator.ofFloat(footerView, "alpha", new float[]{0.0F, 1.0F}).setDuration(300L);
            }
            animator = this.fadeInAnimator;
        } else {
            if (footerView.getVisibility() == View.GONE) {
                return;
            }
            ObjectAnimator fadeOut = this.fadeOutAnimator;
            if (fadeOut != null && fadeOut.isRunning()) {
                return;
            }
            if (this.fadeOutAnimator == null) {
                this.fadeOutAnimator = ObjectAnimator.ofFloat(footerView, "alpha", new float[]{1.0F, 0.0F}).setDuration(300L);
                this.fadeOutAnimator.addListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        CardMessageListFragment.this.hideFooter();
                    }
                });
            }
            animator = this.fadeOutAnimator;
        }
        animator.start();
    }

    private void showFooter() {
        View footer = this.footerView;
        if (footer != null) {
            footer.setAlpha(1.0F);
            this.footerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same show and hide rules as animateFooter, applied to the new-message button. Because
     * showNewMsgButton runs first, the button may stay hidden when its conditions fail, and the
     * fade-in then has no visible effect.
     */
    private void animateNewMsgButton(boolean show) {
        ObjectAnimator animator;
        if (show) {
            ObjectAnimator fadeOut = this.newMsgFadeOutAnimator;
            if (fadeOut != null) {
                fadeOut.cancel();
            }
            if (newMsgButton.getVisibility() == View.VISIBLE) {
                return;
            }
            showNewMsgButton();
            if (this.newMsgFadeInAnimator == null) {
                this.newMsgFadeInAnimator = ObjectAnimator.ofFloat(newMsgButton, "alpha", new float[]{0.0F, 1.0F}).setDuration(300L);
            }
            animator = this.newMsgFadeInAnimator;
        } else {
            if (newMsgButton.getVisibility() == View.GONE) {
                return;
            }
            ObjectAnimator fadeOut = this.newMsgFadeOutAnimator;
            if (fadeOut != null && fadeOut.isRunning()) {
                return;
            }
            if (this.newMsgFadeOutAnimator == null) {
                this.newMsgFadeOutAnimator = ObjectAnimator.ofFloat(newMsgButton, "alpha", new float[]{1.0F, 0.0F}).setDuration(300L);
                this.newMsgFadeOutAnimator.addListener(new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        CardMessageListFragment.this.hideNewMsgButton();
                    }
                });
            }
            animator = this.newMsgFadeOutAnimator;
        }
        animator.start();
    }

    /**
     * Releases the activation, share and tab-action receivers; a null receiver is skipped.
     */
    private void unregisterReceivers() {
        MGReceiver receiver = activateReceiver;
        if (receiver != null) {
            receiver.unregister();
        }
        MGReceiver share = this.shareReceiver;
        if (share != null) {
            share.unregister();
        }
        MGReceiver tabReceiver = tabActionReceiver;
        if (tabReceiver != null) {
            tabReceiver.unregister();
        }
    }

    /**
     * For students the group row is required: a missing row ends the check before
     * refreshGroupState, and an existing one first updates the publish button. For other roles
     * only refreshGroupState runs, and an empty number does nothing.
     */
    private void checkGroupState(String number) {
        if (StringUtil.isNotEmpty(number)) {
            if (GroupTypes.isStudent(userType)) {
                GroupInfo2 group = GroupInfo2.queryByNumber(getActivity(), getGroupsUri(), number, getUserId());
                if (group == null) {
                    return;
                }
                updatePublishButton(group);
            }
            refreshGroupState();
        }
    }

    /**
     * Runs NotifyManager.syncGroup off the main thread. The argument order (application context,
     * group number, user id) must match BackgroundTask.doInBackground.
     */
    private void syncGroupInBackground(String number) {
        BackgroundTask task = new BackgroundTask();
        AsyncTasks.execute(task, getActivity().getApplicationContext(), number, getUserId());
    }

    /**
     * Reads the group by id and rebinds the header image, the system-message header and the
     * remind-to-publish header to the current group. The group may be null; each view is skipped
     * when it does not exist.
     */
    protected GroupInfo2 loadGroupInfo() {
        GroupInfo2 group = queryGroupInfo();
        if (ViewUtil.isNotNull(loadImage)) {
            loadImage.bindGroup(group, getUserId(), this);
        }
        SysMessageView sysView = this.sysMessageView;
        if (sysView != null) {
            sysView.bind(this, groupId, groupNumber, getUserId(), this);
        }
        RemindToPublishView remindView = remindToPublishView;
        if (remindView != null) {
            remindView.setup(this, publishFooter, groupId, groupNumber, groupName, groupId, getUserId());
        }
        return group;
    }

    /**
     * Inflates the stub list only once and returns null if the stub is missing. Its header is a
     * notify entry, wrapped as a card in card style. Scrolling passes through a
     * ScrollDirectionHelper with a 44 dp threshold into onScroll and onDirectionChanged, and the
     * list starts hidden.
     */
    protected ListView getStubListView() {
        if (stubListView == null) {
            ViewStub stub = listStub;
            if (stub != null) {
                stubListView = (ListView) stub.inflate().findViewById(R.id.list);
                if (stubListView != null) {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.notify_entry_item, stubListView, false);
                    stubNotifyEntry = view.findViewById(R.id.notify_entry);
                    stubNotifyEntry.setVisibility(View.GONE);
                    stubNotifyEntry.setOnClickListener(this);
                    stubNotifyEntryText = (TextView) stubNotifyEntry.findViewById(R.id.text);
                    if (isCardStyle()) {
                        view = MessageListAdapter.wrapCard(getActivity(), view, true, 0);
                        ((ViewGroup.MarginLayoutParams) stubNotifyEntry.getLayoutParams()).bottomMargin = cardMargin;
                    }
                    stubListView.addHeaderView(view, null, false);
                    ScrollDirectionHelper helper = new ScrollDirectionHelper();
                    helper.setScrollListener((AbsListView.OnScrollListener) this);
                    helper.setDirectionListener((ScrollDirectionHelper.OnDirectionListener) this);
                    helper.setThreshold(DisplayUtil.dp2px(getActivity(), 44.0F));
                    stubListView.setOnScrollListener(helper);
                    stubListView.setOnTouchListener(helper.new TouchHandler());
                    stubListView.setOnItemClickListener(this);
                    UIAction.addListFooterSpace(stubListView);
                    stubListView.setAdapter(getStubListAdapter());
                    stubListView.setVisibility(View.GONE);
                }
            }
        }
        return stubListView;
    }

    /**
     * The stub is inflated only once; the list stays hidden until the members tab shows it.
     */
    protected void inflateContactList() {
        ViewStub stub = this.membersStub;
        if (stub != null && contactListView == null) {
            contactListView = (ContactListView) stub.inflate();
            ViewUtil.setVisibilityIfNotNull(contactListView, false);
        }
    }

    /**
     * Applies one count to all three notify entries (list header, stub list header, recycler
     * entry). A count of 0 or less hides each entry that exists.
     */
    public void setNotifyEntryCount(int count) {
        View entry = this.notifyEntry;
        if (entry != null) {
            if (count <= 0) {
                entry.setVisibility(View.GONE);
            } else {
                entry.setVisibility(View.VISIBLE);
                if (notifyEntryText != null) {
                    String string = getString(R.string.card_message_list_notify_entry_count_text, Integer.valueOf(count));
                    notifyEntryText.setText(string);
                }
            }
        }
        View stubEntry = this.stubNotifyEntry;
        if (stubEntry != null) {
            if (count <= 0) {
                stubEntry.setVisibility(View.GONE);
            } else {
                stubEntry.setVisibility(View.VISIBLE);
                if (stubNotifyEntryText != null) {
                    String string = getString(R.string.card_message_list_notify_entry_count_text, Integer.valueOf(count));
                    stubNotifyEntryText.setText(string);
                }
            }
        }
        View recyclerEntry = this.recyclerNotifyEntry;
        if (recyclerEntry != null) {
            if (count <= 0) {
                recyclerEntry.setVisibility(View.GONE);
            } else {
                recyclerEntry.setVisibility(View.VISIBLE);
                if (recyclerNotifyText != null) {
                    String string = getString(R.string.card_message_list_notify_entry_count_text, Integer.valueOf(count));
                    recyclerNotifyText.setText(string);
                }
            }
        }
    }

    /**
     * Inflates the recycler container only once, with a white background, and keeps it hidden
     * until a tab or app view shows it.
     */
    protected void inflateRecyclerView() {
        if (recyclerView == null && recyclerContainer == null) {
            ViewStub stub = recyclerViewStub;
            if (stub != null) {
                recyclerContainer = stub.inflate();
                recyclerContainer.setBackgroundColor(getResources().getColor(R.color.white));
                ViewUtil.setVisibilityIfNotNull(recyclerContainer, false);
                recyclerView = (RecyclerView) recyclerContainer.findViewById(R.id.recycle_view);
            }
        }
    }

    /**
     * Negative counts are stored as 0, so for example -3 becomes 0.
     */
    public void setPendingNotifyCount(int count) {
        pendingNotifyCount = count;
        if (pendingNotifyCount < 0) {
            pendingNotifyCount = 0;
        }
    }

    /**
     * Adds the notice header before the share header, so the share header appears below it.
     */
    @Override
    protected void initListHeaders() {
        isHideToolbar();
        addNoticeHeader();
        addShareHeader();
    }

    /**
     * True only for group type "23" whose course type is "3" or "5". Such groups get no arrow on
     * course rows, no new-message button and no message clicks.
     */
    protected boolean isSpecialCourse() {
        return StringUtil.isEqual(groupType, "23") && !StringUtil.isEmpty(courseType)
                && (StringUtil.isEqual(courseType, "3") || StringUtil.isEqual(courseType, "5"));
    }

    protected boolean hideFooterOnStart() {
        return true;
    }

    protected boolean useLocalCache() {
        return true;
    }

    /**
     * Back is consumed in order by the parent, then an open publish footer, then an open apps
     * entry. false means nothing was closed.
     */
    @Override
    public boolean onBackPressed() {
        if (super.onBackPressed()) {
            return true;
        }
        PublishMessageFooter footer = this.publishFooter;
        if (footer != null && footer.isShowing()) {
            this.publishFooter.hide();
            return true;
        }
        return closeAppsEntry();
    }

    @Override
    protected String[] getFilterTypes() {
        return null;
    }

    /**
     * Only for group type "23". The group is looked up by id when known, otherwise by number. It
     * then finds a type "5" group under the same parent and returns true only when that group's
     * own parent id equals 200000000.
     */
    protected boolean isOrgCourseGroup() {
        if (!StringUtil.isEmpty(groupType) && "23".equals(groupType)) {
            GroupInfo2 group;
            if (!StringUtil.isEmpty(groupId)) {
                group = GroupInfo2.queryById(getActivity(), Groups.CONTENT_URI, groupId, getUserId());
            } else {
                group = GroupInfo2.queryByNumber(getActivity(), Groups.CONTENT_URI, groupNumber, getUserId());
            }
            if (group != null && !StringUtil.isEmpty(group.getParentId())) {
                GroupInfo2 parent = GroupInfo2.findByParentAndType(getActivity(), Groups.CONTENT_URI, group.getParentId(),
                        getUserId(), "5");
                if (parent == null) {
                    return false;
                }
                if (!StringUtil.isEmpty(parent.getParentId()) && String.valueOf(200000000).equals(parent.getParentId())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.card_message_list;
    }

    protected boolean isMainCardFragment() {
        return CardMessageListFragment.class.getName().equals(getClass().getName()) && getActivity() instanceof Main;
    }

    public void hidePanels() {
        hideInputPanels();
    }

    protected InputPanel getInputPanel() {
        return inputPanel;
    }

    /**
     * Resets and hides the input panel only if it is visible, and always hides the publish footer
     * when present.
     */
    public void hideInputPanels() {
        InputPanel panel = this.inputPanel;
        if (panel != null && panel.getVisibility() == View.VISIBLE) {
            this.inputPanel.reset();
            this.inputPanel.setVisibility(View.GONE);
        }
        PublishMessageFooter footer = this.publishFooter;
        if (footer != null) {
            footer.hide();
        }
    }

    public void refresh() {
        refreshMessages();
    }

    /**
     * Finds the time of the oldest real message by walking back from the end and skipping view
     * types -13, -12 and -14. For example, [m(t=900), m(t=500), footer(-13)] requests messages
     * before 500. If the found item has no positive time, the last item's time is used. An empty
     * list sends no request.
     */
    protected void loadMoreMessages() {
        ArrayList<MessageItem> list = this.items;
        String time = null;
        if (list != null && !list.isEmpty()) {
            int index;
            int lastIndex = index = list.size() - 1;
            while (index >= 0) {
                MessageItem item = list.get(index);
                int viewType = item.getViewType();
                if (viewType == -13 || viewType == -12 || viewType == -14) {
                    index--;
                    continue;
                }
                long itemTime = item.getTime();
                if (itemTime > 0L) {
                    time = DateUtil.format(getActivity(), itemTime);
                }
                break;
            }
            if (time == null) {
                time = DateUtil.format(getActivity(), list.get(lastIndex).getTime());
            }
        }
        if (time == null) {
            return;
        }
        GetMessageListOptions options = new GetMessageListOptions();
        options.setDirection("up");
        options.setTime(time);
        requestLoadMore(options);
    }

    protected boolean includeNotices() {
        return true;
    }

    protected boolean includeReplies() {
        return !"5".equals(groupType);
    }

    /**
     * Sums the group's count and its extra count, where a missing part counts as 0. For example, 3
     * plus 2 extra gives 5 on the tab and the entries. Without extra counts the count may stay
     * null, which setTabNotifyCount replaces with pendingNotifyCount. Without counts or a group
     * number the entry is hidden and the tab shows 0.
     */
    void updateNotifyCounts() {
        if (groupNumber != null) {
            NotifyManager.Counts counts = this.notifyCounts;
            if (counts != null) {
                counts.refresh();
                HashMap<String, Integer> groupCounts = this.notifyCounts.getGroupCounts();
                Map<String, Integer> extraCounts = this.notifyCounts.extraCounts;
                Integer count = null;
                if (groupCounts != null) {
                    count = groupCounts.get(groupNumber);
                }
                if (Utility.isMapNotEmpty(extraCounts)) {
                    Integer extra = extraCounts.get(groupNumber);
                    count = NumberUtil.orZero(count).intValue() + NumberUtil.orZero(extra).intValue();
                }
                setTabNotifyCount(count);
                if (this.notifyEntry != null) {
                    if (count != null && count.intValue() > 0) {
                        this.notifyEntry.setVisibility(View.VISIBLE);
                        if (notifyEntryText != null) {
                            String string = getString(R.string.card_message_list_notify_entry_count_text,
                                    Integer.valueOf(count.intValue()));
                            notifyEntryText.setText(string);
                        }
                    } else {
                        this.notifyEntry.setVisibility(View.GONE);
                    }
                }
                if (stubNotifyEntry != null) {
                    if (count != null && count.intValue() > 0) {
                        stubNotifyEntry.setVisibility(View.VISIBLE);
                        if (stubNotifyEntryText != null) {
                            String string = getString(R.string.card_message_list_notify_entry_count_text, count);
                            stubNotifyEntryText.setText(string);
                        }
                    } else {
                        stubNotifyEntry.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        View entry = this.notifyEntry;
        if (entry != null) {
            entry.setVisibility(View.GONE);
        }
        setTabNotifyCount(Integer.valueOf(0));
    }

    /**
     * Requests the newest page ("down"). It also syncs the group in the background unless the list
     * mode is 3; this class's mode is 1, so it always syncs when a group number is set.
     */
    @Override
    protected void refreshMessages() {
        GetMessageListOptions options = new GetMessageListOptions();
        options.setDirection("down");
        requestRefresh(options);
        if (groupNumber != null && getListMode() != 3) {
            syncGroupInBackground(groupNumber);
        }
    }

    /**
     * The adapter's label records which group its data was built for. If it matches the current
     * group and data exists, the list is only redrawn. Otherwise the label is updated and the full
     * item list is rebuilt from ToolsMenuNavigator.
     */
    protected void showAppMatrix() {
        AppMatrixViewAdapter adapter = getAppMatrixAdapter();
        ToolsMenuNavigator manager = ToolsMenuNavigator.getInstance(getActivity().getApplicationContext());
        setupAppMatrix();
        RecyclerView view = recyclerView;
        if (view != null) {
            view.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(adapter);
            if (StringUtil.isSame(adapter.getLabel(), groupNumber) && !Utility.isEmpty((Collection) adapter.getData())) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.setLabel(groupNumber);
                adapter.setNewData(manager.buildItemList(getActivity(), groupNumber, groupType, getUserId(), isManager,
                        appScope, manager.getShownItems(getActivity(), groupNumber, getUserId(), groupType, isManager),
                        manager.buildToolItems(getActivity(), groupType, isManager, getUserId(), groupNumber)));
            }
        }
    }

    protected void hideNewMsgButton() {
        View button = this.newMsgButton;
        if (button != null) {
            button.clearAnimation();
            this.newMsgButton.setVisibility(View.GONE);
        }
        NotifyNumberView numberView = this.newMsgNumberView;
        if (numberView != null) {
            numberView.setNumber(0);
        }
    }

    /**
     * Every condition must hold: the gate is open, the group is not a special or organization
     * course group, a student has publish rights, the user is not a guest, and the app count is
     * non-zero. If any fails the button is hidden. The badge is always reset to 0.
     */
    protected void showNewMsgButton() {
        if (!canShowNewButton) {
            hideNewMsgButton();
            return;
        }
        if (!isSpecialCourse() && !isOrgCourseGroup() && (!GroupTypes.isStudent(userType) || canPublish)
                && !UserInfo.getInstance().isGuest && NumberUtil.orZero(newAppCount).intValue() != 0) {
            View button = this.newMsgButton;
            if (button != null) {
                button.clearAnimation();
                this.newMsgButton.setAlpha(1.0F);
                this.newMsgButton.setVisibility(View.VISIBLE);
            }
            if (newMsgNumberView != null) {
                if (showNewMsgLayer == null) {
                    showNewMsgLayer = UserPrefs.getBoolean(getActivity(), "show_floating_layer_new_msg");
                }
                showNewMsgLayer.booleanValue();
                newMsgNumberView.setNumber(0);
            }
            return;
        }
        hideNewMsgButton();
    }

    @Override
    protected boolean includePraises() {
        return !"5".equals(groupType);
    }

    /**
     * Inside Main the progress is shown in Main's title bar; elsewhere it uses this fragment's own
     * title bar.
     */
    protected void hideRefreshProgress() {
        if (getActivity() instanceof Main) {
            ((Main) getActivity()).setTitleProgress(false);
        } else {
            setProgressVisible(false);
        }
    }

    @Override
    protected boolean includeSystemMessages() {
        return true;
    }

    protected void showRefreshProgress() {
        if (getActivity() instanceof Main) {
            ((Main) getActivity()).setTitleProgress(true);
        } else {
            setProgressVisible(true);
        }
    }

    /**
     * These include* flags are read only when onCreateLoader builds a new loader, so they take
     * effect after switchGroup drops the old one.
     */
    @Override
    protected boolean includeComments() {
        return !"5".equals(groupType) && !"22".equals(groupType);
    }

    protected boolean isNormalListMode() {
        return getListMode() == 1;
    }

    protected boolean useLinkColorNotify() {
        return true;
    }

    /**
     * Marks loader 1 as changed so it reloads from the local store with its current anchor. It
     * does nothing before the loader exists.
     */
    protected void reloadMessages() {
        Loader loader = getLoaderManager().getLoader(1);
        if (loader != null) {
            loader.onContentChanged();
        }
    }

    /**
     * The four observers send handler messages 2, 4, 5 and 9. The groups URI has two observers, so
     * one groups change triggers both refreshGroupState (4) and the student publish check (9).
     */
    @Override
    protected void registerContentObservers() {
        super.registerContentObservers();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (messageObserver == null) {
            messageObserver = new HandlerContentObserver(handler, 2);
            activity.getContentResolver().registerContentObserver(Messages.CONTENT_URI, true, messageObserver);
        }
        if (groupObserver == null) {
            groupObserver = new HandlerContentObserver(handler, 4);
            activity.getContentResolver().registerContentObserver(Groups.CONTENT_URI, true, groupObserver);
        }
        if (memberObserver == null) {
            memberObserver = new HandlerContentObserver(handler, 5);
            activity.getContentResolver().registerContentObserver(GroupMembers.CONTENT_URI, true, memberObserver);
        }
        if (groupStateObserver == null) {
            groupStateObserver = new HandlerContentObserver(handler, 9);
            activity.getContentResolver().registerContentObserver(Groups.CONTENT_URI, true, groupStateObserver);
        }
    }

    /**
     * Queries the earliest stored message time after the given date, for the fragment's current
     * groupNumber, applying the same type filters as the loader. processMessageList treats a
     * negative result as "nothing stored".
     */
    protected long queryMessageTime(Date date, String number) {
        return MessageQueries.queryEarliestCTime(getActivity(), getMessagesUri(), groupNumber, null, date.getTime(),
                getUserId(), getFilterTypes(), getGroupFilterTypes());
    }

    @Override
    protected GroupInfo2 getGroupInfo(String number, Message message) {
        // The group cached by switchGroup takes precedence; the parent's lookup is used only
        // before one is loaded.
        GroupInfo2 group = currentGroup;
        return group == null ? super.getGroupInfo(number, message) : group;
    }

    /**
     * For the apps tab (type 2) it flips the kind: null or empty becomes "1", "1" becomes "2", and
     * "2" becomes "1". The opposite of the new kind is saved, so for example "1" saves "2". When
     * switchGroup later puts "2" on the tab and selects it, the selection flips it back to "1",
     * which restores the kind the user last saw.
     */
    protected String toggleSortType(ViewGroup group, int type, String defaultTag) {
        String tag;
        if (type == 2) {
            tag = (String) group.getTag();
            boolean empty = StringUtil.isEmpty(tag);
            String other = "2";
            if (!empty) {
                if ("1".equals(tag)) {
                    tag = "2";
                } else if ("2".equals(tag)) {
                    tag = "1";
                }
            } else {
                tag = "1";
            }
            UserPrefs.saveSortType(groupNumber, !"1".equals(tag) ? "1" : other);
        } else {
            tag = defaultTag;
        }
        return tag;
    }

    /**
     * Handles a location result for the current item's sign-out. Every early exit hides the
     * progress. The distance between the message's stored position and the result must stay within
     * the user's configured sign area, or a failure toast is shown. If it does, an update of type
     * "1033" is sent for the item's server id.
     */
    @Override
    public void onLocated(int code, Locator.Result result) {
        if (!isAdded()) {
            hideProgress();
            return;
        }
        if (result == null) {
            hideProgress();
            showShortToast(R.string.sign_out_location_fail_toast);
            return;
        }
        MessageItem item = currentItem;
        if (item == null) {
            hideProgress();
            return;
        }
        MessageItem.Location location = item.getLocation();
        if (location == null) {
            hideProgress();
            return;
        }
        if (!StringUtil.isEmpty(location.getLatitude()) && !StringUtil.isEmpty(location.getLongitude())) {
            if (GeoUtil.distance(Double.parseDouble(location.getLatitude()), Double.parseDouble(location.getLongitude()),
                    result.getLatitude(), result.getLongitude()) > UserManager.getSignMapArea(getActivity(), getUserId())) {
                hideProgress();
                showShortToast(R.string.sign_out_fail_toast);
                return;
            }
            Message message = new Message();
            message.setMessageType("1033");
            message.setId(Long.valueOf(Long.parseLong(currentItem.getServerId())));
            message.setGroupNumber(groupNumber);
            MessageManager.getInstance(getActivity().getApplicationContext())
                    .updateGroupMessage4(message, getUserId(), getListMode(), new WeakRefResponseListener(this),
                            MessageManager.getGroupMessageUri(groupNumber));
        } else {
            hideProgress();
        }
    }

    /**
     * The title fraction is |offset| / total scroll range; for example, offset -150 over a range
     * of 300 gives 0.5. Unless the user is pulling, state 1 enables pull-to-refresh, states 2 and
     * 4 disable it, and other states leave it unchanged.
     */
    protected void onAppBarStateChanged(AppBarLayout layout, int state, int offset) {
        this.appBarState = state;
        if (ViewUtil.isNotNull(mainTitleBar)) {
            mainTitleBar.applyScrollAlpha(layout.getTotalScrollRange(), offset);
        }
        float fraction = Math.abs(offset * 1.0F) / layout.getTotalScrollRange();
        if (getActivity() instanceof Main) {
            ((Main) getActivity()).updateTitleStyle(fraction);
        }
        MGSwipeRefreshListView.State current = this.refreshState;
        if (current != MGSwipeRefreshListView.State.PULL_TO_REFRESH
                && current != MGSwipeRefreshListView.State.RELEASE_TO_REFRESH) {
            if (state != 4) {
                if (state == 1) {
                    refreshListView.setCanRefresh(true);
                    return;
                }
                if (state != 2) {
                    return;
                }
            }
            refreshListView.setCanRefresh(false);
        }
    }

    /**
     * Actions 3 and 4 first collapse the app bar with animation, then the parent handles the
     * action.
     */
    @Override
    protected void onMessageAction(View view, View target, int action, boolean flag) {
        if ((action == 3 || action == 4) && ViewUtil.isNotNull(appBarLayout)) {
            appBarLayout.setExpanded(false, true);
        }
        super.onMessageAction(view, target, action, flag);
    }

    public void setAppsEntryContainer(ViewGroup container) {
        this.appsEntryContainer = container;
    }

    /**
     * Scrolling up hides the footer and the new-message button, and scrolling down shows them, but
     * only while auto-hide is on.
     */
    @Override
    public void onDirectionChanged(AbsListView view, int firstVisible, int visibleCount, int totalCount, boolean scrollUp) {
        if (footerAutoHide) {
            if (footerView != null) {
                animateFooter(!scrollUp);
            }
            if (newMsgButton != null) {
                animateNewMsgButton(!scrollUp);
            }
        }
    }

    @Override
    public void onSysMessageDismiss(SysMessage message) {
        if (message == null) {
            return;
        }
        SysMessages.markRead(getActivity(), message.getId(), message.getType(), getUserId());
    }

    /**
     * A null reply does nothing. The empty view is created once and kept together with the header;
     * its hint text depends on whether the user manages the group. The categories then replace the
     * adapter's data.
     */
    protected void showColumns(CategoryResp resp) {
        if (resp == null) {
            return;
        }
        ColumnAdapter adapter = getColumnAdapter();
        RecyclerView view = recyclerView;
        if (view != null) {
            view.setLayoutManager(linearLayoutManager);
            View emptyView = adapter.getEmptyView();
            if (emptyView == null) {
                emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.list_empty_view, recyclerView, false);
                emptyView.setVisibility(View.VISIBLE);
                adapter.setEmptyView(emptyView);
                adapter.setHeaderAndEmpty(true);
            }
            int hint = isManager ? R.string.column_is_null_manager_hint : R.string.column_is_null_user_hint;
            ((TextView) emptyView.findViewById(R.id.empty_text)).setText(hint);
            recyclerView.setAdapter(adapter);
        }
        if (adapter == null) {
            return;
        }
        adapter.setNewData(resp.getCategories());
        adapter.notifyDataSetChanged();
    }

    /**
     * Every refresh is keyed by group number with key type "groupId", plus the type filter.
     * applyLoadMoreOptions applies the same three settings.
     */
    protected void applyRefreshOptions(GetMessageListOptions options) {
        options.setGroupNumber(groupNumber);
        options.setKeyType("groupId");
        applyTypeFilter(options);
    }

    /**
     * Drops messages that lack a source id or a message type, then copies the first matching
     * message of each app type onto the visible apps. The adapter's keyword records the group, so
     * showApps can reuse the list for the same group.
     */
    protected void showAppDescriptions(MessageResp resp) {
        if (recyclerView != null) {
            List<Message> list = resp.getMessages();
            if (Utility.isNotEmpty((Collection) list)) {
                ListIterator<Message> iterator = list.listIterator();
                while (iterator.hasNext()) {
                    Message message = iterator.next();
                    if (!StringUtil.isEmpty(message.getSourceId()) && !StringUtil.isEmpty(message.getMessageType())) {
                        continue;
                    }
                    iterator.remove();
                }
            }
            recyclerView.setLayoutManager(linearLayoutManager);
            AppDesViewAdapter adapter = getAppDesAdapter();
            adapter.setKeyword(groupNumber);
            recyclerView.setAdapter(adapter);
            List<GroupApp> apps = ToolsMenuNavigator.getInstance(getActivity().getApplicationContext())
                    .getVisibleItems(getActivity(), groupNumber, getUserId(), groupType, isManager);
            fillAppDescriptions(apps, list);
            adapter.setNewData(apps);
        }
    }

    /**
     * Stores the counts and applies them at once to the tab and the notify entries.
     */
    public void setNotifyCounts(NotifyManager.Counts counts) {
        this.notifyCounts = counts;
        updateNotifyCounts();
    }

    protected void configureAdapter(MessageListAdapter adapter) {}

    /**
     * After the entry panel's hide animation ends, it is removed from its container, but only
     * while the fragment is still attached.
     */
    @Override
    public void onHidden(AppsEntryLayout layout) {
        if (!isAdded()) {
            return;
        }
        ViewGroup container = this.appsEntryContainer;
        if (container != null) {
            container.removeView(appsEntryLayout);
        }
    }

    /**
     * Records the click, then opens the app. A non-web app opens the publish screen for its type.
     * A web app needs a type and an enabled status: a URL opens a web page with the group id
     * appended, "5000" also opens school members, and "5033" opens the parent group app and stops.
     * Then an enabled open type opens publish, otherwise the app's action if it has one.
     */
    @Override
    public void onAppClick(AppsEntryViewPager pager, GridView gridView, View view, int position, Object data) {
        GroupApp item = (GroupApp) data;
        if (item != null) {
            AppUsage.recordAppClick(getActivity(), getUserId(), groupNumber, item.getAppType());
            appEntryOpened = true;
            if (!item.isWebApp()) {
                startActivityForResult(PublishMessage.createIntentWithMessageType(getActivity(), groupId, groupNumber, groupName, groupType,
                        item.getAppType()), REQUEST_CODE_ADD_PUBLISH_MESSAGE);
            } else {
                String appType = item.getAppType();
                if (StringUtil.isEmpty(appType)) {
                    return;
                }
                int openType = item.getOpenType();
                int status = Integer.parseInt(StringUtil.defaultIfEmpty(item.getStatus(), "0"));
                if (Constants.ToggleFlag.ENABLED.intValue() != status) {
                    return;
                }
                String url = item.getUrl();
                if (!StringUtil.isEmpty(url)) {
                    String fullUrl = Utility.appendGroupId(url, groupId);
                    startActivity(ViewWebPage.newIntent(getActivity(), "", fullUrl));
                }
                if ("5000".equals(appType)) {
                    startActivity(NormalActivity.getSchoolMembersIntent(getActivity(), groupId, groupName));
                } else if ("5033".equals(appType)) {
                    openParentGroupApp();
                    return;
                }
                Intent intent;
                if (openType == Constants.ToggleFlag.ENABLED.intValue()) {
                    intent = PublishMessage.createIntentWithMessageType(getActivity(), groupId, groupNumber, groupName, groupType, appType);
                } else {
                    if (StringUtil.isEmpty(item.getAction())) {
                        return;
                    }
                    intent = NormalActivity.getAppIntent(getActivity(), item.getAction());
                }
                startActivity(intent);
            }
        }
    }

    /**
     * In list mode 1, load-more needs a positive remaining count and an enabled more flag.
     * Otherwise any running spinner is stopped and no request is made.
     */
    @Override
    public void onLoadMore(MGSwipeRefreshListView view) {
        if (getListMode() == 1) {
            Integer remain = remainCount;
            Integer flag;
            if (remain == null || remain.intValue() <= 0 || (flag = moreFlag) == null
                    || !flag.equals(Constants.ToggleFlag.ENABLED)) {
                if (refreshListView.isRefreshing()) {
                    refreshListView.onRefreshComplete();
                }
                return;
            }
        }
        loadMoreMessages();
    }

    /**
     * The header image is updated first. A pull by the user hides the keyboard and the progress. A
     * release by the user shows progress. A reset hides progress. Non-user pulls and other states
     * change nothing more.
     */
    @Override
    public void onRefreshStateChanged(MGSwipeRefreshListView view, boolean byUser, MGSwipeRefreshListView.State state) {
        updateHeaderState(view);
        this.refreshState = state;
        switch (state) {
            case PULL_TO_REFRESH:
                hideSoftInput();
                if (byUser) {
                    break;
                }
                return;
            case RELEASE_TO_REFRESH:
                if (byUser) {
                    showRefreshProgress();
                }
                return;
            case RESET:
                break;
            default:
                return;
        }
        hideRefreshProgress();
    }

    /**
     * The notifications tab is the last tab, as setupTabs adds it last. With the tab layout
     * present, a null count is replaced by pendingNotifyCount before both badges are set. Without
     * it, the separate badge shows 0 for null.
     */
    public void setTabNotifyCount(Integer count) {
        if (ViewUtil.isNotNull(this.tabLayout)) {
            TabLayout tabs = this.tabLayout;
            TabLayout.Tab tabAt = tabs.getTabAt(tabs.getTabCount() - 1);
            if (tabAt == null) {
                return;
            }
            NotifyNumberView view = (NotifyNumberView) tabAt.getCustomView().findViewById(R.id.notify_num);
            if (ViewUtil.isNotNull(view)) {
                if (count == null) {
                    count = pendingNotifyCount;
                }
                view.setNumber(count);
            }
        }
        if (ViewUtil.isNotNull(tabNotifyNumber)) {
            tabNotifyNumber.setNumber(count != null ? count.intValue() : 0);
        }
    }

    /**
     * Groups of type "9" ignore taps on message content; other types use the parent's handling.
     */
    @Override
    public void onMessageContentClick(Object target, Object data, boolean flag) {
        if ("9".equals(groupType)) {
            return;
        }
        super.onMessageContentClick(target, data, flag);
    }

    @Override
    public void onMessageLinkClick(String first, String second) {
        if ("9".equals(groupType)) {
            return;
        }
        super.onMessageLinkClick(first, second);
    }

    /**
     * Rebuilds all tabs in a fixed order: newest, apps (not for guests), columns (needs a parent
     * id and a column-capable non-school type), members, notifications. For a non-guest with
     * columns this gives 5 tabs, with notifications at index 4.
     */
    protected void setupTabs(String type, String subType, GroupInfo2 group) {
        if (ViewUtil.isNull(tabLayout)) {
            return;
        }
        tabLayout.removeAllTabs();
        addTab(1, R.string.newest);
        if (!UserInfo.getInstance().isGuest) {
            addTab(2, R.string.apps);
        }
        if (!StringUtil.isEmpty(parentId) && GroupTypes.hasColumn(type, subType) && !GroupTypes.isSchool(type)) {
            addTab(-1, R.string.course_group_add_column);
        }
        addTab(3, R.string.members);
        addTab(4, R.string.main_right_menu_filter_notification);
        UIAction.adjustTabLayout(tabLayout);
    }

    // In the main screen (Main.switchGroup) the group picked in the left menu is switched to.
    @Override
    public void showGroup(String id, String number, String name, String type, String publicStatus, boolean addGroup,
                          ArrayList<GroupInfo2> groupItems, String logo) {
        // The public status is passed as the sub type, and no app list is given, so switchGroup
        // requests the group's apps itself.
        switchGroup(id, number, name, type, publicStatus, addGroup, null, logo);
    }

    public void switchGroup(String groupId, String groupNumber, String groupName, String type, String subType,
            boolean refresh, ArrayList<GroupApp> apps, String image) {
        // The same group id is not reloaded. Only an explicit refresh re-requests the newest page,
        // and messagesUri is set first if it is still missing.
        if (groupId != null && groupId.equals(this.groupId)) {
            if (refresh) {
                if (messagesUri == null) {
                    messagesUri = MessageManager.getGroupMessageUri(groupNumber);
                }
                refreshMessages();
            }
            return;
        }
        this.groupName = groupName;
        this.groupId = groupId;
        this.groupNumber = groupNumber;
        // The new group is read from the local store first. The app relation request and the
        // serial increment then invalidate replies still pending for the previous group.
        currentGroup = loadGroupInfo();
        groupInfoLoaded = false;
        requestGroupInfo(getUserId(), groupNumber);
        requestSerial++;
        Call<MessageListResp> call = this.messageListCall;
        if (call != null) {
            call.cancel();
        }
        pendingReloadCount = 0;
        // Stops any fling on both the wrapper and the inner list, so old rows do not keep
        // scrolling while the new group loads.
        DisplayUtil.stopScroll(refreshListView);
        DisplayUtil.stopScroll(refreshListView.getRefreshableView());
        InputPanel panel = this.inputPanel;
        if (panel != null && panel.getVisibility() == View.VISIBLE) {
            this.inputPanel.reset();
        }
        footerAutoHide = false;
        ViewUtil.setVisible(this.publishFooter, false);
        PopupPanel popup = this.popupPanel;
        if (popup != null && popup.isShowing()) {
            this.popupPanel.dismiss();
        }
        if (searchNotifyNumber != null && UserPrefs.getBoolean(getActivity(), "show_floating_layer_search")) {
            searchNotifyNumber.setNumber(-1);
        }
        this.groupSubType = subType;
        // A changed group type rebuilds the adapter, since cards are drawn per type.
        if (type != null && !type.equals(groupType)) {
            groupType = type;
            onGroupTypeChanged();
        }
        if (ViewUtil.isNotNull(columnView)) {
            columnView.setVisibility(GroupTypes.hasColumn(groupType, this.groupSubType) && !GroupTypes.isSchool(type)
                    ? View.VISIBLE : View.GONE);
        }
        if (ViewUtil.isNotNull(loadImage)) {
            loadImage.loadCover(image, groupType);
        }
        PublishMessageFooter footer = this.publishFooter;
        // The publish footer is rebound to the new group before it is shown again; its duty
        // permission is reset to false.
        if (footer != null && this.groupNumber != null) {
            footer.setDutyPerssion(false);
            this.publishFooter.setParentId(parentId);
            this.publishFooter.bind(this, "", this.groupId, this.groupNumber, this.groupName, groupType,
                    isInDualPanel(), getUserId());
        }
        RecentApps.getInstance().setGroupNumber(groupNumber);
        RecentApps.getInstance().setListener(this);
        // The user's role in the group is read from the member table. Without a group number the
        // role defaults to "1", and the role is also passed to checkActivation below.
        String role;
        if (!StringUtil.isEmpty(this.groupNumber)) {
            role = GroupMember.queryUserType(getActivity(), this.groupNumber, getUserId(), getUserId());
        } else {
            role = "1";
        }
        userType = role;
        MessageListAdapter adapter = this.messageAdapter;
        if (adapter != null) {
            adapter.setUserType(userType);
        }
        if (type != null) {
            groupType = type;
        }
        // Tabs are rebuilt for the new type and the counts reapplied. Load-more stays off until a
        // reply sets it.
        setupTabs(type, subType, currentGroup);
        updateNotifyCounts();
        refreshListView.setCanLoadMore(false);
        refreshListView.onRefreshComplete();
        refreshListView.setVisibility(View.VISIBLE);
        ViewUtil.setVisibilityIfNotNull(stubListView, false);
        ViewUtil.setVisibilityIfNotNull(recyclerContainer, false);
        if (groupId != null) {
            // When apps are passed in, footer and button state are applied at once: course groups
            // of type "23" only hide the button for special or organization courses, and other
            // types show or hide the footer by shouldShowFooter. Without apps the group info is
            // requested again.
            if (apps != null && !apps.isEmpty()) {
                onAppsLoaded(apps);
                if ("23".equals(groupType)) {
                    if (isSpecialCourse() || isOrgCourseGroup()) {
                        hideNewMsgButton();
                    }
                } else if (shouldShowFooter(groupNumber, type)) {
                    if (footerView != null) {
                        showFooter();
                        footerAutoHide = true;
                    }
                } else {
                    hideFooter();
                    hideNewMsgButton();
                }
                checkGroupState(groupNumber);
            } else {
                requestGroupInfo(getUserId(), groupNumber);
            }
            messagesUri = MessageManager.getGroupMessageUri(groupNumber);
            Bundle bundle = new Bundle(2);
            bundle.putString("group_id", groupId);
            bundle.putString("group_number", groupNumber);
            // Clearing messageLoader makes onCreateLoader build a new loader from the new bundle.
            // restartLoader then replaces loader 1 with it.
            messageLoader = null;
            messageLoader = (MessageListLoader) onCreateLoader(1, bundle);
            LoaderManager loaderManager = getLoaderManager();
            loaderManager.restartLoader(1, bundle, this);
            // Only the school edition loads notification counts, through loader 1112, which
            // onLoadFinished forwards to setNotifyCounts.
            if (AppConfig.current instanceof SchoolEdition) {
                loaderManager.initLoader(1112, null, this);
            }
            refreshListView.getRefreshableView().setSelection(0);
            ArrayList<String> refreshed = this.refreshedGroupNumbers;
            if (refreshed == null || !refreshed.contains(groupNumber)) {
                showRefreshProgress();
            }
            if (ViewUtil.isNotNull(appBarLayout)) {
                appBarLayout.setExpanded(true, true);
            }
            // With pull-to-refresh enabled the list starts its refresh through setRefreshing,
            // which leads to onRefresh. Otherwise the newest page is requested directly.
            refreshListView.setCanRefresh(isPullRefreshEnabled());
            if (isPullRefreshEnabled()) {
                refreshListView.setRefreshing(false);
            } else {
                refreshMessages();
            }
            TabLayout.Tab tabAt;
            // In the old style the remembered tab is restored: sort tab 2 gets the saved sort kind
            // as its tag before selection (see toggleSortType), and tab 1 selects newest. The new
            // style always selects the first tab.
            if (!GroupTypes.isNewStyle()) {
                int sortTab = UserPrefs.getSortTab(this.groupNumber);
                if (sortTab != 1) {
                    if (sortTab == 2 && ViewUtil.isNotNull(tabLayout)) {
                        tabAt = tabLayout.getTabAt(1);
                        tabAt.getCustomView().setTag(UserPrefs.getSortType(this.groupNumber));
                        tabAt.select();
                    }
                } else if (ViewUtil.isNotNull(tabLayout)) {
                    tabAt = tabLayout.getTabAt(0);
                    tabAt.select();
                }
            } else {
                tabAt = tabLayout.getTabAt(0);
                tabAt.select();
            }
            checkActivation(role);
            updateManagerState();
            loadNewAppCount();
            Handler messageHandler = handler;
            if (messageHandler == null) {
                return;
            }
            // Message 4 makes onHandleMessage run refreshGroupState for the new group.
            messageHandler.sendEmptyMessage(4);
            return;
        }
        // A null group id clears the screen: footer, button and apps entry are hidden, the list is
        // hidden, and loader 1 is destroyed.
        hideFooter();
        hideNewMsgButton();
        closeAppsEntry();
        refreshListView.setVisibility(View.GONE);
        getLoaderManager().destroyLoader(1);
    }

    @Override
    public void onRecentAppsChanged(LinkedList<GroupApp> list) {
        if (!isAdded()) {
            return;
        }
        BaseQuickAdapter adapter = this.appMatrixAdapter;
        if (adapter != null) {
            List data = adapter.getData();
            List<GroupApp> recent = RecentApps.getInstance().getApps(groupNumber);
            if (Utility.isEmpty((Collection) data)) {
                return;
            }
            GroupApp first = (GroupApp) data.get(0);
            if (getString(R.string.recently_use_hint).equals(first.getAppCategoryName()) && Utility.isNotEmpty((Collection) recent)
                    && Utility.isNotEmpty((Collection) data) && Utility.isNotEmpty((Collection) list)) {
                data.remove(0);
                for (GroupApp item : list) {
                    Iterator iterator = data.iterator();
                    while (iterator.hasNext()) {
                        if (((GroupApp) iterator.next()).equals(item)) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
            ToolsMenuNavigator.getInstance(getActivity().getApplicationContext()).addRecentItems(getActivity(), groupNumber, data);
            this.appMatrixAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each app takes the description and time of the first message whose type equals its app type.
     * Apps without a matching message keep their previous values.
     */
    protected void fillAppDescriptions(List<GroupApp> apps, List<Message> messages) {
        if (Utility.isNotEmpty((Collection) apps) && Utility.isNotEmpty((Collection) messages)) {
            for (GroupApp item : apps) {
                String appType = item.getAppType();
                for (Message message : messages) {
                    String type = message.getMessageType();
                    if (StringUtil.isNotEmpty(type) && appType.equals(type)) {
                        item.des = message.getContent();
                        item.createTime = message.getCreateTime();
                        break;
                    }
                }
            }
        }
    }

    /**
     * If the new-message button was hidden because the input opened, it is shown again 200 ms
     * later, provided the fragment is still attached. showNewMsgButton still applies its usual
     * conditions.
     */
    @Override
    public boolean onInputHidden(int mode) {
        boolean result = super.onInputHidden(mode);
        if (newMsgWasVisible) {
            newMsgButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!CardMessageListFragment.this.isAdded()) {
                        return;
                    }
                    CardMessageListFragment.this.showNewMsgButton();
                }
            }, 200L);
        }
        return result;
    }

    /**
     * Handler codes: 2 updates manager state, 3 fades out the new-count notice, 4 re-reads the
     * group state, 8 handles a connectivity intent, and 9 updates a student's publish button.
     * Every other code goes to the parent. Only code 4 returns a computed value.
     */
    @Override
    protected boolean onHandleMessage(android.os.Message message) {
        int what = message.what;
        if (what != 2) {
            if (what != 3) {
                if (what == 4) {
                    return refreshGroupState();
                }
                if (what != 8) {
                    if (what != 9) {
                        return super.onHandleMessage(message);
                    }
                    // Code 9 applies only to students in an offline group with a group number, and
                    // needs the group row.
                    if (!GroupTypes.isStudent(UserInfo.getInstance().getRoleType()) || isOnline
                            || StringUtil.isEmpty(groupNumber)) {
                        return false;
                    }
                    GroupInfo2 group = GroupInfo2.queryByNumber(getActivity(), getGroupsUri(), groupNumber, getUserId());
                    if (group == null) {
                        return false;
                    }
                    updatePublishButton(group);
                } else {
                    Intent intent = (Intent) message.obj;
                    if (intent != null) {
                        // A Wi-Fi intent reporting CONNECTED hides the offline banner directly.
                        // Every other intent re-checks connectivity through updateNetworkState.
                        if ("android.net.wifi.STATE_CHANGE".equals(intent.getAction())) {
                            Parcelable networkInfo = intent.getParcelableExtra("networkInfo");
                            if (networkInfo != null
                                    && ((NetworkInfo) networkInfo).getState() == NetworkInfo.State.CONNECTED) {
                                View view = networkUnavailableView;
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }
                                return false;
                            }
                        }
                        updateNetworkState();
                    }
                }
            } else {
                hideNewCountNotify();
            }
        } else {
            updateManagerState();
        }
        return false;
    }

    /**
     * Returns true when the caller should finish the refresh, and false when load-more flags are
     * set instead or a follow-up page was requested. Data is never added here; it only moves the
     * loader's anchor, or asks for more, and then lets the loader re-read the local store.
     */
    protected boolean processMessageList(MessageManager.MessageBundle request, MessageListResp resp) {
        List<Message> list = resp.getMessages();
        Message message = request.getMessage();
        String direction = message.getDirection();
        boolean isDown = "down".equals(direction);
        if (list != null && !list.isEmpty()) {
            ArrayList ids = null;
            String lastTime = null;
            Long lastId = null;
            int hasDeleted = 0;
            int count = 0;
            int allNew = 1;
            // Skips null items and items without an id. Status "d" counts as a deletion and clears
            // allNew; any status other than "n" also clears allNew. lastTime and lastId come from
            // the last valid item in list order, and ids are gathered only for "up" pages.
            for (Message item : list) {
                if (item == null) {
                    continue;
                }
                Long id = item.getId();
                if (id == null) {
                    continue;
                }
                String status = item.getStatus();
                if ("d".equals(status)) {
                    hasDeleted = 1;
                    allNew = 0;
                    continue;
                }
                if (!"n".equals(status)) {
                    allNew = 0;
                }
                count++;
                lastTime = item.getCreateTime();
                if (!isDown) {
                    if (ids == null) {
                        ids = new ArrayList<>();
                    }
                    ids.add(String.valueOf(id));
                }
                lastId = id;
            }
            // A page with neither valid nor deleted items stops here as finished, forcing one
            // loader reload if one is pending.
            if (hasDeleted == 0 && count < 1) {
                if (pendingReloadCount > 0) {
                    pendingReloadCount = 0;
                    reloadMessages();
                }
                return true;
            }
            // Loading continues upward when more than 2 ids came and at most 2 of them are missing
            // locally. For example, 10 ids with 9 stored leaves 1 missing, so the next older page
            // is requested. 2 ids never continue.
            if (ids != null && !ids.isEmpty()) {
                ArrayList<String> existing = LocalMessages.queryExisting(getActivity(),
                        (String[]) ids.toArray(new String[ids.size()]), getUserId());
                int loadMore;
                if (existing != null) {
                    // 本地已有大部分消息时继续向上加载
                    loadMore = ids.size() > 2 && ids.size() - existing.size() <= 2 ? 1 : 0;
                    existing.clear();
                } else {
                    loadMore = 0;
                }
                ids.clear();
                if (loadMore != 0) {
                    long storedTime;
                    String time;
                    // Without a create time, the stored time of the last id is used when positive.
                    // An empty time falls through to normal anchoring.
                    if (StringUtil.isEmpty(lastTime) && (storedTime = MessageStore.queryTime(getActivity(),
                            getMessagesUri(), String.valueOf(lastId), getUserId())) > 0L) {
                        time = DateUtil.format(getActivity(), storedTime);
                    } else {
                        time = lastTime;
                    }
                    if (!StringUtil.isEmpty(time)) {
                        GetMessageListOptions options = new GetMessageListOptions();
                        options.setDirection("up");
                        options.setTime(time);
                        requestLoadMore(options);
                        return false;
                    }
                }
            }
            // A "down" page of only new messages leaves the anchor alone, and the result depends
            // only on checkNoMore.
            if (allNew != 0 && isDown) {
                return !checkNoMore(direction, count, list);
            }
            long anchorTime;
            // The anchor time comes from the stored message when the reply has no time; if it is
            // not stored, the loader simply reloads. An unparsable reply time finishes without
            // change.
            if (StringUtil.isEmpty(lastTime)) {
                anchorTime = MessageStore.queryTime(getActivity(), getMessagesUri(), String.valueOf(lastId), getUserId());
                if (anchorTime < 0L) {
                    reloadMessages();
                    return true;
                }
            } else {
                Date date = DateUtil.parse(getActivity(), lastTime);
                if (date == null) {
                    return true;
                }
                anchorTime = date.getTime();
            }
            Loader loader = getLoaderManager().getLoader(1);
            if (loader == null) {
                return true;
            }
            // For "down" pages the anchor moves only when it is not older than the first shown
            // item, so refreshing never shrinks the visible window. An empty list always takes the
            // anchor. "up" pages always anchor at the oldest received message.
            if (isDown) {
                synchronized (itemsLock) {
                    String anchorId;
                    if (items != null && !items.isEmpty()) {
                        if (anchorTime >= items.get(0).getTime()) {
                            anchorId = String.valueOf(lastId);
                            setAnchor(loader, anchorId, anchorTime);
                        }
                    } else {
                        anchorId = String.valueOf(lastId);
                        setAnchor(loader, anchorId, anchorTime);
                    }
                }
            } else {
                setAnchor(loader, String.valueOf(lastId), anchorTime);
            }
            loader.onContentChanged();
            return !checkNoMore(direction, count, list);
        }
        // An empty reply without local cache only finishes loading. With cache, "down" clears the
        // anchor, and "up" anchors at the earliest stored message after the request time; if none
        // is stored, loading finishes.
        if (!useLocalCache()) {
            return finishLoading(direction);
        }
        Loader loader = getLoaderManager().getLoader(1);
        if (loader == null) {
            return true;
        }
        if (isDown) {
            setAnchor(loader, null, -1L);
        } else {
            Date date = DateUtil.parse(getActivity(), message.getCreateTime());
            if (date == null) {
                return true;
            }
            long time = queryMessageTime(date, groupNumber);
            if (time < 0L) {
                return finishLoading(direction);
            }
            setAnchor(loader, null, time);
        }
        loader.onContentChanged();
        return true;
    }

    // The card list's own loader anchors by setAnchor; the detail loaders of the lists built on it
    // (the person's space) by setMinTime.
    private static void setAnchor(Loader loader, String msgId, long time) {
        if (loader instanceof MessageListLoader2) {
            ((MessageListLoader2) loader).setMinTime(msgId, time);
        } else {
            ((MessageListLoader) loader).setAnchor(msgId, time);
        }
    }

    /**
     * Applies only without local cache and for "down" pages. Since useLocalCache returns true in
     * this class, it returns false unless a subclass overrides it. When the more flag is DISABLED
     * it finishes the refresh, turns off load-more and returns true.
     */
    protected boolean checkNoMore(String direction, int count, List<Message> list) {
        if (!useLocalCache() && "down".equals(direction)) {
            Integer flag = moreFlag;
            if (flag != null && flag.equals(Constants.ToggleFlag.DISABLED)) {
                if (getListMode() != 3) {
                    Integer currentFlag = moreFlag;
                    if (currentFlag == null || !currentFlag.equals(Constants.ToggleFlag.DISABLED)) {
                        return false;
                    }
                }
                finishRefresh("down".equals(direction));
                refreshListView.setCanLoadMore(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Remembers whether the button was visible, stops any fade-out and hides it while the input is
     * open; onInputHidden restores it.
     */
    @Override
    public void onInputShown(int mode) {
        super.onInputShown(mode);
        View button = this.newMsgButton;
        newMsgWasVisible = button != null && button.getVisibility() == View.VISIBLE;
        if (newMsgWasVisible) {
            ObjectAnimator fadeOut = this.newMsgFadeOutAnimator;
            if (fadeOut != null) {
                fadeOut.cancel();
            }
            hideNewMsgButton();
        }
    }

    /**
     * Request codes 111 and 112 are image picks for the header image, passed on only when paths
     * were selected.
     */
    @Override
    public void onImagesSelected(int requestCode, List<String> paths) {
        super.onImagesSelected(requestCode, paths);
        if (Utility.isNotEmpty((Collection) paths) && (111 == requestCode || 112 == requestCode)) {
            LoadImage image = this.loadImage;
            if (image != null) {
                image.getChangeAvatarUtil().onPermissionsGranted(requestCode, paths);
            }
        }
    }

    /**
     * The message is marked read first. A URL opens a web page; otherwise a parsable action is run
     * with the group context, and anything else is ignored.
     */
    @Override
    public void onSysMessageClick(SysMessage message) {
        if (message == null) {
            return;
        }
        SysMessages.markRead(getActivity(), message.getId(), message.getType(), getUserId());
        String url = message.getUrl();
        if (!StringUtil.isEmpty(url)) {
            startActivity(ViewWebPage.newIntent(getActivity(), null, url));
            return;
        }
        String actionText = message.getAction();
        if (StringUtil.isEmpty(actionText)) {
            return;
        }
        ActionItem action = Utility.parseAction(getActivity(), actionText);
        if (action == null) {
            return;
        }
        Utility.handleAction(action, this, groupId, groupNumber, groupName, groupType);
    }

    protected void applyLoadMoreOptions(GetMessageListOptions options) {
        options.setGroupNumber(groupNumber);
        options.setKeyType("groupId");
        applyTypeFilter(options);
    }

    /**
     * Only groups of type "10" react: the clicked group is looked up by number and its detail
     * screen is opened.
     */
    public void onGroupClick(String number, String extra) {
        if ("10".equals(groupType)) {
            GroupInfo2 group = GroupInfo2.queryByNumber(getActivity(), getGroupsUri(), number, getUserId());
            if (group == null) {
                return;
            }
            startActivity(NormalActivity.getGroupDetailIntent(getActivity(), group.getId(), group.getNumber(),
                    group.getName(), group.getType()));
        }
    }

    /**
     * The apps button is visible only when at least one app was loaded.
     */
    @Override
    protected void onAppsLoaded(ArrayList<GroupApp> list) {
        super.onAppsLoaded(list);
        if (this.appsButton != null) {
            ImageButton button;
            int visibility;
            if (list != null && !list.isEmpty()) {
                button = this.appsButton;
                visibility = View.VISIBLE;
            } else {
                button = this.appsButton;
                visibility = View.GONE;
            }
            button.setVisibility(visibility);
        }
    }

    /**
     * Inside Main the root view is assumed to be an MGRelativeLayout, which draws the translucent
     * status bar itself.
     */
    @Override
    protected boolean applyTranslucentStatus(View view, int color) {
        if (getActivity() instanceof Main) {
            ((MGRelativeLayout) view).setTranslucentStatus(color);
            return true;
        }
        return super.applyTranslucentStatus(view, color);
    }

    /**
     * At the first row while scrolling down, a collapsed app bar (state 2) expands. In state 1,
     * leaving the first row collapses it.
     */
    protected void onListScrolled(int firstVisible, boolean dragging) {
        if (firstVisible == 0 && ViewUtil.isNotNull(this.appBarLayout) && !isScrollUp) {
            int state = this.appBarState;
            if (state == 2) {
                this.appBarLayout.setExpanded(true, true);
            } else if (state == 4 && firstVisible > 1) {
                this.appBarLayout.setExpanded(false, true);
            }
        }
        if (this.appBarState == 1 && firstVisible > 0) {
            AppBarLayout layout = this.appBarLayout;
            if (layout != null) {
                layout.setExpanded(false, true);
            }
        }
    }

    /**
     * Type "23" groups load only message type "1199"; other types are not filtered here.
     */
    protected void applyTypeFilter(GetMessageListOptions options) {
        if ("23".equals(groupType)) {
            options.setMessageType("1199");
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped. Cases that build an
        // intent break out of the switch so that it starts at the end; every other case returns.
        if (!isAdded()) {
            return;
        }
        Request requestInfo = response.getRequestInfo();
        Intent intent;
        switch (requestInfo.getRequestId()) {
            case 15:
                {
                    BaseResp data = (BaseResp) response.getData();
                    if (data == null) {
                        UIAction.showResponseMessage(this, getActivity(), response, 0);
                        return;
                    }
                    data.getCode();
                    return;
                }
            case 309:
                {
                    hideProgress();
                    GroupResp data = (GroupResp) response.getData();
                    // A successful group reply resumes the navigator's pending item, telling it
                    // whether the group has any apps.
                    if (data != null && data.getCode() == 1) {
                        List<AppInfo> list = data.getApps();
                        try {
                            ToolsMenuNavigator.getInstance(getActivity().getApplicationContext())
                                    .resumePendingItem(groupName, groupId, groupNumber, groupType, list != null && !list.isEmpty());
                            return;
                        } catch (AndroidRuntimeException e) {
                            LogUtil.e(TAG, "fromJson error", e);
                            return;
                        }
                    }
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
            case 320:
                {
                    BaseResp data = (GroupResp) response.getData();
                    if (data != null && data.getCode() == 1) {
                        loadNewAppCount();
                        groupInfoLoaded = true;
                        if (!"5".equals(groupType) && !"9".equals(groupType)) {
                            return;
                        }
                        if (emptyGuideView != null && headerImage != null) {
                            if (hasReportApp(groupNumber)) {
                                return;
                            }
                            emptyGuideView.setVisibility(View.GONE);
                            View container = this.recyclerContainer;
                            if (container != null) {
                                container.setVisibility(View.GONE);
                            }
                        }
                        refreshListView.setVisibility(View.VISIBLE);
                    }
                    return;
                }
            case 344:
                {
                    AppSummaryResp data = (AppSummaryResp) response.getData();
                    if (data != null && data.getCode() == 1) {
                        updateAppCounts(data);
                        return;
                    }
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
            case 1024:
            case 1084:
            case 1085:
                {
                    // Replies for any request other than the latest (see requestSerial) are
                    // ignored.
                    MessageManager.MessageBundle request = (MessageManager.MessageBundle) requestInfo.getData();
                    if (request.getCount() != requestSerial) {
                        return;
                    }
                    MessageListResp resp = (MessageListResp) response.getData();
                    Message message = request.getMessage();
                    String direction = message.getDirection();
                    if (resp != null && resp.getCode() == 1) {
                        // A "down" reply also shows the new-count notice and records the group as
                        // refreshed, which stops switchGroup from showing progress for it again.
                        remainCount = resp.getRemainCount() == null ? 0 : resp.getRemainCount().intValue();
                        moreFlag = resp.getMoreFlag();
                        if ("down".equals(direction)) {
                            showNewCountNotify(resp.getNewCount());
                            String number = message.getGroupNumber();
                            if (refreshedGroupNumbers == null) {
                                refreshedGroupNumbers = new ArrayList<>();
                            }
                            if (!refreshedGroupNumbers.contains(number)) {
                                refreshedGroupNumbers.add(number);
                            }
                        }
                        // When processMessageList returns false, only the load-more state is set,
                        // from moreFlag, and the refresh is not finished here. An empty "down"
                        // page with DISABLED keeps the list without a "no more" footer.
                        if (response.getBusinessCode() == 1 && !processMessageList(request, resp)) {
                            Integer flag = moreFlag;
                            if (flag != null && flag.equals(Constants.ToggleFlag.DISABLED)) {
                                refreshListView.setCanLoadMore(false);
                                if ("down".equals(direction) && (resp.getMessages() == null || resp.getMessages().isEmpty())) {
                                    return;
                                }
                                refreshListView.setNoMore(null);
                                return;
                            }
                            refreshListView.setCanLoadMore(true);
                            return;
                        }
                    }
                    // Any other outcome (failure, business code other than 1, or
                    // processMessageList returning true) finishes the refresh and sets load-more
                    // from moreFlag. For example, DISABLED turns load-more off and shows "no
                    // more".
                    finishRefresh("down".equals(direction));
                    Integer flag = moreFlag;
                    if (flag != null && flag.equals(Constants.ToggleFlag.DISABLED)) {
                        refreshListView.setCanLoadMore(false);
                        refreshListView.setNoMore(null);
                        return;
                    }
                    refreshListView.setCanLoadMore(true);
                    return;
                }
            case 1027:
            case 1071:
                // These replies end with a fresh "down" request so the list shows the change.
                hideProgress();
                refreshMessages();
                return;
            case 1081:
                {
                    MessageResp data = (MessageResp) response.getData();
                    if (data != null && data.getCode() == 1) {
                        // While the recycler shows the app matrix (grid), only the description
                        // adapter's data is updated, without switching the view.
                        if (ViewUtil.isNotNull(recyclerView) && recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                            List<GroupApp> apps = ToolsMenuNavigator.getInstance(getActivity().getApplicationContext())
                                    .getVisibleItems(getActivity(), groupNumber, getUserId(), groupType, isManager);
                            AppDesViewAdapter adapter = getAppDesAdapter();
                            fillAppDescriptions(apps, data.getMessages());
                            adapter.setData(apps);
                            return;
                        }
                        showAppDescriptions(data);
                        return;
                    }
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
            case 1285:
                {
                    CategoryResp data = (CategoryResp) response.getData();
                    if (data != null && data.getCode() == 1) {
                        showColumns(data);
                    }
                    return;
                }
            case 2828:
                {
                    CategoryResp data = (CategoryResp) response.getData();
                    if (data != null && data.getCode() == 1) {
                        showCourses(data);
                        return;
                    }
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
            case 5122:
                {
                    GroupResp data = (GroupResp) response.getData();
                    if (data != null && data.getCode() == 1) {
                        List<GroupInfo> list = data.getGroups();
                        if (list != null && !list.isEmpty()) {
                            // The first group of the reply becomes the sub group shown for this
                            // group; an empty list opens nothing.
                            GroupBaseInfo info = list.get(0);
                            intent = NormalActivity.getSubGroupIntent(getActivity(), groupNumber, groupName,
                                    String.valueOf(info.getId()));
                            break;
                        }
                        return;
                    }
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
            case 10506:
                {
                    hideProgress();
                    SubscriberResp data = (SubscriberResp) response.getData();
                    if (data != null && data.getCode() == 1) {
                        List<GroupRelationInfo> list = data.getRelations();
                        if (list != null && !list.isEmpty()) {
                            // The first relation of the reply opens a history search of type
                            // "1005" related to that relation's id and name.
                            GroupRelationInfo info = list.get(0);
                            if (info == null) {
                                return;
                            }
                            SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                            options.setMode(2);
                            options.setOrder("history");
                            options.setMessageType("1005");
                            options.setRelatedMsgId(info.getRelatedId());
                            options.setRelatedName(info.getName());
                            intent = NormalActivity.getHistorySearchIntent(getActivity(), options);
                            break;
                        }
                        return;
                    }
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
            default:
                super.handleResponse(response);
                return;
        }
        startActivity(intent);
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView view) {
        pendingReloadCount = 0;
        refreshMessages();
    }

    @Override
    protected void unregisterContentObservers() {
        super.unregisterContentObservers();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (messageObserver != null) {
            activity.getContentResolver().unregisterContentObserver(messageObserver);
            messageObserver = null;
        }
        if (groupObserver != null) {
            activity.getContentResolver().unregisterContentObserver(groupObserver);
            groupObserver = null;
        }
        if (memberObserver != null) {
            activity.getContentResolver().unregisterContentObserver(memberObserver);
            memberObserver = null;
        }
        if (groupStateObserver != null) {
            activity.getContentResolver().unregisterContentObserver(groupStateObserver);
            groupStateObserver = null;
        }
    }

    /**
     * The previous call is cancelled and the serial is incremented before it is passed, so
     * handleResponse matches only this request. A refresh sends no remaining count.
     */
    protected void requestRefresh(GetMessageListOptions options) {
        applyRefreshOptions(options);
        Call<MessageListResp> call = this.messageListCall;
        if (call != null) {
            call.cancel();
        }
        this.messageListCall = getMessageManager().requestMessageList(options, getUserId(), ++requestSerial,
                getListMode(), getMessagesUri(), null, new WeakRefResponseListener(this));
    }

    public void openMembers() {
        startActivity(GroupTypes.isSchool(groupType) ? NormalActivity.getSchoolMembersIntent(getActivity(), groupId, groupName)
                : NormalActivity.getMembersIntent(getHostActivity(), groupId, groupNumber));
    }

    @Override
    protected GroupInfo2 getItemGroupInfo(String number, MessageItem item) {
        GroupInfo2 group = currentGroup;
        return group == null ? super.getItemGroupInfo(number, item) : group;
    }

    /**
     * Like requestRefresh, but it passes remainCount so the server can continue from the previous
     * page.
     */
    protected void requestLoadMore(GetMessageListOptions options) {
        applyLoadMoreOptions(options);
        Call<MessageListResp> call = this.messageListCall;
        if (call != null) {
            call.cancel();
        }
        this.messageListCall = getMessageManager().requestMessageList(options, getUserId(), ++requestSerial,
                getListMode(), getMessagesUri(), remainCount, new WeakRefResponseListener(this));
    }

    protected void initExtraViews() {}

    @Override
    protected boolean shouldLoadOnCreate() {
        return false;
    }

    /**
     * The entry starts hidden with no custom_id tag, so a tap opens the notification list.
     * updateNotifyCounts and setNotifyEntryCount show it with a count.
     */
    protected void addNotifyEntryHeader() {
        ListView listView = getListView();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.notify_entry_item, listView, false);
        notifyEntry = view.findViewById(R.id.notify_entry);
        notifyEntry.setVisibility(View.GONE);
        notifyEntry.setOnClickListener(this);
        notifyEntryText = (TextView) notifyEntry.findViewById(R.id.text);
        if (isCardStyle()) {
            view = MessageListAdapter.wrapCard(getActivity(), view, true, 0);
            ((ViewGroup.MarginLayoutParams) notifyEntry.getLayoutParams()).bottomMargin = cardMargin;
        }
        listView.addHeaderView(view, null, false);
    }

    /**
     * The system-message header comes before a remind-to-publish header; both are bound to the
     * group by loadGroupInfo.
     */
    protected void addSysMessageHeader() {
        ListView listView = getListView();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.sys_msg_view, listView, false);
        sysMessageView = (SysMessageView) view.findViewById(R.id.sys_msg_view);
        listView.addHeaderView(view, null, false);
        remindToPublishView = new RemindToPublishView(getActivity());
        listView.addHeaderView(remindToPublishView, null, false);
    }

    /**
     * Only "down" refreshes stop the title progress, since showRefreshProgress is used for them.
     */
    protected void finishRefresh(boolean isDown) {
        refreshListView.onRefreshComplete();
        if (isDown) {
            hideRefreshProgress();
        }
    }

    /**
     * Shows the offline banner when there is no connection and hides it otherwise. It does nothing
     * before the notice header exists.
     */
    public void updateNetworkState() {
        View view;
        int visibility;
        if (Utility.isNetworkConnected(getActivity())) {
            view = networkUnavailableView;
            if (view == null) {
                return;
            }
            visibility = View.GONE;
        } else {
            view = networkUnavailableView;
            if (view == null) {
                return;
            }
            visibility = View.VISIBLE;
        }
        view.setVisibility(visibility);
    }

    /**
     * Looks up the app's action in the parent's appMap; an unknown type or a missing map gives
     * null.
     */
    @Override
    protected String getAppAction(String appType) {
        HashMap<String, GroupApp> map = appMap;
        if (map != null) {
            GroupApp item = map.get(appType);
            if (item != null) {
                return item.getAction();
            }
        }
        return null;
    }

    /**
     * Shows progress and asks for the group's app relations with this fragment as listener, so the
     * reply arrives through handleResponse.
     */
    public void requestGroupInfo(String userId, String number) {
        showProgress();
        getGroupManager().getGroupAppRelations(userId, number, (Long) null, (Response.ResponseListener) this);
    }

    protected void setProgressVisible(boolean visible) {
        TitleBar bar = titleBar;
        if (bar != null) {
            bar.setProgressBarVisible(visible);
        }
    }

    protected void showMessageList() {
        ViewUtil.setVisibilityIfNotNull(refreshListView, true);
        ViewUtil.setVisibilityIfNotNull(recyclerContainer, false);
        ViewUtil.setVisibilityIfNotNull(contactListView, false);
        ViewUtil.setVisibilityIfNotNull(notifyListContainer, false);
    }

    /**
     * A cached reply with code 1 is shown at once and its version is sent with the request;
     * without a cache the version is 0. The fresh reply comes through handleResponse.
     */
    protected void loadColumns(String userId, String number) {
        String cacheKey = CategoryRequestManager.buildFileName(userId, number, null, null, null, null, null, null);
        CategoryResp resp = Utility.readCacheFile(getActivity(), userId, cacheKey, CategoryResp.class);
        long version = 0L;
        if (resp != null && resp.getCode() == 1) {
            if (resp.getVersion() != null) {
                version = resp.getVersion();
            }
            showColumns(resp);
        }
        showProgress();
        if (columnManager == null) {
            columnManager = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        columnManager.getSchoolColumnCategory(userId, version, number, true, new WeakRefResponseListener(this));
    }

    /**
     * Non-school groups show the cached catalog first, then request a fresh one under the same
     * key. School groups only switch the view to the recycler container.
     */
    protected void showCourseCategories() {
        inflateRecyclerView();
        if (!GroupTypes.isSchool(groupType)) {
            String userId = getUserId();
            String cacheKey = CourseManager.buildCourseFileName(userId, REQUEST_CODE_COLUMN, groupNumber, (String) null);
            CategoryResp resp = Utility.readCacheFile(getActivity(), getUserId(), cacheKey, CategoryResp.class);
            showProgress();
            if (resp != null && resp.getCode() == 1) {
                showCourses(resp);
            }
            getCourseCategoryManager().getCourseGroupCatalog("1", userId, groupNumber, REQUEST_CODE_COLUMN, true, true, true,
                    new WeakRefResponseListener(this));
        }
        recyclerContainer.setVisibility(View.VISIBLE);
        refreshListView.setVisibility(View.GONE);
    }

    /**
     * Footer auto-hide follows the list's scroll state: on only while idle (state 0), for
     * non-guests with a new-message button.
     */
    @Override
    public void onListScrollStateChanged(int state) {
        if (newMsgButton != null && !UserInfo.getInstance().isGuest) {
            footerAutoHide = state == 0;
        }
    }

    /**
     * Only for role "4", not yet activated, in the exact CardMessageListFragment class. It asks
     * the server and listens for actions "2" and "1"; the first one marks the user as activated,
     * hides the hint and unregisters the receiver. Any earlier receiver is unregistered before a
     * new one is made. Otherwise the hint is hidden.
     */
    protected void checkActivation(String role) {
        Boolean activated = UserPrefs.isActivated(getActivity());
        String name = getClass().getName();
        String ownName = CardMessageListFragment.class.getName();
        if ("4".equals(role) && !activated && ownName.equals(name)) {
            getUserManager().getStudentHasParent2(getUserId(), new WeakRefResponseListener(this));
            if (activateReceiver != null) {
                activateReceiver.unregister();
            }
            activateReceiver = new MGReceiver(this, new MGReceiver.ReceiveCallback() {
                @Override
                public void onIntentReceived(Intent intent, int code) {
                    if (CardMessageListFragment.this.activateHintView != null) {
                        UserPrefs.setActivated(CardMessageListFragment.this.getActivity(), true);
                        CardMessageListFragment.this.activateHintView.setVisibility(View.GONE);
                    }
                    if (CardMessageListFragment.this.activateReceiver != null) {
                        CardMessageListFragment.this.activateReceiver.unregister();
                        CardMessageListFragment.this.activateReceiver = null;
                    }
                }
            }, "2", "1");
        } else {
            ViewUtil.setVisibilityIfNotNull(activateHintView, false);
        }
    }

    @Override
    public boolean onBackKey() {
        InputPanel panel = this.inputPanel;
        if (panel != null && panel.getVisibility() == View.VISIBLE && getActivity() instanceof Main
                && !((Main) getActivity()).isLeftMenuOpen()) {}
        return true;
    }

    protected boolean shouldShowFooter(String number, String type) {
        return true;
    }

    /**
     * Returns true only if a visible, non-animating apps entry was told to hide. onHidden then
     * removes it from its container.
     */
    public boolean closeAppsEntry() {
        AppsEntryLayout layout = this.appsEntryLayout;
        if (layout != null && layout.getVisibility() == View.VISIBLE && !this.appsEntryLayout.isAnimating()) {
            this.appsEntryLayout.hidePanel(null);
            return true;
        }
        return false;
    }

    /**
     * True when the group has an app of type "1011" for this user.
     */
    protected boolean hasReportApp(String number) {
        return GroupApp.existsByGroupAndType(getActivity(), number, "1011", getUserId());
    }

    /**
     * Fades the notice from alpha 1 to 0 over 400 ms, then sets it GONE.
     */
    public void hideNewCountNotify() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(newCountNotifyView, "alpha", new float[]{1.0F, 0.0F});
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animator);
        set.setDuration(400L);
        set.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                CardMessageListFragment.this.newCountNotifyView.clearAnimation();
                CardMessageListFragment.this.newCountNotifyView.setVisibility(View.GONE);
            }
        });
        set.start();
    }

    @Override
    public void onFooterModeChanged(int mode) {}

    /**
     * Always returns false. A "down" end finishes with progress hidden and turns load-more off; an
     * "up" end finishes but keeps load-more on.
     */
    protected boolean finishLoading(String direction) {
        if ("down".equals(direction)) {
            finishRefresh(true);
            refreshListView.setCanLoadMore(false);
        } else {
            finishRefresh(false);
            refreshListView.setCanLoadMore(true);
        }
        return false;
    }

    /**
     * Built once and shares recyclerItemClickListener, so its rows open like matrix and column
     * rows.
     */
    protected AppDesViewAdapter getAppDesAdapter() {
        if (appDesAdapter == null) {
            appDesAdapter = new AppDesViewAdapter(getActivity(), R.layout.app_desc_item, null);
            appDesAdapter.setOnItemClickListener(recyclerItemClickListener);
        }
        return appDesAdapter;
    }

    public void setAppScope(String appScope) {
        this.appScope = appScope;
    }

    /**
     * Built once, and the recycler is inflated first because the scroll helper is attached to it.
     * The grid has 5 columns: section rows (item type 0) and items without an action fill a row,
     * while items with an action take one cell. With no data every span is 5.
     */
    public AppMatrixViewAdapter getAppMatrixAdapter() {
        if (appMatrixAdapter == null) {
            inflateRecyclerView();
            appMatrixAdapter = GroupTypes.isNewStyle()
                    ? new AppMatrixViewAdapter(getActivity(), null, R.layout.section_item, R.layout.app_matrix_view_item)
                    : new AppMatrixViewAdapter(getActivity().getApplicationContext(), null);
            appMatrixAdapter.setSpanSizeLookup(new BaseQuickAdapter.SpanSizeLookup() {
                @Override
                public int getSpanSize(GridLayoutManager manager, int position) {
                    List data = CardMessageListFragment.this.appMatrixAdapter.getData();
                    boolean hasData = Utility.isNotEmpty((Collection) data);
                    int span = 5;
                    if (hasData) {
                        GroupApp item = (GroupApp) data.get(position);
                        if (item.getItemType() == 0) {
                            return 5;
                        }
                        if (item.getAction() != null) {
                            span = 1;
                        }
                    }
                    return span;
                }
            });
            RecyclerScrollHelper helper = new RecyclerScrollHelper();
            // In the matrix, scrolling hides the footer and scrolling back shows it, after 44 dp
            // of movement, only while auto-hide is on.
            helper.setup(DisplayUtil.dp2px(getActivity(), 44.0F), new RecyclerScrollHelper.OnDirectionListener() {
                @Override
                public void onDirectionChanged(RecyclerView view, int dx, int dy, boolean scrollUp) {
                    CardMessageListFragment fragment = CardMessageListFragment.this;
                    if (fragment.footerAutoHide && fragment.footerView != null) {
                        fragment.animateFooter(!scrollUp);
                    }
                }
            });
            recyclerView.setOnTouchListener(helper.new TouchHandler());
            recyclerView.setOnScrollListener(helper);
            UIAction.addBottomSpace(getActivity(), appMatrixAdapter);
            appMatrixAdapter.setWindowClickListener(new AppMatrixViewAdapter.OnWindowClickListener() {
                @Override
                public void onWindowClick(View view) {
                    Fragment fragment;
                    Intent intent;
                    String type = CardMessageListFragment.this.groupType;
                    // The member screen depends on group type: "12", "13", "14" course members;
                    // "16" organization members; "5" school members; "10", "9", "8" public
                    // members; any other type the normal member list with its online flag.
                    if (!"12".equals(type) && !"13".equals(type) && !"14".equals(type)) {
                        if ("16".equals(CardMessageListFragment.this.groupType)) {
                            fragment = CardMessageListFragment.this;
                            FragmentActivity activity = fragment.getActivity();
                            GroupFragment group = CardMessageListFragment.this;
                            intent = NormalActivity.getOrgMembersIntent(activity, group.groupId, group.groupNumber);
                        } else if ("5".equals(CardMessageListFragment.this.groupType)) {
                            fragment = CardMessageListFragment.this;
                            FragmentActivity activity = fragment.getActivity();
                            GroupFragment group = CardMessageListFragment.this;
                            intent = NormalActivity.getSchoolMembersIntent(activity, group.groupId, group.groupName);
                        } else {
                            String current = CardMessageListFragment.this.groupType;
                            if (!"10".equals(current) && !"9".equals(current) && !"8".equals(current)) {
                                FragmentActivity activity = CardMessageListFragment.this.getActivity();
                                GroupFragment group = CardMessageListFragment.this;
                                Intent membersIntent = NormalActivity.getMembersIntent(activity, group.groupId, group.groupNumber);
                                membersIntent.putExtra("group_online", CardMessageListFragment.this.isOnline);
                                CardMessageListFragment.this.startActivity(membersIntent);
                                return;
                            }
                            fragment = CardMessageListFragment.this;
                            FragmentActivity activity = fragment.getActivity();
                            GroupFragment group = CardMessageListFragment.this;
                            intent = NormalActivity.getPublicMembersIntent(activity, group.groupId, group.groupNumber);
                        }
                    } else {
                        fragment = CardMessageListFragment.this;
                        FragmentActivity activity = fragment.getActivity();
                        GroupFragment group = CardMessageListFragment.this;
                        intent = NormalActivity.getCourseMembersIntent(activity, group.groupId, group.groupNumber,
                                group.groupType);
                    }
                    fragment.startActivity(intent);
                }
            });
        }
        return appMatrixAdapter;
    }

    public void setGroupImage(String groupImage) {
        this.groupImage = groupImage;
    }

    public ColumnAdapter getColumnAdapter() {
        if (columnAdapter == null) {
            columnAdapter = new ColumnAdapter(R.layout.college_course_item);
            columnAdapter.setOnItemClickListener(recyclerItemClickListener);
        }
        return columnAdapter;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The grid uses 5 spans to match the span size lookup of the matrix adapter.
        linearLayoutManager = new LinearLayoutManager(getActivity());
        gridLayoutManager = new GridLayoutManager(getActivity(), 5);
        updateManagerState();
        String role;
        if (!StringUtil.isEmpty(groupNumber)) {
            role = GroupMember.queryUserType(getActivity(), groupNumber, getUserId(), getUserId());
        } else {
            role = "1";
        }
        userType = role;
        MessageListAdapter adapter = this.messageAdapter;
        if (adapter != null) {
            adapter.setUserType(userType);
        }
        checkActivation(role);
        // The refresh receiver, for local broadcasts about added people or a message list refresh,
        // is registered only for the exact class inside Main, and removed in onDestroyView.
        if (isMainCardFragment()) {
            refreshReceiver = new RefreshReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.ADD_PERSON");
            filter.addAction("cn.soldalix.classtree.action.REFRESH_MESSAGE_LIST");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, filter);
        }
        if (getActivity() instanceof Main) {
            Main activity = (Main) getActivity();
            if (ViewUtil.isNull(mainTitleBar)) {
                mainTitleBar = activity.getTitleBar();
            }
        }
        if (latestTimeByType == null) {
            latestTimeByType = new ConcurrentHashMap<>();
        }
        registerReceivers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 7001 to 7003 go to the header image. 32769 returns a picked position.
        // Unknown codes go to the parent.
        if (requestCode != REQUEST_CODE_ADD_PUBLISH_MESSAGE) {
            switch (requestCode) {
                case 7001:
                case 7002:
                case 7003:
                    {
                        LoadImage image = this.loadImage;
                        if (image != null) {
                            image.onActivityResult(requestCode, resultCode, data);
                        }
                        break;
                    }
                // The place picked on a sign-in card's sign-out (MessageClickHandler, 1033) is checked by onLocated.
                case 32769:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        onLocated(resultCode, new Locator.Result(data.getDoubleExtra("latitude", 0.0), data.getDoubleExtra("longitude", 0.0)));
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            // After publishing, the list jumps to its top. A returned message of type "1142" is
            // opened with its target id, or its source id when there is none.
            ListView listView = this.refreshListView.getRefreshableView();
            listView.setSelection(0);
            if (data != null) {
                String msgText = data.getStringExtra("json_string");
                if (StringUtil.isNotEmpty(msgText)) {
                    Message msg = Message.fromJsonString(msgText);
                    String textType = msg.getMessageType();
                    switch (textType) {
                        case "1142":
                            String rootId = msg.getRootId();
                            String type = msg.getMessageType();
                            String targetId = msg.getTargetId() == null ? null : String.valueOf(msg.getTargetId());
                            openMessage(type, StringUtil.isEmpty(targetId) ? msg.getSourceId() : targetId,
                                    msg.getContent(), rootId, null, null);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {}

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // A visible badge on the new-message button is dismissed for good through the preference.
        if (id == R.id.new_msg) {
            NotifyNumberView numberView = this.newMsgNumberView;
            if (numberView != null && numberView.getVisibility() == View.VISIBLE) {
                showNewMsgLayer = false;
                UserPrefs.putBoolean(getActivity(), "show_floating_layer_new_msg", false);
                NotifyNumberView number = this.newMsgNumberView;
                if (number != null) {
                    number.setNumber(0);
                }
            }
            if (groupNumber != null) {
                // Type "22" opens a publishing screen directly with type "78". Other groups show
                // the publish footer and, if group info is still missing, request it again.
                if ("22".equals(groupType)) {
                    startActivity(NormalActivity.getPublishIntent(getActivity(), groupNumber, null, "78", ""));
                    return;
                }
                PublishMessageFooter footer = this.publishFooter;
                if (footer != null) {
                    footer.show();
                }
                if (!groupInfoLoaded) {
                    showProgress();
                    requestGroupInfo(getUserId(), groupNumber);
                }
            }
        } else if (id == R.id.notify_entry) {
            onNotifyEntryClick(view);
        } else if (id == R.id.action_item) {
            onActionClick(view);
        } else {
            Intent intent;
            // Search always clears its floating-layer hint, but opens only when a group number is
            // set.
            if (id == R.id.search_entry_wrapper) {
                UserPrefs.putBoolean(getActivity(), "show_floating_layer_search", false);
                NotifyNumberView numberView = searchNotifyNumber;
                if (numberView != null) {
                    numberView.setNumber(0);
                }
                if (groupNumber == null) {
                    return;
                }
                intent = SearchInGroupNewStyleFragment.createIntent(getActivity(),
                        new ParameterEntity.ParameterEntityBuilder().setGroupNumber(groupNumber).setGroupId(groupId).setGroupName(groupName)
                                .setGroupType(groupType).setManager(Boolean.valueOf(isManager)).build());
            } else if (id == R.id.img_btn_2_wrapper) {
                // The new-notifications list opens only for types "1", "2", "8", "9", "12", "13",
                // "14" and "16", and only when a group number is set.
                if (!"2".equals(groupType) && !"1".equals(groupType) && !"12".equals(groupType) && !"13".equals(groupType)
                        && !"14".equals(groupType) && !"16".equals(groupType) && !"8".equals(groupType)
                        && !"9".equals(groupType) || groupNumber == null) {
                    return;
                }
                intent = NotifyList.createIntent(getActivity(), groupId, groupNumber, groupName, groupType);
                NotifyList.putShowOnlyNew(intent, true);
            } else if (id == R.id.img_btn_encourage_wrapper) {
                // Type "5" opens the parent group's statistics report page without a title. Type
                // "2" opens the encourage screen by role: "3" or "4" the student version, "2" the
                // teacher version. Other types and roles do nothing.
                if ("5".equals(groupType)) {
                    GroupInfo2 group = GroupInfo2.queryByNumber(getActivity(), getGroupsUri(), groupNumber, getUserId());
                    if (group == null || StringUtil.isEmpty(group.getParentId())) {
                        return;
                    }
                    String url = ApiUrls.formatUrl("/rest/statistics/report/%1$s", new Object[]{group.getParentId()});
                    intent = ViewWebPage.newIntent(getActivity(), null, url);
                    ViewWebPage.setHideTitle(intent);
                } else {
                    if (!"2".equals(groupType)) {
                        return;
                    }
                    GroupMember user = GroupMember.query(getActivity(), groupNumber, getUserId(), getUserId());
                    if (user == null) {
                        return;
                    }
                    String role = user.getRole();
                    if (!"4".equals(role) && !"3".equals(role)) {
                        if (!"2".equals(role)) {
                            return;
                        }
                        intent = NormalActivity.getTeacherEncourageIntent(getActivity(), getUserId(), user.getId(),
                                groupId, groupNumber, groupName);
                    } else {
                        intent = NormalActivity.getStudentEncourageIntent(getActivity(), getUserId(), user.getId(),
                                groupId, groupNumber, groupName);
                    }
                }
            } else {
                if (id == R.id.appbar_layout || id == R.id.holderView) {
                    if (ViewUtil.isNotNull(loadImage)) {
                        loadImage.onImageClick();
                    }
                    return;
                }
                if (id == R.id.item_app) {
                    GroupInfo2 group = GroupInfo2.queryByNumber(getActivity(), getGroupsUri(), groupNumber, getUserId());
                    if (group == null) {
                        return;
                    }
                    // When the group restricts the app list (isShowApp == 1), only managers may
                    // open it. The member list at item_mem follows the same rule through
                    // isAddressList.
                    if (1 == group.getIsShowApp() && !isManager) {
                        showShortToast(R.string.not_permission_check);
                        return;
                    }
                    intent = AppListFragment.createIntent(getActivity());
                } else if (id == R.id.item_mem) {
                    GroupInfo2 group = GroupInfo2.queryByNumber(getActivity(), getGroupsUri(), groupNumber, getUserId());
                    if (group == null) {
                        return;
                    }
                    if (1 == group.getIsAddressList() && !isManager) {
                        showShortToast(R.string.not_permission_check);
                        return;
                    }
                    intent = NormalActivity.getMemberListIntent(getActivity(), groupId, groupNumber, groupName, groupType,
                            isOnline);
                    intent.putExtra("parent_id", parentId);
                    if (!GroupTypes.isSchool(groupType)) {
                        // Non-school groups ask the member list to check permissions as well.
                        intent.putExtra("check_permission", true);
                    }
                } else if (id == R.id.item_column) {
                    if (!GroupTypes.isSchool(groupType)) {
                        intent = ViewColumnFragment.createIntent(getActivity(), groupNumber, groupId, groupName, groupType);
                    } else {
                        intent = ViewSchoolColumnFragment.createIntent(getActivity(), groupNumber, groupId, groupName, groupType);
                    }
                } else if (id != R.id.item_notify) {
                    if (id != R.id.item_search) {
                        super.onClick(view);
                        return;
                    }
                    SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                    intent = SearchAllRelatieveInfoFragment.newIntent(getActivity(), options);
                } else {
                    intent = NotifyList.createIntent(getActivity(), groupId, groupNumber, groupName, groupType);
                    NotifyList.putShowOnlyNew(intent, true);
                }
            }
            startActivity(intent);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        // Loader 1112 is created once; later calls mark the existing one changed instead. Loader 1
        // returns the loader switchGroup already built from the same bundle, so the LoaderManager
        // gets that instance. Any other id gives null.
        if (id != 1) {
            if (id != 1112) {
                return null;
            }
            Loader loader = notifyCountLoader;
            if (loader == null) {
                notifyCountLoader = new NotifyCountLoader(getActivity(), getUserId(), groupNumber);
            } else {
                loader.onContentChanged();
            }
            return notifyCountLoader;
        }
        MessageListLoader existing = this.messageLoader;
        if (existing != null) {
            return existing;
        }
        String groupIdArg = bundle.getString("group_id");
        String groupNumberArg = bundle.getString("group_number");
        MessageListLoader loader = new MessageListLoader(getActivity(), groupIdArg, groupNumberArg, getUserId(),
                includeReplies(), includeNotices(), includePraises(), includeComments(), includeSystemMessages());
        // The new loader uses the include flags, filters and listeners as they are when it is
        // built; later changes need a new loader from switchGroup.
        loader.setUseCache(useLocalCache());
        loader.setDataListener((MessageLoaderListeners.DataListener) this);
        loader.setGroupListener((MessageLoaderListeners.GroupListener) this);
        loader.setUserListener((MessageLoaderListeners.UserListener) this);
        loader.setFilterTypes(getFilterTypes());
        loader.setExcludedTypes(getGroupFilterTypes());
        loader.setFilter(messageFilter);
        return loader;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The local refresh receiver and the system connectivity receiver are unregistered, and
        // the in-flight list call is cancelled so its reply cannot reach a destroyed view.
        if (refreshReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
        if (connectivityReceiver != null) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        Call<MessageListResp> call = this.messageListCall;
        if (call != null) {
            call.cancel();
        }
        LoadImage image = this.loadImage;
        if (image != null) {
            image.release();
        }
        // The shown items, refreshed groups, app lists, app map and previous items are all emptied
        // with the view.
        ArrayList<MessageItem> list = this.items;
        if (list != null) {
            list.clear();
            ArrayList<String> refreshed = this.refreshedGroupNumbers;
            if (refreshed != null) {
                refreshed.clear();
            }
        }
        ArrayList<GroupApp> apps = this.appItems;
        if (apps != null) {
            apps.clear();
        }
        HashMap<String, GroupApp> map = appMap;
        if (map != null) {
            map.clear();
        }
        ArrayList<MessageItem> cached = this.cachedItems;
        if (cached != null) {
            cached.clear();
        }
        AppNotifyView notifyView = this.appNotifyView;
        if (notifyView != null) {
            notifyView.dismiss();
            throw null;
        }
        PublishMessageFooter footer = this.publishFooter;
        if (footer != null) {
            footer.release();
        }
        // groupId is cleared so the next switchGroup treats any group as new, and the listeners
        // added in onViewCreated are removed.
        groupId = null;
        unregisterReceivers();
        TabLayout.OnTabSelectedListener listener = tabSelectedListener;
        if (listener != null) {
            TabLayout tabs = this.tabLayout;
            if (tabs != null) {
                tabs.removeOnTabSelectedListener(listener);
            }
        }
        AppBarOffsetListener stateListener = appBarStateListener;
        if (stateListener != null) {
            AppBarLayout layout = this.appBarLayout;
            if (layout != null) {
                layout.removeOnOffsetChangedListener(stateListener);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> view, View itemView, int position, long id) {
        // Taps on list headers are ignored by comparing the position with the header count, and
        // special courses ignore all taps.
        if (view instanceof ListView && position - ((ListView) view).getHeaderViewsCount() < 0) {
            return;
        }
        if (isSpecialCourse()) {
            return;
        }
        Object item = view.getItemAtPosition(position);
        if (item instanceof MessageDetail) {
            onMessageItemClick(itemView, (MessageDetail) item);
            return;
        }
        super.onItemClick(view, itemView, position, id);
    }

    // A message card of the list was tapped: its message opens.
    protected void onMessageItemClick(View view, MessageDetail item) {
        openMessageDetail(item);
    }

    // The action button of a card was tapped; the card's message carries the action.
    protected void onActionClick(View view) {
        Object tag = view.getTag();
        if (tag instanceof MessageDetail) {
            onItemAction((MessageDetail) tag);
        }
    }

    // The action of a card's message; the lists that offer one handle it.
    protected void onItemAction(MessageDetail item) {
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Loader 1112 hands its counts to this fragment and, inside Main, to Main. A
        // MessageListLoader2 result goes straight to the adapter.
        int id = loader.getId();
        if (id != 1) {
            if (id == 1112) {
                NotifyManager.Counts counts = (NotifyManager.Counts) data;
                if (counts != null) {
                    setNotifyCounts(counts);
                    if (getActivity() instanceof Main) {
                        ((Main) getActivity()).setNotifyCounts(counts);
                    }
                }
            }
        } else if (loader instanceof MessageListLoader2) {
            // A detail loader's rows (MessageDetail) go to the adapter as they are.
            messageAdapter.setData((ArrayList<MessageDetail>) data);
            messageAdapter.notifyDataSetChanged();
            onListLoaded((ArrayList<MessageDetail>) data, emptyView);
        } else {
            synchronized (itemsLock) {
                ArrayList list = (ArrayList) data;
                // An empty or null result keeps the current list. Otherwise filtering runs on a
                // computation thread and the list is replaced on the main thread.
                if (Utility.isEmpty((Collection) list)) {
                    return;
                }
                configureAdapter(messageAdapter);
                addDisposable(io.reactivex.Observable.just((ArrayList<MessageItem>) list)
                        .flatMap(new io.reactivex.functions.Function<ArrayList<MessageItem>, io.reactivex.ObservableSource<ArrayList<MessageItem>>>() {
                    @Override
                    public io.reactivex.ObservableSource<ArrayList<MessageItem>> apply(ArrayList<MessageItem> items) {
                        // 同类消息只保留最新的一条
                        Iterator<MessageItem> iterator = items.iterator();
                        while (iterator.hasNext()) {
                            MessageItem item = iterator.next();
                            String type = item.getMessageType();
                            // A one-per-type item without a type is keyed as "1135". The map keeps
                            // newest times across loads, so an item older than one seen before is
                            // dropped. For example, after seeing a time of 2000, an item at 1500
                            // is removed. Within one list order matters: an older item followed by
                            // a newer one keeps both.
                            if (item.isTypeUnique()) {
                                if (StringUtil.isEmpty(type)) {
                                    type = "1135";
                                }
                                String key = String.format("%s_%s", CardMessageListFragment.this.groupNumber, type);
                                String latest = CardMessageListFragment.this.latestTimeByType.get(key);
                                long time = item.getTime();
                                if (StringUtil.isEmpty(latest) || time >= Long.parseLong(latest)) {
                                    CardMessageListFragment.this.latestTimeByType.put(key, String.valueOf(time));
                                    continue;
                                }
                                iterator.remove();
                            }
                        }
                        return io.reactivex.Observable.just(items);
                    }
                }).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Consumer<ArrayList<MessageItem>>() {
                    @Override
                    public void accept(ArrayList<MessageItem> newItems) {
                        // The filtered list replaces the items and adapter data. The previous list
                        // is kept through onItemsReplaced, the first item is broadcast, and the
                        // saved scroll position is restored.
                        MessageListFragment fragment = CardMessageListFragment.this;
                        ArrayList<MessageItem> oldItems = fragment.items;
                        fragment.items = newItems;
                        fragment.messageAdapter.setItems(newItems);
                        MessageListFragment current = CardMessageListFragment.this;
                        current.messageAdapter.setAppMap(current.appMap);
                        CardMessageListFragment.this.messageAdapter.notifyDataSetChanged();
                        CardMessageListFragment.this.onItemsReplaced(oldItems);
                        CardMessageListFragment.this.broadcastLatestMessage(newItems);
                        MessageListFragment target = CardMessageListFragment.this;
                        target.restorePosition(target.items, target.savedPosition);
                    }
                }));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {}

    // The loader's listeners run on its worker thread; the list itself is filled by onLoadFinished.
    @Override
    public void onMessagesLoaded(ArrayList<MessageItem> items) {}

    @Override
    public void onGroupsLoaded(ArrayList<String> groupNumbers) {}

    @Override
    public void onUsersLoaded(ArrayList<String> userIds) {}

    // The list shown before the last load; dropped with the view in onDestroyView.
    protected void onItemsReplaced(ArrayList oldItems) {
        this.cachedItems = oldItems;
    }

    // Message cards are drawn per group type, so a new type gets a new adapter.
    protected void onGroupTypeChanged() {
        initAdapter();
    }

    // The header image reacts to pulls only while the list shows its first row.
    protected void updateHeaderState(MGSwipeRefreshListView view) {
        if (ViewUtil.isNotNull(loadImage) && view != null) {
            loadImage.setFirstVisibleItem(view.getRefreshableView().getFirstVisiblePosition());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both pause and resume re-check connectivity for the offline banner.
        updateNetworkState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The connectivity receiver is registered only in list mode 1 once the notice header
        // exists.
        if (isNormalListMode() && newCountNotifyView != null) {
            registerConnectivityReceiver();
        }
        updateNetworkState();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
        PullToRefreshBase listView = this.refreshListView;
        // Reaching the very top of the list with auto-hide on shows the footer. App bar moves need
        // the list visible, no pull in progress and more than 40 px of drag. The header image
        // always gets the new first visible row.
        if (listView != null && listView.getRefreshableView() == view) {
            if (firstVisible == 0 && view.getChildAt(0) != null && view.getChildAt(0).getTop() == 0 && footerAutoHide
                    && footerView != null) {
                animateFooter(true);
            }
            if (ViewUtil.isVisible(this.refreshListView)) {
                MGSwipeRefreshListView.State state = this.refreshState;
                if (state != MGSwipeRefreshListView.State.PULL_TO_REFRESH
                        && state != MGSwipeRefreshListView.State.RELEASE_TO_REFRESH
                        && state != MGSwipeRefreshListView.State.MANUAL_REFRESHING && Math.abs(touchMoveDistance) > 40) {
                    onListScrolled(firstVisible, !isScrollUp);
                }
            }
            updateHeaderState(this.refreshListView);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The publish footer starts hidden each time the fragment starts, since hideFooterOnStart
        // returns true here.
        if (hideFooterOnStart()) {
            PublishMessageFooter footer = this.publishFooter;
            if (footer != null) {
                footer.hide();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the apps entry only when an app was opened from it, then clears the flag.
        if (appEntryOpened) {
            appEntryOpened = false;
            closeAppsEntry();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A touch down hides the keyboard and records the y coordinate. Every branch returns
        // false, so the list still receives the touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            hideSoftInput();
            int x = (int) event.getX();
            touchDownY = (int) event.getY();
            ListView listView = refreshListView.getRefreshableView();
            int position = listView.pointToPosition(x, touchDownY);
            if (position >= listView.getHeaderViewsCount()
                    && position < listView.getCount() - listView.getFooterViewsCount()) {
                MessageItem item = (MessageItem) listView.getItemAtPosition(position);
                if (item == null || item.isPending() || StringUtil.isEmpty(item.getServerId())) {
                    return false;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Drag distance is |current y| - |down y|. Since touch coordinates are not negative
            // this is the signed vertical drag, for example 300 - 220 = 80.
            touchMoveDistance = Math.abs((int) event.getY()) - Math.abs(touchDownY);
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.newMsgButton = view.findViewById(R.id.new_msg);
        View button = this.newMsgButton;
        // The publish footer is inflated into footerContainer only when the layout has a
        // new-message button. It starts hidden and reports display changes to this fragment.
        if (button != null) {
            button.setOnClickListener(this);
            this.newMsgButton.setVisibility(View.GONE);
            View footerLayout = LayoutInflater.from(getActivity()).inflate(R.layout.publish_message_footer,
                    footerContainer, false);
            publishFooter = (PublishMessageFooter) footerLayout.findViewById(R.id.publish_message_footer);
            publishFooter.setVisibility(View.GONE);
            publishFooter.setDisplayListener(this);
            footerContainer.addView(footerLayout);
        }
        this.newMsgNumberView = (NotifyNumberView) view.findViewById(R.id.new_msg_notify_number);
        NotifyNumberView numberView = this.newMsgNumberView;
        if (numberView != null) {
            numberView.setNumber(0);
        }
        footerView = view.findViewById(R.id.footer);
        titleBar = (TitleBar) view.findViewById(R.id.title_bar);
        TitleBar bar = titleBar;
        if (bar != null) {
            bar.getProgressBars();
            // inside Main the page uses Main's title bar (mainTitleBar), its own stays hidden
            if (getActivity() instanceof Main) {
                bar.setVisibility(View.GONE);
            }
        }
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null && isHideToolbar()) {
            toolbar.setVisibility(View.GONE);
        }
        tabNotifyNumber = (NotifyNumberView) view.findViewById(R.id.tab_notify_number_view);
        listStub = (ViewStub) view.findViewById(R.id.list_stub);
        recyclerViewStub = (ViewStub) view.findViewById(R.id.recycle_view_stub);
        membersStub = (ViewStub) view.findViewById(R.id.members_stub);
        if (useLinkColorNotify()) {
            View notifyView = newCountNotifyView;
            if (notifyView != null) {
                notifyView.setBackgroundColor(getResources().getColor(R.color.link_text));
            }
        }
        // In list mode 1 the offline banner starts hidden and the connectivity receiver is
        // registered once.
        if (isNormalListMode()) {
            View networkView = networkUnavailableView;
            if (networkView != null) {
                networkView.setVisibility(View.GONE);
                networkUnavailableView.setOnClickListener(null);
                registerConnectivityReceiver();
            }
        }
        loadImage = (LoadImage) view.findViewById(R.id.load_image);
        if (ViewUtil.isNotNull(loadImage)) {
            loadImage.loadCover(groupImage, groupType);
        }
        toolbarContent = (ViewGroup) view.findViewById(R.id.toolbar_content);
        // The toolbar is moved for a notch only when the layout has toolbar content.
        if (toolbarContent != null) {
            adaptNotch();
        }
        this.appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar_layout);
        AppBarLayout layout = this.appBarLayout;
        if (layout != null) {
            layout.addOnOffsetChangedListener(appBarStateListener);
        }
        this.tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        TabLayout tabs = this.tabLayout;
        if (tabs != null) {
            tabs.addOnTabSelectedListener(tabSelectedListener);
        }
        holderView = view.findViewById(R.id.holderView);
        if (ViewUtil.isNotNull(holderView)) {
            holderView.setOnClickListener(this);
        }
        View searchEntry = view.findViewById(R.id.search_entry_wrapper);
        if (searchEntry != null) {
            searchEntry.setOnClickListener(this);
        }
        CollapsingToolbarLayout collapsingLayout = (CollapsingToolbarLayout) view.findViewById(R.id.colla_toolBar);
        if (ViewUtil.isNotNull(collapsingLayout) && UserPrefs.isDarkMode()) {
            collapsingLayout.setContentScrimColor(-16777216);
        }
        notifyListContainer = view.findViewById(R.id.notify_list_container);
        CoordinatorLayout rootLayout = (CoordinatorLayout) view.findViewById(R.id.root);
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public CourseAdapter getCourseAdapter() {
        if (courseAdapter == null) {
            courseAdapter = new CourseAdapter(R.layout.pref_item_a);
        }
        return courseAdapter;
    }

    /**
     * A tag of null opens the new-notifications list. A tag holding a Message opens that message:
     * the root id comes from the message or the local store. If neither has one, the message is
     * fetched from the server and nothing opens yet. Type "1255" opens by source id, other types
     * by target id or else source id, and the entry is then hidden.
     */
    protected void onNotifyEntryClick(View view) {
        Object tag = view.getTag(R.id.custom_id);
        if (tag == null) {
            if (groupNumber != null) {
                Intent intent = NotifyList.createIntent(getActivity(), groupId, groupNumber, groupName, groupType);
                NotifyList.putShowOnlyNew(intent, true);
                startActivity(intent);
            }
        } else {
            Message message = (Message) tag;
            String rootId = message.getRootId();
            String type = message.getMessageType();
            if (StringUtil.isEmpty(rootId)) {
                String id = String.valueOf(message.getId());
                rootId = MessageStore.queryRootId(getActivity(), getMessagesUri(), id, getUserId());
                if (StringUtil.isEmpty(rootId)) {
                    Message request = new Message();
                    request.setId(Long.valueOf(Long.parseLong(id)));
                    request.setGroupNumber(groupNumber);
                    request.setMessageType(type);
                    Utility.fillSenderInfo(request);
                    getMessageManager().requestMessage(request, getUserId(), getListMode(), getMessagesUri(),
                            new WeakRefResponseListener(this));
                    return;
                }
            }
            String targetId = message.getTargetId() == null ? null : String.valueOf(message.getTargetId());
            String target = StringUtil.isEmpty(targetId) ? message.getSourceId() : targetId;
            openMessage(type, "1255".equals(type) ? message.getSourceId() : target, message.getContent(), rootId, null, null);
            view.setVisibility(View.GONE);
        }
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    @NonNull
    protected CourseManager getCourseCategoryManager() {
        if (courseCategoryManager == null) {
            courseCategoryManager = new CourseManager(getActivity().getApplicationContext());
        }
        return courseCategoryManager;
    }

    public void setGroupSubType(String groupSubType) {
        this.groupSubType = groupSubType;
    }

    protected String[] getGroupFilterTypes() {
        return GroupTypes.getFilterTypes(groupType);
    }

    /**
     * Kind "1" shows app descriptions. For a group the adapter has not shown yet, the cached reply
     * is shown first and fresh descriptions are requested. For the same group the adapter is only
     * reattached. Kind "2" shows the app matrix. Any other kind leaves the recycler as it is, but
     * the container is shown either way.
     */
    protected void showApps(String contentType) {
        ViewUtil.setVisibilityIfNotNull(refreshListView, false);
        ViewUtil.setVisibilityIfNotNull(contactListView, false);
        ViewUtil.setVisibilityIfNotNull(recyclerContainer, false);
        ViewUtil.setVisibilityIfNotNull(notifyListContainer, false);
        if ("1".equals(contentType)) {
            AppDesViewAdapter adapter = getAppDesAdapter();
            if (!StringUtil.isSame(adapter.getKeyword(), groupNumber)) {
                MessageListResp cached = Utility.readCache(getActivity(), getUserId(), MessageListResp.class,
                        groupNumber, String.valueOf(1081));
                inflateRecyclerView();
                if (cached != null) {
                    showAppDescriptions(cached);
                }
                if (ViewUtil.isNotNull(recyclerView)) {
                    recyclerView.setLayoutManager(linearLayoutManager);
                }
                MessageManager.getInstance(getActivity()).getLatestDes2(getUserId(), groupNumber,
                        new WeakRefResponseListener(this));
            } else {
                RecyclerView view = recyclerView;
                if (view != null) {
                    view.setLayoutManager(linearLayoutManager);
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
        } else if ("2".equals(contentType)) {
            showAppMatrix();
        }
        ViewUtil.setVisibilityIfNotNull(recyclerContainer, true);
    }

    protected GroupInfo2 queryGroupInfo() {
        return GroupInfo2.queryById(getActivity(), getGroupsUri(), groupId, getUserId());
    }

    protected String getCurrentGroupNumber() {
        return groupNumber;
    }

    @Override
    public void onMenuAction(int action) {
        if (!"9".equals(groupType) && !"8".equals(groupType) && !"5".equals(groupType)) {
            super.onMenuAction(action);
        }
    }

    protected ImageView getHeaderImage() {
        return headerImage;
    }

    /**
     * Without a group number the user is never a manager. Otherwise the member table decides, and
     * the adapter is updated with the result.
     */
    protected void updateManagerState() {
        if (StringUtil.isEmpty(groupNumber)) {
            isManager = false;
            return;
        }
        String userId = getUserId();
        isManager = GroupMember.isManager(getActivity(), groupNumber, userId, userId);
        MessageListAdapter adapter = this.messageAdapter;
        if (adapter != null) {
            adapter.setManager(isManager);
        }
    }

    protected PublishMessageFooter getPublishFooter() {
        return publishFooter;
    }

    @Override
    protected int getListMode() {
        return 1;
    }

    /**
     * The toolbar is hidden only in the new style with layout style 3.
     */
    public boolean isHideToolbar() {
        return GroupTypes.isNewStyle() && AppUsage.getLayoutStyle() == 3;
    }

    /**
     * Attaches the matrix adapter with the shared click handler and the 5-span grid, unless the
     * matrix is already attached. Returns null before the recycler is inflated.
     */
    protected RecyclerView setupAppMatrix() {
        RecyclerView view = recyclerView;
        if (view != null) {
            if (view.getAdapter() instanceof AppMatrixViewAdapter) {
                return recyclerView;
            }
            BaseQuickAdapter adapter = getAppMatrixAdapter();
            adapter.setOnItemClickListener(recyclerItemClickListener);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(adapter);
        }
        return recyclerView;
    }

    @Override
    protected Uri getMessagesUri() {
        return messagesUri;
    }

    protected NotifyAdapter getStubListAdapter() {
        if (stubListAdapter == null) {
            stubListAdapter = new NotifyAdapter(getActivity().getApplication());
        }
        return stubListAdapter;
    }

    /**
     * Each intent is sent to the handler as message 8, so onHandleMessage decides whether to
     * update the offline banner.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            android.os.Message msg = new android.os.Message();
            msg.obj = intent;
            msg.what = 8;
            CardMessageListFragment.this.handler.sendMessageAtTime(msg, 200L);
        }
    }

    /**
     * Only a broadcast for the current group starts a refresh, and only when the list is not
     * already refreshing. The refresh is posted to the list view and shows progress before
     * setRefreshing starts it.
     */
    class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String number = intent.getStringExtra("group_number");
            if (number != null && number.equals(CardMessageListFragment.this.groupNumber)) {
                if (CardMessageListFragment.this.refreshListView.isRefreshing()) {
                    return;
                }
                CardMessageListFragment.this.refreshListView.post(new Runnable() {
                    @Override
                    public void run() {
                        CardMessageListFragment.this.showRefreshProgress();
                        CardMessageListFragment.this.refreshListView.setRefreshing(false);
                    }
                });
            }
        }
    }

    /**
     * Expects the parameters in the order context, group number, user id, as passed by
     * syncGroupInBackground, and syncs the group off the main thread.
     */
    private static class BackgroundTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            NotifyManager.syncGroup((Context) params[0], (String) params[1], (String) params[2]);
            return null;
        }
    }
}
