/*
 * Lets a user score the items of an evaluation template and submit the scores with an optional
 * text reply, images, recorded audio clips and chosen files. Arguments read in onCreate give the
 * template, group and parent message. onActivityCreated binds any cached template and then
 * requests a fresh copy, and both paths go through bindEvaluateData, which flattens the template
 * into section rows and scorable rows. Tapping a row opens an OptionPicker whose choice updates
 * the row's score and the running total. submit builds the outgoing message and attaches media.
 * With media it goes through MediaUploader, whose completion callback saves the message; without
 * media it is saved directly, and the save response closes the screen. The fields message and
 * sendType are shared between submit and the upload callbacks, and playingAudioPath with
 * playingBubble track the single clip being played.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.logic.model.Audio;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.OpenClassSubmitMessageData;
import cn.soldalix.groups.logic.transport.data.TemplateData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.FileChooseMainTab;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.DetectKeyboardFooterPanel;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.LongPressRecordImageButton;
import cn.soldalix.groups.ui.view.MessageAudiosView;
import cn.soldalix.groups.ui.view.MessageFileListView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.SwipeGestureDetector;
import cn.soldalix.groups.ui.view.membergrid.ImageGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MediaUploader;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.AudioRecorder;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that implements all of its own listeners, so the list, picker, audio views, footer
 * panel, recorder, swipe detector and uploader all call back into this one object.
 */
