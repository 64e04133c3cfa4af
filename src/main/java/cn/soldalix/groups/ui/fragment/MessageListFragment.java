package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.soldalix.architecture.comm.navigation.MessageNavigator;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.Models;
import cn.soldalix.groups.logic.loader.message.MessageListLoader;
import cn.soldalix.groups.logic.content.ContentQueries.GroupApp;
import cn.soldalix.groups.logic.content.ContentQueries.GroupInfo2;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.GetMessageListOptions;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageRecord;
import cn.soldalix.groups.ui.ViewMessage;
import cn.soldalix.groups.ui.adapter.MessageListAdapter;
import cn.soldalix.groups.ui.view.BottomMenu;
import cn.soldalix.groups.utils.ProgressView;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.PraiseShowView;
import cn.soldalix.groups.ui.view.ReplyListView;
import cn.soldalix.groups.ui.view.PublishMessageFooter;
import cn.soldalix.groups.ui.view.WatermarkView;
import cn.soldalix.groups.utils.ChatInputPanel;
import cn.soldalix.groups.utils.MessageRenderer;
import retrofit2.Call;

/**
 * The base of the message list screens of a group (the group's card list and the message search).
 * It holds the list (a {@link MGSwipeRefreshListView} with id "list" in {@link #getLayoutId()}),
 * its adapter and the loaded items, and offers the hooks the lists fill in: which messages to
 * load and from where, what to show around them and what a tap does.
 */
