/*
 * Drives a form for publishing a class message: the user picks a presenter, course, time slot,
 * level, class type and evaluation template, and types a class name, place and optional
 * receptioner. Choices come back from three places: pickers started with startActivityForResult
 * and read in onActivityResult, action sheets, and the DateHourPicker through onConfirm. Class
 * types and school time slots are first read from a local cache and then refreshed by network
 * requests, whose replies are handled in onRequestResponse. buildMessage validates the form in a
 * fixed order and packs the choices into an ActivityData JSON stored as the message's ext data.
 * restoreMessage reads that JSON back into the views.
 */
package app.ui.publish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.Models;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.TemplatePageResp;
import cn.soldalix.groups.logic.transport.data.TimeData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectCourse;
import cn.soldalix.groups.ui.view.ActionSheet;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

@FragmentName("PublishClassMessageFragment")
public class PublishClassFragment extends BaseContentFragment implements PickerBase.PickerEventListener, ActionSheet.ActionSheetListener {
    private TextView presenterView;
    private TextView courseView;
    private TextView timeView;
    private EditText placeView;
    private TextView templateView;
    private CheckBox evaluateCheck;
    private CheckBox anonymousCheck;
    private TextView classNameView;
    private TextView gradeView;
    private EditText receptionerView;
    /**
     * Name of the class period chosen in the date picker; it is appended to the time text both on
     * screen and in the saved ActivityData.
     */
    private String periodName;
    private DateHourPicker datePicker;
    /**
     * Presenter picked from the member list. buildMessage copies its member id and name from here,
     * so a presenter shown only through restoreMessage leaves this null and the stored presenter
     * fields untouched.
     */
    private GroupRelationInfo groupRelation;
    /**
     * Set only from the template picker result. Null means no template was picked in this session,
     * which buildMessage rejects unless in edit mode.
     */
    private Long templateId;
    private String messageType7;
    /**
     * After onConfirm this holds the chosen day at the slot's start minute, not the raw picker
     * value.
     */
    private Date selectedDate;
    private ActionSheet levelPicker;
    /**
     * Course id and name returned by SelectCourse; an id of "-1" clears the name so the course row
     * reads as empty.
     */
    private String categoryId;
    private String categoryName;
    /**
     * Group number handed to SelectCourse. It is resolved on first use in onClick and then reused.
     */
    private String courseId;
    private ActionSheet categoryPicker;
    private List<CategoryResp.Category> categories;
    /**
     * Numeric value of the chosen class type, or -1 when none is chosen; showCategories only picks
     * a default while it is -1.
     */
    private int selectedCategory = -1;
    private TextView classTypeView;
    /**
     * School time slots; the time row refuses to open the picker while this is null.
     */
    private TimeData scheduleInfo;
    /**
     * App entry looked up in onCreate; when its title name is non-empty, that name replaces the
     * default title.
     */
    private ContentQueries.AppEntry weekPlan;

    /**
     * Stores the class type list and, when nothing is selected yet, selects the first entry. A
     * null response or an empty list returns before selectedCategory is touched, so it stays -1.
     * Category values must parse as int, because they become selectedCategory.
     */
    private void showCategories(CategoryResp data) {
        if (data == null)
            return;
        categories = data.getCategories();
        if (Utility.isEmpty((Collection<?>) categories))
            return;
        // Default to the first category only while none is selected
        if (selectedCategory != -1) {
            return;
        }
        CategoryResp.Category category = categories.get(0);
        selectedCategory = Integer.parseInt(category.getValue());
        classTypeView.setText(category.getName());
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_open_class;
    }

    /**
     * Falls back to the base title when there is no week plan entry or its title name is empty.
     */
    @Override
    protected String getTitle() {
        if (weekPlan != null && !StringUtil.isEmpty(weekPlan.getTitleName())) {
            return getString(R.string.publish_week_plan_title_fmt, weekPlan.getTitleName());
        } else {
            return super.getTitle();
        }
    }

    @Override
    protected int getHintRes() {
        return R.string.home_work_manage_input_tip;
    }

