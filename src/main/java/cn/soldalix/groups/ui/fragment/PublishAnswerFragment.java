/*
 * Lets a user compose an answer-style questionnaire: a header holding the question text and media,
 * a list of choice options, and settings for recipients, end time, answer limit, visibility
 * category and anonymity. buildMessage checks the input, builds a Questionnaire with one question
 * item of type "2" plus a ShowSetting JSON, and stores both on the outgoing message. When any
 * referenced media path is an existing local file, the message is held in pendingMessage,
 * RelationLoader uploads the files, and onResultsLoaded replaces local paths with uploaded ids
 * before calling doSend or submitTemplate(2). restoreMessage turns a saved draft back into option
 * rows, images and file items. Picker results arriving in onActivityResult update the options,
 * range and category, and handler message 1 appends a blank option row once the last row is
 * filled.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.ShowSetting;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.TemplateFragment;
import cn.soldalix.groups.ui.adapter.QuestionOptionAdapter;
import cn.soldalix.groups.ui.view.OptionMediaView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.RelationLoader;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@FragmentName("PublishAnswerFragment")
public class PublishAnswerFragment extends TemplateFragment implements View.OnClickListener, Selectable, PickerBase.PickerEventListener, OptionPicker.OnOptionSelectedListener,
        QuestionOptionAdapter.OptionClickListener, QuestionOptionAdapter.ContentChangeListener, RelationLoader.ResultCallback {
    /**
     * Read from the fragment arguments in onCreate; groupType picks the range picker, the range
     * label and whether the anonymous switch is visible.
     */
    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;
    private String messageType;

    /**
     * Header views created in initHeaderView; restoreMessage and the picker callbacks write into
     * them, so they must exist before those run.
     */
    private TextView rangeValueView;
    private TextView endTimeView;
    private TextView visibleView;
    private TextView limitView;
    private ListView listView;
    private CheckBox anonymousCheck;
    private EditText answerEdit;
    private OptionMediaView optionMediaView;
    /**
     * Option rows shown by the adapter; restoreMessage, onActivityCreated and addDefaultOptions
     * set it, and buildMessage filters it into the published question.
     */
    private List<QuestionInfo.QuestionOption> optionList;
    /**
     * Option view and option last touched in the list, set by onOptionClicked and read by the 257
     * and 258 activity results to know which row a picked photo or file belongs to.
     */
    private OptionMediaView currentOptionMedia;
    private QuestionInfo.QuestionOption currentOption;
    private QuestionOptionAdapter optionAdapter;
    /**
     * First question of a restored draft; onActivityCreated reuses its options as the option rows.
     */
    private QuestionInfo.QuestionItem firstQuestionItem;
    /**
     * Questionnaire of the message being built or restored; onPrepareMessage reads its title and
     * onResultsLoaded rewrites its media ids.
     */
    private QuestionInfo.Questionnaire questionPaper;
    /**
     * Set on each buildMessage call; tells onResultsLoaded whether to send or save a draft after
     * uploading.
     */
    private boolean isSubmitRequest;
    /**
     * Maximum answer count, 1 by default; the number picker offers 1 to 10 and it is written to
     * ShowSetting as maxValue.
     */
    private int answerLimit = 1;

    // 日期时间选择器
    private DateHourPicker dateHourPicker;
    /**
     * Chosen answer deadline; null until onConfirm accepts a future date, and required only when
     * submitting.
     */
    private Date endTime;
    private OptionPicker numberPicker;
    /**
     * Visibility category chosen from the cache, the server or the category picker; applyCategory
     * keeps its value and id in the next two fields.
     */
    private CategoryResp.Category selectedCategory;
    private String categoryValue;
    private String categoryId;
    /**
     * Recipient choice: members for group types "1" and "2", groups otherwise. selectAll true
     * means no explicit recipient list is sent.
     */
    private List<GroupRelationInfo> selectedMembers;
    private boolean selectAll = true;
    private List<GroupInfo> selectedGroups;
    /**
     * Message held while its local files upload; cleared once buildMessage hands it out or the
     * upload fails.
     */
    private cn.soldalix.groups.logic.transport.data.Message pendingMessage;
    /**
     * Upload map of local path to itself and the map of local path to uploaded file info returned
     * by RelationLoader.
     */
    private HashMap<String, String> uploadPaths;
    private HashMap<String, FileResp.FileInfo> uploadResults;
    private MessageDialog loadingDialog;
    /**
     * Soft input mode passed in as "na_sim" and applied to the window in onViewCreated.
     */
    private int softInputMode;

    /**
     * Handles message 1, sent after a photo or file is attached to an option and also given to the
     * adapter: when the last row now holds content, an empty option is appended so the user always
     * has a free row.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                List<QuestionInfo.QuestionOption> items = getOptionAdapter().getItems();
                // With no rows there is no last row to inspect, so the message is consumed without
                // change.
                if (items.isEmpty()) {
                    return true;
                }

                QuestionInfo.QuestionOption questionOption = items.get(items.size() - 1);
                // Example: rows A, B with a photo just added to B gives A, B, blank; if B is still
                // empty nothing is added and false is returned.
                if(isAnswerFilled(questionOption)) {
                    QuestionInfo.QuestionOption emptyOption = new QuestionInfo.QuestionOption();
                    items.add(emptyOption);
                    getOptionAdapter().setItems(items);
                    getOptionAdapter().notifyDataSetChanged();
                    return true;
                }

                return false;
            }
            return false;
        }
    });

    /**
     * 把已经存在的文件都放到映射表里
     */
    private void collectExistingFiles(List<Media> medias, HashMap<String, String> uploadPath) {
        if (medias == null || medias.isEmpty()) {
            return;
        }

        for(Media media : medias) {
            String key = media.getFileId();
            File file = new File(key);
            if (file.exists() && !uploadPath.containsKey(key)) {
                uploadPath.put(key, key);
            }
        }
    }

    /**
     * A row counts as filled when any one of text, file items, images or media is present; the
     * row-append handler uses this.
     */
    private boolean isAnswerFilled(QuestionInfo.QuestionOption questionOption) {
        return !StringUtils.isEmpty(questionOption.getContent()) || (questionOption.getFileInfos() != null && !questionOption.getFileInfos().isEmpty())
                || (questionOption.getImages() != null && !questionOption.getImages().isEmpty())
                || (questionOption.getMedias() != null && !questionOption.getMedias().isEmpty());
    }


    /**
     * Keeps the map for later and starts RelationLoader with this fragment as its callback, so the
     * outcome arrives in onResultsLoaded or onFailed.
     */
    private void startUpload(HashMap<String, String> uploadPath) {
        uploadPaths = uploadPath;
        new RelationLoader(getActivity(), this, uploadPaths, this);
    }

    /**
     * Prepares kept options for publishing: images are only a display copy of the photo entries in
     * medias, so they are dropped, and each file item is turned into a Media entry, leaving medias
     * as the one record to serialize.
     */
    private void buildOptionMedia(List<QuestionInfo.QuestionOption> items) {
        //清空上次的图片记录
        for (QuestionInfo.QuestionOption questionOption : items) {
            questionOption.setImages((ArrayList<Image>) null);
        }

        // Every option leaves this loop with a non-null medias list, even when it had no files.
        for (QuestionInfo.QuestionOption questionOption : items) {
            List<Media> medias = questionOption.getMedias();
            if (medias == null) {
                medias = new ArrayList<Media>();
                questionOption.setMedias(medias);
            }
            List<FileData.FileItem> fileItems = questionOption.getFileInfos();
            if (fileItems != null && medias != null) {
                // Items with an empty path or a missing file are skipped. Example: type 1 item
                // "/x/v.mp4" becomes media type "video" with fileId "/x/v.mp4", name "v.mp4" and
                // the file length as size; any other type becomes "file".
                for (FileData.FileItem fileItem : fileItems) {
                    String file = fileItem.getPath();
                    if (StringUtils.isEmpty(file)) {
                        continue;
                    }
                    File f = new File(file);
                    if (!f.exists()) {
                        continue;
                    }

                    final Media media = new Media();
                    media.setType(fileItem.getType() == 1 ? "video" : "file");
                    media.setFileId(f.getPath());
                    media.setFileName(f.getName());
                    media.setSize(String.valueOf(f.length()));
                    media.setDuration("1");
                    medias.add(media);
                }
                // File items are emptied and unset after conversion, so running this again does
                // not add them twice.
                fileItems.clear();
                questionOption.setFileInfos((List<FileData.FileItem>) null);
            }
        }
    }

    /**
     * Builds the list header from publish_answer_header_view and wires its setting rows to
     * onClick. Needs listView set first, and the header is added here before onViewCreated sets
     * the adapter.
     */
    private void initHeaderView() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View headerView = inflater.inflate(R.layout.publish_answer_header_view, listView, false);
        anonymousCheck = (CheckBox) headerView.findViewById(R.id.chk_is_role_on);
        // Anonymity is on by default; the row is hidden for group type "5", where buildMessage
        // always stores the anonymous flag.
        anonymousCheck.setChecked(true);
        View anonymous = headerView.findViewById(R.id.anonymous);
        anonymous.setVisibility("5".equals(groupType) ? View.GONE : View.VISIBLE);
        View rangView = headerView.findViewById(R.id.answer_rang_item);
        rangView.setOnClickListener(this);
        rangeValueView = (TextView) headerView.findViewById(R.id.answer_rang_value);
        // Types "1" and "2" choose individual members, so the label reads all members; other types
        // choose groups and read all.
        if ("1".equals(groupType) || "2".equals(groupType)) {
            rangeValueView.setText(R.string.publish_notice_members_all);
        } else {
            rangeValueView.setText(R.string.all);
        }

        View timeView = headerView.findViewById(R.id.end_time_item);
        timeView.setOnClickListener(this);
        endTimeView = (TextView) headerView.findViewById(R.id.end_time_value);

        View limitView = headerView.findViewById(R.id.answer_limit_item);
        limitView.setOnClickListener(this);
        this.limitView = (TextView) headerView.findViewById(R.id.answer_limit_value);
        this.limitView.setText(getString(R.string.answer_limit_person_fmt, answerLimit));

        View visibleView = headerView.findViewById(R.id.answer_visible_item);
        visibleView.setOnClickListener(this);
        this.visibleView = (TextView) headerView.findViewById(R.id.answer_visible_value);

        optionMediaView = (OptionMediaView) headerView.findViewById(R.id.medias_view);
        optionMediaView.setMessageType(messageType);
        optionMediaView.setFragment(this);

        answerEdit = (EditText) headerView.findViewById(R.id.answer_text);
        answerEdit.setHint(getString(R.string.answer_title_hint));

        listView.addHeaderView(headerView);
    }

    /**
     * Chooses the default visibility category of kind "109": the first enabled category in the
     * cached list wins with no network call. A cached response with an empty list also stops here.
     * With no cache, or no enabled entry, the server is asked using the cached timestamp, or 0,
     * and the reply is handled in onRequestResponse.
     */
    private void loadCategory() {
        // 获取可见性分类
        String userId = getCurrentUserId();
        String fileName = CategoryRequestManager.buildFileName(userId, groupNumber, null, "109", null, null, null, null);
        CategoryResp categoryResp = Utility.readCacheFile(getActivity(), userId, fileName, CategoryResp.class);
        Long ts = 0L;
        if (categoryResp != null) {
            ts = categoryResp.getTs();
            ArrayList<CategoryResp.Category> categories = categoryResp.getCategorys();
            if (categories == null || categories.isEmpty()) {
                return;
            }
            for (CategoryResp.Category category : categories) {
                if (String.valueOf(Constants.ToggleFlag.ENABLED).equals(category.getFlag())) {
                    applyCategory(category);
                    return;
                }
            }
        }
        // 缓存中没有可用的分类时从服务器获取
        ensureHandler();
        CategoryRequestManager manager = new CategoryRequestManager(getActivity().getApplicationContext());
        manager.getCategoryListByGroupAndFlag(userId, NullSafe.longOrZero(ts).longValue(), "109", groupNumber, true, new WeakRefResponseListener(this));
    }

    /**
     * Created lazily so restoreMessage, onActivityCreated and onViewCreated share one adapter,
     * whatever order they run in.
     */
    private QuestionOptionAdapter getOptionAdapter() {
        if (optionAdapter == null) {
            optionAdapter = new QuestionOptionAdapter(getActivity());
        }
        return optionAdapter;
    }

    /**
     * 显示回答人数选择框
     */
    private void showLimitPicker() {
        if (!(numberPicker != null && numberPicker.isShowing())) {
            if (numberPicker == null) {
                numberPicker = new OptionPicker(getActivity());
                numberPicker.setOnOptionSelectedListener(this);
            }
            numberPicker.clear();
            for (int i = 1; i <= 10; i++) {
                numberPicker.addOption(i, String.valueOf(i), Integer.valueOf(i));
            }
            numberPicker.show();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (hasContent()) {
            loadingDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
            loadingDialog.show();
            return true;
        }
        return false;
    }

    @Override
    protected boolean hasContent() {
        if (optionList != null && !optionList.isEmpty()) {
            for (QuestionInfo.QuestionOption option : optionList) {
                if (!StringUtils.isEmpty(option.getContent())) {
                    return true;
                }
            }
        }
        return endTime != null;
    }

    protected boolean isDraftSupported() {
        return true;
    }

    @Override
    @Nullable
    protected View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.publish_answer_improve, container, false);
    }

    @Override
    public void onConfirm() {
        DateHourPicker picker = dateHourPicker;
        if (picker == null) {
            return;
        }
        Date date = picker.getDate();
        if (date == null) {
            return;
        }
        if (date.before(new Date())) {
            showShortToast(R.string.answer_end_time_toast);
            return;
        }
        endTime = date;
        dateHourPicker.dismiss();
        endTimeView.setText(TimeFormatUtil.formatRelativeDateTime(getActivity(), endTime.getTime()));
    }

    @Override
    public void onOptionClicked(OptionMediaView view, int position, Object obj) {
        currentOptionMedia = (OptionMediaView) obj;
        currentOption = (QuestionInfo.QuestionOption) currentOptionMedia.getTag(R.layout.question_option_media);
    }

    @Override
    public void onContentChanged(OptionMediaView view, String content) {
        QuestionInfo.QuestionOption option = (QuestionInfo.QuestionOption) view.getTag(R.layout.question_option_media);
        if (optionList.contains(option)) {
            ArrayList<Image> images = option.getImages();
            List<Media> medias = option.getMedias();
            if (images != null && medias != null) {
                images.clear();
                Iterator<Media> iterator = medias.iterator();
                while (iterator.hasNext()) {
                    if (StringUtils.isEqual(iterator.next().getType(), "photo")) {
                        iterator.remove();
                    }
                }
            }
        }

        getOptionAdapter().setItems(optionList);
        getOptionAdapter().notifyDataSetChanged();
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        if (picker == numberPicker) {
            Integer integer = (Integer) item.getValue();
            if (integer == null) {
                return;
            }
            answerLimit = integer;
            limitView.setText(getString(R.string.answer_limit_person_fmt, answerLimit));
        }
    }

    @Override
    public void onResultsLoaded(HashMap<String, FileResp.FileInfo> uploadResults) {
        this.uploadResults = uploadResults;
        if (questionPaper == null) {
            dismissProgress();
            return;
        }

        // pendingMessage is set just before startUpload in buildMessage, so it is present whenever
        // questionPaper was built there.
        List<Media> medias = pendingMessage.getMedias();
        if (medias != null && !medias.isEmpty()) {
            for (Media media : medias) {
                String key = media.getFileId();
                if (this.uploadResults != null && this.uploadResults.containsKey(key)) {
                    FileResp.FileInfo fileInfo = this.uploadResults.get(key);
                    if (fileInfo != null) {
                        media.setFileId(fileInfo.getId());
                        media.setRemark(fileInfo.getRemark());
                    }
                }
            }
        }

        List<QuestionInfo.QuestionItem> questions = questionPaper.getQuestions();
        for (QuestionInfo.QuestionItem questionItem : questions) {
            List<Media> insideMedias = questionItem.getMedias();
            if (insideMedias != null && !insideMedias.isEmpty()) {
                for (Media media : insideMedias) {
                    String key = media.getFileId();
                    if (this.uploadResults != null && this.uploadResults.containsKey(key)) {
                        FileResp.FileInfo fileInfo = this.uploadResults.get(key);
                        if (fileInfo != null) {
                            media.setFileId(fileInfo.getId());
                            media.setRemark(fileInfo.getRemark());
                        }
                    }
                }
            }
            List<QuestionInfo.QuestionOption> options = questionItem.getOptions();
            if (options != null && !options.isEmpty()) {
                for (QuestionInfo.QuestionOption option : options) {
                    insideMedias = option.getMedias();
                    if (insideMedias != null && !insideMedias.isEmpty()) {
                        for (Media media : insideMedias) {
                            String key = media.getFileId();
                            if (this.uploadResults != null && this.uploadResults.containsKey(key)) {
                                FileResp.FileInfo fileInfo = this.uploadResults.get(key);
                                if (fileInfo != null) {
                                    media.setFileId(fileInfo.getId());
                                    media.setRemark(fileInfo.getRemark());
                                }
                            }
                        }
                    }
                }
            }
        }

        // The questionnaire JSON was written with local paths before the upload, so it is
        // serialized again with the new ids.
        questionPaper.setQuestions(questions);
        pendingMessage.setExtensionType(questionPaper.toJson());

        // The flag saved by buildMessage picks the follow-up: a submit sends, anything else saves
        // as template type 2.
        if (isSubmitRequest) {
            doSend();
        } else {
            submitTemplate(2);
        }
    }

    @Override
    public void onKeyboardShown(int panel) {
        // The date picker is hidden while the keyboard is shown.
        super.onKeyboardShown(panel);
        PickerBase picker = dateHourPicker;
        if (picker != null) {
            picker.hide();
        }
    }

    /**
     * Applies a visibility category: its name goes to visibleView, which buildMessage requires to
     * be non-empty, and its value and id are kept for ShowSetting and the category picker; null is
     * ignored.
     */
    public void applyCategory(CategoryResp.Category category) {
        if (category == null) {
            return;
        }
        selectedCategory = category;
        String name = selectedCategory.getName();
        categoryValue = selectedCategory.getValue();
        categoryId = String.valueOf(selectedCategory.getId());
        visibleView.setText(name);
    }

    @Override
    protected void onRequestResponse(final Response response) {
        // Responses reaching a detached fragment are dropped, since they would touch views and
        // resources.
        if (!isAdded()) {
            return;
        }

        int key = response.getRequestInfo().getRequestId();
        switch (key) {
            // Send result: code 1 closes the screen; any other result falls to the shared response
            // message below.
            case 1026: {
                dismissProgress();
                BaseResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    finishCurrent();
                    return;
                }
                break;
            }
            // Category list: on code 1 the first enabled entry is applied and the method returns
            // even if none matched; a failed reply shows the response message.
            case 1280: {
                CategoryResp categoryResp = (CategoryResp) response.getData();
                if (categoryResp != null && categoryResp.getCode() == 1) {
                    ArrayList<CategoryResp.Category> categories = categoryResp.getCategorys();
                    if (categories != null && !categories.isEmpty()) {
                        for (CategoryResp.Category category : categories) {
                            if (String.valueOf(Constants.ToggleFlag.ENABLED).equals(category.getFlag())) {
                                applyCategory(category);
                                break;
                            }
                        }
                    }
                    return;
                }
                break;
            }
            default:
                super.onRequestResponse(response);
                return;
        }

        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    protected void fillMessageInfo(final cn.soldalix.groups.logic.transport.data.Message msg) {
        ContentQueries.GroupMember member = ContentQueries.GroupMember.findLatestMember(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());
        if (member != null) {
            msg.setFromUserName(member.getName());
            msg.setFromUserAvatar(member.getAvatar());
        }
    }

    @Override
    protected void restoreMessage(@NonNull final cn.soldalix.groups.logic.transport.data.Message message) {
        //恢复问卷内容
        String extensionTypes = message.getExtensionType();
        if (StringUtils.isNotEmpty(extensionTypes)) {
            QuestionInfo.Questionnaire p = QuestionInfo.Questionnaire.fromJson(extensionTypes);
            if (p != null) {
                questionPaper = p;
                List<QuestionInfo.QuestionItem> items = questionPaper.getQuestions();
                if (Utility.isNotEmpty(items)) {
                    firstQuestionItem = items.get(0);
                    optionList = firstQuestionItem.getOptions();
                    if (Utility.isNotEmpty(optionList)) {
                        // Each option's media is split for display: "photo" entries become Image
                        // objects with a local URI, the rest become file items; buildOptionMedia
                        // later reverses the file part.
                        for (QuestionInfo.QuestionOption item : optionList) {
                            //本地需要图片对象，发布的实体类需要图片的存储地址，所以进行数据结构的相互转换
                            List<Media> medias = item.getMedias();
                            if (medias != null) {
                                ArrayList<Image> images = new ArrayList<Image>(medias.size());
                                ArrayList<FileData.FileItem> fileInfos = new ArrayList<FileData.FileItem> ();
                                item.setImages(images);
                                for (Media media : medias) {
                                    String type = media.getType();
                                    if ("photo".equals(type)) {
                                        final Image image = new Image();
                                        final String uri = ImageLoader.toLocalUri(media.getFileId(), 1);
                                        image.setLocalUri(uri);
                                        images.add(image);
                                    } else {
                                        FileData.FileItem fileItem = new FileData.FileItem();
                                        fileItem.setPath(media.getFileId());
                                        fileItem.setFileId(media.getFileId());
                                        // File item types follow buildOptionMedia: 1 for video, 0
                                        // for audio judged by file name, 2 for other files; size
                                        // falls back to the local file size when no size was
                                        // stored.
                                        if("video".equals(type)) {
                                            fileItem.setType(1);
                                        } else if(Utility.isAudioFile(media.getFileName())) {
                                            fileItem.setType(0);
                                        } else {
                                            fileItem.setType(2);
                                        }
                                        fileItem.setName(media.getFileName());
                                        fileItem.setSize(StringUtils.isNotEmpty(media.getSize()) ? media.getSize() : media.getLocalFileSize());
                                        fileInfos.add(fileItem);
                                    }
                                }
                                item.setImages(images);
                                item.setFileInfos(fileInfos);
                            }
                        }
                        getOptionAdapter().setItems(optionList);
                        getOptionAdapter().notifyDataSetChanged();
                    }
                }
                // A new option carries the header content, since the header edits an option-shaped
                // value.
                QuestionInfo.QuestionOption option = new QuestionInfo.QuestionOption();
                if (firstQuestionItem != null) {
                    option.setContent(firstQuestionItem.getTitle());
                }
                option.setMedias(message.getMedias());
                optionMediaView.bindOption(this, option);

                //是否匿名
                anonymousCheck.setChecked(Constants.ToggleFlag.DISABLED.equals(p.anonymous));
            }
        }

        //恢复设置项的内容
        String msgJson = message.getMsgJson();
        if (StringUtils.isNotEmpty(msgJson)) {
            ShowSetting showSetting = ShowSetting.fromJson(msgJson);
            if (showSetting != null) {
                CategoryResp.Category category = showSetting.isAnonymousObj;
                if (category != null) {
                    applyCategory(category);
                }
                // A missing or empty maxValue restores the default limit of 1.
                answerLimit = Integer.parseInt(StringUtils.defaultIfEmpty(showSetting.getMaxValue(), "1"));
                limitView.setText(getString(R.string.answer_limit_person_fmt, answerLimit));
            }
        }
    }

    @Override
    protected void onPrepareMessage(cn.soldalix.groups.logic.transport.data.Message message) {
        super.onPrepareMessage(message);
        // questionPaper must already be set, by buildMessage or by restoreMessage, before the
        // message is prepared.
        message.setTitle(questionPaper.getTitle());
    }

    /**
     * 组织消息的内容
     */
    @Override
    protected cn.soldalix.groups.logic.transport.data.Message buildMessage(boolean submit) {
        // Records whether this build is a real submit or a draft save. onResultsLoaded reads it
        // after an upload to choose between doSend() and submitTemplate(2).
        isSubmitRequest = submit;
        //前面已经组装好消息内容
        if (pendingMessage != null) {
            // A message prepared before an upload is returned as is, its JSON refreshed from
            // questionPaper, which now holds uploaded ids. Clearing the field makes the next build
            // start from the UI again.
            pendingMessage.setExtensionType(questionPaper.toJson());
            cn.soldalix.groups.logic.transport.data.Message msg = pendingMessage;
            pendingMessage = null;
            return msg;
        }
        // A null from the parent build stops the whole publish.
        cn.soldalix.groups.logic.transport.data.Message message = super.buildMessage(submit);
        if (message == null) {
            return null;
        }

        //内容
        QuestionInfo.QuestionOption option = optionMediaView.getOption();
        if (option == null) {
            return null;
        }

        // The header needs text or at least one media; the medias list is expected to be non-null
        // here.
        if(StringUtils.isEmpty(option.getContent()) && option.getMedias().isEmpty()) {
            showShortToast(R.string.answer_content_empty_toast);
            return null;
        }

        if (StringUtils.isEmpty(visibleView.getText().toString().trim())) {
            showShortToast(getString(R.string.publish_answer_input_answer_visible));
            return null;
        }

        //设置项
        if (optionList != null && !optionList.isEmpty()) {
            // An end time is only required for a real submit; drafts may be saved without one.
            if (submit && endTime == null) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.answer_end_time));
                return null;
            }

            // Blank rows, including the trailing free row, are dropped. Example: rows "Yes", "No"
            // and blank keep two and pass; "Yes" and blank keep one and show the minimum-options
            // toast.
            List<QuestionInfo.QuestionOption> items = new ArrayList<QuestionInfo.QuestionOption>();
            for (QuestionInfo.QuestionOption questionOption : optionList) {
                if (!StringUtils.isEmpty(questionOption.getContent())
                        || (questionOption.getMedias() != null && !questionOption.getMedias().isEmpty())
                        || (questionOption.getFileInfos() != null && !questionOption.getFileInfos().isEmpty())) {
                    items.add(questionOption);
                }
            }

            if(items.size() < 2) {
                showShortToast(R.string.answer_options_min_tip);
                return null;
            }

            // Only kept options are converted, so file items become media before the questionnaire
            // is serialized.
            buildOptionMedia(items);
            message.setMedias(option.getMedias());

            QuestionInfo.Questionnaire questionnaire = new QuestionInfo.Questionnaire();
            QuestionInfo.QuestionItem questionItem = new QuestionInfo.QuestionItem();
            questionItem.setOptions(items);
            questionItem.setType("2");
            questionItem.setTitle(StringUtils.nullToEmpty(option.getContent()));
            if (endTime != null) {
                questionnaire.setExpirationDate(TimeFormatUtil.formatGmtMillis(getActivity(), endTime.getTime()));
            }
            questionnaire.setTitle(StringUtils.nullToEmpty(option.getContent()));
            // Group type "5" hides the anonymous switch, and its answers are always stored with
            // ToggleFlag.DISABLED. Otherwise a checked box also stores DISABLED.
            // restoreMessage maps DISABLED back to a checked box, so the pair round-trips.
            questionnaire.setAnonymous("5".equals(groupType) || anonymousCheck.isChecked() ? Constants.ToggleFlag.DISABLED : Constants.ToggleFlag.ENABLED);

            // The published questionnaire has exactly one question, built from the header text and
            // the kept options.
            List<QuestionInfo.QuestionItem> questionItems = new ArrayList<QuestionInfo.QuestionItem>();
            questionItems.add(questionItem);
            questionnaire.setQuestions(questionItems);
            message.setExtensionType(questionnaire.toJson());

            ShowSetting showSetting = new ShowSetting();
            showSetting.setIsDisplay(categoryValue);
            showSetting.setMaxValue(String.valueOf(answerLimit));
            showSetting.isAnonymousObj = selectedCategory;
            // Saved so onPrepareMessage can read the title and onResultsLoaded can patch media ids
            // after an upload.
            questionPaper = questionnaire;

            // With an explicit recipient choice, members and groups become "cc" entries and the
            // message is marked private. Groups of type "3" or "4" are skipped; type "2" becomes
            // "class", others "group". includeSelf is enabled only when the current user is among
            // the picked members.
            if (!selectAll) {
                List<PraiseInfo> praiseInfos = new ArrayList<PraiseInfo>();
                int includeSelf = 0;
                if (selectedMembers != null && !selectedMembers.isEmpty()) {
                    for (GroupRelationInfo g : selectedMembers) {
                        PraiseInfo info = new PraiseInfo();
                        praiseInfos.add(info);
                        info.setUserId(g.getUserIdLong());
                        if (StringUtils.isEqual(getCurrentUserId(), String.valueOf(g.getUserIdLong()))) {
                            includeSelf = 1;
                        }
                        info.setName(g.getName());
                        info.setAvatar(g.getAvatar());
                        info.setType("cc");
                        info.setUserType(g.getUserType());
                    }
                }

                if (selectedGroups != null && !selectedGroups.isEmpty()) {
                    for (GroupInfo groupInfo : selectedGroups) {
                        String t = groupInfo.getType();
                        if ("3".equals(t) || "4".equals(t)) {
                            continue;
                        }
                        PraiseInfo info = new PraiseInfo();
                        praiseInfos.add(info);
                        info.setUserId(groupInfo.getId());
                        info.setName(groupInfo.getName());
                        info.setType("cc");
                        info.setUserType("2".equals(groupInfo.getType()) ? "class" : "group");
                    }
                }
                message.setToUsers(praiseInfos);
                message.setIsPrivate("1");

                showSetting.setIncludeSelf(String.valueOf(includeSelf == 1 ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED));
            }else {
                showSetting.setIncludeSelf(String.valueOf(Constants.ToggleFlag.ENABLED));
            }

            message.setMsgJson(showSetting.toJson());

            // Local files are gathered from the header media, the question media and every
            // option's media, so one upload covers them all.
            List<QuestionInfo.QuestionItem> questions = questionPaper.getQuestions();
            HashMap<String, String> uploadPaths = new HashMap<String, String>();
            collectExistingFiles(message.getMedias(), uploadPaths);

            for(QuestionInfo.QuestionItem question : questions) {
                collectExistingFiles(question.getMedias(), uploadPaths);
                List<QuestionInfo.QuestionOption> options = question.getOptions();
                if (options != null && !options.isEmpty()) {
                    for (QuestionInfo.QuestionOption questionOption : options) {
                        collectExistingFiles(questionOption.getMedias(), uploadPaths);
                    }
                }
            }

            // With files to upload the message is held and null returned, so the caller sends
            // nothing yet; onResultsLoaded continues the flow, or onFailed drops it.
            if (!uploadPaths.isEmpty()) {
                showLoadingWithId(R.string.submitting_data, false);
                pendingMessage = message;
                startUpload(uploadPaths);
                return null;
            }
        }else {
            // With no option rows at all, the minimum-options toast is shown.
            showShortToast(R.string.answer_options_min_tip);
            return null;
        }

        return message;
    }

    @Override
    protected int getScrollViewId() {
        return R.id.list;
    }

    /**
     * Appends two blank options, to the existing list when there is one, so a fresh editor starts
     * with two rows.
     */
    protected void addDefaultOptions() {
        if (optionList == null) {
            optionList = new ArrayList<QuestionInfo.QuestionOption>();
        }

        for(int i = 0; i<2; i++) {
            QuestionInfo.QuestionOption questionOption = new QuestionInfo.QuestionOption();
            optionList.add(questionOption);
        }

        QuestionOptionAdapter adapter = getOptionAdapter();
        adapter.setItems(optionList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFailed() {
        pendingMessage = null;
        dismissProgress();
        showShortToast(R.string.action_failed);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The category is loaded before the rows are set; rows come from a restored first question
        // when it has options, else two blank defaults.
        loadCategory();
        if (firstQuestionItem != null) {
            List<QuestionInfo.QuestionOption> options = firstQuestionItem.getOptions();
            if (options != null && !options.isEmpty()) {
                optionList = options;
                // Padding runs from the current size up to index 2 inclusive. Example: one
                // restored option adds rows at 1 and 2, giving three.
                if(optionList.size() < 2) {
                    for(int i = optionList.size(); i <=2; i++) {
                        QuestionInfo.QuestionOption option = new QuestionInfo.QuestionOption();
                        optionList.add(option);
                    }
                }
                QuestionOptionAdapter adapter = getOptionAdapter();
                adapter.setItems(optionList);
                adapter.notifyDataSetChanged();
            }else {
                addDefaultOptions();
            }
        }else {
            addDefaultOptions();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results go to the parent without touching local state.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // Header media results go to the header option view.
            case 261:
            case 262: {
                if (data == null) {
                    return;
                }
                if (optionMediaView != null) {
                    optionMediaView.onActivityResult(requestCode, resultCode, data);
                }
                break;
            }
            // Photo result for the clicked option: the row view applies it, then the option's
            // images are rebuilt from the "photo" entries of that view's media, reusing and
            // clearing the existing list. Needs currentOption set by onOptionClicked and still in
            // optionList.
            case 257: {
                if (data == null) {
                    return;
                }
                if (currentOptionMedia != null) {
                    currentOptionMedia.onActivityResult(requestCode, resultCode, data);
                    QuestionInfo.QuestionOption option = currentOptionMedia.getOption();
                    ArrayList<Image> images = currentOption.getImages();
                    if (images == null) {
                        images = new ArrayList<Image>();
                    }

                    if (!images.isEmpty()) {
                        images.clear();
                    }
                    if (optionList.contains(currentOption)) {
                        List<Media> medias = option.getMedias();
                        currentOption.setMedias(medias);

                        for (Media m : medias) {
                            if ("photo".equals(m.getType())) {
                                final Image image = new Image();
                                final String uri = m.getFileId();
                                image.setLocalUri(uri);
                                images.add(image);
                            }
                        }

                        currentOption.setImages(images);
                        getOptionAdapter().setItems(optionList);
                        getOptionAdapter().notifyDataSetChanged();
                        // Asks the handler to append a blank row if this option was the last one.
                        handler.sendEmptyMessage(1);
                    }
                }
                break;
            }
            // File result for the clicked option: the "text" extra holds a JSON file list that
            // becomes the option's file items; an empty extra or a failed parse keeps the old
            // items.
            case 258: {
                if (currentOptionMedia != null) {
                    currentOptionMedia.onActivityResult(requestCode, resultCode, data);
                    if (data == null) {
                        return;
                    }
                    String text = data.getStringExtra("text");
                    if (StringUtils.isEmpty(text)) {
                        return;
                    }

                    FileData.FileItemList list = FileData.FileItemList.fromJson(text);
                    if (list == null) {
                        return;
                    }
                    currentOption.setFileInfos(list.getItems());
                    getOptionAdapter().setItems(optionList);
                    getOptionAdapter().notifyDataSetChanged();
                    handler.sendEmptyMessage(1);
                }
                break;
            }
            // Category picker result, passed as JSON in "text".
            case 2: {
                if (data == null) {
                    return;
                }
                String text = data.getStringExtra("text");
                if (StringUtils.isEmpty(text)) {
                    return;
                }
                CategoryResp.Category category = CategoryResp.Category.fromJson(text);
                if (category == null) {
                    return;
                }
                applyCategory(category);
                break;
            }
            // Member picker result. Missing data or an empty list resets to all members. Otherwise
            // the "select_all" extra and the parsed list decide: a partial non-empty list shows
            // its count, anything else falls back to all.
            case 259: {
                if (data == null) {
                    selectedMembers = null;
                    rangeValueView.setText(R.string.publish_notice_members_all);
                    selectAll = true;
                    return;
                }
                String text = data.getStringExtra("text");
                if (StringUtils.isEmpty(text)) {
                    selectedMembers = null;
                    rangeValueView.setText(R.string.publish_notice_members_all);
                    selectAll = true;
                    return;
                }
                selectAll = data.getBooleanExtra("select_all", false);
                selectedMembers = Utility.parseArrayList(text, GroupRelationInfo.class);
                if (!selectAll && selectedMembers != null && !selectedMembers.isEmpty()) {
                    if (selectedMembers != null && !selectedMembers.isEmpty()) {
                        rangeValueView.setText(getString(R.string.publish_notice_members_fmt, selectedMembers.size()));
                    } else {
                        rangeValueView.setText("");
                    }
                }else {
                    rangeValueView.setText(R.string.publish_notice_members_all);
                    selectAll = true;
                }
                break;
            }
            // Group picker result. An empty list blanks the label and keeps the previous
            // selection. Otherwise the label shows all, or the count of groups not of type "3" or
            // "4". Example: types "1", "3", "2" give a count of 2.
            case 260: {
                String text = data.getStringExtra("text");
                if (StringUtils.isEmpty(text)) {
                    return;
                }
                List<GroupInfo> groupInfos = Utility.parseArrayList(text, GroupInfo.class);
                if (Utility.isEmpty(groupInfos)) {
                    rangeValueView.setText("");
                    return;
                }
                selectedGroups = groupInfos;
                selectAll = data.getBooleanExtra("select_all", false);
                if (selectAll) {
                    rangeValueView.setText(R.string.all);
                } else {
                    int schoolCount = 0;
                    for (GroupInfo info : selectedGroups) {
                        String type = info.getType();
                        if ("3".equals(type)
                                || "4".equals(type)) {
                            continue;
                        }
                        schoolCount++;
                    }

                    if (schoolCount <= 0) {
                        rangeValueView.setText("");
                    } else {
                        rangeValueView.setText(getString(R.string.publish_school_notice_members_fmt, schoolCount));
                    }
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCancel() {
        PickerBase picker = dateHourPicker;
        if (picker != null) {
            picker.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        PickerBase picker = dateHourPicker;
        if (picker != null) {
            picker.hide();
        }

        int viewId = v.getId();
        if (viewId == R.id.title_left_img_btn) {
            KeyboardUtils.hideKeyboard(getActivity(), getView());
            getActivity().onBackPressed();
        } else if (viewId == R.id.title_right_img_btn) {
            doSend();
        } else {
            Intent intent = null;
            int requestCode = 0;
            // Groups of type "1" and "2" open the member picker with the current members
            // preselected by unique user id; other types open the group picker with unique group
            // ids, and the third argument is true when nothing was picked before.
            if (viewId == R.id.answer_rang_item) {
                if ("1".equals(groupType) || "2".equals(groupType)){
                    ArrayList<String> selected = null;
                    if (selectedMembers != null && !selectedMembers.isEmpty()) {
                        selected = new ArrayList<String>();
                        for (GroupRelationInfo g : selectedMembers) {
                            String userId = g.getUserId();
                            if (!selected.contains(userId)) {
                                selected.add(userId);
                            }
                        }
                    }
                    intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, true, selected, null);
                    GroupMembers.putSelectType(intent, 6);
                    GroupMembers.putSelectAll(intent, true);
                    GroupMembers.putShowSelectAll(intent, true);
                    requestCode = 259;
                } else {
                    ArrayList<Integer> selected = null;
                    if (selectedGroups != null) {
                        selected = new ArrayList<Integer>();
                        for (GroupInfo info : selectedGroups) {
                            Integer id = info.getId().intValue();
                            if (selected.contains(id)) {
                                continue;
                            }
                            selected.add(id);
                        }
                    }
                    intent = NormalActivity.newGroupSelectIntent(getActivity(), groupNumber, selected == null);
                    intent.putExtra("message_type", messageType);
                    intent.putExtra("is_selected", selected);
                    requestCode = 260;
                }
            } else if (viewId == R.id.end_time_item) {
                // The end-time row only shows the embedded date picker; onConfirm or onCancel
                // handle the choice.
                if (dateHourPicker != null) {
                    dateHourPicker.show();
                }
                return;
            } else if (viewId == R.id.answer_limit_item) {
                showLimitPicker();
                return;
            } else if (viewId == R.id.answer_visible_item) {
                // The category picker gets the current category id and the label text for kind
                // "109"; its reply arrives as request 2.
                String customValue = visibleView.getText().toString();
                intent = NormalActivity.newCategorySelectIntent(getActivity(), categoryId, customValue, groupNumber, false, R.string.vote_result_visible, "109");
                requestCode = 2;
            } else {
                super.onClick(v);
                return;
            }
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Always reports true to the parent template.
     */
    protected boolean popFragment() {
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are required; a fragment created without them fails here.
        Bundle bundles = getArguments();
        groupId = bundles.getString("group_id");
        groupNumber = bundles.getString("group_number");
        groupName = bundles.getString("group_name");
        groupType = bundles.getString("group_type");
        messageType = bundles.getString("message_type");
        softInputMode = bundles.getInt("na_sim");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The cancel-edit dialog is dismissed and released so it does not outlive the view.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }

        // Queued row-append messages are dropped so nothing touches the list after the view is
        // gone. The adapter receives this handler again in onViewCreated.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Activity activity = getActivity();
        // Applies the soft input mode passed in the arguments to the host window.
        activity.getWindow().setSoftInputMode(softInputMode);

        UIAction.setTitleRes(this, R.string.new_answer_title);

        // Both title buttons send clicks to onClick, which handles back and send.
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));

        // listView must be set before initHeaderView, and the header is added before setAdapter
        // below.
        listView = (ListView) view.findViewById(R.id.list);
        initHeaderView();

        dateHourPicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        dateHourPicker.setPickerEventListener(this);
        // The picker starts at the current time; onConfirm still rejects past dates.
        dateHourPicker.setSelectFutureEnabled(false);
        dateHourPicker.setDate(new Date());

        // The adapter gets this fragment as click and content listener, and the handler so option
        // edits can trigger row appends.
        getOptionAdapter().setFragment2(this);
        getOptionAdapter().setOptionClickListener(this);
        getOptionAdapter().setContentChangeListener(this);
        getOptionAdapter().setHandler(handler);
        listView.setAdapter(getOptionAdapter());
    }
}
