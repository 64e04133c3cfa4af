/*
 * Hosts a screen for publishing a clock-in record as a reply message: a questionnaire inherited
 * from the base fragment, a free-text footer, an image grid and a file list. Image and file picks
 * come back through onActivityResult, are handled by onImageResult and onFileResult, and are shown
 * in the grid and the file list. submit checks that every question is answered, waits for
 * per-question media uploads, then builds a QuestionInfo. submitAnswers packs the text, answers,
 * images, files and copy relation into one Message. A message with media goes through a
 * MediaUploader before it is saved; a message without media is saved at once, and a successful
 * response closes the screen.
 */
package cn.soldalix.architecture.clock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.ClickableOption;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.FileChooseMainTab;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.fragment.QuestionnaireAnswerFragment;
import cn.soldalix.groups.ui.view.MessageFileListView;
import cn.soldalix.groups.ui.view.VPublishMessageBarView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridItemViewFactory;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MediaUploader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as the message bar's input listener, the image grid's click listener and the file list's
 * delete listener; all three are registered in onViewCreated.
 */
@FragmentName("PublishClockRecordFragment")
public class PublishClockRecordFragment extends QuestionnaireAnswerFragment implements
        VPublishMessageBarView.InputListener,
        MemberGridView.OnGridItemClickListener, MessageFileListView.FileDeleteListener {

    private MemberGridExtGridView imageGrid;
    private EditText messageEditText;
    /**
     * Text captured by submit and read by submitAnswers; it stays null until the first submit.
     */
    private String messageText;

    private MessageFileListView fileListView;
    private VPublishMessageBarView messageBar;

    /**
     * Created lazily by refreshImageGrid on the first image result; the methods below treat a null
     * adapter as having no images.
     */
    private ImageGridAdapter imageAdapter;
    /**
     * Set from the picker's select_original extra; when false, submitAnswers compresses each image
     * before attaching it.
     */
    private boolean selectOriginal;
    /**
     * Files picked in the file chooser; replaced as a whole on each result and reused to preselect
     * the chooser.
     */
    private List<FileData.FileItem> fileItems;

    /**
     * Parsed from relationJson in onActivityCreated; when present, it is attached to the message
     * as a cc relation.
     */
    private GroupRelationInfo relationInfo;
    private String relationJson;
    /**
     * The current uploader; only one is kept, and it is released before it is replaced and when
     * the view is destroyed.
     */
    private MediaUploader actionMenu;

    /**
     * 创建打卡记录发布界面
     *
     * @param context      应用上下文对象
     * @param messageId    消息id
     * @param relationJson 抄送关系 json
     */
    public static Intent createIntent(Context context, String messageId, String relationJson) {
        // The message id travels under msg_id and the relation JSON under json; onCreate reads the
        // json argument back.
        Intent intent = NormalActivity.newIntent(context, PublishClockRecordFragment.class);
        intent.putExtra("msg_id", messageId);
        intent.putExtra("json", relationJson);
        return intent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreate runs earlier in the fragment lifecycle, so relationJson is already stored here;
        // an empty value leaves relationInfo null.
        if (StringUtils.isNotEmpty(relationJson)) {
            relationInfo = GroupRelationInfo.fromJson(relationJson);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        groupNumber = GroupSessionFacade.getGroupNumber();
        // getArguments() must be non-null at this point, so the fragment has to be started with
        // arguments, as createIntent does.
        relationJson = arguments.getString("json");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases any uploader that showActionMenu created, once the view goes away.
        if (actionMenu != null) {
            actionMenu.release();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.immediately_clock);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated against listView without attaching, so it gets list layout params, then added
        // as the list's footer; the text box, option bar and file list all live inside it.
        View footer = inflater.inflate(R.layout.footer_message_text_layout, listView, false);
        listView.addFooterView(footer);
        messageEditText = (EditText) footer.findViewById(R.id.text);
        messageEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clears the adapter's selected row when the text box is touched; returning false
                // lets the EditText still handle the touch, so cursor placement works as usual.
                getAdapter().setSelectedPosition(-1);
                getAdapter().notifyDataSetChanged();
                focusInputField();
                return false;
            }
        });
        messageBar = (VPublishMessageBarView) footer.findViewById(R.id.options);
        // Only the options not hidden here stay on the bar; the callbacks for the hidden ones are
        // left empty further down.
        messageBar.setAtVisibility(View.GONE);
        messageBar.setVoiceInputVisibility(View.GONE);
        messageBar.setVisualRangeVisibility(View.GONE);
        messageBar.setTagVisibility(View.GONE);
        messageBar.setFaceBtnVisibility(View.GONE);
        messageBar.setRecordVisibility(View.GONE);

        // 文件视图
        fileListView = (MessageFileListView) footer.findViewById(R.id.file_list);
        if (fileListView != null) {
            fileListView.setInScrollContainer(true);
            fileListView.setFileDeleteEvent(this);
        }

        // Picker and option callbacks from the bar reach this fragment through the InputListener
        // methods below.
        messageBar.setInputListener(this);
        imageGrid = (MemberGridExtGridView) view.findViewById(R.id.image_grid);
        if (imageGrid != null) {
            // Grid item type 1 gets the delete icon and type 0 the add icon; onGridItemClick uses
            // the same values, turning on delete mode for 1 and opening the picker for 0. Any
            // other type returns 0.
            imageGrid.setOtherItemViewFactory(new MemberGridItemViewFactory() {
                @Override
                protected int getLayoutRes(int type) {
                    return R.layout.publish_message_images_grid_image_item;
                }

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
                protected ImageView getImageView(View itemView) {
                    return (ImageView) itemView.findViewById(R.id.image);
                }
            });
            imageGrid.setOnGridItemClickListener(this);
            imageGrid.setInScrollContainer(true);
            imageGrid.setClickable(true);
        }

    }

    @Override
    public boolean onGridItemClick(MemberGridView grid, int position, int positionType, View view, Object item) {
        // 标志位 4：删除模式，2：显示更多项
        if (positionType == 1) {
            // Setting bit 4 puts the grid into delete mode, so the next click on an image item
            // removes it instead of previewing it.
            int flags = grid.getFlags();
            grid.setFlags(flags | 4);
            return false;
        } else if (positionType == 0) {
            // Uses request code 202, one of the codes that onActivityResult forwards to the
            // message bar.
            openImagePicker(202);
            return false;
        } else if (positionType == 2) {
            int flags = grid.getFlags();
            boolean deleteMode = (flags & 4) != 0;
            if (deleteMode) {
                if (imageAdapter == null) {
                    return false;
                }
                ArrayList<Image> images = imageAdapter.getImages();
                if (images == null) {
                    return false;
                }
                // Removes the clicked item from the list that the adapter returns.
                images.remove(item);
                // While images remain, the grid is redrawn still in delete mode. When the last
                // image goes, both bits are cleared: for example, flags 6 (2|4) become 0, leaving
                // delete mode and the more-items state.
                if (images.size() >= 1) {
                    grid.refresh();
                    return false;
                } else {
                    int newFlags = flags & (~2) & (~4);
                    grid.setFlags(newFlags);
                    return false;
                }
            } else {
                ArrayList<Image> images = null;
                if (imageAdapter != null) {
                    images = imageAdapter.getImages();
                }
                if (images == null || images.isEmpty()) {
                    return false;
                }
                // Each Image becomes a ViewImage with either a remote or a local URI, and the
                // viewer opens at the clicked position; returning true marks the click as
                // consumed.
                ArrayList<ViewImage> viewImages = new ArrayList<>();
                for (Image image : images) {
                    ViewImage viewImage = new ViewImage();
                    fillViewImage(viewImage, image);
                    viewImages.add(viewImage);
                }
                startActivity(createViewImagesIntent(viewImages, position));
                return true;
            }
        }
        return false;
    }

    @Override
    protected void applyStartValue(int position, QuestionInfo.QuestionOption option) {

    }

    @Override
    protected boolean validateAnswers(List<QuestionInfo.QuestionItem> questionItems) {
        return false;
    }

    @Override
    public void onPickImage(int requestCode) {
        openImagePicker(requestCode);
    }

    /**
     * Preselects the current images in the picker by local URI; for example, two grid images give
     * a two-element path array, and no images give null. Selection is capped at nine with
     * multi-select and originals allowed, and the result returns to onActivityResult under
     * requestCode.
     */
    public void openImagePicker(int requestCode) {
        ArrayList<String> images = null;
        if (imageAdapter != null) {
            ArrayList<Image> imageItems = imageAdapter.getImages();
            if (imageItems != null && !imageItems.isEmpty()) {
                images = new ArrayList<>();
                for (Image image : imageItems) {
                    images.add(image.getLocalUri());
                }
            }
        }
        String[] selectedImg = images == null || images.isEmpty() ? null : images.toArray(new String[images.size()]);
        Intent i = SelectImages.createIntentWithPaths(getActivity(), selectedImg);
        SelectImages.setMultiSelect(i, true);
        SelectImages.setMaxCount(i, 9);
        SelectImages.setOriginalEnable(i, true);
        startActivityForResult(i, requestCode);
    }

    @Override
    public void onPickFile(int requestCode) {
        // Existing file items are serialized as FileItemList JSON so the chooser opens with them
        // selected; with no items, null is passed.
        String selectedValue = null;
        if (fileItems != null && !fileItems.isEmpty()) {
            FileData.FileItemList itemList = new FileData.FileItemList();
            itemList.setItems(fileItems);
            selectedValue = itemList.toJson();
        }
        Intent intent = FileChooseMainTab.newIntent(getActivity(), getString(R.string.select_file_title), selectedValue);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onRecordClick() {

    }

    @Override
    public void onVoiceInputClick() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 202 to 206 with RESULT_OK go only to the message bar and return early, so the base
        // class never sees them. Any other code, or any result that is not OK, goes to the base
        // class.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 202:
                case 203:
                case 204:
                case 205:
                case 206:
                    if (messageBar != null) {
                        messageBar.onActivityResult(requestCode, resultCode, data);
                    }
                    return;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 展示预览图
     *
     *
     * @param images   图片列表
     * @param position 当前点击位置
     */
    public Intent createViewImagesIntent(ArrayList<ViewImage> images, int position) {
        return ViewImages.newIntentForImages(getActivity(), images, position);
    }

    /**
     * Sorts the image's URI into the remote or local slot of the ViewImage using
     * StringUtils.isUrl. An empty URI leaves the ViewImage unset, though onGridItemClick still
     * adds it to the viewer list.
     */
    protected void fillViewImage(ViewImage viewImage, Image image) {
        String imageUrl = image.getLocalUri();
        if (StringUtils.isEmpty(imageUrl)) {
            return;
        }
        boolean remote = StringUtils.isUrl(imageUrl);
        imageUrl = image.getLocalUri();
        if (remote) {
            viewImage.setRemoteUri(imageUrl);
        } else {
            viewImage.setLocalUri(imageUrl);
        }
    }

    @Override
    protected boolean showAttachments() {
        return false;
    }


    protected boolean isFooterEnabled() {
        return true;
    }

    @Override
    public void onFileResult(Intent data) {
        // An empty result or a missing extra still returns focus to the text box, so the keyboard
        // comes back after the chooser closes.
        if (data == null) {
            focusInputField();
            return;
        }
        String json = data.getStringExtra("text");
        if (StringUtils.isEmpty(json)) {
            focusInputField();
            return;
        }
        // A null parse result sets fileItems to null and passes null to the file list.
        FileData.FileItemList fileItemList = FileData.FileItemList.fromJson(json);
        fileItems = fileItemList == null ? null : fileItemList.getItems();
        if (fileListView != null) {
            fileListView.setDataList(fileItems);
        }
        focusInputField();
        if (messageEditText != null) {
            // A second focus request 50 ms later, after focusInputField's own delayed request,
            // pulls focus back to the text box.
            messageEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messageEditText.requestFocus();
                }
            }, 50L);
        }
    }

    @Override
    public void onAtUserResult(Intent data) {

    }

    @Override
    protected void submit() {
        // messageText is stored here and read later by submitAnswers, so this assignment must
        // happen before that call.
        messageText = messageEditText.getText().toString();
        // Goes on when there are questions to answer or the text is non-empty; with neither, a
        // hint toast is shown and nothing is sent.
        if ((this.questionnaire != null && !Utility.isEmpty(this.questionnaire.getQuestions()))
                || !StringUtils.isEmpty(messageText)) {
            QuestionInfo questionInfo = null;
            if (this.questionnaire != null && Utility.isNotEmpty(this.questionnaire.getQuestions())) {
                List<QuestionInfo.QuestionItem> allItems = this.questionnaire.getQuestions();
                if (allItems == null || allItems.isEmpty()) {
                    return;
                }
                int countAll = allItems.size();
                // A null or empty answers counts as 0. For example, 5 questions with 3
                // answered shows a tip with 2.
                int countSelected = answers == null || answers.isEmpty() ? 0 : answers.size();
                if (countAll != countSelected) {
                    showShortToast(getString(R.string.questionnaire_submit_tip, countAll - countSelected));
                    return;
                }
                // Shown before the upload check, so it is already visible when processNextItem
                // starts uploads.
                showLoadingWithId(R.string.submitting_data, false);
                if (finishedItems == null) {
                    // Uses this.questionItems.size(), so this.questionItems must not be null here.
                    finishedItems = new ArrayList<>(this.questionItems.size());
                }
                if (Utility.isMapNotEmpty(this.questionItems)) {
                    // Until every media question has an upload in finishedItems, this call only
                    // starts the uploads and returns without submitting.
                    if (finishedItems.size() != this.questionItems.size()) {
                        processNextItem(this.questionItems);
                        return;
                    }
                }
                // Rebuilds the answers as a fresh Questionnaire, with one QuestionItem for each
                // answered question id that carries that answer's options.
                questionInfo = new QuestionInfo();
                QuestionInfo.Questionnaire questionnaire = new QuestionInfo.Questionnaire();
                questionnaire.setId(this.questionnaire.getId());
                List<QuestionInfo.QuestionItem> questionItems = new ArrayList<>();
                for (Map.Entry<Long, ArrayList<QuestionInfo.QuestionOption>> entry : answers.entrySet()) {
                    QuestionInfo.QuestionItem questionItem = new QuestionInfo.QuestionItem();
                    Long key = entry.getKey();
                    QuestionInfo.QuestionItem question = this.questionItems.get(key);
                    // Uploaded media stored on a question are moved onto its first selected
                    // option; get(0) requires every such option list to hold at least one option.
                    if (question != null && Utility.isNotEmpty(question.answerMedias)) {
                        entry.getValue().get(0).answerMedias = question.answerMedias;
                    }
                    questionItem.setId(key);
                    questionItem.setOptions(entry.getValue());
                    questionItems.add(questionItem);
                }
                questionnaire.setQuestions(questionItems);
                questionInfo.setQuestionnaire(questionnaire);
            }
            // questionInfo stays null when there are no questions, so a text-only record is sent
            // without an extension.
            KeyboardUtils.hideSoftInput(messageEditText);
            submitAnswers(questionInfo);
        } else {
            showShortToast(R.string.reply_footer_panel_hint_text);
            return;
        }
    }

    @Override
    protected void submitAnswers(QuestionInfo questionInfo) {
        // Builds the reply with the text only when it is non-empty, the parent id parsed from
        // msgId, fixed version and type strings, the group number and the sender info. A null or
        // non-numeric msgId makes Long.parseLong throw NumberFormatException.
        showProgress(R.string.please_wait);
        Message message = new Message();
        message.version = "2";
        if (StringUtils.isNotEmpty(messageText)) {
            message.setContent(messageText);
        }
        message.setParentId(Long.parseLong(msgId));
        message.setType("125501");
        message.setGroupNumber(groupNumber);
        Utility.fillSenderInfo(message);
        if (questionInfo != null) {
            // The answers travel as Gson JSON in the message's extension field.
            message.setExtension(GsonUtil.getGson().toJson(questionInfo));
        }
        List<Media> medias = new ArrayList<Media>();
        message.setMedias(medias);

        // 图片消息
        if (imageAdapter != null && Utility.isNotEmpty(imageAdapter.getImages())) {
            Media media;
            for (Image imgItem : imageAdapter.getImages()) {
                String path = imgItem.getLocalUri();
                // Unless originals were chosen in the picker, each image is replaced by a
                // compressed copy; a path that ends up empty, or that points to no file, is
                // skipped without notice.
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

                // Local images use their path as both localPath and fileId, with status "1" and
                // the byte length written as a string.
                media = new Media();
                media.setType("photo");
                media.setLocalPath(file.getPath());
                media.setFileId(file.getPath());
                media.setFileName(file.getName());
                media.setSize(String.valueOf(file.length()));
                media.setStatus("1");
                medias.add(media);
            }
        }

        if (fileItems != null && !fileItems.isEmpty()) {
            for (FileData.FileItem item : fileItems) {
                // An item that carries media JSON becomes a Media as it is, and no local file is
                // checked for it; a null parse result adds nothing.
                String localPath = item.getMediaJson();
                if (!StringUtils.isEmpty(localPath)) {
                    Media media = Media.fromJson(localPath);
                    if (media != null) {
                        medias.add(media);
                    }
                    continue;
                }
                localPath = item.getLocalPath();
                if (StringUtils.isEmpty(localPath)) {
                    continue;
                }
                File file = new File(localPath);
                if (!file.exists()) {
                    continue;
                }

                Media media = new Media();
                // File type 1 becomes a video medium; every other type is sent as a plain file.
                media.setType(item.getType() == 1 ? "video" : "file");
                media.setLocalPath(file.getPath());
                media.setFileId(file.getPath());
                media.setFileName(file.getName());
                media.setSize(String.valueOf(file.length()));
                media.setStatus("1");
                medias.add(media);
            }
        }


        if (relationInfo != null){
            // The single copy relation from the intent is wrapped in a one-item list and added
            // with type cc.
            List<GroupRelationInfo> relationInfoList = new ArrayList<>(1);
            relationInfoList.add(relationInfo);

            Utility.fillGroupRelationsWithType(message, relationInfoList, "cc");

        }

        // With any media, the message goes through the uploader, which saves it once the upload
        // completes; with none, it is saved at once through the same manager call.
        if (Utility.isNotEmpty(message.getMedias())) {
            showActionMenu(message);
        } else {
            MessageManager manager = MessageManager.getInstance(getAppContext());
            manager.saveMessage(message, getCurrentUserId(), getWeakListener());
        }
    }

    /**
     * Releases any earlier uploader first, so only one is live. On completion, the uploaded
     * message is saved the same way as in the no-media path. On failure, the progress is dismissed
     * and a toast is shown, and the screen stays open. Progress updates are ignored.
     */
    private void showActionMenu(Message message) {
        if (actionMenu != null) {
            actionMenu.release();
        }
        actionMenu = new MediaUploader(getActivity(), message, 0, new MediaUploader.UploadCallback() {
            @Override
            public void onUploadComplete(Message message, int index) {
                MessageManager manager = MessageManager.getInstance(getAppContext());
                manager.saveMessage(message, getCurrentUserId(), getWeakListener());
            }

            @Override
            public void onUploadFailed(Message message, int index) {
                showShortToast(R.string.action_failed);
                dismissProgress();
            }

            @Override
            public void onProgress(int progress) {

            }
        });
    }

    @Override
    public void onImageResult(Intent data) {
        // A null result changes nothing.
        if (data == null) {
            return;
        }
        // A camera capture is appended to the current images once the file is known to exist; an
        // empty or missing path shows a failure toast instead.
        if (data.hasExtra("capture_path")) {
            String capturePath = data.getStringExtra("capture_path");
            if (StringUtils.isEmpty(capturePath) || !new File(capturePath).exists()) {
                showShortToast(R.string.action_failed);
                return;
            }
            ArrayList<Image> images = imageAdapter != null
                    ? imageAdapter.getImages()
                    : null;
            if (images == null) {
                images = new ArrayList<>();
            }

            Image image = new Image();
            image.setLocalUri(capturePath);
            images.add(image);

            refreshImageGrid(images);
            String[] capturedPaths = new String[]{capturePath};
            return;
        }

        // A picker result rebuilds the list. Current images that have message JSON are kept, then
        // each selected path is added if it is not already in the list and it exists. For example,
        // current [A with JSON at pa, B without JSON at pb] and selection [pb, pc] give [A, pb,
        // pc]; a selected pa would be skipped as a duplicate.
        String[] paths = data.getStringArrayExtra("selected_paths");
        selectOriginal = data.getBooleanExtra("select_original", false);
        ArrayList<Image> cache = imageAdapter != null
                ? imageAdapter.getImages()
                : null;
        ArrayList<Image> images = new ArrayList<>();
        if (cache != null) {
            for (Image item : cache) {
                if (!StringUtils.isEmpty(item.getMsgJson())) {
                    images.add(item);
                }
            }
        }
        // Duplicate checks run only when some item was kept, and they then compare against the
        // list as it grows.
        boolean filtered = !images.isEmpty();
        if (paths != null && paths.length > 0) {
            for (String path : paths) {
                boolean duplicate = false;
                if (filtered) {
                    for (Image image : images) {
                        if (image.getLocalUri().equals(path)) {
                            duplicate = true;
                            break;
                        }
                    }
                }
                if (!duplicate && isExistingFile(path)) {
                    Image item = new Image();
                    item.setLocalUri(path);
                    images.add(item);
                }
            }
        }
        refreshImageGrid(images);
    }

    protected boolean isExistingFile(String path) {
        File file = new File(path);
        return file.exists() || file.isFile();
    }

    @Override
    public void onFileDelete(FileData.FileItem fileItem) {

    }

    @Override
    public void onTagResult(Intent data) {

    }

    @Override
    public void onVisualRangeResult(ClickableOption option) {}

    @Override
    public void onPickVisualRange(int requestCode) {

    }

    @Override
    public void onFaceClick(View child) {

    }

    @Override
    public void onPickAtUser(int location) {

    }

    @Override
    public void onPickTag(int location) {

    }

    @Override
    public void onAppsClick() {

    }

    /**
     * The first call creates the adapter and attaches it to the grid; later calls swap in the new
     * list and refresh. When there is no grid, the result is dropped.
     */
    private synchronized void refreshImageGrid(ArrayList<Image> imageItems) {
        if (imageGrid == null) {
            return;
        }
        if (imageAdapter == null) {
            imageAdapter = new ImageGridAdapter(getActivity());
            imageAdapter.setImages(imageItems);
            imageGrid.setMembers(imageAdapter);
        } else {
            imageAdapter.setImages(imageItems);
            imageGrid.refresh();
        }
        // Flags follow the list. An empty list clears bits 4 and 2, so 6 becomes 0. A non-empty
        // list with neither bit set gains bit 2, so 0 becomes 2. Then a request 50 ms later
        // returns focus to the text box.
        int flags = imageGrid.getFlags();
        if (imageItems == null || imageItems.isEmpty()) {
            if ((flags & 4) != 0 ||
                    (flags & 2) != 0) {
                imageGrid.setFlags(flags & (~4) & (~2));
            }
        } else {
            if ((flags & 4) == 0 &&
                    (flags & 2) == 0) {
                imageGrid.setFlags(flags | 2);
            }
        }
        if(messageEditText != null){
            messageEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messageEditText.requestFocus();
                }
            }, 50L);
        }
    }

    /**
     * Keeps focus on any EditText that already has it; otherwise moves focus to the message box.
     * Without a view there is nothing to do.
     */
    private void focusInputField() {
        View root = getView();
        if (root == null) {
            return;
        }
        View current = root.findFocus();
        if (!(current instanceof EditText)) {
            if (messageEditText != null) {
                messageEditText.requestFocus();
                current = messageEditText;
            }
        }
        if (current instanceof EditText) {
            final View target = current;
            // After 50 ms the view is looked up again, since it may be gone by then, and the soft
            // keyboard is shown implicitly on whichever view holds focus.
            target.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View decor = getView();
                    if (decor == null) {
                        return;
                    }
                    View focused = decor.findFocus();
                    if (focused != null) {
                        focused.requestFocus();
                        InputMethodManager manager = (InputMethodManager)
                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (manager != null) {
                            manager.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
            }, 50L);
        }
    }

    @Override
    public void onResponse(Response response) {
        // Only request id 1026 is handled here; every other response goes to the base class.
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 1026) {
            super.onResponse(response);
        } else {
            dismissProgress();
            MessageResp messageResp = (MessageResp) response.getData();
            // A missing response, or a code other than 1, leaves the screen open with the progress
            // dismissed; code 1 finishes the screen with an empty result intent.
            if (messageResp == null || messageResp.getCode() != 1) {
                return;
            }
            Intent data = new Intent();
            setResultAndFinish(data);
        }
    }

    @Override
    protected void onQuestionsLoaded(List<QuestionInfo.QuestionItem> items) {
        // The base class receives the full list first; afterwards, items whose status is "h" are
        // removed from that same list in place.
        super.onQuestionsLoaded(items);
        Iterator<QuestionInfo.QuestionItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            if ("h".equals(iterator.next().status)) {
                iterator.remove();
            }
        }
    }
}
