/*
 * Lets a user fill in a form and publish a group message of one of two types, picked by the
 * message_type argument: "1181" uses the name, author, belong and key-word rows, while "1186"
 * hides the belong row and turns the key-word row into a background-music pick. onCreate reads the
 * arguments. onViewCreated binds the rows and sets their labels for the type. onActivityCreated
 * then restores the selected category from the per-user cache or from chapter_info_text. Clicks on
 * the chapter and key-word rows start pickers whose results return under request codes 402 and 403
 * and fill the shared fields. doSend checks the form, builds the message and its JSON extension
 * and publishes it, and onRequestResponse closes the screen on success or allows another send on
 * failure.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Publishes a model essay (message type 1181) or recitation content (message type 1186).
 */
@FragmentName("PublishModelEssayMessageFragment")
public class PublishModelEssayMessageFragment extends BaseContentFragment {

    /**
     * Read from the arguments in onCreate; only the value "23" shows the category row, makes a
     * category required in doSend and adds category fields to the message.
     */
    private String groupType;
    private String messageType;
    /**
     * Category JSON passed in the arguments; it is applied in onActivityCreated after the cached
     * category, so it wins when both exist.
     */
    private String chapterInfoText;

    /**
     * Bound only when groupType is "23" and null otherwise; it is written only under that check or
     * after a category pick, and the picker can only be opened in that case.
     */
    private TextView chapterView;
    private EditText nameEdit;
    private EditText authorEdit;
    private EditText belongEdit;
    /**
     * Shows the key words for "1181", or the chosen music file name without its extension for
     * "1186"; hasContent also reads this text.
     */
    private TextView keyWordView;

    /**
     * Looked up in onCreate, before the view exists; when its name is non-empty, getTitle puts
     * that name into the title.
     */
    private ContentQueries.AppEntry weekPlanInfo;

    private CategoryResp.Category selectedCategory;
    /**
     * String form of the selected category id, or empty when the category has no id; doSend parses
     * it into a long.
     */
    private String categoryId;
    private String categoryName;

    /**
     * Set only from the 403 result for "1181". It goes into the extension only when non-empty, and
     * it is handed back to the key-word picker so the picker opens with the current words.
     */
    private List<String> keyWords;

