/*
 * Shows and edits one group's details: name, number, avatar, description, campus, enrolment year,
 * course settings, join and exit, and app entries. The host calls setFragment, then setup with
 * either server GroupInfo or a local group id. setup fills the rows, works out membership and
 * manager role, and lets setGroupType shape the rows for the group type. Edits open pages through
 * the host fragment with request codes, and the host must pass their results to onActivityResult,
 * where editField links the opened editor to the text view it updates. Network requests report to
 * onResponse by request id, pickers and a broadcast receiver call back into the view, and release
 * and onDetachedFromWindow free pickers and the receiver.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.about.AboutAppFragment;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.comm.GroupPermissionSwitchFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.extend.school.ui.view.EduStartSelector;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ContentQueries.AppEntry;
import cn.soldalix.groups.logic.content.ContentQueries.MessageExt;
import cn.soldalix.groups.logic.content.ContentQueries.GroupMember;
import cn.soldalix.groups.logic.content.model.GroupRecord;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.SchoolResponse;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.region.model.UserInfo2;
import cn.soldalix.groups.ui.Chat;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.GroupDescFragment;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.oem.GroupInvitationFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 群信息视图
 */
public class GroupInfoLayout extends RelativeLayout implements View.OnClickListener,
        PickerBase.PickerListener, Response.ResponseListener, ImagePicker.ResultCallback, ImagePicker.PickCallback, OptionPicker.OnOptionSelectedListener {

    /**
     * 上下文
     */
    private Context appContext;

    /**
     * 当前用户Id
     */
    private String currentUserId;

    /**
     * 群组id
     */
    private String groupId;

    /**
     * Content URI handed to setup and reused by update to query the local GroupRecord for groupId
     * again.
     */
    private Uri groupUri;

    /**
     * 课程分类数据
     */
    private CategoryResp categoryResp;

    /**
     * 课程标签json结构
     */
    private String courseTagJson;

    /**
     * 课程扩展信息json
     */
    private String appExtensionJson;

    /**
     * 群组编号
     */
    private String groupNumber;

    /**
     * 群组类型
     */
    private String groupType;

    /**
     * 加入模式(是否是加群模式)
     */
    private boolean joinMode;

    /**
     * 群头像
     */
    private String iconValue;

    /**
     * 群信息
     */
    private GroupInfo groupInfo;

    /**
     * Relation list from setup; the first non-null entry whose user id matches currentUserId and
     * whose status is not "d" becomes selfRelation.
     */
    private List<GroupRelationInfo> relations;

    /**
     * 当前用户在群中的关系
     */
    private GroupRelationInfo selfRelation;

    /**
     * Local member row for the current user, queried by group number; its role and id take the
     * place of selfRelation for the manager check and for exit when no relation matched.
     */
    private GroupMember memberInfo;

    /**
     * Set once the user is found in relations or in the local member table; together with joinMode
     * it decides between the join row and the exit row at the end of setup.
     */
    private boolean isMember;

    /**
     * Local record of the group, set by setup or bindRecord; read for the withdraw flag, sub type,
     * open scope and description, and for the group number in the avatar broadcast.
     */
    private GroupRecord groupRecord;

    /**
     * Last non-empty category list handed to the enrolment-year selector; loadCategories leaves it
     * unchanged on null or empty input.
     */
    private ArrayList<CategoryResp.Category> categoryList;

    /**
     * Set from role "1" of selfRelation or memberInfo; it must be settled before setGroupType and
     * setupEditableItems run, because both choose rows and click listeners by it.
     */
    private boolean isManager;

    /**
     * Created lazily by getChangeAvatarUtil and kept, so avatar results 7001 to 7003 reach the
     * same instance that started the pick; release cancels and clears it.
     */
    private ImagePicker imagePicker;

    /**
     * File id returned by the avatar upload in onResult; kept until the logo update reply so the
     * new icon and the broadcast both use it.
     */
    private String uploadedFileId;

    /**
     * 宿主片段
     */
    private BaseFragment fragment;

    /**
     * Listens for action_exit_group and action_show_column; setup creates it only while it is
     * null, and detaching clears it so a later setup registers a new one.
     */
    private MGReceiver receiver;

    /**
     * Campus status copied from the record or server info; "1" and "3" keep the campus name off
     * screen, and an empty status together with an empty campusTerm makes a campus tap open the
     * bind page.
     */
    private String campusCode;
    /**
     * Campus id as text; setup turns a null server id into an empty string, and a non-empty id
     * lets a campus tap open the campus info page.
     */
    private String campusId;
    /**
     * Campus term; bindRecord fills it with the campus name and setup with the server term, and
     * onClick reads it to choose between binding and viewing.
     */
    private String campusTerm;

    /**
     * School chosen through result 8743; picking a school with the same id again is ignored.
     */
    private SchoolResponse.School selectedSchool;

    /**
     * Exit confirmation picker, built on first use and cleared before each reuse; item 0 exits and
     * item 1 cancels.
     */
    private OptionPicker exitMenu;
    /**
     * One picker shared by the browse-scope row and the sort row; showCourseMenu refills it each
     * time, so onOptionSelected tells the lists apart by item ids 0 to 2 versus 3 and 4.
     */
    private OptionPicker courseOpenMenu;

    /**
     * Join row, shown at the end of setup only when the user is neither a member nor in join mode.
     */
    private View joinLayout;
    private ImageView avatarView;
    private TextView groupNameKey;
    private TextView groupNumberKey;
    private TextView groupNameView;
    private View groupNumberView;
    private TextView groupIdView;
    private ImageView groupQrCodeView;
    private ImageView groupNumberArrow;
    private TextView campusNameView;
    private PrefItemView campusLayout;

    private View eduDateLayout;
    private ImageView eduDateArrow;
    private TextView eduDateView;

    private View chatItem;
    private View settingItem;

    private TextView exitView;

    /**
     * 编辑字段标识
     */
    private int editField;

    /**
     * Avatar row whose value view is avatarView; a tap opens the picker sheet, but setup makes the
     * row unclickable for users who may not edit.
     */
    private PrefItemView userAvatarItem;

    private TextView groupDescView;
    /**
     * Description row; setup always attaches the click listener, and onClick then chooses between
     * the editor, an empty-text toast and the read-only page.
     */
    private View groupDescLayout;

    /**
     * 寄语
     */
    private View sendWordLayout;

    /**
     * 班级相册
     */
    private View groupImageLayout;
    /**
     * 课程栏目编辑
     */
    private View courseColumnLayout;
    /**
     * 课程群标签
     */
    private View courseRangLayout;
    /**
     * Shows selected tag names, taken from the cache in loadCourseTags, from the server tag reply,
     * or from result 8741.
     */
    private TextView courseRangValueView;

    private View sortView;
    /**
     * Sort text: sort "1" shows the national string and any other value the school string.
     */
    private TextView sortValueView;

    private View courseOpenSetLayout;
    /**
     * Browse scope text; updateOpenRangeText maps 1, 2 and 0, and any other value leaves the text
     * as it is.
     */
    private TextView courseOpenValueView;
    /**
     * Arrow of the scope row, hidden for non-managers in setupEditableItems.
     */
    private View courseOpenArrow;

    private View teachingTimeView;
    private TextView teachingTimeValueView;
    private View teachingPlaceView;
    private TextView teachingPlaceValueView;
    private View introductionView;
    /**
     * Filled from the record description in setupEditableItems and from result 8744 when editField
     * is 4.
     */
    private TextView introductionValueView;

    /**
     * Bound in setup to the current user in this group; request 1001 results are forwarded to it
     * from onActivityResult.
     */
    private PersonInfoEditView personInfoView;

    private View managersLayout;

    /**
     * Asked for the manager list by group number in both setup branches; release frees it.
     */
    private ManagerAvatarsBar managerAvatarsBar;

    /**
     * Enrolment-year selector; its confirm and cancel come back through onConfirm and onCancel,
     * and any click other than on the year row hides it.
     */
    private EduStartSelector eduSelector;
    /**
     * Container that setup fills for type "2" groups with one row per app entry name.
     */
    private LinearLayout appEntryLayout;

    public GroupInfoLayout(Context context) {
        super(context);
    }

    public GroupInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupInfoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GroupInfoLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Looks up the child views once the layout is inflated and wires their clicks to this view;
     * each view used right away here must exist in the layout. Rows such as send word, settings,
     * chat and course column start hidden, and setup or setGroupType shows them later.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        joinLayout = findViewById(R.id.join);
        joinLayout.setOnClickListener(this);

        avatarView = (ImageView) findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);

        userAvatarItem = (PrefItemView) findViewById(R.id.user_avatar);
        userAvatarItem.setValueView(avatarView);
        userAvatarItem.setArrowVisible(false);
        userAvatarItem.setOnClickListener(this);

        groupNameKey = (TextView) findViewById(R.id.group_name_key);
        groupNameView = (TextView) findViewById(R.id.group_name);
        groupNumberView = findViewById(R.id.group_number_view);
        groupNumberKey = (TextView) findViewById(R.id.group_number_key);
        groupIdView = (TextView) findViewById(R.id.group_id);
        groupQrCodeView = (ImageView) findViewById(R.id.group_q_code);
        groupNumberArrow = (ImageView) findViewById(R.id.group_number_arrow);

        groupDescView = (TextView) findViewById(R.id.group_desc);
        groupDescLayout = findViewById(R.id.group_desc_layout);

        campusNameView = (TextView) findViewById(R.id.campus_name);
        campusLayout = (PrefItemView) findViewById(R.id.campus_layout);
        campusLayout.setValueView(campusNameView);
        campusLayout.setArrowVisible(false);

        eduDateLayout = findViewById(R.id.edu_date_layout);
        eduDateArrow = (ImageView) findViewById(R.id.edu_date_arrow);
        eduDateArrow.setVisibility(View.GONE);

        eduDateView = (TextView) findViewById(R.id.group_edu_date);

        sendWordLayout = findViewById(R.id.send_word_layout);
        sendWordLayout.setOnClickListener(this);
        sendWordLayout.setVisibility(View.GONE);

        groupImageLayout = findViewById(R.id.group_image_layout);
        groupImageLayout.setOnClickListener(this);
        // 班群成员课程栏目编辑
        courseColumnLayout = findViewById(R.id.course_group_column_layout);
        UIAction.setKeyTextRes(courseColumnLayout, R.string.course_group_add_column);
        courseColumnLayout.setOnClickListener(this);
        ViewUtil.setGone(courseColumnLayout);
        // 课程群标签
        courseRangLayout = findViewById(R.id.course_group_rang_layout);
        courseRangLayout.setOnClickListener(this);
        // The value text views sit inside each row under the shared id R.id.value, so they are
        // looked up from the row, not from this layout.
        courseRangValueView = (TextView) courseRangLayout.findViewById(R.id.value);
        UIAction.setKeyTextRes(courseRangLayout, R.string.course_group_add_tag);
        // 排序
        sortView = findViewById(R.id.sort_view);
        sortValueView = (TextView) sortView.findViewById(R.id.value);
        UIAction.setKeyTextRes(sortView, R.string.create_course_sort);
        // 浏览权限 设置
        courseOpenSetLayout = findViewById(R.id.course_onpen_set_layout);
        courseOpenValueView = (TextView) courseOpenSetLayout.findViewById(R.id.value);
        // The arrow is kept so setupEditableItems can hide it for users who cannot change the
        // scope.
        courseOpenArrow = courseOpenSetLayout.findViewById(R.id.arrow);
        UIAction.setKeyTextRes(courseOpenSetLayout, R.string.course_group_add_open_rang);
        // 上课时间
        teachingTimeView = findViewById(R.id.teaching_time_view);
        UIAction.setKeyTextRes(teachingTimeView, R.string.create_course_teaching_time);
        teachingTimeValueView = (TextView) teachingTimeView.findViewById(R.id.value);
        // 上课地点
        teachingPlaceView = findViewById(R.id.teaching_place_view);
        UIAction.setKeyTextRes(teachingPlaceView, R.string.create_course_teaching_place);
        teachingPlaceValueView = (TextView) teachingPlaceView.findViewById(R.id.value);
        // 课程介绍
        introductionView = findViewById(R.id.course_introduction_view);
        UIAction.setKeyTextRes(introductionView, R.string.create_course_introduction);
        introductionValueView = (TextView) introductionView.findViewById(R.id.value);

        managersLayout = findViewById(R.id.managers_layout);
        managersLayout.setOnClickListener(this);
        managerAvatarsBar = (ManagerAvatarsBar) findViewById(R.id.manager_avatars);

        // The permission settings row gets its title and this listener; a tap opens
        // GroupPermissionSwitchFragment with joinMode and the group number.
        UIAction.bindRightValueItem(this, R.id.group_setting_layout, getContext().getString(R.string.group_setting_title), this);
        UIAction.setBackgroundKeepPadding(findViewById(R.id.group_setting_layout), R.drawable.bg_pref_item_none_divider);

        settingItem = findViewById(R.id.setting_item);
        settingItem.setVisibility(View.GONE);
        settingItem.setOnClickListener(this);

        chatItem = findViewById(R.id.chat_item);
        chatItem.setOnClickListener(this);
        chatItem.setVisibility(View.GONE);

        exitView = (TextView) findViewById(R.id.exit);
        exitView.setOnClickListener(this);

        eduSelector = (EduStartSelector) findViewById(R.id.edu_selector);
        // The selector reports confirm and cancel to this view through PickerListener.
        eduSelector.setPickerEventListener(this);

        personInfoView = (PersonInfoEditView) findViewById(R.id.person_info_edit);
        appEntryLayout = (LinearLayout) findViewById(R.id.app_entry_item);
    }

    /**
     * 打开课程字段编辑页面
     * @param field 编辑字段: 2 上课时间, 3 上课地点, 4 课程介绍
     */
    private void showCourseEditor(int field) {
        // field chooses the title and the current text to edit; any value other than 2, 3 or 4
        // leaves both null.
        String editValue = null;
        String title = null;
        if(field == 2) {
            title = getContext().getString(R.string.create_course_teaching_time);
            editValue = teachingTimeValueView.getText().toString();
        }else if(field == 3) {
            title = getContext().getString(R.string.create_course_teaching_place);
            editValue = teachingPlaceValueView.getText().toString();
        }else if(field == 4) {
            title = getContext().getString(R.string.create_course_introduction);
            editValue = introductionValueView.getText().toString();

        }
        Intent intent = NormalActivity.editCourseIntent(getContext(), field, groupId, groupNumber, true);
        String message = getContext().getString(R.string.hint_input_what, title);
        // The introduction (field 4) passes 5 and 300 where the one-line fields pass 1 and 32 in
        // the same argument positions.
        EditSingleText.putTextExtras(intent, title, editValue, message, 0, message, field == 4? 5 : 1, true, field == 4? 300 : 32);
        // editField is kept so the result under request 8744 goes back into the matching view; for
        // example field 3 writes the returned text into teachingPlaceValueView.
        editField = field;
        // 打开编辑页面
        fragment.startActivityForResult(intent, 8744);
    }

    /**
     * Takes the withdraw flag from server info first, else from the local record, and treats a
     * missing flag as 0. Exit shows when the flag is 1 or the view is not in join mode: with
     * groupInfo null, no record and joinMode true the flag becomes 0 and the exit row is hidden.
     */
    private void updateWithdrawVisibility(GroupInfo groupInfo) {
        Integer withdraw = null;
        if (groupInfo != null) {
            withdraw = groupInfo.isWithdraw;
        } else if (groupRecord != null) {
            withdraw = groupRecord.getWithdraw();
        }
        if (withdraw == null) {
            withdraw = 0;
        }
        exitView.setVisibility((1 == withdraw || !joinMode) ? View.VISIBLE : View.GONE);
    }

    /**
     * 显示课程浏览权限范围
     *
     * @param sort 浏览权限范围
     */
    private void updateOpenRangeText(Long sort) {
        // sort is unboxed for the comparisons, so callers pass a non-null Long; 1, 2 and 0 map to
        // the open, school and closed texts.
        if(sort == 1) {
            courseOpenValueView.setText(R.string.course_group_menu_item_open);
        }else if(sort == 2) {
            courseOpenValueView.setText(R.string.course_group_menu_item_school);
        }else if(sort == 0) {
            courseOpenValueView.setText(R.string.course_group_menu_item_close);
        }
    }

    /**
     * 提交课程分类
     * @param value 分类
     */
    private void submitGroupName(String value) {
        // Sends the group keys plus the sort value through addCourseGroup; an empty value leaves
        // sort unset. Progress is shown until onResponse handles the reply.
        CourseSubscribeResp.CourseInfo info = new CourseSubscribeResp.CourseInfo();
        info.setGroupNumber(groupNumber);
        info.setGroupId(groupId);
        if(!StringUtils.isEmpty(value)) {
            info.setSort(value);
        }

        CourseSubscribeResp resp = new CourseSubscribeResp();
        resp.setCourse(info);
        fragment.showProgress(R.string.submitting_data, false);
        new GroupManager(getContext().getApplicationContext()).addCourseGroup(resp, currentUserId
                , new WeakRefResponseListener(GroupInfoLayout.this));
    }

    /**
     * 加载课程群栏目分类
     * @param userId 当前用户id
     * @param groupNumber 群号
     */
    private void loadCourseCategory(String userId, String groupNumber) {
        String schoolId = CourseManager.buildCourseFileName(userId, "course_category", groupNumber, (String) null);
        CategoryResp cachedResp = Utility.readCacheFile(appContext, userId, schoolId, CategoryResp.class);
        // A cached copy counts only when its code is 1, so categoryResp is ready for the column
        // page before the request below answers.
        if (cachedResp != null && cachedResp.getCode() == 1) {
            categoryResp = cachedResp;
        }
        new CourseManager(appContext.getApplicationContext()).getCourseGroupCatalog("", userId, groupNumber, "course_category", true, false, false,
                new WeakRefResponseListener(this));
    }

    /**
     * Ignores a tap while the picker is already showing and refills it otherwise. With ifSubscribe
     * true it lists the scopes as ids 0 to 2, else the sorts as ids 3 and 4; onOptionSelected acts
     * on these ids, not on the attached data values.
     */
    private void showCourseMenu(boolean ifSubscribe) {
        if (courseOpenMenu != null && courseOpenMenu.isShowing()) {
            return;
        }

        if (courseOpenMenu == null) {
            courseOpenMenu = new OptionPicker(getContext());
            courseOpenMenu.setOnOptionSelectedListener(this);
        }
        courseOpenMenu.clear();
        if(ifSubscribe) {
            courseOpenMenu.addItemWithData(0, R.string.course_group_menu_item_open, 1);
            courseOpenMenu.addItemWithData(1, R.string.course_group_menu_item_school, 2);
            courseOpenMenu.addItemWithData(2, R.string.course_group_menu_item_close, 0);
        }else {
            courseOpenMenu.addItemWithData(3, R.string.create_national_course_sort, 1);
            courseOpenMenu.addItemWithData(4, R.string.create_school_course_sort, 2);
        }
        courseOpenMenu.show();
    }

    /**
     * 提交更改范围
     * @param ifSubscribe true 修改浏览人员范围, false 修改分类
     */
    private void submitCourseSetting(boolean ifSubscribe, String classSort, int scope) {
        // Nothing is sent unless groupId or groupNumber is present.
        if (StringUtils.isEmpty(groupId) && StringUtils.isEmpty(groupNumber)) {
            return;
        }
        // Sort changes go through submitGroupName, and scope is not used on that path.
        if(!ifSubscribe) {
            submitGroupName(classSort);
            return;
        }

        CourseSubscribeResp.CourseInfo info = new CourseSubscribeResp.CourseInfo();
        // scope is 1, 2 or 0, as chosen in onOptionSelected.
        info.setIsOpen(Long.valueOf(scope));
        info.setGroupId(groupId);
        info.setGroupNumber(groupNumber);

        CourseSubscribeResp resp = new CourseSubscribeResp();
        resp.setCourse(info);
        fragment.showProgress(R.string.submitting_data, true);
        new GroupManager(getContext().getApplicationContext()).addCourseGroup(resp, currentUserId
                , new WeakRefResponseListener(GroupInfoLayout.this));
    }

    /**
     * Shows the tags cached as selected (isSelect 1) before asking the server again. Names are
     * joined with no separator, so cached "Math" and "Art" both selected show as "MathArt"; an
     * empty join keeps the current text.
     */
    private void loadCourseTags(String uId, String groupNumber) {
        // 读取缓存中已选中的标签
        String courseTagCacheUrl = CourseManager.buildCourseFileName(uId, "course_tag", groupNumber, (String) null);
        CategoryResp cachedResp = Utility.readCacheFile(appContext, uId, courseTagCacheUrl, CategoryResp.class);
        if (cachedResp != null && cachedResp.getCode() == 1) {
            ArrayList<CategoryResp.Category> result = cachedResp.getCategories();
            if (result != null && result.size() > 0) {
                StringBuilder tagText = new StringBuilder();
                for (CategoryResp.Category item : result) {
                    if (item.getIsSelect() != null && item.getIsSelect() == 1) {
                        tagText.append(item.getName());
                    }
                }
                if (tagText.toString().length() > 0) {
                    courseRangValueView.setText(tagText.toString());
                }
            }
        }
        new CourseManager(appContext.getApplicationContext())
                .getCourseTagInfos(uId, groupNumber, "course_tag", true, new WeakRefResponseListener(this));
    }

    /**
     * 显示群号二维码入口
     */
    private void showAdminViews() {
        // Lets the group number row open the invitation page and shows its QR icon and arrow;
        // setup calls this in both branches whatever the user's role.
        groupQrCodeView.setVisibility(View.VISIBLE);
        groupNumberArrow.setVisibility(View.VISIBLE);
        groupNumberView.setOnClickListener(this);
    }

    /**
     * 根据管理员权限 操作不同的项目
     */
    private void setupEditableItems() {
        // Managers get click listeners on the course rows; other users keep the rows but lose the
        // arrows, so a tap does nothing.
        if(isManager) {
            // 浏览权限范围 可以修改
            courseOpenSetLayout.setOnClickListener(this);
            // 显示排序
            sortView.setVisibility(View.VISIBLE);
            sortView.setOnClickListener(this);
            // 上课时间、地点
            teachingTimeView.setVisibility(View.VISIBLE);
            teachingTimeView.setOnClickListener(this);
            teachingPlaceView.setVisibility(View.VISIBLE);
            teachingPlaceView.setOnClickListener(this);

            introductionView.setVisibility(View.GONE);
            introductionView.setOnClickListener(this);
        }else {
            // 隐藏箭头
            courseOpenArrow.setVisibility(View.GONE);
            sortView.findViewById(R.id.arrow).setVisibility(View.GONE);
            teachingTimeView.findViewById(R.id.arrow).setVisibility(View.GONE);
            teachingPlaceView.findViewById(R.id.arrow).setVisibility(View.GONE);
            introductionView.findViewById(R.id.arrow).setVisibility(View.GONE);
        }
        // The scope row is shown to everyone; only a manager's tap reaches showCourseMenu.
        courseOpenSetLayout.setVisibility(View.VISIBLE);

        // 读取课程扩展字段
        appExtensionJson = MessageExt.getValueByTypeAndEx(appContext, currentUserId, "m_course_apply_extension", groupNumber);
        // Course extension data comes from stored messages of type m_course_apply_extension for
        // this group; the rows below keep their state when it is empty or does not parse.
        if(!StringUtils.isEmpty(appExtensionJson)) {
            CourseSubscribeResp.CourseInfo courseInfo = CourseSubscribeResp.CourseInfo.parseJson(appExtensionJson);
            if(courseInfo != null) {
                // 分类
                if(!StringUtils.isEmpty(courseInfo.getSort()) || isManager) {
                    sortView.setVisibility(View.VISIBLE);
                    // A row shows when its value is present or the user is a manager; for sort,
                    // "1" gives the national text and anything else, empty included, the school
                    // text.
                    if(StringUtils.isEqual("1", courseInfo.getSort())) {
                        sortValueView.setText(R.string.create_national_course_sort);
                    }else {
                        sortValueView.setText(R.string.create_school_course_sort);
                    }
                }
                // 上课时间
                if(!StringUtils.isEmpty(courseInfo.getTeachingTime()) || isManager) {
                    teachingTimeView.setVisibility(View.VISIBLE);
                    teachingTimeValueView.setText(StringUtils.nullToEmpty(courseInfo.getTeachingTime()));
                }
                // 上课地点
                if(!StringUtils.isEmpty(courseInfo.getTeachingPlace()) || isManager) {
                    teachingPlaceView.setVisibility(View.VISIBLE);
                    teachingPlaceValueView.setText(StringUtils.nullToEmpty(courseInfo.getTeachingPlace()));
                }
            }
        }

        // Scope and description come from the local record; with no record bound the scope text
        // stays unchanged.
        if(groupRecord != null) {
            // 浏览权限
            updateOpenRangeText(Long.valueOf(groupRecord.getOpenScope()));
            // 课程介绍
            if(!StringUtils.isEmpty(groupRecord.getDesc()) || isManager) {
                introductionView.setVisibility(View.GONE);
                introductionValueView.setSingleLine(false);
                introductionValueView.setText(StringUtils.nullToEmpty(groupRecord.getDesc()));
            }
        }
    }

    /**
     * 设置右侧有箭头的单元
     */
    private void setupPrefArrows() {
        ((View) groupNameView.getParent()).setOnClickListener(this);
        // Makes the name, campus and description rows tappable and gives each an arrow with a
        // wider right margin; setup calls this only for users allowed to edit.
        setValueViewLayoutParams(campusNameView);
        ((View) campusNameView.getParent()).setOnClickListener(this);
        setValueViewLayoutParams(groupDescView);
        ((View) groupDescView.getParent()).setOnClickListener(this);
        campusLayout.setArrowVisible(true);
    }

    /**
     * Keeps a single exit picker; the exit label is exit_group for type "1", exit_class for type
     * "2" and exit for any other type.
     */
    private void showExitMenu() {
        if (exitMenu != null && exitMenu.isShowing()) {
            return;
        }

        if (exitMenu == null) {
            exitMenu = new OptionPicker(getContext());
            exitMenu.setOnOptionSelectedListener(this);
        } else {
            exitMenu.clear();
        }
        int exitTextId = "1".equals(groupType) ? R.string.exit_group :
                ("2".equals(groupType) ? R.string.exit_class :
                        R.string.exit);
        // Item id 0 starts the exit request in onOptionSelected; id 1 only closes the picker.
        exitMenu.addItem(0, exitTextId);
        exitMenu.addItem(1, R.string.cancel);
        exitMenu.show();
    }

    /**
     * Stores the type and shapes the rows for types "1" and "19", type "2", and types "22", "23"
     * and "25"; any other type only updates the field. The campus rows read isManager, campusCode
     * and the current campus text, so callers set those first, as bindRecord and setup do.
     */
    private void setGroupType(String groupType) {
        this.groupType = groupType;
        if ("1".equals(this.groupType) || "19".equals(groupType)) {
            groupNameKey.setText(R.string.group_info_group_name);
            groupNumberKey.setText(R.string.invitation_title);
            eduDateLayout.setVisibility(View.GONE);
            if ("19".equals(groupType)) {
                campusLayout.setVisibility(View.GONE);
            } else {
                campusLayout.setVisibility(View.VISIBLE);
            }
            sendWordLayout.setVisibility(View.GONE);

            // 校区

            if (StringUtils.isEmpty(campusNameView.getText().toString()) && isManager) {
                // Campus text is empty and the user is a manager: no status lets them open the
                // bind page, status "1" shows the waiting text and blocks taps, and any other
                // status leaves the row as it was.
                if (StringUtils.isEmpty(campusCode)) {
                    campusNameView.setText(getResources().getString(R.string.auth_title));
                    campusLayout.setOnClickListener(this);
                    campusLayout.setArrowVisible(true);
                } else if ("1".equals(campusCode)) {
                    campusNameView.setText(getResources().getString(R.string.auth_wait_title));
                    campusLayout.setClickable(false);
                    campusLayout.setArrowVisible(false);
                }

            } else if (StringUtils.isEmpty(campusNameView.getText().toString())) {
                // Non-managers get the same texts for an empty campus but never a tappable row.
                if (StringUtils.isEmpty(campusCode)) {
                    campusNameView.setText(getResources().getString(R.string.auth_title));
                    campusLayout.setClickable(false);
                    campusLayout.setArrowVisible(false);
                } else if ("1".equals(campusCode)) {
                    campusNameView.setText(getResources().getString(R.string.auth_wait_title));
                    campusLayout.setClickable(false);
                    campusLayout.setArrowVisible(false);
                }
            } else {
                // A filled campus name is tappable for every user, so they can view it.
                campusLayout.setOnClickListener(this);
                campusLayout.setArrowVisible(true);
            }

        } else if ("2".equals(this.groupType)) {
            groupNameKey.setText(R.string.class_info_group_name);
            groupNumberKey.setText(R.string.invitation_title);

            if (CommCheck.isSpecialAccount()) {
                eduDateLayout.setVisibility(View.GONE);
            } else {
                eduDateLayout.setVisibility(View.VISIBLE);
            }
            campusLayout.setVisibility(View.VISIBLE);
            // Editing the enrolment year needs an empty year, the manager role and the authority
            // from GroupManager.hasGroupForUser.
            boolean auth = GroupManager.hasGroupForUser(appContext, currentUserId);
            // 校区
            if (StringUtils.isEmpty(campusNameView.getText().toString()) && isManager) {
                // Same rule as for types "1" and "19": an empty name lets a manager bind a campus
                // when no status is set.
                if (StringUtils.isEmpty(campusCode)) {
                    campusNameView.setText(getResources().getString(R.string.auth_title));
                    campusLayout.setOnClickListener(this);
                    campusLayout.setArrowVisible(true);
                } else if ("1".equals(campusCode)) {
                    campusNameView.setText(getResources().getString(R.string.auth_wait_title));
                    campusLayout.setClickable(false);
                    campusLayout.setArrowVisible(false);
                }

            } else if (!StringUtils.isEmpty(campusNameView.getText().toString())) {
                // For non-managers a filled name is tried before the status, so the row stays
                // tappable once a campus is shown.
                campusLayout.setOnClickListener(this);
                campusLayout.setArrowVisible(true);
            } else if (StringUtils.isEmpty(campusCode)) {
                // An empty name with no status shows the bind text without a tap target; status
                // "1" shows the waiting text.
                campusNameView.setText(getResources().getString(R.string.auth_title));
                campusLayout.setClickable(false);
                campusLayout.setArrowVisible(false);
            } else if ("1".equals(campusCode)) {
                campusNameView.setText(getResources().getString(R.string.auth_wait_title));
                campusLayout.setClickable(false);
                campusLayout.setArrowVisible(false);
            }
            // 入学年份
            if (StringUtils.isEmpty(eduDateView.getText().toString()) && isManager && auth) {
                eduDateLayout.setOnClickListener(this);
                eduDateArrow.setVisibility(View.VISIBLE);
            } else {
                // Once a year is set, or the user lacks the role or authority, the row stays
                // visible but cannot be tapped.
                eduDateLayout.setClickable(false);
                eduDateArrow.setVisibility(View.GONE);
            }

            // The column row shows only for record sub types "3" and "4"; without a record it
            // keeps its earlier visibility.
            if (groupRecord != null) {
                String teachingClass = groupRecord.getSubType();
                if ("3".equals(teachingClass) || "4".equals(teachingClass)) {
                    courseColumnLayout.setVisibility(View.VISIBLE);
                } else {
                    courseColumnLayout.setVisibility(View.GONE);
                }
            }
        }else if("22".equals(groupType) || "23".equals(groupType) || "25".equals(groupType)) {
            groupNameKey.setText(R.string.v_group_info_group_name);
            // Type "22" hides settings, managers and campus; "25" hides settings and campus; "23"
            // shows the tag and column rows, makes campus tappable and sets up the editable course
            // rows.
            if("22".equals(groupType)) {
                settingItem.setVisibility(View.GONE);
                managersLayout.setVisibility(View.GONE);
                campusLayout.setVisibility(View.GONE);

                UIAction.setBackgroundKeepPadding(groupNumberView, R.drawable.bg_pref_item_divider_none);
            } else if ("25".equals(groupType)) {
                settingItem.setVisibility(View.GONE);
                campusLayout.setVisibility(View.GONE);
            } else {
                UIAction.setBackgroundKeepPadding(groupNumberView, R.drawable.bg_pref_item_divider);
                courseRangLayout.setVisibility(View.VISIBLE);
                courseColumnLayout.setVisibility(View.VISIBLE);
                campusLayout.setOnClickListener(this);
                campusLayout.setArrowVisible(true);

                setupEditableItems();
            }

            // None of these three types shows the enrolment-year row.
            eduDateLayout.setVisibility(View.GONE);

            groupNumberKey.setText(R.string.invitation_title);
        }
    }

    /**
     * Keeps the value for the full-screen viewer and loads it into avatarView, falling back to a
     * cover image chosen from groupType, so groupType is set before this call.
     */
    private void setIconValue(String value) {
        iconValue = value;
        ImageLoader.displayImage(appContext, value, avatarView, UIAction.getDefaultCoverRes(groupType));
    }

    /**
     * 调整值视图的右边距并显示箭头
     *
     * @param valueView 值View
     */
    private void setValueViewLayoutParams(View valueView) {
        // The value view's layout params must be MarginLayoutParams and its parent must hold an
        // R.id.arrow child, or the cast or the lookup fails.
        MarginLayoutParams params = (MarginLayoutParams) valueView.getLayoutParams();
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.pref_item_arrow_value_margin_right);
        valueView.setLayoutParams(params);
        ((ViewGroup) valueView.getParent()).findViewById(R.id.arrow).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the selector, then sends the picked year and category for this group through
     * modifyClass as request 2059; it stops without a selection or a group number. A successful
     * 2059 reply reloads the group.
     */
    @Override
    public void onConfirm() {
        eduSelector.hide();
        EduStartSelector.EduInfo info = eduSelector.getEduInfo();
        if (info == null) {
            return;
        }
        if (StringUtils.isEmpty(groupNumber)) {
            return;
        }

        ArrayList<UserInfo2> groups = new ArrayList<>();
        UserInfo2 userInfo2 = new UserInfo2();
        UserInfo2.GroupInfo2 groupInfo = new UserInfo2.GroupInfo2();
        groupInfo.setGroupId(groupId);
        groupInfo.setYear(String.valueOf(info.getYear()));
        // The category goes as the org type, as ApplyJoinNewClassFragment sends it.
        groupInfo.setOrgType(info.getCategoryId());
        userInfo2.setGroup(groupInfo);
        groups.add(userInfo2);

        new ClassGroupLogic(getContext().getApplicationContext()).modifyClass(2059, groups, currentUserId, this);
        fragment.showProgress(R.string.submitting_data, false);
    }

    /**
     * Cancel only hides the selector; nothing is sent.
     */
    @Override
    public void onCancel() {
        eduSelector.hide();
    }

    /**
     * Dispatches every click by view id. Pages whose result must update this view are opened with
     * startActivityForResult and codes 8741, 8742, 8744 and 8745; others are plain starts, and
     * some branches send network requests whose replies come to onResponse.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        Intent intent;
        // Any click other than on the enrolment-year row closes the year selector first.
        if (id != R.id.edu_date_layout) {
            PickerBase p = eduSelector;
            if (p != null) {
                p.hide();
            }
        }
        if (id == R.id.group_name_layout) {
            if (groupNameView == null) {
                return;
            }
            String name = groupNameView.getText().toString();
            intent = NormalActivity.editGroupInfoIntent(appContext, 0, groupId, groupNumber);
            String editTitle = groupNameKey.getText().toString();
            String message = getResources().getString(R.string.hint_input_what, editTitle);
            EditSingleText.putTextExtras(intent, editTitle, name,
                    message,
                    0, message, 1,
                    true, 32);
            // editField 0 makes result 8744 write the returned text into the name view.
            editField = 0;
            fragment.startActivityForResult(intent, 8744);
        } else if (id == R.id.group_desc_layout) {
            if (groupDescView == null) {
                return;
            }
            String name = groupDescView.getText().toString();
            // Editors are managers, users with UserInfo changed set, or edu managers per
            // UserPrefsCache; others only read the description, and an empty one gives a toast
            // instead of a page.
            if (isManager || UserInfo.getInstance().changed || UserPrefsCache.isEduManager(getContext(), currentUserId)) {
                intent = NormalActivity.editGroupInfoIntent(appContext, 1, groupId, groupNumber);
                String editTitle = getResources().getString(R.string.group_info_group_desc);
                String message = getResources().getString(R.string.hint_input_what, editTitle);
                EditSingleText.putTextExtras(intent, editTitle, name,
                        message,
                        0, null, 3, true, 150);
                editField = 1;
                fragment.startActivityForResult(intent, 8744);
            } else if (StringUtils.isEmpty(name)) {
                fragment.showShortToast(R.string.group_info_group_desc_empty);
            } else {
                intent = GroupDescFragment.newIntent(appContext, name);
                fragment.startActivity(intent);
            }
        } else if (id == R.id.managers_layout) {
            // The managers page needs both the group id and the group number.
            if (groupId == null) {
                return;
            }
            if (groupNumber == null) {
                return;
            }
            intent = NormalActivity.managersIntent(appContext, groupId, groupNumber, groupNameView.getText().toString(), groupType);
            fragment.startActivity(intent);
        } else if (id == R.id.title_left_img_btn) {
            fragment.getActivity().onBackPressed();
        } else if (id == R.id.exit) {
            showExitMenu();
        } else if (id == R.id.join) {
            if (groupId != null) {
                // Join sends addGroupMember with the group id and shows progress until the reply;
                // without an id the tap is ignored.
                new GroupManager(appContext.getApplicationContext()).addGroupMember(currentUserId, groupId,
                        new WeakRefResponseListener(GroupInfoLayout.this));
                fragment.showProgress(R.string.group_info_joining, false);
            }
        } else if (id == R.id.avatar) {
            boolean def = true;
            ViewImage v = new ViewImage();
            // With no icon the viewer gets the default cover for the type and saving is turned
            // off; a remote icon stays savable.
            if (StringUtils.isEmpty(iconValue)) {
                v.setDrawableResId("2".equals(groupType) || "22".equals(groupType) ? R.drawable.bg_default_class_cover_image : R.drawable.bg_default_group_cover_image);
                def = false;
            } else {
                v.setRemoteUri(iconValue);
            }
            ArrayList<ViewImage> data = new ArrayList<>();
            data.add(v);
            intent = ViewImages.newIntentForImages(appContext, data, 0);
            ViewImages.putSaveEnabled(intent, def);
            fragment.startActivity(intent);
        } else if (id == R.id.user_avatar) {
            // The avatar picker opens only while the network is connected.
            if (!Utility.isNetworkConnected(appContext)) {
                return;
            }
            getChangeAvatarUtil().showSheet();
        } else if (id == R.id.edu_date_layout) {
            if (eduSelector != null) {
                eduSelector.show();
            }
        } else if (id == R.id.campus_layout) {
            if (StringUtils.isEmpty(groupNumber)) {
                return;
            }
            // No campus status and no term opens the bind page (kind 0 for type "2", 1 otherwise)
            // and waits for result 8745; status "2" or a known campus id opens the campus info
            // page; other cases do nothing.
            if (StringUtils.isEmpty(campusCode) && StringUtils.isEmpty(campusTerm)) {
                int groupKind = !"2".equals(groupType) ? 1 : 0;
                intent = NormalActivity.bindCampusIntent(appContext, groupId, groupNumber, groupNameView.getText().toString(), groupKind);
                fragment.startActivityForResult(intent, 8745);

            } else if ("2".equals(campusCode) || !StringUtils.isEmpty(campusId)) {
                intent = NormalActivity.campusInfoIntent(appContext, campusId, campusTerm);
                fragment.startActivity(intent);

            }

        } else if (id == R.id.send_word_layout) {
            intent = NormalActivity.sendWordIntent(appContext, groupId, groupNumber, groupNameView.getText().toString());
            fragment.startActivity(intent);
        } else if (id == R.id.title_right_btn || id == R.id.title_right_img_btn) {
            showExitMenu();
        } else if (id == R.id.group_image_layout) {
            if (groupId == null) {
                return;
            }
            if (groupNumber == null) {
                return;
            }
            // The yearbook page gets the group number in its groupId parameter; number 1234 gives
            // the URL ending "?groupId=1234&display=1".
            String url = ApiUrls.buildUrl(ApiUrls.yearbookUrl);
            intent = ViewWebPage.newIntent(appContext, groupNameView.getText().toString(), url + "?groupId=" + groupNumber + "&display=1");
            ViewWebPage.putGroupInfo(intent, groupId, groupNumber, groupNameView.getText().toString(), groupType, "1172");
            ViewWebPage.putYearBook(intent, true);
            ViewWebPage.putDisplayModel(intent, "1");
            fragment.startActivity(intent);
        } else if (id == R.id.group_number_view) {
            intent = GroupInvitationFragment.createIntent(appContext, groupNumber);
            fragment.startActivity(intent);
        } else if (id == R.id.chat_item) {
            if (groupNumber == null) {
                return;
            }
            // Opens the group chat by number with the trimmed name; without a group number the tap
            // is ignored.
            intent = Chat.createIntent(appContext, groupNumber, "2", groupNameView.getText().toString().trim());
            fragment.startActivity(intent);
        } else if (id == R.id.manager_layout) {
            // Taps on R.id.manager_layout are consumed with no action.
            return;
        } else if (id == R.id.setting_item) {
            if (groupId == null || groupNumber == null) {
                return;
            }
            intent = NormalActivity.groupSettingIntent(appContext, groupId, groupNumber, groupNameView.getText().toString(), groupType);
            fragment.startActivity(intent);
        } else if (id == R.id.course_group_rang_layout) {
            // The tag page gets the last server tag JSON in "text" and the manager flag, and
            // reports the new tag text under 8741.
            intent = NormalActivity.courseTagIntent(appContext);
            intent.putExtra("title", isManager? getResources().getString(R.string.course_group_updata_tag) : getResources().getString(R.string.course_group_add_tag));
            intent.putExtra("course_updata_tag", "TURE");
            intent.putExtra("group_number", groupNumber);
            intent.putExtra("group_id", groupId);
            intent.putExtra("text", courseTagJson);
            intent.putExtra("is_manager", isManager);
            fragment.startActivityForResult(intent, 8741);
        } else if (id == R.id.course_group_column_layout) {
            // Managers edit course columns and return the new category JSON under 8742; group keys
            // and the current JSON go along only once categories are loaded. Other users open the
            // general column page, with no result.
            if(isManager) {
                intent = NormalActivity.courseColumnIntent(appContext);
                if(categoryResp != null && categoryResp.getCategories() != null) {
                    intent.putExtra("text", categoryResp.toJson());
                    intent.putExtra("group_number", groupNumber);
                    intent.putExtra("group_id", groupId);
                    intent.putExtra("course_section_edit", true);
                }
                fragment.startActivityForResult(intent, 8742);
                return;
            }

            // 通用编辑群栏目
            intent = NormalActivity.groupColumnIntent(appContext, groupId, groupNumber, getResources().getString(R.string.course_group_add_column),"", false);
            fragment.startActivity(intent);
        } else if (id == R.id.course_onpen_set_layout) {
            showCourseMenu(true);
        } else if(id == R.id.sort_view) {
            showCourseMenu(false);
        } else if(id == R.id.teaching_time_view) {
            // Each course field row opens the shared editor with its field code: 2 time, 3 place,
            // 4 introduction.
            if(teachingTimeValueView == null) {
                return;
            }
            showCourseEditor(2);
        } else if(id == R.id.teaching_place_view) {
            if(teachingPlaceValueView == null) {
                return;
            }
            showCourseEditor(3);
        } else if(id == R.id.course_introduction_view) {
            if(introductionValueView == null) {
                return;
            }
            showCourseEditor(4);
        } else if(id == R.id.group_setting_layout ) {
            // This page is started from the view's own context, not through the fragment, so no
            // result comes back here.
            getContext().startActivity(GroupPermissionSwitchFragment.newIntent(getContext(), joinMode, groupNumber));
        } else if(id == R.id.item) {
            // App entry rows carry their AppEntry as the view tag, set in setup.
            AppEntry entry = (AppEntry) view.getTag();
            getContext().startActivity(AboutAppFragment.newIntent(getContext(), entry.getName(), groupNumber));
        }
    }

    /**
     * Unregisters the broadcast receiver when the view leaves the window and clears it, so a later
     * setup can register a new one.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (receiver != null) {
            receiver.unregister();
            receiver = null;
        }
    }

    /**
     * The host fragment must call this with its results, since every page here is started through
     * that fragment. Each request code goes to the helper or view that started the page; unknown
     * codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // 头像选择与裁剪
            case 7001:
            case 7002:
            case 7003: {
                getChangeAvatarUtil().onActivityResult(requestCode, resultCode, data);
                break;
            }
            // 个人信息编辑
            case 1001: {
                if (personInfoView != null) {
                    personInfoView.onActivityResult(requestCode, resultCode, data);
                }
                break;
            }
            // 群名称、简介或课程字段编辑
            case 8744: {
                if (data == null) {
                    return;
                }
                // A result is applied only when it belongs to this group number; the new text
                // always comes in "group_name", whichever field was edited.
                String groupNumber = data.getStringExtra("group_number");
                String text = data.getStringExtra("group_name");
                if (!StringUtils.isSame(groupNumber, this.groupNumber)) {
                    return;
                }
                TextView view;
                // editField picks the target: 0 name, 1 description, 2 time, 3 place, 4
                // introduction; any other value drops the result.
                switch (editField) {
                    case 0:
                        view = groupNameView;
                        break;
                    case 1:
                        view = groupDescView;
                        break;
                    case 2:
                        view = teachingTimeValueView;
                        break;
                    case 3:
                        view = teachingPlaceValueView;
                        break;
                    case 4:
                        view = introductionValueView;
                        break;
                    default:
                        return;
                }
                view.setText(text);
                break;
            }
            // 绑定校区后刷新群信息
            case 8745: {
                // After binding a campus the group is fetched again as request 265 with the
                // current group number.
                new GroupManager(getContext().getApplicationContext()).findGroupById(265, groupNumber, currentUserId, new WeakRefResponseListener(this));
                break;
            }
            // 选择学校
            case 8743: {
                if (data == null) {
                    return;
                }
                SchoolResponse.School school;
                String schoolString = data.getStringExtra("text");
                if (StringUtils.isEmpty(schoolString)) {
                    return;
                }
                school = SchoolResponse.School.parse(schoolString);
                if (school == null) {
                    return;
                }
                // Picking the school that is already shown changes nothing.
                if (selectedSchool != null && selectedSchool.getId() != null
                        && selectedSchool.getId().equals(school.getId())) {
                    return;
                }
                selectedSchool = school;
                // Shows name and address joined by two spaces; a null address adds nothing after
                // them.
                campusNameView.setText(selectedSchool.getName() + "  " + StringUtils.nullToEmpty(selectedSchool.getAddress()));


                break;
            }
            // 课程栏目编辑
            case 8742:
                if(data == null) {
                    return;
                }
                String resText = data.getStringExtra("text");
                if(StringUtils.isEmpty(resText)) {
                    return;
                }
                CategoryResp resp = CategoryResp.fromJson(resText);
                if(resp == null) {
                    return;
                }
                // Replaces the cached column categories so the next column page starts from the
                // edited list.
                categoryResp = resp;
                break;
            // 课程标签编辑
            case 8741:
                if(data == null) {
                    return;
                }
                String tagRes = data.getStringExtra("course_updata_tag");
                // An empty tag text keeps the current display.
                if(!StringUtils.isEmpty(tagRes)) {
                    courseRangValueView.setText(tagRes);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies a local record into the fields and views, then runs setGroupType and reloads
     * memberInfo; a null record leaves everything unchanged. groupType is assigned before
     * setIconValue so the default cover fits the type.
     */
    public void bindRecord(GroupRecord groupRecord) {
        if (groupRecord == null) {
            return;
        }
        this.groupRecord = groupRecord;
        groupNumber = groupRecord.getNumber();
        groupType = groupRecord.getType();
        setIconValue(groupRecord.getAvatar());
        String name = StringUtils.nullToEmpty(groupRecord.getName());
        groupNameView.setText(name);
        String desc = groupRecord.getDesc();
        groupDescView.setText(StringUtils.nullToEmpty(desc));
        campusCode = groupRecord.getCampusStatus();
        // Statuses "1" and "3" clear the campus text; otherwise name and description are joined by
        // one space, so "North" and "Block A" give "North Block A", and a missing description
        // leaves just the name.
        if (!("1".equals(campusCode) || "3".equals(campusCode))) {
            String cName = groupRecord.getCampusName();
            String cDesc = groupRecord.getCampusDesc();
            String text;
            if (!StringUtils.isEmpty(cDesc)) {
                text = String.format("%s %s", StringUtils.nullToEmpty(cName), cDesc);
            } else {
                text = StringUtils.nullToEmpty(cName);
            }
            campusNameView.setText(text);
        } else {
            campusNameView.setText("");
        }
        eduDateView.setText(StringUtils.nullToEmpty(groupRecord.getEduYear()));
        campusId = groupRecord.getCampusId();
        // campusTerm takes the campus name here, so a record with a campus name never sends a
        // campus tap to the bind page.
        campusTerm = groupRecord.getCampusName();
        setGroupType(groupRecord.getType());
        memberInfo = GroupMember.query(getContext(), groupNumber, currentUserId, currentUserId);
    }

    /**
     * Ignores its argument and binds again from the local record found by groupUri and groupId,
     * both set by setup.
     */
    public void update(ContentQueries.GroupInfo2 groupInfo2) {
        bindRecord(GroupRecord.query(appContext, groupUri, groupId, currentUserId));
    }

    /**
     * 设置群数据和相关数据
     *
     * @param fragment    宿主片段
     * @param groupInfo   群信息
     * @param relations   群关系信息
     * @param groupId     群Id
     * @param uri         本地群记录的查询地址
     * @param joinMode    在加群时, 这个参数是true
     */
    public void setup(BaseFragment fragment, GroupInfo groupInfo, List<GroupRelationInfo> relations,
                      String groupId, Uri uri, boolean joinMode) {

        // setFragment must run before this, since appContext and currentUserId are only assigned
        // there. Server info is used when given; otherwise a non-empty groupId loads the local
        // record; then membership, join and exit rows, editing rights and the type "2" extras
        // follow.
        this.fragment = fragment;

        this.relations = relations;
        this.groupId = groupId;
        this.groupUri = uri;
        this.joinMode = joinMode;

        // Registered only once per attachment; the callback changes rows directly on the view.
        if (receiver == null) {
            receiver = new MGReceiver(fragment, new MGReceiver.ReceiveCallback() {
                @Override
                public void onIntentReceived(Intent intent, int resultCode) {
                    String action = intent.getAction();
                    // The int extra "text" defaults to 1: for action_exit_group 1 shows exit and
                    // other values hide it; for action_show_column 1 hides the column row and
                    // other values show it.
                    int withDraw = intent.getIntExtra("text", 1);
                    switch (action) {
                        case "action_exit_group":
                            exitView.setVisibility(1 == withDraw ? View.VISIBLE : View.GONE);
                            break;
                        case "action_show_column":
                            courseColumnLayout.setVisibility(1 == withDraw ? View.GONE : View.VISIBLE);
                            break;
                    }
                }
            }, "action_exit_group", "action_show_column");
        }


        // Course rows start hidden on every setup; setGroupType shows them again for type "23"
        // through setupEditableItems.
        ViewUtil.setGone(courseRangLayout);
        ViewUtil.setGone(introductionView);
        ViewUtil.setGone(teachingPlaceView);
        ViewUtil.setGone(teachingTimeView);

        ViewUtil.setGone(sortView);
        ViewUtil.setGone(courseOpenSetLayout);

        if (groupInfo != null) {
            // 显示群信息
            this.groupInfo = groupInfo;
            groupNumber = this.groupInfo.getNumber();

            groupIdView.setText(StringUtils.nullToEmpty(groupNumber));
            groupNameView.setText(StringUtils.nullToEmpty(groupInfo.getName()));
            groupDescView.setText(StringUtils.nullToEmpty(groupInfo.getDescription()));
            campusCode = groupInfo.getCampusStatus();
            // Statuses "1" and "3" leave the existing campus text untouched here rather than
            // clearing it.
            if (!("1".equals(campusCode) || "3".equals(campusCode))) {
                campusNameView.setText(StringUtils.nullToEmpty(groupInfo.getCampusName()));

            }
            String eduYear = groupInfo.getEduYear();
            // The year is formatted through edu_year_fmt only when present; otherwise the old text
            // stays.
            if (StringUtils.isNotEmpty(eduYear)) {
                eduDateView.setText(StringUtils.nullToEmpty(getContext().getString(R.string.edu_year_fmt, eduYear)));
            }
            campusId = groupInfo.getCampusId() == null ? "" : String.valueOf(groupInfo.getCampusId());
            campusTerm = groupInfo.getCampusTerm();
            setIconValue(groupInfo.getLogo());
            // Relations take priority: the first non-null entry for this user whose status is not
            // "d" counts as membership. The local member row is read only when the list is null or
            // empty.
            if (this.relations != null && !this.relations.isEmpty()) {
                for (GroupRelationInfo r : this.relations) {
                    if (r == null) {
                        continue;
                    }
                    if (!StringUtils.isSame(currentUserId, r.getUserId())) {
                        continue;
                    }
                    if ("d".equals(r.getStatus())) {
                        continue;
                    }
                    selfRelation = r;
                    isMember = true;
                    break;
                }
            } else {
                // 读取自身关系
                memberInfo = GroupMember.query(appContext, groupNumber, currentUserId, currentUserId);
            }
            // Role "1" marks a manager; it is resolved before setGroupType because the campus and
            // course rows depend on it.
            isManager = false;
            if (selfRelation != null) {
                isManager = "1".equals(selfRelation.getRole());
            } else if (memberInfo != null) {
                isManager = "1".equals(memberInfo.getRole());
            }
            setGroupType(groupInfo.getType());
            showAdminViews();
            if (personInfoView != null) {
                personInfoView.setDisplayUserType(true);
                personInfoView.bind(fragment, currentUserId, currentUserId, groupInfo.getNumber(), groupInfo.getType());
            }

            chatItem.setVisibility(View.GONE);

            if (managerAvatarsBar != null) {
                managerAvatarsBar.requestManagers(groupNumber, currentUserId);
            }
        } else if (StringUtils.isNotEmpty(groupId)) {
            // 通过群id查询本地群记录
            groupRecord = GroupRecord.query(appContext, uri, groupId, currentUserId);

            // Membership and role are read before bindRecord so its call to setGroupType sees
            // them.
            if (groupRecord != null) {
                groupNumber = groupRecord.getNumber();
                groupType = groupRecord.getType();
                groupIdView.setText(StringUtils.nullToEmpty(groupNumber));
                if (groupNumber != null) {
                    memberInfo = GroupMember.query(appContext, groupNumber, currentUserId, currentUserId);
                    if (memberInfo != null) {
                        isMember = true;
                    }
                }
                if (memberInfo != null) {
                    isManager = "1".equals(memberInfo.getRole());
                }
                bindRecord(groupRecord);

                // Course groups load tags for every user and categories only for managers.
                if(CommCheck.isCourseGroup(groupType, groupRecord.getSubType())) {
                    if(isManager) {
                        loadCourseCategory(currentUserId, groupNumber);
                    }
                    loadCourseTags(currentUserId, groupNumber);
                }

                // Types "1", "2" and "5" hide the album row.
                if ("1".equals(groupType) || "2".equals(groupType) || "5".equals(groupType)) {
                    groupImageLayout.setVisibility(View.GONE);
                }
                showAdminViews();
            }
            // Join mode fetches the group by id as request 307; otherwise it fetches by group
            // number as request 265.
            if (joinMode) {
                // 加群模式下按群id请求群信息
                new GroupManager(appContext).findGroupByGroupId(currentUserId, groupId, 307, new WeakRefResponseListener(this));
            } else {
                new GroupManager(appContext.getApplicationContext()).findGroupById(265, groupNumber, currentUserId, new WeakRefResponseListener(this));
            }
            if (managerAvatarsBar != null) {
                managerAvatarsBar.requestManagers(groupNumber, currentUserId);
            }
            if (personInfoView != null) {
                personInfoView.setDisplayUserType(true);
                personInfoView.bind(fragment, currentUserId, currentUserId, groupNumber, groupType);
            }

            chatItem.setVisibility(View.GONE);
        }
        // 读取自身关系
        if (GroupMember.query(appContext, groupNumber, currentUserId, currentUserId) != null) {
            // A local member row marks membership whatever the branches above found.
            isMember = true;
        }
        // Non-members outside join mode see the join row and no exit; members see the exit row
        // except in type "22"; in join mode a non-member sees neither.
        if (!isMember && !joinMode) {
            joinLayout.setVisibility(VISIBLE);
            exitView.setVisibility(View.GONE);
        } else if (isMember) {
            if(!"22".equals(groupType)){
                exitView.setVisibility(VISIBLE);
                exitView.setText(R.string.exit);
            }
        } else {
            exitView.setVisibility(View.GONE);
        }

        settingItem.setVisibility(View.GONE);

        groupDescLayout.setOnClickListener(this);
        // Editors get tappable rows with arrows; for other users only the avatar row is made
        // unclickable.
        if (isManager || UserInfo.getInstance().changed || UserPrefsCache.isEduManager(getContext(), currentUserId)) {
            setupPrefArrows();
        } else {
            userAvatarItem.setClickable(false);
        }
        // 以下仅班级群
        if(!"2".equals(groupType)) {
            return;
        }

        // Type "2" shows cached year categories at once and asks for newer ones from the cached
        // sync time, which stays 0 when there is no cache or no sync time.
        long syncSub = 0;
        String schoolId = CategoryRequestManager.buildFileName(currentUserId, null, null, "3", null, null, null, null);
        CategoryResp cachedResp = Utility.readCacheFile(appContext, currentUserId, schoolId, CategoryResp.class);
        if (cachedResp != null) {
            loadCategories(cachedResp.getCategories());

            if (cachedResp.getSyncTime() != null) {
                syncSub = cachedResp.getSyncTime();
            }
        }
        new CategoryRequestManager(appContext.getApplicationContext()).getCategoryListDefault(currentUserId, syncSub, "3", new WeakRefResponseListener(this));

        // Exit visibility is worked out again from the withdraw flag, overriding the membership
        // choice above.
        updateWithdrawVisibility(groupInfo);

        // Outside special accounts one row is added per app entry; an entry whose name equals the
        // previous kept name is skipped, so "A", "A", "B" gives rows A and B, and entries with
        // empty names add no row.
        if(!CommCheck.isSpecialAccount()) {
            // 添加应用入口
            List<AppEntry> appEntries = AppEntry.queryAll(getContext(), currentUserId);
            String namePre = null;
            if(Utility.isNotEmpty(appEntries)) {
                for (AppEntry entry : appEntries) {
                    if (entry != null && StringUtils.isNotEmpty(entry.getName()) && entry.getName().equals(namePre)) {
                        continue;
                    }
                    namePre = entry.getName();

                    if (StringUtils.isEmpty(namePre)) {
                        continue;
                    }
                    View item = LayoutInflater.from(getContext()).inflate(R.layout.pref_item_a, appEntryLayout, false);
                    appEntryLayout.addView(item);
                    UIAction.bindRightValueItem(item, R.id.item, namePre, this);
                    item.setTag(entry);
                }
            }
        }
    }

    /**
     * Handles both pickers. Exit item 0 leaves the group with the relation id when a relation
     * matched, else with the member row id parsed as a long; a parse failure is printed and
     * nothing is sent. Course items set the row text at once, before the server replies.
     */
    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        int id = item.getId();
        if (picker == exitMenu) {
            if (id == 0) {
                if (selfRelation != null) {
                    Long id2 = selfRelation.getId();
                    if (id2 != null) {
                        new GroupManager(getContext().getApplicationContext()).exitGroups(new long[]{id2}, groupNumber,
                                260, new WeakRefResponseListener(GroupInfoLayout.this));
                        fragment.showProgress(R.string.group_info_exiting, false);
                    }
                } else if (memberInfo != null) {
                    String id2 = memberInfo.getId();
                    if (id2 != null) {
                        try {
                            new GroupManager(getContext().getApplicationContext()).exitGroups(new long[]{Long.parseLong(id2)}, groupNumber,
                                    260, new WeakRefResponseListener(GroupInfoLayout.this));
                            fragment.showProgress(R.string.group_info_exiting, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // 浏览权限与分类
        else if(picker == courseOpenMenu) {
            if(id == 0) {
                // Item ids map to scopes: 0 sends 1, 1 sends 2, 2 sends 0; ids 3 and 4 send sort
                // "1" and "2" instead.
                submitCourseSetting(true, "", 1);
                courseOpenValueView.setText(R.string.course_group_menu_item_open);
            } else if(id == 1) {
                submitCourseSetting(true, "", 2);
                courseOpenValueView.setText(R.string.course_group_menu_item_school);
            } else if(id == 2){
                submitCourseSetting(true, "", 0);
                courseOpenValueView.setText(R.string.course_group_menu_item_close);
            } else if(id == 3){
                submitCourseSetting(false, "1", 0);
                sortValueView.setText(R.string.create_national_course_sort);
            }else if(id == 4) {
                submitCourseSetting(false, "2", 0);
                sortValueView.setText(R.string.create_school_course_sort);
            }
        }
    }

    /**
     * Hands the picked path back to the picker, which checks it with the uploading text; the
     * outcome arrives in onResult.
     */
    @Override
    public void onPicked(ImagePicker changeAvatarUtil, String path) {
        changeAvatarUtil.checkImage(path, R.string.uploading_cover_page, false);
    }

    /**
     * A non-empty path is the uploaded file id and starts the logo update; groupId must parse as a
     * long here, or Long.parseLong throws NumberFormatException. An empty path ends with closed
     * progress and the response message.
     */
    @Override
    public void onResult(ImagePicker changeAvatarUtil, String path, Response response) {
        if (!StringUtils.isEmpty(path)) {
            uploadedFileId = path;
            new GroupManager(getContext().getApplicationContext()).updateGroupLogo(Long.parseLong(groupId),
                    uploadedFileId, currentUserId,
                    new WeakRefResponseListener(GroupInfoLayout.this));
        } else {
            fragment.dismissProgress();
            UIAction.showResponseMessage(fragment, getContext(), response, 0);
        }
    }

    /**
     * 加载分类数据到入学年份选择器
     *
     * @param categories 分类数据
     */

    protected void loadCategories(ArrayList<CategoryResp.Category> categories) {
        // Null or empty input keeps the previous list and selector data.
        if (categories != null && !categories.isEmpty()) {
            this.categoryList = categories;
        } else {
            return;
        }
        eduSelector.setBaseData(categories);
    }

    /**
     * Frees the pickers and the manager bar when the host is done; menus and picker are cleared so
     * later use builds new ones, while managerAvatarsBar keeps its reference.
     */
    public void release() {
        if (exitMenu != null) {
            exitMenu.release();
            exitMenu = null;
        }

        if (managerAvatarsBar != null) {
            managerAvatarsBar.release();
        }

        if (imagePicker != null) {
            imagePicker.cancel();
            imagePicker = null;
        }

        if(courseOpenMenu != null) {
            if(courseOpenMenu.isShowing()) {
                courseOpenMenu.dismiss();
            }
            courseOpenMenu = null;
        }
    }

    /**
     * Built on first use with this view as both pick and result callback, with crop size 64 by 45,
     * and reused until release.
     */
    public ImagePicker getChangeAvatarUtil() {
        if (imagePicker == null) {
            imagePicker = new ImagePicker(appContext, fragment, this, this);
            imagePicker.setCropSize(64, 45);
        }
        return imagePicker;
    }

    /**
     * Every request started with this view as listener reports back here; the request id picks the
     * handler, unknown ids are ignored, and code 1 means success in each case.
     */
    @Override
    public void onResponse(Response response) {
        BaseResp resp;
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 256: {
                // 256 closes progress and shows the message only on failure.
                fragment.dismissProgress();
                resp = (GroupResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(fragment, appContext, response, 0);
                }
                break;
            }
            case 257: {
                // 257 success finishes the host with the group id as result; failure closes
                // progress and shows the message.
                resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("group_id", groupId);
                    fragment.setResultAndFinish(intent);
                } else {
                    fragment.dismissProgress();
                    UIAction.showResponseMessage(fragment, appContext, response, 0);
                }
                break;
            }
            // 退出群
            case 260: {
                // A successful exit finishes the host with its own result intent; only a failure
                // closes progress here.
                resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    fragment.setResultAndFinish(fragment.createResultIntent());
                } else {
                    fragment.dismissProgress();
                    UIAction.showResponseMessage(fragment, appContext, response, 0);
                }
                break;
            }
            // 更新群头像
            case 263: {
                // On success the icon switches to the uploaded file and a broadcast is sent; group
                // number and file id are added only when a local record is bound.
                fragment.dismissProgress();
                resp = (BaseResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    setIconValue(uploadedFileId);
                    Intent intent = new Intent("cn.soldalix.classtree.action.EDIT_GROUP_AVATAR");
                    if (groupRecord != null) {
                        intent.putExtra("group_number", groupRecord.getNumber());
                        intent.putExtra("file_id", uploadedFileId);
                    }
                    GroupManager.sendBroadcast2(appContext, intent);
                } else {
                    UIAction.showResponseMessage(fragment, getContext(), response, 0);
                }
                break;
            }
            // 入学年份分类
            case 1280: {
                // Year categories feed the selector; failures are silent.
                CategoryResp rc = (CategoryResp) response.getData();
                if (rc == null || rc.getCode() != 1) {
                    break;
                }

                ArrayList<CategoryResp.Category> result = rc.getCategories();
                if(result != null && !result.isEmpty()) {
                    loadCategories(result);
                }
                break;
            }
            case 2055: {
                // 2055 shows the message only on failure.
                resp = (GroupResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(fragment, appContext, response, 0);
                }
                break;
            }
            // 提交入学年份
            case 2059: {
                // After a successful year change the group is fetched again as request 265.
                fragment.dismissProgress();
                resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    new GroupManager(appContext.getApplicationContext()).findGroupById(265, groupNumber, currentUserId,
                            new WeakRefResponseListener(GroupInfoLayout.this));
                } else {
                    UIAction.showResponseMessage(fragment, appContext, response, 0);
                }
                break;
            }
            case 2828: {
                // 分类
                CategoryResp response1 = (CategoryResp) response.getData();
                if (response1 == null || response1.getCode() != 1) {
                    UIAction.showResponseMessage(fragment, appContext, response, 0);
                    break;
                }
                // Server categories replace the cached copy read in loadCourseCategory.
                categoryResp = response1;
                break;
            }
            case 2836: {
                // 课程标签
                CategoryResp response1 = (CategoryResp) response.getData();
                if (response1 == null || response1.getCode() != 1) {
                    UIAction.showResponseMessage(fragment, appContext, response, 0);
                    break;
                }
                // The raw JSON is kept for the tag page opened from the tag row.
                courseTagJson = response1.toJson();
                ArrayList<CategoryResp.Category> result = response1.getCategories();
                if (result != null && result.size() > 0) {
                    StringBuilder name = new StringBuilder();
                    for (CategoryResp.Category item : result) {
                        // Selected names are joined with no separator, as in loadCourseTags; a
                        // null entry ends the handler and leaves the text unchanged.
                        if(item == null) {
                            return;
                        }
                        if (item.getIsSelect() != null && Constants.ToggleFlag.ENABLED.equals(item.getIsSelect())) {
                            name.append(item.getName());
                        }
                    }
                    if (name.toString().length() > 0) {
                        courseRangValueView.setText(name.toString());
                    }
                }
                break;
            }
            case 2844:
                // 2844 closes progress and shows the message only on failure.
                fragment.dismissProgress();
                GroupResp response2 = (GroupResp) response.getData();
                if (response2 == null || response2.getCode() != 1) {
                    UIAction.showResponseMessage(fragment, appContext, response, 0);
                    break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Group number as last set by setup, bindRecord or a server reply path; null until one of
     * those runs.
     */
    public String getGroupNumber() {
        return groupNumber;
    }

    /**
     * Sets the current user id, context and host; call it before setup, which reads appContext and
     * currentUserId.
     */
    public void setFragment(BaseFragment fragment) {
        currentUserId = UserInfo.getInstance().getUserId();
        this.appContext = getContext();
        this.fragment = fragment;
    }
}
