package cn.soldalix.oem;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.Loader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageQueries;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.MessageListLoader2;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GetMessageListOptions;
import cn.soldalix.groups.logic.transport.data.MapResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.NotifyNumberView;
import cn.soldalix.groups.utils.AnimatorEndListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

/**
 * List of discovery messages split into category tabs. Each tab loads through a
 * ForcedMessageListLoader under loader id 1. A tab gets a red dot when the server reports a newer
 * modify time than the one stored for its tag.
 */
@FragmentName("DiscoverMessageFragment")
public class DiscoverMessageFragment extends SearchMessageFragment
        implements TabLayout.OnTabSelectedListener {

    /**
     * Set only by buildTabs, and only with a non-empty list.
     */
    protected ArrayList<CategoryResp.Category> categories;

    protected TabLayout tabLayout;
    // 当前选中的标签
    protected CategoryResp.Category selectedCategory;
    private TextView newCountText;
    private View newCountView;

    /**
     * Prebuilt loader for the selected tab. onCreateLoader returns it instead of building a new
     * one, so restartLoader picks up the data cached in it.
     */
    protected MessageListLoader2.ForcedMessageListLoader categoryLoader;

    protected int unreadCount;
    /**
     * Each list response's request serial is compared with this value. A response with any other
     * serial is dropped.
     */
    protected int pendingRequestId;

    @Override
    protected void onLoadStart() {

    }

    @Override
    protected boolean isPullRefreshEnabled() {
        return true;
    }

    @Override
    protected void refreshMessages() {
        GetMessageListOptions options = new GetMessageListOptions();
        options.setDirection("down");
        requestLatest(options);
    }

    @Override
    protected void onAdapterCreated() {
        super.onAdapterCreated();
        adapter.setShowGroupName(false);
        adapter.setShowCategory(true);
        adapter.setShowReadCount(true);
        adapter.setShowSource(true);
    }

    /**
     * When the base class finds no group record, the group fields carried by the message itself
     * are used.
     */
    @Override
    protected ContentQueries.GroupInfo2 getGroupInfo(String gid, Message msg) {
        ContentQueries.GroupInfo2 gi = super.getGroupInfo(gid, msg);
        if(gi == null) {
            gi = new ContentQueries.GroupInfo2();
            gi.setGroupName(msg.getGroupName());
            gi.setGroupId(msg.getGroupId());
            gi.setLogo(msg.getGroupAvatar());
            gi.setType(msg.getGroupType());
        }
        return gi;
    }

    protected ContentQueries.GroupInfo2 buildContentItemFromMessage(String gid, MessageDetail msg) {
        ContentQueries.GroupInfo2 gi = super.getGroupInfo(gid, null);
        if(gi == null) {
            gi = new ContentQueries.GroupInfo2();
            gi.setGroupName(msg.getGroupName());
            gi.setGroupId(msg.getGroupId());
            gi.setLogo(msg.getGroupLogo());
            gi.setType(msg.getGroupType());
        }
        return gi;
    }

    protected void fillOptions(GetMessageListOptions options) {
        options.setGroupId(groupId);
        options.setIdType("groupId");
    }

    protected void fillRefreshOptions(GetMessageListOptions options) {
        options.setGroupId(groupId);
        options.setIdType("groupId");
    }

    @Override
    protected int getListMode() {
        throw null;
    }

    public Uri getGroupUri() {
        return getContentUri();
    }

    protected int getViewType() {
        throw new AbstractMethodError();
    }

    private boolean isCacheOnly() {
        return false;
    }

    /**
     * Newest page. Any call still in flight is cancelled first, so only one list request is
     * pending. The count argument is fixed at 1.
     */
    protected void requestLatest(GetMessageListOptions options) {
        fillOptions(options);
        Call<MessageResp> pendingCall = this.pendingCall;
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        requestMessages(options, Integer.valueOf(1));
    }

    /**
     * Older page. The same cancel rule applies, but totalCount is passed, and it stays null until
     * the first successful list response.
     */
    protected void requestOlder(GetMessageListOptions options) {
        fillRefreshOptions(options);
        Call<MessageResp> pendingCall = this.pendingCall;
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        requestMessages(options, totalCount);
    }

    protected void requestMessages(GetMessageListOptions options, Integer count) {
        throw null;
    }

    protected void onHeaderBound(View headerView) {

    }

    @Override
    protected boolean onHandleMessage(android.os.Message msg) {
        // What 10 is posted by showNewCount one second after the fade-in ends.
        if (msg.what == 10) {
            hideNewCount();
            return true;
        }
        return super.onHandleMessage(msg);
    }

    protected boolean isCacheEnabled() {
        return true;
    }

    protected boolean hasMoreData() {
        return true;
    }

    /**
     * Loader id 1 is the message list loader throughout this class.
     */
    protected void notifyLoaderChanged() {
        Loader loader = getLoaderManager().getLoader(1);
        if (loader != null) {
            loader.onContentChanged();
        }
    }

    /**
     * Moves the loader anchor to the last usable message of a page, then reloads from the local
     * store. Returns true when the caller should stop refreshing and set load-more itself. Returns
     * false when another request was issued or the refresh state was already handled here.
     */
    protected boolean handleListResponse(MessageManager.MessageBundle mmb, MessageResp response) {
        List<Message> messageList = response.getMessages();
        boolean deleted = false;
        Message mb = mmb.getMessage();
        final String type = mb.getDirection();
        boolean down = "down".equals(type);
        boolean allNew = true;
        Long lastMsgId = null;
        String lastMsgTime = null;
        int n = 0;
        // isCacheOnly() is private and returns false, so an empty page always ends in finishLoad.
        if (messageList == null || messageList.isEmpty()) {
            if (isCacheOnly()) {
                Loader loader = getLoaderManager().getLoader(1);
                if (loader == null) {
                    return true;
                }
                MessageListLoader2 l = (MessageListLoader2) loader;
                if (down) {
                    l.setMinTime(null, -1);
                } else {
                    Date date = TimeFormatUtil.parseGmtTime(getActivity(), mb.getCreateTime());
                    if (date == null) {
                        return true;
                    }
                    long time = queryMessageTime(date, groupId);
                    if (time < 0) {
                        return finishLoad(type);
                    }
                    l.setMinTime(null, time);
                }
                l.onContentChanged();
                return true;
            }

            return finishLoad(type);
        }

        // Filled only for upward pages, then checked against queryDistinctMsgIds below.
        ArrayList<String> originalIds = null;
        // lastMsgId and lastMsgTime end up holding the last message, in list order, that has an id
        // and is not deleted. Null and id-less entries are skipped and not counted.
        for (Message m : messageList) {
            if (m == null) {
                continue;
            }

            Long messageId = m.getId();
            if (messageId == null) {
                continue;
            }

            String t = m.getStatus();
            // Deleted messages are not counted in n. They still mark the page as changed, so the
            // anchor moves even when nothing else arrived.
            if ("d".equals(t)) {
                deleted = true;
                allNew = false;
                continue;
            }

            if (!"n".equals(t)) {
                allNew = false;
            }
            ++n;
            lastMsgTime = m.getCreateTime();

            if (!down) {
                if (originalIds == null) {
                    originalIds = new ArrayList<String>();
                }
                originalIds.add(String.valueOf(messageId));
            }
            lastMsgId = messageId;
        }

        // Nothing usable and nothing deleted: only a pending unread count is cleared.
        if (!deleted && n < 1) {
            if (unreadCount > 0) {
                unreadCount = 0;
                notifyLoaderChanged();
            }
            return true;
        }

        if (originalIds != null && !originalIds.isEmpty()) {
            ArrayList<String> msgIdList = ContentQueries.ContentRecord.queryExistingMsgIds(getActivity(), getGroupUri(),
                    originalIds.toArray(new String[originalIds.size()]), getCurrentUserId());
            boolean hasOne = false;
            if (msgIdList != null) {
                // Needs more than two ids sent, and a result at most two shorter. Example: 5 sent
                // and 3 returned gives 2, so another older page is requested. 5 sent and 2
                // returned does not. 2 sent never does.
                hasOne = originalIds.size() > 2 && originalIds.size() - msgIdList.size() <= 2;
                msgIdList.clear();
            }
            originalIds.clear();
            if (hasOne) {
                long utcTime;
                String messageTime;
                // A missing server time is replaced by the stored create time of the last message,
                // when one greater than zero is found.
                if (StringUtil.isEmpty(lastMsgTime)
                        && (utcTime = ContentQueries.ContentRecord.queryCreateTime(getActivity(), getGroupUri(),
                        String.valueOf(lastMsgId), getCurrentUserId())) > 0) {
                    messageTime = TimeFormatUtil.formatRelativeDateTime(getActivity(), utcTime);
                } else {
                    messageTime = lastMsgTime;
                }
                if (!StringUtil.isEmpty(messageTime)) {
                    GetMessageListOptions options = new GetMessageListOptions();
                    options.setDirection("up");
                    options.setCreateTime(messageTime);
                    requestOlder(options);
                    return false;
                }
            }
        }

        // A downward page made only of new messages leaves the anchor where it is.
        if (allNew && down) {
            return !shouldStopLoading(type, n, messageList);
        }

        long time;
        if (StringUtil.isEmpty(lastMsgTime)) {
            time = ContentQueries.ContentRecord.queryCreateTime(getActivity(), getGroupUri(),
                    String.valueOf(lastMsgId), getCurrentUserId());
            // No stored time for the message: reload without moving the anchor.
            if (time < 0) {
                notifyLoaderChanged();
                return true;
            }
        } else {
            Date date = TimeFormatUtil.parseGmtTime(getActivity(), lastMsgTime);
            if (date == null) {
                return true;
            }
            time = date.getTime();
        }

        Loader loader = getLoaderManager().getLoader(1);
        if (loader == null) {
            return true;
        }

        MessageListLoader2 l = (MessageListLoader2) loader;
        // A downward page moves the anchor only if it is not older than the newest item shown
        // (index 0). The anchor therefore never moves behind the top of the list.
        if (down) {
            synchronized (itemsLock) {
                if (messageItems != null && !messageItems.isEmpty()) {
                    if (time >= messageItems.get(0).getCreateTime()) {
                        l.setMinTime(String.valueOf(lastMsgId), time);
                    }
                } else {
                    l.setMinTime(String.valueOf(lastMsgId), time);
                }
            }
        } else {
            l.setMinTime(String.valueOf(lastMsgId), time);
        }
        l.onContentChanged();
        return !shouldStopLoading(type, n, messageList);
    }

    /**
     * A negative result means nothing was found, and the caller then ends the load through
     * finishLoad.
     */
    protected long queryMessageTime(Date date, String gid) {
        return MessageQueries.queryEarliestCTime(getActivity(), getGroupUri(), gid, null,
                date.getTime(), getCurrentUserId(), getFilterTypes(), getExtraMessageTypes());
    }

    /**
     * Only a downward load with listMode DISABLED stops. It ends the refresh, turns load-more off
     * and returns true.
     */
    protected boolean shouldStopLoading(String type, int count, List<Message> messageList) {
        if (!isCacheOnly() && "down".equals(type) && listMode != null && listMode.equals(Constants.ToggleFlag.DISABLED)) {
            if (getListMode() == 3 || (listMode != null && listMode.equals(Constants.ToggleFlag.DISABLED))) {
                stopRefreshing("down".equals(type));
                listView.setCanLoadMore(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Down ends with load-more off; up leaves it on. Always returns false, so onResponse does not
     * stop the refresh a second time.
     */
    protected boolean finishLoad(String type) {
        if ("down".equals(type)) {
            stopRefreshing(true);
            listView.setCanLoadMore(false);
        } else {
            stopRefreshing(false);
            listView.setCanLoadMore(true);
        }
        return false;
    }

    protected Integer totalCount;
    protected Integer listMode;

    protected void stopRefreshing(boolean down) {
        listView.onRefreshComplete();
    }

    @Override
    public void onRefreshStateChanged(MGSwipeRefreshListView listView, boolean refreshing, MGSwipeRefreshListView.State state) {
    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView listView) {
        // In list mode 1, loading more needs a positive totalCount and listMode ENABLED. Otherwise
        // the footer is hidden and nothing is requested.
        if (getListMode() == 1) {
            if (totalCount == null || totalCount <= 0 || listMode == null
                    || !listMode.equals(Constants.ToggleFlag.ENABLED)) {
                if (listView.getFooterLoadingView().getVisibility() == View.VISIBLE) {
                    listView.setLoadMoreVisible(false);
                }
                return;
            }
        }
        loadMore();
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView listView) {
        unreadCount = 0;
        refreshMessages();
    }

    protected Call<MessageResp> pendingCall;
    /**
     * Requests the page older than the last item shown. With no items, nothing is requested.
     */
    protected void loadMore() {
        GetMessageListOptions options = null;
        String messageTime = null;
        ArrayList<MessageDetail> dataList = messageItems;
        if (dataList != null && !dataList.isEmpty()) {
            int size = dataList.size() - 1;
            final int lastIndex = size;
            // 跳过发送失败的消息，取最后一条有效消息的时间
            while (size >= 0) {
                MessageDetail md = dataList.get(size);
                int sendStatus = md.getSendStatus();
                if (sendStatus == -13 || sendStatus == -12 || sendStatus == -14) {
                    --size;
                    continue;
                }
                long utcTime = md.getCreateTime();
                // A time of zero or less still ends the search, which leaves messageTime null for
                // the fallback below.
                if (utcTime > 0) {
                    messageTime = TimeFormatUtil.formatRelativeDateTime(getActivity(), utcTime);
                }

                break;
            }
            // Every item was a failed send, or the chosen one had no time: fall back to the last
            // item, whatever its status.
            if (messageTime == null) {
                messageTime = TimeFormatUtil.formatRelativeDateTime(getActivity(), dataList.get(lastIndex).getCreateTime());
            }
        }

        if (messageTime == null) {
            return;
        }
        options = new GetMessageListOptions();
        options.setDirection("up");
        options.setCreateTime(messageTime);
        requestOlder(options);
    }

    /**
     * 显示最新的回话数
     */
    private void showNewCount(Integer value) {
        if(newCountView == null) {
            return;
        }
        if (value != null && value > 0) {
            // Drops a pending hide, so a new count restarts the one-second display.
            handler.removeMessages(10);
            newCountView.clearAnimation();
            newCountText.setText(getString(R.string.main_new_notify_recommend_count_fmt, value));
            newCountView.setVisibility(View.VISIBLE);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(newCountView, "alpha", 0.0f, 1.0f);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(alpha);
            // Fades in over 400 ms and stays 1000 ms. handleMessage(10) then fades it out over
            // another 400 ms.
            animatorSet.setDuration(400);
            animatorSet.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    //停留一秒后消失
                    handler.sendEmptyMessageDelayed(10, 1000);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    newCountView.setVisibility(View.VISIBLE);
                }
            });
            animatorSet.start();
        } else {
            newCountView.setVisibility(View.GONE);
        }
    }

    public void hideNewCount() {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(newCountView, "alpha", 1.0f, 0.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alpha);
        animatorSet.setDuration(400);
        animatorSet.addListener(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                newCountView.clearAnimation();
                newCountView.setVisibility(View.GONE);
            }
        });
        animatorSet.start();
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        Request r = response.getRequestInfo();
        int requestId = r.getRequestId();
        if (requestId == 1087) {
            View progressView = this.progressView;
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            MessageManager.MessageBundle mmb = (MessageManager.MessageBundle) r.getData();
            // The progress view is hidden for any list response. The rest runs only for the
            // current serial.
            if (mmb.getCount() == pendingRequestId) {
                MessageResp response2 = (MessageResp) response.getData();
                final String type = mmb.getMessage().getDirection();
                if (response2 != null && response2.getCode() == 1) {
                    // A successful response without a total is stored as 0, which blocks load-more
                    // in list mode 1.
                    totalCount = response2.getCount() == null ? 0 : response2.getCount().intValue();
                    listMode = response2.getListMode();
                }
                // handleListResponse runs only for a fully successful response. When it returns
                // true, the else branch stops the refresh and shows the badge.
                if (response2 != null && response2.getCode() == 1 && response.getBusinessCode() == 1
                        && !handleListResponse(mmb, response2)) {
                    if (!Utility.isEmpty((Collection<?>) response2.getMessages())
                            && (listMode == null || !listMode.equals(Constants.ToggleFlag.DISABLED))) {
                        listView.setCanLoadMore(true);
                        return;
                    }
                    listView.setCanLoadMore(false);
                    if ("down".equals(type)
                            && (response2.getMessages() == null || response2.getMessages().isEmpty())) {
                        return;
                    }
                } else {
                    // 显示最新的回话数
                    if (response2 != null && "down".equals(type)
                            && Utility.isNotEmpty((Collection<?>) response2.getMessages())) {
                        showNewCount(response2.getMessages().size());
                    }
                    stopRefreshing("down".equals(type));
                    if (response2 != null
                            && !Utility.isEmpty((Collection<?>) response2.getMessages())
                            && (listMode == null || !listMode.equals(Constants.ToggleFlag.DISABLED))) {
                        listView.setCanLoadMore(true);
                        return;
                    }
                    // 没有更多消息
                    listView.setCanLoadMore(false);
                }
                listView.setNoMore(null);
            }
        } else if(requestId == 2847) {
            CategoryResp resp = (CategoryResp) response.getData();
            loadTags(resp);
            // 拿标签对应的更新时间
            MessageManager.getInstance(getAppContext()).findTagModifyTime2(getWeakListener());
        } else if(requestId == 1100) {
            // Tag modify times from the server, keyed by tag value.
            MapResp resp = (MapResp) response.getData();
            if(resp != null && resp.getCode() == 1) {
                Map<String, String> modifiedTimes = JsonUtil.toStringMap(resp.map);
                if(!Utility.isMapEmpty(modifiedTimes) && !Utility.isEmpty((Collection<?>) categories)) {
                    for(Map.Entry<String, String> entry : modifiedTimes.entrySet()) {
                        final String tag = entry.getKey();
                        final String time = entry.getValue();
                        final int count = tabLayout.getTabCount();
                        for(int i = 0; i < count; i++) {
                            final TabLayout.Tab tab = tabLayout.getTabAt(i);
                            final CategoryResp.Category category = (CategoryResp.Category) tab.getTag();
                            if(tag.equals(category.getValue())) {
                                final String key = String.format("tags_%s", tag);
                                final String value = UserPrefsCache.loadString(key);
                                // A tag gets a red dot when nothing is stored yet under
                                // tags_<value>, or when the server time is later than the stored
                                // one. The stored time is written in onLoadFinished.
                                if(StringUtil.isEmpty(value) || TimeFormatUtil.parseGmtTime(getActivity(), time)
                                        .after(TimeFormatUtil.parseGmtTime(getActivity(), value))) {
                                    updateTabRedDot(time, tag, tab);
                                    // Only the first tab with this tag value is marked.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            super.onResponse(response);
        }
    }

    @Override
    public Intent createDetailIntent(MessageDetail item) {
        Intent intent = super.createDetailIntent(item);
        // Marks the detail screen as opened from this list.
        intent.putExtra("is_from_discover", true);
        return intent;
    }

    protected void onItemClick(View view) {
        MessageDetail item = (MessageDetail) view.getTag();
        if (item == null) {
            return;
        }
        Intent intent = createDetailIntent(item);
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final TabLayout tl = tabLayout;
        if (tl != null) {
            showLoadingRes(R.string.loading_data);
            // Posted to the tab layout. Cached tags are shown at once. Response 2847 then rebuilds
            // the tabs from the server list and asks for tag modify times.
            tl.post(new Runnable() {
                @Override public void run() {
                    final CategoryResp resp = Utility.readCacheFile(getActivity(),
                            getCurrentUserId(),
                            CourseManager.buildCourseFileName(getCurrentUserId(), "course_tag_list", "", ""), CategoryResp.class);
                    loadTags(resp);
                    ensureHandler();
                    final CourseManager manager = new CourseManager(getAppContext());
                    manager.getDiscoverTags(new WeakRefResponseListener(DiscoverMessageFragment.this));
                    dismissProgress();
                }
            });
        }
    }

    private View progressView;

    @Override public void onResume() {
        super.onResume();
        if (refreshOnResume) {
            // 拿标签对应的更新时间
            MessageManager.getInstance(getAppContext()).findTagModifyTime2(getWeakListener());
            refreshOnResume = false;
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        Intent intent;
        if (R.id.search_icon == id) {
            intent = SearchDiscoverMessageFragment.createIntent(getActivity());
        } else if (R.id.expand_layout == id
            || R.id.expand_text == id) {
            // Tapping the text reads the tag from its parent layout. That tag holds a view inside
            // the row, which is used to find the row position.
            v = v.getId() == R.id.expand_text ? (View)v.getParent() : v;
            Object item = v.getTag();
            if (item == null) {
                return;
            }
            int index = listView.getRefreshableView().getPositionForView((View) item);
            if (index < 0) {
                return;
            }
            item = listView.getRefreshableView().getItemAtPosition(index);
            if (item == null) {
                return;
            }
            intent = createDetailIntent((MessageDetail) item);
        } else {
            super.onClick(v);
            return;
        }
        startActivity(intent);
    }

    private boolean refreshOnResume;
    @Override
    public void onStop() {
        super.onStop();
        // Leaving for another package that Utility.isKnownPackage accepts sets a refetch of tag
        // times on the next onResume. Moving within this package does not.
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (!Utility.isEmpty((Collection<?>) taskInfo)) {
            String topPackage = taskInfo.get(0).topActivity.getPackageName();
            String ownPackage = getActivity().getPackageName();
            final boolean isOwnPackage = StringUtil.equals(ownPackage, topPackage);
            if (isOwnPackage) {
                return;
            }

            if (!isOwnPackage && Utility.isSystemApp(getActivity(), topPackage)) {
                refreshOnResume = true;
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setEnabled(true);
        progressView = view.findViewById(R.id.discover_progress_view);
        tabLayout = (TabLayout) view.findViewById(R.id.group_tab_layout);
        if (tabLayout != null) {
            tabLayout.addOnTabSelectedListener(this);
            View tLayout = view.findViewById(R.id.tab_layout_root);
            final int leftPadding = DisplayUtil.dp2px(getActivity(), 12f);
            final int rightPadding = DisplayUtil.dp2px(getActivity(), 5f);
            tLayout.setPadding(0, 0, rightPadding, 0);
            View searchIcon = view.findViewById(R.id.search_icon);
            searchIcon.setOnClickListener(this);
        }
        newCountView = view.findViewById(R.id.new_count_notify_view);
        if (newCountView != null) {
            newCountText = (TextView) newCountView.findViewById(R.id.new_count_notify);
        }
        UIAction.setEmptyViewDefault(listView.getRefreshableView(), getActivity(), null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Returns the loader prepared by selectCategory, so restartLoader(1) does not build a
        // second one.
        final MessageListLoader2.ForcedMessageListLoader tmp = categoryLoader;
        if (tmp != null)
            return tmp;
        MessageListLoader2 loader;
        // The tag id comes from selectedCategory, so that field must be set before this runs.
        Long tagId = selectedCategory == null ? null : selectedCategory.getId();
        loader = new MessageListLoader2.ForcedMessageListLoader(getActivity(), null, null, getCurrentUserId(),
                hasMoreData(), isCacheEnabled(), includeComments(), includeSystemMessages(), includePraises(), tagId);
        loader.setLoadAll(false);
        loader.setResultCallback(this);
        loader.setProgressCallback(this);
        loader.setErrorCallback(this);
        loader.setTypes(getFilterTypes());
        loader.setExcludedTypes(getExtraMessageTypes());
        loader.setExtraFilter(messageFilter);
        return loader;
    }

    /**
     * The same type list goes to the loader and to queryEarliestCTime, so both filter the same
     * messages.
     */
    protected String[] getExtraMessageTypes() {
        return new String[] {"1035", "1023", "1024", "1025", "1026", "1027", "1028", "1041", "8000", "1060", "1182",
                "1187", "120801", "1193", "1076", "1108", "1067", "1090", "1091", "1130", "1157", "1168", "1132",
                "1194", "1191", "120601", "120602", "1198", "115001", "125501", "128301", "125701", "129001"};
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() == 1) {
            synchronized (itemsLock) {
                addDisposable(io.reactivex.Observable.just((ArrayList<MessageDetail>) data).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer<ArrayList<MessageDetail>>() {
                    @Override
                    public void accept(ArrayList<MessageDetail> items) {
                        final ArrayList<MessageDetail> old = messageItems;
                        messageItems = items;
                        adapter.setData(items);
                        adapter.setAppMap(appMap);
                        adapter.notifyDataSetChanged();

                        onItemsReplaced(old);
                        onListLoaded(messageItems, listView.getRefreshableView().getEmptyView());
                        // 记录当前标签最新一条消息的时间
                        if (null != selectedCategory) {
                            if (Utility.isNotEmpty((Collection<?>) messageItems)) {
                                final ArrayList<MessageDetail> dataList = messageItems;
                                final MessageDetail md = dataList.get(0);
                                final Date date = new Date(md.getCreateTime());
                                UserPrefsCache.saveString(String.format("tags_%s", selectedCategory.getValue()),
                                        TimeFormatUtil.formatDate(getActivity(), date));
                            }
                        }
                    }
                }));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    private void loadTags(CategoryResp resp) {
        if(resp == null) {
            return;
        }
        buildTabs(resp.tags);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        final CategoryResp.Category category = (CategoryResp.Category) tab.getTag();
        selectCategory(category);
        // Clears the badge and broadcasts the time kept by updateTabRedDot. That value is null if
        // the tab was never marked.
        NotifyNumberView notifyNumberView = (NotifyNumberView) tab.getCustomView().getTag(R.id.notify_num);
        notifyNumberView.setNumber(0);
        String value = (String) notifyNumberView.getTag(R.id.value);
        MGReceiver.sendStringBroadcast("dis_tab_red_dot", value);
    }

    private void selectCategory(CategoryResp.Category category) {
        // Compared by identity. Tabs rebuilt from a new response hold new Category objects, so
        // selecting them reloads.
        if (selectedCategory == category) {
            return;
        }
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        // Pending state is cleared before selectedCategory changes.
        resetList();

        selectedCategory = category;
        if (chatInputPanel != null && chatInputPanel.getVisibility() == View.VISIBLE) {
            chatInputPanel.isEmojiPanelShown();
        }
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
        }

        listView.setCanLoadMore(false);
        listView.onRefreshComplete();

        MessageManager.buildMessageUri(String.valueOf(category.getId()));
        // Cleared first; otherwise onCreateLoader would hand back the old tab's loader.
        categoryLoader = null;
        categoryLoader = (MessageListLoader2.ForcedMessageListLoader) onCreateLoader(1, null);
        // The cached list is loaded on the calling thread and set on the loader before the
        // restart, so the new tab shows stored data at once.
        final ArrayList<MessageDetail> list = categoryLoader.loadInBackground();
        categoryLoader.onContentChanged();
        categoryLoader.setMessages(list);
        getLoaderManager().restartLoader(1, null, this);
        // A cancel event ends any touch or fling still running on the list before it jumps to the
        // top.
        listView.getRefreshableView().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
        listView.getRefreshableView().setSelection(0);
        // With cached data, load-more is allowed. Without it, a first page is fetched directly
        // when pull refresh is disabled.
        if (!Utility.isEmpty((Collection<?>) list)) {
            progressView.setVisibility(View.GONE);
            listView.setCanLoadMore(true);
        } else {
            listView.setCanRefresh(isPullRefreshEnabled());
            if (!isPullRefreshEnabled()) {
                refreshMessages();
            } else {
                listView.setRefreshing(false);
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * A null or empty list keeps the current tabs. Tabs are added unselected. Selecting the first
     * one at the end fires onTabSelected, which loads that tab.
     */
    private void buildTabs(ArrayList<CategoryResp.Category> categories) {
        if(categories == null || categories.isEmpty()) {
            return;
        }
        this.categories = categories;
        tabLayout.removeAllTabs();
        if (Utility.isNotEmpty((Collection<?>) this.categories)) {
            for (int i = 0, n = this.categories.size(); i < n; i++) {
                final CategoryResp.Category category = this.categories.get(i);
                TabLayout.Tab newTab = tabLayout.newTab().setCustomView(R.layout.tag_item_view);
                final View customView = newTab.getCustomView();
                newTab.setTag(category);
                final TextView text = (TextView) customView.findViewById(R.id.text);
                text.setText(StringUtil.nullToEmpty(category.getName()));
                // 将数值控件缓存起来备用
                customView.setTag(R.id.notify_num, customView.findViewById(R.id.notify_num));
                tabLayout.addTab(newTab, false);
            }
        }
        tabLayout.getTabAt(0).select();
    }

    /**
     * 更新一级页面红点显示
     * @param time 时间更新时间
     * @param tag 标签值
     * @param tab tab
     */
    private void updateTabRedDot(String time, String tag, TabLayout.Tab tab) {
        // The selected tab broadcasts the time at once. Any other tab shows a badge set to -1 and
        // keeps the time until it is selected.
        if(tab.isSelected()) {
            MGReceiver.sendStringBroadcast("dis_tab_red_dot", time);
        } else {
            NotifyNumberView other = (NotifyNumberView) tab.getCustomView().getTag(R.id.notify_num);
            other.setNumber(-1);
            other.setTag(R.id.value, time);
        }
    }
}
