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
import cn.soldalix.groups.ui.fragment.AddGroupEntryNewFragment;
import cn.soldalix.groups.ui.fragment.AddReadCourseListFragment;
import cn.soldalix.groups.ui.fragment.ReadInfoSettingFragment;
import cn.soldalix.groups.ui.fragment.AddResourceCourseFragment;
import cn.soldalix.groups.ui.fragment.GoodsReceiveAddressFragment;
import cn.soldalix.groups.ui.fragment.SelectSignPositionFragment;
import cn.soldalix.groups.ui.fragment.AddScoreQuestionFragment;
import cn.soldalix.groups.ui.fragment.AnswerResultFragment;
import cn.soldalix.groups.ui.fragment.ApprovalPersonFragment2;
import cn.soldalix.groups.ui.fragment.ChannelSelectFragment;
import cn.soldalix.groups.ui.fragment.ClassSendWordFragment;
import cn.soldalix.groups.ui.fragment.CourseDiscoveryFragment;
import cn.soldalix.groups.ui.fragment.CourseTagFragment;
import cn.soldalix.groups.ui.fragment.EditIdCardFragment;
import cn.soldalix.groups.ui.fragment.EditSingleTextFragment;
import cn.soldalix.groups.ui.fragment.EditCategoryFragment;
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
import app.dictation.DictationDetailFragment;
import app.evaluation.teacher.EvaluateStudentMedalFragment;
import app.evaluation.teacher.PublishEvaluateFragment;
import app.homework.PraxisAnswerFragment;
import app.homework.PraxisImageCorrectFragment;
import app.recite.SubmitRecitationMessageFragment;
import app.todo.TodoProgressFragment;
import app.ui.workdynamic.CustomerSearchFragment;
import c.a.a.schoolauth.SchoolAuthFragment;
import cn.soldalix.architecture.approval.ApprovalItemFragment;
import cn.soldalix.architecture.attendance.TeacherAppealFragment;
import cn.soldalix.architecture.book.BookDetailFragment;
import cn.soldalix.architecture.clock.ClockDataCollectionFragment;
import cn.soldalix.architecture.comm.OrgArchListDetailFragment;
import cn.soldalix.architecture.comm.RemoveBelongSchoolFragment;
import cn.soldalix.groups.ui.fragment.PersonSpaceFragment;
import cn.soldalix.architecture.course.SelectStrideWeekCourseFragment;
import cn.soldalix.architecture.crm.AddCrmChannelFragment;
import cn.soldalix.architecture.crm.ClientContactInfoFragment;
import cn.soldalix.architecture.crm.ClientContactListFragment;
import cn.soldalix.architecture.crm.ClientInfoFragment;
import cn.soldalix.architecture.crm.CrmChannelInfoFragment;
import cn.soldalix.architecture.crm.CrmClientListFragment;
import cn.soldalix.architecture.crm.CrmClientMoreInfoFragment;
import cn.soldalix.architecture.crm.CrmContactInfoFragment;
import cn.soldalix.architecture.crm.CrmContactInfoFragment2;
import cn.soldalix.architecture.crm.EditClientInfoFieldFragment;
import cn.soldalix.architecture.crm.SelectClientStageFragment;
import cn.soldalix.architecture.crm.SelectCrmProductFragment;
import cn.soldalix.architecture.crm.approval.PublishWorkOrderFragment;
import cn.soldalix.architecture.crm.contract.ContractModifyRecordsFragment;
import cn.soldalix.architecture.crm.contract.PublishCrmContractFragment;
import cn.soldalix.architecture.crm.plan.PlanDetailFragment;
import cn.soldalix.architecture.crm.project.SelectCrmProjectFragment;
import cn.soldalix.architecture.login_forget_psw.SelectClassFragment;
import cn.soldalix.groups.ui.fragment.PublishReserveMessage;
import cn.soldalix.architecture.reports.NormalReportsFragment;
import cn.soldalix.architecture.scancode.ScanLoginFragment;
import cn.soldalix.architecture.scancode.ScanResultFragment;
import cn.soldalix.architecture.scancode.ScanVScreenBindingFragment;
import cn.soldalix.architecture.setting.SettingEntryFragment;
import cn.soldalix.architecture.viot.ViotModelFragment;
import cn.soldalix.groups.extend.school.ui.joinclass.ApplyJoinClassFragment;
import cn.soldalix.groups.extend.school.ui.joinclass.SelectCampusFragment;
import cn.soldalix.groups.extend.school.ui.joinclass.SelectIdentityFragment;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.SchoolResponse;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.data.UserProfileResp;
import cn.soldalix.groups.logic.transport.data.UserState;
import cn.soldalix.groups.ui.base.SetRemindFragment;
import cn.soldalix.groups.ui.base.SettingFragment;
import cn.soldalix.groups.ui.demandwork.fragment.ChangeExecuterFragment;
import cn.soldalix.groups.ui.demandwork.fragment.SelectCrmUserFragment;
import cn.soldalix.groups.ui.demandwork.fragment.WorkSummaryFragment;
import cn.soldalix.groups.ui.fragment.AddApprovalItemFragment;
import cn.soldalix.groups.ui.fragment.AddClientActivityFragment;
import cn.soldalix.groups.ui.fragment.AddCourseFragment;
import cn.soldalix.groups.ui.fragment.AddCourseGroupFragment;
import cn.soldalix.groups.ui.fragment.AddMembersFragment;
import cn.soldalix.groups.ui.fragment.AddModelEssayKeyWordFragment;
import cn.soldalix.groups.ui.fragment.AddOptionFragment;
import cn.soldalix.groups.ui.fragment.AddPayTypeFragment;
import cn.soldalix.groups.ui.fragment.AddQuestionFragment;
import cn.soldalix.groups.ui.fragment.AddTeacherInfoFragment;
import cn.soldalix.groups.ui.fragment.AddTeacherEducationBgFragment;
import cn.soldalix.groups.ui.fragment.AddWorkExperienceFragment;
import cn.soldalix.groups.ui.fragment.AddressListFragment;
import cn.soldalix.groups.ui.fragment.AppSettingEmptyHintFragment;
import cn.soldalix.groups.ui.fragment.ApprovalManagerFragment;
import cn.soldalix.groups.ui.fragment.ApprovalPersonFragment;
import cn.soldalix.groups.ui.fragment.ApprovalSummaryFragment;
import cn.soldalix.groups.ui.fragment.AutoRecordSettingListFragment;
import cn.soldalix.groups.ui.fragment.BookCommentListFragment;
import cn.soldalix.groups.ui.fragment.BookDetailFragment2;
import cn.soldalix.groups.ui.fragment.ChapterTabFragment;
import cn.soldalix.groups.ui.fragment.ChatFragment;
import cn.soldalix.groups.ui.fragment.ChooseApprovalItemFragment;
import cn.soldalix.groups.ui.fragment.CommendPersonsFragment;
import cn.soldalix.groups.ui.fragment.ClassCategoryRatingFragment;
import cn.soldalix.groups.ui.fragment.ClassGroupListFragment;
import cn.soldalix.groups.ui.fragment.ClassGroupMemberFragment;
import cn.soldalix.groups.ui.fragment.ClassItemRatingFragment;
import cn.soldalix.groups.ui.fragment.ClassRecorderFragment;
import cn.soldalix.groups.ui.fragment.ComprehensivePraxisMessageFragment;
import cn.soldalix.groups.ui.fragment.CourseCategoryFragment;
import cn.soldalix.groups.ui.fragment.CourseCatalogFragment;
import cn.soldalix.groups.ui.fragment.CourseCollegeCatalogFragment;
import cn.soldalix.groups.ui.fragment.CourseCreateApplyDetailFragment;
import cn.soldalix.groups.ui.fragment.CourseInfoDetailFragment;
import cn.soldalix.groups.ui.fragment.CourseResourceMessageFragment;
import cn.soldalix.groups.ui.fragment.CourseVersionSummaryFragment;
import cn.soldalix.groups.ui.fragment.CreateGroupByTypeFragment;
import cn.soldalix.groups.ui.fragment.CustomInnerSummaryFragment;
import cn.soldalix.groups.ui.fragment.DictationAnswerFragment;
import cn.soldalix.groups.ui.fragment.DutyDayTimeSelectFragment;
import cn.soldalix.groups.ui.fragment.EditBigTextFragment;
import cn.soldalix.groups.ui.fragment.EditCustomFieldFragment;
import cn.soldalix.groups.ui.fragment.EditGroupApplyFragment;
import cn.soldalix.groups.ui.fragment.EditGroupInfoFieldFragment;
import cn.soldalix.groups.ui.fragment.EditInterestFragment;
import cn.soldalix.groups.ui.fragment.EditMemberFragment;
import cn.soldalix.groups.ui.fragment.EditRegistrationFragment;
import cn.soldalix.groups.ui.fragment.EditTargetFragment;
import cn.soldalix.groups.ui.fragment.EditTeacherCourseFragment;
import cn.soldalix.groups.ui.fragment.EditUserNameFragment;
import cn.soldalix.groups.ui.fragment.EvaluateConvertFragment;
import cn.soldalix.groups.ui.fragment.EvaluateResultFragment;
import cn.soldalix.groups.ui.fragment.EvaluateResultFragment2;
import cn.soldalix.groups.ui.fragment.EvaluateResultUserFragment;
import cn.soldalix.groups.ui.fragment.EvaluationApproveListFragment;
import cn.soldalix.groups.ui.fragment.EvaluationRankFragment;
import cn.soldalix.groups.ui.fragment.EvaluationViewPageFragment;
import cn.soldalix.groups.ui.fragment.ExamGradeSettingFragment;
import cn.soldalix.groups.ui.fragment.ExamResultSummaryFragment;
import cn.soldalix.groups.ui.fragment.ExerciseCategoryFragment;
import cn.soldalix.groups.ui.fragment.GoodsOrderFragment;
import cn.soldalix.groups.ui.fragment.GroupApplyDetailFragment;
import cn.soldalix.groups.ui.fragment.GroupEvaluateRemarkListFragment;
import cn.soldalix.groups.ui.fragment.GroupEvaluateMembersFragment;
import cn.soldalix.groups.ui.fragment.AddGroupSearchFragment;
import cn.soldalix.groups.ui.fragment.CardMessageListFragment;
import cn.soldalix.groups.ui.fragment.GroupImagesFragment;
import cn.soldalix.groups.ui.fragment.GroupManagerDragFragment;
import cn.soldalix.groups.ui.fragment.InClassPraxisFragment;
import cn.soldalix.groups.ui.fragment.InputFragment;
import cn.soldalix.groups.ui.fragment.IpAddressEditFragment;
import cn.soldalix.groups.ui.fragment.JoinQuestionFragment;
import cn.soldalix.groups.ui.fragment.MedalListFragment;
import cn.soldalix.groups.ui.fragment.MeetingRoomUserFragment;
import cn.soldalix.groups.ui.fragment.OblaNoFragment;
import cn.soldalix.groups.ui.fragment.ModifyMobileFragment;
import cn.soldalix.groups.ui.fragment.SelectAccompanimentFragment;
import cn.soldalix.groups.ui.fragment.SelectPrivateMembersFragment;
import cn.soldalix.groups.ui.fragment.MyCourseListFragment;
import cn.soldalix.groups.ui.fragment.MyCourseListNewFragment;
import cn.soldalix.groups.ui.fragment.MyJoinedCourseListFragment;
import cn.soldalix.groups.ui.fragment.MyResourceListFragment;
import cn.soldalix.groups.ui.fragment.NotifyListFragment;
import cn.soldalix.groups.ui.fragment.OblaNoMainFragment;
import cn.soldalix.groups.ui.fragment.OblaNoSelectCategoryFragment;
import cn.soldalix.groups.ui.fragment.OblaNoSelectClassFragment;
import cn.soldalix.groups.ui.fragment.OrderListFragment;
import cn.soldalix.groups.ui.fragment.PatrolItemResultFragment;
import cn.soldalix.groups.ui.fragment.PracticePassFragment;
import cn.soldalix.groups.ui.fragment.PracticeSummaryFragment;
import cn.soldalix.groups.ui.fragment.PraxisAnswerDetailFragment;
import cn.soldalix.groups.ui.fragment.PraxisAnswerMembersFragment;
import cn.soldalix.groups.ui.fragment.PraxisCorrectListFragment;
import cn.soldalix.groups.ui.fragment.PraxisMistakeAnswerListFragment;
import cn.soldalix.groups.ui.fragment.PraxisMistakeAnswerResultFragment;
import cn.soldalix.groups.ui.fragment.PraxisTabFragment;
import cn.soldalix.groups.ui.fragment.PublishAnswerFragment;
import cn.soldalix.groups.ui.fragment.PublishCommuterFragment;
import cn.soldalix.groups.ui.fragment.PublishPicTextMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishVideoMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishCruxSummaryFragment;
import cn.soldalix.groups.ui.fragment.PublishEnrollFragment;
import cn.soldalix.groups.ui.fragment.PublishMarqueeMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishModelEssayMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishQuestionnaireFragment;
import cn.soldalix.groups.ui.fragment.PublishTaskFragment;
import cn.soldalix.groups.ui.fragment.PublishTextMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishVcLibMessageFragment;
import cn.soldalix.groups.ui.fragment.PushVcScreenFragment;
import cn.soldalix.groups.ui.fragment.QRCodeDetailFragment;
import cn.soldalix.groups.ui.fragment.QuestionnaireAnswerFragment;
import cn.soldalix.groups.ui.fragment.QuestionnaireAnswerResultFragment;
import cn.soldalix.groups.ui.fragment.QuestionnaireEssayResultFragment;
import app.homework.HomeworkOneKeyScoreFragment;
import cn.soldalix.groups.ui.fragment.ReadMemberFragment;
import cn.soldalix.groups.ui.fragment.ReadTaskCompletedFragment;
import cn.soldalix.groups.ui.fragment.ReadTaskDetailFragment;
import cn.soldalix.groups.ui.fragment.ReadTaskProcessFragment;
import cn.soldalix.groups.ui.fragment.ReadTaskRankListFragment;
import cn.soldalix.groups.ui.fragment.ReadWorkPushGradeFragment;
import cn.soldalix.groups.ui.fragment.RemoveGroupMembersFragment;
import cn.soldalix.groups.ui.fragment.ReportSummaryFragment;
import cn.soldalix.groups.ui.fragment.ResourceCourseSummaryFragment;
import cn.soldalix.groups.ui.fragment.ResourceMainTabFragment;
import cn.soldalix.groups.ui.fragment.SchoolBelongListFragment;
import cn.soldalix.groups.ui.fragment.SchoolGraduateClassYearFragment;
import cn.soldalix.groups.ui.fragment.SearchAddressFragment;
import cn.soldalix.groups.ui.fragment.SearchExpenditureFragment;
import cn.soldalix.oem.AddGroupEntryFragment;
import cn.soldalix.groups.ui.fragment.SearchGroupAuthFragment;
import cn.soldalix.groups.ui.fragment.SearchGroupInfoFragment;
import cn.soldalix.groups.ui.fragment.SelectAppFragment;
import cn.soldalix.groups.ui.fragment.SelectCategoryFragment;
import cn.soldalix.groups.ui.fragment.SelectExpenditureCategoryFragment;
import cn.soldalix.groups.ui.fragment.SelectCategoryBaseFragment;
import cn.soldalix.groups.ui.fragment.CourseMessageListFragment;
import cn.soldalix.groups.ui.fragment.SelectApprovalTypeFragment;
import cn.soldalix.groups.ui.fragment.PraxisMistakeAnswerCategoryFragment;
import cn.soldalix.groups.ui.fragment.PraxisMistakeAnswerFragment;
import cn.soldalix.groups.ui.fragment.PraxisTeacherFragment;
import cn.soldalix.groups.ui.fragment.PracticeMessageListFragment;
import app.homework.SelectHomeworkCategoryFragment;
import app.homework.AddHomeWorkScoreManageFragment;
import app.homework.NewCorrectingFragment;
import app.homework.HomeworkSummaryPageFragment;
import app.recite.RecitationMessageDetailFragment;
import cn.soldalix.groups.ui.fragment.SelectChapterCategoryFragment;
import cn.soldalix.groups.ui.fragment.SelectChapterFragment;
import cn.soldalix.groups.ui.fragment.SelectChildEvaluationFragment;
import cn.soldalix.groups.ui.fragment.SelectColumnFragment;
import cn.soldalix.groups.ui.fragment.SelectCommendTemplateFragment;
import cn.soldalix.groups.ui.fragment.SelectContractListFragment;
import cn.soldalix.groups.ui.fragment.SelectCourseFragment;
import cn.soldalix.groups.ui.fragment.SelectForwardUrlFragment;
import cn.soldalix.groups.ui.fragment.SelectGreetingCardFragment;
import cn.soldalix.groups.ui.fragment.SelectGroupMembersFragment;
import cn.soldalix.groups.ui.fragment.SelectGroupPublishFragment;
import cn.soldalix.groups.ui.fragment.SelectGroupsToForwardFragment;
import cn.soldalix.groups.ui.fragment.SelectInvoiceTypeFragment;
import cn.soldalix.groups.ui.fragment.SelectLanguageFragment;
import cn.soldalix.groups.ui.fragment.SelectLeaveWorldFromPersonFragment;
import cn.soldalix.groups.ui.fragment.SelectLeaveWorldPersonFragment;
import cn.soldalix.groups.ui.fragment.SelectMeetingRoomFragment;
import cn.soldalix.groups.ui.fragment.SelectMyCourseListFragment;
import cn.soldalix.groups.ui.fragment.SelectPatrolClassFragment;
import cn.soldalix.groups.ui.fragment.SelectPeriodFragment;
import cn.soldalix.groups.ui.fragment.SelectPhotoTempletFragment;
import cn.soldalix.groups.ui.fragment.SelectReportFragment;
import cn.soldalix.groups.ui.fragment.SelectSchoolInfoFragment;
import cn.soldalix.groups.ui.fragment.SelectShareGroupFragment;
import cn.soldalix.groups.ui.fragment.SelectSignTypeFragment;
import cn.soldalix.groups.ui.fragment.SelectStudentBaseCategoryFragment;
import cn.soldalix.groups.ui.fragment.SelectDiagnoseTypeFragment;
import cn.soldalix.groups.ui.fragment.SelectSubjectFragment;
import cn.soldalix.groups.ui.fragment.SelectVScreenCategoryFragment;
import cn.soldalix.groups.ui.fragment.SelectYearBookFragment;
import cn.soldalix.groups.ui.fragment.SetUserInfoFragment;
import cn.soldalix.groups.ui.fragment.SetUserStateFragment;
import cn.soldalix.groups.ui.fragment.ShopCartFragment;
import cn.soldalix.groups.ui.fragment.ShopCartManagerFragment;
import cn.soldalix.groups.ui.fragment.ShopDetailFragment;
import cn.soldalix.groups.ui.fragment.SignInHistoryFragment;
import cn.soldalix.groups.ui.fragment.SingleStudentPraxisDetailFragment;
import cn.soldalix.groups.ui.fragment.VBookPositionListFragment;
import cn.soldalix.groups.ui.fragment.VoiceAnswerFragment;
import cn.soldalix.groups.ui.fragment.StudentRecordFragment;
import cn.soldalix.groups.ui.fragment.SummaryFragment;
import cn.soldalix.groups.ui.fragment.SummaryHistoryFragment;
import cn.soldalix.groups.ui.fragment.SummaryLeaderboardFragment;
import cn.soldalix.groups.ui.fragment.SupervisorEvaluationFragment;
import cn.soldalix.groups.ui.fragment.SupervisorEvaluationInputFragment;
import cn.soldalix.groups.ui.fragment.TakeReciteMessageFragment;
import cn.soldalix.groups.ui.fragment.TeacherBaseInfoFragment;
import cn.soldalix.groups.ui.fragment.TeacherBaseInfoSelectFragment;
import cn.soldalix.groups.ui.fragment.TeacherDevTableFragment;
import cn.soldalix.groups.ui.fragment.TeacherDevelopmentFragment;
import cn.soldalix.groups.ui.fragment.SelectTeacherInfoFragment;
import cn.soldalix.groups.ui.fragment.TemplateEvaResultFragment;
import cn.soldalix.groups.ui.fragment.TemplateEvaSubjectFragment;
import cn.soldalix.groups.ui.fragment.TemplateListDetailFragment;
import cn.soldalix.groups.ui.fragment.TemplateListFragment;
import cn.soldalix.groups.ui.fragment.TestingArrangeFragment3;
import cn.soldalix.groups.ui.fragment.TestingArrangeSubjectFragment;
import cn.soldalix.groups.ui.fragment.UnitSummaryFragment;
import cn.soldalix.groups.ui.fragment.UsageSummaryInnerFragment;
import cn.soldalix.groups.ui.fragment.VScreenMessagePreviewFragment;
import cn.soldalix.groups.ui.fragment.VShowRankFragment;
import cn.soldalix.groups.ui.fragment.VShowSubscriberFragment;
import cn.soldalix.groups.ui.fragment.VcLibMessageFragment;
import cn.soldalix.groups.ui.fragment.VcMessageDetailFragment2;
import cn.soldalix.groups.ui.fragment.PreListenAccompanimentFragment;
import cn.soldalix.groups.ui.fragment.ViewFileFragment;
import cn.soldalix.groups.ui.fragment.ViewImagesFragment;
import cn.soldalix.groups.ui.fragment.WaitSchoolInfoFragment;
import cn.soldalix.groups.ui.fragment.WebPageFragment;
import cn.soldalix.groups.ui.fragment.TestingArrangeFragment;
import cn.soldalix.groups.ui.fragment.TeacherEncourageFragment;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.hardware.band.ConnectNFCBandFragment;
import cn.soldalix.hardware.pen.AIPracticeFragment;
import cn.soldalix.hardware.terminal.SelectBindPlaceFragment;
import cn.soldalix.hardware.terminal.vcard.VCardFragment;
import cn.soldalix.hardware.terminal.vpad.BindVpadFragment;
import cn.soldalix.hardware.terminal.vscreen.VScreenAppSortFragment;
import cn.soldalix.oem.CourseDetailInfoFragment;
import cn.soldalix.oem.GroupInvitationFragment;
import cn.soldalix.oem.SearchContactFragment;
import cn.soldalix.oem.SearchCourseFragment;
import cn.soldalix.oem.StaffAttendanceFragment;
import java.io.Serializable;
import java.util.HashMap;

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

    public static Intent newIntent(Context context, Class<?> fragmentClass) {
        return intentFor(context, fragmentClass);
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

    /** A group screen given by class: the group type and number go in as its arguments. */
    public static Intent createGroupFragmentIntent(Context context, String groupType, String groupNumber,
                                                   Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("group_type", groupType);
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

    /** Choosing a course's tags, one a type (CourseDiscoveryFragment). */
    public static Intent courseTagIntent(Context context) {
        return intentFor(context, CourseDiscoveryFragment.class);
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
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.SchoolInfoFragment.class);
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
        if (questionJson != null) {
            intent.putExtra("text", questionJson);
        }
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

    /** Answering a homework for a child (ImgTextHomeworkFragment). */
    public static Intent createMessageReplyIntent(Context context, String groupId, String groupNumber, String groupType,
                                                  String groupName, String msgId) {
        return putGroupExtras(intentFor(context, app.homework.ImgTextHomeworkFragment.class), groupId, groupNumber,
                groupName, groupType).putExtra("msg_id", msgId);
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

    /** Puts a data object as its JSON text, the form the screens read under "text" and "json". */
    private static void putJson(Intent intent, String key, Object value) {
        if (value != null) {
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

    /** The approvers a message went to, as JSON under "json_string" (CommendPersonsFragment, data type 1). */
    public static Intent newRecipientsIntent(Context context, ArrayList<MessageDetail.ApprovalItem> items, String remark) {
        Intent intent = intentFor(context, CommendPersonsFragment.class);
        intent.putExtra("json_string", GsonUtil.getGson().toJson(items));
        intent.putExtra("data_type", 1);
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

    public static void applyIntentFlags(Intent intent) {
        applyEditFlags(intent);
    }

    public static void setNormalActivity(Intent intent) {
        intent.putExtra("na_back", true);
    }

    /** The screen publishes a new item (instead of showing one). */
    public static void markAsPublish(Intent intent) {
        intent.putExtra("is_publish", true);
    }

    public static void setReply(Intent intent, boolean reply) {
        intent.putExtra("is_reply", reply);
    }

    public static void putType(Intent intent, String type) {
        intent.putExtra("type", type);
    }

    public static void putFragmentType(Intent intent, String type) {
        intent.putExtra("type", type);
    }

    public static void putGroupType(Intent intent, String type) {
        intent.putExtra("type", type);
    }

    public static void setType(Intent intent, String type) {
        intent.putExtra("type", type);
    }

    /** The sender looks at their own praxis and may control it. */
    public static void setControllerMode(Intent intent, boolean controllerMode) {
        intent.putExtra("praxis_controller", controllerMode);
    }

    public static void putEditable(Intent intent, boolean editable) {
        intent.putExtra("editable", editable);
    }

    public static void putRelatedId(Intent intent, String relatedId) {
        intent.putExtra("relation_id", relatedId);
    }

    public static void putExtras(Intent intent, String from, String groupNumber, String groupId, String groupName) {
        intent.putExtra("from_where", from);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
    }

    public static void fillExtras(Intent intent, String groupNumber, String userName, String userId, String msgNo) {
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("contact_name", userName);
        intent.putExtra("contact_id", userId);
        intent.putExtra("msg_no", msgNo);
    }

    /** A course added from a group: submitted at once, for the group and app type given. */
    public static void putCourseArgs(Intent intent, boolean submitEnable, String groupId, String groupNumber,
                                     String messageType) {
        intent.putExtra("submit_enable", submitEnable);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
    }

    public static void putCourseExtras(Intent intent, boolean submitEnable, String groupId, String groupNumber,
                                       String messageType) {
        putCourseArgs(intent, submitEnable, groupId, groupNumber, messageType);
    }

    /** A course searched for to add to a school. */
    public static void putSchoolExtras(Intent intent, boolean schoolAddCourse, String schoolId, String schoolNumber,
                                       String messageType) {
        intent.putExtra("school_add_course", schoolAddCourse);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("school_number", schoolNumber);
        intent.putExtra("message_type", messageType);
    }

    public static void putSchoolCourseExtras(Intent intent, boolean schoolAddCourse, String schoolId,
                                             String schoolNumber, String messageType) {
        putSchoolExtras(intent, schoolAddCourse, schoolId, schoolNumber, messageType);
    }

    /** A page of a person's space, given by the fragment's class name, with its title. */
    public static Intent createPersonSpaceIntent(Context context, String fragmentClassName, String groupNumber,
                                                 String title, boolean fromPersonSpace) {
        Intent intent = new Intent(context, NormalActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, fragmentClassName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("from_person_space", fromPersonSpace);
        return intent;
    }

    /** A message opened from a person's space, in the fragment given by class name. */
    public static Intent createPersonSpaceDetailIntent(Context context, String fragmentClassName, String groupNumber,
                                                       String msgId, boolean fromPersonSpace) {
        Intent intent = new Intent(context, NormalActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, fragmentClassName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("from_person_space", fromPersonSpace);
        return intent;
    }

    /** A member's page in a group, by the member's id and name (PersonInfoFragment). */
    public static Intent newMemberDetailIntent(Context context, String userId, String name, String groupId,
                                               String groupNumber) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", userId);
        intent.putExtra("title", name);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** The messages found with the given options (see {@link #createSearchMessageIntent}). */
    public static Intent createIntent(Context context, SearchMessageFragment.SearchOptions options) {
        return createSearchMessageIntent(context, options);
    }

    /** A group's info page for the given group, under its parent (GroupInfoFragment). */
    public static Intent createGroupInfoIntent(Context context, GroupInfo group, String parentId) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        if (group != null) {
            intent.putExtra("group_id", group.getGroupId());
            intent.putExtra("group_number", group.getNumber());
            intent.putExtra("group_info_string", GsonUtil.getGson().toJson(group));
        }
        intent.putExtra("parent_id", parentId);
        return intent;
    }

    /** One's courses, a course tapped opens its resources of one app type (MyCourseListNewFragment). */
    public static Intent selectFromCourse(Context context, String groupId, String groupNumber, String groupName,
                                          String groupType, String messageType) {
        Intent intent = intentFor(context, MyCourseListNewFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Recording a class (ClassRecorderFragment). */
    public static Intent createClassRecorder(Context context, String groupId, String groupNumber, String groupName,
                                             String groupType, String messageType) {
        Intent intent = intentFor(context, ClassRecorderFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Publishing an in-class message (PublishVcLibMessageFragment). */
    public static Intent createInClass(Context context, String groupId, String groupNumber, String groupName,
                                       String groupType, String messageType, boolean fromVc) {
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
    public static Intent createVcMessage(Context context, String groupId, String groupNumber, String groupName,
                                         String groupType, String messageType) {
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
    public static Intent openSummaryList(Context context, String groupId, String groupNumber, String groupName,
                                         String groupType, String messageType) {
        Intent intent = intentFor(context, SummaryFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** The summary of approvals (ApprovalSummaryFragment). */
    public static Intent openApprovalSummary(Context context, String groupId, String groupNumber, String groupName,
                                             String groupType, String messageType) {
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
    public static Intent openVShowPool(Context context, String groupId, String groupNumber, String groupName,
                                       String groupType, String contactId, String title) {
        Intent intent = intentFor(context, VShowSubscriberFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", title);
        return intent;
    }

    /** The members' key summaries, each opening its summary (CruxRelationFragment). */
    public static Intent createCruxSummary(Context context, String groupId, String groupNumber, String groupName,
                                           String groupType) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.CruxRelationFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** Publishing a model essay (PublishModelEssayMessageFragment). */
    public static Intent createModelEssay(Context context, String groupId, String groupNumber, String groupName,
                                          String groupType, String messageType) {
        Intent intent = intentFor(context, PublishModelEssayMessageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Publishing an in-class activity (PublishVcLibMessageFragment). */
    public static Intent createInClassActivity(Context context, String groupId, String groupNumber, String groupName,
                                               String groupType, String messageType) {
        Intent intent = intentFor(context, PublishVcLibMessageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Publishing an open class to evaluate, list 1192 (app.ui.publish.PublishClassFragment). */
    public static Intent createSummaryEvaluation(Context context, String groupId, String groupNumber,
                                                 String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, app.ui.publish.PublishClassFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Adding a client (1080) or channel (1087) contact (AddCrmContactFragment). */
    public static Intent createNotice(Context context, String groupNumber, String groupName, String messageType) {
        Intent intent = intentFor(context, AddCrmContactFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Adding a CRM channel, list 1079 (AddCrmChannelFragment). */
    public static Intent createMaterial(Context context, String groupId, String groupNumber, String groupName,
                                        String groupType) {
        Intent intent = intentFor(context, AddCrmChannelFragment.class);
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

    /** Adding a contract from the contract list (PublishCrmContractFragment, as PublishMessage opens 106501). */
    public static Intent createSubTask(Context context, String groupId, String groupNumber, String groupType,
                                       String groupName) {
        Intent intent = intentFor(context, PublishCrmContractFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Publishing a question (PublishQuestionnaireFragment). */
    public static Intent createQuestion(Context context, String groupId, String groupNumber, String groupName,
                                        String groupType, String messageType) {
        Intent intent = intentFor(context, PublishQuestionnaireFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** The templates of an app (TemplateListFragment). */
    public static Intent openTemplates(Context context, String groupNumber, String text, String messageType,
                                       String unused3) {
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
    public static Intent createTask(Context context, String groupId, String groupNumber, String groupName,
                                    String groupType, String messageType) {
        Intent intent = intentFor(context, PublishTaskFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Publishing a commute clock, list 1120 (PublishCommuterFragment). */
    public static Intent createVote(Context context, String groupId, String groupNumber, String groupName,
                                    String groupType, String messageType) {
        Intent intent = intentFor(context, PublishCommuterFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Applying for an invoice, list 1102 (PublishInvoiceFragment). */
    public static Intent createFeedback(Context context, String groupId, String groupNumber, String groupName,
                                        String groupType, String messageType) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.PublishInvoiceFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A member's page (PersonInfoFragment). */
    public static Intent openMemberDetail(Context context, String contactId, String groupNumber, String title,
                                          boolean fromPersonSpace) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("from_person_space", fromPersonSpace);
        return intent;
    }

    /** Picking a course resource (SelectCourseFragment). */
    public static Intent selectResource(Context context, String groupId, String groupNumber, String groupName,
                                        String groupType, String unused4, String messageType) {
        Intent intent = intentFor(context, SelectCourseFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /**
     * A client's (1080) or channel's (1087) contact message: its card (CrmContactInfoFragment2), the contact the
     * message carries as its text, titled by its sender and time.
     */
    public static Intent newRecordDetailIntent(Context context, String groupId, String groupNumber, String fromUserId,
                                               String extensionJson, String msgId, String fromUserName, String time,
                                               String messageType) {
        Intent intent = intentFor(context, CrmContactInfoFragment2.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        intent.putExtra("text", extensionJson);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("contact_name", fromUserName);
        intent.putExtra("time", time);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A reading task (1089): its book, progress and progress updates (ReadTaskDetailFragment). */
    public static Intent newPaintingFeedbackIntent(Context context, SearchMessageFragment.SearchOptions options,
                                                   String extensionJson, String msgId) {
        Intent intent = intentFor(context, ReadTaskDetailFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        intent.putExtra("text", extensionJson);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** Editing a plan in a screen given by class. */
    public static Intent newPlanEditIntent(Context context, String groupId, String type, String messageType,
                                           String groupNumber, String fromUserId, String msgId, String extensionJson,
                                           Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("group_id", groupId);
        intent.putExtra("type", type);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("text", extensionJson);
        return intent;
    }

    /** A project plan in a screen given by class. */
    public static Intent newProjectPlanIntent(Context context, String msgId, String extensionJson, String title,
                                              String fromUserName, String fromUserId, String groupNumber,
                                              String groupId, Class<? extends Fragment> fragmentClass,
                                              String groupName) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("text", extensionJson);
        intent.putExtra("title", title);
        intent.putExtra("from_user_name", fromUserName);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Answering a homework (ImgTextHomeworkFragment). */
    public static Intent createVoteResultIntent(Context context, String groupId, String groupNumber, String groupType,
                                                String groupName, String msgId) {
        Intent intent = intentFor(context, app.homework.ImgTextHomeworkFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** Voting as a parent (ViewMessageFragment). */
    public static Intent createParentVoteIntent(Context context, String msgId, String groupNumber) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Voting (ViewMessageFragment). */
    public static Intent createVoteIntent(Context context, String msgId, String groupNumber) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A praxis to view (SingleStudentPraxisDetailFragment). */
    public static Intent createPraxisViewIntent(Context context, String msgId, String groupNumber) {
        Intent intent = intentFor(context, SingleStudentPraxisDetailFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("contact_id", cn.soldalix.groups.logic.UserInfo.getInstance().getUserId());
        return intent;
    }

    /** A draft, as a web page (WebPageFragment). */
    public static Intent createDraftIntent(Context context, String pageUrl) {
        Intent intent = intentFor(context, WebPageFragment.class);
        intent.putExtra("page_url", pageUrl);
        return intent;
    }

    /** A text message's content (EditBigTextFragment). */
    public static Intent newTextContentIntent(Context context, String text) {
        Intent intent = intentFor(context, EditBigTextFragment.class);
        intent.putExtra("text", text);
        return intent;
    }

    /** A client's contact, to add or edit (AddCrmContactFragment). */
    public static Intent crmContactIntent(Context context, String groupNumber, String groupName, String messageType,
                                          String groupId, String title, String text, boolean editable) {
        Intent intent = intentFor(context, AddCrmContactFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_id", groupId);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("editable", editable);
        return intent;
    }

    /** Editing a plan in a screen given by class. */
    public static Intent editPlanIntent(Context context, String groupNumber, String groupId, String messageType,
                                        String gradeName, String fromUserId, String msgId, String text,
                                        Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("message_type", messageType);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("text", text);
        return intent;
    }

    /** A class message with its replies (ShowMessageDetailFragment). */
    public static Intent newClassMessageDetailIntent(Context context, String schoolId, String groupNumber,
                                                     String classId, String groupName, String msgId, String parentId,
                                                     Uri contentUri) {
        Intent intent = intentFor(context, ShowMessageDetailFragment.class);
        intent.putExtra("group_id", schoolId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("class_id", classId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("content_uri", contentUri);
        return intent;
    }

    /** A course message from a notice (VcMessageDetailFragment2). */
    public static Intent buildCourseMessageIntent(Context context, String msgId, String messageType,
                                                  boolean fromVcList, String categoryId, String title, String text,
                                                  int fromWhere, String groupNumber, String groupId, boolean isInvite,
                                                  String unused10, String userType) {
        Intent intent = intentFor(context, VcMessageDetailFragment2.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("message_type", messageType);
        intent.putExtra("from_vc_list", fromVcList);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("from_where", fromWhere);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("is_invite", isInvite);
        intent.putExtra("user_type", userType);
        return intent;
    }

    /** Editing an option (AddOptionFragment). */
    public static Intent buildOptionIntent(Context context, String text, boolean ISDELETED, String title, int size) {
        Intent intent = intentFor(context, AddOptionFragment.class);
        intent.putExtra("text", text);
        intent.putExtra("IS_DELETED", ISDELETED);
        intent.putExtra("title", title);
        intent.putExtra("size", size);
        return intent;
    }

    /** Picking a lesson (SelectColumnFragment). */
    public static Intent buildLessonPickerIntent(Context context, String groupNumber, String groupName,
                                                 String messageType, String groupType) {
        Intent intent = intentFor(context, SelectColumnFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A shop item's detail (ShopDetailFragment). */
    public static Intent buildShopDetailIntent(Context context, String shopId, String text) {
        Intent intent = intentFor(context, ShopDetailFragment.class);
        intent.putExtra("shop_id", shopId);
        intent.putExtra("text", text);
        return intent;
    }

    /** A table's detail screen given by class. */
    public static Intent createTableDetailIntent(Context context, String msgId, String groupId, String title,
                                                 HashMap<String,String> text,
                                                 Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupId);
        intent.putExtra("title", title);
        intent.putExtra("data", text);
        return intent;
    }

    /** A table screen given by class. */
    public static Intent newTableIntent(Context context, String examRoowId, String groupNumber, String title,
                                        HashMap text, Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("exam_roow_id", examRoowId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        putJson(intent, "text", text);
        return intent;
    }

    /** A group's QR code (QRCodeDetailFragment). */
    public static Intent createQrCodeIntent(Context context, String groupNumber, Uri contentUri) {
        Intent intent = intentFor(context, QRCodeDetailFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("content_uri", contentUri);
        return intent;
    }

    /** Forwarding into a course group's chapters (SelectChapterCategoryFragment). */
    public static Intent createCourseForwardIntent(Context context, String groupId, String groupName,
                                                   String parentGroupNumber, String unused3, String unused4,
                                                   String unused5) {
        Intent intent = intentFor(context, SelectChapterCategoryFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("parent_group_number", parentGroupNumber);
        return intent;
    }

    /** A course catalog (CourseCollegeCatalogFragment). */
    public static Intent createCourseCatalogIntent(Context context, String categoryId, String title) {
        Intent intent = intentFor(context, CourseCollegeCatalogFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("title", title);
        return intent;
    }

    /** Adding or editing an approval item (AddApprovalItemFragment). */
    public static Intent newApprovalItemEditIntent(Context context, CategoryResp.Category category,
                                                   String groupNumber) {
        Intent intent = intentFor(context, AddApprovalItemFragment.class);
        putJson(intent, "text", category);
        intent.putExtra("group_id", groupNumber);
        return intent;
    }

    /** An evaluation's remark (ViewMessageFragment). */
    public static Intent newEvaluateRemarkIntent(Context context, String text, String groupNumber, String groupName,
                                                 String groupType, String messageType) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("text", text);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking roles (SelectCourseFragment). */
    public static Intent newStyleRolePickerIntent(Context context, ArrayList<String> selectedIdsIn,
                                                  String groupNumber, boolean selectDefault, int titleRes,
                                                  String parentId) {
        Intent intent = intentFor(context, SelectCourseFragment.class);
        intent.putStringArrayListExtra("selected_ids_in", selectedIdsIn);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_default", selectDefault);
        intent.putExtra("title_res", titleRes);
        intent.putExtra("parent_id", parentId);
        return intent;
    }

    /** A message's images (ViewImagesFragment). */
    public static Intent newMessageImagesIntent(Context context, String text, boolean saveEnabled, int currIndex) {
        Intent intent = intentFor(context, ViewImagesFragment.class);
        intent.putExtra("text", text);
        intent.putExtra("save_enabled", saveEnabled);
        intent.putExtra("curr_index", currIndex);
        return intent;
    }

    /** A member's page (PersonInfoFragment). */
    public static Intent createMemberDetailIntent(Context context, String contactId, String title,
                                                  String groupNumber) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", title);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A member's page (PersonInfoFragment). */
    public static Intent createMemberInfoIntent(Context context, String groupNumber, String groupId, String contactId,
                                                String title, String avatar) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", title);
        intent.putExtra("avatar", avatar);
        return intent;
    }

    /** A school awaiting authorisation (SchoolInfoFragment). */
    public static Intent createSchoolInfoIntent(Context context, String msgId, String groupId, String groupName,
                                                int type, SchoolResponse.School text, String parentId) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.SchoolInfoFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("type", type);
        putJson(intent, "text", text);
        intent.putExtra("parent_id", parentId);
        return intent;
    }

    /** A group's info from an app (GroupInfoFragment). */
    public static Intent newGroupInfoIntent(Context context, String groupId, String groupNumber, String groupName,
                                            String groupType, String parentGroupName, String messageType) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("parent_group_name", parentGroupName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A found group's info (SearchGroupInfoFragment). */
    public static Intent newGroupInfoIntent(Context context, String id, String groupId, String groupName,
                                            String type) {
        Intent intent = intentFor(context, SearchGroupInfoFragment.class);
        intent.putExtra("id", id);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("type", type);
        return intent;
    }

    /** A new group's home (GroupMessageListFragment). */
    public static Intent createGroupIntent(Context context, String groupId, String groupNumber, String groupName,
                                           String groupType, ArrayList<String> selectedIdsIn) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putStringArrayListExtra("selected_ids_in", selectedIdsIn);
        return intent;
    }

    /** A group's detail (GroupInfoFragment). */
    public static Intent getGroupDetailIntent(Context context, long id, String groupNumber, String groupName,
                                              String groupType) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("id", id);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A class's encouragement results for a staff member (TeacherEvaluateResultFragment). */
    public static Intent getTeacherEncourageIntent(Context context, String fromUserId, String contactId,
                                                   String groupId, String groupNumber, String title) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.TeacherEvaluateResultFragment.class);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", title);
        return intent;
    }

    /** A class's encouragement results for a student (StudentEvaluateResultFragment). */
    public static Intent getStudentEncourageIntent(Context context, String fromUserId, String contactId,
                                                   String groupId, String groupNumber, String title) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.StudentEvaluateResultFragment.class);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", title);
        return intent;
    }

    /** Sport data (ReportSummaryFragment). */
    public static Intent newSportDataIntent(Context context, String title, String gradeName, String messageType,
                                            String groupNumber, String groupType, boolean hasHistory, String timeType,
                                            String startDate, String endDate, String extension, String userId) {
        Intent intent = intentFor(context, ReportSummaryFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("has_history", hasHistory);
        intent.putExtra("timeType", timeType);
        intent.putExtra("start_time", startDate);
        intent.putExtra("end_time", endDate);
        intent.putExtra("extension", extension);
        intent.putExtra("userId", userId);
        return intent;
    }

    /** A scanned group's home (GroupMessageListFragment). */
    public static Intent groupHomeIntent(Context context, String groupId, String groupNumber, String groupName,
                                         String groupType) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A scanned group's detail (GroupApplyDetailFragment). */
    public static Intent groupDetailIntent(Context context, String groupNumber, String type, String text) {
        Intent intent = intentFor(context, GroupApplyDetailFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("type", type);
        intent.putExtra("text", text);
        return intent;
    }

    /** The messages of an entry group (GroupMessageListFragment). */
    public static Intent openMessageList(Context context, String groupId, String groupNumber, String groupType,
                                         String groupName, String msgId, boolean forceReload, Uri contentUri,
                                         String styleType) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("force_reload", forceReload);
        intent.putExtra("content_uri", contentUri);
        intent.putExtra("style_type", styleType);
        return intent;
    }

    /** The messages of one type (CardMessageListFragment). */
    public static Intent createTypeListIntent(Context context, String groupId, String groupNumber, String groupName,
                                              String groupType, String messageType, String text) {
        Intent intent = intentFor(context, CardMessageListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        intent.putExtra("text", text);
        return intent;
    }

    /** A message's task (ReadTaskDetailFragment). */
    public static Intent createMessageTaskIntent(Context context, String msgId, String groupNumber) {
        Intent intent = intentFor(context, ReadTaskDetailFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Picking members of the message to mention (SelectPrivateMembersFragment). */
    public static Intent createMentionIntent(Context context, String schoolId, String groupName, String groupNumber,
                                             String groupType, String msgId) {
        Intent intent = intentFor(context, SelectPrivateMembersFragment.class);
        intent.putExtra("group_id", schoolId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** Submitting a recitation (SubmitRecitationMessageFragment). */
    public static Intent createRecitationSubmitIntent(Context context, String groupId, String groupNumber,
                                                      String groupName, String groupType, String msgId,
                                                      String messageType, String fromUserId, String text,
                                                      String userId) {
        Intent intent = intentFor(context, SubmitRecitationMessageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("message_type", messageType);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        intent.putExtra("text", text);
        intent.putExtra("userId", userId);
        return intent;
    }

    /** Picking a homework's type (SelectHomeworkCategoryFragment). */
    public static Intent createHomeworkCategoryIntent(Context context, String categoryId, String groupNumber,
                                                      String categoryName, String categoryType) {
        Intent intent = intentFor(context, SelectHomeworkCategoryFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("category_type", categoryType);
        return intent;
    }

    /** Picking a leave's type (SelectApprovalTypeFragment). */
    public static Intent newLeaveCategoryIntent(Context context, String categoryId, String categoryName,
                                                String categoryType, String groupId, String groupNumber,
                                                String groupName) {
        Intent intent = intentFor(context, SelectApprovalTypeFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("message_type", categoryType);
        intent.putExtra("is_first", false);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A client's info (ClientInfoFragment). */
    public static Intent crmClientInfoIntent(Context context, String groupId, String groupNumber, String title,
                                             Object text) {
        Intent intent = intentFor(context, ClientInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        putObject(intent, "text", text);
        return intent;
    }

    /** A project's money, given as JSON (ProjectMoneyPredictFragment). */
    public static Intent newMoneyDetailIntent(Context context, String messageType, String text, String title) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.ProjectMoneyPredictFragment.class);
        intent.putExtra("message_type", messageType);
        intent.putExtra("text", text);
        intent.putExtra("title", title);
        return intent;
    }

    /** Editing a project's text (EditBigTextFragment). */
    public static Intent editProjectIntent(Context context, Object text, Object extensionJson) {
        Intent intent = intentFor(context, EditBigTextFragment.class);
        putObject(intent, "text", text);
        putObject(intent, "extension_json", extensionJson);
        return intent;
    }

    /** The approvals of a summary row (ApprovalSummaryFragment). */
    public static Intent approvalList(Context context, String groupId, String groupNumber, String groupName,
                                      String groupType, String messageType, String text) {
        Intent intent = intentFor(context, ApprovalSummaryFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        intent.putExtra("text", text);
        return intent;
    }

    /** Converting a member's evaluations (EvaluateConvertFragment). */
    public static Intent createEvaluateCovertIntent(Context context, String contactId, String subTitle,
                                                    String groupId, String groupNumber) {
        Intent intent = intentFor(context, EvaluateConvertFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("sub_title", subTitle);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A category's course messages (VcLibMessageFragment). */
    public static Intent newCourseListIntent(Context context, String categoryId, String categoryName,
                                             String courseType) {
        Intent intent = intentFor(context, VcLibMessageFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("course_type", courseType);
        return intent;
    }

    /** A school's graduating classes (GraduateClassFragment). */
    public static Intent newGraduatingClassIntent(Context context, Object schoolId, String parentGroupNumber,
                                                  String groupName) {
        Intent intent = intentFor(context, GraduateClassFragment.class);
        putObject(intent, "school_id", schoolId);
        intent.putExtra("parent_group_number", parentGroupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** An app's usage in detail (UsageSummaryInnerFragment). */
    public static Intent createUsageDetailIntent(Context context, String groupNumber, String messageType,
                                                 Object msgId, Object text, Object reportId, Object reportType) {
        Intent intent = intentFor(context, UsageSummaryInnerFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        putObject(intent, "msg_id", msgId);
        putObject(intent, "text", text);
        putObject(intent, "report_id", reportId);
        putObject(intent, "report_type", reportType);
        return intent;
    }

    /** A member's evaluations (EvaluateResultUserFragment). */
    public static Intent createEvaluateDetailIntent(Context context, String contactId, String title,
                                                    String groupNumber) {
        Intent intent = intentFor(context, EvaluateResultUserFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", title);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A group's home (GroupMessageListFragment). */
    public static Intent createGroupMainIntent(Context context, String groupId, String groupNumber, String groupType,
                                               String parentGroupNumber) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("parent_group_number", parentGroupNumber);
        return intent;
    }

    /** A teacher's evaluation in the group (EvaluateTeacherGroupFragment). */
    public static Intent newEvaluateResultDetailIntent(Context context, String contactId, String title,
                                                       String groupNumber) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.EvaluateTeacherGroupFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", title);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A found group's detail (SearchGroupInfoFragment). */
    public static Intent groupDetail(Context context, Object group, String text, String type) {
        Intent intent = intentFor(context, SearchGroupInfoFragment.class);
        putObject(intent, "group", group);
        intent.putExtra("text", text);
        intent.putExtra("type", type);
        return intent;
    }

    /** A praxis in class (InClassPraxisFragment). */
    public static Intent newPraxisIntent(Context context, String msgId, String groupNumber, String title) {
        Intent intent = intentFor(context, InClassPraxisFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        return intent;
    }

    /** A finished reading task (ReadTaskCompletedFragment). */
    public static Intent getReadTaskFinishIntent(Context context, String taskId, String bookName, String msgId,
                                                 String groupNumber) {
        Intent intent = intentFor(context, ReadTaskCompletedFragment.class);
        intent.putExtra("task_id", taskId);
        intent.putExtra("book_name", bookName);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Starting a reading task's praxis (PraxisAnswerFragment). */
    public static Intent getStartPraxisIntent(Context context, String groupNumber, String msgId, String messageType,
                                              String parentId, String taskId, String bookName) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.PraxisAnswerFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("message_type", messageType);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("task_id", taskId);
        intent.putExtra("book_name", bookName);
        return intent;
    }

    /** A reading task's results (ReadTaskRankListFragment). */
    public static Intent getReadTaskResultIntent(Context context, String msgId, String groupNumber) {
        Intent intent = intentFor(context, ReadTaskRankListFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A message (ViewMessageFragment). */
    public static Intent messageDetail(Context context, String groupNumber, String msgId, String title) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("title", title);
        return intent;
    }

    /** A praxis (SingleStudentPraxisDetailFragment). */
    public static Intent praxisDetail(Context context, String msgId, String groupNumber) {
        Intent intent = intentFor(context, SingleStudentPraxisDetailFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("contact_id", cn.soldalix.groups.logic.UserInfo.getInstance().getUserId());
        return intent;
    }

    /** A member's page (PersonInfoFragment). */
    public static Intent groupMemberInfo(Context context, String contactId, String groupNumber, String title,
                                         boolean fromPersonSpace) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("from_person_space", fromPersonSpace);
        return intent;
    }

    /** A user's page (PersonInfoFragment). */
    public static Intent userInfo(Context context, String contactId) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        return intent;
    }

    /** An app opened by its link (WebPageFragment). */
    public static Intent getAppIntent(Context context, Object pageUrl) {
        Intent intent = intentFor(context, WebPageFragment.class);
        putObject(intent, "page_url", pageUrl);
        return intent;
    }

    /** The history of a summary row (SummaryHistoryFragment). */
    public static Intent createHistoryIntent(Context context, String title, String groupType, String groupName,
                                             String messageType, String groupNumber, String startTime,
                                             String endTime) {
        Intent intent = intentFor(context, SummaryHistoryFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("start_time", startTime);
        intent.putExtra("end_time", endTime);
        return intent;
    }

    /** Picking children (SelectGroupMembersFragment). */
    public static Intent getSelectChildIntent(Context context, String groupId, String groupNumber, String groupName,
                                              Object selectedIdsIn) {
        Intent intent = intentFor(context, SelectGroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        putObject(intent, "selected_ids_in", selectedIdsIn);
        return intent;
    }

    /** A teacher's evaluations (EvaluateResultUserFragment). */
    public static Intent createEvaluateTeacherIntent(Context context, String contactId, String title,
                                                     String groupNumber) {
        Intent intent = intentFor(context, EvaluateResultUserFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", title);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A member's evaluations (EvaluateResultUserFragment). */
    public static Intent newEvaluateDetailIntent(Context context, String contactId, String title,
                                                 String groupNumber) {
        Intent intent = intentFor(context, EvaluateResultUserFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", title);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A course resource message (VcMessageDetailFragment2). */
    public static Intent newVcResourceIntent(Context context, String groupId, String courseNumber, String msgId,
                                             String parentId, String messaegRefId, boolean fromVcList,
                                             String fromUserName, String fromUserAvatar, String chapterName,
                                             int fromWhere) {
        Intent intent = intentFor(context, VcMessageDetailFragment2.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", courseNumber);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("messaeg_ref_id", messaegRefId);
        intent.putExtra("from_vc_list", fromVcList);
        intent.putExtra("from_user_name", fromUserName);
        intent.putExtra("from_user_avatar", fromUserAvatar);
        intent.putExtra("chapter_name", chapterName);
        intent.putExtra("from_where", fromWhere);
        return intent;
    }

    /** Picking a student's nation (SelectStudentBaseCategoryFragment). */
    public static Intent getSelectNationIntent(Context context, String categoryId, String categoryName,
                                               String messageType, String contactId, String contactName,
                                               int baseType) {
        Intent intent = intentFor(context, SelectStudentBaseCategoryFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("category_type", messageType);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("contact_name", contactName);
        intent.putExtra("base_type", baseType);
        return intent;
    }

    /** A summary's sub tab (WorkSummaryFragment). */
    public static Intent createSubTabIntent(Context context, String title, String gradeName, String messageType,
                                            Object subTabId, Object subTabType, Object subTabValue,
                                            boolean isSubReport) {
        Intent intent = intentFor(context, WorkSummaryFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("message_type", messageType);
        putObject(intent, "sub_tab_id", subTabId);
        putObject(intent, "sub_tab_type", subTabType);
        putObject(intent, "sub_tab_value", subTabValue);
        intent.putExtra("is_sub_report", isSubReport);
        return intent;
    }

    /** A banner's link (WebPageFragment). */
    public static Intent createLinkIntent(Context context, String pageUrl, String imageUrl) {
        Intent intent = intentFor(context, WebPageFragment.class);
        intent.putExtra("page_url", pageUrl);
        intent.putExtra("image_url", imageUrl);
        return intent;
    }

    /** Evaluating several members at once (EvaluationViewPageFragment). */
    public static Intent createBatchEvaluation(Context context, String groupId, String groupName, String groupNumber,
                                               String messageType) {
        Intent intent = intentFor(context, EvaluationViewPageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** The history of one summary row (SummaryHistoryFragment). */
    public static Intent newHistoryIntent(Context context, String title, String groupType, String gradeName,
                                          String messageType, String groupNumber, String startTime, String endTime) {
        Intent intent = intentFor(context, SummaryHistoryFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", gradeName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("start_time", startTime);
        intent.putExtra("end_time", endTime);
        return intent;
    }

    /** A report screen given by class, with its dates and query. */
    public static Intent newReportIntent(Context context, String groupId, String startDate, String endDate,
                                         String messageType, String timeType, String queryType,
                                         Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("group_number", groupId);
        intent.putExtra("start_time", startDate);
        intent.putExtra("end_time", endDate);
        intent.putExtra("message_type", messageType);
        intent.putExtra("timeType", timeType);
        intent.putExtra("queryType", queryType);
        return intent;
    }

    /** A report table (NormalReportsFragment). */
    public static Intent newReportIntent(Context context, String title, String gradeName, String messageType,
                                         String groupNumber, String json, boolean isScore) {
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
    public static Intent newManagerIntent(Context context, String groupName, String groupId, String gradeName,
                                          String groupType, String parentGroupName, String messageType) {
        Intent intent = intentFor(context, GroupManagersFragment.class);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_id", groupId);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("parent_group_name", parentGroupName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A sub group's messages (GroupMessageListFragment). */
    public static Intent getSubGroupIntent(Context context, String groupNumber, String groupName, String groupId) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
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
    public static Intent getCourseMembersIntent(Context context, String groupId, String groupNumber,
                                                String groupType) {
        Intent intent = intentFor(context, GroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** Publishing from a template (TemplateListFragment). */
    public static Intent getPublishIntent(Context context, String groupNumber, String text, String messageType,
                                          String unused3) {
        Intent intent = intentFor(context, TemplateListFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("text", text);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A group's members (GroupMembersFragment). */
    public static Intent getMemberListIntent(Context context, String groupId, String groupNumber, String groupName,
                                             String groupType, boolean groupOnline) {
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
    public static Intent newSemiOpenApplyIntent(Context context, String groupNumber, String contactId,
                                                boolean isSemiOpen) {
        Intent intent = intentFor(context, EditGroupApplyFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("is_semi_open", isSemiOpen);
        return intent;
    }

    /** Picking members of a client (SelectGroupMembersFragment). */
    public static Intent createClientMembersIntent(Context context, String contactId, String relationId, String title,
                                                   ArrayList<String> filterIds, String groupNumber) {
        Intent intent = intentFor(context, SelectGroupMembersFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("relation_id", relationId);
        intent.putExtra("title", title);
        intent.putStringArrayListExtra("filter_ids", filterIds);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Adding members to a group (AddMembersFragment). */
    public static Intent createAddMembersIntent(Context context, String groupId, String groupNumber, String groupName,
                                                String groupType, ArrayList<String> filterIds) {
        Intent intent = intentFor(context, AddMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putStringArrayListExtra("filter_ids", filterIds);
        return intent;
    }

    /** A class group's info (GroupInfoFragment). */
    public static Intent createClassGroupInfoIntent(Context context, String groupNumber, String groupId,
                                                    String parentId) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("parent_id", parentId);
        return intent;
    }

    /** A client's contacts (ClientContactListFragment). */
    public static Intent createClientContactIntent(Context context, String groupId, String groupNumber,
                                                   String parentId) {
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
    public static Intent createRemoveMembersIntent(Context context, String groupId, String groupNumber,
                                                   String groupName, boolean multiSelect, String groupType,
                                                   ArrayList<String> filterIds) {
        Intent intent = intentFor(context, RemoveGroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("multi_select", multiSelect);
        intent.putExtra("group_type", groupType);
        intent.putStringArrayListExtra("filter_ids", filterIds);
        return intent;
    }

    /** Creating a class, group or topic (AddGroupEntryNewFragment: class, group or course group). */
    public static Intent createAddClassGroupIntent(Context context) {
        return intentFor(context, AddGroupEntryNewFragment.class);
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
    public static Intent removeGroupMembers(Context context, String groupId, String groupNumber, String groupName,
                                            boolean multiSelect, String groupType, ArrayList<String> filterIds) {
        Intent intent = intentFor(context, RemoveGroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("multi_select", multiSelect);
        intent.putExtra("group_type", groupType);
        intent.putStringArrayListExtra("filter_ids", filterIds);
        return intent;
    }

    /** Picking members of the parent group (SelectGroupMembersToAddFragment). */
    public static Intent selectParentMembers(Context context, String groupNumber, String groupName, String title,
                                             ArrayList<String> filterIds, String toGroupNumber) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.SelectGroupMembersToAddFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("title", title);
        intent.putStringArrayListExtra("filter_ids", filterIds);
        intent.putExtra("to_group_number", toGroupNumber);
        return intent;
    }

    /** Adding members to a group (AddMembersFragment). */
    public static Intent addMembers(Context context, String groupId, String groupNumber, String groupName,
                                    String groupType, ArrayList<String> filterIds) {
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

    /** The message bar's range button: who may see a message being published (MessageVisualRangeFragment). */
    public static Intent createPickerIntent(Context context, String groupId, String groupNumber, String groupName,
                                            String groupType, String messageType) {
        Intent intent = intentFor(context, MessageVisualRangeFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** The managers of a group's apps (ApprovalManagerFragment). */
    public static Intent createAppManagerIntent(Context context, String groupId, String groupNumber, String groupName,
                                                String groupType) {
        Intent intent = intentFor(context, ApprovalManagerFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** The user's own page (PersonInfoFragment). */
    public static Intent newPersonalHomeIntent(Context context) {
        return intentFor(context, PersonInfoFragment.class);
    }

    /** A user's page (PersonInfoFragment). */
    public static Intent newUserDetailIntent(Context context, String contactId, String groupNumber, String title,
                                             String fromWhere) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("from_where", fromWhere);
        return intent;
    }

    /** A chat with a member (ChatFragment). */
    public static Intent newMemberChatIntent(Context context, String chatUserId, String groupNumber,
                                             String chatUserName, boolean onlineServer) {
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

    /** The approvals of a report (EvaluationApproveListFragment). */
    public static Intent newApproveRecordIntent(Context context, String reportId) {
        Intent intent = intentFor(context, EvaluationApproveListFragment.class);
        intent.putExtra("contact_id", reportId);
        return intent;
    }

    /** A summary's detail screen given by class. */
    public static Intent newSummaryDetailIntent(Context context, String title, String groupType, String gradeName,
                                                String messageType, String groupNumber, String startTime,
                                                String endTime, boolean hasHistory,
                                                Class<? extends Fragment> fragmentClass) {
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
    public static Intent newCustomSummaryIntent(Context context, String title, String gradeName, String messageType,
                                                String groupNumber, String startDate, String endDate,
                                                boolean hasHistory) {
        Intent intent = intentFor(context, CustomInnerSummaryFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("start_time", startDate);
        intent.putExtra("end_time", endDate);
        intent.putExtra("has_history", hasHistory);
        return intent;
    }

    /** The summary of approvals (ReportSummaryFragment). */
    public static Intent newApproveSummaryIntent(Context context, String title, String gradeName, String messageType,
                                                 String groupNumber, String groupType, boolean hasHistory,
                                                 String timeType, String startDate, String endDate, String userName,
                                                 String userId) {
        Intent intent = intentFor(context, ReportSummaryFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("has_history", hasHistory);
        intent.putExtra("timeType", timeType);
        intent.putExtra("start_time", startDate);
        intent.putExtra("end_time", endDate);
        intent.putExtra("userName", userName);
        intent.putExtra("userId", userId);
        return intent;
    }

    /** A summary's report table (NormalReportsFragment). */
    public static Intent newSummaryReportIntent(Context context, String title, String gradeName, String messageType,
                                                String groupNumber, String json, boolean hasHistory) {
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

    /** The recitations found, with their details (RecitationMessageDetailFragment). */
    public static Intent newRecitationDetailIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, RecitationMessageDetailFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** An assessment report (ReportSummaryFragment). */
    public static Intent newAssessReportIntent(Context context, String title, String gradeName, String messageType,
                                               String groupNumber, String groupType, boolean hasHistory,
                                               String userId, String startDate, String endDate, String extension,
                                               String queryType) {
        Intent intent = intentFor(context, ReportSummaryFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("has_history", hasHistory);
        intent.putExtra("userId", userId);
        intent.putExtra("start_time", startDate);
        intent.putExtra("end_time", endDate);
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
    public static Intent newTabPageIntent(Context context, String groupId, String startDate, String endDate,
                                          String messageType, String userId, String title,
                                          Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("group_number", groupId);
        intent.putExtra("start_time", startDate);
        intent.putExtra("end_time", endDate);
        intent.putExtra("message_type", messageType);
        intent.putExtra("userId", userId);
        intent.putExtra("title", title);
        return intent;
    }

    /** The expenditures found (SearchExpenditureFragment). */
    public static Intent newExpenditureIntent(Context context, SearchMessageFragment.SearchOptions options,
                                              boolean isNew, String contactId, int type, String msgId) {
        Intent intent = intentFor(context, SearchExpenditureFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        intent.putExtra("is_new", isNew);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("type", type);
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
    public static Intent newAutoPushSettingIntent(Context context, String groupId, String groupNumber,
                                                  String gradeName, String groupType, String messageType) {
        Intent intent = intentFor(context, AutoRecordSettingListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** The push settings of an app (SettingFragment). */
    public static Intent newPushSettingIntent(Context context, String groupId, String groupNumber, String gradeName,
                                              String groupType, String messageType, boolean isAuto) {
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
    public static Intent newPrincipalIntent(Context context, String groupId, String groupNumber, String gradeName,
                                            String groupType, String messageType) {
        Intent intent = intentFor(context, GroupManagersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** The managers of an app (GroupManagersFragment). */
    public static Intent newAppManagerIntent(Context context, String groupId, String groupNumber, String gradeName,
                                             String groupType, String appTitle, String messageType) {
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
    public static Intent getQuestionnaireResultIntent(Context context, String groupNumber, String subTitle,
                                                      String msgId) {
        Intent intent = intentFor(context, QuestionnaireAnswerResultFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("sub_title", subTitle);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** A user's page (PersonInfoFragment). */
    public static Intent newUserProfileIntent(Context context, String contactId, String groupNumber, String isSelf,
                                              boolean showAction) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("is_self", isSelf);
        intent.putExtra("show_action", showAction);
        return intent;
    }

    /** Inviting people into a group (GroupInvitationFragment). */
    public static Intent newInviteIntent(Context context, String msgId, String groupNumber, String groupName,
                                         String groupType, String text) {
        Intent intent = intentFor(context, GroupInvitationFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("text", text);
        return intent;
    }

    /** Searching exam scores (ExamResultSummaryFragment); its only caller is the 1046 summary's right button. */
    public static Intent newExamScoreSearchIntent(Context context, String groupId, String groupNumber,
                                                  String gradeName, String groupType) {
        Intent intent = intentFor(context, ExamResultSummaryFragment.class);
        intent.putExtra("message_type", "1046");
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** An approval setting screen given by class. */
    public static Intent newApprovalSettingIntent(Context context, String groupType, String groupNumber,
                                                  Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A student's evaluation (EvaluateResultFragment2). */
    public static Intent newEvaluateIntent(Context context, String contactId, String schoolId, String groupNumber) {
        Intent intent = intentFor(context, EvaluateResultFragment2.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A member's evaluation (EvaluateResultFragment2). */
    public static Intent newEvaluateIntent(Context context, String contactId, String title, String groupId,
                                           String groupNumber, String groupName) {
        Intent intent = intentFor(context, EvaluateResultFragment2.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", title);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A flow message with its replies (ShowMessageDetailFragment). */
    public static Intent newFlowMessageIntent(Context context, String groupId, String groupNumber, String groupType,
                                              String groupName, String msgId, boolean forceReload, Uri contentUri,
                                              boolean groupOnline) {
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
    public static Intent newGrowRecordIntent(Context context, String contactId, String termId, String pageUrl,
                                             String type) {
        Intent intent = intentFor(context, StudentRecordFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("ArchiveId", termId);
        intent.putExtra("page_url", pageUrl);
        intent.putExtra("type", type);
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
    public static Intent newGrowShowIntent(Context context, String groupId, String groupNumber, String groupName,
                                           String groupType, String contactId, String termId) {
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
    public static Intent newGradeReportIntent(Context context, String gradeId, String gradeName, String groupId,
                                              String groupNumber) {
        Intent intent = intentFor(context, ReportSummaryFragment.class);
        intent.putExtra("grade_id", gradeId);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Picking who answers (SelectGroupMembersFragment). */
    public static Intent newSelectAnswerPersonIntent(Context context, String groupNumber, String parentId,
                                                     String userType, boolean multiSelect) {
        Intent intent = intentFor(context, SelectGroupMembersFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("user_type", userType);
        intent.putExtra("multi_select", multiSelect);
        return intent;
    }

    /** Forwarding a link (SelectForwardUrlFragment). */
    public static Intent newForwardIntent(Context context, String extraUrl, String groupNumber, String messageType,
                                          String title) {
        Intent intent = intentFor(context, SelectForwardUrlFragment.class);
        intent.putExtra("extra_url", extraUrl);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        intent.putExtra("title", title);
        return intent;
    }

    /** Searching groups to join (AddGroupSearchFragment). */
    public static Intent newSearchIntent(Context context) {
        return intentFor(context, AddGroupSearchFragment.class);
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
    public static Intent newSelectionIntent(Context context, String groupId, String groupName, String groupNumber,
                                            String messageType, ArrayList<GroupRelationInfo> members,
                                            ArrayList<String> selectedIdsIn) {
        Intent intent = intentFor(context, SelectGroupPublishFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        putObject(intent, "members", members);
        intent.putStringArrayListExtra("selected_ids_in", selectedIdsIn);
        return intent;
    }

    /** Encouraging the picked students and teachers (PublishEvaluateFragment). */
    public static Intent createEncourageIntent(Context context, String userType, String contactId, String groupId,
                                               String messageType, ArrayList<GroupRelationInfo> students,
                                               ArrayList<GroupRelationInfo> teachers) {
        Intent intent = intentFor(context, PublishEvaluateFragment.class);
        intent.putExtra("user_type", userType);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupId);
        intent.putExtra("message_type", messageType);
        intent.putExtra("json_string", GsonUtil.getGson().toJson(students));
        intent.putExtra("extra_groups", GsonUtil.getGson().toJson(teachers));
        return intent;
    }

    /** The automatic pushes of an app (AutoRecordSettingListFragment). */
    public static Intent createAutoPushIntent(Context context, String groupId, String groupNumber, String groupName,
                                              String groupType, String messageType) {
        Intent intent = intentFor(context, AutoRecordSettingListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A user's page (PersonInfoFragment). */
    public static Intent createUserIntent(Context context, String contactId, String groupNumber, String userRole,
                                          boolean fromPersonSpace) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("user_role", userRole);
        intent.putExtra("from_person_space", fromPersonSpace);
        return intent;
    }

    /** Adding or renaming a category; the caller adds the texts (EditCategoryFragment). */
    public static Intent newEditCategoryIntent(Context context, String groupNumber, String categoryId,
                                               String categoryType) {
        Intent intent = intentFor(context, EditCategoryFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_type", categoryType);
        return intent;
    }

    /** Picking a chapter (SelectChapterFragment). */
    public static Intent createChapterSelectIntent(Context context, String groupId, String groupName,
                                                   String versionId, String messageType, String gradeId,
                                                   String subjectId) {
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
    public static Intent createResourceSelectIntent(Context context, String groupNumber, String groupId,
                                                    String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, ResourceMainTabFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking a school news column; it comes back as JSON under "text" (SelectColumnFragment). */
    public static Intent createCategoryIntent(Context context, String groupNumber) {
        Intent intent = intentFor(context, SelectColumnFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select", true);
        return intent;
    }

    /** Adding or editing a homework score rule (AddHomeWorkScoreManageFragment). */
    public static Intent createCategoryIntent(Context context, String groupId, CategoryResp.Category category) {
        Intent intent = intentFor(context, AddHomeWorkScoreManageFragment.class);
        intent.putExtra("group_number", groupId);
        intent.putExtra("is_add_new_home_work_score", category == null);
        putJson(intent, "json", category);
        return intent;
    }

    /** Picking a category (SelectCategoryFragment). */
    public static Intent newCategoryPickerIntent(Context context, String categoryId, String title, String messageType,
                                                 String groupId, String groupNumber, String groupName) {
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

    /** Picking a client's contract (SelectContractListFragment). */
    public static Intent newContractPickerIntent(Context context, String clientId, String groupNumber, String title,
                                                 String messageType) {
        Intent intent = intentFor(context, SelectContractListFragment.class);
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

    /** The goods to lend (1), where they go (2) or those lent (3), under the lender's name (InputFragment). */
    public static Intent newCrmIntent(Context context, String title, String groupNumber, int selectType,
                                      String messageType) {
        Intent intent = intentFor(context, InputFragment.class);
        intent.putExtra("user_name", title);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("type", selectType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking a client's project (SelectCrmProjectFragment). */
    public static Intent newCrmProjectPickerIntent(Context context, String clientId, String groupName,
                                                   String groupNumber, int selectType) {
        Intent intent = intentFor(context, SelectCrmProjectFragment.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_type", selectType);
        return intent;
    }

    /** Picking a related contract (SelectRelativeContractFragment). */
    public static Intent newRelativeContractPickerIntent(Context context, String clientId) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.SelectRelativeContractFragment.class);
        intent.putExtra("group_number", clientId);
        return intent;
    }

    /**
     * Adding products to a contract (AddCrmProductFragment): the company's products, less those the contract holds
     * (their names); the picked ones come back as "text".
     */
    public static Intent newProductPickerIntent(Context context, ArrayList<String> productIds,
                                                String contractSourceId) {
        Intent intent = intentFor(context, cn.soldalix.architecture.crm.AddCrmProductFragment.class);
        intent.putStringArrayListExtra("data", productIds);
        intent.putExtra("group_number", contractSourceId);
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
    public static Intent newContactIntent(Context context, String groupNumber, String groupName, String messageType,
                                          String contactId, String relationId, String text, boolean multiSelect) {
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
    public static Intent newProjectListIntent(Context context, String clientId, String groupName, String groupNumber,
                                              int selectType) {
        Intent intent = intentFor(context, SelectCrmProjectFragment.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_type", selectType);
        return intent;
    }

    /** Publishing a work order of a category (PublishWorkOrderFragment). */
    public static Intent createWorkCategoryPublishIntent(Context context, String groupId, String groupNumber,
                                                         String groupName, String messageType, String categoryId,
                                                         String categoryName) {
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
    public static Intent createCategoryPublishIntent(Context context, String groupId, String groupNumber,
                                                     String groupName, String messageType, String categoryId,
                                                     String categoryName) {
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
    public static Intent createAppSettingIntent(Context context, String groupId, String groupNumber, String groupName,
                                                String groupType, String messageType, boolean isManager) {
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
    public static Intent createGroupMembersIntent(Context context, String groupId, String groupNumber,
                                                  String groupName, String groupType,
                                                  ArrayList<String> selectedIdsIn) {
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

    /** Picking a dormitory attendance period (SelectPeriodFragment, with "name"). */
    public static Intent newSelectIntent(Context context, String groupNumber) {
        Intent intent = intentFor(context, SelectPeriodFragment.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Confirming a login by scan (ScanLoginFragment). */
    public static Intent scanLoginIntent(Context context) {
        return intentFor(context, ScanLoginFragment.class);
    }

    /** Applying to join a scanned group (ApplyJoinClassFragment). */
    public static Intent joinGroupIntent(Context context, GroupInfo text) {
        Intent intent = intentFor(context, ApplyJoinClassFragment.class);
        return putGroupExtras(intent, text.getIdText(), text.getGroupId(), text.getName(), text.getType());
    }

    /** A scanned user's page (PersonInfoFragment). */
    public static Intent userProfileIntent(Context context, String contactId, String title, String groupNumber,
                                           String fromWhere, String unused4, String unused5) {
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

    /** Giving a screen authority (ScanVScreenBindingFragment: the scanned screen, bound or unbound). */
    public static Intent screenAuthorityIntent(Context context, String terminalClientId, String text) {
        Intent intent = intentFor(context, ScanVScreenBindingFragment.class);
        intent.putExtra("terminal_client_id", terminalClientId);
        intent.putExtra("text", text);
        return intent;
    }

    /** Picking a place type (SelectPlaceFragment, with no place list: the types, name and type returned). */
    public static Intent newPlaceTypeIntent(Context context) {
        return intentFor(context, cn.soldalix.groups.ui.fragment.SelectPlaceFragment.class);
    }

    /** Picking groups (SelectShareGroupFragment). */
    public static Intent createGroupSelectIntent(Context context, String groupNumber, boolean selectAll) {
        Intent intent = intentFor(context, SelectShareGroupFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_all", selectAll);
        return intent;
    }

    /** Adding a choice question (AddQuestionFragment). */
    public static Intent createChoiceQuestionIntent(Context context, String type, String text) {
        Intent intent = intentFor(context, AddQuestionFragment.class);
        intent.putExtra("type", type);
        intent.putExtra("text", text);
        return intent;
    }

    /** Picking members of a group (SelectGroupMembersFragment). */
    public static Intent newGroupMemberIntent(Context context, String groupId, String groupName, String groupNumber,
                                              String messageType, ArrayList<GroupRelationInfo> selectedIdsIn,
                                              String filterIds) {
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
    public static Intent newPagerIntent(Context context, String groupNumber, String startDate, String endDate,
                                        String messageType, String userId, String title,
                                        Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("start_time", startDate);
        intent.putExtra("end_time", endDate);
        intent.putExtra("message_type", messageType);
        intent.putExtra("userId", userId);
        intent.putExtra("title", title);
        return intent;
    }

    /** The wiped records found (SearchExpenditureFragment). */
    public static Intent newWipedListIntent(Context context, SearchMessageFragment.SearchOptions options,
                                            boolean isNew, String contactId, int type, String msgId) {
        Intent intent = intentFor(context, SearchExpenditureFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        intent.putExtra("is_new", isNew);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("type", type);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** Editing an agent (EditMemberFragment). */
    public static Intent newAgentEditIntent(Context context, String groupId, String groupNumber, String groupType,
                                            String groupName, String msgId) {
        Intent intent = intentFor(context, EditMemberFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** Editing a client (EditClientInfoFieldFragment). */
    public static Intent newClientEditIntent(Context context, String parentGroupNumber, String groupId,
                                             String groupName, String groupNumber) {
        Intent intent = intentFor(context, EditClientInfoFieldFragment.class);
        intent.putExtra("parent_group_number", parentGroupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Changing a project (ModifyProjectFragment). */
    public static Intent newProjectEditIntent(Context context, String groupName, String groupNumber, String msgId,
                                              String fromUserId, String groupType) {
        Intent intent = intentFor(context, ModifyProjectFragment.class);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** Editing a work sheet (EditMemberFragment). */
    public static Intent newWorksheetEditIntent(Context context, String msgId, String messageType, String groupId,
                                                String groupNumber, String groupName) {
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
    public static Intent createPublishIntent(Context context, String groupId, String groupName, String groupNumber,
                                             String messageType) {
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
        intent.putExtra("text", text.getContent());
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

    /** A group's collection (GroupMessageListFragment). */
    public static Intent newGroupCollectionIntent(Context context, String groupId, String groupNumber,
                                                  String groupName, String groupType, boolean groupOnline) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_online", groupOnline);
        return intent;
    }

    /** A family group's notes (GroupMessageListFragment). */
    public static Intent newFamilyGroupNotesIntent(Context context, String groupId, String groupNumber,
                                                   String groupType, String groupName) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A group's notes (GroupMessageListFragment). */
    public static Intent newGroupNotesIntent(Context context, String groupId, String groupNumber, String groupName,
                                             String groupType) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A group's album (GroupImagesFragment). */
    public static Intent newGroupAlbumIntent(Context context, String groupId, String groupNumber, String groupName,
                                             String groupType) {
        Intent intent = intentFor(context, GroupImagesFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A friend group (GroupMessageListFragment). */
    public static Intent newFriendGroupIntent(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A family group (GroupMessageListFragment). */
    public static Intent newFamilyGroupIntent(Context context, String groupId, String groupName) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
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
    public static Intent createSelectIdentityIntent(Context context, String type) {
        Intent intent = intentFor(context, SelectIdentityFragment.class);
        intent.putExtra("type", type);
        return intent;
    }

    /** Creating a course group (AddCourseGroupFragment). */
    public static Intent newCreateCourseGroupIntent(Context context) {
        return intentFor(context, AddCourseGroupFragment.class);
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

    /** A group's detail (GroupInfoFragment). */
    public static Intent newGroupDetailIntent(Context context, String groupNumber, String groupName,
                                              String userRole) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("user_role", userRole);
        return intent;
    }

    /** A found group's detail (SearchGroupInfoFragment). */
    public static Intent newGroupDetailIntent(Context context, String id, String groupId, String groupName,
                                              String logo) {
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
    public static Intent crmProjectSelectIntent(Context context, String clientId, String groupName,
                                                String groupNumber, int selectType) {
        Intent intent = intentFor(context, SelectCrmProjectFragment.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_type", selectType);
        return intent;
    }

    /** Searching for a band reader to connect (ConnectNFCBandFragment). */
    public static Intent newBleDeviceSearchIntent(Context context) {
        return intentFor(context, ConnectNFCBandFragment.class);
    }

    /** Picking a sign-in type (SelectSignTypeFragment). */
    public static Intent createSignTypeIntent(Context context, String groupNumber, String categoryId,
                                              String categoryName) {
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
    public static Intent createClientListIntent(Context context, String groupId, String groupNumber,
                                                String groupName) {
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
    public static Intent newChoiceQuestionIntent(Context context, String type, String text) {
        Intent intent = intentFor(context, AddQuestionFragment.class);
        intent.putExtra("type", type);
        intent.putExtra("text", text);
        return intent;
    }

    /** Editing the user's name (EditUserNameFragment). */
    public static Intent newEditNameIntent(Context context, String contactId) {
        Intent intent = intentFor(context, EditUserNameFragment.class);
        intent.putExtra("group_id", contactId);
        return intent;
    }

    /** Changing the user's mobile (ModifyMobileFragment). */
    public static Intent newMobileIntent(Context context, String title, String contactId) {
        Intent intent = intentFor(context, ModifyMobileFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("group_id", contactId);
        return intent;
    }

    /** Setting the user's state (SetUserStateFragment). */
    public static Intent newUserStateIntent(Context context, String contactId, UserBaseInfoResp.UserState text) {
        Intent intent = intentFor(context, SetUserStateFragment.class);
        intent.putExtra("contact_id", contactId);
        putJson(intent, "text", text);
        return intent;
    }

    /** Managing the user's groups (GroupManagerDragFragment). */
    public static Intent newGroupManageIntent(Context context) {
        return intentFor(context, GroupManagerDragFragment.class);
    }

    /** Picking the language (SelectLanguageFragment). */
    public static Intent newLanguageIntent(Context context) {
        return intentFor(context, SelectLanguageFragment.class);
    }

    /** A book's detail (BookDetailFragment). */
    public static Intent createDetailIntent(Context context, String groupId, String groupNumber, String groupName,
                                            String groupType, String text, String messageType) {
        Intent intent = intentFor(context, BookDetailFragment2.class);
        // its message-list base reads the group and type from its list options
        SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
        options.setMessageType(messageType);
        intent.putExtra("options", options.toJson());
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("text", text);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking a photo template (SelectPhotoTempletFragment). */
    public static Intent createPhotoTempletIntent(Context context, String groupId, String groupNumber,
                                                  String groupType, String groupName, ArrayList<String> selectedPaths,
                                                  int selectedIndex, String messageType) {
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

    /** Picking a visit object, a client or a channel (SelectVisitObjectTabFragment). */
    public static Intent getPageIntent(Context context, String groupNumber, String groupName, String title) {
        Intent intent = intentFor(context, SelectVisitObjectTabFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("title", title);
        return intent;
    }

    /** Picking a contact of the client with this id (SelectCrmContactFragment); it comes back as "text". */
    public static Intent getContactIntent(Context context, String relationId) {
        Intent intent = intentFor(context, cn.soldalix.architecture.crm.SelectCrmContactFragment.class);
        intent.putExtra("group_number", relationId);
        return intent;
    }

    /** Picking a contact of the channel with this id (SelectChannelContactFragment); it comes back as "text". */
    public static Intent getAgentIntent(Context context, String relationId) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.SelectChannelContactFragment.class);
        intent.putExtra("group_number", relationId);
        return intent;
    }

    /** Picking where to sign (SelectSignPositionFragment). */
    public static Intent getSignAddressIntent(Context context, String messageType, int type, String groupNumber,
                                              String title) {
        Intent intent = intentFor(context, SelectSignPositionFragment.class);
        intent.putExtra("message_type", messageType);
        intent.putExtra("type", type);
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

    /** A supervisor's evaluation (SupervisorEvaluationFragment), by school or by item. */
    public static Intent createSupervisorEvaluationIntent(Context context, String groupId, String groupNumber,
                                                          String groupName, String groupType, String messageType,
                                                          int category) {
        Intent intent = intentFor(context, SupervisorEvaluationFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        intent.putExtra("type", category);
        return intent;
    }

    /** Picking a dictionary category (SelectCategoryBaseFragment). */
    public static Intent createCategorySelectIntent(Context context, String categoryId, String groupNumber,
                                                    String categoryName, String categoryType, String messageType) {
        Intent intent = intentFor(context, SelectCategoryBaseFragment.class);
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

    /** Adding praxis to a chapter (CreatePraxisFragment, which reads the chapter as its category). */
    public static Intent createAddPraxisIntent(Context context, String chapterId, String chapterName) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.CreatePraxisFragment.class);
        intent.putExtra("category_id", chapterId);
        intent.putExtra("category_name", chapterName);
        return intent;
    }

    /** Rating a group: by category (ClassCategoryRatingFragment) or as a whole (OblaNoFragment). */
    public static Intent getRatingIntent(Context context, String groupNumber, String groupName, String categoryId,
                                         String categoryName, String parentId, int ratingBy) {
        Intent intent = intentFor(context, ratingBy == 2 ? ClassCategoryRatingFragment.class : OblaNoFragment.class);
        intent.putExtra("parent_group_number", parentId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("rating_by", ratingBy);
        return intent;
    }

    /** Picking a rated class (OblaNoSelectClassFragment). */
    public static Intent getSelectGroupIntent(Context context, String groupNumber, String groupName) {
        Intent intent = intentFor(context, OblaNoSelectClassFragment.class);
        intent.putExtra("parent_group_number", groupNumber);
        intent.putExtra("sub_title", groupName);
        return intent;
    }

    /** Picking a rating category (OblaNoSelectCategoryFragment). */
    public static Intent getSelectCategoryIntent(Context context, String groupNumber, String groupName) {
        Intent intent = intentFor(context, OblaNoSelectCategoryFragment.class);
        intent.putExtra("parent_group_number", groupNumber);
        intent.putExtra("sub_title", groupName);
        return intent;
    }

    /** The members of a group evaluation (GroupEvaluateMembersFragment). */
    public static Intent createEvaluateMembersIntent(Context context, String groupType, String groupNumber,
                                                     String groupId, String messageType,
                                                     ArrayList<GroupRelationInfo> selectedIdsIn, String msgId,
                                                     String contentText, String status) {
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

    /** Joining a course: the textbook version's catalog, with its join button (CourseCatalogFragment). */
    public static Intent createJoinCourseIntent(Context context, String categoryId, String title) {
        Intent intent = intentFor(context, CourseCatalogFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("title", title);
        return intent;
    }

    /** Picking a course (SelectMyCourseListFragment). */
    public static Intent createSelectCourseIntent(Context context, String groupId, String groupNumber,
                                                  String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, SelectMyCourseListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A chapter's praxis (ComprehensivePraxisMessageFragment). */
    public static Intent createPraxisChapterIntent(Context context, String groupId, String groupNumber,
                                                   String groupName, String groupType, String courseType,
                                                   String courseNumber, String courseName, String categoryId,
                                                   String categoryName, String messageType) {
        Intent intent = intentFor(context, ComprehensivePraxisMessageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("course_type", courseType);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("course_name", courseName);
        intent.putExtra("chapter_id", categoryId);
        intent.putExtra("chapter_name", categoryName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A chapter's course messages (VcLibMessageFragment). */
    public static Intent createVcChapterIntent(Context context, String groupId, String groupNumber, String groupName,
                                               String groupType, String messageType, String courseType,
                                               String courseNumber, String courseName, String categoryId,
                                               String categoryName) {
        Intent intent = intentFor(context, VcLibMessageFragment.class);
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

    /** A chapter's messages (CourseResourceMessageFragment). */
    public static Intent createMessageChapterIntent(Context context, String groupId, String groupNumber,
                                                    String groupName, String groupType, String courseType,
                                                    String courseNumber, String courseName, String categoryId,
                                                    String categoryName, String messageType) {
        Intent intent = intentFor(context, CourseResourceMessageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("course_type", courseType);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("course_name", courseName);
        intent.putExtra("chapter_id", categoryId);
        intent.putExtra("chapter_name", categoryName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Publishing to screens, by the kind picked: 1 picture and text, 2 text, 3 video, 4 marquee. */
    public static Intent createVScreenTypeIntent(Context context, String text, String groupId, String groupNumber,
                                                 String groupName, String groupType, String messageType,
                                                 long categoryId, String title) {
        Intent intent = intentFor(context, "1".equals(text) ? PublishPicTextMessageFragment.class
                : "3".equals(text) ? PublishVideoMessageFragment.class
                : "4".equals(text) ? PublishMarqueeMessageFragment.class : PublishTextMessageFragment.class);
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
    public static Intent newIdentityIntent(Context context, String groupNumber, String type) {
        Intent intent = intentFor(context, SelectIdentityFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("type", type);
        return intent;
    }

    /** Picking a client or a channel (SelectVisitObjectTabFragment). */
    public static Intent newCrmSelectIntent(Context context, String groupId, String groupNumber, String title) {
        Intent intent = intentFor(context, SelectVisitObjectTabFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        return intent;
    }

    /** The messages of a category (VcLibMessageFragment). */
    public static Intent createCategoryMessageIntent(Context context, String groupId, String groupNumber,
                                                     String groupName, String groupType, String messageType,
                                                     String text) {
        Intent intent = intentFor(context, VcLibMessageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        intent.putExtra("text", text);
        return intent;
    }

    /** Entering a joined group (GroupMessageListFragment). */
    public static Intent newEnterGroupIntent(Context context, String groupId, String groupNumber, String groupName,
                                             String groupType, ArrayList<String> members) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putStringArrayListExtra("members", members);
        return intent;
    }

    /** The single-line text editor; the caller adds the texts (EditSingleTextFragment). */
    public static Intent createEditSingleTextIntent(Context context) {
        return intentFor(context, EditSingleTextFragment.class);
    }

    /** Confirming symptoms: the diagnosis picked for them (SelectDiagnoseTypeFragment). */
    public static Intent createSymptomConfirmIntent(Context context, String groupNumber, String text, String json) {
        Intent intent = intentFor(context, SelectDiagnoseTypeFragment.class);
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

    /** Adding a course to a class or contact (AddResourceCourseFragment). */
    public static Intent createAddCourseIntent(Context context, String groupNumber, String groupName,
                                               String contactId, String contactType) {
        Intent intent = intentFor(context, AddResourceCourseFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("contact_type", contactType);
        return intent;
    }

    /** A student's course: its units (UnitSummaryFragment). */
    public static Intent createStudentCourseIntent(Context context, String contactId, String contactName,
                                                   String categoryId, String title) {
        Intent intent = intentFor(context, UnitSummaryFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("contact_name", contactName);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", title);
        return intent;
    }

    /** A course's menu (CourseResourceMessageFragment). */
    public static Intent createCourseMenuIntent(Context context, String spaceType, String courseNumber,
                                                String clazzId, String courseName, String[] text,
                                                String[] selectedIdsIn) {
        Intent intent = intentFor(context, CourseResourceMessageFragment.class);
        intent.putExtra("space_type", spaceType);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("clazz_id", clazzId);
        intent.putExtra("course_name", courseName);
        putJson(intent, "text", text);
        putObject(intent, "selected_ids_in", selectedIdsIn);
        return intent;
    }

    /** A course's resources (CourseResourceMessageFragment). */
    public static Intent createCourseResourceIntent(Context context, String spaceType, String type,
                                                    String courseNumber, String clazzId, String courseName,
                                                    String messageType) {
        Intent intent = intentFor(context, CourseResourceMessageFragment.class);
        intent.putExtra("space_type", spaceType);
        intent.putExtra("type", type);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("clazz_id", clazzId);
        intent.putExtra("course_name", courseName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A teacher's development (TeacherDevelopmentFragment). */
    public static Intent createTeacherDevIntent(Context context) {
        return intentFor(context, TeacherDevelopmentFragment.class);
    }

    /** The user's wrong answers (PraxisMistakeAnswerListFragment). */
    public static Intent createMistakeAnswerIntent(Context context) {
        return intentFor(context, PraxisMistakeAnswerListFragment.class);
    }

    /** Rating a group (OblaNoMainFragment). */
    public static Intent createGroupRatingIntent(Context context, String groupId, String title, String data,
                                                 String groupNumber) {
        Intent intent = intentFor(context, OblaNoMainFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("title", title);
        intent.putExtra("data", data);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Picking how to evaluate: the rating items by category (ClassItemRatingFragment). */
    public static Intent createSelectEvaluateModeIntent(Context context, String title, String groupId,
                                                        String groupNumber, String ratingMethod) {
        Intent intent = intentFor(context, ClassItemRatingFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("ratingType", ratingMethod);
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

    /** Picking an expenditure category, returned as JSON under "text" (SelectExpenditureCategoryFragment). */
    public static Intent getCategorySelectIntent(Context context, String groupNumber) {
        Intent intent = intentFor(context, SelectExpenditureCategoryFragment.class);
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

    /** Picking where to sign (SelectSignPositionFragment). */
    public static Intent selectSignAddress(Context context, String messageType, int type, String groupNumber,
                                           String title) {
        Intent intent = intentFor(context, SelectSignPositionFragment.class);
        intent.putExtra("message_type", messageType);
        intent.putExtra("type", type);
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
    public static Intent getSelectPersonIntent(Context context, String groupId, String groupType, String groupNumber,
                                               String groupName) {
        Intent intent = intentFor(context, SelectLeaveWorldPersonFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Picking whom a word is left from (SelectLeaveWorldFromPersonFragment). */
    public static Intent getSelectFromPersonIntent(Context context, String groupId, String groupType,
                                                   String groupNumber, String groupName) {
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

    /** Picking a dictionary category (SelectCategoryBaseFragment). */
    public static Intent newCategorySelectIntent(Context context, String categoryId, String text, String groupNumber,
                                                 boolean selectDefault, int titleRes, String messageType) {
        Intent intent = intentFor(context, SelectCategoryBaseFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("text", text);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_default", selectDefault);
        intent.putExtra("title_resource_id", titleRes);
        intent.putExtra("category_type", messageType);
        return intent;
    }

    /** Picking a chapter (SelectChapterFragment). */
    public static Intent getSelectChapterIntent(Context context, String title, String groupId, String groupNumber,
                                                String groupName, String groupType, String messageType) {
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
    public static Intent getSelectColumnIntent(Context context, String groupNumber, String groupName,
                                               String groupType, String messageType, String unused4, String unused5) {
        Intent intent = intentFor(context, SelectColumnFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking a client's contract (SelectContractListFragment). */
    public static Intent newContractIntent(Context context, String clientId, String groupNumber, String title,
                                           String text) {
        Intent intent = intentFor(context, SelectContractListFragment.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        return intent;
    }

    /** Picking a subject or a subject's knowledge point (SelectSubjectFragment). */
    public static Intent getCategoryPickIntent(Context context, String groupNumber, String type, String subjectId,
                                               String subjectName) {
        Intent intent = intentFor(context, SelectSubjectFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("category_type", type);
        intent.putExtra("subject_id", subjectId);
        intent.putExtra("subject_name", subjectName);
        return intent;
    }

    /** Adding an option question (AddOptionFragment). */
    public static Intent createOptionQuestionIntent(Context context, String type, String text) {
        Intent intent = intentFor(context, AddOptionFragment.class);
        intent.putExtra("type", type);
        intent.putExtra("text", text);
        return intent;
    }

    /** Adding a question (AddQuestionFragment). */
    public static Intent createType4QuestionIntent(Context context, String text) {
        Intent intent = intentFor(context, AddQuestionFragment.class);
        intent.putExtra("type", "4");
        intent.putExtra("text", text);
        return intent;
    }

    /** Adding a question with a title (AddQuestionFragment). */
    public static Intent createTitledQuestionIntent(Context context, String text, String title, int size) {
        Intent intent = intentFor(context, AddQuestionFragment.class);
        intent.putExtra("type", "11");
        intent.putExtra("text", text);
        intent.putExtra("title", title);
        intent.putExtra("size", size);
        return intent;
    }

    /** The notices (NotifyListFragment). */
    public static Intent newImNoticeIntent(Context context) {
        return intentFor(context, NotifyListFragment.class);
    }

    /** An applied course's detail (CourseCreateApplyDetailFragment). */
    public static Intent newCourseDetailIntent(Context context, String courseNumber, String contactId) {
        Intent intent = intentFor(context, CourseCreateApplyDetailFragment.class);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("contact_id", contactId);
        return intent;
    }

    /** The customers (CrmClientListFragment). */
    public static Intent newCustomerListIntent(Context context, String groupId, String contactName, String groupName,
                                               String userRole) {
        Intent intent = intentFor(context, CrmClientListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", contactName);
        intent.putExtra("group_name", groupName);
        intent.putExtra("user_role", userRole);
        return intent;
    }

    /** A member's messages (PersonSpaceFragment). */
    public static Intent newMyMessagesIntent(Context context, String contactId, String groupNumber, String groupId,
                                             String groupName, String title, String avatar, String userRole) {
        Intent intent = intentFor(context, PersonSpaceFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("title", title);
        intent.putExtra("contact_avatar", avatar);
        intent.putExtra("user_role", userRole);
        return intent;
    }

    /** A group's album (GroupImagesFragment). */
    public static Intent newAlbumIntent(Context context, String groupId, String groupNumber, String groupName,
                                        String userRole) {
        Intent intent = intentFor(context, GroupImagesFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("user_role", userRole);
        return intent;
    }

    /** A client's contacts (ClientContactListFragment). */
    public static Intent newClientContactIntent(Context context, String groupId, String groupNumber,
                                                String groupName) {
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

    /** A course's page, read online (CourseMessageListFragment). */
    public static Intent newCourseIntent(Context context, String groupNumber, String logo) {
        Intent intent = intentFor(context, CourseMessageListFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_avatar", logo);
        intent.putExtra("group_online", true);
        return intent;
    }

    /** A group's courses (MyCourseListFragment): the signed-in teacher's, as MyCourseList.createIntent's callers ask. */
    public static Intent newCourseIntent(Context context, String groupId, String groupNumber, String groupName,
                                         String userRole) {
        Intent intent = intentFor(context, MyCourseListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("user_role", userRole);
        intent.putExtra("contact_id", UserInfo.getInstance().getUserId());
        intent.putExtra("contact_type", "2");
        return intent;
    }

    /** A group's members (GroupMembersFragment). */
    public static Intent newMemberIntent(Context context, String groupId, String groupNumber, String groupName,
                                         String userRole, ArrayList<String> selectedIdsIn) {
        Intent intent = intentFor(context, GroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("user_role", userRole);
        intent.putStringArrayListExtra("selected_ids_in", selectedIdsIn);
        return intent;
    }

    /** A group's app center (SchoolAppCenterFragment). */
    public static Intent newAppCenterIntent(Context context, String groupId, String groupNumber, String groupName,
                                            String userRole) {
        Intent intent = intentFor(context, SchoolAppCenterFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("user_role", userRole);
        return intent;
    }

    /** An evaluation report (ReportSummaryFragment). */
    public static Intent newEvaluationReportIntent(Context context, String title, String groupNumber,
                                                   String groupName) {
        Intent intent = intentFor(context, ReportSummaryFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Homework statistics, with its tabs (HomeworkSummaryPageFragment). */
    public static Intent newHomeworkStatsIntent(Context context, String groupId, String groupNumber, String groupName,
                                                String userRole, String messageType) {
        Intent intent = intentFor(context, HomeworkSummaryPageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("user_role", userRole);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Attendance statistics (StaffAttendanceFragment). */
    public static Intent newAttendanceStatsIntent(Context context, String groupId, String groupNumber,
                                                  String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, StaffAttendanceFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Attendance feedback (StaffAttendanceFragment). */
    public static Intent newAttendanceFeedbackIntent(Context context, String groupId, String groupNumber,
                                                     String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, StaffAttendanceFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** The morning check (StaffAttendanceFragment). */
    public static Intent newMorningCheckIntent(Context context, String groupId, String groupNumber, String groupName,
                                               String groupType) {
        Intent intent = intentFor(context, StaffAttendanceFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** Joining a group by its number (AddGroupEntryFragment). */
    public static Intent createAddNumberIntent(Context context) {
        return intentFor(context, AddGroupEntryFragment.class);
    }

    /** Searching groups to join (AddGroupSearchFragment). */
    public static Intent createSearchIntent(Context context) {
        return intentFor(context, AddGroupSearchFragment.class);
    }

    /** Picking a dictionary category (SelectCategoryBaseFragment). */
    public static Intent createCategorySelectIntent(Context context, String categoryId, String categoryName,
                                                    String groupNumber, boolean selectDefault, int titleRes,
                                                    String messageType) {
        Intent intent = intentFor(context, SelectCategoryBaseFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_default", selectDefault);
        intent.putExtra("title_resource_id", titleRes);
        intent.putExtra("category_type", messageType);
        return intent;
    }

    /** Picking a category (SelectCategoryFragment). */
    public static Intent createCategorySelectIntent(Context context, String categoryId, String categoryName,
                                                    String groupNumber, String selectDefault, String titleRes,
                                                    String messageType) {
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
    public static Intent createMemberSelectIntent(Context context, String groupId, String groupNumber, String text,
                                                  boolean multiSelect, String selectedIdsIn) {
        Intent intent = intentFor(context, SelectGroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("text", text);
        intent.putExtra("multi_select", multiSelect);
        intent.putExtra("selected_ids_in", selectedIdsIn);
        return intent;
    }

    /** Picking a template (SelectCommendTemplateFragment). */
    public static Intent createTemplateListIntent(Context context, String groupNumber, String messageType,
                                                  String jsonString, String groupName) {
        Intent intent = intentFor(context, SelectCommendTemplateFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        intent.putExtra("json_string", jsonString);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A supervisor's evaluation of a class (SupervisorEvaluationInputFragment). */
    public static Intent newSupervisorEvaluationIntent(Context context, int type, String title, String subTitle,
                                                       String groupId, String categoryId, String parentId,
                                                       String groupName, String messageType, String msgId,
                                                       int maxValue) {
        Intent intent = intentFor(context, SupervisorEvaluationInputFragment.class);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("sub_title", subTitle);
        intent.putExtra("group_id", groupId);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("parent_id", parentId);
        // the score's message goes to parentId's group, which the publish base sets from group_number
        intent.putExtra("group_number", parentId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("max_value", maxValue);
        return intent;
    }

    /** Picking a dictionary category (SelectCategoryBaseFragment). */
    public static Intent createSelectCategoryIntent(Context context, String categoryId, String title,
                                                    boolean selectDefault, int titleRes, String messageType) {
        Intent intent = intentFor(context, SelectCategoryBaseFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("title", title);
        intent.putExtra("select_default", selectDefault);
        intent.putExtra("title_resource_id", titleRes);
        intent.putExtra("category_type", messageType);
        return intent;
    }

    /** The answers to one question of a questionnaire (QuestionnaireEssayResultFragment). */
    public static Intent createQuestionResultIntent(Context context, String questionId, int position, String msgId,
                                                    String text) {
        Intent intent = intentFor(context, QuestionnaireEssayResultFragment.class);
        intent.putExtra("question_id", questionId);
        intent.putExtra("position", position);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("text", text);
        return intent;
    }

    /** The evaluation templates (TemplateListFragment). */
    public static Intent createEvaluationTemplateIntent(Context context, String groupId, String groupNumber,
                                                        String messageType) {
        Intent intent = intentFor(context, TemplateListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Publishing an evaluation of the picked people (PublishEvaluateFragment). */
    public static Intent newPublishEvaluateIntent(Context context, String groupId, String groupName,
                                                  String groupNumber, String messageType,
                                                  ArrayList<GroupRelationInfo> data,
                                                  ArrayList<GroupRelationInfo> datas) {
        Intent intent = intentFor(context, PublishEvaluateFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        putJson(intent, "json_string", data);
        putJson(intent, "extra_groups", datas);
        return intent;
    }

    /** A child's appraisal (TeacherAppraisalStatisticsFragment). */
    public static Intent createAppraisalIntentWithExtension(Context context, String msgId, String contactId,
                                                            String extensionJson, String groupNumber) {
        Intent intent = intentFor(context, app.appraisal.TeacherAppraisalStatisticsFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("userId", contactId);
        intent.putExtra("extension_json", extensionJson);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A child's appraisal (SelectTeacherAppraisalFragment). */
    public static Intent createAppraisalIntent(Context context, String msgId, String contactId) {
        Intent intent = intentFor(context, app.appraisal.SelectTeacherAppraisalFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("userId", contactId);
        return intent;
    }

    /** Picking a catalogue (SelectColumnFragment). */
    public static Intent createSelectCatalogueIntent(Context context, String groupNumber, String groupName,
                                                     String groupType, String messageType, String unused4,
                                                     String unused5) {
        Intent intent = intentFor(context, SelectColumnFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking music: an accompaniment, handed back as its media's JSON (SelectAccompanimentFragment). */
    public static Intent createSelectMusicIntent(Context context, String groupNumber, String groupId,
                                                 String messageType) {
        Intent intent = intentFor(context, SelectAccompanimentFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A child's homework answers (PraxisAnswerFragment). */
    public static Intent createHomeWorkUserIntent(Context context, String groupNumber, String msgId,
                                                  String messageType, String userId, int count, String remark) {
        Intent intent = intentFor(context, PraxisAnswerFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("message_type", messageType);
        intent.putExtra("userId", userId);
        intent.putExtra("count", count);
        intent.putExtra("remark", remark);
        return intent;
    }

    /** A user's answer (PraxisAnswerDetailFragment). */
    public static Intent createUserAnswerIntent(Context context, String parentId, String praxisId, String subTitle) {
        Intent intent = intentFor(context, PraxisAnswerDetailFragment.class);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("praxis_id", praxisId);
        intent.putExtra("sub_title", subTitle);
        return intent;
    }

    /** A message's detail (VcMessageDetailFragment2). */
    public static Intent createMessageDetailIntent(Context context, String groupId, String groupNumber,
                                                   String groupType, String groupName, String msgId,
                                                   String messageType, String fromUserId, String text,
                                                   String parentId) {
        Intent intent = intentFor(context, VcMessageDetailFragment2.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("message_type", messageType);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        intent.putExtra("text", text);
        intent.putExtra("parent_id", parentId);
        return intent;
    }

    /** The grade bands of a dictation (ExamGradeSettingFragment). */
    public static Intent createGradeIntent(Context context, String msgId, String groupNumber, String schoolId) {
        Intent intent = intentFor(context, ExamGradeSettingFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("school_id", schoolId);
        return intent;
    }

    /** Recording a spoken answer (TakeReciteMessageFragment), returned as "audio_list". */
    public static Intent createAudioRecordIntent(Context context, String title, String text) {
        Intent intent = intentFor(context, TakeReciteMessageFragment.class);
        intent.putExtra("praxis_title", title);
        intent.putExtra("question_title", text);
        return intent;
    }

    /** A task's reading finished after its praxis (ReadTaskCompletedFragment). */
    public static Intent createTaskPraxisResultIntent(Context context, String msgId, String groupNumber,
                                                      String taskId, String bookId, String bookName) {
        Intent intent = intentFor(context, ReadTaskCompletedFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("task_id", taskId);
        intent.putExtra("book_id", bookId);
        intent.putExtra("book_name", bookName);
        return intent;
    }

    /** The results of a praxis (PraxisRankFragment). */
    public static Intent createPraxisResultIntent(Context context, String msgId, String groupNumber) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.PraxisRankFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Practising the mistake book (PraxisMistakeAnswerFragment). */
    public static Intent createPraxisIntent(Context context) {
        return intentFor(context, PraxisMistakeAnswerFragment.class);
    }

    /** The questions of a praxis list given as JSON (PraxisListDetailFragment). */
    public static Intent createPraxisIntent(Context context, String text) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.PraxisListDetailFragment.class);
        intent.putExtra("text", text);
        return intent;
    }

    /** Praxis of a message (PraxisTabFragment). */
    public static Intent createPraxisIntent(Context context, String msgId, String targetId, String type) {
        Intent intent = intentFor(context, PraxisTabFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("target_id", targetId);
        intent.putExtra("type", type);
        return intent;
    }

    /** A member's page (PersonInfoFragment). */
    public static Intent createMemberInfoIntent(Context context, String contactId, String ownerId, String groupNumber,
                                                boolean fromPersonSpace) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("owner_id", ownerId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("from_person_space", fromPersonSpace);
        return intent;
    }

    /** A member's page (PersonInfoFragment). */
    public static Intent createMemberInfoIntent(Context context, String contactId, String groupNumber, String groupId,
                                                String groupName, String title, String job, String groupType) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("title", title);
        intent.putExtra("job", job);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** The course messages found (SearchMessageFragment). */
    public static Intent createVcIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** Correcting a praxis answer's images (PraxisImageCorrectFragment). */
    public static Intent createPraxisImageIntent(Context context, String subTitle, String userId, int currIndex,
                                                 long praxisId, long questionId, String json) {
        Intent intent = intentFor(context, PraxisImageCorrectFragment.class);
        intent.putExtra("sub_title", subTitle);
        intent.putExtra("userId", userId);
        intent.putExtra("curr_index", currIndex);
        intent.putExtra("praxis_id", praxisId);
        intent.putExtra("question_id", questionId);
        intent.putExtra("json", json);
        return intent;
    }

    /** Drawing corrections on an image (NewCorrectingFragment). */
    public static Intent createCorrectImageIntent(Context context, String path) {
        Intent intent = intentFor(context, NewCorrectingFragment.class);
        intent.putExtra("path", path);
        return intent;
    }

    /** Drawing corrections on an image (NewCorrectingFragment). */
    public static Intent createImageCorrectIntent(Context context, String path) {
        Intent intent = intentFor(context, NewCorrectingFragment.class);
        intent.putExtra("path", path);
        return intent;
    }

    /** Correcting a member's praxis answers (HomeWorkPraxisCorrectFragment). */
    public static Intent createPraxisCorrectIntent(Context context, String msgId, String userId, String name,
                                                   boolean modify) {
        Intent intent = intentFor(context, app.homework.HomeWorkPraxisCorrectFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("contact_id", userId);
        intent.putExtra("sub_title", name);
        intent.putExtra("flag", modify);
        return intent;
    }

    /** A member's praxis answers (PraxisAnswerDetailFragment). */
    public static Intent createPraxisAnswerIntent(Context context, String praxisId, String parentId,
                                                  String subTitle) {
        Intent intent = intentFor(context, PraxisAnswerDetailFragment.class);
        intent.putExtra("praxis_id", praxisId);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("sub_title", subTitle);
        return intent;
    }

    /** Scoring a homework's answers at once (HomeworkOneKeyScoreFragment). */
    public static Intent createHomeworkRatingIntent(Context context, String msgId, String groupNumber) {
        Intent intent = intentFor(context, HomeworkOneKeyScoreFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** The resources of a message (MyResourceListFragment). */
    public static Intent newResourceIntent(Context context, String msgId, String groupId, String subTitle) {
        Intent intent = intentFor(context, MyResourceListFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("sub_title", subTitle);
        return intent;
    }

    /** A group's resources (MyResourceListFragment). */
    public static Intent newResourceIntent(Context context, String groupId, String groupNumber, String groupName,
                                           String groupType, String type) {
        Intent intent = intentFor(context, MyResourceListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("type", type);
        return intent;
    }

    /** An answer's detail (PraxisAnswerDetailFragment). */
    public static Intent newAnswerDetailIntent(Context context, String groupNumber, String title, String praxisId,
                                               String subTitle, String parentId) {
        Intent intent = intentFor(context, PraxisAnswerDetailFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("praxis_id", praxisId);
        intent.putExtra("sub_title", subTitle);
        intent.putExtra("parent_id", parentId);
        return intent;
    }

    /** A screen given by class, with its name (NfcBandFragment shows it as category_name). */
    public static Intent newIntentWithTitle(Context context, String title, boolean back,
                                            Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("category_name", title);
        intent.putExtra("na_back", back);
        return intent;
    }

    /** Picking a dictionary category (SelectCategoryBaseFragment). */
    public static Intent buildCategoryPickerIntent(Context context, String categoryId, String categoryName,
                                                   boolean selectDefault, int titleRes, String messageType) {
        Intent intent = intentFor(context, SelectCategoryBaseFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("select_default", selectDefault);
        intent.putExtra("title_resource_id", titleRes);
        intent.putExtra("category_type", messageType);
        return intent;
    }

    /** The goods a person holds, under his name (InputFragment, type 3). */
    public static Intent createProductListIntent(Context context, String contactId, String groupNumber,
                                                 int selectType, String messageType) {
        Intent intent = intentFor(context, InputFragment.class);
        intent.putExtra("user_name", contactId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("type", selectType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Editing a contact (AddCrmContactFragment). */
    public static Intent createCrmContactEditIntent(Context context, String groupNumber, String groupName,
                                                    String messageType) {
        Intent intent = intentFor(context, AddCrmContactFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking a project (SelectCrmProjectFragment). */
    public static Intent newProjectPickerIntent(Context context, String clientId, String groupName,
                                                String groupNumber, int selectType) {
        Intent intent = intentFor(context, SelectCrmProjectFragment.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_type", selectType);
        return intent;
    }

    /** A client's detail (ClientInfoFragment): the client's own group, which the screen reads as its group. */
    public static Intent newCrmClientDetailIntent(Context context, String groupId, String number, String title,
                                                  String groupNumber) {
        Intent intent = intentFor(context, ClientInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", number);
        intent.putExtra("title", title);
        return intent;
    }

    /** The people a message went to (ReadMemberFragment). */
    public static Intent newMessageMembersIntent(Context context, String msgId, String type, boolean noticeIsApply,
                                                 String groupNumber, String groupId, String subTitle,
                                                 String groupType, String title) {
        Intent intent = intentFor(context, ReadMemberFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("type", type);
        intent.putExtra("notice_is_apply", noticeIsApply);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("sub_title", subTitle);
        intent.putExtra("group_type", groupType);
        intent.putExtra("title", title);
        return intent;
    }

    /** A client's detail (ClientInfoFragment). */
    public static Intent newClientDetailIntent(Context context, String groupId, String number, String title,
                                               String groupNumber) {
        Intent intent = intentFor(context, ClientInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("number", number);
        intent.putExtra("title", title);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A channel's detail (CrmChannelInfoFragment). */
    public static Intent newChannelDetailIntent(Context context, String groupId, String groupNumber, String groupType,
                                                String groupName, String msgId) {
        Intent intent = intentFor(context, CrmChannelInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** A project (CrmProjectDetailFragment). */
    public static Intent newProjectDetailIntent(Context context, String groupNumber, String msgId) {
        Intent intent = intentFor(context, CrmProjectDetailFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** Picking a client (SelectCrmClientFragment). */
    public static Intent newSelectClientIntent(Context context, String groupNumber, String groupName) {
        Intent intent = intentFor(context, SelectCrmClientFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Picking a client's contract (SelectContractListFragment). */
    public static Intent newSelectContractIntent(Context context, String clientId, String groupNumber,
                                                 String groupName, String messageType) {
        Intent intent = intentFor(context, SelectContractListFragment.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Editing a field of a contact (CrmContactInfoFragment: the field's type and its meta entry's id). */
    public static Intent editCrmContactField(Context context, String groupNumber, String relationId, String text,
                                             int viewId) {
        Intent intent = intentFor(context, CrmContactInfoFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("relation_id", relationId);
        intent.putExtra("meta_data_id", text);
        intent.putExtra("type", viewId);
        return intent;
    }

    /** Managing a client's info fields (CrmClientMoreInfoFragment). */
    public static Intent newCrmClientInfoManagerIntent(Context context, String groupNumber) {
        Intent intent = intentFor(context, CrmClientMoreInfoFragment.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Picking a client's stage (SelectClientStageFragment). */
    public static Intent newSelectCategoryIntent(Context context, String groupNumber, String selectedCategoryId,
                                                 String selectedCategoryName) {
        Intent intent = intentFor(context, SelectClientStageFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("selected_category_id", selectedCategoryId);
        intent.putExtra("selected_category_name", selectedCategoryName);
        return intent;
    }

    /** Editing a custom field (EditCustomFieldFragment). */
    public static Intent newEditCustomFieldIntent(Context context, String groupNumber, String categoryId) {
        Intent intent = intentFor(context, EditCustomFieldFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("category_id", categoryId);
        return intent;
    }

    /** Picking products of the group's company, with their numbers (InputFragment, type 1). */
    public static Intent createSelectProductIntent(Context context, String groupName, String groupNumber,
                                                   int selectType, String groupType, boolean multiSelect) {
        Intent intent = intentFor(context, InputFragment.class);
        intent.putExtra("user_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("type", selectType);
        intent.putExtra("group_type", groupType);
        intent.putExtra("is_filter_empty", multiSelect);
        return intent;
    }

    /** Entering an address (InputFragment). */
    public static Intent createAddressInputIntent(Context context, String userName, String groupNumber,
                                                  String groupId, String groupName, int type, String proviceName,
                                                  boolean isSelectType) {
        Intent intent = intentFor(context, InputFragment.class);
        intent.putExtra("user_name", userName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("type", type);
        intent.putExtra("provice_name", proviceName);
        intent.putExtra("is_select_type", isSelectType);
        return intent;
    }

    /** A client's group (GroupMessageListFragment). */
    public static Intent createClientGroupIntent(Context context, String groupId, String groupNumber, String groupName,
                                                 String parentGroupNumber) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("parent_group_number", parentGroupNumber);
        return intent;
    }

    /** The changes of a project (ContractModifyRecordsFragment). */
    public static Intent modifyRecordIntent(Context context, String messageType, long msgId) {
        Intent intent = intentFor(context, ContractModifyRecordsFragment.class);
        intent.putExtra("category_type", messageType);
        intent.putExtra("grade_id", msgId);
        return intent;
    }

    /** A group's detail (GroupInfoFragment). */
    public static Intent groupDetailIntent(Context context, String groupId, String number, String groupName,
                                           String groupNumber) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("number", number);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** The products of a category (SelectCrmProductFragment). */
    public static Intent createProductCategoryIntent(Context context, String groupId, String groupNumber,
                                                     String groupName, String groupType, String categoryId,
                                                     String categoryName) {
        Intent intent = intentFor(context, SelectCrmProductFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        return intent;
    }

    /** Picking products of the group's company, with their numbers (InputFragment, type 1). */
    public static Intent newProductsIntent(Context context, String groupName, String groupNumber, int selectType,
                                           String groupType, boolean multiSelect) {
        Intent intent = intentFor(context, InputFragment.class);
        intent.putExtra("user_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("type", selectType);
        intent.putExtra("group_type", groupType);
        intent.putExtra("is_filter_empty", multiSelect);
        return intent;
    }

    /** Adding a channel (AddCrmChannelFragment). */
    public static Intent addChannelIntent(Context context, String groupId, String groupNumber, String groupName,
                                          String groupType) {
        Intent intent = intentFor(context, AddCrmChannelFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** Picking a location (AddressListFragment). */
    public static Intent newLocationPickerIntent(Context context, String place) {
        Intent intent = intentFor(context, AddressListFragment.class);
        intent.putExtra("place", place);
        return intent;
    }

    /** Adding or editing a channel's contact, handed back to the caller (AddCrmContactFragment2). */
    public static Intent newEditMessageIntent(Context context, String groupNumber, String groupName,
                                              String messageType, String contactId, String relationId, String text,
                                              boolean multiSelect) {
        Intent intent = intentFor(context, cn.soldalix.architecture.crm.AddCrmContactFragment2.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        if (text != null) {
            intent.putExtra("text", text);
        }
        intent.putExtra("IS_EDIT", multiSelect);
        return intent;
    }

    /** Adding a contract (PublishCrmContractFragment). */
    public static Intent createAddContractIntent(Context context, String groupId, String groupNumber,
                                                 String groupType, String groupName) {
        Intent intent = intentFor(context, PublishCrmContractFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Editing a channel (AddCrmChannelFragment). */
    public static Intent createEditIntent(Context context, String groupId, String groupNumber, String groupName,
                                          String groupType) {
        Intent intent = intentFor(context, AddCrmChannelFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** The people of a message (ReadMemberFragment). */
    public static Intent createMemberListIntent(Context context, String msgId, String type, boolean noticeIsApply,
                                                String groupNumber, String groupId, String groupName,
                                                String groupType, String subTitle) {
        Intent intent = intentFor(context, ReadMemberFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("type", type);
        intent.putExtra("notice_is_apply", noticeIsApply);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("sub_title", subTitle);
        return intent;
    }

    /**
     * A channel's contact card (CrmContactInfoFragment2): the contact with this id, as the channel's stored message
     * holds it, goes in as the card's text; the message's sender and time title it.
     */
    public static Intent createContactInfoIntent(Context context, String groupNumber, String groupName,
                                                 String fromUserId, long relationId, String msgId,
                                                 String fromUserName, String createTime, String type) {
        Intent intent = intentFor(context, CrmContactInfoFragment2.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("contact_id", String.valueOf(relationId));
        intent.putExtra("contact_name", fromUserName);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("time", createTime);
        intent.putExtra("message_type", type);
        ContentQueries.ContentRecord channel = ContentQueries.ContentRecord.query(context,
                MessageManager.buildMessageUri(groupNumber), msgId, UserInfo.getInstance().getUserId());
        UserProfileResp profile = channel == null ? null : UserProfileResp.parse(channel.getContent());
        if (profile != null && profile.getUser() != null && profile.getUser().getContacts() != null) {
            for (ContactInfo contact : profile.getUser().getContacts()) {
                if (contact.getId() != null && contact.getId() == relationId) {
                    intent.putExtra("text", contact.toJson());
                }
            }
        }
        return intent;
    }

    /** Adding a client activity (AddClientActivityFragment). */
    public static Intent newClientActivityIntent(Context context, String groupId, String groupNumber, String text) {
        Intent intent = intentFor(context, AddClientActivityFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("text", text);
        return intent;
    }

    /** A client's managers (GroupManagersFragment). */
    public static Intent newClientManagersIntent(Context context, String groupId, String groupNumber,
                                                 String groupName, String groupType) {
        Intent intent = intentFor(context, GroupManagersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** Binding a screen to a place (SelectBindPlaceFragment). */
    public static Intent createBindIntent(Context context, String text, String extensionJson, String status) {
        Intent intent = intentFor(context, SelectBindPlaceFragment.class);
        intent.putExtra("text", text);
        intent.putExtra("extension_json", extensionJson);
        intent.putExtra("status", status);
        return intent;
    }

    /** Picking a v-screen position of a group (VBookPositionListFragment); the pick comes back under "text". */
    public static Intent createSelectIntent(Context context, String groupNumber) {
        Intent intent = intentFor(context, VBookPositionListFragment.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Giving a reading task on a scanned book (PublishReadTaskFragment). */
    public static Intent newBookNextStepIntent(Context context, String text, String groupId, String groupNumber,
                                               String groupName, String messageType) {
        Intent intent = intentFor(context, PublishReadTaskFragment.class);
        intent.putExtra("text", text);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Editing a scanned book (BookDetailFragment). */
    public static Intent newBookEditIntent(Context context, String text) {
        Intent intent = intentFor(context, BookDetailFragment2.class);
        intent.putExtra("text", text);
        return intent;
    }

    /** Picking groups (SelectShareGroupFragment). */
    public static Intent createGroupPickerIntent(Context context, String groupNumber, boolean selectAll) {
        Intent intent = intentFor(context, SelectShareGroupFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_all", selectAll);
        return intent;
    }

    /** Forwarding to groups (SelectGroupsToForwardFragment). */
    public static Intent newIntentForModule(Context context, String groupId, String groupNumber, String groupName,
                                            String groupType, String msgType) {
        Intent intent = intentFor(context, SelectGroupsToForwardFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("msg_type", msgType);
        return intent;
    }

    /** A template's preview (TemplateListDetailFragment). */
    public static Intent getTemplatePreviewIntent(Context context, String templateId, String text,
                                                  String messageType) {
        Intent intent = intentFor(context, TemplateListDetailFragment.class);
        intent.putExtra("template_id", templateId);
        intent.putExtra("text", text);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Entering a link (EditSingleTextFragment, which hands it back under "text"). */
    public static Intent newUrlInputIntent(Context context) {
        return intentFor(context, EditSingleTextFragment.class);
    }

    /** Picking a chapter (SelectChapterFragment). */
    public static Intent newChapterIntent(Context context, String groupNumber, String groupName, String versionId,
                                          String messageType, String gradeId, String subjectId) {
        Intent intent = intentFor(context, SelectChapterFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("version_id", versionId);
        intent.putExtra("message_type", messageType);
        intent.putExtra("grade_id", gradeId);
        intent.putExtra("subject_id", subjectId);
        return intent;
    }

    /** Picking questions (JoinQuestionFragment). */
    public static Intent newQuestionListIntent(Context context, ArrayList<String> text, String categoryId,
                                               String groupNumber) {
        Intent intent = intentFor(context, JoinQuestionFragment.class);
        intent.putStringArrayListExtra("text", text);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A questionnaire encouragement (1032) rated for its first person (TeacherEncourageFragment). */
    public static Intent newApprovalDetailIntent(Context context, String title, String msgId, String subTitle,
                                                 String groupId, String categoryId, Uri groupIcon) {
        Intent intent = intentFor(context, TeacherEncourageFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("sub_title", subTitle);
        intent.putExtra("group_number", groupId);
        intent.putExtra("contact_id", categoryId);
        intent.putExtra("content_uri", groupIcon);
        return intent;
    }

    /** A weekly plan (PlanDetailFragment). */
    public static Intent newWeeklyPlanIntent(Context context, String groupId, String groupNumber, String msgId) {
        Intent intent = intentFor(context, PlanDetailFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** A notice (ViewMessageFragment). */
    public static Intent newNotifyIntent(Context context, String groupId, String msgId, String type) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("type", type);
        return intent;
    }

    /** An unread notice (ViewMessageFragment). */
    public static Intent newUnreadNotifyIntent(Context context, String msgId, String groupId) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    /** A draft (ViewMessageFragment). */
    public static Intent newDraftDetailIntent(Context context, String type) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("type", type);
        return intent;
    }

    /** A receipt (ViewMessageFragment). */
    public static Intent newReceiptDetailIntent(Context context, String msgId, String groupId) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    /** The progress of a shared to-do (TodoProgressFragment). */
    public static Intent newDoTogetherIntent(Context context, String groupId, String groupNumber, String msgId) {
        Intent intent = intentFor(context, TodoProgressFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** A message (ViewMessageFragment). */
    public static Intent newViewMessageIntent(Context context, String type, String groupId, String groupNumber,
                                              Uri groupIcon, String msgId, int fromWhere) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("type", type);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_icon", groupIcon);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("from_where", fromWhere);
        return intent;
    }

    /** A cheer (ViewMessageFragment). */
    public static Intent newCheerIntent(Context context, String type, String groupId, String groupName,
                                        String groupNumber, String msgId) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("type", type);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** The messages found (SearchMessageFragment). */
    public static Intent newSearchResultIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** A member's messages found (SearchMessageFragment). */
    public static Intent newSearchResultIntent(Context context, SearchMessageFragment.SearchOptions options,
                                               String contactId, String title) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", title);
        return intent;
    }

    /** A class performance (ViewMessageFragment). */
    public static Intent newClassPerformanceIntent(Context context, String msgId, String groupId) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    /** A homework message's summary (HomeworkSummaryPageFragment). */
    public static Intent newClassPerformanceDetailIntent(Context context, String msgId, String groupId,
                                                         String groupNumber) {
        Intent intent = intentFor(context, HomeworkSummaryPageFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", "1002");
        return intent;
    }

    /** A cloud-class lesson (1073) and its items (VcMessageDetailFragment2). */
    public static Intent newVoteIntent(Context context, String groupId, String msgId, boolean forceReload,
                                       String fromUserName, String fromUserAvatar, String categoryName, int fromWhere,
                                       String groupNumber, String type, String groupName, String text,
                                       String anonymous) {
        Intent intent = intentFor(context, VcMessageDetailFragment2.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("from_vc_list", forceReload);
        intent.putExtra("from_user_name", fromUserName);
        intent.putExtra("from_user_avatar", fromUserAvatar);
        intent.putExtra("chapter_name", categoryName);
        intent.putExtra("from_where", fromWhere);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", type);
        intent.putExtra("group_name", groupName);
        intent.putExtra("text", text);
        intent.putExtra("message_type", anonymous);
        return intent;
    }

    /** Replying to a message (CommitReplyFragment). */
    public static Intent newReplyIntent(Context context, String groupId, String groupNumber, String msgId,
                                        String title, String fromUserId) {
        Intent intent = intentFor(context, CommitReplyFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("title", title);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        return intent;
    }

    /** A teacher's remark (1075), answered by reading aloud (VoiceAnswerFragment). */
    public static Intent newTeacherRemarkIntent(Context context, String msgId, String type, String groupId,
                                                String groupNumber, String groupName, Uri groupIcon) {
        Intent intent = intentFor(context, VoiceAnswerFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_type", type);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_icon", groupIcon);
        return intent;
    }

    /** A sign-in (SignInHistoryFragment). */
    public static Intent newSignInIntent(Context context, String type, String groupId, String groupName,
                                         String groupNumber, String msgId) {
        Intent intent = intentFor(context, SignInHistoryFragment.class);
        intent.putExtra("type", type);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** Archive settings (SettingFragment). */
    public static Intent newArchiveSettingIntent(Context context, String groupId, String groupNumber, String msgId) {
        Intent intent = intentFor(context, SettingFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** A plan (PlanDetailFragment). */
    public static Intent newPlanIntent(Context context, String msgId) {
        Intent intent = intentFor(context, PlanDetailFragment.class);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** A summary (SummaryFragment). */
    public static Intent newSummaryIntent(Context context, String msgId, String groupId, String groupNumber,
                                          String fromUserId, Uri groupIcon, String id) {
        Intent intent = intentFor(context, SummaryFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        intent.putExtra("group_icon", groupIcon);
        intent.putExtra("id", id);
        return intent;
    }

    /** Answering a questionnaire (QuestionnaireAnswerFragment). */
    public static Intent newQuestionnaireIntent(Context context, String msgId, String type, String groupId,
                                                String groupNumber, String groupName) {
        Intent intent = intentFor(context, QuestionnaireAnswerFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("type", type);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A health report (ViewMessageFragment). */
    public static Intent newHealthReportIntent(Context context, String msgId, String type, String groupId,
                                               String groupNumber, String groupName, String parentId) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("type", type);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("parent_id", parentId);
        return intent;
    }

    /** A commuter record (PublishCommuterFragment). */
    public static Intent newCommuterIntent(Context context, String type, String groupId, String groupNumber,
                                           String groupName, String detailType) {
        Intent intent = intentFor(context, PublishCommuterFragment.class);
        intent.putExtra("type", type);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", detailType);
        return intent;
    }

    /** Answering a question message (JoinQuestionFragment). */
    public static Intent newAnswerIntent(Context context, String groupId, String groupNumber, String msgId,
                                         String type) {
        Intent intent = intentFor(context, JoinQuestionFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("message_type", type);
        return intent;
    }

    /** A logistics message (ViewMessageFragment). */
    public static Intent newLogisticsIntent(Context context, String type, String groupId, String groupName,
                                            String groupNumber, String msgId) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("type", type);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** An enrolment (PublishEnrollFragment). */
    public static Intent newEnrollIntent(Context context, String msgId) {
        Intent intent = intentFor(context, PublishEnrollFragment.class);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** A disinfection record (ViewMessageFragment). */
    public static Intent newDisinfectionIntent(Context context, String groupId, String unused1, String unused2,
                                               String type, String unused4, String unused5, String msgId, int mode) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("type", type);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("mode", mode);
        return intent;
    }

    /** A subject measurement, viewed by its message (PublishSujectMesurementActivity; type 3 views). */
    public static Intent newLeaveIntent(Context context, String msgId, int type, String groupId, String title) {
        Intent intent = PublishSujectMesurementActivity.createIntent(context, null, type, groupId);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("extention", title);
        return intent;
    }

    /** An exam arrangement: its rooms and tables (TestingArrangeFragment3, named TestingArrangeFragment). */
    public static Intent newExamArrangeIntent(Context context, String msgId, String groupNumber) {
        Intent intent = intentFor(context, TestingArrangeFragment3.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A group's ratings of a day, list 104901 (OblaNoFragment). */
    public static Intent newAutoClockIntent(Context context, String type, String groupId) {
        Intent intent = intentFor(context, OblaNoFragment.class);
        intent.putExtra("type", type);
        intent.putExtra("group_number", groupId);
        return intent;
    }

    /** A term appraisal's statistics (TeacherAppraisalStatisticsFragment). */
    public static Intent newTermPraiseIntent(Context context, String msgId, String fromUserId, String extensionJson,
                                             String groupId) {
        Intent intent = intentFor(context, app.appraisal.TeacherAppraisalStatisticsFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("userId", fromUserId);
        intent.putExtra("extension_json", extensionJson);
        intent.putExtra("group_number", groupId);
        return intent;
    }

    /** An appraisal's analysis for its sender (TeacherAppraisalAnalyzeFragment). */
    public static Intent newPraiseListIntent(Context context, String msgId, String fromUserId, String groupNumber) {
        Intent intent = intentFor(context, app.appraisal.TeacherAppraisalAnalyzeFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Reviews found (SearchMessageFragment). */
    public static Intent newReviewIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** A bid (ViewMessageFragment). */
    public static Intent newBidIntent(Context context, String type, String groupId, String groupNumber,
                                      String groupName) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("group_type", type);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A message's detail (ViewMessageFragment). */
    public static Intent newDetailIntent(Context context, String groupNumber, String groupId, String msgId,
                                         String fromUserId, String groupName) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A dictation's answer sheet (DictationAnswerFragment): its questions are the message's extension type. */
    public static Intent newApprovalProcessIntent(Context context, String type, String groupId, String groupNumber,
                                                  String groupName, String detailType, String approvalType,
                                                  String extensionType, String msgId) {
        Intent intent = intentFor(context, DictationAnswerFragment.class);
        intent.putExtra("group_type", type);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", detailType);
        intent.putExtra("type", approvalType);
        intent.putExtra("extension_json", extensionType);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** A draft (ViewMessageFragment). */
    public static Intent newDraftIntent(Context context, String msgId, String groupId, String groupNumber,
                                        String type) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("type", type);
        return intent;
    }

    /** Filling in a form under its message (PublicClassNewEvaluateFragment). */
    public static Intent newFillFormIntent(Context context, String templateId, String msgId, String groupId,
                                           String groupNumber, String type, boolean isEdit, int fromWhere,
                                           String messageType, String groupName) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.PublicClassNewEvaluateFragment.class);
        intent.putExtra("template_id", templateId);
        intent.putExtra("parent_id", msgId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", type);
        intent.putExtra("is_edit", isEdit);
        intent.putExtra("from_where", fromWhere);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A form's results: the answers (1193) sent to the form (msgId) in its group (PublicClassDetailMessageFragment). */
    public static Intent newFormResultIntent(Context context, String groupType, String groupId, String groupName,
                                             String groupNumber, int fromWhere, String templateId, String anonymous,
                                             String keys, String fromUserId, String msgId, String type,
                                             String contactId) {
        SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber,
                groupType, groupName);
        options.addFlag(7);
        options.setMsgId(msgId);
        options.setMsgType(type);
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.PublicClassDetailMessageFragment.class);
        intent.putExtra("options", options.toJson());
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("template_id", templateId);
        intent.putExtra("parent_id", msgId);
        intent.putExtra("class_speak_teacher_id", contactId);
        intent.putExtra("class_is_open_anonymous", "1".equals(anonymous));
        return intent;
    }

    /** Collected data (ClockDataCollectionFragment). */
    public static Intent newCollectIntent(Context context, String json, String groupId, String groupNumber,
                                          String text, String type) {
        Intent intent = intentFor(context, ClockDataCollectionFragment.class);
        intent.putExtra("json", json);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("text", text);
        intent.putExtra("type", type);
        return intent;
    }

    /** An access control record (ViewMessageFragment). */
    public static Intent newAccessControlIntent(Context context, String type, String groupId, String groupName,
                                                String groupNumber) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("type", type);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A notice (ViewMessageFragment). */
    public static Intent newNoticeIntent(Context context, String type, String groupId, String groupName,
                                         String groupNumber, String msgId, boolean forceReload, Uri groupIcon,
                                         boolean my) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("type", type);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("force_reload", forceReload);
        intent.putExtra("group_icon", groupIcon);
        intent.putExtra("my", my);
        return intent;
    }

    /** The first classes found (SearchMessageFragment). */
    public static Intent newFirstClassIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** A member's page (PersonInfoFragment). */
    public static Intent createPersonInfoIntent(Context context, String contactId, String groupNumber, String title,
                                                boolean fromPersonSpace) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("from_person_space", fromPersonSpace);
        return intent;
    }

    /** Editing a course group's field, 2 time, 3 place, 4 introduction (EditGroupInfoFieldFragment's course path). */
    public static Intent editCourseIntent(Context context, int type, String groupId, String groupNumber,
                                          boolean editable) {
        Intent intent = intentFor(context, EditGroupInfoFieldFragment.class);
        intent.putExtra("type", type);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("update_course_info ", editable);
        return intent;
    }

    /** Editing a field of a group's info (EditGroupInfoFieldFragment). */
    public static Intent editGroupInfoIntent(Context context, int type, String groupId, String groupNumber) {
        Intent intent = intentFor(context, EditGroupInfoFieldFragment.class);
        intent.putExtra("type", type);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A group's managers (GroupManagersFragment). */
    public static Intent managersIntent(Context context, String groupId, String groupNumber, String groupName,
                                        String groupType) {
        Intent intent = intentFor(context, GroupManagersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** Binding a group to a campus (SelectCampusFragment). */
    public static Intent bindCampusIntent(Context context, String groupId, String groupNumber, String title,
                                          int type) {
        Intent intent = intentFor(context, SelectCampusFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        return intent;
    }

    /** A campus (SelectCampusFragment). */
    public static Intent campusInfoIntent(Context context, String groupId, String title) {
        Intent intent = intentFor(context, SelectCampusFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("title", title);
        return intent;
    }

    /** A group's settings (GroupInfoFragment). */
    public static Intent groupSettingIntent(Context context, String groupId, String groupNumber, String groupName,
                                            String groupType) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A course group's columns (AddCourseColumnFragment). */
    public static Intent groupColumnIntent(Context context, String groupId, String groupNumber, String title,
                                           String text, boolean editable) {
        Intent intent = intentFor(context, AddCourseColumnFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("editable", editable);
        return intent;
    }

    /** Adding a course (AddCourseFragment). */
    public static Intent getAddCourseIntent(Context context) {
        return intentFor(context, AddCourseFragment.class);
    }

    /** Joining a course (MyJoinedCourseListFragment). */
    public static Intent getJoinCourseIntent(Context context) {
        return intentFor(context, MyJoinedCourseListFragment.class);
    }

    /** A course's resources (CourseCategoryFragment: its chapters). */
    public static Intent getCourseResourceIntent(Context context, String groupId, String groupNumber,
                                                 String groupName, String groupType, String courseType,
                                                 String courseNumber, String courseName, String messageType,
                                                 String resourceModel, ArrayList<String> selectedIdsIn) {
        Intent intent = intentFor(context, CourseCategoryFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("course_type", courseType);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("course_name", courseName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("resource_model", resourceModel);
        intent.putStringArrayListExtra("selected_ids_in", selectedIdsIn);
        return intent;
    }

    /** A course's messages (VcLibMessageFragment). */
    public static Intent getCourseIntent(Context context, String groupId, String groupNumber, String groupName,
                                         String groupType, String courseType, String categoryId, String courseNumber,
                                         String courseName, String messageType) {
        Intent intent = intentFor(context, VcLibMessageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("course_type", courseType);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("course_name", courseName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Editing a field of a subscription account (EditGroupInfoFieldFragment). */
    public static Intent createEditSubscriberInfoIntent(Context context, int type, String groupId,
                                                        String groupNumber) {
        Intent intent = intentFor(context, EditGroupInfoFieldFragment.class);
        intent.putExtra("type", type);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A group's settings (GroupInfoFragment). */
    public static Intent createGroupSettingIntent(Context context, String groupId, String groupNumber,
                                                  String groupName, String groupType) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A group's managers (GroupManagersFragment). */
    public static Intent createManagersIntent(Context context, String groupId, String groupNumber, String title,
                                              String groupType) {
        Intent intent = intentFor(context, GroupManagersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A course's scores, as a web page (WebPageFragment). */
    public static Intent newQueryIntent(Context context, String categoryId, String pageTitle, String pageUrl) {
        Intent intent = intentFor(context, WebPageFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("page_title", pageTitle);
        intent.putExtra("page_url", pageUrl);
        return intent;
    }

    /** A category (SelectCategoryFragment). */
    public static Intent newCategoryIntent(Context context, String title, String categoryId) {
        Intent intent = intentFor(context, SelectCategoryFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("category_id", categoryId);
        return intent;
    }

    /** Picking a dictionary category (SelectCategoryBaseFragment). */
    public static Intent newCategoryIntent(Context context, String groupNumber, String messageType, String type,
                                           String categoryName) {
        Intent intent = intentFor(context, SelectCategoryBaseFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        intent.putExtra("category_type", type);
        intent.putExtra("category_name", categoryName);
        return intent;
    }

    /** Rating an item (ClassCategoryRatingFragment). */
    public static Intent newRatingItemIntent(Context context, String categoryId, String title, String groupNumber,
                                             String ratingType, String parentId) {
        Intent intent = intentFor(context, ClassCategoryRatingFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("title", title);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("ratingType", ratingType);
        intent.putExtra("parent_id", parentId);
        return intent;
    }

    /** Listening to an accompaniment, given as its media's JSON (PreListenAccompanimentFragment). */
    public static Intent createMediaPlayIntent(Context context, String medias) {
        Intent intent = intentFor(context, PreListenAccompanimentFragment.class);
        intent.putExtra("text", medias);
        return intent;
    }

    /** A member's page (PersonInfoFragment). */
    public static Intent createPersonIntent(Context context, String contactId, String groupNumber, String title,
                                            boolean fromPersonSpace) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("from_person_space", fromPersonSpace);
        return intent;
    }

    /** A person's posts in a group (PersonSpaceFragment). */
    public static Intent createMediaIntent(Context context, String contactId, String groupNumber, String fullName,
                                           String phone, String title, String type, String role) {
        Intent intent = intentFor(context, PersonSpaceFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", fullName);
        intent.putExtra("phone", phone);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        intent.putExtra("role", role);
        return intent;
    }

    /** Searching customers (CustomerSearchFragment). */
    public static Intent createCustomIntent(Context context) {
        return intentFor(context, CustomerSearchFragment.class);
    }

    /** A member's card (PersonInfoFragment). */
    public static Intent createPersonCardIntent(Context context, String contactId, String groupId, String title,
                                                boolean fromPersonSpace) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupId);
        intent.putExtra("title", title);
        intent.putExtra("from_person_space", fromPersonSpace);
        return intent;
    }

    /** Editing a member's info in a screen given by class. */
    public static Intent createEditInfoIntent(Context context, String relationId, String groupId, String contactId,
                                              String title, String userType, String type,
                                              Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("relation_id", relationId);
        intent.putExtra("group_number", groupId);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("text", title);
        intent.putExtra("type", userType);
        intent.putExtra("group_type", type);
        return intent;
    }

    /** A member's scores, as a web page (WebPageFragment). */
    public static Intent createScoreWebIntent(Context context, String groupId, String pageTitle, String pageUrl) {
        Intent intent = intentFor(context, WebPageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("page_title", pageTitle);
        intent.putExtra("page_url", pageUrl);
        return intent;
    }

    /** A student's record (StudentRecordFragment). */
    public static Intent createStudentRecordIntent(Context context, String contactId, String contactName, String text,
                                                   String role) {
        Intent intent = intentFor(context, StudentRecordFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("contact_name", contactName);
        intent.putExtra("text", text);
        intent.putExtra("role", role);
        return intent;
    }

    /** A member's medals (MedalListFragment). */
    public static Intent createMedalIntent(Context context, String contactId, String title, String groupId) {
        Intent intent = intentFor(context, MedalListFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", title);
        intent.putExtra("group_number", groupId);
        return intent;
    }

    /** A teacher's job (AddTeacherInfoFragment, select type 1). */
    public static Intent newTeacherInfoIntent(Context context) {
        Intent intent = intentFor(context, AddTeacherInfoFragment.class);
        intent.putExtra("select_type", 1);
        return intent;
    }

    /** A teacher's record (TeacherBaseInfoFragment). */
    public static Intent newTeacherRecordIntent(Context context) {
        return intentFor(context, TeacherBaseInfoFragment.class);
    }

    /** A teacher's development records (TeacherDevTableFragment). */
    public static Intent newRecordTypeIntent(Context context, String startTime, String endTime, String unused2,
                                             int selectType, boolean history, String paramsId) {
        Intent intent = intentFor(context, TeacherDevTableFragment.class);
        intent.putExtra("start_time", startTime);
        intent.putExtra("end_time", endTime);
        intent.putExtra("select_type", selectType);
        intent.putExtra("history", history);
        intent.putExtra("paramsId", paramsId);
        return intent;
    }

    /** A teacher's development summary (TeacherDevelopmentFragment). */
    public static Intent newTeacherSummaryIntent(Context context) {
        return intentFor(context, TeacherDevelopmentFragment.class);
    }

    /** Pushing model essays: a course picked to bind to the school (SelectMyCourseListFragment). */
    public static Intent createModelPushIntent(Context context, String groupId, String groupNumber, String groupName,
                                               String groupType, String messageType) {
        Intent intent = intentFor(context, SelectMyCourseListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A course's detail (CourseInfoDetailFragment). */
    public static Intent createCourseDetailIntent(Context context, String groupId, String groupNumber,
                                                  String groupName, String groupType, String type, String parentId,
                                                  String courseNumber, String courseName, String messageType) {
        Intent intent = intentFor(context, CourseInfoDetailFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("type", type);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("course_name", courseName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Entering a link (EditSingleTextFragment, which hands it back under "text"). */
    public static Intent createAddUrlIntent(Context context) {
        return intentFor(context, EditSingleTextFragment.class);
    }

    /** Who read a resource (ReadMemberFragment). */
    public static Intent createResourceReadIntent(Context context, String groupNumber, String msgId,
                                                  String contactId) {
        Intent intent = intentFor(context, ReadMemberFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("contact_id", contactId);
        return intent;
    }

    /** A member's evaluation (EvaluateResultFragment). */
    public static Intent createEvaluateIntent(Context context, String contactId, String title, String groupId,
                                              String groupNumber, String groupName) {
        Intent intent = intentFor(context, EvaluateResultFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", title);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Evaluating a course message (PublishEvaluateFragment). */
    public static Intent createEvaluateIntent(Context context, String templateId, String msgId, String groupNumber,
                                              String groupName, String messageType, boolean fromVc, int text,
                                              String groupId, String groupType) {
        Intent intent = intentFor(context, PublishEvaluateFragment.class);
        intent.putExtra("template_id", templateId);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("from_vc", fromVc);
        intent.putExtra("text", text);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A question (AddQuestionFragment). */
    public static Intent createQuestionIntent(Context context, String text, boolean showImageIcon, int position) {
        Intent intent = intentFor(context, AddQuestionFragment.class);
        intent.putExtra("text", text);
        intent.putExtra("show_image_icon", showImageIcon);
        intent.putExtra("position", position);
        return intent;
    }

    /** Evaluating a student (EvaluateStudentMedalFragment). */
    public static Intent buildEvaluateStudentIntent(Context context, String groupNumber, String messageType,
                                                    String msgId, String contactId, boolean isMedal, int type,
                                                    String title) {
        Intent intent = intentFor(context, EvaluateStudentMedalFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("messaeg_from_user_id", contactId);
        intent.putExtra("is_medal", isMedal);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        return intent;
    }

    /** A school's info (SchoolInfoFragment). */
    public static Intent buildType5DetailIntent(Context context, String groupId, String groupName) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.SchoolInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A group's info (GroupInfoFragment). */
    public static Intent buildGroupDetailIntent(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Picking a taught subject (SelectSubjectFragment). */
    public static Intent createMetaDataIntent(Context context, String groupNumber, String type, String subjectId,
                                              String subjectName) {
        Intent intent = intentFor(context, SelectSubjectFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("category_type", type);
        intent.putExtra("subject_id", subjectId);
        intent.putExtra("subject_name", subjectName);
        return intent;
    }

    /** A student's growth evaluation (EvaluateResultFragment). */
    public static Intent createGrowEvaluateIntent(Context context, String groupNumber, String contactId, String title,
                                                  String messageType, String metaCode, String metaTitle, String text,
                                                  int type) {
        Intent intent = intentFor(context, EvaluateResultFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", title);
        intent.putExtra("message_type", messageType);
        intent.putExtra("meta_code", metaCode);
        intent.putExtra("meta_title", metaTitle);
        intent.putExtra("text", text);
        intent.putExtra("type", type);
        return intent;
    }

    /** A school's info (WaitSchoolInfoFragment). */
    public static Intent createHomeSchoolInfoIntent(Context context, String groupId, String groupNumber,
                                                    String groupType) {
        Intent intent = intentFor(context, WaitSchoolInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A group's info (GroupInfoFragment). */
    public static Intent createGroupProfileIntent(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A group's ranking (EvaluationRankFragment). */
    public static Intent createRankingIntent(Context context, String groupId, String groupNumber, String groupName,
                                             String groupType) {
        Intent intent = intentFor(context, EvaluationRankFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A group's vitality (SummaryLeaderboardFragment). */
    public static Intent createVitalityIntent(Context context, String appName, String groupName, String groupId,
                                              String messageType, String groupNumber, String groupType) {
        Intent intent = intentFor(context, SummaryLeaderboardFragment.class);
        intent.putExtra("app_name", appName);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_id", groupId);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A group's topics (TopicListFragment). */
    public static Intent createTopicIntent(Context context, String groupId, String groupNumber, String groupName,
                                           String groupType) {
        Intent intent = intentFor(context, TopicListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A group's images (GroupImagesFragment). */
    public static Intent createImagesIntent(Context context, String groupId, String groupNumber, String groupName,
                                            String groupType) {
        Intent intent = intentFor(context, GroupImagesFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A class's groups (ClassGroupListFragment). */
    public static Intent createClassGroupIntent(Context context, String groupNumber, String groupId,
                                                String groupName) {
        Intent intent = intentFor(context, ClassGroupListFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Class rating (OblaNoMainFragment). */
    public static Intent createOblaNoIntent(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, OblaNoMainFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** The user's courses (MyCourseListFragment). */
    public static Intent createCourseIntent(Context context) {
        return intentFor(context, MyCourseListFragment.class);
    }

    /** A group's courses (MyCourseListFragment). */
    public static Intent createCourseIntent(Context context, String groupId, String groupNumber, String groupName,
                                            String groupType) {
        Intent intent = intentFor(context, MyCourseListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A school's app center (SchoolAppCenterFragment). */
    public static Intent createSchoolAppCenterIntent(Context context, String groupId, String groupNumber,
                                                     String groupType, String groupName) {
        Intent intent = intentFor(context, SchoolAppCenterFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A group's app center (SchoolAppCenterFragment). */
    public static Intent createAppCenterIntent(Context context, String groupId, String groupNumber, String groupName,
                                               String groupType) {
        Intent intent = intentFor(context, SchoolAppCenterFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A group's apps (SchoolAppCenterFragment). */
    public static Intent createAppHomeIntent(Context context, String groupId, String groupNumber, String groupType,
                                             String groupName) {
        Intent intent = intentFor(context, SchoolAppCenterFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** An app's messages in a group (GroupMessageListFragment). */
    public static Intent createAppIntent(Context context, String appName, String groupName, String groupId,
                                         String messageType, String groupNumber, String groupType) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
        intent.putExtra("app_name", appName);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_id", groupId);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** An app's managers (AppManagersFragment). */
    public static Intent createManagerAppIntent(Context context, String appTitle, String groupNumber,
                                                String groupName) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.AppManagersFragment.class);
        intent.putExtra("app_title", appTitle);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Searching messages with the given options (SearchMessageFragment). */
    public static Intent createSearchOptionsIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** An app's messages in a group (GroupMessageListFragment). */
    public static Intent createAppWithTitleIntent(Context context, String groupId, String groupNumber,
                                                  String groupName, String appName) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("app_name", appName);
        return intent;
    }

    /** A related app's messages (GroupMessageListFragment). */
    public static Intent createRelatedAppIntent(Context context, String groupId, String groupNumber, String groupName,
                                                String groupType, String messageType) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A linked app's messages (GroupMessageListFragment). */
    public static Intent createLinkedAppIntent(Context context, String groupId, String groupNumber, String groupName,
                                               String groupType, String messageType) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Searching templates (TemplateListFragment). */
    public static Intent createSearchTemplateIntent(Context context, String groupId, String groupNumber,
                                                    String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, TemplateListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Searching models (ViotModelFragment). */
    public static Intent createSearchModelIntent(Context context, String groupId, String groupNumber,
                                                 String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, ViotModelFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A group's apps (SelectAppFragment). */
    public static Intent createGroupAppIntent(Context context, String groupId, String groupNumber, String groupName,
                                              String groupType) {
        Intent intent = intentFor(context, SelectAppFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** An app's messages in a group (GroupMessageListFragment). */
    public static Intent createAppListIntent(Context context, String groupId, String groupNumber, String groupName,
                                             String groupType, String messageType, String appName) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        intent.putExtra("app_name", appName);
        return intent;
    }

    /** An app's managers (AppManagersFragment). */
    public static Intent createAppManageIntent(Context context, String appTitle, String groupName, String groupId,
                                               String messageType, String groupNumber, String groupType) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.AppManagersFragment.class);
        intent.putExtra("app_title", appTitle);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_id", groupId);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** An app's settings (SettingEntryFragment). */
    public static Intent createAppDetailIntent(Context context, String appName, String groupName, String groupId,
                                               String messageType, String groupNumber, String groupType) {
        Intent intent = intentFor(context, SettingEntryFragment.class);
        intent.putExtra("app_name", appName);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_id", groupId);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A leaderboard (SummaryLeaderboardFragment). */
    public static Intent createLeaderboardIntent(Context context, String groupId, String groupNumber,
                                                 String groupName, String groupType, String subGroupId,
                                                 String title) {
        Intent intent = intentFor(context, SummaryLeaderboardFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("sub_group_id", subGroupId);
        intent.putExtra("title", title);
        return intent;
    }

    /** The history found (SearchMessageFragment). */
    public static Intent createHistoryIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** A member's screen given by class. */
    public static Intent createMemberIntent(Context context, String contactId, String groupId, String relationId,
                                            String title, String userType, String type,
                                            Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("relation_id", relationId);
        intent.putExtra("title", title);
        intent.putExtra("user_type", userType);
        intent.putExtra("type", type);
        return intent;
    }

    /** Joining a course (MyJoinedCourseListFragment). */
    public static Intent newJoinIntent(Context context) {
        return intentFor(context, MyJoinedCourseListFragment.class);
    }

    /** Adding a course (AddCourseFragment). */
    public static Intent newAddCourseIntent(Context context) {
        return intentFor(context, AddCourseFragment.class);
    }

    /** Adding a course (AddCourseFragment). */
    public static Intent newAddCourseIntent(Context context, String groupNumber, String messageType) {
        Intent intent = intentFor(context, AddCourseFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** The courses found (SearchCourseFragment). */
    public static Intent courseSearchResult(Context context, String text, String rangeName5, String rangeName7,
                                            String rangeName8, String rangeId5, String rangeId7, String rangeId8) {
        Intent intent = intentFor(context, SearchCourseFragment.class);
        intent.putExtra("text", text);
        intent.putExtra("range_name5", rangeName5);
        intent.putExtra("range_name7", rangeName7);
        intent.putExtra("range_name8", rangeName8);
        intent.putExtra("range_id5", rangeId5);
        intent.putExtra("range_id7", rangeId7);
        intent.putExtra("range_id8", rangeId8);
        return intent;
    }

    /** Applying to join a group (ApplyJoinClassFragment). */
    public static Intent joinGroup(Context context, GroupInfo text) {
        Intent intent = intentFor(context, ApplyJoinClassFragment.class);
        return putGroupExtras(intent, text.getIdText(), text.getGroupId(), text.getName(), text.getType());
    }

    /** A found school to certify the group with (SearchGroupInfoFragment). */
    public static Intent newGroupAuthIntent(Context context, String groupId, String groupNumber, String groupName,
                                            int selectType, SchoolResponse.School text) {
        Intent intent = intentFor(context, SearchGroupInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("select_type", selectType);
        putJson(intent, "text", text);
        return intent;
    }

    /** A member's shows (VShowSubscriberFragment). */
    public static Intent createVShowIntent(Context context, String groupId, String groupNumber, String groupName,
                                           String groupType, String contactId, String title) {
        Intent intent = intentFor(context, VShowSubscriberFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", title);
        return intent;
    }

    /** A record of a teacher's resume: education (7, AddTeacherEducationBgFragment) or work (8, AddWorkExperienceFragment). */
    public static Intent createResumeIntent(Context context, int type, String text) {
        Intent intent = intentFor(context, type == 8 ? AddWorkExperienceFragment.class : AddTeacherEducationBgFragment.class);
        intent.putExtra("select_type", type);
        intent.putExtra("text", text);
        return intent;
    }

    /** A pushed example or notice as its sender or a teacher manages it (PraxisTeacherFragment). */
    public static Intent newPushManageIntent(Context context, String msgId, String groupNumber) {
        Intent intent = intentFor(context, PraxisTeacherFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Who got a pushed message (ReadMemberFragment). */
    public static Intent newPushResultIntent(Context context, String msgId, String groupNumber) {
        Intent intent = intentFor(context, ReadMemberFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A question (AddQuestionFragment). */
    public static Intent newQuestionIntent(Context context, String text, boolean showImageIcon, int position) {
        Intent intent = intentFor(context, AddQuestionFragment.class);
        intent.putExtra("text", text);
        intent.putExtra("show_image_icon", showImageIcon);
        intent.putExtra("position", position);
        return intent;
    }

    /** A found school to belong to (SearchBelongGroupInfoFragment). */
    public static Intent schoolBelongDetail(Context context, String groupId, String groupNumber, String groupName,
                                            int type, SchoolResponse.School text) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.SearchBelongGroupInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("select_type", type);
        putJson(intent, "text", text);
        return intent;
    }

    /** Picking grades to push to (ReadWorkPushGradeFragment). */
    public static Intent selectPushGrades(Context context, String groupNumber, ArrayList<String> json) {
        Intent intent = intentFor(context, ReadWorkPushGradeFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putStringArrayListExtra("push_set_grade_id", json);
        return intent;
    }

    /** Picking weeks to push in (SelectStrideWeekCourseFragment). */
    public static Intent selectPushWeek(Context context, String jsonString) {
        Intent intent = intentFor(context, SelectStrideWeekCourseFragment.class);
        intent.putExtra("json_string", jsonString);
        return intent;
    }

    /** A read course's sections (ReadCourseListDetailFragment). */
    public static Intent readCourseSectionList(Context context, String courseId, String messageType,
                                               String courseNumber, String courseName) {
        Intent intent = intentFor(context, ReadCourseListDetailFragment.class);
        intent.putExtra("course_id", courseId);
        intent.putExtra("message_type", messageType);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("course_name", courseName);
        return intent;
    }

    /** A read course section (ReadCourseListDetailFragment). */
    public static Intent readCourseSectionDetail(Context context, String courseId, String groupNumber,
                                                 String courseName) {
        Intent intent = intentFor(context, ReadCourseListDetailFragment.class);
        intent.putExtra("course_id", courseId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("course_name", courseName);
        return intent;
    }

    /** A college course (CourseDetailInfoFragment). */
    public static Intent courseDetailIntent(Context context, String courseDetailId, String categoryId, String title) {
        Intent intent = intentFor(context, CourseDetailInfoFragment.class);
        intent.putExtra("course_detail_id", courseDetailId);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("title", title);
        return intent;
    }

    /** A category's item settings, its place's address (IpAddressEditFragment). */
    public static Intent createCategorySettingIntent(Context context, String groupId, String groupNumber,
                                                     String gradeName, String data) {
        Intent intent = intentFor(context, IpAddressEditFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("text", data);
        return intent;
    }

    /** Picking the school a course belongs to (SelectSchoolInfoFragment). */
    public static Intent courseAttributeIntent(Context context) {
        return intentFor(context, SelectSchoolInfoFragment.class);
    }

    /** Picking a dictionary category (SelectCategoryBaseFragment). */
    public static Intent buildCategoryListIntent(Context context, String categoryId, String categoryName,
                                                 String groupNumber, boolean selectDefault, int titleRes,
                                                 String messageType) {
        Intent intent = intentFor(context, SelectCategoryBaseFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_default", selectDefault);
        intent.putExtra("title_resource_id", titleRes);
        intent.putExtra("category_type", messageType);
        return intent;
    }

    /** Picking a teacher's base info from a dictionary (TeacherBaseInfoSelectFragment). */
    public static Intent createDictIntent(Context context, String messageType, int titleRes, long categoryId) {
        Intent intent = intentFor(context, TeacherBaseInfoSelectFragment.class);
        intent.putExtra("category_type", messageType);
        intent.putExtra("title_resource_id", titleRes);
        intent.putExtra("id", categoryId);
        return intent;
    }

    /** A message being published, to preview (ViewMessageFragment). */
    public static Intent createMessageIntent(Context context, Message text) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        putJson(intent, "text", text);
        return intent;
    }

    /** A found group's detail (SearchGroupInfoFragment). */
    public static Intent createGroupDetailIntent(Context context, String id, String groupId, String groupName,
                                                 String logo) {
        Intent intent = intentFor(context, SearchGroupInfoFragment.class);
        intent.putExtra("id", id);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("logo", logo);
        return intent;
    }

    /** Picking an invoice type (SelectInvoiceTypeFragment). */
    public static Intent newInvoiceTypeIntent(Context context, String groupNumber, String categoryId,
                                              String categoryName) {
        Intent intent = intentFor(context, SelectInvoiceTypeFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        return intent;
    }

    /** The members' answers (PraxisAnswerMembersFragment). */
    public static Intent createMemberAnswerIntent(Context context, String praxisId, String groupNumber, String title,
                                                  String type) {
        Intent intent = intentFor(context, PraxisAnswerMembersFragment.class);
        intent.putExtra("praxis_id", praxisId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        return intent;
    }

    /** A summary's messages (SearchMessageFragment). */
    public static Intent createSummaryDetailIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** A summary's detail (ReportSummaryFragment). */
    public static Intent createSummaryDetailIntent(Context context, String text, String userId, String gradeName,
                                                   String messageType, String groupId, String startDate,
                                                   String endDate, String queryType, String categoryId) {
        Intent intent = intentFor(context, ReportSummaryFragment.class);
        intent.putExtra("text", text);
        intent.putExtra("userId", userId);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupId);
        intent.putExtra("start_time", startDate);
        intent.putExtra("end_time", endDate);
        intent.putExtra("queryType", queryType);
        intent.putExtra("categoryId", categoryId);
        return intent;
    }

    /** The user's addresses (GoodsReceiveAddressFragment: the order's receiver and address). */
    public static Intent getAddressListIntent(Context context) {
        return intentFor(context, GoodsReceiveAddressFragment.class);
    }

    /** The user's orders (OrderListFragment). */
    public static Intent getMyOrdersIntent(Context context) {
        return intentFor(context, OrderListFragment.class);
    }

    /** A web page (WebPageFragment). */
    public static Intent createUrlIntent(Context context, String pageUrl) {
        Intent intent = intentFor(context, WebPageFragment.class);
        intent.putExtra("page_url", pageUrl);
        return intent;
    }

    /** The graduated classes of a year (SchoolGraduateClassYearFragment). */
    public static Intent graduateClassIntent(Context context, String parentGroupNumber, String groupNumber,
                                             String groupName) {
        Intent intent = intentFor(context, SchoolGraduateClassYearFragment.class);
        intent.putExtra("parent_group_number", parentGroupNumber);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Picking patrolled classes (SelectPatrolClassFragment). */
    public static Intent buildPatrolClassPickerIntent(Context context, String schoolId, String jsonString) {
        Intent intent = intentFor(context, SelectPatrolClassFragment.class);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("json_string", jsonString);
        return intent;
    }

    /** Picking patrolled members (SelectGroupMembersFragment). */
    public static Intent buildPatrolMemberPickerIntent(Context context, String groupNumber, String text) {
        Intent intent = intentFor(context, SelectGroupMembersFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("text", text);
        return intent;
    }

    /** Ordering goods (GoodsOrderFragment). */
    public static Intent createBuyGoodsIntent(Context context, String shopId, String text) {
        Intent intent = intentFor(context, GoodsOrderFragment.class);
        intent.putExtra("shop_id", shopId);
        intent.putExtra("text", text);
        return intent;
    }

    /** The shopping cart (ShopCartFragment). */
    public static Intent createShopCartIntent(Context context) {
        return intentFor(context, ShopCartFragment.class);
    }

    /** A group's home (GroupMessageListFragment). */
    public static Intent groupHomeIntent(Context context, String groupId, String groupNumber, String groupName,
                                         boolean invite, String logo) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("invite", invite);
        intent.putExtra("logo", logo);
        return intent;
    }

    /** A practice chapter's messages (PracticeMessageListFragment). */
    public static Intent exerciseListIntent(Context context, String categoryId, String title, String practiceId) {
        Intent intent = intentFor(context, PracticeMessageListFragment.class);
        intent.putExtra("chapter_id", categoryId);
        intent.putExtra("chapter_name", title);
        intent.putExtra("practice_id", practiceId);
        return intent;
    }

    /** Picking members (SelectGroupMembersFragment). */
    public static Intent newSelectMemberIntent(Context context, String id, String groupId, String groupName,
                                               boolean multiSelect, String selectedIdsIn, ArrayList<String> filterIds,
                                               String groupNumber, String title) {
        Intent intent = intentFor(context, SelectGroupMembersFragment.class);
        intent.putExtra("id", id);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("multi_select", multiSelect);
        intent.putExtra("selected_ids_in", selectedIdsIn);
        intent.putStringArrayListExtra("filter_ids", filterIds);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        return intent;
    }

    /** A question's detail (PraxisQuestionDetailFragment). */
    public static Intent newQuestionDetailIntent(Context context, String text) {
        Intent intent = intentFor(context, PraxisQuestionDetailFragment.class);
        intent.putExtra("text", text);
        return intent;
    }

    /** An approval form's item, a new one or the one handed as JSON under "text" (ChooseApprovalItemFragment). */
    public static Intent newApprovalProjectIntent(Context context, CategoryResp.Category category) {
        Intent intent = intentFor(context, ChooseApprovalItemFragment.class);
        putJson(intent, "text", category);
        return intent;
    }

    /** A group's sub groups, in the order managed by drag (GroupManagerDragFragment; the caller puts parent_id). */
    public static Intent createSubGroupIntent(Context context) {
        return intentFor(context, GroupManagerDragFragment.class);
    }

    /** Picking a greeting card (SelectGreetingCardFragment). */
    public static Intent newGreetingCardIntent(Context context, String msgId, String contactName, String id) {
        Intent intent = intentFor(context, SelectGreetingCardFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("contact_name", contactName);
        intent.putExtra("id", id);
        return intent;
    }

    /** A meeting room's users (MeetingRoomUserFragment). */
    public static Intent createMeetingRoomIntent(Context context, String categoryId, String title) {
        Intent intent = intentFor(context, MeetingRoomUserFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("title", title);
        return intent;
    }

    /** An exam's subjects (TestingArrangeSubjectFragment). */
    public static Intent newExamSubjectsIntent(Context context, String text) {
        Intent intent = intentFor(context, TestingArrangeSubjectFragment.class);
        intent.putExtra("text", text);
        return intent;
    }

    /** An exam's seats, rows of cells as JSON (TestingArrangeFragment). */
    public static Intent newExamSeatIntent(Context context, String text, String title) {
        Intent intent = intentFor(context, TestingArrangeFragment.class);
        intent.putExtra("text", text);
        intent.putExtra("title", title);
        return intent;
    }

    /** A rated category's remarks (GroupEvaluateRemarkListFragment). */
    public static Intent getCategoryRatingIntent(Context context, String groupNumber, String text, String categoryId,
                                                 String categoryName, String parentGroupNumber, int ratingType) {
        Intent intent = intentFor(context, GroupEvaluateRemarkListFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", text);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("parent_group_number", parentGroupNumber);
        intent.putExtra("rating_by", ratingType);
        return intent;
    }

    /** Picking a class period (SelectPeriodFragment). */
    public static Intent newTypeIntent(Context context, String groupNumber) {
        Intent intent = intentFor(context, SelectPeriodFragment.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A summary's detail screen given by class. */
    public static Intent createSummaryIntent(Context context, String subTitle, String groupType, String groupName,
                                             String messageType, String groupNumber, String startTime, String endTime,
                                             boolean hasHistory, Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("sub_title", subTitle);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("start_time", startTime);
        intent.putExtra("end_time", endTime);
        intent.putExtra("has_history", hasHistory);
        return intent;
    }

    /** A user's summary (ReportSummaryFragment). */
    public static Intent createUserSummaryIntent(Context context, String title, String groupName, String messageType,
                                                 String groupNumber, String groupType, boolean hasHistory,
                                                 String timeType, String startDate, String endDate, String userId,
                                                 String unused10) {
        Intent intent = intentFor(context, ReportSummaryFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("has_history", hasHistory);
        intent.putExtra("timeType", timeType);
        intent.putExtra("start_time", startDate);
        intent.putExtra("end_time", endDate);
        intent.putExtra("userId", userId);
        return intent;
    }

    /** A summary's page given by class. */
    public static Intent createPageIntent(Context context, String groupNumber, String startDate, String endDate,
                                          String messageType, String timeType, String type,
                                          Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("start_time", startDate);
        intent.putExtra("end_time", endDate);
        intent.putExtra("message_type", messageType);
        intent.putExtra("timeType", timeType);
        intent.putExtra("type", type);
        return intent;
    }

    /** Picking how to answer (SelectCategoryFragment). */
    public static Intent createAnswerWayIntent(Context context, String categoryId, String groupNumber,
                                               String categoryName, String messageType) {
        Intent intent = intentFor(context, SelectCategoryFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A course version's summary (CourseVersionSummaryFragment). */
    public static Intent createCourseVersionIntent(Context context, String groupId, String groupNumber,
                                                   String groupName, String groupType, String versionId,
                                                   String versionName) {
        Intent intent = intentFor(context, CourseVersionSummaryFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("version_id", versionId);
        intent.putExtra("version_name", versionName);
        return intent;
    }

    /** Adding a contact of this type (AddCrmContactFragment). */
    public static Intent newMessageTypeIntent(Context context, String groupNumber, String groupName,
                                              String messageType) {
        Intent intent = intentFor(context, AddCrmContactFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Creating a group of a type (CreateGroupByTypeFragment). */
    public static Intent newGroupTypeIntent(Context context, String groupId, String groupNumber, String groupType,
                                            String groupName) {
        Intent intent = intentFor(context, CreateGroupByTypeFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Writing a project plan, app 1093 (PublishProjectPlanFragment). */
    public static Intent newGroupMessageIntent(Context context, String groupId, String groupNumber, String groupName,
                                               String groupType, String messageType) {
        Intent intent = intentFor(context, cn.soldalix.architecture.crm.plan.PublishProjectPlanFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking groups to publish to (SelectGroupPublishFragment). */
    public static Intent newGroupPublishIntent(Context context, String groupId, String groupNumber, String groupName,
                                               String groupType, String messageType) {
        Intent intent = intentFor(context, SelectGroupPublishFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** An exam's subjects (TestingArrangeSubjectFragment). */
    public static Intent createExamSubjectIntent(Context context, String text) {
        Intent intent = intentFor(context, TestingArrangeSubjectFragment.class);
        intent.putExtra("text", text);
        return intent;
    }

    /** Editing a course's sections (EditTeacherCourseFragment). */
    public static Intent getCourseSectionEditIntent(Context context) {
        return intentFor(context, EditTeacherCourseFragment.class);
    }

    /** A course's columns (AddCourseColumnFragment). */
    public static Intent getCourseColumnIntent(Context context, String courseNumber, String groupNumber, String title,
                                               String text, boolean editable) {
        Intent intent = intentFor(context, AddCourseColumnFragment.class);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("editable", editable);
        return intent;
    }

    /** Giving a reason to decline (EditBigTextFragment). */
    public static Intent getDisagreeIntent(Context context, String courseNumber, String text) {
        Intent intent = intentFor(context, EditBigTextFragment.class);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("text", text);
        return intent;
    }

    /** A read course (ReadCourseListDetailFragment). */
    public static Intent readCourseDetail(Context context, String courseId, String groupNumber, String courseName) {
        Intent intent = intentFor(context, ReadCourseListDetailFragment.class);
        intent.putExtra("course_id", courseId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("course_name", courseName);
        return intent;
    }

    /** A read course's settings (ReadInfoSettingFragment: the weeks read). */
    public static Intent readCourseSetting(Context context, String categoryId, String categoryName,
                                           String groupNumber) {
        Intent intent = intentFor(context, ReadInfoSettingFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Editing a field of a group's info (EditGroupInfoFieldFragment). */
    public static Intent editGroupInfo(Context context, int type, String groupId, String groupNumber) {
        Intent intent = intentFor(context, EditGroupInfoFieldFragment.class);
        intent.putExtra("type", type);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Filling in a school's info (WaitSchoolInfoFragment). */
    public static Intent fillSchoolInfo(Context context, String groupId, String groupNumber, String groupName,
                                        int type) {
        Intent intent = intentFor(context, WaitSchoolInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("type", type);
        return intent;
    }

    /** Picking a campus (SelectCampusFragment). */
    public static Intent selectCampus(Context context, String groupId, String title) {
        Intent intent = intentFor(context, SelectCampusFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("title", title);
        return intent;
    }

    /** A group's messages (GroupMessageListFragment). */
    public static Intent sendGroupMessage(Context context, String groupId, String groupNumber, String groupName) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A group's settings (GroupInfoFragment). */
    public static Intent groupSettings(Context context, String groupId, String groupNumber, String groupName,
                                       String groupType) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A group's home (GroupMessageListFragment). */
    public static Intent groupHomePage(Context context, String groupId, String groupNumber, String groupName,
                                       String groupType) {
        Intent intent = intentFor(context, GroupMessageListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A key summary of a member (PublishCruxSummaryFragment). */
    public static Intent createCruxDetailIntent(Context context, String groupId, String groupNumber, String groupName,
                                                String groupType, String contactId, String contactName,
                                                String season) {
        Intent intent = intentFor(context, PublishCruxSummaryFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("contact_name", contactName);
        intent.putExtra("season", season);
        return intent;
    }

    /** A child's info (SetUserInfoFragment). */
    public static Intent createChildInfoIntent(Context context, String contactId, boolean modifyChildrenInfo) {
        Intent intent = intentFor(context, SetUserInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("modify_children_info", modifyChildrenInfo);
        return intent;
    }

    /** The receivers (ReadMemberFragment). */
    public static Intent getReceiverListIntent(Context context, ArrayList text, String groupNumber) {
        Intent intent = intentFor(context, ReadMemberFragment.class);
        putJson(intent, "text", text);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Evaluating children (SelectChildEvaluationFragment). */
    public static Intent buildChildEvaluationIntent(Context context, String groupId, String groupNumber,
                                                    String groupName, String messageType,
                                                    ArrayList<GroupRelationInfo> data, String text) {
        Intent intent = intentFor(context, SelectChildEvaluationFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        putObject(intent, "data", data);
        intent.putExtra("text", text);
        return intent;
    }

    /** A screen's apps (VScreenAppSortFragment). */
    public static Intent newVScreenIntent(Context context, String serialNumber, long screenId, String groupId) {
        Intent intent = intentFor(context, VScreenAppSortFragment.class);
        intent.putExtra("serial_number", serialNumber);
        intent.putExtra("screen_id", screenId);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    /** Reserving a place (PublishReserveMessage). */
    public static Intent createPlaceReserveIntent(Context context, String startTime, String endTime,
                                                  String selectDate, long placeId, String placeName,
                                                  String showTime) {
        Intent intent = intentFor(context, PublishReserveMessage.class);
        intent.putExtra("start_time", startTime);
        intent.putExtra("end_time", endTime);
        intent.putExtra("select_date", selectDate);
        intent.putExtra("place_id", placeId);
        intent.putExtra("place_name", placeName);
        intent.putExtra("show_time", showTime);
        return intent;
    }

    /** A practice's result (PracticeSummaryFragment). */
    public static Intent practiceResultIntent(Context context, String msgId, String groupNumber) {
        Intent intent = intentFor(context, PracticeSummaryFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A practice's detail (AIPracticeFragment). */
    public static Intent practiceDetailIntent(Context context, String msgId, String groupNumber) {
        Intent intent = intentFor(context, AIPracticeFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A practice's passes (PracticePassFragment). */
    public static Intent practicePassIntent(Context context, String msgId) {
        Intent intent = intentFor(context, PracticePassFragment.class);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** Picking members of another group (OtherGroupMembersSelectFragment). */
    public static Intent selectMembers(Context context, String groupId, String groupNumber, String title,
                                       boolean multiSelect, String selectedIdsIn, ArrayList<String> filterIds,
                                       String toGroupNumber, String groupName) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.OtherGroupMembersSelectFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("multi_select", multiSelect);
        intent.putExtra("selected_ids_in", selectedIdsIn);
        intent.putStringArrayListExtra("filter_ids", filterIds);
        intent.putExtra("to_group_number", toGroupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A member's page (PersonInfoFragment). */
    public static Intent viewMember(Context context, String contactId, String parentId, String title,
                                    boolean fromPersonSpace) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", parentId);
        intent.putExtra("title", title);
        intent.putExtra("from_person_space", fromPersonSpace);
        return intent;
    }

    /** A group's medals (MedalListFragment). */
    public static Intent medalWall(Context context, String groupId, String groupName, String parentId) {
        Intent intent = intentFor(context, MedalListFragment.class);
        intent.putExtra("group_number", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("parent_id", parentId);
        return intent;
    }

    /** Picking a category (SelectColumnFragment). */
    public static Intent createCategoryPickerIntent(Context context, String groupNumber, String groupName,
                                                    String groupType, String messageType, String unused4,
                                                    String unused5) {
        Intent intent = intentFor(context, SelectColumnFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** The key words of a model essay (AddModelEssayKeyWordFragment). */
    public static Intent createKeyWordsIntent(Context context, String groupNumber, String groupName, String groupType,
                                              String messageType) {
        Intent intent = intentFor(context, AddModelEssayKeyWordFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking background music: an accompaniment, handed back as its media's JSON (SelectAccompanimentFragment). */
    public static Intent createBackgroundMusicIntent(Context context, String groupNumber, String groupId,
                                                     String messageType) {
        Intent intent = intentFor(context, SelectAccompanimentFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Commenting on a book (PublishBookCommentFragment). */
    public static Intent newAddBookCommentIntent(Context context, String bookId, String bookName, String groupId,
                                                 String groupNumber, String groupName, String groupType) {
        Intent intent = intentFor(context, PublishBookCommentFragment.class);
        intent.putExtra("book_id", bookId);
        intent.putExtra("book_name", bookName);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** Adding or editing a teacher's title (AddTeacherInfoFragment). */
    public static Intent createPositionalTitleIntent(Context context, int type, String jsonString) {
        Intent intent = intentFor(context, AddTeacherInfoFragment.class);
        intent.putExtra("select_type", type);
        intent.putExtra("text", jsonString);
        return intent;
    }

    /** Picking a location (SearchAddressFragment). */
    public static Intent createLocationPickerIntent(Context context, String place) {
        Intent intent = intentFor(context, SearchAddressFragment.class);
        intent.putExtra("title", place);
        return intent;
    }

    /** Importing contacts into a group (SelectLocalContactsGroupFragment). */
    public static Intent createGroupContactsIntent(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, SelectLocalContactsGroupFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Previewing the recorded images (PreviewImagesFragment). */
    public static Intent createRecordPreviewIntent(Context context, Bundle unused0, ArrayList<String> selectedPaths,
                                                   boolean landscape) {
        Intent intent = intentFor(context, PreviewImagesFragment.class);
        intent.putStringArrayListExtra("selected_paths", selectedPaths);
        intent.putExtra("landscape", landscape);
        return intent;
    }

    /** Picking a slide resource (MyResourceListFragment). */
    public static Intent createPptResourceIntent(Context context, String groupId, String groupNumber,
                                                 String groupName, String groupType, String messageType) {
        Intent intent = intentFor(context, MyResourceListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A practice chapter's messages (PracticeMessageListFragment). */
    public static Intent createPracticeCategoryIntent(Context context, String categoryId, String title,
                                                      String groupId, String groupNumber, String groupName,
                                                      String groupType, String messageType, String practiceId) {
        Intent intent = intentFor(context, PracticeMessageListFragment.class);
        intent.putExtra("chapter_id", categoryId);
        intent.putExtra("chapter_name", title);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        intent.putExtra("practice_id", practiceId);
        return intent;
    }

    /** Editing a name (EditUserNameFragment). */
    public static Intent getEditNameIntent(Context context, String contactId) {
        Intent intent = intentFor(context, EditUserNameFragment.class);
        intent.putExtra("group_id", contactId);
        return intent;
    }

    /** Editing a registration (EditRegistrationFragment). */
    public static Intent getEditRegistrationIntent(Context context, String contactId) {
        Intent intent = intentFor(context, EditRegistrationFragment.class);
        intent.putExtra("contact_id", contactId);
        return intent;
    }

    /** Editing an identity card (EditIdCardFragment). */
    public static Intent getEditIdCardIntent(Context context, String contactId) {
        Intent intent = intentFor(context, EditIdCardFragment.class);
        intent.putExtra("contact_id", contactId);
        return intent;
    }

    /** Editing interests and specialties (EditInterestFragment). */
    public static Intent getInterestSpecialtyIntent(Context context, String contactId, String contactName,
                                                    String json, String archiveId) {
        Intent intent = intentFor(context, EditInterestFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("contact_name", contactName);
        intent.putExtra("json", json);
        intent.putExtra("ArchiveId", archiveId);
        return intent;
    }

    /** Editing targets (EditTargetFragment). */
    public static Intent getEditTargetIntent(Context context, String contactId, String archiveId) {
        Intent intent = intentFor(context, EditTargetFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("ArchiveId", archiveId);
        return intent;
    }

    /** A member's page (PersonInfoFragment). */
    public static Intent buildUserInfoIntent(Context context, String contactId, String groupNumber, String title,
                                             boolean fromPersonSpace) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("from_person_space", fromPersonSpace);
        return intent;
    }

    /** Setting a reminder (SetRemindFragment). */
    public static Intent buildRemindIntent(Context context, String parentId, String groupNumber) {
        Intent intent = intentFor(context, SetRemindFragment.class);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A group's info (GroupInfoFragment). */
    public static Intent groupProfileWithType(Context context, String groupId, String groupNumber, String groupType) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A client group's info (ClientInfoFragment). */
    public static Intent groupProfileForType16(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, ClientInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A school's info (SchoolInfoFragment). */
    public static Intent schoolProfile(Context context, String groupId, String groupName) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.SchoolInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A subscription account's info (SubscriberDetailFragment). */
    public static Intent groupProfileForTypes8To10(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, SubscriberDetailFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A group's info (GroupInfoFragment). */
    public static Intent groupProfile(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A user's page (PersonInfoFragment). */
    public static Intent userProfile(Context context, String contactId, String groupNumber, String title,
                                     boolean fromPersonSpace) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("from_person_space", fromPersonSpace);
        return intent;
    }

    /** A school's graduated classes (GraduateClassFragment). */
    public static Intent newGraduateClassesIntent(Context context, String parentGroupNumber) {
        Intent intent = intentFor(context, GraduateClassFragment.class);
        intent.putExtra("parent_group_number", parentGroupNumber);
        return intent;
    }

    /** Changing an executer (ChangeExecuterFragment). */
    public static Intent createExecuterIntent(Context context, int actionType, String appCategoryId, String groupId,
                                              String groupNumber, String groupName) {
        Intent intent = intentFor(context, ChangeExecuterFragment.class);
        intent.putExtra("action_type", actionType);
        intent.putExtra("appCategoryId", appCategoryId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Forwarding a message to groups (SelectGroupsToForwardFragment). */
    public static Intent createForwardIntent(Context context, String msgId, String groupNumber, Uri contentUri) {
        Intent intent = intentFor(context, SelectGroupsToForwardFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("content_uri", contentUri);
        return intent;
    }

    /** Reporting a message (SelectReportFragment). */
    public static Intent createReportIntent(Context context, String msgId, String type) {
        Intent intent = intentFor(context, SelectReportFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("type", type);
        return intent;
    }

    /** A report screen given by class. */
    public static Intent createReportIntent(Context context, String title, String type, String messageType,
                                            String msgId, String groupNumber, String startDate, String endDate,
                                            boolean isScore, Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        intent.putExtra("message_type", messageType);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("is_score", isScore);
        return intent;
    }

    /** A user's page (PersonInfoFragment). */
    public static Intent createUserInfoIntent(Context context, String contactId, String groupNumber, String title,
                                              boolean fromPersonSpace) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("from_person_space", fromPersonSpace);
        return intent;
    }

    /** Confirming a delivery of goods sent or lent (ConfirmDeliveryFragment). */
    public static Intent createExecuteIntent(Context context, String groupNumber, String msgId, String type) {
        Intent intent = intentFor(context, cn.soldalix.architecture.crm.delivery.ConfirmDeliveryFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("message_type", type);
        return intent;
    }

    /** A signed school (SchoolInfoFragment). */
    public static Intent createSchoolIntent(Context context, String msgId, String groupId, String groupName,
                                            String parentId, String text) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.SchoolInfoFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("text", text);
        return intent;
    }

    /** The classes under a parent (ClassInfoFragment). */
    public static Intent createClassIntent(Context context, String parentId, String groupName) {
        Intent intent = intentFor(context, cn.soldalix.architecture.comm.ClassInfoFragment.class);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A signed company (OrgArchListDetailFragment). */
    public static Intent createCompanyIntent(Context context, String msgId, String groupId) {
        Intent intent = intentFor(context, OrgArchListDetailFragment.class);
        // the screen reads the company as a group under "json"
        GroupInfo company = new GroupInfo();
        company.setId(Long.valueOf(msgId));
        company.setGroupId(groupId);
        putJson(intent, "json", company);
        return intent;
    }

    /** A screen's categories (SelectVScreenCategoryFragment). */
    public static Intent getVScreenCategoryIntent(Context context, String clientId, String schoolIds,
                                                  String categoryId, String status) {
        Intent intent = intentFor(context, SelectVScreenCategoryFragment.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("schoolIds", schoolIds);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("status", status);
        return intent;
    }

    /** Adding or editing a client activity (AddClientActivityFragment). */
    public static Intent createClientActivityEditIntent(Context context, String groupNumber, String text) {
        Intent intent = intentFor(context, AddClientActivityFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("text", text);
        return intent;
    }

    /** Editing a course's name or info (EditGroupInfoFieldFragment). */
    public static Intent editCourseInfo(Context context, int type, String groupId, String groupNumber) {
        Intent intent = intentFor(context, EditGroupInfoFieldFragment.class);
        intent.putExtra("type", type);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A course's managers (GroupManagersFragment). */
    public static Intent groupManagers(Context context, long groupId, String groupNumber, String groupName,
                                       String groupType) {
        Intent intent = intentFor(context, GroupManagersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A course's managers (GroupManagersFragment). */
    public static Intent groupManagers(Context context, String groupId, String groupNumber, String groupName,
                                       String groupType) {
        Intent intent = intentFor(context, GroupManagersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A course's tags (CourseTagFragment). */
    public static Intent courseTitles(Context context, String groupNumber, String title) {
        Intent intent = intentFor(context, CourseTagFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        return intent;
    }

    /** A course's web page (WebPageFragment). */
    public static Intent webPage(Context context, String groupNumber, String pageTitle, String pageUrl) {
        Intent intent = intentFor(context, WebPageFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("page_title", pageTitle);
        intent.putExtra("page_url", pageUrl);
        return intent;
    }

    /** Editing a member's info in a screen given by class. */
    public static Intent editMemberInfo(Context context, String text, String groupNumber, String contactId,
                                        String title, String userType, String groupType,
                                        Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("text", text);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", title);
        intent.putExtra("user_type", userType);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** A group's QR code (QRCodeDetailFragment). */
    public static Intent groupQrCode(Context context, String groupNumber, Uri contentUri) {
        Intent intent = intentFor(context, QRCodeDetailFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("content_uri", contentUri);
        return intent;
    }

    /** The default approvers (ApprovalPersonFragment). */
    public static Intent approvalDefaultPerson(Context context, String groupId, String groupNumber, String groupName,
                                               String groupType, String messageType) {
        Intent intent = intentFor(context, ApprovalPersonFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A teacher's development table (TeacherDevTableFragment). */
    public static Intent newTeacherDevTableIntent(Context context, String contactId, String endTime, String startTime,
                                                  int selectType, boolean history, long paramsId) {
        Intent intent = intentFor(context, TeacherDevTableFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("end_time", endTime);
        intent.putExtra("start_time", startTime);
        intent.putExtra("select_type", selectType);
        intent.putExtra("history", history);
        intent.putExtra("paramsId", paramsId);
        return intent;
    }

    /** A client's detail (ClientInfoFragment). */
    public static Intent getClientDetailIntent(Context context, String groupId, String number, String title,
                                               String groupNumber) {
        Intent intent = intentFor(context, ClientInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("number", number);
        intent.putExtra("title", title);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A school's campuses (SelectCampusFragment). */
    public static Intent newCampusSettingIntent(Context context, String groupId, String title) {
        Intent intent = intentFor(context, SelectCampusFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("title", title);
        return intent;
    }

    /** A school's managers (GroupManagersFragment). */
    public static Intent newManagersIntent(Context context, String groupId, String groupNumber, String groupName,
                                           String text) {
        Intent intent = intentFor(context, GroupManagersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("text", text);
        return intent;
    }

    /** A school's address (AddressListFragment). */
    public static Intent newSchoolAddressIntent(Context context, String groupNumber) {
        Intent intent = intentFor(context, AddressListFragment.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** The schools a school belongs to (SchoolBelongListFragment). */
    public static Intent newSchoolBelongIntent(Context context, String groupId, String groupNumber,
                                               String groupName) {
        Intent intent = intentFor(context, SchoolBelongListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** The schools under the one it belongs to, to remove (RemoveBelongSchoolFragment): that school's id and group. */
    public static Intent newBelongSchoolIntent(Context context, String parentId, String title, String groupNumber) {
        Intent intent = intentFor(context, RemoveBelongSchoolFragment.class);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        return intent;
    }

    /** Editing a school's full name (EditBigTextFragment). */
    public static Intent newEditTextIntent(Context context, int type, String text, String groupNumber) {
        Intent intent = intentFor(context, EditBigTextFragment.class);
        intent.putExtra("type", type);
        intent.putExtra("text", text);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A member's assessment summary (ReportSummaryFragment). */
    public static Intent createAssessSummaryIntent(Context context, String userId, String title, String groupNumber) {
        Intent intent = intentFor(context, ReportSummaryFragment.class);
        intent.putExtra("userId", userId);
        intent.putExtra("title", title);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** The shopping cart (ShopCartFragment). */
    public static Intent shopCartIntent(Context context) {
        return intentFor(context, ShopCartFragment.class);
    }

    /** The user's orders (OrderListFragment). */
    public static Intent shopOrderListIntent(Context context) {
        return intentFor(context, OrderListFragment.class);
    }

    /** A student's base category (SelectStudentBaseCategoryFragment). */
    public static Intent createStudentCategoryIntent(Context context, String contactId, String contactName,
                                                     String relationId, String title) {
        Intent intent = intentFor(context, SelectStudentBaseCategoryFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("contact_name", contactName);
        intent.putExtra("relation_id", relationId);
        intent.putExtra("title", title);
        return intent;
    }

    /** Supervising a class on screen (PushVcScreenFragment). */
    public static Intent createSuperviseIntent(Context context, String text, String painterInfo, String fileId,
                                               String extensionJson, String role) {
        Intent intent = intentFor(context, PushVcScreenFragment.class);
        intent.putExtra("text", text);
        intent.putExtra("painter_info", painterInfo);
        intent.putExtra("file_id", fileId);
        intent.putExtra("extension_json", extensionJson);
        intent.putExtra("role", role);
        return intent;
    }

    /** Pushing a class message to screens (PushVcScreenFragment). */
    public static Intent createPushScreenIntent(Context context, String text, String painterInfo, String fileId,
                                                String role, boolean isStudentPushScreen) {
        Intent intent = intentFor(context, PushVcScreenFragment.class);
        intent.putExtra("text", text);
        intent.putExtra("painter_info", painterInfo);
        intent.putExtra("file_id", fileId);
        intent.putExtra("role", role);
        intent.putExtra("is_student_push_screen", isStudentPushScreen);
        return intent;
    }

    /** A praxis' summary, its ranking (PraxisRankFragment). */
    public static Intent buildPraxisSummaryIntent(Context context, String groupNumber, String msgId, String text) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.PraxisRankFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("text", text);
        return intent;
    }

    /** The answers to a question (PraxisAnswerMembersFragment). */
    public static Intent buildQuestionAnswersIntent(Context context, String groupNumber, String praxisId, String type,
                                                    int position) {
        Intent intent = intentFor(context, PraxisAnswerMembersFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("praxis_id", praxisId);
        intent.putExtra("type", type);
        intent.putExtra("position", position);
        return intent;
    }

    /** An answer's detail (PraxisAnswerDetailFragment). */
    public static Intent buildAnswerDetailIntent(Context context, String praxisId, String optionId,
                                                 String groupNumber) {
        Intent intent = intentFor(context, PraxisAnswerDetailFragment.class);
        intent.putExtra("praxis_id", praxisId);
        intent.putExtra("option_id", optionId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** The members who gave a question's answer (PraxisAnswerMembersFragment). */
    public static Intent buildQuestionDetailIntent(Context context, String praxisId, String type) {
        Intent intent = intentFor(context, PraxisAnswerMembersFragment.class);
        intent.putExtra("praxis_id", praxisId);
        intent.putExtra("type", type);
        return intent;
    }

    /** Correcting a question's answers (PraxisCorrectListFragment). */
    public static Intent buildCorrectIntent(Context context, String parentId, String praxisId, String type,
                                            String text) {
        Intent intent = intentFor(context, PraxisCorrectListFragment.class);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("praxis_id", praxisId);
        intent.putExtra("type", type);
        intent.putExtra("text", text);
        return intent;
    }

    /** The next step of a read-aloud activity's answer sheet: reading it aloud (VoiceAnswerFragment). */
    public static Intent createAnswerListIntent(Context context, String groupId, String groupNumber, String groupType,
                                                String groupName, String msgId) {
        Intent intent = intentFor(context, VoiceAnswerFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** The shopping cart (ShopCartFragment). */
    public static Intent newShopCartIntent(Context context) {
        return intentFor(context, ShopCartFragment.class);
    }

    /** A reading assignment (ReadTaskDetailFragment). */
    public static Intent createReadingAssignmentIntent(Context context, String msgId, String groupNumber,
                                                       String title) {
        Intent intent = intentFor(context, ReadTaskDetailFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        return intent;
    }

    /** A dictation's content (DictationContentMessageFragment): the course's name, the content JSON. */
    public static Intent createDictationIntent(Context context, String courseName, String text) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.DictationContentMessageFragment.class);
        intent.putExtra("group_name", courseName);
        intent.putExtra("extension_json", text);
        return intent;
    }

    /** A reading task's praxis (PraxisAnswerFragment). */
    public static Intent createReadPraxisIntent(Context context, String groupNumber, String taskId,
                                                String messageType, String msgId, String bookId, String bookName) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.PraxisAnswerFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("task_id", taskId);
        intent.putExtra("message_type", messageType);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("book_id", bookId);
        intent.putExtra("book_name", bookName);
        return intent;
    }

    /** A member's evaluation results (EvaluateResultFragment). */
    public static Intent createUserResultIntent(Context context, String groupNumber, String contactId, String title) {
        Intent intent = intentFor(context, EvaluateResultFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("title", title);
        return intent;
    }

    /** A template's evaluation subjects (TemplateEvaSubjectFragment). */
    public static Intent createEvaluationSubjectsIntent(Context context, String text) {
        Intent intent = intentFor(context, TemplateEvaSubjectFragment.class);
        intent.putExtra("text", text);
        return intent;
    }

    /** A template's evaluation results (TemplateEvaResultFragment). */
    public static Intent createEvaluationResultsIntent(Context context, String text) {
        Intent intent = intentFor(context, TemplateEvaResultFragment.class);
        intent.putExtra("text", text);
        return intent;
    }

    /** Giving a reason to decline an application (EditGroupApplyFragment). */
    public static Intent createApprovalDisagreeIntent(Context context, String groupNumber, String contactId,
                                                      boolean isSemiOpen) {
        Intent intent = intentFor(context, EditGroupApplyFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("is_semi_open", isSemiOpen);
        return intent;
    }

    /** A graduated class (GroupInfoFragment). */
    public static Intent groupDetail(Context context, String msgId, String groupId, String groupName,
                                     String groupType) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** Managing the shopping cart (ShopCartManagerFragment). */
    public static Intent createShopCartManageIntent(Context context) {
        return intentFor(context, ShopCartManagerFragment.class);
    }

    /** The groups of an organisation (SelectGroupPublishFragment). */
    public static Intent buildOrganizationIntent(Context context, String groupId, String title, String groupNumber,
                                                 String groupType, String text, String messageType) {
        Intent intent = intentFor(context, SelectGroupPublishFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("title", title);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("text", text);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Searching course messages (SearchMessageFragment). */
    public static Intent getVcSearchMessageIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** Picking members of another group (OtherGroupMembersSelectFragment). */
    public static Intent createSelectGroupMemberIntent(Context context, String groupId, String groupNumber,
                                                       String title, boolean multiSelect, String selectedIdsIn,
                                                       ArrayList<String> filterIds, String toGroupNumber,
                                                       String groupName) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.OtherGroupMembersSelectFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", title);
        intent.putExtra("multi_select", multiSelect);
        intent.putExtra("selected_ids_in", selectedIdsIn);
        intent.putStringArrayListExtra("filter_ids", filterIds);
        intent.putExtra("to_group_number", toGroupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** An app's usage (UsageSummaryInnerFragment). */
    public static Intent createUsageSummaryIntent(Context context, String groupNumber, String messageType,
                                                  String title, String text, boolean isCount) {
        Intent intent = intentFor(context, UsageSummaryInnerFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("is_count", isCount);
        return intent;
    }

    /** Adding or renaming a category; the caller adds the texts (EditCategoryFragment). */
    public static Intent createCategoryEditIntent(Context context, String groupNumber, String categoryId,
                                                  String categoryType) {
        Intent intent = intentFor(context, EditCategoryFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_type", categoryType);
        return intent;
    }

    /** Applications to join a group (GroupApplyDetailFragment). */
    public static Intent newMemberApplyIntent(Context context, String groupId, String groupNumber, String groupName,
                                              String groupType) {
        Intent intent = intentFor(context, GroupApplyDetailFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** The result of redoing wrong answers (PraxisMistakeAnswerResultFragment). */
    public static Intent getPraxisResultIntent(Context context, String text) {
        Intent intent = intentFor(context, PraxisMistakeAnswerResultFragment.class);
        intent.putExtra("text", text);
        return intent;
    }

    /** A question's detail (PraxisQuestionDetailFragment). */
    public static Intent getQuestionDetailIntent(Context context, String text, boolean showAnswer) {
        Intent intent = intentFor(context, PraxisQuestionDetailFragment.class);
        intent.putExtra("text", text);
        intent.putExtra("show_answer", showAnswer);
        return intent;
    }

    /** Recording a spoken answer (TakeReciteMessageFragment), returned as "audio_list". */
    public static Intent getAudioRecordIntent(Context context, String title, String subTitle) {
        Intent intent = intentFor(context, TakeReciteMessageFragment.class);
        intent.putExtra("praxis_title", title);
        intent.putExtra("question_title", subTitle);
        return intent;
    }

    /** Adding a contract (PublishCrmContractFragment). */
    public static Intent getAddContractIntent(Context context, String groupId, String groupNumber, String groupType,
                                              String groupName) {
        Intent intent = intentFor(context, PublishCrmContractFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A group chat (ChatFragment). */
    public static Intent newChatIntent(Context context, String sessionId, String groupId, String chatUserName,
                                       String chatType, ArrayList<String> groupPeople) {
        Intent intent = intentFor(context, ChatFragment.class);
        intent.putExtra("session_id", sessionId);
        intent.putExtra("chat_user_id", groupId);
        intent.putExtra("chat_user_name", chatUserName);
        intent.putExtra("chat_type", chatType);
        intent.putStringArrayListExtra("group_people", groupPeople);
        return intent;
    }

    /** Picking a school (SelectSchoolInfoFragment). */
    public static Intent newSelectSchoolIntent(Context context) {
        return intentFor(context, SelectSchoolInfoFragment.class);
    }

    /** A book's comments (BookCommentListFragment). */
    public static Intent getBookCommentListIntent(Context context, String groupId, String groupNumber,
                                                  String groupName, String groupType, String bookId,
                                                  String bookName) {
        Intent intent = intentFor(context, BookCommentListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("book_id", bookId);
        intent.putExtra("book_name", bookName);
        return intent;
    }

    /** An expenditure's detail (ViewMessageFragment). */
    public static Intent createExpenditureDetailIntent(Context context, String msgId, Double text) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("msg_id", msgId);
        putJson(intent, "text", text);
        return intent;
    }

    /** Importing the phone's contacts (SelectLocalContactsGroupFragment). */
    public static Intent createSelectContactsIntent(Context context, String groupId, String groupNumber,
                                                    String groupName, boolean embedded, String messageType) {
        Intent intent = intentFor(context, SelectLocalContactsGroupFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("embedded", embedded);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking members (SelectGroupMembersFragment). */
    public static Intent createSelectMembersIntent(Context context, String groupId, String groupNumber,
                                                   String groupType, boolean embedded, String messageType) {
        Intent intent = intentFor(context, SelectGroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("embedded", embedded);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A teacher's job titles (1) or duties (2) (SelectTeacherInfoFragment). */
    public static Intent createArchiveIntent(Context context, int type) {
        Intent intent = intentFor(context, SelectTeacherInfoFragment.class);
        intent.putExtra("type", type);
        return intent;
    }

    /** An evaluation's result (ViewMessageFragment). */
    public static Intent newIntentWithParams(Context context, String groupId, String groupNumber, String groupType,
                                             String groupName, int fromWhere, String templateId, String anonymous,
                                             String templateType, String fromUserId, String msgId, String type,
                                             String contactId) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        intent.putExtra("from_where", fromWhere);
        intent.putExtra("template_id", templateId);
        intent.putExtra("anonymous", anonymous);
        intent.putExtra("template_type", templateType);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("type", type);
        intent.putExtra("contact_id", contactId);
        return intent;
    }

    /** The managers of an app (AppManagersFragment). */
    public static Intent createAppManagerIntent(Context context, String groupId, String groupNumber, String gradeName,
                                                String groupType, String appTitle, String messageType) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.AppManagersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("app_title", appTitle);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A praxis question given as JSON (PraxisQuestionDetailFragment). */
    public static Intent createPraxisDetailIntent(Context context, String text, boolean showAnswer) {
        Intent intent = intentFor(context, PraxisQuestionDetailFragment.class);
        intent.putExtra("text", text);
        intent.putExtra("show_answer", showAnswer);
        return intent;
    }

    /** A sent praxis as its sender sees it (PraxisTeacherFragment). */
    public static Intent createPraxisDetailIntent(Context context, String msgId, String groupNumber) {
        Intent intent = intentFor(context, PraxisTeacherFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Picking a mistake-book category (PraxisMistakeAnswerCategoryFragment). */
    public static Intent createCategoryIntent(Context context) {
        return intentFor(context, PraxisMistakeAnswerCategoryFragment.class);
    }

    /** A resource category's summary (ResourceCourseSummaryFragment). */
    public static Intent createCategoryIntent(Context context, String groupId, String groupNumber, String groupName,
                                              String groupType, String messageType, String type, String categoryId,
                                              String categoryName) {
        Intent intent = intentFor(context, ResourceCourseSummaryFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        intent.putExtra("type", type);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        return intent;
    }

    /** Picking a category (SelectCategoryFragment). */
    public static Intent createCategoryIntent(Context context, String categoryId, String categoryName, String type,
                                              String jsonString, String title, int selectType) {
        Intent intent = intentFor(context, SelectCategoryFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("type", type);
        intent.putExtra("json_string", jsonString);
        intent.putExtra("title", title);
        intent.putExtra("select_type", selectType);
        return intent;
    }

    /** Publishing under a message (PublishSiteShareFragment). */
    public static Intent createPublishIntent(Context context, String groupId, String groupNumber, String groupName,
                                             String groupType, String parentId, String messageType) {
        Intent intent = intentFor(context, cn.soldalix.groups.ui.fragment.PublishSiteShareFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking a teacher's courses (EditTeacherCourseFragment). */
    public static Intent createSelectCourseIntent(Context context, ArrayList<String> selectedIdsIn, String groupId,
                                                  String title, String relationId, String contactId, String userType,
                                                  String type) {
        Intent intent = intentFor(context, EditTeacherCourseFragment.class);
        intent.putStringArrayListExtra("selected_ids_in", selectedIdsIn);
        intent.putExtra("select_mode", 2);
        intent.putExtra("group_number", groupId);
        intent.putExtra("title", title);
        intent.putExtra("relation_id", relationId);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("type", userType);
        intent.putExtra("group_type", type);
        return intent;
    }

    /** Adding a course (AddCourseFragment). */
    public static Intent createAddCourseIntent(Context context) {
        return intentFor(context, AddCourseFragment.class);
    }

    /** A homework's answers, scored by its teacher (ReciteMessageFragment). */
    public static Intent createSearchIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, app.homework.ReciteMessageFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    /** Searching expenditures (SearchExpenditureFragment). */
    public static Intent createSearchIntent(Context context, SearchMessageFragment.SearchOptions options,
                                            boolean isNew, String contactId, int type, String messageType) {
        Intent intent = intentFor(context, SearchExpenditureFragment.class);
        intent.putExtra("options", options == null ? null : options.toJson());
        if (options != null) {
            intent.putExtra("group_number", options.getGroupNumber());
        }
        intent.putExtra("is_new", isNew);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("type", type);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking a student's category (SelectStudentBaseCategoryFragment). */
    public static Intent getSelectCategoryIntent(Context context, String categoryId, String categoryName,
                                                 boolean selectDefault, int titleRes, String messageType,
                                                 String contactId, String contactName, int baseType,
                                                 String relationId, String archiveId) {
        Intent intent = intentFor(context, SelectStudentBaseCategoryFragment.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("select_default", selectDefault);
        intent.putExtra("title_resource_id", titleRes);
        intent.putExtra("category_type", messageType);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("contact_name", contactName);
        intent.putExtra("base_type", baseType);
        intent.putExtra("relation_id", relationId);
        intent.putExtra("ArchiveId", archiveId);
        return intent;
    }

    /** A course's detail (CourseInfoDetailFragment). */
    public static Intent newCourseDetailIntent(Context context, String groupId, String groupNumber, String groupName,
                                               String groupType, String type, String parentId, String courseNumber,
                                               String courseName, String messageType) {
        Intent intent = intentFor(context, CourseInfoDetailFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("type", type);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("course_name", courseName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A class group's members (ClassGroupMemberFragment). */
    public static Intent newClassGroupIntent(Context context, String groupId, String groupName, String groupNumber,
                                             String parentGroupNumber, String parentGroupName) {
        Intent intent = intentFor(context, ClassGroupMemberFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("parent_id", parentGroupNumber);
        intent.putExtra("parent_group_name", parentGroupName);
        return intent;
    }

    /** Picking a column (SelectColumnFragment). */
    public static Intent getCategorySelectIntent(Context context, String groupNumber, String groupName,
                                                 String groupType, String messageType, String unused4,
                                                 String unused5) {
        Intent intent = intentFor(context, SelectColumnFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Picking a meeting room free in the given time (SelectMeetingRoomFragment). */
    public static Intent createSelectAddressIntent(Context context, String groupNumber, String startTime,
                                                   String endTime) {
        Intent intent = intentFor(context, SelectMeetingRoomFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("start_time", startTime);
        intent.putExtra("end_time", endTime);
        return intent;
    }

    /** A client contact's card (ClientContactInfoFragment, which reads these keys). */
    public static Intent viewCrmContact(Context context, String groupNumber, String relationId, String jsonString) {
        Intent intent = intentFor(context, ClientContactInfoFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("relation_id", relationId);
        intent.putExtra("json_string", jsonString);
        return intent;
    }

    /** Who read a scanned message (ReadMemberFragment). */
    public static Intent readStatusIntent(Context context, String groupId, String msgId, String type) {
        Intent intent = intentFor(context, ReadMemberFragment.class);
        intent.putExtra("group_number", groupId);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("type", type);
        return intent;
    }

    /** Picking groups (SelectShareGroupFragment). */
    public static Intent createSelectGroupIntent(Context context, String groupNumber, boolean selectAll) {
        Intent intent = intentFor(context, SelectShareGroupFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("select_all", selectAll);
        return intent;
    }

    /** Applying to join a group (ApplyJoinClassFragment). */
    public static Intent newGroupApplyIntent(Context context, String groupNumber, String text, String relations) {
        Intent intent = intentFor(context, ApplyJoinClassFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("text", text);
        intent.putExtra("relations", relations);
        return intent;
    }

    /** A message's preview (VScreenMessagePreviewFragment). */
    public static Intent newMessagePreviewIntent(Context context, String groupId, String msgId, String messageType) {
        Intent intent = intentFor(context, VScreenMessagePreviewFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A patrol item's result (PatrolItemResultFragment). */
    public static Intent createPatrolItemIntent(Context context, String groupNumber, String jsonString,
                                                String msgJson) {
        Intent intent = intentFor(context, PatrolItemResultFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("json_string", jsonString);
        intent.putExtra("msgJson_text", msgJson);
        return intent;
    }

    /** A template's detail (TemplateListDetailFragment). */
    public static Intent buildTemplateIntent(Context context, String templateId, String parentId, String groupNumber,
                                             String groupName, String sourceId, String groupId, String groupType) {
        Intent intent = intentFor(context, TemplateListDetailFragment.class);
        intent.putExtra("template_id", templateId);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("source_id", sourceId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** Setting a member's state (SetUserStateFragment). */
    public static Intent createUserStateIntent(Context context, String contactId, String groupNumber,
                                               UserBaseInfoResp.UserState text) {
        Intent intent = intentFor(context, SetUserStateFragment.class);
        intent.putExtra("userId", contactId);
        intent.putExtra("group_number", groupNumber);
        putJson(intent, "json_string", text);
        return intent;
    }

    /** Filtering praxis by chapter (ChapterTabFragment). */
    public static Intent createPraxisFilterIntent(Context context, String groupNumber, boolean isSelected) {
        Intent intent = intentFor(context, ChapterTabFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("is_selected", isSelected);
        return intent;
    }

    /** A practice's categories (ExerciseCategoryFragment). */
    public static Intent newPracticeDetailIntent(Context context, String versionId, String title, String groupNumber,
                                                 String categoryId, String text) {
        Intent intent = intentFor(context, ExerciseCategoryFragment.class);
        intent.putExtra("version_id", versionId);
        intent.putExtra("version_name", title);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("practice_id", categoryId);
        intent.putExtra("text", text);
        return intent;
    }

    /** Answering a practice (AIPracticeFragment). */
    public static Intent practiceAnswerIntent(Context context, String groupNumber, String msgId, String text) {
        Intent intent = intentFor(context, AIPracticeFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("content_text", text);
        return intent;
    }

    /** An application message with its replies (ShowMessageDetailFragment). */
    public static Intent newApplyMessageIntent(Context context, String relationId, String groupNumber, String number,
                                               String groupName, String msgId, boolean forceReload, Uri contentUri,
                                               boolean groupOnline) {
        Intent intent = intentFor(context, ShowMessageDetailFragment.class);
        intent.putExtra("relation_id", relationId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("number", number);
        intent.putExtra("group_name", groupName);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("force_reload", forceReload);
        intent.putExtra("content_uri", contentUri);
        intent.putExtra("group_online", groupOnline);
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

    /** The screens shown before signing in (agreement, password help, account binding) come with "info" true. */
    @Override
    protected boolean isNotFragmentHost() {
        return getIntent().getBooleanExtra("info", false);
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
