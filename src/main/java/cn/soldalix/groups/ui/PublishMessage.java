/*
 * Hosts the screen for composing a message of a given type in a group. Callers build the launch
 * intent with the static helpers, and on first creation the activity picks one fragment from that
 * intent's message_type and places it in its content frame. createIntent and
 * createIntentWithMessageType store the group extras and the type, and the put* helpers add
 * optional extras to the same intent. resolveFragment is a long chain of string comparisons on
 * message_type; some branches rewrite extras before the fragment is built, and anything unmatched
 * falls back to a share fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import cn.soldalix.oem.StaffAttendanceFragment;
import app.oblano.DormRatingPlaceFragment;
import app.oblano.PublishDormRatingRemarkFragment;
import app.evaluation.teacher.EvaluateSelectUsersFragment;
import app.homevisit.PublishHomeVisitsFragment;
import app.homework.HomeWorkTypeSelectFragment;
import app.homework.PublishHomeworkFragment;
import app.leave.PublishTeacherLeaveFragment;
import app.meeting.PublishMeetingFragment;
import app.meeting.PublishMeetingNoteFragment;
import app.payment.PublishPaymentFragment;
import app.points.PublishAccumulatePointsFragment;
import app.todo.PublishTodoListFragment;
import app.ui.workdynamic.WorkDynamicFragment;
import cn.soldalix.architecture.approval.PublishDocumentFragment;
import cn.soldalix.architecture.approval.PublishNewApprovalFragment;
import cn.soldalix.architecture.assets_app.AssetsAppEntryFragment;
import cn.soldalix.architecture.attendance.PublishAttendanceFragment;
import cn.soldalix.architecture.classmedal.ClassMedalSelectGroupFragment;
import cn.soldalix.architecture.clock.PublishClockFragment;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.crm.AddCrmContactFragment;
import cn.soldalix.architecture.crm.approval.PublishWorkOrderFragment;
import cn.soldalix.architecture.crm.contract.PublishCrmContractFragment;
import cn.soldalix.architecture.crm.delivery.PublishLendGoodsFragment;
import cn.soldalix.architecture.crm.delivery.PublishSendGoodsFragment;
import cn.soldalix.architecture.crm.project.PublishProjectFragment;
import cn.soldalix.architecture.crm.scheme.PublishSchemeFragment;
import cn.soldalix.architecture.dormitory.DormitorySchoolListFragment;
import cn.soldalix.architecture.live.PublishCourseLiveFragment;
import cn.soldalix.architecture.live.meeting.PublishMeetingLiveFragment;
import cn.soldalix.architecture.maintenance_worksheet.PublishMaintenanceWorksheetFragment;
import cn.soldalix.architecture.patrol_class.SelectPlaceFragment;
import cn.soldalix.architecture.place_reserve.PublishPlaceReserveFragment;
import cn.soldalix.architecture.prize.PrizeSelectUserFragment;
import cn.soldalix.architecture.publish_to_vscreen.PublishSalutatoryFragment;
import cn.soldalix.architecture.publishentry.PublishEnterNewFragment;
import cn.soldalix.architecture.relay.PublishRelayFragment;
import cn.soldalix.architecture.sch_affairs_eval.SchoolAffairsEvaluationFragment;
import cn.soldalix.architecture.video_meeting.PublishVideoMeetingFragment;
import cn.soldalix.architecture.weekly_review.PublishWeeklyReviewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.demandwork.fragment.PublishResearchWorkFragment;
import cn.soldalix.groups.ui.fragment.BookListFragment;
import cn.soldalix.groups.ui.fragment.OblaNoMainFragment;
import cn.soldalix.groups.ui.fragment.IotConsoleFragment;
import cn.soldalix.groups.ui.fragment.MySubscriberExerciseFragment;
import cn.soldalix.groups.ui.fragment.PrincipalMailboxFragment;
import cn.soldalix.groups.ui.fragment.PublishAcademicResearchFragment;
import cn.soldalix.groups.ui.fragment.PublishAfterSchoolFragment;
import cn.soldalix.groups.ui.fragment.PublishAnswerFragment;
import cn.soldalix.groups.ui.fragment.PublishBackPayFragment;
import cn.soldalix.groups.ui.fragment.PublishChildEvaluateFragment;
import cn.soldalix.groups.ui.fragment.PublishClassSignInFragment;
import cn.soldalix.groups.ui.fragment.PublishClassWorkMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishClientDynamicFragment;
import cn.soldalix.groups.ui.fragment.PublishCloudPrintFragment;
import cn.soldalix.groups.ui.fragment.PublishCommendFragment;
import cn.soldalix.groups.ui.fragment.PublishCompactMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishCompetitionFragment;
import cn.soldalix.groups.ui.fragment.PublishCourseMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishCruxEventFragment;
import cn.soldalix.groups.ui.fragment.PublishDateRangeFragment;
import cn.soldalix.groups.ui.fragment.PublishDeliveryFragment;
import cn.soldalix.groups.ui.fragment.PublishDeployProcessFragment;
import cn.soldalix.groups.ui.fragment.PublishDutyDayFragment;
import cn.soldalix.groups.ui.fragment.PublishDynamicFragment;
import cn.soldalix.groups.ui.fragment.PublishEnrollFragment;
import cn.soldalix.groups.ui.fragment.ModePayload;
import cn.soldalix.groups.ui.fragment.PublishExampleFragment;
import cn.soldalix.groups.ui.fragment.PublishExpenditureFragment;
import cn.soldalix.groups.ui.fragment.PublishGroupEvaluateRemarkFragment;
import cn.soldalix.groups.ui.fragment.PublishGroupWorkChildMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishHandOverFragment;
import cn.soldalix.groups.ui.fragment.PublishLeaveNewFragment;
import cn.soldalix.groups.ui.fragment.PublishLeaveNoticeFragment;
import cn.soldalix.groups.ui.fragment.PublishLeaveWordFragment;
import cn.soldalix.groups.ui.fragment.PublishLiveFragment;
import cn.soldalix.groups.ui.fragment.PublishNoticeBoardFragment;
import cn.soldalix.groups.ui.fragment.PublishNoticeFragment;
import cn.soldalix.groups.ui.fragment.PublishPlanLogFragment;
import cn.soldalix.groups.ui.fragment.PublishProInformationFragment;
import cn.soldalix.groups.ui.fragment.PublishPsychologicalFragment;
import cn.soldalix.groups.ui.fragment.PublishQuestionnaireFragment;
import cn.soldalix.groups.ui.fragment.PublishReciteMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishRecordedClassFragment;
import cn.soldalix.groups.ui.fragment.PublishSchoolDllFragment;
import cn.soldalix.groups.ui.fragment.PublishSchoolNoticeFragment;
import cn.soldalix.groups.ui.fragment.PublishServerFragment;
import cn.soldalix.groups.ui.fragment.PublishShareFragment;
import cn.soldalix.groups.ui.fragment.PublishSignMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishStyleFragment;
import cn.soldalix.groups.ui.fragment.PublishSummaryMessageFragment;
import cn.soldalix.groups.ui.fragment.PublishTaskFragment;
import cn.soldalix.groups.ui.fragment.PublishVRClassFragment;
import cn.soldalix.groups.ui.fragment.PublishVisitFragment;
import cn.soldalix.groups.ui.fragment.PublishWeekPlanFragment;
import cn.soldalix.groups.ui.fragment.SelectOnLinePlaceListFragment;
import cn.soldalix.groups.ui.fragment.SelectPhotoTempletFragment;
import cn.soldalix.groups.ui.fragment.SelectShowCategoryFragment;
import cn.soldalix.groups.ui.fragment.SelectVScreenTypeFragment;
import cn.soldalix.groups.ui.fragment.SupervisorEvaluationFragment;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.oem.OemGroupWorkFragment;

/**
 * Extends MGBaseFragmentActivity, whose static getFragmentFromIntent is what resolveFragment calls
 * to build the fragment in every branch except the IOT console one.
 */
