/*
 * Collects a leave request (leave person, approver, leave type with optional symptoms, and a start
 * and end day each tied to a class hour) and publishes it as a group message. On activity creation
 * it reads cached leave categories and requests fresh ones, then loads the class-hour schedule
 * (cache first, then network) and hands it to the shared date picker. Row clicks open the date
 * picker, the category picker or member and symptom screens. Their results come back through
 * onConfirm, onOptionSelected and onActivityResult and are stored in fields. doSend validates
 * those fields, packs them into a LeaveMessageData and publishes it. Network replies arrive in
 * onRequestResponse through a WeakRefResponseListener.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.region.model.HealthRecord;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.LeaveMessageData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MsgTime;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.TimeData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.SelectSymptom;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.ui.view.picker.PickerBase.PickerEventListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * 发布请假
 */
@FragmentName("PublishLeaveNewFragment")
public class PublishLeaveNewFragment extends BaseContentFragment implements PickerEventListener, OptionPicker.OnOptionSelectedListener {

    /**
     * One picker serves both the start and the end row; selectingStart tells onConfirm which of
     * the two a confirmation belongs to.
     */
    private DateHourPicker datePicker;

    private TextView leavePersonText;
    private TextView approverText;
    private TextView leaveTypeText;
    private TextView startTimeText;
    private TextView endTimeText;

    /**
     * Stays null until a cached or downloaded schedule arrives. While it is null, the start and
     * end rows refuse to open the picker.
     */
    private TimeData schedule;

    /**
     * Set by onClick before the picker is shown and read by onConfirm to route the picked value.
     */
    private boolean selectingStart;

    /**
     * Filled from the member picker result (request 402), or fixed to the current user in
     * onActivityCreated when that user's role is "4". doSend reads its user id.
     */
    private GroupRelationInfo leavePerson;

    /**
     * Created on the first category selection and then enriched by the symptom result. doSend
     * quietly does nothing while it is null, and it is sent as one JSON row of the message table.
     */
    private HealthRecord leaveDetail;

    /**
     * Starts from the cache and is replaced by a reply only when that reply holds a non-empty
     * list. restoreDraft shows nothing while it is null or empty.
     */
    private ArrayList<CategoryResp.Category> categories;

    /**
     * Needed by the symptom result (request 403), which is ignored without it. It is cleared when
     * the symptom screen returns without RESULT_OK.
     */
    private CategoryResp.Category selectedCategory;

    private ArrayList<GroupRelationInfo> approvers;

    private GroupRelationInfo approver;

    /**
     * Holds the last symptom list returned, so the next symptom screen opens with those ids,
     * temperature and remark preselected.
     */
    private ArrayList<CategoryResp.Category> symptomCategories;

    /**
     * Built lazily in restoreDraft and compared by identity in onOptionSelected.
     */
    private OptionPicker categoryPicker;

    /**
     * Paired with startDate. Both are set together in onConfirm, and doSend sends its name and
     * section index.
     */
    private TimeData.TimeSlot startClassHour;

    /**
     * Paired with endDate, which onConfirm builds from this slot's end time.
     */
    private TimeData.TimeSlot endClassHour;

    /**
     * startDate is the picked day plus the start time of startClassHour. endDate is the picked day
     * plus the end time of endClassHour. Both have minute precision so that the order checks
     * compare class hours, not the picker's time of day.
     */
    private Date startDate, endDate;

    /**
     * The confirmation dialog built by showKeyboard for ranges longer than a week. It is built
     * once and reused until onDestroyView drops it.
     */
    private MessageDialog loadingDialog;

