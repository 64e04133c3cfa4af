/*
 * Builds a form view for adding or editing a group member. An identity code ("1", "2" teacher, "3"
 * parent, "4" student) decides which sections are visible and what buildPersonRequest collects
 * into a UserInfo2. The host inflates the view, calls setDatePick, then setup, which picks a
 * default identity through getUserType and applyIdentity; bindContact can then prefill fields from
 * a local contact. Some clicks start choosers through the host fragment with request codes 4102
 * and 4101, whose results come back through onActivityResult; sex, birthday and parent-identity
 * clicks are handed to an AddPersonListener. Values gathered this way (courses, birthday, sexValue
 * and the per-child birthdays) are shared fields that buildPersonRequest reads later.
 */
package cn.soldalix.groups.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.SparseArrayCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.region.model.UserInfo2;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.LocalContactsManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectCourse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as click listener for its own rows and as listener of the sex OptionPicker it creates.
 */
public class AddPersonView extends LinearLayout implements View.OnClickListener, OptionPicker.OnOptionSelectedListener {

    /**
     * Callbacks for choices the view does not handle itself; the sex and birthday calls carry the
     * child row index stored in that row's tag.
     */
    public interface AddPersonListener {

        void onIdentityClick(AddPersonView addPersonView);

        void onSexClick(AddPersonView addPersonView, int position);

        void onBirthdayClick(AddPersonView addPersonView, int position);

        void onParentIdentityClick(AddPersonView addPersonView);
    }

    private Context context;

    /**
     * Group category from setup; "2" and "23" allow only identities "2", "3" and "4", and "1"
     * allows only "1", as enforced in applyIdentity.
     */
    private String userCategory;

    private String groupId;

    /**
     * Used for toasts and startActivityForResult, so setup must run before buildPersonRequest or
     * any click that reaches it.
     */
    private BaseFragment hostFragment;

    /**
     * When true, getUserType returns an empty identity, mobile hints read optional, and
     * buildPersonRequest skips the phone format check.
     */
    private boolean isEditMode;

    // 是否显示并要求填写手机号
    private boolean mobileRequired;

    // 联系人
    private LocalContactsManager.ContactEntity contact;

    protected View nickNameView;

    /**
     * 身份
     */
    protected View identityView;

    protected TextView identityLabel;

    /**
     * 电话
     */
    protected View mobileView;

    protected EditText mobileEdit;

    /**
     * 教师
     */
    protected TextView courseText;

    protected View teacherView;

    /**
     * 家长
     */
    protected View parentView;

    protected LinearLayout childContainer;

    /**
     * 学生
     */
    protected View studentView;

    protected EditText studentNameEdit;

    protected TextView birthdayText;

    /**
     * Null until a sex is chosen or bound, otherwise Constants.OrderState.FIRST or SECOND;
     * buildPersonRequest sends it for students only when non-null and non-zero.
     */
    private Integer sexValue;

    protected TextView sexText;

    /**
     * root view
     */
    private LinearLayout rootView;

    /**
     * 当前身份
     */
    protected String identity;

    /**
     * 学生 生日
     */
    protected Date birthday;

    /**
     * 学生 性别选择
     */
    private OptionPicker sexPicker;

    /**
     * 家长 各个孩子的生日
     */
    protected SparseArrayCompat<Date> birthdays = new SparseArrayCompat<>();

    protected EditText nickNameEdit;

    /**
     * 教师 所教课程
     */
    protected ArrayList<CategoryResp.Category> courses;

    protected TextView nickNameLabel;

    /**
     * Shared by the student birthday and every child row; it must be set through setDatePick
     * before setup, because initDefaults calls it.
     */
    protected DatePickerBase datePicker;

    /**
     * 家长因为有下标，所以先记录下来 调用
     */
    protected Integer childIndex;

    /**
     * May be null; every click branch that uses it returns early in that case.
     */
    private AddPersonListener listener;

