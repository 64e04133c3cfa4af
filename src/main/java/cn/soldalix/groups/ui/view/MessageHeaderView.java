/*
 * Renders one message as a header card by binding a MessageDetail into the MessageViewHolder built
 * in onFinishInflate. The message comes either from the caller (bindMessage) or from the local
 * content provider (bindFromLocal); bindFromLocal falls back to a network fetch by id when the row
 * is missing. The view is also the callback for every child view it binds, so avatar, name, tag,
 * image, card, video, attachment, mention and topic taps all return here and start activities
 * through the host fragment. One audio controller plays one attachment at a time, and the playing*
 * fields record which one. A content observer and the network reply both feed an internal Handler
 * whose callback rebinds from the local store, and releaseResources tears the player, observer and
 * handler down.
 */
package cn.soldalix.groups.ui.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.view.EmojiSpanHelper.FaceParserFactory;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageQueries;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ContentQueries.Attachment;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.fragment.ResourceMessageHelper;
import cn.soldalix.groups.utils.ClickSpan;
import cn.soldalix.groups.utils.FileViewLauncher;
import cn.soldalix.groups.utils.HandlerContentObserver;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements all these listener interfaces so one instance can be passed as the callback to each
 * child view the holder binds. Subclasses extend the binding through bindViewHolder and
 * hideHeader.
 */