    /**
     * Kept so onActivityCreated, which runs after onViewCreated, can disable the row when the
     * leave person is fixed.
     */
    private View leavePersonItem;

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_leave;
    }

    @Override
    protected int getTitleRes() {
        return R.string.leave_title;
    }

    @Override
    protected int getHintRes() {
        return R.string.leave_content_hint;
    }


    /**
     * Binds each row's label, value view and click handler. The leave person row gets a click
     * handler only when the group type is not "5"; for type "5" only its arrow is hidden.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View leavePerson = view.findViewById(R.id.leave_person_item);
        String type = getGroupType();
        if (!"5".equals(type)) {
            leavePerson.setOnClickListener(this);
        } else {
            leavePerson.findViewById(R.id.arrow).setVisibility(View.GONE);
        }
        leavePersonItem = leavePerson;
        UIAction.setKeyTextRes(leavePerson, R.string.leave_person_title);
        leavePersonText = (TextView) leavePerson.findViewById(R.id.value);

        View leaveType = view.findViewById(R.id.leave_type_item);
        leaveType.setOnClickListener(this);
        UIAction.setKeyTextRes(leaveType, R.string.leave_type_title);
        leaveTypeText = (TextView) leaveType.findViewById(R.id.value);
        leaveTypeText.setSingleLine(true);
        leaveTypeText.setTextColor(getResources().getColor(R.color.text_warn));

        View startTime = view.findViewById(R.id.start_time_item);
        startTime.setOnClickListener(this);
        UIAction.setKeyTextRes(startTime, R.string.leave_start_time);
        startTimeText = (TextView) startTime.findViewById(R.id.value);
        View endTime = view.findViewById(R.id.end_time_item);
        endTime.setOnClickListener(this);
        UIAction.setKeyTextRes(endTime, R.string.leave_end_time);
        endTimeText = (TextView) endTime.findViewById(R.id.value);

        // The picker allows future days, hides the hour column and selects class hours instead.
        // The class hour list itself arrives later through applySchedule.
        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        datePicker.setSelectFutureEnabled(true);
        datePicker.setPickerEventListener(this);
        datePicker.setHourEnabled(false);
        datePicker.setClassHourEnadle(true);
        View approver = view.findViewById(R.id.approveor_item);
        approver.setOnClickListener(this);
        ((TextView) approver.findViewById(R.id.key)).setText(R.string.publish_approval_person);
        approverText = (TextView) approver.findViewById(R.id.value);
    }

    /**
     * Reads the cached category list (category type "25") and asks for a refresh, passing the
     * cached timestamp, or 0 when there is no cache or no timestamp. It then loads the schedule
     * through clearGridDeleteMode. If the current user's latest member record has role "4", it
     * locks the leave person row to that user.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        String categoryJsonKey = CategoryRequestManager.buildFileName(userId, null, null, "25", null, null, null, null);
        CategoryResp categoryResp = Utility.readCacheFile(getActivity(), getCurrentUserId(), categoryJsonKey, CategoryResp.class);
        long lastCacheTime = 0;
        if (categoryResp != null) {
            if (categoryResp.getLastTime() != null) {
                lastCacheTime = categoryResp.getLastTime();
            }
            categories = categoryResp.getCategories();
        }
        ensureHandler();
        // Uses the application context so the manager does not hold the activity. The reply is
        // handled as request 1280 in onRequestResponse.
        CategoryRequestManager manager = new CategoryRequestManager(getActivity().getApplicationContext());
        manager.getCategoryListDefault(userId, lastCacheTime,
                "25", new WeakRefResponseListener(this));

        clearGridDeleteMode();
        ContentQueries.GroupMember leave = ContentQueries.GroupMember.findLatestMember(getActivity(), getGroupNumber(), userId, userId);
        // Only role "4" locks the row. Other roles keep leavePerson null until the member picker
        // returns a choice.
        if (leave != null && "4".equals(leave.getRole())) {
            leavePersonItem.setClickable(false);
            leavePersonItem.findViewById(R.id.arrow).setVisibility(View.GONE);
            leavePersonText.setText(StringUtils.nullToEmpty(leave.getName()));
            leavePerson = new GroupRelationInfo();
            leavePerson.setUserId(leave.getUserId());
            leavePerson.setName(leave.getName());
        }
    }


    /**
     * The start and end branches prepare the picker and fall through to show it at the bottom.
     * Every other branch returns early, so the picker is shown only for those two rows.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        Date seedDate = null;
        if (viewId == R.id.start_time_item) {
            selectingStart = true;
            // Without a schedule there are no class hours to pick, so the click shows a toast and
            // triggers another schedule load instead of opening the picker.
            if (schedule == null) {
                showShortToast(R.string.not_get_schedule_info);
                clearGridDeleteMode();
                return;
            }
            // Reopening the start row shows the previous start. The first time, it shows today.
            seedDate = startDate;
            if (seedDate == null) {
                seedDate = new Date();
            }
            datePicker.setTitleText(getString(R.string.leave_start_time));
            datePicker.setDate(seedDate);
        } else if (viewId == R.id.end_time_item) {
            selectingStart = false;
            // An end can only be chosen after a start. The end is seeded from the start's day and
            // then checked against it in onConfirm.
            if (startDate == null && startClassHour == null) {
                showShortToast(R.string.meeting_start_time_toast);
                return;
            }
            if (schedule == null) {
                showShortToast(R.string.not_get_schedule_info);
                clearGridDeleteMode();
                return;
            }

            // When no end exists yet, the picker opens on the start's day. The Calendar round trip
            // yields a Date of the same instant, so the picker gets its own object rather than the
            // field itself.
            Date d = endDate;
            if (d == null) {
                Calendar c = Calendar.getInstance();
                c.setTime(startDate);
                seedDate = c.getTime();
            } else {
                seedDate = d;
            }
            datePicker.setTitleText(getString(R.string.leave_end_time));
            datePicker.setDate(seedDate);
            // Runs after setDate, so the picker's class hour selection for an end defaults to the
            // day's last class hour.
            datePicker.selectLastClassHour();
        } else if (viewId == R.id.leave_person_item) {
            // Passes the current leave person's id, if any, so the member picker opens with that
            // person preselected. The result returns as request 402.
            ArrayList<String> userIds = null;
            if (leavePerson != null) {
                userIds = new ArrayList<>();
                userIds.add(String.valueOf(leavePerson.getUserId()));
            }
            Intent intent = GroupMembers.newPickerIntent(getActivity(), getGroupId(), getGroupNumber(), getGroupName(), false, userIds, null);
            GroupMembers.putSelectType(intent, 4);
            startActivityForResult(intent, 402);
            datePicker.hide();
            return;
        } else if (viewId == R.id.leave_type_item) {
            datePicker.hide();
            restoreDraft();
            return;
        } else if (viewId == R.id.approveor_item) {
            // Opens the member picker with select type 14. The chosen approver returns as request
            // 426.
            Intent intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, false, GroupRelationInfo.getUserIds(approvers), null);
            GroupMembers.putSelectType(intent, 14);
            startActivityForResult(intent, 426);
            return;
        } else {
            super.onClick(v);
            return;
        }
        datePicker.show();
    }

    /**
     * Reads the picked day and class hour; either one being null ends the call without change. A
     * start is stored only if it lies strictly before an existing end. An end is stored only if
     * its slot end lies strictly after the start. For example, a start of 08:00 and an end slot
     * ending 08:45 on the same day is accepted, while an end slot ending at 08:00 or earlier gives
     * the end-before-start toast. Any rejected pick keeps the picker open.
     */
    @Override
    public void onConfirm() {
        if (datePicker == null) {
            return;
        }
        Date date = datePicker.getDate();
        if (date == null) {
            return;
        }

        TimeData.TimeSlot item = datePicker.getSelectData();
        if (item == null) {
            return;
        }

        int errorStrId;
        if (selectingStart) {
            // A start is accepted only when no end is chosen yet or the end is strictly after the
            // picked day and class-hour start. When an end exists, an equal or later start falls
            // through to the toast below and nothing changes.
            Date pickedStart = TimeFormatUtil.parseDateMinute(TimeFormatUtil.formatDateOnly(date) + " " + StringUtils.nullToEmpty(item.getStart()));
            if (endDate == null || pickedStart.before(endDate)) {
                datePicker.hide();
                // The picked day is kept first so the label can be formatted. It is then replaced
                // by the minute-precision time built two lines below.
                startDate = date;
                startClassHour = item;
                // Labels omit the year only for dates in the current year, followed by the class
                // hour's name.
                startTimeText.setText(new StringBuilder((TimeFormatUtil.isThisYear(startDate) ? TimeFormatUtil.formatMonthDayString(startDate) : TimeFormatUtil.formatDateOnly(startDate)))
                        .append(" ").append(StringUtils.nullToEmpty(startClassHour.getName()))
                        .toString());
                startDate = TimeFormatUtil.parseDateMinute(TimeFormatUtil.formatDateOnly(startDate) + " " + StringUtils.nullToEmpty(startClassHour.getStart()));
                return;
            }
            errorStrId = R.string.meeting_start_before_end_toast;
        } else {
            if (startDate == null) {
                return;
            }
            // The end uses the slot's end time while the start uses the slot's start time.
            // Choosing the same single class hour for both therefore still gives an end after the
            // start.
            Date pickedEnd = TimeFormatUtil.parseDateMinute(TimeFormatUtil.formatDateOnly(date) + " " + StringUtils.nullToEmpty(item.getEnd()));
            if (startDate.equals(pickedEnd) || pickedEnd.before(startDate)) {
                errorStrId = R.string.meeting_end_before_start_toast;
            } else {
                endDate = pickedEnd;
                endClassHour = item;
                // endDate and endClassHour are already stored at this point. For ranges over a
                // week, the label is updated only when the dialog's continue button is pressed.
                if (TimeFormatUtil.isMoreThanWeek(startDate, endDate)) {
                    showKeyboard();
                } else {
                    datePicker.hide();
                    endTimeText.setText(new StringBuilder(TimeFormatUtil.isThisYear(endDate) ? TimeFormatUtil.formatMonthDayString(endDate) : TimeFormatUtil.formatDateOnly(endDate))
                            .append(" ").append(StringUtils.nullToEmpty(endClassHour.getName()))
                            .toString());
                }
                return;
            }
        }
        showShortToast(errorStrId);
    }

    /**
     * Ignores other pickers and the cancel item, which restoreDraft creates with id 100. A chosen
     * category sets the record's type. Status "2" opens the symptom screen, whose result (request
     * 403) builds the description. Status "3" uses the category name directly. Any other status
     * only sets the type and leaves the label unchanged.
     */
    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        if (picker != categoryPicker) {
            return;
        }
        int id = item.getId();
        if (id == 100) {
            return;
        }

        CategoryResp.Category category = (CategoryResp.Category) item.getData();
        if (category == null) {
            return;
        }
        selectedCategory = category;
        if (leaveDetail == null) {
            leaveDetail = new HealthRecord();
        }
        leaveDetail.setType(category.getType());

        String selectStatus = category.getStatus();
        if ("2".equals(selectStatus)) {
            ArrayList<String> userIds = null;
            // Starts from the default temperature and an empty remark. A previously chosen symptom
            // with status "2" overrides the temperature with its extension, and one with status
            // "5" supplies the remark.
            String temperature = getString(R.string.default_temperature);
            String temperatureDescription = "";
            if (symptomCategories != null && !symptomCategories.isEmpty()) {
                // Despite its name, this list carries the previously chosen symptom category ids
                // so the symptom screen can preselect them. Symptoms without an id are skipped.
                userIds = new ArrayList<>();
                for (CategoryResp.Category c : symptomCategories) {
                    if (c.getId() == null) {
                        continue;
                    }
                    userIds.add(String.valueOf(c.getId()));
                    if ("2".equals(c.getStatus())) {
                        temperature = c.getExtension();
                    }
                    if ("5".equals(c.getStatus())) {
                        temperatureDescription = c.getExtension();
                    }
                }
            }
            Intent intent = SelectSymptom.createIntent(getActivity(), userIds, getGroupNumber(), getString(R.string.symptom_title));
            SelectSymptom.setAttendance(intent, true);
            SelectSymptom.setData(intent, temperature);
            SelectSymptom.setRemark(intent, temperatureDescription);
            SelectSymptom.setExtraLeave(intent, true);
            startActivityForResult(intent, 403);
        } else if ("3".equals(selectStatus)) {
            leaveTypeText.setText(StringUtils.nullToEmpty(category.getName()));
            leaveDetail.setDescription(StringUtils.nullToEmpty(category.getName()));
        }
    }

    /**
     * Keeps the date picker from staying open under the soft keyboard.
     */
    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        datePicker.hide();
    }

    @Override
    public void onCancel() {
        PickerBase picker = datePicker;
        if (picker != null) {
            picker.hide();
        }
    }

    /**
     * Ignores results arriving after the fragment is detached. A non-OK symptom result clears the
     * chosen category and its label, so the leave type must be picked again. All non-OK results
     * are also passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            if (403 == requestCode) {
                selectedCategory = null;
                leaveTypeText.setText("");
            }
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // The member picker returns the chosen person as JSON in the "text" extra. JSON that
            // cannot be parsed clears the label and leaves leavePerson null, while an empty extra
            // keeps the previous choice.
            case 402: {
                if (data == null) {
                    return;
                }
                String list = data.getStringExtra("text");
                if (StringUtils.isEmpty(list)) {
                    return;
                }
                leavePerson = GroupRelationInfo.fromJson(list);
                if (leavePerson == null) {
                    leavePersonText.setText("");
                    return;
                }
                leavePersonText.setText(StringUtils.nullToEmpty(leavePerson.getName()));
            }
            return;
            // The symptom screen returns a JSON array of categories in "text". A parse failure is
            // only logged and is treated like an empty selection.
            case 403: {
                if (data == null) {
                    return;
                }
                if (selectedCategory == null) {
                    return;
                }
                String selectSymptoms = data.getStringExtra("text");
                ArrayList<CategoryResp.Category> selectList = null;
                if (!StringUtils.isEmpty(selectSymptoms)) {
                    try {
                        Type type = new TypeToken<ArrayList<CategoryResp.Category>>() {
                        }.getType();
                        Gson gson = GsonUtil.getGson();
                        selectList = gson.fromJson(selectSymptoms, type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                symptomCategories = selectList;
                // With no symptoms the label is cleared even though the description falls back to
                // the category name. doSend will therefore ask for a leave type again.
                if (symptomCategories == null || symptomCategories.isEmpty()) {
                    leaveTypeText.setText("");
                    leaveDetail.setDescription(StringUtils.nullToEmpty(selectedCategory.getName()));
                    leaveDetail.setCategoryIds("");
                    return;
                }
                // Builds "category：symptom、symptom" and a comma-joined id list. For example,
                // category A with symptoms B (id 1) and C (id 2) gives "A：B、C" and "1,2". The
                // trailing "、" and "," are removed afterwards, which is safe because the list is
                // non-empty here. Status "2" symptoms are shown through the temperature format,
                // and status "5" ones show their extension and also set the temperature
                // description.
                StringBuilder sb = new StringBuilder();
                StringBuilder idsBuilder = new StringBuilder();
                sb.append(StringUtils.nullToEmpty(selectedCategory.getName()));
                sb.append("：");
                for (CategoryResp.Category c : symptomCategories) {
                    String status = c.getStatus();
                    String text;
                    if ("2".equals(status)) {
                        text = getString(R.string.temperature_name_fmt, c.getName(), c.getExtension());
                        sb.append(text);
                    } else if ("5".equals(status)) {
                        text = StringUtils.nullToEmpty(c.getExtension());
                        sb.append(text);
                        leaveDetail.setTemperatureDescription(text);
                    } else {
                        text = StringUtils.nullToEmpty(c.getName());
                        sb.append(text);
                    }

                    sb.append("、");
                    idsBuilder.append(String.valueOf(c.getId()))
                            .append(",");
                }
                sb.deleteCharAt(sb.length() - 1);
                idsBuilder.deleteCharAt(idsBuilder.length() - 1);
                //诊断原因字段
                if (data.hasExtra("diagnosisCauseId")) {
                    String id = data.getStringExtra("diagnosisCauseId");
                    String text = data.getStringExtra("diagnosisCauseText");
                    String status = data.getStringExtra("status");
                    if (!StringUtils.isEmpty(text)) {
                        String s = StringUtils.nullToEmpty(text);
                        sb.append(getString(R.string.leave_diagonse_fmt, s));
                    }
                    if (!StringUtils.isEmpty(id)) {
                        leaveDetail.setDiagnosisCauseId(id);
                    }
                    if ("7".equals(status)) {
                        leaveDetail.setDiagnosisCauseText(StringUtils.nullToEmpty(text));
                    }
                }
                leaveDetail.setDescription(sb.toString());
                leaveDetail.setCategoryIds(idsBuilder.toString());
                leaveTypeText.setText(leaveDetail.getDescription());
                return;
            }
            // The approver returns as JSON in "text". An empty or unparsable result keeps the
            // previous approver and label.
            case 426: {
                if (data == null) {
                    return;
                }
                String list = data.getStringExtra("text");
                if (StringUtils.isEmpty(list)) {
                    return;
                }
                approver = GroupRelationInfo.fromJson(list);
                if (approver == null) {
                    return;
                }
                approverText.setText(StringUtils.nullToEmpty(approver.getName()));
                return;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Any filled label, either date, or content known to the base class counts as content.
     */
    @Override
    protected boolean hasContent() {
        return !StringUtils.isEmpty(leavePersonText.getText().toString().trim())
                || !StringUtils.isEmpty(leaveTypeText.getText().toString().trim())
                || startDate != null
                || endDate != null
                || super.hasContent();
    }

    protected boolean supportsAttachments() {
        return false;
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }

    /**
     * Checks the fields in a fixed order (leave person, approver, leave type, start, end) and
     * shows the first missing item as a toast. It then fills the leave record, moves any typed
     * text from the message into that record, and builds a LeaveMessageData with the record as a
     * single table row. The data also carries GMT start and end times, class hour section numbers
     * and the approver as receiver. The publish reply comes back through onRequestResponse.
     */
    @Override
    protected void doSend() {
        if (StringUtils.isEmpty(leavePersonText.getText().toString())) {
            showShortToast(R.string.leave_person_tip);
            return;
        }
        if (StringUtils.isEmpty(approverText.getText().toString())) {
            showShortToast(R.string.please_selected_approval_person);
            return;
        }
        if (StringUtils.isEmpty(leaveTypeText.getText().toString())) {
            showShortToast(R.string.leave_type_tip);
            return;
        }

        if (startDate == null && startClassHour == null) {
            showShortToast(R.string.meeting_start_time_toast);
            return;
        }
        if (endDate == null && endClassHour == null) {
            showShortToast(R.string.meeting_end_time_toast);
            return;
        }

        if (leaveDetail == null) {
            return;
        }
        // Long.valueOf on the string form of the leave person's id.
        leaveDetail.setUserId(Long.valueOf(leavePerson.getUserId()));
        leaveDetail.setUserName(StringUtils.nullToEmpty(leavePerson.getName()));
        // buildMessage is passed true, and a null result ends sending.
        Message message = buildMessage(true);
        if (message == null) {
            return;
        }
        hideKeyboard();
        // The typed body travels inside the leave record, so it is cleared from the message to
        // avoid sending it twice.
        if (!StringUtils.isEmpty(message.getContent())) {
            leaveDetail.setContent(message.getContent());
            message.setContent((String) null);
        }
        LeaveMessageData data = new LeaveMessageData();
        // The table holds one string: the leave record's JSON. The list is named userIds but
        // carries only that JSON.
        cn.soldalix.groups.logic.transport.data.Message.Table table = new cn.soldalix.groups.logic.transport.data.Message.Table();
        List<String> userIds = new ArrayList<>();
        userIds.add(leaveDetail.toJson());
        table.setData(userIds);
        data.setTable(table);
        // 群号
        data.setGroupNumber(getGroupNumber());
        // 客户端消息ID
        data.setClientMsgId(MessageManager.randomId());

        fillMessageInfo(data);
        Utility.fillSenderInfo(data);

        data.setMessageType(getMessageType());
        // Each MsgTime is added only for a non-null date, typed "start" or "end", and formatted as
        // GMT.
        List<MsgTime> msgTimes = new ArrayList<>();
        if (startDate != null) {
            MsgTime start = new MsgTime();
            start.setType("start");
            start.setSetTime(TimeFormatUtil.formatGmtDateTime(getActivity(), startDate));
            msgTimes.add(start);

        }
        if (endDate != null) {
            MsgTime end = new MsgTime();
            end.setType("end");
            end.setSetTime(TimeFormatUtil.formatGmtDateTime(getActivity(), endDate));
            msgTimes.add(end);
        }
        data.setTimes(msgTimes);
        List<LeaveMessageData.LeaveTime> leaveTimes = new ArrayList<>();
        // Class hours are sent by name and section index as text, separately from the exact times
        // above.
        if (startClassHour != null) {
            LeaveMessageData.LeaveTime start = new LeaveMessageData.LeaveTime();
            start.setName(startClassHour.getName());
            start.setNumber(String.valueOf(startClassHour.getSectionIndex()));
            start.setType("start");
            leaveTimes.add(start);
        }
        if (endClassHour != null) {
            LeaveMessageData.LeaveTime end = new LeaveMessageData.LeaveTime();
            end.setName(endClassHour.getName());
            end.setNumber(String.valueOf(endClassHour.getSectionIndex()));
            end.setType("end");
            leaveTimes.add(end);
        }
        data.setLeaveTimes(leaveTimes);
        //接收人列表
        if (approver != null) {
            LinkedList<PraiseInfo> userInfoList = new LinkedList<>();
            PraiseInfo userInfo = new PraiseInfo();
            userInfo.setUserId(approver.getUserId());
            userInfo.setName(approver.getName());
            userInfo.setAvatar(approver.getAvatar());
            userInfo.setType("to");
            userInfo.setUserType(approver.getUserType());
            userInfoList.add(userInfo);
            data.setReceivers(userInfoList);
        }
        ensureHandler();
        // The loading indicator is not dismissed here.
        showLoadingWithId(R.string.submitting_data, false);
        MessageManager.getInstance(getActivity().getApplicationContext())
                .publishGroupMessage3(data, getCurrentUserId(), true,
                        new WeakRefResponseListener(this));
    }

    /**
     * Shows the long-range confirmation; it returns at once if the dialog is already showing. The
     * continue button reads endDate and endClassHour when clicked, so the reused dialog always
     * labels the latest end. The cancel button has no listener.
     */
    private void showKeyboard() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = UIAction.createDialog((Context) getActivity());
            loadingDialog.setMaxProgress(R.string.leave_time_more_than_a_week);
            loadingDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.meeting_continue),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (endTimeText != null) {
                                endTimeText.setText(new StringBuilder((TimeFormatUtil.isThisYear(endDate) ? TimeFormatUtil.formatMonthDayString(endDate) : TimeFormatUtil.formatDateOnly(endDate)))
                                        .append(" ").append(StringUtils.nullToEmpty(endClassHour.getName()))
                                        .toString());
                            }
                            if (datePicker != null) {
                                datePicker.hide();
                            }
                        }
                    });
            loadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.meeting_cancel), null);
        }
        loadingDialog.show();
    }

    /**
     * Dismisses the dialog and drops it so a later view builds a fresh one bound to its new text
     * views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    /**
     * Despite its name, loads the class-hour schedule. It looks up the current group's parent id
     * and returns without loading when there is none. Otherwise it takes the number of the last
     * group in the listed groups sharing that parent, falling back to this group's number. It
     * applies any cached schedule at once and then requests a fresh one, handled as request 1302.
     */
    private void clearGridDeleteMode() {
        ContentQueries.GroupInfo2 group = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
        String parentId = group.getPId();
        if (StringUtils.isEmpty(parentId)) {
            return;
        }
        ArrayList<ContentQueries.GroupInfo2> groups = ContentQueries.GroupInfo2.getFiveTypeList(getActivity(), ClassTreeContract.GUris.gUri, getCurrentUserId());
        // This local groupNumber shadows the field, which is why the fallback below reads
        // this.groupNumber.
        String groupNumber = null;
        if (groups != null && !groups.isEmpty()) {
            for (ContentQueries.GroupInfo2 g : groups) {
                if (StringUtils.isEmpty(g.getPId())) {
                    continue;
                }
                if (StringUtils.isEqual(g.getPId(), parentId)) {
                    groupNumber = g.getNumber();
                }
            }
        }
        if (StringUtils.isEmpty(groupNumber)) {
            groupNumber = this.groupNumber;
        }

        String scheduleJsonKey = CategoryRequestManager.buildFileName(getCurrentUserId(), groupNumber, "", "schedule_infos", "", "", "", "");
        TimeData timeData = Utility.readCacheFile(getActivity(), getCurrentUserId(), scheduleJsonKey, TimeData.class);
        if (timeData != null) {
            schedule = timeData;
            applySchedule(schedule);
        }
        new CategoryRequestManager(getActivity().getApplicationContext())
                .getScheduleInfos(getCurrentUserId(), "schedule_infos", groupNumber, true,
                        new WeakRefResponseListener(this));
    }

    /**
     * Despite its name, opens the leave-type picker. It lists every cached category except the
     * currently selected one, followed by a cancel item with id 100 that onOptionSelected ignores.
     * With no categories, it returns without showing anything.
     */
    private void restoreDraft() {
        if (categories == null || categories.isEmpty()) {
            return;
        }
        if (categoryPicker == null) {
            categoryPicker = new OptionPicker(getActivity());
            categoryPicker.setOnOptionSelectedListener(this);
        }
        ArrayList<OptionPicker.OptionItem> items = new ArrayList<>();
        for (CategoryResp.Category c : categories) {
            if (selectedCategory != null && c.getId().equals(selectedCategory.getId())) {
                continue;
            }
            items.add(OptionPicker.createItem(categoryPicker, 0, c.getName(), c));
        }
        items.add(OptionPicker.createTextItem(categoryPicker, 100, getString(R.string.cancel)));
        categoryPicker.clearItems();
        categoryPicker.setItems(items);
        categoryPicker.show();
    }

    /**
     * Ignores replies after the fragment is detached. Case 1026 (a MessageResp) finishes with an
     * empty result intent on code 1; otherwise it shows the server message and resets
     * lastSendTime. Case 1280 replaces categories only with a non-empty list. Case 1302 stores and
     * applies a schedule on code 1. Other ids go to the base class.
     */
    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1026: {
                BaseResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    Intent data = new Intent();
                    setResultAndFinish(data);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    lastSendTime = System.currentTimeMillis();
                }
            }
            return;
            case 1280: {
                CategoryResp resp1 = (CategoryResp) response.getData();
                if (resp1 != null && resp1.getCode() == 1) {
                    ArrayList<CategoryResp.Category> c = resp1.getCategories();
                    if (c != null && !c.isEmpty()) {
                        categories = c;
                    }
                }
            }
            break;
            case 1302: {
                TimeData data = (TimeData) response.getData();
                if (data != null && data.getCode() == 1) {
                    schedule = data;
                    applySchedule(schedule);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            break;
            default:
                super.onRequestResponse(response);
        }
    }

    /**
     * Passes the schedule's class hours to the picker. A null or empty list, or a missing picker,
     * leaves the picker's previous class hours in place.
     */
    private void applySchedule(TimeData data) {
        List<TimeData.TimeSlot> times = data.getTimes();
        if (times == null || times.isEmpty() || datePicker == null) {
            return;
        }
        datePicker.setClassHoursList(times);
    }
}
