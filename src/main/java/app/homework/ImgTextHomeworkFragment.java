/*
 * Screen for composing and submitting an answer to a homework message: typed text, picked images,
 * attached files and recorded audio clips. onCreate reads the group and message arguments,
 * onViewCreated binds the views and calls initViews, and onActivityCreated fills the header unless
 * the message type is "1208". Image and file pickers report back through onActivityResult, and
 * recordings arrive through onRecordStop. submit builds an outgoing message in the shared message
 * field; when it has media, a MediaUploader runs first and its onUploadComplete callback calls
 * sendMessage, otherwise sendMessage is called directly. onResponse then updates the local read
 * status, finishes the screen and, for most types, opens a search screen for the original message.
 */
package app.homework;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.logic.model.Audio;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.FileChooseMainTab;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.AudioBubbleView.AudioPlayController;
import cn.soldalix.groups.ui.view.DetectKeyboardFooterPanel;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.MessageAudiosView;
import cn.soldalix.groups.ui.view.MessageFileListView;
import cn.soldalix.groups.ui.view.MessageHeaderView;
import cn.soldalix.groups.ui.view.RecordImageButton;
import cn.soldalix.groups.ui.view.SwipeGestureDetector;
import cn.soldalix.groups.ui.view.membergrid.ImageGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.utils.AudioRecorder;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.ImageUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MediaUploader;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图文作业
 */
