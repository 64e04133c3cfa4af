/*
 * Lets a user compose a homework message by picking a course, a homework category, an optional
 * reference answer with media, practice questions, publishing rules and, for some group types, a
 * chapter. Each picker result comes back through onActivityResult into fields that buildMessage
 * folds into the message title, category id and a JSON remark built from an Appraise. When the
 * answer has media, publishing first uploads them one at a time: uploadAttachments starts an
 * upload, onRequestResponse passes the returned file id to applyUploadedUrl, and that advances
 * mediaIndex and calls uploadAttachments again until every item is done. After that, in
 * create-homework mode the message is returned to the caller as JSON through finishWithResult, and
 * otherwise send() is used. The chosen homework category is stored per user, group and message
 * type, and onActivityCreated restores it.
 */
package app.homework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants.ToggleFlag;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.Message.Appraise;
import cn.soldalix.groups.logic.transport.data.Message.MediaContent;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ResourceMainTab;
import cn.soldalix.groups.ui.SelectCourse;
import cn.soldalix.groups.ui.TemplateFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.AudioRecorder;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Holds the state of one homework draft, filled from fragment arguments, picker results and stored
 * preferences.
 */
@FragmentName("PublishHomeworkFragment")
public class PublishHomeworkFragment extends TemplateFragment implements
        CompoundButton.OnCheckedChangeListener {

    private TextView courseText;
    private TextView categoryValueText;
    private View answerView;
    private TextView answerText;
    private View practiceView;
    private TextView practiceText;

    /**
     * Passed to the rule-setting screen; initViews sets it to false in create-homework mode.
     */
    private boolean allowAnswer = true;

    private View publishRuleView;
    private TextView publishRuleText;

    /**
     * Homework type; its extension decides publishType in updateCategoryViews.
     */
    private CategoryResp.Category category;
    /**
     * Reference answer; its medias are uploaded in list order, and mediaIndex marks the next one.
     */
    private MediaContent answerInfo;
    /**
     * Selected practice questions; buildMessage requires them when publishType is "3".
     */
    private PushContent praxis;
    /**
     * Holds "1", "2" or "3", derived from the category extension; it decides which rows are shown
     * and which remark fields are written.
     */
    private String publishType;
    private boolean memberVisibleOn;
    /**
     * Null means publish immediately, as formatPublishTime shows.
     */
    private Date publishDate;
    private boolean syncSms;
    /**
     * Cleared by updateCategoryViews unless publishType is "1"; its user id goes into the remark's
     * represent field.
     */
    private GroupRelationInfo groupRelationInfo;
    private boolean isCreateHomework;
    /**
     * Replaced with a new Appraise on every buildMessage call and serialized into the message
     * remark.
     */
    private Appraise extraInfo;
    private String messageType;
    private String groupType;
    private View categoryArrowView;
    private TextView sectionText;
    /**
     * Chosen chapter, taken from the arguments, from the chapter picker (request 103) or created
     * blank in create-homework mode.
     */
    private CategoryResp.Category selectedCategory;
    private String courseName;
    private String courseId;
    private String chapterId;
    private String chapterName;
    private String groupName;
    private String groupNumber;
    private String chapterInfoText;

    /**
     * Index of the next answer media to upload; reset to 0 when a new answer arrives.
     */
    private int mediaIndex = 0;

    /**
     * Gives null for a null message, so finishWithResult then does nothing; otherwise copies the
     * message into a new MessageDetail.
     */
    private MessageDetail applyMessage(Message m) {
        if (m == null) {
            return null;
        }
        MessageDetail md = new MessageDetail();
        Utility.fillDraftFromMessage(getActivity(), md, m);
        return md;
    }

    /**
     * Binds the rows and their click listeners, then prefills the course and chapter; it reads
     * isCreateHomework, groupType, messageType and chapterInfoText, so onCreate must have read the
     * arguments first.
     */
    private void initViews(View view) {
        View v = view.findViewById(R.id.course_view);
        v.setOnClickListener(this);
        courseText = (TextView) view.findViewById(R.id.course);
        categoryArrowView = view.findViewById(R.id.category_arrow);
        sectionText = (TextView) view.findViewById(R.id.section);

        view.findViewById(R.id.category_view).setOnClickListener(this);
        categoryValueText = (TextView) view.findViewById(R.id.category_value);

        answerView = view.findViewById(R.id.answer_view);
        answerView.setOnClickListener(this);
        UIAction.setKeyTextRes(answerView, R.string.publish_homework_reference_answer);
        answerText = (TextView) answerView.findViewById(R.id.value);
        UIAction.setValueHintRes(answerView, R.string.hint_optional);

        // 同步练习相关信息
        practiceView = view.findViewById(R.id.practice_item);
        practiceView.setOnClickListener(this);
        practiceText = (TextView) view.findViewById(R.id.practice_value);

        if (isCreateHomework) {
            allowAnswer = false;
        }

        publishRuleView = view.findViewById(R.id.homework_publish_rule);
        publishRuleView.setOnClickListener(this);
        publishRuleText = (TextView) view.findViewById(R.id.publish_rule_value);

        ((DetectKeyboardRelativeLayout)view.findViewById(R.id.window)).setCallback(this);

        // The course last recorded for this group's message URI, message type and user, if any,
        // prefills the course row.
        ContentQueries.ContentRecord categoryContentRecord = ContentQueries.ContentRecord.query(getActivity(),
                MessageManager.buildMessageUri(getGroupNumber()), getMessageType(), getCurrentUserId());

        if (categoryContentRecord != null) {
            courseName = categoryContentRecord.getName();
            courseId = categoryContentRecord.getId();
            courseText.setText(StringUtils.emptyIfNull(courseName));
        }

        // The chapter arrow works only when groupType is "23" and messageType is "1002"; a chapter
        // JSON passed in the arguments preselects the chapter there.
        if ("23".equals(groupType) && "1002".equals(messageType)) {
            categoryArrowView.setVisibility(View.VISIBLE);
            categoryArrowView.setOnClickListener(this);
            if (!StringUtils.isEmpty(chapterInfoText)) {
                CategoryResp.Category category = CategoryResp.Category.fromJson(chapterInfoText);
                if (category != null) {
                    if (!StringUtils.isEmpty(String.valueOf(category.getId()))) {
                        selectedCategory = category;
                    }
                    sectionText.setText(StringUtils.emptyIfNull(category.getName()));
                }
            }
        }

        // In create-homework mode without a chapter, a blank category is created so
        // selectedCategory is never null afterwards; it takes chapterId and chapterName only when
        // chapterId is non-empty, and Long.valueOf throws for a non-numeric id.
        if (isCreateHomework) {
            if (selectedCategory == null) {
                categoryArrowView.setVisibility(View.VISIBLE);
                categoryArrowView.setOnClickListener(this);
                selectedCategory = new CategoryResp.Category();
                if (!StringUtils.isEmpty(chapterId)) {
                    selectedCategory.setId(Long.valueOf(chapterId));
                    selectedCategory.setName(chapterName);
                    sectionText.setText(StringUtils.emptyIfNull(selectedCategory.getName()));
                }
            }
        }
    }
    /**
     * Runs once per successful upload with the server file id. It stores the id on the media at
     * mediaIndex, gives that media a random id, advances the index and re-enters
     * uploadAttachments. Example with two medias: the first response fills medias[0] and the index
     * becomes 1, so medias[1] is uploaded; the second response makes the index 2, equal to the
     * size, so the finishing branch runs.
     */
    private void applyUploadedUrl(@NonNull String id) {
        MediaContent content = answerInfo;
        List<Media> m = content.getMedias();
        if (m == null || m.isEmpty()) {
            return;
        }
        Media e = m.get(mediaIndex);
        if (e == null) {
            return;
        }
        Integer requestId = generateRequestId();
        if (requestId != null) {
            e.setId(Long.valueOf(requestId));
        }
        e.setFileId(id);
        mediaIndex++;
        uploadAttachments();
    }
    /**
     * Seeds a new Random with the current time and returns its first int; the value becomes the
     * media id.
     */
    private Integer generateRequestId() {
        return new Random(System.currentTimeMillis()).nextInt();
    }
    /**
     * A today date shows as hour and minute inside the "today" format, any other date in
     * month-day-time form, and no date as the immediate-publish text.
     */
    private String formatPublishTime() {
        String publishImmediate = getString(R.string.publish_immediate);
        if (publishDate == null) {
            return publishImmediate;
        }
        return StringUtils.emptyIfNull(
                TimeFormatUtil.isToday(publishDate) ?
                        getString(R.string.sort_today_format, TimeFormatUtil.formatHourMinute(getActivity(), publishDate))
                :
                        TimeFormatUtil.formatChineseMonthDayTime(getActivity(), publishDate)
        );
    }
    /**
     * Without media on pendingMessage the result is returned at once; otherwise a loading dialog
     * is shown and uploadMedia takes over.
     */
    private void submitHomework() {
        List<Media> m = pendingMessage.getMedias();
        if (m == null || m.isEmpty()) {
            finishWithResult();
        } else {
            showLoadingWithId(R.string.submitting_data, true);
            uploadMedia();
        }
    }
    /**
     * Returns the pending message as JSON under "text" with the create-homework flag set, using
     * the current milliseconds as its message id, then finishes.
     */
    private void finishWithResult() {
        Message message = pendingMessage;
        if (message == null) {
            return;
        }
        MessageDetail detail = applyMessage(message);
        if (detail != null) {
            detail.setMsgId(String.valueOf(System.currentTimeMillis()));
            Intent data = new Intent();
            data.putExtra("text", detail.toJsonString());
            data.putExtra("vc_lib_create_home_work", true);
            setResultAndFinish(data);
        }
    }

    /**
     * Does nothing without an answer. When no medias are left it either finishes or sends;
     * otherwise it uploads the media at mediaIndex, and the reply reaches onRequestResponse
     * through the WeakRefResponseListener.
     */
    private void uploadAttachments() {
        MediaContent content = answerInfo;
        if (content == null) {
            return;
        }
        List<Media> m = content.getMedias();
        // An index equal to the list size means every media has been uploaded.
        if (m == null || m.isEmpty() || mediaIndex == m.size()) {
            dismissProgress();
            if (isCreateHomework) {
                if (pendingMessage != null) {
                    // buildMessage serialized the answer before the uploads, so it is written
                    // again here to include the file ids that applyUploadedUrl set.
                    if (extraInfo != null) {
                        extraInfo.setAnswer(content.toJsonString());
                    }
                    pendingMessage.setRemark(extraInfo.toJsonString());
                }
                submitHomework();
            } else {
                send();
            }
            return;
        }
        Media e = m.get(mediaIndex);
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, true);
        FileTransferManager.getInstance(getActivity()).upload(e.getPath(), null, null, null,
                new WeakRefResponseListener(this));
    }
    /**
     * Maps the category extension to publishType: "1002" gives "2", "1346" gives "3", and anything
     * else, including null, gives "1". Example: with "1346" the practice row is shown, the answer
     * is cleared and its row hidden, and groupRelationInfo is dropped.
     */
    private void updateCategoryViews() {
        CategoryResp.Category c = category;
        if (c == null) {
            return;
        }
        String extra = c.getExtension();
        if ("1002".equals(extra)) {
            publishType = "2";
        } else if ("1346".equals(extra)) {
            publishType = "3";
        } else {
            publishType = "1";
        }

        if ("3".equals(publishType)) {
            ViewUtil.setVisibleIfHidden(practiceView);
        } else {
            ViewUtil.hideIfVisible(practiceView);
        }

        // Any type other than "2" discards the chosen answer, so it cannot reach the remark.
        if ("2".equals(publishType)) {
            ViewUtil.setVisibleIfHidden(answerView);
        } else {
            this.answerInfo = null;
            answerText.setText("");
            ViewUtil.hideIfVisible(answerView);
        }

        if (!"1".equals(publishType)) {
            this.groupRelationInfo = null;
        }
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.publish_homework_content_toast;
    }
    @Override
    protected int getHintRes() {
        return R.string.publish_homework_content_hint;
    }
    @Override
    protected int getLayoutRes() {
        return R.layout.publish_homework;
    }
    @Override
    protected int getTitleRes() {
        return R.string.publish_homework_title;
    }
    /**
     * The draft counts as having content once a course is shown, even if the base content is
     * empty.
     */
    @Override
    protected boolean hasContent() {
        return courseText != null && !StringUtils.isEmpty(courseText.getText().toString()) || super.hasContent();
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return super.shouldSkipLocalCheck();
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }
    /**
     * In create-homework mode the base handling is skipped and the built message is returned to
     * the caller instead.
     */
    @Override
    public void onMessageReady(Message message, int responseCode) {
        if (isCreateHomework) {
            finishWithResult();
        } else {
            super.onMessageReady(message, responseCode);
        }
    }
    @Override
    public void onRecordStop(AudioRecorder manager, String path, long duration, boolean success) {
        super.onRecordStop(manager, path, duration, success);
        // After a recording stops, message 0 is posted to scrollHandler when that handler exists.
        if (scrollHandler != null) {
            scrollHandler.sendEmptyMessage(0);
        }
    }
    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
    }
    /**
     * Returns true whatever list is given.
     */
    @Override
    protected boolean hasPhotos(List<Media> medias) {
        return true;
    }
    /**
     * Results that arrive after the fragment is detached are dropped. Only request id 768 is
     * handled here, as a file upload; all other requests go to the base class.
     */
    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        if (response.getRequestInfo().getRequestId() != 768) {
            super.onRequestResponse(response);
            return;
        }
        FileResp fileResp = (FileResp) response.getData();
        // Code 1 with a file id continues the upload chain; a missing id shows a failure toast and
        // stops it, and any other code shows the server's message.
        if (fileResp != null && fileResp.getCode() == 1) {
            FileResp.FileInfo fileInfo = fileResp.getFile();
            if (fileInfo == null || StringUtils.isEmpty(fileInfo.getId())) {
                showShortToast(R.string.action_failed);
                dismissProgress();
                return;
            }
            applyUploadedUrl(fileInfo.getId());
            return;
        }
        dismissProgress();
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }
    /**
     * Fills the course row and course id from the message's title and category id.
     */
    @Override
    protected void submitMessage(@NonNull Message msg) {
        courseText.setText(StringUtils.emptyIfNull(msg.getTitle()));
        courseId = String.valueOf(msg.getCategoryId());
    }
    /**
     * Checks in a fixed order, showing a toast and returning null at the first failure: the
     * chapter (group "23" with type "1002"), the base message, the course name, the practice
     * questions for type "3", then the category. The title and extraInfo are already set before
     * the category check fails.
     */
    @Override
    protected Message buildMessage(boolean b) {
        if (courseText == null) {
            return null;
        }
        // 群类型为 23 且消息类型为 1002 时还需选择栏目
        if ("23".equals(groupType) && !StringUtils.isEmpty(messageType)
                && "1002".equals(messageType) && sectionText != null) {
            String courseSection = sectionText.getText().toString();
            if (StringUtils.isEmpty(courseSection)) {
                showShortToast(R.string.course_group_add_column_hit);
                return null;
            }
        }

        Message msg = super.buildMessage(b);
        if (msg == null) {
            return null;
        }
        hideKeyboard();
        String courseName = courseText.getText().toString();

        if (StringUtils.isEmpty(courseName)) {
            showShortToast(R.string.exam_select_subject_please);
            return null;
        }

        if ("3".equals(publishType) && praxis == null) {
            showShortToast(R.string.select_praxis_tips);
            return null;
        }

        msg.setTitle(courseName);
        // "-1" stands for no course, so no category id is set; Long.parseLong throws for a
        // non-numeric id.
        if (!StringUtils.isEmpty(courseId) && !"-1".equals(courseId)) {
            msg.setCategoryId(Long.parseLong(courseId));
        }

        extraInfo = new Appraise();
        // 群类型为 23 时设置章节信息
        if ("23".equals(groupType)) {
            if (selectedCategory != null && !StringUtils.isEmpty(String.valueOf(selectedCategory.getId()))) {
                extraInfo.setCategoryId(selectedCategory.getId());
                extraInfo.setCategoryName(selectedCategory.getName());
            }
        }

        CategoryResp.Category c = category;
        if (c == null) {
            showShortToast(R.string.home_work_type_select_tips);
            return null;
        }

        if (isCreateHomework && !StringUtils.isEmpty(c.getName())) {
            msg.setHomeWorkType(category.getName());
        }

        // The answer goes into the remark only when the category has an extension and the answer
        // has text or at least one media.
        if (!StringUtils.isEmpty(c.getExtension())) {
            msg.setMsgType(c.getExtension());
            if (answerInfo != null && (!StringUtils.isEmpty(answerInfo.getContent()) ||
                    (answerInfo.getMedias() != null && !answerInfo.getMedias().isEmpty()))) {
                extraInfo.setAnswer(answerInfo.toJsonString());
            }
        }

        // The member-visible flag, written as "1" or "0", is included only for types "2" and "3".
        if ("2".equals(publishType) || "3".equals(publishType)) {
            extraInfo.setVisibleField(memberVisibleOn ? "1" : "0");
        }
        if (publishDate != null) {
            extraInfo.setTime(TimeFormatUtil.formatGmtDateTime(getActivity(), publishDate));
        }

        // For types "1" and "2" the evaluate setting is read from preferences keyed by user and
        // groupId.
        if ("1".equals(publishType) || "2".equals(publishType)) {
            boolean isEvaluate = UserPrefsCache.isEvaluateOn(getActivity(), getCurrentUserId(), groupId);
            extraInfo.setIsAppraiseable(isEvaluate ? ToggleFlag.ENABLED : ToggleFlag.DISABLED);
        }

        if (syncSms) {
            extraInfo.syncSms = "1";
        }

        extraInfo.setPraxis(praxis);

        if (groupRelationInfo != null) {
            extraInfo.setRepresent(groupRelationInfo.getUserId());
        }

        // The remark is set only when the serialized Appraise is non-empty.
        String remark = extraInfo.toJsonString();
        if (!StringUtils.isEmpty(remark)) {
            msg.setRemark(remark);
        }
        if (!StringUtils.isEmpty(groupId)) {
            msg.setGroupId(groupId);
        }
        Utility.fillSenderInfo(msg);
        fillMessageInfo(msg);
        return msg;
    }

    @Override
    protected int getDraftMode() {
        return 0;
    }

    /**
     * Restores the stored category after the views exist; without one, the answer row is hidden.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        category = UserPrefsCache.loadCategory(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType());
        if (category != null) {
            categoryValueText.setText(StringUtils.emptyIfNull(category.getName()));
            updateCategoryViews();
        } else {
            ViewUtil.hideIfVisible(answerView);
        }
    }
    /**
     * Results that are not OK, or that carry no data, go to the base class. Each request code
     * matches the one set in onClick.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (Activity.RESULT_OK != resultCode || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        String textValue;
        switch (requestCode) {
            case 100: { // 门类
                courseId = data.getStringExtra("category_id");
                courseName = data.getStringExtra("category_name");
                // A course id of "-1" clears the name, so the course row is empty and buildMessage
                // will ask for a course.
                if ("-1".equals(courseId)) {
                    courseName = null;
                }
                courseText.setText(StringUtils.emptyIfNull(courseName));
                break;
            }

            case 101: { // 作业类型
                textValue = data.getStringExtra("text");
                if (StringUtils.isEmpty(textValue)) {
                    return;
                }
                CategoryResp.Category category = CategoryResp.Category.fromJson(textValue);
                if (category == null) {
                    return;
                }
                categoryValueText.setText(StringUtils.emptyIfNull(category.getName()));
                this.category = category;
                // Stored per user, group number and message type, so the next draft restores it in
                // onActivityCreated.
                UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), category);
                updateCategoryViews();
                break;
            }

            case 104: { // 答案提交
                textValue = data.getStringExtra("text");
                if (StringUtils.isEmpty(textValue)) {
                    return;
                }
                // A new answer replaces the previous one, and mediaIndex is reset so uploading
                // starts from its first media.
                answerInfo = MediaContent.fromJsonString(textValue);
                mediaIndex = 0;
                answerText.setText(StringUtils.emptyIfNull(data.getStringExtra("json_string")));
                break;
            }

            case 105: { // 题目集合
                textValue = data.getStringExtra("text");
                if (StringUtils.isEmpty(textValue)) {
                    return;
                }
                MessageDetail detail = MessageDetail.parse(textValue);
                if (detail == null || StringUtils.isEmpty(detail.getExtensionType())) {
                    return;
                }
                // The practice set is parsed from the detail's extension type; the row shows its
                // question count, for example 3 for three questions, or nothing when the list is
                // empty.
                praxis = PushContent.parse(detail.getExtensionType());
                if (Utility.isNotEmpty(praxis.getQuestions())) {
                    // 显示题目数量
                    practiceText.setText(getString(R.string.select_count_praxis_fmt, praxis.getQuestions().size()));
                } else {
                    practiceText.setText("");
                }
                break;
            }

            case 102: { // 会员可见、发布时间、同步短信
                memberVisibleOn = data.getBooleanExtra("member_visible_on", false);
                String selectDate = data.getStringExtra("select_date");
                // An empty date keeps the previous publishDate; the rule text is refreshed either
                // way.
                if (!StringUtils.isEmpty(selectDate)) {
                    publishDate = TimeFormatUtil.parseDateMinute(selectDate);
                }
                syncSms = data.getBooleanExtra("sync_sms", false);
                publishRuleText.setText(formatPublishTime());
                String extraText = data.getStringExtra("text");
                // The relation is replaced only when the result carries text; otherwise the
                // earlier one stays.
                if (!StringUtils.isEmpty(extraText)) {
                    groupRelationInfo = GroupRelationInfo.fromJson(extraText);
                }
                break;
            }

            case 103: { // 章节
                String jsonString = data.getStringExtra("text");
                if (!StringUtils.isEmpty(jsonString)) {
                    CategoryResp.Category category = CategoryResp.Category.fromJson(jsonString);
                    if (category != null) {
                        if (!StringUtils.isEmpty(String.valueOf(category.getId()))) {
                            selectedCategory = category;
                        }
                        sectionText.setText(StringUtils.emptyIfNull(category.getName()));
                    }
                }
                break;
            }

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
    /**
     * Stores the switch state as the evaluate setting for this user and group number.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        UserPrefsCache.saveEvaluateOn(getActivity(), getCurrentUserId(), getGroupNumber(), b);
    }
    /**
     * Each picker row builds an intent and its request code, and the one startActivityForResult
     * call at the end launches it. The publish button and unknown views return early instead.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent;
        int requestCode = -1;
        if (id == R.id.category_arrow) {
            intent = NormalActivity.createChapterSelectIntent(getActivity(), groupId, groupName, "",
                    messageType, "", "");
            intent.putExtra("group_type", groupType);

            requestCode = 103;

        } else if (id == R.id.course_view) { // 选择门类
            hideKeyboard();
            intent = SelectCourse.createIntent(getActivity(), courseId, getGroupNumber(), courseName);
            intent.putExtra("message_type", messageType);
            SelectCourse.setHomeworkMode(intent);
            requestCode = 100;

        } else if (id == R.id.category_view) { // 选择作业类型
            // The current category's id and name are passed so the picker can preselect it.
            intent = NormalActivity.createHomeworkCategoryIntent(getActivity(), category == null ? null : String.valueOf(category.getId()),
                    getGroupNumber(), category == null ? null : category.getName(), getMessageType());
            intent.putExtra("title", getString(R.string.home_work_type_select_title));
            requestCode = 101;

        } else if (id == R.id.answer_view) { // 提交答案
            intent = NormalActivity.createAnswerIntent(getActivity(), groupName);
            // The existing answer is passed as JSON so it can be edited.
            if (answerInfo != null) {
                String text = answerInfo.toJsonString();
                if (!StringUtils.isEmpty(text)) {
                    intent.putExtra("text", text);
                }
            }
            requestCode = 104;
        } else if (id == R.id.homework_publish_rule) {
            // publishDate is passed at minute precision, or null for immediate publishing.
            String date = publishDate == null ? null : TimeFormatUtil.formatDateTimeMinuteString(publishDate);
            intent = HomeWorkRuleSettingFragment.newIntent(getActivity(), groupId, allowAnswer, date, publishType, memberVisibleOn, syncSms);
            intent.putExtra("group_id", groupNumber);
            intent.putExtra("group_name", groupName);
            if (groupRelationInfo != null) {
                intent.putExtra("text", groupRelationInfo.toJson());
            }
            requestCode = 102;

        } else if (id == R.id.practice_item) { // 同步练习添加
            intent = NormalActivity.createResourceSelectIntent(getActivity(), groupNumber, groupId, groupName,
                    groupType, "1047");
            ResourceMainTab.setSelected(intent, true);
            ResourceMainTab.setVcType(intent, "1");
            // 传递已选择的资源ID
            if (praxis != null && Utility.isNotEmpty(praxis.getQuestions())) {
                ArrayList<String> ids = new ArrayList<>();
                for (Question q : praxis.getQuestions()) {
                    if (q.getId() == null) {
                        continue;
                    }
                    ids.add(String.valueOf(q.getId()));
                }
                intent.putStringArrayListExtra("selected_ids_in", ids);
            }
            requestCode = 105;


        } else if (id == R.id.title_right_img_btn) { // 发布
            // In create mode the message is built first, and a validation failure stops here.
            // Without answer media it is submitted at once; otherwise the uploads run first and
            // uploadAttachments calls submitHomework when they end.
            if (isCreateHomework) {
                pendingMessage = buildMessage(false);
                if (pendingMessage == null) {
                    return;
                }
                Utility.fillSenderInfo(pendingMessage);
                if (answerInfo == null || answerInfo.getMedias() == null || answerInfo.getMedias().isEmpty()) {
                    submitHomework();
                    return;
                }
                uploadAttachments();
                return;
            }
            // In normal mode, answer media are uploaded first and send() follows; without media
            // the base class publishes.
            if (answerInfo != null && answerInfo.getMedias() != null && !answerInfo.getMedias().isEmpty()) {
                uploadAttachments();
                return;
            }
            super.onClick(v);
            return;
        } else {
            super.onClick(v);
            return;
        }
        startActivityForResult(intent, requestCode);
    }
    /**
     * Reads the group, message type and chapter arguments; getArguments() must not be null, and
     * this has to run before initViews uses these fields.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args.containsKey("message_type")) {
            messageType = args.getString("message_type");
        }
        if (args.containsKey("group_name")) {
            groupName = args.getString("group_name");
        }
        if (args.containsKey("group_type")) {
            groupType = args.getString("group_type");
        }
        if (args.containsKey("group_number")) {
            groupNumber = args.getString("group_number");
        }
        if (args.containsKey("chapter_info_text")) {
            chapterInfoText = args.getString("chapter_info_text");
        }
        isCreateHomework = args.getBoolean("vc_lib_create_home_work", false);
        chapterId = args.getString("chapter_id");
        chapterName = args.getString("chapter_name");

    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews runs after the base view setup, since it uses the layout that setup provides.
        initViews(view);
    }
}
