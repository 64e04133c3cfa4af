package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import app.appraisal.TeacherAnalyzeTableFragment;
import app.pushdetail.PushMessageDetailFragment;
import app.syvilia.CommitReplyFragment;
import cn.soldalix.architecture.comm.SchoolInfoFragment;
import cn.soldalix.architecture.crm.AddCrmContactFragment;
import cn.soldalix.architecture.crm.SelectCrmClientFragment;
import cn.soldalix.architecture.crm.project.CrmProjectDetailFragment;
import cn.soldalix.architecture.crm.project.ModifyProjectFragment;
import cn.soldalix.architecture.scan.ScanCaptureFragment;
import cn.soldalix.architecture.scancode.ScanIsBnBookInfoFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.extend.school.ui.joinclass.SelectAreaFragment;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.AddCourseColumnFragment;
import cn.soldalix.groups.ui.fragment.AddEssayQuestionFragment;
import cn.soldalix.groups.ui.fragment.AddReadCourseListFragment;
import cn.soldalix.groups.ui.fragment.AddScoreQuestionFragment;
import cn.soldalix.groups.ui.fragment.AnswerResultFragment;
import cn.soldalix.groups.ui.fragment.ApprovalPersonFragment2;
import cn.soldalix.groups.ui.fragment.ChannelSelectFragment;
import cn.soldalix.groups.ui.fragment.ClassSendWordFragment;
import cn.soldalix.groups.ui.fragment.CourseTagFragment;
import cn.soldalix.groups.ui.fragment.EditIdCardFragment;
import cn.soldalix.groups.ui.fragment.EditSingleTextFragment;
import cn.soldalix.groups.ui.fragment.ExamGradeEditFragment;
import cn.soldalix.groups.ui.fragment.ExamGradeSettingDetailFragment;
import cn.soldalix.groups.ui.fragment.ExchangeRecordFragment;
import cn.soldalix.groups.ui.fragment.GraduateClassFragment;
import cn.soldalix.groups.ui.fragment.GroupInfoFragment;
import cn.soldalix.groups.ui.fragment.GroupManagersFragment;
import cn.soldalix.groups.ui.fragment.GroupMembersFragment;
import cn.soldalix.groups.ui.fragment.GroupMessageListFragment;
import cn.soldalix.groups.ui.fragment.GroupSwitchFragment2;
import cn.soldalix.groups.ui.fragment.GroupSwitchFragment;
import cn.soldalix.groups.ui.fragment.GroupUnActiveMemberFragment;
import cn.soldalix.groups.ui.fragment.ImportFromLocalContactsFragment;
import cn.soldalix.groups.ui.fragment.MessageVisualRangeFragment;
import cn.soldalix.groups.ui.fragment.PersonInfoFragment;
import cn.soldalix.groups.ui.fragment.PraxisQuestionDetailFragment;
import cn.soldalix.groups.ui.fragment.PreviewImagesFragment;
import cn.soldalix.groups.ui.fragment.ProjectMoneyPredictDetailFragment;
import cn.soldalix.groups.ui.fragment.PublishBookCommentFragment;
import cn.soldalix.groups.ui.fragment.PublishReadTaskFragment;
import cn.soldalix.groups.ui.fragment.ReadCourseListDetailFragment;
import cn.soldalix.groups.ui.fragment.SchoolAppCenterFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.fragment.SelectLocalContactsGroupFragment;
import cn.soldalix.groups.ui.fragment.ShowMessageDetailFragment;
import cn.soldalix.groups.ui.fragment.StaticsQuestionFragment;
import cn.soldalix.groups.ui.fragment.SubscriberDetailFragment;
import cn.soldalix.groups.ui.fragment.TopicListFragment;
import cn.soldalix.groups.ui.fragment.ViewMessageFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.BackPressHandler;
import cn.soldalix.groups.utils.Cancelable;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.NewFragmentUtil;

import java.util.ArrayList;
import android.os.Parcelable;
import android.view.WindowManager;
import app.homework.HomeWorkSummaryFragment;
import c.a.a.schoolauth.SchoolAuthFragment;
import cn.soldalix.architecture.book.BookDetailFragment;
import cn.soldalix.architecture.crm.ClientContactListFragment;
import cn.soldalix.architecture.crm.ClientInfoFragment;
import cn.soldalix.architecture.crm.CrmClientListFragment;
import cn.soldalix.architecture.crm.EditClientInfoFieldFragment;
import cn.soldalix.architecture.crm.SelectCrmProductFragment;
import cn.soldalix.architecture.crm.approval.PublishWorkOrderFragment;
import cn.soldalix.architecture.crm.contract.SearchCrmContractFragment;
import cn.soldalix.architecture.crm.project.SelectCrmProjectFragment;
import cn.soldalix.architecture.login_forget_psw.SelectClassFragment;
import cn.soldalix.architecture.reports.NormalReportsFragment;
import cn.soldalix.architecture.scancode.ScanLoginFragment;
import cn.soldalix.architecture.scancode.ScanResultFragment;
import cn.soldalix.architecture.setting.SettingEntryFragment;
import cn.soldalix.groups.extend.school.ui.joinclass.ApplyJoinClassFragment;
import cn.soldalix.groups.extend.school.ui.joinclass.SelectIdentityFragment;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.UserState;
import cn.soldalix.groups.ui.base.SettingFragment;
import cn.soldalix.groups.ui.demandwork.fragment.SelectCrmUserFragment;
import cn.soldalix.groups.ui.fragment.AddClassGroupFragment;
import cn.soldalix.groups.ui.fragment.AddCourseFragment;
import cn.soldalix.groups.ui.fragment.AddCourseGroupFragment;
import cn.soldalix.groups.ui.fragment.AddMembersFragment;
import cn.soldalix.groups.ui.fragment.AddOptionFragment;
import cn.soldalix.groups.ui.fragment.AddParentFragment;
import cn.soldalix.groups.ui.fragment.AddPayTypeFragment;
import cn.soldalix.groups.ui.fragment.AddQuestionFragment;
import cn.soldalix.groups.ui.fragment.AddressListFragment;
import cn.soldalix.groups.ui.fragment.AppSettingEmptyHintFragment;
import cn.soldalix.groups.ui.fragment.ApprovalManagerFragment;
import cn.soldalix.groups.ui.fragment.ApprovalSummaryFragment;
import cn.soldalix.groups.ui.fragment.AutoRecordSettingListFragment;
import cn.soldalix.groups.ui.fragment.ChapterTabFragment;
import cn.soldalix.groups.ui.fragment.ChatFragment;
import cn.soldalix.groups.ui.fragment.ChooseApprovalItemFragment;
import cn.soldalix.groups.ui.fragment.ClassGroupListFragment;
import cn.soldalix.groups.ui.fragment.ClassRecorderFragment;
import cn.soldalix.groups.ui.fragment.CourseCreateApplyDetailFragment;
import cn.soldalix.groups.ui.fragment.CourseInfoFragment;
import cn.soldalix.groups.ui.fragment.CourseResourceMessageFragment;
import cn.soldalix.groups.ui.fragment.CreateGroupByTypeFragment;
import cn.soldalix.groups.ui.fragment.CustomInnerSummaryFragment;
import cn.soldalix.groups.ui.fragment.DutyDayTimeSelectFragment;
import cn.soldalix.groups.ui.fragment.EditBigTextFragment;
import cn.soldalix.groups.ui.fragment.EditGroupApplyFragment;
import cn.soldalix.groups.ui.fragment.EditMemberFragment;
import cn.soldalix.groups.ui.fragment.EditUserNameFragment;
import cn.soldalix.groups.ui.fragment.EvaluateCategoryFragment;
import cn.soldalix.groups.ui.fragment.EvaluateResultFragment;
import cn.soldalix.groups.ui.fragment.EvaluationViewPageFragment;
import cn.soldalix.groups.ui.fragment.ExamGradeSettingFragment;
import cn.soldalix.groups.ui.fragment.ExamResultSummaryFragment;
import cn.soldalix.groups.ui.fragment.GroupApplyDetailFragment;
import cn.soldalix.groups.ui.fragment.GroupEvaluateMembersFragment;
import cn.soldalix.groups.ui.fragment.GroupFragment;
import cn.soldalix.groups.ui.fragment.GroupImagesFragment;
import cn.soldalix.groups.ui.fragment.GroupManagerDragFragment;
import cn.soldalix.groups.ui.fragment.ModifyMobileFragment;
import cn.soldalix.groups.ui.fragment.MyCourseListFragment;
import cn.soldalix.groups.ui.fragment.MyJoinedCourseListFragment;
import cn.soldalix.groups.ui.fragment.NotifyListFragment;
import cn.soldalix.groups.ui.fragment.OblaNoMainFragment;
import cn.soldalix.groups.ui.fragment.PraxisMistakeAnswerListFragment;
import cn.soldalix.groups.ui.fragment.PraxisTabFragment;
import cn.soldalix.groups.ui.fragment.PublishAnswerFragment;
import cn.soldalix.groups.ui.fragment.PublishCruxSummaryFragment;
import cn.soldalix.groups.ui.fragment.PublishMarqueeMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishModelEssayMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishNoticeFragment;
import cn.soldalix.groups.ui.fragment.PublishQuestionnaireFragment;
import cn.soldalix.groups.ui.fragment.PublishTaskFragment;
import cn.soldalix.groups.ui.fragment.PublishTextMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishVcLibMessageFragment;
import cn.soldalix.groups.ui.fragment.PushVcScreenFragment;
import cn.soldalix.groups.ui.fragment.QuestionnaireAnswerResultFragment;
import cn.soldalix.groups.ui.fragment.RatingBaseFragment;
import cn.soldalix.groups.ui.fragment.RemoveGroupMembersFragment;
import cn.soldalix.groups.ui.fragment.ReportSummaryFragment;
import cn.soldalix.groups.ui.fragment.ResourceMainTabFragment;
import cn.soldalix.groups.ui.fragment.SearchAddressFragment;
import cn.soldalix.groups.ui.fragment.SearchExpenditureFragment;
import cn.soldalix.groups.ui.fragment.SearchFragment;
import cn.soldalix.groups.ui.fragment.SearchGroupInfoFragment;
import cn.soldalix.groups.ui.fragment.SelectAppFragment;
import cn.soldalix.groups.ui.fragment.SelectCategoryFragment;
import cn.soldalix.groups.ui.fragment.SelectChapterFragment;
import cn.soldalix.groups.ui.fragment.SelectColumnFragment;
import cn.soldalix.groups.ui.fragment.SelectCommendTemplateFragment;
import cn.soldalix.groups.ui.fragment.SelectCourseFragment;
import cn.soldalix.groups.ui.fragment.SelectForwardUrlFragment;
import cn.soldalix.groups.ui.fragment.SelectGroupMembersFragment;
import cn.soldalix.groups.ui.fragment.SelectGroupPublishFragment;
import cn.soldalix.groups.ui.fragment.SelectLanguageFragment;
import cn.soldalix.groups.ui.fragment.SelectLeaveWorldFromPersonFragment;
import cn.soldalix.groups.ui.fragment.SelectLeaveWorldPersonFragment;
import cn.soldalix.groups.ui.fragment.SelectMyCourseListFragment;
import cn.soldalix.groups.ui.fragment.SelectPeriodFragment;
import cn.soldalix.groups.ui.fragment.SelectPhotoTempletFragment;
import cn.soldalix.groups.ui.fragment.SelectShareGroupFragment;
import cn.soldalix.groups.ui.fragment.SelectSignTypeFragment;
import cn.soldalix.groups.ui.fragment.SelectSymptomFragment;
import cn.soldalix.groups.ui.fragment.SelectVScreenTypeFragment;
import cn.soldalix.groups.ui.fragment.SelectYearBookFragment;
import cn.soldalix.groups.ui.fragment.SetUserStateFragment;
import cn.soldalix.groups.ui.fragment.SignInHistoryFragment;
import cn.soldalix.groups.ui.fragment.SingleStudentPraxisDetailFragment;
import cn.soldalix.groups.ui.fragment.StudentRecordFragment;
import cn.soldalix.groups.ui.fragment.SummaryFragment;
import cn.soldalix.groups.ui.fragment.SummaryHistoryFragment;
import cn.soldalix.groups.ui.fragment.SupervisorEvaluationInputFragment;
import cn.soldalix.groups.ui.fragment.TeacherDevTableFragment;
import cn.soldalix.groups.ui.fragment.TeacherEncourageFragment;
import cn.soldalix.groups.ui.fragment.TemplateListFragment;
import cn.soldalix.groups.ui.fragment.VScreenListFragment;
import cn.soldalix.groups.ui.fragment.VShowRankFragment;
import cn.soldalix.groups.ui.fragment.VShowSubscriberFragment;
import cn.soldalix.groups.ui.fragment.VcLibMessageFragment;
import cn.soldalix.groups.ui.fragment.ViewFileFragment;
import cn.soldalix.groups.ui.fragment.ViewImagesFragment;
import cn.soldalix.groups.ui.fragment.WebPageFragment;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.hardware.band.ConnectNFCBandFragment;
import cn.soldalix.hardware.terminal.vcard.VCardFragment;
import cn.soldalix.hardware.terminal.vpad.BindVpadFragment;
import cn.soldalix.hardware.terminal.vscreen.VSreenTypeFragment;
import cn.soldalix.oem.GroupInvitationFragment;
import cn.soldalix.oem.SearchContactFragment;
import cn.soldalix.oem.StaffAttendanceFragment;
import java.io.Serializable;

