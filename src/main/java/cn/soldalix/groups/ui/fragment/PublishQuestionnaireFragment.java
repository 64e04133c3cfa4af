/*
 * Lets the user compose a questionnaire for a group and submit it as a message, either by
 * publishing it or by saving it as a template. One ListView carries a single header (title,
 * explanation, anonymity and visibility switches, answer end time, recipient scope), the question
 * rows drawn by QuestionAdapter, and a footer of five question-type entries. Questions are edited,
 * and recipients chosen, in other activities started for result, and onActivityResult folds their
 * replies back into the questions list and the scope fields. On submission buildMessage validates
 * the form and, when questions point at local files, uploads them first. onResultsLoaded then
 * swaps in the uploaded file ids and resumes the send.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.FileResp.FileInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.QuestionInfo.QuestionItem;
import cn.soldalix.groups.logic.transport.data.QuestionInfo.QuestionOption;
import cn.soldalix.groups.logic.transport.data.QuestionInfo.Questionnaire;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.TemplateFragment;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.view.QuestionnaireMediaView;
import cn.soldalix.groups.ui.view.QuestionnaireOptionView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.RelationLoader;
import cn.soldalix.groups.utils.RelationLoader.ResultCallback;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the listener interfaces itself, so the fragment handles row clicks, checkbox changes,
 * list item clicks, date picker confirm and cancel, and upload results.
 */
@FragmentName("PublishQuestionnaireFragment")
public class PublishQuestionnaireFragment extends TemplateFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener ,Selectable, PickerBase.PickerEventListener, ResultCallback {

    /**
     * Index into questions of the row last opened for editing. It is set in onItemClick and used
     * when the request-4 result comes back.
     */
    private int selectedPosition = -1;
    /**
     * True while the recipient scope is the whole group. When false, buildMessage builds an
     * explicit recipient list from relationInfos and groupInfos.
     */
    private boolean selectAll = true;
    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;
    private EditText titleEdit;
    private EditText contentEdit;
    private CheckBox visibleCheck;
    private TextView memberValueView;
    private TextView memberKeyView;
    private ListView listView;
    private List<QuestionItem> questions;
    private QuestionAdapter questionAdapter;
    /**
     * Local file paths handed to the uploader, each mapped to itself.
     */
    private HashMap<String, String> mediaPaths;
    /**
     * Latest upload results, keyed by the local path that was uploaded.
     */
    private HashMap<String,FileInfo> uploadResults;
    /**
     * Holds the cancel-edit dialog while it is open, so onDestroyView can dismiss it.
     */
    private MessageDialog loadingDialog;
    /**
     * Members picked in the member picker (request 3). Null means no explicit pick.
     */
    private List<GroupRelationInfo> relationInfos;
    /**
     * Groups picked in the junior selector (request 2), used for group type "5".
     */
    private List<GroupInfo> groupInfos;
    /**
     * Questionnaire built by buildMessage or restored by submitMessage. onPrepareMessage and
     * onResultsLoaded read it, so it must be set before they run.
     */
    private Questionnaire questionnaire;
    private DateHourPicker datePicker;
    /**
     * Answer deadline confirmed in the picker. It stays null until then and is only required when
     * publishing.
     */
    private Date endDate;
    private TextView endTimeView;
    private CheckBox anonymityCheck;
    /**
     * Lazily created list holding only the current user's id, passed to the member picker as its
     * second id list.
     */
    private ArrayList<String> selectedIds;
    private boolean publishing;
    /**
     * Message built just before a media upload started. The next buildMessage call returns it
     * instead of rebuilding, and onFailed clears it.
     */
    private Message pendingMessage;

    /**
     * Creates the adapter on first use, so submitMessage and onActivityResult can reach it before
     * or after onViewCreated and still share one instance.
     */
    private QuestionAdapter getQuestionAdapter() {
        if (questionAdapter == null) {
            questionAdapter = new QuestionAdapter(getActivity());
        }
        return questionAdapter;
    }

    @Override
    public boolean onBackPressed() {
        // With unsaved input, back is consumed and a cancel-edit dialog asks first. An empty form
        // lets the default back handling run.
        if (hasContent()) {
            loadingDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
            loadingDialog.show();
            return true;
        }
        return false;
    }

    @Override
    protected int getTitleRes() {
        return R.string.questionnaire_new_title;
    }

