/*
 * Lets the user compose and publish a group message: text with mentions, topics and inline image
 * tags, a grid of images, recorded audio clips, attached files and videos, a visibility choice and
 * an optional signature. onCreate reads the group and message arguments, onViewCreated binds the
 * views, and onActivityCreated fills in argument text, shared content, the stored visibility and
 * any draft. Picker and panel results add to the shared image list, audioList, fileList and
 * fileMap. On send, buildMessage turns these into one Message with Media entries, and doSend
 * either stores and publishes it locally or uploads media and posts it to the server.
 */
package cn.soldalix.groups.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.soldalix.architecture.comm.InsertVideoFragment;
import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SendMessageProcess;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.logic.model.AppEntry;
import cn.soldalix.groups.logic.model.Audio;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.ClickableOption;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupSelection;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.LeaveMessageData;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.ShareContent;
import cn.soldalix.groups.logic.transport.data.TypedStatus;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.FileChooseMainTab;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AppsEntryPanel;
import cn.soldalix.groups.ui.view.AppsEntryViewPager;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.BorderedImageSpan;
import cn.soldalix.groups.ui.view.DetectKeyboardFooterPanel;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.EmojiSpanHelper;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.ui.view.FacePanel;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.LongPressRecordImageButton;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.MessageAudiosView;
import cn.soldalix.groups.ui.view.MessageFileListView;
import cn.soldalix.groups.ui.view.SwipeGestureDetector;
import cn.soldalix.groups.ui.view.TopicSpans;
import cn.soldalix.groups.ui.view.VPublishMessageBarView;
import cn.soldalix.groups.ui.view.VoiceInputLayout;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridItemViewFactory;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.utils.AudioRecorder;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImageUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MediaUploader;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * The fragment is itself the listener for the media bar, footer panels, face panel, record button,
 * audio list, file list, image grid, uploader and both dialogs, so every callback below runs on
 * this one instance. Subclasses reuse all of that wiring and change behaviour through protected
 * hooks such as getLayoutRes, createMessage, getDraftMode, shouldAttachText and onPrepareMessage.
 */