    /**
     * 家长的身份
     */
    private LinearLayout parentIdentityLayout;

    private TextView parentIdentityText;

    public AddPersonView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Used by XML inflation; the child views are looked up later, in onFinishInflate.
     */
    public AddPersonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * 设置日期选择器
     */
    public void setDatePick(DatePickerBase datePicker) {
        this.datePicker = datePicker;
    }

    public void setListener(AddPersonListener listener) {
        this.listener = listener;
    }

    /**
     * 显示性别选择器
     */
    private void showSexPicker() {
        // The picker is created once and reused; the option ids 0 and 1 added here are mapped back
        // to sex values in onOptionSelected.
        if (sexPicker == null) {
            sexPicker = new OptionPicker(getContext());
            sexPicker.setOnOptionSelectedListener(this);
            sexPicker.addOption(0, R.string.sex_man);
            sexPicker.addOption(1, R.string.sex_woman);
        }
        sexPicker.show();
    }

    /**
     * Checks the identity against userCategory, then shows only the section for it and adjusts the
     * mobile hint. Example: with userCategory "1" and identity "3", both copies are cleared and
     * the empty-identity branch shows the nickname row.
     */
    private void applyIdentity(String identity) {
        this.identity = identity;
        UIAction.setBackgroundKeepPadding(mobileView, R.drawable.bg_pref_item_divider);
        // Both the field and the parameter are cleared, because the branches below test the
        // parameter while the rest of the class reads the field.
        if (("2".equals(userCategory) || "23".equals(userCategory))
                && !"2".equals(this.identity)
                && !"4".equals(this.identity)
                && !"3".equals(this.identity)) {
            this.identity = null;
            identity = null;
        }
        if ("1".equals(userCategory)
            && !"1".equals(this.identity)) {
            this.identity = null;
            identity = null;
        }
        // An empty identity also lands here, so edit mode starts with the nickname row and a
        // visible identity chooser, while add mode hides the chooser.
        if ("1".equals(identity)
            || StringUtil.isEmpty(identity)) {
            if (!isEditMode){
                identityView.setVisibility(GONE);
            }else {
                identityView.setVisibility(VISIBLE);
            }
            nickNameView.setVisibility(VISIBLE);
            nickNameLabel.setText(R.string.join_group_info_nick_name);
            if(!isEditMode){
                mobileEdit.setHint(R.string.hint_should);
            }else{
                mobileEdit.setHint(R.string.hint_optional);
            }
            UIAction.setBackgroundKeepPadding(mobileView, R.drawable.bg_pref_item_divider);
            teacherView.setVisibility(GONE);
            setParentViewVisibility(GONE);
            studentView.setVisibility(GONE);
        } else if ("2".equals(identity)) {
            nickNameView.setVisibility(VISIBLE);

            teacherView.setVisibility(VISIBLE);

            setParentViewVisibility(GONE);

            studentView.setVisibility(GONE);

            identityLabel.setText(context.getString(R.string.identity_teacher));
            if(!isEditMode){
                mobileEdit.setHint(R.string.hint_should);
            }else{
                mobileEdit.setHint(R.string.hint_optional);
            }
        } else if ("3".equals(identity)) {
            nickNameView.setVisibility(GONE);

            teacherView.setVisibility(GONE);

            setParentViewVisibility(VISIBLE);

            studentView.setVisibility(GONE);

            identityLabel.setText(context.getString(R.string.identity_parent));

            if(!isEditMode){
                mobileEdit.setHint(R.string.hint_should);
            }else {
                mobileEdit.setHint(R.string.hint_optional);
            }

            // A child row is added only when the container is empty, so switching away and back
            // keeps rows already entered. Its tag 0 equals its index in childContainer, which
            // onClick, updateChildSex and onBirthdaySelected rely on.
            if (childContainer.getChildCount() <= 0) {
                View childView = LayoutInflater.from(context).inflate(R.layout.add_student, childContainer, false);
                childView.findViewById(R.id.section_title).setVisibility(GONE);
                View birthdayView = childView.findViewById(R.id.birthday);
                UIAction.setBackgroundKeepPadding(childView.findViewById(R.id.student_birthday), R.drawable.bg_pref_item_divider_none);
                birthdayView.setOnClickListener(this);
                birthdayView.setTag(0);
                View sexView = childView.findViewById(R.id.sex);
                sexView.setOnClickListener(this);
                sexView.setTag(0);

                // Prefills the child name from the nickname only when the row is blank and a
                // nickname exists.
                EditText nickEdit = (EditText) childView.findViewById(R.id.student_name);
                if (nickEdit != null && StringUtil.isEmpty(nickEdit.getText().toString())
                        && !StringUtil.isEmpty(nickNameEdit.getText().toString())) {
                    nickEdit.setText(nickNameEdit.getText().toString());
                }
                childContainer.addView(childView);
            }

        } else if ("4".equals(identity)) {
            nickNameView.setVisibility(GONE);

            teacherView.setVisibility(GONE);

            setParentViewVisibility(GONE);

            studentView.setVisibility(VISIBLE);

            identityLabel.setText(context.getString(R.string.identity_student));
            // Without a bound contact carrying extraOne, the mobile hint is left as it was before
            // this call.
            if (contact == null || StringUtil.isEmpty(contact.getExtraOne())) {
                return;
            }
            mobileEdit.setHint(R.string.hint_optional);
        }
    }

