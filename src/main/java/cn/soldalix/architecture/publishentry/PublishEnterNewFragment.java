/*
 * Composes an enrollment message with a title, start and end times picked on a date-hour picker, a
 * list of fields to fill in with an optional questionnaire, an audit switch and a visible range.
 * Clicks on the rows either show the picker or open another screen, and the results come back
 * through onActivityResult under request codes 1, 3 and 4, updating the shared fields.
 * submitMessage fills the form from an existing message, and buildMessage checks the input and
 * turns these fields into a Message with times, a share list and a JSON enrollment body. Before
 * sending or saving a template, local files attached to questionnaire items are uploaded and
 * swapped for server ids, then the parent's send or save resumes.
 */
package cn.soldalix.architecture.publishentry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.GroupEnrollment;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.TemplateFragment;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.RelationLoader;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 应用 -- 报名撰写
 *
 */
@FragmentName("PublishEnterNewFragment")
public class PublishEnterNewFragment extends TemplateFragment implements PickerBase.PickerListener {

    // 标题
    private EditText titleEditText;

    // 结束
    private TextView dateText;

    // 开始
    private TextView startDateText;

    // 填写信息
    private TextView messageCountText;

    // 可见范围
    private TextView visibleRangeText;

    // 选择开始、结束日期
    private DateHourPicker dateHourPicker;

    // 班级或群组
    private List<GroupInfo> groupInfoList;

    // 群成员或班级成员
    private List<GroupRelationInfo> groupRelationList;

    /**
     * Its checked state becomes isAudit "1" or "0" in the enrollment JSON; onViewCreated starts it
     * checked.
     */
    private CheckBox auditCheckBox;

    //问卷调查
    private List<QuestionInfo.QuestionItem> questionGroups;


    /**
     * When true, buildMessage attaches no share list; every result that yields no explicit members
     * resets it to true.
     */
    private boolean selectAll = true;

    /**
     * Set only through showStartTime; onViewCreated sets it to the current time, and buildMessage
     * passes it to validateInput.
     */
    private Date startDate;

    /**
     * Set only through showEndTime, which also fills dateText, so a non-empty end-date label means
     * this is non-null when buildMessage formats it.
     */
    private Date endDate;

    /**
     * Set by onClick before the picker opens; onConfirm uses it to choose which date to update and
     * which bound to check against.
     */
    private boolean isPickingStartTime;

    /**
     * Same as the six-argument overload with isFromSearch false.
     */
    public static Intent createIntent(Context context, String groupId, String groupNumber,
                                      String name, String type) {
        return createIntent(context, groupId, groupNumber, name, type, false);
    }

