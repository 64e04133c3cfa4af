/*
 * Shows a course's reading categories as a flat list, and for school-added courses or push entries
 * also shows push-setting header rows (toggle, grades, cycle, time) above it. `onCreate` reads the
 * arguments that choose the mode. `onActivityCreated` shows a cached copy at once and then
 * requests fresh data, whose response (request 2837) goes through `showCourseList`. That method
 * adds the header rows once via `popFragment` before `bindPushSetting` fills them. Picker screens
 * return grade and week choices through `onActivityResult`, the title's right button submits them,
 * and replies to requests 2842 and 2843 with code 1 close the screen with an empty result intent.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.transport.data.ClassSchedule;
import cn.soldalix.groups.logic.transport.data.CoursePushInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.ReadListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("ReadCourseListDetailFragment")
public class ReadCourseListDetailFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private String messageType;
    private ListView listView;
    private View emptyView;
    private CourseManager courseService;
    private String groupNumber;
    private String courseId;
    private String courseNumber;
    private List<CoursePushInfo.CourseCategory> courseItems;
    /**
     * Comma-joined grade ids, e.g. "3,4". Filled from the loaded push setting or the grade picker,
     * and sent on submit.
     */
    private String gradeIdText;
    private ReadListAdapter adapter;
    /**
     * Makes `popFragment` add its header rows only once, even though `showCourseList` can run
     * twice (cached copy, then network reply).
     */
    private boolean headerAdded;
    private TextView gradeText;
    private TextView cycleText;
    private TextView timeText;
    /**
     * Null until `popFragment` runs; `submitPushSetting` checks for that before reading it.
     */
    private CheckBox pushCheckBox;//推送设置
    private boolean isSchoolCourse;
    private String groupName;
    private String courseName;
    /**
     * Grade ids split from the push setting or returned by the grade picker; handed back to the
     * picker so it can preselect them.
     */
    private ArrayList<String> gradeIds;
    private String weekId;
    private CoursePushInfo courseResponse;
    /**
     * JSON of the last successful course response, or the picker's "text" extra after a week
     * choice; passed to the week picker.
     */
    private String courseKey;
    private String schoolGroupId;
    private String rgcId;
    /**
     * Set once any category with items is seen and never cleared here, so it stays true across
     * later `showCourseList` calls.
     */
    private boolean hasSections;
    /**
     * True when a push-mode response carried no push setting; with no sections it makes the empty
     * view show.
     */
    private boolean pendingEmpty;
    private boolean isFromPush;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.read_detial_pref_list_view, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("message_type")) {
                messageType = bundle.getString("message_type");
            }
            if (bundle.containsKey("group_number")) {
                groupNumber = bundle.getString("group_number");
            }
            if (bundle.containsKey("group_name")) {
                groupName = bundle.getString("group_name");
            }

            if (bundle.containsKey("group_type")) {
                bundle.getString("group_type");
            }
            if (bundle.containsKey("course_type")) {
                bundle.getString("course_type");
            }
            if (bundle.containsKey("course_id")) {
                courseId = bundle.getString("course_id");
            }
            if (bundle.containsKey("course_number")) {
                courseNumber = bundle.getString("course_number");
            }
            if (bundle.containsKey("course_name")) {
                courseName = bundle.getString("course_name");
            }
            // Both flags default to false when the argument is missing; either one switches the
            // screen into push-setting mode.
            isSchoolCourse = bundle.getBoolean("is_school_add_course", false);
            isFromPush = bundle.getBoolean("isFromPush", false);
            schoolGroupId = bundle.getString("push_read_school_group_id");
            rgcId = bundle.getString("push_read_rgc_id");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.isEmpty(courseName) ? getString(R.string.read_work_push_manage) : courseName);
        UIAction.setSubTitleText(this, groupName);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        // Plain mode gets a change-course button. Push modes get an OK (submit) button only when
        // there is no school group id; with one, toggling the checkbox submits on its own.
        if (!isFromPush && !isSchoolCourse) {
            UIAction.setRightImageButton(view, R.drawable.bg_change_course, this);
        } else {
            if (StringUtils.isEmpty(schoolGroupId)) {
                UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
            }
        }

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        emptyView = view.findViewById(R.id.empty_view);
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies can arrive after the fragment is detached, when views and `getActivity()` are no
        // longer usable.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Course list reply: code 1 means success, and its JSON is kept as `courseKey` for the
            // week picker.
            case 2837:
                courseResponse = (CoursePushInfo) response.getData();
                if (courseResponse != null && courseResponse.getCode() == 1) {
                    courseKey = courseResponse.toJsonString();
                    showCourseList(courseResponse);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    // In push modes the header rows still carry content, so the empty view is
                    // shown only in plain mode.
                    if (!isSchoolCourse && !isFromPush) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 2842:
                dismissProgress();
                CoursePushInfo response35 = (CoursePushInfo) response.getData();
                if (response35 != null && response35.getCode() == 1) {
                    Intent intent = new Intent();
                    setResultAndFinish(intent);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            case 2843:
                dismissProgress();
                CoursePushInfo response36 = (CoursePushInfo) response.getData();
                if (response36 != null && response36.getCode() == 1) {
                    Intent intent = new Intent();
                    setResultAndFinish(intent);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    /**
     * 展示课程列表
     *
     * @param courseResponse 课程list
     */
    private void showCourseList(CoursePushInfo courseResponse) {
        //获取推送设置
        if (isSchoolCourse || isFromPush) {
            // Push-mode only: a present setting builds and fills the header rows; a missing one
            // just marks `pendingEmpty`.
            ClassSchedule courseSetting = courseResponse.getCoursePush();
            if (courseSetting != null) {
                String grade = courseSetting.getGrades();
                gradeIdText = grade;
                weekId = courseSetting.getWeek();
                if (gradeIds == null) {
                    gradeIds = new ArrayList<>();
                }
                gradeIds.clear();
                if (!StringUtils.isEmpty(grade)) {
                    // e.g. "3,4" becomes ["3","4"] in `gradeIds`.
                    String[] split = grade.split(",");
                    if (split != null && split.length > 0) {
                        for (String i : split) {
                            gradeIds.add(i);
                        }
                    }
                }
                // The header rows must exist before `bindPushSetting` writes into `pushCheckBox`,
                // `cycleText` and friends.
                popFragment();
                bindPushSetting(courseResponse.getCoursePush());
                pendingEmpty = false;
            } else {
                pendingEmpty = true;
            }
        }
        // Hidden first, then shown again below for whichever empty case applies to this mode.
        emptyView.setVisibility(View.GONE);
        List<CoursePushInfo.CourseCategory> list = courseResponse.getDatas();
        if ((list == null || list.isEmpty()) && !isSchoolCourse && !isFromPush) {
            emptyView.setVisibility(View.VISIBLE);
        }
        // The same list object is reused, so an adapter that already holds it sees the new
        // contents after `notifyDataSetChanged`.
        if (courseItems == null) {
            courseItems = new ArrayList<CoursePushInfo.CourseCategory>();
        } else {
            courseItems.clear();
        }

        // Flattens categories into one list: each non-empty category is followed by one row per
        // item, with the final item marked last. Category A with items x, y gives [A, x, y(last)].
        // Categories without items are dropped entirely.
        if (list != null && !list.isEmpty()) {
            for (CoursePushInfo.CourseCategory i : list) {
                List<CoursePushInfo.CourseCategory.CourseItem> items = i.getDatas();
                if (items == null || items.isEmpty()) {
                    continue; // 没内容的不显示(组)
                }
                courseItems.add(i);
                hasSections = true;
                int size = items.size();
                int index = 0;
                for (CoursePushInfo.CourseCategory.CourseItem j : items) {
                    CoursePushInfo.CourseCategory courseItem = new CoursePushInfo.CourseCategory();
                    // The item id is cast to int before boxing into the row's id.
                    courseItem.setId(Integer.valueOf((int) j.getId()));
                    courseItem.setTitle(j.getTitle());
                    courseItem.setHasExtension(j.getExtension());
                    courseItem.setIsCreateRead("true");
                    if (index == size - 1) {
                        courseItem.setLast(true);
                    }
                    courseItems.add(courseItem);
                    index++;
                }
            }
        }
        // Push modes show the empty view only when there are no sections and no push setting, yet
        // still bind the list so the headers stay visible. Plain mode with no sections stops here
        // without touching the adapter.
        if (isSchoolCourse || isFromPush) {
            if (!hasSections && pendingEmpty) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else if (!hasSections) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        // The adapter is created on first use; later calls only refresh it.
        if (adapter == null) {
            adapter = new ReadListAdapter(getActivity());
            adapter.setItems(courseItems);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(courseItems);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 绑定推送设置
     *
     * @param courseSetting 已经设置的推送设置
     */
    private void bindPushSetting(ClassSchedule courseSetting) {
        // A null setting leaves the header rows as they were.
        if (courseSetting == null) {
            return;
        }
        // A class receiving a school's push shows its own acceptance: checked only when `isAccept`
        // equals ENABLED, so null means unchecked. Every other mode shows the course's push flag.
        if (isFromPush && !StringUtils.isEmpty(schoolGroupId)) {
            pushCheckBox.setChecked(courseSetting.getIsAccept() != null && Constants.ToggleFlag.ENABLED.equals(courseSetting.getIsAccept()));
        } else {
            pushCheckBox.setChecked(courseSetting.getIspush() == Constants.ToggleFlag.ENABLED);
        }
        // `gradeText` exists only for school courses, because `popFragment` builds the grade row
        // only then.
        if (isSchoolCourse) {
            gradeText.setText(StringUtils.emptyIfNull(courseSetting.getGradeNames()));
        }
        cycleText.setText(StringUtils.emptyIfNull(courseSetting.getWeekNames()));
        timeText.setText(StringUtils.emptyIfNull(courseSetting.getTime()));
    }

    /**
     * 创建菜单项
     */
    private void popFragment() {
        // Builds the header rows: push toggle, then grades (school course only), cycle and time.
        // It also assigns the views that `bindPushSetting` and `onClick` use.
        if (!headerAdded) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View item;
            //自动推送
            item = inflater.inflate(R.layout.pref_item_check, listView, false);
            ((TextView) item.findViewById(R.id.key)).setText((isFromPush && !StringUtils.isEmpty(schoolGroupId)) ? R.string.read_work_receive_school_push : R.string.course_reading_automatic_push);
            pushCheckBox = (CheckBox) item.findViewById(R.id.chk_is_work_on);
            pushCheckBox.setOnClickListener(this);
            // Headers are added as non-selectable, so taps on them do not become list item clicks
            // that `onItemClick` would have to handle.
            listView.addHeaderView(item, null, false);
            //推送设置-年级选择
            if (isSchoolCourse) {
                item = inflater.inflate(R.layout.pref_item_a, listView, false);
                ((TextView) item.findViewById(R.id.key)).setText(R.string.read_work_push_grade);
                gradeText = (TextView) item.findViewById(R.id.value);
                // `onClick` uses this tag to tell the grade row from the cycle row.
                item.setTag("push_grade");
                item.setOnClickListener(this);
                listView.addHeaderView(item, null, false);
            }
            //推送设置-周期
            item = inflater.inflate(R.layout.pref_item_a, listView, false);
            ((TextView) item.findViewById(R.id.key)).setText(R.string.read_work_push_cycle);
            cycleText = (TextView) item.findViewById(R.id.value);
            // The cycle row opens the week picker only for school courses or push entries without
            // a school group id; elsewhere it is read-only and its arrow hidden.
            if (isSchoolCourse || (isFromPush && StringUtils.isEmpty(schoolGroupId))) {
                item.setTag("push_cycle");
                item.setOnClickListener(this);
            } else {
                item.findViewById(R.id.arrow).setVisibility(View.GONE);
            }

            listView.addHeaderView(item, null, false);
            //时间
            item = inflater.inflate(R.layout.pref_item_a, listView, false);
            // The time row is display-only.
            item.findViewById(R.id.arrow).setVisibility(View.GONE);

            ((TextView) item.findViewById(R.id.key)).setText(R.string.read_work_push_time);
            timeText = (TextView) item.findViewById(R.id.value);
            listView.addHeaderView(item, null, false);
            headerAdded = true;
        }
    }

    /**
     * Creates the `CourseManager` lazily on the application context and reuses it for every
     * request from this fragment.
     */
    private CourseManager finishActivity() {
        if (courseService == null) {
            courseService = new CourseManager(getActivity().getApplicationContext());
        }
        return courseService;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Cancelled or failed results are left to the base class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // Request 0 comes from the section list opened in `onItemClick`; its data becomes this
            // screen's own result.
            case 0:
                if (data != null) {
                    setResultAndFinish(data);
                }
                break;
            // Grade picker result: the returned ids replace `gradeIds`, and an empty choice clears
            // `gradeIdText`, which a submit with push enabled then rejects.
            case 1: {//选择年级
                if (data != null) {
                    String grade = data.getStringExtra("push_set_grade_name");
                    gradeText.setText(StringUtils.emptyIfNull(grade));
                    gradeIds = data.getStringArrayListExtra("push_set_grade_id");
                    if (gradeIds == null || gradeIds.isEmpty()) {
                        gradeIdText = "";
                        break;
                    }
                    StringBuilder builder = new StringBuilder();
                    for (String i : gradeIds) {
                        builder.append(i).append(",");
                    }
                    // Drops the trailing comma: ["3","4"] builds "3,4," and becomes "3,4". The
                    // list is known to be non-empty here.
                    gradeIdText = builder.deleteCharAt(builder.length() - 1).toString();
                }
            }
            break;
            case 2:
                if (data != null) {
                    String weekName = data.getStringExtra("push_set_week_name ");
                    cycleText.setText(StringUtils.emptyIfNull(weekName));
                    weekId = data.getStringExtra("push_set_week_id");
                    // The picker's returned text replaces `courseKey`, so the next week picker
                    // opens from it.
                    courseKey = data.getStringExtra("text");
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
            // Header rows are told apart by their tag: grade opens request 1, cycle opens request
            // 2.
            case R.id.item: {
                String tag = (String) v.getTag();
                if ("push_grade".equals(tag)) {
                    //选择年级
                    Intent intent = NormalActivity.selectPushGrades(getActivity(), groupNumber, gradeIds);
                    startActivityForResult(intent, 1);
                } else if ("push_cycle".equals(tag)) {
                    // The week picker needs `courseKey`, so it opens only after a successful
                    // course response.
                    if (courseResponse != null && courseResponse.getCode() == 1) {
                        Intent intent = NormalActivity.selectPushWeek(getActivity(), courseKey);
                        startActivityForResult(intent, 2);
                    }
                }
            }
            break;
            case R.id.title_right_img_btn:
                // In push modes the right button submits; in plain mode it just goes back.
                if (isSchoolCourse || isFromPush) {
                    submitPushSetting();
                    break;
                }
                getActivity().onBackPressed();
                break;
            case R.id.title_left_img_btn: {
                getActivity().onBackPressed();
            }
            break;

            case R.id.chk_is_work_on: {
                // Only a class with a school group id sends acceptance (1 or 0) right when the box
                // is toggled; other modes wait for the submit button.
                if (isFromPush && !StringUtils.isEmpty(schoolGroupId)) {
                    CoursePushInfo coursePushInfo = new CoursePushInfo();
                    CoursePushInfo.ClassSetting coursePush = new CoursePushInfo.ClassSetting();
                    coursePush.setGroupId(groupNumber);
                    coursePush.setCourseId(courseId);
                    int push = pushCheckBox.isChecked() ? 1 : 0;
                    coursePush.setIsAccept(push);
                    coursePush.setSchoolGroupId(schoolGroupId);

                    coursePushInfo.setClassSetting(coursePush);
                    coursePushInfo.setAppType(messageType);
                    ensureHandler();
                    showLoadingWithId(R.string.submitting_data, false);
                    CourseManager courseManager = finishActivity();
                    courseManager.setClassIsAcceptSchoolReadPush(getCurrentUserId(), coursePushInfo, new WeakRefResponseListener(this));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 提交设置
     */
    private void submitPushSetting() {

        // Without a push setting the headers were never built, so there is nothing to submit.
        if (pushCheckBox == null) {
            return;
        }
        if (isSchoolCourse) {
            // With push enabled, a school course needs both grades and a week. With push disabled
            // it can submit without them.
            if (pushCheckBox.isChecked()) {
                if (StringUtils.isEmpty(gradeIdText)) {
                    showShortToast(R.string.read_work_push_no_grade_tip);
                    return;
                } else if (StringUtils.isEmpty(weekId)) {
                    showShortToast(R.string.read_work_push_no_cycle_tip);
                    return;
                }
            }
            CoursePushInfo coursePushInfo = new CoursePushInfo();
            ClassSchedule courseSetting = new ClassSchedule();
            courseSetting.setCourseId(courseId);
            courseSetting.setGroupId(groupNumber);
            // Converts the toggle's checked state to the ENABLED or DISABLED flag value.
            int toggleFlag = (pushCheckBox.isChecked() ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED).intValue();
            courseSetting.setIspush(toggleFlag);
            courseSetting.setWeek(weekId);
            courseSetting.setGrades(gradeIdText);
            coursePushInfo.setCoursePush(courseSetting);

            coursePushInfo.setAppType(messageType);
            ensureHandler();
            showLoadingWithId(R.string.submitting_data, false);
            CourseManager courseManager = finishActivity();
            courseManager.setSchoolReadCoursePushWeek(getCurrentUserId(), coursePushInfo, new WeakRefResponseListener(this));
        } else if (isFromPush) {
            if (pushCheckBox.isChecked()) {
                if (StringUtils.isEmpty(weekId)) {
                    showShortToast(R.string.read_work_push_no_cycle_tip);
                    return;
                }
            }
            CoursePushInfo coursePushInfo = new CoursePushInfo();
            ClassSchedule courseSetting = new ClassSchedule();
            courseSetting.setCourseId(courseId);
            courseSetting.setGroupId(groupNumber);
            int toggleFlag = (pushCheckBox.isChecked() ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED).intValue();
            courseSetting.setIspush(toggleFlag);
            courseSetting.setWeek(weekId);
            coursePushInfo.setCoursePush(courseSetting);

            coursePushInfo.setAppType(messageType);
            ensureHandler();
            showLoadingWithId(R.string.submitting_data, false);
            CourseManager courseManager = finishActivity();
            courseManager.setSchoolReadCoursePushWeek(getCurrentUserId(), coursePushInfo, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets up the handler before any request is sent.
        ensureHandler();

        // Plain mode: the cache file is keyed by user, "course_read_list", group and course. A
        // cached copy is shown at once, then the network request refreshes it.
        if (!isSchoolCourse && !isFromPush) {
            String fileName = CourseManager.buildCourseFileName(getCurrentUserId(), "course_read_list", groupNumber, courseId);
            CoursePushInfo coursePushInfo = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, CoursePushInfo.class);
            if (null != coursePushInfo) {
                showCourseList(coursePushInfo);
            }
            CourseManager courseManager = finishActivity();

            courseManager.getCourseReadingData(getCurrentUserId(), courseNumber, groupNumber, 0L, "course_read_list", true, new WeakRefResponseListener(this));
        } else {
            // Push modes build their category as a base name plus the message type, e.g.
            // "school_course_list" + "1181" = "school_course_list1181". The same category and id
            // key both the cache file and the request.
            String category;
            if (isSchoolCourse) {
                category = "school_course_list";
            } else {
                category = "class_enter_course_list";
            }
            StringBuilder builder = new StringBuilder();
            builder.append(category);
            if (!StringUtils.isEmpty(messageType)) {
                builder.append(messageType);
            }
            category = builder.toString();
            // Uses the group number when there is no rgc id; otherwise uses the school group id.
            String fileName2 = CourseManager.buildCourseFileName(getCurrentUserId(), category, StringUtils.isEmpty(rgcId) ? groupNumber : schoolGroupId, courseId);
            CoursePushInfo coursePushInfo = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName2, CoursePushInfo.class);
            if (null != coursePushInfo) {
                showCourseList(coursePushInfo);
            }
            CourseManager courseManager = finishActivity();
            courseManager.getSchoolCourseReadingPushData(getCurrentUserId(), StringUtils.isEmpty(rgcId) ? groupNumber : schoolGroupId, courseId, rgcId, messageType, category, true, new WeakRefResponseListener(this));
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            // Positions below the header count belong to header rows, which have no course item.
            if (position - listView.getHeaderViewsCount() < 0) {
                return;
            }
        }
        // `getItemAtPosition` on the list already skips headers, so `position` is used unadjusted
        // here.
        CoursePushInfo.CourseCategory courseItem = (CoursePushInfo.CourseCategory) parent.getItemAtPosition(position);
        if (courseItem == null) {
            return;
        }
        if (courseItem.getId() == null) {
            return;
        } else if (courseItem.getId() != null) {
            // Message types "1181" and "1186" open the section list for a result (request 0,
            // forwarded in `onActivityResult`). Other types open the section detail and close this
            // screen at once with an empty result.
            if ("1181".equals(messageType) || "1186".equals(messageType)) {
                Intent intent = NormalActivity.readCourseSectionList(getActivity(),
                        String.valueOf(courseItem.getId()), messageType, courseNumber, courseName);
                if (isSchoolCourse || isFromPush) {
                    intent.putExtra("is_read_home_work_push_set", true);//阅读推送作业设置
                }
                startActivityForResult(intent, 0);
            } else {

                Intent intent = NormalActivity.readCourseSectionDetail(getActivity(),
                        String.valueOf(courseItem.getId()), groupNumber, courseItem.getTitle());
                if (isSchoolCourse || isFromPush) {
                    intent.putExtra("is_read_home_work_push_set", true);//阅读推送作业设置
                }
                startActivity(intent);
                Intent intent2 = new Intent();
                setResultAndFinish(intent2);
            }
        }
    }

}
