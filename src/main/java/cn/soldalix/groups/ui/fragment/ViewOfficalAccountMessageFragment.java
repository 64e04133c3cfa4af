/*
 * Shows one message as a list header, followed by a tabbed, paged list of replies, and lets the
 * user reply with text, photos or recorded audio, like it, share it, delete it, rate it and act on
 * its approval bar. onCreate reads the group and message identity from the arguments.
 * onViewCreated builds the list headers, the reply tabs and the footer input panel.
 * onActivityCreated reads the message from the local content provider, binds it into the
 * MessageItemView header, registers content observers and starts the network refreshes. Network
 * answers return through handleResponse, keyed by request id, while provider changes arrive as
 * Handler messages in handleMessage, which re-reads and rebinds the message or recomputes reply
 * permission. Replies are cached per tab in replyCategories, and currentCategory decides which
 * cached list the adapter shows.
 */
package cn.soldalix.groups.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.soldalix.architecture.assets_app.ExecuteAssestsBorrowFragment;
import cn.soldalix.architecture.comm.CommConfig;
import cn.soldalix.architecture.crm.open_an_account.OpenAnAccountExecuteFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.FunctionHelper;
import cn.soldalix.groups.logic.GroupApi;
import cn.soldalix.groups.logic.location.LocationData;
import cn.soldalix.groups.logic.location.LocationInfoCallback;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageStore;
import cn.soldalix.groups.logic.SocialShare;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.MessageQueries;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.Contract;
import cn.soldalix.groups.logic.content.DbModels;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupParam;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageExtension;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.Position;
import cn.soldalix.groups.logic.transport.data.PraiseState;
import cn.soldalix.groups.logic.transport.data.PraiseStateResp;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.data.ReplyListResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.subscribe.SubscribeApi;
import cn.soldalix.groups.subscribe.data.SubscribeItem;
import cn.soldalix.groups.ui.ChannelMain;
import cn.soldalix.groups.ui.Example;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ReadMember;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.ReplyAdapter;
import cn.soldalix.groups.ui.view.ActionMenuDialog;
import cn.soldalix.groups.ui.view.ApprovalView;
import cn.soldalix.groups.ui.view.AttachmentsView;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.ExpandTextLayout;
import cn.soldalix.groups.ui.view.ExpandTextView;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.ui.view.EmojiSpanHelper;
import cn.soldalix.groups.ui.view.ImagesView;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.LikePopup;
import cn.soldalix.groups.ui.view.LinkCardView;
import cn.soldalix.groups.ui.view.LinkTextHelper;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.ui.view.MediaPanel;
import cn.soldalix.groups.ui.view.MentionHelper;
import cn.soldalix.groups.ui.view.MessageAudiosView;
import cn.soldalix.groups.ui.view.MessageItemView;
import cn.soldalix.groups.ui.view.MultiFullWidthImageLayout;
import cn.soldalix.groups.ui.view.PraiseShowView;
import cn.soldalix.groups.ui.view.QuestionView;
import cn.soldalix.groups.ui.view.ReplyListView;
import cn.soldalix.groups.ui.view.EmojiSpanHelper.FaceParserFactory;
import cn.soldalix.groups.ui.view.TaskTimeView;
import cn.soldalix.groups.ui.view.VideoView;
import cn.soldalix.groups.utils.AudioRecorder;
import cn.soldalix.groups.utils.ChatInputPanel;
import cn.soldalix.groups.utils.FileViewLauncher;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GeoUtils;
import cn.soldalix.groups.utils.GsonHolder;
import cn.soldalix.groups.utils.HandlerContentObserver;
import cn.soldalix.groups.utils.ImageDisplay;
import cn.soldalix.groups.utils.ImageLoaderHelper;
import cn.soldalix.groups.utils.Logger;
import cn.soldalix.groups.utils.MGDialog;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.MessageSpan;
import cn.soldalix.groups.utils.NetworkHelper;
import cn.soldalix.groups.utils.NotifyHelper;
import cn.soldalix.groups.ui.view.ReplyFooterPanel;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TaskHelper;
import cn.soldalix.groups.utils.TimeFormatter;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.UIHelper;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.assist.FailReason;

import app.todo.TodoProgressFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * 单条公众号消息显示界面
 */
