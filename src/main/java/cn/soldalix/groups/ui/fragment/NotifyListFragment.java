/*
 * Shows one group's notifications in three sections (to-do, unread and read), built from a local
 * content provider, and opens the message or screen each notification points to. NotifyLoadTask
 * queries the provider and hands a NotifyListResult either to showInitialItems and reload, which
 * block on the task, or to onLoadFinished, which applies it only while the loading flag is set.
 * The server's to-do list is requested with a stored timestamp. Its response is written back into
 * the provider on a small thread pool, and a UriObserver on the group URI reloads the list after
 * provider changes. Taps go through openMessage, which marks the row read and either starts a
 * screen from local data or fetches the parent message so handleResponse can route it. The shared
 * state is the items list of header strings and messages, the unreadIds list of parent ids, and
 * the loading flag that keeps one result from being applied twice.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.architecture.clock.ClockDetailFragment;
import cn.soldalix.architecture.reports.CommRankFragment;
import cn.soldalix.architecture.reports.CommonTableFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageManager.MessageBundle;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ClassTreeContract.GUris;
import cn.soldalix.groups.logic.content.ClassTreeContract.SmsgUris;
import cn.soldalix.groups.logic.content.ClassTreeContract.UrUris;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ContentQueries.ContentRecord;
import cn.soldalix.groups.logic.content.ContentQueries.GroupApp;
import cn.soldalix.groups.logic.content.ContentQueries.GroupInfo;
import cn.soldalix.groups.logic.content.ContentQueries.MemberRecord;
import cn.soldalix.groups.logic.transport.data.ChatMessage;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.NoticeInfo;
import cn.soldalix.groups.logic.transport.data.ReportRequest;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewMessage;
import cn.soldalix.groups.ui.ViewOfficalAccountMessage;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.EmojiSpanHelper;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.PublishMessageFooter;
import cn.soldalix.groups.ui.view.GridItemViews.BaseViewHolder2;
import cn.soldalix.groups.ui.view.GridItemViews.SectionViewHolder;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.RemoteServiceHelper;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TaskRunner;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.UriObserver;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.task.BackgroundTask;
import cn.soldalix.groups.utils.task.TaskExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;

/**
 * Fragment for one group's notification list. It is also the click listener for the title buttons
 * and the footer, and the item listener for the list. Almost every query filters on both the group
 * number from the arguments and the current user id.
 */
@FragmentName("NotifyListFragment")
public class NotifyListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, Selectable {