public class MessageHeaderView extends LinearLayout implements MentionUtils.MentionSpan.MentionClickListener,
        TopicSpans.TopicClickableSpan.OnTopicClickListener,
        View.OnClickListener,
        MessageAudiosView.AudioValueGetter<Attachment>,
        MessageAudiosView.AudioLongClickListener,
        MessageAudiosView.AudioDeleteListener, MessageAudiosView.AudioClickListener2,
        AudioBubbleView.AudioPlayController.PlayListener,
        ImagesView.ImageClickListener,
        ImageLoadingListener,
        AttachmentsView.ValueGetter<Attachment>,
        AttachmentsView.AttachmentClickListener,
        VideoView.VideoClickListener,
        Response.ResponseListener,
        Handler.Callback, ShowCardGridTwo.OnCardClickListener {

    /**
     * Created from the R.id.card_item child in onFinishInflate; every bind method dereferences it,
     * so the layout must contain that child and be inflated before any bind.
     */
    protected MessageViewHolder viewHolder;

    /**
     * 点击事件监听器
     */
    protected View.OnClickListener msgClickListener;

    /**
     * Id of the attachment now playing. A match on this, playingPath or playingUrl marks a clicked
     * audio as the current one, and loadAudio then stops it instead of restarting it.
     */
    private String playingId;

    /**
     * Local file being played, or null when playback started from a URL.
     */
    private String playingPath;

    /**
     * Remote URL being played, or null when playback uses a local file.
     */
    private String playingUrl;

    /**
     * Bubble of the current audio; playAudio resets it before switching, and stopAudio resets and
     * clears it.
     */
    private View playingView;

    /**
     * True when playAudio was given a URL (download first), in which case the bubble's animation
     * is paused rather than started.
     */
    private boolean playingStarted;

    /**
     * Created lazily by playAudio with this view as its PlayListener, or injected through
     * setAudioPlayCtrl. stopAudio releases it but keeps the reference, so the next playAudio uses
     * the same controller object.
     */
    private AudioBubbleView.AudioPlayController audioPlayCtrl;

    protected String userType;

    /**
     * When true, image taps open a read-only viewer built from the message's image attachments
     * instead of going through ResourceMessageHelper.
     */
    private boolean fromEvaluate;

    /**
     * Used to start every activity this view opens; most handlers return early while it is null.
     */
    protected BaseFragment hostFragment;

    protected ClickSpan.OnSpanClickListener spanClickListener;

    /**
     * Passed to bindAttachments; replaced by a new list on each bind and cleared by
     * releaseResources.
     */
    protected ArrayList<View> imageViews;

    /**
     * URLs whose image load failed with FileNotFoundException, collected by onLoadingFailed and
     * handed to the image and card binds; a new list is made on each bind so failures of a
     * previous message do not carry over.
     */
    protected ArrayList<String> failedImageUrls;

    /**
     * Supplied by setRememberExpandImagesMsgIds and passed through to bindImages; stays null if
     * never set.
     */
    private ArrayList<String> rememberExpandImageIds;

    private int screenWidth;

    /**
     * Both bind methods store these ids before anything else; handleMessage rebinds with them, and
     * queryLocalMessage and registerContentObserver build their queries from msgId, groupNo and
     * userId.
     */
    protected String msgId;

    protected String schoolId;

    protected String groupNo;

    protected String clazzId;

    protected String groupName;

    protected String userId;

    /** 对应的用户是否是该群组的管理员 */
    protected boolean isManager;

    /**
     * Icon pair and name of the group app matching the message type. After the first lookup
     * defaultSender and defaultAvatar are never null (empty when nothing was found), which is what
     * stops the lookup from running again.
     */
    private String defaultSender;

    private String defaultAvatar;

    private String defaultName;

    /**
     * Set by setHeaderShown; hideHeader hides the header view only while this is false.
     */
    private boolean headerShown;

    /**
     * Uses this view as its callback. It receives what value 0 from onResponse and is given to the
     * content observer with what value 4097; releaseResources removes both and sets the field to
     * null.
     */
    private Handler handler = new Handler(this);

    /**
     * Last message bound; stays null until a bind finds a message.
     */
    protected MessageDetail message;

    protected ApprovalView.ApprovalListener approvalListener;

    /**
     * Created and registered once, on the first bind while it is null; unregistered by
     * releaseResources.
     */
    private HandlerContentObserver contentObserver;

    /** The message bindFromLocal last fetched because it was not stored; it is fetched once. */
    private String fetchedMsgId;

    /**
     * Provider URI of the message table. Set through setContentUri or, when still null, built from
     * groupNo by bindFromLocal; queryLocalMessage and fillSearchParams read from it.
     */
    protected Uri contentUri;

    public MessageHeaderView(Context context) {
        super(context);
    }

    public MessageHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MessageHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The getters from here through getProgress adapt Attachment to the audio and attachment
     * value-getter interfaces, each answering one interface call from one attachment field;
     * isFinished always answers false.
     */
    @Override
    public boolean isFinished(Attachment attachment) {
        return false;
    }

    @Override
    public String getUrl(Attachment attachment) {
        return attachment.getType();
    }

    @Override
    public int getStatus(Attachment attachment) {
        return attachment.getSubType();
    }

    @Override
    public String getExtension(Attachment attachment) {
        return Utility.getFileExtension(attachment.getFileName());
    }

    @Override
    public String getTitle(Attachment attachment) {
        return attachment.getFileName();
    }

    @Override
    public long getValue(Attachment attachment) {
        return attachment.getDuration();
    }

    @Override
    public int getCount(Attachment attachment) {
        return attachment.getPosition();
    }

    @Override
    public long getSize(Attachment attachment) {
        // The size is kept as a string; an empty, null or non-numeric value gives 0, so "2048"
        // yields 2048 and "2kb" yields 0.
        String t = attachment.getSize();
        if (!StringUtils.isEmpty(t)) {
            try {
                return Long.parseLong(t);
            } catch (Exception e) {
            }
        }

        return 0L;
    }

    @Override
    public long getProgress(Attachment attachment) {
        // Prefers the stored length and falls back to the parsed size only when the length is
        // below 1. Length 0 with size "512" gives 512; length 0 with size "x" gives 0; length -1
        // with an empty size stays -1.
        long ret = attachment.getLength();
        if (ret < 1L) {
            String t = attachment.getSize();
            if (!StringUtils.isEmpty(t)) {
                try {
                    ret = Long.parseLong(t);
                } catch (Exception e) {
                }
            }
        }

        return ret;
    }

    /**
     * 释放使用到的资源；例如，ViewHolder的一些占用资源的地方
     */
    public void releaseResources() {
        // Steps run in this order: release the player, drop view and URL lists, stop observing,
        // then clear pending messages. The view is not meant to be rebound after this, since the
        // handler is gone.
        if (audioPlayCtrl != null) {
            audioPlayCtrl.release();
        }

        if (imageViews != null) {
            imageViews.clear();
        }

        if (failedImageUrls != null) {
            failedImageUrls.clear();
        }

        unregisterContentObserver2();

        if (handler != null) {
            // Drops any queued rebind from a network reply (0) or from the observer (4097), so
            // none runs after release.
            handler.removeMessages(0);
            handler.removeMessages(4097);
            // onResponse checks this field for null, so a reply arriving after release no longer
            // posts a rebind.
            handler = null;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The holder wraps the card_item child; binding before inflation finishes would hit a null
        // viewHolder.
        final View v = findViewById(R.id.card_item);
        viewHolder = new MessageViewHolder(v);
    }

    /**
     * 绑定消息
     *
     * @param msg 消息对象
     */
    public void bindMessage(BaseFragment fragment, MessageDetail msg, String currentUserId,
                            String msgId, String schoolId, String groupNo, String groupName, String clazzId) {
        this.msgId = msgId;
        this.schoolId = schoolId;
        this.groupNo = groupNo;
        this.groupName = groupName;
        this.clazzId = clazzId;
        this.hostFragment = fragment;
        this.userId = currentUserId;
        // Needs groupNo and msgId already stored, because the observed URI is built from them.
        registerContentObserver(msgId);

        final Context context = getContext();

        this.message = msg;
        setVisibility(View.VISIBLE);

        screenWidth = FaceParserFactory.DisplayInfo.getScreenWidth(getContext());

        // Each bind starts with new lists so image failures and attachment views of the previous
        // message are not reused.
        failedImageUrls = new ArrayList<>();

        imageViews = new ArrayList<>();

        final String type = msg.getType();
        // Passed inverted to bindAudios and as is to bindImages.
        boolean supportQuote = MessageManager.isSpecialNotifyType(type);

        if (viewHolder.iconView != null) {
            // An empty type, the listed type codes and show-card types show the sender's own
            // avatar; every other type shows the icons of the group app registered for that type.
            if (StringUtils.isEmpty(type) || "1035".equals(type)
                    || "1023".equals(type)
                    || "1024".equals(type)
                    || "1025".equals(type)
                    || "1026".equals(type)
                    || "1027".equals(type)
                    || "1028".equals(type)
                    || "1041".equals(type)
                    || "1068".equals(type)
                    || "8000".equals(type)
                    || "1159".equals(type)
                    || Utility.isVShowType(type)) {
                ImageLoaderUtils.displayAvatar(viewHolder.iconView, msg.getFromUserAvatar());
            } else {
                final String groupNumber = this.groupNo;
                // The group app query runs at most once per view instance, so a later bind with
                // another type keeps the icons and name found first.
                if (defaultSender == null) {
                    final ContentQueries.GroupApp app =
                            GroupManager.queryGroupAppDetail(context, groupNumber, type, currentUserId);
                    if (app != null) {
                        defaultSender = app.getMsgIconNormal();
                        defaultAvatar = app.getMsgIconPressed();
                        defaultName = app.getName();
                    }

                    if (defaultSender == null) {
                        defaultSender = "";
                    }

                    if (defaultAvatar == null) {
                        defaultAvatar = "";
                    }
                }

                ImageLoaderHelper.getInstance(context).displayImage(viewHolder.iconView, defaultSender, defaultAvatar);
            }
            // openMessageDetail reads the message back from this tag when the avatar is tapped.
            viewHolder.iconView.setTag(msg);
            viewHolder.iconView.setOnClickListener(this);
        }

        viewHolder.favoriteButton.setVisibility(View.GONE);
        viewHolder.bindTitleItem(context, msg, defaultName, clazzId, this);
        // openSenderDetail reads this tag when the name is tapped.
        viewHolder.nameText.setTag(msg);
        viewHolder.dateView.setText(TimeFormatUtil.formatRelativeDateTime(context, msg.getCreateTime()));

        screenWidth = FaceParserFactory.DisplayInfo.getScreenWidth(getContext());
        // This view serves as both the mention and the topic listener for spans in the text; the
        // remaining arguments are passed as empty or fixed values.
        viewHolder.bindExpandableText(fragment, msg, getContext(), screenWidth,
                this, this, null, null, null, false, null, 7, null, currentUserId);
        viewHolder.bindAudios(msg, !supportQuote, this, null, this, this);
        viewHolder.bindSummary(getContext(), msg, true, null, this);
        if (viewHolder.businessNameText != null) {
            viewHolder.businessNameText.setTag(msg);
        }

        // Show-card types get the card grid; all other types get the plain image grid, which also
        // receives the remembered expanded ids.
        if (Utility.isVShowType(msg.getType())) {
            viewHolder.bindShowCardGrid(msg, this, this, failedImageUrls);
        } else {
            viewHolder.bindImages(msg, this, this, failedImageUrls, supportQuote, rememberExpandImageIds);
        }
        viewHolder.bindAttachments(msg, this, imageViews, this, true, this, currentUserId);

        // Runs last so subclasses see every part already bound when they add their own.
        bindViewHolder(msg, viewHolder);
    }

    /**
     * Binds the parts every header shares once the content is bound. Subclasses add their own.
     */
    protected void bindViewHolder(MessageDetail msg, MessageViewHolder holder) {
        // Refreshes the favourite state for the current user even though the favourite button was
        // hidden earlier in the bind.
        holder.updateFavoriteState(msg, userId);
        holder.bottomActionView.setVisibility(View.GONE);

        // Called at the end so the header stays hidden unless setHeaderShown(true) was called.
        hideHeader(msg, holder);
    }

    protected void hideHeader(MessageDetail msg, MessageViewHolder holder) {
        // Only hides; a header already made visible by setHeaderShown stays visible.
        if (viewHolder.headerView != null && !headerShown) {
            viewHolder.headerView.setVisibility(View.GONE);
        }
    }

    /**
     * The order must match the sequential reads in queryLocalMessage: the 29 columns are read by
     * position, so adding, removing or moving one here needs the same change there.
     */
    private final String[] queryColumns = {
            "msgId",
            "fuId",
            "fun",
            "fua",
            "content",
            "cTime",
            "ls",
            "type",
            "title",
            "et",
            "ex",
            "tName",
            "readed",
            "rc",
            "lc",
            "gName",
            "gNo",
            "cId",
            "cName",
            "revC",
            "nScore",
            "bh",
            "fcId",
            "smName",
            "mType",
            "mJson",
            "status",
            "isP",
            "iss",
    };

    /**
     * Needs contentUri, msgId, groupNo and userId already set. Returns null when the cursor is
     * null or empty, including when the only row has status 'd'; otherwise it reads the first row
     * into a new MessageDetail.
     */
    protected MessageDetail queryLocalMessage() {
        final Context context = getContext();
        final ContentResolver resolver =  context.getContentResolver();

        MessageDetail detail = null;
        Cursor cursor = null;
        try {
            // Rows marked with status 'd' are excluded, so such a message reads as not stored.
            cursor = resolver.query(contentUri, queryColumns, "msgId=? AND gNo=? AND status NOT IN ('d') AND userId=?",
                    new String[]{msgId, groupNo, userId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The index advances once per read, in step with queryColumns; index 5 is cTime,
                // read as a long creation time.
                int columnIndex = 0;
                detail = new MessageDetail();
                detail.setMsgId(cursor.getString(columnIndex++));
                detail.setFromUserId(cursor.getString(columnIndex++));
                detail.setFromUserName(cursor.getString(columnIndex++));
                detail.setFromUserAvatar(cursor.getString(columnIndex++));
                detail.setContent(cursor.getString(columnIndex++));
                detail.setCreateTime(cursor.getLong(columnIndex++));
                detail.setLocalStatus(cursor.getInt(columnIndex++));
                detail.setType(cursor.getString(columnIndex++));
                detail.setTitle(cursor.getString(columnIndex++));
                detail.setExtensionType(cursor.getString(columnIndex++));
                detail.setExtension(cursor.getString(columnIndex++));
                detail.setBusinessName(cursor.getString(columnIndex++));
                detail.setReaded(cursor.getInt(columnIndex++));
                detail.setReadCount(cursor.getInt(columnIndex++));
                detail.setLikeCount(cursor.getInt(columnIndex++));
                detail.setGroupName(cursor.getString(columnIndex++));
                detail.setGroupNumber(cursor.getString(columnIndex++));
                detail.setCategoryId(cursor.getString(columnIndex++));
                detail.setCategoryName(cursor.getString(columnIndex++));
                detail.setReviewCount(cursor.getInt(columnIndex++));
                detail.setScore(cursor.getString(columnIndex++));
                detail.setBehavior(cursor.getString(columnIndex++));
                detail.setFromClientId(cursor.getString(columnIndex++));
                detail.setSourceMsgId(cursor.getString(columnIndex++));
                detail.setMsgType(cursor.getString(columnIndex++));
                detail.setMsgJson(cursor.getString(columnIndex++));
                detail.setStatus(cursor.getString(columnIndex++));
                detail.setIsPrivate(cursor.getString(columnIndex++));
                // The 29th column is read without incrementing, since nothing follows it.
                detail.setIsScore(cursor.getInt(columnIndex));
            }
        } finally {
            // Closing in finally releases the cursor even when a read throws partway through.
            ContentQueries.closeQuietly(cursor);
        }

        return detail;
    }


    /**
     * 绑定消息
     *
     * @param msgId 消息ID
     */
    public void bindFromLocal(BaseFragment fragment, String currentUserId,
                              String msgId, String schoolId, String groupNo, String groupName, String clazzId) {
        this.msgId = msgId;
        this.schoolId = schoolId;
        this.groupNo = groupNo;
        this.groupName = groupName;
        this.clazzId = clazzId;
        this.hostFragment = fragment;
        this.userId = currentUserId;
        registerContentObserver(msgId);

        // A URI set through setContentUri beforehand takes precedence over the one built from
        // groupNo.
        if (contentUri == null) {
            contentUri = MessageManager.buildMessageUri(groupNo);
        }
        final MessageDetail msg = queryLocalMessage();

        // When nothing is stored locally, the view stays hidden and the message is fetched by id.
        // The listener holds this view weakly. onResponse then posts to the handler, which calls
        // this method again to read the newly stored row. A reply that stores no row read here (no
        // message, or one withdrawn with status 'd') brings it back too, so it is not fetched again.
        if (msg == null) {
            setVisibility(View.GONE);
            if (StringUtils.isEqual(msgId, fetchedMsgId)) {
                return;
            }
            fetchedMsgId = msgId;
            // The application context is used for the request, so the fetch is not tied to this
            // view's context.
            MessageManager.getInstance(MGApp.getInstance().getApplicationContext())
                    .getMessageById2(msgId, groupNo, currentUserId, new WeakRefResponseListener(this));
            return;
        }

        final Context context = getContext();

        this.message = msg;
        setVisibility(View.VISIBLE);

        // The fill helpers work on batches, so the single message is wrapped in a one-element list
        // and a one-element id array.
        final ArrayList<MessageDetail> ss = new ArrayList<>();
        ss.add(msg);
        final String[] msgIds = { msg.getMsgId() };

        // These fills run before the holder binds below, which are handed the same message object.
        MessageQueries.fillAttachments(context, ClassTreeContract.AttaUris.attaUri, msgIds, currentUserId, ss,
                (MessageQueries.AttachmentPool) null);
        MessageQueries.fillLocations(context, ClassTreeContract.MpUris.contentUri, msgIds, currentUserId, ss);
        MessageQueries.fillPraises(context, MessageManager.getMessageUri(groupNo), msgIds, currentUserId, true, ss, null);
        MessageQueries.fillApprovals(context, MessageManager.getMessageListUri(groupNo), msgIds, currentUserId, ss,
                (MessageQueries.StatusItemPool) null);

        screenWidth = FaceParserFactory.DisplayInfo.getScreenWidth(getContext());

        // New lists per bind, as in bindMessage.
        failedImageUrls = new ArrayList<String>();
        imageViews = new ArrayList<View>();

        final String type = msg.getType();
        boolean supportQuote = MessageManager.isSpecialNotifyType(type);
        // Same avatar rule and one-time group app lookup as in bindMessage.
        if (viewHolder.iconView != null) {
            if (StringUtils.isEmpty(type) || "1035".equals(type)
                    || "1023".equals(type)
                    || "1024".equals(type)
                    || "1025".equals(type)
                    || "1026".equals(type)
                    || "1027".equals(type)
                    || "1028".equals(type)
                    || "1041".equals(type)
                    || "1068".equals(type)
                    || "8000".equals(type)
                    || "1159".equals(type)
                    || Utility.isVShowType(type)) {
                ImageLoaderUtils.displayAvatar(viewHolder.iconView, msg.getFromUserAvatar());
            } else {
                final String groupNumber = this.groupNo;
                if (defaultSender == null) {
                    final ContentQueries.GroupApp app =
                            GroupManager.queryGroupAppDetail(context, groupNumber, type, currentUserId);
                    if (app != null) {
                        defaultSender = app.getMsgIconNormal();
                        defaultAvatar = app.getMsgIconPressed();
                        defaultName = app.getName();
                    }

                    if (defaultSender == null) {
                        defaultSender = "";
                    }

                    if (defaultAvatar == null) {
                        defaultAvatar = "";
                    }
                }

                ImageLoaderHelper.getInstance(context).displayImage(viewHolder.iconView, defaultSender, defaultAvatar);
            }

            viewHolder.iconView.setTag(msg);
            viewHolder.iconView.setOnClickListener(this);
        }

        viewHolder.favoriteButton.setVisibility(View.GONE);
        viewHolder.bindTitleItem(context, msg, defaultName, this.clazzId, this);
        viewHolder.nameText.setTag(msg);
        final long time = msg.getCreateTime();
        viewHolder.dateView.setText(TimeFormatUtil.formatRelativeDateTime(context, time));

        screenWidth = FaceParserFactory.DisplayInfo.getScreenWidth(getContext());

        //处理听写消息
        if("1208".equals(msg.getType())){
            String dictContent= buildDictationText(context, msg);
            if(!StringUtils.isEmpty(dictContent)){
                msg.setContent(dictContent);
            }

        }

        // Runs after the content replacement above, so the expandable text shows the rebuilt text.
        viewHolder.bindExpandableText(fragment, msg, getContext(), screenWidth, this, this,
                null, null, null, false, null, 7, null, currentUserId);
        viewHolder.bindAudios(msg, !supportQuote, this, null, this, this);
        viewHolder.bindSummary(getContext(), msg, true, null, this);
        if (viewHolder.businessNameText != null) {
            viewHolder.businessNameText.setTag(msg);
        }

        if (Utility.isVShowType(msg.getType())) {
            viewHolder.bindShowCardGrid(msg, this, this, failedImageUrls);
        } else {
            viewHolder.bindImages(msg, this, this, failedImageUrls, supportQuote, rememberExpandImageIds);
        }
        viewHolder.bindAttachments(msg, this, imageViews, this, true, this, currentUserId);

        bindViewHolder(msg, viewHolder);
    }

    /**
     * 构建听写的大文本
     */
    private String buildDictationText(Context context, MessageDetail messageDetail) {

        if(StringUtils.isEmpty(messageDetail.getExtensionType())){
           return "";
        }

        PushContent content = PushContent.parse(messageDetail.getExtensionType());
        if (content == null) {
            return "";
        }

        List<Question> questionList = content.getQuestions();
        if(questionList == null || questionList.isEmpty()){
            return "";
        }

        StringBuilder sb = null;
        int i = 1;
        // Null questions are skipped without advancing the number, but a question with an empty
        // explanation still advances it. Explanations "a", "", "b" give entries numbered 1 and 3.
        // A newline follows each entry whose number is not the list size, so "a", "b" give the
        // first formatted entry, a newline, then the second.
        for (Question question:questionList){
            if(question != null){
                String text = question.getExplain();
                if(!StringUtils.isEmpty(text)){
                    if(sb == null){
                        sb = new StringBuilder();
                    }
                    sb.append(context.getString(R.string.dictation_content_count,i,text));

                    if(i != questionList.size()){
                        sb.append("\n");
                    }
                }
                i++;
            } else {
                continue;
            }
        }

        // The builder is created only when some explanation is non-empty, so null here means
        // nothing was added.
        if(sb != null){
            return sb.toString();
        }

        return "";
    }

    /**
     * 点击头像：打开相关消息列表或发送者详情
     *
     * @param v View
     */
    private void openMessageDetail(View v) {
        // The message comes from the avatar's tag set during binding; nothing happens without it
        // or without a group number.
        final MessageDetail d = (MessageDetail) v.getTag();
        if (d == null) {
            return;
        }

        final String o = groupNo;
        if (o == null) {
            return;
        }

        final String type = d.getType();
        // Show card types fall through to a category search instead of the sender's page.
        if (StringUtils.isEmpty(type)
                || "1035".equals(type)
                || "1023".equals(type)
                || "1024".equals(type)
                || "1025".equals(type)
                || "1026".equals(type)
                || "1027".equals(type)
                || "1028".equals(type)
                || "1041".equals(type)
                || "1068".equals(type)
                || "8000".equals(type)
                || "1159".equals(type)) {
            // For the listed types the avatar leads to the sender's user page. Unlike the avatar
            // rule in binding, show-card types are not in this list.
            openNormal(d.getFromUserId(), o, schoolId, groupName, d.getFromUserRole(), d.getFromUserAvatar(), clazzId);
            return;
        }

        final SearchMessageFragment.SearchOptions p;
        // Show-card types open a search of type 12 scoped to the message's category; other types
        // open a search of type 2 for the message type, titled by fillSearchParams.
        if (Utility.isVShowType(type)) {
            if (this.hostFragment == null) {
                return;
            }
            String categoryId = d.getCategoryId();
            p = new SearchMessageFragment.SearchOptions(schoolId, o, clazzId, groupName,
                    d.getCategoryName(), categoryId);
            p.setType(12);
            p.setMsgType(type);
        } else {
            if (this.hostFragment == null) {
                return;
            }

            p = new SearchMessageFragment.SearchOptions(schoolId, o, clazzId, groupName);
            p.setType(2);
            p.setMsgType(type);
            fillSearchParams(type, d.getMsgId(), o, p);
        }
        Intent intent = SearchMessage.createIntentWithOptions(getContext(), p);
        this.hostFragment.startActivity(intent);
    }

    /**
     * 填充搜索参数
     *
     * @param params 搜索的参数的对象
     */
    protected void fillSearchParams(String msgType, String msgId, String groupNumber, SearchMessageFragment.SearchOptions params) {
        // Looks up the group app for the type only while no name is known, which also overwrites
        // the cached icons. The search title is set from the message's stored title only when that
        // lookup still yields no name; otherwise params are left as they are.
        final Context context = getContext();
        if (StringUtils.isEmpty(defaultName)) {
            final String userId = this.userId;
            final ContentQueries.GroupApp app =
                    GroupManager.queryGroupAppDetail(context, groupNumber, msgType, userId);
            if (app != null) {
                defaultSender = app.getMsgIconNormal();
                defaultAvatar = app.getMsgIconPressed();
                defaultName = app.getName();
            }
        }
        if (StringUtils.isEmpty(defaultName)) {
            String defaultName = ContentQueries.ContentRecord.queryTitle(context, contentUri, msgId, userId);
            params.setTitle(defaultName);
        }
    }

    /**
     * 查看基本消息详情
     *
     * @param fromUserId  发送者ID
     * @param groupNumber 组号
     * @param schoolId    学校ID
     * @param groupName   组名称
     * @param fromUserRole  发送者的角色
     * @param fromUserAvatar  发送者的头像
     */
    protected void openNormal(String fromUserId, String groupNumber, String schoolId, String groupName,
                              String fromUserRole, String fromUserAvatar, String clazzId) {
        // Starts the user page for the sender in the given group through the host fragment;
        // nothing happens without a host.
        if (this.hostFragment == null) {
            return;
        }

        final Context context = getContext();
        Intent normalIntent = NormalActivity.createUserIntent(context, fromUserId, groupNumber, fromUserRole, false);
        hostFragment.startActivity(normalIntent);
    }

    /**
     * 查看消息发送者详情
     *
     * @param v View
     */
    protected void openSenderDetail(View v) {
        // Reads the message from the name view's tag and opens the sender through onUserClick,
        // which also needs groupNo.
        final MessageDetail d = (MessageDetail) v.getTag();
        if (d == null) {
            return;
        }
        onUserClick(d.getFromUserId(), d.getFromUserRole());
    }

    @Override
    public void onVideoClick(Attachment attachment, String resourceId) {
        // Plays the local file when its path exists on disk and otherwise the full remote URL, and
        // attaches the watch-time path with putExtraUrl.
        if (hostFragment == null) {
            return;
        }
        if (attachment == null) {
            return;
        }
        String localPath = attachment.getLocalUri();
        String fileUrl;
        if (!StringUtils.isEmpty(localPath) && new File(localPath).exists()) {
            fileUrl = localPath;
        } else {
            fileUrl = UrlHelper.ApiUrls.getFullUrl(attachment.getRemoteUri());
        }
        Intent intent = VideoPlayer.newIntent(getContext(), ClassTreeContract.AttaUris.attaUri, resourceId,
                fileUrl, attachment.getFileName(), attachment.getAttachId(), true);
        VideoPlayer.putExtraUrl(intent, "/rest/subjectmerge/modify/watchtime.json");
        hostFragment.startActivity(intent);
    }

    @Override
    public void onImageClick(ImagesView view, View parent) {
        // In evaluate mode the read-only viewer opens at the first image; otherwise
        // ResourceMessageHelper handles the tap.
        if (hostFragment == null) {
            return;
        }
        if (fromEvaluate) {
            if (message == null) {
                return;
            }
            ArrayList<ViewImage> list = new ArrayList<>();
            List<Attachment> attachments = message.getImages();
            for (Attachment attachment : attachments) {
                ViewImage viewImage = new ViewImage();
                viewImage.setRemoteUri(attachment.getRemoteUri());
                list.add(viewImage);
            }
            Intent intent = ViewImages.newIntentForImages(hostFragment.getActivity(), list, 0);
            ViewImages.setReadOnly(intent, true);
            hostFragment.getActivity().startActivity(intent);
        } else {
            ResourceMessageHelper.onImageClick(hostFragment, getContext(), message, view, parent);
        }
    }

    @Override
    public void onImageItemClick(ImagesView view, AdapterView<?> parent, View v, int position) {
        // Same as onImageClick, but the viewer opens at the tapped position and saving is turned
        // off.
        if (hostFragment == null) {
            return;
        }
        if (fromEvaluate) {
            if (message == null) {
                return;
            }

            ArrayList<ViewImage> list = new ArrayList<>();
            List<Attachment> attachments = message.getImages();
            for (Attachment attachment : attachments) {
                ViewImage viewImage = new ViewImage();
                viewImage.setRemoteUri(attachment.getRemoteUri());
                list.add(viewImage);
            }
            Intent intent = ViewImages.newIntentForImages(hostFragment.getActivity(), list, position);
            ViewImages.setReadOnly(intent, true);
            ViewImages.putSaveEnabled(intent, false);
            hostFragment.getActivity().startActivity(intent);
        } else {
            ResourceMessageHelper.onImageItemClick(hostFragment, getContext(), message, view, parent, v,
                    position);
        }
    }

    @Override
    public void onAudioLongClick(MessageAudiosView parent, View convertView, View view, Object data) {
        updateAudioState(view, data);
    }

    private void updateAudioState(View view, Object data) {
        // Brings a bubble in line with the player: a bubble for any other attachment is reset,
        // while the current one gets the animation matching playingStarted and becomes
        // playingView.
        if (view == null) {
            return;
        }
        AudioBubbleView audio = (AudioBubbleView) view;
        final Attachment attachment = (Attachment) data;
        if (attachment == null || !(StringUtils.isEqual(attachment.getAttachId(), playingId)
                || StringUtils.isEqual(attachment.getLocalUri(), playingPath)
                || StringUtils.isEqual(attachment.getRemoteUri(), playingUrl))) {
            audio.resetPlayback();
            return;
        }

        if (playingStarted) {
            audio.pauseAnimation();
        } else {
            audio.startAnimation();
        }

        playingView = view;
    }

    @Override
    public void onAudioClick(MessageAudiosView parent, View convertView, View view, Object data) {
        // A null attachment stops playback. The default title comes from the parent's R.id.tag_obj
        // tag, with no explicit title.
        Attachment a = (Attachment) data;
        if (a == null) {
            stopAudio();
            return;
        }
        loadAudio(convertView, view, a, (String) parent.getTag(R.id.tag_obj), null);
    }

    /**
     * 加载附件中的音频，进行播放
     *
     * @param a 附件。附件中包含本地的路径和URI地址。
     *          如果本地存在，则直接播放，否则使用URI地址，先下载，后播放
     */
    private synchronized void loadAudio(View convertView, View v, Attachment a, String defaultTitle, String title) {
        final String attachId = a.getAttachId();
        final String path = a.getLocalUri();
        final String url = a.getRemoteUri();
        if (StringUtils.isEqual(attachId, playingId) || StringUtils.isEqual(path, playingPath)
                || StringUtils.isEqual(url, playingUrl)) {
            stopAudio();
            return;
        }

        if (StringUtils.isEmpty(path) && StringUtils.isEmpty(url)) {
            stopAudio();
            return;
        }

        String t;
        if (title != null) {
            t = title;
        } else {
            t = defaultTitle;
        }
        File file;
        // The file is assigned inside the condition only when a path exists, so it is read only
        // after that check passes.
        if (StringUtils.isEmpty(path) || !(file = new File(path)).exists() || file.length() <= 0L) {
            if (StringUtils.isEmpty(url)) {
                stopAudio();
                return;
            }

            String localPath = null;
            final AudioBubbleView.AudioPlayController audioPlayer = audioPlayCtrl;
            if (audioPlayer != null) {
                localPath = audioPlayer.getMappedId(defaultTitle);
            }

            if (StringUtils.isEmpty(localPath)) {
                playAudio(null, url, t, attachId, true, v);
                return;
            }

            file = new File(localPath);
            if (!file.exists() || file.length() <= 0L) {
                playAudio(null, url, t, attachId, true, v);
                return;
            }
            playAudio(localPath, null, t, attachId, false, v);
            return;
        }

        playAudio(path, null, t, attachId, false, v);
    }

    private void playAudio(String path, String url, String title, String id, boolean started, View v) {
        // Resets the previous bubble before the state fields switch to the new audio.
        View f = playingView;
        if (f != null) {
            ((AudioBubbleView) f).resetPlayback();
        }

        // The state is stored before play is called, so download callbacks that compare their id
        // with playingId see the new id.
        playingId = id;
        playingPath = path;
        playingUrl = url;
        playingView = v;
        playingStarted = started;

        AudioBubbleView.AudioPlayController audioPlayer = audioPlayCtrl;
        if (audioPlayer == null) {
            audioPlayer = audioPlayCtrl = new AudioBubbleView.AudioPlayController(getContext(), this);
        }

        audioPlayer.play(path, url, title, id);

        if (v != null) {
            AudioBubbleView audio = (AudioBubbleView) v;
            // A URL start (true) pauses the animation until the download finishes; a local file
            // starts it at once.
            if (started) {
                audio.pauseAnimation();
            } else {
                audio.startAnimation();
            }
        }
    }

    private void stopAudio() {
        // Releases the controller but keeps it, clears the three keys so no audio counts as
        // current, and resets and forgets the bubble.
        final AudioBubbleView.AudioPlayController p = audioPlayCtrl;
        if (p != null) {
            p.release();
        }
        playingId = null;
        playingPath = null;
        playingUrl = null;
        final View f = playingView;
        if (f != null) {
            final AudioBubbleView v = (AudioBubbleView) f;
            v.resetPlayback();
            playingView = null;
        }
    }

    @Override
    public void onLoadingComplete(String imageUrl, View view, Bitmap bitmap) {
    }

    @Override
    public void onLoadingFailed(String imageUrl, View view, FailReason failReason) {
        // Records only IO errors caused by FileNotFoundException, once per URL, and does nothing
        // once the host fragment is detached.
        if (!hostFragment.isAdded()) {
            return;
        }
        if (failReason != null && failedImageUrls != null) {
            FailReason.FailType t = failReason.getType();
            if (t == FailReason.FailType.IO_ERROR) {
                Throwable throwable = failReason.getCause();
                if (throwable instanceof FileNotFoundException) {
                    if (!failedImageUrls.contains(imageUrl)) {
                        failedImageUrls.add(imageUrl);
                    }
                }
            }
        }
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }

    @Override
    public void onItemClick7(AttachmentsView parent, View convertView, Object obj, Object data) {
        if (data == null) {
            return;
        }
        Attachment a = (Attachment) data;
        String type = a.getType();
        if ("url".equals(type)) {
            return;
        }
        if ("video".equals(type)) {
            if (hostFragment == null) {
                return;
            }

            a.getPosition();
            String timeUrl = a.getLocalUri();

            String fileUrl;
            if (!StringUtils.isEmpty(timeUrl) && new File(timeUrl).exists()) {
                fileUrl = timeUrl;
            } else {
                fileUrl = UrlHelper.ApiUrls.getFullUrl(a.getRemoteUri());
            }
            Intent intent = VideoPlayer.newIntent(getContext(), ClassTreeContract.AttaUris.attaUri, null,
                    fileUrl,
                    a.getFileName(),
                    a.getAttachId(),
                    true);


            // The second argument is cast to MessageDetail, so the caller passes the bound message
            // there.
            MessageDetail msg = (MessageDetail) obj;
            String msgType = msg.getType();

            // Type 1074 hides the download option and forces landscape; other types add the
            // watch-time path only for class ids 12, 13 and 14.
            if ("1074".equals(msgType)) {

                VideoPlayer.setShowDownload(intent, false);
                VideoPlayer.putLandscape(intent, true);
            } else {
                if ("12".equals(clazzId) || "13".equals(clazzId) || "14".equals(clazzId)) {
                    VideoPlayer.putExtraUrl(intent, "/rest/subjectmerge/modify/watchtime.json");
                }
            }

            hostFragment.startActivity(intent);

        } else {
            String uri = a.getRemoteUri();
            String urlStr = a.getFileName();
            if (Utility.isDocumentFile(urlStr)) {
                String url = UrlHelper.ApiUrls.formatUrl("/commons/file/view/%1$s", new Object[]{uri});
                Intent intent = ViewWebPage.newIntent(hostFragment.getActivity(), urlStr, url);
                ViewWebPage.putAttachmentId(intent, a.getAttachId());
                ViewWebPage.putAttachmentUri(intent, ClassTreeContract.AttaUris.attaUri);
                hostFragment.startActivity(intent);
                return;
            }

            // Only a non-empty remote id is expanded to a full URL; an empty or null one is passed
            // on as it is.
            String uriStr = !StringUtils.isEmpty(uri) ? UrlHelper.ApiUrls.getFullUrl(uri) : uri;

            String t = a.getSize();
            long time = 0L;
            // A missing or non-numeric size becomes 0 before it is passed as the file length.
            if (!StringUtils.isEmpty(t)) {
                try {
                    time = Long.parseLong(t);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    time = 0L;
                }
            }
            FileViewLauncher.openFileForResult(hostFragment, ClassTreeContract.AttaUris.attaUri,
                    a.getAttachId(), uriStr, a.getLocalUri(), a.getFileName(),
                    time, true, 0);
        }
    }

    @Override
    public void onDownloadSucceeded(AudioBubbleView.AudioPlayController player, String id, String name, String path) {
        // A download that finishes after the user switched to another audio is ignored; otherwise
        // the downloaded file plays locally in the bubble already recorded.
        if (id.equals(playingId)) {
            playAudio(path, null, name, id, false, playingView);
        }
    }

    @Override
    public void onDownloadFailed(AudioBubbleView.AudioPlayController player, String id, String error) {
        // Only a failure of the current audio stops playback.
        if (!id.equals(playingId)) {
            return;
        }
        stopAudio();
    }

    @Override
    public void onPlayError(AudioBubbleView.AudioPlayController player, String error) {
        stopAudio();
    }

    @Override
    public void onPlayComplete(AudioBubbleView.AudioPlayController player, String id) {
        stopAudio();
    }

    public String getMsgType() {
        MessageDetail d = message;
        if (d != null) {
            return d.getMsgType();
        }
        return null;
    }

    public void setApprovalListener(ApprovalView.ApprovalListener approvalListener) {
        this.approvalListener = approvalListener;
    }

    @Override
    public void onMentionClick(String userName, String userId) {
        onUserClick(userId, null);
    }

    @Override
    public void onMentionClickInReply(String userName, String userId, ReplyListView replyListView) {
        onReplyUserClick(userId, null, replyListView);
    }

    /**
     * Opens the user page for the group; nothing happens without a group number or a host
     * fragment.
     */
    public void onUserClick(String senderId, String userRole) {
        if (groupNo == null) {
            return;
        }
        Fragment fragment = hostFragment;
        if (fragment != null) {
            Context context = getContext();
            Intent normalIntent = NormalActivity.createUserIntent(context, senderId, groupNo, userRole, false);
            fragment.startActivity(normalIntent);
        }
    }

    /**
     * The reply list view is not needed; the tap is handled like any other user tap.
     */
    public void onReplyUserClick(String senderId, String userRole, ReplyListView view) {
        onUserClick(senderId, userRole);
    }

    @Override
    public void onMentionClickWithExtra(String text, String id, String extra) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        BaseFragment hostFragment = this.hostFragment;
        if (hostFragment == null) {
            return false;
        }
        if (!hostFragment.isAdded()) {
            return false;
        }
        bindFromLocal(hostFragment, userId, msgId, schoolId, groupNo, groupName, clazzId);
        return false;
    }

    private void registerContentObserver(String msgId) {
        // Registers at most once with descendants included, on the single-message URI built from
        // groupNo and msgId.
        final ContentResolver contentResolver = getContext().getContentResolver();
        if (contentObserver == null) {
            contentObserver = new HandlerContentObserver(handler, 4097);
            final Uri uri = MessageManager.buildSingleUri(groupNo, msgId);
            contentResolver.registerContentObserver(uri, true, contentObserver);
        }
    }

    private void unregisterContentObserver2() {
        if (contentObserver != null) {
            final Context context = getContext();
            final ContentResolver contentResolver = context.getContentResolver();
            contentResolver.unregisterContentObserver(contentObserver);
        }
    }

    @Override
    public void onTopicClick(String url, View v) {
        if (groupNo == null) {
            return;
        }
        if (hostFragment == null) {
            return;
        }

        SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(schoolId, groupNo, clazzId, groupName);
        params.setType(1);
        params.setKeyword(url);
        Intent i = SearchMessage.createIntentWithOptions(getContext(), params);
        hostFragment.startActivity(i);
    }

    @Override
    public void onCardClick(MessageDetail message, int position) {
        if (hostFragment == null) {
            return;
        }
        if (message == null) {
            return;
        }

        Intent intent = ViewImages.newIntentForMessage(getContext(), message.getMsgId(), position);
        ViewImages.setReadOnly(intent, true);
        ViewImages.putSaveEnabled(intent, false);
        hostFragment.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.avatar) {
            openMessageDetail(v);
        } else if (id == R.id.name) {
            openSenderDetail(v);
        } else if (id == R.id.business_name) {
            searchByTag(v);
        }
    }

    protected void searchByTag(View v) {
        if (hostFragment == null) {
            return;
        }
        // Only show-card types act, opening the category search; every other type does nothing.
        final MessageDetail d = (MessageDetail) v.getTag();
        if (d == null) {
            return;
        }
        final String type = d.getType();
        if (Utility.isVShowType(type)) {
            final String categoryId = d.getCategoryId();
            final SearchMessageFragment.SearchOptions p = new SearchMessageFragment.SearchOptions(schoolId, groupNo, clazzId, groupName,
                    d.getCategoryName(), categoryId);
            p.setCategoryName(d.getCategoryName());
            p.setType(12);
            p.setMsgType(type);
            Intent intent = SearchMessage.createIntentWithOptions(getContext(), p);
            hostFragment.startActivity(intent);
        }
    }

    public void setManager(boolean manager) {
        isManager = manager;
    }

    public void setFromEvaluate(boolean fromEvaluate) {
        this.fromEvaluate = fromEvaluate;
    }

    @Override
    public void onResponse(Response response) {
        // Only a reply to request 1034 with code 1 posts message 0, which rebinds through
        // handleMessage. A reply with another code or no data triggers nothing, and nothing is
        // posted after releaseResources has cleared the handler.
        if (!hostFragment.isAdded()) {
            return;
        }
        if (response.getRequestInfo().getRequestId() == 1034) {
            final BaseResp resp = (MessageResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                final Handler h = handler;
                if (h != null) {
                    h.sendEmptyMessage(0);
                }
            }
        }
    }

    public void setContentUri(Uri contentUri) {
        this.contentUri = contentUri;
    }

    /**
     * 是否特殊消息类型
     *
     * @param msgType 类型
     */
    protected boolean isSpecialMessageType(String msgType) {
        // True only for the fourteen listed type codes; any other value, null included, gives
        // false.
        return "1031".equals(msgType)
                || "1029".equals(msgType)
                || "1030".equals(msgType)
                || "1012".equals(msgType)
                || "1043".equals(msgType)
                || "1052".equals(msgType)
                || "1053".equals(msgType)
                || "1054".equals(msgType)
                || "1060".equals(msgType)
                || "1067".equals(msgType)
                || "1073".equals(msgType)
                || "1269".equals(msgType)
                || "1072".equals(msgType)
                || "1074".equals(msgType);
    }

    public void setRememberExpandImagesMsgIds(ArrayList<String> rememberExpand) {
        this.rememberExpandImageIds = rememberExpand;
    }

    public void setMsgHeaderViewOnClicKListener(View.OnClickListener lsn) {
        // A null listener is ignored, so the previous one stays.
        if (lsn == null) {
            return;
        }
        msgClickListener = lsn;
    }

    public void setSpanClickListener(ClickSpan.OnSpanClickListener spanClickLsn){
        this.spanClickListener = spanClickLsn;
    }

    /**
     * An injected controller is used by playAudio in place of creating one.
     */
    public void setAudioPlayCtrl(AudioBubbleView.AudioPlayController audioPlayCtrl) {
        this.audioPlayCtrl = audioPlayCtrl;
    }


    public String getFromUserId() {
        MessageDetail d = message;
        if (d == null) {
            return null;
        }
        return d.getFromUserId();
    }

    public MessageDetail getSimpleMessage() {
        return message;
    }

    public void setHeaderShown(boolean shown) {
        // Applies at once and is remembered, so hideHeader leaves the header alone on later binds.
        headerShown = shown;
        if (viewHolder.headerView != null) {
            viewHolder.headerView.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