    public static Intent createIntent(Context context, String groupId, String groupNumber,
                                      String name, String type, boolean isFromSearch) {
        // The intent hosts this fragment in NormalActivity and carries the group extras, message
        // type "1055" and the search flag.
        Intent intent = NormalActivity.createIntent(context, PublishEnterNewFragment.class);
        NormalActivity.putGroupExtras(intent, groupId, groupNumber, name, type);
        intent.putExtra("message_type", "1055");
        intent.putExtra("is_from_search", isFromSearch);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments().getBoolean("is_from_search", false);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_enter;
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    @Override
    protected int getTitleRes() {
        return R.string.new_enroll_title;
    }

    @Override
    protected int getHintRes() {
        return R.string.subscriber_info;
    }

    /**
     * Only RESULT_OK with request codes 1 to 5 is handled here; other codes and any non-OK result
     * go to the parent. The codes match the ones onClick starts: 1 for member picking, 3 for group
     * picking, 4 for the field editor.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:// 可见范围
                    // No data or an empty "text" extra means nobody was picked explicitly, so the
                    // range falls back to all members and the list is cleared.
                    if (data == null) {
                        groupRelationList = null;
                        visibleRangeText.setText(R.string.publish_notice_members_all);
                        selectAll = true;
                        return;
                    }
                    String mca = data.getStringExtra("text");
                    if (StringUtil.isEmpty(mca)) {
                        groupRelationList = null;
                        visibleRangeText.setText(R.string.publish_notice_members_all);
                        selectAll = true;
                        return;
                    }
                    selectAll = data.getBooleanExtra("select_all", false);
                    groupRelationList = Utility.parseArrayList(mca, GroupRelationInfo.class);
                    // Both an explicit select-all and a list that parses to nothing count as all
                    // members; otherwise the label shows the count, e.g. three picked members fill
                    // the format with 3.
                    if (selectAll || groupRelationList == null || groupRelationList.isEmpty()) {
                        visibleRangeText.setText(R.string.publish_notice_members_all);
                        selectAll = true;
                    } else {
                        if(groupRelationList == null || groupRelationList.isEmpty() ){
                            visibleRangeText.setText("");
                        } else {
                            visibleRangeText.setText(getString(R.string.publish_notice_members_fmt, groupRelationList.size()));
                        }
                    }
                    break;

                case 2:
                    if (data == null) {
                        return;
                    }
                    // The "text" extra holds the questionnaire items as a JSON array.
                    String s = data.getStringExtra("text");
                    if (StringUtil.isNotEmpty(s)) {
                        questionGroups = Utility.parseArrayList(s, QuestionInfo.QuestionItem.class);
                        String fmt = getString(R.string.question_count_fmt);
                        String.format(fmt, "" + questionGroups.size());
                    } else {
                        questionGroups.clear();
                        getString(R.string.hint_optional);
                    }
                    break;

                case 3:
                    String zs = data.getStringExtra("text");
                    if (StringUtil.isEmpty(zs)) {
                        return;
                    }

                    // An empty parse blanks the label but keeps the earlier groupInfoList and
                    // selectAll unchanged.
                    List<GroupInfo> zsl = Utility.parseArrayList(zs, GroupInfo.class);
                    if (Utility.isEmpty(zsl)) {
                        visibleRangeText.setText("");
                    } else {
                        groupInfoList = zsl;
                        selectAll = data.getBooleanExtra("select_all", false);
                        if (selectAll) {
                            visibleRangeText.setText(R.string.all);
                        } else {
                            // Groups of type "3" or "4" are not counted, the same filter
                            // buildMessage uses for the share list; types "2", "3", "1" give a
                            // count of 2.
                            int count = 0;
                            for (GroupInfo info : groupInfoList
                                    ) {
                                if (!"3".equals(info.getGroupType()) && !"4".equals(info.getGroupType())) {
                                    count++;
                                }
                            }
                            if (count > 0) {
                                visibleRangeText.setText(
                                        getString(R.string.publish_school_notice_members_fmt, count));
                            } else {
                                visibleRangeText.setText("");
                            }
                        }
                    }

                    break;
                case 4:
                    // The field editor returns fields and questions under separate keys; a missing
                    // key keeps the current list, and the label shows how many field entries there
                    // are.
                    String json1 = data.getStringExtra("bunkey_meta_datas");
                    String json2 = data.getStringExtra("bunkey_questions");
                    if (json1 != null) {
                        mMetaDataList = Utility.parseArrayList(json1, MetaData.class);
                    }
                    if (json2 != null) {
                        questionGroups = Utility.parseArrayList(json2, QuestionInfo.QuestionItem.class);
                    }

                    if (mMetaDataList == null  ) {
                        messageCountText.setText(R.string.hint_optional);
                    } else {
                        String fmt = getString(R.string.item_count_fmt);
                        String count = String.format(fmt, "" + mMetaDataList.size());
                        messageCountText.setText(count);
                    }
                    break;

                case 5:
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fills the form from an existing message: title, start and end times, audit flag, fields and
     * questionnaire read from its JSON body.
     */
    @Override
    protected void submitMessage(@NonNull Message message) {
        String title=message.getTitle();
        titleEditText.setText(StringUtil.nullToEmpty(title));

        List<MsgTime> msgTime =message.getTimes();
        if (Utility.isNotEmpty((Collection) msgTime)){
            for (MsgTime time:msgTime
                 ) {
                String gmtTime=time.getSetTime();
                Date date=TimeFormatUtil.parseGmtTime(getActivity(),gmtTime);
                // Any time whose type is not "end" is treated as the start time.
                if ("end".equals(time.getType())){
                    showEndTime(date);
                }else{
                    showStartTime(date);
                }
            }

        }

        String msgjson=message.getJsonData();
        if (StringUtil.isNotEmpty(msgjson)){
            GroupEnrollment enrollment=GroupEnrollment.fromString(msgjson);
            String isAuditing=enrollment.getIsAudit();
            auditCheckBox.setChecked("1".equals(isAuditing) ? true : false);

            GroupEnrollment.EnrollTable enrollTable=enrollment.getEnrollTable();
            if (enrollTable!=null){
                mMetaDataList=enrollTable.getMetaDatas();
                GroupEnrollment.EnrollTable.EnrollQuestionnaire enrollQuestionnaire=enrollTable.getQuestionnaire();
                if (enrollQuestionnaire!=null){
                    questionGroups=enrollQuestionnaire.questions;
                    // A questionnaire with questions adds a marker field with id -1 labelled as
                    // the other option; buildMessage looks for this id to attach the questionnaire
                    // again. Four fields plus questions therefore show a count of 5.
                    if (Utility.isNotEmpty((Collection) questionGroups)) {
                        MetaData fillInInformationItem = new MetaData();
                        fillInInformationItem.setId(-1L);
                        fillInInformationItem.setKey(getString(R.string.other_option));
                        mMetaDataList.add(fillInInformationItem);
                    }
                }
                if (mMetaDataList!=null) {
                    String countFmt = getString(R.string.item_count_fmt);
                    String count = String.format(countFmt, "" + mMetaDataList.size());
                    messageCountText.setText(count);
                }else{
                    messageCountText.setText(R.string.hint_optional);
                }

            }
        }


    }

    /**
     * The title and end-date text count as unsaved content, besides whatever the parent checks.
     */
    @Override
    protected boolean hasContent() {
        return super.hasContent()
                || !StringUtil.isEmpty(titleEditText.getText().toString())
                || !StringUtil.isEmpty(dateText.getText().toString());
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        if (dateHourPicker != null) {
            // Hides the picker so the keyboard does not open on top of it.
            dateHourPicker.dismiss();// 键盘弹出时收起选择器
        }
    }

    @Override
    public void onClick(View v) {
        // Date rows leave the intent null, so the picker opens at the end of the method; the other
        // rows set an intent and the request code that onActivityResult expects.
        Intent intent = null;
        int requestCode = 1;
        int id = v.getId();

        if (id == R.id.publish_enter_date) {
            isPickingStartTime = false;
        } else if (id == R.id.publish_start_date){
            isPickingStartTime = true;
        } else if (id == R.id.publish_enter_message) { // 填写信息
            intent = PublishEnterSelectMessageFragment.newIntent(getActivity(), groupNumber, false,mMetaDataList , questionGroups);
            requestCode = 4;
        }  else if (id == R.id.publish_enter_visible_range) { // 可见范围
            // Group types "1" and "2" pick single members under request code 1; any other type
            // picks groups under request code 3.
            if ("1".equals(groupType) || "2".equals(groupType)) {
                ArrayList<String> selectedList = null;
                // Already chosen user ids are passed without duplicates so the picker can show
                // them as selected.
                if (groupRelationList != null && !groupRelationList.isEmpty()) {
                    selectedList = new ArrayList<>();
                    for (GroupRelationInfo info : groupRelationList) {
                        String userId = info.getUserId();
                        if (!selectedList.contains(userId)) {
                            selectedList.add(userId);
                        }
                    }
                }
                intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName,
                        true, selectedList, null);
                GroupMembers.putSelectType(intent, 6);
                GroupMembers.setMultiSelect(intent, true);
                GroupMembers.putShowSelectAll(intent, true);
            } else {
                ArrayList<Integer> relationList = null;
                if (groupInfoList != null) {
                    relationList = new ArrayList<>();
                    for (GroupInfo info : groupInfoList) {
                        // Group ids are narrowed to int and passed without duplicates; the third
                        // argument tells the picker whether no groups have been chosen yet.
                        Integer userId = info.getId().intValue();
                        if (!relationList.contains(userId)) {
                            relationList.add(userId);
                        }
                    }
                }

                intent = NormalActivity.createGroupSelectIntent(getActivity(), groupNumber, relationList == null);
                intent.putExtra("is_selected", relationList);
                requestCode = 3;
            }
        } else {
            // Unknown views go to the parent and return before the picker or
            // startActivityForResult is reached.
            super.onClick(v);
            return;
        }

        if (intent == null) {
            dateHourPicker.show();
        } else {
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Checks run in order: title, end-date text, then a non-empty field list, and only the first
     * failure shows a toast. After that, a true result from validateInput on the start date stops
     * the build with null, as does a null parent message.
     */
    @Override
    protected Message buildMessage(boolean saveAudio) {
        String title = titleEditText.getText().toString().trim();
        // 结束时间
        String date = dateText.getText().toString().trim();


        int errorId;
        if (StringUtil.isEmpty(title)) {
            errorId = R.string.publish_school_dll_err_empty_title;
        }else if(StringUtil.isEmpty(date)) {
            errorId = R.string.meeting_end_time_toast;
        }else if (Utility.isEmpty((Collection) this.mMetaDataList)) {
            errorId = R.string.publish_enter_message_hint;
        }else{
            if (validateInput(startDate,1,R.string.meeting_start_time)) {
                return null;
            }
            Message message = super.buildMessage(true);
            if (message == null) {
                return null;
            }
            message.setGroupNumber(groupNumber);
            Utility.fillSenderInfo(message);
            fillMessageInfo(message);
            message.setTitle(title);
            // The end time is added before the start time, and both are stored as GMT strings from
            // their Date millis.
            ArrayList<MsgTime> data = new ArrayList<>(2);

            MsgTime endTime=new MsgTime();
            endTime.setType("end");
            endTime.setSetTime(TimeFormatUtil.formatGmtMillis(getActivity(),endDate.getTime()));
            data.add(endTime);

            MsgTime startTime=new MsgTime();
            startTime.setType("start");
            startTime.setSetTime(TimeFormatUtil.formatGmtMillis(getActivity(),startDate.getTime()));
            data.add(startTime);

            message.setTimes(data);
            // A limited range builds the share list from picked members, with their own user type,
            // and from picked groups other than types "3" and "4", where type "2" becomes "class"
            // and others "group".
            if (!selectAll) {
                List<PraiseInfo> praiseInfoList = new ArrayList<>();
                if (groupRelationList != null) {
                    for (GroupRelationInfo groupRelationInfo : groupRelationList) {
                        PraiseInfo praiseInfo = new PraiseInfo();
                        praiseInfoList.add(praiseInfo);
                        praiseInfo.setUserId(groupRelationInfo.getUserId());
                        praiseInfo.setName(groupRelationInfo.getName());
                        praiseInfo.setAvatar(groupRelationInfo.getAvatar());
                        praiseInfo.setType("cc");
                        praiseInfo.setUserType(groupRelationInfo.getUserType());
                    }
                }
                if (groupInfoList != null) {
                    for (GroupInfo groupInfo : groupInfoList) {
                        String type = groupInfo.getGroupType();
                        if (!"3".equals(type) && !"4".equals(type)) {
                            PraiseInfo praiseInfo = new PraiseInfo();
                            praiseInfoList.add(praiseInfo);
                            praiseInfo.setUserId(groupInfo.getId());
                            praiseInfo.setName(groupInfo.getName());
                            praiseInfo.setType("cc");
                            praiseInfo.setUserType("2".equals(groupInfo.getGroupType()) ? "class" : "group");
                        }
                    }
                }
                message.setShareList(praiseInfoList);
                message.setVisibleLimited("1");
            }


            GroupEnrollment groupEnrollment = new GroupEnrollment();
            // The enrollment body stores the audit flag, the field list and, when present, the
            // questionnaire, then goes into the message as JSON.
            groupEnrollment.setIsAudit(auditCheckBox.isChecked() ? "1" : "0");

            GroupEnrollment.EnrollTable enrollTable =new GroupEnrollment.EnrollTable();
            if (Utility.isNotEmpty((Collection) mMetaDataList) ){
                for (MetaData metaData:mMetaDataList
                     ) {
                    // Only the first id -1 marker is used, and the questionnaire is attached only
                    // if there are questions; the field list is stored with the marker still in
                    // it.
                    if (metaData.getId()==-1) {
                        if (Utility.isNotEmpty((Collection) questionGroups)) {
                            GroupEnrollment.EnrollTable.EnrollQuestionnaire enrollQuestionnaire=
                                    new GroupEnrollment.EnrollTable.EnrollQuestionnaire(questionGroups);
                            enrollTable.setQuestionnaire(enrollQuestionnaire);

                        }
                        break;
                    }

                }
                enrollTable.setMetaDatas(mMetaDataList);
            }

            groupEnrollment.setEnrollTable(enrollTable);
            message.setJsonData(groupEnrollment.toJson());
            return message;
        }
        showShortToast(errorId);
        return null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binds the title, end date, start date, field count and visible-range rows, with this
        // fragment handling their clicks.
        titleEditText = (EditText) UIAction.bindRequiredItem(view, R.id.publish_enter_title, R.string.questionnaire_title,
                false);
        dateText = UIAction.bindRequiredValueItem(view, R.id.publish_enter_date, R.string.publish_task_time, this, false);
        startDateText=UIAction.bindRequiredValueItem(view,R.id.publish_start_date,R.string.meeting_start_time, this,false);

        messageCountText = UIAction.bindRequiredValueItem(view, R.id.publish_enter_message,
                R.string.publish_enter_messages, this, false);

        // Class or member groups ("1" or "2") start with the all-members label; other types start
        // with the plain all label.
        int strId = R.string.all;
        if ("1".equals(groupType) || "2".equals(groupType)) {
            strId = R.string.publish_notice_members_all;
        }
        visibleRangeText = UIAction.bindRightAlignedClickItem(view, R.id.publish_enter_visible_range,
                R.string.publish_enter_visible_range, this);
        visibleRangeText.setText(strId);

        View auditionView = view.findViewById(R.id.publish_enter_auditing);
        TextView textView = (TextView) auditionView.findViewById(R.id.key);
        textView.setText(R.string.are_you_audit);

        auditCheckBox = (CheckBox) auditionView.findViewById(R.id.chk_is_work_on);
        auditCheckBox.setChecked(true);

        // The picker starts at the current time and reports confirm and cancel back to this
        // fragment.
        dateHourPicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        dateHourPicker.setDate(new Date());
        dateHourPicker.setPickerEventListener(this);

        resetVoiceInput();
        messageBar.setPickImageVisibility(View.VISIBLE);
        messageBar.setFileVisibility(View.VISIBLE);

        // A new enrollment starts now by default, which is why startDate is non-null before any
        // pick.
        showStartTime(new Date());

    }

    @Override
    public void onConfirm() {
        Date now = new Date();
        Date reportDate=dateHourPicker.getDate();
        if (reportDate != null ) {
            if (reportDate.before(now)
                    || (isPickingStartTime && endDate != null && reportDate.after(endDate))
                    || (!isPickingStartTime && startDate != null && reportDate.before(startDate))) {
                showShortToast(getString(R.string.end_time_toast));
                return;
            } else if (isPickingStartTime) {
                showStartTime(reportDate);
            }else{
                showEndTime(reportDate);
            }
        }

        // Reached after a valid pick or a null date, and both close the picker.
        dateHourPicker.hide();
    }

    @Override
    public void onCancel() {
        dateHourPicker.hide();
    }

    /**
     * Keeps endDate and its label in step, since buildMessage checks the label but formats the
     * Date.
     */
    private void showEndTime (Date date) {
        endDate = date;
        dateText.setText(TimeFormatUtil.formatRelativeDateTime(getActivity(),endDate.getTime()));
    }

    /**
     * Keeps startDate and its label in step.
     */
    private void showStartTime (Date date) {
        startDateText.setText(TimeFormatUtil.formatRelativeDateTime(getActivity(),date.getTime()));
        startDate = date;
    }


// >>>> 重载附件处理  ----------------------------------------------------------------------------------
    boolean pendingSubmit = false;
    /**
     * Local paths handed to the uploader, with each path as both key and value.
     */
    private HashMap<String, String> localMediaMap;
    /**
     * Upload result keyed by local path, giving the server id and view path for each file.
     */
    private HashMap<String, FileResp.FileInfo> mediaInfoMap;
    boolean mediaUploaded = false;
    /**
     * Fields to fill in; after loading or editing it can include the id -1 questionnaire marker.
     */
    private List<MetaData> mMetaDataList;

    @Override
    protected void doSend() {
        pendingSubmit = true;

        if (!startMediaUpload()) {
            super.doSend();
        }
    }

    @Override
    protected void submitTemplate(int msgType) {
        pendingSubmit = false;

        if (!startMediaUpload()) {
            super.submitTemplate(msgType);
        }
    }

    /**
     * Collects local files from each question's media and from every option's media. A true return
     * means an upload has started and the caller must not continue; its callback resumes the send
     * or save.
     */
    private boolean startMediaUpload() {
        HashMap<String, String> mediaMap = new HashMap<>();

        if (Utility.isNotEmpty((Collection) questionGroups  )) {

            showProgress(R.string.submitting_data, true);
            List<QuestionInfo.QuestionItem> questionItems = questionGroups;
            for (final QuestionInfo.QuestionItem item : questionItems) {
                collectLocalFiles(item.getMedias(), mediaMap);

                List<QuestionInfo.QuestionOption> optionList = item.getOptions();
                if (optionList != null && !optionList.isEmpty()) {
                    for (QuestionInfo.QuestionOption option : optionList) {
                        collectLocalFiles(option.getMedias(), mediaMap);
                    }
                }
            }

        }

        if (Utility.isMapNotEmpty(mediaMap)) {
            uploadMedia(mediaMap);
            return true;
        }
        return false;
    }


    /**
     * Only entries whose file id is an existing file are added, so ids that are not local paths
     * are skipped and repeated paths are added once.
     */
    private void collectLocalFiles(List<Media> mediaList, HashMap<String, String> outMap) {
        if (mediaList == null || mediaList.isEmpty()) {
            return;
        }
        for (Media media : mediaList) {
            String path = media.getFileId();
            File f = new File(path);
            if (f.exists() && !outMap.containsKey(path)) {
                outMap.put(path, path);
            }
        }
    }


    /**
     * On success each question and option media whose file id matches an uploaded path gets the
     * server id and view path, then the pending action resumes. On failure a toast is shown, the
     * progress is hidden and nothing is sent.
     */
    private void uploadMedia(HashMap<String, String> allFiles) {
        this.localMediaMap = allFiles;
        new RelationLoader(getActivity(), this, localMediaMap, new RelationLoader.ResultCallback() {
            @Override
            public void onResultsLoaded(HashMap<String, FileResp.FileInfo> result) {
                mediaInfoMap = result;
                List<QuestionInfo.QuestionItem> questionItems = questionGroups;

                if (questionItems == null) {
                    dismissProgress();
                    return;
                }
                for (final QuestionInfo.QuestionItem item : questionItems) {
                    List<Media> medias = item.getMedias();
                    if (medias != null && !medias.isEmpty()) {
                        for (Media media : medias) {
                            String mediaPath = media.getFileId();
                            if (mediaInfoMap != null && mediaInfoMap.containsKey(mediaPath)) {
                                FileResp.FileInfo info = mediaInfoMap.get(mediaPath);
                                if (info != null) {
                                    media.setFileId(info.getId());
                                    media.setUrl(info.getViewpath());
                                }
                            }
                        }
                    }

                    List<QuestionInfo.QuestionOption> optionList = item.getOptions();
                    if (optionList != null && !optionList.isEmpty()) {
                        for (QuestionInfo.QuestionOption option : optionList) {
                            List<Media> optMedias = option.getMedias();
                            if (optMedias != null && !optMedias.isEmpty()) {
                                for (Media media : optMedias) {
                                    String mediaPath = media.getFileId();
                                    if (mediaInfoMap != null && mediaInfoMap.containsKey(mediaPath)) {
                                        FileResp.FileInfo info = mediaInfoMap.get(mediaPath);
                                        if (info != null) {
                                            media.setFileId(info.getId());
                                            media.setUrl(info.getViewpath());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                mediaUploaded = true;
                // pendingSubmit, set by doSend or submitTemplate, decides which parent action
                // resumes after the upload.
                if (pendingSubmit) {
                    PublishEnterNewFragment.super.doSend();
                } else {
                    PublishEnterNewFragment.super.submitTemplate(2);
                }
            }

            @Override
            public void onFailed() {
                showShortToast(R.string.action_failed);
                dismissProgress();
            }
        });
    }
// <<<< 重载附件处理  ----------------------------------------------------------------------------------
}
