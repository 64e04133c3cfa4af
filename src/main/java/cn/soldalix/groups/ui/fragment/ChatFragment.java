/*
 * Runs one chat screen for a group, private or mailbox conversation (chat types "2", "1" and "4"),
 * reading a page of stored messages through a Cursor and drawing each row with the nested
 * ChatAdapter. onCreate reads the arguments and onViewCreated wires the list, input footer and
 * hint views. onActivityCreated needs both: it picks the message type and chat URI, runs the first
 * query, sets the adapter and registers a ContentObserver. That observer's changes reload the
 * cursor only between onStart and onStop; at other times the resumed and pendingLoad flags defer
 * the reload. Outgoing text, media and locations are saved locally by ConversationManager and then
 * handed to RemoteServiceHelper, while call invites go straight to RemoteServiceHelper. A
 * main-thread Handler pages in older history and refreshes the forbid state, a separate
 * HandlerThread marks messages read, and audio rows share one AudioPlayController whose callbacks
 * chain playback to the next received clip.
 */
package cn.soldalix.groups.ui.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.ConversationManager;
import cn.soldalix.groups.logic.IMManager;
import cn.soldalix.groups.logic.IMManager;
import cn.soldalix.groups.logic.LinkPreviewManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.content.contract.Contacts;
import cn.soldalix.groups.logic.content.contract.FileSources;
import cn.soldalix.groups.logic.content.contract.Groups;
import cn.soldalix.groups.logic.content.contract.Messages;
import cn.soldalix.groups.logic.content.entity.AudioMessage;
import cn.soldalix.groups.logic.content.ContentQueries.PersonNameQuery;
import cn.soldalix.groups.logic.content.entity.Conversation;
import cn.soldalix.groups.logic.content.ContentQueries.GroupInfo2;
import cn.soldalix.groups.logic.content.ContentQueries.GroupMember;
import cn.soldalix.groups.logic.content.entity.LocalUser;
import cn.soldalix.groups.logic.content.entity.MessageRecord;
import cn.soldalix.groups.logic.content.entity.MetaInfo;
import cn.soldalix.groups.logic.content.entity.NotifyMessage;
import cn.soldalix.groups.logic.loader.ObjectLoader;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.logic.model.ActionItem;
import cn.soldalix.groups.logic.transport.data.BandRequest;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ContentInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.LocationExtra;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.MediaInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.Position;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.BaseLocation;
import cn.soldalix.groups.ui.BaseSearchLocation;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.FileChooseMainTab;
import cn.soldalix.groups.ui.GroupChatBaseInfoFragment;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseRequestFragment;
import cn.soldalix.groups.ui.view.ActionMenu;
import cn.soldalix.groups.ui.view.AtTextHelper;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.AudioPlayView;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.ui.view.EmojiSpanHelper;
import cn.soldalix.groups.ui.view.IMListView;
import cn.soldalix.groups.ui.view.IMProgressBar;
import cn.soldalix.groups.ui.view.IMProgressTextView;
import cn.soldalix.groups.ui.view.ImFooterPanel;
import cn.soldalix.groups.ui.view.KeyboardListener;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.MediaPanel;
import cn.soldalix.groups.ui.view.ReplyListView;
import cn.soldalix.groups.ui.view.ResizingImageView;
import cn.soldalix.groups.ui.view.ScaleFixedImageView;
import cn.soldalix.groups.ui.view.TextSpanHelper;
import cn.soldalix.groups.utils.AppDialog;
import cn.soldalix.groups.utils.AudioRecorder;
import cn.soldalix.groups.utils.DateUtils;
import cn.soldalix.groups.utils.DisplayUtils;
import cn.soldalix.groups.utils.ExifUtils;
import cn.soldalix.groups.utils.FileViewLauncher;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonHolder;
import cn.soldalix.groups.utils.ImConnection;
import cn.soldalix.groups.utils.RemoteServiceHelper;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.ChatInputPanel;
import cn.soldalix.groups.utils.JsonUtils;
import cn.soldalix.groups.utils.LinkMovementMethod;
import cn.soldalix.groups.utils.Logger;
import cn.soldalix.groups.utils.MediaUtils;
import cn.soldalix.groups.utils.PermissionHelper;
import cn.soldalix.groups.ui.view.SwipeGestureDetector;
import cn.soldalix.groups.utils.SpaceItemDecoration;
import cn.soldalix.groups.utils.StorageUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TaskExecutor;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.UrlUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import app.questionnaire.PublicQuestionnaireResultFragment;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 聊天界面(群聊/单聊)
 */