@FragmentName("ImgTextHomeworkMessageDetailFragment")
public class ImgTextHomeworkFragment extends BaseFragment implements View.OnClickListener,
        Selectable, KeyboardCallback, DetectKeyboardFooterPanel.OnPanelInflateListener,
        DetectKeyboardFooterPanel.OnPanelShowListener, DetectKeyboardFooterPanel.OnPanelHideListener,
        AudioRecorder.SimpleRecordCallback, MessageAudiosView.AudioClickListener,
        MessageAudiosView.AudioDeleteListener, AudioBubbleView.AudioPlayController.PlayListener,
        SwipeGestureDetector.SwipeListener, MediaUploader.UploadCallback {

    /**
     * Group identity fields are read from the arguments in onCreate, then passed to the header
     * view and to the search options built after a successful submit.
     */
    protected String groupNumber;
    protected String groupId;
    protected String groupName;
    protected String groupType;
    /**
     * Id of the message being answered. submit runs it through Long.parseLong, so it must be a
     * decimal number string.
     */
    protected String msgId;
    /**
     * Drives the screen title, the hidden controls and the outgoing type; "1208" also hides the
     * header, skips loadData and skips the follow-up screen.
     */
    protected String messageType;
    /**
     * When non-empty, submit parses it as the reply user id, and updateReadStatus uses it to find
     * the matching praise entry.
     */
    private String fromUserId;

    /**
     * Chooses sendGroupMessage over saveMessage, parsing text over local lookup for the header,
     * and the follow-up intent; updateReadStatus only runs when it is false.
     */
    private boolean fromVc;
    /**
     * Message detail string parsed by MessageDetail.parse when fromVc is set; it is also forwarded
     * to the follow-up screen.
     */
    private String text;
    private String remark;

    protected MessageHeaderView headerView;
    private EditText answerText;
    private MemberGridExtGridView imageGrid;
    private MessageFileListView fileList;
    private MessageAudiosView audiosView;
    private View recordButton;
    private ScrollView scrollView;

    /**
     * Root view of the record panel, set once that panel inflates; onPermissionsDenied checks
     * whether it is visible.
     */
    private View handleBack;

    protected ImageGridAdapter imageGridAdapter;
    private DetectKeyboardFooterPanel footerPanel;
    private DetectKeyboardRelativeLayout keyboardLayout;
    /**
     * Replaced as a whole by each file chooser result, never merged, because the chooser is opened
     * with the current list.
     */
    private List<FileData.FileItem> attachments;
    /**
     * Recorded clips in recording order; onGestureStart refuses another recording once it holds
     * five.
     */
    private ArrayList<Audio> audios;
    /**
     * Built anew for each submit that carries media, and released in onDestroyView.
     */
    private MediaUploader uploadTask;

    /**
     * Local path of the clip now playing, or null; clicking the same clip again stops it instead
     * of restarting it.
     */
    private String playingUri;
    private AudioPlayController audioPlayer;
    private AudioBubbleView playingBubble;
    private MessageManager messageSender;
    /**
     * Outgoing message shared by submit, the upload callbacks and sendMessage; the uploader
     * callbacks replace it with the message they hand back.
     */
    protected cn.soldalix.groups.logic.transport.data.Message message;
    /**
     * Passed to every new MediaUploader and overwritten by both upload callbacks; submit never
     * resets it.
     */
    private int position = 0;

    /**
     * Confirmation dialog shown by onBackPressed when there is unsent content; onDestroyView
     * dismisses it.
     */
    private MessageDialog progressDialog3;

    /**
     * Any message posted here scrolls to the bottom. It is posted after files or audio are added,
     * so the scroll runs on a later turn of the loop, once the list change has been applied.
     */
    public Handler scrollHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (scrollView != null) {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
            return false;
        }
    });

    /**
     * 发送消息
     */
    private void sendMessage() {
        // A sender is fetched once from the application context and kept for later submits.
        ensureHandler();
        if (messageSender == null) {
            messageSender = MessageManager.getInstance(getActivity().getApplicationContext());
        }

        // Both branches pass this fragment as the listener, so the result arrives in onResponse
        // under request id 1026 or 1073.
        if (fromVc) {
            messageSender.sendGroupMessage(message, getCurrentUserId(), new WeakRefResponseListener(this));
        } else {
            messageSender.saveMessage(message, getCurrentUserId(), new WeakRefResponseListener(this));
        }
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // The header comes from the passed-in text only when fromVc is set and text is non-empty;
        // otherwise it comes from local data.
        if (fromVc && !StringUtils.isEmpty(text)) {
            MessageDetail messageDetail = MessageDetail.parse(text);
            // If parsing fails, the header stays unbound; there is no fallback to bindFromLocal.
            if (null != messageDetail)
                headerView.bindMessage(this, messageDetail, getCurrentUserId(), msgId, groupId, groupNumber, groupName, groupType);
        } else {
            headerView.bindFromLocal(this, getCurrentUserId(), msgId, groupId, groupNumber, groupName, groupType);
        }
    }

    /**
     * 提交数据
     */
    private void submit() {
        // Trimmed here, so an answer of only spaces counts as empty, although hasContent counts it
        // as content.
        String text = answerText.getText().toString().trim();

        ArrayList<Image> images = imageGridAdapter != null ? imageGridAdapter.getImages() : null;

        // Nothing is sent unless at least one of text, images, attachments or audios is present.
        if (StringUtils.isEmpty(text) && (images == null || images.isEmpty())
                && (attachments == null || attachments.isEmpty())
                && (audios == null || audios.isEmpty())) {
            showShortToast(R.string.img_text_homework_empty_toast);
            return;
        }

        cn.soldalix.groups.logic.transport.data.Message message = new cn.soldalix.groups.logic.transport.data.Message();
        if (!StringUtils.isEmpty(text)) {
            message.setContent(text);
        }

        ArrayList<Media> mediaList = null;
        if (images != null && !images.isEmpty()) {
            mediaList = new ArrayList<>();
            for (Image image : images) {
                String localUri = image.getLocalUri();
                // Each image is compressed first, and the compressed file is sent. An empty result
                // or a missing file drops just that image.
                String filePathString = ImageUtils.compressImage(getActivity(), localUri);
                if (StringUtils.isEmpty(filePathString)) {
                    continue;
                }
                File file = new File(filePathString);
                if (!file.exists()) {
                    continue;
                }

                Media media = new Media();
                media.setType("photo");
                media.setLocalPath(file.getPath());
                // The file id starts out as the local path, the same as localPath.
                media.setFileId(file.getPath());
                media.setFileName(file.getName());
                media.setSize(String.valueOf(file.length()));
                mediaList.add(media);
            }
        }

        if (attachments != null && !attachments.isEmpty()) {
            if (null == mediaList) {
                mediaList = new ArrayList<>();
            }
            for (FileData.FileItem fileItem : attachments) {
                String localUri = fileItem.getPath();
                if (StringUtils.isEmpty(localUri)) {
                    continue;
                }
                File file = new File(localUri);
                if (!file.exists()) {
                    continue;
                }

                Media media = new Media();
                // An item type of 1 is sent as "video" and every other type as "file". The
                // attachment flag "1" marks these items apart from photos.
                media.setType(fileItem.getType() == 1 ? "video" : "file");
                media.setLocalPath(file.getPath());
                media.setFileId(file.getPath());
                media.setFileName(file.getName());
                media.setSize(String.valueOf(file.length()));
                media.setAttachmentFlag("1");
                mediaList.add(media);
            }
        }

        if (audios != null && !audios.isEmpty()) {
            if (null == mediaList) {
                mediaList = new ArrayList<>();
            }
            // Clips whose path is empty or whose file is gone are skipped, so deleting a recording
            // on disk drops it silently.
            for (Audio audio : audios) {
                String localUri = audio.getLocalUri();
                if (StringUtils.isEmpty(localUri)) {
                    continue;
                }
                File file = new File(localUri);
                if (!file.exists()) {
                    continue;
                }

                Media media = new Media();
                media.setType("audio");
                media.setLocalPath(file.getPath());
                media.setFileId(file.getPath());
                media.setFileName(file.getName());
                media.setSize(String.valueOf(audio.getDuration()));
                mediaList.add(media);
            }
        }

        // If every file was skipped, medias stays unset and the message goes straight to
        // sendMessage with whatever text it has.
        if (mediaList != null && !mediaList.isEmpty()) {
            message.setMedias(mediaList);
        }

        // Outgoing type mapping: "1129" becomes "1130", "1208" becomes "120801", and any other
        // value, empty included, becomes "1067".
        if (!StringUtils.isEmpty(messageType)) {
            if ("1129".equals(messageType)) {
                message.setType("1130");
            } else if ("1208".equals(messageType)) {
                message.setType("120801");
            } else {
                message.setType("1067");
            }
        } else {
            message.setType("1067");
        }

        message.setLocalId(MessageManager.randomId());
        // Parsing and re-printing normalizes the id, so "007" becomes "7"; a non-numeric or null
        // msgId throws here before anything is sent.
        message.setRelatedId(String.valueOf(Long.parseLong(msgId)));
        Utility.fillSenderInfo(message);
        message.setGroupNumber(groupNumber);
        Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());

        // fromUserId must also be a decimal string when present, or parseLong throws.
        if (!StringUtils.isEmpty(fromUserId)) {
            message.setReplyUserId(Long.parseLong(fromUserId));
        }

        // Stored in the field because the uploader callbacks and sendMessage read it from there
        // rather than from a parameter.
        this.message = message;

        // The loading indicator stays up until onResponse or onUploadFailed dismisses it.
        showLoadingWithId(R.string.submitting_data, false);
        // A message with media goes through the uploader first; onUploadComplete then sends it.
        if (message.getMedias() != null) {
            createUploadTask();
        } else {
            sendMessage();
        }
    }

    /**
     * 更新消息的读取状态
     */
    private void updateReadStatus() {
        // Only locally stored messages are updated; messages opened with fromVc skip this
        // entirely.
        if (!fromVc) {
            ContentQueries.ContentRecord record = ContentQueries.ContentRecord.query(getActivity(), ClassTreeContract.McUris.CONTENT_URI, msgId, getCurrentUserId());
            if (record != null) {
                record.setReaded(Constants.ToggleFlag.ENABLED);

                String reString = record.getRe();
                if (!StringUtils.isEmpty(reString)) {
                    cn.soldalix.groups.logic.transport.data.Message.Appraise appraise =
                            cn.soldalix.groups.logic.transport.data.Message.Appraise.fromJsonString(reString);
                    if (appraise != null) {
                        List<PraiseInfo> infoList = appraise.getUsers();
                        // Status is only rewritten when there are at least two praise entries. The
                        // first entry whose user id string equals fromUserId gets status "1", and
                        // the JSON is re-serialized; if none matches, re stays as loaded.
                        if (infoList != null && infoList.size() > 1) {
                            for (PraiseInfo info : infoList) {
                                Long uid = info.getUserId();
                                if (uid != null && StringUtils.isSame(fromUserId, String.valueOf(uid))) {
                                    info.setStatus("1");
                                    record.setRe(appraise.toJsonString());
                                    break;
                                }
                            }
                        }
                    }
                }

                // Both columns are written back for the single row keyed by this message id and
                // the current user.
                ContentValues cv = new ContentValues(1);
                cv.put("readed", record.getReaded());
                cv.put("re", record.getRe());
                getActivity().getContentResolver().update(ClassTreeContract.McUris.CONTENT_URI, cv,
                        "msgId=? AND userId=?", new String[]{msgId, getCurrentUserId()});
            }
        }
    }

    private void initViews(View view) {
        keyboardLayout = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        keyboardLayout.setCallback(this);
        // Keyboard detection during measure is turned on unless all three conditions hold: KitKat
        // or later, translucent status bar, and notch adjustment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AppConfig2.translucentStatusBar && shouldAdjustNotch()) {
            // do noting
        } else {
            keyboardLayout.setDetectOnMeasure(true);
        }
        footerPanel = (DetectKeyboardFooterPanel) view.findViewById(R.id.panels);
        footerPanel.setOnInflateListener(this);
        footerPanel.setOnShowListener(this);
        footerPanel.setOnHideListener(this);
        footerPanel.setDetectKeyboardRelativeLayout(keyboardLayout);
        // Emoji, mention, tag, apps and visibility controls of the shared composer layout are
        // hidden; only image, file and record stay.
        view.findViewById(R.id.face).setVisibility(View.GONE);
        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.tag).setVisibility(View.GONE);
        view.findViewById(R.id.apps).setVisibility(View.GONE);
        view.findViewById(R.id.visual_range).setVisibility(View.GONE);
        view.findViewById(R.id.visual_rang_ico).setVisibility(View.GONE);
        view.findViewById(R.id.pick_image).setOnClickListener(this);
        view.findViewById(R.id.file).setOnClickListener(this);
        recordButton = view.findViewById(R.id.record);
        recordButton.setOnClickListener(this);
        audiosView = (MessageAudiosView) view.findViewById(R.id.audios);
        audiosView.setValueGetter(new DurationGetter());
        audiosView.setDeleteListener(this);
        audiosView.setClickListener(this);

        // Title choice: an empty type keeps recite_detail, "1002" uses the online image-text
        // title, "1208" uses the dictation title, and every other type uses
        // submit_task_child_title.
        int resid = R.string.recite_detail;
        if (!StringUtils.isEmpty(messageType)) {
            if ("1002".equals(messageType)) {
                resid = R.string.home_work_online_img_text;
            } else if ("1208".equals(messageType)) {
                // The "1208" branch sets its own title and returns early, so the setTitleRes below
                // cannot overwrite it. headerView must already be bound, which onViewCreated
                // ensures by calling initViews last.
                UIAction.setTitleRes(this, R.string.submit_dictation_input_content);
                headerView.setVisibility(View.GONE);
                view.findViewById(R.id.record).setVisibility(View.GONE);
                view.findViewById(R.id.file).setVisibility(View.GONE);
                if (null != answerText) {
                    answerText.setHint(R.string.submit_dictation_input_hint);
                }
                return;
            } else {
                resid = R.string.submit_task_child_title;
            }
        }
        UIAction.setTitleRes(this, resid);
    }

    /**
     * Checks untrimmed text, so this can report content that submit would reject as empty. Used
     * only to decide whether back needs confirmation.
     */
    private boolean hasContent() {
        if (answerText != null && answerText.getText().length() > 0) {
            return true;
        }

        if (imageGridAdapter != null) {
            ArrayList<Image> images = imageGridAdapter.getImages();
            if (images != null && !images.isEmpty()) {
                return true;
            }
        }

        if (audios != null && !audios.isEmpty()) {
            return true;
        }

        if (attachments != null && !attachments.isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // isPanelShowing hides any open panel as a side effect, so the first back press closes the
        // panel and is consumed.
        if (isPanelShowing()) {
            return true;
        }

        // Unsent content opens a discard confirmation, and back is consumed until the user answers
        // it.
        if (hasContent()) {
            progressDialog3 = UIAction.createCancelEditDialogFor(getActivity(), this);
            progressDialog3.show();
            return true;
        }

        return false;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.img_text_homework_new_detial, container, false);
    }

    /**
     * Lets the audio list read each clip's recorded duration for display.
     */
    private class DurationGetter implements MessageAudiosView.AudioValueGetter<Audio> {

        @Override
        public long getValue(Audio item) {
            return item.getDuration();
        }
    }

    @Override
    public void onUploadComplete(cn.soldalix.groups.logic.transport.data.Message message, int position) {
        // The uploader hands back the message it worked on; that message, not the one built in
        // submit, is what gets sent.
        if (message == null) {
            return;
        }
        this.message = message;
        this.position = position;
        sendMessage();
    }

    @Override
    public void onPlayError(AudioPlayController controller, String voiceUri) {
        // Errors for any other uri are ignored, so one clip's failure does not stop another clip's
        // playback.
        if (StringUtils.isSame(voiceUri, playingUri)) {
            stopAudio();
        }
    }

    @Override
    public void onPanelShown(DetectKeyboardFooterPanel panel, View panelView, int type) {
        // The record button is selected exactly while panel type 3 is shown; onPanelHidden clears
        // it.
        recordButton.setSelected(type == 3);
    }


    @Override
    public void onDownloadFailed(AudioPlayController controller, String voiceUri, String errorCode) {
    }

    @Override
    public void onDownloadSucceeded(AudioPlayController controller, String voiceUri, String filePath, String httpPath) {
    }

    @Override
    public void onPanelInflated(DetectKeyboardFooterPanel panel, View panelView, int type, int inflatedId) {
        // Only the record panel stub is wired up. Its button reports to onRecordStop, uses this
        // fragment as its view callback, and is given a maximum of 600.
        switch (inflatedId) {
            case R.id.record_img_panel_stub:
                handleBack = panelView;
                RecordImageButton recordBtn = (RecordImageButton) panelView.findViewById(R.id.record_btn);
                recordBtn.setFragment(this);
                recordBtn.setSimpleRecordCallback(this);
                recordBtn.setViewCallback(this);
                recordBtn.setMaxSeconds(600);
                recordBtn.setStartText(getString(R.string.action_start_recite));
                recordBtn.setTipText(getString(R.string.action_end_tip_text));
                recordBtn.setEndText(getString(R.string.action_end_recite));
                break;
            default:
                break;
        }
    }

    @Override
    public void onAudioClick(MessageAudiosView container, View itemView, View view, Object data) {
        final Audio audio = (Audio) data;

        // A null item just stops any playback.
        if (audio == null) {
            stopAudio();
            return;
        }

        final String voiceUri = audio.getLocalUri();
        // Covers three cases: an empty path, a click on the clip already playing (which acts as a
        // stop toggle), and a file missing from disk.
        if (StringUtils.isEmpty(voiceUri) || voiceUri.equals(playingUri) || !FileUtil.isFileExists(voiceUri)) {
            stopAudio();
            return;
        }

        // The controller is created lazily on the first click and reused; stopAudio only releases
        // it.
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayController(getActivity(), this);
        }

        // Resets the previous bubble before the new clip starts, so at most one bubble animates at
        // a time.
        stopAudio();

        audioPlayer.play(voiceUri, null, null, null);
        playingUri = voiceUri;
        // The clicked view is assumed to be an AudioBubbleView; it is remembered so stopAudio can
        // reset its animation.
        playingBubble = (AudioBubbleView) view;

        playingBubble.startAnimation();
    }

    protected void hideKeyboard() {
        KeyboardUtils.hideSoftInput(getActivity(), getView());
    }

    public boolean isKeyboardVisible() {
        return footerPanel != null && footerPanel.isKeyboardShowing();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The "1208" layout hides the header, so there is nothing to load.
        if ("1208".equals(messageType)) {
            return;
        }

        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after detach are dropped, since the handlers touch views.
        if (!isAdded()) {
            return;
        }

        // Cancelled or failed results go to the base class and leave the current selection
        // unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // Request code 1 comes from the image picker and 2 from the file chooser, both started
            // in onClick.
            case 1: {
                // 选择图片
                handleImageResult(data);
                break;
            }
            case 2: {
                // 添加文件
                if (data == null) {
                    break;
                }

                // The chooser returns the complete list as JSON under "text".
                String json = data.getStringExtra("text");
                if (StringUtils.isEmpty(json)) {
                    break;
                }

                FileData.FileItemList itemList = FileData.FileItemList.fromJson(json);
                attachments = itemList == null ? null : itemList.getItems();
                if (fileList != null) {
                    // An empty selection hides the list and skips the scroll.
                    if (attachments == null || attachments.isEmpty()) {
                        fileList.setVisibility(View.GONE);
                        break;
                    } else {
                        fileList.setVisibility(View.VISIBLE);
                        fileList.setDataList(attachments);
                    }
                }
                if (null != scrollHandler) {
                    scrollHandler.sendEmptyMessage(0);
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The first call creates the adapter and attaches it to the grid; later calls swap the list in
     * and refresh.
     */
    public synchronized void setImages(ArrayList<Image> images) {
        if (imageGridAdapter == null) {
            imageGridAdapter = new ImageGridAdapter(getActivity(), this);
            imageGridAdapter.setImages(images);
            imageGrid.setMembers(imageGridAdapter);
        } else {
            imageGridAdapter.setImages(images);
            imageGrid.refresh();
        }
    }

    protected void handleImageResult(Intent data) {
        if (data == null) {
            return;
        }

        // Picked paths are merged into the current images: exact path duplicates and missing files
        // are skipped. For example, existing [a, b] plus result [b, c] gives [a, b, c]. Paths left
        // out of the result are not removed.
        String[] imagePaths = data.getStringArrayExtra("selected_paths");
        ArrayList<Image> images = imageGridAdapter != null ? imageGridAdapter.getImages() : null;

        if (imagePaths != null && imagePaths.length > 0) {
            boolean hasPrev = images != null && !images.isEmpty();

            loop:
            for (String path : imagePaths) {
                if (hasPrev) {
                    boolean exist = false;
                    for (Image image : images) {
                        if (image.getLocalUri().equals(path)) {
                            exist = true;
                            break;
                        }
                    }

                    if (exist) {
                        continue loop;
                    }
                }

                if (!new File(path).exists()) {
                    continue;
                }

                Image image = new Image();
                image.setLocalUri(path);
                if (images == null) {
                    images = new ArrayList<Image>();
                }
                images.add(image);
            }
        }

        // Avoids creating an adapter and an empty grid when there was nothing before and nothing
        // was added.
        if (imageGridAdapter == null && (images == null || images.isEmpty())) {
            return;
        }

        setImages(images);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            submit();
        } else if (id == R.id.pick_image) {
            // The current image paths are passed as the preselection, so the picker's limit of 9
            // covers both old and new images.
            ArrayList<String> paths = null;
            ArrayList<Image> images = imageGridAdapter != null ? imageGridAdapter.getImages() : null;
            if (images != null && !images.isEmpty()) {
                paths = new ArrayList<String>();
                for (Image image : images) {
                    paths.add(image.getLocalUri());
                }
            }
            String[] selectedPaths = paths == null || paths.isEmpty() ? null : paths.toArray(new String[paths.size()]);

            Intent intent = SelectImages.createIntentWithPaths(getActivity(), selectedPaths);
            SelectImages.setCaptureEnabled(intent, true);
            SelectImages.setMaxCount(intent, 9);
            startActivityForResult(intent, 1);
        } else if (id == R.id.file) {
            // The current attachments are serialized so the chooser opens with them selected; its
            // result replaces the list.
            String text = null;
            if (attachments != null && !attachments.isEmpty()) {
                FileData.FileItemList itemList = new FileData.FileItemList();
                itemList.setItems(attachments);
                text = itemList.toJson();
            }
            startActivityForResult(FileChooseMainTab.newIntent(getActivity(), getString(R.string.select_file_title), text), 2);
        } else if (id == R.id.del) {
            // The delete button's tag holds the image's local path. The first image with that path
            // is removed, the loop stops right away, and the grid is rebuilt.
            String del = (String) v.getTag();
            ArrayList<Image> images = imageGridAdapter.getImages();
            for (Image image : images) {
                if (StringUtils.textEquals(image.getLocalUri(), del)) {
                    images.remove(image);
                    break;
                }
            }
            setImages(images);
        } else if (id == R.id.record) {
            // Asks for record permission without closing the screen if the user cancels.
            PermissionManager permissionManager = PermissionManager.getInstance();
            permissionManager.setFinishOnCancel(false);
            permissionManager.requestPermissionsFragment(this, Manifest.permission.RECORD_AUDIO);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required. The user id key must be spelled exactly "messaeg_from_user_id"
        // by callers.
        Bundle args = getArguments();
        groupId = args.getString("group_id");
        groupNumber = args.getString("group_number");
        groupName = args.getString("group_name");
        groupType = args.getString("group_type");
        msgId = args.getString("msg_id");
        messageType = args.getString("message_type");
        fromVc = args.getBoolean("from_vc", false);
        fromUserId = args.getString("messaeg_from_user_id");
        if (args.containsKey("text")) {
            text = args.getString("text");
        }
        if (args.containsKey("remark")) {
            remark = args.getString("remark");
        }
    }

    @Override
    public void onDestroyView() {
        // Releases the header, dialog, clip list, player and uploader together with the view.
        // uploadTask is released but not set to null.
        super.onDestroyView();
        if (headerView != null) {
            headerView.releaseResources();
            headerView = null;
        }

        if (progressDialog3 != null) {
            if (progressDialog3.isShowing()) {
                progressDialog3.dismiss();
            }
            progressDialog3 = null;
        }

        if (audios != null) {
            audios.clear();
        }

        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }

        if (null != uploadTask) {
            uploadTask.release();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        headerView = (MessageHeaderView) view.findViewById(R.id.message_header_view);
        // The section block is always shown; for type "1129" its title changes to the publish
        // hint.
        headerView.findViewById(R.id.section).setVisibility(View.VISIBLE);
        if (!StringUtils.isEmpty(messageType) && "1129".equals(messageType)) {
            TextView tv = (TextView) headerView.findViewById(R.id.section_title);
            if (tv != null) {
                tv.setText(R.string.publish_task_content_hint);
            }
        }
        // answerText and headerView are bound before initViews, which reads both.
        answerText = (EditText) view.findViewById(R.id.answer_text);
        imageGrid = (MemberGridExtGridView) view.findViewById(R.id.image_grid);
        imageGrid.setInScrollContainer(true);
        fileList = (MessageFileListView) view.findViewById(R.id.file_list);
        view.findViewById(R.id.file).setVisibility(View.VISIBLE);
        view.findViewById(R.id.file).setOnClickListener(this);
        fileList.setVisibility(View.VISIBLE);
        fileList.setInScrollContainer(true);
        initViews(view);

        // Starts with the keyboard hidden and resizes the window for it, so the footer panel and
        // keyboard detection see height changes.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Despite its name, this calls hidePanels, so any open panel is closed; the return value
     * reports whether one was.
     */
    public boolean isPanelShowing() {
        return footerPanel != null && footerPanel.hidePanels();
    }

    /**
     * Forwards size changes so the footer panel can infer keyboard showing and hiding from height
     * differences.
     */
    @Override
    public void onLayoutChanged(boolean sizeChanged, int w, int h, int oldw, int oldh) {
        if (footerPanel != null) {
            footerPanel.onLayoutChanged(sizeChanged, w, h, oldw, oldh);
        }
    }

    @Override
    public boolean onKeyboardHidden(int targetMode) {
        // With no panel, this reports true.
        return footerPanel == null || footerPanel.onKeyboardHidden(targetMode);
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        if (footerPanel != null) {
            footerPanel.setKeyboardHeight(keyboardHeight);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);

        // If the record panel is already visible, focus goes back to typing. Otherwise the
        // keyboard is hidden, the panel is reset to type 3 and the record button is selected.
        if (handleBack != null && handleBack.getVisibility() == View.VISIBLE) {
            showKeyboard();
        } else {
            hideKeyboard();
            footerPanel.hidePanel();
            footerPanel.showPanel(3);
            recordButton.setSelected(true);
        }
    }

    protected void showKeyboard() {
        View view = getView();
        if (view == null) {
            return;
        }

        // Falls back to answerText when focus is missing or is not an EditText, so the keyboard
        // has a target.
        View focus = view.findFocus();
        if (!(focus instanceof EditText) && answerText != null) {
            answerText.requestFocus();
            focus = answerText;
        }

        if (focus instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    public boolean onGestureStart(SwipeGestureDetector detector) {
        // Each new gesture stops playback first. With exactly five clips, it shows a toast and
        // returns true; otherwise it returns false.
        stopAudio();
        if (audios != null && audios.size() == 5) {
            showShortToast(R.string.rectite_message_over_load);
            return true;
        }
        return false;
    }

    @Override
    public void onSwipeUp(SwipeGestureDetector detector) {
    }

    @Override
    public void onSwipeDown(SwipeGestureDetector detector) {
    }

    @Override
    public void onTap(SwipeGestureDetector detector, long when) {
    }

    @Override
    public void onGestureEnd(SwipeGestureDetector detector) {
    }

    @Override
    public void onUploadFailed(cn.soldalix.groups.logic.transport.data.Message message, int position) {
        if (message == null) {
            return;
        }
        // The returned message and position are kept, so the next submit builds a new uploader
        // from the current position, and the loading indicator is removed.
        this.position = position;
        this.message = message;
        showShortToast(R.string.action_failed);
        dismissProgress();
    }

    @Override
    public void onProgress(int progress) {
        // Replaces the loading text with a formatted progress value on each callback.
        showProgress(getString(R.string.submitting_data_fmt, progress), false);
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        // Request ids 1026 and 1073 are the responses to the two send paths; any other id goes to
        // the base class.
        switch (response.getRequestInfo().getRequestId()) {
            case 1026:
            case 1073: {
                dismissProgress();
                BaseResp baseResp = (MessageResp) response.getData();
                // A code of 1 means success. Any other code, or no data, shows the server message
                // and leaves the screen open.
                if (baseResp != null && baseResp.getCode() == 1) {
                    // The read status is written before finishing. The result is an empty intent,
                    // so callers only learn that the submit succeeded.
                    updateReadStatus();
                    setResultAndFinish(new Intent());

                    if ("1208".equals(messageType)) {
                        return;
                    }

                    SearchMessageFragment.SearchOptions searchOptions =
                            new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                    // Opens the search screen in mode 7, scoped to the answered message, carrying
                    // type and remark when present.
                    searchOptions.setMode(7);
                    searchOptions.setMsgId(msgId);

                    if (!StringUtils.isEmpty(messageType)) {
                        searchOptions.setMessageType(messageType);
                    }
                    if (!StringUtils.isEmpty(remark)) {
                        searchOptions.setRemark(remark);
                    }

                    Intent intent;
                    // In the fromVc case, a local broadcast is sent, then the vc intent is used
                    // with from_vc and text added; otherwise the plain intent is used.
                    if (fromVc) {
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("cn.soldalix.classtree.action.PRAXIS_SUBMIT_SUCCESS"));
                        intent = NormalActivity.createVcIntent(getActivity(), searchOptions);
                        intent.putExtra("from_vc", fromVc);
                        if (!StringUtils.isEmpty(text)) {
                            intent.putExtra("text", text);
                        }
                    } else {
                        intent = NormalActivity.createIntent(getActivity(), searchOptions);
                    }

                    startActivity(intent);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }
            default:
                super.onResponse(response);
                break;
        }
    }

    protected void createUploadTask() {
        // Built from the current message and position; progress and results come back through
        // onProgress, onUploadComplete and onUploadFailed.
        uploadTask = new MediaUploader(getActivity(), message, position, this);
    }

    @Override
    public void onAudioDelete(MessageAudiosView container, View view, Object data) {
        if (data == null) {
            return;
        }
        final Audio audio = (Audio) data;

        // Playback stops only when the deleted clip is the one playing; then the clip leaves both
        // the list and the view.
        final String localUri = playingUri;
        if (localUri != null && localUri.equals(audio.getLocalUri())) {
            stopAudio();
        }

        if (audios != null) {
            audios.remove(audio);
        }
        audiosView.removeItem(view);
    }

    @Override
    public void onPlayComplete(AudioPlayController controller, String voiceUri) {
        // A finished clip clears playingUri, so the next click on it plays it again instead of
        // toggling.
        stopAudio();
    }

    @Override
    public void onPanelHidden(DetectKeyboardFooterPanel panel, View panelView, int type) {
        // Only hiding the record panel (type 3) deselects the record button.
        if (type == 3) {
            recordButton.setSelected(false);
        }
    }

    /**
     * The controller is released but kept for the next play. It is safe with nothing playing,
     * because each step checks for null.
     */
    protected synchronized void stopAudio() {
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        playingUri = null;
        if (playingBubble != null) {
            playingBubble.resetPlayback();
        }
        playingBubble = null;
    }

    @Override
    public void onRecordStop(AudioRecorder recorder, String path, long duration, boolean isInVoiceCommandMode) {
        File file = new File(path);
        // A missing or zero-byte recording is rejected with a toast and never added.
        if (!file.exists() || file.length() < 1) {
            showShortToast(R.string.chat_record_file_incorrect);
            return;
        }

        Audio audio = new Audio();
        audio.setLocalUri(path);
        audio.setDuration(duration);
        if (audios == null) {
            audios = new ArrayList<Audio>();
        }
        // New clips are appended, and the whole list is pushed to the view, which is then scrolled
        // to the bottom.
        audios.add(audio);
        audiosView.setAudios(audios, true, false);

        if (null != scrollHandler) {
            scrollHandler.sendEmptyMessage(0);
        }
    }
}
