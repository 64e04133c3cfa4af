/*
 * Lets a user apply to join a group through a form whose sections change with the chosen identity
 * code, "1" to "4". onViewCreated binds the views and click handlers. onActivityCreated then reads
 * the group number, name and type from the arguments, prefills the name fields from the stored
 * profile, applies the default identity and fetches the parent identity list. Clicks, pickers and
 * activity results update shared state: identityType, selectedCourses, selectedDate,
 * selectedChildIndex, and the birthday and sex maps keyed by child row index. The confirm button
 * calls submit, finishActivity checks the form and builds one UserInfo2, and submitJoinRequest
 * sends it. handleResponse closes the screen with a result on success, and protected hooks let
 * subclasses change the title, layout, default identity and user id source.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.region.model.UserInfo2;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectCourse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.KeyboardCallback;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.ToastUtil;
import cn.soldalix.groups.utils.UIAction;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 申请加入班级
 */
@FragmentName("ApplyJoinClassFragment")
public class ApplyJoinClassFragment extends BaseFragment implements View.OnClickListener,
        PickerBase.PickerListener, KeyboardCallback, OptionPicker.OnOptionSelectedListener {

    protected View nickNameView;
    protected TextView nickNameKey;
    protected EditText nickNameEdit;
    protected View identityView;
    protected TextView identityText;
    // 老师课程
    protected View teacherView;
    protected TextView courseText;
    // 家长
    protected View parentView;
    protected LinearLayout childContainer;


    /**
     * Birthday chosen for each child row in the parent section, keyed by the row index stored as
     * the tag on that row's birthday field. finishActivity reads the values back using the same
     * index.
     */
    protected SparseArrayCompat<Date> childBirthdays = new SparseArrayCompat<>();
    /**
     * Sex value for each child row, keyed the same way as childBirthdays. It holds
     * Constants.OrderState.FIRST or SECOND, and a row with no entry is sent without a sex.
     */
    protected SparseArrayCompat<Integer> childSexes = new SparseArrayCompat<>();


    //学生
    protected View studentView;
    protected EditText studentNameEdit;
    protected TextView birthdayText;
    protected TextView titleText;
    /**
     * Birthday for the student identity ("4"). It stays null until the date picker is confirmed,
     * and it is reused as the picker's starting date.
     */
    protected Date selectedDate;
    protected DatePickerBase datePicker;
    private OptionPicker sexPicker;

    // 家长身份
    private TextView parentIdentityText;


    /**
     * Courses chosen on the course screen for the teacher identity, parsed from that screen's JSON
     * result. Null or empty means none are chosen, and then no course metadata is sent.
     */
    protected ArrayList<CategoryResp.Category> selectedCourses;

    /**
     * Parent identity options loaded by requestCategories. They are replaced only when a reply
     * carries a non-empty list.
     */
    private List<CategoryResp.Category> categories;
    private OptionPicker parentIdentityPicker;

    /**
     * Set by the parent identity picker. finishActivity refuses a parent application while this is
     * null.
     */
    private CategoryResp.Category selectedParentIdentity;

    // 身份类型
    protected String identityType;

    // 加入的群组
    private String groupNumber;
    protected String groupName;
    private String groupType;
    /**
     * Row index of the child whose birthday or sex field was tapped last. The date picker's
     * confirm and the sex picker both write to this row, so it must be set by such a tap before
     * they run.
     */
    protected Integer selectedChildIndex;

    /**
     * 性别
     */
    private void showSexPicker() {
        // The picker is built once and reused. Option ids 0 and 1 are turned into sex values in
        // onOptionSelected.
        if (sexPicker == null) {
            sexPicker = new OptionPicker(getActivity());
            sexPicker.setOnOptionSelectedListener(this);
            sexPicker.addOption(0, R.string.sex_man);
            sexPicker.addOption(1, R.string.sex_woman);
        }
        sexPicker.showOptions();
    }

    /**
     * 根据身份类型设置不同的输入样式
     *
     * @param type 类型
     */
    private void updateIdentityLayout(String type) {
        // An empty type shows the identity chooser row, while "1" hides it, so a type-"1" identity
        // offers no choice. Both keep the nickname row with the plain nickname label.
        if ("1".equals(type) || StringUtil.isEmpty(type)) {
            if (StringUtil.isEmpty(type)) {
                identityView.setVisibility(View.VISIBLE);
            } else {
                identityView.setVisibility(View.GONE);
            }
            nickNameView.setVisibility(View.VISIBLE);
            nickNameKey.setText(R.string.join_group_info_nick_name);
            UIAction.setBackgroundKeepPadding(nickNameView, R.drawable.bg_pref_item_divider_none);
            teacherView.setVisibility(View.GONE);
        } else if ("2".equals(type)) {
            nickNameView.setVisibility(View.VISIBLE);
            teacherView.setVisibility(View.VISIBLE);
            parentView.setVisibility(View.GONE);
            studentView.setVisibility(View.GONE);
            identityText.setText(R.string.identity_teacher);
        } else if ("3".equals(type)) {
            nickNameView.setVisibility(View.GONE);
            teacherView.setVisibility(View.GONE);
            parentView.setVisibility(View.VISIBLE);
            studentView.setVisibility(View.GONE);
            parentIdentityText.setVisibility(View.VISIBLE);
            identityText.setText(R.string.identity_parent);

            // The first child row is created only when the container is empty, so switching back
            // to "3" keeps any rows already filled in. Row 0 gets tag 0 on its birthday and sex
            // fields so the pickers know which entry to update. Its name is prefilled from the
            // nickname field.
            if (childContainer.getChildCount() <= 0) {
                View addStudentView = LayoutInflater.from(getActivity()).inflate(R.layout.add_student, childContainer, false);
                addStudentView.findViewById(R.id.section_title).setVisibility(View.GONE);
                View bt = addStudentView.findViewById(R.id.birthday);
                UIAction.setBackgroundKeepPadding(addStudentView.findViewById(R.id.student_birthday), R.drawable.bg_pref_item_divider_none);
                bt.setOnClickListener(this);
                bt.setTag(0);
                View sex = addStudentView.findViewById(R.id.sex);
                sex.setOnClickListener(this);
                sex.setTag(0);
                EditText nickName = (EditText) addStudentView.findViewById(R.id.student_name);
                if (StringUtil.isEmpty(nickName.getText().toString())) {
                    nickName.setText(nickNameEdit.getText().toString());
                }
                childContainer.addView(addStudentView);
            }
        } else if ("4".equals(type)) {
            nickNameView.setVisibility(View.GONE);
            teacherView.setVisibility(View.GONE);
            parentView.setVisibility(View.GONE);
            studentView.setVisibility(View.VISIBLE);
            identityText.setText(R.string.identity_student);
        }
    }

    /**
     * 标题
     *
     * @return 标题
     */
    protected String getTitle() {
        // The text comes from getTitleResId, so subclasses only need to override the resource id.
        return getString(getTitleResId());
    }

    /**
     * 标题资源ID
     *
     * @return 标题资源ID
     */
    protected int getTitleResId() {
        return R.string.class_info_apply_join;
    }

    /**
     * 不同类型群组的默认身份
     */
    protected String getDefaultIdentity() {
        // Groups of type "1" default to identity "1". Every other type, including a missing one,
        // defaults to parent ("3").
        return "1".equals(groupType) ? "1" : "3";
    }

    /**
     * 设置默认值
     */
    protected void setupDefaults() {
        // This runs after fillNickName, so the first child row created by updateIdentityLayout
        // copies the prefilled nickname. The date picker starts at today with future dates
        // disabled and stays hidden.
        identityType = getDefaultIdentity();
        updateIdentityLayout(identityType);
        datePicker.setSelectFutureEnabled(false);
        datePicker.setDate(new Date());
        datePicker.hidePicker();
    }

    /**
     * 提交
     */
    protected void submit() {
        // Without a group number from the arguments there is nothing to join, so submit stops
        // silently.
        if (StringUtil.isEmpty(groupNumber)) {
            return;
        }

        // finishActivity returns null after showing its own toast for invalid input, so no further
        // message is needed here.
        ArrayList<UserInfo2> userInfos = finishActivity();
        if (userInfos == null || userInfos.isEmpty()) {
            return;
        }
        submitJoinRequest(userInfos);


    }

    protected void fillNickName() {
        // Prefills both the nickname and student name fields from the locally stored profile of
        // the current user. Nothing changes if no profile is found, and the cursor is placed at
        // the end of the name, or at 0 when the name is empty.
        ContentQueries.UserProfile userProfile = ContentQueries.UserProfile.findByUserId(getActivity(), getCurrentUserId());
        if (userProfile == null) {
            return;
        }
        nickNameEdit.setText(StringUtil.nullToEmpty(userProfile.getName()));
        nickNameEdit.setSelection(StringUtil.isEmpty(userProfile.getName()) ? 0 : userProfile.getName().length());

        studentNameEdit.setText(StringUtil.nullToEmpty(userProfile.getName()));
        studentNameEdit.setSelection(StringUtil.isEmpty(userProfile.getName()) ? 0 : userProfile.getName().length());
    }

    /**
     * 家长身份
     */
    public void showParentIdentityPicker() {
        // The picker cannot be built without loaded categories. In that case a toast is shown and
        // the list is requested again, and the user has to tap again once it arrives.
        if (categories == null || categories.isEmpty()) {
            ToastUtil.makeToast(getActivity(), R.string.loading_data);
            requestCategories();
            return;
        }

        // The picker is built once. Option ids are list positions, so the listener maps the chosen
        // id straight back into categories to get the selected identity.
        if (parentIdentityPicker == null) {
            parentIdentityPicker = new OptionPicker(getActivity());
            parentIdentityPicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(OptionPicker view, OptionPicker.OptionItem item) {
                    int index = item.getId();
                    selectedParentIdentity = categories.get(index);
                    parentIdentityText.setText(selectedParentIdentity.getName());
                }
            });

            for (int i = 0; i < categories.size(); i++) {
                CategoryResp.Category category = categories.get(i);
                parentIdentityPicker.addOption(i, category.getName());
            }
        }
        parentIdentityPicker.showOptions();
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    public void onConfirm() {
        // A future date is rejected with a toast and the picker stays open. For the student
        // identity the date goes to selectedDate and the student birthday text. For the other
        // identities it goes to the tapped child row and to childBirthdays at selectedChildIndex.
        Date newDate = datePicker.getDate();
        Date currentDate = new Date();
        if (currentDate.before(newDate)) {
            showShortToast(R.string.please_select_date_toast);
            return;
        }
        if ("4".equals(identityType)) {
            selectedDate = newDate;

            if (selectedDate != null) {
                birthdayText.setText(TimeFormatUtil.formatDate(getActivity(), selectedDate));
            }
        } else {
            // getChildAt returns null for an index past the last row, and in that case only the
            // map is updated.
            View view = childContainer.getChildAt(selectedChildIndex);
            if (view != null) {
                TextView textView = (TextView) view.findViewById(R.id.birthday);
                textView.setText(TimeFormatUtil.formatDate(getActivity(), newDate));
            }

            if (childBirthdays == null) {
                childBirthdays = new SparseArrayCompat<>();
            }
            childBirthdays.put(selectedChildIndex, newDate);
        }
        // The picker is hidden only after a date was accepted.
        datePicker.hidePicker();
    }

    @Override
    public void onCancel() {
        datePicker.hidePicker();
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // Only the sex picker reaches this method, because the parent identity picker has its own
        // listener. Option 0 becomes OrderState.FIRST and option 1 becomes SECOND, and
        // updateChildSex turns these back into the man and woman labels.
        if (picker == sexPicker) {
            Integer sexValue;
            int index = item.getId();
            switch (index) {
                case 0:
                    sexValue = Constants.OrderState.FIRST;
                    break;

                case 1:
                    sexValue = Constants.OrderState.SECOND;
                    break;

                default:
                    return;
            }

            updateChildSex(sexValue, selectedChildIndex);
        }
    }

    @Override
    public void onLayoutChanged(boolean layoutChanged, int l, int t, int r, int b) {

    }

    @Override
    public boolean onKeyboardHidden(int keyCode) {
        return false;
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        // Posted so it runs on the picker's message queue after the current event. It closes the
        // date picker whenever the soft keyboard appears.
        datePicker.post(new Runnable() {
            @Override
            public void run() {
                if (null != datePicker && datePicker.isPickerShowing()) {
                    datePicker.hidePicker();
                }
            }
        });
    }

    protected void submitJoinRequest(ArrayList<UserInfo2> userInfos) {
        // The request goes out with a weak-reference listener that leads back to handleResponse,
        // and the loading dialog started here is dismissed in that method's 2053 branch.
        ClassGroupLogic logic = new ClassGroupLogic(getActivity().getApplicationContext());
        logic.joinClass(userInfos, getCurrentUserId(), new WeakRefResponseListener(this));
        showLoadingWithId(R.string.submitting_data, true);
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Category list reply. A failed or empty reply leaves the previous categories in place
            // and shows no message.
            case 1280:
                CategoryResp categoryResp = (CategoryResp) response.getData();
                if (categoryResp != null && categoryResp.getCode() == 1) {
                    ArrayList<CategoryResp.Category> dataList = categoryResp.getCategoryList();
                    if (dataList != null && !dataList.isEmpty()) {
                        categories = dataList;
                    }
                }
                break;

            // Join reply. Code 1 finishes the screen with an empty result intent, and any other
            // outcome shows the response message and leaves the form open.
            case 2053:
                dismissProgress();
                GroupResp groupResp = (GroupResp) response.getData();
                if (groupResp == null || groupResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    setResultAndFinish(new Intent());
                }
                break;

            default:
                super.handleResponse(response);
                break;
        }
    }

    /**
     * index is a sex value and position picks the child row. The label shows man for
     * OrderState.FIRST, woman for SECOND and is blank otherwise, and the value is recorded in
     * childSexes for the selected child row.
     */
    public void updateChildSex(int index, int position) {
        View view = childContainer.getChildAt(position);
        if (view != null) {
            TextView sex = (TextView) view.findViewById(R.id.sex);
            if (sex != null) {
                if (Constants.OrderState.FIRST.intValue() == index) {
                    sex.setText(R.string.sex_man);
                } else if (Constants.OrderState.SECOND.intValue() == index) {
                    sex.setText(R.string.sex_woman);
                } else {
                    sex.setText("");
                }
                if (childSexes == null) {
                    childSexes = new SparseArrayCompat<>();
                }
                childSexes.put(selectedChildIndex, index);
            }
        }
    }

    @Override
    public boolean isKeyboardListening() {
        return true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments must return a bundle holding these keys. groupType decides the default
        // identity, so it has to be read before setupDefaults.
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        groupType = bundle.getString("group_type");

        titleText.setText(getTitle());
        UIAction.setTitleText(this, StringUtil.nullToEmpty(groupName));
        // fillNickName runs before setupDefaults so the first parent child row can copy the
        // nickname when it is created.
        fillNickName();
        setupDefaults();
        ensureHandler();

        // Categories are fetched up front so the parent identity picker has data when it is first
        // tapped.
        requestCategories();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled results, and results without data, go to the superclass unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // 选择身份
            case 4102:
                // The identity screen returns the chosen code in the "text" extra, and the layout
                // is rebuilt for it.
                identityType = data.getStringExtra("text");
                updateIdentityLayout(identityType);
                break;

            // 选择老师课程
            case 4101:
                // The course screen returns a JSON array of categories, and an empty string clears
                // the choice. A parse error is printed and leaves selectedCourses as it was, and
                // that value then decides what is shown.
                String courseStr = data.getStringExtra("text");
                if (StringUtil.isEmpty(courseStr)) {
                    selectedCourses = null;
                    courseText.setText("");
                } else {
                    try {
                        Type type = new TypeToken<ArrayList<CategoryResp.Category>>() {
                        }.getType();
                        selectedCourses = GsonUtil.getGson().fromJson(courseStr, type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (selectedCourses == null || selectedCourses.isEmpty()) {
                        courseText.setText("");
                        break;
                    }

                    // Names are joined with commas and the trailing comma is removed. For example,
                    // courses Math and Art give "Math,Art".
                    StringBuilder sb = new StringBuilder();
                    for (CategoryResp.Category category : selectedCourses) {
                        sb.append(category.getName());
                        sb.append(",");
                    }

                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                        courseText.setText(sb.toString());
                    }
                }

                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Every click first closes an open date picker.
        if (null != datePicker) {
            datePicker.hidePicker();
        }
        int id = v.getId();
        Intent intent;
        int requestId;
        switch (id) {
            // Ids not listed here do nothing. Only the identity and course cases break out of the
            // switch to reach startActivityForResult, and all other cases return.
            default:
                return;
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                return;
            case R.id.title_right_img_btn:
                submit();
                return;
            case R.id.identity_view:
                intent = NormalActivity.createSelectIdentityIntent(getActivity(), identityType);
                requestId = 4102;
                break;
            case R.id.teacher_course_view:
                // The current course ids are passed so the course screen can show them as
                // selected. Categories without an id are skipped, and null is passed when nothing
                // is chosen.
                ArrayList<String> selectedCourseIds = null;
                if (selectedCourses != null && !selectedCourses.isEmpty()) {
                    selectedCourseIds = new ArrayList<>();
                    for (CategoryResp.Category category : selectedCourses) {
                        if (category.getId() == null) {
                            continue;
                        }
                        selectedCourseIds.add(String.valueOf(category.getId()));
                    }
                }
                intent = SelectCourse.createListIntent(getActivity(), selectedCourseIds, groupNumber, getString(R.string.class_info_teacher_course));
                requestId = 4101;
                break;
            case R.id.birthday:
                // The tag holds the row index. The picker opens on that row's saved birthday, or
                // on today if none is saved.
                selectedChildIndex = (Integer) v.getTag();
                Date date = new Date();

                if (childBirthdays != null && childBirthdays.indexOfKey(selectedChildIndex) >= 0) {
                    date = childBirthdays.get(selectedChildIndex);
                }
                datePicker.setDate(date);
                datePicker.showPicker();
                return;
            case R.id.student_birthday:
                KeyboardUtils.hideSoftInput(getActivity(), getView());
                if (selectedDate == null) {
                    selectedDate = new Date();
                }
                datePicker.setDate(selectedDate);
                datePicker.showPicker();
                return;
            case R.id.tip:
                // Adds another child row whose index is the current row count, so the third row
                // gets tag 2. The previous last row gets the divider background and the new row
                // the no-divider one, so only the final row lacks a divider.
                View addStudentView = LayoutInflater.from(getActivity()).inflate(R.layout.add_student, childContainer, false);
                addStudentView.findViewById(R.id.section_title).setVisibility(View.GONE);
                int childNum = childContainer.getChildCount();
                if (childNum >= 1) {
                    View view = childContainer.getChildAt(childNum - 1);
                    if (view != null) {
                        UIAction.setBackgroundKeepPadding(view.findViewById(R.id.student_birthday), R.drawable.bg_pref_item_divider);
                    }
                }
                View bt = addStudentView.findViewById(R.id.birthday);
                bt.setOnClickListener(this);
                bt.setTag(childNum);
                View sex = addStudentView.findViewById(R.id.sex);
                sex.setOnClickListener(this);
                sex.setTag(childNum);
                UIAction.setBackgroundKeepPadding(addStudentView.findViewById(R.id.student_birthday), R.drawable.bg_pref_item_divider_none);
                childContainer.addView(addStudentView);
                return;
            case R.id.parent_identity_layout:
                KeyboardUtils.hideSoftInput(getActivity().getApplicationContext(), getView());
                showParentIdentityPicker();
                return;
            case R.id.sex:
                KeyboardUtils.hideSoftInput(getActivity().getApplicationContext(), getView());

                KeyboardUtils.hideSoftInput(getActivity().getApplicationContext(), getView());

                // The sex picker's choice will apply to the row whose index is stored in this tag.
                selectedChildIndex = (Integer) v.getTag();

                showSexPicker();

                return;
        }
        startActivityForResult(intent, requestId);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        // The root layout reports keyboard events to this fragment through KeyboardCallback, which
        // is how onKeyboardShown closes the date picker.
        DetectKeyboardRelativeLayout windowView = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        windowView.setCallback(this);

        titleText = (TextView) view.findViewById(R.id.title_text);

        // 昵称
        nickNameKey = (TextView) view.findViewById(R.id.nick_name_key);
        nickNameView = view.findViewById(R.id.nick_name_view);
        nickNameEdit = (EditText) view.findViewById(R.id.nick_name);

        // 身份
        identityView = view.findViewById(R.id.identity_view);
        identityView.setOnClickListener(this);
        identityText = (TextView) view.findViewById(R.id.identity);

        // 老师
        teacherView = view.findViewById(R.id.teacher_view);

        // 家长
        parentView = view.findViewById(R.id.parent_view);
        childContainer = (LinearLayout) view.findViewById(R.id.child_view);
        View tip = view.findViewById(R.id.tip);

        tip.setOnClickListener(this);


        // 学生
        studentView = view.findViewById(R.id.student_view);

        // 老师教的课程
        View teacherCourseView = view.findViewById(R.id.teacher_course_view);
        teacherCourseView.setOnClickListener(this);
        courseText = (TextView) view.findViewById(R.id.course);

        // 学生
        studentView.setVisibility(View.GONE);
        studentNameEdit = (EditText) view.findViewById(R.id.student_name);

        View birthday = view.findViewById(R.id.student_birthday);
        birthday.setOnClickListener(this);
        birthdayText = (TextView) view.findViewById(R.id.birthday);
        // Confirm and cancel on the date picker call onConfirm and onCancel.
        datePicker = (DatePickerBase) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);


        View parentIdentityLayout = view.findViewById(R.id.parent_identity_layout);
        parentIdentityLayout.setOnClickListener(this);
        parentIdentityText = (TextView) view.findViewById(R.id.parent_identity);
        ensureHandler();
    }

    /**
     * Supplies the user id set on the UserInfo2 and on each course metadata entry. Here it is the
     * current user, and subclasses may override it.
     */
    protected String popFragment() {
        return getCurrentUserId();
    }

    /**
     * Checks the form for the current identity and builds a single UserInfo2. It returns null when
     * input is missing, in most cases after a toast. Names are trimmed before the empty check, and
     * the user id, identity type and group number are added after the branch.
     */
    protected ArrayList<UserInfo2> finishActivity() {

        String userId = popFragment();
        if (StringUtil.isEmpty(identityType)) {
            showShortToast(R.string.please_select_identity_title);
            return null;
        }
        UserInfo2 userInfo = null;
        if ("1".equals(identityType)) {
            String nickNameStr = nickNameEdit.getText().toString().trim();
            if (StringUtil.isEmpty(nickNameStr)) {
                showShortToast(R.string.please_input_nick_name);
                return null;
            }
            userInfo = new UserInfo2();
            userInfo.setName(nickNameStr);
        } else if ("2".equals(identityType)) {

            String nickNameStr = nickNameEdit.getText().toString().trim();
            if (StringUtil.isEmpty(nickNameStr)) {
                showShortToast(R.string.please_input_nick_name);
                return null;
            }
            userInfo = new UserInfo2();
            userInfo.setName(nickNameStr);

            // Each selected course becomes a metadata entry of type "m_teach_course". The course
            // id is the key and is left unset when null, and the course name is the value.
            ArrayList<UserInfo2.MetaData2> metaDatas = null;
            if (selectedCourses != null && !selectedCourses.isEmpty()) {
                metaDatas = new ArrayList<>();
                for (CategoryResp.Category category : selectedCourses) {
                    UserInfo2.MetaData2 metaData = new UserInfo2.MetaData2();
                    metaData.setUserId(userId);
                    if (category.getId() != null) {
                        metaData.setKey(String.valueOf(category.getId()));
                    }
                    metaData.setObj(StringUtil.nullToEmpty(category.getName()));
                    metaData.setMetaType("m_teach_course");
                    metaDatas.add(metaData);
                }
            }
            if (metaDatas != null && !metaDatas.isEmpty()) {
                userInfo.setMetaDatas(metaDatas);
            }

        } else if ("4".equals(identityType)) {
            String strName = studentNameEdit.getText().toString().trim();
            // 判断用户名是否为空
            if (StringUtil.isEmpty(strName)) {
                // 提示用户输入学生姓名
                showShortToast(R.string.please_input_student_name);
                return null;
            }

            userInfo = new UserInfo2();
            userInfo.setName(strName);
            if (selectedDate != null) {
                userInfo.setBirthDay(TimeFormatUtil.formatGmtDateTime(getActivity(), selectedDate));
            }
        } else if ("3".equals(identityType)) {
            // 家长
            userInfo = new UserInfo2();
            // With no child rows the method returns null without a toast.
            final int childSize = childContainer.getChildCount();
            if (childSize <= 0) {
                return null;
            }

            if (selectedParentIdentity == null) {
                showShortToast(R.string.please_select_parent_identity);
                return null;
            }



            ArrayList<UserInfo2.UserRelation> studentIdentities = new ArrayList<>();
            // Rows with a blank name are skipped, along with their birthday and sex. Map lookups
            // use the row index i, which matches the tags set when the rows were created.
            for (int i = 0; i < childSize; i++) {
                UserInfo2.UserRelation studentIdentity = null;
                View view = childContainer.getChildAt(i);
                EditText name = (EditText) view.findViewById(R.id.student_name);

                if (name != null) {
                    String strName = name.getText().toString().trim();
                    if (!StringUtil.isEmpty(strName)) {
                        String birthDay = null;
                        if (childBirthdays != null && childBirthdays.indexOfKey(i) >= 0) {
                            Date date = childBirthdays.get(i);
                            if (date != null) {
                                birthDay = TimeFormatUtil.formatGmtDateTime(getActivity(), date);
                            }
                        }

                        // -1 means no sex was chosen, in which case setSex is skipped.
                        Integer sex = -1;
                        if (childSexes != null && childSexes.indexOfKey(i) >= 0) {
                            sex = childSexes.get(i);
                        }

                        studentIdentity = new UserInfo2.UserRelation();
                        studentIdentity.setName(strName);
                        // The applicant name comes from row 0 only: the child's name followed by
                        // the parent identity name, so "Lily" and "Mother" give "LilyMother". If
                        // row 0 has a blank name, no applicant name or remark is set.
                        if (i == 0) {
                            userInfo.setName(strName + selectedParentIdentity.getName());
                            userInfo.setRemark(selectedParentIdentity.getName());
                        }

                        if (!StringUtil.isEmpty(birthDay)) {
                            studentIdentity.setBirthDay(birthDay);
                        }
                        if (sex != -1) {
                            studentIdentity.setSex(sex);
                        }
                        studentIdentities.add(studentIdentity);
                    }
                }
            }
            // At least one child with a name is required.
            if (studentIdentities.isEmpty()) {
                showShortToast(R.string.please_input_student_name);
                return null;
            }
            userInfo.setUserRelations(studentIdentities);
        }

        // userInfo is still null here when identityType is not one of the four handled codes.
        if (userInfo == null) {
            return null;
        }

        userInfo.setUserId(userId);
        userInfo.setUserType(identityType);
        userInfo.setGroupId(groupNumber);
        ArrayList<UserInfo2> userInfos = new ArrayList<>();
        userInfos.add(userInfo);
        return userInfos;
    }

    public void requestCategories() {
        // Requests the category list of type "172" for the current user. handleResponse stores the
        // list from a successful CategoryResp reply in categories.
        new CategoryRequestManager(getActivity().getApplicationContext()).getCategoryNewListByType(
                UserInfo.getInstance().getUserId(), 0L, false, "172",
                null, new WeakRefResponseListener(this));
    }

    /**
     * The layout inflated by createView, overridable by subclasses.
     */
    protected int getLayoutRes() {
        return R.layout.apply_join_class;
    }
}