    /**
     * Reports input as soon as any one of the text rows has text, with the base class check as the
     * last alternative. The check boxes and the class type row are not part of this test.
     */
    @Override
    protected boolean hasContent() {
        return !StringUtil.isEmpty(presenterView.getText().toString()) ||
                !StringUtil.isEmpty(courseView.getText().toString()) ||
                !StringUtil.isEmpty(classNameView.getText().toString()) ||
                !StringUtil.isEmpty(gradeView.getText().toString()) ||
                !StringUtil.isEmpty(timeView.getText().toString()) ||
                !StringUtil.isEmpty(placeView.getText().toString()) ||
                !StringUtil.isEmpty(receptionerView.getText().toString()) ||
                !StringUtil.isEmpty(templateView.getText().toString()) || super.hasContent();
    }

    private void showClassHours(TimeData scheduleInfo) {
        // Hands the slot list to the date picker. An empty list leaves the picker's existing slots
        // in place. While datePicker is null, only the caller's scheduleInfo keeps the data.
        List<TimeData.TimeSlot> list = scheduleInfo.getTimes();
        if (list == null || list.isEmpty())
            return;
        if (datePicker != null) {
            datePicker.setClassHoursList(list);
        }
    }

    private void loadSchoolTime() {
        // Picks which group's school time to use: among all of the user's groups, the last one
        // sharing the current group's school id, or the current group when none matches. An empty
        // school id stops here, with no cache read and no request.
        String schoolId = ContentQueries.GroupInfo2.queryGroup(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId()).getSchoolId();
        if (StringUtil.isEmpty(schoolId)) {
            return;
        }
        ArrayList<ContentQueries.GroupInfo2> list = ContentQueries.GroupInfo2.queryAll(getActivity(), ClassTreeContract.GUris.gUri, getCurrentUserId());
        String gId = null;
        // Use the last group that belongs to the same school
        if (list != null && !list.isEmpty()) {
            for (ContentQueries.GroupInfo2 info : list) {
                if (!StringUtil.isEmpty(info.getSchoolId()) && StringUtil.isEqual(info.getSchoolId(), schoolId)) {
                    gId = info.getGroupNumber();
                }
            }
        }
        // gId1 names both the cache file and the group sent in the request, so the cache and the
        // network refer to the same group.
        String gId1 = StringUtil.isEmpty(gId) ? groupNumber : gId;
        String schoolTimeJson = CategoryRequestManager.buildFileName(getCurrentUserId(), gId1, "", "school_time_save_type", "", "", "", "");
        // Cached slots are shown at once. The request below runs even on a cache hit, and a
        // successful TimeData reply replaces scheduleInfo in onRequestResponse.
        TimeData schoolTimeData = Utility.readCache(getActivity(), getCurrentUserId(), schoolTimeJson, TimeData.class);
        if (schoolTimeData != null) {
            scheduleInfo = schoolTimeData;
            showClassHours(scheduleInfo);
        }
        new CategoryRequestManager(getActivity().getApplicationContext()).getScheduleInfos(getCurrentUserId(), "school_time_save_type", gId1, true, new WeakRefResponseListener(this));
    }