    /**
     * Packs the six values into the arguments bundle that onCreate reads back. showTitle becomes
     * showTitleBar, which onViewCreated uses to show or hide the title bar. The group fields reach
     * the fragment only through these arguments or through refresh.
     */
    public static NotifyListFragment newInstance2(String groupId, String groupNumber, String groupName, String groupType, boolean first, boolean showTitle) {
        Bundle args = new Bundle();
        args.putString("group_id", groupId);
        args.putString("group_number", groupNumber);
        args.putString("group_name", groupName);
        args.putString("group_type", groupType);
        args.putBoolean("show_only_new", first);
        args.putBoolean("title", showTitle);
        NotifyListFragment f = new NotifyListFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Created lazily in openMessage, from the application context, the first time a parent message
     * has to be fetched from the server.
     */
    private MessageManager messageManager;
    /**
     * Most recent load task. loadData, loadMore and reload each replace it, showInitialItems and
     * reload block on whichever task it holds, and onDestroyView cancels it.
     */
    private NotifyLoadTask loadTask;
    /**
     * Set by loadMore and reload before they start a task, and cleared by onLoadFinished. While it
     * is false, onLoadFinished ignores results. This drops both the initial load's asynchronous
     * delivery and the second delivery of a result that reload already applied. loadMore also
     * refuses to start while it is true.
     */
    private boolean loading;

    /**
     * Watches the group's message URI. popFragment creates it, and refresh and onDestroyView
     * unregister it, so each group gets its own observer.
     */
    protected UriObserver syncHelper;
    /**
     * Group message URI taken from MessageManager.getGroupUri in loadData. Every load task queries
     * it, and saveMessages writes the server messages into it.
     */
    private Uri messageUri;
    /**
     * Holds at most one parent-message fetch. openMessage cancels the previous call before issuing
     * a new one, and onDestroyView cancels whatever is still outstanding.
     */
    private Call<MessageResp> pendingCall;
    /**
     * Selects the official group table in finishActivity and is passed through to every
     * message-screen intent.
     */
    private boolean useOfficialView;

    private ListView listView;
    /**
     * Mixed list, in display order, of String section headers and ChatMessage rows; the adapter
     * tells them apart with instanceof. A full load rebuilds it, a load-more page is appended to
     * it, and onDestroyView sets it to null.
     */
    protected ArrayList items;
    private NotifyListAdapter listAdapter;
    /**
     * True once the read header string is in items, so a load-more page appended later does not
     * add a second header.
     */
    private boolean readedSectionAdded;
    /**
     * Title-bar button for marking everything read. It is hidden in onViewCreated and made visible
     * only when a load finds unread messages.
     */
    private Button markAllButton;

    /**
     * Footer row that triggers loadMore. onLoadFinished and showInitialItems switch its
     * clickability together with footerText.
     */
    private View footerView;
    private TextView footerText;
    private ProgressBar loadingBar;
    /**
     * Server timestamp from the last to-do response. loadData reads it from UserPrefsCache before
     * requestRemoteMessages sends it, and the 1082 response stores a new value.
     */
    private long lastSyncTime;
    protected String groupId;
    protected String groupNumber;
    protected String groupName;
    protected String groupType;
    /**
     * Bottom panel. It is hidden on creation, initialised at the end of onActivityCreated, and
     * used by openMessage to show a group app.
     */
    private PublishMessageFooter publishFooter;

    /**
     * Whenever the user leaves with back, the group's level-one notifications are marked read on
     * an IO thread. False is returned without waiting for that work.
     */
    @Override
    public boolean onBackPressed() {
        markAllRead();
        return false;
    }

    /**
     * Reads notifications from the provider in the background and hands a NotifyListResult to
     * onLoadFinished. A full load (load-more flag false) gathers the unread rows plus either the
     * first read page or a probe for whether read rows exist. A load-more load gathers the next
     * read page. Results that arrive after cancellation or detachment have their lists cleared and
     * are not shown.
     */
    private class NotifyLoadTask extends AsyncTask<Object, Void, NotifyListResult> {

        /**
         * Projection order that fillMessage depends on: indexes 0 to 11 map one to one onto these
         * names. Adding or reordering an entry means changing fillMessage as well.
         */
        private final String[] columns = {
                "title",
                "content",
                "fun",
                "fua",
                "cTime",
                "msgId",
                "pMsgId",
                "ex",
                "fuId",
                "et",
                "mType",
                "status"
        };

        /**
         * Copies one cursor row into chatMessage by column index from columns. The content is
         * converted with MentionUtils and then has its emoji tags replaced using the media_image
         * string. A null content stays null.
         */
        private void fillMessage(Context context, Cursor cursor, ChatMessage chatMessage) {
            chatMessage.setTitle(cursor.getString(0));
            String content = MentionUtils.toDisplayText(cursor.getString(1));
            chatMessage.setContent(content != null ? Utility.replaceEmojiTags(content, context.getString(R.string.media_image)) : content);
            chatMessage.setFromUserName(cursor.getString(2));
            chatMessage.setFromUserAvatar(cursor.getString(3));
            chatMessage.createTimeLong = cursor.getLong(4);
            chatMessage.setMsgId(cursor.getString(5));
            chatMessage.setParentId(cursor.getString(6));
            chatMessage.setExtension(cursor.getString(7));
            chatMessage.setFromUserId(cursor.getString(8));
            chatMessage.setExtensionType(cursor.getString(9));
            chatMessage.msgType = cursor.getString(10);
            chatMessage.status = cursor.getString(11);
        }

        /**
         * A cancelled task may still have built a result; its lists are emptied so nothing from it
         * reaches the UI.
         */
        @Override
        protected void onCancelled(NotifyListResult result) {
            if (result != null) {
                result.clearLists();
            }
        }

        /**
         * A result that arrives after the fragment is detached is discarded. Otherwise
         * onLoadFinished decides, through the loading flag, whether to apply it.
         */
        @Override
        protected void onPostExecute(NotifyListResult result) {
            if (!isAdded()) {
                if (result != null) {
                    result.clearLists();
                }
                return;
            }
            onLoadFinished(result);
        }

        /**
         * Arguments come positionally from TaskRunner.execute: context, URI, group number, user
         * id, minimum time and load-more flag. minTime is unboxed, so callers pass a non-null
         * value, as loadData, loadMore and reload do. Every query closes its cursor in a finally
         * block. A result object is returned even when no query finds anything.
         */
        @Override
        protected NotifyListResult doInBackground(Object... params) {
            Context context = (Context) params[0];
            Uri uri = (Uri) params[1];
            String groupNumber = (String) params[2];
            String userId = (String) params[3];
            Long minTime = (Long) params[4];
            Boolean any = (Boolean) params[5];

            // pages hold at most 20 rows; a 21st row means there is more to load
            int count = -1;
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = null;
            // Stays null unless a branch decides it. nullToFalse turns an undecided value into
            // false when the result is built.
            Boolean hasMore = null;
            // The load-more flag doubles as the result's fromCache marker, which tells
            // onLoadFinished to append the page instead of rebuilding the list.
            boolean fromCache = NullSafe.nullToFalse(any);
            ArrayList<ChatMessage> unreadMessages = null;
            ArrayList<ChatMessage> allMessages = null;
            // Full load. First the rows kept as unreadMessages are collected: ls of -10, status
            // neither 'd' nor '4', newest first, capped at 200.
            if (any == null || !any) {
                String selection = "gNo=? AND status NOT IN ('d') AND userId=? AND ls=? AND status!=? ";
                String[] args = new String[]{groupNumber, userId, String.valueOf(-10), "4"};
                try {
                    cursor = cr.query(uri, columns, selection, args, "cTime DESC LIMIT 200");
                    if (cursor != null && cursor.getCount() > 0) {
                        unreadMessages = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            ChatMessage chatMessage = new ChatMessage();
                            fillMessage(context, cursor, chatMessage);
                            unreadMessages.add(chatMessage);
                        }
                    }
                } finally {
                    ContentQueries.closeQuietly(cursor);
                }

                // A positive minTime limits the read rows (ls -11) to those at or after that time,
                // with no row cap. hasMore then comes from probing for any older row.
                if (minTime > 0) {
                    selection = "gNo=? AND status NOT IN ('d') AND userId=? AND ls=? AND cTime>=?";
                    args = new String[]{groupNumber, userId, String.valueOf(-11), String.valueOf(minTime)};
                    try {
                        cursor = cr.query(uri, columns, selection, args, "cTime DESC");
                        if (cursor != null && cursor.getCount() > 0) {
                            allMessages = new ArrayList<ChatMessage>();
                            while (cursor.moveToNext()) {
                                ChatMessage chatMessage = new ChatMessage();
                                fillMessage(context, cursor, chatMessage);
                                allMessages.add(chatMessage);
                            }
                        }
                    } finally {
                        ContentQueries.closeQuietly(cursor);
                    }
                    if (allMessages != null && !allMessages.isEmpty()) {
                        try {
                            String[] projection = new String[]{"_id"};
                            // Rows arrive in cTime DESC order, so the last element is the oldest.
                            // If any row exists below it, more can be loaded: with an oldest cTime
                            // of 1000, a row at 999 makes hasMore true.
                            Long first = allMessages.get(allMessages.size() - 1).getCreateTimeLong();
                            String selection2 = "gNo=? AND status NOT IN ('d') AND userId=? AND cTime<?";
                            String[] args2 = {groupNumber, userId, String.valueOf(first)};
                            cursor = cr.query(NotifyListFragment.this.messageUri,
                                    projection,
                                    selection2,
                                    args2,
                                    "_id ASC LIMIT 1");
                            hasMore = ContentQueries.hasFirstRow(cursor);
                        } finally {
                            ContentQueries.closeQuietly(cursor);
                        }
                    }
                } else {
                    // With minTime zero and no unread rows, the first read page is loaded instead:
                    // rows with ls -11 or status '4', newest first, at most 21.
                    if (Utility.isEmpty((Collection<?>) unreadMessages)) {
                        selection = "gNo=? AND status NOT IN ('d') AND userId=? AND (ls =? OR status=?) ";
                        args = new String[]{groupNumber, userId, String.valueOf(-11), "4"};
                        try {
                            cursor = cr.query(uri, columns, selection, args, "cTime DESC LIMIT 21");
                            if (cursor != null && cursor.getCount() > 0) {
                                allMessages = new ArrayList<ChatMessage>();
                                while (cursor.moveToNext()) {
                                    // Trace: count starts at -1 and becomes 0 on the first row.
                                    // Rows one to twenty are added with count 0 to 19. The
                                    // twenty-first row makes count 20, sets hasMore and is not
                                    // added.
                                    if (++count == 20) {
                                        hasMore = true;
                                        break;
                                    }
                                    ChatMessage chatMessage = new ChatMessage();
                                    fillMessage(context, cursor, chatMessage);
                                    allMessages.add(chatMessage);
                                }
                            }
                        } finally {
                            ContentQueries.closeQuietly(cursor);
                        }
                    } else {
                        // Unread rows exist, so no read rows are loaded now. A one-row probe only
                        // checks whether any ls -11 row exists, which lets the footer offer load
                        // more.
                        try {
                            String[] projection = new String[]{"_id"};
                            String selection2 = "gNo=? AND status NOT IN ('d') AND userId=? AND ls=?";
                            String[] args2 = {groupNumber, userId, String.valueOf(-11)};
                            cursor = cr.query(NotifyListFragment.this.messageUri,
                                    projection,
                                    selection2,
                                    args2,
                                    "_id ASC LIMIT 1");
                            hasMore = ContentQueries.hasFirstRow(cursor);
                        } finally {
                            ContentQueries.closeQuietly(cursor);
                        }
                    }
                }
            } else {
                String selection;
                String[] args;
                // Load-more. A positive minTime asks for rows strictly older than the oldest one
                // already shown (lastMessageTime), without an ls filter. Zero means no read row
                // was shown yet, so the first ls -11 page is taken.
                if (minTime > 0) {
                    selection = "gNo=? AND status NOT IN ('d') AND userId=? AND cTime<?";
                    args = new String[]{groupNumber, userId, String.valueOf(minTime)};
                } else {
                    selection = "gNo=? AND status NOT IN ('d') AND userId=? AND ls=?";
                    args = new String[]{groupNumber, userId, String.valueOf(-11)};
                }
                try {
                    // Same 21-row limit and counting as the full-load read page: twenty rows are
                    // kept, and a twenty-first only sets hasMore.
                    cursor = cr.query(uri, columns, selection, args, "cTime DESC LIMIT 21");
                    if (cursor != null && cursor.getCount() > 0) {
                        allMessages = new ArrayList<ChatMessage>();
                        while (cursor.moveToNext()) {
                            if (++count == 20) {
                                hasMore = true;
                                break;
                            }
                            ChatMessage chatMessage = new ChatMessage();
                            fillMessage(context, cursor, chatMessage);
                            allMessages.add(chatMessage);
                        }
                    }
                } finally {
                    ContentQueries.closeQuietly(cursor);
                }
            }
            // waitMessages is left null here; splitWaitMessages fills it on the UI side.
            NotifyListResult result = new NotifyListResult();
            result.setHasMore(NullSafe.nullToFalse(hasMore).booleanValue());
            result.setFromCache(fromCache);
            result.setUnreadMessages(unreadMessages);
            result.setAllMessages(allMessages);
            return result;
        }
    }

