/*
 * Shows a chapter's resource cards in a pull-to-load list and lets the user play, view, copy,
 * publish, delete or submit them. Lifecycle callbacks read the fragment arguments, build the
 * adapter and issue the first query. Each server reply returns through onResponse, which
 * dispatches on the request id to fill the list, finish the screen or send further requests. Menu
 * choices reach onOptionSelected, and currentItem carries the chosen card from the menu to the
 * reply. Audio state lives in the playing fields, which the click handlers, the player callbacks
 * and the adapter's rebinding all share, while submitted media gather in pendingMessages and go
 * out as children of one parent message.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.VcMemberManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.FileListResp2;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.ResourceInfo2;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AttachmentsView;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.ExpandTextLayout;
import cn.soldalix.groups.ui.view.ExpandTextView;
import cn.soldalix.groups.ui.view.ImagesView;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.MessageAudiosView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.adapter.ResourceCardAdapter;
import cn.soldalix.groups.utils.FileViewLauncher;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base list screen for resource cards. Subclasses supply the layout through getLayoutId and can
 * change behaviour through the protected hooks onActionItem, shouldUseCategory, needsClassInfo,
 * supportsExpand and onMoreAction.
 */
@FragmentName("ResourceLibMessageFragment")
public class ResourceLibMessageFragment extends BaseFragment implements View.OnClickListener,
        MGSwipeRefreshListView.RefreshListener, AdapterView.OnItemClickListener,
        OptionPicker.OnOptionSelectedListener, MessageAudiosView.AudioLongClickListener,
        AudioBubbleView.AudioPlayController.PlayListener, ImagesView.ImageActionListener, ExpandTextLayout.ExpandListener,
        MessageAudiosView.AudioClickListener2, AttachmentsView.AttachmentClickListener {

    /**
     * Each picker is created on its first show, reused with its options cleared or kept, and
     * dismissed and dropped in onDestroyView.
     */
    protected OptionPicker moreMenu;
    private OptionPicker addVcMenu;
    private OptionPicker submitMenu;
    private OptionPicker copyMenu;

    /**
     * Wraps the real ListView. getListView returns the inner one, which is the view used for
     * header counts and scroll positions.
     */
    protected MGSwipeRefreshListView listView;
    private ResourceCardAdapter adapter;
    protected List<MessageDetail> items;
    /**
     * Set once in initEditClass, before the adapter is built, because getAdapter passes it to
     * setEmptyFlag only when the adapter is first created.
     */
    private boolean hasPermission;

    // 是否为刷新（替换现有列表）
    protected boolean refreshing = false;
    /**
     * Taken from the current page of the last list reply, with null read as 0, and sent back with
     * every refresh and load-more query.
     */
    protected Integer pageCursor;
    /**
     * Total page count from the last list reply. A null value or one equal to the disabled flag
     * turns load-more off.
     */
    protected Integer pageCount;

    protected String chapterId;
    protected String groupNumber;
    protected String groupType;
    /**
     * Together with parentType, marks the screen as adding to an existing parent message, which
     * switches card taps to the add menu and publishing to sendCategoryMessage.
     */
    private String parentId;
    private String parentType;
    protected String type;
    protected String mediaType;
    protected String messageType;
    protected String vcType;

    protected String chapterName;
    protected boolean isSelected = false;
    protected boolean isSelectPpt;
    protected Integer position;

    protected String msgId;
    protected boolean isEditClass;

    /**
     * These three lists are handed to the adapter in getAdapter as its failed urls, attachment
     * views and footer views, and they are cleared in onDestroyView.
     */
    private ArrayList<String> attachIds;
    private ArrayList<View> attachViews;
    private ArrayList<View> adapterViews;

    /**
     * The card last opened through a menu. Its msg id is what gets deleted, published or returned,
     * and later replies update it.
     */
    private MessageDetail currentItem;
    /**
     * Set by selectCategory and read by sendToGroup, so it must be set before a group is chosen in
     * the picker.
     */
    private CategoryResp.Category selectedCategory;
    private String copyText;

    /**
     * The items waiting for the submit menu's OK, which then passes them to submitItems.
     */
    private List<MessageDetail> pendingItems;
    /**
     * Child messages gathered for one submitPendingMessages call. They are created on demand and
     * set to null once sent.
     */
    private List<Message> pendingMessages;

    protected AudioBubbleView.AudioPlayController audioBubble;
    protected String sourceId;

    /**
     * The attachment id, local file and remote uri of the audio now playing. A click or a
     * rebinding matches any one of the three, and stopAudio clears all of them.
     */
    private String playingAudioId;
    private String playingPath;
    private String playingUrl;
    private View playingView;
    /**
     * True while the playing audio is still downloading, in which case its bubble shows paused
     * instead of animating.
     */
    private boolean playingFlag;

    /**
     * Scroll anchor that onBeforeToggle records and onAfterToggle uses to keep a collapsing card
     * in view.
     */
    private int topOffset;
    private int topPosition;
    private String topItemId;

    /**
     * Id and measured text height of the card that was last toggled with expanded true, used to
     * offset the scroll when that same card toggles back.
     */
    private int expandedHeight;
    private String expandedId;

    @Override
    public void onClick(View v) {
        // The back button, a card's more button and the action item all share this listener, so
        // the view id picks the branch.
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.more) {
            // The more button carries its card as its tag. A button without one is ignored.
            MessageDetail item = (MessageDetail) v.getTag();
            if (item == null) {
                return;
            }
            // The add menu is shown in selection mode or when both the parent id and the parent
            // type are present. Otherwise the publish or delete menu is shown.
            if (isSelected || !StringUtils.isEmpty(parentId) && !StringUtils.isEmpty(parentType)) {
                showAddMenu(item);
            } else {
                showMoreMenu(item);
            }
        } else if (id == R.id.action_item) {
            onActionItem(v);
        }
    }

    /**
     * Hook for subclasses; the base class does nothing with the action item.
     */
    protected void onActionItem(View v) {
    }

    // 由子类提供布局
    protected int getLayoutId() {
        // Throws a NullPointerException unless a subclass overrides it, and createView calls it to
        // inflate the view.
        throw null;
    }

    /**
     * When true, the publish option goes to onMoreAction instead of the built-in category flow.
     */
    protected boolean shouldUseCategory() {
        return false;
    }

    /**
     * When true, onActivityCreated requests category list "46".
     */
    protected boolean needsClassInfo() {
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Without arguments every field keeps its default. Later, refreshList calls Long.parseLong
        // on chapterId, so chapter_id must be present as a numeric string.
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        chapterId = args.getString("chapter_id");
        chapterName = args.getString("chapter_name");
        type = args.getString("type");
        if (args.containsKey("group_number")) {
            groupNumber = args.getString("group_number");
        }
        if (args.containsKey("group_type")) {
            groupType = args.getString("group_type");
        }
        isSelected = args.getBoolean("is_selected", false);
        // The key is read exactly as spelled. When set, both queries send range "15" in place of
        // type.
        isSelectPpt = args.getBoolean("is_selcet_ppt", false);
        if (args.containsKey("parent_id")) {
            parentId = args.getString("parent_id");
        }
        if (args.containsKey("parent_type")) {
            parentType = args.getString("parent_type");
        }
        vcType = args.getString("vc_type");
        mediaType = args.getString("media_type");
        if (args.containsKey("message_type")) {
            messageType = args.getString("message_type");
        }

        // Optional keys are read only when present, so absent ones leave the field null or false.
        // The position value later seeds the sort indexes in submitPendingMessages.
        if (args.containsKey("is_edit_class")) {
            isEditClass = args.getBoolean("is_edit_class");
        }
        if (args.containsKey("msg_id")) {
            msgId = args.getString("msg_id");
        }
        if (args.containsKey("position")) {
            position = args.getInt("position");
        }
    }

    protected void initTitle(View view) {
        // A null chapter name becomes an empty subtitle.
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(chapterName));
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    protected void setupListView(LayoutInflater inflater, ListView l) {
        // The default empty view is attached to the inner ListView. Subclasses override this to
        // add headers or other setup.
        UIAction.setEmptyViewDefault(listView.getRefreshableView(), getActivity(), null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title and the permission are set up before the list, so hasPermission is already
        // known when getAdapter first builds the adapter.
        initTitle(view);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        initEditClass();

        // These lists are created before getAdapter runs, because the adapter receives them at
        // construction.
        adapterViews = new ArrayList<>();
        attachViews = new ArrayList<>();
        attachIds = new ArrayList<>();
        listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        // Pull-to-refresh is off and only load-more is on. setCallPullUpWhileScrollTo(10) makes
        // load-more fire as the scroll nears the end.
        listView.setCanRefresh(false);
        listView.setCanLoadMore(true);
        listView.setOnRefreshListener(this);
        listView.setCallPullUpWhileScrollTo(10);
        listView.setOnItemClickListener(this);
        setupListView(LayoutInflater.from(getActivity()), getListView());
        listView.setAdapter(getAdapter());
    }

    protected void initEditClass() {
        boolean permission;
        // A missing group number means no permission. Otherwise the local group-member table is
        // asked, with the current user id passed twice.
        if (StringUtils.isEmpty(groupNumber)) {
            permission = false;
        } else {
            String userId = getCurrentUserId();
            permission = ContentQueries.GroupMember.hasPermission(getActivity(), groupNumber, userId, userId);
        }
        hasPermission = permission;
    }

    protected boolean supportsExpand() {
        return true;
    }

    /**
     * Builds the adapter once and caches it. Later calls return the same instance, so settings
     * applied here, such as the empty flag, do not follow later changes to the fields.
     */
    protected ResourceCardAdapter getAdapter() {
        if (adapter == null) {
            adapter = new ResourceCardAdapter(this, getActivity(), this, this,
                    getCurrentUserId(), attachViews);
            adapter.setEmptyFlag(hasPermission);
            adapter.setFailedUrls(attachIds);
            adapter.setShowRecommendCount(supportsExpand());
            adapter.setExpandListener(this);
            adapter.setAudioClickListener(this);
            adapter.setAudioLongClickListener(this);
            adapter.setFooterViews(adapterViews);
            adapter.setAttachmentListener(this);
        }
        return adapter;
    }


    /**
     * Returns null until onViewCreated has found the list.
     */
    protected ListView getListView() {
        if (listView != null) {
            return listView.getRefreshableView();
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Makes sure a handler exists before any request is sent with a WeakRefResponseListener
        // that calls back into this fragment.
        ensureHandler();
        String userId = getCurrentUserId();

        if (needsClassInfo()) {
            // 获取类别"46"的列表，先读取缓存中的时间戳
            String categoryFileName = CategoryRequestManager.buildFileName(getCurrentUserId(), null, null,
                    "46", null, null, null, null);
            CategoryResp cachedCategories = Utility.readCacheFile(getActivity(), getCurrentUserId(),
                    categoryFileName, CategoryResp.class);
            long ts = 0;
            if (cachedCategories != null && cachedCategories.getCode() == 1) {
                if (cachedCategories.getTs() != null) {
                    ts = cachedCategories.getTs();
                }
                cachedCategories.getCategorys();
            }

            CategoryRequestManager categoryManager = new CategoryRequestManager(getActivity().getApplicationContext());
            // The reply arrives in onResponse under request id 1280.
            categoryManager.getCategoryListDefault(userId, ts, "46", new WeakRefResponseListener(this));
        }

        //  获取应用
        ArrayList<ContentQueries.GroupApp> apps = GroupManager.queryAppList(getActivity(), getCurrentUserId());
        if (apps != null && !apps.isEmpty()) {
            // When several apps share a type, only the first one returned is kept in the map given
            // to the adapter.
            HashMap<String, ContentQueries.GroupApp> appInfoMap = new HashMap<>();
            for (ContentQueries.GroupApp app : apps) {
                String type = app.getType();
                if (!appInfoMap.containsKey(type)) {
                    appInfoMap.put(type, app);
                }
            }
            getAdapter().setItemInfoMap(appInfoMap);
        }

        // Runs on every activity creation, so the list is always queried once on entry.
        refreshList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from the group picker launched by
        // selectCategory; code 1 only triggers a refresh.
        if (resultCode != Activity.RESULT_OK) {
            // Any result other than OK is passed to the base class and goes no further.
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (requestCode != 0) {
            if (requestCode == 1 && data != null) {
                refreshing = true;
                refreshList();
            }
        } else if (data != null) {
            String selectedGroupNumber = data.getStringExtra("group_number");
            if (StringUtils.isEmpty(selectedGroupNumber)) {
                return;
            }
            // The chosen group must exist in the local group table. A missing row ends the flow
            // silently.
            ContentQueries.GroupInfo2 group = ContentQueries.GroupInfo2.query(getActivity(),
                    ClassTreeContract.GUris.gUri, selectedGroupNumber, getCurrentUserId());
            if (group == null) {
                return;
            }
            // 群组未开通资源应用时提示
            if (!ContentQueries.GroupApp.isAppOpened(getActivity(), selectedGroupNumber, new String[]{"1072"},
                    getCurrentUserId(), "1")) {
                // Group type "2" gets the class wording of the message, and any other type gets
                // the group wording.
                showShortToast("2".equals(group.getGroupType()) ? R.string.class_un_open_resource
                        : R.string.group_un_open_resource);
                return;
            }
            // The group's id, not the number returned by the picker, is passed on as the target of
            // the publish.
            sendToGroup(group.getGroupId());
        }
    }

    protected void refreshList() {
        // Marks the coming reply as a replacement for the list. The flag is cleared in onResponse
        // once a non-empty page arrives.
        refreshing = true;
        ResourceInfo2 request = new ResourceInfo2();
        request.setChapterId(Long.parseLong(chapterId));
        // Direction "down" asks from the top, with no anchor id. The category id is sent only when
        // sourceId is set, and the user id is always sent here.
        request.setType("down");
        request.setRange(isSelectPpt ? "15" : type);
        if (!StringUtils.isEmpty(sourceId)) {
            request.setCategoryId(Long.parseLong(sourceId));
        }

        request.setFromUserId(Long.parseLong(getCurrentUserId()));

        request.setMediaType(mediaType);
        ensureHandler();
        MessageManager.getInstance(getActivity().getApplicationContext()).
                queryResources2(getCurrentUserId(), pageCursor, request, new WeakRefResponseListener(this));
    }

    protected void loadMore() {
        ensureHandler();
        ResourceInfo2 request = new ResourceInfo2();
        request.setChapterId(Long.parseLong(chapterId));
        // Direction "up" is anchored at the msg id of the last loaded card. Unlike refreshList,
        // the user id is sent only for type "6", and no category id is sent.
        request.setType("up");
        request.setRange(isSelectPpt ? "15" : type);
        if ("6".equals(type)) {
            request.setFromUserId(Long.parseLong(getCurrentUserId()));
        }

        List<MessageDetail> items = this.items;
        if (items != null) {
            // The anchor is the last item of the list. This line assumes the list is non-empty
            // whenever it exists.
            MessageDetail m = items.get(items.size() - 1);
            request.setId(Long.parseLong(m.getMsgId()));
        }

        request.setMediaType(mediaType);
        MessageManager.getInstance(getActivity().getApplicationContext()).
                queryResources2(getCurrentUserId(), pageCursor, request, new WeakRefResponseListener(this));
    }

    /**
     * Releases the player and clears all three playing keys. The playing bubble, if any, is reset
     * so that its animation stops.
     */
    private void stopAudio() {
        if (audioBubble != null) {
            audioBubble.release();
        }
        playingAudioId = null;
        playingUrl = null;
        playingPath = null;
        if (playingView != null) {
            AudioBubbleView audio = (AudioBubbleView) playingView;
            audio.resetPlayback();
            playingView = null;
        }
    }

    /**
     * 开始播放音频
     */
    private void startAudio(String url, String path, String name, String audioId, boolean download, View audio) {
        View playingView = this.playingView;
        if (playingView != null) {
            AudioBubbleView bubbleView = (AudioBubbleView) playingView;
            bubbleView.resetPlayback();
        }
        playingAudioId = audioId;
        playingUrl = url;
        playingPath = path;
        this.playingView = audio;
        playingFlag = download;
        // The controller is created on first use with this fragment as its listener, and it is
        // reused for later plays.
        if (audioBubble == null) {
            audioBubble = new AudioBubbleView.AudioPlayController(getActivity(), this);
        }
        audioBubble.play(url, path, name, audioId);
        if (audio != null) {
            AudioBubbleView audioView = (AudioBubbleView) audio;
            if (download) {
                audioView.pauseAnimation();
            } else {
                audioView.startAnimation();
            }
        }
    }

    /**
     * 点击音频：正在播放的再次点击则停止，否则优先播放本地文件，其次缓存文件，最后下载远程文件
     */
    private synchronized void playAudio(View clickedView, View audioView, ContentQueries.Attachment attachment,
                                        String tag, String name) {
        // If the attachment matches the playing audio by any one of id, local uri or remote uri,
        // the click falls through to stopAudio as a toggle.
        String attachId = attachment.getAttachId();
        String localUri = attachment.getLocalUri();
        String remoteUri = attachment.getRemoteUri();
        if (!StringUtils.isEqual(attachId, playingAudioId) && !StringUtils.isEqual(localUri, playingUrl)
                && !StringUtils.isEqual(remoteUri, playingPath)) {
            // An attachment with neither a local nor a remote uri cannot play and only stops any
            // current audio.
            if (StringUtils.isEmpty(localUri) && StringUtils.isEmpty(remoteUri)) {
                stopAudio();
                return;
            }
            String audioName;
            // The audio name falls back to the tag when no name is given. onAudioClick always
            // passes a null name.
            if (name != null) {
                audioName = name;
            } else {
                audioName = tag;
            }
            File file;
            // The local file is used only if it exists and is non-empty. Otherwise the
            // controller's cached file mapped to the tag is tried, and failing that the remote uri
            // is downloaded and played with download true.
            if (StringUtils.isEmpty(localUri) || !(file = new File(localUri)).exists() || file.length() <= 0L) {
                if (StringUtils.isEmpty(remoteUri)) {
                    stopAudio();
                    return;
                }
                localUri = audioBubble != null ? audioBubble.getMappedId(tag) : null;
                if (StringUtils.isEmpty(localUri)) {
                    startAudio(null, remoteUri, audioName, attachId, true, audioView);
                    return;
                }
                File cachedFile = new File(localUri);
                if (!cachedFile.exists() || cachedFile.length() <= 0L) {
                    startAudio(null, remoteUri, audioName, attachId, true, audioView);
                    return;
                }
            }
            // Reached only when a usable local or cached file was found, so this plays without
            // downloading.
            startAudio(localUri, null, audioName, attachId, false, audioView);
            return;
        }
        stopAudio();
    }

    /**
     * 音频控件被点击
     *
     * @param item 点击对应的对象
     * @see MessageAudiosView.AudioClickListener#onAudioItemClick(MessageAudiosView, View, View, Object)
     */
    @Override
    public void onAudioClick(MessageAudiosView audios, View audio, View item, Object object) {
        // A null attachment stops playback instead of starting any.
        ContentQueries.Attachment attachment = (ContentQueries.Attachment) object;
        if (attachment == null) {
            stopAudio();
            return;
        }
        // The tag stored under tag_obj on the audios view is the key the controller uses to find
        // cached downloads.
        playAudio(audio, item, attachment, (String) audios.getTag(R.id.tag_obj), null);
    }

    /**
     * 刷新音频控件的播放状态
     *
     * @see MessageAudiosView.AudioLongClickListener#onAudioLongClick(MessageAudiosView, View, View, Object)
     */
    @Override
    public void onAudioLongClick(MessageAudiosView audios, View audioView, View item, Object object) {
        // Invoked by the audios view to rebind a bubble, not by a user gesture, so it only syncs
        // the bubble's animation with the playing state.
        bindAudioState(item, object);
    }

    /**
     * 根据当前播放状态更新音频控件
     *
     * @param audioView 音频播放控件
     * @param item      对象
     */
    private void bindAudioState(View audioView, Object item) {
        if (audioView == null) {
            return;
        }
        AudioBubbleView audio = (AudioBubbleView) audioView;
        ContentQueries.Attachment attachment = (ContentQueries.Attachment) item;
        // Matching uses the same three keys as playAudio. A matching bubble animates, or shows
        // paused while downloading, and any other bubble is reset, which keeps recycled rows from
        // showing stale playback.
        if (attachment != null &&
                (StringUtils.isEqual(attachment.getAttachId(), playingAudioId) ||
                        StringUtils.isEqual(attachment.getLocalUri(), playingUrl) ||
                        StringUtils.isEqual(attachment.getRemoteUri(), playingPath))) {
            if (playingFlag) {
                audio.pauseAnimation();
            } else {
                audio.startAnimation();
            }
        } else {
            audio.resetPlayback();
        }
    }

    /**
     * @see cn.soldalix.groups.ui.view.AudioBubbleView.AudioPlayController.PlayListener#onPlayError(AudioBubbleView.AudioPlayController, String)
     */
    @Override
    public void onPlayError(cn.soldalix.groups.ui.view.AudioBubbleView.AudioPlayController player, String audioId) {
        stopAudio();
        // Stopping resets only the bubble that was tracked. Refreshing the adapter rebinds every
        // visible row through onAudioLongClick, so recycled bubbles are corrected as well.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * @see cn.soldalix.groups.ui.view.AudioBubbleView.AudioPlayController.PlayListener#onPlayComplete(AudioBubbleView.AudioPlayController, String)
     */
    @Override
    public void onPlayComplete(cn.soldalix.groups.ui.view.AudioBubbleView.AudioPlayController player, String audioId) {
        stopAudio();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * @see cn.soldalix.groups.ui.view.AudioBubbleView.AudioPlayController.PlayListener#onDownloadFailed(AudioBubbleView.AudioPlayController, String, String)
     */
    @Override
    public void onDownloadFailed(cn.soldalix.groups.ui.view.AudioBubbleView.AudioPlayController player, String audioId, String tag) {
        // Failures for any audio other than the playing one are ignored. Dereferencing audioId
        // here requires it to be non-null.
        if (!audioId.equals(playingAudioId)) {
            return;
        }
        stopAudio();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * @see cn.soldalix.groups.ui.view.AudioBubbleView.AudioPlayController.PlayListener#onDownloadSucceeded(AudioBubbleView.AudioPlayController, String, String, String)
     */
    @Override
    public void onDownloadSucceeded(cn.soldalix.groups.ui.view.AudioBubbleView.AudioPlayController player, String tag,
                                    String audioId, String file) {
        // The parameter named tag is compared with playingAudioId and passed on as the audio id,
        // while audioId is passed as the name. The downloaded file then plays locally with no
        // bubble view.
        if (tag.equals(playingAudioId)) {
            startAudio(file, null, audioId, tag, false, null);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBeforeToggle(ExpandTextLayout layout, ExpandTextView expandView, View more, boolean expanded) {
        // The layout's tag is the row view, and the row's tag_obj is its card. Without either, the
        // toggle is left alone.
        View parent = (View) layout.getTag();
        if (!expanded) {
            if (parent == null) {
                return;
            }
            MessageDetail message = (MessageDetail) parent.getTag(R.id.tag_obj);
            if (message == null) {
                return;
            }
            topItemId = message.getMsgId();
            topOffset = parent.getTop();

            ListView listView = getListView();
            // The scroll is adjusted here only when the same card was recorded with a height and
            // its top sits above the list edge. Example: top -120, measured height 300, recorded
            // height 500, giving setSelectionFromTop(first, -120 + (300 - 500)) = -320.
            if (!StringUtils.isEqual(topItemId, expandedId) || expandedHeight <= 0 || topOffset >= 0) {
                topPosition = listView.getPositionForView(parent);
            } else {
                listView.setSelectionFromTop(listView.getFirstVisiblePosition(),
                        topOffset + (expandView.getMeasuredHeight() - expandedHeight));
                // Zeroing the offset keeps onAfterToggle from also jumping to the position.
                topOffset = 0;
            }
        } else {
            if (parent == null) {
                return;
            }
            MessageDetail message = (MessageDetail) parent.getTag(R.id.tag_obj);
            if (message == null) {
                return;
            }
            expandedId = message.getMsgId();
            // The height measured here is the one compared against later for this card.
            expandedHeight = expandView.getMeasuredHeight();
        }
    }

    @Override
    public void onAfterToggle(ExpandTextLayout layout, ExpandTextView expandView, View more, boolean expanded) {
        // Only the path that left topOffset negative jumps, bringing the row back to the top after
        // the toggle.
        if (!expanded && topOffset < 0 && topItemId != null) {
            getListView().setSelection(topPosition);
        }
    }

    @Override
    public void onLongCopy(ExpandTextLayout layout, ExpandTextView textView, String text) {
        showCopyMenu(layout, text);
    }

    /**
     * 显示复制菜单
     */
    protected void showCopyMenu(ExpandTextLayout layout, String text) {
        // A second long-press while the menu is open does nothing, and the text of the first press
        // is kept.
        if (copyMenu != null && copyMenu.isShowing()) {
            return;
        }
        if (layout != null) {
            KeyboardUtils.hideKeyboard(layout);
        }
        // The text is stored until the menu choice, because the picker callback only receives the
        // option.
        copyText = text;

        if (copyMenu == null) {
            copyMenu = new OptionPicker(getActivity());
            copyMenu.setOnOptionSelectedListener(this);
        } else {
            copyMenu.clear();
        }
        copyMenu.addOption(1, R.string.copy);
        copyMenu.show();
    }

    /**
     * 图片点击事件
     *
     * @see cn.soldalix.groups.ui.view.ImagesView.ImageClickListener#onImageClick(ImagesView, View)
     */
    @Override
    public void onImageClick(ImagesView images, View image) {
        MessageDetail item = (MessageDetail) images.getTag();
        if (item == null) {
            return;
        }

        // For type "1033" cards the helper may handle the tap instead, and a true result means no
        // image viewer is opened.
        if ("1033".equals(item.getType())) {
            if (ResourceMessageHelper.showPositions(this, getActivity(), item)) {
                return;
            }
        }
        ArrayList<ViewImage> urls = new ArrayList<ViewImage>();
        // Only remote uris are passed to the viewer, which opens at index 0.
        for (ContentQueries.Attachment attachment : item.getImages()) {
            ViewImage vi = new ViewImage();
            vi.setRemoteUri(attachment.getRemoteUri());
            urls.add(vi);
        }
        Intent intent = ViewImages.newIntentForImages(getActivity(), urls, 0);
        ViewImages.putSaveEnabled(intent, true);
        startActivity(intent);
    }

    /**
     * @see cn.soldalix.groups.ui.view.ImagesView.ImageClickListener#onImageItemClick(ImagesView, AdapterView, View, int)
     */
    @Override
    public void onImageItemClick(ImagesView images, AdapterView<?> adapter, View view, int position) {
        MessageDetail item = (MessageDetail) images.getTag();
        if (item == null) {
            return;
        }
        // In type "1033" cards the first cell is not an image, so cell 0 goes to the helper and
        // later cells shift down. Example: cell 3 opens image index 2. If the helper declines cell
        // 0, the viewer opens at index 0.
        if ("1033".equals(item.getType())) {
            if (position == 0) {
                if (ResourceMessageHelper.showPositions(this, getActivity(), item)) {
                    return;
                }
            } else {
                --position;
            }
        }
        ArrayList<ViewImage> urls = new ArrayList<ViewImage>();
        for (ContentQueries.Attachment attachment : item.getImages()) {
            ViewImage vi = new ViewImage();
            vi.setRemoteUri(attachment.getRemoteUri());
            urls.add(vi);
        }
        Intent intent = ViewImages.newIntentForImages(getActivity(), urls, position);
        ViewImages.putSaveEnabled(intent, true);
        ViewImages.putShowIndexBar(intent, true);
        startActivity(intent);
    }


    @Override
    public void onRefresh(MGSwipeRefreshListView refreshView) {
        refreshList();
    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView refreshView) {
        loadMore();
    }

    /**
     * @see cn.soldalix.groups.ui.view.AttachmentsView.AttachmentClickListener#onItemClick7(AttachmentsView, View, Object, Object)
     */
    @Override
    public void onItemClick7(AttachmentsView attachmentsView, View view, Object tag, Object item) {
        if (item == null) {
            return;
        }
        ContentQueries.Attachment attachment = (ContentQueries.Attachment) item;
        String type = attachment.getType();
        String path;
        // Links open in the web view, titled by the name or an empty string, and only when the uri
        // is non-empty.
        if ("url".equals(type)) {
            path = attachment.getRemoteUri();
            if (!StringUtils.isEmpty(path)) {
                startActivity(ViewWebPage.newIntent(
                        getActivity(), StringUtils.nullToEmpty(attachment.getName()), path));
            }
        } else if ("video".equals(type)) {
            int localStatus = attachment.getLocalStatus();
            String uri = attachment.getLocalUri();
            String playUri;
            // 本地已下载完成（状态100）时播放本地文件
            if (100 == localStatus &&
                    !StringUtils.isEmpty(uri) && new File(uri).exists()) {
                playUri = uri;
            } else {
                playUri = UrlHelper.ApiUrls.getFullUrl(attachment.getRemoteUri());
            }
            startActivity(VideoPlayer.newIntent(getActivity(), ClassTreeContract.AttaUris.attaUri, null,
                    playUri, attachment.getName(), attachment.getAttachId(), true));
        } else {
            path = attachment.getRemoteUri();
            String name = attachment.getName();
            // Office and text files open in the web viewer at the server's file view path, with
            // the attachment id and uri so the viewer can tie back to the record.
            if (Utility.isOfficeOrTextFile(name)) {
                Intent intent = ViewWebPage.newIntent(getActivity(), name,
                        UrlHelper.ApiUrls.formatUrl("/commons/file/view/%1$s", new Object[]{path}));
                ViewWebPage.putAttachmentId(intent, attachment.getAttachId());
                ViewWebPage.putAttachmentUri(intent, ClassTreeContract.AttaUris.attaUri);
                startActivity(intent);
            } else {
                if (!StringUtils.isEmpty(path)) {
                    path = UrlHelper.ApiUrls.getFullUrl(path);
                }
                // A missing or unparsable size is passed as 0.
                String size = attachment.getSize();
                long fileSize = 0;
                if (!StringUtils.isEmpty(size)) {
                    try {
                        fileSize = Long.parseLong(size);
                    } catch (Exception ex) {
                        fileSize = 0;
                    }
                }
                FileViewLauncher.openFileForResult(this, ClassTreeContract.AttaUris.attaUri, null,
                        path, null, name, fileSize,
                        true, 0);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Taps on header rows give a negative index once the header count is subtracted, and
            // are ignored.
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }
        MessageDetail item = (MessageDetail) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        // Unlike the more button, only the parent id is checked here, so a parent id without a
        // type still opens the add menu.
        if (!isSelected && StringUtils.isEmpty(parentId)) {
            showMoreMenu(item);
        } else {
            showAddMenu(item);
        }
    }

    /**
     * 显示操作菜单
     */
    private void showMoreMenu(MessageDetail item) {
        // currentItem is updated even when the menu is already showing, so the open menu then acts
        // on the newest card.
        currentItem = item;
        if (moreMenu != null && moreMenu.isShowing()) {
            return;
        }

        if (moreMenu == null) {
            moreMenu = new OptionPicker(getActivity());
            moreMenu.setOnOptionSelectedListener(this);
        } else {
            moreMenu.clear();
        }
        // This menu cannot be cancelled from outside, so the user must pick an option. Delete is
        // offered only for type "6".
        moreMenu.setCancelable(false);
        moreMenu.addOption(101, R.string.praxis_publish_title);
        if ("6".equals(type)) {
            moreMenu.addOption(100, R.string.delete);
        }
        moreMenu.addOption(102, R.string.cancel);
        moreMenu.show();
    }

    private void showAddMenu(MessageDetail item) {
        if (item == null) {
            return;
        }
        currentItem = item;
        if (addVcMenu != null && addVcMenu.isShowing()) {
            return;
        }

        // Its options are added once, at creation, so later shows reuse the same two options.
        if (addVcMenu == null) {
            addVcMenu = new OptionPicker(getActivity());
            addVcMenu.setOnOptionSelectedListener(this);
            addVcMenu.addOption(2, R.string.confirm_add_vc_message);
            addVcMenu.addOption(102, R.string.cancel);
        }
        addVcMenu.show();
    }

    protected void showSubmitMenu(List<MessageDetail> items) {
        // The items are saved even when the menu is already open, so OK submits the latest list.
        pendingItems = items;
        if (submitMenu != null && submitMenu.isShowing()) {
            return;
        }

        // Created once with its title and options and reused afterwards. This menu, unlike the
        // more menu, can be cancelled.
        if (submitMenu == null) {
            submitMenu = new OptionPicker(getActivity());
            submitMenu.setCancelable(true);
            submitMenu.setTitle(R.string.confirm_submit);
            submitMenu.setOnOptionSelectedListener(this);
            submitMenu.addOption(103, R.string.ok);
            submitMenu.addOption(102, R.string.cancel);
        }
        submitMenu.show();
    }

    protected void submitItems(List<MessageDetail> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        showLoadingWithId(R.string.submitting_data, true);
        // vc type "2" sends each card's images, audios and attachments as media messages. Other
        // types reset each card's parsed data and status and, only in class-edit mode, turn it
        // into a message.
        if ("2".equals(vcType)) {
            submitMediaMessages(items);
        } else {
            if (pendingMessages == null) {
                pendingMessages = new ArrayList<>();
            }
            for (MessageDetail md: items) {
                // 清空解析后的内容
                md.setParsedContent(null);
                md.setMsgJson(md.getMsgJson());
                md.setMsgJsonObject(null);

                md.setStatus("1");
                if (isEditClass) {
                    String type = md.getType();
                    Message message = new Message();
                    // Outside class-edit mode nothing is added, and submitPendingMessages then
                    // returns early if the pending list is empty.
                    Utility.fillMessageFromDraft(message, md, type, groupNumber, null);
                    pendingMessages.add(message);
                }
            }
            submitPendingMessages();
        }
    }

    /**
     * The id of currentItem is sent to deleteResource. A loading dialog is shown until the reply
     * dismisses it.
     */
    private void submitResource() {
        if (currentItem == null) {
            return;
        }
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        MessageManager.getInstance(getActivity().getApplicationContext()).
                deleteResource(getCurrentUserId(), currentItem.getMsgId(), new WeakRefResponseListener(this));
    }

    /**
     * @see OptionPicker.OnOptionSelectedListener#onMenuItemClick(OptionPicker, OptionPicker.OptionItem)
     */
    @Override
    public void onOptionSelected(OptionPicker dialog, OptionPicker.OptionItem item) {
        int id = item.getId();
        if (dialog == moreMenu) {
            // Ids 100 delete, 101 publish and 102 cancel are the options added in showMoreMenu.
            // Cancel matches no branch and only closes the menu.
            if (id == 100) {
                // 删除
                submitResource();
            } else if (id == 101) {
                if (currentItem == null) {
                    return;
                }
                if (shouldUseCategory()) {
                    onMoreAction(currentItem);
                    return;
                }
                ActivityData data = currentItem.getMsgJsonObject();
                if (data == null) {
                    return;
                }
                // In selection mode the card is returned to the caller as json with status "3" and
                // its parsed data cleared, instead of being published.
                if (isSelected) {
                    Intent intent = new Intent();
                    currentItem.setParsedContent(null);
                    currentItem.setStatus("3");
                    currentItem.setMsgJson(currentItem.getMsgJson());
                    currentItem.setMsgJsonObject(null);
                    intent.putExtra("text", currentItem.toJsonString());
                    setResultAndFinish(intent);
                } else {
                    // With a parent message the card is attached under it directly. Otherwise a
                    // group is chosen or the known group is used.
                    if (!StringUtils.isEmpty(parentId) && !StringUtils.isEmpty(parentType)) {
                        sendCategoryMessage(data.getCategory(), "3");
                    } else {
                        selectCategory(data.getCategory());
                    }
                }
            } else {
                // For any other id, this branch acts only when the option carries a Category as
                // its value. Options without one do nothing.
                Object value = item.getValue();
                if (value instanceof CategoryResp.Category) {
                    CategoryResp.Category category = (CategoryResp.Category) value;
                    if (category.getId() == null) {
                        return;
                    }
                    if (isSelected) {
                        currentItem.setParsedContent(null);
                        currentItem.setStatus("3");
                        // The card's json is replaced by a new ActivityData holding only this
                        // category's id, logo and name before it is returned.
                        ActivityData data = new ActivityData();
                        CategoryResp.Category c = new CategoryResp.Category();
                        c.setId(category.getId());
                        c.setLogo(category.getLogo());
                        c.setName(category.getName());
                        data.setCategory(c);
                        currentItem.setMsgJson(data.toJson());
                        currentItem.setMsgJsonObject(null);
                        Intent intent = new Intent();
                        intent.putExtra("text", currentItem.toJsonString());
                        setResultAndFinish(intent);
                    } else {
                        if (!StringUtils.isEmpty(parentId) && !StringUtils.isEmpty(parentType)) {
                            sendCategoryMessage(category, "3");
                        } else {
                            selectCategory(category);
                        }
                    }
                }
            }
        } else if (dialog == copyMenu) {
            if (id == 1) {
                if (copyText != null) {
                    // Emoji tags are removed and mentions turned into display text before the
                    // copy.
                    Utility.copyToClipboard(getActivity(), MentionUtils.toDisplayText(Utility.removeEmojiTags(copyText)));
                }
            }
        } else if (addVcMenu == dialog) {
            // Confirming calls popFragment. Cancel, id 102, returns without action.
            if (item.getId() == 2) {
                popFragment();
            } else {
                return;
            }
        } else if (submitMenu == dialog) {
            if (id == 103) {
                // OK submits the items saved when the menu was opened.
                if (pendingItems != null && !pendingItems.isEmpty()) {
                    submitItems(pendingItems);
                }
            }
        }
    }

    private void selectCategory(CategoryResp.Category category) {
        if (category == null) {
            return;
        }
        selectedCategory = category;
        // With no group known, the group picker opens under request code 0, which onActivityResult
        // handles; otherwise the category is published to the current group at once.
        if (StringUtils.isEmpty(groupNumber)) {
            Intent seletContacts = NormalActivity.newIntent(
                    getActivity(), SelectPublishMessageGroupFragment.class).putExtra("message_type", "1072");
            startActivityForResult(seletContacts, 0);
        } else {
            sendToGroup(groupNumber);
        }
    }

    /**
     * Hook that receives the publish action when shouldUseCategory returns true. The base class
     * does nothing.
     */
    protected void onMoreAction(MessageDetail messageDetail) {
    }

    protected void popFragment() {
        // The card is returned only when a media type was given. Otherwise confirming does
        // nothing.
        if (!StringUtils.isEmpty(mediaType)) {
            Intent intent = new Intent();
            currentItem.setParsedContent(null);
            intent.putExtra("text", currentItem.toJsonString());
            setResultAndFinish(intent);
        }
    }

    private void addMediaMessages(List<FileListResp2.FileItem> fileItems) {
        if (fileItems == null || fileItems.isEmpty()) {
            return;
        }
        // Each file becomes its own type "1101" message with one photo media. Every call then
        // submits whatever is pending.
        for (FileListResp2.FileItem item: fileItems) {
            Message message = new Message();
            message.setType("1101");
            message.setMsgType("2");
            message.setFlag("1");
            Media media = new Media();
            media.setFileId(item.getId());
            media.setFileName(item.getName());
            if (item.getSize() != null) {
                media.setSize(String.valueOf(item.getSize()));
            }
            media.setExtension(item.getExtension());
            media.setRemark(item.getRemark());
            media.setType("photo");
            List<Media> mediaList = new ArrayList<>();
            mediaList.add(media);
            message.setMedias(mediaList);
            if (pendingMessages == null) {
                pendingMessages = new ArrayList<>();
            }
            pendingMessages.add(message);
        }
        submitPendingMessages();
    }

    protected void submitMediaMessages(List<MessageDetail> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        StringBuilder ppts = new StringBuilder();
        for (MessageDetail md: items) {
            // A null card ends the loop, so the cards after it are not sent.
            if (md == null) {
                break;
            }
            ArrayList<ContentQueries.Attachment> ql = md.getImages();
            // 封装图片
            if (ql != null && !ql.isEmpty()) {
                // Every image becomes a separate type "1100" message holding a single media.
                for(ContentQueries.Attachment attachment: ql) {
                    List<Media> mediaList = new ArrayList<>();

                    Media media = new Media();
                    media.setExtension(attachment.getExtra());
                    media.setFileId(attachment.getRemoteUri());
                    media.setType(attachment.getType());
                    media.setFileName(attachment.getName());
                    media.setRemark(attachment.getRemark());
                    media.setDuration(Long.valueOf(attachment.getDownloadRate()));
                    media.setExtension(attachment.getExtra());
                    media.setFlag("1");
                    media.setSize(attachment.getSize());
                    mediaList.add(media);

                    Message message = new Message();
                    message.setFlag("1");
                    message.setType("1100");
                    message.setMsgType("2");
                    message.setMedias(mediaList);
                    if (pendingMessages == null) {
                        pendingMessages = new ArrayList<>();
                    }
                    pendingMessages.add(message);
                }
            }
            ql = md.getAudios();
            // 封装语音
            if (ql != null && !ql.isEmpty()) {
                for(ContentQueries.Attachment attachment: ql) {

                    List<Media> mediaList = new ArrayList<>();

                    Media media = new Media();
                    media.setFileId(attachment.getRemoteUri());
                    media.setType(attachment.getType());
                    media.setFileName(attachment.getName());
                    media.setRemark(attachment.getRemark());
                    media.setDuration(Long.valueOf(attachment.getDownloadRate()));
                    media.setExtension(attachment.getExtra());
                    media.setFlag("1");
                    media.setSize(attachment.getSize());
                    mediaList.add(media);
                    Message message = new Message();
                    message.setFlag("1");
                    message.setType("1100");
                    message.setMsgType("2");
                    message.setMedias(mediaList);
                    if (pendingMessages == null) {
                        pendingMessages = new ArrayList<>();
                    }
                    pendingMessages.add(message);
                }
            }

            ArrayList<ContentQueries.Attachment> vl = md.getAttachments();
            // 封装附件，ppt/pptx 需先请求转换后的图片列表
            if (vl != null && !vl.isEmpty()) {
                for(ContentQueries.Attachment attachment: vl) {
                    String extra = attachment.getExtra();

                    // ppt and pptx files are not sent as files. Their remote uris are collected
                    // and later replaced by picture lists fetched from the server.
                    if ("ppt".equals(extra) || "pptx".equals(extra)) {
                        ppts.append(attachment.getRemoteUri()).append(",");
                    } else {
                        List<Media> mediaList = new ArrayList<>();
                        Media media = new Media();
                        media.setFileId(attachment.getRemoteUri());
                        media.setType(attachment.getType());
                        media.setFileName(attachment.getName());
                        media.setRemark(attachment.getRemark());
                        media.setDuration(Long.valueOf(attachment.getDownloadRate()));
                        media.setExtension(attachment.getExtra());
                        media.setFlag("1");
                        media.setSize(attachment.getSize());
                        mediaList.add(media);
                        Message message = new Message();
                        message.setFlag("1");
                        message.setType("1100");
                        message.setMsgType("2");
                        message.setMedias(mediaList);
                        if (pendingMessages == null) {
                            pendingMessages = new ArrayList<>();
                        }
                        pendingMessages.add(message);
                    }
                }
            }
        }
        // The ppt/pptx remote uris of all items are joined by commas, and the trailing comma is
        // dropped: "a,b," becomes "a,b". The pending messages are then submitted with the
        // converted pictures when the response arrives.
        if (ppts.length() > 0) {
            // When any ppt was found, submission waits for the picture-list reply, request id
            // 7430. The messages already gathered stay pending and go out with the converted
            // pictures.
            ppts = ppts.deleteCharAt(ppts.length() - 1);
            VcMemberManager manager = new VcMemberManager(getActivity().getApplicationContext());
            manager.loadVcPictureList(getCurrentUserId(), ppts.toString(), new WeakRefResponseListener(this));
            return;
        }
        // Runs once after all items have been collected.
        submitPendingMessages();
    }

    private void submitPendingMessages() {
        // Nothing is sent without pending messages or without the parent msg id from the
        // arguments.
        if (pendingMessages == null || pendingMessages.isEmpty() || StringUtils.isEmpty(msgId)) {
            return;
        }
        if ("2".equals(vcType)) {
            // For vc type "2" the converted messages get consecutive sort indexes starting at
            // position, which is advanced each time. Example: position 4 and three messages give
            // 4, 5 and 6, leaving position at 7 for the next batch.
            pendingMessages = Utility.convertMessagesForDisplay(pendingMessages);
            if (pendingMessages != null && !pendingMessages.isEmpty()) {
                for (Message message: pendingMessages) {
                    if (message != null) {
                        message.setSortIndex(position);
                        ++position;
                    }
                }
            }
        }
        // All pending messages go as children of one type "1073" update to the parent msg id. The
        // list is detached before the request, so later additions start a new batch.
        Message message = new Message();
        message.setType("1073");
        message.setGroupId(groupNumber);
        message.setId(Long.parseLong(msgId));

        message.setChildren(pendingMessages);
        pendingMessages = null;
        ensureHandler();
        MessageManager.getInstance(getActivity().getApplicationContext()).
                updateGroupMessage(message, getCurrentUserId(), false, new WeakRefResponseListener(this));

    }

    /**
     * Returns null, not an empty list, for a null or empty input. Each message becomes a new card
     * through fillDraftFromMessage.
     */
    public List<MessageDetail> convertMessages(List<Message> messages) {
        if (messages == null || messages.isEmpty()) {
            return null;
        }

        List<MessageDetail> ret = new ArrayList<MessageDetail>();
        for (Message m : messages) {
            MessageDetail item = new MessageDetail();
            ret.add(item);
            Utility.fillDraftFromMessage(getActivity(), item, m);
            // the card's action (1069 reading, 1208 dictation) opens what its extension type holds
            item.setExtensionType(m.getExtensionType());
        }
        return ret;
    }

    private void sendToGroup(String groupNumber) {

        // Returns when no category was chosen. currentItem and chapterId must hold numeric ids,
        // because both are parsed as longs.
        if (selectedCategory == null) {
            return;
        }

        ResourceInfo2 request = new ResourceInfo2();
        ResourceInfo2.ResourceUser resourceUser = new ResourceInfo2.ResourceUser();
        resourceUser.setResourceId(Long.parseLong(currentItem.getMsgId()));
        resourceUser.setCategoryId(selectedCategory.getId());
        resourceUser.setChapterId(Long.parseLong(chapterId));
        resourceUser.setGroupId(groupNumber);
        UserInfo info = UserInfo.getInstance();
        // The sender fields come from the UserInfo singleton, and a random ref id is attached to
        // the resource.
        resourceUser.setUserId(Long.parseLong(info.getUserId()));
        resourceUser.setFromClientId(info.getAlias());
        resourceUser.setRefId(MessageManager.randomId());
        request.setResourceUser(resourceUser);

        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        MessageManager.getInstance(getActivity().getApplicationContext()).
                publishResource(getCurrentUserId(), groupNumber, request, new WeakRefResponseListener(this));
    }

    private void sendCategoryMessage(CategoryResp.Category category, String status) {
        if (currentItem == null) {
            return;
        }
        // The update targets the parent from the arguments, with the card as its only child of
        // type "1072" flagged with the given status.
        Message m = new Message();
        m.setId(Long.parseLong(parentId));
        m.setType(parentType);
        Utility.fillSenderInfo(m);
        m.setRefId(MessageManager.randomId());
        // User info for the group is filled in only when a group number is known.
        if (!StringUtils.isEmpty(groupNumber)) {
            m.setGroupId(groupNumber);
            Utility.fillUserInfo(getActivity(), m, groupNumber, getCurrentUserId());
        }

        Message subMessage = new Message();
        subMessage.setId(Long.parseLong(currentItem.getMsgId()));
        subMessage.setFlag(status);
        subMessage.setType("1072");
        if (category != null) {
            // A null category sends the child without json.
            ActivityData data = new ActivityData();
            CategoryResp.Category c = new CategoryResp.Category();
            c.setId(category.getId());
            c.setLogo(category.getLogo());
            c.setName(category.getName());
            data.setCategory(c);
            subMessage.setMsgJson(data.toJson());
        }
        List<Message> list = new ArrayList<>();
        list.add(subMessage);
        m.setChildren(list);

        showLoadingWithId(R.string.submitting_data, false);
        MessageManager.getInstance(getActivity().getApplicationContext()).
                updateGroupMessage4(m, getCurrentUserId(), 4, new WeakRefResponseListener(this), null);
    }

    @Override
    public void onResponse(Response response) {
        super.onResponse(response);
        // Replies can arrive after the fragment has been removed. They are then dropped before any
        // view or activity is touched.
        if (!isAdded()) {
            return;
        }

        Request requestInfo = response.getRequestInfo();
        int requestId = requestInfo.getRequestId();
        switch (requestId) {
            case 1280: {
                CategoryResp cr = (CategoryResp) response.getData();
                if (cr != null && cr.getCode() == 1) {
                    // The category reply is checked but its list is not used further here.
                    cr.getCategorys();
                }
            }
            break;
            case 7425:
            case 7427:
            case 1052:
            case 1072: {
                MessageResp mr = (MessageResp) response.getData();
                if (mr != null && mr.getCode() == 1) {
                    ResourceCardAdapter adapter = getAdapter();
                    // Resetting load-more before reading the page state lets the checks below set
                    // it afresh.
                    listView.resetLoadMore();
                    pageCursor = (mr.getCurrentPage() == null ? 0 : mr.getCurrentPage().intValue());
                    pageCount = mr.getTotalPage();
                    // A null total or one equal to the disabled flag means no more pages.
                    if ((pageCount != null && pageCount.equals(Constants.ToggleFlag.DISABLED))
                            || pageCount == null) {
                        listView.setCanLoadMore(false);
                        listView.setNoMore(null);
                    } else {
                        listView.setCanLoadMore(true);
                    }
                    List<MessageDetail> list = convertMessages(mr.getMessages());

                    if (list != null && !list.isEmpty()) {
                        if (items == null) {
                            items = new ArrayList<>();
                        }
                        // On refresh the accumulated cards are replaced by this page, and the flag
                        // is cleared only here, on a non-empty page.
                        if (refreshing) {
                            items.clear();
                            items = new ArrayList<>();
                            refreshing = false;
                        }

                        items.addAll(list);
                        // Load-more stays on only when at least 20 cards have accumulated and the
                        // reply is not request 7427. Example: a first page of 12 cards turns it
                        // off and shows the no-more footer.
                        if (items != null && !items.isEmpty() && items.size() >= 20 &&
                                requestInfo.getRequestId() != 7427) {
                            listView.setCanLoadMore(true);
                        } else {
                            listView.setCanLoadMore(false);
                            listView.setNoMore(null);
                        }

                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    } else {
                        listView.setCanLoadMore(false);
                        listView.setNoMore(null);
                        // An empty page during a refresh passes the null result to the adapter.
                        // The refreshing flag stays set, so the next non-empty page also replaces
                        // the list.
                        if (refreshing) {
                            adapter.setItems(list);
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            break;

            case 1027:
            case 1051: {
                dismissProgress();
                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    if (currentItem != null) {
                        // The collect count is raised locally, the other resource lists are told
                        // to refresh by broadcast, and the screen finishes with an empty OK
                        // result.
                        currentItem.setCollectCount(currentItem.getCollectCount() + 1);
                        getAdapter().notifyDataSetChanged();
                    }
                    Intent intent = new Intent("cn.soldalix.classtree.action.REFRESH_RESOURCE_LIST");
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
                    manager.sendBroadcast(intent);
                    intent = new Intent();
                    setResultAndFinish(intent);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            break;
            case 1026: {
                dismissProgress();
                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    Intent intent;
                    // In class-edit mode a submit-success broadcast is sent before finishing.
                    // Otherwise the screen finishes with an empty result.
                    if (isEditClass) {
                        intent = new Intent("cn.soldalix.classtree.action.PRAXIS_SUBMIT_SUCCESS");
                        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
                        manager.sendBroadcast(intent);
                    } else {
                        intent = new Intent();
                    }
                    setResultAndFinish(intent);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            break;

            case 1053: {
                dismissProgress();
                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // The deleted card is removed from the list, and the adapter is refreshed only
                    // if the card was still in it.
                    if (currentItem != null && items != null && items.contains(currentItem)) {
                        items.remove(currentItem);
                        getAdapter().notifyDataSetChanged();
                    }
                    Intent intent = new Intent("cn.soldalix.classtree.action.REFRESH_RESOURCE_LIST");
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
                    manager.sendBroadcast(intent);
                    showShortToast(R.string.delete_success);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            break;

            case 7430: {
                FileListResp2 resp = (FileListResp2) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    List<FileListResp2.FileMark> marks = resp.getFiles();
                    if (marks == null) {
                        return;
                    }
                    // Each file mark holds a json array of file items that Gson parses through
                    // this type token. Empty or unparsable marks are skipped.
                    Type t = new TypeToken<ArrayList<FileListResp2.FileItem>>() {}.getType();
                    List<FileListResp2.FileItem> fileItems;
                    for (FileListResp2.FileMark fileMark: marks) {
                        String mark = fileMark.getMark();
                        if (StringUtils.isEmpty(mark)) {
                            continue;
                        }
                        try {
                            fileItems = GsonUtil.getGson().fromJson(mark, t);
                        } catch (Exception e) {
                            // 解析失败时跳过该条
                            continue;
                        }
                        if (fileItems != null && !fileItems.isEmpty()) {
                            // Every non-empty mark is submitted on its own, so several marks lead
                            // to several submissions.
                            addMediaMessages(fileItems);
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Open menus are dismissed and dropped, so the next view builds new pickers for the
        // current activity.
        if (moreMenu != null) {
            if (moreMenu.isShowing()) {
                moreMenu.dismiss();
            }
            moreMenu = null;
        }
        if (copyMenu != null) {
            if (copyMenu.isShowing()) {
                copyMenu.dismiss();
            }
            copyMenu = null;
        }
        if (addVcMenu != null) {
            if (addVcMenu.isShowing()) {
                addVcMenu.dismiss();
            }
            addVcMenu = null;
        }
        if (submitMenu != null) {
            if (submitMenu.isShowing()) {
                submitMenu.dismiss();
            }
            submitMenu = null;
        }
        if (audioBubble != null) {
            // The audio controller is reset but kept, so it is reused if the view is recreated.
            audioBubble.reset();
        }
        if (attachIds != null) {
            attachIds.clear();
        }
        if (attachViews != null) {
            attachViews.clear();
        }
        if (adapterViews != null) {
            adapterViews.clear();
        }
    }
}
