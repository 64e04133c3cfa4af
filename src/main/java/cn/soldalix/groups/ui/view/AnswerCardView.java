/*
 * Shows one MessageDetail as a card (sender avatar or app icon, title, date, expandable text,
 * audios, images and attachments) through a MessageViewHolder, and handles the taps those parts
 * report back. onFinishInflate must run before bind, because bind writes straight into the holder
 * it creates. bind stores the host fragment and the group, parent, user and list ids, which the
 * click handlers later use to build SearchMessage, NormalActivity, VideoPlayer, ViewImages and
 * ViewWebPage intents. Audio state lives in the playingAudio* fields and playingView.
 * playAudioMessage, startAudio, resetAudio, refreshAudioState and the AudioPlayController
 * callbacks all share it, so only one bubble is animated at a time.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.MessageCardHelper;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.FileViewLauncher;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import com.nostra13.universalimageloader.core.assist.FailReason;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * The card passes itself as the listener and value getter to each holder bind call, so every
 * callback from its child views lands in this class.
 */
public class AnswerCardView extends LinearLayout implements MentionUtils.MentionSpan.MentionClickListener,
        TopicSpans.TopicClickableSpan.OnTopicClickListener,
        AudioBubbleView.AudioPlayController.PlayListener,
        View.OnClickListener,
        com.nostra13.universalimageloader.core.listener.ImageLoadingListener,
        AttachmentsView.ValueGetter<ContentQueries.Attachment>,
        AttachmentsView.AttachmentClickListener,
        MessageAudiosView.AudioValueGetter<ContentQueries.Attachment>,
        MessageAudiosView.AudioClickListener2,
        MessageAudiosView.AudioDeleteListener,
        MessageAudiosView.OnAudioBindListener,
        ImagesView.ImageActionListener,
        VideoView.VideoClickListener, ShowCardGridTwo.OnCardClickListener {

    private MessageDetail message;
    /**
     * Fragment used to start every activity; most handlers return early while it is null.
     */
    private BaseFragment host;
    /**
     * Either supplied through setAudioPlayCtrl or created lazily by startAudio with this card as
     * its PlayListener.
     */
    private AudioBubbleView.AudioPlayController audioPlayer;

    /**
     * Created in onFinishInflate from the R.id.card_item child; bind dereferences it without a
     * null check.
     */
    private MessageViewHolder cardHolder;
    private String groupId;
    private String parentId;
    private String userId;
    private String listType;
    /**
     * Passed unchanged to queryGroupAppDetail and to several holder bind calls.
     */
    private String stopPlayback;

    /**
     * These three are filled from the group app detail during bind, and only for types that show
     * an app icon. Once imageUrl is non-null, the query is not repeated on later binds of this
     * view.
     */
    private String imageUrl;
    private String extraText;
    private String extraValue;

    private int screenWidth;

    /**
     * Recreated on every bind and handed to bindImages; only onLoadingFailed adds to it.
     */
    private ArrayList<String> failedImageUrls; // 下载失败的图片
    /**
     * Recreated on every bind and handed to bindAttachments.
     */
    private ArrayList<View> expandViews;
    /**
     * The tracked clip is identified three ways. A new attachment that matches any one of the id,
     * local path or remote URL counts as the same clip.
     */
    private String playingAudioId;
    private String playingAudioPath;
    private String playingAudioUrl;
    /**
     * The AudioBubbleView whose animation reflects the tracked clip; refreshAudioState moves it to
     * whichever bound row shows that clip.
     */
    private View playingView;
    /**
     * Set by startAudio: true when playback starts from a remote URL, false when it starts from a
     * file. It decides between startAnimation and pauseAnimation.
     */
    private boolean playingStarted;
    /**
     * When true, image taps build their own ViewImage list from message.getImages() instead of
     * delegating to MessageCardHelper.
     */
    private boolean fromEvaluate;

    /**
     * Set through setRememberExpandImagesMsgIds and read by the next bind. Online course types get
     * null instead.
     */
    private ArrayList<String> rememberedExpandIds; // 记住展开状态的消息 ID

    public AnswerCardView(Context context) {
        super(context);
    }

    public AnswerCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnswerCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AnswerCardView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Releases the player and clears the tracked clip so the next tap starts fresh. It is used for
     * stop-on-second-tap, completion, play errors, and download failures of the tracked clip.
     */
    private void resetAudio() {
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        playingAudioId = null;
        playingAudioPath = null;
        playingAudioUrl = null;

        View view = playingView;
        if (view != null) {
            ((AudioBubbleView) view).resetPlayback();
            playingView = null;
        }
    }

    /**
     * A tap on the tracked clip stops it. Otherwise the source is picked in this order: the
     * attachment's local file, then a file the controller has mapped for audioId, then the remote
     * URL. Example: the local path is missing, a URL is set and no mapping exists, so
     * startAudio(null, url, ..., true) runs.
     */
    private synchronized void playAudioMessage(View container, View view, ContentQueries.Attachment attachment, String audioId, String audioName) {
        String newAudioId = attachment.getAttachId();
        String newAudioPath = attachment.getLocalUri();
        String newAudioUrl = attachment.getRemoteUri();
        // A repeated tap on the playing clip therefore acts as a toggle-off rather than a restart.
        if (StringUtil.isEqual(newAudioId, playingAudioId)
                || StringUtil.isEqual(newAudioPath, playingAudioPath)
                || StringUtil.isEqual(newAudioUrl, playingAudioUrl)) {
            resetAudio();
            return;
        }
        // With neither a local path nor a URL there is nothing to play, so any current clip is
        // stopped.
        if (StringUtil.isEmpty(newAudioPath) && StringUtil.isEmpty(newAudioUrl)) {
            resetAudio();
            return;
        }

        // onAudioClick always passes null, so the name falls back to the tag id taken from the
        // MessageAudiosView.
        if (audioName == null) {
            audioName = audioId;
        }

        if (!StringUtil.isEmpty(newAudioPath)) {
            final File f = new File(newAudioPath);
            // A zero-length file is treated as absent, and the code falls through to the remote
            // sources.
            if (f.exists() && f.length() > 0) {
                startAudio(newAudioPath, null, audioName, newAudioId, false, view);
                return;
            }
        }

        if (StringUtil.isEmpty(newAudioUrl)) {
            resetAudio();
            return;
        }

        // The mapping is looked up by the tag id (audioId), but the attachment's own id is what
        // gets tracked.
        String audioPath = audioPlayer != null ? audioPlayer.getMappedId(audioId) : null;
        if (StringUtil.isEmpty(audioPath)) {
            startAudio(null, newAudioUrl, audioName, newAudioId, true, view);
            return;
        }

        // A stale mapping whose file is gone or empty also falls back to the remote URL.
        File f = new File(audioPath);
        if (!f.exists() || f.length() <= 0) {
            startAudio(null, newAudioUrl, audioName, newAudioId, true, view);
            return;
        }

        startAudio(audioPath, null, audioName, newAudioId, false, view);
    }

    /**
     * Runs whenever the holder binds an audio row. Rows can be rebound, so each bubble is reset
     * unless it shows the tracked clip. The tracked clip's bubble gets the current animation and
     * becomes playingView.
     */
    private void refreshAudioState(View container, Object obj) {
        if (container == null) {
            return;
        }
        AudioBubbleView quickResourceView = (AudioBubbleView) container;
        ContentQueries.Attachment a = (ContentQueries.Attachment) obj;
        // A row bound with no attachment cannot be the tracked clip.
        if (a == null) {
            quickResourceView.resetPlayback();
            return;
        }

        if (StringUtil.isEqual(a.getAttachId(), playingAudioId)
                || StringUtil.isEqual(a.getLocalUri(), playingAudioPath)
                || StringUtil.isEqual(a.getRemoteUri(), playingAudioUrl)) {
            if (playingStarted) {
                quickResourceView.startAnimation();
            } else {
                quickResourceView.pauseAnimation();
            }
            playingView = container;
        } else {
            quickResourceView.resetPlayback();
        }
    }

    /**
     * Exactly one of newAudioPath and newAudioUrl is non-null in every call from this class. The
     * old bubble is reset before the state is re-pointed, so two bubbles never animate together.
     */
    private void startAudio(String newAudioPath, String newAudioUrl, String audioName, String audioId, boolean started, View view) {
        View playStatusView = playingView;
        if (playStatusView != null) {
            ((AudioBubbleView) playStatusView).resetPlayback();
        }

        playingAudioId = audioId;
        playingAudioPath = newAudioPath;
        playingAudioUrl = newAudioUrl;
        playingView = view;
        playingStarted = started;

        // The controller is created on first use only when none was supplied through
        // setAudioPlayCtrl.
        if (audioPlayer == null) {
            audioPlayer = new AudioBubbleView.AudioPlayController(getContext(), this);
        }

        audioPlayer.play(newAudioPath, newAudioUrl, audioName, audioId);
        if (view != null) {
            AudioBubbleView quickResourceView = (AudioBubbleView) view;
            if (started) {
                quickResourceView.startAnimation();
            } else {
                quickResourceView.pauseAnimation();
            }
        }
    }

    /**
     * Needs the tagged message and a parentId. Empty or listed type codes open the sender's member
     * page. Online course types open a category-12 search with the category name and id. Every
     * other type opens a category-2 search filtered by message type.
     */
    private void onAvatarClicked(View v) {
        MessageDetail message = (MessageDetail) v.getTag();
        if (message == null) {
            return;
        }
        if (parentId == null) {
            return;
        }
        String type = message.getType();
        // bind uses this same code list, plus online course codes, to choose between avatar and
        // app icon. Change both together.
        if (StringUtil.isEmpty(type)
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
            openNormalPage(message.getFromUserId(), parentId, groupId, userId, message.getFromUserName(), message.getFromUserAvatar(), listType);
        } else if (Utility.isOnlineCourseCode(type)) {
            if (host == null) {
                return;
            }
            String categoryId = message.getCategoryId();
            SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, parentId, listType, userId, message.getCategoryName(), categoryId);
            options.setCategory(12);
            options.setMessageType(type);
            host.startActivity(SearchMessage.createIntentWithOptions(getContext(), options));
        } else {
            if (host == null) {
                return;
            }
            SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, parentId, listType, userId);
            options.setCategory(2);
            options.setMessageType(type);
            host.startActivity(SearchMessage.createIntentWithOptions(getContext(), options));
        }
    }

    @Override
    public String getUrl(ContentQueries.Attachment attachment) {
        return attachment.getType();
    }

    /**
     * Name taps reuse the mention path, opening the sender's member page.
     */
    protected void onNameClicked(View v) {
        MessageDetail message = (MessageDetail) v.getTag();
        if (message == null) {
            return;
        }
        onMentionClick(message.getFromUserId(), message.getFromUserName());
    }

    /**
     * Prefers the local file when it exists, otherwise the full remote URL. This path always
     * attaches the watch-time URL, while onItemClick7 attaches it only for certain list types.
     */
    @Override
    public void onVideoClick(ContentQueries.Attachment attachment, String msgId) {
        if (host == null) {
            return;
        }
        if (attachment == null) {
            return;
        }
        String lUrl = attachment.getLocalUri();
        String url;
        if (!StringUtil.isEmpty(lUrl) && new File(lUrl).exists()) {
            url = lUrl;
        } else {
            url = UrlHelper.ApiUrls.getFullUrl(attachment.getRemoteUri());
        }

        Intent intent = VideoPlayer.newIntent(getContext(), ClassTreeContract.AttaUris.attaUri, msgId, url,
                attachment.getName(), attachment.getAttachId(), true);
        VideoPlayer.putExtraUrl(intent, "/rest/subjectmerge/modify/watchtime.json");
        host.startActivity(intent);
    }

    /**
     * Opens the message's image viewer at the tapped position, with saving and the index bar
     * enabled.
     */
    @Override
    public void onCardClick(MessageDetail message, int position) {
        if (host == null) {
            return;
        }
        if (message == null) {
            return;
        }

        Intent intent = ViewImages.newIntentForMessage(getContext(), message.getMsgId(), position);
        ViewImages.putSaveEnabled(intent, true);
        ViewImages.putShowIndexBar(intent, true);
        host.startActivity(intent);
    }

    /**
     * bind calls this last. It hides the header of the card's own holder field.
     */
    protected void hideCardExtra(MessageDetail message, MessageViewHolder cardHolder) {
        View header = this.cardHolder.headerView;
        if (header != null) {
            header.setVisibility(GONE);
        }
    }

    /**
     * Requires onFinishInflate to have run. The order is: store context ids, reset per-bind lists,
     * choose the icon, then bind title, date, text, audios, summary, images, attachments and
     * favorite state. Finally it hides the favorite button, bottom actions and header.
     */
    public void bind(BaseFragment host, MessageDetail message,
                     String stopPlayback, String url, String groupId, String parentId, String userId, String listType) {
        this.groupId = groupId;
        this.parentId = parentId;
        this.userId = userId;
        this.listType = listType;
        this.host = host;
        this.stopPlayback = stopPlayback;

        Context context = getContext();
        this.message = message;

        setVisibility(VISIBLE);

        screenWidth = EmojiSpanHelper.FaceParserFactory.getScreenWidth(getContext());

        failedImageUrls = new ArrayList<>();
        expandViews = new ArrayList<>();

        String action = message.getType();
        boolean isSpecialNotifyType = MessageManager.isSpecialNotifyType(action);
        // Listed types and online course codes show the sender's avatar. Other types show the
        // group app's icon, using the normal and pressed URLs from queryGroupAppDetail.
        if (cardHolder.iconView != null ) {
            if (StringUtil.isEmpty(action)
                    || "1035".equals(action)
                    || "1023".equals(action)
                    || "1024".equals(action)
                    || "1025".equals(action)
                    || "1026".equals(action)
                    || "1027".equals(action)
                    || "1028".equals(action)
                    || "1041".equals(action)
                    || "1068".equals(action)
                    || "8000".equals(action)
                    || "1159".equals(action)
                    || Utility.isOnlineCourseCode(action)) {
                ImageLoaderUtils.displayAvatar(cardHolder.iconView, message.getFromUserAvatar());
            } else {
                if (imageUrl == null) {
                    ContentQueries.GroupApp app = GroupManager.queryGroupAppDetail(context, parentId, action, stopPlayback);
                    if (app != null) {
                        imageUrl = app.getMsgIconNormal();
                        extraText = app.getMsgIconPressed();
                        extraValue = app.getName();
                    }
                    // Defaulting to empty strings keeps imageUrl non-null, so a missing app is not
                    // queried again on the next bind.
                    if (imageUrl == null) {
                        imageUrl = "";
                    }
                    if (extraText == null) {
                        extraText = "";
                    }
                }
                ImageLoaderHelper.getInstance(context).displayImage(cardHolder.iconView, imageUrl, extraText);
            }
            // The tag carries the message to onAvatarClicked through onClick.
            cardHolder.iconView.setTag(message);
            cardHolder.iconView.setOnClickListener(this);
        }

        cardHolder.favoriteButton.setVisibility(GONE);
        cardHolder.bindTitleItem(context, message, extraValue, listType, this);

        cardHolder.nameText.setTag(message);

        cardHolder.dateView.setText(TimeFormatUtil.formatRelativeDateTime(context, message.getCreateTime()));

        screenWidth = EmojiSpanHelper.FaceParserFactory.getScreenWidth(getContext());
        cardHolder.bindExpandableText(host, message, context, screenWidth, this, this, null, null, null, false, null, 7, null, stopPlayback);
        cardHolder.bindAudios(message, !isSpecialNotifyType, this, null, this, this);
        cardHolder.bindSummary(context, message, true, null, this);

        TextView businessNameText = cardHolder.businessNameText;
        if (businessNameText != null) {
            businessNameText.setTag(message);
        }

        // Online course messages pass false and no remembered ids. Other messages pass the
        // special-notify flag and rememberedExpandIds.
        if (Utility.isOnlineCourseCode(message.getType())) {
            cardHolder.bindImages(message, this, this, failedImageUrls, false, null);
        } else {
            cardHolder.bindImages(message, this, this, failedImageUrls, isSpecialNotifyType, rememberedExpandIds);
        }

        cardHolder.bindAttachments(message, this, expandViews, this, false, this, stopPlayback);
        cardHolder.updateFavoriteState(message, stopPlayback);
        cardHolder.bottomActionView.setVisibility(GONE);
        hideCardExtra(message, cardHolder);
    }


    /**
     * Link attachments are ignored. Videos open VideoPlayer. Office or text files open ViewWebPage
     * on the /commons/file/view/ URL built from the remote URI. Everything else goes to
     * FileViewLauncher with the full URL and the parsed size.
     */
    @Override
    public void onItemClick7(AttachmentsView attachmentsView, View container, Object data, Object resourceInfo) {
        if (resourceInfo == null) {
            return;
        }
        ContentQueries.Attachment a = (ContentQueries.Attachment) resourceInfo;
        String type = a.getType();
        if ("url".equals(type)) {
            return;
        }

        if ("video".equals(type)) {
            if (host == null) {
                return;
            }
            String lUrl = a.getLocalUri();
            String url;
            if (!StringUtil.isEmpty(lUrl) && new File(lUrl).exists()) {
                url = lUrl;
            } else {
                url = UrlHelper.ApiUrls.getFullUrl(a.getRemoteUri());
            }

            Intent intent = VideoPlayer.newIntent(getContext(), ClassTreeContract.AttaUris.attaUri, null, url,
                    a.getName(), a.getAttachId(), true);

            // data is cast to MessageDetail. Type "1074" turns off play-time sync and forces
            // landscape, and the watch-time URL is added only for list types "12", "13" and "14".
            if ("1074".equals(((MessageDetail) data).getType())) {
                VideoPlayer.putSyncPlayTime(intent, false);
                VideoPlayer.putLandscape(intent, true);
            } else {
                if ("12".equals(listType)
                        || "13".equals(listType)
                        || "14".equals(listType)) {
                    VideoPlayer.putExtraUrl(intent, "/rest/subjectmerge/modify/watchtime.json");
                }
            }
            host.startActivity(intent);
            return;
        }

        String url = a.getRemoteUri();
        String name = a.getName();
        if (Utility.isOfficeOrTextFile(name)) {
            Intent intent = ViewWebPage.newIntent(host.getActivity(), name,
                    UrlHelper.ApiUrls.formatUrl("/commons/file/view/%1$s", new Object[]{url}));
            ViewWebPage.putAttachmentId(intent, a.getAttachId());
            ViewWebPage.putAttachmentUri(intent, ClassTreeContract.AttaUris.attaUri);
            host.startActivity(intent);
            return;
        }
        if (!StringUtil.isEmpty(url)) {
            url = UrlHelper.ApiUrls.getFullUrl(url);
        }
        String sizeStr = a.getSize();
        // The size stays 0 when the string is empty or not a number. For example, "2048" gives
        // 2048 and "2 KB" gives 0 after the stack trace is printed.
        long size = 0l;
        if (!StringUtil.isEmpty(sizeStr)) {
            try {
                size = Long.parseLong(sizeStr);
            } catch (Exception re) {
                re.printStackTrace();
            }
        }
        FileViewLauncher.openFileForResult(host, ClassTreeContract.AttaUris.attaUri, a.getAttachId(),
                url, a.getLocalUri(), a.getName(), size, true, 0);
    }

    @Override
    public void onPlayError(AudioBubbleView.AudioPlayController controller, String path) {
        resetAudio();
    }

    /**
     * A failure is ignored unless it belongs to the tracked clip, so a late failure from an older
     * download does not stop a newer clip.
     */
    @Override
    public void onDownloadFailed(AudioBubbleView.AudioPlayController controller, String messageId, String message) {
        if (!messageId.equals(playingAudioId)) {
            return;
        }
        resetAudio();
    }

    @Override
    public void onDownloadSucceeded(AudioBubbleView.AudioPlayController controller, String messageId, String name, String file) {
        if (messageId.equals(playingAudioId)) {
            startAudio(file, null, name, messageId, false, playingView);
        }
    }


    /**
     * In evaluate mode, the viewer gets a fresh list holding only remote URIs and opens at index
     * 0. Otherwise MessageCardHelper handles the tap.
     */
    @Override
    public void onImageClick(ImagesView v, View container) {
        if (host == null) {
            return;
        }
        if (fromEvaluate) {
            if (message == null) {
                return;
            }
            ArrayList<ViewImage> images = new ArrayList<>();
            for (ContentQueries.Attachment a : message.getImages()) {
                ViewImage image =new ViewImage();
                image.setRemoteUri(a.getRemoteUri());
                images.add(image);
            }
            Intent intent = ViewImages.newIntentForImages(host.getActivity(), images, 0);
            ViewImages.putSaveEnabled(intent, true);
            host.getActivity().startActivity(intent);
        } else {
            MessageCardHelper.onImageClick(host, getContext(), message, v, container);
        }
    }

    /**
     * Same as onImageClick, but opens at the tapped position and shows the index bar.
     */
    @Override
    public void onImageItemClick(ImagesView v, AdapterView<?> parent, View view, int position) {
        if (host == null) {
            return;
        }
        if (fromEvaluate) {
            if (message == null) {
                return;
            }
            ArrayList<ViewImage> images = new ArrayList<>();
            for (ContentQueries.Attachment a : message.getImages()) {
                ViewImage image =new ViewImage();
                image.setRemoteUri(a.getRemoteUri());
                images.add(image);
            }
            Intent intent = ViewImages.newIntentForImages(host.getActivity(), images, position);
            ViewImages.putSaveEnabled(intent, true);
            ViewImages.putShowIndexBar(intent, true);
            host.getActivity().startActivity(intent);
        } else {
            MessageCardHelper.onImageItemClick(host, getContext(), message, v, parent, view, position);
        }
    }

    /**
     * A row with no attachment stops playback. The id stored under R.id.tag_obj on the audio list
     * is used for the mapping lookup and the clip name.
     */
    @Override
    public void onAudioClick(MessageAudiosView v, View container, View view, Object data) {
        ContentQueries.Attachment attachment = (ContentQueries.Attachment) data;
        if (attachment == null) {
            resetAudio();
            return;
        }

        playAudioMessage(container, view, attachment, (String) v.getTag(R.id.tag_obj), null);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {

    }

    /**
     * Does nothing once the fragment is detached. It records a URI only for IO errors caused by
     * FileNotFoundException, and never adds the same URI twice, so bindImages can tell which
     * images are unavailable.
     */
    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if (!host.isAdded()) {
            return;
        }
        if (failReason != null && failedImageUrls != null) {
            FailReason.FailType type = failReason.getType();
            Throwable cause = failReason.getCause();
            if (type == FailReason.FailType.IO_ERROR && (cause instanceof FileNotFoundException)) {
                if (!failedImageUrls.contains(imageUri)) {
                    failedImageUrls.add(imageUri);
                }
            }
        }
    }

    /**
     * Opens the member page only when both parentId and the host are set.
     */
    @Override
    public void onMentionClick(String userId, String userName) {
        if (parentId != null && host != null) {
            host.startActivity(NormalActivity.newMemberDetailIntent(getContext(), userId, parentId, userName, false));
        }

    }

    @Override
    public void onMentionClickWithExtra(String userId, String userName, String listValue) {

    }

    /**
     * Mentions inside replies follow the same path as top-level mentions.
     */
    @Override
    public void onMentionClickInReply(String userId, String userName, ReplyListView replyListView) {
        onMentionClick(userId, userName);
    }

    /**
     * Called from onAvatarClicked; opens the member-detail intent for the given sender.
     */
    protected void openNormalPage(String fromUserId, String parentId, String groupId, String userId, String userName, String fromUserAvatar,String listType) {
        if (host == null) {
            return;
        }
        Context c = getContext();
        host.startActivity(NormalActivity.newMemberDetailIntent(c, fromUserId, parentId, userName, false));
    }

    @Override
    public int getCount(ContentQueries.Attachment attachment) {
        return attachment.getDownloadCount();
    }

    @Override
    public void onPlayComplete(AudioBubbleView.AudioPlayController controller, String path) {
        resetAudio();
    }

    @Override
    public void onAudioBind(MessageAudiosView v, View container, View view, Object data) {
        refreshAudioState(view, data);
    }

    /**
     * Returns the download rate, falling back to the parsed size string when the rate is below 1.
     * For example, rate 0 with size "512" gives 512, and rate 0 with size "abc" gives 0.
     */
    @Override
    public long getValue(ContentQueries.Attachment attachment) {
        long size = attachment.getDownloadRate();
        if (size < 1) {
            String sizeStr = attachment.getSize();
            if (!StringUtil.isEmpty(sizeStr)) {
                try {
                    return Long.parseLong(sizeStr);
                } catch (Exception re) {
                }
            }
        }
        return size;
    }

    @Override
    public void onTopicClick(String text, View widget) {
        if (parentId == null || host == null) {
            return;
        }
        SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, parentId, listType, userId);
        options.setCategory(1);
        options.setKeyword(text);
        host.startActivity(SearchMessage.createIntentWithOptions(getContext(), options));
    }

    @Override
    public boolean isFinished(ContentQueries.Attachment attachment) {
        return false;
    }

    @Override
    public String getTitle(ContentQueries.Attachment attachment) {
        // A null name becomes an empty string.
        return StringUtil.emptyIfNull(attachment.getName());
    }

    @Override
    public String getExtension(ContentQueries.Attachment resourceInfo) {
        return resourceInfo.getName();
    }

    @Override
    public long getProgress(ContentQueries.Attachment a) {
        return a.getId();
    }

    @Override
    public int getStatus(ContentQueries.Attachment attachment) {
        return attachment.getLocalStatus();
    }

    /**
     * Returns 0 for an empty size string or one that does not parse.
     */
    @Override
    public long getSize(ContentQueries.Attachment resourceInfo) {
        String strSize = resourceInfo.getSize();
        if (!StringUtil.isEmpty(strSize)) {
            try {
                return Long.parseLong(strSize);
            } catch (Exception re) {
                re.printStackTrace();
            }
        }
        return 0;
    }


    /**
     * Dispatches by view id. Business-name taps act only for online course types, opening a
     * category-12 search titled with the category name.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.avatar) {
            onAvatarClicked(v);
        } else if (id == R.id.name) {
            onNameClicked(v);
        } else if (id == R.id.business_name) {
            if (host == null) {
                return;
            }
            MessageDetail message = (MessageDetail) v.getTag();
            if (message != null) {
                String type = message.getType();
                if (Utility.isOnlineCourseCode(type)) {
                    String categoryId = message.getCategoryId();
                    SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, parentId, listType, userId, message.getCategoryName(), categoryId);
                    options.setTitle(message.getCategoryName());
                    options.setCategory(12);
                    options.setMessageType(type);
                    host.startActivity(SearchMessage.createIntentWithOptions(getContext(), options));
                }
            }
        }
    }

    /**
     * Builds the holder once the child views exist; bind depends on it.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        View convertView = findViewById(R.id.card_item);

        cardHolder = new MessageViewHolder(convertView);
    }

    /**
     * The supplied controller replaces any existing one; startAudio creates its own only when none
     * is set.
     */
    public void setAudioPlayCtrl(AudioBubbleView.AudioPlayController controller) {
        audioPlayer = controller;
    }

    public void setFromEvaluate(boolean fromEvaluate) {
        this.fromEvaluate = fromEvaluate;
    }

    /**
     * Only the reference is kept, so later changes to the list are seen by the next bind.
     */
    public void setRememberExpandImagesMsgIds(ArrayList<String> expandImagesMsgIds) {
        this.rememberedExpandIds = expandImagesMsgIds;
    }
}
