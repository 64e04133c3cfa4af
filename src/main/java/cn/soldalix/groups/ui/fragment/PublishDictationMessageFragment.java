/*
 * Composes and publishes a dictation message to a group. The user picks an answer way, also picks
 * a category when the group type is "23", and enters dictation lines. onActivityCreated restores
 * earlier choices from the user's preference cache, and chapter info from the arguments takes
 * priority for the category. Picker screens return a Category as JSON, and each pick is saved back
 * to the cache. doSend validates the inputs, builds the message with an ActivityData extension and
 * a PushContent of questions, and publishes it; onRequestResponse closes the progress and finishes
 * on a successful reply.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.AddDictationContentView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("PublishDictationMessageFragment")
public class PublishDictationMessageFragment extends BaseContentFragment{
    /**
     * Request codes for the category and answer-way pickers; both results return through
     * onActivityResult.
     */
    private static final int REQUEST_CODE_REMARK_SELECAT = 402;
    private static final int REQUEST_CODE_ANSWER_WAY = 403;

    private TextView categoryView;
    private TextView answerWayView;

    /**
     * These mirror the selected category; categoryId is "" when the category has no id.
     */
    private String categoryName, categoryId;

    /**
     * answerWay must be set before sending, and its value "2" turns on the parent-evaluation row.
     */
    private CategoryResp.Category selectedCategory, answerWay;
    private ContentQueries.AppEntry contentInfo;

    private String groupType, messageType, chapterInfoText;
    private AddDictationContentView dictationView;
    private LinearLayout contentContainer;

    /**
     * Row holding evaluateCheckBox, visible only when the answer way value is "2".
     */
    private View evaluateItemView;
    //评
    private CheckBox evaluateCheckBox;

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_dictation_message_view;
    }

    @Override
    protected String getTitle() {
        // Uses the name of the content entry found in onCreate when it is non-blank; otherwise
        // falls back to the base title.
        if (contentInfo != null && !StringUtils.isBlank(contentInfo.getName())) {
            return getString(R.string.publish_week_plan_title_fmt, contentInfo.getName());
        }
        return super.getTitle();
    }

    @Override
    protected boolean hasContent() {
        // True when any input holds something: a non-blank category or answer-way label, or a
        // non-null dictation list. A view that was never created counts as empty, and a non-null
        // list of only blank lines still counts as content.
        return !(categoryView == null || StringUtils.isBlank(categoryView.getText().toString())) ||
                !(answerWayView == null || StringUtils.isBlank(answerWayView.getText().toString())) ||
                !(dictationView == null || dictationView.getDictationContent() == null);
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }

    @Override
    protected void doSend() {
        // Does nothing when isSubmitted() already reports a send.
        if (isSubmitted()) {
            return;
        }

        // Checks run in this order and stop at the first failure with a toast: answer way, then
        // the category for group type "23", then at least one non-blank dictation line.
        if (answerWay == null) {
            showShortToast(getString(R.string.please_select_fmt, getString(R.string.answer_way)));
            return;
        }

        //检查课程选择
        if ("23".equals(groupType) &&
                StringUtils.isBlank(categoryId)) {
            showShortToast(R.string.course_group_add_column_hit);
            return;
        }

        if (dictationView == null || dictationView.getDictationContent() == null || !hasNonBlankEntry(dictationView.getDictationContent())) {
            showShortToast(R.string.dictation_content_input_tip);
            return;
        }

        Message message = buildMessage(true);
        // buildMessage can return null, and then nothing is sent.
        if (message == null) {
            return;
        }

        hideKeyboard();
        if ("23".equals(groupType)) {
            // categoryId is non-blank here for type "23", because the earlier check returns
            // otherwise.
            message.setCategoryId(Long.parseLong(categoryId));
            message.setCategoryName(StringUtils.nullToEmpty(categoryName));
        }

        message.setRefId(MessageManager.randomId());
        message.setMessageType(messageType );
        // Group and user fields are filled only when a group number is known.
        if (!StringUtils.isBlank(groupNumber)) {
            message.setGroupNumber(groupNumber);
            Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());
        }
        Utility.fillSenderInfo(message);
        fillMessageInfo(message);

        ActivityData activityData = new ActivityData();
        if (answerWay != null && !StringUtils.isBlank(answerWay.getValue())) {
            activityData.setAnswerWay(answerWay.getValue());
            // The parent-evaluation flag is written only for answer way "2"; other values leave it
            // unset.
            if ("2".equals(answerWay.getValue())) {
                activityData.setParentEvaluate(evaluateCheckBox.isChecked() ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED);
            }
        }
        // The extension is set only when the ActivityData JSON is non-blank.
        if (!StringUtils.isBlank(activityData.toJson())) {
            message.setExtension(activityData.toJson());
        }

        List<String> data = dictationView.getDictationContent();
        PushContent pushContent = new PushContent();
        List<Question> questions = new ArrayList<>();
        // Each non-blank line becomes a Question whose content and answer are both that line. For
        // example, ["cat", " ", "dog"] gives two questions.
        for(String content : data){
            if(!StringUtils.isBlank(content)){
                Question question = new Question();
                question.setContent(content);
                question.setAnswer(content);
                questions.add(question);
            }
        }
        pushContent.setQuestions(questions);
        message.setData(pushContent.toJson());

        clearInputFocus();
        // The progress stays up until onRequestResponse dismisses it for request id 1026.
        showLoadingWithId(R.string.submitting_data, true);
        MessageManager.getInstance(getActivity().getApplicationContext()).
                publishGroupMessageWithFlag(message, getCurrentUserId(), shouldSaveLocally(), new WeakRefResponseListener(this));
    }


    /**
     * Returns false for an empty list and true at the first non-blank entry.
     */
    private static boolean hasNonBlankEntry(List<String> entries) {
        for (String content : entries) {
            if (!StringUtils.isBlank(content)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        // Only the publish reply with id 1026 is handled here; others go to the base class.
        if (response.getRequestInfo().getRequestId() == 1026) {

            dismissProgress();
            MessageResp resp = (MessageResp) response.getData();
            // On failure the server message is shown and the screen stays open, so the user can
            // try again.
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }

            finishSend();
        } else {
            super.onRequestResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the last category saved under this user, group and message type.
        CategoryResp.Category category = UserPrefsCache.loadCategory(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType());
        if (!StringUtils.isBlank(groupType) &&
                "23".equals(groupType)) {
            if (category != null) {
                selectedCategory = category;
                categoryId = category.getId() == null ? "" : String.valueOf(selectedCategory.getId());
                categoryName = category.getName();
                categoryView.setText(StringUtils.nullToEmpty(categoryName));
            }
        }

        // Chapter info from the arguments is applied second, so for type "23" it overrides the
        // cached category.
        if (!StringUtils.isBlank(chapterInfoText) && "23".equals(groupType)) {
            category = CategoryResp.Category.fromJson(chapterInfoText);
            if (category != null) {
                selectedCategory = category;
                categoryId = category.getId() == null ? "" : String.valueOf(selectedCategory.getId());
                categoryName = category.getName();
                categoryView.setText(StringUtils.nullToEmpty(categoryName));
            }
        }

        // The answer way is cached under its own key per user and group, independent of the
        // message type.
        category = UserPrefsCache.loadCategory(getActivity(), getCurrentUserId(), getGroupNumber(), "answer_way_cache");
        if (category != null) {
            answerWay = category;
            answerWayView.setText(StringUtils.nullToEmpty(answerWay.getName()));
            evaluateItemView.setVisibility("2".equals(answerWay.getValue()) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Any non-OK result goes to the base class; on OK, data can still be null.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_REMARK_SELECAT:
                // The category picker returns a Category as JSON under "text"; a missing, blank or
                // unparsable result keeps the current choice.
                if (data == null) {
                    return;
                }
                String json = data.getStringExtra("text");
                if (StringUtils.isBlank(json)) {
                    return;
                }
                CategoryResp.Category category = CategoryResp.Category.fromJson(json);
                if (category == null) {
                    return;
                }
                // Saved before it is applied, so onActivityCreated restores this choice next time.
                UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), category);
                selectedCategory = category;
                categoryId = selectedCategory.getId() == null ? "" : String.valueOf(selectedCategory.getId());
                categoryName = selectedCategory.getName();
                categoryView.setText(StringUtils.nullToEmpty(categoryName));
                break;
            //回答方式
            case REQUEST_CODE_ANSWER_WAY: {
                // The answer way uses the same JSON format. The evaluate row's visibility follows
                // the new value, and the pick is cached under "answer_way_cache".
                String json1 = data.getStringExtra("text");
                if (StringUtils.isBlank(json1)) {
                    return;
                }
                CategoryResp.Category category1 = CategoryResp.Category.fromJson(json1);
                if (category1 == null) {
                    return;
                }
                answerWay = category1;
                answerWayView.setText(StringUtils.nullToEmpty(answerWay.getName()));
                evaluateItemView.setVisibility("2".equals(answerWay.getValue()) ? View.VISIBLE : View.GONE);
                UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(), getGroupNumber(), "answer_way_cache", category1);
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.category_view:
                // The category picker opens only for group type "23", the only type whose category
                // row is shown.
                if (!StringUtils.isBlank(groupType) &&
                        "23".equals(groupType)) {
                    Intent intent = NormalActivity.createCategorySelectIntent(getActivity(), groupNumber, groupName, "", messageType, "", "");
                    intent.putExtra("group_type", groupType);
                    startActivityForResult(intent, REQUEST_CODE_REMARK_SELECAT);
                }
                break;
            case R.id.answer_way: {
                String categoryId = null;
                String categoryName = null;
                // Passes the current answer way's id and name, or nulls when none is chosen yet.
                if (answerWay != null) {
                    categoryId = String.valueOf(answerWay.getId());
                    categoryName = answerWay.getName();
                }
                Intent intent = NormalActivity.createAnswerWayIntent(getActivity(), categoryId, getGroupNumber(), categoryName, getMessageType());
                intent.putExtra("title", getString(R.string.answer_way));
                startActivityForResult(intent, REQUEST_CODE_ANSWER_WAY);
                break;
            }
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Each field is overwritten only when its key is present; groupNumber is a field of the
        // base class.
        if(bundle.containsKey("group_type")) {
            groupType = bundle.getString("group_type");
        }
        if(bundle.containsKey("group_number")) {
            groupNumber = bundle.getString("group_number");
        }
        if (bundle.containsKey("message_type")) {
            messageType = bundle.getString("message_type");
        }

        if (bundle.containsKey("chapter_info_text")) {
            chapterInfoText = bundle.getString("chapter_info_text");
        }
        // Looked up by message type and used by getTitle.
        contentInfo = ContentQueries.AppEntry.queryByType(getActivity(), getCurrentUserId(), getMessageType());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //学科组分类
        if (!StringUtils.isBlank(groupType) && "23".equals(groupType)) {
            // categoryView is assigned only in this branch, so it stays null for other group
            // types.
            View item1 = view.findViewById(R.id.category_view);
            item1.setVisibility(View.VISIBLE);
            item1.setOnClickListener(this);
            UIAction.setKeyTextRes(item1, R.string.course_group_add_column);
            categoryView = (TextView) item1.findViewById(R.id.value);
        }
        evaluateItemView = view.findViewById(R.id.parent_evalute_item);
        evaluateCheckBox = (CheckBox) view.findViewById(R.id.chk_is_evaluate_on);

        //回答方式
        View answerItem = view.findViewById(R.id.answer_way);
        answerItem.setOnClickListener(this);
        UIAction.setKeyTextRes(answerItem, R.string.answer_way);
        answerWayView = (TextView) answerItem.findViewById(R.id.value);

        //听写内容
        TextView dictationContentTitle = (TextView) view.findViewById(R.id.section_title);
        dictationContentTitle.setText(R.string.dictation_content);
        contentContainer = (LinearLayout) view.findViewById(R.id.dictation_content_view);
        // Inflated without attaching to the container, then added to it explicitly.
        View addeDictationView = LayoutInflater.from(getActivity()).inflate(R.layout.add_dictation_content_view, contentContainer, false);
        dictationView = (AddDictationContentView) addeDictationView.findViewById(R.id.dictation_view);
        dictationView.setInfo(this);
        contentContainer.addView(addeDictationView);
        // Keeps the soft keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