    /**
     * cTime of the oldest read message on screen, used by loadMore as the bound for the next page.
     * It is zero when no read rows are shown, which makes loadMore take the first ls -11 page.
     */
    private long lastMessageTime;
    /**
     * Read from the title argument. handleResponse also uses it to decide whether the list closes
     * itself after opening its only unread parent.
     */
    protected boolean showTitleBar = true;
    /**
     * Built lazily by openMessage from the group number. handleResponse passes it to
     * ContentRecord.exists and to the official-account intent.
     */
    private Uri groupUri;

    /**
     * Pool that processes the to-do response off the main thread. It has one core thread, at most
     * four threads, a 60-second keep-alive and a 100-task queue. When the queue is full and four
     * threads are busy, CallerRunsPolicy runs the task on the submitting thread instead of
     * rejecting it.
     */
    private ThreadPoolExecutor executor;

    /**
     * Handles two request ids and passes every other one to BaseFragment. Nothing is done once the
     * fragment is detached. Request 1034 carries a MessageResp for a parent message, with a
     * MessageBundle as request data. Request 1082 carries a ChatMessage holding a timestamp and a
     * list of messages.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        final Request request = response.getRequestInfo();
        switch (request.getRequestId()) {
        case 1034: {
            MessageResp data = (MessageResp) response.getData();
            // go becomes true only for a message that has an id and a status other than 'd'.
            // Otherwise the notification is treated as pointing at a deleted parent.
            boolean go = false;
            if (data != null && data.getCode() == 1) {
                Message messageItem = data.getMessageItem();
                if (messageItem != null) {
                    String type = messageItem.getStatus();
                    Long id = messageItem.getId();
                    if (!"d".equals(type) && id != null) {
                        go = true;
                        String msgType = messageItem.getMsgType();
                        Intent i = null;
                        // When sourceType equals the default 0, the screen is chosen by message
                        // type. Any other value from GroupInfo.getIsOver opens the generic detail
                        // screen with its flag set to true.
                        if (sourceType == defaultSourceType) {
                            if (MessageManager.isSpecialNotifyType(msgType)) {
                                i = ViewOfficalAccountMessage.newIntent(getActivity(), groupId, groupNumber, groupType, groupName, String.valueOf(id),
                                        groupUri, useOfficialView);
                            } else if (Utility.isFormMessageType(msgType) || "1157".equals(msgType) || "1161".equals(msgType)
                                    || "1159".equals(msgType) || "1163".equals(msgType)) {
                                i = NormalActivity.newMessageDetailIntent(getActivity(), groupId, groupNumber, groupType, groupName, String.valueOf(id), false,
                                        MessageManager.buildMessageUri(groupNumber), useOfficialView);
                            } else if ("1173".equals(msgType)) {
                                i = NormalActivity.newTypedMessageIntent(getActivity(), groupId, groupNumber, groupName, groupType, "1132");
                            } else if ("130201".equals(msgType)) {
                                MessageBundle bundle = (MessageBundle) request.getData();
                                final String id2 = String.valueOf(bundle.getMessage().getId());
                                boolean readed = ContentRecord.exists(getActivity(), groupUri, id2, bundle.getKey());
                                if (readed) {
                                    i = ViewMessage.newIntent(getActivity(), groupId, groupNumber, groupType, groupName, id2);
                                    ViewMessage.putForceReload(i, true);
                                    ViewMessage.putGroupOnline(i, useOfficialView);
                                    startActivity(i);
                                    break;
                                }
                            }
                            // Types not matched above, and 130201 without a local copy, fall back
                            // to ViewMessage without forced reload.
                            if (i == null) {
                                i = ViewMessage.newIntent(getActivity(), groupId, groupNumber, groupType, groupName, String.valueOf(id));
                                ViewMessage.putForceReload(i, false);
                                ViewMessage.putGroupOnline(i, useOfficialView);
                            }
                        } else {
                            i = NormalActivity.newMessageDetailIntent(getActivity(), groupId, groupNumber, groupType, groupName, String.valueOf(id), true,
                                    MessageManager.buildMessageUri(groupNumber), useOfficialView);
                            startActivity(i);
                            break;
                        }
                        startActivity(i);
                        // When unreadIds holds exactly one parent and it is this message, the list
                        // closes after starting the screen, but only if the title bar is shown.
                        // Example: unreadIds ["42"] and id 42.
                        if (unreadIds != null && !unreadIds.isEmpty() && unreadIds.size() == 1
                                && StringUtils.equals(unreadIds.get(0), String.valueOf(id))) {
                            if (showTitleBar) {
                                finishCurrent();
                            }
                        }
                    }
                }
                // The parent is gone. A toast tells the user, the notify rows pointing at it are
                // deleted from the provider, and the list is reloaded so they disappear.
                if (!go) {
                    showLongToast(R.string.notify_list_parent_msg_deleted);
                    MessageBundle bundle = (MessageBundle) request.getData();
                    final String id2 = String.valueOf(bundle.getMessage().getId());
                    MessageManager.deleteNotifyListByMsgId(getActivity(), groupNumber, id2, bundle.getKey());
                    reload();
                }
            } else {
                // No usable response. A locally stored copy of the parent is still opened with
                // force reload; without one, nothing is shown.
                MessageBundle bundle = (MessageBundle) request.getData();
                final String id2 = String.valueOf(bundle.getMessage().getId());
                boolean readed = ContentRecord.exists(getActivity(), groupUri, id2, bundle.getKey());
                if (readed) {
                    Intent i = ViewMessage.newIntent(getActivity(), groupId, groupNumber, groupType, groupName, id2);
                    ViewMessage.putForceReload(i, true);
                    ViewMessage.putGroupOnline(i, useOfficialView);
                    startActivity(i);
                }
            }
        }
        break;
        // Server to-do response. The progress indicator is dismissed first so it also goes away
        // when the data is null.
        case 1082: {
            final ChatMessage data = (ChatMessage) response.getData();
            dismissProgress();
            if (data == null) {
                return;
            }

            // The timestamp is stored before the message list is checked, so the next loadData
            // reads it into lastSyncTime even when no messages came back.
            UserPrefsCache.saveWaitToDoTime(groupNumber, data.ts);

            pendingMessages = data.messages;
            // With no messages there is nothing to write, so the list is refreshed straight from
            // the provider.
            if (Utility.isEmpty((Collection) pendingMessages)) {
                reload();
                return;
            }
            // batch is the same list object as pendingMessages, so the it.remove calls in the
            // worker shrink both.
            final List<ChatMessage> batch = pendingMessages;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                    List<ChatMessage> chatMessages = new ArrayList<>();
                    ListIterator<ChatMessage> it = batch.listIterator();
                    // Sorting pass over the batch. Rows with status 'd' get the updates from
                    // addReadOperations and are removed. Other rows with an id are kept for
                    // saving, and status '4' also sets their ur row's st to 1. Rows without an id
                    // are removed.
                    while (it.hasNext()) {
                        ChatMessage m = it.next();
                        String state = m.status;
                        if ("d".equals(state)) {
                            addReadOperations(m, ops);
                        } else {
                            if (m.id != null) {
                                if ("4".equals(state)) {
                                    ops.add(ContentProviderOperation.newUpdate(UrUris.urUri)
                                            .withValue("st", Integer.valueOf(1))
                                            .withSelection("userId=? AND msgId=?", new String[]{getCurrentUserId(), String.valueOf(m.id)})
                                            .build());
                                }
                                chatMessages.add(m);
                                continue;
                            }
                        }
                        it.remove();
                    }
                    // saveMessages runs asynchronously through RxJava and posts a reload when it
                    // finishes. The provider batch below runs on this pool thread independently of
                    // that save.
                    saveMessages(chatMessages);
                    // All collected updates go to the cn.soldalix.classtree authority in a single
                    // applyBatch call, which is skipped when there are none. Exceptions from it
                    // are caught here.
                    if (Utility.isNotEmpty((Collection<?>) ops)) {
                        try {
                            getActivity().getContentResolver().applyBatch("cn.soldalix.classtree", ops);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
        break;
        default:
            super.handleResponse(response);
            break;
        }
    }

    /**
     * Copied from GroupInfo.getIsOver in loadData and compared with defaultSourceType to choose
     * how parent messages are opened. It stays 0 when the group number is empty or no group row is
     * found.
     */
    private int sourceType;
    private int defaultSourceType = 0;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData(getActivity());
        receiver = new MGReceiver(this, new MGReceiver.ReceiveCallback() {
            @Override
            public void onIntentReceived(Intent intent, int resultCode) {
                String groupNumber = intent.getStringExtra("group_number");
                // The group number is compared when the broadcast arrives, so after refresh
                // switches groups the same receiver follows the new group.
                if (StringUtils.equals(groupNumber, NotifyListFragment.this.groupNumber)) {
                    requestRemoteMessages();
                }
            }
        }, "cn.soldalix.classtree.action.REFRESH_NOTIFY_LIST");