    /** The number of this group's parent group (a class's school), or null. */
    private String getParentGroupNumber() {
        // Returns null when no group entry is stored for this group number and user.
        Models.GroupEntry entry = Models.GroupEntry.query(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
        return entry != null ? entry.getParentNumber() : null;
    }

    /**
     * While the class type list has not arrived, only a loading toast is shown; a second tap while
     * the sheet is open does nothing.
     */
    private void showCategoryPicker() {
        if (Utility.isEmpty((Collection<?>) categories)) {
            showShortToast(R.string.loading_data);
            return;
        }
        if (categoryPicker != null && categoryPicker.isShowing()) {
            return;
        }
        // The sheet is built once, with items taken from categories at that moment. Clicks on it
        // go to its own listener, which writes the item id into selectedCategory and the name into
        // the class type row, not to onActionSheetItemClick.
        if (categoryPicker == null) {
            categoryPicker = new ActionSheet(getActivity());
            categoryPicker.setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onActionSheetItemClick(ActionSheet actionSheet, ActionSheet.ActionSheetItem actionSheetItem) {
                    selectedCategory = actionSheetItem.getId();
                    classTypeView.setText(actionSheetItem.getName());
                }
            });
            for (CategoryResp.Category category : categories) {
                // Item ids are the parsed category values, so the id read in the listener is the
                // same number stored in selectedCategory.
                categoryPicker.addItem(Integer.parseInt(category.getValue()), category.getName());
            }
        }
        categoryPicker.show();
    }

    private void showLevelPicker() {
        if (levelPicker != null && levelPicker.isShowing())
            return;

        // The ids 1 to 5 must match the branches in onActionSheetItemClick, which map each id back
        // to the same string resource.
        if (levelPicker == null) {
            levelPicker = new ActionSheet(getActivity());
            levelPicker.setListener(this);
            levelPicker.addItemRes(1, R.string.publish_class_school_level);
            levelPicker.addItemRes(2, R.string.publish_class_district_level);
            levelPicker.addItemRes(3, R.string.publish_class_municipal_level);
            levelPicker.addItemRes(4, R.string.publish_class_provincial_level);
            levelPicker.addItemRes(5, R.string.publish_class_national_level);
        }
        levelPicker.show();
    }

    /**
     * Takes the picked day and class slot. If the picker is absent, or either value is missing,
     * the picker stays open and nothing changes.
     */
    @Override
    public void onConfirm() {
        if (datePicker == null)
            return;
        Date date = datePicker.getDate();
        if (date == null)
            return;
        TimeData.TimeSlot slot = datePicker.getSelectData();
        if (slot == null)
            return;
        datePicker.hide();
        selectedDate = date;
        periodName = StringUtil.nullToEmpty(slot.getName());
        // The row shows month and day for dates in the current year and a full date otherwise,
        // followed by the period name.
        timeView.setText(
                (TimeFormatUtil.isThisYear(selectedDate) ?
                        TimeFormatUtil.formatMonthDay(selectedDate) : TimeFormatUtil.formatDateOnly(selectedDate)) + " " + periodName);
        // selectedDate is then rebuilt from the day plus the slot's start string at minute
        // precision. For example, a slot starting at 08:30 gives that day at 08:30. This value,
        // not the row text, feeds the start time in buildMessage.
        selectedDate = TimeFormatUtil.parseDateMinute(TimeFormatUtil.formatDateOnly(selectedDate) + " " + StringUtil.nullToEmpty(slot.getStart()));
    }

    @Override
    public void onCancel() {
        if (datePicker != null) {
            datePicker.hide();
        }
    }

    /**
     * Closes the date picker whenever the soft keyboard appears, after the base class has handled
     * the event.
     */
    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        if (datePicker != null) {
            datePicker.close();
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Replies can arrive after the fragment is detached; they are dropped then.
        if (!isAdded())
            return;
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Class type list reply: only a code of 1 counts as success; anything else, including
            // a null body, shows the response message instead.
            case 1280:
                CategoryResp categoryResp = (CategoryResp) response.getData();
                if (categoryResp != null && categoryResp.getCode() == 1) {
                    showCategories(categoryResp);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            // Schedule reply: a successful TimeData replaces scheduleInfo and refreshes the
            // picker's slots, overriding whatever loadSchoolTime took from the cache.
            case 1302:
                TimeData scheduleResp = (TimeData) response.getData();
                if (scheduleResp != null && scheduleResp.getCode() == 1) {
                    scheduleInfo = scheduleResp;
                    showClassHours(scheduleInfo);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            // Other request ids go to the base class.
            default:
                super.onRequestResponse(response);
                break;
        }
    }

    /**
     * Fills the form from the message's ActivityData JSON; a null message or empty ext data leaves
     * the form as it is. Only display text comes back: groupRelation, templateId, categoryId and
     * selectedDate stay unset. When buildMessage later starts from the same ext data, it therefore
     * keeps the stored presenter, course, time and template fields unless the user picks them
     * again.
     */
    @Override
    protected void restoreMessage(Message message) {
        if (message == null)
            return;

        String appData = message.getExtData();
        if (StringUtil.isEmpty(appData)) {
            return;
        }
        ActivityData data = ActivityData.parse(appData);

        classNameView.setText(StringUtil.nullToEmpty(data.getClassName()));
        courseView.setText(StringUtil.nullToEmpty(data.getCourseName()));
        presenterView.setText(StringUtil.nullToEmpty(data.getPresenterName()));
        timeView.setText(StringUtil.nullToEmpty(data.getTimeText()));
        placeView.setText(StringUtil.nullToEmpty(data.getPlace()));
        gradeView.setText(StringUtil.nullToEmpty(data.getLevel()));
        String level = data.getClassTypeId();
        if (StringUtil.isNotEmpty(level)) {
            // A stored class type id wins over the default pick, because showCategories only
            // defaults while selectedCategory is -1. The id must be numeric, or Integer.valueOf
            // throws.
            selectedCategory = Integer.valueOf(level);
            classTypeView.setText(StringUtil.nullToEmpty(data.getClassTypeName()));
        }
        receptionerView.setText(StringUtil.nullToEmpty(data.getReceptioner()));
        // Both flags are stored as strings, and only "1" checks the box.
        evaluateCheck.setChecked("1".equals(StringUtil.nullToEmpty(data.getEvaluateOn())));
        anonymousCheck.setChecked("1".equals(StringUtil.nullToEmpty(data.getAnonymous())));
        templateView.setText(StringUtil.nullToEmpty(data.getTemplateName()));

        textEditor.setText(StringUtil.nullToEmpty(data.getContent()));
    }

    /**
     * Checks the required rows in a fixed order and toasts only the first empty one, returning
     * null. Once every row is filled, a true isSubmitted or a null from the base class also
     * returns null, without a toast.
     */
    @Override
    protected Message buildMessage(boolean sendMsg) {
        String errorMessage;
        if (StringUtil.isEmpty(presenterView.getText().toString())) {
            errorMessage = getStringWithArg(R.string.publish_class_select_tip, R.string.publish_class_presenter_teacher);
        } else if (StringUtil.isEmpty(courseView.getText().toString())) {
            errorMessage = getStringWithArg(R.string.publish_class_select_tip, R.string.publish_homework_course);
        } else if (StringUtil.isEmpty(classNameView.getText().toString())) {
            errorMessage = getStringWithArg(R.string.hint_input_what, R.string.publish_class_name);
        } else if (StringUtil.isEmpty(gradeView.getText().toString())) {
            errorMessage = getStringWithArg(R.string.publish_class_select_tip, R.string.publish_class_grade);
        } else if (StringUtil.isEmpty(timeView.getText().toString())) {
            errorMessage = getStringWithArg(R.string.hint_input_what, R.string.publish_class_time);
        } else if (StringUtil.isEmpty(placeView.getText().toString())) {
            errorMessage = getStringWithArg(R.string.hint_input_what, R.string.publish_class_palce);
        } else if (StringUtil.isEmpty(templateView.getText().toString()) || (templateId == null && !isEditMode())) {
            errorMessage = getStringWithArg(R.string.publish_class_select_tip, R.string.publish_class_eva_template);
        } else {
            if (isSubmitted())
                return null;

            Message m = super.buildMessage(sendMsg);
            if (m == null)
                return null;

            hideKeyboard();
            m.setMessageType(messageType7);
            if (!StringUtil.isEmpty(groupNumber)) {
                m.setGroupNumber(groupNumber);
                Utility.fillUserInfo(getActivity(), m, groupNumber, getCurrentUserId());
            }

            Utility.fillSenderInfo(m);

            // Starts from any ext data already on the message, so fields the form leaves unset
            // keep their stored values.
            ActivityData data = StringUtil.isEmpty(m.getExtData()) ? new ActivityData() : ActivityData.parse(m.getExtData());
            data.setGroupNumber(m.getGroupNumber());
            if (groupRelation != null) {
                data.setPresenterId(StringUtil.nullToEmpty(groupRelation.getMemberId()));
                data.setPresenterName(StringUtil.nullToEmpty(groupRelation.getName()));
            }
            // Each text row overwrites its stored value only when non-empty. Validation above
            // already requires class name, grade and place; the receptioner is optional.
            if (!StringUtil.isEmpty(classNameView.getText().toString())) {
                data.setClassName(StringUtil.nullToEmpty(classNameView.getText().toString()));
            }
            if (!StringUtil.isEmpty(gradeView.getText().toString())) {
                data.setLevel(StringUtil.nullToEmpty(gradeView.getText().toString()));
            }
            if (!StringUtil.isEmpty(receptionerView.getText().toString())) {
                data.setReceptioner(StringUtil.nullToEmpty(receptionerView.getText().toString()));
            }
            // The course is taken from categoryId, not from the course row text. A "-1" id leaves
            // the row empty, so validation has already stopped before this point.
            if (!StringUtil.isEmpty(categoryId)) {
                data.setCourseId(categoryId);
                data.setCourseName(StringUtil.nullToEmpty(categoryName));
            }
            // The stored time text always uses the full date, unlike the row's month-day form for
            // the current year. The start time is the slot-start Date passed through
            // formatGmtDateTime.
            if (selectedDate != null) {
                data.setTimeText(StringUtil.nullToEmpty(TimeFormatUtil.formatDateOnly(selectedDate)) + " " + periodName);
                data.setStartTime(TimeFormatUtil.formatGmtDateTime(getActivity(), selectedDate));
            }
            if (!StringUtil.isEmpty(placeView.getText().toString())) {
                data.setPlace(placeView.getText().toString());
            }
            // The class type name is read from the row text, which the category sheet,
            // showCategories and restoreMessage keep in step with selectedCategory.
            if (-1 != selectedCategory) {
                data.setClassTypeId(String.valueOf(selectedCategory));
                data.setClassTypeName(classTypeView.getText().toString());
            }
            // Both flags are written every time as "1" or "0", the same encoding restoreMessage
            // reads.
            data.setEvaluateOn(evaluateCheck.isChecked() ? "1" : "0");
            data.setAnonymous(anonymousCheck.isChecked() ? "1" : "0");
            if (templateId != null) {
                data.setTemplateId(String.valueOf(templateId));
                data.setTemplateName(templateView.getText().toString());
            }
            m.setExtData(data.toJson());

            return m;
        }

        showShortToast(errorMessage);
        return null;
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }

    /**
     * Loads the base data and the school time, shows any cached class types at once, then requests
     * a fresh list with timestamp 0. The cache key and the request use the same category type
     * string, so both refer to the same list.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
        loadSchoolTime();
        String categoryJson = CategoryRequestManager.buildFileName(getCurrentUserId(), groupNumber, null, "196", null, null, null, null);
        CategoryResp categoryResp = Utility.readCache(getActivity(), getCurrentUserId(), categoryJson, CategoryResp.class);
        showCategories(categoryResp);
        new CategoryRequestManager(getActivity()).getCategoryListByTs(getCurrentUserId(), 0L, "196", true, this);
    }

    /**
     * Non-OK results go to the base class. An OK result without data is dropped without reaching
     * the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded())
            return;
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (data == null)
            return;

        switch (requestCode) {
            // Course pick from SelectCourse, started from the subject row.
            case 404:
                categoryId = data.getStringExtra("category_id");
                categoryName = data.getStringExtra("category_name");
                if ("-1".equals(categoryId)) {
                    categoryName = null;
                }
                courseView.setText(StringUtil.nullToEmpty(categoryName));
                break;
            // Presenter pick from the member list. The "text" extra carries GroupRelationInfo
            // JSON; empty or unparseable text leaves the previous presenter in place.
            case 403:
                String text = data.getStringExtra("text");
                if (StringUtil.isEmpty(text))
                    return;
                groupRelation = GroupRelationInfo.fromJson(text);
                if (groupRelation == null)
                    return;
                presenterView.setText(StringUtil.nullToEmpty(groupRelation.getName()));
                break;
            // Evaluation template pick. The parsed template sets both templateId and the shown
            // title, which buildMessage needs together.
            case 405:
                String template = data.getStringExtra("text");
                if (StringUtil.isEmpty(template))
                    return;
                TemplatePageResp.Template template1 = TemplatePageResp.Template.parse(template);
                if (template1 == null)
                    return;
                templateId = template1.getId();
                templateView.setText(StringUtil.nullToEmpty(template1.getTitle()));
                break;
            // Replaces the class type list from the returned JSON and shows the first entry's name
            // in the row; selectedCategory is not changed here.
            case 406:
                String json = data.getStringExtra("json_string");
                if (StringUtil.isNotEmpty(json)) {
                    categories = Utility.parseArrayList(json, CategoryResp.Category.class);
                    if (Utility.isNotEmpty((Collection<?>) categories)) {
                        CategoryResp.Category category = categories.get(0);
                        classTypeView.setText(category.getName());
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drop the sheets with the view; showLevelPicker and showCategoryPicker build new ones
        // against the current activity.
        if (levelPicker != null) {
            levelPicker.dismiss();
            levelPicker = null;
        }
        if (categoryPicker != null) {
            categoryPicker.dismiss();
            categoryPicker = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.speak_teacher) {
            // Request code 403 routes the chosen member to the presenter branch of
            // onActivityResult.
            Intent intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName, false, null, null);
            intent.putExtra("title", getString(R.string.publish_class_presenter_teacher));
            startActivityForResult(intent, 403);
        } else if (id == R.id.subject) {
            hideKeyboard();
            if (datePicker != null) {
                datePicker.hide();
            }
            // courseId is resolved with the same school scan as loadSchoolTime, keeping the last
            // matching group, and otherwise falls back to the parent group number. Once non-null
            // it is reused on later clicks; a null result is tried again on the next click.
            if (courseId == null) {
                String schoolId = ContentQueries.GroupInfo2.queryGroup(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId()).getSchoolId();
                if (!StringUtil.isEmpty(schoolId)) {
                    ArrayList<ContentQueries.GroupInfo2> list = ContentQueries.GroupInfo2.queryAll(getActivity(), ClassTreeContract.GUris.gUri, getCurrentUserId());
                    if (list != null && !list.isEmpty()) {
                        for (ContentQueries.GroupInfo2 info : list) {
                            if (!StringUtil.isEmpty(info.getSchoolId()) && StringUtil.isEqual(info.getSchoolId(), schoolId)) {
                                courseId = info.getGroupNumber();
                            }
                        }
                    }
                }
                if (StringUtil.isEmpty(courseId)) {
                    courseId = getParentGroupNumber();
                }
            }
            Intent intent = SelectCourse.createIntent(getActivity(), "", courseId, "");
            intent.putExtra("message_type", messageType7);
            SelectCourse.setHomeworkMode(intent);
            startActivityForResult(intent, 404);
        } else if (id == R.id.grade) {
            showLevelPicker();
        } else if (id == R.id.time) {
            // Without schedule slots the picker is not opened; the load is retried instead.
            if (scheduleInfo == null) {
                showShortToast(R.string.not_get_schedule_info);
                loadSchoolTime();
                return;
            }
            // Reopens the picker at the previously chosen time, or at the current time for a first
            // pick.
            Date d = selectedDate;
            if (d == null)
                d = new Date();
            datePicker.setTitleText(getString(R.string.open_class_time));
            datePicker.setDate(d);
            datePicker.show();
        } else if (id == R.id.evaluation_template_view) {
            hideKeyboard();
            // Request code 405 routes the chosen template to onActivityResult.
            startActivityForResult(NormalActivity.createEvaluationTemplateIntent(getActivity(), groupId, groupNumber, messageType7), 405);
        } else if (id == R.id.class_type) {
            showCategoryPicker();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Requires arguments. Group type, group number and message type are each taken only when their
     * key is present; otherwise the inherited value stays. The week plan lookup then runs.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle.containsKey("group_type"))
            groupType = bundle.getString("group_type");
        if (bundle.containsKey("group_number"))
            groupNumber = bundle.getString("group_number");
        if (bundle.containsKey("message_type"))
            messageType7 = bundle.getString("message_type");
        weekPlan = ContentQueries.AppEntry.query(getActivity(), getCurrentUserId(), getMessageType());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Each row is found by id and exposes key and value children. The label is set from a
        // string resource, and the value view is kept in a field for validation and building.
        super.onViewCreated(view, savedInstanceState);
        // speaker teacher
        View v4 = view.findViewById(R.id.speak_teacher);
        v4.setOnClickListener(this);
        TextView keyTv = (TextView) v4.findViewById(R.id.key);
        keyTv.setText(R.string.publish_class_presenter_teacher);
        presenterView = (TextView) v4.findViewById(R.id.value);
        presenterView.setHint(R.string.hint_should);

        v4 = view.findViewById(R.id.subject);
        v4.setOnClickListener(this);
        keyTv = (TextView) v4.findViewById(R.id.key);
        keyTv.setText(R.string.publish_homework_course);
        courseView = (TextView) v4.findViewById(R.id.value);
        courseView.setHint(R.string.hint_should);

        v4 = view.findViewById(R.id.time);
        v4.setOnClickListener(this);
        keyTv = (TextView) v4.findViewById(R.id.key);
        keyTv.setText(R.string.publish_class_time);
        timeView = (TextView) v4.findViewById(R.id.value);
        timeView.setHint(R.string.hint_should);

        // place
        v4 = view.findViewById(R.id.place);
        // Rows with a hidden arrow (place, class name and receptioner) are typed into directly and
        // get no click listener.
        v4.findViewById(R.id.arrow).setVisibility(View.GONE);
        keyTv = (TextView) v4.findViewById(R.id.key);
        keyTv.setText(R.string.publish_class_palce);
        placeView = (EditText) v4.findViewById(R.id.value);
        placeView.setHint(R.string.hint_should);

        v4 = view.findViewById(R.id.evaluation_template_view);
        // In edit mode the template row is not clickable, so the restored template name cannot
        // change; buildMessage accepts the missing templateId in that mode.
        if (!isEditMode()) {
            v4.setOnClickListener(this);
        }
        keyTv = (TextView) v4.findViewById(R.id.key);
        keyTv.setText(R.string.publish_class_eva_template);
        templateView = (TextView) v4.findViewById(R.id.value);
        templateView.setHint(R.string.hint_select);
        evaluateCheck = (CheckBox) view.findViewById(R.id.chk_is_evaluate_on);
        // Evaluation starts checked; restoreMessage may override it.
        evaluateCheck.setChecked(true);
        anonymousCheck = (CheckBox) view.findViewById(R.id.anonymous_valuation);

        v4 = view.findViewById(R.id.class_name);
        v4.findViewById(R.id.arrow).setVisibility(View.GONE);
        keyTv = (TextView) v4.findViewById(R.id.key);
        keyTv.setText(R.string.publish_class_name);
        classNameView = (EditText) v4.findViewById(R.id.value);
        classNameView.setHint(R.string.hint_should);

        v4 = view.findViewById(R.id.grade);
        v4.setOnClickListener(this);
        keyTv = (TextView) v4.findViewById(R.id.key);
        keyTv.setText(R.string.publish_class_grade);
        gradeView = (TextView) v4.findViewById(R.id.value);
        gradeView.setHint(R.string.hint_should);

        v4 = view.findViewById(R.id.receptioner);
        v4.findViewById(R.id.arrow).setVisibility(View.GONE);
        keyTv = (TextView) v4.findViewById(R.id.key);
        keyTv.setText(R.string.publish_class_receptioner);
        receptionerView = (EditText) v4.findViewById(R.id.value);
        receptionerView.setHint(R.string.hint_optional);

        // The date picker offers days, including future ones, and class hour slots in place of
        // clock hours. Its confirm and cancel come back through onConfirm and onCancel.
        datePicker = (DateHourPicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);
        datePicker.setSelectFutureEnabled(true);
        datePicker.setHourEnabled(false);
        datePicker.setClassHourEnadle(true);

        // 隐藏不需要的Action
        view.findViewById(R.id.face).setVisibility(View.GONE);
        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.tag).setVisibility(View.GONE);
        view.findViewById(R.id.visual_range).setVisibility(View.GONE);
        view.findViewById(R.id.apps).setVisibility(View.GONE);

        classTypeView = UIAction.bindRequiredValueItem(view, R.id.class_type, R.string.publish_class_type, this, true);

        // 设置软键盘为始终隐藏
        Activity activity = getActivity();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Handles only the level sheet; ids outside 1 to 5 leave the grade unchanged. The row text,
     * not the id, is what buildMessage stores as the level and what restoreMessage writes back.
     */
    @Override
    public void onActionSheetItemClick(ActionSheet actionSheet, ActionSheet.ActionSheetItem actionSheetItem) {
        if (actionSheet == null || actionSheet != levelPicker)
            return;
        int id = actionSheetItem.getId();
        if (id == 1) {
            gradeView.setText(R.string.publish_class_school_level);
        } else if (id == 2) {
            gradeView.setText(R.string.publish_class_district_level);
        } else if (id == 3) {
            gradeView.setText(R.string.publish_class_municipal_level);
        } else if (id == 4) {
            gradeView.setText(R.string.publish_class_provincial_level);
        } else if (id == 5) {
            gradeView.setText(R.string.publish_class_national_level);
        }
    }
}