    /**
     * 创建 添加成员时 提交的数据
     * @param toast 是否提示
     */
    public UserInfo2 buildPersonRequest(boolean toast) {
        if (StringUtil.isEmpty(identity)) {
            if (toast) {
                hostFragment.showShortToast(R.string.please_select_identity_title);
            }
            return null;
        }

        UserInfo2 userInfo = null;
        // Identities "1" and "2" both use the trimmed nickname as name. For "2", each selected
        // course becomes a meta entry keyed m_teach_course, with an id only when the course id is
        // non-null.
        if ("1".equals(identity)) {
            String nick = nickNameEdit.getText().toString().trim();
            if (StringUtil.isEmpty(nick)) {
                if (toast) {
                    hostFragment.showShortToast(R.string.please_input_nick_name);
                }
                return null;
            }
            userInfo = new UserInfo2();
            userInfo.setName(nick);
        } else if ("2".equals(identity)) { // 老师
            String nick = nickNameEdit.getText().toString().trim();
            if (StringUtil.isEmpty(nick)) {
                if (toast) {
                    hostFragment.showShortToast(R.string.please_input_nick_name);
                }
                return null;
            }
            userInfo = new UserInfo2();
            userInfo.setName(nick);

            ArrayList<UserInfo2.MetaData2> metaData2s = null;
            if (courses != null && !courses.isEmpty()) {
                metaData2s = new ArrayList<>();
                for (CategoryResp.Category category : courses) {
                    UserInfo2.MetaData2 metaData2 = new UserInfo2.MetaData2();
                    if (category.getId() != null) {
                        metaData2.setId(String.valueOf(category.getId()));
                    }
                    metaData2.setValue(StringUtil.emptyIfNull(category.getName()));
                    metaData2.setKey("m_teach_course");
                    metaData2s.add(metaData2);
                }
            }

            if (metaData2s != null && !metaData2s.isEmpty()) {
                userInfo.setMetaDatas(metaData2s);
            }
        }

        // The phone is read untrimmed and sent as typed.
        String phone = mobileEdit.getText().toString();
        if ((!isEditMode || mobileRequired) && StringUtil.isEmpty(phone)) {
            // The empty-phone toast is skipped when the bound contact has an extraOne value.
            if ((contact == null || StringUtil.isEmpty(contact.getExtraOne())) && toast) {
                hostFragment.showShortToast(R.string.please_input_class_info_mobile);
                return null;
            }
        }

        // Outside edit mode every identity except student must pass isValidPhone, which shows its
        // own toast even when toast is false.
        if (!"4".equals(identity) && !isEditMode && !isValidPhone(phone)) {
            return null;
        }

        // The student branch builds its own userInfo from the student name field, the birthday
        // from onBirthdaySelected or bindContact, and sexValue.
        if ("4".equals(identity)) { // 学生
            String name = studentNameEdit.getText().toString().trim();
            if (StringUtil.isEmpty(name)) {
                if (toast) {
                    hostFragment.showShortToast(R.string.please_input_student_name);
                }
                return null;
            }
            userInfo = new UserInfo2();
            userInfo.setName(name);
            if (birthday != null) {
                userInfo.setBirthDay(TimeFormatUtil.formatDate(context, birthday));
            }

            if (sexValue != null && sexValue != 0) {
                userInfo.setSex(sexValue);
            }
        } else if ("3".equals(identity)) { // 家长

            userInfo = new UserInfo2();

            // Parent rows are read in container order, and the row index doubles as the key into
            // birthdays.
            int count = childContainer.getChildCount();
            String type = parentIdentityText.getText().toString().trim(); // 家长身份
            // With no rows at all, this returns null without any toast.
            if (count <= 0) {
                return null;
            }

            if (StringUtil.isEmpty(type)) {
                if (toast) {
                    hostFragment.showShortToast(R.string.please_select_parent_identity);
                }
                return null;
            }

            ArrayList<UserInfo2.UserRelation> userRelations = new ArrayList<>();
            for (int index = 0; index < count; index ++) {
                View childView = childContainer.getChildAt(index);
                EditText nickEdit = (EditText) childView.findViewById(R.id.student_name);
                TextView sex = (TextView) childView.findViewById(R.id.sex);
                // Rows without a name field or with a blank name are skipped, so they neither
                // block the request nor need a sex.
                if (nickEdit == null) {
                    continue;
                }

                String s = sex.getText().toString();
                String n = nickEdit.getText().toString().trim();
                if (StringUtil.isEmpty(n)) {
                    continue;
                }

                UserInfo2.UserRelation userRelation = null;

                String b = null;
                if (birthdays != null) {
                    if (birthdays.indexOfKey(index) >= 0) {
                        Date birthday =  birthdays.get(index);
                        if (birthday != null) {
                            b = TimeFormatUtil.formatDate(context, birthday);
                        }
                    }
                }

                userRelation = new UserInfo2.UserRelation();
                userRelation.setName(n);

                // The parent's name comes only from the first named child.
                if (userRelations.isEmpty()) { // 家长名称由第一个孩子的名字加家长身份组成
                    // Example: rows with names "" and "Amy" and type "Mother" skip row 0 and give
                    // the parent the name "AmyMother" with identity "Mother".
                    userInfo.setName(n + type);
                    userInfo.setIdentity(type); // 身份
                }

                if (!StringUtil.isEmpty(b)) {
                    userRelation.setBirthDay(b);
                }

                // Every named child must have a sex. Any text other than the sex_man string maps
                // to SECOND.
                if (StringUtil.isEmpty(s)) {
                    if (toast) {
                        hostFragment.showShortToast(R.string.please_select_sex);
                    }
                    return null;
                }
                if (!StringUtil.isEmpty(s)) {
                    userRelation.setSex(StringUtil.isEqual(s, getContext().getString(R.string.sex_man))
                            ? Constants.OrderState.FIRST : Constants.OrderState.SECOND);
                }
                userRelations.add(userRelation);
            }

            // Reached when every row was skipped for lacking a name.
            if (userRelations.isEmpty()) {
                if (toast) {
                    hostFragment.showShortToast(R.string.please_input_student_name);
                }
                return null;
            }

            userInfo.setUserRelations(userRelations);
        }

        // Still null here only when identity is a code other than "1" to "4".
        if (userInfo == null) {
            return null;
        }

        userInfo.setUserType(identity);
        userInfo.setGroupId(groupId);
        userInfo.setMobile(phone);

        // Contact extras are copied only when non-empty.
        if (contact != null) {
            if (!StringUtil.isEmpty(contact.getExtraOne())) {
                userInfo.setExtraOne(contact.getExtraOne());
            }
            if (!StringUtil.isEmpty(contact.getExtraTwo())) {
                userInfo.setExtraTwo(contact.getExtraTwo());
            }
        }
        return userInfo;
    }