@FragmentName("PublishMessageFragment")
public class BaseContentFragment extends BaseFragment implements View.OnClickListener,
        MemberGridView.OnGridItemClickListener, Selectable, DialogInterface.OnClickListener,
        KeyboardCallback, DetectKeyboardFooterPanel.OnPanelInflateListener, FacePanel.FaceDeleteListener, FacePanel.FaceInsertListener,
        AppsEntryViewPager.OnAppClickListener, DetectKeyboardFooterPanel.OnInflateListener,
        DetectKeyboardFooterPanel.OnPanelHideListener, FaceEditText.FaceInputListener,
        AudioRecorder.SimpleRecordCallback, MessageAudiosView.AudioClickListener,
        MessageAudiosView.AudioDeleteListener, AudioBubbleView.AudioPlayController.PlayListener,
        SwipeGestureDetector.SwipeListener, MediaUploader.UploadCallback, MessageFileListView.FileDeleteListener,
        VPublishMessageBarView.InputListener, VPublishMessageBarView.VideoListener {

    /**
     * 发布信息类型
     *
     * @return 信息类型
     */
    protected String getMessageType() {
        // Returns the message_type argument read in onCreate. Draft deletion, the app panel's
        // preselection, the local send path and the Message type set in buildMessage go through
        // this method, while saveDraft, restoreDraft, the visual range setup and getMaxImageCount
        // read the field directly, so an override does not reach those.
        return messageType;
    }

    /**
     * Lets the audio list view read each clip's length from its Audio item; the value is set when
     * a clip is recorded in onRecordStop or parsed from a message in restoreMedia.
     */
    private class DurationGetter implements MessageAudiosView.AudioValueGetter<Audio> {

        @Override
        public long getValue(Audio item) {
            return item.getDuration();
        }
    }

    /**
     * Backs the image grid with the list handed to setItems. That list object is shared: getItems
     * returns the same instance that onGridItemClick removes from and buildMessage reads, so edits
     * made through getImages show up on the next grid refresh.
     */
    private class ImageGridAdapter extends MemberGridAdapter {

        public ImageGridAdapter(Context context) {
            // Keeps its own inflater from the given context; getView uses it and ignores the
            // inflater passed as an argument.
            inflater = LayoutInflater.from(context);
        }

        private ArrayList<Image> items;

        private LayoutInflater inflater;

        @Override
        public View getView(View convertView, LayoutInflater layoutInflater, ViewGroup parent, int position) {
            ImageViewHolder holder;
            // A recycled cell keeps its holder in the view tag, so the id lookups only run when a
            // cell is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.publish_message_images_grid_image_item, parent, false);
                holder = new ImageViewHolder();
                convertView.setTag(holder);

                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                holder.deleteView = (ImageView) convertView.findViewById(R.id.del);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }

            Image image = (Image) getItem(position);
            // Every image is drawn from its local URI, including images restored from a sent
            // message, whose stored local path is what restoreMedia put there. Bit 4 of the flags
            // returned by getFlags shows the delete badge on each cell.
            ImageLoaderUtils.displayImageWithoutOptions(holder.imageView, image.getLocalUri());
            // 4: 删除模式
            if ((getFlags() & 4) != 0) {
                holder.deleteView.setVisibility(View.VISIBLE);
            } else {
                holder.deleteView.setVisibility(View.GONE);
            }
            return convertView;
        }

        public void setItems(ArrayList<Image> items) {
            this.items = items;
        }

        public ArrayList<Image> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            // Reports zero cells while no list has been set, so the grid can be bound before any
            // image exists.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        class ImageViewHolder {
            public ImageView imageView;
            public ImageView deleteView;
        }
    }

    /**
     * Group identity read from the arguments in onCreate. groupNumber also keys drafts, stored
     * preferences and member lookups, and the signature item, recommend checkbox and visual range
     * setup are skipped when it is empty.
     */
    protected String groupId;
    /** Set from the optional "parent_id" argument (NormalActivity.setParentId). */
    protected Long parentId;

    protected String groupNumber;

    /**
     * Shown as the screen's subtitle and passed on to the member, tag and range pickers.
     */
    public String groupName;

    /**
     * Group types "5" and "9" hide the visual range button in onViewCreated and make private-part
     * targets in buildMessage come from selected groups instead of selected persons.
     */
    protected String groupType;

    /**
     * May be missing from a subclass layout; image code checks for null, and updateImageGrid does
     * nothing without it.
     */
    private MemberGridExtGridView imageGrid;

    private TextView recordTip;

    /**
     * Media button bar; it also receives results for request codes 202 to 207 in onActivityResult
     * and is hidden when isShowMediaBar returns false.
     */
    protected VPublishMessageBarView messageBar;

    /**
     * 消息输入
     */
    protected FaceEditText textEditor;

    private DetectKeyboardRelativeLayout keyboardLayout;

    /**
     * Exists only when the layout has a footer view. Panel indices used here are 0 for faces, 1
     * for apps and 2 for recording, as onPanelShown shows; index 4 is shown together with the
     * voice input button.
     */
    private DetectKeyboardFooterPanel footerPanel;

    private FacePanel facePanel;

    protected ScrollView scrollView;

    protected String messageType;

    /**
     * Last text produced by buildMessage; each build overwrites it. After a send build it holds
     * the trimmed plain text with mention markup converted and missing image tags removed;
     * subclasses read it through getMessageText after building.
     */
    private String messageText = null;

    private ImageGridAdapter imageAdapter;

    private FrameLayout opacityLayer;

    private MessageDialog exitDialog;

    /**
     * Set once the user confirmed leaving or the message was sent; onStop and onSaveInstanceState
     * then skip saving, so discarded or sent content is not written back as a draft.
     */
    protected boolean exitConfirmed;

    private View recordPanel;

    AppsEntryPanel appsPanel;

    private MessageDialog discardDialog;

    /**
     * App chosen while the form had content; held until the discard dialog is confirmed, together
     * with pendingAppUrl when the app opens a web page.
     */
    private String pendingAppType;

    private MessageAudiosView audiosView;

    /**
     * Recorded or restored clips in display order; onGestureStart blocks recording once it holds
     * 18, and onDestroyView empties it.
     */
    private ArrayList<Audio> audioList;

    private LongPressRecordImageButton recordButton;

    /**
     * Set after doSend stores the message locally; later doSend calls return at once.
     */
    protected boolean submitted;

    private AudioBubbleView.AudioPlayController audioPlayer;

    /**
     * Path of the clip now playing, paired with playingBubble; stopAudio clears both together so
     * the bubble's animation is reset.
     */
    private String playingAudioPath;

    private AudioBubbleView playingBubble;

    private MessageFileListView fileListView;

    /**
     * Attached files and videos shown by fileListView; onFileResult and restoreMedia replace it
     * wholesale, and hasContent counts it.
     */
    private List<FileData.FileItem> fileList;

    /**
     * Items from the video insert screen keyed by id, so a second result with the same id replaces
     * the first. Both onVideoResult and onFileResult drop type 3 items from fileList and append
     * these values again, so the map decides which such items remain.
     */
    private Map<String, FileData.FileItem> fileMap;

    private String pendingAppUrl;

    /**
     * Content passed in as share_info; when it parses, onActivityCreated puts its text into the
     * editor and its file into the image grid or inline tags and into the file list.
     */
    private ShareContent shareInfo;

    /**
     * Visibility choice applied in buildMessage; null, or the key "visual_public", sends the
     * message without the private flag.
     */
    private ClickableOption visualRange;

    private VoiceInputLayout voiceInputLayout;

    /** 暂停前键盘是否可见 */
    private boolean wasKeyboardShown;

    /** 键盘是否可见 */
    private boolean keyboardVisible;

    /**
     * Text from the chapter_info_text argument; when it is non-empty, doSend posts through the
     * server upload path instead of the local store.
     */
    private String chapterInfoText;

    // 触发选择时输入的字符位置
    private int insertPosition = -1;

    //选中原图选项
    protected boolean selectOriginal;
    /**
     * Created only by setupRecommendCheckbox. When checked, buildMessage refuses a message without
     * a photo and otherwise marks it with a TypedStatus of type "1".
     */
    protected CheckBox recommendCheckBox;

    /**
     * Time of the last accepted send in milliseconds; send ignores taps less than one second after
     * it.
     */
    protected long lastSendTime = 0L;

    /**
     * Upload position handed to MediaUploader together with pendingMessage; doSend resets it to 0
     * on the server path, and the upload callbacks store the position they report.
     */
    protected int pendingPosition = 0;

    private MediaUploader mediaUploader;

    /**
     * Message waiting to be uploaded or posted; sendMessageToServer and createMediaUploader read
     * it, so it must be set before either runs.
     */
    protected cn.soldalix.groups.logic.transport.data.Message pendingMessage;
    private TextView signatureView;
    /**
     * Non-null only after addSignatureItem; the signature picker result replaces it, and doSend
     * writes it into the message extension.
     */
    private ActivityData.GroupSignature signature;

    // 图片以内嵌方式插入到文字中
    private boolean inlineImages;

    /**
     * Any message sent to this handler scrolls the content to the bottom; posting it runs the
     * scroll on a later turn of the message loop, after the caller has changed the lists.
     */
    public Handler scrollHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (scrollView != null) {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
            return false;
        }
    });

    /**
     * Layout inflated by createContentView. A replacement must keep the ids looked up in
     * onViewCreated; the window layout and the text editor are used there without null checks.
     */
    protected int getLayoutRes() {
        return R.layout.publish_message;
    }

    /**
     * Factory used by buildMessage so subclasses can return a Message subtype; a LeaveMessageData,
     * for example, is published through its own call in sendLocalMessage.
     */
    protected cn.soldalix.groups.logic.transport.data.Message createMessage() {
        return new cn.soldalix.groups.logic.transport.data.Message();
    }

    /**
     * 增加签名选项
     *
     * @param items 选项容器
     * @param index 插入位置
     */
    public void addSignatureItem(ViewGroup items, int index) {
        // Without a group number no item is added and signature stays null, so doSend writes no
        // signature.
        if (StringUtils.isEmpty(groupNumber)) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The signature id lets onClick recognise taps on this item and open the department picker
        // with request code 208.
        View signatureItem = inflater.inflate(R.layout.pref_item_a, null, false);
        signatureItem.setId(R.id.signature);
        TextView tv = (TextView) signatureItem.findViewById(R.id.key);
        tv.setText(R.string.signature_item_name);
        signatureView = (TextView) signatureItem.findViewById(R.id.value);
        signatureView.setText(StringUtils.emptyIfNull(UserInfo.getInstance().getDepartmentName()));
        signatureItem.setOnClickListener(this);
        items.addView(signatureItem, index);
        // The starting signature holds only the user's department name; a picker result later
        // replaces it.
        signature = new ActivityData.GroupSignature();
        signature.groupName = UserInfo.getInstance().getDepartmentName();
    }

    /**
     * Consulted in onViewCreated only when shouldAdjustNotch is true, choosing between resizing
     * with the keyboard shown and resizing with it hidden.
     */
    protected boolean isAdjustResize() {
        return true;
    }

    /**
     * 设置可见范围
     *
     * @param item 可见范围数据实体
     */
    @Override
    public void onVisualRangeResult(ClickableOption item) {
        this.visualRange = item;
    }

    @Override
    protected void handleResponse(Response response) {
        // Answers that arrive while the fragment is not attached are dropped without any message.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Answers 1026 and 1027 are handled alike: code 1 finishes through onMessageDone, anything
        // else breaks out of the switch to the shared error message below.
        switch (requestId) {
            case 1026:
            case 1027: {
                dismissProgress();
                MessageResp resp = (MessageResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    break;
                }
                List<cn.soldalix.groups.logic.transport.data.Message> data = resp.getMessages();
                // An empty message list still counts as success; onMessageDone then receives null.
                cn.soldalix.groups.logic.transport.data.Message message = Utility.isNotEmpty(data) ? data.get(0) : null;
                onMessageDone(message);
                return;
            }

            case 3872: {
                dismissProgress();
                ClientResp clientResp = (ClientResp) response.getData();
                if (clientResp == null || clientResp.getCode() != 1) {
                    break;
                }
                // A successful answer with no persons is ignored silently; a failed one breaks out
                // to the error message.
                List<GroupRelationInfo> persons = clientResp.persons;
                if (Utility.isNotEmpty(persons)) {
                    onPersonsLoaded(persons);
                }
                return;
            }

            default:
                super.handleResponse(response);
                return;
        }
        // Reached only by a break from a failed 1026, 1027 or 3872 answer; every success returns
        // before it.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * The answer (1034) to loadEditableMessage fills the form through restoreMessage; a failure
     * shows the server's message.
     */
    @Override
    protected void onRequestResponse(Response response) {
        if (response.getRequestInfo().getRequestId() != 1034) {
            super.onRequestResponse(response);
            return;
        }
        dismissProgress();
        MessageResp resp = (MessageResp) response.getData();
        if (resp == null || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        // A successful answer without a message leaves the form unchanged.
        if (resp.getMessage() != null) {
            restoreMessage(resp.getMessage());
        }
    }

    /**
     * Loads the message named by the "message_id" argument; its answer (1034) fills the form
     * through restoreMessage. Without the argument nothing is loaded.
     */
    protected void loadEditableMessage() {
        Bundle args = getArguments();
        String messageId = args != null ? args.getString("message_id") : null;
        if (StringUtils.isEmpty(messageId)) {
            return;
        }
        showLoadingRes(R.string.loading_data);
        ensureHandler();
        MessageManager.getInstance(getAppContext()).getMessageById2(messageId, getGroupNumber(), getCurrentUserId(), new WeakRefResponseListener(this));
    }

    /** Whether leaving with unsent content asks for confirmation first. */
    protected boolean isConfirmOnExit() {
        return true;
    }

    /** Whether the bar of media buttons under the editor is shown. */
    protected boolean isShowMediaBar() {
        return true;
    }

    /**
     * Hook run after a successful server answer. The default deletes the draft and closes the
     * screen with a result, so an override that skips finishSend keeps the screen open.
     */
    protected void onMessageDone(cn.soldalix.groups.logic.transport.data.Message message) {
        finishSend();
    }

    /**
     * Empty hook for the person list answer; handleResponse calls it only with a non-empty list.
     */
    public void onPersonsLoaded(@NonNull List<GroupRelationInfo> persons) {
    }

    protected String getMessageText() {
        return messageText;
    }

    @Override
    public void onUploadComplete(cn.soldalix.groups.logic.transport.data.Message message, int position) {
        onMessageReady(message, position);
    }

    /**
     * Stores the message and its position, then posts it; a subclass can call this directly with a
     * message that needs no upload.
     */
    public void onMessageReady(cn.soldalix.groups.logic.transport.data.Message message, int position) {
        this.pendingMessage = message;
        this.pendingPosition = position;
        sendMessageToServer();
    }

    /**
     * Keeps the message and position the uploader reported, so a later uploadMedia builds its
     * uploader from them. The progress dialog is closed and the screen stays open with submitted
     * unchanged.
     */
    @Override
    public void onUploadFailed(cn.soldalix.groups.logic.transport.data.Message message, int position) {
        this.pendingMessage = message;
        this.pendingPosition = position;
        showShortToast(R.string.action_failed);
        dismissProgress();
    }

    protected boolean hasChapterInfo() {
        return !StringUtils.isEmpty(chapterInfoText);
    }

    /**
     * 播放录音
     *
     * @param view     view
     * @param itemView itemView
     * @param anchor   anchor
     * @param data     data
     */
    @Override
    public synchronized void onAudioClick(MessageAudiosView view, View itemView, View anchor, Object data) {
        Audio audioItem = (Audio) data;
        if (audioItem == null) {
            stopAudio();
            return;
        }
        String filePath = audioItem.getLocalUri();
        // Tapping the clip that is playing, or one without a path, stops playback instead of
        // starting it, because isPlayingAudio reports true for an empty path.
        if (isPlayingAudio(filePath)) {
            stopAudio();
            return;
        }
        // The controller is created once and kept; stopAudio releases it without clearing the
        // field.
        if (audioPlayer == null) {
            this.audioPlayer = new AudioBubbleView.AudioPlayController(getActivity(), this);
        }
        audioPlayer.play(filePath, null, null, null);
        this.playingAudioPath = filePath;
        // The anchor must be the tapped row's AudioBubbleView; it is kept so stopAudio can reset
        // its animation.
        this.playingBubble = (AudioBubbleView) anchor;
        playingBubble.startAnimation();
    }

    @Override
    public void onDownloadFailed(AudioBubbleView.AudioPlayController player, String file, String status) {

    }

    @Override
    public void onDownloadSucceeded(AudioBubbleView.AudioPlayController player, String file, String status, String msg) {

    }

    @Override
    public void onPlayComplete(AudioBubbleView.AudioPlayController player, String file) {
        // Completion of a clip other than the current one is ignored, so a late event from an
        // earlier clip does not stop the new one.
        if (StringUtils.equals(file, playingAudioPath)) {
            stopAudio();
        }
    }

    @Override
    public void onPlayError(AudioBubbleView.AudioPlayController player, String file) {
        stopAudio();
    }

    public boolean isPlayingAudio(String filePath) {
        return StringUtils.isEmpty(filePath) || filePath.equals(playingAudioPath);
    }

    /**
     * Shares the fragment's lock with onAudioClick, so a stop cannot interleave with setting the
     * path and bubble; with nothing playing it only clears fields that are already empty.
     */
    protected synchronized void stopAudio() {
        if (audioPlayer != null) {
            this.audioPlayer.release();
        }
        this.playingAudioPath = null;
        if (playingBubble != null) {
            playingBubble.resetPlayback();
        }
        playingBubble = null;
    }

    @Override
    public void onLayoutChanged(boolean show, int left, int top, int right, int bottom) {
        if (footerPanel != null) {
            footerPanel.onLayoutChanged(show, left, top, right, bottom);
        }
    }

    @Override
    public boolean onKeyboardHidden(int panelKey) {
        // Records the keyboard state that onPause saves; the footer panel decides the return
        // value, and without a footer the result is true.
        keyboardVisible = false;
        return footerPanel == null || footerPanel.onKeyboardHidden(panelKey);
    }

    @Override
    public void onKeyboardShown(int panelKey) {
        keyboardVisible = true;
        if (footerPanel != null) {
            footerPanel.onKeyboardShown(panelKey);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissions) {
        super.onPermissionsDenied(requestCode, permissions);
        // With the record panel open and a request other than 2222, focus only returns to the
        // editor. Otherwise the keyboard is hidden and, for 2222, panel 4 is shown with the voice
        // button selected, or for any other code panel 2 with the record button selected.
        if (recordPanel != null && recordPanel.getVisibility() == View.VISIBLE && 2222 != requestCode) {
            restoreInputFocus();
        } else {
            hideKeyboard();
            // 2222: 语音输入
            if (requestCode == 2222) {
                footerPanel.hidePanels();
                footerPanel.showPanel(4);
                if (messageBar != null) {
                    messageBar.setRecordSelect(false);
                    messageBar.setVoiceInputSelect(true);
                }
            } else {
                footerPanel.hidePanels();
                footerPanel.showPanel(2);
                if (messageBar != null) {
                    messageBar.setRecordSelect(true);
                    messageBar.setVoiceInputSelect(false);
                }
            }
        }
    }

    @Override
    public void onPanelInflated(DetectKeyboardFooterPanel panel, View panelItem, int index, int id) {
        // Panels are inflated on first show, so facePanel, appsPanel, recordPanel, recordButton
        // and voiceInputLayout stay null until their panel has been shown once; each branch wires
        // the new view to this fragment.
        if (id == R.id.face_panel_stub) {
            this.facePanel = (FacePanel) panelItem;
            facePanel.init();
            facePanel.setOnFaceSelectListener(this);
            facePanel.setOnDeleteListener(this);
        } else if (id == R.id.apps_entry_panel_stub) {
            appsPanel = (AppsEntryPanel) panelItem;
            appsPanel.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            AppsEntryViewPager pagerView = appsPanel.getViewPager();
            pagerView.setValueGetter(new AppEntry.AppEntryAdapter());
            pagerView.setOnAppClickListener(this);

            // Apps are read from the local content store for this group and user; a null result
            // becomes an empty list so the panel can still be set up.
            ArrayList<ContentQueries.GroupApp> apps = GroupManager.queryGroupAppList(getActivity(), groupNumber, "1", getCurrentUserId());
            if (apps == null) {
                apps = new ArrayList<ContentQueries.GroupApp>();
            }
            String type = getMessageType();
            // With no message type the share entry counts as the current app; pageIndexOf finds
            // the pager page holding it so the panel opens on that page.
            type = StringUtils.isEmpty(type) ? "__share" : type;
            appsPanel.setApps(apps, type, pageIndexOf(apps, type));
        } else if (id == R.id.record_panel_stub) {
            this.recordPanel = panelItem;
            // The press-to-record button reports to this fragment through its callbacks, including
            // onRecordStop with the finished file.
            LongPressRecordImageButton recordButton = (LongPressRecordImageButton) panelItem.findViewById(R.id.press_to_record);
            recordButton.initTouchHelper();
            recordButton.setFragment(this);
            recordButton.setSimpleRecordCallback(this);
            recordButton.setViewCallback(this);
            this.recordButton = recordButton;
            recordTip = (TextView) panelItem.findViewById(R.id.record_tip);
        } else if (id == R.id.voice_input_layout) {
            this.voiceInputLayout = (VoiceInputLayout) panelItem;
            // Voice input writes into the same editor and is driven by the bar's voice input view.
            voiceInputLayout.setEditText(textEditor);
            voiceInputLayout.setControllView(messageBar.getVoiceInputView());
            voiceInputLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFaceDelete(FacePanel panel) {
        FaceEditText.deleteFace(textEditor, panel);
    }

    @Override
    public void onFaceInsert(FacePanel panel, String faceText) {
        FaceEditText.insertFace(textEditor, panel, faceText);
    }

    /**
     * Releases any earlier uploader before creating one from pendingMessage and pendingPosition,
     * so both must be set first; the new uploader reports to the given callback.
     */
    protected void createMediaUploader(MediaUploader.UploadCallback requestCallback) {
        if (this.mediaUploader != null) {
            this.mediaUploader.release();
        }
        this.mediaUploader = new MediaUploader(getActivity(), pendingMessage, pendingPosition, requestCallback);
    }

    @Override
    public void onRecordClick() {
        // Requests the microphone permission with finish-on-cancel turned off, so a refusal leaves
        // the screen open.
        PermissionManager permissionManager = PermissionManager.getInstance();
        permissionManager.setFinishOnCancel(false);
        permissionManager.requestPermissions(this, Manifest.permission.RECORD_AUDIO);
    }

    @Override
    public void onVoiceInputClick() {
        PermissionManager permissionManager = PermissionManager.getInstance();
        // Tags the request with 2222, the code onPermissionsDenied checks to tell voice input
        // apart from recording.
        permissionManager.setRequestCode(Short.valueOf((short) 2222));
        permissionManager.setFinishOnCancel(false);
        permissionManager.requestPermissions(this, PermissionManager.PERMISSIONS);
    }

    protected boolean fileExists(String path) {
        File file = new File(path);
        return file.exists() || file.isFile();
    }

    /**
     * 选择许多图片
     *
     * @param requestCode requestCode
     */
    public void pickImages(int requestCode) {
        if (inlineImages) {
            // In inline mode images already in the text count against the limit: with 3 image tags
            // and a limit of 9 the picker allows 6 more. Tags are searched for only when the text
            // contains an opening brace.
            int size = 0;
            String currentText = textEditor.getText().toString();
            if (currentText.contains("{")) {
                ArrayList<String> paths = BorderedImageSpan.findImageTags(currentText);
                if (paths != null) {
                    size = paths.size();
                    paths.clear();
                }
            }
            Intent intent = SelectImages.createIntent(getActivity());
            SelectImages.setCaptureEnabled(intent, true);
            SelectImages.setOriginalEnable(intent, true);
            SelectImages.setMaxCount(intent, getMaxImageCount() - size);
            startActivityForResult(intent, requestCode);
        } else {
            // In grid mode the picker gets the current local paths as its preselection and the
            // full limit, since onImageResult drops local images that are not among the returned
            // paths.
            List<String> paths = null;
            ArrayList<Image> images = imageAdapter != null ? getImages() : null;
            if (images != null && !images.isEmpty()) {
                paths = new ArrayList<>();
                for (Image image : images) {
                    paths.add(image.getLocalUri());
                }
            }
            String[] selected = paths != null && !paths.isEmpty() ? paths.toArray(new String[paths.size()]) : null;

            Intent intent = SelectImages.createIntentWithPaths(getActivity(), selected);
            SelectImages.setCaptureEnabled(intent, true);
            SelectImages.setMaxCount(intent, getMaxImageCount());
            SelectImages.setOriginalEnable(intent, true);
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onPickImage(int requestCode) {
        pickImages(requestCode);
    }

    /**
     * 选择成员
     *
     * @param requestCode requestCode
     */
    @Override
    public void onPickAtUser(int requestCode) {
        startActivityForResult(GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, true, null, null), requestCode);
    }

    /**
     * 选择相关人员
     */
    @Override
    public void onMentionInput(int requestCode) {
        if (getView() == null) {
            return;
        }
        View atView = getView().findViewById(R.id.at);
        if (atView == null) {
            return;
        }
        if (atView.getVisibility() == View.VISIBLE) {
            startActivityForResult(GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, true, null, null), 204);
            // The value passed in as requestCode is stored as a text position for onAtUserResult,
            // not used as a request code. The picker always uses 204, and only opens when the "at"
            // view is visible.
            insertPosition = requestCode;
        }
    }

    @Override
    public void onTopicInput(int requestCode) {
        if (getView() == null) {
            return;
        }
        View tagView = getView().findViewById(R.id.tag);
        if (tagView == null) {
            return;
        }
        if (tagView.getVisibility() == View.VISIBLE) {
            startActivityForResult(NormalActivity.createTagPickerIntent(getActivity(), groupId, groupNumber), 205);
            // The value passed in is stored as the trigger position for onTagResult. The tag
            // picker always uses 205, and only opens when the tag view is visible.
            insertPosition = requestCode;
        }
    }

    /**
     * 打开标签选择
     *
     * @param requestCode requestCode
     */
    @Override
    public void onPickTag(int requestCode) {
        startActivityForResult(NormalActivity.createTagPickerIntent(getActivity(), groupId, groupNumber), requestCode);
    }

    /**
     * 打开选择页面
     *
     * @param requestCode requestCode
     */
    @Override
    public void onPickVisualRange(int requestCode) {
        startActivityForResult(NormalActivity.createPickerIntent(getActivity(), getGroupId(), getGroupNumber(), getGroupName(), getGroupType(), messageType), requestCode);
    }

    /**
     * 选择档案
     *
     * @param requestCode requestCode
     */
    @Override
    public void onPickFile(int requestCode) {
        // Current attachments go to the picker as a JSON list; onFileResult then replaces fileList
        // with whatever the picker returns.
        String s = null;
        if (fileList != null && !fileList.isEmpty()) {
            FileData.FileItemList data = new FileData.FileItemList();
            data.setItems(fileList);
            s = data.toJson();
        }
        startActivityForResult(FileChooseMainTab.newIntent(getActivity(), getString(R.string.select_file_title), s), requestCode);
    }

    /**
     * Empty hook called with the path of an image, clip or file the user removed.
     */
    protected void onMediaRemoved(String text) {
    }

    @Override
    public void onVideoResult(Intent data) {
        // A cancelled or empty result only brings the keyboard back.
        if (data == null) {
            showKeyboard();
            return;
        }

        String text = data.getStringExtra("text");
        if (StringUtils.isEmpty(text)) {
            showKeyboard();
            return;
        }

        // The result is one FileItem as JSON; when it parses to null the lists stay unchanged,
        // although the map has already been created.
        FileData.FileItem fileItem = GsonUtil.getGson().fromJson(text, FileData.FileItem.class);
        if (fileMap == null) {
            fileMap = new HashMap<>(1);
        }
        if (fileItem == null) {
            return;
        }
        fileMap.put(fileItem.id, fileItem);
        // Every type 3 entry is dropped and every map value appended. With earlier inserts under
        // ids a and b and a new one under a, the list ends with the other files followed by the
        // new a item and b, in the map's order.
        if (Utility.isNotEmpty(fileList)) {
            Iterator<FileData.FileItem> fileItems = fileList.iterator();
            while (fileItems.hasNext()) {
                FileData.FileItem next = fileItems.next();
                if (3 == next.getType()) {
                    fileItems.remove();
                }
            }
            fileList.addAll(new ArrayList<>(fileMap.values()));
        } else {
            fileList = new ArrayList<>(fileMap.values());
        }

        if (fileListView != null)
            fileListView.setDataList(fileList);

        // Scrolls to the new item, brings the keyboard back, then focuses the editor 50 ms later,
        // after the list change has been posted.
        scrollHandler.sendEmptyMessage(0);
        showKeyboard();
        if (textEditor != null) {
            textEditor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    textEditor.requestFocus();
                }
            }, 50L);
        }
    }

    @Override
    public void onImageResult(Intent data) {
        if (data == null) {
            showKeyboard();
            return;
        }

        String[] paths;
        // A camera capture returns a single path; a missing file shows the failure toast and
        // leaves the grid and text unchanged.
        if (data.hasExtra("capture_path")) {
            String path = data.getStringExtra("capture_path");
            if (StringUtils.isEmpty(path) || !new File(path).exists()) {
                showShortToast(R.string.action_failed);
                return;
            }
            // In grid mode the photo is appended to the current images; in inline mode it goes
            // into the text further down instead.
            if (!inlineImages) {
                ArrayList<Image> images = imageAdapter != null ? getImages() : null;
                if (images == null) {
                    images = new ArrayList<>();
                }
                Image image = new Image();
                image.setLocalUri(path);
                images.add(image);
                updateImageGrid(images);
            }

            paths = new String[1];
            paths[0] = path;

        } else {
            // A gallery selection returns its paths and whether originals were chosen;
            // selectOriginal then decides in buildMessage whether new images are compressed.
            paths = data.getStringArrayExtra("selected_paths");

            selectOriginal = data.getBooleanExtra("select_original", false);

            if (!inlineImages) {
                // Only current images carrying message JSON, restored from a sent message, are
                // kept; local images are dropped and come back only if they are among the returned
                // paths.
                ArrayList<Image> currentImages = imageAdapter != null ? getImages() : null;

                ArrayList<Image> images = new ArrayList<>();
                if (!inlineImages && currentImages != null) {
                    for (Image item : currentImages) {
                        String json = item.getMsgJson();
                        if (StringUtils.isEmpty(json)) {
                            continue;
                        }
                        images.add(item);
                    }
                }
                if (paths != null && paths.length > 0) {
                    // A path already among the kept images is skipped, as is a path whose file is
                    // missing: kept [x] and returned [x, y] give [x, y].
                    boolean hasOldItems = !images.isEmpty();
                    for (String path : paths) {
                        if (hasOldItems) {
                            boolean exists = false;
                            for (Image image : images) {
                                if (image.getLocalUri().equals(path)) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (exists) {
                                continue;
                            }
                        }

                        if (!fileExists(path)) {
                            continue;
                        }

                        Image image = new Image();
                        image.setLocalUri(path);
                        images.add(image);
                    }
                }
                // With no adapter yet and nothing to show, the grid is left unbound.
                if (imageAdapter == null && images.isEmpty()) {
                    return;
                }
                updateImageGrid(images);
            }
        }

        // Inline mode inserts tags for the paths at the cursor, replacing any selected text;
        // buildMessage later turns these tags into photo media.
        if (inlineImages) {
            if (paths != null && paths.length > 0) {
                int start = textEditor.getSelectionStart();
                int end = textEditor.getSelectionEnd();

                String newStr = BorderedImageSpan.buildImageTags(paths, true);
                if (start == end) {
                    textEditor.getText().insert(start, newStr);
                } else {
                    textEditor.getText().replace(start, end, newStr);
                }
            }
        }

        showKeyboard();

        scrollHandler.sendEmptyMessage(0);
    }

    @Override
    public void onTagResult(Intent data) {
        if (data == null) {
            insertPosition = -1;
            return;
        }
        String text = data.getStringExtra("text");
        if (StringUtils.isEmpty(text)) {
            insertPosition = -1;
            return;
        }
        // The topic is inserted at the cursor first; then, when the picker was opened by a typed
        // trigger, the character at the recorded offset is deleted and the cursor moves to the
        // end.
        String topic = TopicSpans.buildTopicText(text, true);
        textEditor.getText().insert(textEditor.getSelectionStart(), topic);
        if (insertPosition >= 0) {
            // 删除触发选择时输入的字符
            Editable editable = textEditor.getText();
            editable.delete(insertPosition, insertPosition + 1);
        }
        textEditor.setSelection(textEditor.length());
        showKeyboard();
        insertPosition = -1;
    }

    @Override
    public void onAtUserResult(Intent data) {
        if (data == null) {
            insertPosition = -1;
            return;
        }
        String text = data.getStringExtra("text");
        if (StringUtils.isEmpty(text)) {
            insertPosition = -1;
            return;
        }
        Type type = new TypeToken<ArrayList<GroupRelationInfo>>() {
        }.getType();
        ArrayList<GroupRelationInfo> members;
        try {
            // The picker returns a JSON array of members; a parse failure is logged and treated
            // like an empty result, which returns without resetting insertPosition.
            members = GsonUtil.getGson().fromJson(text, type);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("PublishMessageFragment", "at fromJson error", e);
            members = null;
        }
        if (members == null || members.isEmpty()) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        // Members lacking an id or a name are skipped; each other member adds its mention markup
        // in picker order, and if none qualifies nothing is inserted.
        for (GroupRelationInfo info : members) {
            if (info == null) {
                continue;
            }
            String personId = info.getUserId();
            String name = info.getName();
            if (!StringUtils.isEmpty(personId) && !StringUtils.isEmpty(name)) {
                builder.append(MentionUtils.buildMentionMarkup(personId, name, true));
            }
        }
        if (builder.length() < 1) {
            return;
        }
        // Whether a trigger existed is read before inserting; the markup replaces any selection,
        // then the trigger character at its recorded offset is removed.
        boolean hasTrigger = insertPosition >= 0;
        int start = textEditor.getSelectionStart();
        int end = textEditor.getSelectionEnd();
        if (start == end) {
            textEditor.getText().insert(start, builder.toString());
        } else {
            textEditor.getText().replace(start, end, builder.toString());
        }
        if (hasTrigger) {
            Editable editable = textEditor.getText();
            editable.delete(insertPosition, insertPosition + 1);
        }
        showKeyboard();
        insertPosition = -1;
    }

    /**
     * Rebuilds the image grid, clip list and file list from a message's media. Null entries,
     * entries without a local path and entries whose file is gone are skipped; photo, audio, video
     * and file types are recognised and any other type is ignored.
     */
    protected void restoreMedia(List<Media> medias, boolean notification) {
        if (medias == null || medias.isEmpty()) {
            return;
        }

        ArrayList<Image> images = null;
        ArrayList<Audio> audios = null;
        ArrayList<FileData.FileItem> files = null;
        for (Media media : medias) {
            if (media == null) {
                continue;
            }
            String path = media.getLocalPath();
            if (StringUtils.isEmpty(path)) {
                continue;
            }

            File file = new File(path);
            if (!fileExists(file.getPath())) {
                continue;
            }
            String type = media.getType();
            if ("photo".equals(type)) {
                if (images == null) {
                    images = new ArrayList<>();
                }
                Image image = new Image();
                image.setLocalUri(path);
                // Media from a sent message keep their JSON, so buildMessage resends them
                // unchanged and onImageResult keeps such images across a new selection. Draft
                // media do not keep it and are treated as new local files.
                if (notification) {
                    image.setMsgJson(media.toJson());
                }
                images.add(image);
            } else if ("audio".equals(type)) {
                if (audios == null) {
                    audios = new ArrayList<>();
                }
                Audio audioItem = new Audio();
                audioItem.setLocalUri(path);
                if (notification) {
                    audioItem.setMsgJson(media.toJson());
                }
                // The duration is parsed from its string form; a missing or non-numeric value
                // leaves the clip's duration unset.
                try {
                    long duration = Long.parseLong(String.valueOf(media.getDuration()));
                    audioItem.setDuration(duration);
                } catch (Exception e) {
                    // Ignore
                }
                audios.add(audioItem);
            } else if ("video".equals(type) || "file".equals(type)) {
                if (files == null) {
                    files = new ArrayList<>();
                }
                FileData.FileItem fileItem = new FileData.FileItem();
                fileItem.setPath(path);
                String name = getMediaName(file, media);
                fileItem.setName(name);
                fileItem.setSize(media.getSize());
                if (notification) {
                    fileItem.setJson(media.toJson());
                }
                // Videos are marked type 1, which buildMessage turns back into "video" media;
                // plain files keep the item's default type.
                if ("video".equals(type)) {
                    fileItem.setType(1);
                }
                files.add(fileItem);
            }
        }

        // Each kind replaces its current list only when at least one entry was found and its view
        // exists, so a layout without the audio list drops restored clips.
        if (images != null && imageGrid != null) {
            updateImageGrid(images);
        }

        if (audios != null && audiosView != null) {
            audioList = audios;
            audiosView.setAudios(audioList, true, false);
        }

        if (files != null && fileListView != null) {
            fileList = files;
            fileListView.setDataList(fileList);
        }
    }

    /**
     * The picker limit is 50 images for message type "1068" and 9 for every other type.
     */
    protected int getMaxImageCount() {
        if (("1068").equals(messageType)) {
            return 50;
        }
        return 9;
    }

    /**
     * Receives clicks from the exit and discard dialogs, both created with this fragment as
     * listener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog == exitDialog) {
            // exitConfirmed is set before finishing so onStop and onSaveInstanceState do not save
            // the discarded content again; the stored draft is deleted when there is a group
            // number.
            exitConfirmed = true;
            if (!StringUtils.isEmpty(groupNumber)) {
                MessageManager.deleteDraft(getActivity(), groupNumber, getMessageType(), getCurrentUserId());
            }
            finishCurrent();
        } else if (dialog == discardDialog) {
            // pendingAppType is set only by onAppClick before the discard dialog is shown. If
            // it is null, confirming does nothing.
            if (pendingAppType != null) {
                Intent intent;
                // A stored URL wins over the type and opens a web page; the share and manager
                // entries and other app types each get their own screen, and only the last case
                // records the type as the last used app.
                if (!StringUtils.isEmpty(pendingAppUrl)) {
                    intent = ViewWebPage.newIntent(getActivity(), "", pendingAppUrl);
                    ViewWebPage.setHideShare(intent);
                    ViewWebPage.setShowTitle(intent);
                } else if ("__share".equals(pendingAppType)) {
                    intent = PublishMessage.createIntent(getActivity(), groupId, groupNumber, groupName, groupType);
                } else if ("__manager".equals(pendingAppType)) {
                    intent = NormalActivity.createAppManagerIntent(getActivity(), groupId, groupNumber, groupName, groupType);
                } else {
                    intent = PublishMessage.createIntentWithMessageType(getActivity(), groupId, groupNumber, groupName, groupType, pendingAppType);
                    UserPrefsCache.saveLastPublishApp(getActivity(), getCurrentUserId(), groupNumber, pendingAppType);
                }
                // The chosen screen replaces this one.
                startActivityAndFinish(intent);
            }
        }
    }

    /**
     * Returns true only when the footer reports that an open panel was hidden.
     */
    public boolean closePanels() {
        return footerPanel != null && footerPanel.hidePanels();
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open panel; only then, with content and confirmation enabled, it
        // asks before leaving. Returning false lets the host handle back.
        if (closePanels()) {
            return true;
        }
        if (isConfirmOnExit() && hasContent()) {
            exitDialog = UIAction.createCancelEditDialog(getActivity(), this);
            exitDialog.show();
            return true;
        }
        return false;
    }

    /**
     * 获取当前的图片消息
     *
     * @return 图片list
     */
    protected ArrayList<Image> getImages() {
        // Returns the adapter's live list itself, so callers that change it must refresh the grid.
        return imageAdapter != null ?
                imageAdapter.getItems() : null;
    }

    @Override
    public boolean onGridItemClick(MemberGridView grid, int position, int action, View parent, Object data) {
        // Action 0 opens the image picker with code 202, action 1 turns on delete mode through bit
        // 4, and action 2 acts on the tapped image.
        switch (action) {
            case 0:
                pickImages(202);
                return false;
            case 1:
                // 进入删除模式
                int flags = grid.getFlags();
                flags |= 4;
                grid.setFlags(flags);
                return false;
            case 2:
                flags = grid.getFlags();
                // In delete mode the tapped image is removed from the live list; removing the last
                // one clears bits 2 and 4 so the grid leaves delete mode and its filled state.
                if ((flags & 4) != 0) {
                    ArrayList<Image> currentImages = getImages();
                    if (currentImages == null) {
                        return false;
                    }

                    currentImages.remove(data);
                    String path = ((Image) data).getLocalUri();
                    onMediaRemoved(path);

                    if (currentImages.size() < 1) {
                        flags &= ~2;
                        flags &= ~4;
                        grid.setFlags(flags);
                    } else {
                        grid.refresh();
                    }

                } else {
                    // Outside delete mode all images open in the viewer at the tapped position;
                    // only this case returns true.
                    ArrayList<Image> currentImages = getImages();
                    if (currentImages == null || currentImages.isEmpty()) {
                        return false;
                    }
                    ArrayList<ViewImage> images = new ArrayList<>();
                    for (Image image : currentImages) {
                        ViewImage viewImage = new ViewImage();
                        bindImageToView(viewImage, image);
                        images.add(viewImage);
                    }
                    Intent intent = newIntentForImages(images, position);
                    startActivity(intent);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * 获取图片查看界面的Intent
     *
     * @param images 要展示的图片
     * @param index  展示图片的position
     * @return {@link Intent}
     */
    public Intent newIntentForImages(ArrayList<ViewImage> images, int index) {
        // Subclasses can override this to open a different viewer for the grid's images.
        return ViewImages.newIntentForImages(getActivity(), images, index);
    }

    protected void bindImageToView(ViewImage viewImage, Image image) {
        // An empty path leaves the ViewImage unset; a path that isLocalPath rejects is passed on
        // as a remote URI.
        String path = image.getLocalUri();
        if (StringUtils.isEmpty(path)) {
            return;
        }

        boolean local = StringUtils.isLocalPath(path);
        path = image.getLocalUri();
        if (local) {
            viewImage.setLocalUri(path);
        } else {
            viewImage.setRemoteUri(path);
        }
    }

    /**
     * Called from onStop so the grid does not come back in delete mode.
     */
    private void clearGridDeleteMode() {
        if (imageGrid != null) {
            int flags = imageGrid.getFlags();
            if ((flags & 4) != 0) {
                flags &= ~4;
                imageGrid.setFlags(flags);
            }
        }
    }

    protected String getGroupName() {
        return groupName;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the group and message identity from the arguments; with a group number, this
        // message type is recorded as the last used app for the user and group.
        Bundle arguments = getArguments();
        if (arguments != null) {
            groupId = arguments.getString("group_id");
            groupNumber = arguments.getString("group_number");
            groupName = arguments.getString("group_name");
            groupType = arguments.getString("group_type");
            messageType = arguments.getString("message_type");
            if (!StringUtils.isEmpty(groupNumber)) {
                UserPrefsCache.saveLastPublishApp(getActivity(), getCurrentUserId(), groupNumber, messageType);
            }
            if (arguments.containsKey("share_info")) {
                // A share_info string that does not parse is ignored.
                ShareContent share = ShareContent.parse(arguments.getString("share_info"));
                if (share != null) {
                    shareInfo = share;
                }
            }
            if (arguments.containsKey("chapter_info_text")) {
                chapterInfoText = arguments.getString("chapter_info_text");
            }
            if (StringUtils.isNotEmpty(arguments.getString("parent_id"))) {
                // A non-empty parent_id must be numeric, since it is parsed with Long.valueOf.
                parentId = Long.valueOf(arguments.getString("parent_id"));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onViewCreated, so the views exist; inline mode is decided here from the
        // message type and hides the image grid.
        inlineImages = isInlineMediaType();
        if (inlineImages && imageGrid != null) {
            imageGrid.setVisibility(View.GONE);
        }

        // Argument text and image paths are applied only on a fresh start; after recreation the
        // saved state or draft supplies the content.
        if (savedInstanceState == null) {
            Bundle data = getArguments();
            if (data != null) {
                if (data.containsKey("text")) {
                    String text = data.getString("text");
                    if (text != null && text.length() > 0) {
                        textEditor.setText(text);
                        textEditor.setSelection(textEditor.length());
                    }
                }

                if (data.containsKey("images")) {
                    String[] imagePaths = data.getStringArray("images");
                    if (imagePaths != null && imagePaths.length > 0) {
                        ArrayList<Image> images = new ArrayList<>();
                        // Image paths whose files are missing are left out.
                        for (String path : imagePaths) {
                            File file = new File(path);
                            if (file.exists()) {
                                Image image = new Image();
                                image.setLocalUri(path);
                                images.add(image);
                            }
                        }
                        updateImageGrid(images);
                    }
                }
            }
        }

        // Shared content is applied on every creation, not only on a fresh start.
        if (shareInfo != null) {
            String text = shareInfo.getContent();
            if (!StringUtils.isEmpty(text)) {
                textEditor.setText(text);
                textEditor.setSelection(textEditor.length());
            }
            text = shareInfo.getFilePath();
            // An existing shared file is added both as an image, in the grid or as an inline tag,
            // and, when no file list exists yet, as a file item below.
            if (!StringUtils.isEmpty(text) && new File(text).exists()) {
                if (!inlineImages) {
                    ArrayList<Image> images = imageAdapter != null ? getImages() : null;
                    if (images == null) {
                        images = new ArrayList<>();
                    }
                    Image image = new Image();
                    image.setLocalUri(text);
                    images.add(image);
                    updateImageGrid(images);
                } else {
                    ArrayList<String> paths = new ArrayList<>();
                    paths.add(text);
                    if (inlineImages && paths.size() > 0) {
                        int start = textEditor.getSelectionStart();
                        int end = textEditor.getSelectionEnd();

                        String newStr = BorderedImageSpan.buildImageTags(paths.toArray(new String[paths.size()]), true);
                        if (start == end) {
                            textEditor.getText().insert(start, newStr);
                        } else {
                            textEditor.getText().replace(start, end, newStr);
                        }
                    }
                }
            }
            text = shareInfo.getFilePath();
            if (!StringUtils.isEmpty(text) && new File(text).exists() && this.fileList == null) {
                fileList = new ArrayList<>();
                FileData.FileItem fileItem = new FileData.FileItem();
                fileItem.setPath(text);
                File file = new File(text);
                fileItem.setName(file.getName());
                fileItem.setSize(String.valueOf(file.length()));

                // The item's type comes from the extension helpers: 1 for video, 0 for image, 2
                // for anything else.
                if (Utility.isVideoFile(text)) {
                    fileItem.setType(1);
                } else if (Utility.isImageFile(text)) {
                    fileItem.setType(0);
                } else {
                    fileItem.setType(2);
                }
                fileList.add(fileItem);
                if (fileListView != null)
                    fileListView.setDataList(fileList);
            }

            showKeyboard();

            scrollHandler.sendEmptyMessage(0);
        }

        // Runs only when the bar has a range button and there is a group number. Type "1005" gets
        // no range; other types load the stored choice, and types "1001" and "1235" default to
        // private and store that default.
        if (messageBar != null && messageBar.getVisualRangBtn() != null && !StringUtils.isEmpty(groupNumber)) {
            ClickableOption visualRange = null;
            if (!"1005".equals(messageType)) {
                visualRange = UserPrefsCache.loadVisualRange(getActivity(), getCurrentUserId(), groupNumber, messageType);
                if (visualRange == null && ("1001".equals(messageType) || "1235".equals(messageType))) {
                    visualRange = new ClickableOption();
                    // 默认为私有可见
                    visualRange.setKey("visual_private");
                    visualRange.setName(getString(R.string.message_visual_private));
                    UserPrefsCache.saveVisualRange(getActivity(), getCurrentUserId(), groupNumber, messageType, visualRange);
                }
            }
            // Called even with null, which clears any earlier choice.
            onVisualRangeResult(visualRange);
        }

        // The draft is restored only for mode bit 2, which by default only a direct instance of
        // this class has.
        if ((getDraftMode() & 2) != 0) {
            restoreDraft();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results go to the base class. Request codes 202 to 207 are handed to the media
        // bar, and only 208, the signature picker, is handled here.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (requestCode == 202 || requestCode == 204 || requestCode == 205
                || requestCode == 203 || requestCode == 207 || requestCode == 206) {
            if (messageBar != null) {
                messageBar.onActivityResult(requestCode, resultCode, data);
            }
            return;
        }
        if (requestCode != 208) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (data == null) {
            return;
        }
        // A result with JSON replaces the signature; without JSON the signature falls back to the
        // user's department name.
        String json = data.getStringExtra("json_string");
        if (StringUtils.isNotEmpty(json)) {
            signature = ActivityData.GroupSignature.parse(json);
            signatureView.setText(StringUtils.emptyIfNull(signature.groupName));
        } else {
            signature.groupName = UserInfo.getInstance().getDepartmentName();
            signatureView.setText(StringUtils.emptyIfNull(UserInfo.getInstance().getDepartmentName()));
        }
    }

    protected void hideKeyboard() {
        KeyboardUtils.hideKeyboard(getActivity(), getView());
    }

    public boolean isPanelVisible() {
        return footerPanel != null && footerPanel.isPanelVisible();
    }

    /**
     * Does nothing while the face panel is visible. Focus moves to the editor when no text field
     * has it, and the soft input is requested 50 ms later for whatever then holds focus.
     */
    private void showKeyboard() {
        if (facePanel != null && facePanel.getVisibility() == View.VISIBLE) {
            return;
        }

        View view = getView();
        if (view == null) {
            return;
        }
        View focusView = view.findFocus();
        if (!(focusView instanceof EditText)) {
            if (textEditor != null) {
                textEditor.requestFocus();
                focusView = textEditor;
            }
        }

        if (focusView instanceof EditText) {
            focusView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The view is looked up again because the fragment may have lost it during the
                    // delay.
                    View view = getView();
                    if (view == null) {
                        return;
                    }

                    View focusView = view.findFocus();
                    if (focusView != null) {
                        focusView.requestFocus();
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputManager != null) {
                            inputManager.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
            }, 50L);
        }
    }

    /**
     * Asks for the soft input for the editor at once, without the delay or the focus check of
     * showKeyboard.
     */
    protected void showKeyboardNow() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.showSoftInput(textEditor, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onFaceClick(View view) {
        // A tap while the faces are shown returns to the editor; otherwise the keyboard is hidden,
        // panel 0 is shown and the bar button is marked selected.
        if (facePanel != null && facePanel.getVisibility() == View.VISIBLE) {
            restoreInputFocusToEditor();
        } else {
            hideKeyboard();
            footerPanel.hidePanels();
            footerPanel.showPanel(0);
            view.setSelected(true);
        }
    }

    @Override
    public void onAppsClick() {
        // Toggles the apps panel, index 1; while it is open the opacity layer covers the content,
        // and a tap on the layer closes it through onClick.
        if (appsPanel != null && appsPanel.getVisibility() == View.VISIBLE) {
            restoreInputFocus();
        } else {
            hideKeyboard();
            if (opacityLayer != null)
                opacityLayer.setVisibility(View.VISIBLE);
            footerPanel.hidePanels();
            footerPanel.showPanel(1);
        }
    }

    @Override
    public void onPanelShown(DetectKeyboardFooterPanel panel, View panelView, int index) {

        // Keeps the bar's buttons in step with the shown panel; showing index 1 leaves the app
        // button's own selection untouched while other panels deselect it.
        if (messageBar != null) {
            if (index == 0) {
                messageBar.setFaceSelect(true);
                messageBar.setAppSelect(false);
                messageBar.setRecordSelect(false);
                messageBar.setAppDesc(R.string.publish_message_apps);
                messageBar.setVoiceInputSelect(false);
            } else if (index == 1) {
                messageBar.setFaceSelect(false);
                messageBar.setRecordSelect(false);
                messageBar.setAppDesc(R.string.publish_message_select_apps);
                messageBar.setVoiceInputSelect(false);
            } else if (index == 2) {
                messageBar.setRecordSelect(true);
                messageBar.setFaceSelect(false);
                messageBar.setAppSelect(false);
                messageBar.setVoiceInputSelect(false);
                messageBar.setAppDesc(R.string.publish_message_apps);
            }
        }
    }

    /**
     * 还原voiceInput显示隐藏默认状态
     */
    public void resetVoiceInput() {
        // Clears only the bar's voice input selection; the voice input layout itself is not hidden
        // here.
        messageBar.setVoiceInputSelect(false);
    }

    @Override
    public void onPanelHidden(DetectKeyboardFooterPanel panel, View panelView, int index) {
        // Hiding any panel clears the voice input selection; hiding the apps panel also hides the
        // opacity layer and restores the apps label.
        if (messageBar != null) {
            if (index == 0) {
                messageBar.setFaceSelect(false);
            } else if (index == 1) {
                messageBar.setAppSelect(false);
                messageBar.setAppDesc(R.string.publish_message_apps);
                if (opacityLayer != null) {
                    opacityLayer.setVisibility(View.GONE);
                }
            } else if (index == 2) {
                messageBar.setRecordSelect(false);
            }
            messageBar.setVoiceInputSelect(false);
        }
    }

    /**
     * Marks the exit as confirmed and deletes the draft before finishing, so the onStop that
     * follows does not save the sent content again.
     */
    protected void finishSend() {
        exitConfirmed = true;
        MessageManager.deleteDraft(getActivity(), groupNumber, getMessageType(), getCurrentUserId());
        setResultAndFinish(new Intent());
    }

    /**
     * 监听录音事件
     *
     * @param detector SwipeGestureDetector
     */
    @Override
    public void onSwipeUp(SwipeGestureDetector detector) {
        // Shows the tip that onGestureStart hid once the gesture turns into a swipe up; onTap does
        // the same.
        if (recordTip != null) {
            recordTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onTap
     *
     * @param detector SwipeGestureDetector
     */
    @Override
    public void onTap(SwipeGestureDetector detector, long progress) {
        if (recordTip != null) {
            recordTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onSwipeDown
     *
     * @param detector SwipeGestureDetector
     */
    @Override
    public void onSwipeDown(SwipeGestureDetector detector) {

    }

    @Override
    public void onGestureEnd(SwipeGestureDetector detector) {

    }

    /**
     * 监听录音事件
     *
     * @param recorder audioRecord
     * @param path     音频文件路径
     * @param duration 时长
     * @param canceled 是否取消
     */
    @Override
    public void onRecordStop(AudioRecorder recorder, String path, long duration, boolean canceled) {
        // A clip is kept only when its file exists and is non-empty; otherwise an error toast is
        // shown and the list is unchanged.
        File file = new File(path);
        if (file.exists() && file.length() >= 1) {
            Audio audioItem = new Audio();
            audioItem.setLocalUri(path);
            audioItem.setDuration(duration);

            if (audioList == null) {
                audioList = new ArrayList<Audio>();
            }
            audioList.add(audioItem);
            audiosView.setAudios(audioList, true, false);

        } else {
            showShortToast(R.string.chat_record_file_incorrect);
        }

    }

    /**
     * 开始录音前检查录音数量
     *
     * @param detector SwipeGestureDetector
     * @return true 不允许继续录音
     */
    @Override
    public boolean onGestureStart(SwipeGestureDetector detector) {
        // Stops playback before recording; with 18 or more clips it shows the limit message and
        // returns true, which blocks the recording.
        stopAudio();
        if (audioList != null && audioList.size() >= 18) {
            KeyboardUtils.showRecordLimit((ViewGroup) recordPanel);
            return true;
        } else {
            if (recordTip != null) {
                recordTip.setVisibility(View.INVISIBLE);
            }
        }
        return false;
    }

    @Override
    public void onAudioDelete(MessageAudiosView view, View anchor, Object data) {
        // Stops the clip if it is playing, removes it from audioList and removes the given anchor
        // row from the view, then reports the removed path.
        if (data == null) {
            return;
        }
        Audio audioItem = (Audio) data;
        if (playingAudioPath != null && playingAudioPath.equals(audioItem.getLocalUri())) {
            stopAudio();
        }
        if (audioList != null) {
            audioList.remove(audioItem);
        }
        audiosView.removeItem(anchor);
        onMediaRemoved(audioItem.getLocalUri());
    }

    /**
     * Finds the pager page holding the app whose type equals title. Positions count from 1, and an
     * app that is not found counts as one past the end. The page is the position divided by
     * PAGE_SIZE rounded up, minus one: with a page size of 8, position 8 gives page 0 and position
     * 9 gives page 1.
     */
    private int pageIndexOf(ArrayList<ContentQueries.GroupApp> list, String title) {
        if (list == null || list.isEmpty()) {
            return 0;
        }
        int index = 1;
        for (ContentQueries.GroupApp app : list) {
            if (StringUtils.equals(app.getType(), title)) {
                break;
            }
            ++index;
        }

        int unit = AppsEntryViewPager.PAGE_SIZE;
        int i = index / unit;
        if (index % unit == 0) {
            return i > 0 ? i - 1 : 0;
        } else {
            return i;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases any uploader that uploadMedia created.
        if (this.mediaUploader != null) {
            this.mediaUploader.release();
        }
    }

    protected final void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    /**
     * Returning true lets buildMessage accept a send with no text, images or files.
     */
    protected boolean shouldSkipLocalCheck() {
        return false;
    }

    /**
     * Passed to the server publish call as its local-save flag.
     */
    protected boolean shouldSaveLocally() {
        return true;
    }

    /**
     * 设置发布按钮
     *
     * @param fragmentView view
     */
    protected void setupOkButton(View fragmentView) {
        // The right title button reaches onClick, which calls send.
        UIAction.setRightImageButton(fragmentView, R.drawable.ic_ok, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any recording in progress is cancelled; the keyboard state is kept so onStart can reopen
        // it.
        if (recordButton != null) {
            this.recordButton.cancelRecording();
        }
        this.wasKeyboardShown = this.keyboardVisible;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the message into the bundle only for mode bit 1 without bit 2, and before the exit
        // is confirmed. The default getDraftMode returns only 2 or 0, so a subclass must override
        // it to use this temporary saving.
        int mode = getDraftMode();

        if ((mode & 2) != 0
                || (mode & 1) == 0
                || exitConfirmed) {
            return;
        }
        saveTemporaryMessage(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (wasKeyboardShown) {
            showKeyboard();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Leaves delete mode and stops playback on every stop; with bit 2 set and no confirmed
        // exit the current content is written as a draft.
        clearGridDeleteMode();
        stopAudio();

        int mode = getDraftMode();

        if ((mode & 2) == 0
                || exitConfirmed) {
            return;
        }
        saveDraft();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores temporary content under the same mode rule as onSaveInstanceState; this runs
        // after onActivityCreated, so restored non-empty text replaces text set there.
        if (savedInstanceState != null) {
            int mode = getDraftMode();
            if ((mode & 2) != 0
                    || (mode & 1) == 0) {
                return;
            }
            restoreTemporaryMessage(savedInstanceState);
        }
    }

    private void restoreTemporaryMessage(Bundle savedInstanceState) {
        // Reads the JSON saved under save_temp; parse failures are logged and the form keeps what
        // onActivityCreated put in.
        if (!savedInstanceState.containsKey("save_temp")) {
            return;
        }
        String text = savedInstanceState.getString("save_temp");
        try {
            cn.soldalix.groups.logic.transport.data.Message temp = cn.soldalix.groups.logic.transport.data.Message.fromJsonString(text);
            if (temp != null) {
                restoreMessage(temp);
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("PublishMessageFragment",
                    String.format("restoreMessageFromViewRestored error, t: %s, gn: %s",
                            messageType,
                            groupNumber), e);
        }
    }

    /**
     * 恢复草稿
     */
    private void restoreDraft() {
        // Loads the draft stored for this group, message type and user; a missing draft leaves the
        // form unchanged, and errors are only logged.
        try {
            cn.soldalix.groups.logic.transport.data.Message temp = MessageManager.restoreDraft(
                    getActivity(),
                    groupNumber,
                    messageType,
                    getCurrentUserId()
            );
            if (temp == null) {
                return;
            }

            restoreMessage(temp);

        } catch (Exception e) {
            FileLogger.errorWithThrowable(
                    "PublishMessageFragment",
                    String.format("restoreMessageFromDraft error, t: %s, gn: %s",
                            messageType,
                            groupNumber
                    ),
                    e);
        }
    }

    /**
     * Shared by draft, temporary and server restores: non-empty content gets emoji spans and the
     * cursor moves to its end, then media are rebuilt as local items without message JSON.
     */
    protected void restoreMessage(cn.soldalix.groups.logic.transport.data.Message message) {
        String content = message.getContent();
        if (content != null && content.length() > 0) {
            textEditor.setText(EmojiSpanHelper.getInstance(getActivity()).parse(content, 0,
                    EmojiSpanHelper.FaceParserFactory.getFaceSize(getActivity())));
            textEditor.setSelection(textEditor.getText().length());
        }
        restoreMedia(message.getMedias(), false);
    }

    /**
     * Text, grid images or attached files count as content; recorded clips alone do not, so
     * leaving with only audio asks no confirmation.
     */
    protected boolean hasContent() {
        if (textEditor != null && textEditor.length() > 0) {
            return true;
        }
        ArrayList<Image> items = imageAdapter != null ? getImages() : null;
        if (items != null && !items.isEmpty()) {
            return true;
        }
        return fileList != null && !fileList.isEmpty();
    }

    /**
     * 临时保存编辑中的消息
     *
     * @param outState outState
     */
    private void saveTemporaryMessage(Bundle outState) {
        // Builds without send checks. An out-of-memory error while serialising is logged and
        // followed by a garbage collection request, any other error is only logged, and the bundle
        // is then left without save_temp.
        cn.soldalix.groups.logic.transport.data.Message message = buildMessage(false);
        if (message == null) {
            return;
        }
        try {
            String object = message.toJsonString();
            outState.putString("save_temp", object);
        } catch (OutOfMemoryError e) {
            FileLogger.errorWithThrowable("PublishMessageFragment",
                    String.format("saveMessageTemporary error, t: %s, gn: %s",
                            messageType,
                            groupNumber
                    ),
                    e);
            System.gc();
        } catch (Throwable e) {
            FileLogger.errorWithThrowable("PublishMessageFragment",
                    String.format("saveMessageTemporary error, t: %s, gn: %s",
                            messageType,
                            groupNumber
                    ),
                    e);
        }
    }

    /**
     * 草稿模式
     *
     * @return 草稿模式: 2 保存并恢复草稿, 1 临时保存编辑内容
     */
    protected int getDraftMode() {
        // Comparing class names means only a direct instance of this class gets 2; any subclass
        // gets 0, with no draft and no temporary saving, unless it overrides this method.
        return BaseContentFragment.class.getName().equals(getClass().getName()) ?
                2 : 0;
    }

    /**
     * 保存草稿
     */
    private void saveDraft() {
        // Stored under group number, message type and user, the same key restoreDraft reads; a
        // null build saves nothing.
        cn.soldalix.groups.logic.transport.data.Message message = buildMessage(false);
        if (message == null) {
            return;
        }
        try {
            MessageManager.saveMessageToDraft(
                    getActivity(),
                    message,
                    groupNumber,
                    messageType,
                    getCurrentUserId()
            );
        } catch (OutOfMemoryError e) {
            FileLogger.errorWithThrowable("PublishMessageFragment",
                    String.format("saveMessageToDraft error, t: %s, gn: %s",
                            messageType,
                            groupNumber),
                    e);
            System.gc();
        } catch (Throwable e) {
            FileLogger.errorWithThrowable("PublishMessageFragment",
                    String.format("saveMessageToDraft error, t: %s, gn: %s",
                            messageType,
                            groupNumber),
                    e);
        }
    }

    public void loadData() {
        // Shows the loading indicator and requests the default person list for this message type
        // and group through a weak listener.
        showLoadingRes(R.string.loading_data);

        ensureHandler();
        new CrmManager(getAppContext()).getDefaultPersonList(getMessageType(), getGroupNumber(), new WeakRefResponseListener(this));
    }

    protected void sendMessageToServer() {
        // Gives the message a random client id if it has none; since the id is kept on the object,
        // reposting the same pending message reuses it.
        if (StringUtils.isEmpty(pendingMessage.getClientId())) {
            pendingMessage.setClientId(MessageManager.randomId());
        }
        MessageManager.getInstance(getActivity().getApplicationContext()).publishGroupMessageWithFlag(pendingMessage, getCurrentUserId(),
                shouldSaveLocally(), new WeakRefResponseListener(this));
    }

    protected void fillMessageInfo(cn.soldalix.groups.logic.transport.data.Message message) {
        // Copies the sender's name and avatar from the local member record of this group; with no
        // record the message keeps what fillSenderInfo set before.
        ContentQueries.GroupMember member = ContentQueries.GroupMember.query(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());
        if (member != null) {
            message.setUserName(member.getName());
            message.setUserAvatar(member.getAvatar());
        }
    }

    protected void sendLocalMessage(MessageManager manager, cn.soldalix.groups.logic.transport.data.Message message, String userId) {
        // Non-form message types are sent without the sender's name and avatar. LeaveMessageData
        // uses its own publish call, other messages the general one, both without a listener.
        if (!Utility.isFormMessageType(getMessageType())) {
            message.setUserName(null);
            message.setUserAvatar(null);
        }
        if (message instanceof LeaveMessageData) {
            manager.publishGroupMessage3((LeaveMessageData) message, userId, true, null);
            return;
        }
        manager.publishGroupMessage2(message, userId, null);
    }

    @Override
    public void onProgress(int progress) {
        // Shows the upload percentage in the progress dialog.
        showProgress(getString(R.string.submitting_data_fmt, progress), false);
    }

    protected void uploadMedia() {
        // The fragment itself receives the upload callbacks; subclasses may pass another callback
        // to createMediaUploader.
        createMediaUploader(this);
    }

    /**
     * Last hook before the message is stored or uploaded: group number and sender info are already
     * set, the signature extension is not yet.
     */
    protected void onPrepareMessage(cn.soldalix.groups.logic.transport.data.Message message) {

    }

    /**
     * 获取多媒体上传后的文件名
     *
     * @param file  文件
     * @param media 多媒体信息
     * @return 上传后的文件名
     */
    public String getMediaName(File file, Media media) {
        // The default name is the file's own name; restoreMedia uses it for files and videos.
        return file.getName();
    }

    protected void setupRecommendCheckbox(View rootView) {
        // Adds the recommend option as the first child of the text wrapper's parent only when all
        // hold: a group number, the user is an admin, the text wrapper and a visible image grid
        // exist, group app "1051" is enabled, and the "rcm" config for this type, "1068" when
        // empty, contains a "1" entry.
        if (StringUtils.isEmpty(groupNumber)) {
            return;
        }

        if (!ContentQueries.GroupMember.isAdmin(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId())) {
            return;
        }

        View checkboxDivider = rootView.findViewById(R.id.text_wrapper);
        if (checkboxDivider == null) {
            return;
        }
        GridView gridView = this.imageGrid;
        if (gridView == null || gridView.getVisibility() != View.VISIBLE) {
            return;
        }

        String type = this.messageType;
        if (StringUtils.isEmpty(type))
            type = "1068";

        // 判断总配置是否开启
        if (!ContentQueries.GroupApp.isEnabled(getActivity(), groupNumber, "1051", getCurrentUserId(), "1")) {
            return;
        }

        // 判断应用配置是否开启
        String config = ContentQueries.GroupApp.getConfig(getActivity(), "rcm", groupNumber, type, getCurrentUserId());
        if (StringUtils.isEmpty(config)) {
            return;
        }

        // The config is a comma list: "0,1" turns the option on and "0,2" does not.
        String[] configs = config.split(",");
        boolean enable = false;
        for (String cfg : configs) {
            if ("1".equals(cfg)) {
                enable = true;
                break;
            }
        }

        if (!enable) {
            return;
        }

        ViewGroup parent = (ViewGroup) checkboxDivider.getParent();

        View recommend = LayoutInflater.from(getActivity()).inflate(R.layout.publish_message_recommend_to_item, parent, false);
        recommendCheckBox = (CheckBox) recommend.findViewById(R.id.checkbox);

        TextView name = (TextView) recommend.findViewById(R.id.key);
        name.setText(R.string.card_message_list_recommend_to_vscreen);

        parent.addView(recommend, 0);
    }

    /**
     * 准备消息。
     *
     * @param sync 是否用于发送(会校验内容)
     * @return 要等待发送的消息对象
     */
    protected cn.soldalix.groups.logic.transport.data.Message buildMessage(boolean sync) {
        // Returns null when the editor, grid and file list are all absent, or in send mode when a
        // check fails after its toast.
        if (textEditor == null && imageGrid == null && fileListView == null) {
            return null;
        }

        Editable editable = null;
        if (textEditor != null) {
            editable = textEditor.getText();
            // The trimmed raw text is stored first so the empty check below can see it.
            messageText = editable.toString().trim();
        }

        ArrayList<Image> images = imageAdapter != null ? getImages() : null;

        if (sync) {
            if (!shouldSkipLocalCheck()) {
                // Send mode refuses a message with no text, grid images or files; clips alone do
                // not count. Without an editor messageText may be null, and then the check is
                // skipped.
                if (messageText != null && messageText.length() < 1 && (images == null || images.isEmpty())) {
                    if (fileList == null || fileList.isEmpty()) {
                        showShortToast(getEmptyContentErrorRes());
                        return null;
                    }
                }
            }
        }

        cn.soldalix.groups.logic.transport.data.Message message = createMessage();
        message.setType(getMessageType());
        if (sync) {
            // Mention markup is turned into plain text and the mentioned user ids are collected
            // into the message's at-user list.
            ArrayList<String> userIds = new ArrayList<>();
            if (editable != null) {
                String newText = MentionUtils.spannableToPlainText(editable, userIds);
                if (newText != null) {
                    messageText = newText.trim();
                }
            }

            if (!userIds.isEmpty()) {
                message.setAtUserIds(userIds);
            }
        }

        List<Media> medias = message.getMedias();

        if (sync) {
            // Inline image tags are scanned: text between tags is copied, a tag stays only when
            // its file exists, and each distinct path adds one photo media flagged "h". Tags for
            // files A, A and a missing B keep both A tags, drop the B tag and add one media for A.
            if (messageText != null && messageText.length() > 0) {
                Matcher matcher = BorderedImageSpan.localTagMatcher(messageText);
                boolean found = matcher.find();

                if (found) {
                    StringBuilder text = new StringBuilder();
                    int previousEnd = 0;

                    List<String> visitedPaths = null;

                    while (found) {
                        String group = matcher.group();

                        if (previousEnd == 0) {
                            text.append(messageText.substring(0, matcher.start()));
                        } else {
                            text.append(messageText.substring(previousEnd, matcher.start()));
                        }
                        previousEnd = matcher.end();

                        String path = BorderedImageSpan.extractImageName(group);
                        File file = new File(path);
                        if (file.exists()) {
                            text.append(group);

                            if (visitedPaths == null || !visitedPaths.contains(path)) {
                                if (visitedPaths == null) {
                                    visitedPaths = new ArrayList<>();
                                }
                                visitedPaths.add(path);

                                if (medias == null) {
                                    medias = new ArrayList<>();
                                }

                                Media media = new Media();
                                media.setType("photo");
                                media.setLocalPath(file.getPath());
                                media.setFileId(file.getPath());
                                media.setFileName(file.getName());
                                media.setSize(String.valueOf(file.length()));

                                media.setFlag("h");

                                medias.add(media);
                            }
                        }

                        found = matcher.find();
                    }

                    // Text after the last tag is appended unless that tag ended the text.
                    if (previousEnd > 0) {
                        if (previousEnd != messageText.length()) {
                            text.append(messageText.substring(previousEnd));
                        }
                    }
                    messageText = text.toString();
                }

                // Media and content are set here only when the text is non-empty; an empty send
                // text leaves the content unset.
                message.setMedias(medias);
                if (shouldAttachText()) {
                    message.setContent(messageText);
                }
            }
        } else {
            // Draft builds keep the text without checks, tag scanning or id collection, falling
            // back to the raw editor text when conversion gives null.
            messageText = MentionUtils.spannableToPlainText(editable, null);
            if (messageText == null && editable != null) {
                messageText = editable.toString();
            }

            if (shouldAttachText()) {
                message.setContent(messageText);
            }
        }

        if (images != null && !images.isEmpty()) {
            if (medias == null) {
                medias = new ArrayList<>();
            }

            // Images from a sent message reuse their stored media JSON. New images are compressed
            // unless originals were chosen, skipped when that gives no path or the file is
            // missing, and flagged "1".
            for (Image image : images) {
                Media mediaItem;
                String path = image.getMsgJson();
                if (!StringUtils.isEmpty(path)) {
                    mediaItem = Media.fromJson(path);
                    if (mediaItem == null) {
                        continue;
                    }
                } else {
                    path = image.getLocalUri();
                    if (!selectOriginal) {
                        path = ImageUtils.compressImage(getActivity(), path);
                    }

                    if (StringUtils.isEmpty(path)) {
                        continue;
                    }
                    File file = new File(path);
                    if (!file.exists()) {
                        continue;
                    }
                    mediaItem = new Media();
                    mediaItem.setType("photo");
                    mediaItem.setLocalPath(file.getPath());
                    mediaItem.setFileId(file.getPath());
                    mediaItem.setFileName(file.getName());
                    mediaItem.setSize(String.valueOf(file.length()));
                    mediaItem.setFlag("1");
                }

                medias.add(mediaItem);
            }

            message.setMedias(medias);
        }

        if (sync) {
            // A checked recommend box needs at least one photo among the media built so far; the
            // TypedStatus of type "1" is stored both as object and as status JSON.
            if (recommendCheckBox != null && recommendCheckBox.isChecked()) {
                if (!hasPhotos(medias)) {
                    showShortToast(R.string.publish_message_add_image_before_recommend);
                    return null;
                } else {
                    TypedStatus status = new TypedStatus();
                    status.setType("1");
                    message.setRecommendObj(status);
                    message.setStatusJson(status.toJson());
                }
            }
        }

        if (sync) {
            // Topics are collected from the final send text.
            List topics = TopicSpans.findTopics(messageText);
            if (topics == null || !topics.isEmpty()) {
                message.setTopics(topics);
            }
        }

        // Clips from a sent message reuse their media JSON; new clips become audio media whose
        // size field holds the duration.
        if (audioList != null && !audioList.isEmpty()) {
            if (medias == null) {
                medias = new ArrayList<>();
            }

            for (Audio audio : audioList) {
                String json = audio.getMsgJson();
                if (!StringUtils.isEmpty(json)) {
                    Media media = Media.fromJson(json);
                    if (media != null) {
                        medias.add(media);
                    }
                    continue;
                }

                String path = audio.getLocalUri();
                if (StringUtils.isEmpty(path)) {
                    continue;
                }
                File f = new File(path);
                if (!f.exists()) {
                    continue;
                }
                Media media = new Media();
                media.setType("audio");
                media.setLocalPath(f.getPath());
                media.setFileId(f.getPath());
                media.setFileName(f.getName());

                media.setSize(String.valueOf(audio.getDuration()));
                media.setFlag("1");
                medias.add(media);
            }

            message.setMedias(medias);
        }

        // Files from a sent message reuse their JSON; new items become "video" for type 1 and
        // "file" otherwise, sized by file length. In draft builds the item's display name replaces
        // the file name.
        if (fileList != null && !fileList.isEmpty()) {
            if (medias == null) {
                medias = new ArrayList<>();
            }

            for (FileData.FileItem fileItem : fileList) {
                String json = fileItem.getJson();
                if (!StringUtils.isEmpty(json)) {
                    Media media = Media.fromJson(json);
                    if (media != null) {
                        medias.add(media);
                    }
                    continue;
                }

                String path = fileItem.getPath();
                if (StringUtils.isEmpty(path)) {
                    continue;
                }
                File f = new File(path);
                if (!f.exists()) {
                    continue;
                }
                Media media = new Media();
                media.setType(fileItem.getType() == 1 ? "video" : "file");
                media.setLocalPath(f.getPath());
                media.setFileId(f.getPath());
                media.setFileName(f.getName());

                media.setSize(String.valueOf(f.length()));
                if (!sync) {
                    media.setFileName(fileItem.getName());
                }

                media.setFlag("1");
                medias.add(media);
            }

            message.setMedias(medias);
        }

        // Any range other than "visual_public" marks the message private with "1". For
        // "private_part_publish", targets come from selected groups in group types "5" and "9",
        // skipping categories "3" and "4" and typing category "2" as "class" and others as
        // "group", and from selected persons otherwise, each with relation "cc". Without a
        // selection no target list is set.
        if (shouldShowVisualRange() && visualRange != null && !"visual_public".equals(visualRange.getKey())) {
            message.setIsPrivate("1");
            if ("private_part_publish".equals(visualRange.getKey())) {
                ArrayList<PraiseInfo> praiseInfos = new ArrayList<>();
                GroupSelection groupSelection = visualRange.getSelection();
                if (groupSelection != null) {
                    if ("5".equals(groupType) || "9".equals(groupType)) {
                        List<GroupInfo> groupInfoList = groupSelection.getGroups();
                        if (groupInfoList != null && !groupInfoList.isEmpty()) {
                            for (GroupInfo group : groupInfoList) {
                                String categoryId = group.getCategory();
                                if ("4".equals(categoryId) || "3".equals(categoryId)) {
                                    continue;
                                }

                                PraiseInfo praise = new PraiseInfo();
                                praiseInfos.add(praise);
                                praise.setId(Long.valueOf(Long.parseLong(group.getGroupId())));
                                praise.setName(group.getName());
                                praise.setRelation("cc");
                                praise.setType("2".equals(group.getCategory()) ? "class" : "group");
                            }
                        }
                    } else {
                        List<GroupRelationInfo> list = groupSelection.getPersons();
                        if (list != null && !list.isEmpty()) {
                            for (GroupRelationInfo groupRelationInfo : list) {
                                PraiseInfo praise = new PraiseInfo();
                                praiseInfos.add(praise);
                                praise.setId(groupRelationInfo.getUserIdLong());
                                praise.setName(groupRelationInfo.getName());
                                praise.setAvatar(groupRelationInfo.getAvatar());
                                praise.setRelation("cc");
                                praise.setType(groupRelationInfo.getType());
                            }
                        }
                    }
                    message.setVisibleTargets(praiseInfos);
                }
            }
        } else {
            // With the range hidden, absent or public, the private flag is cleared.
            message.setIsPrivate(null);
        }
        return message;
    }

    /**
     * 获取空内容错误提示
     *
     * @return 空内容错误提示
     */
    @StringRes
    protected int getEmptyContentErrorRes() {
        return R.string.publish_message_err_empty_content;
    }

    /**
     * 判断图片list是否包含了图片
     *
     * @param medias 要判断的图片
     * @return true包含图片
     */
    protected boolean hasPhotos(List<Media> medias) {
        if (medias == null || medias.isEmpty()) {
            return false;
        }
        for (Media media : medias) {
            String t = media.getType();
            if ("photo".equals(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 发送消息, 1秒内的重复点击被忽略
     */
    protected void send() {
        synchronized (this) {
            // The check and update run under the fragment lock: taps at 0 ms and 600 ms send once,
            // and a third at 1200 ms sends again, since rejected taps do not move lastSendTime.
            long now = System.currentTimeMillis();
            if (now - lastSendTime > 1000L) {
                lastSendTime = now;
                doSend();
            }
        }
    }

    protected void doSend() {
        // Once the local store succeeded, further sends stop here.
        if (submitted) {
            return;
        }
        cn.soldalix.groups.logic.transport.data.Message message = buildMessage(true);
        if (message == null) {
            return;
        }
        hideKeyboard();
        message.setGroupNumber(groupNumber);
        Utility.fillSenderInfo(message);
        fillMessageInfo(message);
        onPrepareMessage(message);
        MessageManager manager = MessageManager.getInstance(getActivity().getApplicationContext());
        List<Media> medias = message.getMedias();
        // A chosen signature is merged into the message extension, parsing any existing extension
        // first, and the message version becomes "1".
        if (signature != null) {
            String extension = message.getExtension();
            ActivityData activityData = null;
            if (StringUtils.isNotEmpty(extension)) {
                activityData = ActivityData.parse(extension);
            }
            if (activityData == null) {
                activityData = new ActivityData();
            }
            activityData.signature = signature;
            message.version = "1";
            message.setExtension(activityData.toJson());
        }
        // With chapter info the message goes to the server instead of the local store: media are
        // uploaded first unless the message is forward-only, otherwise it is posted at once. The
        // screen closes later, from the server answer.
        if (hasChapterInfo()) {
            pendingPosition = 0;
            showProgress(R.string.submitting_data, false);
            ensureHandler();
            if (medias != null && !medias.isEmpty() && !isForwardOnly()) {
                pendingMessage = message;
                uploadMedia();
            } else {
                if (StringUtils.isEmpty(message.getClientId())) {
                    message.setClientId(MessageManager.randomId());
                }
                pendingMessage = message;
                sendMessageToServer();
            }
            return;
        }
        String userId = getCurrentUserId();
        // Otherwise the message is stored locally; if that gives no record nothing else happens
        // and the screen stays. Messages with media are sent in the background; others are
        // published directly with the recommend status marked "1". The screen then closes without
        // waiting.
        ContentQueries.ContentRecord record = manager.saveMessage(message, userId);
        if (record != null) {
            submitted = true;
            if (medias != null && !medias.isEmpty()) {
                SendMessageProcess.getInstance(getActivity()).sendMessageAsync(record.getMsgId(), message.getGroupIdAlias(), userId);
            } else {
                TypedStatus status = message.getRecommendObj();
                if (status != null) {
                    status.setStatus("1");
                    message.setStatusJson(status.toJson());
                }
                sendLocalMessage(manager, message, userId);
            }
            finishSend();
        }
    }

    @Override
    public void onInsertVideoClick(View view) {
        // Opens the video insert screen empty under code 207, whose result the media bar receives.
        startActivityForResult(InsertVideoFragment.createIntent(getActivity(), null), 207);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The exit dialog is dismissed with the view, and the clip list is emptied so a new view
        // starts without clips unless they are restored.
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
        if (audioList != null) {
            audioList.clear();
        }

    }

    @Override
    public void onFileResult(Intent data) {
        // A cancelled or empty result leaves the files unchanged and brings the keyboard back.
        if (data == null) {
            showKeyboard();
            return;
        }

        String text = data.getStringExtra("text");
        if (StringUtils.isEmpty(text)) {
            showKeyboard();
            return;
        }
        FileData.FileItemList itemlist = FileData.FileItemList.fromJson(text);
        // The picker's list replaces fileList, so files it omits are removed; a result that does
        // not parse clears the list.
        fileList = itemlist == null ? null : itemlist.getItems();
        // Like onVideoResult, type 3 entries are dropped and the fileMap values appended again, so
        // items kept in the map survive a new file selection.
        if (Utility.isNotEmpty(fileList) && Utility.isMapNotEmpty(fileMap)) {
            Iterator<FileData.FileItem> fileItems = fileList.iterator();
            while (fileItems.hasNext()) {
                FileData.FileItem next = fileItems.next();
                if (3 == next.getType()) {
                    fileItems.remove();
                }
            }
            fileList.addAll(new ArrayList<>(fileMap.values()));
        }
        if (fileListView != null)
            fileListView.setDataList(fileList);

        scrollHandler.sendEmptyMessage(0);
        showKeyboard();
        if (textEditor != null) {
            textEditor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    textEditor.requestFocus();
                }
            }, 50L);
        }
    }

    @Override
    public void onAppClick(AppsEntryViewPager pager, GridView grid, View view, int position, Object data) {
        // While the form has content, the choice is stored and a discard dialog asks first; an app
        // type whose module is unavailable stops before the dialog.
        if (data == null) {
            return;
        }
        ContentQueries.GroupApp app = (ContentQueries.GroupApp) data;
        if (hasContent()) {
            // An AppEntry is handled by its type alone; other app data may also carry a web page
            // URL.
            if (data instanceof AppEntry) {
                pendingAppType = ((AppEntry) data).getType();
                pendingAppUrl = null;
            } else {
                pendingAppType = app.getType();
                pendingAppUrl = app.getUrl();
            }
            if (StringUtils.isEmpty(pendingAppUrl) && !"__share".equals(pendingAppType) && !"__manager".equals(pendingAppType)
                    && !Utility.checkModuleAvailable(getActivity(), pendingAppType, true, this)) {
                return;
            }
            discardDialog = UIAction.createDialog(getActivity());
            discardDialog.setMessage(getString(R.string.publish_message_discard_content_alert_msg));
            discardDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), this);
            discardDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
            discardDialog.show();
            return;
        }
        String type;
        String pageUrl = null;
        if (data instanceof AppEntry) {
            type = ((AppEntry) data).getType();
        } else {
            type = app.getType();
            pageUrl = app.getUrl();
        }
        // Tapping the current app, or the share entry when there is no message type, only closes
        // the panel and returns to the editor.
        if (!StringUtils.isEmpty(getMessageType()) && getMessageType().equals(type)
                || "__share".equals(type) && StringUtils.isEmpty(getMessageType())) {
            if (opacityLayer != null) {
                opacityLayer.setVisibility(View.GONE);
            }
            restoreInputFocus();
            return;
        }
        Intent intent;
        // Web apps get the group details and are recorded as last used; other non-built-in types
        // need an available module and are recorded too.
        if (!StringUtils.isEmpty(pageUrl)) {
            intent = ViewWebPage.newIntent(getActivity(), "", pageUrl);
            ViewWebPage.setHideShare(intent);
            ViewWebPage.setShowTitle(intent);
            ViewWebPage.putGroupNumber(intent, groupNumber);
            ViewWebPage.putGroupInfo(intent, groupId, groupNumber, groupName, groupType, type);
            UserPrefsCache.saveLastPublishApp(getActivity(), getCurrentUserId(), groupNumber, app.getType());
        } else if ("__share".equals(type)) {
            intent = PublishMessage.createIntent(getActivity(), groupId, groupNumber, groupName, groupType);
        } else if ("__manager".equals(type)) {
            intent = NormalActivity.createAppManagerIntent(getActivity(), groupId, groupNumber, groupName, groupType);
        } else {
            if (!Utility.checkModuleAvailable(getActivity(), app.getType(), true, this)) {
                return;
            }
            intent = PublishMessage.createIntentWithMessageType(getActivity(), groupId, groupNumber, groupName, groupType, app.getType());
            UserPrefsCache.saveLastPublishApp(getActivity(), getCurrentUserId(), groupNumber, app.getType());
        }
        // In the dual panel layout this screen finishes before the next starts; otherwise the next
        // screen starts first.
        if (isInDualPanel()) {
            finishCurrent();
            startActivity(intent);
        } else {
            startActivity(intent);
            finishCurrent();
        }
    }

    @Override
    public void onClick(View v) {
        // While the opacity layer is visible any tap only hides it and brings the keyboard back.
        if (opacityLayer != null && opacityLayer.getVisibility() == View.VISIBLE) {
            opacityLayer.setVisibility(View.GONE);
            restoreInputFocus();
            return;
        }
        int viewId = v.getId();

        if (viewId == R.id.title_left_img_btn) {
            // The back button asks for confirmation whenever there is content, without consulting
            // isConfirmOnExit.
            if (hasContent()) {
                exitDialog = UIAction.createCancelEditDialog(getActivity(), this);
                exitDialog.show();
            } else {
                finishCurrent();
            }
        } else if (viewId == R.id.title_right_img_btn) {
            send();

        } else if (viewId == R.id.text_wrapper) {
            restoreInputFocusToEditor();
        } else if (viewId == R.id.content) {
            // A tap on the content area focuses the editor only when no images, clips or files are
            // attached.
            if ((imageAdapter != null && imageAdapter.getCount() >= 1) ||
                    (audioList != null && !audioList.isEmpty()) ||
                    (fileList != null && !fileList.isEmpty())) {
                return;
            }
            restoreInputFocusToEditor();
        } else if (viewId == R.id.opacity_view) {
            if (opacityLayer != null && opacityLayer.getVisibility() == View.VISIBLE)
                opacityLayer.setVisibility(View.GONE);
        } else if (viewId == R.id.signature) {
            // Opens the department picker with code 208; onActivityResult applies its result to
            // the signature.
            Intent intent = SelectSchoolDepartmentFragment.createIntent(getActivity(), GroupSessionFacade.getParentId());
            startActivityForResult(intent, 208);
        }
    }

    @Override
    public void onFileDelete(FileData.FileItem item) {
        onMediaRemoved(item.getPath());
    }

    protected void clearInputFocus() {
        View view = getView();
        if (view == null) {
            return;
        }
        View focusView = view.findFocus();
        if (focusView != null) {
            focusView.clearFocus();
        }
    }

    /**
     * Like showKeyboard but immediate and without the face panel check: the editor gets focus when
     * no text field has it, then the soft input is requested.
     */
    protected void restoreInputFocus() {
        View view = getView();
        if (view == null) {
            return;
        }

        View focusView = view.findFocus();

        if (!(focusView instanceof EditText)) {
            if (textEditor != null) {
                textEditor.requestFocus();
                focusView = textEditor;
            }
        }
        if (focusView instanceof EditText) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Focuses the editor only when it is enabled and then shows the soft input at once; a disabled
     * editor leaves focus as it was.
     */
    protected void restoreInputFocusToEditor() {
        if (textEditor != null && textEditor.isEnabled()) {
            if (!textEditor.isFocused()) {
                textEditor.requestFocus();
            }
            showKeyboardNow();
        }
    }

    protected int getHintRes() {
        return R.string.publish_message_text_hint;
    }

    protected boolean shouldShowContentClick() {
        return true;
    }

    /**
     * Decides whether the footer panels, audio list and file list are wired up; a layout without a
     * footer view gets none of them.
     */
    protected boolean hasFooter(View view) {
        View footer = view.findViewById(R.id.footer);
        return footer != null;
    }

    /**
     * Types "1016", "1011" and "1017" put images into the text as tags instead of the grid.
     */
    protected boolean isInlineMediaType() {
        return "1016".equals(getMessageType()) || "1011".equals(getMessageType()) || "1017".equals(getMessageType());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without notch adjustment the window pans with the keyboard shown; with it the window
        // resizes, showing or hiding the keyboard as isAdjustResize says.
        if (!shouldAdjustNotch()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else if (isAdjustResize()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        String title = getTitle();
        if (title != null) {
            UIAction.setTitleText(this, title);
        }
        String subTitle = groupName;
        if (subTitle != null) {
            UIAction.setSubTitleText(this, subTitle);
        }
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        setupOkButton(view);

        messageBar = (VPublishMessageBarView) view.findViewById(R.id.options);
        if (messageBar != null) {
            messageBar.setInputListener(this);
            messageBar.setGroupType(groupType);
            messageBar.setVideoListener(this);
            if (!isShowMediaBar()) {
                messageBar.setVisibility(View.GONE);
            }
        }
        // The window layout is required and reports keyboard changes to this fragment;
        // measure-based detection is turned on before KitKat, with immersive mode off, or without
        // notch adjustment.
        keyboardLayout = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        keyboardLayout.setCallback(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ||
                !AppConfig.IMMERSIVE_ENABLED || !shouldAdjustNotch()) {
            keyboardLayout.setDetectOnMeasure(true);
        }

        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);

        this.textEditor = (FaceEditText) view.findViewById(R.id.text);
        textEditor.setFaceSize(EmojiSpanHelper.FaceParserFactory.getFaceSize(getActivity()));
        // Watchers style image tags, topics and mentions as the text changes; buildMessage later
        // converts the same markup.
        textEditor.addTextChangedListener(new BorderedImageSpan.ImageSpanTextWatcher(getActivity()));
        textEditor.addWatcher();
        textEditor.setInputListener(this);
        textEditor.addTextChangedListener(new TopicSpans.TopicTextWatcher(getActivity()));
        textEditor.addTextChangedListener(new MentionUtils.MentionTextWatcher(getActivity()));

        textEditor.setHint(getHintRes());

        imageGrid = (MemberGridExtGridView) view.findViewById(R.id.image_grid);
        if (imageGrid != null) {
            // Type 1 cells show the delete icon and type 0 the add icon, in the same item layout
            // as image cells; other types get no icon.
            imageGrid.setOtherItemViewFactory(new MemberGridItemViewFactory() {
                @Override
                protected int getIconRes(int type) {
                    if (type == 1) {
                        return R.drawable.ic_images_edit_grid_delete;
                    } else if (type == 0) {
                        return R.drawable.ic_images_edit_grid_add;
                    }
                    return 0;
                }

                @Override
                protected ImageView getImageView(View view) {
                    return (ImageView) view.findViewById(R.id.image);
                }

                @Override
                protected int getLayoutRes(int type) {
                    return R.layout.publish_message_images_grid_image_item;
                }
            });
            imageGrid.setOnGridItemClickListener(this);

            imageGrid.setInScrollContainer(true);
            imageGrid.setClickable(true);
        }

        View textLayout = view.findViewById(R.id.text_wrapper);
        if (textLayout != null) {
            textLayout.setOnClickListener(this);
        }

        if (shouldShowContentClick()) {
            View contentLayout = view.findViewById(R.id.content);
            if (contentLayout != null) {
                contentLayout.setOnClickListener(this);
            }
        }

        opacityLayer = (FrameLayout) view.findViewById(R.id.opacity_view);
        if (opacityLayer != null) {
            opacityLayer.setOnClickListener(this);
        }

        if (hasFooter(view)) {
            if (messageBar != null) {
                // The visual range button is hidden for group types "5" and "9".
                messageBar.setVisualRangeVisibility(!"5".equals(groupType) && !"9".equals(groupType) ? View.VISIBLE : View.GONE);
            }

            footerPanel = (DetectKeyboardFooterPanel) view.findViewById(R.id.panels);
            footerPanel.setOnInflateListener(this);
            footerPanel.setOnShowListener(this);
            footerPanel.setOnHideListener(this);
            footerPanel.setDetectKeyboardRelativeLayout(keyboardLayout);

            audiosView = (MessageAudiosView) view.findViewById(R.id.audios);
            if (audiosView != null) {
                audiosView.setValueGetter(new DurationGetter());
                audiosView.setDeleteListener(this);
                audiosView.setClickListener(this);
            }

            fileListView = (MessageFileListView) view.findViewById(R.id.file_list);
            if (fileListView != null) {
                fileListView.setInScrollContainer(true);
                fileListView.setFileDeleteEvent(this);
                // Tapping a type 3 item reopens the video insert screen with that item as JSON
                // under code 207.
                fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        FileData.FileItem data = (FileData.FileItem) parent.getItemAtPosition(position);
                        if (data != null && 3 == data.getType()) {
                            startActivityForResult(InsertVideoFragment.createIntent(getActivity(), GsonUtil.getGson().toJson(data)), 207);
                        }
                    }
                });
            }
        }

        // Runs after the image grid is bound, because it checks the grid's visibility.
        setupRecommendCheckbox(view);
    }

    protected int getTitleRes() {
        return R.string.publish_message_title;
    }

    protected String getTitle() {
        return getString(getTitleRes());
    }

    /**
     * When true, doSend posts a chapter message without uploading its media.
     */
    protected boolean isForwardOnly() {
        return false;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(inflater, container, savedInstanceState);
    }

    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), container, false);
    }

    /**
     * 是否把文字内容放入消息
     * @return true放入文字内容
     */
    protected boolean shouldAttachText() {
        return true;
    }

    /**
     * 显示选择的图片
     *
     * @param images list
     */
    private synchronized void updateImageGrid(ArrayList<Image> images) {
        // Binds the list to the grid, creating the adapter on first use and refreshing afterwards;
        // the list becomes the adapter's live list. Bit 2 is set while there are images and
        // cleared with bit 4 when there are none, then the editor takes focus 50 ms later.
        if (imageGrid == null) {
            return;
        }
        if (imageAdapter == null) {
            imageAdapter = new ImageGridAdapter(getActivity());
            imageAdapter.setItems(images);
            imageGrid.setMembers(imageAdapter);
        } else {
            imageAdapter.setItems(images);
            imageGrid.refresh();
        }

        int flags = imageGrid.getFlags();
        if (images != null && !images.isEmpty()) {
            if ((flags & 4) == 0
                    && (flags & 2) == 0) {
                flags |= 2;
                imageGrid.setFlags(flags);
            }
        } else {
            if ((flags & 4) != 0
                    || (flags & 2) != 0) {
                flags &= ~4;
                flags &= ~2;
                imageGrid.setFlags(flags);
            }
        }
        if (textEditor != null) {
            textEditor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    textEditor.requestFocus();
                }
            }, 50L);
        }
    }

    protected FaceEditText getEditor() {
        return textEditor;
    }

    protected boolean shouldShowVisualRange() {
        return true;
    }

    public void showInputError(@StringRes int hintRes) {
        // Wraps the named field in the "please input" message.
        showShortToast(String.format(getString(R.string.please_input_fmt), getString(hintRes)));
    }

    public void showSelectError(@StringRes int hintRes) {
        showShortToast(String.format(getString(R.string.please_select_fmt), getString(hintRes)));
    }

    protected String getGroupId() {
        return groupId;
    }

    protected String getGroupNumber() {
        return groupNumber;
    }

    protected String getGroupType() {
        return groupType;
    }

    /** The id of the message being edited (the "msg_id" argument); null when a new one is published. */
    protected String getMessageId() {
        Bundle args = getArguments();
        return args != null ? args.getString("msg_id") : null;
    }

    /** Whether an existing message is edited rather than a new one published. */
    protected boolean isEditMode() {
        return !StringUtils.isEmpty(getMessageId());
    }
}
