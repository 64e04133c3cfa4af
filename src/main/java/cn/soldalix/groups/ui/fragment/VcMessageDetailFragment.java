/*
 * Shows the resources filed under one parent message and lets the user play, open or copy them, or
 * push a new message under that parent. onCreate reads the arguments and onViewCreated finds the
 * views and builds the design grid adapter. onActivityCreated then builds both card list adapters
 * and sends the child-message query. handleResponse stores the reply in messages and calls
 * refreshLists, which sorts each message into the before-class list, the after-class list or the
 * design grid. The playing* fields hold the one audio item that is playing; the click handlers,
 * the player callbacks and the bubble updates all read and reset them. A scroll listener on the
 * grid fades in the title bar as the header leaves the screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.VcGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.MessageAdapter;
import cn.soldalix.groups.ui.adapter.ResourceCardAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AttachmentsView;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.ExpandTextLayout;
import cn.soldalix.groups.ui.view.ExpandTextView;
import cn.soldalix.groups.ui.view.ImagesView;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.MessageAudiosView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FileViewLauncher;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.ExtendListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the listener for its own title buttons, image grids, expandable text, audio bubbles,
 * attachment rows, the audio player and the copy menu, so every adapter built here is handed this
 * fragment for those roles.
 */
@FragmentName("VcClassSelectDetailMessageFragment")
public class VcMessageDetailFragment extends BaseFragment
        implements View.OnClickListener,
        ImagesView.ImageClickListener, ExpandTextLayout.ExpandListener,
        MessageAudiosView.AudioClickListener2,
        AttachmentsView.AttachmentClickListener,
        MessageAudiosView.AudioLongClickListener,
        AudioBubbleView.AudioPlayController.PlayListener, OptionPicker.OnOptionSelectedListener {

    /**
     * The group, the course and the parent message id all come from the arguments in onCreate;
     * msgId must parse as a long, because the query and submitMessage both call Long.parseLong on
     * it.
     */
    private String groupNumber;
    private String courseNumber;
    private String msgId;

    private View titleBar;
    private TextView titleText;
    private TextView subTitleText;

    private View messageHeaderView;
    private View beforeClassView;
    private ExtendListView beforeList;
    private View afterClassView;
    private View footerSpaceView;
    private ExtendListView afterList;
    private RecyclerView recyclerView;
    private View classDesignView;
    /**
     * Feeds the two-column RecyclerView with the design messages chosen in refreshLists; it is
     * created in onViewCreated, so it exists before any response reaches refreshLists.
     */
    private MessageAdapter resourceAdapter;
    private String extraPersonName;
    private String chapterName;
    private String contactAvatar;
    /**
     * Role of the current user in the group, resolved in onActivityCreated; "2" and the creator
     * check in openActionItem decide whether the manage screens open.
     */
    private String userRole;
    /**
     * Passed to both card adapters through setLocked.
     */
    private boolean fromVcList;

    private TextView nameText;
    private ImageView iconView;
    private TextView vcNameText;

    private AudioBubbleView.AudioPlayController audioPlayer;

    /**
     * These three lists are handed to both card adapters when the adapters are created, and
     * onDestroyView empties them.
     */
    private ArrayList<View> viewList;
    private ArrayList<String> stringList;
    private ArrayList<View> attachmentViews;
    /**
     * The last successful message list from request 1024; refreshLists rebuilds every section from
     * it.
     */
    private List<Message> messages;
    private ResourceCardAdapter beforeClassAdapter;
    private ResourceCardAdapter afterClassAdapter;
    /**
     * Defaults to -1 when the argument is missing, and only -1 shows the right title button that
     * calls submitMessage.
     */
    private int fromWhere;

    /**
     * Built lazily by showCopyMenu and reused; copyText holds the text that the copy option puts
     * on the clipboard.
     */
    private OptionPicker menuDialog;
    private String copyText;

    /**
     * State shared by onBeforeToggle and onAfterToggle: the id and measured height of the row that
     * was last collapsed, the row being expanded, and its top offset and list position.
     */
    private String lastExpandedMsgId;
    private int expandedHeight;
    private String lastSelectedId;
    private int savedScrollPos;
    private int savedTop;
    // playing info
    private String playingMediaId;
    /**
     * playingPath and playingUrl identify the current audio together with playingMediaId; a tap on
     * an item that matches any of the three stops playback instead of starting it.
     */
    private String playingPath;
    private String playingUrl;
    /**
     * Copied from the last startAudio call; it is true when playback came from a remote URL and
     * decides whether a matching bubble animates or is reset.
     */
    private boolean autoPlay;
    /**
     * The bubble view that was last started; it is reset before another one takes over, and
     * stopAudio resets it too.
     */
    private View playingBubble;

    /**
     * Read only in refreshLists: when false, the design list is emptied before display, so the
     * design section stays hidden.
     */
    private boolean keepFiles = true;

    /**
     * Clears every playing marker so that the next tap finds no match and starts fresh; the
     * controller object is kept, and startAudio reuses it.
     */
    private void stopAudio() {
        if (audioPlayer != null) {
            audioPlayer.release();
        }

        playingMediaId = null;
        playingPath = null;
        playingUrl = null;
        if (playingBubble != null) {
            ((AudioBubbleView) playingBubble).resetPlayback();
            playingBubble = null;
        }
    }

    /**
     * Copies one server media record into an attachment row; the id is stored as text, for example
     * 42 becomes "42".
     */
    private void copyMediaToItem(Context context, Media m, ContentQueries.Attachment i) {
        i.setAttachId(String.valueOf(m.getId()));
        i.setType(m.getType());
        i.setRemoteUri(m.getUrl());
        i.setName(m.getFileName());
        i.setSize(m.getSize());
        i.setStatus(m.getStatus());
        i.setRemark(m.getRemark());
        i.setExtra(m.getExtra());
        // The time is parsed as GMT; when the string is null or fails to parse, setCreateTime is
        // not called and the attachment keeps its own default.
        String createTime = m.getCreateTime();
        Date date;
        if (createTime != null) {
            date = TimeFormatUtil.parseGmtTime(context, createTime);
            if (date != null) {
                i.setCreateTime(date.getTime());
            }
        }
        // A null download rate or write time is replaced by the same fixed marker value instead of
        // being left unset.
        Long rate = m.getDownloadRate();
        if (rate != null) {
            i.setDownloadRate(rate);
        } else {
            i.setDownloadRate(-888L);
        }
        Long writeTime = m.getWriteTime();
        if (writeTime != null) {
            i.setWriteTime(writeTime);
        } else {
            i.setWriteTime(-888L);
        }
    }

    /**
     * Toggles playback for one audio attachment, preferring a non-empty local file, then a file
     * the player already mapped for this tag, and only then the remote URL.
     */
    private synchronized void playAudioItem(View parent, View view, ContentQueries.Attachment item, String tag, String key) {
        String mediaId = item.getAttachId();
        String path = item.getLocalUri();
        String url = item.getRemoteUri();
        // A second tap on the item that is playing matches on id, path or URL and stops it; path
        // is compared only when non-null.
        if (StringUtils.isSameNullable(mediaId, playingMediaId)
                || (path != null && StringUtils.isSameNullable(path, playingPath))
                || StringUtils.isSameNullable(url, playingUrl)) {
            stopAudio();
            return;
        }
        boolean hasOpt = false;
        // A local path counts only if the file exists and has more than zero bytes, so a partly
        // created empty file falls through to the remote branch.
        if (!StringUtils.isEmpty(path)) {
            File f = new File(path);
            if (f.exists() && f.length() > 0L) {
                hasOpt = true;
            }
        }

        // With no usable local file and no URL there is nothing to play, so any current audio is
        // stopped.
        if (!hasOpt) {
            if (StringUtils.isEmpty(url)) {
                stopAudio();
                return;
            } else {
                // The controller may already have downloaded this tag; getMappedId returns that
                // local path, which is played if it exists and is non-empty.
                if (audioPlayer != null) {
                    path = audioPlayer.getMappedId(tag);
                } else {
                    path = null;
                }

                if (StringUtils.isEmpty(path)) {
                    // Streams from the URL with autoPlay true, keyed by key or, when key is null,
                    // by tag; for example tag "m7" and key null give key "m7".
                    startAudio(null, url, key == null ? tag : key, mediaId, true, view);
                    return;
                } else {
                    File f = new File(path);
                    if (!f.exists() || f.length() <= 0L) {
                        startAudio(null, url, key == null ? tag : key, mediaId, true, view);
                        return;
                    }
                }
            }
        }
        // Reached with either the original local path or the mapped path from the controller, and
        // plays it with autoPlay false.
        startAudio(path, null, key == null ? tag : key, mediaId, false, view);
    }

    /**
     * Brings a bubble into line with the current playback, for example after a long press: it
     * animates only when its item matches the playing id, path or URL and the last start was from
     * a URL, and otherwise it is reset.
     */
    private void updateAudioBubble(View view, Object data) {
        if (view == null) return;
        AudioBubbleView bubbleView = (AudioBubbleView) view;
        ContentQueries.Attachment item = (ContentQueries.Attachment) data;
        if (item == null
                || (!StringUtils.isSameNullable(item.getAttachId(), playingMediaId)
                && !StringUtils.isSameNullable(item.getLocalUri(), playingPath)
                && !StringUtils.isSameNullable(item.getRemoteUri(), playingUrl))) {
            bubbleView.resetPlayback();
            return;
        }

        if (autoPlay) {
            bubbleView.startAnimation();
        } else {
            bubbleView.resetPlayback();
        }
    }

    /**
     * Fills a display item from a server message; the id and sender id become strings, and
     * recommend and msgType become "" when null.
     */
    private void fillMessageItem(MessageDetail item, Message m) {
        item.setMsgId(String.valueOf(m.getId()));
        item.setContent(m.getContent());
        item.setMsgJson(m.getMsgJson());
        item.setType(m.getType());
        item.setBusinessName(m.getBusinessName());
        item.setTitle(m.getTitle());
        item.setStatus(m.getStatus());
        item.setExtensionType(m.getExtension());
        item.setFromUserId(String.valueOf(m.getFromUserId()));
        item.setRecommend(StringUtils.nullToEmpty(m.getRecommend()));
        item.setMsgType(StringUtils.nullToEmpty(m.getMsgType()));
        // readed is copied only when the server sent it, so a null leaves the item's default.
        if (m.getReaded() != null) {
            item.setReaded(m.getReaded());
        }
        String createTime = m.getCreateTime();
        Date date;
        // An unparseable or missing time gets a fixed marker value, unlike copyMediaToItem, which
        // leaves the field unset.
        if (createTime != null && (date = TimeFormatUtil.parseGmtTime(getActivity(), createTime)) != null) {
            item.setCreateTime(date.getTime());
        } else {
            item.setCreateTime(-888L);
        }
        item.setCollectCount(m.getCollectCount() != null ? m.getCollectCount() : 0);
        // Medias are split by type: "audio" and "photo" go to their own lists, and every other
        // type, such as "video", "url" or "file", goes to attachments.
        List<Media> medias = m.getMedias();
        if (medias != null && !medias.isEmpty()) {
            ArrayList<ContentQueries.Attachment> images = null;
            ArrayList<ContentQueries.Attachment> audios = null;
            ArrayList<ContentQueries.Attachment> attachments = null;
            ContentQueries.Attachment i;
            for (Media attachment : medias) {
                String type = attachment.getType();
                // The row is added to its list before it is filled; the list holds the same
                // object, so the later copy still shows up.
                i = new ContentQueries.Attachment();
                if ("audio".equals(type)) {
                    if (audios == null) {
                        audios = new ArrayList<>();
                    }
                    audios.add(i);
                } else if ("photo".equals(type)) {
                    if (images == null) {
                        images = new ArrayList<>();
                    }
                    images.add(i);
                } else {
                    if (attachments == null) {
                        attachments = new ArrayList<>();
                    }
                    attachments.add(i);
                }
                copyMediaToItem(getActivity(), attachment, i);
            }

            // A list is set on the item only when it has at least one entry; a message without
            // photos never gets an image list from here.
            if (images != null && !images.isEmpty()) {
                item.setImages(images);
            }

            if (audios != null && !audios.isEmpty()) {
                item.setAudios(audios);
            }

            if (attachments != null && !attachments.isEmpty()) {
                item.setAttachments(attachments);
            }
        }
    }

    /**
     * Makes the given media the one that is playing: it resets the previous bubble, records the
     * new id, path, URL and bubble, and asks the controller to play.
     */
    private void startAudio(String path, String url, String tag, String id, boolean autoPlay, View bubble) {
        if (playingBubble != null) {
            ((AudioBubbleView) playingBubble).resetPlayback();
        }
        playingMediaId = id;
        playingPath = path;
        playingUrl = url;
        playingBubble = bubble;
        this.autoPlay = autoPlay;
        // The controller is created once, with this fragment as its PlayListener, so the onPlay*
        // and onDownload* callbacks arrive here.
        if (audioPlayer == null) {
            audioPlayer = new AudioBubbleView.AudioPlayController(getActivity(), this);
        }
        audioPlayer.play(path, url, tag, id);
        // onDownloadSucceeded passes a null bubble, so only the markers change in that case and
        // the adapters redraw the bubbles.
        if (bubble != null) {
            AudioBubbleView bubbleView = (AudioBubbleView) bubble;
            if (autoPlay) {
                bubbleView.startAnimation();
            } else {
                bubbleView.resetPlayback();
            }
        }
    }

    /**
     * Turns server messages into display items in the same order; null or empty input yields null,
     * which setItems treats as no rows.
     */
    private List<MessageDetail> buildItems(List<Message> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        List<MessageDetail> items = new ArrayList<MessageDetail>();

        for (Message m : list) {
            MessageDetail i = new MessageDetail();
            items.add(i);

            fillMessageItem(i, m);
        }
        return items;
    }

    /**
     * Opens a screen for action messages of type "1047" or "1069"; every other type does nothing.
     */
    private void openActionItem(MessageDetail item) {
        String type = item.getType();
        String createUserId = item.getFromUserId();
        int readed = item.getReaded();
        Intent intent;
        if ("1047".equals(type) || "1069".equals(type)) {
            // Role "2" or being the sender gives the manage path; otherwise a reader whose readed
            // flag equals ENABLED sees results, and anyone else sees the detail screen.
            if ("2".equals(userRole) || StringUtils.isEqual(createUserId, getCurrentUserId())
                    || Constants.ToggleFlag.ENABLED.intValue() == readed) {
                if ("2".equals(userRole) || StringUtils.isEqual(createUserId, getCurrentUserId())) {
                    // Sub-type "3" shows the content as plain text; every other sub-type opens
                    // push management.
                    if ("3".equals(item.getSubType())) {
                        intent = NormalActivity.newTextContentIntent(getActivity(), item.getContent());
                    } else {
                        intent = NormalActivity.newPushManageIntent(getActivity(), item.getMsgId(), groupNumber);
                        // A related id that is neither empty nor "0" makes the screen editable,
                        // but only when the current user sent the message.
                        if (!StringUtils.isEmpty(item.getRelatedId()) && !"0".equals(item.getRelatedId())) {

                            if (StringUtils.isEqual(item.getFromUserId(), getCurrentUserId())) {
                                NormalActivity.putEditable(intent, true);
                                NormalActivity.putRelatedId(intent, item.getRelatedId());
                            }
                        }
                        if ("1069".equals(item.getType())) {
                            intent.putExtra("text", item.getContent());
                        }
                    }
                } else {
                    // Example: type "1047", userRole "1", sent by someone else and readed equal to
                    // ENABLED gives the result screen, which starts here and returns before the
                    // shared startActivity.
                    intent = NormalActivity.newPushResultIntent(getActivity(), item.getMsgId(), groupNumber);
                    startActivity(intent);
                    return;
                }
            } else {
                intent = NormalActivity.newPushDetailIntent(getActivity(), groupNumber, item.getMsgId(), type);
                intent.putExtra("text", item.getContent());
            }
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick7(AttachmentsView attachmentsView, View convertView, Object identify, Object data) {
        if (data == null) return;
        final ContentQueries.Attachment item = (ContentQueries.Attachment) data;
        String type = item.getType();
        if ("url".equals(type)) {
            String uri = item.getRemoteUri();
            if (!StringUtils.isEmpty(uri)) {
                Intent intent = ViewWebPage.newIntent(getActivity(), StringUtils.nullToEmpty(item.getName()), uri);
                startActivity(intent);
            }
        } else if ("video".equals(type)) {
            // Status 100 together with an existing local file plays from disk; otherwise the
            // remote path is expanded to a full API URL.
            int status = item.getLocalStatus();
            String path = item.getLocalUri();
            String url = (100 == status && !StringUtils.isEmpty(path) && new File(path).exists())
                    ? path : UrlHelper.ApiUrls.getFullUrl(item.getRemoteUri());
            Intent intent = VideoPlayer.newIntent(getActivity(), ClassTreeContract.AttaUris.attaUri,
                    null, url, item.getName(), item.getAttachId(), true);
            startActivity(intent);
        } else {
            String url = item.getRemoteUri();
            String name = item.getName();
            // Document files are rendered by the server's file view page, so the relative URL is
            // put into "/commons/file/view/%1$s" instead of being downloaded.
            if (Utility.isDocumentFile(name)) {
                Intent intent = ViewWebPage.newIntent(getActivity(), name,
                        UrlHelper.ApiUrls.formatUrl("/commons/file/view/%1$s", url));
                ViewWebPage.putAttachmentId(intent, item.getAttachId());
                ViewWebPage.putAttachmentUri(intent, ClassTreeContract.AttaUris.attaUri);
                startActivity(intent);
            } else {
                // An empty URL is passed on unchanged instead of being expanded.
                String fullUrl = !StringUtils.isEmpty(url) ? UrlHelper.ApiUrls.getFullUrl(url) : url;
                long size = 0L;
                String sizeValue = item.getSize();
                // A size that is not numeric, such as "12KB", leaves size at 0 because the parse
                // error is swallowed.
                if (!StringUtils.isEmpty(sizeValue)) {
                    try {
                        size = Long.parseLong(sizeValue);
                    } catch (Exception ignored) {
                    }
                }
                FileViewLauncher.openFileForResult(this, ClassTreeContract.AttaUris.attaUri, null, fullUrl, null, item.getName(), size, true, 0);
            }
        }
    }

    @Override
    public void onPlayError(AudioBubbleView.AudioPlayController player, String mediaId) {
        stopAudio();
        if (beforeClassAdapter != null) {
            beforeClassAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDownloadFailed(AudioBubbleView.AudioPlayController player, String mediaId, String remoteUri) {
        if (!mediaId.equals(playingMediaId)) return;
        stopAudio();
        if (beforeClassAdapter != null) {
            beforeClassAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDownloadSucceeded(AudioBubbleView.AudioPlayController player, String mediaId, String remoteUri, String localUri) {
        if (mediaId.equals(playingMediaId)) {
            startAudio(localUri, null, remoteUri, mediaId, false, null);
            if (beforeClassAdapter != null) {
                beforeClassAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPlayComplete(AudioBubbleView.AudioPlayController player, String mediaId) {
        stopAudio();
        if (beforeClassAdapter != null) {
            beforeClassAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates the before-class adapter once; it receives whatever viewList, stringList and
     * attachmentViews hold at that moment, which is why onActivityCreated assigns them before the
     * first call.
     */
    private ResourceCardAdapter getBeforeClassAdapter() {
        if (beforeClassAdapter == null) {
            beforeClassAdapter = new ResourceCardAdapter(this, getActivity(), this, this, getCurrentUserId(), viewList);
            beforeClassAdapter.setShowTopPadding(true);
            beforeClassAdapter.setFailedUrls(stringList);
            beforeClassAdapter.setExpandListener(this);
            beforeClassAdapter.setAudioClickListener(this);
            beforeClassAdapter.setAudioLongClickListener(this);
            beforeClassAdapter.setFooterViews(attachmentViews);
            beforeClassAdapter.setAttachmentListener(this);
            beforeClassAdapter.setTradMode(false);
            beforeClassAdapter.setShowActionButton(false);
            beforeClassAdapter.setManageMode(true);
            beforeClassAdapter.setLocked(fromVcList);
        }
        return beforeClassAdapter;
    }

    /**
     * Configured the same way as the before-class adapter, but kept as a separate instance so the
     * two lists hold different items while sharing the scratch lists.
     */
    private ResourceCardAdapter getAfterClassAdapter() {
        if (afterClassAdapter == null) {
            afterClassAdapter = new ResourceCardAdapter(this, getActivity(), this, this, getCurrentUserId(), viewList);
            afterClassAdapter.setShowTopPadding(true);
            afterClassAdapter.setFailedUrls(stringList);
            afterClassAdapter.setExpandListener(this);
            afterClassAdapter.setAudioClickListener(this);
            afterClassAdapter.setAudioLongClickListener(this);
            afterClassAdapter.setFooterViews(attachmentViews);
            afterClassAdapter.setAttachmentListener(this);
            afterClassAdapter.setTradMode(false);
            afterClassAdapter.setShowActionButton(false);
            afterClassAdapter.setManageMode(true);
            afterClassAdapter.setLocked(fromVcList);
        }
        return afterClassAdapter;
    }

    @Override
    public void onBeforeToggle(ExpandTextLayout parent, ExpandTextView childView, View tagView, boolean collapsed) {
        View root = (View) parent.getTag();

        // On expand, this records the row and its top offset; if that row is the one last
        // collapsed and its top is above the list, the list is shifted by the change in height.
        if (!collapsed) {
            if (root == null) return;
            MessageDetail item = (MessageDetail) root.getTag(R.id.tag_obj);
            if (item == null) return;
            lastSelectedId = item.getMsgId();
            savedTop = root.getTop();
            // Both branches work on the list that the toggled row belongs to.
            ListView list = afterList.getPositionForView(root) != ListView.INVALID_POSITION ? afterList : beforeList;
            if (StringUtils.isSameNullable(lastSelectedId, lastExpandedMsgId) && expandedHeight > 0
                    && savedTop < 0) {
                // Example: savedTop -120, measured height 300 and expandedHeight 500 give an
                // offset of -120 + (300 - 500) = -320 at the first visible position. savedTop is
                // then reset to 0 so that onAfterToggle skips its own restore.
                list.setSelectionFromTop(list.getFirstVisiblePosition(), savedTop + (childView.getMeasuredHeight() - expandedHeight));
                savedTop = 0;
                return;
            }
            // Stored for onAfterToggle, which selects this position once the layout has changed.
            savedScrollPos = list.getPositionForView(root);
        } else {
            if (root == null) return;
            MessageDetail item = (MessageDetail) root.getTag(R.id.tag_obj);
            if (item == null) return;
            // On collapse, the row id and its height before collapsing are kept, so that a later
            // expand of the same row can restore the scroll.
            lastExpandedMsgId = item.getMsgId();
            expandedHeight = childView.getMeasuredHeight();
        }
    }

    /**
     * Rebuilds every section from messages: rows that are null, have no id or have status "d" are
     * skipped, and msgType "1", "3" and "2" pick the before-class, after-class and design
     * sections.
     */
    private void refreshLists() {
        List<Message> beforeClassList = null;
        List<Message> afterClassList = null;
        List<Message> designList = null;
        if (messages != null && !messages.isEmpty()) {
            for (Message m : messages) {
                if (m == null || m.getId() == null) continue;
                if ("d".equals(m.getStatus())) continue;
                String resourceType = m.getMsgType();
                if ("1".equals(resourceType)) {
                    if (beforeClassList == null) {
                        beforeClassList = new ArrayList<>();
                    }
                    beforeClassList.add(m);
                } else if ("3".equals(resourceType)) {
                    if (afterClassList == null) {
                        afterClassList = new ArrayList<>();
                    }
                    afterClassList.add(m);
                } else if ("2".equals(resourceType)) {
                    String type = m.getType();
                    // Design messages must be of type "1047", "1100" or "1101"; for the last two,
                    // the first media decides whether the message is shown.
                    if ("1047".equals(type) || "1100".equals(type) || "1101".equals(type)) {
                        if ("1100".equals(type) || "1101".equals(type)) {
                            List<Media> medias = m.getMedias();
                            if (medias == null || medias.isEmpty()) continue;
                            Media media = medias.get(0);
                            if (media == null) continue;
                            String mediaType = media.getType();
                            // For example, a "1100" message whose first media is "file" named
                            // "a.zip" passes this check but is dropped below, because only
                            // document or text files are kept.
                            if (!"photo".equals(mediaType) && !"url".equals(mediaType) && !"video".equals(mediaType)
                                    && !"audio".equals(mediaType) && !"file".equals(mediaType)) continue;
                            if ("file".equals(mediaType)) {
                                String mediaName = media.getFileName();
                                if (!Utility.isDocumentFile(mediaName) && !Utility.isDocumentFile(mediaName)
                                        && !Utility.isTxtFile(mediaName)) {
                                    continue;
                                }
                            }
                        }
                        if (designList == null) {
                            designList = new ArrayList<>();
                        }
                        designList.add(m);
                    }
                }
            }

            // Both card lists are sorted by ascending message id before being turned into display
            // items.
            if (beforeClassList != null && !beforeClassList.isEmpty()) {
                Collections.sort(beforeClassList, new MessageIdComparator());
                List<MessageDetail> items = buildItems(beforeClassList);
                // The adapters are updated only inside this branch, so with a null or empty
                // response they keep their old rows and rely on the visibility settings below to
                // hide them.
                beforeClassAdapter.setItems(items);
            } else {
                beforeClassAdapter.setItems(null);
            }
            beforeClassAdapter.notifyDataSetChanged();

            if (afterClassList != null && !afterClassList.isEmpty()) {
                Collections.sort(afterClassList, new MessageIdComparator());
                List<MessageDetail> items = buildItems(afterClassList);
                afterClassAdapter.setItems(items);
            } else {
                afterClassAdapter.setItems(null);
            }

            afterClassAdapter.notifyDataSetChanged();
        }
        if (!keepFiles && designList != null && !designList.isEmpty()) {
            designList.clear();
        }

        // The section title and the list are shown or hidden together, keyed on the filtered lists
        // and not on the adapter contents.
        boolean hasBeforeClass = beforeClassList != null && !beforeClassList.isEmpty();
        if (hasBeforeClass) {
            beforeClassView.setVisibility(View.VISIBLE);
            beforeList.setVisibility(View.VISIBLE);

            // With a before-class section present, the design section gets the extra top margin;
            // it is not set back when the section later disappears.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) classDesignView.getLayoutParams();
            Resources resources = getResources();
            params.topMargin = resources.getDimensionPixelOffset(R.dimen.list_item_padding_top);
        } else {
            beforeClassView.setVisibility(View.GONE);
            beforeList.setVisibility(View.GONE);
        }

        if (afterClassList != null && !afterClassList.isEmpty()) {
            afterClassView.setVisibility(View.VISIBLE);
            afterList.setVisibility(View.VISIBLE);
        } else {
            afterClassView.setVisibility(View.GONE);
            afterList.setVisibility(View.GONE);
        }

        boolean hasDesignFile = designList != null && !designList.isEmpty();
        classDesignView.setVisibility(hasDesignFile ? View.VISIBLE : View.GONE);
        footerSpaceView.setVisibility(hasDesignFile ? View.VISIBLE : View.GONE);
        // A null designList is passed as is, and the footer spacer follows the design section's
        // visibility.
        resourceAdapter.setMessages(designList);
        resourceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAfterToggle(ExpandTextLayout parent, ExpandTextView childView, View tagView, boolean collapsed) {
        if (!collapsed) {
            if (savedTop < 0 && lastSelectedId != null) {
                View root = (View) parent.getTag();
                ListView list = root != null && afterList.getPositionForView(root) != ListView.INVALID_POSITION
                        ? afterList : beforeList;
                list.setSelection(savedScrollPos);
            }
        }
    }

    @Override
    public void onLongCopy(ExpandTextLayout parent, ExpandTextView childView, String copyText) {
        showCopyMenu(parent, copyText);
    }

    /**
     * Shows a one-option menu whose only item, id 1, copies; a second long press while the menu is
     * open is ignored.
     */
    protected void showCopyMenu(ExpandTextLayout parent, String text) {
        if (menuDialog != null && menuDialog.isShowing()) {
            return;
        }
        if (parent != null) {
            // The keyboard is hidden first so that it does not cover the picker.
            KeyboardUtils.hideKeyboard(parent);
        }
        copyText = text;

        if (menuDialog == null) {
            menuDialog = new OptionPicker(getActivity());
            menuDialog.setOnOptionSelectedListener(this);
        } else {
            // The dialog is reused, so its old items are cleared before the copy item is added
            // again; this keeps the option from being listed twice.
            menuDialog.clear();
        }
        menuDialog.addItem(1, R.string.copy);
        menuDialog.show();
    }

    @Override
    public void onImageClick(ImagesView imagesView, View view) {
        MessageDetail item = (MessageDetail) imagesView.getTag();
        if (item == null) return;

        ArrayList<ViewImage> photos = new ArrayList<>();
        for (ContentQueries.Attachment image : item.getImages()) {
            ViewImage photo = new ViewImage();
            photo.setRemoteUri(image.getRemoteUri());
            photos.add(photo);
        }
        Intent i;
        i = ViewImages.newIntentForImages(getActivity(), photos, 0);
        ViewImages.putSaveEnabled(i, true);
        startActivity(i);
    }

    @Override
    public void onImageItemClick(ImagesView imagesView, AdapterView<?> parent, View view, int position) {
        MessageDetail item = (MessageDetail) imagesView.getTag();
        if (item == null) return;

        ArrayList<ViewImage> photos = new ArrayList<>();
        for (ContentQueries.Attachment image : item.getImages()) {
            ViewImage photo = new ViewImage();
            photo.setRemoteUri(image.getRemoteUri());
            photos.add(photo);
        }
        Intent i;
        i = ViewImages.newIntentForImages(getActivity(), photos, position);
        ViewImages.putSaveEnabled(i, true);
        ViewImages.putShowIndexBar(i, true);
        startActivity(i);
    }

    @Override
    public void onAudioClick(MessageAudiosView parent, View item, View view, Object data) {
        ContentQueries.Attachment attachment = (ContentQueries.Attachment) data;
        if (attachment == null) {
            stopAudio();
            return;
        }
        String tag = (String) parent.getTag(R.id.tag_obj);
        playAudioItem(item, view, attachment, tag, null);
    }

    @Override
    public void onAudioLongClick(MessageAudiosView parent, View item, View view,
                                 Object o) {
        // A long press does not start playback; it only re-syncs the bubble's look with the
        // current playback state.
        updateAudioBubble(view, o);
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        if (picker == menuDialog) {
            switch (item.getId()) {
                case 1:
                    if (copyText != null) {
                        Utility.copyToClipboard(getActivity(), MentionUtils.toDisplayText(Utility.removeEmojiTags(copyText)));
                    }
                    break;
            }
        }
    }

    /**
     * Orders messages by ascending id; refreshLists skips messages with a null id before sorting,
     * so compare never sees a null id.
     */
    private class MessageIdComparator implements Comparator<Message> {

        @Override
        public int compare(Message lhs, Message rhs) {
            return lhs.getId().compareTo(rhs.getId());
        }
    }

    @Override
    protected boolean setTitleBarColor(View view, int titleLevel) {
        UserInfo userInfo = UserInfo.getInstance();
        String colorString = null;
        if (userInfo != null && !StringUtils.isEmpty(userInfo.getLinkColor())) {
            colorString = userInfo.getLinkColor();
        } else {
            // default color
            colorString = "#6A8EC4";
        }
        return UIAction.addStatusBarSpace(view, titleLevel, R.id.status, colorString);
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // The message list reply: code 1 stores the messages and rebuilds the sections; any
            // other result breaks out to the generic error message below.
            case 1024: {
                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    messages = resp.getMessages();
                    refreshLists();
                    return;
                }
            }
            break;
            // The publish reply from submitMessage: the progress shown there is dismissed first,
            // and success closes the screen with a result.
            case 7426:
                dismissProgress();
                BaseResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    showShortToast(R.string.publish_resource_success);
                    setResultAndFinish(new Intent());
                    return;
                }
                break;
            // Request ids not handled here go to the base class and skip the error message.
            default:
                super.handleResponse(response);
                return;
        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ensureHandler();
        String selfUserId = getCurrentUserId();
        // Without a group number, the role is "1", so openActionItem never treats the user as role
        // "2".
        userRole = StringUtils.isEmpty(groupNumber) ? "1"
                : ContentQueries.GroupMember.getUserRole(getActivity(), groupNumber, selfUserId, selfUserId);

        // Queries the messages of type "1073" under parentId msgId, moving "down" in courseNumber;
        // the reply comes back as request 1024 through a weak listener to this fragment.
        Message condition = new Message();
        condition.setQueryKey("parentId");
        condition.setQueryDirection("down");
        Utility.fillSenderInfo(condition);
        condition.setGroupNumber(courseNumber);
        condition.setQueryId(Long.parseLong(msgId));
        condition.setType("1073");
        MessageManager.getInstance(getActivity().getApplicationContext())
                .queryMessagesByDefault(condition, getCurrentUserId(), 0, 8, null, new WeakRefResponseListener(this));

        // Must come before the adapter getters, because the adapters keep the references they
        // receive at creation.
        viewList = new ArrayList<>();
        stringList = new ArrayList<>();
        attachmentViews = new ArrayList<>();

        beforeList.setAdapter(getBeforeClassAdapter());
        afterList.setAdapter(getAfterClassAdapter());

        nameText.setText(StringUtils.nullToEmpty(extraPersonName));
        ImageLoaderUtils.displayAvatar(iconView, contactAvatar);
        vcNameText.setText(StringUtils.nullToEmpty(chapterName));
        titleText.setText(StringUtils.nullToEmpty(extraPersonName));
        subTitleText.setText(StringUtils.nullToEmpty(chapterName));

        ResourceCardAdapter adapter = getBeforeClassAdapter();
        ResourceCardAdapter afterAdapter = getAfterClassAdapter();
        // Maps each app type to its first GroupApp in list order; later entries with the same type
        // are ignored, and both card adapters share the map.
        ArrayList<ContentQueries.GroupApp> appList = GroupManager.queryAppList(getActivity(), getCurrentUserId());
        if (appList != null && !appList.isEmpty()) {
            HashMap<String, ContentQueries.GroupApp> itemsInfo = new HashMap<>();
            for (ContentQueries.GroupApp groupApp : appList) {
                String type = groupApp.getType();
                if (!itemsInfo.containsKey(type)) {
                    itemsInfo.put(type, groupApp);
                }
            }
            adapter.setItemInfoMap(itemsInfo);
            afterAdapter.setItemInfoMap(itemsInfo);
        }
        adapter.setUserRole(userRole);
        afterAdapter.setUserRole(userRole);
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vc_message_detail, container, false);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_btn) {
            submitMessage();
        } else if (id == R.id.action_item) {
            MessageDetail item = (MessageDetail) v.getTag();
            if (item == null) return;
            openActionItem(item);
        } else if (id == R.id.icon) {
            Message item = (Message) v.getTag(R.id.tag_obj);
            if (item == null) return;

            // Messages that are not "1047" (compared without case) open their first media by type,
            // and a media with an empty URL or type does nothing.
            if (StringUtils.isEmpty(item.getType())
                    || !StringUtils.isEqualIgnoreCase(item.getType(), "1047")) {
                if (item.getMedias() != null && !item.getMedias().isEmpty()) {
                    Media media = item.getMedias().get(0);
                    if (media == null) return;
                    String uri = media.getUrl();
                    String type = media.getType();
                    if (StringUtils.isEmpty(uri) || StringUtils.isEmpty(type)) {
                        return;
                    }
                    if ("photo".equals(type)) {
                        ViewImage photo = new ViewImage();
                        photo.setRemoteUri(uri);
                        ArrayList<ViewImage> photos = new ArrayList<>();
                        photos.add(photo);
                        Intent i = ViewImages.newIntentForImages(getActivity(), photos, 0);
                        ViewImages.putSaveEnabled(i, true);
                        startActivity(i);
                    } else if ("url".equals(type)) {
                        uri = media.getUrl();
                        if (StringUtils.isEmpty(uri)) {
                            return;
                        }
                        Intent i = ViewWebPage.newIntent(getActivity(), "", uri);
                        startActivity(i);
                    } else if ("video".equals(type) || "audio".equals(type)) {
                        uri = UrlHelper.ApiUrls.getFullUrl(media.getUrl());
                        Intent intent = VideoPlayer.newIntent(getActivity(),
                                ClassTreeContract.AttaUris.attaUri,
                                null, uri, media.getFileName(), String.valueOf(media.getId()), true);
                        startActivity(intent);
                    } else if ("file".equals(type)) {
                        String mediaName = media.getFileName();
                        // Files follow the same rules as onItemClick7: documents open through the
                        // server view page, others through the file launcher, and the size falls
                        // back to 0 when it cannot be parsed.
                        if (Utility.isDocumentFile(mediaName)) {
                            Intent intent = ViewWebPage.newIntent(getActivity(), mediaName,
                                    UrlHelper.ApiUrls.formatUrl("/commons/file/view/%1$s", uri));
                            ViewWebPage.putAttachmentId(intent, String.valueOf(media.getId()));
                            ViewWebPage.putAttachmentUri(intent, ClassTreeContract.AttaUris.attaUri);
                            startActivity(intent);
                        } else {
                            String fullUrl = !StringUtils.isEmpty(uri) ? UrlHelper.ApiUrls.getFullUrl(uri) : uri;
                            long size = 0L;
                            String sizeValue = media.getSize();
                            if (!StringUtils.isEmpty(sizeValue)) {
                                try {
                                    size = Long.parseLong(sizeValue);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            FileViewLauncher.openFileForResult(this, ClassTreeContract.AttaUris.attaUri, null, fullUrl, null, media.getFileName(), size, true, 0);
                        }
                    }
                }
            } else {
                // A "1047" message carries JSON in its extension; the first question's number
                // opens the question screen with its title, and missing JSON, question or number
                // does nothing.
                String pushContentJson = item.getExtension();
                if (StringUtils.isEmpty(pushContentJson)) {
                    return;
                }
                PushContent pushContent = PushContent.parse(pushContentJson);
                if (pushContent == null) {
                    return;
                }
                if (pushContent.getQuestions() != null && !pushContent.getQuestions().isEmpty()
                        && pushContent.getQuestions().get(0) != null) {
                    Question question = pushContent.getQuestions().get(0);
                    if (question == null) {
                        return;
                    }
                    if (question.getNumber() == null) {
                        return;
                    }
                    String questionNumber = String.valueOf(question.getNumber());
                    if (StringUtils.isEmpty(questionNumber)) {
                        return;
                    }
                    Intent intent = NormalActivity.newQuestionIntent(getActivity(), questionNumber, false, -1);
                    intent.putExtra("text", question.getTitle());
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Publishes a message with a random uuid and the current user under parentId msgId; the reply
     * arrives as request 7426.
     */
    private void submitMessage() {
        if (StringUtils.isEmpty(msgId)) {
            return;
        }

        Message message = new Message();

        String id = MessageManager.randomId();
        message.setUuid(id);
        UserInfo userInfo = UserInfo.getInstance();
        // The user id and msgId must both be numeric, or Long.parseLong throws
        // NumberFormatException before any request is sent.
        message.setUserId(Long.parseLong(userInfo.getUserId()));
        message.setUserName(userInfo.getUserName());

        message.setGroupNumber(groupNumber);
        message.setParentId(Long.parseLong(msgId));

        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        MessageManager.getInstance(getActivity().getApplicationContext())
                .publishVcMessage2(getCurrentUserId(), groupNumber, message,
                        new WeakRefResponseListener(this));
    }

    /**
     * Gives full width to header and footer rows in the two-column grid; with no adapter, each
     * position takes one span.
     */
    private class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        @Override
        public int getSpanSize(int position) {
            if (resourceAdapter == null) {
                return 1;
            }
            int viewType = resourceAdapter.getItemViewType(position);
            // header and footer rows take the full width
            if (1 == viewType || 2 == viewType) {
                return 2;
            }
            return 1;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            groupNumber = args.getString("group_number");
            courseNumber = args.getString("course_number");
            msgId = args.getString("msg_id");
            args.getString("parent_id");
            fromVcList = args.getBoolean("from_vc_list", false);
            extraPersonName = args.getString("extra_person_name");
            contactAvatar = args.getString("contact_avatar");
            chapterName = args.getString("chapter_name");
            // A missing "from_where" gives -1, which is the value that makes onViewCreated add the
            // submit button.
            fromWhere = args.getInt("from_where", -1);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (viewList != null) {
            viewList.clear();
        }
        if (stringList != null) {
            stringList.clear();
        }
        if (attachmentViews != null) {
            attachmentViews.clear();
        }

        if (menuDialog != null) {
            if (menuDialog.isShowing()) {
                menuDialog.dismiss();
            }
            menuDialog = null;
        }

        stopAudio();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleBar = view.findViewById(R.id.title_bar);
        titleBar.getBackground().setAlpha(0);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        if (fromWhere == -1) {
            UIAction.setRightTitleButton(view, R.string.practice_push_title, this);
        }
        titleText = (TextView) view.findViewById(R.id.title_text);
        subTitleText = (TextView) view.findViewById(R.id.sub_title_text);
        view.findViewById(R.id.start).setVisibility(View.GONE);

        messageHeaderView = view.findViewById(R.id.message_header_view);
        nameText = (TextView) messageHeaderView.findViewById(R.id.name);
        iconView = (ImageView) messageHeaderView.findViewById(R.id.icon);
        vcNameText = (TextView) messageHeaderView.findViewById(R.id.vc_name);

        beforeClassView = view.findViewById(R.id.before_class);
        beforeClassView.setVisibility(View.GONE);
        TextView typeTitle = (TextView) beforeClassView.findViewById(R.id.title);
        typeTitle.setText(R.string.before_class_resource);
        beforeClassView.findViewById(R.id.tip).setVisibility(View.GONE);
        beforeClassView.findViewById(R.id.add_content).setVisibility(View.GONE);
        beforeList = (ExtendListView) view.findViewById(R.id.before_list);
        // Both card lists are marked as being inside a scroll container and start hidden until
        // refreshLists finds rows for them.
        beforeList.setInScrollContainer(true);
        beforeList.setVisibility(View.GONE);

        afterClassView = view.findViewById(R.id.after_class);
        afterClassView.setVisibility(View.GONE);
        footerSpaceView = view.findViewById(R.id.footer_space);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) afterClassView.getLayoutParams();
        Resources resources = getResources();
        params.topMargin = resources.getDimensionPixelOffset(R.dimen.pref_item_margin_v);
        typeTitle = (TextView) afterClassView.findViewById(R.id.title);
        typeTitle.setText(R.string.after_class_resource);
        afterClassView.findViewById(R.id.tip).setVisibility(View.GONE);
        afterClassView.findViewById(R.id.add_content).setVisibility(View.GONE);
        afterList = (ExtendListView) view.findViewById(R.id.after_list);
        afterList.setInScrollContainer(true);
        afterList.setVisibility(View.GONE);

        classDesignView = view.findViewById(R.id.class_design);
        classDesignView.setVisibility(View.GONE);
        typeTitle = (TextView) classDesignView.findViewById(R.id.title);
        typeTitle.setText(R.string.classroom_design);
        classDesignView.findViewById(R.id.tip).setVisibility(View.GONE);
        classDesignView.findViewById(R.id.add_content).setVisibility(View.GONE);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // The listener, fixed size and two-column layout are set only when this version check
        // passes, and the adapter is attached under the same check further down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            recyclerView.addOnScrollListener(new ScrollListener());
            recyclerView.setHasFixedSize(true);
            VcGridLayoutManager layoutManager = new VcGridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
            layoutManager.setSpanSizeLookup(new HeaderSpanSizeLookup());
            recyclerView.setLayoutManager(layoutManager);
        }

        View headerView = view.findViewById(R.id.header);
        View footerSpaceView1 = view.findViewById(R.id.footer);

        // The header and footer are taken out of their layout parents and given RecyclerView
        // layout params, because the design adapter shows them as its first and last rows.
        ViewGroup parent = (ViewGroup) headerView.getParent();
        parent.removeView(headerView);
        headerView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        parent = (ViewGroup) footerSpaceView1.getParent();
        parent.removeView(footerSpaceView1);
        footerSpaceView1.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The design adapter reports item clicks to onClick, and its clickable icons reach the
        // R.id.icon branch there.
        resourceAdapter = new MessageAdapter(getActivity(), getCurrentUserId(), true);
        resourceAdapter.setItemClickListener(this);
        resourceAdapter.setClickableIcon(true);
        resourceAdapter.setHeaderView(headerView);
        resourceAdapter.setFooterView(footerSpaceView1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            recyclerView.setAdapter(resourceAdapter);
        }
    }

    /**
     * Tracks the total vertical scroll of the grid and uses it to fade in the title and the title
     * bar background.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {

        private int scrolledY;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The sum of all dy values since the listener was added, used as the current scroll
            // offset; it is reset only when a new listener is created.
            scrolledY += dy;

            // Before the header is laid out its height is 0, and dividing by it would give no
            // usable alpha, so the update waits.
            if (messageHeaderView == null || messageHeaderView.getHeight() < 1) {
                return;
            }

            // fade in the title bar as the header scrolls out of view
            int h = messageHeaderView.getHeight();
            if (scrolledY >= h) {
                if (ViewCompat.getAlpha(titleText) < 1) {
                    ViewCompat.setAlpha(titleText, 1);
                }
                if (ViewCompat.getAlpha(subTitleText) < 1) {
                    ViewCompat.setAlpha(subTitleText, 1);
                }
                titleBar.getBackground().setAlpha(255);
            } else {
                // Example: h 200 and scrolledY 50 give alpha 0.25 and a background alpha of
                // (int)(0.25 * 255) = 63; a negative sum is clamped to 0.
                float alpha = (float) scrolledY / h;
                if (alpha < 0) {
                    alpha = 0;
                }

                ViewCompat.setAlpha(titleText, alpha);
                ViewCompat.setAlpha(subTitleText, alpha);
                int translucent = (int) (alpha * 255);
                titleBar.getBackground().setAlpha(translucent);
            }
        }
    }
}