/**
 * 通用的Fragment容器Activity。要显示的Fragment的类名放在Intent的"na_zz"里，Intent的extras作为
 * Fragment的arguments（Fragment里@SimpleAutowire的字段由ArgumentInjector按key取值）。
 * "na_sim"给出窗口的softInputMode。返回键先交给实现了BackPressHandler或Cancelable的Fragment处理。
 */
public class NormalActivity extends MGBaseFragmentActivity {

    /** the fragment's class name */
    public static final String EXTRA_FRAGMENT = "na_zz";
    /** the window's soft input mode */
    public static final String EXTRA_SOFT_INPUT_MODE = "na_sim";

    /**
     * 得到显示{@code fragmentClass}的Intent
     *
     * @param context       上下文
     * @param fragmentClass Fragment类
     * @return 新的{@link Intent}
     */
    public static Intent createIntent(Context context, Class<? extends Fragment> fragmentClass) {
        Intent intent = new Intent(context, NormalActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, fragmentClass.getName());
        return intent;
    }

    /** The intent for a screen of this app known by class (the named factories below). */
    private static Intent intentFor(Context context, Class<?> fragmentClass) {
        Intent intent = new Intent(context, NormalActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, fragmentClass.getName());
        return intent;
    }

    public static Intent newIntent(Context context, Class<? extends Fragment> fragmentClass) {
        return createIntent(context, fragmentClass);
    }

    public static Intent newFragmentIntent(Context context, Class<? extends Fragment> fragmentClass) {
        return createIntent(context, fragmentClass);
    }

    public static Intent createFragmentIntent(Context context, Class<? extends Fragment> fragmentClass) {
        return createIntent(context, fragmentClass);
    }

    public static Intent newNormalIntent(Context context, Class<? extends Fragment> fragmentClass) {
        return createIntent(context, fragmentClass);
    }

    public static Intent buildIntent(Context context, Class<? extends Fragment> fragmentClass) {
        return createIntent(context, fragmentClass);
    }

    public static Intent a(Context context, Class<? extends Fragment> fragmentClass) {
        return createIntent(context, fragmentClass);
    }

    /**
     * The intent for {@code fragmentClass} with {@code args} put under the keys of its generated
     * Autowire class, in order (see {@link ArgumentInjector#injectIntent}).
     */
    public static Intent createIntentWithArgs(Context context, Class<? extends Fragment> fragmentClass, Object... args) {
        return ArgumentInjector.injectIntent(createIntent(context, fragmentClass), fragmentClass, args);
    }

    public static Intent newFragmentIntent(Context context, String a1, String a2, String a3, String a4,
                                           Class<? extends Fragment> fragmentClass) {
        return createIntentWithArgs(context, fragmentClass, a1, a2, a3, a4);
    }

    public static Intent newFragmentIntent(Context context, String a1, String a2, String a3, String a4,
                                           String a5, String a6, Class<? extends Fragment> fragmentClass) {
        return createIntentWithArgs(context, fragmentClass, a1, a2, a3, a4, a5, a6);
    }