public abstract class MessageListFragment extends GroupFragment implements View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks,
        MGSwipeRefreshListView.RefreshListener, ReplyListView.ExpandClickListener, ReplyListView.ItemLongClickListener,
        ReplyListView.BubbleClickListener, ReplyListView.ValueBinder, ReplyListView.ItemClickListener,
        MentionUtils.MentionSpan.MentionClickListener, PraiseShowView.PraiseClickableSpan.OnPraiseClickListener {

    /** The list with pull-to-refresh and load-more. */
    protected MGSwipeRefreshListView refreshListView;
    /** Same as {@link #refreshListView}. */
    protected MGSwipeRefreshListView listView;
    /** The message adapter; {@link #messageAdapter} is the same adapter. */
    protected MessageListAdapter adapter;
    protected MessageListAdapter messageAdapter;
    /** The loaded messages; guard changes with {@link #itemsLock}. */
    protected ArrayList<MessageItem> items;
    /** The loaded rows of the lists whose loader gives {@link MessageDetail}s; guarded by itemsLock. */
    protected ArrayList<MessageDetail> messageItems;
    /** The reply input of the lists that have one; null in the others. */
    protected ChatInputPanel chatInputPanel;
    /** The item menu while it is open. */
    protected PopupWindow popupMenu;
    protected final Object itemsLock = new Object();
    /** The group's apps by type. */
    protected HashMap<String, GroupApp> appMap = new HashMap<String, GroupApp>();
    /** The message the user acted on last. */
    protected MessageItem currentItem;
    protected MessageItem visitItem;
    protected MessageItem meetingItem;
    /** Filter the local loader applies. */
    protected String messageFilter;
    protected ProgressBar progressBar;
    protected View emptyView;
    /** Holds the publish footer, if the layout has one. */
    protected ViewGroup footerContainer;
    protected PublishMessageFooter publishFooter;
    protected MessageRenderer messageRenderer;
    protected Handler handler;
    protected Context hostContext;
    /** Searches the server; the answers come to this screen as a response listener. */
    protected MessageManager messageSearcher;
    protected Call<?> searchCall;
    /** Numbers the requests, so that only the answer to the latest counts. */
    protected int requestSerial;
    protected String fromWhere;
    protected String messageType;
    protected String appType;
    protected String styleType;
    protected String entryType;
    protected String groupImage;
    protected int cardMargin;
    protected boolean isScrollUp;
    protected WatermarkView watermarkView;
    private long lastClickTime;
    protected boolean autoRefresh = true;
    /** Whether the local loader keeps to this group's messages. */
    protected boolean groupMode = true;
    /** Ids of the messages still being sent; the local loader keeps them. */
    protected ArrayList<String> pendingIds;
    /** The first item shown when the list was last scrolled; restored when the items are replaced. */
    protected int savedPosition;
    private int lastFirstVisible;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostContext = getActivity();
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(android.os.Message msg) {
                return onHandleMessage(msg);
            }
        });
        messageSearcher = MessageManager.getInstance(getActivity().getApplicationContext());
        cardMargin = getResources().getDimensionPixelSize(R.dimen.card_message_margin_top);
        Bundle args = getArguments();
        if (args != null) {
            fromWhere = args.getString("from_where");
            messageType = args.getString("message_type");
            appType = args.getString("app_type");
            styleType = args.getString("style_type");
            entryType = args.getString("entry_type");
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getContentLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View list = view.findViewById(R.id.list);
        refreshListView = list instanceof MGSwipeRefreshListView ? (MGSwipeRefreshListView) list : null;
        listView = refreshListView;
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        footerContainer = (ViewGroup) view.findViewById(R.id.footer_container);
        watermarkView = (WatermarkView) view.findViewById(R.id.watermark_view);
        View empty = view.findViewById(R.id.empty_view);
        if (empty != null) {
            emptyView = empty;
            setupEmptyView(empty);
        }
        if (refreshListView != null) {
            refreshListView.setCanRefresh(isPullRefreshEnabled());
            refreshListView.setOnScrollListener(this);
            refreshListView.setOnRefreshListener(this);
            refreshListView.setOnPullEventListener(new MGSwipeRefreshListView.PullEventListener() {
                @Override
                public void onPullEvent(MGSwipeRefreshListView listView, boolean isPullDown, MGSwipeRefreshListView.State state) {
                    onRefreshStateChanged(listView, isPullDown, state);
                }
            });
            getListView().setOnItemClickListener(this);
            initListHeaders();
            onAddHeaders();
            initHeaderView();
        }
        onInitView(view);
    }

    /** Called at the end of onViewCreated, after the list and its headers are set up. */
    protected void onInitView(View view) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (refreshListView != null && adapter == null) {
            initAdapter();
        }
        registerContentObservers();
        if (shouldLoadOnCreate()) {
            onStartLoad();
        }
    }

    @Override
    public void onDestroyView() {
        unregisterContentObservers();
        if (searchCall != null) {
            searchCall.cancel();
            searchCall = null;
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /** The layout; it holds a {@link MGSwipeRefreshListView} with id "list". */
    protected int getLayoutId() {
        return R.layout.message_list;
    }

    /** Makes the adapter and puts it on the list. */
    protected void initAdapter() {
        adapter = new MessageListAdapter(getActivity());
        messageAdapter = adapter;
        adapter.setOnKeyActionClickListener(this, getMessagesUri(), groupNumber);
        if (items != null) {
            adapter.setItems(items);
        }
        onAdapterCreated();
        getListView().setAdapter(adapter);
    }

    protected void onAdapterCreated() {
    }

    /** The list inside {@link #refreshListView}. */
    public ListView getListView() {
        return refreshListView.getRefreshableView();
    }

    protected Context getHostActivity() {
        return getActivity();
    }

    protected MessageManager getMessageManager() {
        return MessageManager.getInstance(getActivity().getApplicationContext());
    }

    /** Where the messages of this list are kept locally. */
    protected Uri getContentUri() {
        return ClassTreeContract.MUris.mUri;
    }

    protected Uri getMessagesUri() {
        return getContentUri();
    }

    /** The stored group of a message; the list's own group when the message has none. */
    protected GroupInfo2 getGroupInfo(String number, Message message) {
        return GroupInfo2.queryByNumber(getActivity(), getGroupsUri(), number == null ? groupNumber : number, getUserId());
    }

    protected GroupInfo2 getItemGroupInfo(String number, MessageItem item) {
        return GroupInfo2.queryByNumber(getActivity(), getGroupsUri(), number == null ? groupNumber : number, getUserId());
    }

    /** The stored group of a message detail; the list's own group when the detail names none. */
    protected GroupInfo2 createListLoader(String number, MessageDetail detail) {
        return GroupInfo2.queryByNumber(getActivity(), getGroupsUri(), number == null ? groupNumber : number, getUserId());
    }

    /** Told after a template shown in this list was deleted. */
    protected void onTemplateDeleted(MessageRecord record) {
    }

    /** The stored group of a message item; the list's own group when the item names none. */
    protected Models.GroupEntry getGroupEntry(String number, MessageItem item) {
        return Models.GroupEntry.query(getActivity(), getGroupsUri(), number == null ? groupNumber : number, getUserId());
    }

    /** The entry of the group a message came from; none at this level. */
    protected Models.GroupEntry getMessageGroupEntry(String clientId, Message entry) {
        return null;
    }

    protected String getAppAction(String appType) {
        GroupApp app = appMap.get(appType);
        return app == null ? null : app.getAction();
    }

    /** The message types the list leaves out; none. */
    protected String[] getExcludedTypes() {
        return null;
    }

    /** The message types the list shows; null for all. */
    protected String[] getFilterTypes() {
        return null;
    }

    protected int getListMode() {
        return 0;
    }

    protected int getListType() {
        return 0;
    }

    protected boolean includeComments() {
        return true;
    }

    protected boolean includePraises() {
        return true;
    }

    protected boolean includeSystemMessages() {
        return false;
    }

    protected boolean isAscending() {
        return false;
    }

    protected boolean isGroupByDay() {
        return false;
    }

    /** Whether the list covers every group of its table rather than its own group. */
    protected boolean isShowAll() {
        return false;
    }

    protected boolean isUnreadOnly() {
        return false;
    }

    /** Messages per page the loader reads. */
    protected int getPageSize() {
        return 20;
    }

    /** A list shown inside another screen (a tab page) leaves the title to that screen. */
    protected boolean isTitleBarHidden() {
        return getParentFragment() != null;
    }

    /** True for a tap within 500 ms of the last one, so a double tap opens a message once. */
    protected boolean isClickLocked() {
        long now = SystemClock.elapsedRealtime();
        boolean locked = now - lastClickTime < 500;
        lastClickTime = now;
        return locked;
    }

    protected boolean isHistoryMode() {
        return false;
    }

    protected boolean isSearchable() {
        return true;
    }

    protected boolean isFooterEnabled() {
        return false;
    }

    protected boolean isTypeEditable(String type) {
        return false;
    }

    protected boolean isPullRefreshEnabled() {
        return true;
    }

    protected boolean isRefreshable() {
        return true;
    }

    protected boolean isCardStyle() {
        return false;
    }

    protected boolean isReadOnly() {
        return false;
    }

    protected boolean shouldLoadOnCreate() {
        return true;
    }

    /** Whether the local loader reads every stored message. */
    protected boolean canLoadLocal() {
        return true;
    }

    protected boolean shouldLoadTop() {
        return true;
    }

    protected boolean handlesBack() {
        return false;
    }

    /** Fills the request for messages newer than those shown. */
    protected void fillNewerOptions(GetMessageListOptions options) {
        options.setGroupNumber(groupNumber);
    }

    /** Fills the request for messages older than those shown. */
    protected void fillOlderOptions(GetMessageListOptions options) {
        options.setGroupNumber(groupNumber);
    }

    protected void initListHeaders() {
    }

    protected void onAddHeaders() {
    }

    protected void addDefaultHeaders() {
        initListHeaders();
    }

    protected void setupEmptyView(View view) {
        if (refreshListView != null) {
            refreshListView.setEmptyView(view);
        }
    }

    protected void showEmptyResult(CharSequence text) {
        // a layout's empty view is its text, or a box holding empty_text; one without that text is left as it is
        View textView = emptyView instanceof TextView || emptyView == null ? emptyView : emptyView.findViewById(R.id.empty_text);
        if (textView != null) {
            ((TextView) textView).setText(text);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    protected void showEmptyResultRes(int resId) {
        showEmptyResult(getString(resId));
    }

    /** Starts loading the list. */
    protected void onStartLoad() {
        refreshMessages();
    }

    /** Loads the list again from the start. */
    protected void refreshMessages() {
        resetList();
        loadLocalMessages();
    }

    protected void refresh() {
        refreshMessages();
    }

    /** Loads what is stored locally; the lists that keep messages do it themselves. */
    protected void loadLocalMessages() {
    }

    protected void onSearchStarted() {
        showLoading();
    }

    /** Shows the items from the position on, when the list is that long. */
    protected void restorePosition(List<MessageItem> items, int position) {
        if (refreshListView != null && items != null && position >= 0 && position < items.size()) {
            getListView().setSelection(position);
        }
    }

    /** Forgets the loaded items. */
    protected void resetList() {
        synchronized (itemsLock) {
            items = null;
        }
        if (adapter != null) {
            adapter.setItems(null);
            adapter.notifyDataSetChanged();
        }
    }

    protected void onMessagesLoaded(ArrayList<MessageItem> list, View view) {
        synchronized (itemsLock) {
            items = list;
        }
        if (adapter != null) {
            adapter.setItems(list);
            adapter.notifyDataSetChanged();
        }
        hideProgress();
    }

    protected void onAppsLoaded(ArrayList<GroupApp> list) {
        appMap.clear();
        if (list != null) {
            for (GroupApp app : list) {
                appMap.put(app.getType(), app);
            }
        }
        if (adapter != null) {
            adapter.setAppMap(appMap);
            adapter.notifyDataSetChanged();
        }
    }

    protected void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void showProgress() {
        showLoading();
    }

    /** The loading indicator of the list; null before the view exists. */
    protected ProgressView getProgressView() {
        final ProgressBar bar = progressBar;
        return bar == null ? null : bar::getVisibility;
    }

    protected void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    protected void hideProgressDialog() {
        dismissProgress();
    }

    protected void showProgressDialog(int messageId, boolean cancelable) {
        showLoadingWithId(messageId, cancelable);
    }

    protected void hideSoftInput() {
        View view = getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Closes the screen. */
    protected void goBack() {
        getActivity().onBackPressed();
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean onBackKey() {
        return onBackPressed();
    }

    public boolean isListVisible() {
        return refreshListView != null && refreshListView.getVisibility() == View.VISIBLE;
    }

    /** Opens the detail of a message: the message's screen by its type (openMessage with a view tagged with it). */
    protected boolean openDetail(MessageItem item) {
        View view = new View(getActivity());
        view.setTag(item);
        openMessage(view, false);
        return true;
    }

    protected void openMessage(View view, boolean expand) {
        if (view.getTag() instanceof MessageItem) {
            currentItem = (MessageItem) view.getTag();
        }
        MessageNavigator.getInstance().open(this, getActivity(), view, getUserId(), groupId, groupNumber, groupName,
                groupType, entryType, styleType, appType, expand, getMessagesUri(), getListType());
    }

    /**
     * Opens the message with this id in the list's group on its type's screen, as a tapped row opens.
     *
     * @param type the message's type
     */
    protected void openMessage(String type, String msgId, String content, String rootId, String extra, String from) {
        if (msgId == null) {
            return;
        }
        MessageItem item = new MessageItem();
        item.setMessageId(msgId);
        item.setType(type);
        View view = new View(getActivity());
        view.setTag(item);
        openMessage(view, false);
    }

    /** Opens the message of the row on its type's screen (MessageClickHandler's table), else in ViewMessage. */
    protected void openMessageDetail(MessageDetail item) {
        MessageNavigator.getInstance().openDetail(this, item, getUserId(), groupId, groupNumber, groupName, groupType,
                getMessagesUri());
    }

    /** The screen that shows the message of the row. */
    public Intent createDetailIntent(MessageDetail item) {
        return ViewMessage.newIntent(getActivity(), item.getGroupId(), item.getGroupNumber(), groupType, item.getGroupName(),
                item.getMsgId());
    }

    /** The rows were replaced by a new load: the list goes back to the first item shown before. */
    protected void onItemsReplaced(ArrayList<MessageDetail> old) {
        if (old != null && refreshListView != null && savedPosition < getListView().getCount()) {
            getListView().setSelection(savedPosition);
        }
    }

    protected void onItemSelected(MessageItem item) {
        currentItem = item;
        openDetail(item);
    }

    protected void onHeaderClick(View view) {
    }

    protected void onMessageAction(View view, View target, int action, boolean flag) {
        Object tag = view.getTag();
        if (tag instanceof MessageItem) {
            currentItem = (MessageItem) tag;
        }
    }

    public void onMessageContentClick(Object target, Object data, boolean flag) {
        if (data instanceof MessageItem) {
            onItemSelected((MessageItem) data);
        }
    }

    public void onMessageLinkClick(String first, String second) {
    }

    public void onTypeClick(String type, View v) {
    }

    public void onMenuAction(int action) {
    }

    public void onMenuItemClick(BottomMenu menu, BottomMenu.Item dataItem) {
    }

    public void onImagesSelected(int requestCode, List<String> paths) {
    }

    public void onInputShown(int mode) {
    }

    public boolean onInputHidden(int mode) {
        return false;
    }

    /** Opens the publish screen for this group. */
    protected void startPublish(Intent intent) {
        startActivityForResult(intent, 1);
    }

    protected void startVcPublish(Intent intent) {
        startPublish(intent);
    }

    protected void registerContentObservers() {
    }

    protected void unregisterContentObservers() {
    }

    /** Handles the messages posted to {@link #handler}; false for those not handled. */
    protected boolean onHandleMessage(android.os.Message message) {
        return false;
    }

    protected boolean applyStatusBar(View view, int statusBar) {
        return false;
    }

    protected boolean applyTranslucentStatus(View view, int color) {
        return false;
    }

    /** Loads what the list needs of its course; this list needs nothing. */
    protected void getCourseInfoStore() {
    }

    /** Loads the next (older) page; the lists that page do it themselves. */
    protected void loadMoreMessages() {
    }

    /** Whether messages of the type are shown. */
    protected boolean isTypeEnabled(String type) {
        return true;
    }

    /** The notification kinds this list clears when shown; none. */
    protected String[] getNotifyArgs() {
        return null;
    }

    protected void onListLoaded(ArrayList<MessageDetail> list, View view) {
        updateEmptyView(list, view);
    }

    /** Shows the view when the list is empty. */
    protected void updateEmptyView(ArrayList<MessageDetail> list, View view) {
        if (view != null) {
            view.setVisibility(list == null || list.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    protected boolean useBlueBackground() {
        return false;
    }

    protected void initHeaderView() {
    }

    /** Shows only the messages of this user; null for everyone's. */
    protected String getFromUserId() {
        return null;
    }

    /** The sender the search keeps to; null for any. */
    protected String getSenderId() {
        return null;
    }

    protected void onLoadStart() {
    }

    protected void onLoadData() {
        onStartLoad();
    }

    protected Uri getRequestUri() {
        return getContentUri();
    }

    protected int getContentLayoutId() {
        return getLayoutId();
    }

    /** A tap on an item's action: the item (the view's tag) is opened. */
    protected void handleItemAction(View v, boolean checked) {
        Object tag = v.getTag();
        if (tag instanceof MessageItem) {
            onItemSelected((MessageItem) tag);
        }
    }

    /** No loader at this level; the lists that load locally make theirs. */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return null;
    }

    /** The messages of the list's loader are shown. */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader instanceof MessageListLoader) {
            onMessagesLoaded((ArrayList<MessageItem>) data, getListView().getEmptyView());
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * In the main screen: shows the messages of the group picked in the left menu.
     */
    @Override
    public void showGroup(String id, String number, String name, String type, String publicStatus, boolean addGroup,
                          ArrayList<ContentQueries.GroupInfo2> groupItems, String logo) {
        groupId = id;
        groupNumber = number;
        groupName = name;
        groupType = type;
        refreshMessages();
    }

    @Override
    public void scrollToTop() {
        if (refreshListView != null) {
            getListView().setSelection(0);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_img_btn) {
            goBack();
        } else if (v.getId() == R.id.key_action_one || v.getId() == R.id.key_action_two) {
            // a card's action button (a vote's results or join): the type table opens its screen
            MessageNavigator.getInstance().openAction(this, v, getUserId(), groupId, groupNumber,
                    groupName, groupType, getMessagesUri());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof MessageItem) {
            onItemSelected((MessageItem) item);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        onListScrollStateChanged(scrollState);
    }

    /** The list started or stopped scrolling. */
    public void onListScrollStateChanged(int state) {
    }

    /** The publish footer was opened or closed. */
    public void onFooterModeChanged(int mode) {
    }

    /** Pulled down: the list is loaded again. */
    @Override
    public void onRefresh(MGSwipeRefreshListView view) {
        refreshMessages();
    }

    /** Scrolled to the end: the next page is loaded. */
    @Override
    public void onLoadMore(MGSwipeRefreshListView view) {
        loadMoreMessages();
    }

    /** The pull state of the list changed. */
    public void onRefreshStateChanged(MGSwipeRefreshListView view, boolean byUser, MGSwipeRefreshListView.State state) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem != lastFirstVisible) {
            isScrollUp = firstVisibleItem < lastFirstVisible;
            lastFirstVisible = firstVisibleItem;
        }
        savedPosition = firstVisibleItem;
    }
    // The card adapters of the screens over this list hand their reply, mention and praise taps here; a screen
    // that acts on them overrides these.
    public void onExpandClick(ReplyListView listView, View view, Object data) {
    }

    public boolean onItemLongClick(ReplyListView listView, View view, Object data, Object dataItem) {
        return false;
    }

    public void onBubbleClick(ReplyListView listView, View container, View view, Object data, Object dataItem) {
    }

    public void bind(ReplyListView listView, View view, String type, Object data, Object item) {
    }

    public void onItemClick(ReplyListView listView, View view, Object data, Object dataItem) {
    }

    public void onItemClickDetail(Object data, Object dataItem, boolean highlight) {
    }

    public void onMentionClick(String userName, String userId) {
    }

    public void onMentionClickInReply(String userName, String userId, ReplyListView replyListView) {
    }

    public void onMentionClickWithExtra(String userName, String userId, String extra) {
    }

    public void onPraiserClick(String praiserId, String name) {
    }
}