    /**
     * Needs datePicker already set. Besides applying the default identity, it disables future
     * dates and resets the picker to today, hidden.
     */
    protected void initDefaults() {
        //设置初始化默认身份 班级默认为家长，其他为"1"
        identity = getUserType();
        applyIdentity(identity);
        datePicker.setSelectFutureEnabled(false);
        datePicker.setDate(new Date());
        datePicker.dismiss();
    }

    /**
     * 设置孩子的性别
     */
    public void updateChildSex(int sex, int index) {
        // index is a child row position as carried in the row tag; a position with no row yields
        // null and nothing changes. Sex values other than FIRST and SECOND clear the text.
        View childView = childContainer.getChildAt(index);
        if (childView != null) {
            TextView sexView = (TextView) childView.findViewById(R.id.sex);
            if (sexView != null) {
                if (Constants.OrderState.FIRST == sex) {
                    sexView.setText(R.string.sex_man);
                } else if (Constants.OrderState.SECOND == sex) {
                    sexView.setText(getContext().getString(R.string.sex_woman));
                } else {
                    sexView.setText("");
                }
            }
        }
    }

    /**
     * Receives results for the two requests started in onClick; anything not RESULT_OK, or without
     * data, is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (data == null) {
            return;
        }

        //个人角色
        if (requestCode == 4102) {
            // A returned identity still passes through applyIdentity, which may clear it for the
            // current userCategory.
            identity = data.getStringExtra("text");
            applyIdentity(identity);
        } else if (requestCode == 4101) {//教师课程
            String jsonStr = data.getStringExtra("text");
            // An empty result clears both the stored courses and their display.
            if (StringUtil.isEmpty(jsonStr)) {
                courses = null;
                courseText.setText("");
                return;
            }

            try {
                // The JSON is parsed as a list of categories, the same type that courses holds and
                // that buildPersonRequest and onClick iterate.
                Type t = new TypeToken<ArrayList<CategoryResp.Category>>() {}.getType();
                courses = GsonUtil.getGson().fromJson(jsonStr, t);
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (courses == null || courses.isEmpty()) {
                courseText.setText("");
                return;
            }

            // Names are joined with commas and the trailing comma is removed; for example, Math
            // and Art give "Math,Art".
            StringBuilder sb = new StringBuilder();
            for (CategoryResp.Category c : courses) {
                sb.append(c.getName());
                sb.append(",");
            }

            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
                courseText.setText(sb.toString());
            }
        }
    }

    /**
     * contact must be non-null. Its fields are reused as follows: extraThree as identity,
     * checkState as sex, pinyin as a birthday string, and displayName as nickname, student name
     * and first child name.
     */
    public void bindContact(LocalContactsManager.ContactEntity contact, boolean force, boolean mobileRequired) {
        this.mobileRequired = mobileRequired;
        this.contact = contact;
        String ntype = contact.getExtraThree();
        if (!StringUtil.isEmpty(ntype)) {
            applyIdentity(ntype);
        }
        // The mobile row is shown only when required, and only then is the contact phone copied
        // into it.
        mobileView.setVisibility(mobileRequired ? VISIBLE : GONE);
        if (mobileRequired) {
            mobileEdit.setText(StringUtil.emptyIfNull(contact.getPhone()));
        }
        // force only moves the cursor to the end of the current mobile text.
        if (force) {
            mobileEdit.setSelection(mobileEdit.getText().length());
        }
        String name = StringUtil.emptyIfNull(contact.getDisplayName());

        if (nickNameEdit != null) {
            nickNameEdit.setText(name);
        }

        if (studentNameEdit != null) {
            studentNameEdit.setText(name);
        }

        if (sexText != null) {
            // Any other check state clears the text but leaves sexValue as it was.
            Integer sex = contact.getCheckState();
            if (Constants.OrderState.FIRST.equals(sex)) {
                sexText.setText(R.string.sex_man);
                sexValue = Constants.OrderState.FIRST;
            } else if (Constants.OrderState.SECOND.equals(sex)) {
                sexText.setText(getContext().getString(R.string.sex_woman));
                sexValue = Constants.OrderState.SECOND;
            } else {
                sexText.setText("");
            }
        }


        if (birthdayText != null) {
            String birthday = contact.getPinyin();
            // Returning here when the birthday string is empty or unparseable also skips filling
            // the first child name below.
            if (StringUtil.isEmpty(birthday)) {
                return;
            }
            Date d = TimeFormatUtil.parseDate(getContext(), birthday);
            if (d == null) {
                return;
            }

            this.birthday = d;
            birthdayText.setText(TimeFormatUtil.formatDate(context, this.birthday));
            datePicker.dismiss();

        }

        // Only the first parent row is filled; rows added later start empty.
        if (childContainer != null && childContainer.getChildCount() > 0) {
            if (childContainer.getChildAt(0) == null) {
                return;
            }
            EditText nickEdit = (EditText) childContainer.getChildAt(0).findViewById(R.id.student_name);
            if (nickEdit != null) {
                nickEdit.setText(StringUtil.emptyIfNull(contact.getDisplayName()));
            }
        }
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem option) {
        // Ids 0 and 1 are those added in showSexPicker. Other pickers and ids leave sexValue
        // unchanged.
        if (picker == sexPicker) {
            int id = option.getId();
            if (id == 0) {
                sexValue = Constants.OrderState.FIRST;
                sexText.setText(R.string.sex_man);
            } else if (id == 1) {
                sexValue = Constants.OrderState.SECOND;
                sexText.setText(getContext().getString(R.string.sex_woman));
            }
        }
    }