@FragmentName("ViewOfficalAccountMessageFragment")
public class ViewOfficalAccountMessageFragment extends MessageBaseFragment
		implements View.OnClickListener, ImagesView.OnImagesClickListener,
		ApprovalView.OnApprovalListener,
		QuestionView.OnAnswerListener,
		LinkCardView.Holder.Callback,
		MentionHelper.MentionSpan.OnMentionClickListener,
		PraiseShowView.Adapter.Callback,
		PraiseShowView.DataProvider<MessageItem.PraiseUser>,
		ReplyListView.DataProvider<MessageItem.ReplyItem>,
		com.nostra13.universalimageloader.core.listener.ImageLoadingListener,
		AttachmentsView.DataProvider<ContentQueries.Attachment>,
		AttachmentsView.OnAttachmentClickListener,
		KeyboardCallback,
		Handler.Callback,
		ExpandTextLayout.Callback,
		ActionMenuDialog.OnItemClickListener,
		GestureDetector.OnGestureListener,
		View.OnTouchListener,
		FaceEditText.FaceInputListener,
		DialogInterface.OnDismissListener,
		VideoView.OnPlayListener,
		AdapterView.OnItemClickListener,
		MessageItemView.VoteBinder.Callback, MessageItemView.TaskBinder.Callback, MGSwipeRefreshListView.RefreshListener, AdapterView.OnItemLongClickListener,
		MultiFullWidthImageLayout.OnImageClickListener, AbsListView.OnScrollListener, MessageItemView.ActionCallback,
		LinkTextHelper.OnLinkClickListener, LinkTextHelper.OnTagClickListener,
		MessageAudiosView.OnAudioClickListener, MessageAudiosView.DataProvider<ContentQueries.Attachment>, AudioRecorder.SimpleRecordCallback,
		ReplyFooterPanel.MediaPanelCallback, MediaPanel.ItemClickListener, LinkTextHelper.OnPhoneClickListener,
		AudioBubbleView.Player.Callback, MessageAudiosView.OnAudioBindListener, LocationInfoCallback, MessageSpan.OnClickListener, TaskTimeView.Callback,
		MessageItemView.AvatarCallback, TabLayout.OnTabSelectedListener {

	// Provider URI the message row is read from. It comes from the content_uri argument, or
	// loadMessage builds it from groupNumber when absent; praise toggles, forward intents and
	// category lookups also use it.
	private Uri contentUri;
	private String groupId;
	protected String groupNumber;
	private String groupType;
	private String groupName;
	// Id of the shown message from the msg_id argument. queryMessage, loadReplies, the reply
	// observer URI, the image viewers and the web view's attachment lookup all key on it.
	protected String messageId;
	/**
	 * 参数无效，界面已关闭
	 */
	private boolean invalidArguments;
	// Message id and type saved by onTransfer before the member picker opens. They are read back
	// when result 4097 arrives, to send the relation message for the right message.
	private String pendingMessageId;
	private String pendingMessageType;
	// Holder for the message header views. It is created in onViewCreated only when
	// showMessageHeader returns true.
	protected MessageItemView messageHolder;

	private ReplyAdapter replyAdapter;
	// Per-key view lists created in initMessage; onDestroyView empties every list and then the
	// map.
	private HashMap<String, ArrayList<View>> viewCache;
	// URLs whose image load failed with a missing file or a decoding error, handed to the
	// multi-image layout. It stays null until initMessage runs, so onLoadingFailed records nothing
	// before then.
	private ArrayList<String> failedImageUrls;
	// Text area width in pixels from FaceParserFactory, used when parsing emoji in the content and
	// when binding text and quotes.
	private int contentWidth;
	// Display name of the function matching the message type, filled lazily by fillSearchParams
	// and passed to the header binders; null until found.
	private String functionName;
	private LikePopup likePopup;
	private MGDialog deleteConfirmDialog;
	// The message currently shown. onActivityCreated sets it, and refreshMessage replaces it each
	// time the provider row is re-read.
	private MessageItem message;
	private MessageManager messageManager;
	private SocialShare shareHelper;
	// Reply id from the position_to_reply_id argument, which locateReply looks for among the
	// message's replies.
	private String positionReplyId;
	private ArrayList<View> recycledViews;
	// Provider URIs for the MessageStore updates, filled once by initUris. listUri and categoryUri
	// are both built by getGroupMessageUri, so they point at the same URI.
	private Uri listUri;
	private Uri categoryUri;
	private Uri replyUri;
	// Reply input panel found in onViewCreated. It hosts replyEdit, the send button, the face and
	// media panels and the audio recorder.
	private ReplyFooterPanel footerPanel;
	private DetectKeyboardRelativeLayout rootLayout;
	private FaceEditText replyEdit;
	private HandlerContentObserver replyObserver; // 回复信息
	private HandlerContentObserver categoryObserver; // 类别信息变化
	private HandlerContentObserver groupObserver; // 组信息变化
	// Message id that text and attachment replies are sent to, set to messageId once the message
	// loads and again by resetDetailViews. When it is empty, replyMessageId is used instead.
	private String replyParentId;
	/**
	 * 被回复的回复id
	 */
	private String quotedReplyId;
	/**
	 * 被回复的发布人名称
	 */
	private String quotedUserName;
	/**
	 * 当前回复面板对应的消息id
	 */
	private String replyMessageId;
	// Unsent reply text per message id. showReplyPanel saves it when the panel moves to another
	// message and restores it when the panel comes back; onDestroyView clears it.
	private HashMap<String, String> replyDrafts;
	/**
	 * 当前选中回复的id
	 */
	private String selectedReplyId;

	// Message id captured with selectedReplyId on a long press; the delete item needs both.
	private String selectedReplyMessageId;

	// Text of the long-pressed reply, copied to the clipboard by item 1 of the reply menu.
	private String selectedReplyContent;

	// Menu for copying selected message text. Its only entry has id 3, and it is reused between
	// openings.
	private ActionMenuDialog copyMenu;

	// Long-press menu for a reply: item 1 copies it and item 2 deletes it.
	private ActionMenuDialog replyMenu;

	// Set when deleteReply sends a network request, so the answer in case 1033 knows to dismiss
	// the progress dialog. onProgressCanceled clears it.
	private boolean deletingReply;

	// Built only when the message header exists. onTouch feeds it, and its scroll callback hides
	// the footer panel.
	private GestureDetectorCompat gestureDetector;

	private boolean fromDiscover;//是否来自发现模块

	// Rating dialog, built fresh by showRatingDialog; onClick dismisses it on ok or cancel, and
	// onDestroyView dismisses and drops it.
	private Dialog ratingDialog;

	private RatingBar ratingBar;

	// Handler with this fragment as its callback, created in the constructor so it exists before
	// any observer posts to it. Content observers and delayed refreshes send their what codes
	// here, and handleMessage dispatches them.
	private Handler handler;

	// Text chosen in the last long press on the message content, which the copy menu converts to
	// plain text.
	private String selectedText;
	// False for guest users, set in onCreate. While it is false, loadReplies and onLoadMore send
	// nothing.
	private boolean canLoadReplies;
	// Whether the user may reply. It starts true, then loadMessage and the group-change branch of
	// handleMessage set it from the manager flag, the discover flag and the group join state.
	private boolean canReply;
	// Gate that lets onKeyboardHidden forward the event to the footer panel. It starts false, and
	// onMentionInput clears it before opening the picker.
	private boolean keyboardListening;
	private int scrollPosition;
	private int scrollOffset;
	// Read-count title in the header, visible in onViewCreated. A click opens the read members or
	// the questionnaire result.
	private TextView voteTitleView;
	// Like count label in the header, set from the message's like count in bindMessage and hidden
	// for guests.
	private TextView likeCountView;
	// App type configuration for the message type, queried in initMessage. getTypeNames returns
	// null until it is set.
	private DbModels.AppType typeConfig;
	// Rating row in the header; bindRating hides it for types that isRatingType rejects.
	private View ratingLayout;
	// Discover header and its views exist only when fromDiscover is true, so every use of them is
	// guarded by that flag.
	private View discoverHeaderView;
	private ImageView discoverAvatarView;
	private TextView discoverNameView;
	private TextView discoverDescView;
	private TextView subscribeView;
	// Bottom bar with the share, like and reply buttons. The layout may lack it, so each use
	// checks for it first; it hides while the keyboard is up and returns when the keyboard hides.
	private View optionViews;
	private ImageView likeIcon;
	private View likeView;
	private View shareView;
	private View replyView;
	// Reply list of the current category as of the last page load. It is the same list object as
	// that category's replies, so clearing or merging it changes the category too.
	protected ArrayList<Reply> replies;
	protected View titleBar;
	// Stub for the multi-image layout. bindMultiImages inflates it on first need, and
	// multiImagesLayout stays null until then.
	private ViewStub multiImagesStub;
	private MultiFullWidthImageLayout multiImagesLayout;
	// URLs of inline images that finished loading or failed permanently. onLoadImage skips these,
	// so the same image is not requested again.
	private ArrayList<String> loadedImageUrls;
	// Stub for the HTML body, inflated into htmlWebView on the first message that has HTML to
	// show.
	private ViewStub htmlTextStub;
	private MGWebView htmlWebView;
	// HTML last loaded into the web view. bindContent compares against it so a rebind with
	// unchanged HTML does not reload the page.
	private String loadedHtml;

	// Creates the handler with this fragment as callback before any observer can post to it.
	// Replying starts as allowed until loadMessage checks membership, and keyboard events are not
	// forwarded until keyboardListening is set.
	public ViewOfficalAccountMessageFragment(){
		handler = new Handler(this);
		new Runnable()
		{
			@Override
			public void run()
			{
				int h1=listView.getHeight();
				int h2=replyEdit.getHeight();
				int h=h1-h2-scrollOffset;
				listView.getRefreshableView().setSelectionFromTop(scrollPosition,h);
			}
		};
		keyboardListening = false;
		canReply = true;
	}

	// Pull list that holds the header views and the reply adapter. Positions in it count the
	// headers first, which scrollToReplies relies on.
	protected MGSwipeRefreshListView listView;

	// Position in replyEdit of the character typed to start a mention, or -1 when none. After
	// inserting the picked members, onMembersSelected deletes the one character at this position.
	private int mentionIndex=-1;

	// From the group_online argument. When true, liking, replying and sending show a no-permission
	// toast, and the reply button stays hidden.
	private boolean groupOnline;

	// Paging state for one reply tab. page is the page to request next, replies holds what has
	// been loaded, and hasMore is compared with Constants.ToggleFlag.ENABLED to decide whether
	// more pages exist.
	public class ReplyCategory {
        /**
         * 下一页页码
         */
        public int page;
        /**
         * 当前类别的回复内容列表
         */
        protected ArrayList<Reply> replies;

		/**
		 * 是否还有更多
		 */
		public int hasMore;
    }

    /**
     * 各回复类别的分页数据
     */
    private HashMap<Integer, ReplyCategory> replyCategories = new HashMap<Integer, ReplyCategory>(2);

    /**
     * 当前选中的类别
     */
    protected int currentCategory = 0;

    // Tab bar with two tabs whose tags are 0 (newest) and 1 (by praise). The tag is the category
    // index passed on to selectCategory.
    private TabLayout replyTabs;



	// Selecting the tab that is already current does nothing, which is why handleResponse sets
	// currentCategory to -1 to force a switch. A tab with no cached replies requests page 1 from
	// the network; a tab with cached replies is shown at once with no request.
	private void selectCategory(int index){
		if (currentCategory == index) {
			return;
		}
		currentCategory = index;
        ReplyCategory category = getCategory(index);
        ArrayList<Reply> list = category.replies;
        if (Utility.isEmpty((Collection) list)) {
            //网络请求
            loadReplies(1);
        } else {
            replyAdapter.setData(list);
            replyAdapter.notifyDataSetChanged();
        }
    }

	private boolean hasFunctionPermission;

	private final String[] messageColumns = {"msgId", "fuId", "fun", "fua", "content", "cTime", "ls", "type", "title", "et", "ex",
			"tName", "readed", "rc", "lc", "gName", "gNo", "cId", "cName", "revC", "nScore", "bh", "fcId", "smName",
			"isc", "mType", "mJson", "status", "isP", "iss", "hC", "re", "tag", "groupId", "groupLogo", "is_example"};

	private String playingAudioId;
	private String playingLocalPath;
	private String playingRemoteUrl;
	private View playingAudioView;
	private boolean audioLoading;
	private AudioBubbleView.Player audioPlayer;
	private ArrayList<MediaPanel.PanelItem> mediaItems;
	private ArrayList<String> shareableTypes;
	private ActionMenuDialog messageMenu;
	private MessageItem signOutMessage;
	private String userRole;

    // Requests replies from startPage for the current tab. The by-praise tab (category 1) passes
    // "1" as the extra argument and the newest tab passes null; the answer lands in
    // handleResponse. Nothing is sent for guests.
    protected void loadReplies(int startPage) {
        if (canLoadReplies) {
            showLoading(R.string.loading_data);
            getMessageManager().loadRepliesAfter(messageId, getUserId(), Integer.valueOf(startPage), (currentCategory == 1) ? "1" : null, new WeakRefResponseListener(this));
        }
    }

	// Subclasses return false to drop the message header. onViewCreated then adds no header views,
	// and initMessage and bindMessage return at once.
	protected boolean showMessageHeader() {
		return true;
	}

    /**
     * 通过类别获取相关的属性
     *
     * @param index 类别
     * @return 类别的分页数据
     */
    protected ReplyCategory getCategory(int index) {
        // A missing category is created with page 1 and hasMore 1, so a tab never seen counts as
        // having a first page. Example: the first getCategory(1) stores and returns {page 1,
        // hasMore 1, replies null}.
        ReplyCategory category = replyCategories.get(index);
        if (null == category) {
            category = new ReplyCategory();
            category.hasMore = 1;
            category.page = 1;

            replyCategories.put(index, category);
        }
        return category;
    }

	protected void addExtraHeaders() {

	}

	// Has no effect when the layout has no reply button, because replyView is only found together
	// with optionViews.
	public void setReplyViewVisibility(int visibility){
		if (ViewUtil.isNotNull(replyView)){
			replyView.setVisibility(visibility);
		}
	}


	protected void initExtraViews() {

	}

	protected ReplyAdapter getReplyAdapter() {
		return replyAdapter;
	}


    // Reads the current tab's paging state, creating that state if needed. onLoadMore uses it
    // together with getHasMore to decide whether to fetch another page.
    public Integer getNextPage() {
        return getCategory(currentCategory).page;
    }

    public Integer getHasMore() {
        return getCategory(currentCategory).hasMore;
    }

    // Recomputes isManager from the group member table. With no group number the user is not a
    // manager; the categories observer (0x1005) also runs this.
    protected void updateManagerState() {
        isManager = StringUtil.isEmpty(groupNumber) ? false
                : ContentQueries.GroupMember.isManager(getActivity(), groupNumber, getUserId(), getUserId());
    }

	protected int getLayoutId() {
		return R.layout.view_offical_account_message;
	}

	// A screen without the reply box returns false, which keeps the reply button hidden.
	protected boolean isInputEnabled() {
		return canReply;
	}

	// By default each fetched page is appended after the replies already loaded; an override can
	// merge them differently. The first list is the category's own list, so it is changed in
	// place.
	protected void mergeReplies(List<Reply> replies, List<Reply> remoteReplies) {
		replies.addAll(remoteReplies);
	}

	// Closes any open face or media panel before hiding the footer, and acts only when the footer
	// is visible.
	protected void hideFooterPanel()
	{
		if (footerPanel != null && footerPanel.getVisibility() == View.VISIBLE)
		{
			footerPanel.hidePanel();
			footerPanel.setVisibility(View.GONE);
		}
	}

	protected void hideOptionViews()
	{
		// Hides the share, like and reply bar when it exists and is visible.
		if (optionViews != null && optionViews.getVisibility() == View.VISIBLE)
		{
			optionViews.setVisibility(View.GONE);
		}
	}

	protected void onMessageBound() {
	}

	// Hook for subclasses whose header hides the message's own content, run after each bind.
	protected void hideEmptyViews() {
	}

	// For a new messageId: replies go to it, and the emptied reply list is shown.
	protected void resetDetailViews() {
		replyParentId = messageId;
		replyAdapter.notifyDataSetChanged();
	}

	// Drops every category's cached page, so getCategory starts them again at page 1.
	protected void resetReplyPaging() {
		replyCategories.clear();
	}

	// A reply tab selection, switching the shown reply category.
	public void onPageSelected(int position) {
		selectCategory(position);
	}

	// Forces the hosting activity back to portrait orientation.
	protected void exitFullScreen() {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	protected void refreshLayout() {
		// Requests a new layout pass on the root layout.
		rootLayout.requestLayout();
	}

	// Pull-to-refresh is off by default, and onRefresh does nothing here.
	protected boolean isPullEnabled() {
		return false;
	}

	// Applies the subclass's pull-to-refresh choice to the list made in onViewCreated.
	protected void setupViews() {
		listView.setCanRefresh(isPullEnabled());
	}

	// Sends the footer text as a reply. Text made only of spaces trims to length 0 and is dropped.
	// The target is replyParentId, falling back to replyMessageId; a fallback that is empty or
	// contains ':' ends the send.
	protected void sendTextReply() {
		EditText edit = this.replyEdit;
		if (edit == null) {
			return;
		}

		Editable text = edit.getText();
		String s = text.toString().trim();
		if (s.length() < 1) {
			return;
		}
		String id = this.replyParentId;
        if (StringUtil.isEmpty(id)) {
            id = replyMessageId;
            if (StringUtil.isEmpty(id) || id.contains(":")) {
                return;
            }
        }
		final String userId = this.getUserId();

		Reply reply = new Reply();
		ArrayList<String> array = new ArrayList<String>();
		// Mention spans become their XML form and the mentioned ids are collected into array. A
		// null result keeps the plain trimmed text.
		String temp = MentionHelper.toXml(text, array);
		if (temp != null) {
			s = temp.trim();
		}
		if (!array.isEmpty()) {
			reply.setMentions(array);
		}

		// Both ids must parse as longs. A non-numeric message id or quoted reply id logs the error
		// and ends the send, and the typed text stays in the box.
		try {
			reply.setMsgId(Long.valueOf(Long.parseLong(id)));
            if (!StringUtil.isEmpty(quotedReplyId)) {
                reply.setParentId(Long.valueOf(Long.parseLong(quotedReplyId)));
			}
		} catch (NumberFormatException e) {
			Logger.e("ViewOfficalAccountMessageFragment", "onReplyAction error", e);
			return;
		}

		// The quoted user's name is attached only when a parent reply id was set.
		if (reply.getParentId() != null) {
			reply.setReplyToName(quotedUserName);
		}


		reply.setGroupNumber(groupNumber);
		reply.setContent(s);

		Utility.fillReplySender(reply);

		// A random local id marks the pending reply until the server answers.
		reply.setLocalId(MessageManager.randomId());
		// When the sender's group member record exists, its name and avatar replace what
		// fillReplySender filled in.
		ContentQueries.GroupMember member = ContentQueries.GroupMember.query(getActivity(), groupNumber, getUserId(), getUserId());
		if (member != null) {
			reply.setUserName(member.getName());
			reply.setFromUserAvatar(member.getAvatar());
		}

		// The box is cleared before the request goes out, so the text is gone even if the request
		// later fails.
		this.replyEdit.setText("");

		footerPanel.hidePanel();
		getMessageManager().replyMessage(reply, userId, new WeakRefResponseListener(this));
	}

	// Registers each observer only once; while an observer exists, later calls skip it. Reply
	// changes post 0x1002, category changes 0x1005 and group changes 0x1006 to the handler, which
	// handleMessage dispatches. groupNumber and messageId must be set first, and onDestroyView
	// undoes this through unregisterObservers.
	protected void registerObservers() {
		ContentResolver resolver = getActivity().getContentResolver();
		if (replyObserver == null) {
			replyObserver = new HandlerContentObserver(handler, 0x1002);
			resolver.registerContentObserver(MessageManager.buildSingleUri(groupNumber, messageId), true, replyObserver);
		}
		if (categoryObserver == null) {
			categoryObserver = new HandlerContentObserver(handler, 0x1005);
			resolver.registerContentObserver(Contract.Categories.CONTENT_URI, true, categoryObserver);
		}
		if (groupObserver == null) {
			groupObserver = new HandlerContentObserver(handler, 0x1006);
			resolver.registerContentObserver(Contract.Groups.CONTENT_URI, true, groupObserver);
		}
	}

	// Selects list position 3. That position counts the header views added in onViewCreated, so
	// adding or removing a header shifts where this lands.
	protected void scrollToReplies() {
		// 联动，向顶端
		listView.getRefreshableView().setSelection(3);
    }

	// Guests skip the message refetch. loadReplies is still called, but it sends nothing for
	// guests because canLoadReplies is false.
	public void refreshData(){
		if (!UserInfo.isGuest()) {
			getMessageManager().getMessageById2(messageId, groupNumber, getUserId(), new WeakRefResponseListener(this));
		}
		loadReplies(1);
	}

	// interceptGuest stops guests; otherwise the shown message goes through the forward and share
	// flow.
	protected void onShareClick() {
		if (interceptGuest()) {
			return;
		}
		MessageItem offical = message;
		if (offical != null) {
			forwardMessage(offical.getMessageId());
		}
	}

	// Closes any open sub-panel before making the footer visible, so the footer opens in its plain
	// text state.
	protected void showFooterPanel() {
		if (footerPanel != null && footerPanel.getVisibility() == View.GONE) {
			footerPanel.hidePanel();
			footerPanel.setVisibility(View.VISIBLE);
		}
	}

	// Clears the playing identity, so the next click on the same clip starts it again instead of
	// stopping it. The bubble that was animating is reset and forgotten.
	void stopAudio() {
		if (audioPlayer != null) {
			audioPlayer.stop();
		}
		playingAudioId = null;
		playingLocalPath = null;
		playingRemoteUrl = null;
		if (playingAudioView != null) {
			((AudioBubbleView) playingAudioView).resetPlayback();
			playingAudioView = null;
		}
	}

	// Nulls each observer after unregistering it, so a later registerObservers registers it again.
	protected void unregisterObservers() {
		ContentResolver resolver = getActivity().getContentResolver();
		if (replyObserver != null) {
			resolver.unregisterContentObserver(replyObserver);
			replyObserver = null;
		}
		if (categoryObserver != null) {
			resolver.unregisterContentObserver(categoryObserver);
			categoryObserver = null;
		}
		if (groupObserver != null) {
			resolver.unregisterContentObserver(groupObserver);
			groupObserver = null;
		}
	}

	@Override
	@Nullable
	protected View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(getLayoutId(), container, false);
	}

	// Adds link spans through LinkTextHelper, with this fragment as the link and tag listener.
	// When linkify returns null, the original text is used.
	@Override
	public CharSequence formatText(MessageItem item, CharSequence text) {
        CharSequence t = LinkTextHelper.linkify(getActivity(), text, this, this);
        return t == null ? text : t;
	}

	@Override
	public String getAttachmentType(ContentQueries.Attachment view) {
		return view.getType();
	}

	@Override
	public String getPraiseUserId(MessageItem.PraiseUser view) {
		return view.getUserId();
	}

	@Override
	public List getReplyMedias(MessageItem.ReplyItem view) {
		return view.getMedias();
	}

	// Checks a sign-out against a located position. It stops, with the progress dismissed, when
	// the fragment is detached, the location is null, or the sign message or its coordinates are
	// missing. Otherwise it compares the distance from the signed spot with the user's allowed
	// area; within range it sends a type 1033 update for the message.
	@Override
	public void onLocationData(int result, LocationData location) {
		if (!isAdded()) {
			dismissProgress();
			return;
		}
		if (location == null) {
			dismissProgress();
			showShortToast(R.string.sign_out_location_fail_toast);
		} else {
			if (signOutMessage == null) {
				dismissProgress();
				return;
			}

			MessageItem.SignLocation position = signOutMessage.getSignLocation();
			if (position == null) {
				dismissProgress();
				return;
			}
            if (StringUtil.isEmpty(position.getLatitude()) || StringUtil.isEmpty(position.getLongitude())){
                dismissProgress();
                return;
            }

			double signLat = Double.parseDouble(position.getLatitude());
			double signLon = Double.parseDouble(position.getLongitude());
			double curLat = location.getLatitude();
			double curLon = location.getLongitude();
			// 用户当前位置距离签到位置的距离
			double minRadius = GeoUtils.distance(signLat, signLon, curLat, curLon);
			// Example: a distance of 120 against an allowed area of 100 fails with the sign-out
			// toast, while a distance of 80 passes and sends the update.
			double recognizedRadius = (double) UserManager.getSignMapArea(
					getActivity(), getUserId());
			if (minRadius > recognizedRadius) {
				dismissProgress();
				showShortToast(R.string.sign_out_fail_toast);
			} else {
				Message msg = new Message();
				msg.setType("1033");
				msg.setId(Long.valueOf(Long.parseLong(signOutMessage.getMessageId())));
				msg.setGroupNumber(groupNumber);

				MessageManager.getInstance(getActivity().getApplicationContext()).updateGroupMessage4(
						msg,
						getUserId(),
						getFromType(),
						new WeakRefResponseListener(this),
						MessageManager.getMessageUri(groupNumber));
			}
		}
	}

	// Uses the local file when its path exists on disk, otherwise the full remote URL. Attachments
	// of type url play their remote URL as stored. The player also gets the watch-time URL.
	@Override
	public void onPlayVideo(ContentQueries.Attachment view, String url) {
		if (view == null) {
			return;
		}
        String path = view.getLocalPath();
		String localPath = StringUtil.isEmpty(path) || !new File(path).exists()
				? ApiUrls.getFullUrl(view.getRemoteUrl()) : path;
		String videoPath = "url".equals(view.getType()) ? view.getRemoteUrl() : localPath;

		Intent intent = VideoPlayer.newIntent(getActivity(), Contract.Attachments.CONTENT_URI, url, videoPath, view.getName(), view.getAttachId(), true);
		VideoPlayer.putExtraUrl(intent, "/rest/subjectmerge/modify/watchtime.json");

		startActivity(intent);
	}

	// Types 1302 and 1339 use the base class's agree handling. Every other type sends executor
	// action 4 for the message, with a cancelable progress dialog.
	@Override
	public void onAgree(MessageItem view) {
		ensureHandler();
		String type = view.getType();
		view.getGroupNumber();
		String msgId = view.getMessageId();

		if ("1302".equals(type) || "1339".equals(type)) {
			super.onAgree(view);
		} else {
			showProgress(R.string.submitting_data, true);
			getMessageManager().sendExecutorMessage(groupNumber, msgId, getUserId(), "4", type, getFromType(), new WeakRefResponseListener(this), null);
		}
	}

	// Type 1234 submits the opinion with action 4, with a progress dialog. Type 1340 sends a group
	// message update with action 4. Other types do nothing. The group number comes from the item,
	// not from this screen.
	@Override
	public void onSubmitOpinion(MessageItem view, MessageItem.Opinion response) {
		if (view == null) {
			return;
		}

		String type = view.getType();
        String qId = view.getGroupNumber();
		String msgId = view.getMessageId();


		if ("1234".equals(type)) {
			showProgress(R.string.submitting_data, true);
			ensureHandler();

			getMessageManager().submitApprovalWithOpinion(qId, msgId, getUserId(), response, "4", type, getFromType(), new WeakRefResponseListener(this), getMessageUri());

		} else if ("1340".equals(type)) {
			Message m = new Message();
			m.setAction("4");
			m.setType(type);
			m.setId(Long.valueOf(msgId));
			m.setGroupNumber(qId);
			MessageManager.getInstance(getActivity()).updateGroupMessage2(m, getUserId(), new WeakRefResponseListener(this));
		}
	}

    // Applies a praise change to the matching reply in the current tab. The enabled state adds one
    // to the count, with null counted as 0; any other state subtracts one, with null becoming 0.
    // Example: a count of 5 toggled on becomes 6, and toggled off becomes 4. Only the first reply
    // with that id changes, and the adapter is refreshed with the same list.
    protected void updateReplyPraise(PraiseState resp) {
        if (resp != null && resp.getReplyId() != null) {
            ReplyCategory c = getCategory(currentCategory);
            ArrayList<Reply> list = c.replies;
            if (list != null && !list.isEmpty()) {
                for (Reply r : list) {
                    if (r.getId().equals(resp.getReplyId())) {
                        r.setPraiseState(resp.getState());
                        r.setPraiseCount(Constants.ToggleFlag.ENABLED.equals(resp.getState())
                                ? Integer.valueOf(r.getPraiseCount() != null ? 1 + r.getPraiseCount().intValue() : 1)
                                : Integer.valueOf(r.getPraiseCount() == null ? 0 : r.getPraiseCount().intValue() - 1));
                        break;
                    }
                }
                ReplyAdapter adapter = getReplyAdapter();
                if (adapter == null) {
                    return;
                }
                adapter.setData(list);
                adapter.notifyDataSetChanged();
            }
        }
    }

	// Routes an attachment tap by type. A url opens a web page, a video opens the player, office
	// files open the server file viewer, and any other file is opened or downloaded through
	// FileViewLauncher with request 0.
	@Override
	public void onAttachmentClick(AttachmentsView groupView, View view, Object data,
			final Object extra) {
		if (extra == null) {
			return;
		}
        // extra must be a ContentQueries.Attachment. For video, data must be the owning MessageItem,
        // since its type is read below.
        ContentQueries.Attachment v = (ContentQueries.Attachment) extra;
		String type = v.getType();
		if ("url".equals(type)) {
            String uri = v.getRemoteUrl();
			if (!StringUtil.isEmpty(uri)) {
                Intent i = ViewWebPage.newIntent(getActivity(), StringUtil.nullToEmpty(v.getName()), uri);
				startActivity(i);
			}
		} else if ("video".equals(type)) {
            String localPath = v.getLocalPath();
			if (StringUtil.isEmpty(localPath) || !new File(localPath).exists()) {
				localPath = ApiUrls.getFullUrl(v.getRemoteUrl());
			}
			Intent intent = VideoPlayer.newIntent(getActivity(), Contract.Attachments.CONTENT_URI, null, localPath, v.getName(), v.getAttachId(), true);

			// Type 1074 videos hide the download option and start in landscape. For group types
			// 12, 13 and 14 the player instead gets the watch-time URL.
			if ("1074".equals(((MessageItem) data).getType())) {
				VideoPlayer.setShowDownload(intent, false);
				VideoPlayer.putLandscape(intent, true);
			} else if ("12".equals(groupType) || "13".equals(groupType) || "14".equals(groupType)) {
				VideoPlayer.putExtraUrl(intent, "/rest/subjectmerge/modify/watchtime.json");
			}
			startActivity(intent);
		} else {
            String remoteUri = v.getRemoteUrl();
            String fileType = v.getName();
            // Office files are shown through the server viewer URL, with the remote path put in
            // place of %1$s. The return skips the download path.
            if (Utility.isOfficeFile(fileType)) {
                Intent i = ViewWebPage.newIntent(getActivity(),
					fileType,
					ApiUrls.formatUrl("/commons/file/view/%1$s", new Object[]{remoteUri}));
				ViewWebPage.putAttachmentId(i, v.getAttachId());
				ViewWebPage.putAttachmentUri(i, Contract.Attachments.CONTENT_URI);
				startActivity(i);
				return;
			}
			String defaultUrl = remoteUri;
			if (!StringUtil.isEmpty(remoteUri)) {
				defaultUrl = ApiUrls.getFullUrl(remoteUri);
			}
            // A missing or unparsable size is passed as 0 rather than stopping the open.
            long size = 0L;
            String sizeStr = v.getSize();
            if (!StringUtil.isEmpty(sizeStr)) {
                try {
                    size = Long.parseLong(sizeStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
			FileViewLauncher.openFileForResult(this, Contract.Attachments.CONTENT_URI, v.getAttachId(),
					defaultUrl, v.getLocalPath(), v.getName(), size, true, 0);
		}
	}

	@Override
	public void onPlayStop(AudioBubbleView.Player audioBubbleHelper, String msgId) {
		stopAudio();
	}

	// Errors for a clip other than the playing one are ignored, so a late callback cannot stop the
	// current clip.
	@Override
	public void onPlayError(AudioBubbleView.Player audioBubbleHelper, String msgId,
			String error) {
		if (!msgId.equals(playingAudioId)) {
			return;
		}
		stopAudio();
	}

	// When the downloaded clip is still the one waiting, playback restarts from the local file
	// with loading off, which starts the bubble animation.
	@Override
	public void onDownloaded(AudioBubbleView.Player audioBubbleHelper, String msgId,
			String extraString, String audioPath) {
        if (msgId.equals(playingAudioId)) {
			startAudio(audioPath, null, extraString, msgId, false, playingAudioView);
		}
	}

	@Override
	public void onExpandChanged(ExpandTextLayout layout, ExpandTextView expandTextView,
                  View button, boolean collapsed) {
    }

	@Override
	public void onTextLongClick(ExpandTextLayout layout, ExpandTextView expandTextView,
                  String selectedText) {
        // A long press on the message text opens the copy menu for the selected text.
        showCopyMenu(layout, selectedText);
    }

	// Ignored while the menu is already showing. Hides the keyboard, keeps the text for
	// onActionItemClick, and reuses one dialog, clearing it before adding copy back as id 3.
	protected void showCopyMenu(ExpandTextLayout layout, String selectedText) {
		if (copyMenu != null && copyMenu.isShowing()){
			return;
		}
		// 关闭输入法
		if (layout != null) {
			UIHelper.hideKeyboard(layout);
		}
		// 当前选中内容
		this.selectedText = selectedText;
		if (copyMenu == null) {
			copyMenu = new ActionMenuDialog(getActivity());
			copyMenu.setOnItemClickListener(this);
		} else {
			copyMenu.clear();
		}
		copyMenu.addItem(3, R.string.copy);
		copyMenu.show();
	}

	@Override
	public void onImagesClick(ImagesView imageView,View view) {
		// Hands image taps to MessageActionHelper with the shown message, which opens the viewer.
		MessageActionHelper.viewImages(this, getActivity(), message, imageView, view);

	}


	@Override
	public void onImageItemClick(ImagesView imageView, AdapterView<?> av, View convertView,
			int position) {
		MessageActionHelper.viewImageItem(this, getActivity(), message, imageView, av, convertView, position);

	}

	// Loads the next page only when the current tab has a positive next page and hasMore equals
	// ENABLED. Otherwise it ends any running refresh animation. Nothing happens for guests.
	@Override
	public void onLoadMore(MGSwipeRefreshListView refreshListView) {
		if (canLoadReplies) {
			if (getNextPage() != null && getNextPage().intValue() > 0 && getHasMore() != null && getHasMore().equals(Constants.ToggleFlag.ENABLED)) {
				loadReplies(getNextPage());
			} else {
				if (listView.isRefreshing()) {
					listView.onRefreshComplete();
				}
			}
		}
	}


	// Only the item keyed "1" is handled: it opens single-image selection, whose result comes back
	// in onActivityResult as request 4102.
	@Override
	public void onPanelItemClick(MediaPanel resultPanel, AdapterView<?> parent, View view,
			int position, long id, MediaPanel.PanelItem data) {
		String t = data.getKey();
		if ("1".equals(t)) {
			Intent i = SelectImages.createIntent(getActivity());
			SelectImages.setMultiSelect(i, false);
			SelectImages.setMaxCount(i, 1);
			startActivityForResult(i, 4102);
		}
	}

	// A tap on an audio row with a null tag only stops playback. The message id is read from the
	// audios view's tag_obj tag.
	@Override
	public void onAudioClick(MessageAudiosView messageAudiosView,View parent,View view,Object tag){
		ContentQueries.Attachment data = (ContentQueries.Attachment) tag;
		if (data == null) {
			stopAudio();
			return;
		}
		playAudio(parent, view, data, (String) messageAudiosView.getTag(R.id.tag_obj), null);
	}

	// Clicking the clip that is playing stops it; it counts as the same clip when the attachment
	// id, local path or remote URL matches. A non-empty local file plays at once. Otherwise the
	// player's cached download is used when it exists and is non-empty, and failing that the
	// remote URL is fetched with the loading flag on. This method and showMessageMenu are both
	// synchronized on this fragment.
	private synchronized void playAudio(View parent, View audioView, ContentQueries.Attachment data, String msgId, String extra) {
		String audioId = data.getAttachId();
        String localPath = data.getLocalPath();
		String remoteUrl = data.getRemoteUrl();

		if (StringUtil.isEqual(audioId, playingAudioId)
				|| StringUtil.isEqual(localPath, playingLocalPath)
				|| StringUtil.isEqual(remoteUrl, playingRemoteUrl)) {
			stopAudio();
			return;
		}

		if (StringUtil.isEmpty(localPath) && StringUtil.isEmpty(remoteUrl)) {
			stopAudio();
			return;
		}

		// extra falls back to msgId and comes back as extraString in onDownloaded, where
		// startAudio is called again with it.
		String extraString = extra != null ? extra : msgId;

		if (!StringUtil.isEmpty(localPath)) {
			File f = new File(localPath);
			if (f.exists() && f.length() > 0) {
				startAudio(localPath, null, extraString, audioId, false, audioView);
				return;
			}
		}

		if (StringUtil.isEmpty(remoteUrl)) {
			stopAudio();
			return;
		}

		// The cache is looked up by the message id passed in. With no player yet, the remote URL
		// is used.
		String url = null;
        if (audioPlayer != null) {
            url = audioPlayer.getCachedPath(msgId);
        }
		if (StringUtil.isEmpty(url)) {
			startAudio(null, remoteUrl, extraString, audioId, true, audioView);
		} else {
			File f = new File(url);
			if (f.exists() && f.length() > 0)
				startAudio(url, null, extraString, audioId, false, audioView);
			else
				startAudio(null, remoteUrl, extraString, audioId, true, audioView);
		}
	}

	// Restores a recycled bubble's look. The bubble of the playing clip animates, or shows paused
	// while loading, and becomes playingAudioView; any other bubble is reset.
	private void bindAudioView(View audioView, Object tag) {
		if (audioView == null) {
			return;
		}
		AudioBubbleView bubbleView = (AudioBubbleView) audioView;
		ContentQueries.Attachment data = (ContentQueries.Attachment) tag;
		if (data != null && (StringUtil.isEqual(data.getAttachId(), playingAudioId)
				|| StringUtil.isEqual(data.getLocalPath(), playingLocalPath)
				|| StringUtil.isEqual(data.getRemoteUrl(), playingRemoteUrl))) {
			if (audioLoading) {
				bubbleView.pauseAnimation();
			} else {
				bubbleView.startAnimation();
			}
			playingAudioView = audioView;
		} else {
			bubbleView.resetPlayback();
		}
	}

	// Resets the previous bubble, records the new clip as playing, creates the player on first use
	// and starts it. loading true means remotePath is still being fetched, so the bubble shows
	// paused until onDownloaded restarts playback from the local file.
	private void startAudio(String localPath, String remotePath,
			String extraString, String msgId, boolean loading, View audioView) {
		if (playingAudioView != null) {
			((AudioBubbleView) playingAudioView).resetPlayback();
		}
		playingAudioId = msgId;
		playingLocalPath = localPath;
		playingRemoteUrl = remotePath;
		playingAudioView = audioView;
		audioLoading = loading;
		if (audioPlayer == null) {
			audioPlayer = new AudioBubbleView.Player(getActivity(), this);
		}
        audioPlayer.play(localPath, remotePath, extraString, msgId);

		if (audioView != null) {
			AudioBubbleView audioBubbleView = (AudioBubbleView) audioView;
			if (loading) {
				audioBubbleView.pauseAnimation();
			} else {
				audioBubbleView.startAnimation();
			}
		}
	}

	// Opens the message's image viewer at the tapped index with saving allowed. The index bar
	// appears only when there is more than one image.
	@Override
	public void onImageClick(MultiFullWidthImageLayout layout, ContentQueries.Attachment view,
			int childIndex, int childCount) {
		Intent intent = ViewImages.newIntentForMessage(getActivity(), messageId,
				childIndex);
		ViewImages.putSaveEnabled(intent, true);
		if (childCount > 1) {
			ViewImages.putShowIndexBar(intent, true);
		}
		startActivity(intent);
	}

	// Dispatches by which dialog raised the click: the reply menu (copy or delete), the copy menu
	// (copy as plain text), the message menu, the more menu, or the base class for any other
	// dialog.
	@Override
	public void onActionItemClick(ActionMenuDialog actionDialog, ActionMenuDialog.Item item) {
		if (actionDialog == replyMenu) {
			switch (item.getId()) {
			case 1:
				if (selectedReplyContent == null) {
					return;
				}

				Utility.copyToClipboard((Context) getActivity(), (CharSequence) selectedReplyContent);
				break;
			case 2:
				if (selectedReplyId != null && selectedReplyMessageId != null) {
					deleteReply(selectedReplyId, selectedReplyMessageId, item.getData());
				}
				break;
			}
		} else if (actionDialog == copyMenu) {
			switch (item.getId()) {
			case 3:
				if (selectedText == null) {
					return;
				}
				Utility.copyToClipboard((Context) getActivity(),
					(CharSequence) MentionHelper.toPlainText(selectedText));
				break;
			}
		}else if(actionDialog== messageMenu){
			MessageItem current = message;
			if(current==null){
				return;
			}
			final String id = current.getMessageId();
			final String type = message.getType();
			if (StringUtil.isEmpty(id)) {
				return;
			}
			switch (item.getId()) {
				// Delete asks for confirmation first. The confirm button reads the current
				// message's group number at click time.
				case 3:
					deleteConfirmDialog = UIAction.createDialog((Context) getActivity());
					deleteConfirmDialog.setMessageRes(R.string.card_message_list_delete_confirm_msg);
					deleteConfirmDialog.setButton(Dialog.BUTTON_NEGATIVE,
							getString(R.string.cancel), (DialogInterface.OnClickListener) null);
					deleteConfirmDialog.setButton(Dialog.BUTTON_POSITIVE,
							getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									deleteMessage(id, type, message.getGroupNumber());
								}
							});
					deleteConfirmDialog.show();
					break;
				// Item 1, added as share, runs forwardMessage. Item 4, added as forward, opens the
				// forward screen and adds the type when it is not empty. Item 2 opens a report
				// with "1".
				case 1:
					forwardMessage(id);
					break;
				case 4:
					Intent forwardIntent = NormalActivity.createForwardIntent(getActivity(), id, groupNumber, contentUri);
					if(!StringUtil.isEmpty(type)) {
						forwardIntent.putExtra("msg_type", type);
					}
					startActivity(forwardIntent);
					break;
				case 2:
					startActivity(NormalActivity.createReportIntent(getActivity(), id, "1"));
					break;
				default:
					break;
			}

		}
		else if (actionDialog == moreMenu) {
			handleMoreMenuItem(item, message);
		} else {
			super.onActionItemClick(actionDialog, item);
		}
	}

	// Builds the item list once, holding only an image item; later attaches reuse it. The click
	// listener is set on every attach, because the panel view may be a new one.
	@Override
	public void onMediaPanelAttached(ChatInputPanel resultPanel,MediaPanel panelView) {
        if (mediaItems == null) {
            mediaItems = new ArrayList<MediaPanel.PanelItem>();
            mediaItems.add(panelView.createImageItem());
            panelView.setItems(mediaItems);
        }

        panelView.setOnItemClickListener(this);
    }

	// A missing or empty recording shows a toast and sends nothing. Otherwise it is sent as an
	// audio reply carrying its time, and the panel closes.
	@Override
	public void onRecordStop(AudioRecorder recordView, String path, long time, boolean error) {
		File file = new File(path);
		if (!file.exists() || file.length() < 1) {
			showShortToast(R.string.chat_record_file_incorrect);
			return;
		}
		sendAttachmentReply(file, Long.valueOf(time), "audio");
		footerPanel.hidePanel();
	}

    // Sends one file as a reply, with the same target and quote rules as sendTextReply. Audio
    // stores the recording time in the size field; other types store the file length in bytes.
    // Example: a recording with time 12000 gets size "12000", and a 2048-byte photo gets "2048".
    @Override
	protected void sendAttachmentReply(File file, Long time, String type) {
		String id = replyParentId;
        if (StringUtil.isEmpty(id)) {
            id = replyMessageId;
            if (StringUtil.isEmpty(id) || id.contains(":")) {
                return;
            }
		}

		Media attach = new Media();
		attach.setLocalPath(file.getPath());
		attach.setFileName(file.getName());
		attach.setSize("audio".equals(type)? String.valueOf(time) : String.valueOf(file.length()));
		attach.setType(type);
		ArrayList<Media> attachments = new ArrayList<Media>();
		attachments.add(attach);

		final String userId = getUserId();

		Reply reply = new Reply();

		try {
            reply.setMsgId(Long.valueOf(Long.parseLong(id)));
            if (!StringUtil.isEmpty(quotedReplyId)) {
                reply.setParentId(Long.valueOf(Long.parseLong(quotedReplyId)));
			}
		} catch (NumberFormatException e) {
			Logger.e("ViewOfficalAccountMessageFragment", "onReplyAction error", e);
			return;
		}

		if (reply.getParentId() != null) {
			reply.setReplyToName(quotedUserName);
		}

		reply.setGroupNumber(groupNumber);
		reply.setMedias(attachments);
		Utility.fillReplySender(reply);

		reply.setLocalId(MessageManager.randomId());
		ContentQueries.GroupMember member = ContentQueries.GroupMember.query(getActivity(), groupNumber, getUserId(), getUserId());
		if (member != null) {
			reply.setUserName(member.getName());
			reply.setFromUserAvatar(member.getAvatar());
		}

		// The text box is emptied here too, even though an attachment reply carries no text.
		replyEdit.setText("");

		footerPanel.hidePanel();

		getMessageManager().replyMessage(reply, userId, new WeakRefResponseListener(this));

	}


    // holder must be the MessageItem that owns the span; the helper opens what the span points to.
    @Override
    public void onSpanClick(Object holder, View spanView, MessageSpan span) {
        MessageItem item = ((MessageItem) holder);
        MessageActionHelper.openSpan(this, getActivity(), item);
    }

	@Override
	public void onLoadingStarted(String uri, View view) {

	}

	// Only loads with no target view are handled; onLoadImage starts those for images inside the
	// message text. The URL is marked loaded, then the text is parsed again so the now cached
	// image can be drawn. The result is stored as the display content and set into the content
	// layout.
	@Override
	public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
		if (!isAdded()) {
			return;
		}
		if (view == null) {
			if (loadedImageUrls == null) {
				loadedImageUrls = new ArrayList<String>();
			}
			if (!loadedImageUrls.contains(uri)) {
				loadedImageUrls.add(uri);
			}
			MessageItem current = this.message;
			if (current == null) {
				return;
			}
			String text = current.getRichText();
			if (StringUtil.isEmpty(text)) {
				text = this.message.getText();
				if (StringUtil.isEmpty(text)) {
					return;
				}
			}
			FragmentActivity activity = getActivity();
			CharSequence sequence = EmojiSpanHelper.getInstance(activity).parseFaces(
					formatText(this.message, (CharSequence) text), 0, contentWidth);
			// For type 1037 the text up to and including the first full-width colon becomes bold
			// (StyleSpan 1 is bold, flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE). Example: "Title：body"
			// gives end 6 and bolds "Title："; with no colon indexOf gives -1, end becomes 0, and
			// nothing is bolded.
			if ("1037".equals(this.message.getType())) {
				int end = text.indexOf("\uff1a") + 1;
				SpannableStringBuilder builder = new SpannableStringBuilder(sequence);
				if (end > 0) {
					builder.setSpan(new StyleSpan(1), 0, end, 33);
				}
				sequence = builder;
			}
			this.message.setDisplayContent(sequence);
			messageHolder.getContentLayout(true, this, this, this, true, 10000, getActivity(), getUserId()).setContent(messageId, sequence);
		}
	}

	// Only a missing file or a decoding error counts as permanent. Such a URL goes into
	// loadedImageUrls for viewless loads, so it is not retried, and into failedImageUrls for the
	// multi-image layout. Other failures, such as network errors, leave the URL open to retry.
	@Override
	public void onLoadingFailed(String uri, View view, FailReason reason) {
		if (!isAdded()) {
			return;
		}
		if (view == null) {
			FailReason.FailType type = reason.getType();
			if (type == FailReason.FailType.IO_ERROR && reason.getCause() instanceof FileNotFoundException
					|| type == FailReason.FailType.DECODING_ERROR) {
				if (loadedImageUrls == null) {
					loadedImageUrls = new ArrayList<String>();
				}
				if (!loadedImageUrls.contains(uri)) {
					loadedImageUrls.add(uri);
				}
			}
		}
		if (reason != null && failedImageUrls != null) {
			FailReason.FailType type = reason.getType();
			if ((type == FailReason.FailType.IO_ERROR && reason.getCause() instanceof FileNotFoundException
					|| type == FailReason.FailType.DECODING_ERROR) && !failedImageUrls.contains(uri)) {
				failedImageUrls.add(uri);
			}
		}
	}

	// Toggles praise through MessageManager and updates the view from the returned state. Liking
	// the message passes 1028; liking a reply passes 1089, the code whose answer handleResponse
	// applies through updateReplyPraise. A null result leaves the view as it was, and turning
	// praise on also shows the like popup.
	protected void toggleLike(String msgId, View view, boolean like) {
		ensureHandler();
		MessageManager.FlagHolder result = getMessageManager().togglePraise(msgId, groupNumber, getUserId(), getFromType(), contentUri, this, like ? 1028 : 1089);
		if (result != null) {
			onLikeStateChanged(result.isEnabled());
			if (result.isEnabled()) {
				view.setSelected(true);
				if (likePopup == null) {
					likePopup = new LikePopup(getActivity());
				}
				likePopup.show(rootLayout, view);
			} else {
				view.setSelected(false);
			}
		}
	}

	// Needs a message id and an answer. It sends the questionnaire answer with type 1007 and shows
	// progress.
	@Override
	public void onSubmitAnswer(String msgId, QuestionInfo.Questionnaire answer, MessageItem item) {
		if (!StringUtil.isEmpty(msgId) && answer != null) {
			ensureHandler();
			showProgress(R.string.submitting_data, true);
			getMessageManager().sendQuestionJoin(groupNumber, msgId, getUserId(), answer, getFromType(), new WeakRefResponseListener(this), null, "1007");
		}
	}

	// Taps are ignored without a group number, because the user page is opened within the group.
	@Override
	public void onUserClick(String userId, String userName) {
		if (groupNumber == null) {
			return;
		}
		startActivity(NormalActivity.createUserInfoIntent(getActivity(), userId, groupNumber, userName, false));
	}

	// Only type 1234 is handled; it submits the opinion with action 5 and shows progress.
	@Override
	public void onOpinionAction(String msgId, String type, MessageItem.Opinion opinion, MessageItem item) {
		if ("1234".equals(type)) {
			showProgress(R.string.submitting_data, true);
			ensureHandler();
			getMessageManager().submitApprovalWithOpinion(groupNumber, msgId, getUserId(), opinion, "5", type, getFromType(), new WeakRefResponseListener(this), null);
		}
	}

	// Type 1340 goes through updateGroupMessage2 with action 5 and the item's group number. Other
	// types send executor action 5 for this screen's group.
	@Override
	public void onReject(String msgId, String type, MessageItem item) {
		ensureHandler();
		showProgress(R.string.submitting_data, true);
		if ("1340".equals(type)) {
			Message m = new Message();
			m.setAction("5");
			m.setType(type);
			m.setId(Long.valueOf(msgId));
			m.setGroupNumber(item.getGroupNumber());
			MessageManager.getInstance(getActivity()).updateGroupMessage2(m, getUserId(), new WeakRefResponseListener(this));
		} else {
			getMessageManager().sendExecutorMessage(groupNumber, msgId, getUserId(), "5", type, getFromType(), new WeakRefResponseListener(this), null);
		}
	}

	// Opens the tapped user's page, then posts 0x1004, which handleMessage accepts without doing
	// anything else.
	@Override
	public void onReplyUserClick(String userId, String userName, ReplyListView view) {
		onUserClick(userId, userName);
		scheduleScroll();
	}

	@Override
	public void onLinkClick(String url, String text, Object data) {
	}

	@Override
	public void onTextAction(String action, String text, String value) {
	}

	// Looks up the function name once and caches it in functionName. Only when no function name is
	// found is the category name of the message put into params.
	protected void fillSearchParams(String type, String msgId, String number, SearchMessageFragment.SearchOptions params) {
		if (StringUtil.isEmpty(functionName)) {
			DbModels.Function function = FunctionHelper.queryFunction(getActivity(), number, type, getUserId());
			if (function != null) {
				function.getKey();
				function.getIcon();
				functionName = function.getName();
			}
		}
		if (StringUtil.isEmpty(functionName)) {
			params.setCategoryName(DbModels.Messages.getCategoryName(getActivity(), contentUri, msgId, getUserId()));
		}
	}

	// Sends the typed action and value for the message, with a progress dialog.
	@Override
	public void onCustomAction(String msgId, String type, String action, String value, MessageItem item) {
		ensureHandler();
		showProgress(R.string.submitting_data, true);
		getMessageManager().sendTypedMessage(groupNumber, msgId, getUserId(), action, value, type, getFromType(), new WeakRefResponseListener(this), null);
	}

	// Opens the user page from userId, number and userName; an override receives the other
	// arguments as well.
	protected void openUserPage(String userId, String number, String schoolId, String name, String userName, String avatar, String type) {
		startActivity(NormalActivity.createUserInfoIntent(getActivity(), userId, number, userName, false));
	}

	// Remembers the message id and type, then opens the group member picker without the current
	// user. The picked members come back as result 4097.
	@Override
	public void onTransfer(String msgId, String type, ArrayList<String> list, MessageItem item) {
		pendingMessageId = msgId;
		pendingMessageType = type;
		ArrayList<String> excluded = new ArrayList<String>();
		excluded.add(getUserId());
		startActivityForResult(GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, false, null, excluded), 4097);
	}

	protected void onRepliesLoaded(List<Reply> all, List<Reply> loaded) {
	}

	// Forwards layout changes to the footer panel, which tracks the keyboard through them.
	@Override
	public void onLayoutChanged(boolean shown, int left, int top, int right, int bottom) {
		KeyboardCallback panel = this.footerPanel;
		if (panel != null) {
			panel.onLayoutChanged(shown, left, top, right, bottom);
		}
	}

	// While the footer panel is locked the event is ignored. Otherwise the option bar returns and
	// the footer hides. The event reaches the panel only while keyboardListening is set; if no
	// sub-panel is shown afterwards, the footer is hidden again 100 ms later, provided the
	// fragment is still added and resumed.
	@Override
	public boolean onKeyboardHidden(int height) {
		if (this.footerPanel.isLocked()) {
			return false;
		}
		if (ViewUtil.isNotNull(optionViews)) {
			optionViews.setVisibility(View.VISIBLE);
		}
		this.footerPanel.setVisibility(View.GONE);
		if (!keyboardListening) {
			return false;
		}
		KeyboardCallback panel = this.footerPanel;
		if (panel != null) {
			boolean handled = panel.onKeyboardHidden(height);
			if (this.footerPanel.getPanelsView().getShowViewIndex() < 0 && !this.footerPanel.isPanelShown()) {
				replyEdit.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isAdded() && isResumed()) {
							footerPanel.setVisibility(View.GONE);
						}
					}
				}, 100L);
			}
			return handled;
		}
		return false;
	}

	// Finds the tapped HTML image among the message's image attachments by remote URL and opens
	// the viewer at that index. It returns true when it opens the viewer or no message is loaded,
	// and false when no attachment matches.
	@Override
	public boolean onHtmlImageClick(View view, String url, ArrayList<String> urls) {
		MessageItem current = this.message;
		if (current == null) {
			return true;
		}
		ArrayList<ContentQueries.Attachment> attachments = current.getImageAttachments();
		if (attachments != null && !attachments.isEmpty()) {
			int index = 0;
			for (ContentQueries.Attachment attachment : attachments) {
				if (StringUtil.isEqual(url, attachment.getRemoteUrl())) {
					Intent intent = ViewImages.newIntentForMessage(getActivity(), this.message.getMessageId(), index);
					ViewImages.putSaveEnabled(intent, true);
					ViewImages.putShowIndexBar(intent, true);
					startActivity(intent);
					return true;
				}
				index++;
			}
		}
		return false;
	}

	// Both returned names are the config title; null before initMessage has loaded the config.
	@Override
	public String[] getTypeNames(MessageItem item, String type) {
		DbModels.AppType config = typeConfig;
		if (config != null) {
			return new String[]{config.getTitle(), typeConfig.getTitle()};
		}
		return null;
	}

	@Override
	public String getReplyUserName(MessageItem.ReplyItem view) {
		return view.getUserName();
	}

	@Override
	public String getReplyContent(MessageItem.ReplyItem view) {
		return view.getContent();
	}

	// Swaps the option bar for the footer panel while the keyboard is up, then lets the panel
	// react to the input source.
	@Override
	public void onKeyboardShown(int contentSourceType) {
		if (footerPanel == null) {
			return;
		}
		if (ViewUtil.isNotNull(optionViews)) {
			optionViews.setVisibility(View.GONE);
		}
		footerPanel.setVisibility(View.VISIBLE);

		footerPanel.onKeyboardShown(contentSourceType);
	}

	@Override
	public void onMessageChanged(MessageItem view) {

	}

	@Override
	public void onPlayComplete(AudioBubbleView.Player audioBubbleHelper, String msgId) {
		stopAudio();
	}

	@Override
	public void onCollapseChanged(ExpandTextLayout layout, ExpandTextView expandTextView,
                  View button, boolean collapsed) {
    }

	@Override
	public void onAudioBind(MessageAudiosView messageAudiosView, View parent, View view, Object tag) {
		bindAudioView(view, tag);
	}

	// Acts on the reply's local status. Statuses -11, -15 and -10 send a server delete, -888 goes
	// through replyToMessage, and any other status is only marked deleted locally and returns with
	// no progress. The network paths set deletingReply and show progress, which case 1033 in
	// handleResponse dismisses.
	@Override
	protected void deleteReply(String replyId, String msgId, Object data) {
        String userId = getUserId();
        Uri uri = MessageManager.getContactUri(groupNumber);
        int status = DbModels.Replies.getStatus(getActivity(),
                uri, replyId, msgId, userId);
        switch (status) {
        case -11:
        case -15:
        case -10:
            getMessageManager().deleteReply(uri, replyId, groupNumber, msgId, userId, new WeakRefResponseListener(this));
            break;
        case -888:
            getMessageManager().replyToMessage(replyId,
                    groupNumber,
                    msgId,
                    userId,
                    new WeakRefResponseListener(this));
            break;
        default:
            MessageManager.markMessageDeleted(getActivity(), uri, groupNumber, replyId, msgId, userId);
            return;
        }
        deletingReply = true;
        showProgress(R.string.card_message_list_deleting_reply, true);
	}

	// Needs both a message id and a group number. Statuses -11, -15 and -10 send a request with
	// action 4; any other status deletes the row locally. The page closes straight after, without
	// waiting for the server.
	@Override
    protected void deleteMessage(String msgId, String type, String number) {
		if (msgId == null) {
			return;
		}
		if (number == null) {
			return;
		}

		String userId = getUserId();
		Uri uri = MessageManager.getMessageUri(number);

        int status = DbModels.Messages.getStatus(getActivity(),
                uri, msgId, userId);
        switch (status) {
        case -11:
        case -15:
        case -10:
			getMessageManager().sendMessage(uri, number, type, msgId, userId, 4, new WeakRefResponseListener(this));
            break;
        default:
			DbModels.Messages.deleteLocal(getActivity(), uri, msgId, userId);
            break;
        }
        finishPage();
    }

	@Override
	public void onLoadingCancelled(String uri, View view) {

	}

	@Override
	public void onGroupClick(String groupNum, String userId) {

	}

	// Types 1104, 1105, 1287, 128901 and 130501 open their own screens, and 1203 and 1306 go
	// through handleMessageAction. Any other type sends executor action 8 with progress and opens
	// nothing.
	@Override
	public void onExecuteAction(String id, String type, MessageItem view) {
		Intent intent =null;
		if("1104".equals(type)||"1105".equals(type)){
			intent = NormalActivity.createExecuteIntent(getActivity(),groupNumber,id,type);
		}else if("1287".equals(type)){
			intent = OpenAnAccountExecuteFragment.createIntent(getActivity(),id,groupNumber);
		}else if("128901".equals(type)){
			intent = TodoProgressFragment.createIntent(getActivity(),id,groupNumber);
		}else if("1203".equals(type)||"1306".equals(type)){
			handleMessageAction(view);
			return;
		} else if("130501".equals(type)){
			intent = ExecuteAssestsBorrowFragment.createIntent(getActivity(),id,groupNumber);
		}else {
			ensureHandler();
			showProgress(R.string.submitting_data, true);
			getMessageManager().sendExecutorMessage(groupNumber, id, getUserId(), "8", type, getFromType(), new WeakRefResponseListener(this), null);
			return;
		}
		startActivity(intent);
	}

	/** The approval bar's choices, handed to this screen's handlers for the message shown. */
	private class ApprovalBarListener implements ApprovalView.CustomActionListener {
		/**
		 * The message the approval bar belongs to. Each callback passes it on, so the handlers act
		 * on this message rather than on the approval detail.
		 */
		private final MessageItem item;

		ApprovalBarListener(MessageItem item) {
			this.item = item;
		}

		/**
		 * Submitting and the custom button both go through onAgree, so both follow its per-type
		 * rules.
		 */
		@Override
		public void onSubmit(MessageDetail approvalInfo) {
			onAgree(item);
		}

		@Override
		public void onCustomClick(ApprovalView v, MessageDetail approvalInfo) {
			onAgree(item);
		}

		/**
		 * A chosen approval item becomes an Opinion and goes through onSubmitOpinion, which acts
		 * only for types 1234 and 1340.
		 */
		@Override
		public void onItemSelected(MessageDetail approvalInfo, MessageDetail.ApprovalItem approvalItem) {
			onSubmitOpinion(item, opinion(approvalItem));
		}

		@Override
		public void onItemAction(String an, String detail2, MessageDetail.ApprovalItem approvalItem, MessageDetail approvalInfo) {
			onOpinionAction(an, detail2, opinion(approvalItem), item);
		}

		@Override
		public void onReject(String an, String detail2, MessageDetail approvalInfo) {
			ViewOfficalAccountMessageFragment.this.onReject(an, detail2, item);
		}

		@Override
		public void onTypedAction(String an, String detail2, String key1, String value1, MessageDetail approvalInfo) {
			onCustomAction(an, detail2, key1, value1, item);
		}

		@Override
		public void onSubmitWithUsers(String an, String detail2, ArrayList<String> l, MessageDetail approvalInfo) {
			onTransfer(an, detail2, l, item);
		}

		@Override
		public void onConfirm(String an, String detail2, MessageDetail approvalInfo) {
			onExecuteAction(an, detail2, item);
		}

		/**
		 * Copies the chosen item's type and value into a new Opinion.
		 */
		private MessageItem.Opinion opinion(MessageDetail.ApprovalItem approvalItem) {
			MessageItem.Opinion opinion = new MessageItem.Opinion();
			opinion.setType(approvalItem.getType());
			opinion.setContent(approvalItem.getValue());
			return opinion;
		}
	}

	// Reads the message row and decides reply permission. contentUri is built when the arguments
	// gave none. A missing row closes the page and returns null. Managers and discover visitors
	// may reply; anyone else needs a group record whose join state is 1.
	@Nullable
	private MessageItem loadMessage() {
		if (contentUri == null) {
			contentUri = MessageManager.buildMessageUri(groupNumber);
		}
		hasFunctionPermission = DbModels.Function.hasPermission(getActivity(), groupNumber, "1046", getUserId());
		MessageItem item = queryMessage();
		if (item == null) {
			finishPage();
			return null;
		}
		updateManagerState();
		boolean manager = this.isManager;
		boolean enabled = true;
		if (!manager && !fromDiscover) {
			ContentQueries.GroupInfo2 record = ContentQueries.GroupInfo2.queryByNumber(getActivity(),
					Contract.Groups.CONTENT_URI, groupNumber, getUserId());
			if (record == null || 1 != record.getJoinState()) {
				enabled = false;
			}
		}
		canReply = enabled;
		return item;
	}

	// Fills each URI only while it is null, so repeated calls keep the first values.
	private void initUris() {
		if (listUri == null) {
			listUri = MessageManager.getGroupMessageUri(groupNumber);
		}
		if (categoryUri == null) {
			categoryUri = MessageManager.getGroupMessageUri(groupNumber);
		}
		if (replyUri == null) {
			replyUri = MessageManager.getContactUri(groupNumber);
		}
	}

	// Rebuilds the menu each time from the message's type, sender, status and the group type.
	// Local statuses -13 and -12 get no menu. Forward (4) needs a shareable or empty type, and a
	// message sent by the user only gets it at status -15. Share (1) needs status -15, -10 or -11.
	// Report (2) is barred for the user's own messages and group types 5, 8, 9 and 10. Delete (3)
	// needs the sender or a manager.
	private synchronized void showMessageMenu() {
		if (messageMenu != null && messageMenu.isShowing()) {
			return;
		}
		if (message == null) {
			return;
		}
		if (StringUtil.isEmpty(message.getMessageId())) {
			return;
		}
		int status = message.getLocalStatus();
		if (-13 != status && -12 != status) {
			if (messageMenu == null) {
				messageMenu = new ActionMenuDialog(getActivity());
				messageMenu.setOnItemClickListener(this);
			} else {
				messageMenu.clear();
			}
			String type = message.getType();
			String userId = message.getUserId();
			String senderType = message.getSenderType();
			boolean self = StringUtil.isEqual(userId, getUserId());
			// Senders whose type starts with "sys" get none of forward, share, report or delete.
			boolean system = senderType != null && senderType.startsWith("sys");
			boolean guest = UserInfo.isGuest();
			if (shareableTypes == null) {
				shareableTypes = DbModels.AppType.getShareableTypes(getActivity(), getUserId());
			}
			// Example: a type 1002 message from another user in group type 3, with 1002 in the
			// shareable list, gets forward; the same message sent by the user gets forward only
			// when its status is -15.
			if (!system && !guest && !"9".equals(groupType) && !"1033".equals(type) && !"1001".equals(type) && !"1019".equals(type)
					&& !"1051".equals(type) && !"1292".equals(type)
					&& (shareableTypes != null && shareableTypes.contains(type) || StringUtil.isEmpty(type)) && (!self || -15 == status)) {
				messageMenu.addItem(4, R.string.card_message_list_forward);
			}
			if (!system && !"1019".equals(type) && (-15 == status || -10 == status || -11 == status) && !"1033".equals(type)
					&& !"1001".equals(type) && !"1019".equals(type) && !"1051".equals(type) && !"1292".equals(type)
					&& (shareableTypes != null && shareableTypes.contains(type) || StringUtil.isEmpty(type) || guest)) {
				messageMenu.addItem(1, R.string.card_message_list_share);
			}
			if (!guest) {
				messageMenu.addItem(5, R.string.dismiss_forever);
			}
			if (!system && !guest && !self && !"1019".equals(type) && !"5".equals(groupType) && !"10".equals(groupType) && !"9".equals(groupType)
					&& !"8".equals(groupType)) {
				messageMenu.addItem(2, R.string.report);
			}
			if (!system && !guest && (StringUtil.isEqual(userId, getUserId()) || isManager)) {
				messageMenu.addItem(3, R.string.delete);
			}
			messageMenu.show();
		}
	}

	// With HTML present and no url attachment marked video or audio, the HTML goes into a web view
	// inflated on first need, and the plain content layout is hidden. Unchanged HTML is not loaded
	// again. Without HTML, the text is bound as usual and any web view is hidden. With HTML that
	// canShowHtml rejects, neither branch changes the content.
	private void bindContent(MessageItem item, Context context) {
		String html = item.getHtml();
		if (!StringUtil.isEmpty(html)) {
			if (!html.equals(loadedHtml) && canShowHtml(item)) {
				loadedHtml = html;
				if (this.htmlWebView == null) {
					ViewStub stub = this.htmlTextStub;
					if (stub != null) {
						this.htmlWebView = (MGWebView) stub.inflate();
						WebView webView = this.htmlWebView;
						if (webView != null) {
							WebSettings settings = webView.getSettings();
							// JavaScript and DOM storage are enabled for the HTML body and zoom is
							// off. Links are routed through MessageWebViewClient.
							settings.setJavaScriptEnabled(true);
							settings.setSupportZoom(false);
							settings.setDomStorageEnabled(true);
							this.htmlWebView.setWebViewClient(new MessageWebViewClient());
						}
					}
				}
				MGWebView webView = this.htmlWebView;
				if (webView != null) {
					Utility.loadHtmlContent(webView, html);
					this.htmlWebView.setVisibility(View.VISIBLE);
				}
				LinearLayout layout = messageHolder.getContentLayout(false, null, null, null, false, 7, getActivity(), getUserId());
				if (layout != null) {
					layout.setVisibility(View.GONE);
				}
			}
		} else {
			bindText(item, context);
			WebView webView = this.htmlWebView;
			if (webView != null) {
				webView.setVisibility(View.GONE);
			}
		}
	}

	// Builds the share content. A type 1003 URL is first rewritten with the user id. Without an
	// image URL, a local image for url shares is used; otherwise the full image URL. The helper is
	// created once and released in onDestroyView.
	private void shareMessage(String type, String title, String text, String url, String imageUrl) {
		SocialShare.ShareContent info = new SocialShare.ShareContent();
		if (!StringUtil.isEmpty(text)) {
			info.setText(text);
		}
		if (!StringUtil.isEmpty(url)) {
			if ("1003".equals(type)) {
				url = MessageManager.userUriFor(url, getUserId());
			}
			info.setUrl(url);
			info.setTitleUrl(url);
			if (StringUtil.isEmpty(imageUrl)) {
				info.setImagePath(Utility.getShareImagePath(getActivity(), "url"));
			} else {
				info.setImageUrl(ApiUrls.getFullUrl(imageUrl));
			}
		}
		if (!StringUtil.isEmpty(title)) {
			info.setTitle(title);
		}
		if (shareHelper == null) {
			shareHelper = new SocialShare(getActivity());
		}
		shareHelper.share(getActivity(), info, null);
	}

	// Type 1048 content is not bound here; bindMessage instead passes that type's flag to
	// bindLive.
	private void bindText(MessageItem item, Context context) {
		if (!"1048".equals(item.getType())) {
			messageHolder.bindContent(this, item, context, contentWidth, this, this, this, null, functionName, true, this, 10000, this, getUserId());
		}
	}

	// Drops replies whose source is "system" from a fetched page before it is merged. Removal goes
	// through the iterator, so the list can change during the loop.
	private void removeSystemReplies(List<Reply> list) {
		ListIterator<Reply> iterator = list.listIterator();
		while (iterator.hasNext()) {
			String source = iterator.next().getSource();
			if (!StringUtil.isEmpty(source) && "system".equals(source)) {
				iterator.remove();
			}
		}
	}

	// Reads the single row for messageId, group number and user, leaving out rows with status 'd'.
	// It returns null when no row matches, and the cursor is closed either way. Cursor indexes 0
	// to 35 follow the order of messageColumns, so a column added there needs a matching read
	// here.
	private MessageItem queryMessage() {
		MessageItem item = null;
		Cursor cursor = null;
		try {
			cursor = getActivity().getContentResolver()
					.query(contentUri, messageColumns, "msgId=? AND gNo=? AND status NOT IN ('d') AND userId=?",
					new String[]{messageId, groupNumber, getUserId()}, null);
			if (cursor != null && cursor.moveToFirst()) {
				item = new MessageItem();
				item.setMessageId(cursor.getString(0));
				item.setFromUserId(cursor.getString(1));
				item.setFromUserName(cursor.getString(2));
				item.setFromUserAvatar(cursor.getString(3));
				item.setContent(cursor.getString(4));
				item.setCreateTime(cursor.getLong(5));
				item.setLocalStatus(cursor.getInt(6));
				item.setType(cursor.getString(7));
				item.setTitle(cursor.getString(8));
				item.setExtraType(cursor.getString(9));
				item.setExtension(cursor.getString(10));
				item.setTeacherName(cursor.getString(11));
				item.setReaded(cursor.getInt(12));
				item.setReplyCount(cursor.getInt(13));
				item.setLikeCount(cursor.getInt(14));
				item.setGroupName(cursor.getString(15));
				item.setGroupNumber(cursor.getString(16));
				item.setCategoryId(cursor.getString(17));
				item.setCategoryName(cursor.getString(18));
				item.setReviewCount(cursor.getInt(19));
				item.setScore(cursor.getString(20));
				item.setBroadcast(cursor.getString(21));
				item.setFromCategoryId(cursor.getString(22));
				item.setSchoolName(cursor.getString(23));
				item.setIsScore(cursor.getString(24));
				item.setMainType(cursor.getString(25));
				item.setMainJson(cursor.getString(26));
				item.setStatus(cursor.getString(27));
				item.setParticipation(cursor.getString(28));
				item.setShareState(cursor.getInt(29));
				item.setHomeworkCount(cursor.getString(30));
				item.setReplyExtra(cursor.getString(31));
				item.setTag(cursor.getString(32));
				item.setGroupId(cursor.getString(33));
				item.setGroupLogo(cursor.getString(34));
				item.setIsExample(Integer.valueOf(cursor.getInt(35)));
			}
		} finally {
			DbModels.closeCursor(cursor);
		}
		return item;
	}

	// Types 1011 and 1016 show no avatar; the others bind it with this fragment as the avatar
	// callback.
	private void bindAvatar(MessageItem item, String type) {
		ImageView view = messageHolder.getAvatarView();
		if (!"1011".equals(type) && !"1016".equals(type)) {
			ViewUtil.setVisible(view);
			messageHolder.bindAvatar(item, groupType, (MessageItemView.AvatarCallback) this);
		} else {
			ViewUtil.setGone(view);
		}
	}

	// Hidden for types 1011, 1016 and 1068. The source line is told whether the message has a
	// type.
	private void bindSource(MessageItem item, String type) {
		TextView view = messageHolder.getSourceView();
		if (!"1011".equals(type) && !"1016".equals(type) && !"1068".equals(type)) {
			ViewUtil.setVisible(view);
			messageHolder.bindSource(getActivity(), item, !StringUtil.isEmpty(type), functionName, this);
		} else {
			ViewUtil.setGone(view);
		}
	}

	// Binds the approval area from the item with this fragment as listener, then binds it again
	// from the stored detail, with its approvers filled in, when that detail exists.
	private void bindApproval(MessageItem item, String userId, String type) {
		messageHolder.bindApproval(item, false, userId, this, isManager, this);
		// The approval bar over the message as stored, with its approvers; its choices reach the handlers below.
		MessageDetail detail = MessageQueries.queryMessageDetail(getActivity(), contentUri, item.getMessageId(), groupNumber, userId);
		if (detail != null) {
			MessageQueries.fillApprovals(getActivity(), ClassTreeContract.MmUris.mmUri, new String[] { detail.getMsgId() }, userId,
					new ArrayList<MessageDetail>(Collections.singletonList(detail)), null);
			messageHolder.bindApproval(detail, false, userId, new ApprovalBarListener(item), isManager, this);
		}
		// For type 1248 the key view in the last approval child is hidden, but only when there are
		// at least two children. Example: with 3 children, the key in child 2 is hidden.
		if ("1248".equals(type)) {
			LinearLayout layout = messageHolder.getApprovalLayout();
			if (layout != null) {
				int childCount = layout.getChildCount();
				if (childCount >= 2) {
					childCount--;
					View childAt = layout.getChildAt(childCount);
					if (childAt instanceof ViewGroup) {
						View view = childAt.findViewById(R.id.key);
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

	// Runs once from onActivityCreated. The message goes through MessageStore's reply, attachment,
	// list, category and group updates; then the title is set, the caches and content width are
	// prepared, the type config is looked up and the header is bound. Skipped when the header is
	// off.
	private void initMessage(MessageItem view, String type) {
        if (showMessageHeader()) {
			FragmentActivity activity = getActivity();
			String userId = getUserId();
			ArrayList<MessageItem> les = new ArrayList<MessageItem>();
			les.add(view);
			String[] ids = new String[]{view.getMessageId()};

			MessageStore.updateReplies((Context) activity, replyUri, ids, userId, les,
						(MessageStore.ReplyCallback) null);
			MessageStore.updateAttachments((Context) activity, Contract.Attachments.CONTENT_URI, ids, userId, les,
						(MessageStore.AttachmentCallback) null);
			// true:移到最顶端
			MessageStore.updateList(activity, listUri, ids, userId, true, les, null);

			// 资讯类别可能改变了
			MessageStore.updateCategories((Context) activity, categoryUri, ids, userId, les,
                    (MessageStore.CategoryCallback) null);

			// 组的类别可能改变了
			MessageStore.updateGroups(activity, Contract.GroupStatus.CONTENT_URI, ids, userId, les);

			// The single-item list only carried the message through the store updates and is
			// emptied once they finish.
			les.clear();

			updateTitle(type);

			viewCache = new HashMap<String, ArrayList<View>>();

			getResources()
					.getDimensionPixelOffset(R.dimen.card_message_list_item_replies_view_margin_top);
			contentWidth = EmojiSpanHelper.FaceParserFactory.getContentWidth(getActivity());
			failedImageUrls = new ArrayList<String>();
			recycledViews = new ArrayList<View>();

			typeConfig = DbModels.AppType.query(getActivity(), getUserId(), type);
			bindMessage(view);
        }
    }

    // Types 1011 and 1016 show the subtitle in link color, falling back to the content when the
    // subtitle has no text; other types use the holder's own binding.
    private void bindSubTitle(MessageItem view, String type) {
		boolean m = "1011".equals(type) || "1016".equals(type);

		if (!m) {
			messageHolder.bindSubTitle(view, groupType, this, this);
		} else {
			// 公告标题
			TextView lineThreeSecondView = messageHolder.getSubTitleView();
			if (lineThreeSecondView != null) {
				lineThreeSecondView.setVisibility(View.VISIBLE);
				String title = view.getSubTitle();
				if (!StringUtil.hasText(title)) {
					title = view.getContent();
				}

				lineThreeSecondView.setText(title);
				lineThreeSecondView.setTextColor(getResources().getColor(R.color.link_text));
			}
        }
    }

	// Rating types get the rating row bound with the user's role; every other type hides that row
	// and shows the score.
	private void bindRating(MessageItem view, String type) {
		if (isRatingType(type)) {
			messageHolder.bindRating(userRole, view, true, getActivity(), this, isManager);
		} else {
			ratingLayout.setVisibility(View.GONE);
			messageHolder.bindScore(view, true, getActivity(), this,groupType);
		}
	}

	// The view's tag must be the MessageItem; any other tag is logged and ignored. An empty type
	// and the listed types open the sender's page, 1106 opens a type list, and any other type
	// searches this group's messages of that type.
	private void onAvatarClick(View view) {
		MessageItem messageItem = null;
		try {
			messageItem = (MessageItem) view.getTag();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		if (messageItem == null) {
			return;
		}

		String number = groupNumber;
		if (number == null) {
			return;
		}
		String type = messageItem.getType();

        if (StringUtil.isEmpty(type) || "1068".equals(type)
            || "1035".equals(type)
            || "1023".equals(type) || "1024".equals(type)
            || "1025".equals(type) || "1026".equals(type)
            || "1027".equals(type) || "1028".equals(type)
            || "1041".equals(type) || "8000".equals(type)) {
            openUserPage(messageItem.getUserId(), number, groupId, groupName, messageItem.getUserName(), messageItem.getUserAvatar(), groupType);
        } else if ("1106".equals(type)) {
			startActivity(NormalActivity.createTypeListIntent(getActivity(), groupId, groupNumber,
					groupName,groupType,type,messageItem.getContent()));
		} else {
			SearchMessageFragment.SearchOptions headerParams = new SearchMessageFragment.SearchOptions(groupId, number, groupType, groupName);
			headerParams.setMode(2);
			headerParams.setType(type);
			fillSearchParams(type, messageItem.getMessageId(), number, headerParams);
			Intent intent;

            intent = SearchMessage.createIntentWithOptions(getActivity(),
                        headerParams);
            startActivity(intent);
        }
    }

	// Replaces the screen title with the message title, only for the listed types and only when
	// the title is not empty.
	private void updateTitle(String type) {
        if (StringUtil.isEmpty(message.getTitle())) {
            return;
        }

        if ("1035".equals(type) || "1060".equals(type) || "1182".equals(type) || "1187".equals(type)
                || ("120801".equals(type)) || ("1193".equals(type))
                || "1076".equals(type) || "1067".equals(type)
                || "1023".equals(type) || "1024".equals(type)
                || "1025".equals(type) || "1026".equals(type)
                || "1027".equals(type) || "1028".equals(type)
                || "1041".equals(type) || "8000".equals(type)) {
			UIAction.setTitleText(this, message.getTitle());
		}
	}

    // Messages with local status -13, -12 or -14 cannot be liked. The view is passed on so its
    // selected state shows the result.
    private void likeMessage(View view) {
        MessageItem current = message;
        if (current == null) {
            return;
        }

        String msgId = current.getMessageId();
        if (StringUtil.isEmpty(msgId)) {
            return;
        }
        int status = current.getLocalStatus();
        if (-13 == status
                || -12 == status
                || -14 == status) {
            return;
        }
        toggleLike(msgId, view, true);
	}

	/**
	 * 转发消息
	 * @param msgId 消息id
	 */
	private void forwardMessage(String msgId) {
		// Without a URL, the server is asked for a share URI; msgId must then parse as a long.
		// With a URL, the content is shared at once, named by the title or else the content, with
		// the first image attachment as picture.
		String url = message.getUrl();
		String type = message.getType();
		if (StringUtil.isEmpty(url)) {
			Message m = new Message();
			m.setId(Long.valueOf(Long.parseLong(msgId)));
			m.setGroupNumber(groupNumber);
			m.setType(type);
			Utility.fillSenderInfo(m);
			getMessageManager().getShareUri2(m, getUserId(), 4, contentUri,
                    new WeakRefResponseListener(this));
        } else {
            String sourceGroupName = message.getTitle();
			if (StringUtil.isEmpty(sourceGroupName)) {
				sourceGroupName = message.getContent();
			}
			String text = message.getText();
			List attachments = message.getImageAttachments();
			shareMessage(type, sourceGroupName, text, url, (attachments != null && !attachments.isEmpty())
					? ((ContentQueries.Attachment) attachments.get(0)).getRemoteUrl() : null);
		}
	}

	// Handles a camera capture path or an array of picked paths. Each existing file is sent as its
	// own photo reply. A missing or empty capture path shows a failure toast, and the panel closes
	// after picked paths.
	private void onImagesSelected(Intent data) {

		if (data == null) {
			return;
		}

		if (data.hasExtra("capture_path")) {
			String path = data.getStringExtra("capture_path");
			if (StringUtil.isEmpty(path)) {
				showShortToast(R.string.action_failed);
				return;
			}
			File file = new File(path);
			if (!file.exists()) {
				showShortToast(R.string.action_failed);
				return;
			}

			sendAttachmentReply(file, null, "photo");

		} else {
			String[] paths = data.getStringArrayExtra("selected_paths");
			if (paths != null && paths.length > 0) {
				for (String path : paths) {
					File file = new File(path);
					if (file.exists()) {
						sendAttachmentReply(file, null, "photo");
					}
				}
			}
		}
		footerPanel.hidePanel();

	}

	// Opens the reply panel for the tagged message with no quoted reply, unless its status is -13,
	// -12 or -14.
	private void onReplyClick(View view) {
        MessageItem item = (MessageItem) view.getTag();
        if (item == null) {
            return;
        }
        String msgId = item.getMessageId();
		if (StringUtil.isEmpty(msgId)) {
			return;
		}
		int status = item.getLocalStatus();
        if (-13 == status
                || -12 == status
                || -14 == status) {
            return;
        }
		quotedReplyId = null;
		quotedUserName = null;
		showReplyPanel(msgId);
		if (replyEdit != null) {
			replyEdit.setHint(R.string.reply_footer_panel_hint_text);
		}

	}

	// Returns false with no footer, or when the footer already targets this message but a
	// sub-panel is open or recording. Moving to another message saves the current text, with
	// mentions as XML, as a draft under the old id, or drops the old draft when the box is empty;
	// then the new message's draft is restored with emoji parsed. Example: typing for message A
	// and opening B stores A's text, and going back to A restores it.
	private boolean showReplyPanel(String msgId) {
		if (footerPanel == null) {
			return false;
		}
		if ((footerPanel.getVisibility() == View.VISIBLE)
				&& StringUtil.isEqual(msgId, replyMessageId)) {
			if (!footerPanel.isPanelShown() && !footerPanel.isRecording()) {
				footerPanel.requestInputFocus();
			} else {
				return false;
			}
		} else {
			footerPanel.setVisibility(View.VISIBLE);
			footerPanel.attachKeyboard();// 关联
			footerPanel.requestInputFocus();
			if (!msgId.equals(replyMessageId)) {
				if (replyMessageId != null) {
					if (replyEdit.length() > 0) {
						if (replyDrafts == null) {
							replyDrafts = new HashMap<String, String>();
						}
						Editable text = replyEdit.getText();
						ArrayList<String> mentions = new ArrayList<String>();
						String xml = MentionHelper.toXml(text, mentions);
                        String s = text.toString().trim();
                        if (xml != null) {
                            s = xml.trim();
						}

						replyDrafts.put(replyMessageId, s);
					} else {
						if (replyDrafts != null) {
							replyDrafts.remove(replyMessageId);
						}
					}
				}

                String data = null;
                if (replyDrafts != null) {
                    data = replyDrafts.get(msgId);
                }
                if (data != null && data.length() > 0) {
                    replyEdit.setText(EmojiSpanHelper.getInstance(getActivity()).parse(data, 0,
                            EmojiSpanHelper.FaceParserFactory.getFaceSize(getActivity())));
                    replyEdit.setSelection(data.length());
				} else {
					replyEdit.setText("");
				}
				replyMessageId = msgId;
			}
		}
		return true;
	}

	// Returns false as soon as any url attachment has the extra video or audio, and true when
	// there are no attachments.
	private boolean canShowHtml(MessageItem view) {
		boolean b = true;
		ArrayList<ContentQueries.Attachment> attachments = view.getAttachments();
		if (Utility.isEmpty((Collection) attachments)) {
			return b;
		}

		for (ContentQueries.Attachment attachment : attachments) {
			String t = attachment.getType();
			if ("url".equals(t)) {
				String g = attachment.getExtra();
				if ("video".equals(g) || "audio".equals(g)) {
					b = false;
					break;
				}
			}
		}
		return b;
	}

	private void locateReply(MessageItem view) {
		String id = positionReplyId;
		if (StringUtil.isEmpty(id)) {
			return;
		}
		ArrayList<MessageItem.ReplyItem> replyItems = view.getReplies();
		if (replyItems == null || replyItems.isEmpty()) {
			return;
		}

		// 查找到焦点项
		for (MessageItem.ReplyItem r : replyItems) {
			String mId = r.getId();
			if (id.equals(mId)) {
				break;
			}
		}
	}

	// Hides the layout when there are no multi images or the type is 1011 or 1016. Otherwise the
	// stub is inflated on first use and the images are bound with the failed URLs.
	private void bindMultiImages(MessageItem view) {
		// 多图片布局
        ArrayList<ContentQueries.Attachment> attachments = view.getMultiImages();
		String type = view.getType();
        boolean multiVisibility = !("1011".equals(type) || "1016".equals(type));
        if (attachments == null || attachments.isEmpty() || !multiVisibility) {
			if (multiImagesLayout != null) {
				multiImagesLayout.setVisibility(View.GONE);
			}
		} else {
			if (multiImagesLayout == null) {
				MultiFullWidthImageLayout stub = (MultiFullWidthImageLayout) multiImagesStub.inflate();
				multiImagesLayout = stub;
				multiImagesLayout.setOnImageClickListener(this);
			}
			if (multiImagesLayout != null) {
				multiImagesLayout.setVisibility(View.VISIBLE);
                multiImagesLayout.bindImages(attachments, this, failedImageUrls);
			}
		}
	}

	// Builds a new dialog each time, with five stars chosen in whole steps from 0. The ok button
	// carries the message as its tag, and onClick reads the rating from there.
	private void showRatingDialog(MessageItem item) {
		ratingDialog = new Dialog(getActivity(), R.style.dialog);
		View view = LayoutInflater.from(getActivity()).
				inflate(R.layout.evaluate_course, null);

		ratingBar = (RatingBar)view.findViewById(R.id.rating_bar);
		ratingBar.setNumStars(5);                              //设置总共的星星个数
		ratingBar.setRating(0.0F);                             //初始化选了的星星
		ratingBar.setStepSize(1.0F);                           //设置每次选中的步长

		view.findViewById(R.id.cancel).setOnClickListener(this);
		view.findViewById(R.id.ok).setTag(item);
		view.findViewById(R.id.ok).setOnClickListener(this);

		ratingDialog.setContentView(view);
		ratingDialog.setOnDismissListener(this);
		ratingDialog.show();
	}

	// Dispatches network answers by request id once the fragment is known to be attached; ids not
	// listed go to the base class. Several branches show the server message on failure through
	// showResponseMessage.
	@Override
	protected void handleResponse(Response response) {
		if (!isAdded()) {
			return;
		}

		Request request = response.getRequestInfo();
		int requestId = request.getRequestId();

		switch (requestId) {
        // A reply send succeeded. The returned reply goes to the top of the newest tab,
        // currentCategory is set to -1 so selecting tab 0 is not ignored, and the stored reply
        // count is updated. 0x1002 is posted 200 ms later to re-read the message.
        case 1029: {
            ReplyListResp r = (ReplyListResp) response.getData();
            if (r != null && r.getCode() == 1) {
                showShortToast(R.string.send_success);
                List<Reply> data = r.getReplys();
                if (data != null && !data.isEmpty()) {
                    onRepliesChanged(true);
                    Reply reply = data.get(0);
                    ReplyCategory c = getCategory(0);
                    ArrayList<Reply> list = c.replies;
                    if (reply != null) {
                        if (list == null) {
                            list = new ArrayList<Reply>();
                            c.replies = list;
                        }

                        list.add(0, reply);

                        // 强制重新选中"最新"类别
                        currentCategory = -1;
                        TabLayout.Tab tab = replyTabs.getTabAt(0);
                        tab.select();
                        // onTabSelected is also called directly, because select() on the tab that
                        // is already selected reports a reselect. With currentCategory at -1 the
                        // switch goes through and shows the cached list, now holding the new
                        // reply.
                        onTabSelected(tab);
                    }

                    // 更新消息回复数量
                    Message msg = r.getMessage();
                    DbModels.Messages.updateReplyCount(getActivity(), contentUri, String.valueOf(msg.getId()),
                            getUserId(), msg.getReplyCount().intValue());
                    handler.sendEmptyMessageDelayed(0x1002, 200L);
                }
            }
            return;
        }
        // Shows the server's message on success, or a default success text when it is empty.
        case 1041: {
            dismissProgress();
            BaseResp data = (MessageResp) response.getData();
            if (data != null && data.getCode() == 1) {
                String text = data.getMsg();
                showToastText(StringUtil.isEmpty(text)
                        ? (CharSequence) getString(R.string.action_successful)
                        : (CharSequence) text);
                return;
            }
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        // A page of replies arrived for the current tab. The page is merged into that tab's list,
        // the adapter is refreshed, and the paging state is copied from the response, with a null
        // hasMore stored as 0.
        case 1046: {
            dismissProgress();
            ReplyListResp data = (ReplyListResp) response.getData();
            if (data != null && data.getCode() == 1) {
                MessageManager.FileRequest query = (MessageManager.FileRequest) request.getData();
                ReplyCategory c = getCategory(currentCategory);
                this.replies = c.replies;
                // A request code of null or 0 clears the cached replies before merging, so the
                // list starts over instead of growing.
                if (query.getCode() == null || query.getCode().intValue() == 0) {
                    if (this.replies != null) {
                        this.replies.clear();
                    }
                }
                List<Reply> newList = data.getReplys();
                if (newList != null && !newList.isEmpty()) {
                    removeSystemReplies(newList);
                    if (this.replies == null) {
                        this.replies = new ArrayList<Reply>();
                        c.replies = this.replies;
                    }
                    mergeReplies(this.replies, newList);
                }

                onRepliesLoaded(this.replies, newList);
                replyAdapter.setData(this.replies);
                replyAdapter.notifyDataSetChanged();
                listView.onRefreshComplete();

                Integer hasMore = data.getHasNextPage();
                c.page = data.getPage();
                c.hasMore = hasMore == null ? 0 : hasMore;

                // Load-more stays on when hasMore is ENABLED, stays as it was when the page held
                // 10 or more replies, and is turned off otherwise. Example: 4 replies with hasMore
                // 0 turn it off; 10 replies with hasMore 0 leave it unchanged.
                if (hasMore != null && hasMore.equals(Constants.ToggleFlag.ENABLED)) {
                    listView.setCanLoadMore(true);
                    return;
                }
                if (newList != null && newList.size() >= 10) {
                    return;
                }
                listView.setCanLoadMore(false);
                return;
            }
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        // Applies the first praise state in the answer to the reply list.
        case 1089: {
            PraiseStateResp data = (PraiseStateResp) response.getData();
            if (data != null && data.getCode() == 1) {
                List<PraiseState> states = data.getStates();
                if (states != null && !states.isEmpty()) {
                    updateReplyPraise(states.get(0));
                }
            }
            return;
        }
        // On success the subscribe button shows the subscribed label and is disabled.
        case 2053: {
            dismissProgress();
            BaseResp data = (GroupResp) response.getData();
            if (data != null && data.getCode() == 1) {
                subscribeView.setText(R.string.already_subscriber_title);
                subscribeView.setEnabled(false);
                return;
            }
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        // Shares the first returned message externally when it has a link URL. Its name is the
        // title, or the content when the title is empty or the type is 1255; its icon is the last
        // photo among its medias.
        case 1032: {
            MessageResp messageList = (MessageResp) response.getData();
            if (messageList != null && messageList.getCode() == 1) {
                List<Message> slist = messageList.getMessages();
                if (slist != null && !slist.isEmpty()) {
                    Message message1 = slist.get(0);
                    if (message1 == null) {
                        return;
                    }

                    String url = message1.getLinkUrl();
                    if (StringUtil.isEmpty(url)) {
                        return;
                    }

                    String text = message1.getContent();
                    String name = message1.getTitle();
                    if (StringUtil.isEmpty(name)) {
                        name = message1.getContent();
                    }

                    if ("1255".equals(message1.getType())) {
                        name = message1.getContent();
                    }

                    String icon = null;
                    List<Media> medias = message1.getMedias();
                    if (medias != null && !medias.isEmpty()) {
                        for (Media m : medias) {
                            if ("photo".equals(m.getType())) {
                                icon = m.getRemoteUrl();
                            }
                        }
                    }

                    shareToExternal(message1.getType(), name, text, url, icon, null);
                }
            }
            return;
        }
        // Removes the deleted reply from the current tab by id and refreshes. Progress is
        // dismissed only when deleteReply started a request here.
        case 1033: {
            if (deletingReply) {
                dismissProgress();
            }
            ReplyListResp data = (ReplyListResp) response.getData();
            if (data != null && data.getCode() == 1) {
                onRepliesChanged(false);
                List<Reply> list = data.getReplys();
                if (list != null && !list.isEmpty()) {
                    Reply reply = list.get(0);
                    if (reply != null) {
                        Long id = reply.getId();
                        ArrayList<Reply> current = getCategory(currentCategory).replies;
                        if (id != null && current != null && !current.isEmpty()) {
                            Iterator<Reply> iterator = current.iterator();
                            while (iterator.hasNext()) {
                                Reply r = iterator.next();
                                if (id.equals(r.getId())) {
                                    // The list is changed through remove and the method returns at
                                    // once, so the iteration never continues after the change.
                                    current.remove(r);
                                    replyAdapter.notifyDataSetChanged();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
        // For 1027 in portal builds, the message is re-read and the refrsh_banner broadcast is
        // sent; the other two ids only dismiss progress.
        case 1027:
        case 1037:
        case 1043:
            dismissProgress();
            if (CommConfig.isPortalApp() && 1027 == request.getRequestId()) {
                refreshMessage();
                MGReceiver.sendIntBroadcast("refrsh_banner", 0);
            }
            return;
        default:
            super.handleResponse(response);
            return;
        }
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView ptrhListView) {


    }

    @Override
    public void onTagSearch(String tag, View view) {
        String number = groupNumber;
        if (number == null) {
            return;
        }
        SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(groupId, number, groupType, groupName);
        params.setMode(1);
        params.setKeyword(tag);
        startActivity(SearchMessage.createIntentWithOptions(getActivity(), params));
    }

    @Override
    public void onUserNameClick(String userId, String userName) {
        onUserClick(userId, userName);
    }

    @Override
    public String getAttachmentSuffix(ContentQueries.Attachment info) {
        return Utility.getFileExtension(info.getName());
    }

    @Override
    public void onTaskClick(MessageItem item) {
        if (item == null) {
            return;
        }
        startActivity(NormalActivity.createMessageTaskIntent(getActivity(), item.getMessageId(), groupNumber));
    }

    // Skips URLs already loaded or permanently failed, and requests nothing without a network.
    // Loads started here have no target view, which is the case onLoadingComplete and
    // onLoadingFailed handle.
    @Override
    public void onLoadImage(String key, String url) {
        ArrayList<String> urls = this.loadedImageUrls;
        if ((urls == null || !urls.contains(url)) && NetworkHelper.isAvailable()) {
            ImageLoaderHelper.getInstance().load(url, this);
        }
    }

    @Override
    public int getAttachmentHeight(ContentQueries.Attachment info) {
        return info.getHeight();
    }

    // Builds the screen: the title, the back button, the keyboard-detecting root, the reply list
    // with its header views, the reply tabs, the footer panel and a bottom spacer. It returns
    // early when onCreate found the arguments invalid, and the header views are added in a fixed
    // order that list positions depend on.
    @SuppressLint("WrongViewCast")
    @Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        if (invalidArguments) {
            return;
        }
        if (fromDiscover){
			UIAction.setTitleRes(this, R.string.view_message_title);
		}else {
			if (groupName != null) {
				UIAction.setTitleText(this, groupName);
			}
		}
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        rootLayout = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
		rootLayout.setCallback(this);

		listView = (MGSwipeRefreshListView) view.findViewById(R.id.list);
		listView.getRefreshableView().setOnItemClickListener(this);
		listView.getRefreshableView().setOnItemLongClickListener(this);
		listView.setOnScrollListener(this);
		listView.setOnRefreshListener(this);
		// Pull-to-refresh starts off; setupViews applies isPullEnabled to it.
		listView.setCanRefresh(false);
		listView.setEmptyHeaderLayout(true);

		optionViews = view.findViewById(R.id.option_views);
		this.likeIcon = (ImageView) view.findViewById(R.id.like_icon);


		titleBar = view.findViewById(R.id.title_bar);

		initExtraViews();

		// The share, like and reply buttons are looked up only when the layout has the option bar.
		if (ViewUtil.isNotNull(optionViews)){
			shareView = view.findViewById(R.id.share_view);
			likeView = view.findViewById(R.id.like_view);
			replyView = view.findViewById(R.id.reply_view);
			shareView.setOnClickListener(this);
			likeView.setOnClickListener(this);
			replyView.setOnClickListener(this);
		}

		if(fromDiscover){
			// 添加头控件
			LayoutInflater inflater = LayoutInflater.from(getActivity());
            discoverHeaderView = inflater.inflate(R.layout.discover_header_view, listView.getRefreshableView(), false);
			discoverAvatarView =(ImageView)discoverHeaderView.findViewById(R.id.avatar);
			discoverNameView =(TextView)discoverHeaderView.findViewById(R.id.name);
			discoverDescView=(TextView)discoverHeaderView.findViewById(R.id.des);
			subscribeView=(TextView)discoverHeaderView.findViewById(R.id.subscribe_group);
			subscribeView.setOnClickListener(this);
			listView.getRefreshableView().addHeaderView(discoverHeaderView, null, false);

		}


		if (showMessageHeader()) {
			// 添加头控件
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View headerView = inflater.inflate(R.layout.view_offical_account_message_header, listView.getRefreshableView(), false);

			listView.getRefreshableView().addHeaderView(headerView, null, false);

			gestureDetector = new GestureDetectorCompat(getActivity(), this);

			messageHolder = new MessageItemView(headerView);

            ImageView avatarView = messageHolder.avatarView;
            if (avatarView != null) {
                avatarView.setOnClickListener(this);
            }

			messageHolder.userLayout.setOnClickListener(this);
			messageHolder.categoryView.setOnClickListener(this);
			messageHolder.linkView.setVisibility(View.GONE);
			messageHolder.likeView.setOnClickListener(this);
			messageHolder.readCountView.setOnClickListener(this);

			// The content text view gets this fragment as its tag-click listener, through the
			// tag_on_tag_click_listener tag.
			messageHolder.getContentLayout(true, this, this, this, true, 10000, getActivity(), getUserId()).getTextView().setTag(
					R.id.tag_on_tag_click_listener, this);


			voteTitleView = (TextView) headerView.findViewById(R.id.vote_title);
			voteTitleView.setVisibility(View.VISIBLE);

			headerView.findViewById(R.id.vote_icon).setVisibility(View.VISIBLE);

			likeCountView = (TextView) headerView.findViewById(R.id.msg_like_count);
			likeCountView.setVisibility(View.VISIBLE);


			multiImagesStub = (ViewStub) headerView.findViewById(R.id.multi_images_stub);

            // 内嵌网页视图
            htmlTextStub = (ViewStub) headerView.findViewById(R.id.html_text_stub);

			ratingLayout=headerView.findViewById(R.id.ratting_layout);

			// 在消息和回复列表之间添加一个间隔
			View dividerView = LayoutInflater.from(getActivity()).inflate(
					R.layout.pref_item_space, listView.getRefreshableView(), false);
			listView.getRefreshableView().addHeaderView(dividerView, null, false);
		}

		addExtraHeaders();

		View tabContainer = LayoutInflater.from(getActivity())
				.inflate(R.layout.view_offical_account_message_reply_header,
						listView.getRefreshableView(), false);

		replyTabs = (TabLayout) tabContainer.findViewById(R.id.tab_layout);
		replyTabs.addTab(replyTabs.newTab().setText(R.string.newest).setTag(Integer.valueOf(0)));
		replyTabs.addTab(replyTabs.newTab().setText(R.string.search_message_by_praise)
				.setTag(Integer.valueOf(1)));
		// Padding is set in a posted task, so it runs after the tabs have been laid out.
		replyTabs.post(new Runnable() {
			@Override
			public void run() {
				Utility.setTabPadding(replyTabs, 15);
			}
		});

		replyTabs.addOnTabSelectedListener(this);


		footerPanel = (ReplyFooterPanel) view.findViewById(R.id.footer_panel_stub);
		footerPanel.init();
		footerPanel.setMediaPanelCallback(this);

		footerPanel.setDetectKeyboardRelativeLayout(rootLayout);
		footerPanel.showFaceButton();
		footerPanel.showMediaButton();

		footerPanel.setRecordCallback(this);

		replyEdit = footerPanel.getEditText();
		replyEdit.addWatcher();
		// Group types 5, 8 and 9 get no mention or topic input listener and no mention watcher.
		if (!"5".equals(groupType) && !"8".equals(groupType) && !"9".equals(groupType)) {
			replyEdit.setInputListener(this);
			replyEdit.addTextChangedListener(new MentionHelper.MentionWatcher(getActivity()));
		}
		// Reply text is limited to 1000 characters.
		replyEdit.setMaxLength(1000);
		footerPanel.getOkBtn().setOnClickListener(this);
		footerPanel.hidePanel();

		// 在消息和Footer panel直接添加一个分隔线
		ImageView lineView = new ImageView(getActivity());
		int h = getResources().getDimensionPixelSize(
				R.dimen.divider_height);
		lineView.setMinimumHeight(h);
		lineView.setBackgroundColor(getResources().getColor(
				R.color.pref_item_divider));
		listView.getRefreshableView().addHeaderView(lineView, null, false);
		UIHelper.dpToPx(getActivity(), 10.0F);
		UIHelper.dpToPx(getActivity(), 14.0F);

		View listFooter = new View(getActivity());
		int footerHeight = getResources().getDimensionPixelSize(
				R.dimen.notify_list_item_height);
		listFooter.setMinimumHeight(footerHeight);
		listView.getRefreshableView().addFooterView(listFooter, null, false);

		// Guests see no like button or count, and the read title takes over the like count's right
		// margin.
		if (UserInfo.isGuest()) {
			messageHolder.likeView.setVisibility(View.GONE);
			likeCountView.setVisibility(View.GONE);
			ViewGroup.MarginLayoutParams lp1 = (ViewGroup.MarginLayoutParams) voteTitleView.getLayoutParams();
			lp1.rightMargin = ((ViewGroup.MarginLayoutParams) likeCountView.getLayoutParams()).rightMargin;
		}

		// Portal builds show the more button, which onClick answers with the more menu.
		if (CommConfig.isPortalApp()) {
                UIAction.setRightImageButton(view, R.drawable.ic_more_pressed, this);
        }
	}

	// Maps subtypes 130201 and 123703 to 1302 and 1237, then opens the search the type needs: 1072
	// by category id with the extension JSON, the listed form-like types by subtype, 1001, 1039
	// and 1235 by source URL, 1106 a type list, and any other type all messages of that type. A
	// missing key ends the call with nothing opened.
	private void openBusinessList() {
		String type = message.getType();

		if ("130201".equals(type)) {
			type = "1302";
		} else if ("123703".equals(type)) {
			type = "1237";
		}
		SearchMessageFragment.SearchOptions params;

		if ("1072".equals(type)) {
			MessageExtension extension = message.getExtension();
			if (extension == null) {
				return;
			}
			CategoryResp.Category category = extension.getCategory();
			if (category == null
					|| category.getId() == null) {
				return;
			}
			String categoryId = String.valueOf(category.getId());
			params = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName, message.getTitle(), categoryId);
			params.setMode(5);
			params.setType(type);
			params.setExtra(message.getExtensionJson());
		} else if ("1033".equals(type)
				|| "1002".equals(type)
				|| "1079".equals(type)
				|| "1094".equals(type)
				|| "1102".equals(type)
				|| "1111".equals(type)
				|| "1117".equals(type)
				|| Utility.isFormMessageType(type)) {
			String typeStatus = message.getSubType();
			if (StringUtil.isEmpty(typeStatus)) {
				return;
			}
			params = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName, message.getTitle(), typeStatus);
			params.setMode(5);
			params.setType(type);
		} else if ("1001".equals(type) || "1039".equals(type)||"1235".equals(type)) {
			String typeSource = message.getSourceUrl();
			if (StringUtil.isEmpty(typeSource)) {
				return;
			}
			params = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName, message.getTitle(), typeSource);
			params.setMode(5);
			params.setType(type);
		} else if ("1106".equals(type)) {
			startActivity(NormalActivity.createTypeListIntent(getActivity(), groupId, groupNumber,
					groupName,groupType,type,message.getContent()));
			return;
		} else {
			params = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
			params.setMode(2);
			params.setType(message.getType());
		}
		Intent intent = SearchMessage.createIntentWithOptions(getActivity(), params);
		startActivity(intent);
	}

	// Re-reads the message after the provider changed; a vanished row closes the page. The fresh
	// item goes through the MessageStore updates, reply details included, and is then bound into
	// the same header.
	private void refreshMessage() {

		MessageItem offical = queryMessage();
		if (offical == null) {
			finishPage();
			return;
		}
        FragmentActivity activity = getActivity();
        String userId = getUserId();
        ArrayList<MessageItem> les = new ArrayList<MessageItem>();
        les.add(offical);
        String[] ids = new String[] { offical.getMessageId() };
        MessageStore.updateReplies((Context) activity, replyUri, ids, userId, les,
                 (MessageStore.ReplyCallback) null);

        MessageStore.updateList(activity, listUri, ids, userId, true, les,
                 null);

        // 回复消息内容
        MessageStore.updateReplyDetails(activity, replyUri, ids, userId, les,
                 true, null, true, null);

        MessageStore.updateCategories((Context) activity, categoryUri, ids, userId, les,
                (MessageStore.CategoryCallback) null);

        // 群状态，如群解散
        MessageStore.updateGroups(activity, Contract.GroupStatus.CONTENT_URI, ids, userId, les);

        // 回复消息附件内容
        MessageStore.updateAttachments((Context) activity, Contract.Attachments.CONTENT_URI, ids,
                userId, les, (MessageStore.AttachmentCallback) null);
        les.clear();
		message = offical;
		bindMessage(message);
	}

	// The adapter must exist before initMessage binds and before any reply page arrives, since
	// both refresh it.
	private void initAdapter() {
		replyAdapter = new ReplyAdapter(
				getActivity(), true);
		replyAdapter.setCallback(this);
		listView.setAdapter(replyAdapter);
	}

	// Posts 0x1004 after 200 ms, when the handler exists.
	private void scheduleScroll(){
		Handler h = this.handler;
		if (h != null) {
			h.sendEmptyMessageDelayed(0x1004,200L);
		}
	}


	// Kept so onDestroyView can cancel the task.
	private AsyncTask markReadTask;
	// Marks the message's notification read off the main thread, clears the user's notifications
	// and, when something was marked, broadcasts REFRESH_NOTIFY_LIST locally with the group
	// number. The arguments are the application context, the group number and the user id, in that
	// order.
	private void markMessageRead() {
		markReadTask = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				// A task cancelled before it starts skips the database work.
				if (isCancelled()) {
					return null;
				}
				Context context = (Context) params[0];
				String number = (String) params[1];
				String userId = (String) params[2];
				boolean marked = MessageManager.markMessageNotifyRead(context, number, messageId, userId);
				NotifyHelper.clear(userId);
				if(marked){
					Intent intent=new Intent("cn.soldalix.classtree.action.REFRESH_NOTIFY_LIST");
					intent.putExtra("group_number",groupNumber);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}

				return null;
			}
		};
		TaskHelper.execute(markReadTask, getActivity().getApplicationContext(), groupNumber, getUserId());
	}

	protected void onRepliesChanged(boolean added) {

	}

	// Types 1011 and 1016 show the title, or the content when the title has no text, in a larger
	// two-line title view. Type 1048 hides the user row, and every other type binds the sender
	// row.
	private void bindTitle(MessageItem offical, String type) {

        boolean m = "1011".equals(type) || "1016".equals(type);

        if (!m) {
            if (!"1048".equals(type)) {
                messageHolder.bindUser(getActivity(), offical, functionName, groupType, this);
            } else {
                ViewUtil.setVisible(messageHolder.userLayout, false);
            }
        } else {
            // 标题
            TextView titleView = messageHolder.getTitleView();
            if (titleView != null) {
                titleView.setTextColor(getResources().getColor(R.color.first_text_color));
                titleView.setTextSize(0, getResources().getDimension(R.dimen.ts_36));
                titleView.setMaxLines(2);
                titleView.setSingleLine(false);
                titleView.setEllipsize(TextUtils.TruncateAt.END);

                String title = offical.getTitle();
                if (!StringUtil.hasText(title)) {
                    title = offical.getContent();
                }
                titleView.setText(title);
            }
        }
    }
	// Type 1248 and hidden types get no action row.
	private void bindActions(MessageItem offical, String userId, String type) {
		if(!("1248".equals(type)) &&!(CommConfig.isHiddenType(type))){
			messageHolder.bindActions(getActivity(), offical, this, userId, userRole, isManager, groupOnline);
		}
	}


	// Binds every header section from the message in a fixed order; later binders can change what
	// earlier ones showed, as bindContent does by hiding the content layout when HTML is used. It
	// ends with onMessageBound and hideEmptyViews so subclasses can adjust the result, and
	// refreshMessage runs it again.
	protected void bindMessage(MessageItem offical) {

		// 是否显示消息头
		if (!showMessageHeader()) {
			return;
		}

		FragmentActivity activity = getActivity();

		String type = offical.getType();
		String userId = getUserId();
		userRole = ContentQueries.GroupMember.getUserRole(getActivity(),groupNumber,userId,userId);

		bindTitle(offical, type);
		bindSubTitle(offical, type);


		messageHolder.userLayout.setTag(offical);

		messageHolder.timeView.setText(TimeFormatUtil.formatSmartDateTime(
				getActivity(), offical.getCreateTime()));

		messageHolder.categoryView.setTag(offical);
		messageHolder.linkView.setTag(offical);

		messageHolder.likeView.setTag(offical);
		messageHolder.readCountView.setTag(offical);
		bindAvatar(offical, type);

		messageHolder.bindTags(offical);
		boolean liked = messageHolder.isLiked(offical, userId);
		// The bottom bar's like icon reflects whether the user already liked the message.
		likeIcon.setSelected(liked);
		messageHolder.bindCategory(getActivity(), groupType, offical, this);

		messageHolder.bindLocation(getActivity(), offical);
		messageHolder.bindSchedule(getActivity(), offical);

		messageHolder.bindVote(offical, groupType, this, isManager);
		messageHolder.bindStatus(offical);
		messageHolder.bindTask(offical, userId, isManager, this);
		messageHolder.bindLinkCard(offical, this);

		bindApproval(offical, userId, type);


		// 标记和分享状态
		messageHolder.bindMarkState(offical);

		// 调查
		messageHolder.bindSurvey(offical);

		messageHolder.bindQuestion(offical, (QuestionView.OnAnswerListener) this);

		messageHolder.bindPraise(getActivity(), offical, this);

		messageHolder.bindAudios(offical, false, this, null, this, this);

		// 设置内嵌网页或其他文本内容
		bindContent(offical, activity);

		// 多张图片视图
		bindMultiImages(offical);

		// 文本、图片或媒体
		messageHolder.bindAttachments(offical, this, this.recycledViews, this, true, this, getUserId());


		messageHolder.bindVideo(offical, getActivity(), this);

		bindSource(offical, type);

		bindActions(offical, userId, type);


		messageHolder.bindOperations(
				getActivity(), offical, this ,getUserId(),userRole,isManager,groupOnline);

		// 点赞和评论
		messageHolder.bindComments(getActivity(), offical, getUserId(), this, hasFunctionPermission);

		// 评分
        bindRating(offical, type);

		// 相关用户(被@)
		messageHolder.bindMentions(offical, (ArrayList) null, (View.OnClickListener) this);


		messageHolder.bindCourse(activity, offical);

		messageHolder.bindExtension((Context) activity, offical, (View.OnClickListener) this);

		messageHolder.bindReadState(offical, true);
        int likeCount = offical.getLikeCount();
		likeCountView.setText(String.valueOf(likeCount));
		messageHolder.replyCountLayout.setVisibility(View.VISIBLE);

		messageHolder.bindQuote(offical, this, this, null, contentWidth, false);

		messageHolder.bindKeyActions(offical, (View.OnClickListener) this);

		messageHolder.bindCustomer(offical, this);


		messageHolder.bindLive(activity, offical, this, "1048".equals(type));
		messageHolder.bindExtra(offical);
		messageHolder.bindGreeting(offical);
		messageHolder.bindClient(offical);
		messageHolder.bindTaskTime(offical);
		onMessageBound();
		hideEmptyViews();
	}

	// Loads and binds the message, then starts the observers and network refresh. The adapter must
	// exist before binding, the URIs before the MessageStore calls, and the observers are
	// registered only once a message exists. A null message stops here, after loadMessage has
	// already closed the page.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        if (invalidArguments) {
            return;
        }

		ensureHandler();
		MessageItem offical = loadMessage();
		message = offical;
		if (offical == null) {
			return;
		}
		replyParentId = messageId;


		initAdapter();
		initUris();

		String type = message.getType();

		// In the discover header, subscribing is enabled only when the group is missing from the
		// local groups table.
		if(fromDiscover && discoverNameView != null){
			ContentQueries.GroupInfo2 item = ContentQueries.GroupInfo2.queryByNumber(getActivity(), Contract.Groups.CONTENT_URI, groupNumber, getUserId());
			discoverNameView.setText(StringUtil.nullToEmpty(offical.getGroupName()));
			discoverDescView.setText(StringUtil.nullToEmpty(offical.getDescription()));
			ImageDisplay.displayAvatar(getActivity(),offical.getLogo(),discoverAvatarView, UIAction.getAvatarOptions("23"));
			subscribeView.setEnabled(item == null);
			subscribeView.setText(item == null ? R.string.subscriber_course : R.string.already_subscriber_title);
		}

		initMessage(offical, type);
		locateReply(offical);

		registerObservers();

		refreshData();


        // For non-guests, certain types are marked read on the item itself.
        if (!UserInfo.isGuest()) {
            if ("1006".equals(type)
                    || ("1002".equals(type) && StringUtil.isEmpty(offical.getSourceType()))
                    || "0".equals(type) || StringUtil.isEmpty(type) || "1068".equals(type)
                    || MessageManager.isSpecialNotifyType(type)) {

			offical.markRead();
            }
        }

		// The reply button shows only when input is enabled, the reply flag is not "0" and
		// groupOnline is false.
		if (isInputEnabled() && !"0".equals(offical.getReplyFlag()) && !groupOnline){
			setReplyViewVisibility(View.VISIBLE);
		}else {
			setReplyViewVisibility(View.GONE);
		}

		markMessageRead();

		// Hides the share button unless the type config's share flag is ENABLED. With no config,
		// the share button is left as it was.
		DbModels.AppType config = DbModels.AppType.query(getActivity(),getUserId(),offical.getType());
		if(config==null){
			return;
		}

		Integer shareFlag = config.getShareFlag();
		if(!Constants.ToggleFlag.ENABLED.equals(shareFlag)){
			if(ViewUtil.isNotNull(shareView)){
				shareView.setVisibility(View.GONE);
			}
		}
	}

	// Handles the image picker (4102), a result carrying longitude, latitude and address (32769),
	// the mention picker (4099) and the transfer member picker (4097). Any other code, and any
	// result that is not OK, goes to the base class.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!isAdded()) {
			return;
		}

		// A cancelled mention picker (4099) still brings the keyboard
		// back.
		if (resultCode != Activity.RESULT_OK) {
			if (requestCode == 4099) {
				showKeyboardDelayed();
			}
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		switch (requestCode) {
		case 4102:
			onImagesSelected(data);
			break;
		case 32769:
			if (data == null) {
				return;
			}

			// Missing coordinates default to 0.0, and the address may be null.
			double longitude = data.getDoubleExtra("longitude", 0.0);
			double latitude = data.getDoubleExtra("latitude", 0.0);
			String address = data.getStringExtra("address");

			Position position = new Position();
			position.setLongitude(String.valueOf(longitude));
			position.setLatitude(String.valueOf(latitude));
			position.setAddress(address);
			if (signOutMessage == null) {
				dismissProgress();
				return;
			}

			MessageItem.SignLocation positionTemp = signOutMessage.getSignLocation();
			if (positionTemp == null) {
				return;
			}
			if (StringUtil.isEmpty(positionTemp.getLatitude()) || StringUtil.isEmpty(positionTemp.getLongitude())) {
				return;
			}

			double signLat = Double.parseDouble(positionTemp.getLatitude());
			double signLon = Double.parseDouble(positionTemp.getLongitude());

			// 用户当前位置距离签到位置的距离
			double minRadius = GeoUtils.distance(signLat, signLon, latitude,
					longitude);
			double recognizedRadius = (double) UserManager.getSignMapArea(
					getActivity(), getUserId());
			// Same distance check as onLocationData. Within range, the type 1033 update is sent
			// with the picked position attached.
			if (minRadius > recognizedRadius) {
				showShortToast(R.string.sign_out_fail_toast);
				return;
			}

			showProgress(R.string.sign_out_loading, false);
			Message msg = new Message();
			msg.setType("1033");
			msg.setId(Long.valueOf(Long.parseLong(signOutMessage.getMessageId())));
			msg.setGroupNumber(groupNumber);
			msg.setPosition(position);

			MessageManager.getInstance(getActivity().getApplicationContext()).updateGroupMessage4(
					msg, getUserId(), getFromType(), new WeakRefResponseListener(this),
					MessageManager.getMessageUri(groupNumber));
			break;
        case 4099:
            onMembersSelected(data);
            break;
        // The picker returns JSON text. Empty or unparsable text sends nothing, and
        // pendingMessageId and pendingMessageType come from onTransfer.
        case 4097:
            String responseData = data.getStringExtra("text");
            if (StringUtil.isEmpty(responseData)) {
                return;
            }

            GroupRelationInfo relationInfo = GroupRelationInfo.fromJson(responseData);
            if (relationInfo == null) {
                return;
            }
            ensureHandler();
            showProgress(R.string.submitting_data, true);
            getMessageManager().sendRelationMessage(groupNumber, pendingMessageId, getUserId(),
                    relationInfo, pendingMessageType, getFromType(), new WeakRefResponseListener(this), null);
            break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	// One handler for the title bar, header, option bar, footer, rating dialog and reply rows,
	// chosen by view id. Most message actions read the MessageItem from the clicked view's tag,
	// which bindMessage sets.
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_left_img_btn) {
			finishPage();
        } else if (id == R.id.title_right_img_btn) {
            // Portal builds show the more menu with the shareable types instead of the message
            // menu.
            if (CommConfig.isPortalApp()) {
                if (shareableTypes == null) {
                    shareableTypes = DbModels.AppType.getShareableTypes(getActivity(), getUserId());
                }
                showMoreMenu(message, shareableTypes);
                return;
            }
            showMessageMenu();
        } else if (id == R.id.more) {
			if (interceptGuest()) {
				return;
			}
			showMessageMenu();
		} else if (id == R.id.like || R.id.like_view == id) {
			// 点赞
			if (interceptGuest()) {
				return;
			}

			// Course builds require the group to be joined locally before liking.
			if ((groupNumber != null)
					&&( CommConfig.isCourseApp()
					&& ContentQueries.GroupInfo2.queryByNumber(
							getActivity(),
							Contract.Groups.CONTENT_URI,
							groupNumber,getUserId()) == null)) {
				showShortToast(R.string.please_join_course);
				return;
			}

			if (groupOnline) {
				showShortToast(R.string.no_permission);
				return;
			}
			if (groupNumber != null) {
                // The bottom-bar like button passes the header like icon, so that icon's selected
                // state changes.
                likeMessage(id != R.id.like ? likeIcon : v);
			}
		}else if (id==R.id.share_view){
			onShareClick();
		}else if (id==R.id.reply_view){
			// 回复
			if (interceptGuest()) {
				return;
			}

			if (groupNumber != null){
				if ((CommConfig.isCourseApp() && ContentQueries.GroupInfo2.queryByNumber(
						getActivity(),
						Contract.Groups.CONTENT_URI,
						groupNumber, getUserId()) == null)) {
					showShortToast(R.string.please_join_course);
					return;
				}
			}

			if (groupOnline) {
				showShortToast(R.string.no_permission);
				return;
			}


			 // The bottom reply button only focuses the input; the reply target stays as it is.
			 if (footerPanel !=null){
				footerPanel.requestInputFocus();
			 }


		} else if (id == R.id.avatar) {
			onAvatarClick(v);
		} else if (id == R.id.name) {
			onNameClick(v);
		} else if (id == R.id.reply) {
			if (interceptGuest()) {
				return;
			}
			if (groupNumber != null) {
				onReplyClick(v);
			}
		} else if (id == R.id.btn_ok) {


			// Sending needs a group number and is refused while groupOnline is true.
			if (groupNumber != null) {

				if (groupOnline) {
					showShortToast(R.string.no_permission);
					return;
				}

				sendTextReply();
			}
		} else if (id == R.id.card_link_item) {
			MessageItem item = (MessageItem) v.getTag();
			if (item == null) {
				return;
			}

            int status = item.getLocalStatus();
            if (-12 == status
                    || -13 == status
                    || -14 == status) {
                return;
            }

            String type = item.getType();
            if ("1018".equals(type)) {
                Intent intent = Example.newIntent(getActivity(),
                        item.getMessageId(), groupNumber,
                        getString(R.string.example_detail_title));
                Example.putCommonExample(intent);
                Example.setViewOnly(intent);
                startActivity(intent);
            } else {
                String lk = item.getSourceUrl();
                if (StringUtil.isEmpty(lk)) {
                    lk = item.getUrl();
                }
                if (StringUtil.isEmpty(lk)) {
                    return;
                }
                // Type 1003 links open with the flag true, other links with false.
                if ("1003".equals(type)) {
                    UIAction.openWebPage(this, getActivity(), lk, null, true);
                } else {
                    UIAction.openWebPage(this, getActivity(), lk, null, false);
                }
            }
        } else if (id == R.id.subscribe_group) {
			// 订阅
			if (interceptGuest()) {
				return;
			}

			// Subscribes the message's group for this user and school with status "2".
			ArrayList<SubscribeItem> list = new ArrayList<SubscribeItem>(1);
			SubscribeItem r = new SubscribeItem();
			r.setGroupNumber(message.getGroupNumber());
			r.setSchoolId(UserInfo.getInstance().getSchool());
			r.setUserId(getUserId());
			r.setStatus("2");
			list.add(r);

			ensureHandler();

			SubscribeApi api = new SubscribeApi(getActivity().getApplicationContext());
			api.subscribe(list, getUserId(), new WeakRefResponseListener(this));
			showProgress(R.string.submitting_data, true);

        } else if (id == R.id.business_name) {
			openBusinessList();
        } else if (id == R.id.action_item
				|| id == R.id.key_action_one
				|| id == R.id.key_action_two
				|| id == R.id.key_action_three) {
			handleKeyAction(v, false);
		} else if (id == R.id.vote_title) {
			// Group types 8, 9 and 10, discover visits and type 1047 open nothing. Type 1013 opens
			// the questionnaire result page with caching off, and other types open the read member
			// list.
			if ("9".equals(groupType) ||"10".equals(groupType)|| "8".equals(groupType)||fromDiscover) {
				return;
            }
            MessageItem offical = (MessageItem) v.getTag();
            if (offical == null) {
                return;
            }
            String msgId = offical.getMessageId();
            Intent intent = null;
            String type = offical.getType();
			String sourceType = offical.getSourceType();
			if ("1047".equals(type)) {
				return;
            }
            if (!"1013".equals(type)) {
				Intent i = ReadMember.createIntent(getActivity(), msgId, groupNumber, offical.getType());

				if ("url".equals(sourceType)) {
					MessageExtension extension = offical.getExtension();
					if (extension != null && !StringUtil.isEmpty(extension.getReadUrl())) {
						ReadMember.setUrl(i, extension.getReadUrl());
					}
				}
				if(!StringUtil.isEmpty(offical.getUrl())&&"1185".equals(type)){
					ReadMember.setShowUnread(i,true);
				}

				startActivity(i);
			} else {

				intent = ViewWebPage.newIntent(getActivity(),null, ApiUrls.formatUrl("/rest/questionnaire/query/result/%1$s", new Object[]{msgId}));
				ViewWebPage.putDisableCache(intent);
				startActivity(intent);
			}
			return;
		} else if (id == R.id.rating_count) {
			MessageItem offical = (MessageItem) v.getTag();
			if (offical == null) {
				return;
			}
			showRatingDialog(offical);

			return;
		} else if (id == R.id.ok) {

			MessageItem offical = (MessageItem) v.getTag();
			if (offical == null) {
				return;
			}
			if (ratingBar != null) {
				// The rating is cut to whole stars; 0 stars shows a toast and leaves the dialog
				// open. Types 1060, 1067 and 120801 post to the homework score path, other types
				// to the subject score path.
				int realScore = (int) ratingBar.getRating();
				if (realScore == 0){
					showShortToast(R.string.evaluate_score_empty_toast);
				}else {
					if (ratingDialog != null && ratingDialog.isShowing()) {
						ratingDialog.dismiss();
					}

					showProgress(R.string.submitting_data, true);

					String url ;
					String type = offical.getType();
					if ("1060".equals(type) || "1067".equals(type) || "120801".equals(type)) {
						url = "/business/homework/score.json";
					} else {
						url = "/rest/subjectmerge/score.json";
					}


					getMessageManager().encourageMessage(
							offical.getMessageId(),
							groupNumber, realScore, null, getUserId(), url,new WeakRefResponseListener(this));
				}
			}
			return;
		} else if(id==R.id.cancel){
			if (ratingDialog != null && ratingDialog.isShowing()) {
				ratingDialog.dismiss();
			}
			return;
		} else if(id==R.id.category_name){
			MessageItem offical = (MessageItem) v.getTag();
            // For the listed types, the target group id comes from the extension JSON when it
            // holds one, otherwise from the source group id; an empty id or "0" stops. A group
            // known locally opens directly, and an unknown one is fetched first.
            String hType = offical.getType();
            if ("106501".equals(hType) || "1081".equals(hType)
                    || "1084".equals(hType) || "1083".equals(hType)
                    || "1098".equals(hType) || "108501".equals(hType)
                    || "1095".equals(hType) || "1119".equals(hType)
                    || "1126".equals(hType)) {
                String sourceGroupId = offical.getSourceGroupId();
                String param = offical.getExtensionJson();
                if (!StringUtil.isEmpty(param)) {
                    GroupParam data = GroupParam.fromJson(param);
                    if (data != null && data.getGroupId() != null) {
                        sourceGroupId = String.valueOf(data.getGroupId());
                    }
                }
                if (StringUtil.isEmpty(sourceGroupId) || "0".equals(sourceGroupId)) {
                    return;
                }

                ContentQueries.GroupInfo2 record = ContentQueries.GroupInfo2.queryById(getActivity(), Contract.Groups.CONTENT_URI, sourceGroupId, getUserId());
                if (record == null) {
                    showProgress(R.string.loading_data, false);
                    ensureHandler();
                    GroupApi api = new GroupApi(getActivity().getApplication());
                    api.loadGroupInfo(sourceGroupId, getUserId(), 0L, new WeakRefResponseListener(this));
                } else {
                    Intent i = NormalActivity.createGroupMainIntent(getActivity(), sourceGroupId, record.getGroupNumber(), record.getGroupType(),groupNumber);
                    startActivity(i);
                }
            } else {
                MessageActionHelper.openCategory(this, getActivity(), offical, groupId, groupNumber, groupName, groupType);
            }
            return;
		}else if(id==R.id.live_icon||id==R.id.live_small_icon){
			Intent i= null;
			MessageItem offical = (MessageItem) v.getTag();
			if (offical == null) {
				return;
			}
			// Live entries with local status -14, -12 or -13 do not open.
			int status = offical.getLocalStatus();
            if (-14 == status
                    || -12 == status
                    || -13 == status
                    ) {
                return;
            }
			i= ChannelMain.createIntent(getActivity(), offical.getMessageId(),groupId, groupNumber);
			startActivity(i);
            return;
		} else if (id == R.id.icon) {
			// A reply avatar opens that member's info page; the tag must be the Reply.
			Reply r = (Reply) v.getTag();
			if (r == null) {
				return;
			}

			Intent i = NormalActivity.createMemberInfoIntent(getActivity(), groupNumber, groupId, String.valueOf(r.getUserId()),
					r.getUserName(), r.getFromUserAvatar());

			startActivity(i);
		}else if(id==R.id.client){
			MessageItem offical = (MessageItem) v.getTag();
			MessageActionHelper.openClient(this,getActivity(),offical,groupNumber);
			return;
		}else if(id== R.id.give_greeting_card_as_present){
			MessageItem offical = (MessageItem) v.getTag();
			MessageActionHelper.sendGreetingCard(this,getActivity(),offical,groupNumber);
		}else if(id== R.id.show_like){
			if(interceptGuest()){
				return;
			}

			// Liking a reply passes false, which makes toggleLike use the reply praise code.
			Reply r = (Reply) v.getTag();
			if (r == null) {
				return;
			}

			toggleLike(String.valueOf(r.getId()),v,false);
		}
	}

	// Reads the group and message identity from the arguments. When both the group number and the
	// message id are empty, the activity is finished and invalidArguments makes the later
	// lifecycle methods return early. Guests cannot load replies.
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			groupId = args.getString("group_id");
			groupNumber = args.getString("group_number");
			groupType = args.getString("group_type");
			groupName = args.getString("group_name");
			messageId = args.getString("msg_id");
			contentUri = (Uri) args.getParcelable("content_uri");
			positionReplyId = args.getString("position_to_reply_id");
			groupOnline = args.getBoolean("group_online", false);
			fromDiscover =args.getBoolean("is_from_discover", false);
			args.getString("file_id");
		}

        if (StringUtil.isEmpty(groupNumber)
                && StringUtil.isEmpty(messageId)) {
            invalidArguments = true;
            getActivity().finish();
        }

        canLoadReplies = !UserInfo.isGuest();
	}

	// Releases everything tied to the view: caches, popups and dialogs, the share helper, the
	// observers, the audio player, the web view and the mark-read task. Menus, the player and the
	// web view are nulled, so a new view builds them again.
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if(viewCache != null){
			Collection<ArrayList<View>> collection = viewCache.values();
			if(collection != null && !collection.isEmpty()){
				for(ArrayList<View> list : collection){
					if(list != null)
						list.clear();
				}
			}
			viewCache.clear();
		}

		if(recycledViews!=null){
			recycledViews.clear();
		}

		if (failedImageUrls != null) {
			failedImageUrls.clear();
		}

		if(likePopup!=null){
			likePopup.dismiss();
		}
		if (deleteConfirmDialog != null && deleteConfirmDialog.isShowing()) {
			deleteConfirmDialog.dismiss();
		}

		if (shareHelper != null) {
			shareHelper.release(getActivity());
			shareHelper = null;
		}
		unregisterObservers();

		if (copyMenu != null) {
			copyMenu.dismiss();
			copyMenu = null;
		}

		if (replyDrafts != null) {
			replyDrafts.clear();
		}
		if (replyMenu != null) {
			replyMenu.dismiss();
			replyMenu = null;
		}
		if (messageMenu!=null){
			messageMenu.dismiss();
			messageMenu = null;
		}
		if (ratingDialog != null) {
			if (ratingDialog.isShowing()) {
				ratingDialog.dismiss();
			}

			ratingDialog = null;
		}


        if (mediaItems != null) {
            mediaItems.clear();
            mediaItems = null;
        }

		if(audioPlayer!=null){
			audioPlayer.release();
			audioPlayer = null;
		}

		if(htmlWebView!=null){
			htmlWebView.setVisibility(View.GONE);
			htmlWebView.destroy();
			htmlWebView = null;
		}
		loadedHtml = null;
		Utility.cancelTask(markReadTask);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

	}

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {
		return false;
	}

	// A tap on the user's own reply opens the same menu as a long press. Taps on other replies, or
	// while replying is disabled, do nothing.
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if(!canReply){
			return;
		}

		Reply reply = (Reply) parent.getItemAtPosition(position);
		if(reply == null){
			return;
		}
		Long replyUserId = reply.getUserId();
		if(replyUserId == null){
			return;
		}

		String replyUserIdStr = String.valueOf(replyUserId);
		if(replyUserIdStr.equals(getUserId())){
			onItemLongClick(parent, view, position,id);
		}
	}

	// Replies without an id are ignored, and so is a long press while the menu is showing, both
	// returning false. Copy is added for every reply that reaches the menu; delete only for
	// managers and the reply's author.
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		Reply reply = (Reply) parent.getItemAtPosition(position);
		if (reply == null) {
			return false;
		}

		Long itemId = reply.getId();
		if (itemId == null) {
			return false;
		}
		if (replyMenu != null && replyMenu.isShowing()) {
			return false;
		}

		if (listView != null) {
			UIHelper.hideKeyboard(listView);
		}

		selectedReplyId = String.valueOf(itemId);
		selectedReplyMessageId = messageId;
		if (replyMenu == null) {
			replyMenu = new ActionMenuDialog(getActivity());
			replyMenu.setOnItemClickListener(this);
		} else {
			replyMenu.clear();
		}

		replyMenu.addItem(1, R.string.copy);

		selectedReplyContent = reply.getContent();

		Long repliedUser = reply.getUserId();
		if (isManager || (repliedUser != null && String.valueOf(repliedUser)
				.equals(getUserId()))) {
			replyMenu.addItem(2, R.string.delete);
		}
		replyMenu.show();

		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}

	// Lets the footer panel pause its input or recording with the fragment.
	@Override
	public void onPause() {
		super.onPause();
		if (footerPanel != null) {
			footerPanel.onPause();
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	// Any scroll gesture hides the footer panel and leaves the event to the view.
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		hideFooterPanel();
		return false;
	}

	// Any list movement closes the footer's open sub-panel but keeps the footer visible.
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (footerPanel != null) {
				footerPanel.hidePanel();
			}
		}
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	// Stops audio when the screen stops, so playback does not go on in the background.
	@Override
	public void onStop() {
		super.onStop();
		stopAudio();
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
	}

	// Each tab carries an Integer tag set in onViewCreated, used as the category index.
	@Override
	public void onTabSelected(TabLayout.Tab tab) {
        int i = (Integer) tab.getTag();
        onPageSelected(i);
    }

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	// Passes touches to the gesture detector, whose scroll callback hides the footer.
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

    // Puts the picked members as mention text at the cursor, replacing any selection, then deletes
    // the one character at mentionIndex when the picker was opened by typing it. Members without a
    // number or a name are skipped, and if none remain nothing is inserted. The keyboard reopens
    // after 50 ms on every path.
    protected void onMembersSelected(Intent data) {
        if (data == null) {
            mentionIndex = -1;
            showKeyboardDelayed();
            return;
        }
        String responseData = data.getStringExtra("text");
        if (StringUtil.isEmpty(responseData)) {
            mentionIndex = -1;
            showKeyboardDelayed();
            return;
        }

		Type type = new TypeToken<ArrayList<GroupRelationInfo>>() {
        }.getType();
        ArrayList<GroupRelationInfo> info = null;
        try {
            info = GsonHolder.get().fromJson(responseData, type);
        } catch (Exception e) {
            Logger.e("ViewOfficalAccountMessageFragment", "at fromJson error", e);
        }

        if (info == null || info.isEmpty()) {
            showKeyboardDelayed();
            return;
        } else {
            StringBuilder text = new StringBuilder();
            for (GroupRelationInfo member : info) {
                if (member == null) {
                    continue;
                }

                String gno = member.getNumber();
                String name = member.getName();
                if (!(StringUtil.isEmpty(gno) || StringUtil.isEmpty(name))) {
                    text.append(MentionHelper.buildMention(name, gno, true));
                }
            }

            if (text.length() < 1) {
                showKeyboardDelayed();
                return;
            }

            // Example: the trigger character typed at position 5 sets mentionIndex 5 and leaves
            // the cursor at 6. The mentions go in at 6, and deleting 5 to 6 removes only the
            // trigger character.
            boolean needReplace = mentionIndex >= 0;
            int start = replyEdit.getSelectionStart();
            int end = replyEdit.getSelectionEnd();
            if (start == end) {
                replyEdit.getText().insert(start, text.toString());
                if (needReplace) {
                    replyEdit.getText().delete(mentionIndex, mentionIndex + 1);
                }
            } else {
                replyEdit.getText().replace(start, end, text.toString());
                if (needReplace) {
                    replyEdit.getText().delete(mentionIndex, mentionIndex + 1);
                }
            }
        }

        showKeyboardDelayed();
        mentionIndex = -1;
    }

    // Posted 50 ms later, after the returning screen has settled, to reopen the keyboard on the
    // reply box.
    private void showKeyboardDelayed() {
        replyEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                UIHelper.showKeyboard(getActivity(), replyEdit);
            }
        }, 50L);
    }


	// This reply box has no topic picker; a typed '#' stays plain text.
	@Override
	public void onTopicInput(int position) {
	}

	// Needs groupId. Opens the group member picker, limited to 10, unless the message's mention
	// scope equals ENABLED, in which case it opens the mention screen for this message.
	// mentionIndex is saved for onMembersSelected.
	@Override
	public void onMentionInput(int selectedIndex) {
		// 跳出去选择成员
		String schoolId = this.groupId;
		if (StringUtil.isEmpty(schoolId)) {
			return;
		}
		keyboardListening = false;
		Intent intent;
		if (!String.valueOf(Constants.ToggleFlag.ENABLED).equals(message.getMentionScope())) {
			intent = GroupMembers.newPickerIntent(getActivity(), schoolId, groupNumber,
					groupName, true, null, null);

			GroupMembers.putMaxCount(intent, 10, 0);
		} else {
			intent = NormalActivity.createMentionIntent(getActivity(), schoolId, groupName, groupNumber, groupType, message.getMessageId());
		}

		startActivityForResult(intent, 4099);

        mentionIndex = selectedIndex;
    }

	// Clears deletingReply, so a late 1033 answer does not dismiss an unrelated progress dialog.
	@Override
	protected void onProgressCanceled() {
		super.onProgressCanceled();


		if(deletingReply){
			deletingReply = false;
		}
	}

	// Source code 4 sent with this screen's requests.
	@Override
	protected int getFromType() {
		return 4;
	}

	// Created lazily from the application context and reused.
	@Override
	protected MessageManager getMessageManager() {
		if (messageManager == null) {
			messageManager = MessageManager.getInstance(getActivity()
					.getApplicationContext());
		}
		return messageManager;
	}

	@Override
	protected Uri getMessageUri()
	{
		return MessageManager.getMessageUri(groupNumber);
	}

	// Takes over every link in the HTML body. URLs under the user's avatar URL, or under the API
	// base URL when there is none, are matched by their last path segment against the message's
	// photo attachments in aId order. A match opens the image viewer at that index, and anything
	// else opens the in-app web page; returning true keeps the web view from navigating itself.
	private class MessageWebViewClient extends MGWebView.UrlHandler {

		public MessageWebViewClient() {
		}

		@Override
		public boolean shouldOverrideUrl(MGWebView view, String url) {
			String apiPath = UserInfo.getInstance().getAvatarUrl();
			String apiPrefix = StringUtil.isEmpty(apiPath) ? ApiUrls.getBaseUrl() : apiPath;

			Intent intent = null;
			if (url.startsWith(apiPrefix)) {
                // The path keeps its leading '/', so ".../files/a.jpg" gives "/a.jpg", which is
                // compared with the stored rUri as it is.
                String path = url.substring(url.lastIndexOf('/'));
				if (!StringUtil.isEmpty(path)) {
                    Cursor cursor = null;
                    int index = -1;
                    int count = 0;
                    try {
                        cursor = getActivity().getContentResolver().query(
                                Contract.Attachments.CONTENT_URI,
                                new String[] { "rUri" },
                                "msgId=? AND type=? AND userId=?",
                                new String[] { messageId, "photo",
                                        getUserId() },
                                "aId ASC");
                        if (cursor != null) {
                            count = cursor.getCount();
                            if (count > 0) {
                                int i = 0;
                                while (cursor.moveToNext()) {
                                    String uri = cursor.getString(0);
                                    if (path.equals(uri)) {
                                        index = i;
                                        break;
                                    }
                                    i++;
                                }
                            }
                        }
                    } finally {
                        DbModels.closeCursor(cursor);
                    }

                    if (index > -1) {
						intent = ViewImages.newIntentForMessage(getActivity(), messageId, index);
						ViewImages.putSaveEnabled(intent, true);
						if (count > 1) {
							ViewImages.putShowIndexBar(intent, true);
						}
					} else {
						intent = ViewWebPage.newIntent(getActivity(), "", url);
					}
				} else {
					intent = ViewWebPage.newIntent(getActivity(), "", url);
				}
			} else {
				intent = ViewWebPage.newIntent(getActivity(), "", url);
			}
			startActivity(intent);
			return true;
		}
	}

	// Handles the codes posted by the content observers, by handleResponse and by scheduleScroll.
	// It returns false for other codes and when the fragment is detached.
	@Override
	public boolean handleMessage(android.os.Message msg) {
		if (!isAdded()) {
			return false;
		}

		switch (msg.what) {
			// 0x1002 re-reads and rebinds the message, 0x1004 is accepted with no further work,
			// and 0x1005 recomputes the manager flag.
			case 0x1002:
                refreshMessage();
				return true;

            case 0x1004:
                return true;

            case 0x1005:
                updateManagerState();
                return true;
            case 0x1006:
                // Managers and discover visitors may reply; anyone else needs join state 1. The
                // reply button shows only when replying is allowed, the reply flag is not "0" and
                // the user is not a guest.
                if ((!isManager)&&(!fromDiscover)){
					ContentQueries.GroupInfo2 record = ContentQueries.GroupInfo2.queryByNumber(getActivity(),Contract.Groups.CONTENT_URI, groupNumber, getUserId());
					canReply = record != null && 1 == record.getJoinState();
				}else {
					canReply = true;
				}

                if (canReply) {
                    MessageItem current = this.message;
                    if (current != null && !"0".equals(current.getReplyFlag()) && !UserInfo.isGuest()) {
                        setReplyViewVisibility(View.VISIBLE);
                        return true;
                    }
                }
                setReplyViewVisibility(View.GONE);
                return true;
        }
		return false;
	}

    // When the message carries a signature, its group type opens a school page (1 or 18), a class
    // page (5) or a company page (2), and any other type opens nothing. Without a signature, types
    // 1011 and 1016 open nothing and the rest open the sender's user page.
    protected void onNameClick(View view) {
        MessageItem offical = (MessageItem) view.getTag();
        if (offical == null) {
            return;
        }
        String type = offical.getType();
        MessageExtension result = offical.getExtension();
        if (result != null && result.signature != null) {

            if (StringUtil.isEmpty(result.signature.groupType)) {
                return;
            }
            Intent i = null;
            switch (result.signature.groupType) {
                case "1":
                    i = NormalActivity.createSchoolIntent(getActivity(), String.valueOf(result.signature.id),
                            result.signature.groupId,
                            result.signature.groupName,
                            String.valueOf(result.signature.parentId),
                            "");
                    break;
                case "5":
                    i = NormalActivity.createClassIntent(getActivity(), String.valueOf(result.signature.parentId), result.signature.groupName);
                    break;

                case "18":
                    i = NormalActivity.createSchoolIntent(getActivity(), String.valueOf(result.signature.id),
                            result.signature.groupId,
                            result.signature.groupName,
                            String.valueOf(result.signature.parentId),
                            "");
                    break;
                case "2":
                    i = NormalActivity.createCompanyIntent(getSafeContext(), String.valueOf(result.signature.id), result.signature.groupId);
                    break;
            }

            if (i != null) {
                startActivity(i);
            }

            return;
        }
        // 公告类消息不需要跳转
        if (!("1011".equals(type)
                || "1016".equals(type))) {
            onUserClick(offical.getUserId(), offical.getUserName());
        }
    }

	protected void onLikeStateChanged(boolean liked) {
	}

	// Returns the first image attachment whose remote URL equals url, or null when nothing matches
	// or no message is loaded.
	@Override
	public ContentQueries.Attachment findImageAttachment(String url) {
		MessageItem current = this.message;
		if (current != null) {
			ArrayList<ContentQueries.Attachment> attachments = current.getImageAttachments();
			if (attachments != null && !attachments.isEmpty()) {
				for (ContentQueries.Attachment v : attachments) {
					if (StringUtil.isEqual(v.getRemoteUrl(), url)) {
						return v;
					}
				}
			}
		}
        return null;
    }

    // Uses the stored length when it is 1 or more; otherwise the size string is parsed, and a bad
    // string keeps the stored length. Example: length 0 with size "512" gives 512.
    @Override
    public long getAttachmentSize(ContentQueries.Attachment b) {
        long size = b.getLength();
        if (size < 1 && !StringUtil.isEmpty(b.getSize())) {
            try {
                size = Long.parseLong(b.getSize());
            } catch (Exception e) {
            }
        }
        return size;
    }

    @Override
    public int getAttachmentWidth(ContentQueries.Attachment item) {
		return item.getWidth();
	}

	// Parses the size string, returning 0 when it is empty or not a number.
	@Override
	public long getAttachmentLength(ContentQueries.Attachment info) {
		String lengthStr = info.getSize();
		if (!StringUtil.isEmpty(lengthStr)) {
			try {
				return Long.parseLong(lengthStr);
			}catch (Exception e){
				return 0L;
			}
		}
		return 0L;
	}

	@Override
	public long getAttachmentDuration(ContentQueries.Attachment info) {
		return info.getDuration();
	}

	@Override
	public String getAttachmentName(ContentQueries.Attachment info) {
		return info.getName();
	}

	@Override
	public String getPraiseUserName(MessageItem.PraiseUser reply) {
		return reply.getName();
	}


	// A reply counts as top-level when its reply-to id is empty, "0" or equal to its message id;
	// those return null, so no reply-to name is shown.
	@Override
	public String getReplyToName(MessageItem.ReplyItem reply) {
		String rootId = reply.getReplyToId();
		boolean root = StringUtil.isEmpty(rootId)
				|| "0".equals(rootId) || rootId.equals(reply.getMessageId());
		return root ? null : reply.getReplyToName();
	}

	@Override
	public boolean isAttachmentDownloading(ContentQueries.Attachment attach) {
		return false;
	}

	// Types for which bindRating shows the rating row instead of the score.
	protected boolean isRatingType(String type) {
            return "1031".equals(type) || "1029".equals(type)
                    || "1030".equals(type)
                    || "1012".equals(type) || "1043".equals(type) || "1052".equals(type) || "1053".equals(type)
                             || "1054".equals(type)
                             || "1060".equals(type)
                             || "1067".equals(type)
                             || "120801".equals(type);
        }

	public void onTimeSelected(int energyLevel) {

	}

	// Link handling is on for this screen's text.
	@Override
	public boolean isLinkEnabled() {
		return true;
	}

}
