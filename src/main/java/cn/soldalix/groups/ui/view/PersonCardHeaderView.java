/*
 * Shows one group member's profile header and lets the viewer change parts of it. bind() stores
 * the viewed contact, the current user, the group, the type string and the host fragment,
 * registers content observers and a local broadcast receiver, fills the views from local
 * ContentQueries lookups, and starts a server query. Which views appear depends on whether the
 * viewer is looking at their own card, on manager mode, and on the member's user type string.
 * Server responses and content-change notices both pass through the Handler, where code 1 re-runs
 * refreshInfo and any other code is handled as a Response. Avatar, birthday and mobile-visibility
 * edits go through ClassGroupLogic.modifyUserInfos, and release() undoes what bind() registered.
 */
package cn.soldalix.groups.ui.view;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.Versions;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.UserState;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.region.model.UserInfo2;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.MyCourseList;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.AddParentFragment;
import cn.soldalix.groups.ui.fragment.EditGroupNickNameFragment;
import cn.soldalix.groups.ui.fragment.EditPersonMobileFragment;
import cn.soldalix.groups.ui.fragment.EditStudentNumberFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.fragment.SelectPostionCategoryFragment;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.HandlerContentObserver;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.SystemIntents;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * One instance acts as the listener for clicks, network responses, handler messages, the date
 * picker, the option picker, parent selection and both image picker callbacks. All of these
 * callbacks read and write the same fields below.
 */
public class PersonCardHeaderView extends DetectKeyboardRelativeLayout implements View.OnClickListener, Response.ResponseListener, Handler.Callback, PickerBase.PickerEventListener, OptionPicker.OnOptionSelectedListener, ParentView.OnParentSelectListener, ImagePicker.PickCallback, ImagePicker.ResultCallback {

    /**
     * Built with the no-looper Handler constructor, so it uses the looper of the thread that
     * creates the view. Responses posted here are therefore handled on that thread.
     */
    private Handler handler = new Handler(this);

    /**
     * Set through setDatePicker. While it is null, birthday clicks do nothing and onConfirm and
     * onCancel return at once.
     */
    protected DatePickerBase datePicker;

    /**
     * All these view fields are filled in onFinishInflate. infoItem holds the read-only layout for
     * other members, and myItemView holds the editable layout that refreshRoleViews shows.
     */
    private View rootView;
    private View infoItem;
    private PrefItemView userAvatarItem;
    private ImageView avatarView;
    private View mobileLayout;
    private TextView mobileText;
    private View teacherCourseView;
    private TextView teacherCourseText;
    private View studentBirthdayLayout;
    private TextView studentBirthdayText;
    private View studentNoLayout;
    private View studentNoArrow;
    private TextView studentNoText;
    private LinearLayout childView;
    private ParentView parentView;
    private View myItemView;
    private TextView nickNameKey;
    private TextView nickNameText;
    private PrefItemView nickNameLayout;
    private View mobileOnLayout;
    private CheckBox mobileOnCheck;
    private View myMobileLayout;
    private TextView myMobileText;
    private View myTeacherCourseLayout;
    private View studentNumberLayout;
    private View studentNumberArrow;
    private TextView studentNumberText;
    private View birthdayLayout;
    private TextView birthdayText;
    private TextView myTeacherCourseValue;
    private LinearLayout myChildView;
    private ParentView myParentView;

    private View growRecordLayout;
    private View recordLayout;
    private View spaceLayout;
    private View medalLayout;
    private View honorLayout;
    private View physicalDevelopLayout;
    private View studentGrowRecordLayout;
    private View studentRecordLayout;
    private View studentSpaceLayout;
    private View studentMedalLayout;
    private View studentHonorLayout;
    private View studentPhysicalDevelopLayout;
    private View positionView;
    private TextView positionText;
    private View myPositionView;
    private TextView myPositionText;
    private ImageView positionArrow;
    private ImageView myPositionArrowView;
    private LinearLayout addParentLayout;
    private View qrCodeView;

    private View positionLayoutArrow;
    private LinearLayout positionLayout;
    private TextView positionValueText;

    private OptionPicker optionPicker;
    /**
     * "m_teach_course" records of a type "2" member. Their objs are joined into a comma list for
     * display, and their keys preselect courses when the course picker is opened.
     */
    private ArrayList<ContentQueries.MessageExt> teacherCourses;
    /**
     * Filled by refreshInfo only when the viewed member has type "3". It is a copy of the
     * getChildsRelations result.
     */
    private ArrayList<ContentQueries.GroupMember> childRelations;
    private HandlerContentObserver contentObserver;
    private MembersReceiver membersReceiver;

    /**
     * Latest local record of the viewed contact. While it is null, refreshInfo hides rootView and
     * most click branches return early.
     */
    private ContentQueries.GroupMember memberInfo;
    /**
     * The viewer's own record in this group. refreshInfo derives myRole and nickNameEditable from
     * it.
     */
    private ContentQueries.GroupMember selfMemberInfo;
    /**
     * Member whose birthday the date picker edits. It is taken from the clicked view's tag and
     * read again in onConfirm.
     */
    private ContentQueries.GroupMember selectedMember;
    /**
     * "m_show_mobile" records. Only the last element is treated as the current setting, both when
     * drawing the checkbox and when saving it.
     */
    private ArrayList<ContentQueries.MessageExt> showMobileList;
    private String contactId;
    private String groupId;
    private String userId;
    private String userType;
    private String type;
    private ImagePicker imagePicker;
    private String avatarUrl;

    /**
     * Number that the option picker's actions use. showPhoneMenu sets it before showing the
     * picker.
     */
    private String phoneNumber;
    /**
     * The viewer's member type. Without a group record, UserInfo.getSchool() is used instead.
     */
    private String myRole;
    /**
     * Set by release(). After that, handleResponse ignores every response.
     */
    private boolean released;
    private boolean managerMode;
    /**
     * Whether the nickname row accepts clicks. refreshInfo recomputes it on every refresh.
     */
    private boolean nickNameEditable = false;

    /**
     * Values handed to the QR code screen. They are captured from memberInfo in refreshInfo.
     */
    private String qrCode;
    private String personName;
    /**
     * Duty records from the last loadDuties call. Their keys are copied into selectedIds before
     * the position picker opens.
     */
    private List<ContentQueries.MessageExt> selectedDuties;
    private ArrayList<String> selectedIds;
    private BaseFragment fragment;

    private StatusCallback statusCallback;
    private RelationInfoCallback relationInfoCallback;

    /**
     * Constructor context. It is used for resources, content queries, intents and broadcast
     * registration.
     */
    private Context context;
    public PersonCardHeaderView(Context context) {
        super(context);
        this.context = context;
    }

