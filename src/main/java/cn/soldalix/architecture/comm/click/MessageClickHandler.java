/*
 * Turns a tap on a message row into navigation to the screen that shows or acts on that message.
 * handleClick first honours a MessageAction stored under the tag_obj tag. Otherwise it reads the
 * MessageDetail stored as the view's default tag. With no type tag, a long if/else chain on the
 * detail's type code builds an Intent and starts it; the chosen screen can depend on the caller's
 * role, whether the caller sent the message, its read flag, or which action button was hit.
 * Unhandled codes and several branches pass the detail to the registered ClickListener instead. A
 * lazily created shared instance serves all callers.
 */
package cn.soldalix.architecture.comm.click;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.approval.ApprovalDetailFragment;
import app.appraisal.TeacherAppraisalSelectChildFragment;
import app.syvilia.SyviLiaDetailFragment;
import app.exam.ExamResultDetailFragment;
import app.homevisit.HomeVisitsAnswerFragment;
import app.renmebex.RenmeBexDetailFragment;
import app.renmebex.RenmeBexFeelBackFragment;
import app.meeting.MeetingDetailFragment;
import app.payment.PaymentDetailFragment;
import app.payment.PaymentSituationFragment;
import app.points.AccumulateDetailFragment;
import app.pushdetail.PushMessageDetailFragment;
import app.student.assessment.StudentAssessmentWatchResultFragment;
import app.pushdetail.PushMessageDetailFragment;

import cn.soldalix.architecture.aienglish.word.WordReviewFragment;
import cn.soldalix.architecture.approval.BaseApprovalFragment;
import cn.soldalix.architecture.attendance.KindergartenAttendanceFragment;
import cn.soldalix.architecture.attendance.TeacherAppealFragment;
import cn.soldalix.architecture.clock.ClockDetailFragment;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.cook_book.CookBookDetailFragment;
import cn.soldalix.architecture.cook_book.CookSelectChildFragment;
import cn.soldalix.architecture.crm.plan.PlanDetailFragment;
import cn.soldalix.architecture.crm.plan.ProjectPlanDetailFragment;
import cn.soldalix.architecture.crm.project.SearchRenewalFragment;
import cn.soldalix.architecture.maintenance_worksheet.ApprovalQuoteFragment;
import cn.soldalix.architecture.maintenance_worksheet.CheckBeforeAcceptanceFragment;
import cn.soldalix.architecture.patrol_class.PatrolClassResultFragment;
import cn.soldalix.architecture.publishentry.PublishEnterAuditStateListFragment;
import cn.soldalix.architecture.relay.CommitRelayFragment;
import cn.soldalix.architecture.relay.CommitRelayQuestionFragment;
import cn.soldalix.architecture.relay.RelayDetailFragment;
import cn.soldalix.architecture.reports.AttendanceDetailReportsFragment;
import cn.soldalix.architecture.reports.CommonReportsContainerFragment;
import cn.soldalix.architecture.reports.CommonTableFragment;
import cn.soldalix.architecture.reports.NormalReportsFragment;
import cn.soldalix.architecture.sch_affairs_eval.SchoolAffairsEvaluationFragment;
import cn.soldalix.architecture.sport_measure.SportMeasureDetailsFragment;
import cn.soldalix.architecture.weekly_review.WeeklyReviewDetailFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.H5PageUrls;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.model.MessageAction;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.ReportRequest2;
import cn.soldalix.groups.logic.transport.data.TableResp;
import cn.soldalix.groups.ui.BaseSearchLocation;
import cn.soldalix.groups.ui.CreateGroup;
import cn.soldalix.groups.ui.Example;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.ViewOfficalAccountMessage;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.AnswerResultFragment;
import cn.soldalix.groups.ui.fragment.AutoRecordGroupFragment;
import cn.soldalix.groups.ui.fragment.AutoRecordMessageDetailFragment;
import cn.soldalix.groups.ui.fragment.NewTestingArrangeTableFragment;
import cn.soldalix.groups.ui.fragment.PublishBackPayFragment;
import cn.soldalix.groups.ui.fragment.PublishPatrolMessageFragment;
import cn.soldalix.groups.ui.fragment.ResourceMessageHelper;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.fragment.TestingArrangeFragment2;
import cn.soldalix.groups.ui.view.PublishEvaluateContentFragment;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.ToastUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.hardware.jumping_rope.JumpinRopeReportsContainerFragment;
import cn.soldalix.hardware.pen.AIPracticeFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stateless apart from the listener field, so one shared instance from getInstance can serve every
 * list; the listener set most recently is the one all later fallbacks reach.
 */
public class MessageClickHandler {

    /**
     * Receives every message the dispatch chain does not open itself; it is called directly, so a
     * listener must be set before any click reaches a fallback branch.
     */
    private ClickListener listener;