    @Override
    protected boolean hasContent() {
        // Reports content unless the title and the explanation are both blank after trimming and
        // there are no questions. Any one of the three counts as content.
        return !(StringUtils.isEmpty(titleEdit.getText().toString().trim())
                && StringUtils.isEmpty(contentEdit.getText().toString().trim())
                && (questions == null || questions.isEmpty()));
    }

    @Nullable
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain R.id.list and R.id.date_picker, which onViewCreated
        // looks up.
        return inflater.inflate(R.layout.pref_sub_list_divider, container, false);
    }

    @Override
    public void onConfirm() {
        // Picker confirm: a missing picker or date changes nothing.
        if (datePicker == null) {
            return;
        }

        Date date = datePicker.getDate();
        if (date == null) {
            return;
        }


        // A deadline earlier than now is refused with a toast, and the picker stays open for
        // another choice.
        if (date.before(new Date())) {
            showShortToast(R.string.answer_end_time_toast);
            return;
        }

        this.endDate = date;
        datePicker.dismiss();
        // Only an accepted date is stored, and the label shows it as relative time.
        endTimeView.setText(TimeFormatUtil.formatRelativeDateTime(getActivity(), this.endDate.getTime()));
    }

    @Override
    public void onResultsLoaded(HashMap<String, FileInfo> results) {
        // Upload finished. The results replace local paths with server file ids in every
        // question's media and every option's media before the send resumes.
        uploadResults = results;
        // Without a questionnaire there is nothing to patch, so only the progress is closed.
        if (questionnaire == null) {
            dismissProgress();
            return;
        }
        FileInfo finfo = null;
        // 题目媒体信息处理
        for (QuestionItem item : questions) {
            List<cn.soldalix.groups.logic.transport.data.Media> medias = item.getMedias();
            if (medias != null && !medias.isEmpty()) {
                for (cn.soldalix.groups.logic.transport.data.Media m : medias) {
                    // Before upload, a media item's file id holds its local path, which is the key
                    // in uploadResults. For example, a fileId equal to a local image path becomes
                    // the id of the FileInfo uploaded for that path, and that FileInfo's remark is
                    // copied too.
                    String url = m.getFileId();
                    if (uploadResults != null && uploadResults.containsKey(url)) {
                        finfo = uploadResults.get(url);
                        if (finfo != null) {
                            m.setFileId(finfo.getId());
                            m.setRemark(finfo.getRemark());
                        }
                    }
                }
            }
            // Option media get the same path-to-id rewrite as the question media above.
            List<QuestionOption> ois = item.getOptions();
            if (ois != null && !ois.isEmpty()) {
                String url;
                for (QuestionOption oi : ois) {
                    List<cn.soldalix.groups.logic.transport.data.Media> temp = oi.getMedias();
                    if (temp != null && !temp.isEmpty()) {
                        for (cn.soldalix.groups.logic.transport.data.Media m : temp) {
                            url = m.getFileId();
                            if (uploadResults != null && uploadResults.containsKey(url)) {
                                finfo = uploadResults.get(url);
                                if (finfo != null) {
                                    m.setFileId(finfo.getId());
                                    m.setRemark(finfo.getRemark());
                                }
                            }
                        }
                    }
                }
            }
        }
        // The patched media objects already live inside questions. Setting the list again means
        // the next toJson carries the server ids.
        questionnaire.setQuestions(questions);
        // The flag stored by buildMessage decides the path: true resumes sending, false saves the
        // questionnaire as template 2.
        if (publishing) {
            doSend();
        } else {
            submitTemplate(2);
        }
    }

    @Override
    public void onKeyboardShown(int cmd) {
        super.onKeyboardShown(cmd);

        // Opening the soft keyboard also hides an open date picker.
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped, because the handling
        // below needs the activity.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // Only request id 1026 is handled here; every other response goes to the base class.
        if (requestId != 1026) {
            super.onRequestResponse(response);
        } else {
            dismissProgress();

            MessageResp resp = (MessageResp) response.getData();
            // A missing body or a code other than 1 shows the response message. Code 1 finishes
            // the screen with an empty OK result.
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            } else {
                Intent data = new Intent();
                setResultAndFinish(data);
            }
        }
    }

    @Override
    protected void submitMessage(@NonNull Message data) {
        // Restores the form from a saved message's JSON. Empty JSON or an unparsable questionnaire
        // leaves the form as it is.
        String json = data.getMsgJson();
        if (!StringUtils.isNotEmpty(json)) {
            return;
        }
        questionnaire = Questionnaire.fromJson(json);
        if (questionnaire == null) {
            return;
        }
        questions = questionnaire.getQuestions();
        if (questions != null) {
            getQuestionAdapter().setData(questions);
            getQuestionAdapter().notifyDataSetChanged();
        }

        titleEdit.setText(StringUtils.nullToEmpty(questionnaire.getTitle()));

        contentEdit.setText(StringUtils.nullToEmpty(questionnaire.getExplain()));
        // The checkbox mapping mirrors buildMessage. The anonymity box is checked when the
        // anonymous flag is DISABLED or the group type is "5", and the visibility box is checked
        // when isAnonymous is ENABLED.
        anonymityCheck.setChecked("5".equals(groupType) || questionnaire.anonymous.equals(Constants.ToggleFlag.DISABLED));
        visibleCheck.setChecked(questionnaire.getIsAnonymous().equals(Constants.ToggleFlag.ENABLED));
    }

    @Override
    protected void onPrepareMessage(Message message) {
        super.onPrepareMessage(message);
        // Reads the questionnaire field, so the questionnaire must already be built or restored
        // when this runs.
        message.setTitle(questionnaire.getTitle());
        message.setContent(questionnaire.getExplain());
    }

    @Override
    protected Message buildMessage(boolean publishing) {
        // Stored so onResultsLoaded can choose between doSend() and submitTemplate(2) once
        // the upload finishes.
        this.publishing = publishing;
        // Second call after an upload: the parked message is reused, and its JSON is regenerated
        // from the questionnaire that onResultsLoaded patched with server ids. The field is
        // cleared so a later call rebuilds from the form.
        Message result = pendingMessage;
        if (result != null) {
            result.setMsgJson(questionnaire.toJson());
            pendingMessage = null;
            return result;
        }
        String title = titleEdit.getText().toString().trim();
        // Validation runs in order — title, then at least one question, then the deadline — and
        // stops at the first failure with a toast and a null result.
        if (StringUtils.isEmpty(title)) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.questionnaire_title));
            return null;
        }

        if (questions == null || questions.isEmpty()) {
            showShortToast(R.string.questionnaire_question_empty);
            return null;
        }

        // The deadline is mandatory only for publishing, so a template can be saved without one.
        if (publishing && endDate == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.answer_end_time));
            return null;
        }

        Questionnaire temp = new Questionnaire();
        temp.setTitle(title);
        if (endDate != null) {
            // The deadline is stored as a GMT-formatted string built from its epoch milliseconds.
            temp.setExpirationDate(TimeFormatUtil.formatGmtMillis(getActivity(), endDate.getTime()));
        }
        String content = contentEdit.getText().toString().trim();
        if (!StringUtils.isEmpty(content)) {
            temp.setExplain(content);
        }
        // The anonymous flag is DISABLED when the box is checked or the group type is "5", whose
        // anonymity row is hidden. Otherwise it is ENABLED.
        temp.setAnonymous("5".equals(groupType) || anonymityCheck.isChecked() ? Constants.ToggleFlag.DISABLED : Constants.ToggleFlag.ENABLED);
        temp.setIsAnonymous(visibleCheck.isChecked() ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED);
        temp.setQuestions(questions);
        questionnaire = temp;

        // The progress opened here stays up through any upload. In this class it is closed by
        // onFailed, by onResultsLoaded when no questionnaire is set, and by the request-1026
        // response.
        showLoadingWithId(R.string.submitting_data, true);
        // Gathers every existing local file referenced by question media and option media into one
        // map to upload.
        HashMap<String, String> pathsTemp = new HashMap<String, String>();
        for (QuestionItem item : questions) {
            collectLocalMedia(item.getMedias(), pathsTemp);
            List<QuestionOption> options = item.getOptions();
            if (options != null && !options.isEmpty()) {
                for (QuestionOption option : options) {
                    collectLocalMedia(option.getMedias(), pathsTemp);
                }
            }
        }

        // The base message is built only after validation, and then carries the questionnaire
        // JSON. If an upload follows, the next call rewrites that JSON.
        Message message = super.buildMessage(publishing);
        message.setMsgJson(questionnaire.toJson());
        // A limited scope turns every picked member and group into a PraiseInfo recipient of type
        // "cc".
        if (!selectAll) {
            List<PraiseInfo> praiseInfoList = new ArrayList<PraiseInfo>();

            if (relationInfos != null && !relationInfos.isEmpty()) {
                for (GroupRelationInfo r : relationInfos) {
                    PraiseInfo praiseInfo = new PraiseInfo();
                    praiseInfoList.add(praiseInfo);
                    praiseInfo.setUserId(r.getUserIdLong());
                    praiseInfo.setName(r.getName());
                    praiseInfo.setAvatar(r.getAvatar());
                    praiseInfo.setType("cc");
                    praiseInfo.setUserType(r.getUserType());
                }
            }
            if (groupInfos != null && !groupInfos.isEmpty()) {
                for (GroupInfo g : groupInfos) {
                    String type = g.getType();
                    // Groups of type "3" or "4" are skipped, matching the count shown after the
                    // junior selection.
                    if ("3".equals(type) || "4".equals(type)) {
                        continue;
                    }
                    PraiseInfo praiseInfo = new PraiseInfo();
                    praiseInfoList.add(praiseInfo);
                    praiseInfo.setUserId(g.getId());
                    praiseInfo.setName(g.getName());
                    praiseInfo.setType("cc");
                    // Group type "2" is sent with user type "class"; every other kept group is
                    // sent as "group".
                    praiseInfo.setUserType("2".equals(g.getType()) ? "class" : "group");
                }
            }
            message.setToUsers(praiseInfoList);
            // Any limited scope marks the message private, even when both lists produced no
            // recipients.
            message.setIsPrivate("1");
        }
        // 存在本地媒体时先上传，上传完成后再提交消息
        if (!pathsTemp.isEmpty()) {
            uploadMedia(pathsTemp);
            // The message is parked after the upload starts, and the null result tells the caller
            // to stop. onResultsLoaded resumes the send later.
            this.pendingMessage = message;
            return null;
        } else {
            return message;
        }
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }

    @Override
    protected int getScrollViewId() {
        return R.id.list;
    }

    /**
     * Treats each media file id as a path and keeps only those that exist as files. The map keys
     * each path to itself and ignores duplicates, so a file used by two questions is uploaded
     * once.
     */
    private void collectLocalMedia(List<cn.soldalix.groups.logic.transport.data.Media> originMedias, HashMap<String, String> paths) {
        if (originMedias != null && !originMedias.isEmpty()) {
            for (cn.soldalix.groups.logic.transport.data.Media m : originMedias) {
                String filePath = m.getFileId();
                if ((new File(filePath)).exists() && !paths.containsKey(filePath))
                    paths.put(filePath, filePath);
            }
        }
    }
    /**
     * Keeps the paths and starts a RelationLoader with this fragment passed as its callback. The
     * results are expected back in onResultsLoaded.
     */
    private void uploadMedia(HashMap<String, String> paths) {
        mediaPaths = paths;
        new RelationLoader(getActivity(), this, mediaPaths, this);
    }

    protected void addQuestionTypeFooter() {
        // Builds exactly five rows, so the question_type array needs at least five entries. Each
        // row's tag is its index, which openQuestionEditor maps to a question type, and the shared
        // id custom_id routes clicks there.
        String[] questionTypes = getResources().getStringArray(R.array.question_type);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view;
        TextView textView;
        for (int index = 0; index < 5; index++) {
            view = inflater.inflate(R.layout.pref_item_a, listView, false);
            view.setTag(index);
            view.setId(R.id.custom_id);
            view.setOnClickListener(this);
            textView = (TextView) view.findViewById(R.id.key);
            textView.setText(questionTypes[index]);
            layout.addView(view);
        }
        // Added as not selectable, so the footer never reaches onItemClick.
        listView.addFooterView(layout, listView, false);
    }

    protected void addHeaderViews() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Inflates the single list header and wires its fields. titleEdit and the other header
        // views used across the class exist only after this runs.
        View view = inflater.inflate(R.layout.questionnaire_header, listView, false);
        view.findViewById(R.id.end_time_item).setOnClickListener(this);
        endTimeView = (TextView) view.findViewById(R.id.end_time_value);
        titleEdit = (EditText) view.findViewById(R.id.questionnaire_title);
        contentEdit = (EditText) view.findViewById(R.id.questionnaire_content);
        anonymityCheck = (CheckBox) view.findViewById(R.id.chk_is_role_on_anonymity);
        // Group type "5" hides the anonymity row. buildMessage forces the anonymous flag to
        // DISABLED for that type anyway.
        if ("5".equals(groupType)) {
            view.findViewById(R.id.anonymity_item).setVisibility(View.GONE);
        }
        // Both switches start checked, which buildMessage turns into anonymous DISABLED and
        // isAnonymous ENABLED.
        anonymityCheck.setChecked(true);
        anonymityCheck.setOnCheckedChangeListener(this);
        visibleCheck = (CheckBox) view.findViewById(R.id.chk_is_role_on_visible);
        visibleCheck.setChecked(true);
        visibleCheck.setOnCheckedChangeListener(this);
        memberKeyView = (TextView) view.findViewById(R.id.key);
        memberKeyView.setText(R.string.investigate_rang);
        memberValueView = (TextView) view.findViewById(R.id.value);
        // Group types "1" and "2" show the all-members label; other types show the plain "all"
        // label.
        if ("1".equals(groupType) || "2".equals(groupType)) {
            memberValueView.setText(R.string.publish_notice_members_all);
        } else {
            memberValueView.setText(R.string.all);
        }
        view.findViewById(R.id.item).setOnClickListener(this);
        UIAction.setBackgroundKeepPadding(view.findViewById(R.id.item), R.drawable.bg_pref_item_divider);

        // This is the only header, which is why onItemClick subtracts one from the position.
        listView.addHeaderView(view, listView, false);
    }

    @Override
    public void onFailed() {
        // Upload failure drops the parked message, so the next submit rebuilds from the form, and
        // closes the progress.
        pendingMessage = null;
        showShortToast(R.string.action_failed);
        dismissProgress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results go to the base class untouched.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Request 1: a newly created question comes back as JSON and is appended. The list is
        // created on first use.
        if (requestCode == 1) {
            if (data == null) {
                return;
            }

            String text = data.getStringExtra("text");
            if (StringUtils.isEmpty(text)) {
                return;
            }

            QuestionItem item = QuestionItem.fromJson(text);
            if (item == null) {
                return;
            }

            if (questions == null) {
                questions = new ArrayList<QuestionItem>();
            }
            questions.add(item);
        } else if (requestCode == 2 ) {
            String text = data.getStringExtra("text");
            if (StringUtils.isEmpty(text)) {
                return;
            }
            List<GroupInfo> list = Utility.parseArrayList(text, GroupInfo.class);
            // An empty selection clears the label but keeps the previous groupInfos and selectAll.
            if (Utility.isEmpty(list)) {
                memberValueView.setText("");
                return;
            } else {
                groupInfos = list;
            }

            selectAll = data.getBooleanExtra("select_all", false);
            if (selectAll) {
                memberValueView.setText(R.string.all);
            } else {
                // Counts only groups not of type "3" or "4". For example, groups of types "1", "2"
                // and "3" give a total of 2.
                int total = 0;
                for (GroupInfo t : groupInfos) {
                    String type = t.getType();
                    if ("3".equals(type) || "4".equals(type)) {
                        continue;
                    }
                    total++;
                }

                if (total > 0) {
                    memberValueView.setText(getString(R.string.publish_school_notice_members_fmt, total));
                } else {
                    memberValueView.setText("");
                }
            }
            // Returns early: this branch changes only the scope, so the question list is not
            // refreshed.
            return;
        } else if (requestCode == 3) {
            // Request 3: no data or no text resets the scope to all members and drops earlier
            // picks.
            if (data == null) {
                relationInfos = null;
                memberValueView.setText(R.string.publish_notice_members_all);
                selectAll = true;
                return;
            }

            String text = data.getStringExtra("text");
            if (StringUtils.isEmpty(text)) {
                relationInfos = null;
                memberValueView.setText(R.string.publish_notice_members_all);
                selectAll = true;
                return;
            }
            selectAll = data.getBooleanExtra("select_all", false);

            relationInfos = Utility.parseArrayList(text, GroupRelationInfo.class);

            // Select-all or an empty parsed list both end in whole-group scope. Otherwise the
            // label shows the number picked, for example 3 for three relations.
            if (selectAll || relationInfos == null || relationInfos.isEmpty()) {
                memberValueView.setText(R.string.publish_notice_members_all);
                selectAll = true;
            } else if (relationInfos != null && !relationInfos.isEmpty()) {
                memberValueView.setText(getString(R.string.publish_notice_members_fmt, relationInfos.size()));
            } else {
                memberValueView.setText("");
            }
            return;
        } else if (requestCode == 4) {
            if (data == null) {
                return;
            }
            if (data.getBooleanExtra("IS_DELETED", false)) {
                questions.remove(selectedPosition);
                getQuestionAdapter().notifyDataSetChanged();
                return;
            }
            String text = data.getStringExtra("text");
            if (StringUtils.isEmpty(text)) {
                return;
            }

            QuestionItem item = QuestionItem.fromJson(text);
            if (item == null) {
                return;
            }

            questions.remove(selectedPosition);
            questions.add(selectedPosition, item);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Shared refresh for requests 1 and 4, which both change questions.
        QuestionAdapter questionAdapter = getQuestionAdapter();
        questionAdapter.setData(questions);
        questionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCancel() {
        // Picker cancel simply closes the picker, and endDate keeps its earlier value.
        if (datePicker != null) {
            datePicker.dismiss();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Resolves which of the two switches fired; clicks from other buttons are ignored.
        CheckBox checkBox = null;
        switch (buttonView.getId()) {
            case R.id.chk_is_role_on_anonymity:
                checkBox = anonymityCheck;
                break;
            case R.id.chk_is_role_on_visible:
                checkBox = visibleCheck;
                break;
        }

        if (checkBox == null) {
            return;
        }
        // Reapplies the state the box already has. CompoundButton notifies only on an actual
        // change, so this does not call back again.
        checkBox.setChecked(isChecked);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.end_time_item:
                if (datePicker != null) {
                    datePicker.show();
                }
                break;
            case R.id.custom_id:
                openQuestionEditor(v);
                break;
            // The scope row opens the member picker, or the junior selector for group type "5".
            case R.id.item:
                Intent intent;
                if(!"5".equals(groupType)) {
                    ArrayList<String> selectedIds2 = GroupRelationInfo.getUserIds(relationInfos);
                    // Created only once, so the same list holding the current user's id is reused
                    // on every open.
                    if (selectedIds == null) {
                        selectedIds = new ArrayList<String>();
                        selectedIds.add(getCurrentUserId());
                    }
                    intent = GroupMembers.newPickerIntent(getActivity(),
                            groupId, groupNumber, groupName, true, selectedIds2, selectedIds);
                    // Select type 6 and the current selectAll flag go to the picker; its reply
                    // arrives as request 3.
                    GroupMembers.putSelectType(intent, 6);
                    GroupMembers.putSelectAll(intent, selectAll);
                    startActivityForResult(intent, 3);
                } else {
                    ArrayList<Integer> selectedJuniors = null;
                    if (groupInfos != null) {
                        selectedJuniors = new ArrayList<Integer>();
                        for (GroupInfo g: groupInfos) {
                            // Ids are narrowed to int and deduplicated. For example, groups with
                            // ids 7, 7 and 9 give [7, 9].
                            Integer juniorId = g.getId().intValue();
                            if (selectedJuniors.contains(juniorId)) {
                                continue;
                            }
                            selectedJuniors.add(juniorId);
                        }
                    }
                    // The last argument is true only when there is no earlier selection; the reply
                    // arrives as request 2.
                    intent = NormalActivity.newSelectJuniorsIntent(getActivity(), groupNumber, selectedJuniors == null);
                    intent.putExtra("is_selected", selectedJuniors);
                    startActivityForResult(intent, 2);
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs non-null arguments; the group id, number, name and type are read once here.
        Bundle data = getArguments();
        groupId = data.getString("group_id");
        groupNumber = data.getString("group_number");
        groupName = data.getString("group_name");
        groupType = data.getString("group_type");
        data.getString("message_type");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses any open dialog when the view goes away and drops the reference.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 先过滤掉header view
        if (parent instanceof ListView) {
            int headerCount = ((ListView) parent).getHeaderViewsCount();
            if (position - headerCount < 0) {
                return;
            }
        }

        // The offset assumes exactly one header, which addHeaderViews guarantees. For example,
        // list position 1 is questions index 0.
        selectedPosition = position -1;
        // parent 的position索引数值比 QuestionItem的大1，故减1
        QuestionItem item = (QuestionItem) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }

        Intent intent = null;
        String type = item.getType();
        // The question type picks the editor: "1" and "2" open the choice editor, "3" essay, "4"
        // statics, "5" score. Other types do nothing. The reply arrives as request 4.
        if ("1".equals(type) || "2".equals(type)) {
            intent = NormalActivity.newChoiceQuestionIntent(getActivity(), type, item.toJson());
        } else if ("3".equals(type)) {
            intent = NormalActivity.newEssayQuestionIntent(getActivity(), item.toJson());
        } else if ("4".equals(type)) {
            intent = NormalActivity.newStaticsQuestionIntent(getActivity(), item.toJson());
        } else if ("5".equals(type)) {
            intent = NormalActivity.newScoreQuestionIntent(getActivity(), item.toJson());
        }
        if (intent == null) {
            return;
        }
        startActivityForResult(intent, 4);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.questionnaire_new_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        UIAction.setSubTitleText(this, groupName);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        // The picker starts at the current time with hour selection on, and reports back through
        // onConfirm and onCancel.
        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);
        datePicker.setSelectFutureEnabled(false);
        datePicker.setHourEnabled(true);
        datePicker.setDate(new Date());

        // Header and footer are added before setAdapter, which older ListView versions require.
        addHeaderViews();
        addQuestionTypeFooter();

        listView.setAdapter(getQuestionAdapter());
    }

    private void openQuestionEditor(View view) {
        // Footer row index to new-question editor: 0 and 1 open the choice editor as types "1" and
        // "2", 2 essay, 3 statics, 4 score.
        Integer tag = (Integer) view.getTag();
        Intent intent = null;
        if (tag == 0) {
            intent = NormalActivity.newChoiceQuestionIntent(getActivity(), "1", null);
        } else if (tag == 1) {
            intent = NormalActivity.newChoiceQuestionIntent(getActivity(), "2", null);
        } else if (tag == 2) {
            intent = NormalActivity.newEssayQuestionIntent(getActivity(), (String) null);
        } else if (tag == 3) {
            intent = NormalActivity.newStaticsQuestionIntent(getActivity(), (String) null);
        } else if (tag == 4) {
            intent = NormalActivity.newScoreQuestionIntent(getActivity(), (String) null);
        }
        if (intent == null) {
            return;
        }

        // New questions come back as request 1.
        startActivityForResult(intent, 1);
    }

    /**
     * Draws each question with one of four layouts chosen by its type, reusing recycled rows
     * through holders stored in the view tag.
     */
    private class QuestionAdapter extends BaseListAdapter2<QuestionItem> {
        public QuestionAdapter(Context context) {
            super(context);
        }

        @Override
        public int getViewTypeCount() {
            // Must match the four values getItemViewType can return, 0 to 3.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // Types "1" and "2" share the option layout 0, then "3" is 1, "4" is 2 and "5" is 3.
            // Unknown types also fall back to 0.
            QuestionItem item = getItem(position);
            String type = item.getType();
            if ("1".equals(type) || "2".equals(type)) {
                return 0;
            } else if ("3".equals(type)) {
                return 1;
            } else if ("4".equals(type)){
                return 2;
            }
            if ("5".equals(type)) {
                return 3;
            }
            return 0;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            // A recycled view always has the same view type, so the cast to that type's holder
            // matches what was stored.
            int viewType = getItemViewType(position);
            View v = convertView;
            QuestionItem item = getItem(position);

            switch (viewType) {
                case 0:
                    OptionHolder optionHolder;
                    if (v == null) {
                        v = getInflater().inflate(R.layout.questionnaire_single_item, parent, false);
                        optionHolder = new OptionHolder();
                        optionHolder.mediaView = (QuestionnaireMediaView) v.findViewById(R.id.questionnaire_media_view);
                        optionHolder.optionsView = (QuestionnaireOptionView) v.findViewById(R.id.options_view);
                        v.setTag(optionHolder);
                    } else {
                        optionHolder = (OptionHolder) v.getTag();
                    }
                    // Question numbers are one-based; for example, item 0 is shown as question 1.
                    bindBase(item, optionHolder, position + 1);
                    optionHolder.optionsView.setOptionInfos(item.getOptions());
                    break;
                case 1:
                    if (v == null) {
                        v = getInflater().inflate(R.layout.questionnaire_essay_item, parent, false);
                        ItemHolder sHolder = new ItemHolder();
                        sHolder.mediaView = (QuestionnaireMediaView) v.findViewById(R.id.questionnaire_media_view);
                        v.setTag(sHolder);
                    }
                    bindBase(item, (ItemHolder)v.getTag(), position + 1);
                    break;
                case 2:
                    StaticsHolder staticsHolder;
                    if (v == null) {
                        v = getInflater().inflate(R.layout.questionnaire_statics_item, parent, false);
                        staticsHolder = new StaticsHolder();
                        staticsHolder.mediaView = (QuestionnaireMediaView) v.findViewById(R.id.questionnaire_media_view);
                        staticsHolder.staticsView = (TextView) v.findViewById(R.id.statics_value);
                        v.setTag(staticsHolder);
                    } else {
                        staticsHolder = (StaticsHolder) v.getTag();
                    }
                    bindBase(item, staticsHolder, position + 1);
                    List<QuestionOption> options = item.getOptions();
                    // Statics rows show only the first option's start value, end value and unit;
                    // with no options, the text is hidden.
                    if (options != null && !options.isEmpty()) {
                        QuestionOption option = options.get(0);
                        int startValue = option.getStartValue();
                        int endValue = option.getEndValue();
                        String unit = StringUtils.nullToEmpty(option.getUnit());
                        staticsHolder.staticsView.setVisibility(View.VISIBLE);
                        staticsHolder.staticsView.setText(getString(R.string.questionnaire_statics_fmt, startValue, endValue, unit));
                    } else {
                        staticsHolder.staticsView.setVisibility(View.GONE);
                    }
                    break;
                case 3:
                    GridHolder ssHolder;
                    if (v == null) {
                        v = getInflater().inflate(R.layout.questionnaire_score_item, parent, false);
                        ssHolder = new GridHolder();
                        ssHolder.mediaView = (QuestionnaireMediaView) v.findViewById(R.id.questionnaire_media_view);
                        ssHolder.membersGrid = (MemberGridExtGridView) v.findViewById(R.id.grid);
                        ssHolder.membersGrid.setInScrollContainer(true);
                        v.setTag(ssHolder);
                    } else {
                        ssHolder = (GridHolder) v.getTag();
                    }

                    bindBase(item, ssHolder, position + 1);
                    List<QuestionOption> list = item.getOptions();
                    // Score rows size their grid from the first option's start value. A new
                    // ScoreGridAdapter is built on every bind; with no options, the grid is
                    // hidden.
                    if (list != null && !list.isEmpty()) {
                        int startValue = list.get(0).getStartValue();
                        ScoreGridAdapter scoreGridAdapter = new ScoreGridAdapter(startValue);
                        ssHolder.membersGrid.setVisibility(View.VISIBLE);
                        ssHolder.membersGrid.setMembers(scoreGridAdapter);
                        ssHolder.membersGrid.refresh();
                    } else {
                        ssHolder.membersGrid.setVisibility(View.GONE);
                    }
                    break;
            }

            return v;
        }

        /**
         * Common binding shared by all four layouts: the media view shows the question with its
         * number.
         */
        private void bindBase(QuestionItem item, ItemHolder holder, int position) {
            holder.mediaView.bindQuestion(item, position);
        }

        /**
         * Holds the media view every layout has; the other holders add the view specific to their
         * layout.
         */
        private class ItemHolder{
            QuestionnaireMediaView mediaView;
        }

        private class OptionHolder extends ItemHolder{
            QuestionnaireOptionView optionsView;
        }

        private class StaticsHolder extends ItemHolder{
            TextView staticsView;
        }

        private class GridHolder extends ItemHolder{
            MemberGridExtGridView membersGrid;
        }
    }

    /**
     * Grid adapter with count cells labelled 1 to count; for example, a count of 5 shows 1, 2, 3,
     * 4 and 5.
     */
    private class ScoreGridAdapter extends MemberGridAdapter {
        int count;
        public ScoreGridAdapter(int count) {
            this.count = count;
        }

        @Override
        public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position) {
            View v = convertView;
            ScoreHolder tHolder;
            if (v == null) {
                v = inflater.inflate(R.layout.score_item, parent, false);
                tHolder = new ScoreHolder();
                tHolder.scoreText = (TextView) v.findViewById(R.id.score_text);
                v.setTag(tHolder);
            } else {
                tHolder = (ScoreHolder) v.getTag();
            }
            // Labels are one-based, unlike the zero-based cell index.
            tHolder.scoreText.setText(String.valueOf(position + 1));
            return v;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            // The item for a cell is simply its index.
            return position;
        }

        private class ScoreHolder {
            TextView scoreText;
        }
    }
}