    public PersonCardHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PersonCardHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public PersonCardHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    /**
     * Rebuilds the list from scratch, so a null or empty list leaves it empty. Each row is tagged
     * with its member so that onClick can open that member's card.
     */
    private void addChildItems(LinearLayout linearLayout, ArrayList<ContentQueries.GroupMember> memberList) {
        linearLayout.removeAllViews();
        if (memberList != null && !memberList.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.pref_item_margin_v);
            for (ContentQueries.GroupMember gm : memberList) {
                View child = inflater.inflate(R.layout.pref_item_a, linearLayout, false);
                View item = child.findViewById(R.id.item);
                item.setTag(gm);
                // The inflated row's inner view has the id R.id.item, which onClick also handles
                // as the birthday branch. Giving it the id student_name routes a tap to opening
                // the child's card instead.
                item.setId(R.id.student_name);
                item.setOnClickListener(this);
                TextView key = (TextView) child.findViewById(R.id.key);
                TextView value = (TextView) child.findViewById(R.id.value);
                linearLayout.addView(child);
                key.setText(context.getString(R.string.identity_student));
                value.setText(StringUtils.displayText(gm.getName()));
            }
        }
    }
    /**
     * Reads metadata from the server response. For each "m_student_no" entry it shows both
     * student-number rows, hides their arrows so they look read-only, and writes the value. If
     * several such entries exist, the last one wins.
     */
    private void bindStudentInfo(GroupRelationInfo groupRelationInfo) {
        List<MetaData> metaDatas = groupRelationInfo.getMetaDatas();
        if (Utility.isNotEmpty(metaDatas)) {
            for (MetaData md : metaDatas) {
                if ("m_student_no".equals(md.getMetaType())) {
                    studentNoLayout.setVisibility(View.VISIBLE);
                    studentNumberLayout.setVisibility(View.VISIBLE);
                    hideStudentNoViews();
                    setStudentNumber(md.getObj());
                }
            }
        }
    }

    /**
     * Guards against null before calling Pattern.matches. That method requires the whole string to
     * match, not just a part of it.
     */
    private static boolean matchesPattern(String s, String pattern) {
        return s != null && Pattern.matches(pattern, s);
    }

    /**
     * Reuses one lazily created OptionPicker and clears it first, so items do not pile up across
     * taps. The item ids must match the cases in onOptionSelected.
     */
    private void showPhoneMenu(String phone) {
        phoneNumber = phone;
        if (optionPicker == null) {
            optionPicker = new OptionPicker(context);
            optionPicker.setOnOptionSelectedListener(this);
        } else {
            optionPicker.clear();
        }
        optionPicker.addItem(0, R.string.number_option_call);
        optionPicker.addItem(1, R.string.number_option_sms);
        optionPicker.addItem(2, R.string.number_option_copy);
        // Edit (id 4) is offered only in manager mode or when the viewer is the member's parent
        // (userId equals memberInfo's parentId), and only in TO_B builds. Every other viewer gets
        // call, SMS and copy only.
        if (managerMode || (memberInfo != null && StringUtils.isEqual(userId, memberInfo.getParentId()))) {
            if (AppConfig2.VERSION == Versions.TO_B) {
                optionPicker.addItem(4, R.string.group_time_table_edit);
            }
            optionPicker.show();
        } else {
            optionPicker.show();
        }
    }

    /**
     * Reloads everything from the local content provider and reapplies visibility. It runs from
     * bind and again on every content change (message 1). The member lookups come first because
     * refreshPermissions and everything below read memberInfo.
     */
    private void refreshInfo() {

        // 是否是当前用户
        if (StringUtils.isSameId(contactId, userId)) {
            // This is only the starting state. The editable branch further down calls
            // refreshRoleViews, which shows myItemView for managers and parents as well.
            myItemView.setVisibility(View.VISIBLE);
            infoItem.setVisibility(View.GONE);
        } else {
            myItemView.setVisibility(View.GONE);
            infoItem.setVisibility(View.VISIBLE);
        }

        // 当前群成员信息
        memberInfo = ContentQueries.GroupMember.findLatestMember(getContext(), groupId, contactId, userId);

        // 自己在群里的角色
        selfMemberInfo = ContentQueries.GroupMember.findLatestMember(getContext(), groupId, userId, userId);
        ContentQueries.GroupInfo2 groupInfo2 = ContentQueries.GroupInfo2.findByNumber(getContext(), ClassTreeContract.GUris.gUri, groupId, userId);
        myRole = selfMemberInfo != null ? selfMemberInfo.getType() : UserInfo.getInstance().getSchool();
        refreshPermissions();

        // True when the viewer has a group record of type "1", or when the local group record's
        // getIsMN equals ENABLED. It decides whether the nickname row accepts clicks.
        nickNameEditable = (selfMemberInfo != null && "1".equals(myRole)) || (groupInfo2 != null && Constants.ToggleFlag.ENABLED.intValue() == groupInfo2.getIsMN());
        if (nickNameEditable) {
            nickNameLayout.setOnClickListener(this);
        } else {
            nickNameLayout.setOnClickListener(null);
        }

        if (memberInfo != null) {
            ImageLoaderUtils.displayAvatar(avatarView, memberInfo.getAvatar());
            userType = memberInfo.getUserType();
            Resources res = getResources();
            // For type "2" the name is wrapped in user_info_teacher_fmt, unless it already
            // contains the list_section_teacher text; this avoids wrapping it twice.
            if ("2".equals(userType)) {
                String nameString = memberInfo.getName();
                if (StringUtils.isNotBlank(nameString) && nameString.contains(res.getString(R.string.list_section_teacher))) {
                    nickNameText.setText(nameString);
                } else {
                    nickNameText.setText(res.getString(R.string.user_info_teacher_fmt, StringUtils.displayText(nameString)));
                }
            } else {
                nickNameText.setText(StringUtils.displayText(memberInfo.getName()));
            }

            qrCode = memberInfo.getQrcode();
            personName = memberInfo.getName();
            // The QR row is only ever made visible here. It starts hidden in onFinishInflate and
            // is not hidden again by a later refresh.
            if (!StringUtils.isBlank(qrCode)) {
                qrCodeView.setVisibility(View.VISIBLE);
            }

            rootView.setVisibility(View.VISIBLE);

            // Data that both the read-only and the editable branches need is loaded first: course
            // records for type "2" and a copy of the child list for type "3".
            if ("2".equals(userType)) {
                teacherCourses = ContentQueries.MessageExt.queryByCidTypeEx(context, userId, "m_teach_course", contactId, groupId);
            } else if ("3".equals(userType)) {
                ArrayList<ContentQueries.GroupMember> childsRelations = getChildsRelations();
                if (childsRelations != null && !childsRelations.isEmpty()) {
                    childRelations = new ArrayList<>();
                    for (ContentQueries.GroupMember gm : childsRelations) {
                            childRelations.add(gm);
                    }
                }
            }

            // The add-parent row appears on type "4" cards when the viewer is looking at
            // themselves or is in manager mode.
            if((StringUtils.isSameId(contactId, userId) || managerMode)&& "4".equals(userType)){
                //可以添加家长
                addParentLayout.setVisibility(View.VISIBLE);
            }

            // 显示手机号码
            if (!StringUtils.isSameId(contactId, userId) && !managerMode &&
                    (selfMemberInfo == null || !StringUtils.isSameId(contactId, selfMemberInfo.getParentId()))
                    && !StringUtils.isSameId(userId, memberInfo.getParentId())) {
                // This read-only branch is reached when the viewer is not the contact, not in
                // manager mode, not the member's parent, and the contact is not the viewer's own
                // parent.
                nickNameLayout.setArrowVisible(false);
                nickNameLayout.setClickable(false);
                studentBirthdayLayout.setVisibility(View.GONE);
                studentNoLayout.setVisibility(View.GONE);

                // Mobile visibility rules. A record with obj "true" shows the number and any other
                // value hides it. isPairMatch forces it visible, a missing record shows it, and a
                // blank number always hides it.
                ContentQueries.MessageExt showMobile = ContentQueries.MessageExt.findByTypeUserCid(context, "m_show_mobile", userId, contactId);
                String mobile = memberInfo.getMobile();
                if (showMobile != null) {
                    mobileLayout.setVisibility(showMobile.getObj().equals("true") ? View.VISIBLE : View.GONE);
                    if (StringUtils.isPairMatch(contactId, userId)) {
                        mobileLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    mobileLayout.setVisibility(View.VISIBLE);
                }
                mobileText.setText(StringUtils.displayText(mobile));
                if (StringUtils.isBlank(mobile)) {
                    mobileLayout.setVisibility(View.GONE);
                }

                // Course join example: objs "Math" and "Art" give "Math,Art,", and the trailing
                // comma is removed. The return then exits refreshInfo with teacherCourseView still
                // visible. A single one-letter course "A" ends up with length 1, fails the second
                // check, and the view is hidden.
                if ("2".equals(userType)) {
                    childView.setVisibility(View.GONE);
                    if (teacherCourses != null && !teacherCourses.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (ContentQueries.MessageExt me : teacherCourses) {
                            sb.append(me.getObj());
                            sb.append(",");
                        }
                        if (sb.length() > 1) {
                            sb.deleteCharAt(sb.length() - 1);
                        }
                        if (sb.length() > 1) {
                            teacherCourseText.setText(sb.toString());
                            return;
                        }
                    }
                    teacherCourseView.setVisibility(View.GONE);
                } else if ("3".equals(userType)) {
                    // 家长
                    // 查看所有孩子
                    teacherCourseView.setVisibility(View.GONE);
                    childView.setVisibility(View.VISIBLE);
                    // Child rows are shown only when childRelations has entries; otherwise the
                    // container is hidden.
                    ArrayList<ContentQueries.GroupMember> childsRelations = childRelations;
                    if (childsRelations != null && !childsRelations.isEmpty()) {
                        addChildItems(childView, childRelations);
                    } else {
                        childView.setVisibility(View.GONE);
                    }
                } else if ("1".equals(userType)) {
                    teacherCourseView.setVisibility(View.GONE);
                    childView.setVisibility(View.GONE);
                    positionText.setText(StringUtils.displayText(memberInfo.getJob()));
                    positionView.setVisibility(View.VISIBLE);
                } else if ("4".equals(userType)) {
                    //学生
                    teacherCourseView.setVisibility(View.GONE);
                    // The student number is shown only when it is non-blank. The birthday text is
                    // parsed as GMT and formatted, and if parsing fails the raw string is shown.
                    String studentNo = memberInfo.getStudentNo();
                    if (!StringUtils.isBlank(studentNo)) {
                        studentNoLayout.setVisibility(View.VISIBLE);
                        studentNoText.setText(StringUtils.displayText(studentNo));
                    }

                    //生日
                    if (StringUtils.isBlank(memberInfo.getBirth())) {
                        childView.setVisibility(View.GONE);
                    } else {
                        studentBirthdayLayout.setVisibility(View.GONE);
                        String birth = memberInfo.getBirth();
                        Date birthday = TimeFormatUtil.parseGmtTime(context, birth);
                        String _birth;
                        if (birthday != null) {
                            _birth = TimeFormatUtil.formatDate(context, birthday);
                        } else {
                            _birth = birth;
                        }
                        studentBirthdayText.setText(_birth);
                    }

                    // Lets the parent list show this student's parents. This view is passed as the
                    // OnParentSelectListener, so a tap goes to onParentSelected.
                    parentView.bind(contactId, groupId,userId, this);

                    // Looks up the viewer's own record again to check their type. Grow-record and
                    // record rows appear only when the viewer has type "2"; the inline comment
                    // marks that as a teacher.
                    ContentQueries.GroupMember member = ContentQueries.GroupMember.findLatestMember(getContext(), groupId, userId, userId);
                    if(member!=null&&"2".equals(member.getUserType())){
                        growRecordLayout.setVisibility(View.VISIBLE);
                        recordLayout.setVisibility(View.VISIBLE);
                    }else{
                        //如果自己不是老师将不显示成长相关的内容
                        growRecordLayout.setVisibility(View.GONE);
                        recordLayout.setVisibility(View.GONE);
                        spaceLayout.setVisibility(View.GONE);
                    }

                    physicalDevelopLayout.setVisibility(View.GONE);
                    honorLayout.setVisibility(View.GONE);
                    medalLayout.setVisibility(View.GONE);
                }
            } else {
                // Editable branch: the avatar row becomes clickable and shows its arrow, which
                // leads to the image picker.
                userAvatarItem.setOnClickListener(this);
                userAvatarItem.setArrowVisible(true);
                showMobileList = ContentQueries.MessageExt.queryByCidTypeEx(context, userId, "m_show_mobile", contactId, groupId);
                if ("3".equals(userType) || "4".equals(userType)) {
                    // && binds tighter than ||, so this reads !nickNameEditable || (!managerMode
                    // && type "4"). Example: an editable viewer who is not a manager, looking at a
                    // student, still gets a locked row.
                    if (!nickNameEditable || !managerMode && "4".equals(userType)) {
                        nickNameLayout.setArrowVisible(false);
                        nickNameLayout.setClickable(false);
                    }
                    addChildItems(childView, childRelations);
                } else {
                    nickNameLayout.setArrowVisible(nickNameEditable);
                }

                // memberInfo is known to be non-null here, which refreshRoleViews relies on.
                refreshRoleViews();
            }
        } else {
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * 用户角色确定了以后做一次刷新
     */
    private void refreshRoleViews() {
        infoItem.setVisibility(View.GONE);
        myItemView.setVisibility(View.VISIBLE);
        // Case: a manager viewing someone who is neither themselves nor their child. The
        // visibility checkbox is hidden, and the number is shown read-only when present.
        if (managerMode && !StringUtils.isSameId(contactId, userId) && !StringUtils.isSameId(userId, memberInfo.getParentId())) {
            if (managerMode) {
                mobileOnLayout.setVisibility(View.GONE);
                if (!StringUtils.isBlank(memberInfo.getMobile())) {
                    myMobileLayout.setVisibility(View.VISIBLE);
                    myMobileText.setText(StringUtils.displayText(memberInfo.getMobile()));
                } else {
                    myMobileLayout.setVisibility(View.GONE);
                }
            } else {
                // 按对方的公开设置显示手机号码
                ContentQueries.MessageExt showMobile = ContentQueries.MessageExt.findByTypeUserCid(context, "m_show_mobile",userId, contactId);
                mobileOnLayout.setVisibility((showMobile != null && showMobile.getObj().equals("true")) ? View.VISIBLE : View.GONE);
                myMobileLayout.setVisibility((showMobile != null && showMobile.getObj().equals("true")) ? View.VISIBLE : View.GONE);
            }
        } else {
            // Own or parent card: the checkbox is shown. Its state comes from the last
            // m_show_mobile record (case-insensitive "true"), and with no record it defaults to
            // checked.
            myMobileLayout.setVisibility(View.GONE);
            mobileOnLayout.setVisibility(View.VISIBLE);
            ContentQueries.MessageExt showMobile = null;
            if (showMobileList != null && !showMobileList.isEmpty()) {
                showMobile = showMobileList.get(showMobileList.size() - 1);
            }
            if (showMobile != null) {
                String returnResult = showMobile.getObj();
                mobileOnCheck.setChecked("TRUE".equalsIgnoreCase(returnResult));
            } else {
                mobileOnCheck.setChecked(true);
            }
        }

        if ("2".equals(userType)) {
            myTeacherCourseLayout.setVisibility(View.VISIBLE);
            myChildView.setVisibility(View.GONE);
            // Same comma join as in the read-only branch. An empty course list clears the text.
            if (teacherCourses != null && !teacherCourses.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (ContentQueries.MessageExt me : teacherCourses) {
                    sb.append(me.getObj());
                    sb.append(",");
                }
                if (sb.length() > 1) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                if (sb.length() > 1) {
                    myTeacherCourseValue.setText(sb.toString());
                }
            } else {
                myTeacherCourseValue.setText("");
            }
        } else if ("3".equals(userType)) {
            myTeacherCourseLayout.setVisibility(View.GONE);
            myChildView.setVisibility(View.VISIBLE);
            // Uses childRelations, which refreshInfo only fills for type "3" members.
            addChildItems(myChildView, childRelations);
        } else if ("4".equals(userType)) {
            myTeacherCourseLayout.setVisibility(View.GONE);
            myChildView.setVisibility(View.VISIBLE);
            String studentNo = memberInfo.getStudentNo();
            if (!StringUtils.isBlank(studentNo)) {
                studentNumberLayout.setVisibility(View.VISIBLE);
                studentNumberText.setText(studentNo);
            }

            // The birthday row is hidden, but its text is still filled and the row is tagged with
            // memberInfo. onClick's birthday branch reads that tag as selectedMember.
            birthdayLayout.setVisibility(View.GONE);
            String birth = memberInfo.getBirth();
            Date birthday = TimeFormatUtil.parseGmtTime(context, birth);
            String _birth;
            if (birthday != null) {
                _birth = TimeFormatUtil.formatDate(context, birthday);
            } else {
                _birth = birth;
            }

            birthdayText.setText(StringUtils.displayText(_birth));
            birthdayLayout.setTag(memberInfo);
            studentGrowRecordLayout.setVisibility(View.VISIBLE);
            studentRecordLayout.setVisibility(View.VISIBLE);
            studentMedalLayout.setVisibility(View.GONE);
            studentHonorLayout.setVisibility(View.GONE);
            studentPhysicalDevelopLayout.setVisibility(View.GONE);

            myParentView.bind(contactId, groupId,userId, this);
        } else if ("1".equals(userType)) {
            myTeacherCourseLayout.setVisibility(View.GONE);
            myChildView.setVisibility(View.GONE);
            myPositionView.setVisibility(View.VISIBLE);
            // The duty list returned is kept so that getSelectId can preselect it when the
            // position picker opens.
            selectedDuties = loadDuties(myPositionText);
            myPositionArrowView.setVisibility(View.VISIBLE);
            myPositionView.setOnClickListener(this);
        }

        // The course score row is enabled only for the type string "13" passed to bind.
        if ("13".equals(type)) {
            findViewById(R.id.course_score_layout).setOnClickListener(this);
            findViewById(R.id.course_score_layout).setVisibility(View.VISIBLE);
        }
    }

    private void hideStudentNoViews() {
        studentNoArrow.setVisibility(View.GONE);
        studentNumberArrow.setVisibility(View.GONE);
    }

    /**
     * Type "4" members returned by listByParentAndType for the viewer and the contact. The inline
     * comment describes them as all the children.
     */
    private ArrayList<ContentQueries.GroupMember> getChildsRelations() {
        //得到所有的孩子信息
        return ContentQueries.GroupMember.listByParentAndType(context, groupId, userId, "4", contactId);
    }

    /**
     * Edit rights for the student record screen. They are granted in manager mode, when viewing
     * oneself, when the viewer's role is "2", or when the contact's personKey appears among the
     * viewer's children.
     */
    private boolean getHasPermsionToChangData() {
        List<ContentQueries.GroupMember> childsRelations = getChildsRelations();
        boolean hasPermsion = false;
        if (Utility.isNotEmpty(childsRelations)) {
            for (ContentQueries.GroupMember member : childsRelations) {
                if (member.getPersonKey().equals(contactId)) {
                    hasPermsion = true;
                    break;
                }

            }
        }
        boolean isCommonUser = managerMode || StringUtils.isEqual(contactId, userId) || "2".equals(myRole) || hasPermsion;
        if (isCommonUser) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends the keys of selectedDuties to selectedIds. The caller must create selectedIds first,
     * and the position result callback clears it again.
     */
    private void getSelectId() {
        if (Utility.isNotEmpty(selectedDuties)) {
            for (ContentQueries.MessageExt messageExt : selectedDuties) {
                selectedIds.add(messageExt.getKey());
            }
        }
    }

    /**
     * 刷新权限
     */
    private void refreshPermissions() {
        if (CommCheck.isType1(type)) {
            return;
        }
        //是否具有修改职务的权限
        boolean havePersonalPermission = false;
        if (memberInfo != null) {
            // For isType4 members, rights go to the member themselves or to their parent (userId
            // equals memberInfo's parentId). For isTypeTwo2 members, only the member themselves
            // has rights.
            if (CommCheck.isType4(userType)) {
                //如果是孩子询问是否是本身或者是否是当前用户的孩子
                String parentId = memberInfo.getParentId();
                if (StringUtils.isSameId(userId, contactId) || userId.equals(parentId)) {
                    havePersonalPermission = true;
                }
            } else if (CommCheck.isTypeTwo2(userType)) {
                if (StringUtils.isSameId(contactId, userId)) {
                    havePersonalPermission = true;
                }
            }
        }

        if (CommCheck.isType3(userType)) {
            positionLayout.setVisibility(View.GONE);
        }

        // The row gets its arrow and click listener only with personal rights or in manager mode;
        // the listener is never removed here.
        if (havePersonalPermission || managerMode) {
            positionLayoutArrow.setVisibility(View.VISIBLE);
            positionLayout.setOnClickListener(this);
        }

        selectedDuties = loadDuties(positionValueText);
    }

    /**
     * Writes the number to both the read-only and the editable text. It is called from server
     * responses and from the student-number broadcast.
     */
    private void setStudentNumber(String number) {
        if (studentNumberText != null) {
            studentNumberText.setText(StringUtils.displayText(number));
        }
        if (studentNoText != null) {
            studentNoText.setText(StringUtils.displayText(number));
        }
    }

    /**
     * Uses Utility.getMediaUrl for the group-side id; if that is blank it returns null and leaves
     * the text untouched. Otherwise it queries "m_user_duty" records, joins their objs with
     * comma_format_string, drops the final character, and returns the records (null or empty when
     * none).
     */
    public List<ContentQueries.MessageExt> loadDuties(TextView textView) {
        String teacherId = Utility.getMediaUrl(getContext(), userId, groupId);
        if (StringUtils.isBlank(teacherId)) {
            return null;
        }
        ArrayList<ContentQueries.MessageExt> messages = ContentQueries.MessageExt.queryByCidTypeEx(
                getContext(), userId, "m_user_duty", contactId, teacherId);


        CharSequence result = "";
        if (messages != null && !messages.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (ContentQueries.MessageExt ext : messages) {
                sb.append(ext.getObj());
                sb.append(getContext().getString(R.string.comma_format_string));
            }

            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
            }
            result = sb;
        }
        textView.setText(result);
        return messages;
    }
    /**
     * Date picker confirm. The picker is dismissed first; a future date shows a toast and sends
     * nothing. A save needs both memberInfo and selectedMember.
     */
    @Override
    public void onConfirm() {
        if (datePicker == null) return;
        datePicker.dismiss();

        Date date = datePicker.getDate();

        // 选择日期不能晚于当前日期
        Date now = new Date();
        if (now.before(date)) {
            fragment.showShortToast(context.getString(R.string.please_select_date_toast));
            return;
        }

        if (memberInfo == null || selectedMember == null) {
            return;
        }

        UserInfo2 userInfo2 = new UserInfo2();
        userInfo2.setUserId(contactId);
        userInfo2.setGroupId(groupId);
        userInfo2.setId(memberInfo.getRecordId());
        userInfo2.setUserType(userType);
        // For a student record the birthday goes on the member itself. For any other type it goes
        // in a UserRelation for selectedMember with status "1". The result comes back through
        // onResponse.
        if ("4".equals(userType)) {
            userInfo2.setBirthDay(TimeFormatUtil.formatGmtDateTime(context, date));
        } else {
            UserInfo2.UserRelation userRelation = new UserInfo2.UserRelation();
            userRelation.setId(selectedMember.getRecordId());
            userRelation.setBirthDay(TimeFormatUtil.formatGmtDateTime(context, date));
            userRelation.setStatus("1");
            ArrayList<UserInfo2.UserRelation> userRelations = new ArrayList<>();
            userRelations.add(userRelation);
            userInfo2.setUserRelations(userRelations);
        }

        ArrayList<UserInfo2> list = new ArrayList<>();
        list.add(userInfo2);
        new ClassGroupLogic(context).modifyUserInfos(list, type, userId, new WeakRefResponseListener(this));
    }

    /**
     * The host must forward activity results here so that the image picker can finish its capture
     * or crop. This builds the picker if needed, so the fragment must already be bound.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getChangeAvatarUtil().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Drops the response when the fragment is missing or detached, or after release(). Only
     * request ids 2055 and 2056 are handled.
     */
    protected void handleResponse(Response response) {
        if (fragment == null) {
            return;
        }
        if (!fragment.isAdded()) {
            return;
        }

        if (released) {
            return;
        }

        Object data;
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // For 2055 the progress dialog is always dismissed, and a message is shown only when
            // the response is missing or its code is not 1.
            case 2055: {
                fragment.dismissProgress();
                data = response.getData();
                GroupResp t = (GroupResp) data;
                if (t == null || t.getCode() != 1) {
                    UIAction.showResponseMessage(fragment, context, response, 0);
                }
                break;
            }
            // For 2056 a failure with code 14 shows the server message, or person_info_un_existed
            // if that message is blank. Any other failure code returns without a message.
            case 2056: {
                GroupResp groupResp = (GroupResp) response.getData();
                if (groupResp == null || groupResp.getCode() != 1) {
                    if (groupResp == null) {
                        UIAction.showResponseMessage(fragment, context, response, 0);
                    } else {
                        int code = groupResp.getCode();
                        String msg = groupResp.getMsg();
                        if (14 == code) {
                            if (StringUtils.isBlank(msg)) {
                                msg = context.getString(R.string.person_info_un_existed);
                            }
                            fragment.showShortToast(msg);
                        }
                    }
                    return;
                }

                List<GroupRelationInfo> infos = groupResp.getRelations();
                if (infos == null || infos.isEmpty()) {
                    return;
                }
                // Without a StatusCallback this returns before bindStudentInfo and the relation
                // callback run. setStatusListener therefore has to be called before the response
                // arrives.
                if (statusCallback == null) {
                    return;
                }
                GroupRelationInfo groupRelationInfo = infos.get(0);
                if (groupRelationInfo == null) {
                    statusCallback.onUserState(null);
                    return;
                }
                bindStudentInfo(groupRelationInfo);
                if (relationInfoCallback != null) {
                    relationInfoCallback.onRelationInfo(groupRelationInfo);
                }
                UserState userStateInfo = groupRelationInfo.getUserState();
                if (userStateInfo == null) {
                    statusCallback.onUserState(userStateInfo);
                    return;
                }

                String userType = groupRelationInfo.getUserType();
                if (StringUtils.isBlank(userType)) {
                    // 用户类型没有返回, 使用用户状态显示
                    statusCallback.onUserState(userStateInfo);
                } else {
                    // 家长、学生不显示状态
                    if ("4".equals(userType) || "3".equals(userType)) {
                        statusCallback.onUserState(null);
                    } else {
                        statusCallback.onUserState(userStateInfo);
                    }
                }
                break;
            }
        }
    }

    //电话选择
    @Override
    public void onOptionSelected(OptionPicker source, OptionPicker.OptionItem item) {
        if (optionPicker == source) {
            switch (item.getId()) {
                case 0: {
                    SystemIntents.dial(context, phoneNumber);
                    break;
                }
                case 1: {
                    //短信
                    SystemIntents.sendSms(context, phoneNumber, null);
                    break;
                }
                case 2: {
                    //复制
                    Utility.copyToClipboard(context, phoneNumber);
                    break;
                }
                case 4: {
                    // Id 4 opens the mobile edit screen for memberInfo with the current number. It
                    // needs memberInfo, which showPhoneMenu's caller has already checked.
                    fragment.startActivity(EditPersonMobileFragment.createIntent(context, groupId, memberInfo.getRecordId(), contactId, phoneNumber));
                }
            }
        }
    }

    @Override
    public void onPicked(ImagePicker picker, String path) {
        picker.checkImage(path, R.string.uploading_avatar, false);
    }

    @Override
    public void onResult(ImagePicker picker, String url, Response response) {
        if ((!StringUtils.isBlank(url))) {
            avatarUrl = url;
            ImageLoaderUtils.displayAvatar(avatarView, avatarUrl);

            UserInfo2 userInfo2 = new UserInfo2();
            userInfo2.setId(memberInfo.getRecordId());
            userInfo2.setGroupId(groupId);
            userInfo2.setUserId(contactId);
            userInfo2.setUserType(userType);
            userInfo2.setAvatar(avatarUrl);

            ArrayList<UserInfo2> list = new ArrayList<>();
            list.add(userInfo2);
            new ClassGroupLogic(getContext()).modifyUserInfos(list, type, userId, new WeakRefResponseListener(this));
        } else {
            fragment.dismissProgress();
            UIAction.showResponseMessage(fragment, getContext(),  response, 0);
        }
    }

    @Override
    public void onParentSelected(String parentId) {
        if (fragment == null)
            return;
        fragment.startActivityAndFinish(NormalActivity.createPersonCardIntent(getContext(), parentId, groupId, null, false));
    }
    
    /**
     * Call once, after inflation. The fields are set before refreshInfo because it reads all of
     * them. Each call registers a new observer and receiver, and release() removes only the most
     * recent ones.
     */
    public void bind(String id, String userId, String groupId, String type, BaseFragment fragment, boolean managerMode) {
        this.managerMode = managerMode;
        // Content changes are sent to the handler with code 1, which handleMessage turns into
        // refreshInfo.
        contentObserver = new HandlerContentObserver(handler, 1);
        ContentResolver cr = context.getContentResolver();
        cr.registerContentObserver(ClassTreeContract.GrUris.contentUri, false, contentObserver);
        cr.registerContentObserver(ClassTreeContract.MdUris.contentUri, false, contentObserver);
        cr.registerContentObserver(ClassTreeContract.GUris.gUri, false, contentObserver);
        contactId = id;
        this.userId = userId;
        this.groupId = groupId;
        this.type = type;
        this.fragment = fragment;
        refreshInfo();
        loadMemberInfo();
        membersReceiver = new MembersReceiver();
        // Both the mobile change and the student number change actions make MembersReceiver reload
        // the member from the server.
        IntentFilter intentFilter = new IntentFilter("cn.soldalix.classtree.action.MODIFY_MOBILE");
        intentFilter.addAction("action_modify_student_number");
        LocalBroadcastManager.getInstance(context).registerReceiver(membersReceiver, intentFilter);
    }

    /**
     * Unregisters the receiver and observer, and dismisses both pickers. Fields are set to null so
     * a second call does nothing; the released flag stops late responses.
     */
    public void release() {
        released = true;
        if (membersReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(membersReceiver);
            membersReceiver = null;
        }
        if (contentObserver != null) {
            context.getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
        if (optionPicker != null) {
            optionPicker.dismiss();
            optionPicker = null;
        }
        if (imagePicker != null) {
            imagePicker.cancel();
            imagePicker = null;
        }
    }

    /**
     * Only repeats the server query. Local views refresh when the content observer fires.
     */
    public void reload() {
        loadMemberInfo();
    }

    protected void loadMemberInfo() {
        // The response reaches onResponse through WeakRefResponseListener and is then posted to
        // the handler as message 0.
        new ClassGroupLogic(context).queryUserInfo(userId, groupId, contactId, new WeakRefResponseListener(this));
    }

    /**
     * Built lazily from the fragment's activity, so bind must have run first. The crop is square
     * (1:1) and the output is 640 by 640 pixels.
     */
    public ImagePicker getChangeAvatarUtil() {
        if (imagePicker == null) {
            imagePicker = new ImagePicker(fragment.getActivity(), fragment, this, this);
            imagePicker.setCropSize(1, 1);
            imagePicker.setOutputSize(640, 640);
        }
        return imagePicker;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (!fragment.isAdded()) return false;
        if (msg.what != 1) {
            Response response = (Response) msg.obj;
            handleResponse(response);
        } else {
            refreshInfo();
        }
        return true;
    }


    @Override
    public void onCancel() {
        if (datePicker == null) return;
        datePicker.dismiss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = null;
        BaseFragment delegate = null;

        // Changing the avatar needs storage, so the branch stops when Utility.checkSdcardAvailable
        // reports it unavailable.
        if (id == R.id.user_avatar) {
            if(!Utility.checkSdcardAvailable(getContext())) {
                return;
            }
            getChangeAvatarUtil().showSheet();
        } else if (id == R.id.avatar) {
            // Opens the avatar full screen. A member without an avatar shows the default drawable
            // instead.
            ViewImage viewImage = new ViewImage();
            if (memberInfo != null && !StringUtils.isBlank(memberInfo.getAvatar())) {
                viewImage.setRemoteUri(memberInfo.getAvatar());
            } else {
                viewImage.setDrawableResId(R.drawable.ic_avatar_def_2);
            }
            ArrayList<ViewImage> imageList = new ArrayList<>();
            imageList.add(viewImage);
            intent = ViewImages.newIntentForImages(getContext(), imageList, 0);
            ViewImages.putSaveEnabled(intent, true);
            delegate = fragment;
        } else if (id == R.id.nick_name_layout) {
            if (datePicker != null) {
                datePicker.dismiss();
            }
            if (memberInfo == null) {
                return;
            }
            String recordId = memberInfo.getRecordId();
            intent = NormalActivity.createEditInfoIntent(this.context, recordId, groupId, contactId, memberInfo.getName(), userType, type, EditGroupNickNameFragment.class);
            // Opens the nickname editor with plain text input and a 20-character limit.
            EditSingleText.putTextExtras(intent, nickNameKey.getText().toString(), memberInfo.getName(), this.context.getString(R.string.set_my_info_in_group_hint_name), R.string.set_my_info_in_group_hint_name, this.context.getString(R.string.set_my_info_in_group_hint_name), InputType.TYPE_CLASS_TEXT, true, 20);
            delegate = fragment;
        } else if (id == R.id.my_teacher_course_layout) {
            if (datePicker != null) {
                datePicker.dismiss();
            }
            if (memberInfo == null) {
                return;
            }
            // The editor starts with the member's current course keys preselected. It gets null
            // when there are none.
            ArrayList<String> selectedIds = null;
            if (teacherCourses != null && !teacherCourses.isEmpty()) {
                selectedIds = new ArrayList<>();
                for (ContentQueries.MessageExt me : teacherCourses) {
                    selectedIds.add(me.getKey());
                }
            }
            intent = NormalActivity.createSelectCourseIntent(this.context, selectedIds, groupId, this.context.getString(R.string.class_info_teacher_course), memberInfo.getRecordId(), contactId, userType, type);
            delegate = fragment;
        } else if (id == R.id.mobile_on) {
            if (datePicker != null) {
                datePicker.dismiss();
            }
            // Reads the checkbox after the click has already toggled it, so returnResult is the
            // new state to save.
            String returnResult = mobileOnCheck.isChecked() ? "true":"false";
            if (memberInfo == null) {
                return;
            }

            UserInfo2 userInfo2 = new UserInfo2();
            userInfo2.setId(memberInfo.getRecordId());
            userInfo2.setUserId(contactId);
            userInfo2.setGroupId(groupId);
            userInfo2.setUserType(userType);

            ContentQueries.MessageExt showMobile = null;
            if (showMobileList != null && !showMobileList.isEmpty()) {
                showMobile = showMobileList.get(showMobileList.size() - 1);
            }
            UserInfo2.MetaData2 metaData2 = new UserInfo2.MetaData2();
            if (showMobile != null) {
                // When a setting record exists, its MId is sent with the new value; otherwise the
                // metadata has no id.
                metaData2.setId(showMobile.getMId());
            }
            metaData2.setMetaType("m_show_mobile");
            metaData2.setUserId(contactId);
            metaData2.setObj(returnResult);
            ArrayList<UserInfo2.MetaData2> metaDatas = new ArrayList<>();
            metaDatas.add(metaData2);
            userInfo2.setMetaDatas(metaDatas);

            ArrayList<UserInfo2> list = new ArrayList<>();
            list.add(userInfo2);
            new ClassGroupLogic(this.context).modifyUserInfos(list, type, userId, new WeakRefResponseListener(this));
        } else if (id == R.id.item || id == R.id.birthday_layout) {
            //生日
            if (datePicker == null) {
                return;
            }
            selectedMember = (ContentQueries.GroupMember) v.getTag();
            if (selectedMember == null) {
                return;
            }
            String birthDate = selectedMember.getBirth();
            datePicker.setSelectFutureEnabled(false);
            Date date = new Date();
            if (!StringUtils.isBlank(birthDate)) {
                date = TimeFormatUtil.parseGmtTime(this.context, birthDate);
            }

            if (date == null) {
                date = new Date();
            }
            datePicker.setDate(date);
            datePicker.show();
        } else if (id == R.id.student_name) {
            // Child rows from addChildItems carry their member in the tag and open that child's
            // card in place of this one.
            ContentQueries.GroupMember gm = (ContentQueries.GroupMember) v.getTag();
            if (gm != null && memberInfo != null) {
                this.fragment.startActivityAndFinish(NormalActivity.createPersonCardIntent(this.context, gm.getPersonId(), groupId, gm.getName(), false));
            }
        } else if (id == R.id.mobile_layout || id == R.id.my_mobile_layout) {
            // Worked example: "13800000000" matches (leading digits, then five or more digits),
            // and so does "+86-010-1234". "12345" fails, so no menu appears. At least seven digits
            // are needed overall.
            String phone = memberInfo != null ? memberInfo.getMobile() : null;
            if (StringUtils.isBlank(phone))
                return;
            if (matchesPattern(phone, "(\\+?\\d{2,}|\\(\\d{2,}\\))(\\d{5,}|(-?\\d{3,}){2,})")) {
                showPhoneMenu(phone);
            }
        } else if (id == R.id.course_score_layout) {
            if (StringUtils.isBlank(groupId)) {
                return;
            }
            String title = this.context.getString(R.string.college_course_score_title);
            // The URL template has %1$s and %2$d placeholders, which are left for
            // createScoreWebIntent to fill.
            fragment.startActivity(NormalActivity.createScoreWebIntent(this.context, groupId, title, "/rest/subjectmerge/query/user/score/%1$s.json?ts=%2$d"));
        } else if (id == R.id.student_record_layout || id == R.id.record_layout) {
            if (StringUtils.isBlank(groupId)) {
                return;
            }
            // The edit right is passed as the string form of ENABLED or DISABLED.
            boolean isAllowEdit = getHasPermsionToChangData();
            delegate = fragment;
            intent = NormalActivity.createStudentRecordIntent(getContext(), contactId, nickNameText.getText().toString(), "",
                    isAllowEdit ? String.valueOf(Constants.ToggleFlag.ENABLED) : String.valueOf(Constants.ToggleFlag.DISABLED));
        } else if (id == R.id.medal_layout || id == R.id.student_medal_layout) {
            delegate = fragment;
            intent = NormalActivity.createMedalIntent(getContext(), contactId, nickNameText.getText().toString(), groupId);
        } else if (id == R.id.honor_layout || id == R.id.student_honor_layout) {
            // Needs the local group record, for its id, number, invite flag and name. Search
            // category is 2 and message type "1048".
            ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByNumber(getContext(), ClassTreeContract.GUris.gUri, groupId, userId);
            if (info == null) {
                return;
            }
            SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(info.getGroupId(),
                    info.getNumber(), info.getInviteFlag(), info.getName(), contactId);
            params.setCategory(2);
            params.setMessageType("1048");
            params.setSubtitleText(nickNameText.getText().toString());
            params.setTitle(getContext().getString(R.string.student_info_honour_record));
            delegate = fragment;
            intent = SearchMessage.createIntentWithOptions(getContext(), params);
        } else if (id == R.id.space_layout || id == R.id.student_space_layout) {
            intent = MyCourseList.createIntent(getContext(), groupId, "", contactId, "4", nickNameText.getText().toString());
            MyCourseList.setFromMe(intent, true);
            delegate = fragment;
        } else if (id == R.id.grow_record_layout || id == R.id.student_grow_record_layout) {
            // Example: for contactId "abc" the URL becomes the yearbook URL followed by
            // "?studentId=abc". A blank contactId leaves the base URL unchanged.
            String yearBookUrl = ApiUrls.buildUrl(ApiUrls.yearbookUrl);
            StringBuilder sb = new StringBuilder();
            sb.append(yearBookUrl);
            if (!StringUtils.isBlank(contactId)) {
                sb.append("?studentId=").append(contactId);
            }
            intent = ViewWebPage.newIntent(getContext(), nickNameText.getText().toString(), sb.toString());
            ViewWebPage.putContactId(intent, contactId);
            ViewWebPage.putYearBook(intent, true);
            delegate = fragment;
        } else if (id == R.id.qr_code_view) {
            if (fragment == null || StringUtils.isBlank(groupId) || memberInfo == null) {
                return;
            }
            // Passes the stored qrCode and personName, and the member's personKey when it is
            // present.
            intent = NormalActivity.createQrCodeIntent((Context) fragment.getActivity(), groupId, (Uri) null);
            intent.putExtra("enter_qrcode_detial_from_person_info", true);
            intent.putExtra("extra_qrcode", qrCode);
            if (memberInfo != null && !StringUtils.isBlank(memberInfo.getPersonKey())) {
                intent.putExtra("messaeg_from_user_id", memberInfo.getPersonKey());
            }
            intent.putExtra("extra_person_name", personName);
            delegate = fragment;
        } else if (id == R.id.student_number_layout || id == R.id.student_no_layout) {
            if (datePicker != null) {
                datePicker.dismiss();
            }
            if (memberInfo == null) {
                return;
            }
            // Takes the current number from whichever of the two rows was tapped, trimmed, as the
            // editor's starting text.
            TextView studentNumber = id == R.id.student_number_layout ? studentNumberText : studentNoText;
            String text = studentNumber.getText().toString().trim();
            String recordId = memberInfo.getRecordId();
            intent = NormalActivity.createEditInfoIntent(this.context, recordId, groupId, contactId, text, userType, type, EditStudentNumberFragment.class);
            delegate = fragment;
        } else if (id == R.id.add_parent_layout) {
            fragment.startActivity(AddParentFragment.newIntent(getContext(), groupId, contactId));
        } else if (id == R.id.position_layout || id == R.id.my_position_view) {
            //选择职务
            if (memberInfo == null) {
                return;
            }
            if (selectedIds == null) {
                selectedIds = new ArrayList<>();
            }
            getSelectId();
            // Category "92" is used for isType4 and isType3 members, "106" for everyone else.
            String category = (CommCheck.isType4(userType) || CommCheck.isType3(userType)) ? "92" : "106";
            Intent _intent = SelectPostionCategoryFragment.newIntent(getContext(), selectedIds, groupId,
                    getContext().getString(R.string.crm_client_contact_info_job),
                    memberInfo.getRecordId(),
                    contactId,
                    userType,
                    type,
                    category);
            // Request code 222. On any result the duties are reloaded and copied to the editable
            // row, and selectedIds is cleared so the next open starts from the fresh duty list.
            fragment.startActivityWithCallback(_intent, 222, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    selectedDuties = loadDuties(positionValueText);
                    selectedIds.clear();
                    if (myPositionText != null) {
                        myPositionText.setText(positionValueText.getText());
                    }
                }
            });
        }
        if (intent == null) {
            return;
        }
        delegate.startActivity(intent);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        rootView = findViewById(R.id.root_view);
        infoItem = findViewById(R.id.info_item);
        userAvatarItem = (PrefItemView) findViewById(R.id.user_avatar);
        avatarView = (ImageView) findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);
        // The avatar image is the value view of the avatar row. Its arrow stays hidden until the
        // editable branch turns it on.
        userAvatarItem.setValueView(avatarView);
        userAvatarItem.setArrowVisible(false);

        mobileLayout = findViewById(R.id.mobile_layout);
        mobileLayout.setOnClickListener(this);
        mobileLayout.setVisibility(View.GONE);
        mobileText = (TextView) findViewById(R.id.mobile);

        teacherCourseView = findViewById(R.id.teacher_course_view);
        teacherCourseText = (TextView) findViewById(R.id.teacher_course);
        studentBirthdayLayout = findViewById(R.id.student_birthday_layout);
        studentBirthdayLayout.setVisibility(View.GONE);
        studentBirthdayText = (TextView) findViewById(R.id.student_birthday);
        studentNoLayout = findViewById(R.id.student_no_layout);
        studentNoLayout.setOnClickListener(this);
        studentNoLayout.setVisibility(View.GONE);
        // The arrows are looked up inside their own layouts so that hideStudentNoViews can hide
        // them once a number comes from the server.
        studentNoArrow = studentNoLayout.findViewById(R.id.arrow);
        studentNoText = (TextView) findViewById(R.id.student_no);

        childView = (LinearLayout) findViewById(R.id.child_view);
        parentView = (ParentView) findViewById(R.id.parent_view);

        myItemView = findViewById(R.id.my_item_view);
        nickNameKey = (TextView) findViewById(R.id.nick_name_key);
        nickNameText = (TextView) findViewById(R.id.nick_name);
        nickNameLayout = (PrefItemView) findViewById(R.id.nick_name_layout);
        nickNameLayout.setValueView(nickNameText);
        mobileOnLayout = findViewById(R.id.mobile_on_layout);
        TextView mobileOnKey = (TextView) findViewById(R.id.mobile_on_key);
        mobileOnCheck = (CheckBox) findViewById(R.id.mobile_on);
        mobileOnCheck.setOnClickListener(this);
        myMobileLayout = findViewById(R.id.my_mobile_layout);
        myMobileLayout.setOnClickListener(this);
        myMobileText = (TextView) findViewById(R.id.my_mobile);

        myTeacherCourseLayout = findViewById(R.id.my_teacher_course_layout);
        findViewById(R.id.my_teacher_course_layout).setOnClickListener(this);
        studentNumberLayout = findViewById(R.id.student_number_layout);
        studentNumberLayout.setOnClickListener(this);
        studentNumberText = (TextView) findViewById(R.id.student_number);
        studentNumberArrow = studentNumberLayout.findViewById(R.id.class_info_arrow);
        studentNumberLayout.setVisibility(View.GONE);
        birthdayLayout = findViewById(R.id.birthday_layout);
        birthdayLayout.setOnClickListener(this);
        birthdayLayout.setVisibility(View.GONE);
        birthdayText = (TextView) findViewById(R.id.birthday);
        myTeacherCourseValue = (TextView) findViewById(R.id.my_teacher_course_value);
        myChildView = (LinearLayout) findViewById(R.id.my_child_view);
        myParentView = (ParentView) findViewById(R.id.my_parent_view);

        growRecordLayout = findViewById(R.id.grow_record_layout);
        growRecordLayout.setOnClickListener(this);
        recordLayout = findViewById(R.id.record_layout);
        recordLayout.setOnClickListener(this);
        recordLayout.setVisibility(View.GONE);
        spaceLayout = findViewById(R.id.space_layout);
        spaceLayout.setOnClickListener(this);
        spaceLayout.setVisibility(View.GONE);
        medalLayout = findViewById(R.id.medal_layout);
        medalLayout.setOnClickListener(this);
        medalLayout.setVisibility(View.GONE);
        honorLayout = findViewById(R.id.honor_layout);
        honorLayout.setOnClickListener(this);
        honorLayout.setVisibility(View.GONE);
        physicalDevelopLayout = findViewById(R.id.physical_develop_layout);
        physicalDevelopLayout.setOnClickListener(this);
        physicalDevelopLayout.setVisibility(View.GONE);

        studentGrowRecordLayout = findViewById(R.id.student_grow_record_layout);
        studentGrowRecordLayout.setOnClickListener(this);
        studentGrowRecordLayout.setVisibility(View.GONE);
        studentRecordLayout = findViewById(R.id.student_record_layout);
        studentRecordLayout.setOnClickListener(this);
        studentRecordLayout.setVisibility(View.GONE);
        studentSpaceLayout = findViewById(R.id.student_space_layout);
        studentSpaceLayout.setOnClickListener(this);
        studentSpaceLayout.setVisibility(View.GONE);
        studentMedalLayout = findViewById(R.id.student_medal_layout);
        studentMedalLayout.setOnClickListener(this);
        studentMedalLayout.setVisibility(View.GONE);
        studentHonorLayout = findViewById(R.id.student_honor_layout);
        studentHonorLayout.setOnClickListener(this);
        studentHonorLayout.setVisibility(View.GONE);
        studentPhysicalDevelopLayout = findViewById(R.id.student_physical_develop_layout);
        studentPhysicalDevelopLayout.setOnClickListener(this);
        studentPhysicalDevelopLayout.setVisibility(View.GONE);

        positionView = findViewById(R.id.position_view);
        positionText = (TextView) findViewById(R.id.position);
        myPositionView = findViewById(R.id.my_position_view);
        myPositionText = (TextView) findViewById(R.id.my_position);

        positionArrow = (ImageView) findViewById(R.id.position_arrow);
        myPositionArrowView = (ImageView) findViewById(R.id.my_position_arrow);
        positionView.setVisibility(View.GONE);
        myPositionView.setVisibility(View.GONE);
        positionArrow.setVisibility(View.GONE);
        myPositionView.setVisibility(View.GONE);

        addParentLayout = (LinearLayout) findViewById(R.id.add_parent_layout);
        addParentLayout.setOnClickListener(this);
        addParentLayout.setVisibility(View.GONE);
        qrCodeView = findViewById(R.id.qr_code_view);
        qrCodeView.setOnClickListener(this);
        qrCodeView.setVisibility(View.GONE);
        // The position row starts hidden with its arrow hidden too. refreshPermissions decides
        // later whether it can be clicked. positionValueText is the text that loadDuties fills.
        positionLayout = (LinearLayout)findViewById(R.id.position_layout);
        positionLayoutArrow = positionLayout.findViewById(R.id.arrow);
        ViewUtil.hideIfVisible(positionLayoutArrow);
        ViewUtil.hideIfVisible(positionLayout);
        UIAction.setKeyTextRes(positionLayout, R.string.teacher_style_role_title);
        positionValueText = UIAction.setValueHintText(positionLayout, "");
    }

    @Override
    public void onResponse(Response response) {
        Handler handler = this.handler;
        if (handler != null) {
            handler.obtainMessage(0, response).sendToTarget();
        }
    }

    /**
     * Receives the member's UserState. It gets null for type "3" and "4" relations and for a null
     * first relation.
     */
    public interface StatusCallback {
        void onUserState(UserState userState);
    }

    /**
     * Receives the first relation of a successful 2056 response, after its student number has been
     * bound.
     */
    public interface RelationInfoCallback {
        void onRelationInfo(GroupRelationInfo info);
    }

    public void setCallBack(RelationInfoCallback callBack) {
        relationInfoCallback = callBack;
    }

    /**
     * Ignored while the fragment is detached. For the student-number action it shows the "text"
     * extra at once. Every action it accepts then reloads from the server.
     */
    public class MembersReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (fragment != null && !fragment.isAdded()) return;

            if ("action_modify_student_number".equals(intent.getAction())) {
                String text = intent.getStringExtra("text");
                setStudentNumber(text);
            }
            loadMemberInfo();
        }
    }

    /**
     * Must be given a non-null picker, because this view registers itself as the picker's listener
     * right away.
     */
    public void setDatePicker(DatePickerBase pickerBase) {
        datePicker = pickerBase;
        datePicker.setPickerEventListener(this);
    }

    /**
     * Must be set before the 2056 response arrives, or the student number and relation callback
     * are skipped.
     */
    public void setStatusListener(StatusCallback callback){
        this.statusCallback = callback;
    }
}