@FragmentName("PublicClassNewEvaluateFragment")
public class PublicClassNewEvaluateFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener,
        OptionPicker.OnOptionSelectedListener, MessageAudiosView.AudioClickListener,
        MessageAudiosView.AudioDeleteListener, AudioBubbleView.AudioPlayController.PlayListener,
        KeyboardCallback, DetectKeyboardFooterPanel.OnPanelInflateListener, DetectKeyboardFooterPanel.OnInflateListener,
        DetectKeyboardFooterPanel.OnPanelHideListener, AudioRecorder.SimpleRecordCallback, SwipeGestureDetector.SwipeListener,
        MediaUploader.UploadCallback, Selectable {
    /**
     * 评价总分
     */
    public int totalScore = 0;
    /**
     * Read from the "message_type" argument. When it equals "107301", submit sends that code with
     * flag "1"; any other value, including null, sends "1193".
     */
    private String messageType;
    /**
     * Holds the uploader for the current submission. Any earlier uploader is released before a new
     * one is created, and onDestroyView releases the last one.
     */
    private MediaUploader mediaSender;
    /**
     * 模板ID
     */
    private String templateId = null;
    /**
     * 单选选项
     */
    private OptionPicker optionsPopup;
    /**
     * 群组号
     */
    private String groupNumber = null;
    /**
     * Name from the current user's latest member record in this group. It is sent as the user name
     * and shown as the subtitle, with groupName used when it is empty.
     */
    private String groupTitle;
    /**
     * 群id
     */
    private String groupId = null;
    /**
     * 群标题
     */
    private String groupName;
    /**
     * Avatar from the same member record, sent as the user avatar. It stays null when no record is
     * found, and submit then sends an empty string.
     */
    private String groupSubtitle;
    /**
     * 父消息的ID
     */
    private String parentId = null;
    /**
     * 群类型
     */
    private String groupType = null;
    /**
     * Created lazily by getTemplateManager with the application context.
     */
    private CourseManager templateManager;
    /**
     * A flat list of rows. Each category that has children is followed by copies of those
     * children. The copies carry a parentId, and that parentId is what makes the adapter draw them
     * as scorable rows and what makes submit include them. Scores are stored on these copies.
     */
    private List<TemplateData.Template.TemplateCategory> evaluateItems;
    /**
     * Created lazily so that onViewCreated and bindEvaluateData share one instance.
     */
    private EvaluateAdapter evaluateAdapter;
    /**
     * 消息发送对象
     */
    private Message message;
    /**
     * 发送消息类型
     */
    private int sendType;
    /**
     * 评价总分值
     */
    private TextView totalScoreView;
    /**
     * 评价数据对象
     */
    private TemplateData.Template evaluateData;
    /**
     * 是否为5分制
     */
    private boolean fixedScoring;
    /**
     * Root layout that reports keyboard changes to this fragment. It must be set in onViewCreated
     * before addHeaderView passes it to the footer panel.
     */
    private DetectKeyboardRelativeLayout keyboardLayout;
    /**
     * 文本
     */
    private EditText contentEdit;
    /**
     * 底部面板
     */
    private DetectKeyboardFooterPanel footerPanel;
    /**
     * Cancel-edit confirmation shown on back when there is content; dismissed and dropped in
     * onDestroyView.
     */
    private MessageDialog actionDialog;
    /**
     * When true, a successful submission also opens a follow-up screen for the saved message.
     */
    private boolean isFromMessageList;
    /**
     * Passed through unchanged to NormalActivity.newIntentWithParams.
     */
    private int fromWhere;
    /**
     * 文件列表
     */
    private MessageFileListView fileListView;
    /**
     * 选中的文件列表
     */
    private List<FileData.FileItem> selectedFiles;
    /**
     * 图片显示
     */
    private MemberGridExtGridView imageGrid;
    /**
     * Stays null until showImages runs for the first time, so every reader checks for null before
     * use.
     */
    private ImageGridAdapter imageAdapter;
    /**
     * 音频文件
     */
    private MessageAudiosView audiosView;
    /**
     * Recorded clips in recording order. It is the source for the audio media in attachMedia and
     * the count checked in onGestureStart.
     */
    private ArrayList<Audio> audioList;
    /**
     * Guards addHeaderView. bindEvaluateData can run twice, once for the cache and once for the
     * server, and the footer must be added to the list only once.
     */
    private boolean headerAdded;
    /**
     * Created on the first click on a playable clip and released in finishActivity and
     * onDestroyView.
     */
    private AudioBubbleView.AudioPlayController audioPlayer;
    private ListView listView;
    /**
     * Local path of the clip now playing, or null when nothing plays. Clicking a clip with this
     * path stops playback instead of restarting it.
     */
    private String playingAudioPath;
    /**
     * Bubble view animated for the playing clip; finishActivity resets it.
     */
    private AudioBubbleView playingBubble;
    /**
     * Set only when the record panel stub is inflated, so it is null until the panel has been
     * opened once.
     */
    private View recordPanel;
    /**
     * Its selected state mirrors whether the record panel (panel id 2) is showing.
     */
    private View recordButton;
    /**
     * Kept so onPause can cancel an in-progress recording.
     */
    private LongPressRecordImageButton pressRecordButton;
    private TextView recordTip;
    /**
     * Snapshot of keyboardShown taken in onPause. onStart uses it to bring the keyboard back.
     */
    private boolean wasKeyboardShown;
    /**
     * Kept current by onKeyboardShown and onKeyboardHidden.
     */
    private boolean keyboardShown;

    /**
     * Lazily builds the manager from the application context, so it does not hold on to the
     * activity.
     */
    private CourseManager getTemplateManager() {
        if (templateManager == null) {
            templateManager = new CourseManager(getActivity().getApplicationContext());
        }
        return templateManager;
    }

    /**
     * Returns true as soon as any image, typed text, recorded clip or selected file exists. Scores
     * alone do not count as content, so back and the left title button close without asking when
     * only scores were entered.
     */
    private boolean hasAnyContent() {
        boolean hasContent = false;
        if (imageAdapter != null) {
            ArrayList<Image> images = imageAdapter.getImages();
            if (images != null && !images.isEmpty()) {
                return true;
            }
        }
        if (contentEdit != null && contentEdit.length() > 0) {
            return true;
        }
        if (audioList != null && !audioList.isEmpty()) {
            return true;
        }
        if (selectedFiles != null && !selectedFiles.isEmpty()) {
            return true;
        }
        return hasContent;
    }

    /**
     * Does nothing unless the record panel has been inflated and is visible. Otherwise it hides
     * the footer panel and clears the record button's selection.
     */
    private void hideRecordPanel() {
        if (recordPanel != null && recordPanel.getVisibility() == View.VISIBLE) {
            footerPanel.hidePanel();
            recordButton.setSelected(false);
        }
    }

    /**
     * Puts focus on an EditText, falling back to contentEdit, and then asks for the soft keyboard
     * 50 ms later. The runnable reads the view and focus again, because the fragment can lose its
     * view during the delay.
     */
    private void requestFocusAndShowKeyboard() {
        View view = getView();
        if (view == null) {
            return;
        }
        View focusView = view.findFocus();
        if (!(focusView instanceof EditText) && contentEdit != null) {
            contentEdit.requestFocus();
            focusView = contentEdit;
        }
        if (focusView instanceof EditText) {
            focusView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View view = getView();
                    if (view == null) {
                        return;
                    }
                    View focusView = view.findFocus();
                    if (focusView != null) {
                        focusView.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
            }, 50L);
        }
    }

    /**
     * Hands the built message, the current sendType and this fragment as callback to a new
     * MediaUploader. Progress and results come back through onProgress, onUploadComplete and
     * onUploadFailed.
     */
    private void startMediaSending() {
        if (mediaSender != null) {
            mediaSender.release();
        }
        mediaSender = new MediaUploader(getActivity(), message, sendType, this);
    }

    /**
     * 提交评价
     */
    private void submit() {
        // Without a parent message id nothing is sent and no feedback is shown. The id must also
        // be a decimal number, because Long.valueOf throws on anything else.
        if (StringUtils.isEmpty(parentId)) {
            return;
        }
        OpenClassSubmitMessageData data = new OpenClassSubmitMessageData();
        data.setParentId(Long.valueOf(parentId));
        // contentEdit is created only in addHeaderView, so this requires the template to have been
        // bound first.
        data.setContent(StringUtils.nullToEmpty(contentEdit.getText().toString()));
        String messageTypeCode = "1193";
        if ("107301".equals(messageType)) {
            messageTypeCode = "107301";
            data.setFlag("1");
        }

        data.setMessageType(messageTypeCode);
        // Random local id for the outgoing message.
        data.setLocalId(MessageManager.randomId());
        if (groupNumber != null) {
            data.setGroupNumber(groupNumber);
        }
        Utility.fillSenderInfo(data);
        // Empty strings are sent when no member record was found in onCreate.
        data.setUserName(StringUtils.nullToEmpty(groupTitle));
        data.setUserAvatar(StringUtils.nullToEmpty(groupSubtitle));
        /* 保存评价内容 */
        if (evaluateItems != null && !evaluateItems.isEmpty()) {
            // Builds stripped-down categories that carry only id and score. Section rows, which
            // have an empty parentId, are skipped. Example: section A has a1 scored "4" and a2
            // scored "7", so two entries (a1 id, "4") and (a2 id, "7") are sent.
            List<TemplateData.Template.TemplateCategory> categoryList = new ArrayList<TemplateData.Template.TemplateCategory>();
            for (TemplateData.Template.TemplateCategory category : evaluateItems) {
                if (category != null) {
                    TemplateData.Template.TemplateCategory c = new TemplateData.Template.TemplateCategory();
                    // Any scorable sub-item without a score stops the whole submission with a
                    // toast, and nothing is sent.
                    if (!StringUtils.isEmpty(category.getParentId()) && StringUtils.isEmpty(category.getScore())) {
                        showShortToast(R.string.publish_class_new_evaluate_has_null);
                        return;
                    }
                    // A scorable row with a null id is left out without any message.
                    if (!StringUtils.isEmpty(category.getParentId()) && category.getId() != null) {
                        c.setId(category.getId());
                        c.setValue(StringUtils.nullToEmpty(category.getScore()));
                        categoryList.add(c);
                    }
                }
            }
            // Sets the list even when it ends up empty, for example when every category was null.
            data.setDatas(categoryList);
        }

        // Media must be attached before the emptiness check below decides between uploading and
        // saving directly.
        attachMedia(data);

        // Stored so that the upload callbacks and a later retry work on the same message object.
        message = data;
        showLoadingWithId(R.string.submitting_data, true);
        // If every media file was skipped, medias can be an empty list, and the message is then
        // saved directly as though no media existed.
        if (data.getMedias() != null && !data.getMedias().isEmpty()) {
            startMediaSending();
        } else {
            ensureHandler();
            // The save result arrives in onResponse under request id 1026.
            MessageManager.getInstance(getActivity().getApplicationContext()).
                    saveMessage(data, getCurrentUserId(), new WeakRefResponseListener(this));
        }
    }

    /**
     * 附加媒体,在上传消息的时候, 操作媒体文件列表.
     *
     * @param data 要提交的消息
     */
    private void attachMedia(OpenClassSubmitMessageData data) {
        // Fills one shared media list in the order images, audio clips, files. Each entry whose
        // path is empty or whose file does not exist on disk is skipped. setMedias is called with
        // the same list after each group.
        ArrayList<Image> images = null;
        if (imageAdapter != null) {
            images = imageAdapter.getImages();
        }
        ArrayList<Media> medias = null;
        if (images != null && !images.isEmpty()) {
            medias = new ArrayList<Media>();
            for (Image image : images) {
                String path = image.getLocalUri();
                // Each image is compressed into a new file, and that new file is what gets sent.
                // An empty result from compressImageFile skips the image.
                String newFilename = ImageUtils.compressImageFile(getActivity(), path);
                if (StringUtils.isEmpty(newFilename)) {
                    continue;
                }
                File file = new File(newFilename);
                if (!file.exists()) {
                    continue;
                }
                Media media = new Media();
                media.setType("photo");
                media.setLocalPath(file.getPath());
                // The file id holds the local path until the upload replaces it.
                media.setFileId(file.getPath());
                media.setFileName(file.getName());
                // For photos the size field is the byte length of the compressed file.
                media.setSize(String.valueOf(file.length()));
                medias.add(media);
            }
            data.setMedias(medias);
        }

        if (audioList != null && !audioList.isEmpty()) {
            if (medias == null) {
                medias = new ArrayList<Media>();
            }
            for (Audio audio : audioList) {
                String path = audio.getLocalUri();
                if (StringUtils.isEmpty(path)) {
                    continue;
                }
                File file = new File(path);
                if (!file.exists()) {
                    continue;
                }
                Media media = new Media();
                media.setType("audio");
                media.setLocalPath(file.getPath());
                media.setFileId(file.getPath());
                media.setFileName(file.getName());
                // For audio the size field holds the clip duration, not a byte count.
                media.setSize(String.valueOf(audio.getDuration()));
                // Upload flag "1" is set for audio clips and files but not for photos.
                media.setUploadFlag("1");
                medias.add(media);
            }
            data.setMedias(medias);
        }

        if (selectedFiles != null && !selectedFiles.isEmpty()) {
            if (medias == null) {
                medias = new ArrayList<Media>();
            }
            for (FileData.FileItem file : selectedFiles) {
                String path = file.getPath();
                if (StringUtils.isEmpty(path)) {
                    continue;
                }
                File f = new File(path);
                if (!f.exists()) {
                    continue;
                }
                Media media = new Media();
                // A file item of type 1 is sent as "video"; every other type is sent as "file".
                media.setType(file.getType() == 1 ? "video" : "file");
                media.setLocalPath(f.getPath());
                media.setFileId(f.getPath());
                media.setFileName(f.getName());
                media.setSize(String.valueOf(f.length()));
                media.setUploadFlag("1");
                medias.add(media);
            }
            data.setMedias(medias);
        }
    }

    /**
     * Stops audio playback and does not close anything. It releases the player, clears the playing
     * path and resets the animated bubble. It is synchronized together with onAudioClick.
     */
    protected synchronized void finishActivity() {
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        playingAudioPath = null;
        if (playingBubble != null) {
            playingBubble.resetPlayback();
        }
        playingBubble = null;
    }

    @Override
    public void onResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // 模板详情
            case 1306: {
                TemplateData data = (TemplateData) response.getData();
                // A code of 1 means success; anything else shows the server's message.
                if (data != null && data.getCode() == 1) {
                    bindEvaluateData(data);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }
            // 提交消息
            case 1026: {
                // Clears the progress shown by submit or onProgress before anything else, so
                // failures do not leave it up.
                dismissProgress();
                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    if (isFromMessageList) {
                        List<Message> serverMessages = resp.getMessages();
                        if (Utility.isEmpty(serverMessages)) {
                            // Returning here skips setResultAndFinish, so the screen stays open
                            // even though the save succeeded.
                            return;
                        }
                        Message msg = serverMessages.get(0);
                        String msgJson = msg.getMsgJson();
                        if (StringUtils.isEmpty(msgJson)) {
                            return;
                        }
                        ActivityData activityData = ActivityData.parse(msgJson);
                        if (activityData == null) return;
                        String templateId = activityData.getTemplateId();
                        String msgType = msg.getType();
                        String isAnonymous = activityData.getIsAnonymous();
                        String templateType = msg.getRemark();
                        // The full result screen opens when the current user sent the message,
                        // manages the group, or the activity is marked public "1". Otherwise only
                        // the remark screen opens, and only when a remark is present.
                        if (StringUtils.isSameText(getCurrentUserId(), String.valueOf(msg.getFromUserId()))
                                || ContentQueries.GroupMember.isManager(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId())
                                || StringUtils.isEqual(activityData.getIsPublic(), "1")) {

                            Intent nextIntent = NormalActivity.newIntentWithParams(getActivity(), groupId, groupNumber,
                                    groupType, groupName, fromWhere, templateId,
                                    isAnonymous, templateType, String.valueOf(msg.getFromUserId()),
                                    String.valueOf(msg.getId()), msg.getType(), activityData.getUserId());
                            startActivity(nextIntent);
                        } else {
                            if (!StringUtils.isEmpty(msg.getRemark())) {
                                Intent nextIntent = NormalActivity.newEvaluateRemarkIntent(getActivity(), msg.getRemark(), groupNumber, groupName, "", msgType);
                                startActivity(nextIntent);
                            }
                        }
                    }
                    // Reached on every success that did not return early above; it finishes with
                    // an empty result intent.
                    setResultAndFinish(new Intent());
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

    /**
     * 绑定模板评价数据
     *
     * @param data 评价模板数据
     */
    private void bindEvaluateData(TemplateData data) {
        // Runs for both cached and fresh template data. It rebuilds evaluateItems from scratch and
        // resets totalScore to 0, because the new row copies start without scores.
        evaluateData = data.getTemplate();
        if (evaluateItems == null) {
            evaluateItems = new ArrayList<TemplateData.Template.TemplateCategory>();
        } else {
            evaluateItems.clear();
        }
        if (evaluateData != null) {
            totalScore = 0;
            // The input footer is added here, so the text box and media inputs appear only once a
            // template has been bound.
            addHeaderView();
            // 5 为5分制
            fixedScoring = evaluateData.getScore() == 5;
            List<TemplateData.Template.TemplateCategory> categories = evaluateData.getCategories();
            if (categories != null && !categories.isEmpty()) {
                for (TemplateData.Template.TemplateCategory category : categories) {
                    List<TemplateData.Template.TemplateCategory.TemplateSubCategory> subCategories = category.getChilds();
                    // A category without children is skipped entirely, so no section appears
                    // without scorable rows under it.
                    if (subCategories == null || subCategories.isEmpty()) {
                        continue;
                    }
                    evaluateItems.add(category);
                    int count = 0;
                    for (TemplateData.Template.TemplateCategory.TemplateSubCategory subCategory : subCategories) {
                        // Each child is copied into a TemplateCategory with its parentId. Its
                        // score is not copied, so each row starts unscored.
                        TemplateData.Template.TemplateCategory mCategory = new TemplateData.Template.TemplateCategory();
                        mCategory.setId(subCategory.getId());
                        mCategory.setParentId(subCategory.getParentId());
                        mCategory.setName(subCategory.getName());
                        mCategory.setSerialNumber(subCategory.getSerialNumber());
                        mCategory.setIsChild("true");
                        // Marks the final child of a section, which the adapter uses to choose the
                        // divider. With 3 children, the child at count 2 is marked last.
                        if (count == subCategories.size() - 1) {
                            mCategory.setLast(true);
                        }
                        evaluateItems.add(mCategory);
                        count++;
                    }

                }
            }
            totalScoreView.setText(getString(R.string.evaluate_prize_count, totalScore));
        }

        // The adapter is refreshed even when the template is null, which leaves the list empty.
        EvaluateAdapter adapter = getEvaluateAdapter();
        adapter.setItems(evaluateItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Merges the paths returned by the image selector into the current images. A path that already
     * appears by local URI is skipped, and so is a path whose file is missing. New images are
     * appended to the list obtained from the adapter.
     */
    private void handleSelectedImages(Intent data) {
        if (data == null) {
            return;
        }
        String[] paths = data.getStringArrayExtra("selected_paths");
        ArrayList<Image> images = null;
        if (imageAdapter != null) {
            images = imageAdapter.getImages();
        }
        if (paths != null && paths.length > 0) {
            boolean hasOriginal = images != null && !images.isEmpty();
            for (String path : paths) {
                if (hasOriginal) {
                    boolean weHad = false;
                    for (Image img : images) {
                        String u = img.getLocalUri();
                        if (u.equals(path)) {
                            weHad = true;
                            break;
                        }
                    }
                    if (weHad) {
                        continue;
                    }
                }
                File file = new File(path);
                if (file.exists()) {
                    Image p = new Image();
                    p.setLocalUri(path);

                    if (images == null) {
                        images = new ArrayList<Image>();
                    }
                    images.add(p);
                }
            }
        }
        // When no adapter exists yet and nothing was added, the grid is left untouched.
        if (imageAdapter == null && (images == null || images.isEmpty())) {
            return;
        }
        showImages(images);
    }

    /**
     * 添加列表底部的评价输入视图
     */
    private void addHeaderView() {
        // Adds the text, image, audio and file inputs as a non-selectable list footer. The shared
        // input layout is inflated, and the controls not used on this screen are hidden.
        if (headerAdded) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View footerView = inflater.inflate(R.layout.model_essay_readed_input_view, listView, false);
        footerView.findViewById(R.id.section_view).setVisibility(View.VISIBLE);
        contentEdit = (EditText) footerView.findViewById(R.id.answer_text);
        contentEdit.setHint(R.string.publish_class_evaluation_content);
        imageGrid = (MemberGridExtGridView) footerView.findViewById(R.id.image_grid);
        imageGrid.setInScrollContainer(true);

        audiosView = (MessageAudiosView) footerView.findViewById(R.id.audios);
        if (audiosView != null) {
            audiosView.setValueGetter(new DurationValueGetter());
            audiosView.setDeleteListener(this);
            audiosView.setClickListener(this);
        }

        fileListView = (MessageFileListView) footerView.findViewById(R.id.file_list);
        if (fileListView != null) {
            fileListView.setInScrollContainer(true);
        }

        recordButton = footerView.findViewById(R.id.record);
        recordButton.setOnClickListener(this);
        // The footer panel hosts the record panel. It needs keyboardLayout, which onViewCreated
        // set earlier.
        footerPanel = (DetectKeyboardFooterPanel) footerView.findViewById(R.id.panels);
        footerPanel.setOnInflateListener(this);
        footerPanel.setOnShowListener(this);
        footerPanel.setOnHideListener(this);
        footerPanel.setDetectKeyboardRelativeLayout(keyboardLayout);

        footerView.findViewById(R.id.face).setVisibility(View.GONE);

        /* @功能 */
        footerView.findViewById(R.id.at).setVisibility(View.GONE);
        /* 标签 */
        footerView.findViewById(R.id.tag).setVisibility(View.GONE);
        /* 应用 */
        footerView.findViewById(R.id.apps).setVisibility(View.GONE);
        /* 可见范围 */
        footerView.findViewById(R.id.visual_range).setVisibility(View.GONE);
        footerView.findViewById(R.id.visual_rang_ico).setVisibility(View.GONE);
        // 图片
        footerView.findViewById(R.id.pick_image).setOnClickListener(this);
        // 文件
        footerView.findViewById(R.id.file).setOnClickListener(this);
        // A null data object and isSelectable false make taps on the footer return no item, so
        // onItemClick ignores them.
        listView.addFooterView(footerView, null, false);
        headerAdded = true;
    }

    /**
     * Returns true, meaning the back press is consumed, only when there is content worth
     * confirming; in that case the cancel-edit dialog is shown.
     */
    @Override
    public boolean onBackPressed() {
        if (hasAnyContent()) {
            actionDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
            actionDialog.show();
            return true;
        }
        return false;
    }

    /**
     * Without a template id nothing loads, the list stays empty and the input footer is never
     * added. Otherwise cached template data keyed by user, "template_datial", group number and
     * template id is bound at once, and a fresh query rebinds the list when response 1306 arrives.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        if (StringUtils.isEmpty(templateId)) {
            return;
        }
        String filename = CourseManager.buildCourseFileName(getCurrentUserId(), "template_datial", groupNumber, templateId);
        TemplateData data = Utility.readCache(getActivity(), getCurrentUserId(), filename, TemplateData.class);
        if (data != null) {
            bindEvaluateData(data);
        }
        getTemplateManager().queryTemplateDetail(getCurrentUserId(), "template_datial",
                true, templateId, groupNumber, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (!isAdded()) {
            return;
        }
        // Cancelled results go to the base class without touching the selections.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Request codes 1 (images) and 2 (files) match the startActivityForResult calls in
        // onClick.
        switch (requestCode) {
            case 1:
                handleSelectedImages(data);
                break;
            case 2: {// 选择的文件
                if (data == null) {
                    return;
                }
                // The chooser returns the whole selection as JSON in the "text" extra. It replaces
                // selectedFiles outright, and a parse failure clears the selection.
                FileData.FileItemList list = FileData.FileItemList.parse(data.getStringExtra("text"));
                selectedFiles = list == null ? null : list.getItems();
                if (fileListView != null) {
                    fileListView.setDataList(selectedFiles);
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            // Same confirmation rule as onBackPressed.
            if (hasAnyContent()) {
                actionDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
                actionDialog.show();
            } else {
                getActivity().onBackPressed();
            }
        } else if (id == R.id.title_right_img_btn) {
            submit();
        } else if (id == R.id.pick_image) {
            // The current image paths are passed so the selector starts with them already chosen.
            ArrayList<String> paths = null;
            if (imageAdapter != null) {
                ArrayList<Image> images = imageAdapter.getImages();
                if (images != null && !images.isEmpty()) {
                    paths = new ArrayList<String>();
                    for (Image i : images) {
                        paths.add(i.getLocalUri());
                    }
                }
            }
            String[] original = null;
            if (paths != null && !paths.isEmpty()) {
                original = paths.toArray(new String[paths.size()]);
            }
            Intent intent = SelectImages.createIntentWithPaths(getActivity(), original);
            SelectImages.setCaptureEnabled(intent, true);
            // At most 9 images can be picked, with camera capture enabled.
            SelectImages.setMaxCount(intent, 9);
            startActivityForResult(intent, 1);
            hideRecordPanel();
        } else if (id == R.id.del) {
            // The delete button's tag holds the image path. Only the first image with that path is
            // removed.
            String path = (String) v.getTag();
            ArrayList<Image> images = imageAdapter.getImages();
            for (Image i : images) {
                String u = i.getLocalUri();
                if (StringUtils.isSameValue(u, path)) {
                    images.remove(i);
                    break;
                }
            }
            showImages(images);
        } else if (id == R.id.record) {
            // Asks for the record-audio permission through PermissionManager with finish-on-cancel
            // turned off. The record panel is toggled in onPermissionsDenied below.
            PermissionManager manager = PermissionManager.getInstance();
            manager.setFinishOnCancel(false);
            manager.requestPermissionsFragment(this, "android.permission.RECORD_AUDIO");

        } else if (id == R.id.file) {
            // The current file selection is sent as JSON so the chooser starts from it.
            String json = null;
            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                FileData.FileItemList list = new FileData.FileItemList();
                list.setItems(selectedFiles);
                json = list.toJson();
            }
            startActivityForResult(FileChooseMainTab.newIntent(getActivity(),
                    getString(R.string.select_file_title), json), 2);
            hideRecordPanel();
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All inputs come from the fragment arguments. A missing bundle leaves every one of them
        // null or zero.
        Bundle bundle = getArguments();
        if (bundle != null) {
            templateId = bundle.getString("template_id");
            groupNumber = bundle.getString("group_number");
            groupName = bundle.getString("group_name");
            parentId = bundle.getString("parent_id");
            groupId = bundle.getString("group_id");
            groupType = bundle.getString("group_type");
            isFromMessageList = bundle.getBoolean("is_from_message_list");
            fromWhere = bundle.getInt("from_where");
            messageType = bundle.getString("message_type");
        }

        // Looks up the current user's own member record in this group to get the name and avatar
        // used for display and for sending.
        ContentQueries.GroupMember m = ContentQueries.GroupMember.findLatestMember(getActivity(), groupNumber, getCurrentUserId(),
                getCurrentUserId());
        if (m != null) {
            groupTitle = m.getName();
            groupSubtitle = m.getAvatar();
        }
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.publish_new_evaluate_pref_list_view, container, false);
    }

    /**
     * Releases the picker, dialog, player and uploader and clears the recorded clips when the view
     * goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (optionsPopup != null) {
            optionsPopup.release();
            optionsPopup = null;
        }

        if (audioList != null) {
            audioList.clear();
        }
        if (actionDialog != null) {
            if (actionDialog.isShowing()) {
                actionDialog.dismiss();
            }
            actionDialog = null;
        }

        if (audioPlayer != null) {
            audioPlayer.release();
        }
        if (mediaSender != null) {
            mediaSender.release();
        }
    }

    /**
     * Creates the adapter with the activity on first use.
     */
    private EvaluateAdapter getEvaluateAdapter() {
        if (evaluateAdapter == null) {
            evaluateAdapter = new EvaluateAdapter(getActivity());
        }
        return evaluateAdapter;
    }

    /**
     * Positions that fall inside list headers, and rows without data such as the input footer, are
     * ignored. Any other row opens a picker of scores 1 to count, each option carrying the tapped
     * row as its data.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }
        final TemplateData.Template.TemplateCategory item = (TemplateData.Template.TemplateCategory) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        // 单选框显示
        if (optionsPopup != null) {
            optionsPopup.dismiss();
        }
        ArrayList<OptionPicker.OptionItem> optionItems = new ArrayList<OptionPicker.OptionItem>();
        // 10 options by default, or 5 when the template uses the 5-point scale.
        int count = 10;
        if (fixedScoring) {
            count = 5;
        }
        for (int i = 0; i < count; i++) {
            // Labels are "1" up to "10" (or "5"). onOptionSelected parses them back with
            // Integer.valueOf.
            optionItems.add(OptionPicker.createItem(optionsPopup, 0, String.valueOf(i + 1), item));
        }
        if (optionItems.isEmpty()) {
            return;
        } else {
            if (optionsPopup == null) {
                optionsPopup = new OptionPicker(getActivity());
                optionsPopup.setOnOptionSelectedListener(this);
            }
            optionsPopup.setItems(optionItems);
            optionsPopup.show();
        }
    }

    /**
     * 评分选择器
     */
    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // Replaces the row's score and keeps the total in step by subtracting the old score before
        // adding the new one. Example: the total is 12, the row held "3" and the user picks "8",
        // so the total becomes 12 - 3 + 8 = 17.
        if (picker == optionsPopup) {
            CharSequence score = item.getText();
            TemplateData.Template.TemplateCategory category = (TemplateData.Template.TemplateCategory) item.getData();
            if (StringUtils.isNotEmpty(category.getScore())) {
                totalScore -= Integer.valueOf(category.getScore());
            }
            category.setScore(StringUtils.nullToEmpty(score.toString()));
            totalScore += Integer.valueOf(category.getScore());
            totalScoreView.setText(getString(R.string.evaluate_prize_count, totalScore));
            getEvaluateAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public synchronized void onAudioClick(MessageAudiosView parent, View itemView, View target, Object object) {
        Audio audio = (Audio) object;
        if (audio == null) {
            finishActivity();
            return;
        }

        String localUri = audio.getLocalUri();
        if (!StringUtils.isEmpty(localUri) && !localUri.equals(playingAudioPath)) {
            if (FileUtil.isFileExists(localUri)) {
                if (audioPlayer == null) {
                    audioPlayer = new AudioBubbleView.AudioPlayController(getActivity(), this);
                }
                audioPlayer.play(localUri, null, null, null);
                playingAudioPath = localUri;
                playingBubble = (AudioBubbleView) target;
                playingBubble.startAnimation();
                return;
            }
        }
        finishActivity();
    }

    @Override
    public void onAudioDelete(MessageAudiosView parent, View itemView, Object object) {
        if (object == null) {
            return;
        }
        Audio audio = (Audio) object;
        if (playingAudioPath != null && playingAudioPath.equals(audio.getLocalUri())) {
            finishActivity();
        }

        if (audioList != null) {
            audioList.remove(audio);
        }
        audiosView.removeAudio(itemView);

    }

    protected void hideSoftKeyboard() {
        KeyboardUtils.hideSoftKeyboard(getActivity(), getView());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pressRecordButton != null) {
            pressRecordButton.cancelRecording();
        }
        wasKeyboardShown = keyboardShown;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (wasKeyboardShown) {
            requestFocusAndShowKeyboard();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        keyboardLayout = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        keyboardLayout.setCallback(this);
        UIAction.setTitleRes(this, R.string.public_new_evaluation);
        // The member's own name is preferred for the subtitle, with the group name used when it is
        // empty.
        UIAction.setSubTitleText(this, StringUtils.isEmpty(groupTitle) ? groupName : groupTitle);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        totalScoreView = UIAction.bindRightAlignedClickItem(view, R.id.evaluate_total_score, R.string.total_score, null);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(getEvaluateAdapter());
    }

    /**
     * False when the footer has not been added yet.
     */
    public boolean isFooterPanelShown() {
        return footerPanel != null && footerPanel.isFooterPanelShown();
    }

    /**
     * Moves focus to an EditText, using contentEdit when nothing editable has focus, and shows the
     * keyboard right away without the delay that requestFocusAndShowKeyboard uses.
     */
    protected void popFragment() {
        View v = getView();
        if (v == null) {
            return;
        }
        View focusView = v.findFocus();
        if (!(focusView instanceof EditText) && contentEdit != null) {
            contentEdit.requestFocus();
            focusView = contentEdit;
        }
        if (!(focusView instanceof EditText)) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onRecordStop(AudioRecorder manager, String path, long duration, boolean isCancelled) {
        File file = new File(path);
        if (!file.exists() ||  file.length() < 1) {
            showShortToast(R.string.chat_record_file_incorrect);
            return;
        }
        Audio audio = new Audio();
        audio.setLocalUri(path);
        audio.setDuration(duration);

        if (audioList == null) {
            audioList = new ArrayList<Audio>();
        }
        audioList.add(audio);
        audiosView.setAudios(audioList, true, false);
    }

    /**
     * Forwards layout changes to the footer panel once it exists.
     */
    @Override
    public void onLayoutChanged(boolean keyboardShown, int keyboardHeight, int keyboardX, int keyboardY,
                                int bottomOffset) {
        if (footerPanel != null) {
            footerPanel.onLayoutChanged(keyboardShown, keyboardHeight, keyboardX, keyboardY, bottomOffset);
        }
    }

    @Override
    public boolean onKeyboardHidden(int layoutId) {
        keyboardShown = false;
        return footerPanel == null || footerPanel.onKeyboardHidden(layoutId);
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        keyboardShown = true;
        if (footerPanel != null) {
            footerPanel.onKeyboardShown(keyboardHeight);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        if (recordPanel != null && recordPanel.getVisibility() == View.VISIBLE) {
            popFragment();
        } else {
            if (listView != null) {
                listView.setSelection(listView.getBottom());
            }
            hideSoftKeyboard();
            footerPanel.hidePanel();
            // 录音面板
            footerPanel.showPanel(2);
            recordButton.setSelected(true);
        }
    }

    //region UploadCallback
    @Override
    public void onProgress(int progress) {
        showProgress(getString(R.string.submitting_data_fmt, progress), false);
    }

    @Override
    public void onUploadFailed(Message msg, int sendType) {
        this.sendType = sendType;
        message = msg;
        showShortToast(R.string.action_failed);
        dismissProgress();

    }

    @Override
    public void onUploadComplete(Message msg, int sendType) {
        message = msg;
        this.sendType = sendType;
        ensureHandler();
        MessageManager.getInstance(getActivity().getApplicationContext()).
                saveMessage(message, getCurrentUserId(), new WeakRefResponseListener(this));
    }
    //endregion UploadCallback

    //region AudioPlayerListener
    @Override
    public void onPlayComplete(AudioBubbleView.AudioPlayController player, String path) {
        finishActivity();
    }

    @Override
    public void onPlayError(AudioBubbleView.AudioPlayController player, String path) {
        if (StringUtils.isSameText(path, playingAudioPath)) {
            finishActivity();
        }
    }

    @Override
    public void onDownloadFailed(AudioBubbleView.AudioPlayController player, String path, String id) {

    }

    @Override
    public void onDownloadSucceeded(AudioBubbleView.AudioPlayController player, String path, String id, String old) {

    }
    //endregion AudioPlayerListener

    //region OnPanelHideListener
    @Override
    public void onPanelHidden(DetectKeyboardFooterPanel panel, View panelView, int layoutId) {
        // 录音面板
        if (layoutId == 2) {
            recordButton.setSelected(false);
        }
    }
    //endregion OnPanelHideListener

    //region onPanelChanged
    @Override
    public void onPanelShown(DetectKeyboardFooterPanel panel, View panelView, int layoutId) {
        if (layoutId == 0 || layoutId == 1) {
            recordButton.setSelected(false);
        } else if (layoutId == 2) {
            // 录音面板
            recordButton.setSelected(true);
        }
    }
    //endregion onPanelChanged

    //region OnPanelInflateListener
    @Override
    public void onPanelInflated(DetectKeyboardFooterPanel panel, View parent,
                                int panelLayoutId, int inflatedLayoutId) {
        // 录音面板
        if (inflatedLayoutId == R.id.record_panel_stub) {
            recordPanel = parent;
            LongPressRecordImageButton button = (LongPressRecordImageButton) parent.findViewById(R.id.press_to_record);
            button.initTouchHelper();
            button.setFragment(this);
            button.setSimpleRecordCallback(this);
            button.setViewCallback(this);
            pressRecordButton = button;
            recordTip = (TextView) parent.findViewById(R.id.record_tip);
        }
    }
    //endregion OnPanelInflateListener

    //region SwipeListener
    @Override
    public boolean onGestureStart(SwipeGestureDetector detector) {
        // 无条件的停止正在播放的语音
        finishActivity();
        if (audioList != null && audioList.size() >= 18) {
            KeyboardUtils.hideKeyboard((ViewGroup) recordPanel);
            return true;
        }
        if (recordTip != null) {
            recordTip.setVisibility(View.INVISIBLE);
        }
        return false;
    }

    @Override
    public void onGestureEnd(SwipeGestureDetector detector) {
        if (recordTip != null) {
            recordTip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTap(SwipeGestureDetector detector, long when) {
        if (recordTip != null) {
            recordTip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSwipeDown(SwipeGestureDetector detector) {
    }

    @Override
    public void onSwipeUp(SwipeGestureDetector detector) {
    }
    //endregion SwipeListener

    /**
     * 图片选择显示
     *
     * @param imagePaths 需要显示的图片的路径
     */
    public synchronized void showImages(ArrayList<Image> imagePaths) {
        if (imageAdapter == null) {
            imageAdapter = new ImageGridAdapter(getActivity(), this);
            imageAdapter.setImages(imagePaths);
            imageGrid.setMembers(imageAdapter);
        } else {
            imageAdapter.setImages(imagePaths);
            imageGrid.refresh();
        }

    }

    /**
     * Gives the audio view each clip's recorded duration.
     */
    private class DurationValueGetter implements MessageAudiosView.AudioValueGetter<Audio> {
        @Override
        public long getValue(Audio object) {
            return object.getDuration();
        }
    }

    /**
     * Draws two row types decided by parentId. Type 0 is a section title and type 1 is a scorable
     * row that shows its score. For any other type the recycled view is returned unchanged.
     */
    private class EvaluateAdapter extends DividerListAdapter {

        private LayoutInflater inflater;

        public EvaluateAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int type) {
            View view;
            TemplateData.Template.TemplateCategory item = (TemplateData.Template.TemplateCategory) getItem(position);
            if (type == 0) {
                SectionViewHolder viewHolder;
                if (convertView == null) {
                    view = inflater.inflate(R.layout.list_read_section_item, parent, false);
                    viewHolder = new SectionViewHolder();
                    viewHolder.titleView = (TextView) view.findViewById(R.id.section_title);
                    view.setTag(viewHolder);
                } else {
                    view = convertView;
                    viewHolder = (SectionViewHolder) view.getTag();
                }
                // Section titles are the serial number and the name joined by a space, with null
                // parts shown as empty.
                viewHolder.titleView.setText(StringUtils.nullToEmpty(item.getSerialNumber()) + " " + StringUtils.nullToEmpty(item.getName()));
            } else if (type == 1) {
                ItemViewHolder viewHolder;
                if (convertView == null) {
                    view = inflater.inflate(R.layout.pref_template_item, parent, false);
                    viewHolder = new ItemViewHolder();
                    viewHolder.titleView = (TextView) view.findViewById(R.id.title);
                    viewHolder.contentView = (TextView) view.findViewById(R.id.content);
                    viewHolder.valueView = (TextView) view.findViewById(R.id.value);
                    view.setTag(viewHolder);
                } else {
                    view = convertView;
                    viewHolder = (ItemViewHolder) view.getTag();
                }
                // The secondary text is always hidden, and titles may wrap onto several lines.
                viewHolder.contentView.setVisibility(View.GONE);
                viewHolder.titleView.setSingleLine(false);
                viewHolder.titleView.setText(StringUtils.nullToEmpty(item.getSerialNumber()) + " " + StringUtils.nullToEmpty(item.getName()));
                // The value text stays empty until a score has been picked, then shows the score
                // through the measurement format string.
                viewHolder.valueView.setText(StringUtils.isEmpty(item.getScore()) ? "" : getString(R.string.publish_subject_measurement_value,
                        StringUtils.nullToEmpty(item.getScore())));
                // The last child of a section gets the other divider variant from getDividerRes.
                view.setBackgroundResource(item.isLast() ? getDividerRes(position, false) : getDividerRes(position, true));
            } else {
                view = convertView;
            }
            return view;
        }

        @Override
        protected boolean isFirstRow(int position) {
            return true;
        }

        /**
         * A row with an empty parentId is a section (type 0); every other row is scorable (type
         * 1).
         */
        @Override
        public int getItemViewType(int position) {
            TemplateData.Template.TemplateCategory item = (TemplateData.Template.TemplateCategory) getItem(position);
            if (StringUtils.isEmpty(item.getParentId())) {
                return 0;
            }
            return 1;
        }

        class SectionViewHolder {
            public TextView titleView;
        }

        class ItemViewHolder {
            public TextView titleView;
            public TextView contentView;
            public TextView valueView;
        }

    }
}
