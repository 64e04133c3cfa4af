/*
 * Shows one message as a card inside a panel that hides when its footer is tapped, and handles the
 * interactions on it: mentions and topics in the text, audio bubbles, images, videos and file
 * attachments. bind() stores the host fragment, the group and owner ids and the message, loads the
 * message's attachments, then passes this view to the card holder as the listener and value getter
 * for each section. bind must run after inflation and before any click, since the handlers use
 * host and ownerId. Audio goes through one lazily created controller. The fields currentAudioId,
 * currentFilePath, currentUrl, playingView and startOnPlay describe the single clip now playing,
 * so repeat taps, rebinding and download callbacks can all find it.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageQueries;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries.Attachment;
import cn.soldalix.groups.logic.content.ContentQueries.GroupInfo2;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.fragment.ResourceMessageHelper;
import cn.soldalix.groups.utils.FileViewLauncher;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * 批注View
 */
public class PostilView extends RelativeLayout implements MentionUtils.MentionSpan.MentionClickListener,
        TopicSpans.TopicClickableSpan.OnTopicClickListener,
        View.OnClickListener,
        MessageAudiosView.AudioValueGetter<Attachment>,
        MessageAudiosView.AudioClickListener2,
        MessageAudiosView.AudioDeleteListener,
        MessageAudiosView.OnAudioBindListener,
        AudioBubbleView.AudioPlayController.PlayListener,
        ImagesView.ImageActionListener,
        ImageLoadingListener,
        AttachmentsView.ValueGetter<Attachment>,
        AttachmentsView.AttachmentClickListener,
        VideoView.VideoClickListener,
        Response.ResponseListener, Handler.Callback {

    private TextView titleView;

    /**
     * Built from the card_item child in onFinishInflate; bind() uses it, so bind must not run
     * before inflation has finished.
     */
    private MessageViewHolder cardHolder;

    // 正在播放音频的播放视图
    private View playingView;
    // 当前音频参数
    private String currentAudioId;
    private String currentFilePath;
    private String currentUrl;

    /**
     * True while the current clip is being fetched from its URL instead of played from a local
     * file; bubbles then show the paused animation until the download succeeds.
     */
    private boolean startOnPlay;

    /**
     * Screen width handed to the card text binding in bind().
     */
    private int cardWidth;

    private AudioBubbleView.AudioPlayController audioPlayer;

    private MessageDetail message;
    private BaseFragment host;

    private String groupId;
    /**
     * Created anew on each bind() and filled by the card holder with the attachment views it
     * builds.
     */
    private ArrayList<View> attachmentViews;

    /**
     * URIs whose image load failed because the file was not found; this is the list bind() hands
     * to bindImages.
     */
    private ArrayList<String> failedImagePaths;
    private String ownerId;

    public PostilView(Context context) {
        super(context);
        new Handler(this);
    }

    public PostilView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new Handler(this);
    }

    public PostilView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new Handler(this);
    }

    public PostilView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        new Handler(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        final View cardView = findViewById(R.id.card_item);
        cardHolder = new MessageViewHolder(cardView);

        // Tapping the footer hides the whole panel (see onClick).
        findViewById(R.id.footer).setOnClickListener(this);
        this.titleView = (TextView) findViewById(R.id.title);
    }

    /**
     * 播放音频气泡
     *
     * @param v 点击的视图
     */
    private synchronized void playAudioBubble(View v, View bubbleView, Attachment attachment, String time, String filePath) {

        // Picks how to play the tapped attachment. A tap on the clip already playing stops it.
        // Otherwise a non-empty local file plays directly; failing that, a file the controller has
        // already cached under this time key; and only as a last resort the remote URL, flagged
        // startOnPlay so the bubble waits in its paused state.
        final String attachId = attachment.getAttachId();
        String strFilePath = attachment.getLocalUri();
        final String url = attachment.getRemoteUri();

        // 重复点击. 停止播放
        if (StringUtil.isEqual(attachId, currentAudioId)
                || StringUtil.isEqual(strFilePath, currentFilePath)
                || StringUtil.isEqual(url, currentUrl)) {

            // A match on any one of id, local path or URL counts as a repeat tap, so the call
            // toggles playback off.
            stopAudio();
            return;
        }

        // With neither a local path nor a URL there is nothing to play; stopping still clears any
        // previous clip.
        if (StringUtil.isEmpty(strFilePath)
                && StringUtil.isEmpty(url)) {
            stopAudio();

            return;
        }

        File file;

        // A missing or zero-length local file is treated like no file, and the URL is tried
        // instead.
        if (StringUtil.isEmpty(strFilePath)
                || !(file = new File(strFilePath)).exists()
                || file.length() <= 0) {

            if (StringUtil.isEmpty(url)) {
                stopAudio();

                return;
            }

            // The controller maps the time key to a previously downloaded file; before any
            // controller exists there can be no mapping.
            strFilePath = audioPlayer == null ? null : audioPlayer.getMappedId(time);
            if (StringUtil.isEmpty(strFilePath)) {

                // The key passed on is the filePath argument when given, else the time key;
                // onAudioClick always passes null, so it is the audio list's tag_obj value.
                startAudioPlayback(null, url, (filePath != null ? filePath : time), attachId, true, bubbleView);
                return;
            }

            file = new File(strFilePath);
            if (!file.exists() || file.length() <= 0) {
                startAudioPlayback(null, url, (filePath != null ? filePath : time), attachId, true, bubbleView);
                return;
            }
        }

        // A usable local file plays at once, so startOnPlay is false and the bubble animates.
        startAudioPlayback(strFilePath, null, (filePath != null ? filePath : time), attachId, false, bubbleView);
    }

    @Override
    public void onAudioClick(MessageAudiosView parent, View moreTextView, View v, Object a) {
        // A null attachment stops any playback instead of starting a new clip.
        final Attachment attachment = (Attachment) a;
        if (attachment == null) {
            stopAudio();

            return;
        }

        playAudioBubble(moreTextView, v, attachment, (String) parent.getTag(R.id.tag_obj), null);
    }

    @Override
    public void onAudioBind(MessageAudiosView parent, View moreTextView, View v, Object a) {
        // Called as the audio list binds each bubble, so recycled bubbles stay in step with what
        // is playing.
        updateAudioBubble(v, a);
    }

    private void updateAudioBubble(View view, Object object) {
        // A bubble for any other attachment is reset, clearing state left from reuse. The bubble
        // for the current clip gets the paused or running animation that startOnPlay calls for and
        // becomes playingView, so a later stop resets the view actually on screen.
        if (view == null) {
            return;
        }
        AudioBubbleView bubbleView = (AudioBubbleView) view;
        Attachment a = ((Attachment) object);
        if (a == null || (!(StringUtil.isEqual(a.getAttachId(), currentAudioId) || StringUtil.isEqual(a.getLocalUri(), currentFilePath) || StringUtil.isEqual(a.getRemoteUri(), currentUrl)))) {
            bubbleView.resetPlayback();
            return;
        }

        if (startOnPlay) {
            bubbleView.pauseAnimation();
        } else {
            bubbleView.startAnimation();
        }
        playingView = view;
    }


    /**
     * 开始播放音频
     *
     * @param filePath 文件路径
     * @param url 地址
     * @param id 唯一标识
     * @param v 点击的视图
     */
    private void startAudioPlayback(String filePath, String url, String time, String id, boolean startOnPlay, View v) {

        // The previous bubble is reset before the fields are overwritten, so at most one bubble
        // shows playback. onDownloadSucceeded calls this again with the same id and view, so there
        // the reset and the restart happen on one bubble.
        if (playingView != null) {
            AudioBubbleView audioBubbleView = (AudioBubbleView) playingView;
            audioBubbleView.resetPlayback();
        }
        currentAudioId = id;
        currentFilePath = filePath;
        currentUrl = url;
        playingView = v;

        this.startOnPlay = startOnPlay;
        // Created once and reused; stopAudio only releases it and leaves the field set.
        if (audioPlayer == null) {
            audioPlayer = new AudioBubbleView.AudioPlayController(getContext(), this);
        }

        audioPlayer.play(filePath, url, time, id);

        if (v != null) {
            AudioBubbleView audioBubbleView = (AudioBubbleView) v;
            // startOnPlay true means the clip is still being fetched, so the bubble shows the
            // paused state until onDownloadSucceeded restarts it from the local file.
            if (startOnPlay) {
                audioBubbleView.pauseAnimation();
            } else {
                audioBubbleView.startAnimation();
            }
        }
    }

    /**
     * 停止播放
     */
    private void stopAudio() {
        // Releases the controller but keeps the instance for the next play, then clears all three
        // keys so no later tap or bind matches the stopped clip.
        if (audioPlayer != null) {
            audioPlayer.release();
        }

        currentAudioId = null;
        currentFilePath = null;
        currentUrl = null;
        if (playingView != null) {
            AudioBubbleView audioBubbleView = (AudioBubbleView) playingView;
            audioBubbleView.resetPlayback();
            playingView = null;
        }
    }

    /**
     * For the owner to call when the panel goes away: it releases the player and empties the lists
     * made by bind. The current-clip fields are left as they are.
     */
    public void release() {
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        if (attachmentViews != null) {
            attachmentViews.clear();
        }
        if (failedImagePaths != null) {
            failedImagePaths.clear();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.footer) {
            setVisibility(GONE);
        }
    }

    @Override
    public void onImageItemClick(ImagesView parent, AdapterView<?> adapterView, View view, int position) {
        // When the message has images, opens the full-screen viewer over all their remote URIs at
        // the tapped position, with saving and the index bar on; tapping the third of five images
        // opens at index 2. Only a message with no listed images falls back to the shared resource
        // helper.
        MessageDetail messageDetail = message;
        if (messageDetail == null) {
            return;
        }
        ArrayList<ViewImage> data = new ArrayList<ViewImage>();

        List<Attachment> images = messageDetail.getImages();
        if (images != null && !images.isEmpty()) {
            for (Attachment attachment : images) {
                ViewImage vi = new ViewImage();
                vi.setRemoteUri(attachment.getRemoteUri());
                data.add(vi);
            }

            if (!data.isEmpty()) {
                // host is set only by bind, so this handler relies on bind having run.
                Intent intent = ViewImages.newIntentForImages(host.getActivity(), data, position);
                ViewImages.putSaveEnabled(intent, true);
                ViewImages.putShowIndexBar(intent, true);
                host.getActivity().startActivity(intent);
                return;
            }
        }

        ResourceMessageHelper.onImageItemClick(host, getContext(), messageDetail, parent, adapterView, view, position);
    }

    @Override
    public void onImageClick(ImagesView parent, View view) {
        // Same as onImageItemClick, except that it always opens at the first image and shows no
        // index bar.
        final MessageDetail messageDetail = message;
        if (messageDetail == null) {
            return;
        }
        ArrayList<ViewImage> data = new ArrayList<ViewImage>();

        List<Attachment> images = messageDetail.getImages();
        if (images != null && !images.isEmpty()) {
            for (Attachment attachment : images) {
                ViewImage vi = new ViewImage();
                vi.setRemoteUri(attachment.getRemoteUri());
                data.add(vi);
            }

            if (!data.isEmpty()) {
                Intent intent = ViewImages.newIntentForImages(host.getActivity(), data, 0);
                ViewImages.putSaveEnabled(intent, true);
                host.getActivity().startActivity(intent);
                return;
            }
        }

        ResourceMessageHelper.onImageClick(host, getContext(), messageDetail, parent, view);
    }


    @Override
    public boolean handleMessage(Message msg) {
        // Returning false leaves every message unhandled by this callback.
        return false;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Results that arrive after the fragment is detached are ignored; host must already be set
        // by bind.
        if (!host.isAdded()) {
            return;
        }
        // Only IO errors caused by a missing file are recorded, each URI once, in the list bind
        // gave to bindImages.
        if (failReason != null && failedImagePaths != null && failReason.getType() == FailReason.FailType.IO_ERROR) {
            // IO流异常

            final Throwable e = failReason.getCause();
            if (e instanceof FileNotFoundException && !failedImagePaths.contains(imageUri)) {
                // 文件不存在
                failedImagePaths.add(imageUri);
            }
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }

    /**
     * 点击某个资源
     */
    @Override
    public void onItemClick7(AttachmentsView listView, View view, Object t, Object extra) {
        // extra carries the tapped Attachment and t the message. Dispatch is by attachment type:
        // url, then video, then anything else as a file.
        if (extra == null) {
            return;
        }

        final Attachment attachment = (Attachment) extra;
        final String type = attachment.getType();
        if ("url".equals(type)) {
            // 转向连接

            final String url = attachment.getRemoteUri();
            // An empty URL makes the tap do nothing.
            if (!StringUtil.isEmpty(url)) {
                Intent intent = ViewWebPage.newIntent(getContext(), StringUtil.nullToEmpty(attachment.getName()), url);
                host.startActivity(intent);
            }
            return;
        }

        if ("video".equals(type)) {
            // 播放视频

            attachment.getLocalStatus();
            // Plays the local copy when its path exists on disk, otherwise the remote URI expanded
            // to a full API URL.
            final String strFilePath = attachment.getLocalUri();
            final String playUrl = StringUtil.isEmpty(strFilePath) || !(new File(strFilePath)).exists() ?
                    UrlHelper.ApiUrls.toFullUrl(attachment.getRemoteUri()) : strFilePath;

            Intent intent = VideoPlayer.newIntent(getContext(), ClassTreeContract.AttaUris.attaUri, null, playUrl,
                    attachment.getName(), attachment.getAttachId(), true);
            // For messages of type 1074 the player neither syncs play time nor stays in portrait.
            if ("1074".equals(((MessageDetail) t).getType())) {
                VideoPlayer.putSyncPlayTime(intent, false);
                VideoPlayer.putLandscape(intent, true);
            }
            host.startActivity(intent);
            return;
        }


        String downloadUrl = attachment.getRemoteUri();
        String filePath = attachment.getName();
        // 打开文件
        if (Utility.isOfficeOrTextFile(filePath)) {
            Intent intent = ViewWebPage.newIntent(host.getActivity(), filePath, UrlHelper.ApiUrls.format("/commons/file/view/%1$s", downloadUrl));
            ViewWebPage.putAttachmentId(intent, attachment.getAttachId());
            ViewWebPage.putAttachmentUri(intent, ClassTreeContract.AttaUris.attaUri);
            host.startActivity(intent);
        } else {
            if (!StringUtil.isEmpty(downloadUrl)) {
                downloadUrl = UrlHelper.ApiUrls.toFullUrl(downloadUrl);
            }
            // Size stays 0 when the string is missing or not a number; a parse error is only
            // printed.
            long sizeLong = 0;
            String size = attachment.getSize();
            if (!StringUtil.isEmpty(size)) {
                try {
                    sizeLong = Long.parseLong(size);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            FileViewLauncher.openFileForResult(host, ClassTreeContract.AttaUris.attaUri, attachment.getAttachId(), downloadUrl, attachment.getLocalUri(), attachment.getName(), sizeLong, true, 0);
        }

    }

    /**
     * 播放错误回调
     */
    @Override
    public void onPlayError(AudioBubbleView.AudioPlayController controller, String attachid) {
        // Both an error and normal completion reset the bubble and clear the current clip.
        stopAudio();
    }

    /**
     * 播放后触发
     */
    @Override
    public void onPlayComplete(AudioBubbleView.AudioPlayController controller, String attachid) {
        stopAudio();
    }

    @Override
    public void onResponse(Response response) {

    }

    /**
     * 下载失败后回调
     *
     * @param requestId 请求ID
     */
    @Override
    public void onDownloadFailed(AudioBubbleView.AudioPlayController controller, String requestId, String attachid) {
        // A download result for a clip that is no longer current is ignored; requestId must not be
        // null here.
        if (!requestId.equals(currentAudioId)) {
            return;
        }

        stopAudio();
    }

    /**
     * 下载完成后回调
     *
     * @param requestId 请求ID
     * @param filePath 文件
     */
    @Override
    public void onDownloadSucceeded(AudioBubbleView.AudioPlayController controller, String requestId, String time, String filePath) {
        if (requestId.equals(currentAudioId)) {
            // The finished download restarts the same clip from the local file with startOnPlay
            // false, reusing playingView so the waiting bubble switches to its running animation.
            startAudioPlayback(filePath, null, time, requestId, false, playingView);
        }
    }

    /**
     * The getters below give AttachmentsView values read from each Attachment.
     */
    @Override
    public int getCount(Attachment t) {
        return t.getDownloadCount();
    }

    @Override
    public String getTitle(Attachment t) {
        return t.getName();
    }

    @Override
    public void onTopicClick(String topic, View userDataView1) {
        // Needs ownerId from bind. The group is looked up by owner and group id, and if none is
        // found the click ends quietly. The search runs in category 1 with the topic text as
        // client id.
        if (ownerId == null) {
            return;
        }

        GroupInfo2 groupInfo = GroupInfo2.findByNumber(getContext(), ClassTreeContract.GUris.gUri, ownerId, groupId);
        if (groupInfo == null) {
            return;
        }
        SearchMessageFragment.SearchOptions searchParams = new SearchMessageFragment.SearchOptions(groupInfo.getGroupId(), ownerId, groupInfo.getGroupType(), groupInfo.getName());
        searchParams.setCategory(1);
        searchParams.setClientId(topic);
        host.startActivity(SearchMessage.createIntentWithOptions(getContext(), searchParams));
    }


    @Override
    public long getProgress(Attachment t) {
        return t.getLength();
    }

    @Override
    public String getExtension(Attachment t) {
        return Utility.getFileExtension(t.getName());
    }

    @Override
    public void onMentionClick(String memberId, String groupNumber) {
        // Opens member info for the mentioned member in the given group; does nothing until bind
        // has supplied ownerId.
        if (ownerId == null) {
            return;
        }
        host.startActivity(NormalActivity.createMemberInfoIntent(getContext(), memberId, ownerId, groupNumber, false));
    }

    @Override
    public void onMentionClickInReply(String memberId, String groupNumber, ReplyListView view) {
        // The reply variant ignores its extra argument and shares the same handling.
        onMentionClick(memberId, groupNumber);
    }

    @Override
    public void onMentionClickWithExtra(String memberId, String groupNumber, String name) {
        // The extra name is ignored; handling is the same as a plain mention.
        onMentionClick(memberId, groupNumber);
    }

    @Override
    public int getStatus(Attachment t) {
        return t.getLocalStatus();
    }

    @Override
    public String getUrl(Attachment t) {
        return t.getType();
    }

    @Override
    public long getSize(Attachment t) {
        // Returns 0 for an empty or non-numeric size string instead of failing.
        String size = t.getSize();
        if (!StringUtil.isEmpty(size)) {
            try {
                return Long.parseLong(size);
            } catch (Exception e) {
                return 0;
            }
        }

        return 0;
    }

    @Override
    public long getValue(Attachment t) {
        // Uses the download rate when it is at least 1, else the parsed size, and keeps the rate
        // if the size does not parse; rate 0 with size "2048" gives 2048.
        long ret = t.getDownloadRate();
        if (ret < 1 && !StringUtil.isEmpty(t.getSize())) {
            try {
                ret = Long.parseLong(t.getSize());
            } catch (Exception e) {
            }
        }

        return ret;
    }

    @Override
    public boolean isFinished(Attachment t) {
        // Always false, whatever the attachment's state.
        return false;
    }

    /**
     *  视频点击
     */
    @Override
    public void onVideoClick(Attachment t, String extra) {
        if (t == null) {
            return;
        }

        // Chooses the local file or the full remote URL as onItemClick7 does, passes extra through
        // and gives the player the watch-time path.
        final String strFilePath = t.getLocalUri();
        final String playUrl = StringUtil.isEmpty(strFilePath) || !(new File(strFilePath)).exists() ?
                UrlHelper.ApiUrls.toFullUrl(t.getRemoteUri()) : strFilePath;
        Intent intent = VideoPlayer.newIntent(getContext(), ClassTreeContract.AttaUris.attaUri, extra, playUrl,
                t.getName(), t.getAttachId(), true);
        VideoPlayer.putExtraUrl(intent, "/rest/subjectmerge/modify/watchtime.json");
        host.startActivity(intent);
    }


    /**
     * Each call replaces host, ids and message, shows the panel and starts new failed-image and
     * attachment-view lists.
     */
    public void bind(BaseFragment fragment, String groupId, String ownerId, MessageDetail detail) {
        this.message = detail;
        this.host = fragment;
        this.groupId = groupId;
        this.ownerId = ownerId;
        setVisibility(VISIBLE);
        final ArrayList<MessageDetail> ms = new ArrayList<MessageDetail>();
        ms.add(detail);
        // The detail is wrapped in a one-element list so the attachment query can fill it in
        // place; a message without an id skips the query.
        if (!StringUtil.isEmpty(detail.getMsgId())) {
            String[] msgIds = new String[1];
            msgIds[0] = detail.getMsgId();
            // 保证详细内容已载入
            MessageQueries.fillAttachments(getContext(), ClassTreeContract.AttaUris.attaUri, msgIds, groupId, ms, null);
        }

        cardWidth = EmojiSpanHelper.FaceParserFactory.getScreenWidth(getContext());
        failedImagePaths = new ArrayList<String>();
        attachmentViews = new ArrayList<View>();

        // The audio section's time offset is off for special notification types.
        boolean timeOffset = !MessageManager.isSpecialNotifyType(detail.getType());
        cardWidth = EmojiSpanHelper.FaceParserFactory.getScreenWidth(getContext());
        // This view is passed as the listener for mentions, topics, audio, images and attachments,
        // so every click on the card comes back to the handlers above.
        cardHolder.bindExpandableText(fragment, detail, getContext(), cardWidth, this, this, null,
                null, null, false, null, 7, null, R.color.white, this.groupId);
        cardHolder.bindAudios(detail, timeOffset, this, null, this, this);
        cardHolder.bindImages(detail, this, this, failedImagePaths, false, null);
        cardHolder.bindAttachments(detail, this, attachmentViews, this, false, this, this.groupId);

        titleView.setText(StringUtil.nullToEmpty(detail.getTitle()));
    }
}