    /**
     * 添加成员提交参数封装
     *
     * @param groupId            班群id
     * @param type               用户类型
     */
    public void setup(String groupId, String type, String n , BaseFragment hostFragment, boolean hasTitle, boolean isEditMode) {
        // Must come after inflation and setDatePick. It stores the group data, sets the root top
        // margin according to hasTitle, then applies the default identity.
        this.groupId = groupId;
        userCategory = type;
        this.hostFragment = hostFragment;
        this.isEditMode = isEditMode;
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int paddingTop = context.getResources().getDimensionPixelOffset(hasTitle ? R.dimen.page_padding_top
                : R.dimen.pref_item_margin_v);
        lp.topMargin = paddingTop;
        rootView.setLayoutParams(lp);
        initDefaults();
    }

    /**
     * Future dates are refused with a toast, and the method returns before dismissing the picker.
     * For a student, the single birthday is stored. Otherwise the date is written into the row at
     * index and into birthdays under the same key, which buildPersonRequest reads.
     */
    public void onBirthdaySelected(Date date, int index) {
        if (new Date().before(date)) {
            hostFragment.showShortToast(R.string.please_select_date_toast);
            return;
        }
        if ("4".equals(identity)) {
            birthday = date;
            Date d = birthday;
            if (birthday != null) {
                birthdayText.setText(TimeFormatUtil.formatDate(context, d));
            }
        } else {
            View childView = childContainer.getChildAt(index);
            if (childView != null) {
                TextView birthdayText = (TextView) childView.findViewById(R.id.birthday);
                birthdayText.setText(TimeFormatUtil.formatDate(context, date));
            }
            if (birthdays == null) {
                birthdays = new SparseArrayCompat<>();
            }
            birthdays.put(index, date);
        }
        datePicker.dismiss();
    }