@FragmentName("ChatFragment")
public class ChatFragment extends BaseRequestFragment implements View.OnClickListener, Constants.ChatTypes,
        AudioRecorder.RecordStopListener, ChatInputPanel.MediaPanelCallback, SwipeGestureDetector.SwipeListener,
        AbsListView.OnScrollListener, MediaPanel.ItemClickListener, Handler.Callback, KeyboardListener, KeyboardCallback,
        DialogInterface.OnClickListener, AbsListView.RecyclerListener, AudioBubbleView.AudioPlayController.PlayListener,
        View.OnLongClickListener, ActionMenu.OnItemClickListener, LoaderManager.LoaderCallbacks,
        FaceEditText.FaceInputListener, AtTextHelper.AtSpan.OnAtClickListener, AudioPlayView.Listener {

    /**
     * What codes for handleMessage. MSG_UPDATE_READ is only posted to updateHandler and so runs on
     * the IM-Update-Read thread; the other two are posted to the main-thread handler field.
     */
    private static final int MSG_UPDATE_READ = 0;
    private static final int MSG_LOAD_MORE_MESSAGES = 1;
    private static final int MSG_UPDATE_FORBIDDEN = 2;

    /**
     * Actions whose name starts with this prefix may be handled inside the fragment;
     * handleInternalAction strips it and compares the rest with "10014".
     */
    private static final String PREDEFINED_ACTION_PREFIX = "internal:";

    /**
     * Static so the static nested ChatAdapter can read it in getItemViewType; the value from the
     * most recent onCreate applies to every adapter. "31" makes this screen read-only and turns
     * embedded-photo rows and rows without photo, audio, file or video media into OA item rows
     * (type 21).
     */
    private static String remark;
    private FaceEditText inputEdit;
    /**
     * Content URI resolved by the first query in onActivityCreated; later reloads, history pages
     * and the next-audio lookup query this same URI.
     */
    private Uri queryUri;
    private String senderName;
    /**
     * Group chats only: per sender id, the column 4 value seen by cacheNamesFromCursor;
     * MessageCursorHelper.getAvatar returns it in place of the row's own column 4 value.
     */
    private HashMap<String, String> displayNames;
    private String senderAvatar;
    /**
     * Group chats only: per sender id, the non-empty column 3 value seen by cacheNamesFromCursor;
     * getSenderName prefers it for senders other than the local user.
     */
    private HashMap<String, String> remarkNames;
    private ConversationManager messageManager;
    /**
     * Time of the last cursor row when cacheNamesFromCursor last ran; the next run walks back only
     * over rows newer than this, so a reload rescans just the new messages.
     */
    private long lastLoadedTime;
    private ArrayList<MediaPanel.PanelItem> mediaItems;
    /**
     * 是否单聊
     */
    private boolean isPrivateChat;
    /**
     * Set in onActivityCreated: "1008" for groups, "1038" for chat type "4" and "1009" otherwise.
     * It selects the chat URI, the query and the type sent with text messages.
     */
    private String msgType;
    /**
     * Set by onCreate when the chat id or chat type argument is missing; view and activity setup
     * then return at once while the activity finishes.
     */
    private boolean invalidArgs;
    /**
     * Cursor currently bound to the adapter; each reload replaces it, and adapter.changeCursor
     * closes the previous one.
     */
    private Cursor cursor;
    private ActionMenu messageMenu;
    private Uri chatUri;
    /**
     * Content of the text or link row last long-pressed; the copy menu item copies it with @ tags
     * removed.
     */
    private String copyText;
    /**
     * Holds the local user's avatar as returned by LocalUser.getAvatar, not a name;
     * MessageCursorHelper returns it for rows the local user sent.
     */
    private String selfName;
    private ChatAdapter adapter;
    private MessageCursorHelper cursorHelper;
    private MessageObserver contentObserver;
    /**
     * Time (column 7) of the first row of the last loaded cursor, or 0 when that row has status
     * -12, -13 or -14; reloadCursor passes it to the message query.
     */
    private long firstMsgTime;
    /**
     * True from the moment a history page is scheduled until loadMoreMessages or
     * scrollToNewMessages binds the new cursor, so further scrolling cannot queue a second page.
     */
    private boolean loadingHistory;
    /**
     * Created lazily by scheduleReadUpdate and quit in onDestroyView; updateHandler runs
     * MSG_UPDATE_READ on this thread's looper, so marking messages read stays off the main thread.
     */
    private HandlerThread updateThread;
    private Handler updateHandler;
    /**
     * True when refreshForbidSetting finds the local user is an admin of the group. It lets the
     * user revoke other members' recent messages, adds the forbid menu item and makes
     * checkForbidState load forbidInfo.
     */
    private boolean hasForbidSetting;
    private String localUserId;
    /** 输入 @ 时的位置 */
    private int pendingInsertPos;
    private String groupId;
    private String groupName;
    private View newMsgView;
    /**
     * True between onStart and onStop. It is read and written only inside methods synchronized on
     * this fragment, together with pendingLoad.
     */
    private boolean resumed;
    private TextView newMsgCountText;
    /**
     * Set when the message URI changed while the fragment was stopped; onStart then reloads the
     * cursor and the unread hint once.
     */
    private boolean pendingLoad;
    /**
     * Unread summary for this chat from loadUnreadInfo. Its unread count drives the hint, the jump
     * to new messages and hiding the hint while scrolling, and the adapter uses its first unread
     * id for the marker row.
     */
    private ConversationManager.UnreadCounter.Info unreadInfo;
    /** 显示未读消息的动画 */
    private Animation showAnim;
    /** 隐藏未读消息的动画 */
    private Animation hideAnim;
    /**
     * Argument flag; with chat id "0" it marks the robot conversation, which enables the robot,
     * shows the FAQ strip, drops video chat and points the info button at the help page.
     */
    private boolean onlineServer;
    private MessageManager msgHelper;
    /** 广播接收器 */
    private RefreshReceiver refreshReceiver;
    private ActionMenu callPopup;
    /**
     * Global "m_is_forbid_setting" metadata, loaded only for group admins. Its value is the forbid
     * dialog's text and a precondition for the forbid menu item, and its default value gives the
     * forbid length in days used by refreshForbidden.
     */
    private MetaInfo forbidInfo;
    private AppDialog forbidDialog;
    private ForbidReceiver forbidReceiver;
    /** 是否被禁言 */
    private boolean forbidden;
    /** 禁言状态控件 */
    private ViewStub forbiddenStub;
    /** 禁言状态提示框 */
    private TextView forbiddenNoticeText;
    private AppDialog forbidNoticeDialog;
    /**
     * Set only when video chat is chosen in the media panel; onPermissionsGranted opens the call
     * popup when the granted list has as many entries as this array.
     */
    private String[] permissions;
    /**
     * True only while the text from request 273 is being sent, so markSystemNotice tags that one
     * message with sub type "121801", which the adapter draws as a band row (type 20).
     */
    private boolean sendingNotice;
    /**
     * Set from response 16 when the user has a card of type "9". In a private chat it adds the "4"
     * item to the media panel, but only if it is set before the panel list is first built.
     */
    private boolean hasVBand;
    /**
     * Most recent MediaDownloadTask; onDestroyView cancels it through Utility.cancelTask.
     */
    private AsyncTask mediaTask;
    private QuestionAdapter questionAdapter;
    private View questionLayout;
    private View rootView;
    /**
     * Taken from the image picker's "select_original" flag; when true, addMediaFiles sends picked
     * files without compressing them.
     */
    protected boolean keepOriginal;
    private RecyclerView questionList;
    private String chatType;
    /**
     * Derived from remark "31" in onCreate. A read-only chat hides the input footer and the
     * title's right button and skips the private-chat info requests.
     */
    public boolean readOnly;
    private String chatId;
    /**
     * The "id" parameter of the pending questionnaire action; if the questionnaire is not yet
     * joined, it is used as the message id when looking up a server id.
     */
    private String pendingUserId;
    private String chatName;
    /**
     * Message id captured by showResendConfirm and read by onClick(DialogInterface, int) when the
     * resend dialog is confirmed.
     */
    private String pendingMsgId;
    /**
     * Action held while its questionnaire detail request runs; the QuestionInfo response branch
     * reads its params or hands it to Utility.handleAction.
     */
    private ActionItem pendingAction;
    private String chatAvatar;
    private AppDialog resendDialog;
    /**
     * Session id passed to every message query; starts from the arguments and is replaced by
     * updateChatTitle from column 14 of the loaded rows.
     */
    private String sessionId;
    private AppDialog deleteDialog;
    /**
     * Group number from the arguments. For a group chat onActivityCreated overwrites it with
     * chatId, and for chat type "4" it is the section passed to message queries.
     */
    private String groupNumber;
    /** 音频播放器 */
    private AudioBubbleView.AudioPlayController audioPlayer;
    private IMListView listView;
    /**
     * Id and sender of the row last long-pressed; the message menu actions act on these two
     * fields.
     */
    private String selectedMsgId;
    private View headView;
    private String selectedFromUserId;
    /**
     * Header shown when the chat has no messages; once it is set, reloadCursor does not add
     * another one.
     */
    private View emptyNoticeView;
    /** 播放音频的消息发送的时间 */
    private long audioMsgTime;
    private ChatInputPanel footerPanel;
    /** 播放的音频消息是否是自己发送的，是则不连续播放下一条 */
    private boolean audioAutoPlay;
    /**
     * True when no item lies below the visible ones; reloadCursor scrolls to the end only when the
     * user was already there.
     */
    private boolean atBottom = true;
    /** 第一条可见消息的位置 */
    private int firstVisible = 0;
    /**
     * Item count from the last onScroll, headers included, used to locate the first unread row.
     */
    private int totalCount = 0;
    /** 要加载的消息数 */
    private int pageSize = 30;
    /**
     * Row count of the most recently bound cursor.
     */
    private int loadedCount = 0;
    /**
     * Main-thread handler with this fragment as its callback; it runs history loading and forbid
     * refreshes.
     */
    private Handler handler = new Handler(this);
    /**
     * Argument flag; when false, a private chat gets no info button in its title bar.
     */
    private boolean enableRemark = true;

    /**
     * Group chats only: asks GroupMember whether the local user is an admin of chatId, passing the
     * local id as both the member and the viewer. For other chat types the field keeps its default
     * of false.
     */
    private void refreshForbidSetting() {
        if ("2".equals(chatType) && !StringUtils.isEmpty(chatId)) {
            String localId = getLocalId();
            hasForbidSetting = GroupMember.isAdmin(getActivity(), chatId, localId, localId);
        }
    }

    /**
     * Re-queries the unread summary and redraws the hint from it; onStart runs this after a
     * deferred reload.
     */
    private void refreshAll() {
        loadUnreadInfo();
        updateNewMsgHint();
    }

    /**
     * Does nothing before onViewCreated has found the hint view. The hide animation is loaded once
     * and reused, and the view is set GONE right after it starts.
     */
    private void hideNewMsgHint() {
        if (newMsgView == null) {
            return;
        }
        if (hideAnim == null) {
            hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.chat_new_msg_hidden);
        }
        newMsgView.setAnimation(hideAnim);
        hideAnim.start();
        newMsgView.setVisibility(View.GONE);
    }

    /**
     * The hint shows only for 10 or more unread messages: with 12 unread it shows the count text
     * for 12, and with 9 it is hidden and its text cleared. It also turns the adapter's marker
     * flag off, so the new-message label appears only after the user taps the hint. newMsgView
     * must already be found by onViewCreated.
     */
    private void updateNewMsgHint() {
        if (unreadInfo != null && unreadInfo.getUnreadCount() >= 10) {
            newMsgView.setVisibility(View.VISIBLE);
            showNewMsgHint();
            newMsgCountText.setText(getString(R.string.chat_new_msg_count, unreadInfo.getUnreadCount()));
        } else {
            newMsgView.setVisibility(View.GONE);
            newMsgCountText.setText("");
        }
        if (adapter != null) {
            adapter.setUnreadInfo(unreadInfo);
            adapter.setShowUnreadHint(false);
        }
    }

    /**
     * Called by MessageObserver on the main thread. It is synchronized with onStart and onStop, so
     * each change either reloads now or sets pendingLoad for the next onStart.
     */
    private synchronized void syncCursorOnChange() {
        if (resumed) {
            reloadCursor();
        } else {
            pendingLoad = true;
        }
    }

    /**
     * 根据当前选择的音频播放条目，自动选择下一个条目进行播放
     */
    private void playNextAudio() {
        // Chains to the next clip only when the finished one was received (audioAutoPlay false)
        // and its time is known; after an own clip, or when no later clip exists, playback stops.
        // The next clip's record is updated in the background through MediaDownloadTask and it is
        // played with fromSelf false, so the chain can continue after it.
        if (!audioAutoPlay && audioMsgTime > 0L) {
            AudioMessage next = ConversationManager.queryNextAudio(getActivity(), queryUri, chatId, audioMsgTime,
                    getLocalId());
            if (next != null) {
                String audioId = next.getMsgId();
                mediaTask = new MediaDownloadTask();
                TaskExecutor.execute(mediaTask, getActivity().getApplicationContext(), chatUri, audioId, getLocalId());
                playAudioMessage(audioId, next.getLocalPath(), next.getFileId(), next.getTime(),
                        next.getAttachmentId(), false, next.getDownloadProgress());
                return;
            }
        }
        stopAudio();
    }

    /**
     * Focuses inputEdit when no EditText holds focus, then shows the soft keyboard 50 ms later.
     * The Runnable looks up the view and focus again because the fragment may have lost its view
     * in between.
     */
    private void showKeyboardDelayed() {
        View view = getView();
        if (view == null) {
            return;
        }
        View focus = view.findFocus();
        if (!(focus instanceof EditText)) {
            if (inputEdit != null) {
                inputEdit.requestFocus();
                focus = inputEdit;
            }
        }
        if (focus instanceof EditText) {
            focus.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View view = getView();
                    if (view == null) {
                        return;
                    }
                    View focus = view.findFocus();
                    if (focus != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
            }, 50L);
        }
    }

    /**
     * Debounces marking read: each call removes the pending MSG_UPDATE_READ and posts a new one
     * 500 ms later, so a burst of reloads produces a single markRead. When the thread does not
     * exist yet and the fragment is not added, nothing is scheduled.
     */
    private synchronized void scheduleReadUpdate() {
        if (updateThread == null) {
            if (!isAdded()) {
                return;
            }
            updateThread = new HandlerThread("IM-Update-Read");
            updateThread.start();
            updateHandler = new Handler(updateThread.getLooper(), this);
        }
        updateHandler.removeMessages(MSG_UPDATE_READ);
        updateHandler.sendEmptyMessageDelayed(MSG_UPDATE_READ, 500L);
    }

    /**
     * Picks the unread source by chat type: the group's unread URI for "2", the mailbox URI for
     * "4", the general message URI otherwise. The mailbox query is also filtered by groupNumber.
     */
    private void loadUnreadInfo() {
        Uri unreadUri = Messages.CONTENT_URI;
        if ("2".equals(chatType)) {
            unreadUri = ConversationManager.getGroupUnreadUri(chatId);
        } else if ("4".equals(chatType)) {
            unreadUri = Messages.MAILBOX_URI;
        }
        if ("4".equals(chatType)) {
            unreadInfo = ConversationManager.UnreadCounter.queryForReceiver(getActivity(), unreadUri, chatId,
                    groupNumber, getLocalId());
        } else {
            unreadInfo = ConversationManager.UnreadCounter.query(getActivity(), unreadUri, chatId, getLocalId());
        }
    }

    /**
     * Re-runs the message query with the current pageSize and firstMsgTime, updating sessionId and
     * the name caches before swapping the cursor. It scrolls to the end only if the user was
     * already at the bottom, schedules a read update, and adds the empty-chat header once if no
     * rows came back.
     */
    private void reloadCursor() {
        String section = "4".equals(chatType) ? groupNumber : null;
        Cursor newCursor = IMManager.MessageQuery.queryMessages(getActivity(), queryUri, sessionId, chatId,
                msgType, pageSize, firstMsgTime, getLocalId(), section).getCursor();
        updateChatTitle(newCursor);
        cacheNamesFromCursor(newCursor);
        cursor = newCursor;
        if (newCursor != null) {
            loadedCount = newCursor.getCount();
        }
        adapter.changeCursor(newCursor);
        if (atBottom && listView.getCount() > 0) {
            listView.scrollToBottom();
        }
        scheduleReadUpdate();
        if (emptyNoticeView == null) {
            if (cursor == null || cursor.getCount() <= 0) {
                addNotifyHeader();
            }
        }
    }

    /**
     * Loads the next history page by widening the query: pageSize becomes loadedCount + 20 (30
     * loaded gives 50) and no time bound is passed. The scroll offset must be computed before
     * changeCursor because computeScrollOffset reads the adapter's old count, and the header
     * offset after it, so the row the user was reading stays in place on API 21 and later.
     * loadingHistory is cleared only once a usable cursor is bound.
     */
    @TargetApi(21)
    private void loadMoreMessages() {
        pageSize = loadedCount + 20;
        String section = "4".equals(chatType) ? groupNumber : null;
        Cursor newCursor = IMManager.MessageQuery.queryMessages(getActivity(), queryUri, sessionId, chatId,
                msgType, pageSize, 0L, getLocalId(), section).getCursor();
        if (newCursor != null && !newCursor.isClosed()) {
            loadedCount = newCursor.getCount();
            updateChatTitle(newCursor);
            cacheNamesFromCursor(newCursor);
            cursor = newCursor;
            int headerViewsCount = listView.getHeaderViewsCount();
            int positionInList = listView.getFirstVisiblePosition();
            int offsetInList = computeScrollOffset(newCursor.getCount(), positionInList);
            adapter.changeCursor(newCursor);
            int offsetInView = computeHeaderOffset(positionInList, offsetInList);
            // Hides the loading header that onScrollStateChanged showed when the page was
            // requested.
            headView.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                listView.setSelectionFromTop(offsetInList + headerViewsCount, offsetInView);
            }
            loadingHistory = false;
        }
    }

    /**
     * Brings the first unread message into view. If enough rows are loaded it selects loadedCount
     * + headers − unread: 30 loaded, 1 header and 12 unread give position 19. Otherwise it reloads
     * exactly unread-count rows, so the first unread message is the first row, and selects
     * position 0.
     */
    private void scrollToNewMessages() {
        if (unreadInfo == null) {
            return;
        }
        int headerViewsCount = listView.getHeaderViewsCount();
        if (loadedCount >= unreadInfo.getUnreadCount()) {
            adapter.changeCursor(cursor);
            listView.setSelection(loadedCount + headerViewsCount - unreadInfo.getUnreadCount());
            return;
        }
        pageSize = unreadInfo.getUnreadCount();
        String section = "4".equals(chatType) ? groupNumber : null;
        Cursor newCursor = IMManager.MessageQuery.queryMessages(getActivity(), queryUri, sessionId, chatId,
                msgType, pageSize, 0L, getLocalId(), section).getCursor();
        if (newCursor == null) {
            return;
        }
        loadedCount = newCursor.getCount();
        updateChatTitle(newCursor);
        cacheNamesFromCursor(newCursor);
        cursor = newCursor;
        adapter.changeCursor(newCursor);
        listView.setSelection(0);
        loadingHistory = false;
    }

    /**
     * Registers the status receiver once; it stays registered until onDestroyView, and it only
     * hides the loading state shown by sendCallInvite.
     */
    private void registerRefreshReceiver() {
        if (refreshReceiver == null) {
            refreshReceiver = new RefreshReceiver();
            IMManager.registerStatusReceiver(getActivity(), refreshReceiver);
        }
    }

    private void showNewMsgHint() {
        if (newMsgView == null) {
            return;
        }
        if (showAnim == null) {
            showAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.chat_new_msg_show);
        }
        newMsgView.setAnimation(showAnim);
        newMsgView.setVisibility(View.VISIBLE);
        showAnim.start();
    }

    /**
     * Built once; ids 0 and 1 become the "LIVE" and "VOICE" call types in onMenuItemClick.
     */
    private void showCallPopup() {
        if (callPopup == null) {
            callPopup = new ActionMenu(getActivity());
            callPopup.addItem(0, R.string.im_footer_panel_video_chat);
            callPopup.addItem(1, R.string.im_footer_panel_audio_chat);
            callPopup.setOnItemClickListener(this);
        }
        callPopup.show();
    }

    /**
     * Clears the adapter's highlight and redraws only if a clip is marked as playing, then
     * releases the player; the controller object is kept and reused for the next clip.
     */
    private void stopAudio() {
        if (adapter != null && adapter.getPlayingId() != null) {
            adapter.setPlayingId(null, false);
            adapter.notifyDataSetChanged();
        }
        if (audioPlayer != null) {
            audioPlayer.release();
        }
    }

    /**
     * Revokes the selected message on the server with a Message whose action is "d", whose id is
     * the record's msg id parsed as a long and, in a group, whose group number is set. The playing
     * clip is stopped first if it is this message, and the reply comes back through
     * onRequestResponse by way of a weak-reference listener.
     */
    private void confirmDeleteMessage() {
        if (selectedMsgId == null) {
            return;
        }
        String localId = getLocalId();
        MessageRecord record = MessageRecord.query(getActivity(), chatUri, selectedMsgId, localId);
        if (record == null) {
            return;
        }
        if (adapter != null && StringUtils.equals(selectedMsgId, adapter.getPlayingId())) {
            stopAudio();
        }
        Message message = new Message();
        message.setId(Long.valueOf(Long.parseLong(record.getMsgId())));
        if ("2".equals(chatType)) {
            message.setGroupNumber(chatId);
        }
        message.setAction("d");
        message.setMsgType(msgType);
        message.setClientId(MessageManager.randomId());
        showLoading();
        showProgress(R.string.submitting_data, false);
        ConversationManager.getInstance(getActivity().getApplicationContext())
                .revokeMessage(message, record.getRowId(), getLocalId(), new WeakRefResponseListener(this));
    }

    /**
     * Group chats only. Walks backwards from the last row while row times stay above
     * lastLoadedTime, storing columns 3 and 4 for each other sender the first time it is met; a
     * row with an empty column 3 is passed over. With lastLoadedTime 1000 and rows timed 900, 1100
     * and 1200, it reads 1200 and 1100 and stops at 900, and lastLoadedTime becomes 1200.
     */
    private void cacheNamesFromCursor(Cursor cursor) {
        if (!"2".equals(chatType) || cursor == null || !cursor.moveToLast()) {
            return;
        }
        if (remarkNames == null) {
            remarkNames = new HashMap<>();
        }
        if (displayNames == null) {
            displayNames = new HashMap<>();
        }
        long time = cursorHelper.getTime(cursor);
        ArrayList<String> tempList = null;
        long bookmark = time;
        while (bookmark > lastLoadedTime) {
            String userId = cursorHelper.getFromUserId(cursor);
            if (!localUserId.equals(userId) && (tempList == null || !tempList.contains(userId))) {
                String remark = cursor.getString(3);
                // 跳过没有备注名的
                if (StringUtils.isEmpty(remark)) {
                    if (!cursor.moveToPrevious()) {
                        break;
                    }
                    continue;
                }
                String name = cursor.getString(4);
                remarkNames.put(userId, remark);
                displayNames.put(userId, name);
                if (tempList == null) {
                    tempList = new ArrayList<>();
                }
                tempList.add(userId);
            }
            if (!cursor.moveToPrevious()) {
                break;
            }
            bookmark = cursorHelper.getTime(cursor);
        }
        // tempList only keeps the same sender from being stored twice within one run.
        if (tempList != null) {
            tempList.clear();
        }
        lastLoadedTime = time;
    }

    /**
     * Handles a tap on an audio bubble. A tap on the clip already playing, or with no storage
     * available, stops playback. The row is re-read at the view's list position and must still
     * carry the same msg id, since list views are recycled. Type 5 (own clip) sets fromSelf, which
     * ends chaining after it, and a clip with status -10 is updated in the background while its
     * unread dot is hidden at once.
     */
    private void onAudioItemClick(View view, View parent, String md5) {
        if (parent == null) {
            return;
        }
        if (StringUtils.equals(md5, adapter.getPlayingId()) || !Utility.checkSdcardAvailable((Context) getActivity())) {
            stopAudio();
            return;
        }
        int position = listView.getPositionForView(parent);
        Cursor cp = (Cursor) listView.getItemAtPosition(position);
        if (cp == null || cp.isClosed()) {
            stopAudio();
            return;
        }
        if (!StringUtils.equals(md5, cursorHelper.getMsgId(cp))) {
            stopAudio();
            return;
        }
        if (audioPlayer == null) {
            audioPlayer = new AudioBubbleView.AudioPlayController(getActivity(), this);
        }
        String localPath = cursorHelper.getLocalPath(cp);
        String fileId = cursorHelper.getFileId(cp);
        int status = cursorHelper.getStatus(cp);
        long time = cursorHelper.getTime(cp);
        boolean fromSelf = 5 == ((Integer) parent.getTag(R.id.tag_item_view_type)).intValue();
        if (status == -10) {
            mediaTask = new MediaDownloadTask();
            TaskExecutor.execute(mediaTask, getActivity().getApplicationContext(), chatUri, md5, getLocalId());
            ImageView unreadView = ((ChatAdapter.AudioViewHolder) parent.getTag()).unread;
            if (unreadView != null) {
                unreadView.setVisibility(View.GONE);
            }
        }
        playAudioMessage(md5, localPath, fileId, time, cursorHelper.getAttachmentId(cp), fromSelf,
                cursorHelper.getDownloadProgress(cp));
    }

    /**
     * The button's tag is the row view built by the adapter. An internal action is tried first;
     * otherwise Utility.handleAction runs it with the server id of the row's message.
     */
    private void handleActionTag(View v, ActionItem actionTag) {
        View parent = (View) v.getTag();
        if (parent == null) {
            return;
        }
        if (handleInternalAction(actionTag)) {
            return;
        }
        String msgId = (String) parent.getTag(R.id.tag_obj);
        Utility.handleAction(actionTag, this, null,
                MessageRecord.getServerId(getActivity(), chatUri, msgId, getLocalId()), null, null);
    }

    /**
     * 刷新禁言状态提示
     *
     * @param info 禁言信息对象
     */
    private void refreshForbidden(MetaInfo info) {
        // When forbidden, hides the input footer and shows the notice (inflating the stub on first
        // use) with the days left; otherwise shows the footer again and hides the notice. info
        // must be non-null when forbidden, which checkForbidState ensures because it sets
        // forbidden only for a non-null record.
        if (forbidden) {
            footerPanel.hidePanel();
            footerPanel.setVisibility(View.INVISIBLE);
            if (forbiddenNoticeText == null) {
                forbiddenNoticeText = (TextView) forbiddenStub.inflate();
                if (forbiddenNoticeText == null) {
                    return;
                }
                forbiddenNoticeText.setClickable(true);
            }
            forbiddenNoticeText.setVisibility(View.VISIBLE);
            // The metadata value is parsed as the forbid start date. The length in days comes from
            // forbidInfo's default value, with 5 used when there is no setting, the value is empty
            // or it is not a number.
            String endTime = info.getValue();
            Date startDate = DateUtils.parseDate(getActivity(), endTime);
            int after;
            if (startDate != null) {
                int totalDay;
                if (forbidInfo != null) {
                    String defaultValue = forbidInfo.getDefaultValue();
                    if (!StringUtils.isEmpty(defaultValue)) {
                        try {
                            totalDay = Integer.parseInt(defaultValue);
                        } catch (Exception e) {
                            Logger.error("ChatFragment", "refreshForbiddenState parseInt error", e);
                            totalDay = 5;
                        }
                    } else {
                        totalDay = 5;
                    }
                } else {
                    totalDay = 5;
                }
                // Both ends are cut to midnight so the difference is in whole days: a start 3 days
                // ago with a length of 5 gives 5 − 3 = 2. Any result below 1, such as an expired
                // forbid, shows 1, and so does an unparsable start date.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long today = calendar.getTimeInMillis();
                calendar.setTime(startDate);
                calendar.add(Calendar.DATE, totalDay);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                after = (int) ((calendar.getTimeInMillis() - today) / 24L / 60L / 60L / 1000L);
                if (after < 1) {
                    after = 1;
                }
            } else {
                after = 1;
            }
            forbiddenNoticeText.setText(getString(R.string.chat_forbidden_notice, after));
        } else {
            footerPanel.setVisibility(View.VISIBLE);
            if (forbiddenNoticeText != null) {
                forbiddenNoticeText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tags the message with sub type "121801" only while sendingNotice is set during the send of
     * request 273's text.
     */
    private void markSystemNotice(Message message) {
        if (message == null) {
            return;
        }
        if (sendingNotice) {
            message.setSubType("121801");
        }
    }

    /**
     * Opens the praxis detail for notify type PRAXIS and the message detail for every other type.
     */
    private void openMessageTarget(String msgId, int type, String groupNumber, String title) {
        startActivity(Constants.NotifyType.PRAXIS.intValue() != type
                ? NormalActivity.messageDetail(getActivity(), groupNumber, msgId, title)
                : NormalActivity.praxisDetail(getActivity(), msgId, groupNumber));
    }

    /**
     * Chooses the audio source in order: a non-empty local file; else, when the message has a file
     * id, a non-empty copy the player already mapped for this msg id; else the remote file id and
     * attachment id, which makes the adapter show a loading state. With neither a local file nor a
     * file id, playback stops. The player must exist before this runs.
     */
    private void playAudioMessage(String md5, String localPath, String fileId, long time, String attachmentId,
                                  boolean fromSelf, int downloadProgress) {
        if (!StringUtils.isEmpty(localPath)) {
            File file = new File(localPath);
            if (file.exists() && file.length() > 0L) {
                startAudioPlayback(md5, localPath, null, false, null, time, fromSelf);
                return;
            }
        }
        if (!StringUtils.isEmpty(fileId)) {
            String cachePath = audioPlayer != null ? audioPlayer.getMappedId(md5) : null;
            File file;
            String url;
            boolean fromRemote;
            String remoteId;
            if (!StringUtils.isEmpty(cachePath) && (file = new File(cachePath)).exists() && file.length() > 0L) {
                url = null;
                fromRemote = false;
                remoteId = null;
            } else {
                cachePath = null;
                fromRemote = true;
                url = fileId;
                remoteId = attachmentId;
            }
            startAudioPlayback(md5, cachePath, url, fromRemote, remoteId, time, fromSelf);
        } else {
            stopAudio();
        }
    }

    /**
     * Saves the clip's time and sender side before starting, so the completion and download
     * callbacks can continue the chain from it.
     */
    private void startAudioPlayback(String md5, String localPath, String url, boolean fromRemote,
                                    String attachmentId, long time, boolean fromSelf) {
        audioMsgTime = time;
        audioAutoPlay = fromSelf;
        adapter.setPlayingId(md5, fromRemote);
        adapter.notifyDataSetChanged();
        audioPlayer.play(localPath, url, md5, attachmentId);
    }

    /**
     * Builds and sends one message from text, one media item or a position, returning false only
     * when saving it locally fails. Group text has its @ users moved into the at list and the tags
     * stripped. Text is sent with its JSON and the chat's message type; media, or a text whose
     * first send threw, is sent with no data, and a failure there marks the record failed.
     */
    private boolean sendChatMessage(Editable text, Media media, Position position) {
        Message message = new Message();
        Utility.fillSenderInfo(message);
        // "3003" is the type the message is saved with; text messages switch to msgType just
        // before sending.
        message.setMsgType("3003");
        message.setFromUserName(senderName);
        message.setFromUserAvatar(senderAvatar);
        if (text != null) {
            String content = text.toString().trim();
            if ("2".equals(chatType)) {
                ArrayList<String> receivers = new ArrayList<>();
                String value = AtTextHelper.extractAtUsers(text, receivers);
                if (value != null) {
                    content = value.trim();
                }
                if (!receivers.isEmpty()) {
                    message.setAtUsers(receivers);
                }
                content = AtTextHelper.removeAtTags(content);
            }
            message.setContent(content);
        }
        String localId = getLocalId();
        if ("2".equals(chatType)) {
            message.setGroupNumber(chatId);
        } else {
            // Private and mailbox chats address a user, so chatId must parse as a long; a group
            // number argument is still attached when present.
            message.setToUserId(Long.valueOf(Long.parseLong(chatId)));
            message.setToUserName(chatName);
            message.setToUserAvatar(chatAvatar);
            if (!StringUtils.isEmpty(groupNumber)) {
                message.setGroupNumber(groupNumber);
            }
        }
        if (media != null) {
            ArrayList<Media> medias = new ArrayList<>();
            medias.add(media);
            message.setMedias(medias);
        }
        // A location message carries the position in its extension JSON and uses the place name as
        // its content, replacing any text.
        if (position != null) {
            message.setSubType("position");
            LocationExtra locationMessage = new LocationExtra();
            locationMessage.setPosition(position);
            message.setExtension(locationMessage.toJson());
            message.setContent(position.getName());
        }
        markSystemNotice(message);
        MessageRecord info = messageManager.saveMessage(message, chatId, chatType, localId);
        if (info != null) {
            boolean sendWithData = false;
            if (media == null) {
                message.setMsgType(msgType);
                try {
                    RemoteServiceHelper.sendRemote(info.getRowId(), info.getMsgId(), msgType, info.getTarget(), localId,
                            message.toJsonString());
                    sendWithData = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!sendWithData) {
                try {
                    RemoteServiceHelper.sendRemote(info.getRowId(), info.getMsgId(), msgType, info.getTarget(), localId,
                            null);
                } catch (Exception e) {
                    Logger.error("ChatFragment", "sendIMMessage error", e);
                    MessageRecord.markFailed(getActivity(), ConversationManager.getChatUri(msgType, groupNumber),
                            info.getMsgId(), localId);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Handles only "internal:10014": it keeps the action and its "id" parameter and requests the
     * questionnaire detail, whose QuestionInfo response decides what opens. Any other action, or
     * params that do not parse, return false so the caller runs the generic handler.
     */
    private boolean handleInternalAction(ActionItem actionTag) {
        if (actionTag == null) {
            return false;
        }
        String actionType = actionTag.getAction();
        if (StringUtils.isEmpty(actionType)) {
            return false;
        }
        if (actionType.startsWith(PREDEFINED_ACTION_PREFIX)
                && "10014".equals(actionType.substring(PREDEFINED_ACTION_PREFIX.length()))) {
            JsonObject params = JsonUtils.parseObject(actionTag.getParams());
            if (params == null) {
                return false;
            }
            pendingAction = actionTag;
            pendingUserId = JsonUtils.getString(params, "id", (String) null);
            MessageManager.getInstance(getActivity()).getPublicQuestionnaireDetail(getLocalId(), pendingUserId,
                    getResponseListener());
            return true;
        }
        return false;
    }

    /**
     * Despite its name it sets sessionId and firstMsgTime, not a title. firstMsgTime comes from
     * the first row unless that row's status is -12, -13 or -14, in which case it is 0. sessionId
     * takes column 14 of the last row, falling back to the first row, and is left unchanged when
     * both are empty.
     */
    private void updateChatTitle(Cursor cursor) {
        if (cursor != null) {
            String title = null;
            String bestMatch;
            if (cursor.moveToFirst()) {
                int logType = cursor.getInt(8);
                if (-13 != logType && -12 != logType && -14 != logType) {
                    firstMsgTime = cursor.getLong(7);
                } else {
                    firstMsgTime = 0L;
                }
                bestMatch = cursor.getString(14);
            } else {
                bestMatch = null;
            }
            if (cursor.moveToLast()) {
                title = cursor.getString(14);
            }
            if (!StringUtils.isEmpty(title)) {
                sessionId = title;
            } else if (!StringUtils.isEmpty(bestMatch)) {
                sessionId = bestMatch;
            }
        }
    }

    /**
     * Office and text files open in a web preview by file id. Other files open through
     * FileViewLauncher with a path the adapter learned from result 3 if that file still exists,
     * else the stored local path. A size that is not a number is passed as 0, and the last two
     * arguments are true and 3 for a file another user sent, false and 0 for the local user's own.
     */
    private void onFileItemClick(View view, View parent, String md5) {
        if (parent == null) {
            return;
        }
        if (!Utility.checkSdcardAvailable((Context) getActivity())) {
            return;
        }
        int position = listView.getPositionForView(parent);
        Cursor cp = (Cursor) listView.getItemAtPosition(position);
        if (cp != null && !cp.isClosed()) {
            String senderId = cursorHelper.getFromUserId(cp);
            String attachmentId = cursorHelper.getAttachmentId(cp);
            String localPath = cursorHelper.getLocalPath(cp);
            String fileId = cursorHelper.getFileId(cp);
            String localCache;
            if (adapter == null || StringUtils.isEmpty(localCache = adapter.getLocalFile(attachmentId))
                    || !new File(localCache).exists()) {
                localCache = localPath;
            }
            String fileName = cursorHelper.getFileName(cp);
            if (Utility.isOfficeOrTextFile(fileName)) {
                Intent intent = ViewWebPage.newIntent(getActivity(), fileName,
                        ApiUrls.formatUrl("/commons/file/view/%1$s", new Object[]{fileId}));
                ViewWebPage.putAttachmentId(intent, cursorHelper.getAttachmentId(cp));
                ViewWebPage.putAttachmentUri(intent, FileSources.CHAT);
                startActivity(intent);
                return;
            }
            String fs = cursorHelper.getFileSize(cp);
            long fileSize = 0L;
            if (!StringUtils.isEmpty(fs)) {
                try {
                    fileSize = Long.parseLong(fs);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            FileViewLauncher.openFileForResult(this, FileSources.CHAT, attachmentId, null, localCache, fileName, fileSize,
                    !StringUtils.equals(senderId, getLocalId()), !StringUtils.equals(senderId, getLocalId()) ? 3 : 0);
        }
    }

    /**
     * Opens the image viewer over this session's images, starting at this message.
     */
    private void viewImages(View view, View parent, String md5) {
        Intent intent = ViewImages.newIntentForSession(getActivity(), msgType, chatId, sessionId, md5);
        ViewImages.setFromChat(intent, true);
        startActivity(intent);
    }

    /**
     * Opens the map for a location row from its extension JSON; rows without parsable position
     * data are ignored.
     */
    private void openLocationItem(View view, View parent, String md5) {
        if (parent == null) {
            return;
        }
        int position = listView.getPositionForView(parent);
        Cursor cp = (Cursor) listView.getItemAtPosition(position);
        String temp = cursorHelper.getExtension(cp);
        if (StringUtils.isEmpty(temp)) {
            return;
        }
        LocationExtra locationMessage = LocationExtra.fromJson(temp);
        if (locationMessage == null) {
            return;
        }
        Position position1 = locationMessage.getPosition();
        if (position1 == null) {
            return;
        }
        // 显示地理位置
        startActivity(BaseLocation.createIntent(getActivity(), Double.parseDouble(position1.getLongitude()),
                Double.parseDouble(position1.getLatitude()), position1.getName()));
    }

    /**
     * Opens the row's content in the web view only when it is a URL, normalized the same way the
     * adapter keys link previews.
     */
    private void openLinkItem(View view, View parent, String md5) {
        if (parent == null) {
            return;
        }
        int position = listView.getPositionForView(parent);
        Cursor cp = (Cursor) listView.getItemAtPosition(position);
        if (cp != null && !cp.isClosed()) {
            String temp = cursorHelper.getContent(cp);
            if (temp != null && temp.length() > 0 && UrlUtils.isUrl(temp)) {
                startActivity(ViewWebPage.newIntent(getActivity(), "",
                        LinkPreviewManager.normalizeUrl(temp.trim())));
            }
        }
    }

    /**
     * Private chats open the chat info; in groups an avatar tap opens the sender's member page,
     * except on the local user's own messages.
     */
    private void onAvatarClicked(View view) {
        if ("1".equals(chatType)) {
            showChatInfo();
        } else if ("2".equals(chatType)) {
            View parent = (View) view.getTag();
            if (parent == null) {
                return;
            }
            int position = listView.getPositionForView(parent);
            Cursor cp = (Cursor) listView.getItemAtPosition(position);
            if (cp != null && !cp.isClosed()) {
                String userId = cursorHelper.getFromUserId(cp);
                if (!StringUtils.isEmpty(userId) && !userId.equals(getLocalId())) {
                    startActivity(NormalActivity.groupMemberInfo(getActivity(), userId, groupNumber, "", false));
                }
            }
        }
    }

    /**
     * Runs the revoke menu item. A failed message (status -14) is deleted locally at once,
     * stopping its audio first if it is playing. Any other message asks for confirmation in a
     * dialog built once, whose OK button calls confirmDeleteMessage.
     */
    private void deleteMessage(String md5) {
        String localId = getLocalId();
        MessageRecord record = MessageRecord.query(getActivity(), chatUri, md5, localId);
        if (record == null) {
            return;
        }
        if (record.getStatus() == -14) {
            if (adapter != null && StringUtils.equals(md5, adapter.getPlayingId())) {
                stopAudio();
            }
            ConversationManager.deleteLocal(getActivity(), chatUri, md5, getLocalId(), true);
            return;
        }
        if (deleteDialog == null) {
            deleteDialog = UIAction.createDialog((Context) getActivity());
            deleteDialog.setMessageRes(R.string.chat_delete_sync_msg);
            deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirmDeleteMessage();
                        }
                    });
            deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    (DialogInterface.OnClickListener) null);
        }
        if (!deleteDialog.isShowing()) {
            deleteDialog.show();
        }
    }

    /**
     * 计算新列表中定位项距离列表顶部的偏移，为 ListView.setSelectionFromTop() 提供 y 参数。
     */
    private int computeHeaderOffset(int positionInList, int offsetInList) {
        // Gives the y value for setSelectionFromTop. When the first visible position is 0 that
        // child is the header, so child 1 is used. If the row shows a time divider and the row at
        // offsetInList is at most 2 whole minutes after the one before it (179 s counts as 2, 180
        // s as 3), the divider's height and margins are added.
        View firstView;
        if (positionInList == 0) {
            firstView = listView.getChildAt(1);
        } else {
            firstView = listView.getChildAt(0);
        }
        int paddingTop = firstView.getTop();
        View dividerView = firstView.findViewById(R.id.time);
        if (dividerView != null && dividerView.getVisibility() == View.VISIBLE) {
            Cursor item = (Cursor) adapter.getItem(offsetInList);
            if (item != null) {
                long orgTime = item.getLong(7);
                long prevTime = item.moveToPrevious() ? item.getLong(7) : orgTime;
                if ((orgTime - prevTime) / 60000L <= 2L) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dividerView.getLayoutParams();
                    paddingTop += dividerView.getHeight() + lp.topMargin + lp.bottomMargin;
                }
            }
        }
        return paddingTop;
    }

    /**
     * Resends only a failed (-14) message that prepareResend accepts, sending it with no data; a
     * send that throws marks it failed again.
     */
    private void resendMessage(String md5) {
        String localId = getLocalId();
        MessageRecord record = MessageRecord.query(getActivity(), chatUri, md5, localId);
        if (record != null && record.getStatus() == -14 && messageManager.prepareResend(chatUri, md5, localId)) {
            try {
                RemoteServiceHelper.sendRemote(record.getRowId(), record.getMsgId(), record.getMsgType(),
                        record.getTarget(), localId, null);
            } catch (Exception e) {
                MessageRecord.markFailed(getActivity(), chatUri, md5, localId);
            }
        }
    }

    /**
     * 根据新的总数量和老列表顶部的位置，计算新列表中对应的位置
     *
     * @param newCount       新列表的总数量
     * @param positionInList 老列表顶部的位置
     * @return 新列表中对应的位置
     */
    private int computeScrollOffset(int newCount, int positionInList) {
        // A top position of 0 (the header) is treated as 1. This must run before changeCursor,
        // while adapter.getCount() is still the old count: 30 old rows, 50 new, first visible 3
        // and 1 header give 50 − 30 + 3 − 1 = 22.
        int tempPosition = positionInList == 0 ? positionInList + 1 : positionInList;
        int headerViewsCount = listView.getHeaderViewsCount();
        return newCount - adapter.getCount() + tempPosition - headerViewsCount;
    }

    /**
     * 发送视频聊天请求
     *
     * @param type 视频聊天类型
     */
    private void sendCallInvite(String type) {
        // Sends a call invite whose sub type is the call type passed in, straight through
        // RemoteServiceHelper with row id 0 and no stored record. chatId and the local id must
        // parse as longs, and each invite carries a fresh random call id in its extension. The
        // progress shown stays until the status receiver registered here hides it.
        if (!Utility.isNetworkConnected(getActivity())) {
            showShortToast(R.string.network_broken);
            return;
        }
        Message message = new Message();
        Utility.fillSenderInfo(message);
        message.setMsgType("1009");
        message.setFromUserName(senderName);
        message.setFromUserAvatar(senderAvatar);
        message.setToUserId(Long.valueOf(Long.parseLong(chatId)));
        message.setToUserName(chatName);
        message.setToUserAvatar(chatAvatar);
        message.setClientId(MessageManager.randomId());
        message.setAction("1");
        ContentInfo contentInfo = new ContentInfo();
        contentInfo.setCallId(UUID.randomUUID().toString());
        contentInfo.setUserId(Long.valueOf(Long.parseLong(getLocalId())));
        message.setExtension(contentInfo.toJson());
        if (!StringUtils.isEmpty(groupNumber)) {
            message.setGroupNumber(groupNumber);
        }
        message.setSubType(type);
        try {
            RemoteServiceHelper.sendRemote(0L, null, null, null, getLocalId(), message.toJsonString(), false);
            showProgress(R.string.please_wait, true);
            registerRefreshReceiver();
        } catch (Exception e) {
            showShortToast(R.string.action_failed);
        }
    }

    /**
     * Adds the loading header shown while a history page loads; it starts hidden.
     */
    private void addHeaderView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.chat_head, listView, false);
        headView = view.findViewById(R.id.chat_head);
        headView.setVisibility(View.GONE);
        listView.addHeaderView(view);
    }

    /**
     * Adds the empty-chat header only when both the chat name and chat type are known, with text
     * chosen by chat type; other types keep the layout's text. Setting emptyNoticeView keeps
     * reloadCursor from adding it a second time.
     */
    private void addNotifyHeader() {
        if (!StringUtils.isEmpty(chatName) && !StringUtils.isEmpty(chatType)) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.chat_item_notify, listView, false);
            TextView textView = (TextView) view.findViewById(R.id.txt_notify);
            String text;
            if ("2".equals(chatType)) {
                text = getString(R.string.chat_group_title_fmt, chatName);
                textView.setText(text);
            } else if ("1".equals(chatType)) {
                text = getString(R.string.chat_single_title_fmt, chatName);
                textView.setText(text);
            } else if ("4".equals(chatType)) {
                text = getString(R.string.president_mail_box_tip);
                textView.setText(text);
            }
            emptyNoticeView = view;
            emptyNoticeView.setVisibility(View.VISIBLE);
            listView.addHeaderView(emptyNoticeView);
        }
    }

    /**
     * Reports the back press as handled only while the emoji panel is shown.
     */
    @Override
    public boolean onBackPressed() {
        ChatInputPanel footer = this.footerPanel;
        return footer != null && footer.isEmojiPanelShown();
    }

    @Override
    protected int popFragment() {
        return R.layout.chat;
    }

    /**
     * A finished clip moves on to the next one when chaining applies.
     */
    @Override
    public void onPlayComplete(AudioBubbleView.AudioPlayController player, String audioId) {
        playNextAudio();
    }

    /**
     * Download results matter only for the clip still marked as playing; a failed download skips
     * to the next clip.
     */
    @Override
    public void onDownloadFailed(AudioBubbleView.AudioPlayController player, String audioId, String msgId) {
        if (StringUtils.equals(msgId, adapter.getPlayingId())) {
            playNextAudio();
        }
    }

    /**
     * Plays the downloaded copy with the saved time and side, so chaining continues as before.
     */
    @Override
    public void onDownloadSucceeded(AudioBubbleView.AudioPlayController player, String audioId, String msgId, String localPath) {
        if (StringUtils.equals(msgId, adapter.getPlayingId())) {
            startAudioPlayback(msgId, localPath, null, false, null, audioMsgTime, audioAutoPlay);
        }
    }

    /**
     * Maps panel keys to requests: "1" picks up to 9 images (result 0), "3" a location (2), "2"
     * files (1), "video_chat" first asks for microphone and camera, "4" opens a 30-character text
     * editor (273) whose text is sent as a notice, and "5" asks for the recording permission with
     * request code 274.
     */
    @Override
    public void onPanelItemClick(MediaPanel mediaPanel, AdapterView<?> parent, View view, int position, long id,
                            MediaPanel.PanelItem item) {
        if (item == null) {
            return;
        }
        String action = item.getKey();
        if ("1".equals(action)) {
            // 选择图片
            Intent intent = SelectImages.createIntent(getActivity());
            SelectImages.setMultiSelect(intent, true);
            SelectImages.setOriginalEnable(intent, true);
            SelectImages.setMaxCount(intent, 9);
            startActivityForResult(intent, 0);
        } else if ("3".equals(action)) {
            // 选择位置
            Intent intent = BaseSearchLocation.createIntent(getActivity());
            intent.putExtra("title", getString(R.string.location_title));
            startActivityForResult(intent, 2);
        } else if ("2".equals(action)) {
            // 选择文件
            startActivityForResult(FileChooseMainTab.newIntent(getActivity(),
                    getString(R.string.select_file_title), null), 1);
        } else if ("video_chat".equals(action)) {
            permissions = new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA"};
            PermissionHelper helper = PermissionHelper.getInstance();
            helper.setShowRationale(false);
            helper.request(this, permissions);
        } else if ("4".equals(action)) {
            Intent intent = EditSingleText.newIntent(getActivity());
            EditSingleText.putTextExtras(intent, getString(R.string.im_band_title), "",
                    getString(R.string.limt_30), R.string.principal_mail_box_content_empty,
                    getString(R.string.principal_mail_box_content_empty), 8, false, 30);
            startActivityForResult(intent, 273);
        } else if ("5".equals(action)) {
            PermissionHelper helper = PermissionHelper.getInstance();
            helper.setShowRationale(false);
            helper.setRequestCode(Short.valueOf((short) 274));
            helper.request(this, PermissionHelper.RECORD_AUDIO_PERMISSIONS);
        }
    }

    @Override
    public void onPrepared(AudioPlayView view) {
    }

    @Override
    public void onProgress(AudioPlayView view, long time) {
    }

    /**
     * Message menu ids: 1 revoke, 2 copy, 3 resend, 6 delete locally, 7 forbid the sender. Call
     * popup ids 0 and 1 send a video or voice call invite; other ids are ignored.
     */
    @Override
    public void onMenuItemClick(ActionMenu menu, ActionMenu.Item item) {
        if (menu == messageMenu) {
            switch (item.getId()) {
                case 1: {
                    // 撤回
                    if (selectedMsgId != null) {
                        deleteMessage(selectedMsgId);
                    }
                }
                break;
                case 2: {
                    // 复制
                    if (copyText != null) {
                        Utility.copyToClipboard((Context) getActivity(),
                                (CharSequence) AtTextHelper.removeAtTags(copyText));
                    }
                }
                break;
                case 3: {
                    if (selectedMsgId != null) {
                        resendMessage(selectedMsgId);
                    }
                }
                break;
                case 6: {
                    // 删除
                    if (selectedMsgId != null) {
                        ConversationManager.deleteLocal(getActivity(), chatUri, selectedMsgId, getLocalId(), true);
                    }
                }
                break;
                case 7: {
                    // 禁言
                    if (selectedFromUserId != null) {
                        showForbidDialog(selectedFromUserId);
                    }
                }
                break;
                default:
                    break;
            }
        } else if (menu == callPopup) {
            int id = item.getId();
            String type;
            if (id == 0) {
                type = "LIVE";
            } else if (id == 1) {
                type = "VOICE";
            } else {
                return;
            }
            sendCallInvite(type);
        }
    }

    /**
     * The item list is built once and reused on later attachments, while the click listener is set
     * on every attach. Video chat appears only for a private chat that is not the robot chat, and
     * the "4" item only if hasVBand is already set.
     */
    @Override
    public void onMediaPanelAttached(ChatInputPanel footer, MediaPanel mediaPanel) {
        if (mediaItems == null) {
            mediaItems = new ArrayList<>();
            mediaItems.add(mediaPanel.createImageItem());
            if (AppConfig.Features.isLocationEnabled()) {
                mediaItems.add(mediaPanel.createLocationItem());
            }
            if (AppConfig.Features.isFileEnabled()) {
                mediaItems.add(mediaPanel.createFileItem());
            }
            // 只有单聊才添加视频聊天
            if (AppConfig.Features.isVideoChatEnabled() && isPrivateChat && !"0".equals(chatId) && !onlineServer) {
                MediaPanel.PanelItem item = new MediaPanel.PanelItem();
                item.setKey("video_chat");
                item.setTitle(getString(R.string.im_footer_panel_video_chat));
                item.setIconRes(R.drawable.btn_footer_panel_video_chat);
                mediaItems.add(item);
            }
            if (isPrivateChat && hasVBand) {
                mediaItems.add(mediaPanel.createItem("4", getString(R.string.im_msg_vband),
                        R.drawable.im_v_band_nor, R.drawable.im_v_band_press));
            }
            mediaItems.add(mediaPanel.createItem("5", getString(R.string.input_by_voice),
                    R.drawable.voice_input_nor, R.drawable.voice_input_press));
            mediaPanel.setItems(mediaItems);
        }
        mediaPanel.setOnItemClickListener(this);
    }

    /**
     * The canceled flag is not checked: any non-empty recording is sent as an audio message whose
     * size field holds the recorded time, and the adapter reads the size column for the duration
     * when the duration column is below 1.
     */
    @Override
    public void onRecordStop(AudioRecorder recorder, String path, long time, boolean canceled) {
        File file = new File(path);
        if (file.exists() && file.length() >= 1L) {
            Media media = new Media();
            media.setType("audio");
            media.setFileName(file.getName());
            media.setSize(String.valueOf(time));
            media.setLocalPath(path);
            sendChatMessage(null, media, null);
            return;
        }
        showShortToast(R.string.chat_record_file_incorrect);
    }

    @Override
    public void onAtClick(String userId, String name) {
        // A member page needs a group number; without one the tap does nothing.
        if (groupNumber == null) {
            return;
        }
        startActivity(NormalActivity.groupMemberInfo(getActivity(), userId, groupNumber, name, false));
    }

    @Override
    public void onReplyUserClick(String userId, String name, ReplyListView view) {
        onAtClick(userId, name);
    }

    @Override
    public void onAtLongClick(String userId, String name, String text) {
    }

    @Override
    public void onKeyboardStateChanged(boolean visible, int keyboardWidth, int keyboardHeight,
                                       int previousVisibility, int duration) {
        this.footerPanel.onKeyboardStateChanged(visible, keyboardWidth, keyboardHeight, previousVisibility,
                duration);
    }

    @Override
    public boolean handleKeyboardEvent(int keyCode) {
        KeyboardListener footer = this.footerPanel;
        return footer != null && footer.handleKeyboardEvent(keyCode);
    }

    @Override
    public void onKeyboardShown(int height) {
        // 滚动最后一个位置，显示最新的内容
        listView.scrollToBottom();
        footerPanel.onKeyboardShown(height);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        if (permissions != null && perms.size() == permissions.length) {
            showCallPopup();
        } else if (requestCode == 274) {
            ((ImFooterPanel) footerPanel).showVoiceInputPanel();
        } else {
            ((ImFooterPanel) footerPanel).toggleRecord(requestCode, perms);
        }
    }

    @Override
    public void onPlayError(AudioBubbleView.AudioPlayController player, String audioId) {
        playNextAudio();
    }

    @Override
    public boolean onStartPlay(AudioPlayView view) {
        stopAudio();
        return false;
    }

    /**
     * Dispatches replies by request id; other ids go to the base class, and replies arriving after
     * the fragment is detached are dropped.
     */
    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 16: {
                // User info: hasVBand is recomputed only when the card list is non-empty, so an
                // empty list keeps the previous value.
                UserBaseInfoResp data = (UserBaseInfoResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                UserBaseInfoResp.UserBaseData userBaseData = data.getUser();
                if (userBaseData == null) {
                    return;
                }
                List<BandRequest.BindResult> cards = userBaseData.cards;
                if (Utility.isEmpty((Collection) cards)) {
                    return;
                }
                hasVBand = false;
                for (BandRequest.BindResult bindResult : cards) {
                    if ("9".equals(bindResult.cardType)) {
                        hasVBand = true;
                    }
                }
                return;
            }
            case 303: {
                // Shows the server's message when it has one, else a generic success toast.
                BaseResp data = (BaseResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    String value = data.getMsg();
                    if (!StringUtils.isEmpty(value)) {
                        showShortToast(value);
                        return;
                    }
                    showShortToast(R.string.action_successful);
                    return;
                }
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            case 1034: {
                // A message fetched by id opens its target unless its action is "d", which shows
                // the deleted notice instead.
                MessageResp data = (MessageResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    Message message = data.getMessage();
                    if (message != null && !"d".equals(message.getAction())) {
                        openMessageTarget(String.valueOf(message.getId()),
                                message.getNotifyType() != null ? message.getNotifyType().intValue() : 0,
                                message.getGroupNumber(), StringUtils.nullToEmpty(message.getTitle()));
                        return;
                    }
                    showMessage(R.string.notify_list_parent_msg_deleted);
                    return;
                }
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            case 1077: {
                QuestionInfo data = (QuestionInfo) response.getData();
                if (data == null) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                QuestionInfo.Questionnaire result = data.getQuestionnaire();
                if (result == null) {
                    return;
                }
                // A finished question opens the questionnaire result with the ids from the stored action.
                // Otherwise the action runs as a normal action with the peer's server id.
                if (result.isJoinFlag()) {
                    JsonObject params = JsonUtils.parseObject(pendingAction.getParams());
                    if (params == null) {
                        return;
                    }
                    String id = JsonUtils.getString(params, "id", (String) null);
                    String questionGroupId = JsonUtils.getString(params, "groupId", (String) null);
                    String schoolId = JsonUtils.getString(params, "schoolId", (String) null);
                    startActivity(PublicQuestionnaireResultFragment.newIntent(getActivity(), id, questionGroupId, schoolId));
                    return;
                }
                String serverId = MessageRecord.getServerId(getActivity(), chatUri, pendingUserId, getLocalId());
                Utility.handleAction(pendingAction, this, null, serverId, null, null);
                return;
            }
            case 2305: {
                // Ends the loading state and shows an error only for a failed reply.
                hideLoading();
                BaseResp data = (MessageResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    return;
                }
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            case 2307: {
                // FAQ list for the robot chat: a synthetic entry with id -1 is put first, and
                // tapping it opens the help list instead of sending its title. An empty list
                // leaves the strip hidden.
                MessageResp data = (MessageResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    if (Utility.isNotEmpty((Collection) data.faqs)) {
                        List<MessageResp.FaqItem> list = new ArrayList<>();
                        list.addAll(data.faqs);
                        MessageResp.FaqItem allItem = new MessageResp.FaqItem();
                        allItem.id = -1L;
                        allItem.title = getString(R.string.all_question);
                        list.add(0, allItem);
                        questionAdapter.setNewData(list);
                        questionLayout.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            default:
                super.onRequestResponse(response);
                break;
        }
    }

    @Override
    public void onPaused(AudioPlayView view) {
    }

    /**
     * 添加媒体附件
     *
     * @param paths 待添加的媒体的路径
     */
    protected void addMediaFiles(String[] paths) {
        // Each path becomes its own photo message. Unless keepOriginal is set, the path is
        // replaced by the compressed copy, and a file whose compression returns an empty path is
        // skipped.
        for (String filename : paths) {
            // 用户未要求使用原图时先压缩
            if (keepOriginal || !StringUtils.isEmpty(filename = MediaUtils.compressImage(getActivity(), filename))) {
                File file = new File(filename);
                if (file.exists()) {
                    Media media = new Media();
                    media.setType("photo");
                    media.setFileName(file.getName());
                    media.setSize(String.valueOf(file.length()));
                    media.setLocalPath(filename);
                    sendChatMessage(null, media, null);
                }
            }
        }
    }

    @Override
    public void onStopped(AudioPlayView view) {
    }

    /**
     * Dispatches a content tap by the row's view type tag; each pair of cases is a received and an
     * own variant. Call rows send a fresh invite with the row's call type.
     */
    protected synchronized void onItemAction(View view) {
        if (view == null) {
            return;
        }
        View parent = (View) view.getTag();
        if (parent == null) {
            return;
        }
        String md5 = (String) parent.getTag(R.id.tag_obj);
        if (StringUtils.isEmpty(md5)) {
            return;
        }
        switch ((Integer) parent.getTag(R.id.tag_item_view_type)) {
            case 2:
            case 3:
            case 16:
            case 17:
                // image
                viewImages(view, parent, md5);
                break;
            case 4:
            case 5:
                // audio
                onAudioItemClick(view, parent, md5);
                break;
            case 6:
            case 7:
                // file
                onFileItemClick(view, parent, md5);
                break;
            case 8:
            case 9:
                // position
                openLocationItem(view, parent, md5);
                break;
            case 12:
            case 13:
                // url
                openLinkItem(view, parent, md5);
                break;
            case 14:
            case 15: {
                // video call
                int position = listView.getPositionForView(parent);
                Cursor cp = (Cursor) listView.getItemAtPosition(position);
                if (cp != null && !cp.isClosed()) {
                    sendCallInvite(cursorHelper.getSubType(cp));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 处理已选择用户的 @ 关系
     *
     * @param data 已选择用户
     */
    protected void addAtRelations(Intent data) {
        // Inserts the members picked for request 4 as @ tags at the cursor, replacing any
        // selection, and deletes the typed @ at pendingInsertPos. After each name pendingInsertPos
        // moves on by the name's length plus one, and once all are inserted the keyboard is shown
        // again and the position reset to -1.
        if (data == null) {
            pendingInsertPos = -1;
            return;
        }
        String text = data.getStringExtra("text");
        if (StringUtils.isEmpty(text)) {
            pendingInsertPos = -1;
            return;
        }
        List list = Utility.parseArrayList(text, GroupRelationInfo.class);
        if (Utility.isEmpty((Collection) list)) {
            return;
        }
        for (GroupRelationInfo user : (List<GroupRelationInfo>) list) {
            StringBuilder sb = new StringBuilder();
            String id = user.getUserId();
            String name = user.getName();
            if (StringUtils.isNotEmpty(id) && StringUtils.isNotEmpty(name)) {
                sb.append(AtTextHelper.buildAtText(name, id, true));
            }
            if (sb.length() < 1) {
                return;
            }
            boolean replaceChar = pendingInsertPos >= 0;
            int start = inputEdit.getSelectionStart();
            int end = inputEdit.getSelectionEnd();
            if (start == end) {
                inputEdit.getText().insert(start, sb.toString());
                if (replaceChar) {
                    inputEdit.getText().delete(pendingInsertPos, pendingInsertPos + 1);
                }
            } else {
                inputEdit.getText().replace(start, end, sb.toString());
                if (replaceChar) {
                    inputEdit.getText().delete(pendingInsertPos, pendingInsertPos + 1);
                }
            }
            pendingInsertPos += name.length() + 1;
        }
        showKeyboardDelayed();
        pendingInsertPos = -1;
    }

    /**
     * Remembers which failed message was tapped. The dialog is built once and uses this fragment
     * as its OK listener, which resends pendingMsgId.
     */
    protected synchronized void showResendConfirm(View v) {
        View parent = (View) v.getTag();
        if (parent == null) {
            return;
        }
        pendingMsgId = (String) parent.getTag(R.id.tag_obj);
        if (resendDialog == null) {
            resendDialog = UIAction.createDialog((Context) getActivity());
            resendDialog.setTitleMode(-1);
            resendDialog.setMessageRes(R.string.chat_resend_alert_msg);
            resendDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), this);
            resendDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    (DialogInterface.OnClickListener) null);
        }
        if (!resendDialog.isShowing()) {
            resendDialog.show();
        }
    }

    protected void showForbidDialog(String userId) {
        // Acts on selectedFromUserId, which the OK listener reads again when pressed. The dialog
        // text is fixed from forbidInfo when it is first built. OK sends m_is_forbid_im = true for
        // that user in this group and shows loading until the reply.
        if (selectedFromUserId == null) {
            return;
        }
        if (forbidInfo == null) {
            return;
        }
        String text = forbidInfo.getValue();
        if (StringUtils.isEmpty(text)) {
            return;
        }
        if (forbidDialog == null) {
            forbidDialog = UIAction.createDialog((Context) getActivity());
            forbidDialog.setMessage(text);
            forbidDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ArrayList<MetaData> ms = new ArrayList<>(1);
                            MetaData m = new MetaData();
                            m.setUserId(Long.valueOf(Long.parseLong(selectedFromUserId)));
                            m.setKey("m_is_forbid_im");
                            m.setObj("true");
                            m.setGroupNumber(groupNumber);
                            ms.add(m);
                            showLoading();
                            new GroupManager(getActivity().getApplicationContext())
                                    .updateMetaDatas(ms, getLocalId(), new WeakRefResponseListener(ChatFragment.this));
                        }
                    });
            forbidDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    (DialogInterface.OnClickListener) null);
        }
        forbidDialog.show();
    }

    /**
     * @param showNotify 是否显示新的禁言提示
     */
    protected void checkForbidState(boolean showNotify) {
        // 检查禁言状态
        String localId = getLocalId();
        // A stored m_is_forbid_im record for this group means the local user is forbidden. The UI
        // changes only when that state flips, and the notice dialog appears only for a flip into
        // forbidden with showNotify set, which the broadcast path passes but the first check does
        // not.
        MetaInfo info = MetaInfo.query(getActivity(), groupNumber, "m_is_forbid_im", localId);
        boolean isForbidden = info != null;
        if (isForbidden != forbidden) {
            forbidden = isForbidden;
            refreshForbidden(info);
            if (showNotify && isForbidden) {
                // 禁言状态发生变化且新的状态为禁言时提示
                forbidNoticeDialog = UIAction.createDialog((Context) getActivity());
                forbidNoticeDialog.setMessageRes(R.string.chat_forbidden_toast);
                forbidNoticeDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                        (DialogInterface.OnClickListener) null);
                forbidNoticeDialog.show();
            }
        }
        // 群管理员获取禁言设置
        if (hasForbidSetting) {
            forbidInfo = MetaInfo.queryGlobal(getActivity(), "m_is_forbid_setting", localId);
        }
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_READ:
                // Runs on the IM-Update-Read thread, with the application instance as context.
                ConversationManager.markRead(MGApp.getInstance(), msgType, chatId, sessionId, localUserId);
                ImConnection.syncReadState(localUserId);
                return true;
            // These cases run on the main thread and are skipped once the fragment is detached.
            case MSG_LOAD_MORE_MESSAGES:
                if (isAdded()) {
                    loadMoreMessages();
                    return true;
                }
                return false;
            case MSG_UPDATE_FORBIDDEN:
                if (isAdded()) {
                    checkForbidState(true);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public boolean isRecording() {
        return footerPanel.isRecording();
    }

    /**
     * Hook with no body; a swipe up passes 1 and a swipe down 0.
     */
    public void onRecordViewChanged(int type) {
    }

    @Override
    public boolean onGestureStart(SwipeGestureDetector detector) {
        return false;
    }

    @Override
    public void onSwipeUp(SwipeGestureDetector detector) {
        onRecordViewChanged(1);
    }

    @Override
    public void onSwipeDown(SwipeGestureDetector detector) {
        onRecordViewChanged(0);
    }

    @Override
    public void onGestureEnd(SwipeGestureDetector detector) {
    }

    @Override
    public void onTap(SwipeGestureDetector detector, long tapTime) {
    }

    @Override
    public void onLayoutChanged(boolean changed, int left, int top, int right, int bottom) {
        footerPanel.onLayoutChanged(changed, left, top, right, bottom);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (invalidArgs) {
            return;
        }
        // This loading state lasts until the first cursor is bound further down.
        showLoading();
        messageManager = ConversationManager.getInstance(getActivity().getApplicationContext());
        refreshForbidSetting();
        // A saved draft is restored and the keyboard shown for it; otherwise the input is cleared.
        String draft = Conversation.getDraft(getActivity(), chatId, getLocalId());
        if (draft != null && draft.length() > 0) {
            inputEdit.setText(draft);
            UIAction.showKeyboardDelayed(this, inputEdit);
        } else {
            footerPanel.clearInput();
        }
        String localId = getLocalId();
        localUserId = localId;
        // In a group the sender name and avatar come from the local user's member record, and
        // chatId doubles as the group number.
        if ("2".equals(chatType)) {
            GroupMember memInfo = GroupMember.query(getActivity(), chatId, localId, localId);
            if (memInfo != null) {
                senderName = memInfo.getName();
                senderAvatar = memInfo.getAvatar();
            }
            groupNumber = chatId;
            GroupInfo2 gInfo = GroupInfo2.query(getActivity(), Groups.CONTENT_URI, groupNumber, getLocalId());
            if (gInfo != null) {
                groupId = gInfo.getGroupId();
                groupName = gInfo.getName();
            }
            UIAction.setRightImageButton(getView(), R.drawable.ic_about_black, this);
        } else {
            // Every chat type other than "2", the mailbox included, counts as private here.
            isPrivateChat = true;
            if (groupNumber != null) {
                GroupMember memInfo = GroupMember.query(getActivity(), groupNumber, localId, localId);
                if (memInfo != null) {
                    senderName = memInfo.getName();
                    senderAvatar = memInfo.getAvatar();
                }
            }
            // The robot chat turns on the robot and builds the horizontal FAQ strip, which is
            // filled when a FAQ reply arrives; tapping an entry sends its title as a text message.
            if ("0".equals(chatId) || onlineServer) {
                messageManager.enableRobot(true, new WeakRefResponseListener(this));
                questionLayout = rootView.findViewById(R.id.common_speech_layout);
                questionList = (RecyclerView) rootView.findViewById(R.id.question_list);
                questionList.setLayoutManager(new LinearLayoutManager(getActivity(),
                        LinearLayoutManager.HORIZONTAL, false));
                questionAdapter = new QuestionAdapter();
                questionList.setAdapter(questionAdapter);
                int divider = DisplayUtils.dip2px(getActivity(), 10.0F);
                questionList.addItemDecoration(new SpaceItemDecoration(divider));
                questionAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                        MessageResp.FaqItem item = questionAdapter
                                .getItem(position);
                        if (item == null) {
                            return;
                        }
                        // The synthetic first entry with id -1 opens the help list.
                        if (item.id.equals(-1L)) {
                            startActivity(CommonHelpFragment.newIntent(getActivity()));
                        } else {
                            String key = item.title;
                            if (StringUtils.isNotEmpty(key)) {
                                SpannableStringBuilder builder = new SpannableStringBuilder();
                                builder.append(key);
                                sendChatMessage(builder, null, null);
                            }
                        }
                    }
                });
            } else if (!"4".equals(chatType) && enableRemark) {
                UIAction.setRightImageButton(getView(), R.drawable.ic_about_black, this);
            }
        }
        // The second assignment wins: the avatar stored for the local user becomes the self
        // avatar.
        selfName = senderAvatar;
        selfName = LocalUser.getAvatar(getActivity(), localUserId);
        ConversationManager.ReadMark.Info readMark;
        // Only groups have a read mark, which sizes the first load below.
        if ("2".equals(chatType)) {
            msgType = "1008";
            readMark = ConversationManager.ReadMark.query(getActivity(), groupNumber, localId);
        } else {
            if ("4".equals(chatType)) {
                msgType = "1038";
            } else {
                msgType = "1009";
            }
            readMark = null;
        }
        // A missing private-chat name or avatar is taken from the stored conversation; the robot
        // chat with none stored gets a fixed avatar id.
        if (isPrivateChat && (StringUtils.isEmpty(chatName) || StringUtils.isEmpty(chatAvatar))) {
            Conversation conversation = Conversation.query(getActivity(), chatId, msgType, localId);
            if (conversation != null) {
                if (StringUtils.isEmpty(chatName)) {
                    chatName = conversation.getName();
                }
                if (StringUtils.isEmpty(chatAvatar)) {
                    chatAvatar = conversation.getAvatar();
                }
            } else if (StringUtils.isEmpty(chatAvatar) && ("0".equals(chatId) || onlineServer)) {
                chatAvatar = "f0dbvdof0rnrbhjffb23qif6";
            }
        }
        chatUri = ConversationManager.getChatUri(msgType, chatId);
        cursorHelper = new MessageCursorHelper(localId);
        String section = "4".equals(chatType) ? groupNumber : null;
        loadUnreadInfo();
        int load;
        // A group with more than 30 unread loads them all plus one earlier row: 200 total and 150
        // read give 50 unread and a load of 51. Otherwise 30 rows are loaded.
        if ("2".equals(chatType) && unreadInfo != null && readMark != null) {
            int unread = unreadInfo.getTotalCount() - readMark.getReadCount();
            load = unread > 30 ? unread + 1 : 30;
        } else {
            load = 30;
        }
        // The first query passes a null URI; the URI it resolves is kept in queryUri for all later
        // queries.
        IMManager.MessageQuery.MessageQueryResult result = IMManager.MessageQuery.queryMessages(getActivity(),
                null, sessionId, chatId, msgType, load, 0L, localId, section);
        cursor = result.getCursor();
        if (cursor != null) {
            loadedCount = cursor.getCount();
        }
        queryUri = result.getUri();
        if (cursor == null || cursor.getCount() <= 0) {
            addNotifyHeader();
        }
        updateChatTitle(cursor);
        cacheNamesFromCursor(cursor);
        adapter = new ChatAdapter(getActivity(), cursor, this, "1008".equals(msgType) || "1038".equals(msgType),
                localId, cursorHelper, this, this, isPrivateChat, this);
        listView.setAdapter(adapter);
        updateNewMsgHint();
        // the opening's loading ends once the stored messages show; a private chat waits again for its memo name
        hideLoading();
        // count includes list headers. The default selection is the last item; a large group load
        // starts at the top, otherwise it aims just above the first unread row: 100 total, 90 read
        // and a count of 31 give 90 − (100 − 31) − 2 = 19. Negative results are clamped to 0.
        int count = listView.getCount();
        if (cursor != null && cursor.getCount() > 0) {
            int selection = count - 1;
            if ("2".equals(chatType) && readMark != null) {
                if (load > 30) {
                    selection = 0;
                } else {
                    selection = readMark.getReadCount() - (unreadInfo.getTotalCount() - count) - 2;
                }
            }
            listView.setSelection(selection < 0 ? 0 : selection);
            scheduleReadUpdate();
        }
        // Observes the chat URI and its descendants; changes arrive on the main thread because the
        // Handler is created here.
        contentObserver = new MessageObserver(new Handler());
        getActivity().getContentResolver().registerContentObserver(chatUri, true, contentObserver);
        // 重新获取单聊用户信息
        if (isPrivateChat && !readOnly) {
            // Loader 1 reads the partner's name from contacts and reloads when contacts change.
            showLoading();
            new GroupManager(getActivity().getApplicationContext())
                    .getPersonMemoName(chatId, localId, new WeakRefResponseListener(this));
            getLoaderManager().initLoader(1, null, this);
            new UserManager(getActivity().getApplicationContext())
                    .getParentAndChilds2(chatId, new WeakRefResponseListener(this));
        }
        // 只对群成员才获取禁言信息
        if ("2".equals(chatType) && !StringUtils.isEmpty(groupNumber)) {
            MGApp.getInstance().refreshLoginStatus();
            // 注册禁言广播
            forbidReceiver = new ForbidReceiver();
            getActivity().registerReceiver(forbidReceiver,
                    new IntentFilter("cn.soldalix.classtree.action.GET_FORBID_IM_DATA"), null, null);
            // The first check only sets the UI; a dialog is shown only for later changes.
            checkForbidState(false);
        }
        if (readOnly) {
            footerPanel.setVisibility(View.GONE);
            ViewUtil.hideViews(getView(), new int[]{R.id.title_right_img_btn});
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes: 0 images, 1 files, 2 location, 3 a file opened from the chat, 4 picked @
        // members, 273 notice text. A result that is not OK goes to the base class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 0: {
                // 选择图片
                if (data != null) {
                    if (data.hasExtra("capture_path")) {
                        // 拍摄
                        String capturePath = data.getStringExtra("capture_path");
                        if (!StringUtils.isEmpty(capturePath)) {
                            addMediaFiles(new String[]{capturePath});
                        }
                    } else if (data.hasExtra("selected_paths")) {
                        // 多选
                        String[] paths = data.getStringArrayExtra("selected_paths");
                        // select_original is read only for multi-select results, so a camera
                        // capture keeps the previous flag.
                        keepOriginal = data.getBooleanExtra("select_original", false);
                        if (paths != null && paths.length > 0) {
                            addMediaFiles(paths);
                        }
                    }
                }
            }
            break;
            case 1: {
                // 选择文件
                if (data != null) {
                    String jsonString = data.getStringExtra("text");
                    if (!StringUtils.isEmpty(jsonString)) {
                        FileData.FileItemList searchResult = FileData.FileItemList.fromJson(jsonString);
                        if (searchResult == null) {
                            return;
                        }
                        List<FileData.FileItem> tempList = searchResult.getItems();
                        if (tempList == null || tempList.isEmpty()) {
                            return;
                        }
                        // Each picked file is sent as its own file message.
                        for (FileData.FileItem fileItem : tempList) {
                            Media media = new Media();
                            media.setFileName(fileItem.getName());
                            media.setType("file");
                            media.setSize(fileItem.getSize());
                            media.setLocalPath(fileItem.getPath());
                            sendChatMessage(null, media, null);
                        }
                    }
                }
            }
            break;
            case 2: {
                // 选择位置
                if (data != null) {
                    double longitude = data.getDoubleExtra("longitude", 0.0);
                    double latitude = data.getDoubleExtra("latitude", 0.0);
                    String address = data.getStringExtra("address");
                    Position position = new Position();
                    position.setLongitude(String.valueOf(longitude));
                    position.setLatitude(String.valueOf(latitude));
                    position.setAddress(address);
                    sendChatMessage(null, null, position);
                }
            }
            break;
            case 3: {
                if (data != null) {
                    // A file opened from the chat reports its local copy; the adapter records it
                    // by attachment id so the row shows as downloaded.
                    String localUri = data.getStringExtra("local_uri");
                    String attachmentId = data.getStringExtra("attachment_id");
                    if (adapter != null) {
                        adapter.putLocalFile(attachmentId, localUri);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            case 4:
                addAtRelations(data);
                break;
            case 273: {
                // The notice goes through the input box so it is sent like typed text, with
                // sendingNotice on only for this one send.
                sendingNotice = true;
                inputEdit.setText(data.getStringExtra("text"));
                Editable e = inputEdit.getText();
                if (e.toString().trim().length() > 0 && sendChatMessage(e, null, null)) {
                    inputEdit.setText("");
                }
                sendingNotice = false;
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * OK of the resend dialog; the delete dialog has its own listener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        String msgId = this.pendingMsgId;
        if (msgId == null) {
            return;
        }
        resendMessage(msgId);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            finishCurrent();
        } else if (id == R.id.btn_ok) {
            Editable text = inputEdit.getText();
            // Only non-blank text is sent, and the box is cleared only when saving succeeded.
            if (text.toString().trim().length() > 0 && sendChatMessage(text, null, null)) {
                inputEdit.resetFaceCount();
                inputEdit.setText("");
            }
        } else if (id == R.id.failed) {
            showResendConfirm(v);
        } else if (id == R.id.content || id == R.id.text) {
            // 点击内容
            onItemAction(v);
        } else if (id == R.id.title_right_btn || id == R.id.title_right_img_btn) {
            showChatInfo();
        } else if (id == R.id.avatar) {
            onAvatarClicked(v);
        } else if (id == R.id.chat_new_msg_view) {
            // Tapping the hint turns on the adapter's marker for the first unread row before
            // jumping there.
            hideNewMsgHint();
            if (adapter != null) {
                adapter.setShowUnreadHint(true);
            }
            scrollToNewMessages();
        } else if (id == R.id.action || id == R.id.oa_item) {
            Object object = v.getTag(R.id.tag_obj);
            if (object == null) {
                return;
            }
            if (object instanceof ActionItem) {
                handleActionTag(v, (ActionItem) object);
                return;
            }
            String tag = (String) object;
            if (StringUtils.isEmpty(tag)) {
                return;
            }
            ContentInfo contentInfo = ContentInfo.fromJson(tag);
            if (contentInfo == null) {
                return;
            }
            String title = contentInfo.getTitle();
            String tagId = contentInfo.getMsgType();
            String nickGroupNumber = contentInfo.getGroupNumber();
            // Types "1047" and "1069" open the linked message, from the local notify store when
            // present, else by fetching it by id and opening it from the reply.
            if ("1047".equals(tagId) || "1069".equals(tagId)) {
                Long msgId = contentInfo.getMsgId();
                if (msgId == null) {
                    return;
                }
                Uri uri = MessageManager.getGroupMessageUri(nickGroupNumber);
                NotifyMessage jobStatus = NotifyMessage.query(getActivity(), uri, String.valueOf(msgId),
                        getLocalId());
                if (jobStatus == null) {
                    if (msgHelper == null) {
                        msgHelper = MessageManager.getInstance(getActivity().getApplicationContext());
                    }
                    showLoading();
                    msgHelper.getMessageById2(String.valueOf(msgId), nickGroupNumber, getLocalId(),
                            new WeakRefResponseListener(this));
                    return;
                }
                int status = jobStatus.getType();
                openMessageTarget(String.valueOf(msgId), status, nickGroupNumber,
                        StringUtils.nullToEmpty(jobStatus.getTitle()));
                return;
            }
            // Other tags open a search of this group's messages of the tag's message type.
            GroupInfo2 groupInfo = GroupInfo2.query(getActivity(), Groups.CONTENT_URI, nickGroupNumber, getLocalId());
            if (groupInfo == null) {
                return;
            }
            SearchMessageFragment.SearchOptions infoBean = new SearchMessageFragment.SearchOptions(
                    groupInfo.getGroupId(), nickGroupNumber, groupInfo.getParentId(), groupInfo.getName());
            infoBean.setSearchType(2);
            infoBean.setMsgType(tagId);
            infoBean.setTitle(title);
            startActivity(SearchMessage.createIntentWithOptions(getActivity(), infoBean));
        }
    }

    /**
     * Reads the chat arguments. A missing chat id or type finishes the activity and sets
     * invalidArgs, so later setup does nothing.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            chatId = data.getString("chat_user_id");
            chatType = data.getString("chat_type");
            chatName = data.getString("chat_user_name");
            groupNumber = data.getString("group_number");
            sessionId = data.getString("session_id");
            chatAvatar = data.getString("chat_user_avatar");
            enableRemark = data.getBoolean("enable_remark", true);
            onlineServer = data.getBoolean("online_server", false);
            remark = data.getString("remark");
            // remark "31" makes the chat read-only; the static remark also changes row types in
            // every adapter.
            readOnly = "31".equals(remark);
        }
        if (!StringUtils.isEmpty(chatId) && !StringUtils.isEmpty(chatType)) {
            if ("1".equals(chatType) && StringUtils.isEmpty(groupNumber)) {
                Logger.warn("ChatFragment", String.format("Chat with %s but empty groupNumber.", chatId));
            }
            return;
        }
        getActivity().finish();
        invalidArgs = true;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Loader 1, the chat partner's name, is the only loader.
        if (id != 1) {
            return null;
        }
        return new ChatLoader(getActivity(), chatId, getLocalId());
    }

    /**
     * Releases what setup acquired: receivers, observer, read thread, menus, dialogs, caches and
     * audio. changeCursor(null) closes the bound cursor.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (refreshReceiver != null) {
            IMManager.unregisterStatusReceiver(getActivity(), refreshReceiver);
            refreshReceiver = null;
        }
        if (contentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
        if (updateHandler != null) {
            updateHandler.removeMessages(MSG_UPDATE_READ);
        }
        if (updateThread != null) {
            // Quitting drops any read update still queued on that thread.
            updateThread.quit();
            updateThread = null;
        }
        if (mediaItems != null) {
            mediaItems.clear();
        }
        if (adapter != null) {
            adapter.changeCursor(null);
            adapter.clearCache();
        }
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        if (remarkNames != null) {
            remarkNames.clear();
        }
        if (displayNames != null) {
            displayNames.clear();
        }
        if (messageMenu != null) {
            messageMenu.dismiss();
            messageMenu = null;
        }
        if (callPopup != null) {
            callPopup.dismiss();
            callPopup = null;
        }
        if (resendDialog != null) {
            if (resendDialog.isShowing()) {
                resendDialog.dismiss();
            }
            resendDialog = null;
        }
        if (deleteDialog != null) {
            if (deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
            deleteDialog = null;
        }
        if (forbidDialog != null) {
            if (forbidDialog.isShowing()) {
                forbidDialog.dismiss();
            }
            forbidDialog = null;
        }
        if (forbidReceiver != null) {
            getActivity().unregisterReceiver(forbidReceiver);
            forbidReceiver = null;
        }
        if (forbidNoticeDialog != null) {
            if (forbidNoticeDialog.isShowing()) {
                forbidNoticeDialog.dismiss();
            }
            forbidNoticeDialog = null;
        }
        Utility.cancelTask(mediaTask);
    }

    /**
     * A non-empty contact name replaces chatName and the title.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() == 1) {
            String name = (String) data;
            if (!StringUtils.isEmpty(name)) {
                chatName = name;
                UIAction.setTitleText(this, name);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Builds the message menu for the pressed row; rows with status -12 or -13 get none and the
     * press is not consumed. Copy is offered for text and link rows, resend for failed (-14) rows
     * and local delete for all others. Revoke needs the local user as sender or an admin, a
     * non-call row and an age under 2 minutes: sent 90 s ago it shows, 130 s ago it does not.
     * Admins also get forbid on other members' group messages when a forbid setting exists.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view != null && cursorHelper != null) {
            View parent = (View) view.getTag();
            if (parent == null) {
                return false;
            }
            int position = listView.getPositionForView(parent);
            Cursor cp = (Cursor) listView.getItemAtPosition(position);
            if (cp != null && !cp.isClosed()) {
                int logType = cursorHelper.getStatus(cp);
                if (logType != -12 && logType != -13) {
                    if (view instanceof TextView) {
                        // Clears a text selection the long press may have started in the row.
                        DisplayUtils.clearSelection((ViewGroup) parent);
                    }
                    if (messageMenu != null) {
                        messageMenu.clear();
                    }
                    ArrayList<ActionMenu.Item> items = new ArrayList<>();
                    selectedMsgId = (String) parent.getTag(R.id.tag_obj);
                    selectedFromUserId = (String) parent.getTag(R.id.tag_from_user_id);
                    Integer type = (Integer) parent.getTag(R.id.tag_item_view_type);
                    if (type.intValue() == 0 || type.intValue() == 1 || type.intValue() == 12
                            || type.intValue() == 13) {
                        items.add(ActionMenu.createItem(messageMenu, 2, getString(R.string.copy)));
                        copyText = cursorHelper.getContent(cp);
                    }
                    if (logType == -14) {
                        items.add(ActionMenu.createItem(messageMenu, 3, getString(R.string.resend)));
                    }
                    if (logType != -14) {
                        items.add(ActionMenu.createItem(messageMenu, 6, getString(R.string.dismiss_forever)));
                    }
                    String from = cursorHelper.getFromUserId(cp);
                    long msgTime = cursorHelper.getTime(cp);
                    long nowTime = System.currentTimeMillis();
                    // 两分钟内的消息可撤回
                    if ((StringUtils.equals(from, getLocalId()) || hasForbidSetting) && type.intValue() != 14
                            && type.intValue() != 15 && nowTime - msgTime < 120000L) {
                        items.add(ActionMenu.createItem(messageMenu, 1, getString(R.string.revoke)));
                    }
                    if ("2".equals(chatType) && hasForbidSetting && !StringUtils.equals(from, getLocalId())) {
                        if (forbidInfo != null && !StringUtils.isEmpty(forbidInfo.getValue())) {
                            items.add(ActionMenu.createItem(messageMenu, 7, getString(R.string.chat_forbid)));
                        }
                    }
                    if (messageMenu == null) {
                        messageMenu = new ActionMenu(getActivity());
                        messageMenu.setOnItemClickListener(this);
                    }
                    messageMenu.setItems(items);
                    messageMenu.show();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Recycled audio rows reset their bubble so the reused view drops the previous clip's playback
     * state.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
        Integer type = (Integer) view.getTag(R.id.tag_item_view_type);
        if (type.intValue() == 4 || type.intValue() == 5) {
            ChatAdapter.AudioViewHolder holder = (ChatAdapter.AudioViewHolder) view.getTag();
            if (holder != null) {
                AudioBubbleView audioView = holder.audioView;
                if (audioView != null) {
                    audioView.resetPlayback();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (footerPanel != null) {
            footerPanel.showEmojiPanel();
        }
    }

    /**
     * atBottom is true when no item lies below the visible ones. The hint hides once the first
     * visible item is the first unread one: 50 items and 12 unread hide it at item 38.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        firstVisible = firstVisibleItem;
        atBottom = totalItemCount - firstVisibleItem - visibleItemCount == 0;
        totalCount = totalItemCount;
        if (newMsgView == null) {
            return;
        }
        if (newMsgView.getVisibility() == View.GONE) {
            return;
        }
        if (unreadInfo == null) {
            return;
        }
        if (firstVisible == totalCount - unreadInfo.getUnreadCount()) {
            hideNewMsgHint();
        }
    }

    /**
     * Any scroll closes the footer panels. At the top a further page is requested only when the
     * last query filled pageSize (30 of 30 does, 25 of 30 means the history is exhausted); the
     * loading header shows and the load is posted 500 ms later.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            footerPanel.hidePanel();
        }
        if (firstVisible == 0 && !loadingHistory && loadedCount >= pageSize) {
            // 加载更多历史数据
            loadingHistory = true;
            headView.setVisibility(View.VISIBLE);
            handler.sendEmptyMessageDelayed(MSG_LOAD_MORE_MESSAGES, 500L);
        }
        if (newMsgView == null) {
            return;
        }
        if (newMsgView.getVisibility() == View.GONE) {
            return;
        }
        if (unreadInfo == null) {
            return;
        }
        if (firstVisible == totalCount - unreadInfo.getUnreadCount()) {
            hideNewMsgHint();
        }
    }

    /**
     * Runs a reload that was deferred while the fragment was stopped.
     */
    @Override
    public synchronized void onStart() {
        super.onStart();
        resumed = true;
        if (pendingLoad) {
            pendingLoad = false;
            reloadCursor();
            refreshAll();
        }
    }

    /**
     * Playback stops whenever the screen stops.
     */
    @Override
    public synchronized void onStop() {
        super.onStop();
        resumed = false;
        stopAudio();
    }

    /**
     * Wires the list, footer and hint views that onActivityCreated uses when it queries and binds.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (invalidArgs) {
            return;
        }
        rootView = view;
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        listView = (IMListView) view.findViewById(R.id.list);
        listView.setRecyclerListener(this);
        listView.setOnScrollListener(this);
        // A touch on the list closes the footer panels but is not consumed, so scrolling and
        // clicks still work.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && footerPanel != null) {
                    footerPanel.hidePanel();
                }
                return false;
            }
        });
        footerPanel = (ChatInputPanel) view.findViewById(R.id.im_footer_panel);
        footerPanel.init();
        inputEdit = footerPanel.getEditText();
        // Only group chats watch the input for @.
        if ("2".equals(chatType)) {
            inputEdit.addTextChangedListener(new AtTextHelper.AtTextWatcher(getActivity()));
        }
        inputEdit.setInputListener(this);
        inputEdit.setMaxLength(500);
        footerPanel.showFaceButton();
        footerPanel.showMediaButton();
        footerPanel.setRecordCallback(this);
        footerPanel.setRecordViewCallback(this);
        footerPanel.getOkBtn().setOnClickListener(this);
        if (chatName != null) {
            UIAction.setTitleText(this, chatName);
        }
        footerPanel.showVoiceButton();
        footerPanel.setMediaPanelCallback(this);
        DetectKeyboardRelativeLayout dk = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        dk.setCallback(this);
        // The layout detects the keyboard on measure below KitKat, when immersive mode is off or
        // when the status bar is not translucent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !AppConfig.IMMERSIVE_ENABLED || !isStatusBarTranslucent()) {
            dk.setDetectOnMeasure(true);
        }
        footerPanel.setDetectKeyboardRelativeLayout(dk);
        addHeaderView();
        newMsgView = view.findViewById(R.id.chat_new_msg_view);
        newMsgCountText = (TextView) view.findViewById(R.id.chat_new_msg_text);
        newMsgView.setVisibility(View.GONE);
        newMsgView.setOnClickListener(this);
        forbiddenStub = (ViewStub) view.findViewById(R.id.forbidden_notice_stub);
        ((ImFooterPanel) footerPanel).setFragment(this);
    }

    /**
     * Typing @ opens the member picker (result 4) and remembers where the @ is; it needs groupId,
     * which is set only for groups with stored info.
     */
    @Override
    public void onMentionInput(int position) {
        if (groupId == null) {
            return;
        }
        startActivityForResult(GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, true, null,
                null), 4);
        pendingInsertPos = position;
    }

    @Override
    public void onTopicInput(int position) {
    }

    /**
     * Group chats open the group info; private chats open the user's page, or the help page for
     * the robot chat unless help is hidden. Missing group info, or a chat that is neither, opens
     * nothing.
     */
    protected void showChatInfo() {
        Intent intent;
        if ("2".equals(chatType) && !StringUtils.isEmpty(groupNumber)) {
            GroupInfo2 gInfo = GroupInfo2.query(getActivity(), Groups.CONTENT_URI, groupNumber, getLocalId());
            if (gInfo == null) {
                return;
            }
            intent = GroupChatBaseInfoFragment.newIntent(getActivity(), groupNumber, gInfo.getName(),
                    gInfo.getCategory());
        } else {
            if (!isPrivateChat) {
                return;
            }
            if (!"0".equals(chatId) && !onlineServer) {
                intent = NormalActivity.userInfo(getActivity(), chatId);
            } else {
                if (MGApp.getInstance().isHelpHidden()) {
                    return;
                }
                intent = ViewWebPage.newIntent(getActivity(), getString(R.string.help),
                        "https://help.example/m/faq.html");
            }
        }
        startActivity(intent);
    }

    /**
     * Adapter of the horizontal FAQ strip; each entry shows its title.
     */
    public class QuestionAdapter extends BaseQuickAdapter<MessageResp.FaqItem, BaseViewHolder> {

        public QuestionAdapter() {
            super(R.layout.im_question_view);
        }

        @Override
        protected void convert(BaseViewHolder helper, MessageResp.FaqItem item) {
            helper.setText(R.id.content, StringUtils.nullToEmpty(item.title));
        }
    }

    /**
     * Each broadcast replaces any pending refresh, so several in a row give one checkForbidState
     * on the main thread.
     */
    private class ForbidReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            handler.removeMessages(MSG_UPDATE_FORBIDDEN);
            handler.sendEmptyMessage(MSG_UPDATE_FORBIDDEN);
        }
    }

    /**
     * Hides the loading state on a status broadcast, ending the call invite's progress.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            hideLoading();
        }
    }

    /**
     * Its only work is a MessageRecord.updateStatus call with -10 and -11 off the main thread.
     * Params are context, URI, msg id and local id, in that order.
     */
    private class MediaDownloadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            MessageRecord.updateStatus((Context) params[0], (Uri) params[1], (String) params[2],
                    (String) params[3], -10, -11, true);
            return null;
        }
    }

    private class MessageObserver extends ContentObserver {

        public MessageObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            syncCursorOnChange();
        }
    }

    /**
     * Reads message fields by fixed column index, so the message query's column order has to stay
     * in step with these numbers. It also answers avatar and name lookups from the fragment's
     * caches.
     */
    protected class MessageCursorHelper {
        private String localId;

        public MessageCursorHelper(String localId) {
            this.localId = localId;
        }

        public long getDuration(Cursor cursor) {
            return cursor.getLong(18);
        }

        public String getSelfAvatar() {
            return selfName;
        }

        public String getChatAvatar() {
            return chatAvatar;
        }

        /**
         * 获取文件名
         */
        public String getFileName(Cursor cursor) {
            return cursor.getString(16);
        }

        public String getAttachmentId(Cursor cursor) {
            return cursor.getString(15);
        }

        /**
         * 获取文件下载进度(单位%)
         */
        public int getDownloadProgress(Cursor cursor) {
            // 100 means the file is fully downloaded, which a received file row shows as done.
            return cursor.getInt(17);
        }

        /**
         * 获取消息文件的本地路径
         */
        public String getLocalPath(Cursor cursor) {
            return cursor.getString(10);
        }

        /**
         * Bytes sent so far, shown against the file size in upload progress.
         */
        public long getProgress(Cursor cursor) {
            return cursor.getLong(9);
        }

        public String getThumbnailInfo(Cursor cursor) {
            return cursor.getString(13);
        }

        public String getFileId(Cursor cursor) {
            return cursor.getString(11);
        }

        /**
         * 获取文件的大小
         */
        public String getFileSize(Cursor cursor) {
            return cursor.getString(12);
        }

        public String getActions(Cursor cursor) {
            return cursor.getString(22);
        }

        public String getMediaType(Cursor cursor) {
            return cursor.getString(5);
        }

        /**
         * Sub type such as "position", "LIVE" or "VOICE"; getItemViewType branches on it.
         */
        public String getSubType(Cursor cursor) {
            return cursor.getString(19);
        }

        public String getSenderType(Cursor cursor) {
            return cursor.getString(23);
        }

        /**
         * The local user's rows get the self avatar, private chats the partner's avatar, and
         * groups the cached column 4 value before the row's own.
         */
        public String getAvatar(Cursor cursor) {
            String userId = cursor.getString(2);
            if (localId.equals(userId)) {
                return selfName;
            }
            if (isPrivateChat) {
                return chatAvatar;
            }
            if (displayNames != null && displayNames.containsKey(userId)) {
                return displayNames.get(userId);
            }
            return cursor.getString(4);
        }

        /**
         * 获取发送此消息的用户Id
         */
        public String getFromUserId(Cursor cursor) {
            return cursor.getString(2);
        }

        /**
         * For other senders a cached column 3 value wins; otherwise the row's column 3 is
         * returned.
         */
        public String getSenderName(Cursor cursor) {
            String userId = cursor.getString(2);
            if (!localId.equals(userId) && remarkNames != null && remarkNames.containsKey(userId)) {
                return remarkNames.get(userId);
            }
            return cursor.getString(3);
        }

        /**
         * Status codes this screen reacts to: -10 an audio clip still marked unread, -12 and -13
         * sending, -14 failed.
         */
        public int getStatus(Cursor cursor) {
            return cursor.getInt(8);
        }

        public String getMsgId(Cursor cursor) {
            return cursor.getString(0);
        }

        public String getExtension(Cursor cursor) {
            return cursor.getString(20);
        }

        /**
         * "d" marks a revoked message; on call rows "2" to "5" are the call states.
         */
        public String getAction(Cursor cursor) {
            return cursor.getString(21);
        }

        /**
         * 获取消息的具体内容(如文本消息的内容)
         */
        public String getContent(Cursor cursor) {
            return cursor.getString(6);
        }

        /**
         * 获取发送消息的时间
         */
        public long getTime(Cursor cursor) {
            return cursor.getLong(7);
        }

        public String getRealName(Cursor cursor) {
            return cursor.getString(24);
        }
    }

    /**
     * Loads the chat partner's display name in the background and reloads whenever the contacts
     * URI changes, using the observer registered in createObserver.
     */
    private static class ChatLoader extends ObjectLoader<String> {
        private String chatId;
        private String localId;

        public ChatLoader(Context context, String chatId, String localId) {
            super(context);
            this.chatId = chatId;
            this.localId = localId;
        }

        @Override
        protected Loader<String>.ForceLoadContentObserver createObserver() {
            ForceLoadContentObserver observer = new ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(Contacts.CONTENT_URI, false, observer);
            return observer;
        }

        @Override
        public String loadInBackground() {
            return PersonNameQuery.getPersonName(getContext(), chatId, localId);
        }
    }

    /**
     * Binds message rows. View types come in pairs whose odd value is the local user's own
     * message: 0/1 text, 2/3 image, 4/5 audio, 6/7 file or video, 8/9 location, 12/13 link
     * preview, 14/15 call, 16/17 embedded photo; 10/11 fall to the unsupported view. 18 and 19 are
     * action rows, 20 band rows, 21 OA items and 22 revoked messages. Types are cached per
     * position and the cache is dropped whenever the data set changes.
     */
    static class ChatAdapter extends CursorAdapter {

        /** 图片显示尺寸 */
        private HashMap<String, int[]> imageSizes;

        /** 正在播放的消息id */
        private String highlightId;

        /** 正在从远程加载播放的消息id */
        private String pendingHighlightId;

        /** 已播放过的消息id */
        private ArrayList<String> unreadIds;

        /** 已下载文件的本地路径 */
        private HashMap<String, String> customTexts;

        /**
         * Link previews keyed by normalized URL and filled by getItemViewType; a row gets type 12
         * only when its preview is stored here, which bindView relies on.
         */
        private HashMap<String, LinkPreviewManager.LinkInfo> linkInfos;

        private LinkPreviewManager linkHelper;

        /**
         * Unread summary whose first unread id picks the row that shows the new-message label.
         */
        private ConversationManager.UnreadCounter.Info unreadSummary;

        /**
         * Turned on when the user taps the hint; while off the label stays hidden.
         */
        private boolean showUnreadHint;

        /**
         * Parsed call extensions by msg id, so getItemViewType does not parse the same JSON again.
         */
        private HashMap<String, ContentInfo> cardCache;

        /**
         * Gson type for List<ActionItem>, built on first use.
         */
        private Type listType;

        private LayoutInflater inflater;

        private View.OnClickListener clickListener;

        /** 是否显示发送人名称 */
        private boolean showSenderName;

        /** 本地用户id */
        private String selfId;

        /** 文本消息文本格式化 */
        private EmojiSpanHelper textFormatter;

        private ChatFragment.MessageCursorHelper cursorHelper;

        /** 文本长按事件监听器 */
        private View.OnLongClickListener longClickListener;

        /** 表情大小 */
        private int faceSize;

        /** @ 文本点击事件 */
        private AtTextHelper.AtSpan.OnAtClickListener atClickListener;

        /** 获取显示类型的缓存 key = position value = viewType. */
        private SparseArrayCompat<Integer> viewTypeCache;

        /**
         * True for private chats; elsewhere call rows become type 10/11 and show as unsupported.
         */
        private boolean isVideoChat;

        private Fragment fragment;

        /**
         * onActivityCreated passes the group-or-mailbox flag as showSenderName and isPrivateChat
         * as isVideoChat. autoRequery is false, so new data arrives only through changeCursor.
         */
        public ChatAdapter(Context context, Cursor cursor, View.OnClickListener clickListener,
                           boolean showSenderName, String selfId, ChatFragment.MessageCursorHelper helper,
                           View.OnLongClickListener longClickListener,
                           AtTextHelper.AtSpan.OnAtClickListener atClickListener, boolean isVideoChat,
                           Fragment fragment) {
            super(context, cursor, false);
            inflater = LayoutInflater.from(context);
            this.clickListener = clickListener;
            this.showSenderName = showSenderName;
            this.selfId = selfId;
            textFormatter = EmojiSpanHelper.getInstance(context);
            cursorHelper = helper;
            this.longClickListener = longClickListener;
            faceSize = EmojiSpanHelper.FaceParserFactory.getFaceSize(context);
            this.atClickListener = atClickListener;
            viewTypeCache = new SparseArrayCompat<>();
            this.isVideoChat = isVideoChat;
            this.fragment = fragment;
        }

        private View inflateHolder(LayoutInflater inflater, int layoutId, ViewGroup group,
                                   BandViewHolder viewHolder, int type) {
            View view = inflater.inflate(layoutId, group, false);
            initViewHolder(view, viewHolder, type);
            viewHolder.text = (TextView) view.findViewById(R.id.text);
            viewHolder.status = (TextView) view.findViewById(R.id.status);
            return view;
        }

        private View inflateHolder(LayoutInflater inflater, int layoutId, ViewGroup group,
                                   OaViewHolder viewHolder, int type) {
            View view = inflater.inflate(layoutId, group, false);
            initViewHolder(view, viewHolder, type);
            viewHolder.titleText = (TextView) view.findViewById(R.id.title);
            viewHolder.contentText = (TextView) view.findViewById(R.id.content_tv);
            viewHolder.keyText = (TextView) view.findViewById(R.id.key);
            viewHolder.itemView = view.findViewById(R.id.item);
            viewHolder.holderView = view.findViewById(R.id.holderView);
            viewHolder.oaItem = view.findViewById(R.id.oa_item);
            return view;
        }

        /**
         * Parses a row's extension once per msg id and caches it; null when the row has no
         * extension or it does not parse.
         */
        private ContentInfo getContentInfo(Cursor cursor) {
            String msgId = cursorHelper.getMsgId(cursor);
            ContentInfo result = cardCache != null ? cardCache.get(msgId) : null;
            if (result == null) {
                String temp = cursorHelper.getExtension(cursor);
                if (!StringUtils.isEmpty(temp)) {
                    result = ContentInfo.fromJson(temp);
                    if (result != null) {
                        if (cardCache == null) {
                            cardCache = new HashMap<>();
                        }
                        cardCache.put(msgId, result);
                    }
                }
            }
            return result;
        }

        /**
         * 加载指定路径的图片，以获取需要的尺寸（宽度和高度）
         *
         * @param localPath 本地路径
         * @return 包含宽度和高度的数据
         */
        private int[] decodeImageSize(String localPath) {
            // 这里只是加载图片的宽和高，没有加载图片本身
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(localPath, options);
            // 计算图片的旋转角度，确保显示时的方向是正确的
            int rotate = ExifUtils.getOrientation(mContext, localPath);
            // EXIF orientations 6 and 8 are quarter turns, so width and height swap: a 4000×3000
            // file with orientation 6 reports 3000×4000.
            if (rotate != 6 && rotate != 8) {
                return new int[]{options.outWidth, options.outHeight};
            }
            return new int[]{options.outHeight, options.outWidth};
        }

        protected View inflateHolder(LayoutInflater inflater, int layoutId, ViewGroup group,
                                     ActionViewHolder viewHolder, int type) {
            View view = inflater.inflate(layoutId, group, false);
            initViewHolder(view, viewHolder, type);
            viewHolder.text = (TextView) view.findViewById(R.id.text);
            viewHolder.text.setOnLongClickListener(longClickListener);
            viewHolder.text.setTag(R.id.tag_on_at_click_listener, atClickListener);
            // Text views keep the row view as their tag so the long-click handler can read the
            // row's tags.
            viewHolder.text.setTag(view);
            viewHolder.text.setMovementMethod(LinkMovementMethod.getInstance());
            viewHolder.actionView = view.findViewById(R.id.action);
            viewHolder.actionView.setTag(view);
            viewHolder.actionView.setOnLongClickListener(longClickListener);
            viewHolder.actionText = (TextView) view.findViewById(R.id.action_text);
            return view;
        }

        /**
         * 加载 {@link AudioViewHolder}
         *
         * @param inflater   布局的加载器
         * @param layoutId   布局Id
         * @param group      视图父组件
         * @param viewHolder 显示音频的
         * @param type       View的类型
         * @return 填充 {@link AudioViewHolder} 后的View
         */
        protected View inflateHolder(LayoutInflater inflater, int layoutId, ViewGroup group,
                                     AudioViewHolder viewHolder, int type) {
            View view = inflater.inflate(layoutId, group, false);
            initViewHolder(view, viewHolder, type);
            viewHolder.duration = (TextView) view.findViewById(R.id.duration);
            viewHolder.unread = (ImageView) view.findViewById(R.id.unread);
            viewHolder.audioView = (AudioBubbleView) view.findViewById(R.id.content);
            viewHolder.audioView.init(false);
            if (type % 2 == 1) { // 本地发送消息
                viewHolder.audioView.setDirection(1);
            } else {
                viewHolder.audioView.setDirection(0);
            }
            return view;
        }

        /**
         * 加载 {@link FileViewHolder}
         *
         * @param inflater   布局的加载器
         * @param layoutId   布局Id
         * @param group      视图父组件
         * @param viewHolder 显示文件的
         * @param type       View的类型
         * @return 填充 {@link FileViewHolder} 后的View
         */
        protected View inflateHolder(LayoutInflater inflater, int layoutId, ViewGroup group,
                                     FileViewHolder viewHolder, int type) {
            View view = inflater.inflate(layoutId, group, false);
            initViewHolder(view, viewHolder, type);
            viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
            viewHolder.fileName = (TextView) view.findViewById(R.id.file_name);
            viewHolder.fileSize = (TextView) view.findViewById(R.id.file_size);
            viewHolder.fileStatus = (TextView) view.findViewById(R.id.file_status);
            viewHolder.sendProgress = (IMProgressBar) view.findViewById(R.id.send_progress);
            return view;
        }

        /**
         * 加载 {@link ImageViewHolder}
         *
         * @param inflater   布局的加载器
         * @param layoutId   布局Id
         * @param group      视图父组件
         * @param viewHolder 显示图片的
         * @param type       View的类型
         * @return 填充 {@link ImageViewHolder} 后的View
         */
        protected View inflateHolder(LayoutInflater inflater, int layoutId, ViewGroup group,
                                     ImageViewHolder viewHolder, int type) {
            View view = inflater.inflate(layoutId, group, false);
            initViewHolder(view, viewHolder, type);
            viewHolder.image = (ResizingImageView) view.findViewById(R.id.image);
            viewHolder.mask = (ImageView) view.findViewById(R.id.mask);
            viewHolder.progressText = (IMProgressTextView) view.findViewById(R.id.progress_text);
            return view;
        }

        /**
         * 加载 {@link PositionViewHolder}
         *
         * @param inflater   布局的加载器
         * @param layoutId   布局Id
         * @param group      视图父组件
         * @param viewHolder 显示位置的
         * @param type       View的类型
         * @return 填充 {@link PositionViewHolder} 后的View
         */
        protected View inflateHolder(LayoutInflater inflater, int layoutId, ViewGroup group,
                                     PositionViewHolder viewHolder, int type) {
            View view = inflater.inflate(layoutId, group, false);
            initViewHolder(view, viewHolder, type);
            viewHolder.map = (ScaleFixedImageView) view.findViewById(R.id.position);
            // The map thumbnail is kept at 9/16 of its width.
            viewHolder.map.setHeightScale(9 / 16f);
            viewHolder.address = (TextView) view.findViewById(R.id.address);
            return view;
        }

        /**
         * 加载 {@link TextViewHolder}
         *
         * @param inflater   布局的加载器
         * @param layoutId   布局Id
         * @param group      视图父组件
         * @param viewHolder 显示文本的
         * @param type       View的类型
         * @return 填充 {@link TextViewHolder} 后的View
         */
        protected View inflateHolder(LayoutInflater inflater, int layoutId, ViewGroup group,
                                     TextViewHolder viewHolder, int type) {
            View view = inflater.inflate(layoutId, group, false);
            initViewHolder(view, viewHolder, type);
            viewHolder.text = (TextView) view.findViewById(R.id.text);
            viewHolder.text.setOnLongClickListener(longClickListener);
            viewHolder.text.setTag(R.id.tag_on_at_click_listener, atClickListener);
            viewHolder.text.setTag(view);
            // Plain text rows get clickable links; call rows instead send the tap to the fragment,
            // which sends a new invite.
            if (type == 0 || type == 1) {
                viewHolder.text.setMovementMethod(LinkMovementMethod.getInstance());
            } else if (type == 14 || type == 15) {
                viewHolder.text.setOnClickListener(clickListener);
            }
            return view;
        }

        /**
         * 加载 {@link UnsupportedViewHolder}
         *
         * @param inflater   布局的加载器
         * @param layoutId   布局Id
         * @param group      视图父组件
         * @param viewHolder 显示文本的
         * @param type       View的类型
         * @return 填充 {@link UnsupportedViewHolder} 后的View
         */
        protected View inflateHolder(LayoutInflater inflater, int layoutId, ViewGroup group,
                                     UnsupportedViewHolder viewHolder, int type) {
            View view = inflater.inflate(layoutId, group, false);
            initViewHolder(view, viewHolder, type);
            viewHolder.text = (TextView) view.findViewById(R.id.text);
            viewHolder.text.setOnLongClickListener(longClickListener);
            viewHolder.text.setTag(view);
            viewHolder.text.setText(R.string.unsupported_immsg);
            return view;
        }

        protected View inflateHolder(LayoutInflater inflater, int layoutId, ViewGroup group,
                                     UrlViewHolder viewHolder, int type) {
            View view = inflater.inflate(layoutId, group, false);
            initViewHolder(view, viewHolder, type);
            viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
            viewHolder.title = (TextView) view.findViewById(R.id.title);
            viewHolder.desc = (TextView) view.findViewById(R.id.desc);
            return view;
        }

        public String getLocalFile(String attachmentId) {
            // Null until putLocalFile has run once.
            HashMap<String, String> files = this.customTexts;
            if (files != null) {
                return files.get(attachmentId);
            }
            return null;
        }

        /**
         * Called from onDestroyView to drop every per-row cache.
         */
        public void clearCache() {
            if (imageSizes != null) {
                imageSizes.clear();
            }
            if (unreadIds != null) {
                unreadIds.clear();
            }
            if (customTexts != null) {
                customTexts.clear();
            }
            if (linkInfos != null) {
                linkInfos.clear();
            }
            if (viewTypeCache != null) {
                viewTypeCache.clear();
            }
            if (cardCache != null) {
                cardCache.clear();
            }
        }

        /** 视频聊天消息只显示对应一方的头像 */
        protected void bindCallAvatar(Cursor cursor, int type, ImageView view) {
            // Type 14 takes the partner's avatar and 15 the local user's; any other type falls
            // back to the row sender's avatar.
            ImageLoader.loadAvatar(view, type == 14 ? cursorHelper.getChatAvatar()
                    : type == 15 ? cursorHelper.getSelfAvatar() : cursorHelper.getAvatar(cursor));
        }

        protected void bindCallDuration(Cursor cursor, TextView textView) {
            // Content holds the call length in milliseconds: 45000 gives 45 seconds, 60000 gives 1
            // minute, 125000 gives 2 minutes 5 seconds. Non-numeric content is shown as is and
            // null as empty.
            String time = cursorHelper.getContent(cursor);
            if (StringUtils.isNumber(time)) {
                int seconds = (int) (Long.parseLong(time) / 1000L);
                int m = seconds / 60;
                int s = seconds % 60;
                if (m < 1) {
                    time = mContext.getString(R.string.chat_video_chat_time_seconds, s);
                } else if (s < 1) {
                    time = mContext.getString(R.string.chat_video_chat_time_minutes, m);
                } else {
                    time = mContext.getString(R.string.chat_video_chat_time_minutes_and_seconds, m, s);
                }
            } else if (time == null) {
                time = "";
            }
            textView.setText(time);
        }

        protected void initViewHolder(View view, ViewHolder viewHolder, int type) {
            // Avatars are clickable only on received (even) rows, and sender names show only on
            // received rows when enabled. Clickable children carry the row view as their tag so
            // handlers can read the row's tags.
            viewHolder.avatar = (ImageView) view.findViewById(R.id.avatar);
            if (viewHolder.avatar != null && type % 2 == 0) {
                viewHolder.avatar.setOnClickListener(clickListener);
                viewHolder.avatar.setTag(view);
            }
            viewHolder.time = (TextView) view.findViewById(R.id.time);
            viewHolder.newMsg = (TextView) view.findViewById(R.id.new_msg);
            viewHolder.senderName = (TextView) view.findViewById(R.id.sender_name);
            if (viewHolder.senderName != null) {
                if (showSenderName && type % 2 == 0) {
                    viewHolder.senderName.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.senderName.setVisibility(View.GONE);
                }
            }
            viewHolder.failed = (ImageView) view.findViewById(R.id.failed);
            if (viewHolder.failed != null) {
                viewHolder.failed.setOnClickListener(clickListener);
                viewHolder.failed.setTag(view);
            }
            viewHolder.progress = (ProgressBar) view.findViewById(R.id.progress);
            View contentView = view.findViewById(R.id.content);
            if (contentView != null) {
                if (longClickListener != null) {
                    contentView.setOnLongClickListener(longClickListener);
                }
                contentView.setOnClickListener(clickListener);
                contentView.setTag(view);
            }
        }

        public void setUnreadInfo(ConversationManager.UnreadCounter.Info unreadInfo) {
            this.unreadSummary = unreadInfo;
        }

        /**
         * Own images (type 3) show an upload mask while status is -12 or -13, with progress
         * against the file size when it parses above 0, else 0 of 1.
         */
        protected void bindImage(ImageViewHolder viewHolder, Cursor cursor, int type, int logType) {
            if (type == 3) {
                long fileSize;
                if (logType != -13 && logType != -12) {
                    viewHolder.mask.setVisibility(View.GONE);
                    viewHolder.progressText.setVisibility(View.GONE);
                    fileSize = 0L;
                } else {
                    try {
                        String size = cursorHelper.getFileSize(cursor);
                        if (size != null && size.length() > 0) {
                            fileSize = Long.parseLong(size);
                        } else {
                            fileSize = 0L;
                        }
                    } catch (NumberFormatException e) {
                        fileSize = 0L;
                    }
                    viewHolder.mask.setVisibility(View.VISIBLE);
                    viewHolder.progressText.setVisibility(View.VISIBLE);
                }
                if (fileSize > 0L) {
                    viewHolder.progressText.updateProgress(cursorHelper.getProgress(cursor), fileSize,
                            R.string.im_file_upload_progress_fmt);
                    viewHolder.progressText.register();
                } else {
                    viewHolder.progressText.updateProgress(0L, 1L, R.string.im_file_upload_progress_fmt);
                }
            }
            // Size lookup: an existing local file is decoded once and cached by path; otherwise
            // the server URL is loaded with the thumbnail JSON size cached by file id (0×0 when
            // absent). imageSizes is created in newView for image rows, so only image holders may
            // reach this method.
            int[] size = null;
            String localPath = cursorHelper.getLocalPath(cursor);
            String fileId = cursorHelper.getFileId(cursor);
            if (!StringUtils.isEmpty(localPath) && new File(localPath).exists()) {
                size = imageSizes.get(localPath);
                if (size == null && StorageUtils.isAvailable()) {
                    size = decodeImageSize(localPath);
                    imageSizes.put(localPath, size);
                }
            } else if (!StringUtils.isEmpty(fileId)) {
                localPath = ApiUrls.getFileUrl(fileId);
                size = imageSizes.get(fileId);
                if (size == null) {
                    size = new int[]{0, 0};
                    String temp = cursorHelper.getThumbnailInfo(cursor);
                    if (!StringUtils.isEmpty(temp)) {
                        MediaInfo.Attachment.ImageExtra extra = MediaInfo.Attachment.ImageExtra.fromJson(temp);
                        if (extra != null) {
                            MediaInfo.Attachment.ImageExtra.Size sz = extra.getSize();
                            if (sz != null) {
                                size = new int[]{sz.getWidth(), sz.getHeight()};
                            }
                        }
                    }
                }
                imageSizes.put(fileId, size);
            } else {
                localPath = "";
            }
            ResizingImageView imageView = viewHolder.image;
            if (size != null) {
                imageView.setImageSize(size[0], size[1]);
            } else {
                imageView.setImageSize(0, 0);
            }
            ImageLoader.loadImage(viewHolder.image, localPath);
        }

        public void putLocalFile(String attachmentId, String localPath) {
            if (customTexts == null) {
                customTexts = new HashMap<>();
            }
            customTexts.put(attachmentId, localPath);
        }

        /**
         * The played id also goes into unreadIds so its unread dot stays hidden afterwards;
         * pendingHighlightId marks a clip still loading from the server.
         */
        public void setPlayingId(String highlightId, boolean doHighlighted) {
            this.highlightId = highlightId;
            this.pendingHighlightId = doHighlighted ? highlightId : null;
            if (highlightId != null) {
                if (unreadIds == null) {
                    unreadIds = new ArrayList<>();
                }
                unreadIds.add(highlightId);
            }
        }

        public void setShowUnreadHint(boolean showNewMsgFlag) {
            showUnreadHint = showNewMsgFlag;
        }

        public String getPlayingId() {
            return highlightId;
        }

        @Override
        @SuppressLint("RestrictedApi")
        public void bindView(View view, Context context, Cursor cursor) {
            // Revoked rows (22) show only who revoked them and return before any tags are set.
            int position = cursor.getPosition();
            int type = getItemViewType(position);
            String fromUserId = cursorHelper.getFromUserId(cursor);
            boolean fromLocal = StringUtils.equals(fromUserId, selfId);
            ViewHolder holder = (ViewHolder) view.getTag();
            // 已撤回的消息只显示撤回提示
            if (type == 22) {
                TimeViewHolder viewHolder = (TimeViewHolder) holder;
                String senderName = cursorHelper.getSenderName(cursor);
                if (StringUtils.isSame(fromUserId, selfId)) {
                    viewHolder.text.setText(R.string.my_deleted_im_msg);
                } else {
                    viewHolder.text.setText(mContext.getString(R.string.other_deleted_im_msg_fmt, senderName));
                }
                return;
            }
            int logType = cursorHelper.getStatus(cursor);
            String md5 = cursorHelper.getMsgId(cursor);
            // Tags read by the fragment's click, long-click and audio handlers.
            view.setTag(R.id.tag_obj, md5);
            view.setTag(R.id.tag_from_user_id, fromUserId);
            view.setTag(R.id.tag_position, position);
            // The spinner shows only on own rows whose status is -12 or -13.
            if (holder.progress != null) {
                if (fromLocal && (logType == -12 || logType == -13)) {
                    holder.progress.setVisibility(View.VISIBLE);
                } else {
                    holder.progress.setVisibility(View.GONE);
                }
            }
            if (showSenderName && type % 2 == 0 && holder.senderName != null) {
                String name = cursorHelper.getSenderName(cursor);
                holder.senderName.setText(StringUtils.nullToEmpty(name));
            }
            // 视频聊天的头像在下面单独设置
            if (holder.avatar != null && type != 14 && type != 15) {
                ImageLoader.loadAvatar(holder.avatar, cursorHelper.getAvatar(cursor));
            }
            if (holder.newMsg != null) {
                if (showUnreadHint) {
                    if (unreadSummary != null && !StringUtils.isEmpty(unreadSummary.getFirstUnreadId())
                            && StringUtils.equals(unreadSummary.getFirstUnreadId(), md5)) {
                        holder.newMsg.setVisibility(View.VISIBLE);
                    } else {
                        holder.newMsg.setVisibility(View.GONE);
                    }
                } else {
                    holder.newMsg.setVisibility(View.GONE);
                }
            }
            // A time label shows on the first row and when the gap to the previous row exceeds 5
            // minutes: 4 minutes later hides it, 6 minutes shows it. getItem moves the shared
            // cursor, so it is moved back to this position before further columns are read.
            if (holder.time != null) {
                if (position != 0) {
                    long time = cursorHelper.getTime(cursor);
                    Cursor pCursor = (Cursor) getItem(position - 1);
                    long ptime = cursorHelper.getTime(pCursor);
                    cursor = (Cursor) getItem(position);
                    if (time - ptime <= 5L * 60L * 1000L) {
                        holder.time.setVisibility(View.GONE);
                    } else {
                        holder.time.setText(DateUtils.formatChatTime(mContext, time));
                        holder.time.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.time.setText(DateUtils.formatChatTime(mContext, cursorHelper.getTime(cursor)));
                    holder.time.setVisibility(View.VISIBLE);
                }
            }
            // The failed icon is only changed on own rows.
            if (holder.failed != null && fromLocal) {
                if (logType == -14) {
                    holder.failed.setVisibility(View.VISIBLE);
                } else {
                    holder.failed.setVisibility(View.GONE);
                }
            }
            switch (type) {
                case 0:
                case 1: {
                    // Text gets emoji faces and links; @ spans are formatted only on received
                    // text.
                    CharSequence text = cursorHelper.getContent(cursor);
                    if (text != null && text.length() > 0) {
                        text = textFormatter.format(text, 0, faceSize);
                        text = TextSpanHelper.linkify(mContext, text);
                        if (type == 0) {
                            text = AtTextHelper.formatAtText(mContext, text);
                        }
                    }
                    ((TextViewHolder) holder).text.setText(text != null ? text : "");
                    return;
                }
                case 2:
                case 3:
                    bindImage((ImageViewHolder) holder, cursor, type, logType);
                    return;
                case 4:
                case 5: {
                    AudioViewHolder viewHolder = (AudioViewHolder) holder;
                    // Duration column first; below 1 the size column is parsed instead. The unread
                    // dot shows for status -10 until the clip has been played in this adapter. A
                    // clip loading from the server pauses its animation and shows the spinner; the
                    // playing one animates.
                    long duration = cursorHelper.getDuration(cursor);
                    if (duration < 1L) {
                        String d = cursorHelper.getFileSize(cursor);
                        if (!StringUtils.isEmpty(d)) {
                            try {
                                duration = Long.parseLong(d);
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                    int sec = Utility.durationToSeconds(duration, 60);
                    if (viewHolder.duration != null) {
                        viewHolder.duration.setText(String.format("%d''", sec));
                    }
                    viewHolder.audioView.setDuration(sec);
                    if (viewHolder.unread != null) {
                        boolean unread = logType == -10 && (unreadIds == null || !unreadIds.contains(md5));
                        viewHolder.unread.setVisibility(unread ? View.VISIBLE : View.GONE);
                    }
                    if (StringUtils.equals(md5, pendingHighlightId)) {
                        viewHolder.audioView.pauseAnimation();
                        viewHolder.progress.setVisibility(View.VISIBLE);
                        return;
                    }
                    if (StringUtils.equals(md5, highlightId)) {
                        viewHolder.audioView.startAnimation();
                    }
                    return;
                }
                case 6:
                case 7: {
                    FileViewHolder viewHolder = (FileViewHolder) holder;
                    String title = "";
                    // Received files show downloaded when progress is 100 or a local copy was
                    // reported; own files show uploaded unless status is -12 or -13, when the
                    // progress bar runs.
                    String fileName = cursorHelper.getFileName(cursor);
                    if (fileName != null) {
                        title = fileName;
                    }
                    String ext = Utility.getFileExtension(title);
                    viewHolder.icon.setImageResource(Utility.getFileTypeIcon(ext));
                    viewHolder.fileName.setText(title);
                    String sizeText = null;
                    String ds = cursorHelper.getFileSize(cursor);
                    if (!StringUtils.isEmpty(ds)) {
                        try {
                            sizeText = Utility.bytesToSize(Long.parseLong(ds));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    if (sizeText == null) {
                        sizeText = "0B";
                    }
                    viewHolder.fileSize.setText(sizeText);
                    if (!fromLocal) {
                        boolean downloaded = 100 == cursorHelper.getDownloadProgress(cursor);
                        if (!downloaded && customTexts != null
                                && customTexts.containsKey(cursorHelper.getAttachmentId(cursor))) {
                            downloaded = true;
                        }
                        viewHolder.fileStatus.setText(downloaded ? R.string.chat_file_status_download_ok
                                : R.string.chat_file_status_download_not_yet);
                        return;
                    }
                    if (logType != -12 && logType != -13) {
                        viewHolder.fileStatus.setText(R.string.chat_file_status_upload_ok);
                        viewHolder.sendProgress.setVisibility(View.GONE);
                        return;
                    }
                    viewHolder.fileStatus.setText(R.string.chat_file_status_uploading);
                    long progress = cursorHelper.getProgress(cursor);
                    String total = cursorHelper.getFileSize(cursor);
                    viewHolder.sendProgress.setVisibility(View.VISIBLE);
                    viewHolder.sendProgress.updateProgress(progress, total == null ? 0L : Long.parseLong(total));
                    viewHolder.sendProgress.register();
                    return;
                }
                case 8:
                case 9: {
                    PositionViewHolder viewHolder = (PositionViewHolder) view.getTag();
                    // Location rows read name and coordinates from the extension JSON; nothing is
                    // bound when it does not parse.
                    LocationExtra locationMessage = LocationExtra.fromJson(cursorHelper.getExtension(cursor));
                    if (locationMessage == null) {
                        return;
                    }
                    Position position1 = locationMessage.getPosition();
                    if (position1 != null) {
                        viewHolder.address.setText(StringUtils.nullToEmpty(position1.getName()));
                        ImageLoader.loadMap(viewHolder.map, Double.parseDouble(position1.getLongitude()),
                                Double.parseDouble(position1.getLatitude()), null);
                    }
                    return;
                }
                case 12:
                case 13: {
                    UrlViewHolder viewHolder = (UrlViewHolder) holder;
                    // The preview is looked up under the same normalized URL getItemViewType
                    // stored it under.
                    String linkUri = LinkPreviewManager.normalizeUrl(cursorHelper.getContent(cursor).trim());
                    LinkPreviewManager.LinkInfo linkInfo = linkInfos.get(linkUri);
                    String title;
                    String desc;
                    if (linkInfo != null) {
                        ImageLoader.loadIcon(viewHolder.icon, linkInfo.getIcon());
                        title = linkInfo.getTitle();
                        desc = linkInfo.getDesc();
                    } else {
                        ImageLoader.clear(viewHolder.icon);
                        desc = null;
                        title = null;
                    }
                    if (title == null) {
                        title = "";
                    }
                    if (desc == null) {
                        desc = "";
                    }
                    viewHolder.title.setText(title);
                    if (desc.length() < 1) {
                        viewHolder.desc.setVisibility(View.GONE);
                        return;
                    }
                    viewHolder.desc.setVisibility(View.VISIBLE);
                    viewHolder.desc.setText(desc);
                    return;
                }
                case 14:
                case 15: {
                    TextViewHolder viewHolder = (TextViewHolder) holder;
                    // Call states: "2" cancelled, "3" rejected, "4" finished with a duration, "5"
                    // busy; each text depends on the row's side. Any other state shows the
                    // content.
                    String videoState = cursorHelper.getAction(cursor);
                    if ("2".equals(videoState)) {
                        viewHolder.text.setText(type == 15 ? R.string.chat_video_chat_cancelled
                                : R.string.chat_video_chat_user_cancelled);
                    } else if ("3".equals(videoState)) {
                        viewHolder.text.setText(type == 15 ? R.string.chat_video_chat_user_rejected
                                : R.string.chat_video_chat_rejected);
                    } else if ("4".equals(videoState)) {
                        bindCallDuration(cursor, viewHolder.text);
                    } else if ("5".equals(videoState)) {
                        viewHolder.text.setText(type == 15 ? R.string.chat_video_chat_user_busy
                                : R.string.chat_video_chat_busy);
                    } else {
                        viewHolder.text.setText(StringUtils.nullToEmpty(cursorHelper.getContent(cursor)));
                    }
                    bindCallAvatar(cursor, type, viewHolder.avatar);
                    Resources resources = mContext.getResources();
                    int drawableId;
                    // A video icon for "LIVE" and an audio icon otherwise, left or right by side.
                    if ("LIVE".equalsIgnoreCase(cursorHelper.getSubType(cursor))) {
                        drawableId = type == 14 ? R.drawable.ic_chat_item_video_chat_left
                                : R.drawable.ic_chat_item_video_chat_right;
                    } else {
                        drawableId = type == 14 ? R.drawable.ic_chat_item_audio_chat_left
                                : R.drawable.ic_chat_item_audio_chat_right;
                    }
                    viewHolder.text.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(drawableId), null,
                            null, null);
                    return;
                }
                case 16:
                case 17: {
                    UrlViewHolder viewHolder = (UrlViewHolder) holder;
                    String localPath = cursorHelper.getLocalPath(cursor);
                    String fileId = cursorHelper.getFileId(cursor);
                    if (!StringUtils.isEmpty(localPath) && StorageUtils.exists(localPath)) {
                        ImageLoader.loadImage(viewHolder.icon, localPath);
                    } else {
                        String url = null;
                        if (!StringUtils.isEmpty(fileId)) {
                            url = ApiUrls.getFileUrl(fileId);
                        }
                        ImageLoader.loadImage(viewHolder.icon, url);
                    }
                    viewHolder.title.setText(StringUtils.nullToEmpty(cursorHelper.getContent(cursor)));
                    return;
                }
                case 18: {
                    CharSequence text = cursorHelper.getContent(cursor);
                    if (text != null && text.length() > 0) {
                        text = textFormatter.format(text, 0, faceSize);
                        text = TextSpanHelper.linkify(mContext, text);
                        text = AtTextHelper.formatAtText(mContext, text);
                    }
                    ActionViewHolder viewHolder = (ActionViewHolder) holder;
                    viewHolder.text.setText(text != null ? text : "");
                    // The button label changes for ContentInfo types "1047" and "1069"; the raw
                    // extension JSON goes into the tag for the fragment's onClick to parse.
                    String temp = cursorHelper.getExtension(cursor);
                    int jobName = R.string.action_today_home_work;
                    ContentInfo contentInfo;
                    if (!StringUtils.isEmpty(temp) && (contentInfo = ContentInfo.fromJson(temp)) != null
                            && ("1047".equals(contentInfo.getMsgType())
                            || "1069".equals(contentInfo.getMsgType()))) {
                        jobName = R.string.praxis_start_question;
                    }
                    viewHolder.actionText.setText(jobName);
                    viewHolder.actionView.setTag(R.id.tag_obj, temp);
                    viewHolder.actionView.setOnClickListener(clickListener);
                    return;
                }
                case 19: {
                    CharSequence text = cursorHelper.getContent(cursor);
                    if (text != null && text.length() > 0) {
                        text = textFormatter.format(text, 0, faceSize);
                        text = TextSpanHelper.linkify(mContext, text);
                        text = AtTextHelper.formatAtText(mContext, text);
                    }
                    ActionViewHolder viewHolder = (ActionViewHolder) holder;
                    viewHolder.text.setText(text == null ? "" : text);
                    if (listType == null) {
                        listType = new TypeToken<List<ActionItem>>() {
                        }.getType();
                    }
                    // Only the first action of the list is used; malformed JSON leaves the label
                    // empty and the tag null.
                    ActionItem tagItem = null;
                    try {
                        List list = (List) GsonHolder.getGson().fromJson(cursorHelper.getActions(cursor), listType);
                        if (list != null && !list.isEmpty()) {
                            tagItem = (ActionItem) list.get(0);
                        }
                    } catch (Exception ignored) {
                    }
                    if (tagItem != null) {
                        viewHolder.actionText.setText(StringUtils.nullToEmpty(tagItem.getTitle()));
                    } else {
                        viewHolder.actionText.setText("");
                    }
                    viewHolder.actionView.setTag(R.id.tag_obj, tagItem);
                    viewHolder.actionView.setOnClickListener(clickListener);
                    return;
                }
                case 20:
                    ((BandViewHolder) holder).text.setText(StringUtils.nullToEmpty(cursorHelper.getContent(cursor)));
                    return;
                case 21: {
                    // The first action is parsed only when the view has no item tagged yet, and
                    // the row view and msg id are tagged too. The spacer shows only when no time
                    // label does.
                    OaViewHolder oaViewHolder = (OaViewHolder) holder;
                    oaViewHolder.contentText.setText(StringUtils.nullToEmpty(cursorHelper.getContent(cursor)));
                    oaViewHolder.keyText.setText(R.string.action_message_detail);
                    oaViewHolder.titleText.setText(mContext.getResources()
                            .getString(R.string.encourage_person_fmt, cursorHelper.getRealName(cursor)));
                    if ((ActionItem) oaViewHolder.oaItem.getTag(R.id.tag_obj) == null) {
                        if (listType == null) {
                            listType = new TypeToken<List<ActionItem>>() {
                            }.getType();
                        }
                        ActionItem item = null;
                        try {
                            List list = (List) GsonHolder.getGson().fromJson(cursorHelper.getActions(cursor),
                                    listType);
                            if (list != null && !list.isEmpty()) {
                                item = (ActionItem) list.get(0);
                            }
                        } catch (Exception ignored) {
                        }
                        oaViewHolder.oaItem.setTag(R.id.tag_obj, item);
                    }
                    oaViewHolder.oaItem.setOnClickListener(clickListener);
                    oaViewHolder.oaItem.setTag(view);
                    oaViewHolder.oaItem.setTag(R.id.tag_id, md5);
                    // 显示时间时隐藏占位
                    oaViewHolder.holderView.setVisibility(holder.time.getVisibility() == View.VISIBLE
                            ? View.GONE : View.VISIBLE);
                    return;
                }
                default:
                    return;
            }
        }

        /**
         * A "d" action gives 22 without caching. Otherwise the media type and sub type choose the
         * type, remark "31" turns embedded photos and non-media rows into 21, and own rows add 1
         * unless a fixed type was returned early. An own photo gives 2 + 1 = 3; an own link with a
         * known preview gives 13.
         */
        @Override
        public int getItemViewType(int position) {
            Integer cached = viewTypeCache.get(position);
            if (cached != null) {
                return cached;
            }
            Cursor cursor = (Cursor) getItem(position);
            String mediaType = cursorHelper.getMediaType(cursor);
            if ("d".equals(cursorHelper.getAction(cursor))) {
                return 22;
            }
            // 14 is the starting value, so a private-chat call row whose state is not "3", "4" or
            // "5" stays a call row, 15 when own.
            int type = 14;
            if ("photo".equals(mediaType)) {
                type = 2;
            } else if ("audio".equals(mediaType)) {
                type = 4;
            } else if ("embeddedPhoto".equals(mediaType)) {
                if ("31".equals(ChatFragment.remark)) {
                    viewTypeCache.put(position, 21);
                    return 21;
                }
                type = 16;
            } else if ("file".equals(mediaType) || "video".equals(mediaType)) {
                type = 6;
            } else {
                if ("31".equals(ChatFragment.remark)) {
                    viewTypeCache.put(position, 21);
                    return 21;
                }
                String subType = cursorHelper.getSubType(cursor);
                if ("1002".equals(subType) || "1047".equals(subType)) {
                    viewTypeCache.put(position, 18);
                    return 18;
                }
                if ("position".equals(subType)) {
                    type = 8;
                } else if ("121801".equals(subType)) {
                    viewTypeCache.put(position, 20);
                    return 20;
                } else if ("LIVE".equalsIgnoreCase(subType) || "VOICE".equalsIgnoreCase(subType)) {
                    if (!isVideoChat) {
                        type = 10;
                    } else {
                        // For states 3 to 5 the side comes from the call's user id in the
                        // extension, not the row sender: 15 when it is the local user, else 14,
                        // returned without the +1.
                        String state = cursorHelper.getAction(cursor);
                        if ("3".equals(state) || "4".equals(state) || "5".equals(state)) {
                            ContentInfo contentInfo = getContentInfo(cursor);
                            if (contentInfo != null) {
                                Long senderId = contentInfo.getUserId();
                                if (senderId != null) {
                                    if (StringUtils.equals(selfId, String.valueOf(senderId))) {
                                        type = 15;
                                    }
                                    viewTypeCache.put(position, type);
                                    return type;
                                }
                            }
                        }
                    }
                } else {
                    // Rows from a "sys" sender or with sub type "10013" that carry actions become
                    // action rows (19).
                    String senderType = cursorHelper.getSenderType(cursor);
                    if ((senderType != null && senderType.startsWith("sys")
                            || StringUtils.nullToEmpty(cursorHelper.getSubType(cursor)).equals("10013"))
                            && !StringUtils.isEmpty(cursorHelper.getActions(cursor))) {
                        viewTypeCache.put(position, 19);
                        return 19;
                    }
                    String content = cursorHelper.getContent(cursor);
                    // A URL becomes a preview row (12) only when preview info exists in the cache
                    // or from LinkPreviewManager; otherwise it is plain text.
                    if (content != null && content.length() > 0 && UrlUtils.isUrl(content)) {
                        String url = LinkPreviewManager.normalizeUrl(content.trim());
                        LinkPreviewManager.LinkInfo linkInfo = null;
                        if (linkInfos != null) {
                            linkInfo = linkInfos.get(url);
                        }
                        if (linkInfo == null) {
                            if (linkHelper == null) {
                                linkHelper = LinkPreviewManager.getInstance(mContext.getApplicationContext());
                            }
                            linkInfo = linkHelper.getLinkInfo(url, selfId);
                            if (linkInfo != null) {
                                if (linkInfos == null) {
                                    linkInfos = new HashMap<>();
                                }
                                linkInfos.put(url, linkInfo);
                            }
                        }
                        type = linkInfo != null ? 12 : 0;
                    } else {
                        type = 0;
                    }
                }
            }
            // 自己发送的消息类型为奇数
            if (StringUtils.equals(cursorHelper.getFromUserId(cursor), selfId)) {
                type++;
            }
            viewTypeCache.put(position, type);
            return type;
        }

        /**
         * Types run from 0 to 22, hence 23.
         */
        @Override
        public int getViewTypeCount() {
            return 23;
        }

        /**
         * Creates the holder for the row's type and tags the view with that type, which the
         * fragment's handlers read.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            int type = getItemViewType(cursor.getPosition());
            View view;
            switch (type) {
                case 0:
                case 1:
                case 14:
                case 15: {
                    TextViewHolder holder = new TextViewHolder();
                    view = inflateHolder(inflater, type % 2 != 1 ? R.layout.chat_item_text_left
                            : R.layout.chat_item_text_right, parent, holder, type);
                    view.setTag(holder);
                    if (type == 14 || type == 15) {
                        Resources resources = mContext.getResources();
                        holder.text.setCompoundDrawablePadding(
                                resources.getDimensionPixelSize(R.dimen.chat_video_chat_icon_margin));
                    }
                    if (fragment != null) {
                        holder.text.setTag(R.id.tag_fragment, new WeakReference<Fragment>(fragment));
                    }
                    break;
                }
                case 2:
                case 3: {
                    ImageViewHolder holder = new ImageViewHolder();
                    view = inflateHolder(inflater, type == 3 ? R.layout.chat_item_image_right
                            : R.layout.chat_item_image_left, parent, holder, type);
                    view.setTag(holder);
                    if (imageSizes == null) {
                        imageSizes = new HashMap<>();
                    }
                    break;
                }
                case 4:
                case 5: {
                    AudioViewHolder holder = new AudioViewHolder();
                    view = inflateHolder(inflater, type == 5 ? R.layout.chat_item_audio_right
                            : R.layout.chat_item_audio_left, parent, holder, type);
                    view.setTag(holder);
                    break;
                }
                case 6:
                case 7: {
                    FileViewHolder holder = new FileViewHolder();
                    view = inflateHolder(inflater, type == 7 ? R.layout.chat_item_file_right
                            : R.layout.chat_item_file_left, parent, holder, type);
                    view.setTag(holder);
                    break;
                }
                case 8:
                case 9: {
                    PositionViewHolder holder = new PositionViewHolder();
                    view = inflateHolder(inflater, type == 9 ? R.layout.chat_item_position_right
                            : R.layout.chat_item_position_left, parent, holder, type);
                    view.setTag(holder);
                    break;
                }
                case 12:
                case 13:
                case 16:
                case 17: {
                    UrlViewHolder holder = new UrlViewHolder();
                    view = inflateHolder(inflater, type % 2 == 1 ? R.layout.chat_item_url_right
                            : R.layout.chat_item_url_left, parent, holder, type);
                    view.setTag(holder);
                    // Embedded photo rows reuse the link layout with the description hidden and
                    // the title aligned left.
                    if (type == 16 || type == 17) {
                        holder.desc.setVisibility(View.GONE);
                        ((LinearLayout) holder.title.getParent()).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                    break;
                }
                case 18:
                case 19: {
                    ActionViewHolder holder = new ActionViewHolder();
                    view = inflateHolder(inflater, R.layout.chat_item_action_left, parent, holder, type);
                    view.setTag(holder);
                    break;
                }
                case 20: {
                    BandViewHolder holder = new BandViewHolder();
                    view = inflateHolder(inflater, R.layout.chat_item_band_right, parent, holder, type);
                    view.setTag(holder);
                    break;
                }
                case 21: {
                    OaViewHolder holder = new OaViewHolder();
                    view = inflateHolder(inflater, R.layout.oa_item_view, parent, holder, type);
                    view.setTag(holder);
                    break;
                }
                case 22: {
                    // Revoked rows reuse the time divider layout, showing only its new_msg text.
                    view = inflater.inflate(R.layout.chat_item_time_divider, parent, false);
                    TimeViewHolder holder = new TimeViewHolder();
                    holder.text = (TextView) view.findViewById(R.id.new_msg);
                    holder.text.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.time).setVisibility(View.GONE);
                    view.setTag(holder);
                    break;
                }
                default: {
                    UnsupportedViewHolder holder = new UnsupportedViewHolder();
                    view = inflateHolder(inflater, type % 2 != 1 ? R.layout.chat_item_text_left
                            : R.layout.chat_item_text_right, parent, holder, type);
                    view.setTag(holder);
                    break;
                }
            }
            view.setTag(R.id.tag_item_view_type, type);
            return view;
        }

        /**
         * Positions shift when data changes, so the type cache is dropped;
         * CursorAdapter.swapCursor calls this for a non-null cursor, so reloads clear it too.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (viewTypeCache != null) {
                viewTypeCache.clear();
            }
        }

        /**
         * Views of an OA item row (type 21).
         */
        private static class OaViewHolder extends ViewHolder {
            public TextView titleText;
            public TextView contentText;
            public TextView keyText;
            public View itemView;
            public View holderView;
            public View oaItem;
        }

        /**
         * Holder of a band row (type 20).
         */
        public static class BandViewHolder extends TextViewHolder {
            public TextView status;
        }

        /**
         * Holder for types without their own layout, such as 10 and 11; its text is fixed to the
         * unsupported notice.
         */
        public static class UnsupportedViewHolder extends TextViewHolder {
        }

        /**
         * Used by link preview rows and embedded photo rows.
         */
        public static class UrlViewHolder extends ViewHolder {
            public ImageView icon;
            public TextView title;
            public TextView desc;
        }

        /**
         * Holder of action rows 18 and 19.
         */
        public static class ActionViewHolder extends ViewHolder {
            public View actionView;
            public TextView actionText;
            public TextView text;
        }

        /**
         * 文件View的层次包装类。{@link FileViewHolder#icon} 为图标，{@link FileViewHolder#fileName} 为文件名，
         * {@link FileViewHolder#fileSize} 为文件大小，{@link FileViewHolder#fileStatus} 为文件状态。
         */
        public static class FileViewHolder extends ViewHolder {
            public ImageView icon;
            public TextView fileName;
            public TextView fileSize;
            public TextView fileStatus;
            public IMProgressBar sendProgress;
        }

        /**
         * 音频的View的层次包装类。{@link AudioViewHolder#duration} 为时长显示的View。
         */
        public static class AudioViewHolder extends ViewHolder {
            public TextView duration;
            public ImageView unread;
            public AudioBubbleView audioView;
        }

        /**
         * 图片View的层次包装类。{@link ImageViewHolder#image} 为图像显示的View。
         */
        public static class ImageViewHolder extends ViewHolder {
            public ResizingImageView image;
            public ImageView mask;
            public IMProgressTextView progressText;
        }

        /**
         * 位置View的层次包装类。{@link PositionViewHolder#map} 为图像显示的View，{@link PositionViewHolder#address} 为地址。
         */
        public static class PositionViewHolder extends ViewHolder {
            public ScaleFixedImageView map;
            public TextView address;
        }

        /**
         * 文本View的层次包装类。{@link TextViewHolder#text} 为文本显示的View。
         */
        public static class TextViewHolder extends ViewHolder {
            public TextView text;
        }

        /**
         * Holder of revoked rows (22); its text is the new_msg view of the divider layout.
         */
        public static class TimeViewHolder extends ViewHolder {
            public TextView text;
        }

        /**
         * View层次包装类。{@link ViewHolder#avatar} 为头像；{@link ViewHolder#time} 为时间；
         * {@link ViewHolder#senderName} 为发送的用户名；{@link ViewHolder#failed} 为发送失败指示View；
         * {@link ViewHolder#progress} 为发送中指示View。
         */
        public static class ViewHolder {
            public ImageView avatar;
            public TextView time;
            public TextView senderName;
            public ImageView failed;
            public ProgressBar progress;
            /**
             * Label shown on the first unread row once the user has tapped the hint.
             */
            public TextView newMsg;
        }
    }
}