public class PublishMessage extends MGBaseFragmentActivity {

    /**
     * Builds the base launch intent holding the four group extras only. It carries no
     * message_type, so none of the exact-string branches in resolveFragment match an intent built
     * by this method alone.
     */
    public static Intent createIntent(Context context, String groupId, String groupNumber, String groupName, String groupType) {
        Intent intent = new Intent(context, PublishMessage.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /**
     * Same as createIntent plus message_type, the key resolveFragment switches on. For example,
     * passing "1006" makes onCreate show PublishNoticeFragment, and "1237" picks one of three
     * group-work fragments depending on group_type.
     */
    public static Intent createIntentWithMessageType(Context context, String groupId, String groupNumber, String groupName, String groupType,String messageType) {
        Intent intent = createIntent(context, groupId, groupNumber,groupName, groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /**
     * Each put* helper writes one optional extra into an intent built above. resolveFragment hands
     * that same intent object to the chosen fragment in every branch except two: the evaluation
     * user-selection branch, which builds a fresh intent, and the IOT branch, which takes no
     * intent. Outside those two, these values travel with the intent unchanged unless a branch
     * rewrites their key.
     */
    public static void putText(Intent intent, String text) {
        intent.putExtra("text", text);
    }

    /**
     * A title set here reaches the fragment unchanged except under type 1292, where
     * resolveFragment replaces it with the screen_information_title string resource.
     */
    public static void putTitle(Intent intent, String title) {
        intent.putExtra("title", title);
    }

    /**
     * Stored as a String array extra, so the receiving side has to read it back with
     * getStringArrayExtra rather than a single-string getter.
     */
    public static void putImages(Intent intent, String images[]) {
        intent.putExtra("images", images);
    }

    /**
     * The 1047 branch of resolveFragment copies msg_id onto itself only when it is present, so a
     * value set here reaches PublishExampleFragment unchanged.
     */
    public static void putMsgId(Intent intent, String msgId) {

        intent.putExtra("msg_id", msgId);
    }

    /**
     * Stored under the generic key data, which no branch of resolveFragment reads or rewrites.
     */
    public static void putData(Intent intent, String data) {
        intent.putExtra("data", data);
    }

    /**
     * Sets three extras at once: the chapter id, the chapter name and the vc_lib_create_home_work
     * flag. resolveFragment never inspects these keys, so they pass through to whichever fragment
     * message_type selects.
     */
    public static void putChapterInfo(Intent intent, String chapterId, String chapterName, boolean createHomeWork) {

        intent.putExtra("vc_lib_create_home_work", createHomeWork);

        intent.putExtra("chapter_id", chapterId);
        intent.putExtra("chapter_name", chapterName);
    }

    /**
     * Private and called only by the 1007 branch, which stores 32 under na_sim before
     * PublishAnswerFragment is created. It returns the intent so it can be chained, although that
     * caller ignores the result.
     */
    private static Intent putNaSim(Intent intent, int sim) {
        return intent.putExtra("na_sim", sim);
    }

    /**
     * 取得新消息的Fragment
     * @param intent 用来创建fragment
     * @param context 用来读取资源
     * @return 新消息的fragment
     */
    public static BaseFragment resolveFragment(Intent intent, Context context) {
        // Left unassigned here. Java's definite-assignment rule forces every branch of the chain
        // below, including the final else, to set it before the return.
        BaseFragment f;
        // May be null when the intent was built without message_type. Every test below is written
        // constant-first, so a null type just fails each equals check instead of throwing.
        String type = intent.getStringExtra("message_type");
        // 作业
        if ("1002".equals(type)) {
            intent.putExtra("message_type", type);
            String groupType = intent.getStringExtra("group_type");
            // group_type is replaced by the result of StringUtils.normalize. These edits also
            // change the caller's intent, because the same object is passed on. They must happen
            // before getFragmentFromIntent so the fragment sees the rewritten values.
            intent.putExtra("group_type", StringUtils.normalize(groupType));
            // chapter_info_text is written back onto itself. When it was absent, the intent
            // afterwards holds the key with a null value.
            intent.putExtra("chapter_info_text", intent.getStringExtra("chapter_info_text"));
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishHomeworkFragment.class, intent);
        } else if ("1004".equals(type) || "1128".equals(type)) {
            // Types 1004 and 1128 share this fragment. The fully qualified name is needed because
            // the simple name PublishAttendanceFragment refers to the imported
            // cn.soldalix.architecture.attendance class, which type 1325 uses further down.
            f = MGBaseFragmentActivity.getFragmentFromIntent(cn.soldalix.groups.ui.fragment.PublishAttendanceFragment.class, intent);
        } else if ("1006".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishNoticeFragment.class, intent);
        } else if ("1005".equals(type)) {
            String cType = intent.getStringExtra("contact_type");
            // A contact_type of "3" sends the original intent to PublishChildEvaluateFragment. Any
            // other value, including a missing one, goes to user selection instead.
            if ("3".equals(cType)) {
                f = MGBaseFragmentActivity.getFragmentFromIntent(PublishChildEvaluateFragment.class, intent);
            } else {
                // newIntent receives only the context and these four group strings, so no other
                // extra of the caller's intent can reach the selection fragment, which gets this
                // new intent.
                Intent selectIntent = EvaluateSelectUsersFragment.newIntent(context, intent.getStringExtra("group_number"),
                        intent.getStringExtra("group_id"), intent.getStringExtra("group_type"),
                        intent.getStringExtra("group_name"));
                f = MGBaseFragmentActivity.getFragmentFromIntent(EvaluateSelectUsersFragment.class, selectIntent);
            }
        } else if ("1039".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishWorkOrderFragment.class, intent);
        } else if ("1001".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishNewApprovalFragment.class, intent);
        } else if ("1007".equals(type)) {
            putNaSim(intent, 32);
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishAnswerFragment.class, intent);
        } else if ("1016".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishSchoolNoticeFragment.class, intent);
        } else if ("1020".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishEnrollFragment.class, intent);
        } else if ("1011".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishSchoolDllFragment.class, intent);
        } else if ("1033".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishSignMessageFragment.class, intent);
        } else if ("1034".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishWeekPlanFragment.class, intent);
        } else if ("1035".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishPlanLogFragment.class, intent);
        } else if ("1036".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishSummaryMessageFragment.class, intent);
        } else if ("1037".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishCompactMessageFragment.class, intent);
        } else if ("1040".equals(type)) {
            // PublishMeetingFragment here is the imported app.meeting class. The live-meeting
            // class with the same simple name is used only under type 1341, through its full name.
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishMeetingFragment.class, intent);
        } else if ("1291".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishSchemeFragment.class, intent);
        } else if ("1293".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishVideoMeetingFragment.class, intent);
        } else if ("1301".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishAccumulatePointsFragment.class, intent);
        } else if ("1041".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishMeetingNoteFragment.class, intent);
        } else if ("1310".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishDateRangeFragment.class, intent);
        } else if ("1047".equals(type)) {
            // from_vc is rewritten so that it is always present as a boolean, set to false when it
            // was missing. The three optional keys below are rewritten only when present, so an
            // absent position stays absent rather than becoming -1.
            intent.putExtra("from_vc", intent.getBooleanExtra("from_vc", false));
            if(intent.hasExtra("is_edit_class")){
                intent.putExtra("is_edit_class", intent.getBooleanExtra("is_edit_class", false));
            }
            if(intent.hasExtra("position")){
                intent.putExtra("position", intent.getIntExtra("position", -1));
            }

            if (intent.hasExtra("msg_id")) {
                intent.putExtra("msg_id", intent.getStringExtra("msg_id"));
            }

            // PublishExampleFragment is built from the intent after these rewrites, so it sees
            // from_vc even when the caller never set it.
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishExampleFragment.class, intent);
        } else if ("1030".equals(type) || "1052".equals(type) || "1053".equals(type)
                || "1054".equals(type) || "1156".equals(type) || "1043".equals(type)
                || "1151".equals(type) || "1012".equals(type) || "1029".equals(type)) {
            // Nine types share PublishCourseMessageFragment, so message_type is written back
            // explicitly and is what that fragment receives to tell them apart. group_type is
            // normalized and chapter_info_text copied onto itself, as in the 1002 branch.
            intent.putExtra("chapter_info_text", intent.getStringExtra("chapter_info_text"));
            String groupType = intent.getStringExtra("group_type");
            intent.putExtra("group_type", StringUtils.normalize(groupType));
            intent.putExtra("message_type", type);
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishCourseMessageFragment.class, intent);
        } else if ("1048".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishCommendFragment.class, intent);
        } else if ("1289".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishTodoListFragment.class, intent);
        } else if ("1051".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(SelectVScreenTypeFragment.class, intent);
        } else if ("1292".equals(type)) {
            // Types 1051 and 1292 both open SelectVScreenTypeFragment. Only 1292 first overwrites
            // title with the screen_information_title string, replacing any title set through
            // putTitle.
            intent.putExtra("title", context.getString(R.string.screen_information_title));
            f = MGBaseFragmentActivity.getFragmentFromIntent(SelectVScreenTypeFragment.class, intent);
        } else if ("1049".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(OblaNoMainFragment.class, intent);
        } else if ("1021".equals(type)) {
            // This PublishLiveFragment is the imported cn.soldalix.groups.ui.fragment class. Type
            // 1304 uses the cn.soldalix.architecture.live class with the same name, written out in
            // full.
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishLiveFragment.class, intent);
        } else if ("1059".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishReciteMessageFragment.class, intent);
        } else if ("1061".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(HomeWorkTypeSelectFragment.class, intent);
        } else if ("1066".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishDutyDayFragment.class, intent);
        } else if ("1050".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishLeaveNewFragment.class, intent);
        } else if ("1235".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishTeacherLeaveFragment.class, intent);
        } else if ("106501".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishCrmContractFragment.class, intent);
        } else if ("1072".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishClassSignInFragment.class, intent);
        } else if ("1074".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishRecordedClassFragment.class, intent);
        } else if ("1077".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishVRClassFragment.class, intent);
            // 添加联系人
        } else if ("1080".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(AddCrmContactFragment.class, intent);
        } else if ("1081".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishBackPayFragment.class, intent);
        } else if ("1084".equals(type) || "1083".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishVisitFragment.class, intent);
        } else if ("108501".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishProjectFragment.class, intent);
        } else if ("1089".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishDynamicFragment.class, intent);
        } else if ("1095".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishDeliveryFragment.class, intent);
        } else if ("1042".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishProInformationFragment.class, intent);
        } else if ("1098".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishDeployProcessFragment.class, intent);
        } else if ("1099".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishQuestionnaireFragment.class, intent);
        } else if ("1104".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishSendGoodsFragment.class, intent);
        } else if ("1105".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishLendGoodsFragment.class, intent);
        } else if ("1106".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(MySubscriberExerciseFragment.class, intent);
        } else if ("1107".equals(type) || "128301".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishGroupEvaluateRemarkFragment.class, intent);
        } else if ("1111".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishPsychologicalFragment.class, intent);
        } else if ("1117".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishTaskFragment.class, intent);
        } else if ("1118".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishClientDynamicFragment.class, intent);
        } else if ("1119".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishStyleFragment.class, intent);
        } else if (Utility.isVShowType(type)) {
            intent.putExtra("category_type", "78");
            f = MGBaseFragmentActivity.getFragmentFromIntent(SelectShowCategoryFragment.class, intent);
        } else if ("1126".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishCruxEventFragment.class, intent);
        } else if ("1129".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishNoticeBoardFragment.class, intent);
        } else if ("1143".equals(type) || "114301".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishCompetitionFragment.class, intent);
        } else if ("1148".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(ModePayload.class, intent);
        } else if ("1152".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishCrmEntryFragment.class, intent);
        } else if ("1165".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PrincipalMailboxFragment.class, intent);
        } else if ("1158".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishAcademicResearchFragment.class, intent);
        } else if ("1160".equals(type) || "1162".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(SupervisorEvaluationFragment.class, intent);
        } else if ("1173".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishAfterSchoolFragment.class, intent);
        } else if ("1170".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishExpenditureFragment.class, intent);
        } else if ("1169".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishServerFragment.class, intent);
        } else if ("1176".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishHandOverFragment.class, intent);
        } else if ("1194".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishLeaveWordFragment.class, intent);
        } else if ("1203".equals(type) || "1306".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishResearchWorkFragment.class, intent);
        } else if ("1184".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(SelectPhotoTempletFragment.class, intent);
        } else if ("1212".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishPlaceReserveFragment.class, intent);
        } else if ("114401".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(ClassMedalSelectGroupFragment.class, intent);
        } else if ("1248".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishDocumentFragment.class, intent);
        } else if ("1142".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(StaffAttendanceFragment.class, intent);
        } else if ("1276".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishSalutatoryFragment.class, intent);
        } else if ("1283".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(SchoolAffairsEvaluationFragment.class, intent);
        } else if ("128501".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishDormRatingRemarkFragment.class, intent);
        } else if ("1284".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(DormitorySchoolListFragment.class, intent);
        } else if ("1302".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishMaintenanceWorksheetFragment.class, intent);
        } else if ("1285".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(DormRatingPlaceFragment.class, intent);
        } else if ("1255".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishClockFragment.class, intent);
        } else if ("1286".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(SelectPlaceFragment.class, intent);
        } else if ("1055".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishEnterNewFragment.class, intent);
        } else if ("1265".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishPaymentFragment.class, intent);
        } else if ("1260".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishHomeVisitsFragment.class, intent);
        } else if ("1257".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishRelayFragment.class, intent);
        } else if ("1142".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(StaffAttendanceFragment.class, intent);
        } else if ("1237".equals(type)) {
            String groupType = intent.getStringExtra("group_type");
            // message_type is overwritten with "123701" for all three outcomes before the choice
            // is made. Only a group_type of "1" consults CommCheck.isSpecialAccount, which picks
            // OemGroupWorkFragment when true and PublishGroupWorkChildMessageFragment otherwise.
            // Any other group_type, including a missing one, gets PublishClassWorkMessageFragment,
            // and unlike the course branches the value is compared without normalizing it.
            intent.putExtra("message_type", "123701");
            if ("1".equals(groupType)) {
                if (CommCheck.isSpecialAccount()) {
                    f = MGBaseFragmentActivity.getFragmentFromIntent(OemGroupWorkFragment.class, intent);
                } else {
                    f = MGBaseFragmentActivity.getFragmentFromIntent(PublishGroupWorkChildMessageFragment.class, intent);
                }
            } else {
                f = MGBaseFragmentActivity.getFragmentFromIntent(PublishClassWorkMessageFragment.class, intent);
            }
        } else if ("1144".equals(type)) {
            // Shares ClassMedalSelectGroupFragment with type 114401 above. Both receive the
            // caller's intent unchanged.
            f = MGBaseFragmentActivity.getFragmentFromIntent(ClassMedalSelectGroupFragment.class, intent);
        } else if ("1141".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PrizeSelectUserFragment.class, intent);
        } else if ("1305".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(AssetsAppEntryFragment.class, intent);
        } else if ("1304".equals(type)) {
            // 课程直播
            f = MGBaseFragmentActivity.getFragmentFromIntent(cn.soldalix.architecture.live.PublishLiveFragment.class, intent);
        } else if ("1341".equals(type)) {
            // 会议直播
            f = MGBaseFragmentActivity.getFragmentFromIntent(cn.soldalix.architecture.live.meeting.PublishMeetingFragment.class, intent);
        } else if ("1308".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishWeeklyReviewFragment.class, intent);
        } else if ("1316".equals(type) || "1315".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(SelectOnLinePlaceListFragment.class, intent);
        } else if ("1325".equals(type)) {
            // Resolves to the imported
            // cn.soldalix.architecture.attendance.PublishAttendanceFragment, not the
            // cn.soldalix.groups.ui.fragment class used by types 1004 and 1128.
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishAttendanceFragment.class, intent);
        } else if ("1324".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishCloudPrintFragment.class, intent);
        } else if ("1281".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(MonitoringMainFragment.class, intent);
        } else if ("1339".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(WorkDynamicFragment.class, intent);
        } else if ("1189".equals(type)) {
            f = MGBaseFragmentActivity.getFragmentFromIntent(BookListFragment.class, intent);
        //IOT控制台
        } else if ("IOT".equals(type)) {
            // Created directly with its no-argument constructor instead of through
            // getFragmentFromIntent, so the intent's extras are not handed to it here. The match
            // is on the literal string IOT rather than a numeric code.
            f = new IotConsoleFragment();
        } else {
            // Any type that no earlier test accepts ends here at PublishShareFragment, so an
            // unknown or mistyped message_type opens the share screen instead of failing.
            // chapter_info_text is copied onto itself as in the course branches.
            String chapterInfo = intent.getStringExtra("chapter_info_text");
            intent.putExtra("chapter_info_text", chapterInfo);
            f = MGBaseFragmentActivity.getFragmentFromIntent(PublishShareFragment.class, intent);
        }
        return f;
    }

    @Override
    public void onBackPressed() {
        // While UIAction.isLandscape reports landscape, the back press is dropped, so the back
        // button cannot leave this screen in that orientation. Otherwise the default handling
        // runs.
        if (UIAction.isLandscape(this)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar is made transparent through UIAction before super.onCreate runs and
        // before any content view is set.
        UIAction.setStatusBarColor(getWindow(), Color.TRANSPARENT);
        super.onCreate(savedInstanceState);
        // The content_frame layout supplies the R.id.content_frame container that the fragment is
        // added to below.
        setContentView(R.layout.content_frame);
        final FragmentManager fm = getSupportFragmentManager();
        // After a configuration change or a process restore, the fragment manager re-attaches the
        // fragment saved under this tag. It is found here, so resolveFragment is not run again and
        // no second copy is added. Only a fresh start finds null.
        Fragment newFragment =  fm.findFragmentByTag("saved_state");
        if (newFragment == null) {
            // Resolving may edit the activity's own launch intent, because resolveFragment
            // rewrites extras on the object it is given.
            newFragment = resolveFragment(getIntent(), this);
            // commit() schedules the add. The tag saved_state must match the one looked up above,
            // or every recreation would stack another fragment in the container.
            fm.beginTransaction().add(R.id.content_frame, newFragment, "saved_state").commit();
        }
        // Logs the class of the fragment in use, whether it was just resolved or restored by the
        // fragment manager.
        FileLogger.debug("NewFragmentUtil", "newFragment clz: " + newFragment.getClass());
    }
}