    /** A group screen given by class: the group id and number go in as its arguments. */
    public static Intent createGroupFragmentIntent(Context context, String groupId, String groupNumber,
                                                   Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A group's home: its message list (GroupMessageListFragment), with the group's extras. */
    public static Intent newGroupIntent(Context context, String groupId, String groupNumber, String groupName,
                                        String groupType) {
        return putGroupExtras(intentFor(context, GroupMessageListFragment.class), groupId, groupNumber,
                groupName, groupType);
    }

    /** A group's home, opened from a contact list (see {@link #newGroupIntent}). */
    public static Intent createGroupIntent(Context context, String groupId, String groupNumber, String groupName,
                                           String groupType) {
        return newGroupIntent(context, groupId, groupNumber, groupName, groupType);
    }

    /**
     * A member's page in a group (PersonInfoFragment).
     *
     * @param fromPersonSpace opened from the member's space, so the page does not link back to it
     */
    public static Intent memberInfo(Context context, String userId, String groupNumber, String name,
                                    boolean fromPersonSpace) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", userId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", name);
        intent.putExtra("from_person_space", fromPersonSpace);
        return intent;
    }

    public static Intent newMemberDetailIntent(Context context, String userId, String groupNumber, String name,
                                               boolean fromPersonSpace) {
        return memberInfo(context, userId, groupNumber, name, fromPersonSpace);
    }

    public static Intent createMemberDetailIntent(Context context, String userId, String groupNumber, String name,
                                                  boolean fromPersonSpace) {
        return memberInfo(context, userId, groupNumber, name, fromPersonSpace);
    }

    public static Intent createUserDetailIntent(Context context, String userId, String groupNumber, String name,
                                                boolean fromPersonSpace) {
        return memberInfo(context, userId, groupNumber, name, fromPersonSpace);
    }

    public static Intent getMemberInfoIntent(Context context, String userId, String groupNumber, String name,
                                             boolean fromPersonSpace) {
        return memberInfo(context, userId, groupNumber, name, fromPersonSpace);
    }

    /** A group's info page (GroupInfoFragment). */
    public static Intent newGroupInfoIntent(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    public static Intent newGroupInfoIntent(Context context, String groupId) {
        return newGroupInfoIntent(context, groupId, null);
    }

    /** The message search screen with the given options (SearchMessageFragment). */
    public static Intent createSearchMessageIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        if (options != null) {
            intent.putExtra("options", options.toJson());
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    public static Intent getSearchMessageIntent(Context context, SearchMessageFragment.SearchOptions options) {
        return createSearchMessageIntent(context, options);
    }

    /** The code scanner (ScanCaptureFragment); the caller says what the scan is for. */
    public static Intent newScanIntent(Context context) {
        return intentFor(context, ScanCaptureFragment.class);
    }

    public static Intent createScanIntent(Context context) {
        return newScanIntent(context);
    }

    /** The members of a group who have not activated their accounts yet (GroupUnActiveMemberFragment). */
    public static Intent unSignMembers(Context context, String groupNumber, String groupName, String groupType) {
        Intent intent = intentFor(context, GroupUnActiveMemberFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    public static Intent createUnSignMembersIntent(Context context, String groupNumber, String groupName, String groupType) {
        return unSignMembers(context, groupNumber, groupName, groupType);
    }

    /** A subscription account's page (SubscriberDetailFragment). */
    public static Intent createSubscriberInfoIntent(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, SubscriberDetailFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** The answers to one question (and option) of an appraisal, as a table (TeacherAnalyzeTableFragment). */
    public static Intent createAnalyzeTableIntent(Context context, Long questionId, Long optionId, String msgId,
                                                  String fromUserId, String groupNumber) {
        Intent intent = intentFor(context, TeacherAnalyzeTableFragment.class);
        if (questionId != null) {
            intent.putExtra("question_id", questionId.longValue());
        }
        if (optionId != null) {
            intent.putExtra("option_id", optionId.longValue());
        }
        intent.putExtra("msg_id", msgId);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Adding read courses to a class (AddReadCourseListFragment). */
    public static Intent createAddReadCourseIntent(Context context, String groupNumber, String messageType) {
        Intent intent = intentFor(context, AddReadCourseListFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /**
     * The approvers of one approval category (ApprovalPersonFragment2): the category's name is the
     * subtitle.
     */
    public static Intent createApprovalPersonIntent(Context context, String groupId, String groupNumber, String groupName,
                                                    String groupType, String categoryId, String categoryName,
                                                    String actionType, String messageType) {
        Intent intent = putGroupExtras(intentFor(context, ApprovalPersonFragment2.class), groupId, groupNumber,
                groupName, groupType);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("sub_title", categoryName);
        intent.putExtra("type", actionType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Editing a course's columns (AddCourseColumnFragment); the caller adds the current columns. */
    public static Intent courseColumnIntent(Context context) {
        return intentFor(context, AddCourseColumnFragment.class);
    }

    /** Choosing a course's tags (CourseTagFragment). */
    public static Intent courseTagIntent(Context context) {
        return intentFor(context, CourseTagFragment.class);
    }

    /** A student's point exchanges (ExchangeRecordFragment). */
    public static Intent createExchangeRecordIntent(Context context, String contactId, String groupId, String groupNumber) {
        Intent intent = intentFor(context, ExchangeRecordFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** The managers of a group's app (GroupManagersFragment). */
    public static Intent createGroupManagersIntent(Context context, String groupId, String groupNumber, String groupName,
                                                   String groupType, String parentGroupName, String messageType) {
        Intent intent = putGroupExtras(intentFor(context, GroupManagersFragment.class), groupId, groupNumber,
                groupName, groupType);
        intent.putExtra("parent_group_name", parentGroupName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Switching an app on or off for the grades of a group (GroupSwitchFragment). */
    public static Intent createGroupSwitchIntent(Context context, String groupId, String groupNumber, String gradeName,
                                                 String messageType) {
        Intent intent = intentFor(context, GroupSwitchFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A school's info page (SchoolInfoFragment). */
    public static Intent createSchoolInfoIntent(Context context, String groupId, String groupName) {
        Intent intent = intentFor(context, SchoolInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    public static Intent createGroupInfoIntent(Context context, String groupId, String groupNumber) {
        return newGroupInfoIntent(context, groupId, groupNumber);
    }

    /** Picking a client (SelectCrmClientFragment). */
    public static Intent createSelectClientIntent(Context context, String groupNumber, String groupName) {
        Intent intent = intentFor(context, SelectCrmClientFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Picking a channel (ChannelSelectFragment); see its "type" for what is listed. */
    public static Intent createSelectChannelIntent(Context context, String groupNumber, int type) {
        Intent intent = intentFor(context, ChannelSelectFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("type", type);
        return intent;
    }

    /** A read course's content (ReadCourseListDetailFragment). */
    public static Intent createReadCourseDetailIntent(Context context, String courseId, String courseName, String groupNumber) {
        Intent intent = intentFor(context, ReadCourseListDetailFragment.class);
        intent.putExtra("course_id", courseId);
        intent.putExtra("course_name", courseName);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Previewing the picked images (PreviewImagesFragment). */
    public static Intent createPreviewIntent(Context context, ArrayList<String> selectedPaths, boolean selectOriginal,
                                             boolean originalEnable, int maxCount) {
        Intent intent = intentFor(context, PreviewImagesFragment.class);
        intent.putExtra("selected_paths", selectedPaths == null ? new String[0]
                : selectedPaths.toArray(new String[selectedPaths.size()]));
        intent.putExtra("select_original", selectOriginal);
        intent.putExtra("original_enable", originalEnable);
        intent.putExtra("max_count", maxCount);
        return intent;
    }

    /** A project's predicted money (ProjectMoneyPredictDetailFragment). */
    public static Intent createProjectMoneyIntent(Context context, String msgId) {
        Intent intent = intentFor(context, ProjectMoneyPredictDetailFragment.class);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** A praxis question given as JSON (PraxisQuestionDetailFragment). */
    public static Intent createPraxisQuestionIntent(Context context, String questionJson) {
        Intent intent = intentFor(context, PraxisQuestionDetailFragment.class);
        intent.putExtra("text", questionJson);
        return intent;
    }

    /** Adding (or, with its JSON, editing) a score question (AddScoreQuestionFragment). */
    public static Intent createScoreQuestionIntent(Context context, String questionJson) {
        Intent intent = intentFor(context, AddScoreQuestionFragment.class);
        intent.putExtra("text", questionJson);
        return intent;
    }

    /** Adding (or, with its JSON, editing) an essay question (AddEssayQuestionFragment). */
    public static Intent createEssayQuestionIntent(Context context, String questionJson) {
        Intent intent = intentFor(context, AddEssayQuestionFragment.class);
        intent.putExtra("text", questionJson);
        return intent;
    }

    /** A school's graduated classes (GraduateClassFragment). */
    public static Intent createGraduateIntent(Context context, String schoolGroupNumber) {
        Intent intent = intentFor(context, GraduateClassFragment.class);
        intent.putExtra("parent_group_number", schoolGroupNumber);
        return intent;
    }

    /** Replying to a message (CommitReplyFragment). */
    public static Intent createReplyIntent(Context context, String groupId, String groupNumber, String groupType,
                                           String groupName, String msgId) {
        Intent intent = putGroupExtras(intentFor(context, CommitReplyFragment.class), groupId, groupNumber,
                groupName, groupType);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    public static Intent createMessageReplyIntent(Context context, String groupId, String groupNumber, String groupType,
                                                  String groupName, String msgId) {
        return createReplyIntent(context, groupId, groupNumber, groupType, groupName, msgId);
    }

    /** A group's messages of one app type (GroupMessageListFragment). */
    public static Intent createGroupMessageIntent(Context context, String groupId, String groupNumber, String groupName,
                                                  String groupType, String messageType) {
        Intent intent = newGroupIntent(context, groupId, groupNumber, groupName, groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Importing the phone's contacts of one contact group into a group (ImportFromLocalContactsFragment). */
    public static Intent getImportLocalContactsIntent(Context context, String groupNumber, String groupName, String groupType,
                                                      String title, long localGroupId) {
        Intent intent = intentFor(context, ImportFromLocalContactsFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("title", title);
        intent.putExtra("local_contacts_group_id", localGroupId);
        return intent;
    }

    /** Choosing a contact group of the phone to import from (SelectLocalContactsGroupFragment). */
    public static Intent newContactsIntent(Context context, String groupNumber, String groupName, String groupType) {
        Intent intent = intentFor(context, SelectLocalContactsGroupFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** Commenting on a book (PublishBookCommentFragment). */
    public static Intent getPublishBookCommentIntent(Context context, String bookId, String bookName, String groupId,
                                                     String groupNumber, String groupName, String groupType) {
        Intent intent = putGroupExtras(intentFor(context, PublishBookCommentFragment.class), groupId, groupNumber,
                groupName, groupType);
        intent.putExtra("book_id", bookId);
        intent.putExtra("book_name", bookName);
        return intent;
    }

    /** Giving a reading task on a book (PublishReadTaskFragment). */
    public static Intent getPublishReadTaskIntent(Context context, String groupId, String groupNumber, String groupName,
                                                  String groupType, String bookId, String messageType, String bookJson) {
        Intent intent = putGroupExtras(intentFor(context, PublishReadTaskFragment.class), groupId, groupNumber,
                groupName, groupType);
        intent.putExtra("book_id", bookId);
        intent.putExtra("message_type", messageType);
        intent.putExtra("text", bookJson);
        return intent;
    }

    /** A group's members (GroupMembersFragment). */
    public static Intent newGroupMembersIntent(Context context, String groupId, String groupNumber, String groupType) {
        Intent intent = intentFor(context, GroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    public static Intent getMembersIntent(Context context, String groupId, String groupNumber) {
        return newGroupMembersIntent(context, groupId, groupNumber, null);
    }

    /** Switching apps on or off for a group (GroupSwitchFragment2). */
    public static Intent newGroupSwitchIntent(Context context, String groupId, String groupNumber, String groupName,
                                              String groupType) {
        Intent intent = intentFor(context, GroupSwitchFragment2.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** One message (ViewMessageFragment). */
    public static Intent newMessageIntent(Context context, String msgId, String groupId) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    public static Intent newClientIntent(Context context, String groupNumber, String groupName) {
        return createSelectClientIntent(context, groupNumber, groupName);
    }

    public static Intent newClientSelectIntent(Context context, String groupId, String groupNumber, String groupName) {
        Intent intent = createSelectClientIntent(context, groupNumber, groupName);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    /** An amount screen given by class, with its data as text. */
    public static Intent newCountAmountIntent(Context context, String text, String groupId, String type,
                                              Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("text", text);
        intent.putExtra("group_id", groupId);
        intent.putExtra("type", type);
        return intent;
    }

    /** Changing a project (ModifyProjectFragment). */
    public static Intent modifyProjectIntent(Context context, String groupName, String groupNumber, String msgId,
                                             String fromUserId, String groupType) {
        Intent intent = putGroupExtras(intentFor(context, ModifyProjectFragment.class), null, groupNumber,
                groupName, groupType);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        return intent;
    }

    /** A project (CrmProjectDetailFragment). */
    public static Intent getProjectDetailIntent(Context context, String groupNumber, String projectId) {
        Intent intent = intentFor(context, CrmProjectDetailFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", projectId);
        return intent;
    }

    public static Intent newEssayQuestionIntent(Context context, String questionJson) {
        return createEssayQuestionIntent(context, questionJson);
    }

    public static Intent newGraduateIntent(Context context, String schoolGroupNumber) {
        return createGraduateIntent(context, schoolGroupNumber);
    }

    /** A pushed message's detail (PushMessageDetailFragment). */
    public static Intent newPushDetailIntent(Context context, String msgId, String messageType, String groupId,
                                             String groupNumber, String groupName, String itemType) {
        Intent intent = PushMessageDetailFragment.createIntent(context, msgId, groupNumber, messageType);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    public static Intent newPushDetailIntent(Context context, String groupNumber, String msgId, String messageType) {
        return PushMessageDetailFragment.createIntent(context, msgId, groupNumber, messageType);
    }

    /** A group's topics (TopicListFragment). */
    public static Intent newTopicIntent(Context context, String groupId, String groupNumber, String groupName,
                                        String userRole) {
        Intent intent = intentFor(context, TopicListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A school's app center (SchoolAppCenterFragment). */
    public static Intent newSchoolAppCenterIntent(Context context, String groupId, String groupNumber, String userRole,
                                                  String groupName) {
        Intent intent = intentFor(context, SchoolAppCenterFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A class's message to its members (ClassSendWordFragment). */
    public static Intent sendWordIntent(Context context, String groupId, String groupNumber, String groupName) {
        Intent intent = intentFor(context, ClassSendWordFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Adding a contact to a client (AddCrmContactFragment). */
    public static Intent addCrmContact(Context context, String groupNumber) {
        Intent intent = intentFor(context, AddCrmContactFragment.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** The results of a dictation or answer task (AnswerResultFragment). */
    public static Intent createAnswerResultIntent(Context context, String msgId, String groupNumber, String groupName,
                                                  String messageType) {
        Intent intent = intentFor(context, AnswerResultFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /**
     * Picking a province, city or district (SelectAreaFragment).
     *
     * @param type         "1" provinces, "2" the cities of a province, "3" the districts of a city
     * @param parentAreaId the province or city whose parts are listed; null for provinces
     * @param title        the screen's title
     */
    public static Intent createRegionIntent(Context context, String type, String parentAreaId, String title) {
        Intent intent = intentFor(context, SelectAreaFragment.class);
        intent.putExtra("type", type);
        if (parentAreaId != null) {
            intent.putExtra("area_id", parentAreaId);
        }
        intent.putExtra("area_name", title);
        return intent;
    }

    public static Intent newRegionPickerIntent(Context context, String type, String parentAreaId, String title) {
        return createRegionIntent(context, type, parentAreaId, title);
    }

    public static Intent createAreaPickerIntent(Context context, String type, String parentAreaId, String title) {
        return createRegionIntent(context, type, parentAreaId, title);
    }

    public static Intent newSelectAreaIntent(Context context, String type, String parentAreaId, String title) {
        return createRegionIntent(context, type, parentAreaId, title);
    }

    public static Intent getRegionSelectIntent(Context context, String type, String parentAreaId, String title) {
        return createRegionIntent(context, type, parentAreaId, title);
    }

    public static Intent buildSelectRegionIntent(Context context, String type, String parentAreaId, String title) {
        return createRegionIntent(context, type, parentAreaId, title);
    }

    public static Intent createRegionSelectIntent(Context context, String type, String parentAreaId, String title) {
        return createRegionIntent(context, type, parentAreaId, title);
    }

    /** A statistics question given as JSON (StaticsQuestionFragment). */
    public static Intent newStaticsQuestionIntent(Context context, String questionJson) {
        Intent intent = intentFor(context, StaticsQuestionFragment.class);
        intent.putExtra("text", questionJson);
        return intent;
    }

    public static Intent newScoreQuestionIntent(Context context, String questionJson) {
        return createScoreQuestionIntent(context, questionJson);
    }

    /**
     * A message with its replies (ShowMessageDetailFragment).
     *
     * @param forceReload load the message from the server even when it is stored
     * @param contentUri  where the group's messages are stored
     * @param groupOnline whether the group is an online one
     */
    public static Intent newMessageDetailIntent(Context context, String groupId, String groupNumber, String groupType,
                                                String groupName, String msgId, boolean forceReload, Uri contentUri,
                                                boolean groupOnline) {
        Intent intent = putGroupExtras(intentFor(context, ShowMessageDetailFragment.class), groupId, groupNumber,
                groupName, groupType);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("force_reload", forceReload);
        intent.putExtra("content_uri", contentUri);
        intent.putExtra("group_online", groupOnline);
        return intent;
    }

    public static Intent newUserInfoIntent(Context context, String userId, String groupNumber, String name,
                                           boolean fromPersonSpace) {
        return memberInfo(context, userId, groupNumber, name, fromPersonSpace);
    }

    /** A group's messages of one app type (see {@link #createGroupMessageIntent}). */
    public static Intent newTypedMessageIntent(Context context, String groupId, String groupNumber, String groupName,
                                               String groupType, String messageType) {
        return createGroupMessageIntent(context, groupId, groupNumber, groupName, groupType, messageType);
    }

    public static Intent newAppMessageListIntent(Context context, String groupId, String groupNumber, String groupName,
                                                 String groupType, String messageType) {
        return createGroupMessageIntent(context, groupId, groupNumber, groupName, groupType, messageType);
    }

    /** A school's members (GroupMembersFragment). */
    public static Intent getSchoolMembersIntent(Context context, String groupId, String groupName) {
        Intent intent = intentFor(context, GroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", "5");
        return intent;
    }

    /** The score bands of one grade (ExamGradeSettingDetailFragment). */
    public static Intent createExamGradeIntent(Context context, String gradeName, String gradeId, String groupNumber,
                                               String messageType) {
        Intent intent = intentFor(context, ExamGradeSettingDetailFragment.class);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("grade_id", gradeId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /**
     * Editing one score band, given as JSON (ExamGradeEditFragment).
     *
     * @param addNew a new band is added instead
     */
    public static Intent createExamGradeIntent(Context context, String bandJson, boolean addNew) {
        Intent intent = intentFor(context, ExamGradeEditFragment.class);
        intent.putExtra("text", bandJson);
        intent.putExtra("exam_add_new_grade", addNew);
        return intent;
    }

    /** A scanned book's info (ScanIsBnBookInfoFragment). */
    public static Intent newScanBookInfoIntent(Context context, String bookJson, String groupId, String groupNumber,
                                               String groupName, String messageType) {
        Intent intent = intentFor(context, ScanIsBnBookInfoFragment.class);
        intent.putExtra("text", bookJson);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Who may see a message being published (MessageVisualRangeFragment). */
    public static Intent newVisualRangeIntent(Context context, String groupId, String groupNumber, String groupName,
                                              String groupType, String messageType) {
        Intent intent = putGroupExtras(intentFor(context, MessageVisualRangeFragment.class), groupId, groupNumber,
                groupName, groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    public static Intent newCrmClientPickerIntent(Context context, String groupNumber, String groupName) {
        return createSelectClientIntent(context, groupNumber, groupName);
    }

    /** The single-line text editor; the caller adds the texts with EditSingleText.putTextExtras. */
    public static Intent createEditTextIntent(Context context) {
        return intentFor(context, EditSingleTextFragment.class);
    }

    /**
     * The text editor; for an identity card number the editor that checks the number
     * (EditIdCardFragment).
     */
    public static Intent createEditTextIntent(Context context, boolean idCard) {
        return intentFor(context, idCard ? EditIdCardFragment.class : EditSingleTextFragment.class);
    }

    /** Whether the fragment is shown somewhere other than in a NormalActivity. */
    public static boolean isNotNormal(BaseFragment fragment) {
        return !(fragment.getActivity() instanceof NormalActivity);
    }

    // ---- window and flag extras ----

    /** An editing screen: the window resizes above the soft keyboard. */
    public static void applyEditFlags(Intent intent) {
        intent.putExtra(EXTRA_SOFT_INPUT_MODE, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public static void applyWindowOptions(Intent intent) {
        applyEditFlags(intent);
    }

    public static void prepareIntent(Intent intent) {
        applyEditFlags(intent);
    }

    public static void configureIntent(Intent intent) {
        applyEditFlags(intent);
    }

    public static void applyFlags(Intent intent) {
        applyEditFlags(intent);
    }

    /** The window's soft input mode (see {@link #EXTRA_SOFT_INPUT_MODE}). */
    public static void setIntentMode(Intent intent, int softInputMode) {
        intent.putExtra(EXTRA_SOFT_INPUT_MODE, softInputMode);
    }

    /** Back goes to the previous screen of the app ("na_back"). */
    public static void applyTitleOptions(Intent intent) {
        intent.putExtra("na_back", true);
    }

    public static void applyExtraFlags(Intent intent) {
        intent.putExtra("na_back", true);
    }

    public static void markIntent(Intent intent) {
        intent.putExtra("na_back", true);
    }

    public static void setHasParent(Intent intent, boolean hasParent) {
        intent.putExtra("has_parent", hasParent);
    }

    /** The message was sent by the current user. */
    public static void setOwnMessage(Intent intent, boolean ownMessage) {
        intent.putExtra("own_message", ownMessage);
    }

    public static void setRelatedId(Intent intent, String relatedId) {
        intent.putExtra("relation_id", relatedId);
    }

    public static void setSourceType(Intent intent, String sourceType) {
        intent.putExtra("type", sourceType);
    }

    public static void putMemberType(Intent intent, String memberType) {
        intent.putExtra("type", memberType);
    }

    /** Puts a value the extras have no type for: as itself when it can travel, else as JSON. */
    private static void putObject(Intent intent, String key, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof Parcelable) {
            intent.putExtra(key, (Parcelable) value);
        } else if (value instanceof Serializable) {
            intent.putExtra(key, (Serializable) value);
        } else {
            intent.putExtra(key, GsonUtil.getGson().toJson(value));
        }
    }

    // ---- screens with extras of their own ----

    /** The images picked for a recorded class go on to the recorder, with the picker's own arguments. */
    public static Intent recordingImagesIntent(Context context, Bundle args, ArrayList<String> selectedPaths) {
        Intent intent = intentFor(context, ClassRecorderFragment.class);
        if (args != null) {
            intent.putExtras(args);
            intent.putExtra(EXTRA_FRAGMENT, ClassRecorderFragment.class.getName());
        }
        intent.putStringArrayListExtra("image_paths", selectedPaths);
        return intent;
    }

    /** The next step of a commendation: picking its template (SelectCommendTemplateFragment). */
    public static Intent createNextStepIntent(Context context, Message message, String groupName, String groupNumber,
                                              String groupType) {
        Intent intent = intentFor(context, SelectCommendTemplateFragment.class);
        intent.putExtra("json_string", message == null ? null : GsonUtil.getGson().toJson(message));
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** The approvers a message went to, as JSON under "text" (ChooseApprovalItemFragment). */
    public static Intent newRecipientsIntent(Context context, ArrayList<MessageDetail.ApprovalItem> items, String remark) {
        Intent intent = intentFor(context, ChooseApprovalItemFragment.class);
        intent.putExtra("text", GsonUtil.getGson().toJson(items));
        intent.putExtra("remark", remark);
        return intent;
    }

    /** The next level of the school categories under a category (SchoolAuthFragment). */
    public static Intent First_Use_Anth(Context context, String categoryId, String categoryType, String categoryName,
                                        int level, CategoryResp.Category category, String parentId) {
        Intent intent = intentFor(context, SchoolAuthFragment.class);
        intent.putExtra("parent_id", categoryId);
        intent.putExtra("category_type", categoryType);
        intent.putExtra("title", categoryName);
        intent.putExtra("level", level);
        intent.putExtra("text", category == null ? null : category.toJson());
        intent.putExtra("root_parent_id", parentId);
        return intent;
    }

    /** Picking the course to publish a message of one app type to (SelectCourseFragment). */
    public static Intent selectFromCourse(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, SelectCourseFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Recording a class (ClassRecorderFragment). */
    public static Intent createClassRecorder(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, ClassRecorderFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Publishing an in-class message (PublishVcLibMessageFragment). */
    public static Intent createInClass(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType, boolean fromVc) {
        Intent intent = intentFor(context, PublishVcLibMessageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        intent.putExtra("from_vc", fromVc);
        return intent;
    }

    /** Publishing a course message (PublishVcLibMessageFragment). */
    public static Intent createVcMessage(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, PublishVcLibMessageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A page telling the app is not available here (AppSettingEmptyHintFragment). */
    public static Intent openTip(Context context, String title) {
        Intent intent = intentFor(context, AppSettingEmptyHintFragment.class);
        intent.putExtra("title", title);
        return intent;
    }

    /** An app's summary (SummaryFragment). */
    public static Intent openSummaryList(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, SummaryFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** The summary of approvals (ApprovalSummaryFragment). */
    public static Intent openApprovalSummary(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, ApprovalSummaryFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** The ranking of one show subject (VShowRankFragment). */
    public static Intent openVShowPerson(Context context, String messageType, String categoryId, String subTitle) {
        Intent intent = intentFor(context, VShowRankFragment.class);
        intent.putExtra("message_type", messageType);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("sub_title", subTitle);
        return intent;
    }

    /** A member's shows (VShowSubscriberFragment). */
    public static Intent openVShowPool(Context context, String groupId, String groupNumber, String groupName, String groupType, String contactId, String title) {
        Intent intent = intentFor(context, VShowSubscriberFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", title);
        return intent;
    }

    /** Publishing a key summary (PublishCruxSummaryFragment). */
    public static Intent createCruxSummary(Context context, String groupId, String groupNumber, String groupName, String groupType) {
        Intent intent = intentFor(context, PublishCruxSummaryFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** Publishing a model essay (PublishModelEssayMessageFragment). */
    public static Intent createModelEssay(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, PublishModelEssayMessageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Publishing an in-class activity (PublishVcLibMessageFragment). */
    public static Intent createInClassActivity(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, PublishVcLibMessageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Publishing a summary evaluation (PublishTextMessageFragment). */
    public static Intent createSummaryEvaluation(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, PublishTextMessageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Publishing a notice (PublishNoticeFragment). */
    public static Intent createNotice(Context context, String groupNumber, String groupName, String messageType) {
        Intent intent = intentFor(context, PublishNoticeFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Publishing material (PublishTextMessageFragment). */
    public static Intent createMaterial(Context context, String groupId, String groupNumber, String groupName, String groupType) {
        Intent intent = intentFor(context, PublishTextMessageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** Publishing a voice message (PublishTextMessageFragment). */
    public static Intent createVoice(Context context, String groupNumber, String messageType) {
        Intent intent = intentFor(context, PublishTextMessageFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Publishing a sub-task (PublishTaskFragment). */
    public static Intent createSubTask(Context context, String groupId, String groupNumber, String groupType, String groupName) {
        Intent intent = intentFor(context, PublishTaskFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Publishing a question (PublishQuestionnaireFragment). */
    public static Intent createQuestion(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, PublishQuestionnaireFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** The templates of an app (TemplateListFragment). */
    public static Intent openTemplates(Context context, String groupNumber, String text, String messageType, String unused3) {
        Intent intent = intentFor(context, TemplateListFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("text", text);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A month's report (ReportSummaryFragment). */
    public static Intent openMonthReport(Context context, String title, String groupNumber) {
        Intent intent = intentFor(context, ReportSummaryFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Publishing a task (PublishTaskFragment). */
    public static Intent createTask(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, PublishTaskFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Publishing a vote (PublishTextMessageFragment). */
    public static Intent createVote(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, PublishTextMessageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Publishing a feedback (PublishTextMessageFragment). */
    public static Intent createFeedback(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, PublishTextMessageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A member's page (PersonInfoFragment). */
    public static Intent openMemberDetail(Context context, String contactId, String groupNumber, String title, boolean fromPersonSpace) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("from_person_space", fromPersonSpace);
        return intent;
    }

    /** Picking a course resource (SelectCourseFragment). */
    public static Intent selectResource(Context context, String groupId, String groupNumber, String groupName, String groupType, String unused4, String messageType) {
        Intent intent = intentFor(context, SelectCourseFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Evaluating several members at once (EvaluationViewPageFragment). */
    public static Intent createBatchEvaluation(Context context, String groupId, String groupName, String groupNumber, String messageType) {
        Intent intent = intentFor(context, EvaluationViewPageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** The history of one summary row (SummaryHistoryFragment). */
    public static Intent newHistoryIntent(Context context, String title, String groupType, String gradeName, String messageType, String groupNumber, String startTime, String endTime) {
        Intent intent = intentFor(context, SummaryHistoryFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("group_type", groupType);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("start_time", startTime);
        intent.putExtra("end_time", endTime);
        return intent;
    }

    /** A report screen given by class, with its dates and query. */
    public static Intent newReportIntent(Context context, String groupId, String startDate, String endDate, String messageType, String timeType, String queryType, Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("group_id", groupId);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("message_type", messageType);
        intent.putExtra("timeType", timeType);
        intent.putExtra("queryType", queryType);
        return intent;
    }

    /** A report table (NormalReportsFragment). */
    public static Intent newReportIntent(Context context, String title, String gradeName, String messageType, String groupNumber, String json, boolean isScore) {
        Intent intent = intentFor(context, NormalReportsFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("json", json);
        intent.putExtra("is_score", isScore);
        return intent;
    }

    /** The managers of an app for a grade (GroupManagersFragment). */
    public static Intent newManagerIntent(Context context, String groupName, String groupId, String gradeName, String groupType, String parentGroupName, String messageType) {
        Intent intent = intentFor(context, GroupManagersFragment.class);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_id", groupId);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("parent_group_name", parentGroupName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A sub group's messages (GroupFragment). */
    public static Intent getSubGroupIntent(Context context, String groupNumber, String groupName, String groupId) {
        Intent intent = intentFor(context, GroupFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    /** An organisation's members (GroupMembersFragment). */
    public static Intent getOrgMembersIntent(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, GroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A public group's members (GroupMembersFragment). */
    public static Intent getPublicMembersIntent(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, GroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A course's members (GroupMembersFragment). */
    public static Intent getCourseMembersIntent(Context context, String groupId, String groupNumber, String groupType) {
        Intent intent = intentFor(context, GroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** Publishing from a template (TemplateListFragment). */
    public static Intent getPublishIntent(Context context, String groupNumber, String text, String messageType, String unused3) {
        Intent intent = intentFor(context, TemplateListFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("text", text);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A group's members (GroupMembersFragment). */
    public static Intent getMemberListIntent(Context context, String groupId, String groupNumber, String groupName, String groupType, boolean groupOnline) {
        Intent intent = intentFor(context, GroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_online", groupOnline);
        return intent;
    }

    /** An application to join a group, to audit (EditGroupApplyFragment). */
    public static Intent newAuditIntent(Context context, String groupNumber, String contactId) {
        Intent intent = intentFor(context, EditGroupApplyFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("contact_id", contactId);
        return intent;
    }

    /** An application to create a course (CourseCreateApplyDetailFragment). */
    public static Intent newCourseApplyIntent(Context context, String courseNumber, String contactId) {
        Intent intent = intentFor(context, CourseCreateApplyDetailFragment.class);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("contact_id", contactId);
        return intent;
    }

    /** An application to join a semi-open group (EditGroupApplyFragment). */
    public static Intent newSemiOpenApplyIntent(Context context, String groupNumber, String contactId, boolean isSemiOpen) {
        Intent intent = intentFor(context, EditGroupApplyFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("is_semi_open", isSemiOpen);
        return intent;
    }

    /** Picking members of a client (SelectGroupMembersFragment). */
    public static Intent createClientMembersIntent(Context context, String contactId, String relationId, String title, ArrayList<String> filterIds, String groupNumber) {
        Intent intent = intentFor(context, SelectGroupMembersFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("relation_id", relationId);
        intent.putExtra("title", title);
        intent.putStringArrayListExtra("filter_ids", filterIds);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Adding members to a group (AddMembersFragment). */
    public static Intent createAddMembersIntent(Context context, String groupId, String groupNumber, String groupName, String groupType, ArrayList<String> filterIds) {
        Intent intent = intentFor(context, AddMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putStringArrayListExtra("filter_ids", filterIds);
        return intent;
    }

    /** A class group's info (GroupInfoFragment). */
    public static Intent createClassGroupInfoIntent(Context context, String groupNumber, String groupId, String parentId) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("parent_id", parentId);
        return intent;
    }

    /** A client's contacts (ClientContactListFragment). */
    public static Intent createClientContactIntent(Context context, String groupId, String groupNumber, String parentId) {
        Intent intent = intentFor(context, ClientContactListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("parent_id", parentId);
        return intent;
    }

    /** A client's contacts (ClientContactListFragment). */
    public static Intent createClientContactIntent(Context context, String groupId) {
        Intent intent = intentFor(context, ClientContactListFragment.class);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    /** Removing members from a group (RemoveGroupMembersFragment). */
    public static Intent createRemoveMembersIntent(Context context, String groupId, String groupNumber, String groupName, boolean multiSelect, String groupType, ArrayList<String> filterIds) {
        Intent intent = intentFor(context, RemoveGroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("multi_select", multiSelect);
        intent.putExtra("group_type", groupType);
        intent.putStringArrayListExtra("filter_ids", filterIds);
        return intent;
    }

    /** Creating a class, group or topic (AddClassGroupFragment). */
    public static Intent createAddClassGroupIntent(Context context) {
        Intent intent = intentFor(context, AddClassGroupFragment.class);
        return intent;
    }

    /** A class group's info (GroupInfoFragment). */
    public static Intent classGroupInfo(Context context, String groupNumber, String groupId, String groupName) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A client's contacts (ClientContactListFragment). */
    public static Intent clientContacts(Context context, String groupId, String groupNumber, String groupName) {
        Intent intent = intentFor(context, ClientContactListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Removing members from a group (RemoveGroupMembersFragment). */
    public static Intent removeGroupMembers(Context context, String groupId, String groupNumber, String groupName, boolean multiSelect, String groupType, ArrayList<String> filterIds) {
        Intent intent = intentFor(context, RemoveGroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("multi_select", multiSelect);
        intent.putExtra("group_type", groupType);
        intent.putStringArrayListExtra("filter_ids", filterIds);
        return intent;
    }

    /** Picking members of the parent group (SelectGroupMembersFragment). */
    public static Intent selectParentMembers(Context context, String groupNumber, String groupName, String title, ArrayList<String> filterIds, String toGroupNumber) {
        Intent intent = intentFor(context, SelectGroupMembersFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("title", title);
        intent.putStringArrayListExtra("filter_ids", filterIds);
        intent.putExtra("to_group_number", toGroupNumber);
        return intent;
    }

    /** Adding members to a group (AddMembersFragment). */
    public static Intent addMembers(Context context, String groupId, String groupNumber, String groupName, String groupType, ArrayList<String> filterIds) {
        Intent intent = intentFor(context, AddMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putStringArrayListExtra("filter_ids", filterIds);
        return intent;
    }

    /** A group's info (GroupInfoFragment). */
    public static Intent groupInfoOfType(Context context, String groupId, String groupNumber, String groupType) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A client group's info (ClientInfoFragment). */
    public static Intent clientGroupInfo(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, ClientInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A group's info (GroupInfoFragment). */
    public static Intent groupInfo(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Picking a topic to tag a message with (TopicListFragment). */
    public static Intent createTagPickerIntent(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, TopicListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Picking an app (SelectAppFragment). */
    public static Intent createPickerIntent(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, SelectAppFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** The managers of a group's apps (ApprovalManagerFragment). */
    public static Intent createAppManagerIntent(Context context, String groupId, String groupNumber, String groupName, String groupType) {
        Intent intent = intentFor(context, ApprovalManagerFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** The user's own page (PersonInfoFragment). */
    public static Intent newPersonalHomeIntent(Context context) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        return intent;
    }

    /** A user's page (PersonInfoFragment). */
    public static Intent newUserDetailIntent(Context context, String contactId, String groupNumber, String title, String fromWhere) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("from_where", fromWhere);
        return intent;
    }

    /** A chat with a member (ChatFragment). */
    public static Intent newMemberChatIntent(Context context, String chatUserId, String groupNumber, String chatUserName, boolean onlineServer) {
        Intent intent = intentFor(context, ChatFragment.class);
        intent.putExtra("chat_user_id", chatUserId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("chat_user_name", chatUserName);
        intent.putExtra("online_server", onlineServer);
        return intent;
    }

    /** An organisation's info (GroupInfoFragment). */
    public static Intent newOrgInfoIntent(Context context, String groupRole, String groupId, String groupType) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_role", groupRole);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A special school's info (SchoolInfoFragment). */
    public static Intent newSpecialSchoolInfoIntent(Context context, String groupRole, String groupId) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.SchoolInfoFragment.class);
        intent.putExtra("group_role", groupRole);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    /** A school's info (SchoolInfoFragment). */
    public static Intent newSchoolInfoIntent(Context context, String groupRole, String groupId) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.SchoolInfoFragment.class);
        intent.putExtra("group_role", groupRole);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    /** Creating a group under a group (CreateGroupByTypeFragment). */
    public static Intent newCreateGroupIntent(Context context, String groupId, String groupNumber, String groupType) {
        Intent intent = intentFor(context, CreateGroupByTypeFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** Creating a group of a type (CreateGroupByTypeFragment). */
    public static Intent newCreateGroupIntent(Context context, String groupType) {
        Intent intent = intentFor(context, CreateGroupByTypeFragment.class);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** Searching messages with the given options (SearchMessageFragment). */
    public static Intent newMessageSearchIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** Searching a related item's messages (SearchMessageFragment). */
    public static Intent getHistorySearchIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** The approvals of a report (SummaryFragment). */
    public static Intent newApproveRecordIntent(Context context, String msgId) {
        Intent intent = intentFor(context, SummaryFragment.class);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** A summary's detail screen given by class. */
    public static Intent newSummaryDetailIntent(Context context, String title, String groupType, String gradeName, String messageType, String groupNumber, String startTime, String endTime, boolean hasHistory, Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("title", title);
        intent.putExtra("group_type", groupType);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("start_time", startTime);
        intent.putExtra("end_time", endTime);
        intent.putExtra("has_history", hasHistory);
        return intent;
    }

    /** A custom summary (CustomInnerSummaryFragment). */
    public static Intent newCustomSummaryIntent(Context context, String title, String gradeName, String messageType, String groupNumber, String startDate, String endDate, boolean hasHistory) {
        Intent intent = intentFor(context, CustomInnerSummaryFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("has_history", hasHistory);
        return intent;
    }

    /** The summary of approvals (ReportSummaryFragment). */
    public static Intent newApproveSummaryIntent(Context context, String title, String gradeName, String messageType, String groupNumber, String groupType, boolean hasHistory, String timeType, String startDate, String endDate, String userName, String userId) {
        Intent intent = intentFor(context, ReportSummaryFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("has_history", hasHistory);
        intent.putExtra("timeType", timeType);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("userName", userName);
        intent.putExtra("userId", userId);
        return intent;
    }

    /** A summary's report table (NormalReportsFragment). */
    public static Intent newSummaryReportIntent(Context context, String title, String gradeName, String messageType, String groupNumber, String json, boolean hasHistory) {
        Intent intent = intentFor(context, NormalReportsFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("json", json);
        intent.putExtra("has_history", hasHistory);
        return intent;
    }

    /** The model essays found (SearchMessageFragment). */
    public static Intent newModelEssayDetailIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** The recitations found (SearchMessageFragment). */
    public static Intent newRecitationDetailIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** An assessment report (ReportSummaryFragment). */
    public static Intent newAssessReportIntent(Context context, String title, String gradeName, String messageType, String groupNumber, String groupType, boolean hasHistory, String userId, String startDate, String endDate, String extension, String queryType) {
        Intent intent = intentFor(context, ReportSummaryFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("has_history", hasHistory);
        intent.putExtra("userId", userId);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("extension", extension);
        intent.putExtra("queryType", queryType);
        return intent;
    }

    /** The messages of a history row (SearchMessageFragment). */
    public static Intent newHistoryMessageIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** The scores found (SearchMessageFragment). */
    public static Intent newScoreListIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** The reports found (SearchMessageFragment). */
    public static Intent newReportDetailIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** A summary's tab page given by class. */
    public static Intent newTabPageIntent(Context context, String groupId, String startDate, String endDate, String messageType, String userId, String title, Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("group_id", groupId);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("message_type", messageType);
        intent.putExtra("userId", userId);
        intent.putExtra("title", title);
        return intent;
    }

    /** The expenditures found (SearchExpenditureFragment). */
    public static Intent newExpenditureIntent(Context context, SearchMessageFragment.SearchOptions options, boolean isNew, String contactId, int typeValue, String msgId) {
        Intent intent = intentFor(context, SearchExpenditureFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        intent.putExtra("is_new", isNew);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("type", typeValue);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** The grade bands of an exam app (ExamGradeSettingFragment). */
    public static Intent newExamGradeSettingIntent(Context context, String groupNumber, String messageType) {
        Intent intent = intentFor(context, ExamGradeSettingFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** The automatic push settings of an app (AutoRecordSettingListFragment). */
    public static Intent newAutoPushSettingIntent(Context context, String groupId, String groupNumber, String gradeName, String groupType, String messageType) {
        Intent intent = intentFor(context, AutoRecordSettingListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** The push settings of an app (SettingFragment). */
    public static Intent newPushSettingIntent(Context context, String groupId, String groupNumber, String gradeName, String groupType, String messageType, boolean isAuto) {
        Intent intent = intentFor(context, SettingFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        intent.putExtra("is_auto", isAuto);
        return intent;
    }

    /** The principals of an app (GroupManagersFragment). */
    public static Intent newPrincipalIntent(Context context, String groupId, String groupNumber, String gradeName, String groupType, String messageType) {
        Intent intent = intentFor(context, GroupManagersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** The managers of an app (GroupManagersFragment). */
    public static Intent newAppManagerIntent(Context context, String groupId, String groupNumber, String gradeName, String groupType, String appTitle, String messageType) {
        Intent intent = intentFor(context, GroupManagersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("app_title", appTitle);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** The results of a questionnaire (QuestionnaireAnswerResultFragment). */
    public static Intent getQuestionnaireResultIntent(Context context, String groupNumber, String subTitle, String msgId) {
        Intent intent = intentFor(context, QuestionnaireAnswerResultFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("sub_title", subTitle);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** A user's page (PersonInfoFragment). */
    public static Intent newUserProfileIntent(Context context, String contactId, String groupNumber, String isSelf, boolean showAction) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("is_self", isSelf);
        intent.putExtra("show_action", showAction);
        return intent;
    }

    /** Inviting people into a group (GroupInvitationFragment). */
    public static Intent newInviteIntent(Context context, String msgId, String groupNumber, String groupName, String groupType, String text) {
        Intent intent = intentFor(context, GroupInvitationFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("text", text);
        return intent;
    }

    /** Searching exam scores (ExamResultSummaryFragment). */
    public static Intent newExamScoreSearchIntent(Context context, String groupId, String groupNumber, String gradeName, String groupType) {
        Intent intent = intentFor(context, ExamResultSummaryFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** An approval setting screen given by class. */
    public static Intent newApprovalSettingIntent(Context context, String groupType, String groupNumber, Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A student's evaluation (EvaluateResultFragment). */
    public static Intent newEvaluateIntent(Context context, String contactId, String schoolId, String groupNumber) {
        Intent intent = intentFor(context, EvaluateResultFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A member's evaluation (EvaluateResultFragment). */
    public static Intent newEvaluateIntent(Context context, String contactId, String title, String groupId, String groupNumber, String groupName) {
        Intent intent = intentFor(context, EvaluateResultFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", title);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A flow message with its replies (ShowMessageDetailFragment). */
    public static Intent newFlowMessageIntent(Context context, String groupId, String groupNumber, String groupType, String groupName, String msgId, boolean forceReload, Uri contentUri, boolean groupOnline) {
        Intent intent = intentFor(context, ShowMessageDetailFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("force_reload", forceReload);
        intent.putExtra("content_uri", contentUri);
        intent.putExtra("group_online", groupOnline);
        return intent;
    }

    /** A student's growth record (StudentRecordFragment). */
    public static Intent newGrowRecordIntent(Context context, String contactId, String termId, String pageUrl, String typeValue) {
        Intent intent = intentFor(context, StudentRecordFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("term_id", termId);
        intent.putExtra("page_url", pageUrl);
        intent.putExtra("type", typeValue);
        return intent;
    }

    /** A student's grades of a term (EvaluateResultFragment). */
    public static Intent newGradeIntent(Context context, String contactId, String termId, String groupNumber) {
        Intent intent = intentFor(context, EvaluateResultFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("term_id", termId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A student's shows (VShowSubscriberFragment). */
    public static Intent newGrowShowIntent(Context context, String groupId, String groupNumber, String groupName, String groupType, String contactId, String termId) {
        Intent intent = intentFor(context, VShowSubscriberFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("term_id", termId);
        return intent;
    }

    /** Picking a year book (SelectYearBookFragment). */
    public static Intent newYearSelectIntent(Context context, String groupNumber, String contactId) {
        Intent intent = intentFor(context, SelectYearBookFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("contact_id", contactId);
        return intent;
    }

    /** A group's settings (GroupInfoFragment). */
    public static Intent newGroupSettingIntent(Context context, String groupId, String groupName) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A grade's report (ReportSummaryFragment). */
    public static Intent newGradeReportIntent(Context context, String gradeId, String gradeName, String groupId, String groupNumber) {
        Intent intent = intentFor(context, ReportSummaryFragment.class);
        intent.putExtra("grade_id", gradeId);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Picking who answers (SelectGroupMembersFragment). */
    public static Intent newSelectAnswerPersonIntent(Context context, String groupNumber, String parentId, String userType, boolean multiSelect) {
        Intent intent = intentFor(context, SelectGroupMembersFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("user_type", userType);
        intent.putExtra("multi_select", multiSelect);
        return intent;
    }

    /** Forwarding a link (SelectForwardUrlFragment). */
    public static Intent newForwardIntent(Context context, String extraUrl, String groupNumber, String messageType, String title) {
        Intent intent = intentFor(context, SelectForwardUrlFragment.class);
        intent.putExtra("extra_url", extraUrl);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        intent.putExtra("title", title);
        return intent;
    }

    /** Searching groups and people (SearchFragment). */
    public static Intent newSearchIntent(Context context) {
        Intent intent = intentFor(context, SearchFragment.class);
        return intent;
    }

    /** Searching messages with the given options (SearchMessageFragment). */
    public static Intent newSearchIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** Picking the groups to publish to (SelectGroupPublishFragment). */
    public static Intent newSelectionIntent(Context context, String groupId, String groupName, String groupNumber, String messageType, ArrayList<GroupRelationInfo> members, ArrayList<String> selectedIdsIn) {
        Intent intent = intentFor(context, SelectGroupPublishFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        putObject(intent, "members", members);
        intent.putStringArrayListExtra("selected_ids_in", selectedIdsIn);
        return intent;
    }

    /** Encouraging students (TeacherEncourageFragment). */
    public static Intent createEncourageIntent(Context context, String userType, String contactId, String groupId, String messageType, ArrayList<GroupRelationInfo> students, ArrayList<GroupRelationInfo> teachers) {
        Intent intent = intentFor(context, TeacherEncourageFragment.class);
        intent.putExtra("user_type", userType);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("message_type", messageType);
        putObject(intent, "students", students);
        putObject(intent, "teachers", teachers);
        return intent;
    }

    /** The automatic pushes of an app (AutoRecordSettingListFragment). */
    public static Intent createAutoPushIntent(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, AutoRecordSettingListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A user's page (PersonInfoFragment). */
    public static Intent createUserIntent(Context context, String contactId, String groupNumber, String userRole, boolean fromPersonSpace) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("user_role", userRole);
        intent.putExtra("from_person_space", fromPersonSpace);
        return intent;
    }

    /** Adding or renaming a category; the caller adds the texts (EditSingleTextFragment). */
    public static Intent newEditCategoryIntent(Context context, String groupNumber, String categoryId, String categoryType) {
        Intent intent = intentFor(context, EditSingleTextFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_type", categoryType);
        return intent;
    }

    /** Picking a chapter (SelectChapterFragment). */
    public static Intent createChapterSelectIntent(Context context, String groupId, String groupName, String versionId, String messageType, String gradeId, String subjectId) {
        Intent intent = intentFor(context, SelectChapterFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("version_id", versionId);
        intent.putExtra("message_type", messageType);
        intent.putExtra("grade_id", gradeId);
        intent.putExtra("subject_id", subjectId);
        return intent;
    }

    /** Giving the answers of a homework (PublishAnswerFragment). */
    public static Intent createAnswerIntent(Context context, String groupName) {
        Intent intent = intentFor(context, PublishAnswerFragment.class);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Picking a resource (ResourceMainTabFragment). */
    public static Intent createResourceSelectIntent(Context context, String groupNumber, String groupId, String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, ResourceMainTabFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking a category (SelectCategoryFragment). */
    public static Intent createCategoryIntent(Context context, String groupNumber) {
        Intent intent = intentFor(context, SelectCategoryFragment.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Editing a category (SelectCategoryFragment). */
    public static Intent createCategoryIntent(Context context, String groupId, CategoryResp.Category category) {
        Intent intent = intentFor(context, SelectCategoryFragment.class);
        intent.putExtra("group_id", groupId);
        putObject(intent, "category", category);
        return intent;
    }

    /** Picking a category (SelectCategoryFragment). */
    public static Intent newCategoryPickerIntent(Context context, String categoryId, String title, String messageType, String groupId, String groupNumber, String groupName) {
        Intent intent = intentFor(context, SelectCategoryFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("title", title);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Picking a client (SelectCrmClientFragment). */
    public static Intent newClientPickerIntent(Context context, String groupNumber, String groupName) {
        Intent intent = intentFor(context, SelectCrmClientFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Picking a client's contract (SearchCrmContractFragment). */
    public static Intent newContractPickerIntent(Context context, String clientId, String groupNumber, String title, String messageType) {
        Intent intent = intentFor(context, SearchCrmContractFragment.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking an agent (SelectCrmUserFragment). */
    public static Intent newAgentPickerIntent(Context context, String groupNumber, int selectType) {
        Intent intent = intentFor(context, SelectCrmUserFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_type", selectType);
        return intent;
    }

    /** Picking a person of the CRM (SelectCrmUserFragment). */
    public static Intent newCrmIntent(Context context, String title, String groupNumber, int selectType, String messageType) {
        Intent intent = intentFor(context, SelectCrmUserFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_type", selectType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking a client's project (SelectCrmProjectFragment). */
    public static Intent newCrmProjectPickerIntent(Context context, String clientId, String groupName, String groupNumber, int selectType) {
        Intent intent = intentFor(context, SelectCrmProjectFragment.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_type", selectType);
        return intent;
    }

    /** Picking a related contract (SearchCrmContractFragment). */
    public static Intent newRelativeContractPickerIntent(Context context, String clientId) {
        Intent intent = intentFor(context, SearchCrmContractFragment.class);
        intent.putExtra("clientId", clientId);
        return intent;
    }

    /** Picking products (SelectCrmProductFragment). */
    public static Intent newProductPickerIntent(Context context, ArrayList<String> productIds, String contractSourceId) {
        Intent intent = intentFor(context, SelectCrmProductFragment.class);
        intent.putStringArrayListExtra("product_ids", productIds);
        intent.putExtra("contract_source_id", contractSourceId);
        return intent;
    }

    /** Picking a pay type (AddPayTypeFragment). */
    public static Intent newPayTypeIntent(Context context, String text) {
        Intent intent = intentFor(context, AddPayTypeFragment.class);
        intent.putExtra("text", text);
        return intent;
    }

    /** Picking an agent (SelectCrmUserFragment). */
    public static Intent newSelectAgentIntent(Context context, String groupNumber, int selectType) {
        Intent intent = intentFor(context, SelectCrmUserFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_type", selectType);
        return intent;
    }

    /** Picking an address (SearchAddressFragment). */
    public static Intent newAddressIntent(Context context, String title) {
        Intent intent = intentFor(context, SearchAddressFragment.class);
        intent.putExtra("title", title);
        return intent;
    }

    /** Picking an agent's school (SelectCrmClientFragment). */
    public static Intent newAgentSchoolIntent(Context context, String groupNumber, int selectType) {
        Intent intent = intentFor(context, SelectCrmClientFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_type", selectType);
        return intent;
    }

    /** Picking a contact (SearchContactFragment). */
    public static Intent newContactIntent(Context context, String groupNumber, String groupName, String messageType, String contactId, String relationId, String text, boolean multiSelect) {
        Intent intent = intentFor(context, SearchContactFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("relation_id", relationId);
        intent.putExtra("text", text);
        intent.putExtra("multi_select", multiSelect);
        return intent;
    }

    /** Picking a customer (SelectCrmClientFragment). */
    public static Intent createSelectCustomerIntent(Context context, String groupNumber, String groupName) {
        Intent intent = intentFor(context, SelectCrmClientFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Picking a project (SelectCrmProjectFragment). */
    public static Intent newProjectListIntent(Context context, String clientId, String groupName, String groupNumber, int selectType) {
        Intent intent = intentFor(context, SelectCrmProjectFragment.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_type", selectType);
        return intent;
    }

    /** Publishing a work order of a category (PublishWorkOrderFragment). */
    public static Intent createWorkCategoryPublishIntent(Context context, String groupId, String groupNumber, String groupName, String messageType, String categoryId, String categoryName) {
        Intent intent = intentFor(context, PublishWorkOrderFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        return intent;
    }

    /** Publishing in a category (PublishTaskFragment). */
    public static Intent createCategoryPublishIntent(Context context, String groupId, String groupNumber, String groupName, String messageType, String categoryId, String categoryName) {
        Intent intent = intentFor(context, PublishTaskFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        return intent;
    }

    /** An app's settings (SettingEntryFragment). */
    public static Intent createAppSettingIntent(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType, boolean isManager) {
        Intent intent = intentFor(context, SettingEntryFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        intent.putExtra("is_manager", isManager);
        return intent;
    }

    /** Picking members of a group (SelectGroupMembersFragment). */
    public static Intent createGroupMembersIntent(Context context, String groupId, String groupNumber, String groupName, String groupType, ArrayList<String> selectedIdsIn) {
        Intent intent = intentFor(context, SelectGroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putStringArrayListExtra("selected_ids_in", selectedIdsIn);
        return intent;
    }

    /** Picking a class period (SelectPeriodFragment). */
    public static Intent createPeriodSelectIntent(Context context, String groupNumber) {
        Intent intent = intentFor(context, SelectPeriodFragment.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Picking a class (SelectClassFragment). */
    public static Intent newSelectIntent(Context context, String groupNumber) {
        Intent intent = intentFor(context, SelectClassFragment.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Confirming a login by scan (ScanLoginFragment). */
    public static Intent scanLoginIntent(Context context) {
        Intent intent = intentFor(context, ScanLoginFragment.class);
        return intent;
    }

    /** Applying to join a scanned group (ApplyJoinClassFragment). */
    public static Intent joinGroupIntent(Context context, GroupInfo text) {
        Intent intent = intentFor(context, ApplyJoinClassFragment.class);
        putObject(intent, "text", text);
        return intent;
    }

    /** A scanned user's page (PersonInfoFragment). */
    public static Intent userProfileIntent(Context context, String contactId, String title, String groupNumber, String fromWhere, String unused4, String unused5) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", title);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("from_where", fromWhere);
        return intent;
    }

    /** A scanned message (ViewMessageFragment). */
    public static Intent messageDetailIntent(Context context, String msgId, String groupId) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    /** A scanned text (EditBigTextFragment). */
    public static Intent textPageIntent(Context context, String text) {
        Intent intent = intentFor(context, EditBigTextFragment.class);
        intent.putExtra("text", text);
        return intent;
    }

    /** A scanned owner's message (ViewMessageFragment). */
    public static Intent ownerDetailIntent(Context context, String msgId, String groupId) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    /** A scanned file (ViewFileFragment). */
    public static Intent scanFileIntent(Context context, String downloadUri) {
        Intent intent = intentFor(context, ViewFileFragment.class);
        intent.putExtra("download_uri", downloadUri);
        return intent;
    }

    /** Logging in on a screen by scan (ScanLoginFragment). */
    public static Intent screenLoginIntent(Context context, String text) {
        Intent intent = intentFor(context, ScanLoginFragment.class);
        intent.putExtra("text", text);
        return intent;
    }

    /** Giving a screen authority (VScreenListFragment). */
    public static Intent screenAuthorityIntent(Context context, String terminalClientId, String text) {
        Intent intent = intentFor(context, VScreenListFragment.class);
        intent.putExtra("terminal_client_id", terminalClientId);
        intent.putExtra("text", text);
        return intent;
    }

    /** Picking a place type (VSreenTypeFragment). */
    public static Intent newPlaceTypeIntent(Context context) {
        Intent intent = intentFor(context, VSreenTypeFragment.class);
        return intent;
    }

    /** Picking groups (SelectShareGroupFragment). */
    public static Intent createGroupSelectIntent(Context context, String groupNumber, boolean selectAll) {
        Intent intent = intentFor(context, SelectShareGroupFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_all", selectAll);
        return intent;
    }

    /** Adding a choice question (AddQuestionFragment). */
    public static Intent createChoiceQuestionIntent(Context context, String typeValue, String text) {
        Intent intent = intentFor(context, AddQuestionFragment.class);
        intent.putExtra("type", typeValue);
        intent.putExtra("text", text);
        return intent;
    }

    /** Picking members of a group (SelectGroupMembersFragment). */
    public static Intent newGroupMemberIntent(Context context, String groupId, String groupName, String groupNumber, String messageType, ArrayList<GroupRelationInfo> selectedIdsIn, String filterIds) {
        Intent intent = intentFor(context, SelectGroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        putObject(intent, "selected_ids_in", selectedIdsIn);
        intent.putExtra("filter_ids", filterIds);
        return intent;
    }

    /** The essays found (SearchMessageFragment). */
    public static Intent newEssayDetailIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** The history found (SearchMessageFragment). */
    public static Intent newHistoryListIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** The messages of a type (SearchMessageFragment). */
    public static Intent newTypeListIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** The messages found (SearchMessageFragment). */
    public static Intent newMessageListIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** A summary's tab page given by class. */
    public static Intent newPagerIntent(Context context, String groupNumber, String startDate, String endDate, String messageType, String userId, String title, Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("message_type", messageType);
        intent.putExtra("userId", userId);
        intent.putExtra("title", title);
        return intent;
    }

    /** The wiped records found (SearchExpenditureFragment). */
    public static Intent newWipedListIntent(Context context, SearchMessageFragment.SearchOptions options, boolean isNew, String contactId, int typeValue, String msgId) {
        Intent intent = intentFor(context, SearchExpenditureFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        intent.putExtra("is_new", isNew);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("type", typeValue);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** Editing an agent (EditMemberFragment). */
    public static Intent newAgentEditIntent(Context context, String groupId, String groupNumber, String groupType, String groupName, String msgId) {
        Intent intent = intentFor(context, EditMemberFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** Editing a client (EditClientInfoFieldFragment). */
    public static Intent newClientEditIntent(Context context, String parentGroupNumber, String groupId, String groupName, String groupNumber) {
        Intent intent = intentFor(context, EditClientInfoFieldFragment.class);
        intent.putExtra("parent_group_number", parentGroupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Changing a project (ModifyProjectFragment). */
    public static Intent newProjectEditIntent(Context context, String groupName, String groupNumber, String msgId, String messaegFromUserId, String groupType) {
        Intent intent = intentFor(context, ModifyProjectFragment.class);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("messaeg_from_user_id", messaegFromUserId);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** Editing a work sheet (EditMemberFragment). */
    public static Intent newWorksheetEditIntent(Context context, String msgId, String messageType, String groupId, String groupNumber, String groupName) {
        Intent intent = intentFor(context, EditMemberFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Publishing a message of an app (PublishTaskFragment). */
    public static Intent createPublishIntent(Context context, String groupNumber, String messageType) {
        Intent intent = intentFor(context, PublishTaskFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Publishing a message of an app (PublishTaskFragment). */
    public static Intent createPublishIntent(Context context, String groupId, String groupName, String groupNumber, String messageType) {
        Intent intent = intentFor(context, PublishTaskFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Publishing a marquee message (PublishMarqueeMessageFragment). */
    public static Intent newMarqueeMessageIntent(Context context, Message text) {
        Intent intent = intentFor(context, PublishMarqueeMessageFragment.class);
        putObject(intent, "text", text);
        return intent;
    }

    /** A v-card's member (VCardFragment). */
    public static Intent buildVcMemberIntent(Context context, String data, String groupId) {
        Intent intent = intentFor(context, VCardFragment.class);
        intent.putExtra("data", data);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    /** A v-card (VCardFragment). */
    public static Intent buildVcIntent(Context context, String groupId, String data, String contactId) {
        Intent intent = intentFor(context, VCardFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("data", data);
        intent.putExtra("contact_id", contactId);
        return intent;
    }

    /** Pushing to the bottom screen (PushVcScreenFragment). */
    public static Intent buildVcBottomScreenIntent(Context context, String fileId, String groupId) {
        Intent intent = intentFor(context, PushVcScreenFragment.class);
        intent.putExtra("file_id", fileId);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    /** Binding a pad (BindVpadFragment). */
    public static Intent newBindIpIntent(Context context, String groupId, String groupNumber, String subTitle) {
        Intent intent = intentFor(context, BindVpadFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("sub_title", subTitle);
        return intent;
    }

    /** A group's collection (GroupFragment). */
    public static Intent newGroupCollectionIntent(Context context, String groupId, String groupNumber, String groupName, String groupType, boolean groupOnline) {
        Intent intent = intentFor(context, GroupFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_online", groupOnline);
        return intent;
    }

    /** A family group's notes (GroupFragment). */
    public static Intent newFamilyGroupNotesIntent(Context context, String groupId, String groupNumber, String groupType, String groupName) {
        Intent intent = intentFor(context, GroupFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A group's notes (GroupFragment). */
    public static Intent newGroupNotesIntent(Context context, String groupId, String groupNumber, String groupName, String groupType) {
        Intent intent = intentFor(context, GroupFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A group's album (GroupImagesFragment). */
    public static Intent newGroupAlbumIntent(Context context, String groupId, String groupNumber, String groupName, String groupType) {
        Intent intent = intentFor(context, GroupImagesFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A friend group (GroupFragment). */
    public static Intent newFriendGroupIntent(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, GroupFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A family group (GroupFragment). */
    public static Intent newFamilyGroupIntent(Context context, String groupId, String groupName) {
        Intent intent = intentFor(context, GroupFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** An organisation's info (GroupInfoFragment). */
    public static Intent newOrgGroupInfoIntent(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Picking an identity (SelectIdentityFragment). */
    public static Intent createSelectIdentityIntent(Context context, String typeValue) {
        Intent intent = intentFor(context, SelectIdentityFragment.class);
        intent.putExtra("type", typeValue);
        return intent;
    }

    /** Creating a course group (AddCourseGroupFragment). */
    public static Intent newCreateCourseGroupIntent(Context context) {
        Intent intent = intentFor(context, AddCourseGroupFragment.class);
        return intent;
    }

    /** A public message (ViewMessageFragment). */
    public static Intent newPublicMessageIntent(Context context, String msgId, String groupId) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    /** A scanned text (EditBigTextFragment). */
    public static Intent newContentIntent(Context context, String text) {
        Intent intent = intentFor(context, EditBigTextFragment.class);
        intent.putExtra("text", text);
        return intent;
    }

    /** A scan's result (ScanResultFragment). */
    public static Intent newScanResultIntent(Context context, String text) {
        Intent intent = intentFor(context, ScanResultFragment.class);
        intent.putExtra("text", text);
        return intent;
    }

    /** A group's detail (GroupApplyDetailFragment). */
    public static Intent newGroupDetailIntent(Context context, String groupNumber, String groupName, String userRole) {
        Intent intent = intentFor(context, GroupApplyDetailFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("user_role", userRole);
        return intent;
    }

    /** A found group's detail (SearchGroupInfoFragment). */
    public static Intent newGroupDetailIntent(Context context, String id, String groupId, String groupName, String logo) {
        Intent intent = intentFor(context, SearchGroupInfoFragment.class);
        intent.putExtra("id", id);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("logo", logo);
        return intent;
    }

    /** Picking a client (SelectCrmClientFragment). */
    public static Intent crmClientSelectIntent(Context context, String groupNumber, String groupName) {
        Intent intent = intentFor(context, SelectCrmClientFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Picking a client's project (SelectCrmProjectFragment). */
    public static Intent crmProjectSelectIntent(Context context, String clientId, String groupName, String groupNumber, int selectType) {
        Intent intent = intentFor(context, SelectCrmProjectFragment.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_type", selectType);
        return intent;
    }

    /** Searching for a band reader to connect (ConnectNFCBandFragment). */
    public static Intent newBleDeviceSearchIntent(Context context) {
        Intent intent = intentFor(context, ConnectNFCBandFragment.class);
        return intent;
    }

    /** Picking a sign-in type (SelectSignTypeFragment). */
    public static Intent createSignTypeIntent(Context context, String groupNumber, String categoryId, String categoryName) {
        Intent intent = intentFor(context, SelectSignTypeFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        return intent;
    }

    /** A CRM's clients (CrmClientListFragment). */
    public static Intent createClientListIntent(Context context, String groupNumber, String groupName) {
        Intent intent = intentFor(context, CrmClientListFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A CRM's clients (CrmClientListFragment). */
    public static Intent createClientListIntent(Context context, String groupId, String groupNumber, String groupName) {
        Intent intent = intentFor(context, CrmClientListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Picking juniors (SelectGroupMembersFragment). */
    public static Intent newSelectJuniorsIntent(Context context, String groupNumber, boolean selectAll) {
        Intent intent = intentFor(context, SelectGroupMembersFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_all", selectAll);
        return intent;
    }

    /** Adding or editing a choice question (AddQuestionFragment). */
    public static Intent newChoiceQuestionIntent(Context context, String typeValue, String text) {
        Intent intent = intentFor(context, AddQuestionFragment.class);
        intent.putExtra("type", typeValue);
        intent.putExtra("text", text);
        return intent;
    }

    /** Editing the user's name (EditUserNameFragment). */
    public static Intent newEditNameIntent(Context context, String contactId) {
        Intent intent = intentFor(context, EditUserNameFragment.class);
        intent.putExtra("contact_id", contactId);
        return intent;
    }

    /** Changing the user's mobile (ModifyMobileFragment). */
    public static Intent newMobileIntent(Context context, String title, String contactId) {
        Intent intent = intentFor(context, ModifyMobileFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("contact_id", contactId);
        return intent;
    }

    /** Setting the user's state (SetUserStateFragment). */
    public static Intent newUserStateIntent(Context context, String contactId, UserState text) {
        Intent intent = intentFor(context, SetUserStateFragment.class);
        intent.putExtra("contact_id", contactId);
        putObject(intent, "text", text);
        return intent;
    }

    /** Managing the user's groups (GroupManagerDragFragment). */
    public static Intent newGroupManageIntent(Context context) {
        Intent intent = intentFor(context, GroupManagerDragFragment.class);
        return intent;
    }

    /** Picking the language (SelectLanguageFragment). */
    public static Intent newLanguageIntent(Context context) {
        Intent intent = intentFor(context, SelectLanguageFragment.class);
        return intent;
    }

    /** A book's detail (BookDetailFragment). */
    public static Intent createDetailIntent(Context context, String groupId, String groupNumber, String groupName, String groupType, String text, String messageType) {
        Intent intent = intentFor(context, BookDetailFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("text", text);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking a photo template (SelectPhotoTempletFragment). */
    public static Intent createPhotoTempletIntent(Context context, String groupId, String groupNumber, String groupType, String groupName, ArrayList<String> selectedPaths, int selectedIndex, String messageType) {
        Intent intent = intentFor(context, SelectPhotoTempletFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        intent.putStringArrayListExtra("selected_paths", selectedPaths);
        intent.putExtra("selected_index", selectedIndex);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A web page of a group (WebPageFragment). */
    public static Intent getPageIntent(Context context, String groupNumber, String groupName, String pageUrl) {
        Intent intent = intentFor(context, WebPageFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("page_url", pageUrl);
        return intent;
    }

    /** Picking a client's contact (SearchContactFragment). */
    public static Intent getContactIntent(Context context, String relationId) {
        Intent intent = intentFor(context, SearchContactFragment.class);
        intent.putExtra("relation_id", relationId);
        return intent;
    }

    /** Picking an agent (SelectCrmUserFragment). */
    public static Intent getAgentIntent(Context context, String relationId) {
        Intent intent = intentFor(context, SelectCrmUserFragment.class);
        intent.putExtra("relation_id", relationId);
        return intent;
    }

    /** Picking where to sign (AddressListFragment). */
    public static Intent getSignAddressIntent(Context context, String messageType, int typeValue, String groupNumber, String title) {
        Intent intent = intentFor(context, AddressListFragment.class);
        intent.putExtra("message_type", messageType);
        intent.putExtra("type", typeValue);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        return intent;
    }

    /** Picking duty times (DutyDayTimeSelectFragment). */
    public static Intent createDutyTimeIntent(Context context, String text) {
        Intent intent = intentFor(context, DutyDayTimeSelectFragment.class);
        intent.putExtra("text", text);
        return intent;
    }

    /** A supervisor's evaluation (SupervisorEvaluationInputFragment). */
    public static Intent createSupervisorEvaluationIntent(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType, int category) {
        Intent intent = intentFor(context, SupervisorEvaluationInputFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        intent.putExtra("category", category);
        return intent;
    }

    /** Picking a category (SelectCategoryFragment). */
    public static Intent createCategorySelectIntent(Context context, String categoryId, String groupNumber, String categoryName, String categoryType, String messageType) {
        Intent intent = intentFor(context, SelectCategoryFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("category_type", categoryType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A praxis question's detail (SingleStudentPraxisDetailFragment). */
    public static Intent createPraxisDetailIntent(Context context, String msgId, boolean selected, int position) {
        Intent intent = intentFor(context, SingleStudentPraxisDetailFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("selected", selected);
        intent.putExtra("position", position);
        return intent;
    }

    /** Adding praxis to a chapter (PraxisTabFragment). */
    public static Intent createAddPraxisIntent(Context context, String chapterId, String chapterName) {
        Intent intent = intentFor(context, PraxisTabFragment.class);
        intent.putExtra("chapter_id", chapterId);
        intent.putExtra("chapter_name", chapterName);
        return intent;
    }

    /** Rating a group (RatingBaseFragment). */
    public static Intent getRatingIntent(Context context, String groupNumber, String groupName, String categoryId, String categoryName, String parentId, int ratingBy) {
        Intent intent = intentFor(context, RatingBaseFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("rating_by", ratingBy);
        return intent;
    }

    /** Picking groups (SelectGroupPublishFragment). */
    public static Intent getSelectGroupIntent(Context context, String groupNumber, String groupName) {
        Intent intent = intentFor(context, SelectGroupPublishFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Picking a category (SelectCategoryFragment). */
    public static Intent getSelectCategoryIntent(Context context, String groupNumber, String groupName) {
        Intent intent = intentFor(context, SelectCategoryFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** The members of a group evaluation (GroupEvaluateMembersFragment). */
    public static Intent createEvaluateMembersIntent(Context context, String groupType, String groupNumber, String groupId, String messageType, ArrayList<GroupRelationInfo> selectedIdsIn, String msgId, String contentText, String status) {
        Intent intent = intentFor(context, GroupEvaluateMembersFragment.class);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("message_type", messageType);
        putObject(intent, "selected_ids_in", selectedIdsIn);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("content_text", contentText);
        intent.putExtra("status", status);
        return intent;
    }

    /** Joining a course (MyJoinedCourseListFragment). */
    public static Intent createJoinCourseIntent(Context context, String categoryId, String title) {
        Intent intent = intentFor(context, MyJoinedCourseListFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("title", title);
        return intent;
    }

    /** Picking a course (SelectMyCourseListFragment). */
    public static Intent createSelectCourseIntent(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, SelectMyCourseListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A chapter's praxis (ChapterTabFragment). */
    public static Intent createPraxisChapterIntent(Context context, String groupId, String groupNumber, String groupName, String groupType, String courseType, String courseNumber, String courseName, String categoryId, String categoryName, String messageType) {
        Intent intent = intentFor(context, ChapterTabFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("course_type", courseType);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("course_name", courseName);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A chapter's course messages (ChapterTabFragment). */
    public static Intent createVcChapterIntent(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType, String courseType, String courseNumber, String courseName, String categoryId, String categoryName) {
        Intent intent = intentFor(context, ChapterTabFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        intent.putExtra("course_type", courseType);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("course_name", courseName);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        return intent;
    }

    /** A chapter's messages (ChapterTabFragment). */
    public static Intent createMessageChapterIntent(Context context, String groupId, String groupNumber, String groupName, String groupType, String courseType, String courseNumber, String courseName, String categoryId, String categoryName, String messageType) {
        Intent intent = intentFor(context, ChapterTabFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("course_type", courseType);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("course_name", courseName);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A screen type (SelectVScreenTypeFragment). */
    public static Intent createVScreenTypeIntent(Context context, String text, String groupId, String groupNumber, String groupName, String groupType, String messageType, long categoryId, String title) {
        Intent intent = intentFor(context, SelectVScreenTypeFragment.class);
        intent.putExtra("text", text);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("title", title);
        return intent;
    }

    /** Picking an identity (SelectIdentityFragment). */
    public static Intent newIdentityIntent(Context context, String groupNumber, String typeValue) {
        Intent intent = intentFor(context, SelectIdentityFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("type", typeValue);
        return intent;
    }

    /** Picking a person of the CRM (SelectCrmUserFragment). */
    public static Intent newCrmSelectIntent(Context context, String groupId, String groupNumber, String title) {
        Intent intent = intentFor(context, SelectCrmUserFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        return intent;
    }

    /** The messages of a category (VcLibMessageFragment). */
    public static Intent createCategoryMessageIntent(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType, String text) {
        Intent intent = intentFor(context, VcLibMessageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        intent.putExtra("text", text);
        return intent;
    }

    /** Entering a joined group (GroupFragment). */
    public static Intent newEnterGroupIntent(Context context, String groupNumber, String groupId, String groupName, String groupType, ArrayList<String> members) {
        Intent intent = intentFor(context, GroupFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putStringArrayListExtra("members", members);
        return intent;
    }

    /** The single-line text editor; the caller adds the texts (EditSingleTextFragment). */
    public static Intent createEditSingleTextIntent(Context context) {
        Intent intent = intentFor(context, EditSingleTextFragment.class);
        return intent;
    }

    /** Confirming symptoms (SelectSymptomFragment). */
    public static Intent createSymptomConfirmIntent(Context context, String groupNumber, String text, String json) {
        Intent intent = intentFor(context, SelectSymptomFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("text", text);
        intent.putExtra("json", json);
        return intent;
    }

    /** A sign-in's history (SignInHistoryFragment). */
    public static Intent createSignDetailIntent(Context context, String msgId, String contactName, long time) {
        Intent intent = intentFor(context, SignInHistoryFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("contact_name", contactName);
        intent.putExtra("time", time);
        return intent;
    }

    /** Adding a course (AddCourseFragment). */
    public static Intent createAddCourseIntent(Context context, String groupNumber, String groupName, String contactId, String contactType) {
        Intent intent = intentFor(context, AddCourseFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("contact_type", contactType);
        return intent;
    }

    /** A student's course (CourseInfoFragment). */
    public static Intent createStudentCourseIntent(Context context, String contactId, String contactName, String categoryId, String title) {
        Intent intent = intentFor(context, CourseInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("contact_name", contactName);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("title", title);
        return intent;
    }

    /** A course's menu (CourseResourceMessageFragment). */
    public static Intent createCourseMenuIntent(Context context, String spaceType, String courseNumber, String clazzId, String courseName, String[] text, String[] selectedIdsIn) {
        Intent intent = intentFor(context, CourseResourceMessageFragment.class);
        intent.putExtra("space_type", spaceType);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("clazz_id", clazzId);
        intent.putExtra("course_name", courseName);
        putObject(intent, "text", text);
        putObject(intent, "selected_ids_in", selectedIdsIn);
        return intent;
    }

    /** A course's resources (CourseResourceMessageFragment). */
    public static Intent createCourseResourceIntent(Context context, String spaceType, String typeValue, String courseNumber, String clazzId, String courseName, String messageType) {
        Intent intent = intentFor(context, CourseResourceMessageFragment.class);
        intent.putExtra("space_type", spaceType);
        intent.putExtra("type", typeValue);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("clazz_id", clazzId);
        intent.putExtra("course_name", courseName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A teacher's development (TeacherDevTableFragment). */
    public static Intent createTeacherDevIntent(Context context) {
        Intent intent = intentFor(context, TeacherDevTableFragment.class);
        return intent;
    }

    /** The user's wrong answers (PraxisMistakeAnswerListFragment). */
    public static Intent createMistakeAnswerIntent(Context context) {
        Intent intent = intentFor(context, PraxisMistakeAnswerListFragment.class);
        return intent;
    }

    /** Rating a group (OblaNoMainFragment). */
    public static Intent createGroupRatingIntent(Context context, String groupId, String title, String data, String groupNumber) {
        Intent intent = intentFor(context, OblaNoMainFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("title", title);
        intent.putExtra("data", data);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Picking how to evaluate (EvaluateCategoryFragment). */
    public static Intent createSelectEvaluateModeIntent(Context context, String title, String groupId, String groupNumber, String ratingMethod) {
        Intent intent = intentFor(context, EvaluateCategoryFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("rating_method", ratingMethod);
        return intent;
    }

    /** A message's image (ViewImagesFragment). */
    public static Intent newImageDetailIntent(Context context, String msgId, String title, String imCurrMsgId) {
        Intent intent = intentFor(context, ViewImagesFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("title", title);
        intent.putExtra("im_curr_msg_id", imCurrMsgId);
        return intent;
    }

    /** Picking a category (SelectCategoryFragment). */
    public static Intent getCategorySelectIntent(Context context, String groupNumber) {
        Intent intent = intentFor(context, SelectCategoryFragment.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Picking a post (SelectCrmUserFragment). */
    public static Intent newPostListIntent(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, SelectCrmUserFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Picking where to sign (AddressListFragment). */
    public static Intent selectSignAddress(Context context, String messageType, int typeValue, String groupNumber, String title) {
        Intent intent = intentFor(context, AddressListFragment.class);
        intent.putExtra("message_type", messageType);
        intent.putExtra("type", typeValue);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        return intent;
    }

    /** Picking a client (SelectCrmClientFragment). */
    public static Intent selectCrmClient(Context context, String groupNumber, int selectType) {
        Intent intent = intentFor(context, SelectCrmClientFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_type", selectType);
        return intent;
    }

    /** Picking who a word is left for (SelectLeaveWorldPersonFragment). */
    public static Intent getSelectPersonIntent(Context context, String groupId, String groupType, String groupNumber, String groupName) {
        Intent intent = intentFor(context, SelectLeaveWorldPersonFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Picking whom a word is left from (SelectLeaveWorldFromPersonFragment). */
    public static Intent getSelectFromPersonIntent(Context context, String groupId, String groupType, String groupNumber, String groupName) {
        Intent intent = intentFor(context, SelectLeaveWorldFromPersonFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Picking groups (SelectShareGroupFragment). */
    public static Intent newGroupSelectIntent(Context context, String groupNumber, boolean selectAll) {
        Intent intent = intentFor(context, SelectShareGroupFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_all", selectAll);
        return intent;
    }

    /** Picking a category (SelectCategoryFragment). */
    public static Intent newCategorySelectIntent(Context context, String categoryId, String text, String groupNumber, boolean selectDefault, int titleRes, String messageType) {
        Intent intent = intentFor(context, SelectCategoryFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("text", text);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_default", selectDefault);
        intent.putExtra("title_res", titleRes);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking a chapter (SelectChapterFragment). */
    public static Intent getSelectChapterIntent(Context context, String title, String groupId, String groupNumber, String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, SelectChapterFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking a column; the picked column comes back as JSON under "text" (SelectColumnFragment). */
    public static Intent getSelectColumnIntent(Context context, String groupNumber, String groupName, String groupType, String messageType, String unused4, String unused5) {
        Intent intent = intentFor(context, SelectColumnFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking a client's contract (SearchCrmContractFragment). */
    public static Intent newContractIntent(Context context, String clientId, String groupNumber, String title, String text) {
        Intent intent = intentFor(context, SearchCrmContractFragment.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        return intent;
    }

    /** Picking a category (SelectCategoryFragment). */
    public static Intent getCategoryPickIntent(Context context, String groupNumber, String typeValue, String jsonString, String title) {
        Intent intent = intentFor(context, SelectCategoryFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("type", typeValue);
        intent.putExtra("json_string", jsonString);
        intent.putExtra("title", title);
        return intent;
    }

    /** Adding an option question (AddOptionFragment). */
    public static Intent createOptionQuestionIntent(Context context, String typeValue, String text) {
        Intent intent = intentFor(context, AddOptionFragment.class);
        intent.putExtra("type", typeValue);
        intent.putExtra("text", text);
        return intent;
    }

    /** Adding a question (AddQuestionFragment). */
    public static Intent createType4QuestionIntent(Context context, String text) {
        Intent intent = intentFor(context, AddQuestionFragment.class);
        intent.putExtra("text", text);
        return intent;
    }

    /** Adding a question with a title (AddQuestionFragment). */
    public static Intent createTitledQuestionIntent(Context context, String text, String title, int size) {
        Intent intent = intentFor(context, AddQuestionFragment.class);
        intent.putExtra("text", text);
        intent.putExtra("title", title);
        intent.putExtra("size", size);
        return intent;
    }

    /** The notices (NotifyListFragment). */
    public static Intent newImNoticeIntent(Context context) {
        Intent intent = intentFor(context, NotifyListFragment.class);
        return intent;
    }

    /** An applied course's detail (CourseCreateApplyDetailFragment). */
    public static Intent newCourseDetailIntent(Context context, String courseNumber, String contactId) {
        Intent intent = intentFor(context, CourseCreateApplyDetailFragment.class);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("contact_id", contactId);
        return intent;
    }

    /** The customers (CrmClientListFragment). */
    public static Intent newCustomerListIntent(Context context, String groupId, String contactName, String groupName, String userRole) {
        Intent intent = intentFor(context, CrmClientListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("contact_name", contactName);
        intent.putExtra("group_name", groupName);
        intent.putExtra("user_role", userRole);
        return intent;
    }

    /** A member's messages (SearchMessageFragment). */
    public static Intent newMyMessagesIntent(Context context, String contactId, String groupNumber, String groupId, String groupName, String title, String avatar, String userRole) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("title", title);
        intent.putExtra("avatar", avatar);
        intent.putExtra("user_role", userRole);
        return intent;
    }

    /** A group's album (GroupImagesFragment). */
    public static Intent newAlbumIntent(Context context, String groupId, String groupNumber, String groupName, String userRole) {
        Intent intent = intentFor(context, GroupImagesFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("user_role", userRole);
        return intent;
    }

    /** A client's contacts (ClientContactListFragment). */
    public static Intent newClientContactIntent(Context context, String groupId, String groupNumber, String groupName) {
        Intent intent = intentFor(context, ClientContactListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A class's groups (ClassGroupListFragment). */
    public static Intent newClassGroupIntent(Context context, String groupNumber, String groupId, String groupName) {
        Intent intent = intentFor(context, ClassGroupListFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Class rating (OblaNoMainFragment). */
    public static Intent newOblaNoIntent(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, OblaNoMainFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A course (CourseTagFragment). */
    public static Intent newCourseIntent(Context context, String groupNumber, String logo) {
        Intent intent = intentFor(context, CourseTagFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("logo", logo);
        return intent;
    }

    /** A group's courses (MyCourseListFragment). */
    public static Intent newCourseIntent(Context context, String groupId, String groupNumber, String groupName, String userRole) {
        Intent intent = intentFor(context, MyCourseListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("user_role", userRole);
        return intent;
    }

    /** A group's members (GroupMembersFragment). */
    public static Intent newMemberIntent(Context context, String groupId, String groupNumber, String groupName, String userRole, ArrayList<String> selectedIdsIn) {
        Intent intent = intentFor(context, GroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("user_role", userRole);
        intent.putStringArrayListExtra("selected_ids_in", selectedIdsIn);
        return intent;
    }

    /** A group's app center (SchoolAppCenterFragment). */
    public static Intent newAppCenterIntent(Context context, String groupId, String groupNumber, String groupName, String userRole) {
        Intent intent = intentFor(context, SchoolAppCenterFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("user_role", userRole);
        return intent;
    }

    /** An evaluation report (ReportSummaryFragment). */
    public static Intent newEvaluationReportIntent(Context context, String title, String groupNumber, String groupName) {
        Intent intent = intentFor(context, ReportSummaryFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Homework statistics (HomeWorkSummaryFragment). */
    public static Intent newHomeworkStatsIntent(Context context, String groupId, String groupNumber, String groupName, String userRole, String messageType) {
        Intent intent = intentFor(context, HomeWorkSummaryFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("user_role", userRole);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Attendance statistics (StaffAttendanceFragment). */
    public static Intent newAttendanceStatsIntent(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, StaffAttendanceFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Attendance feedback (StaffAttendanceFragment). */
    public static Intent newAttendanceFeedbackIntent(Context context, String groupId, String groupNumber, String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, StaffAttendanceFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** The morning check (StaffAttendanceFragment). */
    public static Intent newMorningCheckIntent(Context context, String groupId, String groupNumber, String groupName, String groupType) {
        Intent intent = intentFor(context, StaffAttendanceFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** Adding a number (AddParentFragment). */
    public static Intent createAddNumberIntent(Context context) {
        Intent intent = intentFor(context, AddParentFragment.class);
        return intent;
    }

    /** Searching groups and people (SearchFragment). */
    public static Intent createSearchIntent(Context context) {
        Intent intent = intentFor(context, SearchFragment.class);
        return intent;
    }

    /** Picking a category (SelectCategoryFragment). */
    public static Intent createCategorySelectIntent(Context context, String categoryId, String categoryName, String groupNumber, boolean selectDefault, int titleRes, String messageType) {
        Intent intent = intentFor(context, SelectCategoryFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_default", selectDefault);
        intent.putExtra("title_res", titleRes);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking a category (SelectCategoryFragment). */
    public static Intent createCategorySelectIntent(Context context, String categoryId, String categoryName, String groupNumber, String selectDefault, String titleRes, String messageType) {
        Intent intent = intentFor(context, SelectCategoryFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_default", selectDefault);
        intent.putExtra("title_res", titleRes);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking members (SelectGroupMembersFragment). */
    public static Intent createMemberSelectIntent(Context context, String groupId, String groupNumber, String text, boolean multiSelect, String selectedIdsIn) {
        Intent intent = intentFor(context, SelectGroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("text", text);
        intent.putExtra("multi_select", multiSelect);
        intent.putExtra("selected_ids_in", selectedIdsIn);
        return intent;
    }

    /** Picking a template (SelectCommendTemplateFragment). */
    public static Intent createTemplateListIntent(Context context, String groupNumber, String messageType, String jsonString, String groupName) {
        Intent intent = intentFor(context, SelectCommendTemplateFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        intent.putExtra("json_string", jsonString);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A supervisor's evaluation of a class (SupervisorEvaluationInputFragment). */
    public static Intent newSupervisorEvaluationIntent(Context context, int typeValue, String title, String subTitle, String groupId, String categoryId, String parentId, String groupName, String messageType, String msgId, int maxValue) {
        Intent intent = intentFor(context, SupervisorEvaluationInputFragment.class);
        intent.putExtra("type", typeValue);
        intent.putExtra("title", title);
        intent.putExtra("sub_title", subTitle);
        intent.putExtra("group_id", groupId);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("max_value", maxValue);
        return intent;
    }

    /** Picking a category (SelectCategoryFragment). */
    public static Intent createSelectCategoryIntent(Context context, String categoryId, String title, boolean selectDefault, int titleRes, String messageType) {
        Intent intent = intentFor(context, SelectCategoryFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("title", title);
        intent.putExtra("select_default", selectDefault);
        intent.putExtra("title_res", titleRes);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    // ---- extras ----

    public static Intent putGroupExtras(Intent intent, String groupId, String groupNumber, String groupName, String groupType) {
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        if (groupName != null) {
            intent.putExtra("group_name", groupName);
        }
        if (groupType != null) {
            intent.putExtra("group_type", groupType);
        }
        return intent;
    }

    public static void setParentId(Intent intent, String parentId) {
        intent.putExtra("parent_id", parentId);
    }

    public static void setFromVc(Intent intent, boolean fromVc) {
        intent.putExtra("from_vc", fromVc);
    }

    public static void setGroupNumber(Intent intent, String groupNumber) {
        intent.putExtra("group_number", groupNumber);
    }

    public static void setPraxisId(Intent intent, String praxisId) {
        intent.putExtra("praxis_id", praxisId);
    }

    public static void putText(Intent intent, String text) {
        intent.putExtra("text", text);
    }

    public static void putJsonExtra(Intent intent, String json) {
        intent.putExtra("json", json);
    }

    // ---- the activity ----

    @Override
    protected Fragment createDefaultFragment() {
        Intent intent = getIntent();
        String className = intent.getStringExtra(EXTRA_FRAGMENT);
        if (className == null) {
            FileLogger.error("NormalActivity", "no fragment given");
            finish();
            return null;
        }
        Class<? extends Fragment> fragmentClass;
        try {
            fragmentClass = Class.forName(className).asSubclass(Fragment.class);
        } catch (ClassNotFoundException e) {
            FileLogger.error("NormalActivity", "fragment class not found: " + className);
            finish();
            return null;
        }
        Bundle args = intent.getExtras();
        return NewFragmentUtil.newFragment(fragmentClass, args != null ? args : new Bundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().hasExtra(EXTRA_SOFT_INPUT_MODE)) {
            getWindow().setSoftInputMode(getIntent().getIntExtra(EXTRA_SOFT_INPUT_MODE, 0));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (f instanceof BackPressHandler && ((BackPressHandler) f).handleBackPressed()) {
            return;
        }
        if (f instanceof Cancelable && ((Cancelable) f).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