    /**
     * Background music for "1186", parsed from the 403 result; each new pick replaces the previous
     * one.
     */
    private Media media;

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_model_essay_message;
    }

    @Override
    protected String getTitle() {
        if (weekPlanInfo != null && !StringUtils.isEmpty(weekPlanInfo.getName())) {
            return getString(R.string.publish_week_plan_title_fmt, weekPlanInfo.getName());
        }
        return super.getTitle();
    }

    @Override
    protected boolean hasContent() {
        // True as soon as any one of these is non-empty, so a selected category alone counts as
        // content even when every text row is blank.
        return !StringUtils.isEmpty(categoryId)
                || !StringUtils.isEmpty(nameEdit.getText().toString())
                || !StringUtils.isEmpty(authorEdit.getText().toString())
                || !StringUtils.isEmpty(belongEdit.getText().toString())
                || !StringUtils.isEmpty(keyWordView.getText().toString())
                || super.hasContent();
    }

    @Override
    protected int getHintRes() {
        // Only "1186" gets the recitation string; any other value, null included, falls back to
        // the model-essay string.
        return "1186".equals(messageType) ? R.string.publish_recitation_content_hint :
                R.string.publish_model_essay_text_hint;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return "1186".equals(messageType) ? R.string.publish_recitation_content_toast :
                R.string.publish_model_essay_toast;
    }

    @Override
    protected void doSend() {
        // The flag is set just before the request goes out and cleared only on failure, so
        // repeated taps during a send do nothing.
        if (isSubmitted()) {
            return;
        }
        // Checks run in order: category (only for "23"), then name, then buildMessage. Each failed
        // check shows its own toast and stops the send before the submitted flag is set.
        if("23".equals(groupType)) {
            if(StringUtils.isEmpty(categoryId)){
                showShortToast(R.string.course_group_add_column_hit);
                return;
            }
        }

        if(nameEdit != null && StringUtils.isEmpty(nameEdit.getText().toString())) {
            showShortToast(R.string.add_group_entry_err_empty_create_group_name);
            return;
        }

        // A null result stops the send here, with the submitted flag still clear, so the user can
        // try again.
        Message message = buildMessage(true);
        if (message == null) {
            return;
        }
        hideKeyboard();

        if ("23".equals(groupType)) {
            message.setCategoryId(Long.parseLong(categoryId));
            message.setCategoryName(StringUtils.nullToEmpty(categoryName));
        }

        message.setRefId(MessageManager.randomId());
        message.setType(messageType);

        // Group number and user details are added only when a group number is known.
        if (!StringUtils.isEmpty(groupNumber)) {
            message.setGroupNumber(groupNumber);
            Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());
        }

        Utility.fillSenderInfo(message);

        fillMessageInfo(message);

        // For "1181" the name becomes the title, and key words and belong go into the extension.
        // For "1186" the author becomes the title and the name goes into the extension's name
        // field; for example, name "Spring" with a blank author gives an empty title and an
        // extension name of "Spring".
        ActivityData data = new ActivityData();
        if ("1181".equals(messageType)) {
            if (keyWords != null && !keyWords.isEmpty()) {
                data.setKeyWords(keyWords);
            }
            message.setTitle(StringUtils.nullToEmpty(nameEdit.getText().toString()));
            data.setBelong(StringUtils.nullToEmpty(belongEdit.getText().toString()));
        } else if ("1186".equals(messageType)) {
            if (media != null) {
                data.setMedia(media);
            }
            message.setTitle(StringUtils.nullToEmpty(authorEdit.getText().toString()));
            data.setName(StringUtils.nullToEmpty(nameEdit.getText().toString()));
        }

        // Author is written to the extension for both types, and may be empty.
        data.setAuthor(StringUtils.nullToEmpty(authorEdit.getText().toString()));

        message.setExtension(data.toJson());

        // Marked submitted before the progress dialog appears; only the failure path in
        // onRequestResponse clears it.
        setSubmitted(true);
        showLoadingWithId(R.string.submitting_data, false);

        MessageManager.getInstance(getActivity().getApplicationContext()).publishGroupMessageWithFlag(message, getCurrentUserId(), shouldSaveLocally(),
                new WeakRefResponseListener(this));
    }

    @Override
    protected void onRequestResponse(Response response) {
        // A response can arrive after the fragment is detached; in that case nothing is touched.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // Only request id 1026 is handled here; every other response goes to the base class.
        if (requestId != 1026) {
            super.onRequestResponse(response);
            return;
        }
        dismissProgress();
        MessageResp r = (MessageResp) response.getData();
        // A missing body or any code other than 1 counts as failure. The flag is cleared so
        // sending works again, and the response message is shown.
        if (r == null || r.getCode() != 1) {
            setSubmitted(false);
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }

        finishCurrent();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cache is keyed by user, group number and message type, so each combination restores
        // its own last category; it is only applied for "23".
        CategoryResp.Category c = UserPrefsCache.loadCategory(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType());
        if (!StringUtils.isEmpty(groupType)) {
            if ("23".equals(groupType)) {
                if (c != null) {
                    selectedCategory = c;
                    this.categoryId = selectedCategory.getId() == null ? "" : String.valueOf(selectedCategory.getId());
                    this.categoryName = c.getName();
                    chapterView.setText(StringUtils.nullToEmpty(categoryName));
                }
            }
        }

        // Runs after the cache step, so a category from the arguments overrides the cached one; if
        // the JSON parses to null, the cached choice stays.
        if (!StringUtils.isEmpty(chapterInfoText)) {
            if ("23".equals(groupType)) {
                CategoryResp.Category _c = CategoryResp.Category.fromJson(chapterInfoText);
                if (_c != null) {
                    selectedCategory = _c;
                    this.categoryId = selectedCategory.getId() == null ? "" : String.valueOf(selectedCategory.getId());
                    this.categoryName = _c.getName();
                    chapterView.setText(StringUtils.nullToEmpty(categoryName));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Cancelled or failed results go to the base class untouched.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // Category picker result. The category is saved to the cache before it is applied, so
            // the next time this screen opens for the same user, group and type it starts with
            // this category.
            case 402: {
                if (data == null) {
                    return;
                }
                String s = data.getStringExtra("text");
                if (StringUtils.isEmpty(s)) {
                    return;
                }
                CategoryResp.Category c = CategoryResp.Category.fromJson(s);
                if (c == null) {
                    return;
                }
                UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), c);
                selectedCategory = c;
                categoryId = selectedCategory.getId() == null ? "" : String.valueOf(selectedCategory.getId());
                categoryName = selectedCategory.getName();
                chapterView.setText(StringUtils.nullToEmpty(categoryName));
                break;
            }
            case 403: {
                if (data == null) {
                    return;
                }
                String s = data.getStringExtra("text");
                if (StringUtils.isEmpty(s)) {
                    return;
                }

                // The same request code carries a JSON list of strings for "1181" and a Media
                // object for "1186".
                if ("1181".equals(messageType)) {
                    keyWords = new Gson().fromJson(s, new TypeToken<List<String>>() {
                    }.getType());
                    // An empty list clears the shown text, but keyWords still holds that empty
                    // list, and doSend skips empty lists.
                    if (keyWords == null || keyWords.isEmpty()) {
                        keyWordView.setText("");
                        return;
                    }
                    // Each word is followed by a space, so ["spring","rain"] shows as "spring rain
                    // " with a trailing space.
                    StringBuilder sb = new StringBuilder();
                    for (String w : keyWords) {
                        sb.append(w);
                        sb.append(" ");
                    }
                    keyWordView.setText(StringUtils.nullToEmpty(sb.toString()));
                } else if ("1186".equals(messageType)) {
                    media = GsonUtil.getGson().fromJson(s, Media.class);
                    if (media == null) {
                        return;
                    }
                    // Only the file name without its extension is shown, for example "song.mp3"
                    // becomes "song"; the full Media is kept for sending.
                    keyWordView.setText(StringUtils.nullToEmpty(Utility.removeFileExtension(media.getFileName())));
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
        Intent intent;
        switch (id) {
            case R.id.chapter_item: {
                // The category picker opens only for group type "23", matching the row being
                // hidden for other types.
                if(StringUtils.isEmpty(groupType) || !"23".equals(groupType)) {
                    return;
                }
                intent = NormalActivity.createCategoryPickerIntent(getActivity(), groupNumber, groupName, "", messageType, "", "");
                intent.putExtra("group_type", groupType);
                startActivityForResult(intent, 402);
                break;
            }
            case R.id.model_esssay_key_word: {
                intent = null;
                if ("1181".equals(messageType)) {
                    intent = NormalActivity.createKeyWordsIntent(getActivity(), groupNumber, groupName, groupType, messageType);
                    // Current words are sent along as JSON so the picker can show them for
                    // editing.
                    if (keyWords != null && !keyWords.isEmpty()) {
                        intent.putExtra("text", new Gson().toJson(keyWords));
                    }
                } else if ("1186".equals(messageType)) {
                    intent = NormalActivity.createBackgroundMusicIntent(getActivity(), groupNumber, groupId, messageType);
                }
                startActivityForResult(intent, 403);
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
        Bundle data = getArguments();
        // Each argument is read only when present; a missing key leaves that field unchanged,
        // which is null on first creation.
        if (data.containsKey("group_type")) {
            groupType = data.getString("group_type");
        }
        if (data.containsKey("group_number")) {
            groupNumber = data.getString("group_number");
        }
        if (data.containsKey("message_type")) {
            messageType = data.getString("message_type");
        }

        if (data.containsKey("chapter_info_text")) {
            chapterInfoText = data.getString("chapter_info_text");
        }

        weekPlanInfo = ContentQueries.AppEntry.query(getActivity(), getCurrentUserId(), getMessageType());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The category row is clickable only for "23" and hidden otherwise; chapterView is bound
        // only in the first case.
        View chapterItem = view.findViewById(R.id.chapter_item);
        if ("23".equals(groupType)) {
            chapterItem.setOnClickListener(this);
            chapterView = (TextView) view.findViewById(R.id.chapter);
        } else {
            chapterItem.setVisibility(View.GONE);
        }
        View nameItem = view.findViewById(R.id.model_esssay_name);
        // Arrows are hidden on the text rows because they are edited in place rather than opening
        // another screen.
        nameItem.findViewById(R.id.arrow).setVisibility(View.GONE);
        TextView nameKey = (TextView) nameItem.findViewById(R.id.key);
        nameEdit = (EditText) nameItem.findViewById(R.id.value);
        // Name is marked as required, which matches the empty-name check in doSend, while the
        // other rows are marked optional.
        nameEdit.setHint(R.string.hint_should);

        View authorItem = view.findViewById(R.id.model_esssay_author);
        authorItem.findViewById(R.id.arrow).setVisibility(View.GONE);
        TextView authorKey = (TextView) authorItem.findViewById(R.id.key);
        authorKey.setText(R.string.publish_model_essay_author);
        authorEdit = (EditText) authorItem.findViewById(R.id.value);
        authorEdit.setHint(R.string.hint_optional);

        View belongItem = view.findViewById(R.id.model_esssay_belong);
        belongItem.findViewById(R.id.arrow).setVisibility(View.GONE);
        TextView belongKey = (TextView) belongItem.findViewById(R.id.key);
        belongKey.setText(R.string.publish_model_essay_belong);
        belongEdit = (EditText) belongItem.findViewById(R.id.value);
        belongEdit.setHint(R.string.hint_optional);

        View itemKeyWord = view.findViewById(R.id.model_esssay_key_word);
        itemKeyWord.setOnClickListener(this);
        TextView keyWord = (TextView) itemKeyWord.findViewById(R.id.key);
        keyWordView = (TextView) itemKeyWord.findViewById(R.id.value);
        keyWordView.setHint(R.string.hint_optional);
        // Labels depend on the type. For "1186" the belong row is hidden, and its text is never
        // sent for that type.
        if ("1181".equals(messageType)) {
            nameKey.setText(R.string.publish_model_essay_name);
            keyWord.setText(R.string.publish_model_essay_key_word);
        } else if ("1186".equals(messageType)) {
            belongItem.setVisibility(View.GONE);
            nameKey.setText(R.string.course_group_add_name);
            keyWord.setText(R.string.background_music);
        }
        // The soft keyboard stays hidden when the screen opens, even though text fields are
        // present.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