        // The pool is built only once; if this method runs again, the existing pool is kept.
        if (executor == null) {
            executor = new ThreadPoolExecutor(1, 4, 60, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(100), new ThreadPoolExecutor.CallerRunsPolicy());
        }

        // popFragment registers the provider observer that makes later changes to the group's
        // messages reload the list.
        popFragment();
        publishFooter.init(this, "", groupId, groupNumber, groupName, groupType, false, getCurrentUserId());
    }
    /**
     * Distinct parent ids of the unread messages, in list order. It is rebuilt on each full load
     * and cleared when none remain. Its size drives two shortcuts: one entry in handleResponse,
     * two entries in launchIfOnlyUnread.
     */
    private ArrayList<String> unreadIds;
    /**
     * Message list from the last 1082 response, trimmed in place by the worker to the messages it
     * keeps.
     */
    private List<ChatMessage> pendingMessages;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            goBack();
        } else if (id == R.id.footer_loading_view) {
            loadMore();
        } else if (id == R.id.title_right_btn) {
            String userId = getCurrentUserId();
            MessageManager.markNotifyListRead(getActivity(), groupNumber, userId);
            RemoteServiceHelper.ignore(userId);
            finishCurrent();
        }
    }

    /**
     * Reads the group fields and the title flag from the arguments; onActivityCreated later loads
     * data with them. Without an arguments bundle the fields stay null and the title bar is shown.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            groupId = bundle.getString("group_id");
            groupNumber = bundle.getString("group_number");
            groupName = bundle.getString("group_name");
            groupType = bundle.getString("group_type");
            showTitleBar = bundle.getBoolean("title", true);
        }
    }

    /**
     * Starts a full load and then blocks on it inside showInitialItems, so the first page is on
     * screen when this returns. Before that, it looks up the group to set sourceType, fixes
     * messageUri and sends the server request. loading stays false, so onLoadFinished ignores the
     * task's own onPostExecute delivery.
     */
    protected void loadData(Context context) {
        if (!StringUtils.isEmpty(groupNumber)) {
            // finishActivity supplies the group table URI, which depends on useOfficialView.
            GroupInfo group = GroupInfo.find(context, finishActivity(), groupNumber, getCurrentUserId());
            if (group != null) {
                sourceType = group.getIsOver();
            }
        }

        messageUri = MessageManager.getGroupUri(groupNumber);

        loadTask = new NotifyLoadTask();
        TaskRunner.execute(loadTask, getActivity(), messageUri, groupNumber, getCurrentUserId(), 0L, false);
        // lastSyncTime is read before requestRemoteMessages so that the request carries the stored
        // value.
        lastSyncTime = UserPrefsCache.loadWaitToDoTime(groupNumber);
        requestRemoteMessages();
        showInitialItems();
    }

    /**
     * Carries a load result from the background task to the UI. unreadMessages and allMessages
     * come from the task; waitMessages is filled later by splitWaitMessages. Consumers copy the
     * elements into items with addAll, so clearLists afterwards leaves the displayed rows intact.
     */
    public class NotifyListResult {
        private List<ChatMessage> unreadMessages;
        private List<ChatMessage> allMessages;
        private boolean hasMore;
        private boolean fromCache;
        public List<ChatMessage> waitMessages;

        /**
         * Empties the two task lists in place; waitMessages is not cleared.
         */
        public void clearLists() {
            if (unreadMessages != null) {
                unreadMessages.clear();
            }
            if (allMessages != null) {
                allMessages.clear();
            }
        }

        public void setAllMessages(List<ChatMessage> allMessages) {
            this.allMessages = allMessages;
        }

        public void setHasMore(boolean hasMore) {
            this.hasMore = hasMore;
        }

        public List<ChatMessage> getAllMessages() {
            return allMessages;
        }

        public void setUnreadMessages(List<ChatMessage> unreadMessages) {
            this.unreadMessages = unreadMessages;
        }

        public void setFromCache(boolean fromCache) {
            this.fromCache = fromCache;
        }

        public List<ChatMessage> getUnreadMessages() {
            return unreadMessages;
        }

        public boolean hasMore() {
            return hasMore;
        }

        public boolean isFromCache() {
            return fromCache;
        }
    }

    /**
     * Asks MessageManager for this group's to-do list for the current user since lastSyncTime.
     * ensureHandler runs before the weak listener is obtained.
     */
    private void requestRemoteMessages() {
        ensureHandler();
        MessageManager.getInstance(getActivity()).loadAppTodoList(getCurrentUserId(), groupNumber, lastSyncTime, getWeakListener());
    }

    /**
     * The loading guard means repeated footer taps start only one task. The page is requested
     * below lastMessageTime with the load-more flag set, and onLoadFinished appends it when the
     * task delivers.
     */
    private void loadMore() {
        if (loading) {
            return;
        }
        loading = true;
        loadingBar.setVisibility(View.VISIBLE);
        footerText.setText(R.string.notify_list_loading);
        loadTask = new NotifyLoadTask();
        TaskRunner.execute(loadTask, getActivity().getApplicationContext(), this.messageUri, this.groupNumber, getCurrentUserId(), lastMessageTime, true);
    }

    /**
     * Reruns the full load and applies it synchronously: get() blocks the calling thread until the
     * task ends, then onLoadFinished rebuilds the list and clears loading. The task's own
     * onPostExecute delivery of the same result is then ignored. If get() throws, loading stays
     * true and that delivery is applied instead.
     */
    private void reload() {
        loading = true;
        loadTask = new NotifyLoadTask();
        TaskRunner.execute(loadTask, getActivity().getApplicationContext(), this.messageUri, this.groupNumber, getCurrentUserId(), 0L, false);

        try {
            onLoadFinished(loadTask.get());
        } catch (Exception e) {
        }
    }

    /**
     * Applies a result only while loading is set, clearing the flag first so each result is
     * applied once. A load-more result appends to items; a full result rebuilds items as to-do,
     * unread and read sections. The footer then offers load more or shows no more according to
     * hasMore.
     */
    private synchronized void onLoadFinished(NotifyListResult result) {
        if (!loading) {
            return;
        }
        loading = false;
        boolean hasMore = false;
        if (result != null) {
            boolean fromCache = result.isFromCache();
            final List<ChatMessage> all = result.getAllMessages();
            // A full result always starts a new list. A load-more result keeps the current list
            // and creates one only when items is null.
            if (!fromCache || items == null) {
                items = new ArrayList<Object>();
            }
            // A load-more result appends this page to items. The read header is added only
            // if none was added before.
            if (fromCache) {
                if (Utility.isNotEmpty((Collection<?>) all)) {
                    addReadedSection(items);
                    items.addAll(all);
                    ChatMessage last = all.get(all.size() - 1);
                    // The last row is the oldest, so its cTime bounds the next page. A page ending
                    // at cTime 5000 makes the next loadMore ask for cTime below 5000.
                    lastMessageTime = last.getCreateTimeLong();
                    listAdapter.setItems(items);
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                // splitWaitMessages takes type 27 rows out of unread before either section is
                // added, so no row appears in both sections.
                List<ChatMessage> unread = result.getUnreadMessages();
                if (Utility.isNotEmpty((Collection<?>) unread)) {
                    splitWaitMessages(unread, result);
                }
                if (Utility.isNotEmpty((Collection<?>) result.waitMessages)) {
                    items.add(getString(R.string.wait_to_do));
                    items.addAll(result.waitMessages);
                }
                if (Utility.isNotEmpty((Collection<?>) unread)) {
                    items.add(getString(R.string.notify_list_section_unread));
                    items.addAll(unread);
                    markAllButton.setVisibility(View.VISIBLE);
                    // Each parent id is kept once: unread rows with parents 7, 7 and 9 give [7,
                    // 9].
                    unreadIds = new ArrayList<>();
                    for (ChatMessage chatMessage : unread) {
                        String parentId = chatMessage.getParentId();
                        if (!unreadIds.contains(parentId)) {
                            unreadIds.add(parentId);
                        }
                    }
                } else {
                    markAllButton.setVisibility(View.GONE);
                    if (unreadIds != null) {
                        unreadIds.clear();
                    }
                }
                if (Utility.isNotEmpty((Collection<?>) all)) {
                    if (items == null) {
                        items = new ArrayList<Object>();
                    }
                    readedSectionAdded = true;
                    items.add(getString(R.string.notify_list_section_readed));
                    items.addAll(all);
                    ChatMessage last = all.get(all.size() - 1);
                    lastMessageTime = last.getCreateTimeLong();
                } else {
                    // Without read rows the header flag is reset and lastMessageTime becomes zero,
                    // so a later loadMore asks for the first ls -11 page.
                    readedSectionAdded = false;
                    lastMessageTime = 0;
                }
                listAdapter.setItems(items);
                listAdapter.notifyDataSetChanged();
            }

            hasMore = result.hasMore();
            result.clearLists();
        }

        // A null result leaves hasMore false, so the footer shows no more and stops responding to
        // taps.
        if (!hasMore) {
            footerView.setClickable(false);
            footerText.setText(R.string.notify_list_no_more);
        } else {
            footerView.setClickable(true);
            footerText.setText(R.string.notify_list_load_more);
        }
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Moves rows with msgType 27 out of unread into a new waitMessages list on result, dropping
     * those whose status is '4'. Example: unread [A(27, status 1), B(27, status 4), C(5, status
     * 1)] leaves unread [C] and waitMessages [A], and B is in neither. The iterator's remove lets
     * the list be edited while it is walked.
     */
    private void splitWaitMessages(List<ChatMessage> unread, NotifyListResult result) {
        List<ChatMessage> list = new ArrayList<>();
        result.waitMessages = list;
        Iterator<ChatMessage> it = unread.iterator();
        while (it.hasNext()) {
            ChatMessage cm = it.next();
            if ("27".equals(cm.msgType)) {
                if (!"4".equals(cm.status)) {
                    list.add(cm);
                }
                it.remove();
            }
        }
    }

    /**
     * Adds the read header at most once across appended pages; readedSectionAdded is the guard.
     */
    private void addReadedSection(ArrayList list) {
        if (!readedSectionAdded) {
            readedSectionAdded = true;
            list.add(getString(R.string.notify_list_section_readed));
        }
    }

    /**
     * Renders items with two view types: 1 for ChatMessage rows, using notify_list_item, and 0 for
     * any other object, shown as a header through String.valueOf. Headers are disabled, so list
     * taps reach onItemClick only for messages.
     */
    public static class NotifyListAdapter extends DividerListAdapter {

        private Context context;
        private LayoutInflater inflater;
        /**
         * Emoji icon size from the face parser, computed once and used for every emoji span in
         * titles and content.
         */
        private int iconSize;

        public NotifyListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            iconSize = EmojiSpanHelper.FaceParserFactory.getIconSize(context);
        }

        @Override
        protected int getDividerRes(int p, boolean selected) {
            if (!selected) {
                return R.drawable.bg_pref_item_divider_none;
            } else if (p == getCount() - 1) {
                return R.drawable.bg_pref_item_divider_full;
            } else {
                return R.drawable.bg_notify_list_item;
            }
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int viewType) {
            if (viewType == 1) {
                BaseViewHolder2 vh2;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.notify_list_item, parent, false);
                    vh2 = new BaseViewHolder2();
                    convertView.setTag(vh2);
                    vh2.bind(convertView);
                } else {
                    vh2 = (BaseViewHolder2) convertView.getTag();
                }
                ChatMessage item = (ChatMessage) getItem(position);
                // A type 9000 row without a sender avatar shows the avatar of the member record
                // found for the current user and "0". If that record or its avatar is missing, the
                // launcher icon is shown.
                if ("9000".equals(item.msgType) && StringUtils.isEmpty(item.getFromUserAvatar())) {
                    MemberRecord group = MemberRecord.find(context, UserInfo.getInstance().getUserId(), "0");
                    if (group != null && !StringUtils.isEmpty(group.getAvatar())) {
                        ImageLoaderUtils.displayAvatar(vh2.avatar, group.getAvatar());
                    } else {
                        vh2.avatar.setImageResource(R.drawable.ic_launcher);
                    }
                } else {
                    ImageLoaderUtils.displayAvatar(vh2.avatar, item.getFromUserAvatar());
                }
                String userName = item.getFromUserName();
                CharSequence title = item.getTitle();
                if (title == null) {
                    title = "";
                }
                // For rows with a sender name that are not type 9000, the name is put in front of
                // the title and coloured. Example: name "Sam" and title " replied" give "Sam
                // replied" with the first three characters in the link colour. Emoji spans start
                // after the name, then mentions are parsed. The colour comes from UserInfo when
                // present, otherwise from the link_text resource.
                if (userName != null && userName.length() > 0 && !"9000".equals(item.msgType)) {
                    String all = MentionUtils.toDisplayText(title.toString());
                    int color = context.getResources().getColor(R.color.link_text);
                    UserInfo userInfo = UserInfo.getInstance();
                    int linkColor = userInfo != null ? userInfo.resolveLinkColor(context) : color;
                    SpannableString spa = new SpannableString(String.format("%1$s%2$s", userName, all));
                    ForegroundColorSpan span = new ForegroundColorSpan(linkColor);
                    spa.setSpan(span, 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    EmojiSpanHelper.getInstance(context).addEmojiSpans(spa, userName.length(), iconSize);
                    MentionUtils.parseMentions(context, spa);
                    title = spa;
                }
                vh2.title.setText(title);
                // A cTime of -1 hides the time view. Rows are recycled, so visibility is set in
                // both branches.
                if (item.getCreateTimeLong().longValue() == -1) {
                    vh2.time.setVisibility(View.GONE);
                } else {
                    vh2.time.setVisibility(View.VISIBLE);
                    vh2.time.setText(TimeFormatUtil.formatRelativeDateTime(context, item.getCreateTimeLong().longValue()));
                }
                String content = item.getContent();
                // With no content and an extension that is empty or
                // approve_group_response_success, the content view is blanked and the view is
                // returned early.
                if (StringUtils.isEmpty(content) && (StringUtils.isEmpty(item.getExtension()) || item.getExtension().equals("approve_group_response_success"))) {
                    vh2.content.setText("");
                    return convertView;
                }

                // Otherwise the content is converted for display and its emoji are rendered from
                // position 0.
                String all = MentionUtils.toDisplayText(content);
                CharSequence steps = EmojiSpanHelper.getInstance(context).parseEmoji(all, 0, iconSize);
                vh2.content.setText(steps);
            } else {
                SectionViewHolder vh;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                    vh = new SectionViewHolder();
                    convertView.setTag(vh);
                    vh.bind(convertView);
                } else {
                    vh = (SectionViewHolder) convertView.getTag();
                }
                vh.text.setText(String.valueOf(getItem(position)));
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            Object type = getItem(position);
            return (type instanceof ChatMessage) ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != 0;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof String) {
            return;
        }
        final ChatMessage cm = (ChatMessage) item;
        if (cm == null) {
            return;
        }
        openMessage(cm);
    }

    /**
     * Marks the notification read, then routes by msgType 9000 first and otherwise by the
     * extension string. An unmatched extension falls through to opening the parent message. The
     * local copy of the parent is used only when it is at least as new as the notification;
     * otherwise the parent is fetched and handleResponse routes it.
     */
    private void openMessage(ChatMessage cm) {
        String parentId = cm.getParentId();
        String action = cm.getExtension();

        // Marking read happens before any routing, including for extensions that open nothing.
        markMessageRead(cm.getMsgId());

        // A type 9000 row is consumed when tapped: its content record and the matching ur and smsg
        // rows are deleted for the current user. If the extension parses as NoticeInfo with a
        // msgType and that group app exists, the app is shown in the publish footer.
        if ("9000".equals(cm.msgType)) {
            ContentRecord.remove(getActivity(), MessageManager.getGroupUri(groupNumber), cm.getMsgId(), getCurrentUserId());
            ContentQueries.delete(getActivity(), UrUris.urUri,
                    "msgId=? AND userId=?", new String[]{cm.getMsgId(), getCurrentUserId()});
            ContentQueries.delete(getActivity(), SmsgUris.contentUri,
                    "msgId=? AND userId=? AND gNO=?", new String[]{cm.getMsgId(), getCurrentUserId(), groupNumber});
            if (StringUtils.isEmpty(action)) {
                return;
            }
            NoticeInfo info = NoticeInfo.fromString(action);
            if (info != null && !StringUtils.isEmpty(info.msgType)) {
                GroupApp ga = GroupApp.find(getContext(), groupNumber, info.msgType, getCurrentUserId());
                if (ga != null) {
                    publishFooter.showApp(ga, ga.getAppType(), ga.getAppTitle());
                }
            }
            return;
        } else if ("audit".equals(action)) {
            Intent intent = NormalActivity.newAuditIntent(getActivity(), groupNumber, cm.getFromUserId());
            if (launchIfOnlyUnread(cm.getParentId(), intent)) {
                return;
            }
            startActivity(intent);
            return;
        } else if ("approveCourse".equals(action)) {
            String extensionType = cm.getExtensionType();
            if (StringUtils.isEmpty(extensionType)) {
                return;
            }
            Intent intent = NormalActivity.newCourseApplyIntent(getActivity(), cm.getExtensionType(), cm.getFromUserId());
            if (launchIfOnlyUnread(cm.getParentId(), intent)) {
                return;
            }
            startActivity(intent);
            return;
        } else if ("approveCourseResponse".equals(action)) {
            String extensionType = cm.getExtensionType();
            if (StringUtils.isEmpty(extensionType)) {
                return;
            }
            Intent intent = NormalActivity.newCourseApplyIntent(getActivity(), cm.getExtensionType(), cm.getFromUserId());
            intent.putExtra("view_course_detial_info_before_apply_success", true);
            if (launchIfOnlyUnread(cm.getParentId(), intent)) {
                return;
            }
            startActivity(intent);
            return;
        } else if ("approveGroup".equals(action)) {
            String extensionType = cm.getExtensionType();
            if (StringUtils.isEmpty(extensionType)) {
                return;
            }
            String title = cm.getTitle();
            // The name is the text after the first full-width colon in the title, or the whole
            // title when there is none: "A：B" gives "B".
            int i = title.indexOf("：");
            String name;
            if (i > -1) {
                name = title.substring(i + 1);
            } else {
                name = title;
            }
            Intent intent = ClassAndGroupApplyDetailFragment.newIntent(getActivity(), extensionType, name, cm.getContent());
            startActivity(intent);
            return;
        } else if ("approveGroupResponse".equals(action)) {
            // The result screen gets the title, a blank line and the content; a null content
            // becomes empty.
            String content = cm.getTitle() + "\n\n" + StringUtils.nullToEmpty(cm.getContent());
            Intent intent = GroupAndClassApplyAuditResultFragment.newIntent(getActivity(), groupNumber, groupName, content);
            startActivity(intent);
            return;
        } else if ("semiOpenApply".equals(action)) {
            String fromUserId = cm.getFromUserId();
            Intent intent = NormalActivity.newSemiOpenApplyIntent(getActivity(), groupNumber, fromUserId, true);
            startActivity(intent);
            return;
        } else if ("approve_group_response_success".equals(action)) {
            return;
        } else if ("semiOpenApplyWaitApprove".equals(action)) {
            return;
        } else if ("semiOpenApplyUnapprove".equals(action)) {
            return;
        } else if ("report".equals(action)) {
            // 报表
            String ext = cm.getExtensionType();
            // The extension type holds JSON for a ReportRequest. reportType "1" opens the rank
            // screen and any other value opens the table screen; a null parse result ends the tap
            // here.
            ReportRequest request = GsonUtil.getGson().fromJson(ext, ReportRequest.class);
            if (request == null) {
                return;
            }
            Boolean school = true;
            Intent i;
            if ("1".equals(request.reportType)) {
                i = CommRankFragment.newIntent(getActivity(), request.type, groupNumber, ext, school, request.templetId, cm.getTitle());
                i.putExtra("title", cm.getTitle());
            } else {
                i = CommonTableFragment.buildIntent(getActivity(), request.type, groupNumber, ext, school, request.templetId, groupType, groupId, cm.getTitle(), groupName);
                i.putExtra("school_has_bind_course", true);
            }
            if (launchIfOnlyUnread(cm.getParentId(), i)) {
                return;
            }
            startActivity(i);
            return;
        }

        // groupUri is created on first use and reused afterwards, including by handleResponse.
        if (groupUri == null) {
            groupUri = MessageManager.buildMessageUri(groupNumber);
        }
        // A notification with no parent id and no matching extension opens nothing beyond being
        // marked read.
        if (!StringUtils.isEmpty(parentId)) {
            ContentRecord record = ContentRecord.find(getActivity(), groupUri, parentId, getCurrentUserId());
            // Without a local record, systemTs is -1, so any notification with a non-negative
            // cTime fetches the parent.
            long systemTs = record != null ? record.getUpdateTime() : -1;
            // the local copy is older than the notification, fetch the message again
            if (cm.getCreateTimeLong() != null && systemTs < cm.getCreateTimeLong()) {
                // Only the newest fetch is kept; an earlier one still in flight is cancelled.
                if (pendingCall != null) {
                    pendingCall.cancel();
                }
                if (messageManager == null) {
                    messageManager = MessageManager.getInstance(getActivity().getApplicationContext());
                }
                ensureHandler();
                // The method returns right after sending the request; the screen is opened only
                // when the response is handled.
                pendingCall = messageManager.getMessageById2(parentId, groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));

                return;
            }

            String type = null;
            if (record != null) {
                type = record.getMsgType();
            }
            // Routing mirrors handleResponse, using the stored record's type, and adds type 1255
            // for the clock detail screen. The last else covers every type not matched, with
            // ViewMessage and no forced reload.
            if (sourceType != defaultSourceType) {
                startActivity(NormalActivity.newMessageDetailIntent(getActivity(), groupId, groupNumber, groupType, groupName, parentId, true,
                        MessageManager.buildMessageUri(groupNumber), useOfficialView));
            } else {
                Intent i;
                if (MessageManager.isSpecialNotifyType(type)) {
                    i = ViewOfficalAccountMessage.newIntent(getActivity(), groupId, groupNumber, groupType, groupName, parentId,
                            groupUri, useOfficialView);
                } else if (Utility.isFormMessageType(type) || "1157".equals(type) || "1161".equals(type)
                        || "1159".equals(type) || "1163".equals(type)) {
                    i = NormalActivity.newMessageDetailIntent(getActivity(), groupId, groupNumber, groupType, groupName, parentId, false,
                            MessageManager.buildMessageUri(groupNumber), useOfficialView);
                } else if ("1173".equals(type)) {
                    i = NormalActivity.newTypedMessageIntent(getActivity(), groupId, groupNumber, groupName, groupType, "1132");
                } else if ("1255".equals(type)) {
                    i = ClockDetailFragment.newIntentWithExtras(getActivity(), parentId, groupId, groupNumber, groupType, groupName);
                } else {
                    i = ViewMessage.newIntent(getActivity(), groupId, groupNumber, groupType, groupName, parentId);
                    ViewMessage.putForceReload(i, false);
                    ViewMessage.putGroupOnline(i, useOfficialView);
                }
                if (launchIfOnlyUnread(cm.getParentId(), i)) {
                    return;
                }
                startActivity(i);
            }
        }
    }

    /**
     * Starts intent and returns true when unreadIds holds exactly two parent ids and parentId is
     * the first. Example: unreadIds ["5", "8"] with parentId "5" starts it here. Callers return on
     * true and otherwise start the same intent themselves.
     */
    private boolean launchIfOnlyUnread(String parentId, Intent intent) {
        if (unreadIds != null && !unreadIds.isEmpty() && unreadIds.size() == 2
                && StringUtils.equals(parentId, unreadIds.get(0))) {
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * For a row with status 'd', adds two updates matched on current user and message id: the ur
     * row gets st 1, and the group message row gets status 'd'. A row without a sender id or id
     * adds nothing.
     */
    private void addReadOperations(ChatMessage cm, List<ContentProviderOperation> ops) {
        if (cm.getFromUserId() == null || cm.id == null) {
            return;
        }

        final String smId = String.valueOf(cm.id);
        String status = cm.status;
        if ("d".equals(status)) {
            ops.add(ContentProviderOperation.newUpdate(UrUris.urUri)
                    .withValue("st", Integer.valueOf(1))
                    .withSelection("userId=? AND msgId=?", new String[]{getCurrentUserId(), smId})
                    .build());
            ops.add(ContentProviderOperation.newUpdate(MessageManager.getGroupUri(groupNumber)).withValue("status", "d")
                    .withSelection("userId=? AND msgId=?", new String[]{getCurrentUserId(), smId})
                    .build());
        }
    }

    /**
     * Converts each ChatMessage to a Message, collects them into one list and saves that list into
     * messageUri through MessageManager. When the save result's isEnabled is true, reload is
     * posted to the list view's thread because it touches views. The subscription is handed to
     * addDisposable.
     */
    private void saveMessages(List<ChatMessage> chatMessages) {
        addDisposable(io.reactivex.Observable.fromIterable(chatMessages)
                .flatMap(new io.reactivex.functions.Function<ChatMessage, io.reactivex.ObservableSource<Message>>() {
                    @Override
                    public io.reactivex.ObservableSource<Message> apply(ChatMessage cm) {
                        Message message = new Message();
                        message.setTitle(cm.getTitle());
                        message.setGroupId(cm.groupId);
                        message.setContent(cm.getContent());
                        message.setFromUserName(cm.getFromUserName());
                        // Sender and parent ids are parsed with Long.parseLong only when
                        // non-empty, so any id that is present must be a numeric string.
                        if (StringUtils.isNotEmpty(cm.getFromUserId())) {
                            message.setFromUserId(Long.parseLong(cm.getFromUserId()));
                        }
                        message.setFromUserAvatar(cm.getFromUserAvatar());
                        if (StringUtils.isNotEmpty(cm.createTime)) {
                            message.setCreateTime(cm.createTime);
                        }
                        if (StringUtils.isNotEmpty(cm.getParentId())) {
                            message.setParentId(Long.parseLong(cm.getParentId()));
                        }
                        message.setExtension(cm.getExtension());
                        message.setExtensionType(cm.getExtensionType());
                        message.setMsgType(cm.msgType);
                        message.setStatus(cm.status);
                        message.setType(cm.type);

                        message.setId(cm.id);
                        return io.reactivex.Observable.just(message);
                    }
                })
                .collect(new Callable<List<Message>>() {
                    @Override
                    public List<Message> call() {
                        return new ArrayList<>();
                    }
                }, new io.reactivex.functions.BiConsumer<List<Message>, Message>() {
                    @Override
                    public void accept(List<Message> list, Message message) {
                        list.add(message);
                    }
                })
                .observeOn(io.reactivex.schedulers.Schedulers.computation())
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .subscribe(new io.reactivex.functions.Consumer<List<Message>>() {
                    @Override
                    public void accept(List<Message> messages) {
                        if (MessageManager.getInstance(getActivity().getApplicationContext())
                                .saveMessages(messages, getCurrentUserId(), messageUri, null, null, null, null, false, false, false, true, null).isEnabled()) {
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    reload();
                                }
                            });
                        }
                    }
                }));
    }

    /**
     * Marks the group's level-one notifications read for the current user on the RxJava IO
     * scheduler, off the main thread.
     */
    private void markAllRead() {
        io.reactivex.schedulers.Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                MessageManager.markLevelOneNotifyRead(getActivity().getApplicationContext(), groupNumber, getCurrentUserId());
            }
        });
    }

    /**
     * Marks one notification read on TaskExecutor's background thread and calls
     * RemoteServiceHelper.ignore. If marking reports a change, a local REFRESH_NOTIFY_LIST
     * broadcast is sent with this group number. The receiver from onActivityCreated answers it by
     * calling requestRemoteMessages.
     */
    private void markMessageRead(final String msgId) {
        TaskExecutor.getInstance().execute(new BackgroundTask() {
            @Override
            protected void onRun() {
                boolean be = MessageManager.markMessageNotifyRead(getActivity().getApplicationContext(), groupNumber, msgId, getCurrentUserId());
                RemoteServiceHelper.ignore(getCurrentUserId());
                if (be) {
                    Intent i = new Intent("cn.soldalix.classtree.action.REFRESH_NOTIFY_LIST");
                    i.putExtra("group_number", groupNumber);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                }
            }
        });
    }

    /**
     * Opens a message directly instead of leaving the user on a one-entry list. It acts only when
     * items is non-empty and the flag is false; showInitialItems passes whether read rows exist.
     * It opens a lone ChatMessage, or the message in a two-item list that starts with a header.
     * Example: [unread header, M] opens M, while [header, M1, M2] opens nothing and returns false.
     */
    private boolean showCachedItems(boolean hasMore) {
        if (Utility.isNotEmpty((Collection<?>) items) && !hasMore) {
            Object o = items.get(0);
            if (!(o instanceof ChatMessage) || items.size() != 1) {
                int count = items.size();
                if (count == 2 && items.get(0) instanceof String) {
                    o = items.get(1);
                } else {
                    return false;
                }
            }
            openMessage((ChatMessage) o);
            return true;
        }

        return false;
    }

    /**
     * Blocks on loadTask and builds the first screen from the full-load result, setting up
     * sections, unreadIds and lastMessageTime as onLoadFinished does. It may then jump straight
     * into a single message through showCachedItems. It attaches the adapter and sets the footer,
     * which reads notify_list_empty when items is empty. If get fails, result is null and the
     * adapter gets whatever items held before.
     */
    private void showInitialItems() {
        boolean hasMore = false;
        boolean any = false;
        NotifyListResult result = null;
        try {
            result = loadTask.get();
        } catch (Exception e) {
        }
        if (result != null) {
            List<ChatMessage> unread = result.getUnreadMessages();
            items = new ArrayList<Object>();
            if (Utility.isNotEmpty((Collection<?>) unread)) {
                splitWaitMessages(unread, result);
            }
            if (Utility.isNotEmpty((Collection<?>) result.waitMessages)) {
                items.add(getString(R.string.wait_to_do));
                items.addAll(result.waitMessages);
            }
            if (Utility.isNotEmpty((Collection<?>) unread)) {
                items.add(getString(R.string.notify_list_section_unread));
                items.addAll(unread);
                markAllButton.setVisibility(View.VISIBLE);
                unreadIds = new ArrayList<>();
            }

            // unreadIds is created only inside the same non-empty check that this loop repeats, so
            // the loop never sees it null.
            if (Utility.isNotEmpty((Collection<?>) unread)) {
                for (ChatMessage chatMessage : unread) {
                    String parentId = chatMessage.getParentId();
                    if (!unreadIds.contains(parentId)) {
                        unreadIds.add(parentId);
                    }
                }
            } else if (unreadIds != null) {
                unreadIds.clear();
            }
            List<ChatMessage> all = result.getAllMessages();
            if (Utility.isNotEmpty((Collection<?>) all)) {
                items.add(getString(R.string.notify_list_section_readed));
                items.addAll(all);
                readedSectionAdded = true;
                ChatMessage last = all.get(all.size() - 1);
                lastMessageTime = last.getCreateTimeLong();
                any = true;
            } else {
                any = false;
            }
            hasMore = result.hasMore();
            // any is true when read rows exist, which stops showCachedItems from opening anything.
            // The list is attached below in every case.
            showCachedItems(any);
        }
        // The adapter is created once and reused when refresh reloads; it is attached to the list
        // view again on every call.
        if (listAdapter == null) {
            listAdapter = new NotifyListAdapter(getActivity());
        }
        listAdapter.setItems(items);
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();

        if (!hasMore) {
            footerView.setClickable(false);
            footerText.setText(Utility.isEmpty((Collection<?>) items) ? R.string.notify_list_empty : R.string.notify_list_no_more);
        } else {
            footerView.setClickable(true);
            footerText.setText(R.string.notify_list_load_more);
        }
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notify_list_frag, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Switches the fragment to another group without recreating it. items is cleared only when the
     * group number changes. The old URI observer is replaced by one for the new group before
     * loadData reloads everything. The broadcast receiver is kept, since it compares against the
     * groupNumber field when a broadcast arrives.
     */
    public void refresh(String groupId, String groupNumber, String groupName, String groupType, boolean first, boolean showTitle) {
        if (!StringUtils.isSame(groupNumber, this.groupNumber)) {
            if (items != null) {
                items.clear();
            }
        }
        this.groupId = groupId;
        this.groupNumber = groupNumber;
        this.groupName = groupName;
        this.groupType = groupType;
        showTitleBar = showTitle;
        if (syncHelper != null) {
            syncHelper.unregister();
        }
        popFragment();
        loadData(getActivity());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View container = view.findViewById(R.id.title_bar);
        // Title bar visibility follows showTitleBar from the arguments.
        container.setVisibility(showTitleBar ? View.VISIBLE : View.GONE);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        View root = view;
        UIAction.setTitleRes(this, R.string.notify_list_title);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));

        listView = (ListView) root.findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View footer = inflater.inflate(R.layout.footer_loading_view, listView, false);
        footerView = footer.findViewById(R.id.footer_loading_view);
        footerView.setOnClickListener(this);
        footerText = (TextView) footer.findViewById(R.id.text);
        loadingBar = (ProgressBar) footer.findViewById(R.id.progress);
        listView.addFooterView(footer, null, false);

        markAllButton = UIAction.setRightTitleButton(view, R.string.notify_list_act_mark_all_readed, this);
        // The button stays hidden until a load finds unread messages.
        markAllButton.setVisibility(View.GONE);

        publishFooter = (PublishMessageFooter) view.findViewById(R.id.publish_message_footer);
        publishFooter.setVisibility(View.GONE);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (receiver != null) {
            receiver.unregister();
        }
        if (syncHelper != null) {
            syncHelper.unregister();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (items != null) {
            items.clear();
            items = null;
        }

        if (unreadIds != null) {
            unreadIds.clear();
            unreadIds = null;
        }

        if (pendingCall != null) {
            pendingCall.cancel();
            pendingCall = null;
        }
    }

    private MGReceiver receiver;

    /**
     * Creates the observer for the current group's message URI; each change posts reload to the
     * list view's thread. It is called from onActivityCreated and from refresh, which first
     * unregisters the previous observer.
     */
    protected void popFragment() {
        syncHelper = new UriObserver(getActivity(), MessageManager.getGroupUri(groupNumber), new UriObserver.ChangeListener() {
            @Override
            public void changed(boolean selfChanged) {
                // called off the main thread (no handler): reload touches views, so it is posted
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        reload();
                    }
                });
            }
        });
    }

    /**
     * Returns the group table URI used by loadData's GroupInfo lookup: ogUri when useOfficialView
     * is set, gUri otherwise.
     */
    protected Uri finishActivity() {
        if (!useOfficialView) {
            return GUris.gUri;
        } else {
            return GUris.ogUri;
        }
    }

    /**
     * The title back arrow hands off to the activity's own back handling.
     */
    protected void goBack() {
        getActivity().onBackPressed();
    }

}