    /**
     * Replaces any earlier listener; because the instance is shared, this also changes where other
     * callers' fallbacks go.
     */
    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only side effects result: an activity is started, the current fragment may finish, a toast
     * may show, or the listener is called. fromUserId is compared with the message sender's id in
     * many branches and is also sent as userId in built URLs. role is compared with the strings
     * "2", "3" and "4". fromView is checked for 2 and 3, and my, isMyCreator and isAdmin each gate
     * particular branches.
     */
    public void handleClick(BaseFragment fragment, Context context, View v,
                            String fromUserId, String type,
                            String groupId, String groupNumber, String groupName,
                            String role, boolean my, boolean isMyCreator, boolean isAdmin,
                            Uri groupIcon, int fromView) {

        // A MessageAction tag wins over everything else; returning here keeps the detail dispatch
        // below from also opening a screen.
        if (v.getTag(R.id.tag_obj) instanceof MessageAction) {
            MessageAction item = (MessageAction) v.getTag(R.id.tag_obj);
            Utility.openLinkAction(item, fragment, role, groupId, groupNumber, type);
            return;
        }

        // Branches that draw two action buttons for one message use this id to tell key_action_one
        // from key_action_two.
        int id = v.getId();
        // Whether this tag is empty decides between the long type-code dispatch and the short
        // reply-or-search path at the end.
        String msgType = (String) v.getTag(R.id.tag_type);

        Object object = v.getTag();
        // Read before the null check, but only the 1040 branch looks at it.
        boolean hasSecondAction = v.getTag(R.id.action2) != null;
        // A view without a default tag is not a message row, so the click is ignored.
        if (object == null) {
            return;
        }

        // Callers must store a MessageDetail as the default tag; any other object makes this cast
        // throw.
        MessageDetail child = (MessageDetail) object;
        Intent intent;
        // No type tag: the message's own type code picks the screen.
        if (StringUtil.isEmpty(msgType)) {
            String detailType = child.getType();

            if ("1018".equals(detailType) || "1013".equals(detailType)) {
                // Both codes open the same view-only example screen, titled from a string resource
                // and labelled with the group name.
                intent = Example.newIntent(context,
                        child.getMsgId(), groupNumber, context.getString(R.string.example_detail_title));
                Example.putCommonExample(intent);
                Example.setViewOnly(intent);
                Example.setGroupName(intent, groupName);
                context.startActivity(intent);
            } else if ("1062".equals(detailType)) {
                // All handling, including any navigation, is left to ResourceMessageHelper.
                ResourceMessageHelper.openMessage(fragment, context, child, groupId);
            } else if ("130102".equals(detailType)) {
                intent = AccumulateDetailFragment.newIntent(context, child.getMsgId(), groupNumber, child.getType());
                context.startActivity(intent);

            } else if("1032".equals(detailType)){
                // Only the first approval entry names the approver; a null or empty list opens
                // nothing.
                List<MessageDetail.ApprovalItem> approval = child.getApproval();
                if (approval!=null && !approval.isEmpty()) {
                    MessageDetail.ApprovalItem item = approval.get(0);
                    String approvalName = "";
                    String approvalId = "";
                    // A null first entry leaves the approver id and name as empty strings instead
                    // of failing.
                    if (item != null) {
                        approvalId = item.getPersonId();
                        approvalName = StringUtil.nullToEmpty(item.getPersonName());
                    }
                    intent = NormalActivity.newApprovalDetailIntent(context,child.getTitle(),child.getMsgId(),approvalName,
                            groupId,approvalId,groupIcon);
                    context.startActivity(intent);
                }
            } else if("1040".equals(detailType)){
                // Without a second action tag on the view, the listener handles the click; with
                // one, the meeting detail opens with its code passed explicitly.
                if (!hasSecondAction) {
                    listener.onFallback(child);
                } else {
                    context.startActivity(MeetingDetailFragment.createIntent(context, "1040", groupId, groupNumber, groupName, type, child.getMsgId()));
                }
            } else if("131601".equals(detailType) || "131501".equals(detailType)) {
                // The raw extension and the detail code go to the screen, which can then tell the
                // two codes apart.
                intent = AutoRecordMessageDetailFragment.createIntent(context, child.getExtension(), detailType, groupId);
                context.startActivity(intent);
            } else if ("128101".equals(detailType)) {
                // Opens by group and message id only.
                intent = NormalActivity.newWeeklyPlanIntent(context, groupId, groupNumber, child.getMsgId());
                context.startActivity(intent);
            } else if ("1313".equals(detailType) || "1312".equals(detailType)) {
                // The business name becomes part of the screen input along with the message id and
                // type.
                intent = AutoRecordGroupFragment.createIntent(context, child.getMsgId(), child.getBusinessName(), child.getType());
                context.startActivity(intent);
            } else if ("1047".equals(detailType) || "1069".equals(detailType)) {
                // Four checks run in order, each returning once it starts a screen. Example: role
                // "1", another sender, read flag equal to ENABLED, my false; the first check fails
                // on the read flag, the second passes and opens the unread-notify screen.
                String from_user_id = child.getFromUserId();

                int readed = child.getReaded();
                // Taken only when the caller is not role "2", did not send the message, is not
                // "my", and the read flag differs from ENABLED.
                if (!"2".equals(role) && !StringUtil.isEqual(from_user_id, fromUserId)
                        && Constants.ToggleFlag.ENABLED.intValue() != readed && !my) {
                    intent = NormalActivity.newNotifyIntent(context, groupId, child.getMsgId(), detailType);
                    // Re-reads the type from the detail; for this pair of codes it matches
                    // detailType.
                    if ("1069".equals(child.getType())) {
                        intent.putExtra("message_type", child.getType());
                    }
                    // Only entries from view 2 or 3 pass the extension type as text.
                    if (fromView == 3 || fromView == 2) {
                        intent.putExtra("text", child.getExtensionType());
                    }

                    context.startActivity(intent);
                    return;
                }

                // Same test as above minus the read flag, so it catches the read case the first
                // check let through.
                if (!"2".equals(role) && !StringUtil.isEqual(from_user_id, fromUserId) && !my) {
                    intent = NormalActivity.newUnreadNotifyIntent(context, child.getMsgId(), groupId);
                    if ("1069".equals(child.getType())) {
                        intent.putExtra("message_type", child.getType());
                    }
                    context.startActivity(intent);
                    return;
                }

                // Reached only for role "2", for the sender, or when my is set.
                if ("3".equals(child.getStatus())) {
                    // 有草稿跳到草稿详情
                    intent = NormalActivity.newDraftDetailIntent(context, child.getExtensionType());
                    context.startActivity(intent);
                    return;
                }

                // Default target for everyone else: the receipt detail.
                intent = NormalActivity.newReceiptDetailIntent(context, child.getMsgId(), groupId);
                // A parent id that is empty or "0" means a top-level message; reply mode is set
                // only when the caller also sent this one.
                if (!StringUtil.isEmpty(child.getParentId())
                        && !"0".equals(child.getParentId())) {
                    // 回复的消息
                    if (StringUtil.isEqual(child.getFromUserId(), fromUserId)) {
                        NormalActivity.setReply(intent, true);
                        NormalActivity.setParentId(intent, child.getParentId());
                    }
                }

                // Unlike the first check, the text extra here is added whatever fromView is.
                if ("1069".equals(child.getType())) {
                    intent.putExtra("text", child.getExtensionType());
                }

                context.startActivity(intent);
            } else if ("1290".equals(detailType)) {

                // The creator sees the full detail; everyone else gets search options carrying the
                // fixed type "129001", flag 7 and their own id.
                if (isMyCreator) {
                    context.startActivity(RenmeBexDetailFragment.newIntent(context, child.getMsgId(), groupId, groupNumber, type, groupName));
                } else {
                    SearchMessageFragment.SearchOptions so = new SearchMessageFragment.SearchOptions(groupId, groupNumber, type, groupName);
                    so.setMsgId(child.getMsgId());
                    so.setMsgType("129001");
                    so.setUserId(fromUserId);
                    so.addFlag(7);
                    // Called with the application context before the screen is requested, as in
                    // the 1073, 1089 and 1169 branches.
                    Utility.prepareContext(context.getApplicationContext());
                    RenmeBexFeelBackFragment.newIntent(context, so);
                }

            } else if ("1042".equals(detailType)) {
                // Same value as id; action one opens the do-together screen, action two the
                // message view, and any other view does nothing.
                int childId = v.getId();
                if (childId == R.id.key_action_one) {
                    intent = NormalActivity.newDoTogetherIntent(context, groupId, groupNumber, child.getMsgId());
                    context.startActivity(intent);
                } else if (childId == R.id.key_action_two) {
                    intent = NormalActivity.newViewMessageIntent(context, type, groupId, groupNumber, groupIcon, child.getMsgId(), fromView);
                    context.startActivity(intent);
                }
            } else if ("1127".equals(detailType)) {
                // The activity id comes from the parsed extension when it has one, else from the
                // text after the last '=' of the extension type. Example: "p?x=1&id=42" gives
                // "42"; a string without '=' gives index -1, so the whole string is used.
                String extras = child.getExtension();
                final String extensionType = child.getExtensionType();
                ActivityData ad = null;
                if (!StringUtil.isEmpty(extras)) {
                    ad = ActivityData.parse(extras);
                }
                String activityId;
                if (ad != null && ad.getId() != null) {
                    activityId = String.valueOf(ad.getId());
                } else {
                    // With no parsed id and no extension type, nothing can be opened.
                    if (StringUtil.isEmpty(extensionType)) {
                        return;
                    }
                    int index = extensionType.lastIndexOf("=");
                    activityId = extensionType.substring(index + 1, extensionType.length());
                }

                // Also stops when the text after '=' is empty, e.g. "p?id=".
                if (StringUtil.isEmpty(activityId))
                    return;

                // Role "4" opens an H5 detail page with the title bar hidden; roles "3" and all
                // others go to the listener.
                if ("4".equals(role)) {
                    String url = H5PageUrls.getInstance().buildDetailUrl("1127", fromUserId, activityId);
                    intent = ViewWebPage.newIntent(context, StringUtil.nullToEmpty(child.getBusinessName()), url);
                    ViewWebPage.setHideTitle(intent);
                    context.startActivity(intent);
                } else if ("3".equals(role)) {
                    listener.onFallback(child);
                } else {
                    listener.onFallback(child);
                }
            } else if ("1004".equals(detailType) ||
                    "1003".equals(detailType) ||
                    "1128".equals(detailType)
                    || "url".equals(child.getMsgType()) || "1064".equals(child.getMsgType())
                    || "1143".equals(detailType) || "114301".equals(detailType) ||
                    "1153".equals(detailType) || "1155".equals(detailType) || "1198".equals(detailType)
                    || "128401".equals(detailType) || "1245".equals(detailType) || "121301".equals(detailType)) {

                // URL
                String url = child.getExtensionType();
                // This branch is also entered when the message's msgType is "url" or "1064",
                // whatever its detail code. The extension type is preferred and the extension used
                // when it is empty; if both are empty nothing opens.
                if (StringUtil.isEmpty(url))
                    url = child.getExtension();
                if (StringUtil.isEmpty(url))
                    return;
                // Anything starting with "http" (https included) is kept; other values are treated
                // as paths and resolved by ApiUrls.buildUrl.
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    url = ApiUrls.buildUrl(url);
                }
                String targetUrl = url;
                if ("1245".equals(detailType)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(url).append("&").append("msgId").append("=").append(child.getMsgId());
                    sb.append("&").append("userId").append("=").append(fromUserId);
                    targetUrl = sb.toString();
                }

                // The listed codes open with the fifth argument true; every other code reaching
                // here, including the msgType matches, goes through the final call with false.
                if ("1003".equals(detailType) || "1004".equals(detailType) ||
                        "1128".equals(detailType)|| "1245".equals(detailType)
                        || "1198".equals(detailType) || "128401".equals(detailType)) {
                    UIAction.openWebPage(fragment, context, targetUrl, null, true);
                } else if ("1068".equals(detailType) || "1127".equals(detailType)) {
                    UIAction.openWebPageWithParams(fragment, context, targetUrl, null, false, true, type, groupId, groupNumber, groupName,
                            detailType);
                } else {
                    UIAction.openWebPage(fragment, context, targetUrl, null, false);
                }

            } else if ("1033".equals(detailType)) {
                // Started through the fragment with request code 32769 so the chosen location
                // comes back to that fragment's result callback.
                intent = BaseSearchLocation.newIntent(context);
                String categoryName = context.getString(R.string.sign_out_address_title);
                intent.putExtra("title", categoryName);
                fragment.startActivityForResult(intent, 32769);
            } else if ("1059".equals(detailType)) {
                // Opens the cheer screen for a non-"my", non-role-"2" caller who did not send the
                // message and whose read flag is not ENABLED; everyone else gets a search for that
                // message with flag 7.
                if (!my && !"2".equals(role) &&
                        !StringUtil.isSame(fromUserId, child.getFromUserId()) &&
                        child.getReaded() != Constants.ToggleFlag.ENABLED.intValue()) {
                    intent = NormalActivity.newCheerIntent(context, type, groupId, groupName, groupNumber, child.getMsgId());
                } else {
                    SearchMessageFragment.SearchOptions so = new SearchMessageFragment.SearchOptions(groupId, groupNumber, type, groupName);
                    so.addFlag(7);
                    so.setMsgId(child.getMsgId());
                    intent = NormalActivity.newSearchResultIntent(context, so);
                }
                context.startActivity(intent);
                // For admins the current fragment closes after the next screen starts; the 1073,
                // 1075 and 1129 branches do the same.
                if (isAdmin) {
                    fragment.finishCurrent();
                }

            } else if ("1002".equals(detailType)) {
                // A msgType or behavior of "1067", "1346" or "1002" hands the message to the
                // listener before any URL is considered.
                if ((!StringUtil.isEmpty(child.getMsgType())
                        && ("1067".equals(child.getMsgType())
                            || "1346".equals(child.getMsgType())
                            || "1002".equals(child.getMsgType())))
                        || (!StringUtil.isEmpty(child.getBehavior())
                        && ("1067".equals(child.getBehavior())
                            || "1346".equals(child.getBehavior())
                            || "1002".equals(child.getBehavior())))) {
                    listener.onFallback(child);
                    return;
                }

                // With no extension type, role "3" gets the class performance screen at once and
                // others its detail; otherwise the extension type is opened as a web page tagged
                // with the detail code.
                String url = child.getExtensionType();
                if (StringUtil.isEmpty(url)) {
                    if ("3".equals(role)) {
                        context.startActivity(NormalActivity.newClassPerformanceIntent(context, child.getMsgId(), groupId));
                        return;
                    }
                    intent = NormalActivity.newClassPerformanceDetailIntent(context, child.getMsgId(), groupId, groupNumber);
                } else {
                    intent = ViewWebPage.newIntent(context, null, url);
                    intent.putExtra("message_type", detailType);
                    ViewWebPage.setHideTitle(intent);
                }
                context.startActivity(intent);
            } else if ("1073".equals(detailType)) {
                // From view 3 the application context is prepared before the vote screen is built.
                if (fromView==3) {
                    Utility.prepareContext(context.getApplicationContext() );
                }
                // The null and the fixed "1073" are passed as further vote-screen inputs next to
                // the sender's name, avatar and category.
                intent = NormalActivity.newVoteIntent(context, groupId, child.getMsgId(), false, child.getFromUserName(),
                        child.getFromUserAvatar(), child.getCategoryName(), fromView, groupNumber, type, groupName, null, "1073");
                context.startActivity(intent);
                if (isAdmin) {
                    fragment.finishCurrent();
                }
            } else if ("1260".equals(detailType)) {
                // DISABLED opens the plain message view; ENABLED, or role "3" with read value 2,
                // opens the reply screen; any other value opens the home-visit answer screen.
                // Example: role "1" with read value 2 falls to the answer screen.
                int readed = child.getReaded();
                if (Constants.ToggleFlag.DISABLED.equals(readed)) {
                    intent = NormalActivity.newViewMessageIntent(context, type, groupId, groupNumber, groupIcon, child.getMsgId(), fromView);
                    intent.putExtra("title", context.getString(R.string.view_message_title));
                } else {
                    if (Constants.ToggleFlag.ENABLED.equals(readed) || ("3".equals(role) && readed == 2)) {
                        intent = NormalActivity.newReplyIntent(context, groupId, groupNumber, child.getMsgId(),
                                context.getString(R.string.view_message_title), fromUserId);
                    } else {
                        intent = HomeVisitsAnswerFragment.createIntent(context, child.getMsgId(), groupNumber, groupName);
                    }
                }

                context.startActivity(intent);
            } else if("124401".equals(detailType)) {
               // Opens directly with the group context.
               intent = SyviLiaDetailFragment.newIntent(context, child.getMsgId(), groupId, groupName,type, groupNumber);
               context.startActivity(intent);
            } else if ("124201".equals(detailType)){
                // startPage starts its own screen, so no intent is built here.
                AIPracticeFragment.startPage(context, child.getMsgId(), child.getContent(), groupId, groupName, type, groupNumber);
            } else if ("1075".equals(detailType)) {
                // Role "2", the sender, or a read flag of ENABLED see a search for this message
                // typed "1075"; others get the remark screen.
                if ("2".equals(role) ||
                        (StringUtil.isSame(fromUserId, child.getFromUserId()) ||
                                child.getReaded() == Constants.ToggleFlag.ENABLED.intValue())) {
                    SearchMessageFragment.SearchOptions so = new SearchMessageFragment.SearchOptions(groupId, groupNumber, type, groupName);
                    so.addFlag(7);
                    so.setMsgType("1075");
                    so.setMsgId(child.getMsgId());
                    intent = NormalActivity.newSearchResultIntent(context, so);
                } else {
                    intent = NormalActivity.newTeacherRemarkIntent(context, child.getMsgId(), type, groupId, groupNumber, groupName, groupIcon);
                }
                context.startActivity(intent);
                if (isAdmin) {
                    fragment.finishCurrent();
                }
            } else if ("1080".equals(detailType)
                    || "1087".equals(detailType)) {
                // The creation time is passed as text, and the detail code lets one screen serve
                // both codes.
                intent = NormalActivity.newRecordDetailIntent(context, groupId, groupNumber,
                        child.getFromUserId(),
                        child.getExtension(),
                        child.getMsgId(),
                        child.getFromUserName(),
                        String.valueOf(child.getCreateTime()),
                        detailType);
                context.startActivity(intent);
            } else if ("1079".equals(detailType)) {
                // Same sign-in screen the 120602 branch uses when it has an extension.
                intent = NormalActivity.newSignInIntent(context, type, groupId, groupName, groupNumber, child.getMsgId());
                context.startActivity(intent);
            } else if ("106501".equals(detailType)) {
                // Opens the archive setting screen for this message.
                intent = NormalActivity.newArchiveSettingIntent(context, groupId, groupNumber, child.getMsgId());
                context.startActivity(intent);
            } else if ("1089".equals(detailType)) {
                // Painting feedback is searched under type "1090", not the clicked code, and the
                // extension goes along as extra input.
                SearchMessageFragment.SearchOptions so = new SearchMessageFragment.SearchOptions(groupId, groupNumber, type, groupName);
                so.addFlag(7);
                so.setMsgId(child.getMsgId());
                so.setMsgType("1090");
                if (fromView==3) {
                    Utility.prepareContext(context.getApplicationContext());
                }
                intent = NormalActivity.newPaintingFeedbackIntent(context, so, child.getExtension(), child.getMsgId());
                context.startActivity(intent);
            } else if ("1094".equals(detailType)) {
                // The extension carries the plan id; without it nothing opens.
                String planId = child.getExtension();
                if (StringUtil.isEmpty(planId))
                    return;
                intent = NormalActivity.newPlanIntent(context, planId);
                context.startActivity(intent);
            } else if ("1095".equals(detailType)) {
                // The extension is the summary id; the message and sender ids are passed with it.
                String summaryId = child.getExtension();
                if (StringUtil.isEmpty(summaryId))
                    return;
                intent = NormalActivity.newSummaryIntent(context, child.getMsgId(), groupId, groupNumber, child.getFromUserId(), groupIcon, summaryId);
                context.startActivity(intent);
            } else if ("1106".equals(detailType)) {
                // Opens the questionnaire for this message with the group context.
                intent = NormalActivity.newQuestionnaireIntent(context, child.getMsgId(), type, groupId, groupNumber, groupName);
                context.startActivity(intent);
            } else if ("1125".equals(detailType)) {
                // The last argument is the message id here, while the 1126 branch passes its
                // detail code in that place.
                intent = NormalActivity.newHealthReportIntent(context, child.getMsgId(), type, groupId, groupNumber, groupName, child.getMsgId());
                context.startActivity(intent);
            } else if ("1083".equals(detailType) || "1082".equals(detailType) || "1119".equals(detailType)) {
                // The three codes share one push-detail screen, told apart by the type passed
                // last.
                intent = NormalActivity.newPushDetailIntent(context, child.getMsgId(), type, groupId, groupNumber, groupName, child.getType());
                context.startActivity(intent);
            } else if ("1126".equals(detailType)) {
                // The extension must be non-empty and parse into ActivityData, otherwise nothing
                // opens.
                String extras = child.getExtension();
                if (StringUtil.isEmpty(extras))
                    return;

                ActivityData ad = ActivityData.parse(extras);
                if (ad == null)
                    return;

                intent = NormalActivity.newHealthReportIntent(context, child.getMsgId(), type, groupId, groupNumber, groupName,detailType);
                context.startActivity(intent);
            } else if ("1120".equals(detailType)) {
                // Same gate as 1126: an empty or unparseable extension opens nothing.
                String extras = child.getExtension();
                if (StringUtil.isEmpty(extras))
                    return;

                ActivityData ad = ActivityData.parse(extras);
                if (ad == null)
                    return;

                final String tp = ad.getType();
                intent = NormalActivity.newCommuterIntent(context, type, groupId, groupNumber, groupName,detailType);
                // commuter_type is 1 when the parsed type is "0" and 0 otherwise; e.g. "0" gives 1
                // and "2" gives 0.
                intent.putExtra("commuter_type", (StringUtil.textEquals(String.valueOf(0), tp)) ? 1 : 0);
                context.startActivity(intent);
            } else if ("1007".equals(detailType)) {
                // Action two opens the answer screen, action one the result screen; other views do
                // nothing.
                if (id==R.id.key_action_two) {
                    intent = NormalActivity.newAnswerIntent(context, groupId, groupNumber, child.getMsgId(),child.getType());
                } else if(id==R.id.key_action_one){
                    intent = AnswerResultFragment.newIntent(context, groupId, groupNumber, child.getMsgId(), child.getType());
                } else {
                    return;
                }
                context.startActivity(intent);
            } else if ("1129".equals(detailType)) {
                // Creator, sender, or a read flag of ENABLED see a search typed with this code;
                // others open the logistics screen tagged with it.
                if (isMyCreator || StringUtil.isSame(fromUserId, child.getFromUserId()) ||
                        child.getReaded() == Constants.ToggleFlag.ENABLED.intValue()) {
                    SearchMessageFragment.SearchOptions so = new SearchMessageFragment.SearchOptions(groupId, groupNumber, type, groupName);
                    so.addFlag(7);
                    so.setMsgId(child.getMsgId());
                    so.setMsgType(detailType);
                    intent = NormalActivity.newSearchResultIntent(context, so);
                } else {
                    intent = NormalActivity.newLogisticsIntent(context, type, groupId, groupName, groupNumber, child.getMsgId());
                    intent.putExtra("message_type", detailType);
                }
                context.startActivity(intent);
                if (isAdmin) {
                    fragment.finishCurrent();
                }
            } else if ("1005".equals(detailType) || "126401".equals(detailType) || "114401".equals(detailType)) {
                // Only the sender opens the evaluation editor; for anyone else these codes do
                // nothing.
                if (StringUtil.isSame(fromUserId, child.getFromUserId())) {
                    intent = PublishEvaluateContentFragment.createIntent(context, type, groupId, groupNumber, child.getMsgId(), fromView, groupIcon);
                    intent.putExtra("message_type", detailType);
                    context.startActivity(intent);
                    return;
                }
            } else if ("1136".equals(detailType)) {
                // Opens enrolment by message id alone.
                intent = NormalActivity.newEnrollIntent(context, child.getMsgId() );
                context.startActivity(intent);
            } else if ("1122".equals(detailType)) {
                String msgId = child.getMsgId();
                // Most inputs are null, and the trailing 2 is a fixed mode argument.
                intent = NormalActivity.newDisinfectionIntent(context, groupId, null, null,
                        child.getType(), null, null, msgId, 2);
                context.startActivity(intent);
            } else if ("1152".equals(detailType)) {
                String name = child.getExtension();
                // The extension is passed as the name, with 3 as a fixed argument.
                intent = NormalActivity.newLeaveIntent(context, child.getMsgId(), 3, groupId, name);
                context.startActivity(intent);
            } else if("116401".equals(detailType)){
                String msgId = child.getMsgId();
                String examType = child.getMsgType();
                // msgType "1" opens the arrangement list keyed by group id, "2" the table keyed by
                // group number with an msg_id extra, and any other value the exam arrangement
                // screen with the title as an extra.
                if(!StringUtil.isEmpty(examType) && "1".equals(examType)){
                    intent = NormalActivity.newFragmentIntent(context, msgId, groupId, null, null, TestingArrangeFragment2.class);
                    context.startActivity(intent);
                }else if(!StringUtil.isEmpty(examType) && "2".equals(examType)){
                    intent = NormalActivity.newFragmentIntent(context, msgId, groupNumber, child.getTitle(), null, NewTestingArrangeTableFragment.class);
                    intent.putExtra("msg_id", msgId);
                    context.startActivity(intent);
                }else{
                    intent = NormalActivity.newExamArrangeIntent(context, msgId, groupNumber);
                    intent.putExtra("title", child.getTitle());
                    context.startActivity(intent);
                }
            } else if ("104901".equals(detailType)) {
                String allTime = child.getExtension();
                String existingAutoTime = child.getRemark();
                // A non-empty remark is saved through AppPrefs before the screen opens so it can
                // be read there.
                if (!StringUtil.isEmpty(existingAutoTime)) {
                    AppPrefs.setTime(context, existingAutoTime);
                }
                intent = NormalActivity.newAutoClockIntent(context, type, groupId);
                // The extension goes along as "time", with "data" fixed at 1.
                intent.putExtra("time", allTime);
                intent.putExtra("data", 1);
                context.startActivity(intent);
            } else if ("121601".equals(detailType)) {
                // The category and message ids come from the detail; the last argument is false.
                intent = PublishPatrolMessageFragment.newIntent(context, child.getCategoryId(), child.getMsgId(), groupNumber, groupId, groupName, false);
                context.startActivity(intent);
            } else if ("1123".equals(detailType)) {
                // Needs a message id, and the screen opens only if the factory returned an intent;
                // the has_history extra is set on it.
                String msgId = child.getMsgId();
                if(!StringUtil.isEmpty(msgId)){
                    intent = ExamResultDetailFragment.newIntent(context, msgId, groupNumber, detailType);
                    if (intent != null) {
                        intent.putExtra("has_history", true);
                        context.startActivity(intent);
                    }
                }
            } else if ("1170".equals(detailType)) {
                String json = child.getExtension();
                // Gson returns null for a null or empty extension, which ends the click on the
                // next check.
                TableResp.TableData.TableItem.TableItemParams params = GsonUtil.getGson().fromJson(json, TableResp.TableData.TableItem.TableItemParams.class);
                if (params == null)
                    return;
                // The message id is put into the parameters before they are serialised again for
                // the table screen.
                params.setMsgId(child.getMsgId());
                intent = CommonTableFragment.buildIntent(context, detailType, groupNumber, params.toJsonString(), true, null, type, groupId, child.getBusinessName(), groupName);
                intent.putExtra("school_has_bind_course",true);
                context.startActivity(intent);
            } else if ("1178".equals(detailType)) {
                String id2 = child.getMsgId();
                String timetType = child.getRemark();
                // A school value of "3" selects a child first; otherwise a remark equal to the
                // text of ENABLED opens the term praise screen, and anything else opens the praise
                // list.
                if("3".equals(UserInfo.getInstance().getSchool()) ){
                    intent = TeacherAppraisalSelectChildFragment.newIntent(context,
                            id2, timetType,child.getExtension(), groupNumber);
                }else{
                    if((String.valueOf(Constants.ToggleFlag.ENABLED)).equals(timetType)){
                        intent = NormalActivity.newTermPraiseIntent(context, id2, fromUserId, child.getExtension(), groupNumber);
                    }else{
                        intent = NormalActivity.newPraiseListIntent(context, id2, fromUserId, groupNumber);
                    }

                }
                context.startActivity(intent);
            } else if ("1181".equals(detailType)) {
                SearchMessageFragment.SearchOptions so = new SearchMessageFragment.SearchOptions(groupId, groupNumber, type, groupName);
                so.addFlag(7);
                so.setMsgType(detailType);
                // Falls back to a string resource when the message has no title.
                String title1 = StringUtil.isEmpty(child.getTitle()) ? context.getString(R.string.default_model_essay_detial_tittle) : child.getTitle();
                so.setTitle(title1);
                so.setMsgId(child.getMsgId());
                intent = NormalActivity.newReviewIntent(context, so);
                if (!StringUtil.isEmpty(child.getFromUserId())) {
                    // The receiving screen must read this same key, spelled as written.
                    intent.putExtra("messaeg_from_user_id", child.getFromUserId());
                }
                context.startActivity(intent);
            } else if ("1196".equals(detailType)) {
                // Only type "5" opens the result screen, with its name looked up from the stored
                // app entries; other types go to the listener.
                if ("5".equals(type)) {
                    String businessName = ContentQueries.AppEntry.queryName(context, detailType, fromUserId);
                    context.startActivity(StudentAssessmentWatchResultFragment.newIntent(context, child.getMsgId(), groupNumber, detailType, businessName, type));
                } else {
                    listener.onFallback(child);
                }
            } else if ("120602".equals(detailType)) {
                String mg = child.getExtension();
                String sourceId = child.getMsgId();
                // With no extension, the company name is read from the message JSON and the
                // message id is sent both as msg_id and as grade_id; with one, the extension is
                // the id for the sign-in screen.
                if (StringUtil.isEmpty(mg)) {
                    String extra =child.getMsgJson();
                    String text = new JsonParser().parse(extra)
                            .getAsJsonObject()
                            .get("winBidCompany")
                            .getAsString();
                    intent = NormalActivity.newBidIntent(context, type, groupId, groupNumber, groupName);
                    intent.putExtra("msg_id", sourceId);
                    intent.putExtra("text", text);
                    intent.putExtra("grade_id", sourceId);
                    context.startActivity(intent);
                } else {
                    intent = NormalActivity.newSignInIntent(context, type, groupId, groupName, groupNumber, mg);
                    context.startActivity(intent);
                }
            } else if ("120601".equals(detailType)) {
                String mg = child.getExtension();
                String sourceId = child.getMsgId();
                // Only an empty extension opens group creation; a non-empty one opens nothing.
                if (StringUtil.isEmpty(mg)) {
                    String extra =child.getMsgJson();
                    String text = new JsonParser().parse(extra)
                            .getAsJsonObject()
                            .get("company")
                            .getAsString();
                    intent = CreateGroup.newIntent(context);
                    intent.putExtra("text", text);
                    intent.putExtra("grade_id", sourceId);
                    // groupId is parsed as a long here, so this path needs a numeric group id.
                    CreateGroup.putParentExtras(intent, Long.parseLong(groupId), groupName);
                    CreateGroup.putParentGroupNumber(intent, groupNumber);
                    context.startActivity(intent);
                }
            } else if ("1093".equals(detailType)) {
                // fromUserId must be non-null unless isMyCreator is true, since equals is called
                // on it. Creator or sender edit the plan; others view it.
                if (isMyCreator || fromUserId.equals(child.getFromUserId())) {
                    intent = NormalActivity.newPlanEditIntent(context, groupId, type, detailType, groupNumber,
                            fromUserId, child.getMsgId(), child.getExtension(), PlanDetailFragment.class);
                } else {
                    intent = NormalActivity.newProjectPlanIntent(context, child.getMsgId(), child.getExtension(), child.getTitle(),
                            child.getFromUserName(), child.getFromUserId(), groupNumber, groupId, ProjectPlanDetailFragment.class, groupName);
                }

                context.startActivity(intent);
            } else if ("122104".equals(detailType)) {
                // These codes and 1186 below are handled entirely by the listener.
                listener.onFallback(child);
            } else if ("1187".equals(detailType) || "1067".equals(detailType)) {
                listener.onFallback(child);
            } else if ("108501".equals(detailType)) {
                intent = NormalActivity.newDetailIntent(context,groupNumber,groupId,child.getMsgId(), child.getFromUserId(), groupName);
                // Editing is allowed to the creator or the sender.
                intent.putExtra("can_modify", isMyCreator || StringUtil.isEqual(fromUserId, child.getFromUserId()));
                context.startActivity(intent);
            } else if ("1186".equals(detailType)) {
                listener.onFallback(child);
            } else if ("1208".equals(detailType)) {
                // The extension must parse, and its type picks the flow; a type other than "1" or
                // "2" opens nothing.
                String extras = child.getExtension();
                if (StringUtil.isEmpty(extras))
                    return;

                ActivityData ad = ActivityData.parse(extras);
                if (ad == null)
                    return;

                String activityType = ad.getType();
                if (StringUtil.isEmpty(activityType))
                    return;

                if ("2".equals(activityType)) {
                    // For type "2", a non-role-"2" caller who did not send the message and whose
                    // read flag is not ENABLED gets the approval process; others get the approval
                    // detail search.
                    if (!"2".equals(role) &&
                            !StringUtil.isSame(fromUserId, child.getFromUserId()) &&
                            child.getReaded() != Constants.ToggleFlag.ENABLED.intValue()) {
                        intent = NormalActivity.newApprovalProcessIntent(context, type, groupId, groupNumber, groupName, detailType,
                                ad.getType(), child.getExtensionType(), child.getMsgId());
                    } else {
                        // An empty sender id is passed as null rather than as an empty string.
                        String myID = !StringUtil.isEmpty(child.getFromUserId()) ? child.getFromUserId() : null;
                        SearchMessageFragment.SearchOptions so = new SearchMessageFragment.SearchOptions(groupId, groupNumber, type, groupName,myID);
                        so.addFlag(7);
                        so.setMsgId(child.getMsgId());
                        so.setMsgType(detailType);
                        intent = ApprovalDetailFragment.newIntent(context, so);
                    }

                    if(intent == null)return;
                } else if ("1".equals(activityType)) {
                    String fromUserID = child.getFromUserId();
                    int readed = child.getReaded();
                    // For type "1", role "2" or the sender see the receipt; others get the
                    // approval process until the read flag equals ENABLED, then the draft screen.
                    if ("2".equals(role) ||
                            StringUtil.isEqual(fromUserID, fromUserId)) {
                        intent = NormalActivity.newReceiptDetailIntent(context, child.getMsgId(), groupId);
                        intent.putExtra("message_type", detailType);

                    } else {
                        if (Constants.ToggleFlag.ENABLED.intValue() != readed) {
                            intent = NormalActivity.newApprovalProcessIntent(context, type, groupId, groupNumber, groupName, detailType,
                                    ad.getType(), child.getExtensionType(), child.getMsgId());
                        } else {
                            intent = NormalActivity.newDraftIntent(context, child.getMsgId(), groupId, groupNumber,detailType);
                        }
                    }
                    if(intent == null)return;
                } else {
                    return;
                }

                context.startActivity(intent);
            } else if ("1192".equals(detailType)) {
                String extras = child.getExtension();
                if (StringUtil.isEmpty(extras))
                    return;

                // Template id and anonymity come from the extension; the remark holds the keys.
                ActivityData ad = ActivityData.parse(extras);
                if (ad == null)
                    return;
                final String templateId = ad.getTemplateId();
                final String anonymous = ad.getIsAnonymous();
                String keys = child.getRemark();

                // Sender or creator: action one opens the form to fill, any other view opens the
                // results.
                if (StringUtil.isSame(fromUserId, child.getFromUserId()) || isMyCreator) {
                    intent = id == R.id.key_action_one ? NormalActivity.newFillFormIntent(context, templateId,
                            child.getMsgId(), groupId, groupNumber, type, true, fromView,
                            detailType, groupName)
                            : NormalActivity.newFormResultIntent(context, type, groupId, groupName, groupNumber, fromView,
                            templateId, anonymous, keys, child.getFromUserId(), child.getMsgId(),
                            child.getType(), ad.userId);
                    context.startActivity(intent);

                } else if (StringUtil.textEquals(ad.getIsPublic(), "1")) {
                    // For a public form, existing keys show results, otherwise the form opens for
                    // filling.
                    intent = StringUtil.isNotEmpty(keys)
                            ? NormalActivity.newFormResultIntent(context, type, groupId, groupName, groupNumber, fromView,
                                    templateId, anonymous, keys, child.getFromUserId(), child.getMsgId(),
                                    child.getType(), ad.userId)
                            : NormalActivity.newFillFormIntent(context, templateId,
                                    child.getMsgId(), groupId, groupNumber, type, true,
                                    fromView, detailType, groupName);

                    context.startActivity(intent);
                } else {
                    // Private form, not the sender: keys open the collect screen; else a template
                    // id and message id open the form; else the listener takes it.
                    if (!StringUtil.isEmpty(keys)) {
                        intent = NormalActivity.newCollectIntent(context, child.getRemark(), groupId, groupNumber, "", detailType);
                        context.startActivity(intent);
                    } else if (!StringUtil.isEmpty(templateId) && child.getMsgId() != null) {
                        intent = NormalActivity.newFillFormIntent(context, templateId,
                                child.getMsgId(), groupId, groupNumber, type, true, fromView,
                                detailType, groupName);
                        context.startActivity(intent);
                    } else {
                        listener.onFallback(child);
                    }
                }
            } else if ("1058".equals(detailType)) {
                // A remark listing more than one user opens child selection, otherwise the
                // cookbook detail; e.g. two users select a child, one user goes straight to
                // detail.
                if(StringUtil.isNotEmpty(child.getRemark())) {
                    Message.Appraise appraise =   Message.Appraise.fromJsonString(child.getRemark());
                    List<PraiseInfo> infoList  =  appraise.getUsers();
                    if(infoList != null && infoList.size() > 1){
                        Message message = new Message();
                        message.setRemark(child.getRemark());
                        // The message id must be numeric, as Long.valueOf parses it.
                        message.setId(Long.valueOf(child.getMsgId()));
                        message.setTitle(child.getTitle());
                        intent = CookSelectChildFragment.newIntent(context, message, type, groupId, groupNumber, groupName);
                        context.startActivity(intent);
                    }else {
                        intent = CookBookDetailFragment.createIntent(context,fromUserId, child.getMsgId(), groupNumber);
                        context.startActivity(intent);
                    }
                }else{
                    intent = CookBookDetailFragment.createIntent(context,fromUserId, child.getMsgId(), groupNumber);
                    context.startActivity(intent);
                }

            } else if ("1055".equals(detailType)) {
                String extras = child.getExtension();

                // Stays 0 unless the extension parses and carries an auditor value.
                int isAuditor = 0;
                if(StringUtil.isNotEmpty(extras)) {
                    ActivityData ad = ActivityData.parse(extras);
                    if (ad != null && ad.getIsAuditor() != null) {
                        isAuditor = ad.getIsAuditor().intValue();
                    }
                }

                // Anyone but the sender or an auditor (value 1) goes to the web page, after a
                // time-window check when the read flag is DISABLED.
                if (!StringUtil.isSame(fromUserId, child.getFromUserId()) &&
                        !StringUtil.isSame(String.valueOf(isAuditor),"1")) {
                    if (Constants.ToggleFlag.DISABLED.equals(child.getReaded())) {
                        // 判断是否在报名时间范围内
                        ArrayList<ContentQueries.TimeEntry> l = child.getTimes();
                        if (Utility.isNotEmpty(l)) {
                            Date st = null;
                            Date et = null;
                            // A "start" entry sets the start; any other type sets the end. Later
                            // entries overwrite earlier ones, and an empty time is parsed as "0".
                            for (ContentQueries.TimeEntry c : l) {
                                if ("start".equals(c.getType())) {
                                    st = TimeFormatUtil.parseGmtTime(context,
                                            StringUtil.defaultIfEmpty(c.getTime(), "0"));
                                } else {
                                    et = TimeFormatUtil.parseGmtTime(context,
                                            StringUtil.defaultIfEmpty(c.getTime(), "0"));
                                }
                            }
                            Date now = new Date();
                            // Before the start or after the end, a toast is shown and nothing
                            // opens.
                            if (st != null && now.before(st)) {
                                ToastUtil.show(context, R.string.activity_enroll_before_hint);
                                return;
                            }
                            if (et != null && now.after(et)) {
                                ToastUtil.show(context, R.string.activity_enroll_after_hint);
                                return;
                            }
                        }
                    }

                    intent = ViewWebPage.newIntent(context, null, child.getExtensionType());
                    intent.putExtra("message_type", child.getType());
                    // The group id is sent under the group_number key.
                    intent.putExtra("group_number", groupId);
                    ViewWebPage.setHideTitle(intent);
                } else {
                    // Sender or auditor see the audit state list instead.
                    intent = PublishEnterAuditStateListFragment.newIntent(context, child.getMsgId());
                }
                context.startActivity(intent);
            }else if ("122001".equals(detailType)){
                // The extension goes to the back-pay publisher with the detail code.
                intent = PublishBackPayFragment.newIntent(context, type, groupId, groupName, groupNumber, detailType,child.getExtension());
                context.startActivity(intent);
            } else if("121901".equals(detailType)){
                intent = NormalActivity.newAccessControlIntent(context, type, groupId, groupName, groupNumber);
                // The extension is passed as the address.
                intent.putExtra("address", child.getExtension());
                context.startActivity(intent);
            } else if ("1228".equals(detailType)) {
                // Passes its own detail code, unlike 130701 which passes "1307".
                context.startActivity(PushMessageDetailFragment.createIntent(context, child.getMsgId(), groupNumber, detailType));
            } else if ("1248".equals(detailType) || "1177".equals(detailType) || "1234".equals(detailType)
                    || "1104".equals(detailType) || "1105".equals(detailType)) {
                // Same screen as the 1016 group further down, carrying the my flag.
                intent = ViewOfficalAccountMessage.newIntent(context, groupId, groupNumber, type, groupName, child.getMsgId(),
                        groupIcon, my);
                context.startActivity(intent);
            } else if ("1161".equals(detailType) || "1163".equals(detailType)) {
                // Opens the notice screen with its boolean option set to true.
                intent = NormalActivity.newNoticeIntent(context, type, groupId, groupName, groupNumber, child.getMsgId(), true,
                        groupIcon, my);
                context.startActivity(intent);
            }
            else if ("125201".equals(detailType)) {
                // start opens its own screen from the extension.
                SportMeasureDetailsFragment.start(context, child.getExtension());
            }else if ("1265".equals(detailType)){
                Intent intent1 = null;
                // A null msgType counts as empty and goes to default; "1" opens the payment
                // situation with a fixed 0.
                switch (StringUtil.nullToEmpty(child.getMsgType())){
                  case "1":
                      intent1 = PaymentSituationFragment.newIntent(context, groupNumber,
                              child.getMsgId(),
                              0,
                              groupName);
                    break;
                default:
                    String remark = child.getExtension();
                    double aDouble = 0.00;
                    // A missing or non-numeric extension leaves the amount at 0.00; e.g. "12.5"
                    // gives 12.5 and "abc" gives 0.0 after logging.
                    try {
                         aDouble = Double.valueOf(remark).doubleValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only the first time entry is used; with no entries the time is null.
                    ArrayList<ContentQueries.TimeEntry> l = child.getTimes();
                    String time = null;
                    if (Utility.isNotEmpty(l)) {
                        time = l.get(0).getTime();
                    }
                    intent1 = PaymentDetailFragment.newIntent(context, child.getMsgId(), aDouble, groupNumber, time);
                    break;
                    }
                context.startActivity(intent1);
            }else if("1169".equals(detailType)) {
                SearchMessageFragment.SearchOptions so = new SearchMessageFragment.SearchOptions(groupId, groupNumber, type, groupName);
                so.setMsgId(child.getMsgId());
                so.setMsgType(detailType);
                so.addFlag(7);
                // Context is prepared before the first-class screen is built from the search
                // options.
                Utility.prepareContext(context.getApplicationContext());
                intent = NormalActivity.newFirstClassIntent(context, so);
                context.startActivity(intent);
            } else if ("1257".equals(detailType)) {
                int readed = child.getReaded();
                // All relay screens get the same parameter bundle.
                ParameterEntity en = ParameterEntity.builder()
                        .type(type)
                        .groupNumber(groupNumber)
                        .groupId(groupId)
                        .groupName(groupName)
                    .msgId(child.getMsgId())
                    .msgType(child.getMsgType())
                    .content(child.getContent())
                .build();
                // Unread (DISABLED) opens a commit screen, "1" for a plain relay and a question
                // relay otherwise; anything else opens the relay detail.
                if (Constants.ToggleFlag.DISABLED.equals(readed)) {
                    String relayType = child.getMsgType();
                    if (String.valueOf(1).equals(relayType)) {
                        intent = CommitRelayFragment.newIntent(context,en);
                    } else {
                        intent = CommitRelayQuestionFragment.newIntent(context,en);
                    }
                }else {
                    intent = RelayDetailFragment.newIntent(context,en);
                }
                context.startActivity(intent);
            } else if ("1016".equals(detailType) || "1006".equals(detailType) || "1051".equals(detailType)
                    || "1292".equals(detailType) || "1011".equals(detailType)) {
                intent = ViewOfficalAccountMessage.newIntent(context, groupId, groupNumber, type, groupName, child.getMsgId(),
                        groupIcon, my);
                context.startActivity(intent);
            } else if ("1096".equals(detailType) || "1138".equals(detailType)) {
                // No ApiUrls resolution here; the value is used as given.
                String url = child.getExtensionType();
                if (StringUtil.isEmpty(url)) {
                    url = child.getExtension();
                }

                if (StringUtil.isEmpty(url	))
                    return;

                url += "&" + "userId" + "=" + fromUserId;

                if ("1096".equals(detailType)) {
                    // role=1 for creator or role "2", otherwise role=2.
                    boolean isAdmin1 = isMyCreator || "2".equals(role);
                    url += "&" + "role" + "=" + (isAdmin1 ? "1" : "2");
                }

                UIAction.openWebPage(fragment, context, url, null, false);
            } else if ("1233".equals(detailType)) {
                SearchMessageFragment.SearchOptions searchOptions = new SearchMessageFragment.SearchOptions(groupId, groupNumber, type, groupName);
                // Flags 2 and 7 are both set; roles "4" and "3" get the renewal search, others the
                // plain message search.
                searchOptions.addFlag(2);
                searchOptions.addFlag(7);
                searchOptions.setMsgId(child.getMsgId());
                searchOptions.setMsgType("1233");
                searchOptions.setGroupId(groupId);
                searchOptions.setTitle(context.getString(R.string.ai_english_word_title));

                if("4".equals(role) || "3".equals(role)){
                    intent = SearchRenewalFragment.createIntent(context, searchOptions);
                }else{
                    intent = SearchMessage.createOptionsIntent(context, searchOptions);
                }

                context.startActivity(intent);
            } else if ("1232".equals(detailType)) {
                // Same role split as 1233, titled from the article string and without flag 2.
                SearchMessageFragment.SearchOptions so = new SearchMessageFragment.SearchOptions(groupId, groupNumber, type, groupName);
                so.addFlag(7);
                so.setMsgId(child.getMsgId());
                so.setMsgType(detailType);
                String title = context.getString(R.string.ai_english_article_title);
                so.setTitle(title);
                so.setGroupId(groupId);
                if("4".equals(role) || "3".equals(role)){
                    intent = SearchRenewalFragment.createIntent(context, so);
                }else{
                    intent = SearchMessage.createOptionsIntent(context, so);
                }
                context.startActivity(intent);
            } else if ("123301".equals(detailType)) {
                // Parsed without an empty check; a null result ends the click.
                ActivityData ad = ActivityData.parse(child.getExtension());
                if (ad == null)
                    return;
                // Starts the review at position 0 with the parsed user and word data.
                intent = WordReviewFragment.newIntent(context, ad.userId, ad.getWordData(), 0, child.getMsgId(),
                        groupId);
                context.startActivity(intent);
            } else if ("1286".equals(detailType)){
                // Opens the patrol result by message id alone.
                intent = PatrolClassResultFragment.createIntent(context, child.getMsgId());
                context.startActivity(intent);
            } else if ("128302".equals(detailType)) {
                // The flag is true unless the remark is "1".
                intent = SchoolAffairsEvaluationFragment.newIntent(context, !"1".equals(child.getRemark()), child.getExtension());
                context.startActivity(intent);
            } else if ("128801".equals(detailType)) {
                // The extension is one date used as both start and end, with mode 1, for report
                // "1288".
                TableResp.TableData.TableItem.TableItemParams tableItemParams = new TableResp.TableData.TableItem.TableItemParams();
                String expandContent = child.getExtension();
                tableItemParams.setStartDate(expandContent);
                tableItemParams.setEndDate(expandContent);
                tableItemParams.setMode(1);
                String params = tableItemParams.toJsonString();
                // The report name comes from the stored app entry, and is null when none is found.
                ContentQueries.AppEntry en = ContentQueries.AppEntry.find(context, fromUserId,"1288");
                intent = CommonReportsContainerFragment.newIntent(context, "1288", groupNumber, params, en != null ? en.getName() : null
                        , type, groupName, groupId, TimeFormatUtil.formatDateTimeString(expandContent));
                context.startActivity(intent);
            } else if ("1193".equals(detailType)) {
                // The sender's name is the default argument; an anonymous flag of "1" in the
                // extension swaps in the group number.
                String teacherMsgId = child.getFromUserName();
                String jsonData = child.getExtension();
                // A non-empty extension that fails to parse opens nothing.
                if (!StringUtil.isEmpty(jsonData)) {
                    ActivityData ad = ActivityData.parse(jsonData);
                    if (ad == null)
                        return;
                    String isAppraiseable = ad.getIsAnonymous();
                    if (StringUtil.textEquals(isAppraiseable, "1")) {
                        teacherMsgId = groupNumber;
                    }
                }
                intent = NormalActivity.newCollectIntent(context, child.getMsgId(), groupId, groupNumber, teacherMsgId, detailType);
                context.startActivity(intent);
            }
            else if ("130201".equals(detailType)) {
                // Action one opens the extension type as a page. Action two maps a missing
                // extension to "-1": "-1" opens the quote approval, "-2" and "-3" the acceptance
                // check with false and true, and other values nothing.
                if (id == R.id.key_action_one) {
                    String extensionType = child.getExtensionType();
                    UIAction.openWebPage(fragment, context, extensionType, null, false);
                } else if (id == R.id.key_action_two) {
                    String extension = child.getExtension() == null ? "-1" : child.getExtension();
                    if ("-1".equals(extension)) {
                        intent = ApprovalQuoteFragment.newIntent(context, child.getMsgId(), groupId);
                    } else if ("-2".equals(extension)) {
                        intent = CheckBeforeAcceptanceFragment.newIntent(context, child.getMsgId(), groupId, false);
                    } else if ("-3".equals(extension)) {
                        intent = CheckBeforeAcceptanceFragment.newIntent(context, child.getMsgId(), groupId, true);
                    } else {
                        return;
                    }
                    context.startActivity(intent);
                }
            }
            else if ("130501".equals(detailType)) {
                // Both actions need msgType "1". Action one opens report "1305" with a request
                // marked noTempletReport; action two opens the base approval. Other views do
                // nothing.
                if (id == R.id.key_action_one) {
                    if ("1".equals(child.getMsgType())) {
                        ReportRequest2 request2 = new ReportRequest2();
                        request2.fromUserId = fromUserId;
                        request2.groupId = groupId;
                        request2.msgId = child.getMsgId();
                        request2.noTempletReport="1";
                        intent = NormalReportsFragment.newIntent(context, context.getString(R.string.storage_detail)
                                ,"1305", groupId, request2.toJson());
                    } else {
                        return;
                    }
                } else if (id == R.id.key_action_two) {
                    if ("1".equals(child.getMsgType())) {
                        intent = BaseApprovalFragment.newIntent(context, groupId, child.getMsgId(), detailType, type, groupNumber);
                    } else {
                        return;
                    }
                } else {
                    return;
                }
                context.startActivity(intent);
            }
            else if ("123703".equals(detailType)) {
                // A non-empty extension is treated as a JSON object, and timeType "3", status,
                // message id, group id and msgType are added to it; an empty one is passed on
                // unchanged.
                String ext = child.getExtension();
                if (StringUtil.isNotEmpty(ext)) {
                    JsonObject obj = JsonUtil.parseJson(ext).getAsJsonObject();
                    obj.addProperty("timeType","3");
                    obj.addProperty("msgStatus",child.getStatus());
                    obj.addProperty("msgId", child.getMsgId());
                    obj.addProperty("groupId", groupId);
                    obj.addProperty("msgType", child.getMsgType());
                    ext = obj.toString();
                }
                intent = TeacherAppealFragment.newIntent(context, type, groupName, groupNumber, groupId, isMyCreator, child.getBusinessName(),ext);
                context.startActivity(intent);
            }
            else if ("130701".equals(detailType)) {
                // Opens with "1307" rather than the clicked code.
                intent = PushMessageDetailFragment.createIntent(context, child.getMsgId(), groupNumber, "1307");
                context.startActivity(intent);
            }
            else if ("132501".equals(detailType)) {
                // The extension must be present; missing sdate or groupId fields become null.
                if (StringUtil.isEmpty(child.getExtension())) {
                    return;
                }
                JsonObject jo = JsonUtil.parseJson(child.getExtension()).getAsJsonObject();
                String time = JsonUtil.getStringValue(jo, "sdate", null);
                String id2 = JsonUtil.getStringValue(jo, "groupId", null);
                intent = KindergartenAttendanceFragment.newIntent(context, time, id2);
                context.startActivity(intent);
            } else if ("1326".equals(detailType)) {
                // fromUserId must be non-null here. The sender gets the do-together screen; others
                // go to the listener.
                if (fromUserId.equals(child.getFromUserId())) {
                    intent = NormalActivity.newDoTogetherIntent(context, groupId, groupNumber, child.getMsgId());
                    context.startActivity(intent);
                }else{
                    listener.onFallback(child);
                }
            } else if ("1308".equals(detailType)) {
                // Action one opens the review only with a non-empty extension and otherwise does
                // nothing; other views go to the listener.
                if(id==R.id.key_action_one){
                    String extra = child.getExtension();
                   if(StringUtil.isNotEmpty(extra)){
                       intent = WeeklyReviewDetailFragment.newIntent(context,child.getMsgId());
                       context.startActivity(intent);
                   }
                } else {
                    listener.onFallback(child);
                }
            } else if ("132901".equals(detailType)) {

                // The extension must be present and parse to a JSON object.
                String remark = child.getExtension();
                if (StringUtil.isEmpty(remark)) {
                    return;
                }
                JsonObject jo = JsonUtil.parseJson(remark).getAsJsonObject();
                if (jo == null)
                    return;

                JsonUtil.getStringValue(jo, "endDate", null);
                // Only the message id and the group_number extra reach the report screen.
                intent = JumpinRopeReportsContainerFragment.newIntent(context, child.getMsgId());
                intent.putExtra("group_number", groupNumber);
                context.startActivity(intent);

            } else if ("123701".equals(detailType)) {
                // Opens the attendance report for the group number and message.
                intent = AttendanceDetailReportsFragment.newIntent(context, groupNumber, child.getMsgId());
                context.startActivity(intent);
            }
            else if("133501".equals(detailType)){
                if(StringUtil.isEmpty(child.getExtension())){
                    return;
                }
                // Start, end and time type from the extension fill the parameters for report
                // "1335", and show_time is set to true.
                TableResp.TableData.TableItem.TableItemParams tableItemParams = new TableResp.TableData.TableItem.TableItemParams();
                JsonObject jo = JsonUtil.parseJson(child.getExtension()).getAsJsonObject();
                String startTime = JsonUtil.getStringValue(jo, "startTime", null);
                String endTime = JsonUtil.getStringValue(jo, "endTime", null);
                tableItemParams.setEndDate(endTime);
                tableItemParams.setStartDate(startTime);
                tableItemParams.timeType = JsonUtil.getStringValue(jo, "timeType", null);
                intent = CommonReportsContainerFragment.newIntent(context, "1335",
                        groupNumber, tableItemParams.toJsonString(), child.getBusinessName(), type, groupName, groupId, null);
                intent.putExtra("show_time", true);
                context.startActivity(intent);
            }
            else if("1255".equals(detailType)){
                // If either the role or the school passes isType3, the listener handles it;
                // otherwise the clock detail opens with the sender id under the misspelled key.
                if(CommCheck.isType3(role) || CommCheck.isType3(UserInfo.getInstance().getSchool())){
                    listener.onFallback(child);
                }else{
                    intent = ClockDetailFragment.newIntentWithExtras(context, child.getMsgId(), groupId, groupNumber, type, groupName);
                    intent.putExtra("messaeg_from_user_id",child.getFromUserId() );
                    context.startActivity(intent);
                }
            }
            else if("1347".equals(detailType) ){
                // Roles passing isType3 or isType4 open the message-detail path; others the
                // children path. The whole path is Uri.encode'd, so
                // "/msgDetail/8?type=1347&groupId=3" becomes
                // "%2FmsgDetail%2F8%3Ftype%3D1347%26groupId%3D3".
                if(CommCheck.isType3(role) || CommCheck.isType4(role)) {
                    context.startActivity(ViewWebPage.newIntent(context,
                            "", H5PageUrls.getInstance()
                                .buildSkipPageUrl(Uri.encode(String.format("/msgDetail/%s?type=1347&groupId=%s", child.getMsgId(), groupId)))));

                }else{
                    context.startActivity(ViewWebPage.newIntent(context,
                            "", H5PageUrls.getInstance()
                                .buildSkipPageUrl(Uri.encode(String.format("/business/1347/childrens?type=1347&groupId=%s&msgId=%s", groupId,child.getMsgId())))));
                }
            } else {
                // Any code not matched above: behavior info leads to the URL in the parsed
                // behavior JSON, and a failed parse opens nothing; without behavior info the
                // listener handles it.
                if (child.getBehaviorInfo()!=null) {
                    MessageDetail.BehaviorItem item = MessageDetail.BehaviorItem.parse(child.getBehaviorJson());
                    if (item == null)
                        return;

                    intent = ViewWebPage.newIntent(context, "", item.url);
                    context.startActivity(intent);
                } else {
                    listener.onFallback(child);
                }
            }

        } else {
            // 带类型标签：本人发布且状态不是已标记时发布回复，否则按该类型搜索消息
            if (StringUtil.textEquals(child.getFromUserId(), fromUserId)
                    && Constants.ToggleFlag.ENABLED.intValue() != child.getReaded()) {
                // Checked only on the reply path; if the "1098" module is not available, nothing
                // opens.
                if (!Utility.checkModuleAvailable(context, "1098", true, fragment)) {
                    return;
                }
                // The reply is published as type "1098" with the clicked message as parent_id.
                intent = PublishMessage.createIntentWithMessageType(context, groupId, groupNumber, groupName, type, "1098");
                intent.putExtra("parent_id", child.getMsgId());
            } else {
                SearchMessageFragment.SearchOptions so = new SearchMessageFragment.SearchOptions(groupId, groupNumber, type, groupName);
                so.addFlag(7);
                so.setMsgId(child.getMsgId());
                // Uses the view's type tag rather than the message's own codes.
                so.setMsgType(msgType);
                intent = SearchMessage.createIntentWithOptions(context, so);
            }
            context.startActivity(intent);
        }
    }
    /**
     * Called synchronously from handleClick with the detail this handler did not open itself.
     */
    public interface ClickListener {
        void onFallback(MessageDetail child);
    }

    /**
     * volatile makes the fully built instance visible to other threads once assigned, which the
     * unlocked first check in getInstance relies on.
     */
    public volatile static MessageClickHandler instance = null;
    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check stops two threads from each creating one.
     */
    public static MessageClickHandler getInstance() {
        if(instance == null){
            synchronized (MessageClickHandler.class){
                if(instance == null){
                    instance = new MessageClickHandler();
                }
            }
        }
        return instance;
    }
}