    /**
     * 校验手机号
     */
    public boolean isValidPhone(String number) {
        // Length is checked first so the two failures get different toasts. The pattern then needs
        // a leading 1 followed by ten digits: "13800000000" passes and "23800000000" fails. number
        // must be non-null.
        if (number.length() != 11) {
            ToastUtil.show(context, R.string.phone_length_error);
            return false;
        }
        Pattern p = Pattern.compile("^1[0-9]{10}");
        Matcher m = p.matcher(number);
        boolean isMatch = m.matches();
        if (!isMatch) {
            ToastUtil.show(context, R.string.phone_number_empty);
        }
        return isMatch;
    }

    /**
     * 身份默认值
     */
    protected String getUserType() {
        // In edit mode the result is empty, which applyIdentity lays out like "1"; in add mode
        // categories "2" and "23" default to "3" and all others to "1".
        if (isEditMode) {
            return "";
        } else if ("2".equals(userCategory)
                || "23".equals(userCategory) ) { // 当为班级分组 默认角色为家长
            return "3";
        } else {
            return "1";
        }
    }

    /**
     * 所有控件的点击事件
     */
    @Override
    public void onClick(View v) {
        // Every click first closes the date picker, if one is set.
        if (datePicker != null) {
            datePicker.dismiss();
        }

        int vId = v.getId();
        if (vId == R.id.identity_view) {
            // The request code 4102 must match the one checked in onActivityResult.
            AddPersonView.this.hostFragment.startActivityForResult(NormalActivity.createSelectIdentityIntent(context,
                    identity), 4102);

            if (this.listener == null) {
                return;
            }
            this.listener.onIdentityClick(this);
        } else if (vId == R.id.teacher_course_view) {
            // The ids of current courses are passed to the chooser; courses without an id are left
            // out, and cids stays null when none are selected.
            ArrayList<String> cids = null;
            if (courses != null && !courses.isEmpty()) {
                cids = new ArrayList<>();
                for (CategoryResp.Category c : courses) {
                    if (c.getId() == null) {
                        continue;
                    }
                    cids.add(String.valueOf(c.getId()));
                }
            }
            AddPersonView.this.hostFragment.startActivityForResult(SelectCourse.createListIntent(context,
                    cids,
                    groupId,
                    context.getString(R.string.class_info_teacher_course)),
                    4101);
            if (this.listener == null) {
                return;
            }
            // This branch also notifies the listener through onIdentityClick.
            this.listener.onIdentityClick(this);

        } else if (vId == R.id.student_birthday) {
            // With no birthday yet, the picker opens on today.
            if (birthday == null) {
                birthday = new Date();
            }

            datePicker.setDate(birthday);

            datePicker.show();
        } else if (vId == R.id.tip) {
            // Appends a child row whose tag is the current count, which equals its index because
            // rows are only ever appended. The previous last row gets a divider, and the new last
            // row gets none.
            View childView = LayoutInflater.from(context).inflate(R.layout.add_student, childContainer, false);
            childView.findViewById(R.id.section_title).setVisibility(GONE);
            int count = childContainer.getChildCount();
            if (count >= 1) {
                View lastView = childContainer.getChildAt(count - 1);
                if (lastView != null) {
                    View lastBirthdayView = lastView.findViewById(R.id.student_birthday);
                    UIAction.setBackgroundKeepPadding(lastBirthdayView, R.drawable.bg_pref_item_divider);
                }
            }
            View birthdayView = childView.findViewById(R.id.birthday);
            birthdayView.setOnClickListener(this);
            birthdayView.setTag(count);

            View sexView = childView.findViewById(R.id.sex);
            sexView.setOnClickListener(this);
            sexView.setTag(count);

            View lastBirthdayView = childView.findViewById(R.id.student_birthday);
            UIAction.setBackgroundKeepPadding(lastBirthdayView, R.drawable.bg_pref_item_divider_none);

            childContainer.addView(childView);
        } else if (vId == R.id.birthday) {
            // Records the row in childIndex and presets the picker to that row's stored date, or
            // today. This branch does not call show itself; it passes the row index to
            // onBirthdayClick.
            KeyboardUtils.hideSoftInput(context, this);
            childIndex = ((Integer) v.getTag());
            Date date = new Date();
            if (birthdays != null && birthdays.indexOfKey(childIndex) >= 0) {
                date = birthdays.get(childIndex);
            }

            datePicker.setDate(date);

            if (this.listener == null) {
                return;
            }

            this.listener.onBirthdayClick(this, childIndex);

        } else if (vId == R.id.student_sex) {
            showSexPicker();
        } else if (vId == R.id.sex) {
            KeyboardUtils.hideSoftInput(context, this);
            KeyboardUtils.hideSoftInput(context, this);
            // Stores the row index and passes it to onSexClick; updateChildSex takes the same
            // index form.
            childIndex = (Integer) v.getTag();
            if (this.listener == null) {
                return;
            }
            this.listener.onSexClick(this, childIndex);

        }  else if (vId == R.id.parent_identity_layout) {
            if (this.listener == null) {
                return;
            }
            this.listener.onParentIdentityClick(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        // Looks up every section and wires the click handlers; the student section starts hidden
        // until applyIdentity shows it. These lookups must finish before setup or bindContact
        // touch the fields.
        super.onFinishInflate();

        rootView = ((LinearLayout) findViewById(R.id.root_view));
        nickNameLabel = ((TextView) findViewById(R.id.nick_name_key));
        nickNameView = findViewById(R.id.nick_name_view);
        nickNameEdit = ((EditText) findViewById(R.id.nick_name));
        mobileView = findViewById(R.id.mobile_view);
        mobileEdit = ((EditText) findViewById(R.id.mobile_num));
        identityView = findViewById(R.id.identity_view);
        identityView.setOnClickListener(this);

        identityLabel = ((TextView) findViewById(R.id.identity));

        teacherView = findViewById(R.id.teacher_view);

        parentView = findViewById(R.id.parent_view);
        childContainer = (LinearLayout) findViewById(R.id.child_view);
        findViewById(R.id.tip).setOnClickListener(this);

        studentView = findViewById(R.id.student_view);
        findViewById(R.id.teacher_course_view).setOnClickListener(this);

        courseText = ((TextView) findViewById(R.id.course));

        studentView.setVisibility(GONE);

        studentNameEdit = ((EditText) findViewById(R.id.student_name));
        findViewById(R.id.student_birthday).setOnClickListener(this);
        birthdayText = ((TextView) findViewById(R.id.birthday));
        findViewById(R.id.student_sex).setOnClickListener(this);
        sexText = ((TextView) findViewById(R.id.sex));

        parentIdentityLayout = (LinearLayout) findViewById(R.id.parent_identity_layout);
        parentIdentityLayout.setOnClickListener(this);
        parentIdentityText = (TextView) findViewById(R.id.parent_identity);
    }

    /**
     * 设置家长身份
     */
    public void setParentIdentity(CategoryResp.Category category) {
        // category must be non-null. The name shown here is the text buildPersonRequest appends to
        // the parent name and sends as identity.
        parentIdentityText.setText(category.getName());
    }

    /**
     * 家长的身份 随家长相同的隐藏或显示
     *
     * @param visibility 可见性
     */
    public void setParentViewVisibility(int visibility) {
        // Keeps the parent section and its identity row in step, so the parent identity is never
        // shown without the child rows.
        parentView.setVisibility(visibility);
        parentIdentityLayout.setVisibility(visibility);
    }

}
