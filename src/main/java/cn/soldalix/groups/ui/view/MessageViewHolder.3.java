package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.utils.GroupUtils;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import app.approval.submit.ApprovalSubmitter;
import app.ui.recite.RecitationScoreUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holder for a message card. bind shows, hides and labels the card's action item according to the
 * message type, the viewer, their role, preview state and the holder's mode.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {

    public ImageView iconView;
    public CardActionItemsView actionItemsView;
    public View actionItemView2;
    public View contentView2;
    private ViewStub stub;
    private TextView actionText;

    /**
     * Read by the 1228, 1255, 1196 and 1347 rules. It is never set inside bind, so it must be
     * assigned before binding.
     */
    private String mode;

    /**
     * When set, a message with no type-specific action may show its behavior name instead of a
     * hidden action item.
     */
    private boolean collapsed;

    private final ViewGroup container;

    /**
     * Works in two passes. The first decides from the type whether the action item may show at
     * all; the second picks its label, and many of its branches hide the item or return before the
     * shared setText at the end.
     */
    public void bind(Context ctx, MessageDetail msg, View.OnClickListener listener, String userId, String roleType, boolean isPreview, boolean isMgr) {
        // 本地状态为 -14、-12、-13 时隐藏Action
        int localStatus = msg.getLocalStatus();
        // These local statuses hide the action and return before any type rule, so they take
        // priority over every type.
        if (localStatus == -14 || localStatus == -12 || localStatus == -13) {
            View item = getActionItemView(false);
            if (item != null) {
                item.setVisibility(View.GONE);
            }
            return;
        }

        String type = msg.getType();
        String fromUserId = msg.getFromUserId();
        boolean actionItemVisible = false;
        if ("1107".equals(type)) {
            // The action is dropped once the content already contains the action's own label text.
            if (!msg.getContent().contains(ctx.getString(R.string.action_message_relative))) {
                actionItemVisible = true;
            }
        } else if ("1020".equals(type)) {
            // Visible exactly when the viewer is not the sender.
            if ((msg.getReaded() == 0 || "1020".equals(type)) && !StringUtils.isSameUser(userId, fromUserId)) {
                actionItemVisible = true;
            }
        } else if ("1127".equals(type)) {
            // Only roleType "3" or "4" viewers see this action.
            actionItemVisible = "3".equals(roleType) || "4".equals(roleType);
        } else if ("1032".equals(type)
            || "126401".equals(type)
            || "1047".equals(type)
            || "1004".equals(type)
            || "1003".equals(type)
            || "1013".equals(type)
            || "1059".equals(type)
            || "1018".equals(type)
            || "1064".equals(type)
            || "1073".equals(type)
            || "1269".equals(type)
                || "1069".equals(type)
                || "1075".equals(type)
            || "1062".equals(type)
            || "1080".equals(type)
            || "1079".equals(type)
            || "106501".equals(type)
            || "1087".equals(type)
            || "108501".equals(type)
            || "1089".equals(type)
            || "1093".equals(type)
            || "1094".equals(type)
            || "1095".equals(type)
            || "1106".equals(type)
            || "1126".equals(type)
            || "1119".equals(type)
            || "1128".equals(type)
            || "1109".equals(type)
            || "1129".equals(type)
            || "1136".equals(type)
            || "114301".equals(type)
            || "1122".equals(type)
            || "1152".equals(type)
            || "1153".equals(type)
            || "1155".equals(type)
            || "116401".equals(type)
            || "1123".equals(type)
            || "1181".equals(type)
            || "1186".equals(type)
            || "1208".equals(type)
            || "1170".equals(type)
            || "1178".equals(type)
            || "1185".equals(type)
            || "1196".equals(type)
            || "104901".equals(type)
            || "120601".equals(type)
            || "1187".equals(type)
            || "120602".equals(type)
            || "1265".equals(type)
            || "1058".equals(type)
            || "1055".equals(type)
            || "1290".equals(type)
            || "122001".equals((type))
            || "1040".equals(type)
            || "121901".equals(type)
            || "121301".equals(type)
            || "1067".equals(type)
            || "124401".equals(type)
            || "124201".equals(type)
            || "url".equals(msg.getMsgType())
            || "121601".equals(type)
            || "1248".equals(type)
            || "1255".equals(type)
            || "1260".equals(type)
            || "1257".equals(type)
            || "1169".equals(type)
            || "1096".equals(type)
            || "1138".equals(type)
            || "1233".equals(type)
            || "1232".equals(type)
            || "128401".equals(type)
            || "1286".equals(type)
            || "128302".equals(type)
            || "128801".equals(type)
            || "1245".equals(type)
            || "1193".equals(type)
            || "123703".equals(type)
            || CommCheck.isSystemCode(type)
            || CommCheck.isEditableMessage(type, msg)) {
            // Branches are tested in order, so a type listed here takes this branch even when a
            // later branch also names it; 126401 and 1119 therefore never reach the 1005 or 1083
            // groups below. A message whose msgType is "url" lands here whatever its type, unless
            // the 1107, 1020 or 1127 branch caught it first.
            actionItemVisible = true;
        } else if ("1198".equals(type)) {
            // msgType "1" hides the action for this type.
            actionItemVisible = !"1".equals(msg.getMsgType());
        } else if ("123701".equals(type)) {
            actionItemVisible = !"1".equals(msg.getMsgType());
        } else if ("1228".equals(type)) {
            // Visibility depends on the holder's mode, not on the message.
            actionItemVisible = GroupUtils.isSupportedMode(mode);
        } else if ("125201".equals(type)) {
            actionItemVisible = true;
        } else if ("130701".equals(type)) {
            actionItemVisible = true;
        } else if ("1163".equals(type)) {
            actionItemVisible = true;
        } else if ("1161".equals(type)) {
            actionItemVisible = true;
        } else if ("131501".equals(type)) {
            actionItemVisible = true;
        } else if ("131601".equals(type)) {
            actionItemVisible = true;
        } else if ("132501".equals(type)) {
            actionItemVisible = true;
        } else if ("1313".equals(type)) {
            actionItemVisible = true;
        } else if ("1312".equals(type)) {
            actionItemVisible = true;
        } else if ("1326".equals(type)) {
            actionItemVisible = true;
        } else if ("1324".equals(type)) {
            actionItemVisible = true;
        } else if ("132901".equals(type)) {
            actionItemVisible = true;
        } else if ("133501".equals(type)) {
            actionItemVisible = true;
        } else if ("128101".equals(type)) {
             actionItemVisible = true;
        } else if ("1347".equals(type)) {
            actionItemVisible = true;
        } else if ("1033".equals(type)) {
            // Only the sender can get the action. The sender loses it while an extension exists
            // and the message is not yet overdue.
            if (!StringUtils.isSameUser(userId, fromUserId)) {
                actionItemVisible = false;
            } else {
                if (!StringUtils.isEmpty(msg.getExtension()) && !TimeFormatUtil.isOverdue(ctx, msg.getCreateTime())) {
                    actionItemVisible = false;
                } else {
                    actionItemVisible = true;
                }
            }
        } else if ("1002".equals(type)) {
            // Shown to managers, the sender, or roleType "3" viewers whose JSON matches the
            // enabled flag. Any extension type or msgType also shows it.
            actionItemVisible = isMgr || StringUtils.isSameUser(userId, fromUserId)
                    || !StringUtils.isEmpty(msg.getExtensionType())
                    || (StringUtils.isMatchingValue(String.valueOf(Constants.ToggleFlag.ENABLED), msg.getMsgJson())
                    && "3".equals(roleType))
                    || !StringUtils.isEmpty(msg.getMsgType());
        } else if ("1077".equals(type)) {
            ActivityData data = msg.getMsgJsonObject();
            // A missing JSON object leaves the action hidden. Only content types "1" and "2" show
            // it.
            if (data != null) {
                String contentType = data.getType();
                actionItemVisible = "1".equals(contentType) ||"2".equals(contentType);
            }
        } else if (("1083".equals(type)
                || "1098".equals(type)
                || "1119".equals(type)
                || "1082".equals(type))
                && (StringUtils.isMatchingValue(userId, msg.getFromUserId())
                || isMgr)) {
            actionItemVisible = true;
        } else if ("1120".equals(type)) {
            boolean b1 = isMgr || StringUtils.isSameValue(msg.getFromUserId(), userId);
            // The action needs three things: a manager or the sender, a message not yet overdue,
            // and a non-empty JSON payload.
            actionItemVisible = (b1) && (!TimeFormatUtil.isOverdue(ctx, msg.getCreateTime()))
                    && !StringUtils.isEmpty(msg.getMsgJson());
        } else if ("1005".equals(type)
                || "126401".equals(type)
                || "114401".equals(type)) {
            if (StringUtils.isSameUser(userId, msg.getFromUserId())) {
                String content = msg.getContent();
                ArrayList<ContentQueries.Attachment> attachments = msg.getAttachments();
                ArrayList<ContentQueries.Attachment> images = msg.getImages();
                // The sender gets the action only for a plain single-paragraph text with no
                // attachments or images. indexOf('\n') < 1 accepts no newline at all or one only
                // at index 0: "abc" gives -1 and "\nabc" gives 0, both shown, while "a\nb" gives 1
                // and is hidden. A null content counts as plain.
                actionItemVisible = (content == null || content.indexOf('\n') < 1) && (attachments == null || attachments.isEmpty()) && (images == null || images.isEmpty());
            }
        } else if ("122104".equals(type)) {
            // Shown only in preview and only for status "1".
            actionItemVisible = isPreview && "1".equals(msg.getStatus());
        }

        // The tag and listener are set before the label is chosen, so a branch that returns early
        // still leaves a clickable item carrying this message.
        if (actionItemVisible) {
            View item = getActionItemView(true);
            if (item == null) {
                return;
            }
            item.setVisibility(View.VISIBLE);
            item.setTag(msg);
            item.setOnClickListener(listener);
            // When there is no key text view, the item stays visible and clickable with no label
            // set.
            TextView key = getKeyText(true);
            if (key != null) {
                // The background is set again on every bind because the 1033 branch below swaps in
                // the plain background and removes the click listener. Without this, a reused
                // holder would keep that look.
                UIAction.setBackgroundResource(item, R.drawable.bg_card_action_item);

                int actionId;
                if ("1006".equals(type)) {
                    actionId = R.string.mark_read_msg;
                } else if ("1107".equals(type)) {
                    actionId = R.string.action_message_relative;
                } else if ("1032".equals(type)) {
                    //问卷鼓励
                    String extension = msg.getExtensionType();
                    // The action survives only if the questionnaire parses, is not yet joined, and
                    // has a future expiration date. There must also be an approval list whose
                    // first entry is not the viewer.
                    if (StringUtils.isEmpty(extension)) {
                        item.setVisibility(View.GONE);
                    }
                    QuestionInfo.Questionnaire questionnaire = QuestionInfo.Questionnaire.fromJson10(extension);
                    if (questionnaire == null) {
                        item.setVisibility(View.GONE);
                        return;
                    }
                    if (questionnaire.isJoinFlagTrue()) {
                        //问卷已填写
                        item.setVisibility(View.GONE);
                        return;
                    }
                    String date = questionnaire.getExpirationDate();
                    if (StringUtils.isEmpty(date)) {
                        item.setVisibility(View.GONE);
                        return;
                    }
                    Date nowD = new Date();//现在时间
                    Date endD = TimeFormatUtil.parseGmtTime(ctx, date);
                    if (endD == null || endD.before(nowD)) {
                        item.setVisibility(View.GONE);
                        return;
                    }
                    List<MessageDetail.ApprovalItem> lis = msg.getApproval();
                    if (lis == null || lis.isEmpty()) {
                        item.setVisibility(View.GONE);
                        return;
                    }
                    MessageDetail.ApprovalItem approvalItem = lis.get(0);
                    if (approvalItem != null && StringUtils.isSameValue(approvalItem.getPersonId(), userId)) {
                        item.setVisibility(View.GONE);
                        return;
                    }
                    actionId = R.string.instant_encourage;
                } else if ("1040".equals(type)) {
                    List<MessageDetail.AddressDate> addr = msg.getAddressDates();
                    // The action is hidden without address dates and for the sender. It is also
                    // hidden when the first entry's end time is missing, unparseable or past.
                    if (addr == null || addr.isEmpty()) {
                        item.setVisibility(View.GONE);
                        return;
                    }
                    if (StringUtils.isSameUser(msg.getFromUserId(), userId)) {
                        item.setVisibility(View.GONE);
                        return;
                    }
                    MessageDetail.AddressDate addressDate = addr.get(0);
                    if (addressDate == null) {
                        item.setVisibility(View.GONE);
                        return;
                    }
                    Date now = new Date();
                    Date date = TimeFormatUtil.parseGmtTime(ctx, addressDate.getEndTime());
                    if (date == null || date.before(now)) {
                        item.setVisibility(View.GONE);
                        return;
                    }
                    String approvalType = msg.getStatus();
                    String remark = msg.getRemark();
                    boolean isParticipate = !fromUserId.equals(userId) &&
                            StringUtils.isNotEmpty(remark) && String.valueOf(Constants.ToggleFlag.ENABLED).equals(remark);
                    // By De Morgan this is: status is neither "4" nor "5", and the viewer is a
                    // participant (not the sender and remark equals the enabled flag). Any other
                    // combination hides the action.
                    if (!(("4".equals(approvalType) || "5".equals(approvalType)) || !isParticipate)) {
                        actionId = R.string.meeting_join_title;
                    } else {
                        item.setVisibility(View.GONE);
                        return;
                    }
                } else if ("1047".equals(type) || "1069".equals(type)) {
                    // Managers, roleType "2", the sender and viewers marked as read see detail;
                    // everyone else is invited to start.
                    if (isMgr || "2".equals(roleType) || StringUtils.isSameUser(fromUserId, userId)
                            || Constants.ToggleFlag.ENABLED.intValue() == msg.getReaded()) {
                        actionId = R.string.praxis_action_detail;
                    } else {
                        actionId = R.string.praxis_start_question;
                    }
                } else if ("1018".equals(type) || "1013".equals(type)) {
                    boolean answered = hasAnswered(msg);
                    if (isMgr || answered) {
                        actionId = R.string.praxis_action_detail;
                    } else {
                        actionId = R.string.praxis_start_question;
                    }
                } else if ("1290".equals(type)) {
                    if (isPreview) {
                        actionId = R.string.action_message_detail;
                    } else {
                        List<MessageDetail.ApprovalItem> lis = msg.getApproval();
                        if (!Utility.isNotEmpty(lis)) {
                            item.setVisibility(View.GONE);
                            return;
                        }
                        // Android resource ids are never 0, so 0 marks that no approval item
                        // belongs to the viewer. That case returns with the item visible and the
                        // label left as it was.
                        actionId = 0;
                        for (MessageDetail.ApprovalItem approvalItem : lis) {
                            if (approvalItem.getPersonId().equals(userId)) {
                                actionId = R.string.immediately_fellback;
                                break;
                            }
                        }
                        if (actionId == 0) {
                            return;
                        }
                    }
                } else if ("1044".equals(type)) {
                    //鼓励
                    int readed = msg.getReaded();
                    // Encouraging is offered only to a viewer who is not a manager, not the sender
                    // and has not read the message. Everyone else sees the already-encouraged
                    // label.
                    if (!(isMgr || (StringUtils.isSameUser(fromUserId, userId)
                            || (Constants.ToggleFlag.ENABLED.intValue() == readed)))) {
                        actionId = R.string.instant_encourage;
                        ActivityData activityData = msg.getMsgJsonObject();
                        // With no activity JSON the encourage label stays and no expiry is
                        // checked. With JSON, a missing or past expiration hides the action.
                        if (activityData != null) {
                            String expirationTime = activityData.getExpirationTime();
                            if (StringUtils.isEmpty(expirationTime)) {
                                item.setVisibility(View.GONE);
                                return;
                            }
                            Date now = new Date();
                            Date date = TimeFormatUtil.parseGmtTime(ctx, expirationTime);
                            if (date == null || date.before(now)) {
                                //如果有活动截至时间，且过期，不可以鼓励
                                item.setVisibility(View.GONE);
                                return;
                            }
                        }
                    } else {
                        actionId = R.string.already_encourage;
                    }
                } else if ("1004".equals(type)
                        || "1003".equals(type)
                        || "1064".equals(type)
                        || "1062".equals(type)
                        || "1080".equals(type)
                        || "1079".equals(type)
                        || "106501".equals(type)
                        || "1087".equals(type)
                        || "1095".equals(type)
                        || "1106".equals(type)
                        || "1126".equals(type)
                        || "1128".equals(type)
                        || "1109".equals(type)
                        || "116401".equals(type)
                        || "104901".equals(type)
                        || "1123".equals(type)
                        || "1058".equals(type)
                        || "url".equals(msg.getMsgType())
                        || "1198".equals(type)
                        || "123701".equals(type)
                        || "121601".equals(type)
                        || "1228".equals(type)
                        || "1248".equals(type)
                        || "124401".equals(type)
                        || "1169".equals(type)
                        || CommCheck.isSystemCode(type)
                        || CommCheck.isEditableMessage(type, msg)
                        || "124201".equals(type)
                        || "1096".equals(type)
                        || "1138".equals(type)
                        || "128302".equals(type)
                        || "1233".equals(type)
                        || "1232".equals(type)
                        || "128401".equals(type)
                        || "125201".equals(type)
                        || "128801".equals(type)
                        || "1245".equals(type)
                        || "1193".equals(type)
                        || "1286".equals(type)
                        || "130701".equals(type)
                        || "1127".equals(type)
                        || "1163".equals(type)
                        || "131601".equals(type)
                        || "132501".equals(type)
                        || "131501".equals(type)
                        || "1312".equals(type)
                        || "1326".equals(type)
                        || "1313".equals(type)
                        || "132901".equals(type)
                        || "133501".equals(type)
                        || "128101".equals(type)

                ) {
                    actionId = R.string.action_message_detail;
                } else if ("1181".equals(type)) {
                    actionId = R.string.read_model_essay_now;
                } else if ("1186".equals(type)) {
                    String actionStr = msg.getMsgJson();
                    String remark = msg.getRemark();
                    if (!StringUtils.isNotEmpty(actionStr)) {
                        return;
                    } else {
                        ActivityData activityData = GsonUtil.getGson().fromJson(actionStr, ActivityData.class);
                        Message.Appraise appraise = null;
                        if (StringUtils.isNotEmpty(remark)) {
                            appraise = Message.Appraise.fromJsonString(remark);
                        }
                        // A reciteType of "1" marks a group recitation. The check-answer label is
                        // the default that the branches below may replace.
                        boolean isGroup = "1".equals(activityData.getReciteType());
                        int readed = msg.getReaded();
                        boolean isAttend = Constants.ToggleFlag.ENABLED.intValue() == readed;
                        actionId = R.string.recitation_action_check_answer;
                        if (isGroup) {
                            if (!("2".equals(roleType)) && !(isPreview) && !(StringUtils.isSameUser(fromUserId, userId))) {
                                if ("3".equals(roleType) && appraise != null) {
                                    List<PraiseInfo> lists = appraise.getUsers();
                                    // With a roleType "3" viewer and an appraisal, submit is
                                    // offered unless the user list is empty and the viewer
                                    // attended, or every listed user has passed. Without an
                                    // appraisal, only attendance decides.
                                    if (!(Utility.isEmpty(lists) && isAttend) && !allItemsPassed(lists)) {
                                        actionId = R.string.recitation_submit_title;
                                    }
                                } else {
                                    if (!isAttend) {
                                        actionId = R.string.recitation_submit_title;
                                    }
                                }
                            }

                        } else {
                            String recScore = msg.getExtensionType();
                            // For a non-group recitation, publish is offered to roleType "2",
                            // preview or the sender while no score exists. Anyone may check an
                            // existing score, and everyone else loses the action.
                            if (("2".equals(roleType) || (isPreview) || (StringUtils.isSameUser(fromUserId, userId)))
                                    && StringUtils.isEmpty(recScore)) {
                                actionId = R.string.recitation_publish_recite_score;
                            } else if (StringUtils.isNotEmpty(recScore)) {
                                actionId = R.string.recitation_check_recite_score;
                            } else {
                                actionItemView2.setVisibility(View.GONE);
                                return;
                            }
                        }
                        key.setText(actionId);
                        return;
                    }
                } else if ("1257".equals(type)) {
                    int readed = msg.getReaded();
                    String message = "";
                    if (Constants.ToggleFlag.DISABLED.equals(readed)) {
                        actionId = R.string.immediately_relay;
                        message = ctx.getString(actionId);
                    } else if (!Constants.ToggleFlag.ENABLED.equals(readed)) {
                        // When readed is neither flag, the label is the remark text itself rather
                        // than a string resource.
                        message = StringUtils.formatText(msg.getRemark());
                    } else {
                        actionId = R.string.action_message_detail;
                        message = ctx.getString(actionId);
                    }
                    key.setText(message);
                    return;
                } else if ("1255".equals(type)) {
                    // In type-5 mode, only the sender or a preview sees this action.
                    if (CommCheck.isType5(mode)) {
                        if (!userId.equals(msg.getFromUserId()) && !isPreview) {
                            ViewUtil.setGone(item);
                            return;
                        }
                    }
                    int readed = msg.getReaded();
                    String message = "";
                    if (Constants.ToggleFlag.DISABLED.equals(readed)) {
                        actionId = R.string.immediately_clock;
                        message = ctx.getString(actionId);
                    } else if (!Constants.ToggleFlag.ENABLED.equals(readed)) {
                        message = StringUtils.formatText(msg.getRemark());
                    } else {
                        actionId = R.string.action_message_detail;
                        message = ctx.getString(actionId);
                    }
                    key.setText(message);
                    return;
                } else if ("1260".equals(type)) {
                    String message = "";
                    int readed = msg.getReaded();
                    if (Constants.ToggleFlag.DISABLED.equals(readed)) {
                        actionId = R.string.immediately_fellback;
                        message = ctx.getString(actionId);
                    } else if (!Constants.ToggleFlag.ENABLED.equals(readed)
                            && (!"3".equals(roleType) || readed != 2)) {
                        message = ctx.getString(R.string.feedback_count_fmt, StringUtils.formatText(msg.getRemark()));
                    } else {
                        actionId = R.string.action_message_detail;
                        message = ctx.getString(actionId);
                    }
                    key.setText(message);
                    return;
                } else if ("1187".equals(type)) {
                    // The helper receives this holder and sets the action itself. The return skips
                    // the shared setText at the end.
                    ApprovalSubmitter.submitApproval(ctx, this, msg, roleType, isPreview);
                    return;
                } else if ("1067".equals(type)) {
                    RecitationScoreUtils.showScore(ctx, this, msg, roleType, isPreview);
                    return;
                } else if ("1208".equals(type)) {
                    boolean isAttend = Constants.ToggleFlag.ENABLED.intValue() == msg.getReaded();
                    if (!(isMgr || isAttend ||
                            (("2".equals(roleType)) || (StringUtils.isSameUser(fromUserId, userId))))) {
                        actionId = R.string.dictate_immediately;
                    } else {
                        actionId = R.string.action_message_detail;
                    }
                } else if ("1192".equals(type)) {
                    actionId = R.string.summary_evaluation_action;
                } else if ("1094".equals(type)) {
                    String extensionType = msg.getMsgJson();
                    if (StringUtils.isEmpty(extensionType)) {
                        actionItemView2.setVisibility(View.GONE);
                        return;
                    } else {
                        ContractDetail detail = ContractDetail.parse(extensionType);
                        // The price label needs a parsed contract with a total amount. The amount
                        // is inserted through String.valueOf, so it appears in its default text
                        // form.
                        if (detail == null || detail.getTotalAmount() == null) {
                            actionItemView2.setVisibility(View.GONE);
                            return;
                        }
                        actionId = R.string.quoted_price_scheme_fmt;
                        String price = String.valueOf(detail.getTotalAmount());
                        String message = ctx.getString(actionId, price);
                        key.setText(message);
                        return;
                    }
                } else if ("1033".equals(type)) {
                    // Visibility for 1033 was granted to the sender only when the extension is
                    // empty or the message is overdue. So this not-overdue branch always has an
                    // empty extension, and the else branch covers only overdue messages.
                    if (StringUtils.isSameUser(msg.getFromUserId(), userId) && !TimeFormatUtil.isOverdue(ctx, msg.getCreateTime())) {
                        if ("1".equals(msg.getMsgType())) {
                            actionId = R.string.come_off_work;
                        } else {
                            actionId = R.string.sign_out;
                        }
                    } else {
                        // An overdue entry with no extension keeps a greyed, unclickable "not
                        // done" label. The background and listener are put back at the top of the
                        // next bind.
                        if (StringUtils.isEmpty(msg.getExtension())) {
                            key.setText("1".equals(msg.getMsgType()) ? R.string.un_come_off_work : R.string.un_sign_out);
                            key.setTextColor(ctx.getResources().getColor(R.color.second_text_color));
                            UIAction.setBackgroundResource(item, R.drawable.bg_card_action_item_normal);
                            item.setOnClickListener(null);
                        } else {
                            item.setVisibility(View.GONE);
                        }
                        return;
                    }
                } else if ("1002".equals(type)) {
                    if ((!StringUtils.isEmpty(msg.getMsgType())
                            && ("1067".equals(msg.getMsgType())
                            || "1346".equals(msg.getMsgType()) || "1002".equals(msg.getMsgType())))
                            || (!StringUtils.isEmpty(msg.getBehavior())
                            && ("1067".equals(msg.getBehavior())
                            || "1346".equals(msg.getBehavior()) || "1002".equals(msg.getBehavior())))

                            ) {
                        if (!(isMgr || ("2".equals(roleType)) || (StringUtils.isSameUser(fromUserId, userId))
                                || Constants.ToggleFlag.ENABLED.intValue() == msg.getReaded())) {
                            // The 1067, 1346 or 1002 test may match on behavior alone, but the
                            // label choice reads only msgType. With an empty msgType and behavior
                            // "1067" the label is therefore the recite one, not the image-text
                            // one.
                            actionId = "1067".equals(msg.getMsgType()) ? R.string.home_work_online_img_text : R.string.home_work_online_recite;
                        } else {
                            actionId = R.string.recite_action;
                        }
                    } else {
                        // With no extension type yet the grade must be published; otherwise the
                        // existing grade is shown.
                        if (StringUtils.isEmpty(msg.getExtensionType())) {
                            actionId = R.string.publish_home_work_grade;
                        } else {
                            actionId = R.string.home_work_grade;
                        }
                    }
                } else if ("1059".equals(type)) {
                    boolean isAttend = Constants.ToggleFlag.ENABLED.intValue() == msg.getReaded();
                    if (isMgr || StringUtils.isSameUser(fromUserId, userId)
                            || isAttend || ("2".equals(roleType))) {
                        actionId = R.string.recite_detail;
                    } else {
                        actionId = R.string.action_start_recite;
                    }
                } else if ("1075".equals(type)) {
                    boolean isAttend = Constants.ToggleFlag.ENABLED.intValue() == msg.getReaded();
                    if (isMgr || StringUtils.isSameUser(fromUserId, userId)
                            || isAttend
                            || "2".equals(roleType)) {
                        actionId = R.string.action_message_detail;
                    } else {
                        actionId = R.string.action_start_voice;
                    }
                } else if ("1073".equals(type) || "1269".equals(type)) {
                    actionId = R.string.vc_lib_message_action_join_title;
                } else if ("1077".equals(type)) {
                    // This is reached only after the visibility check found getMsgJsonObject()
                    // non-null. The result is then dereferenced without a null check. A content
                    // type of "2" labels by status ("6" ended, "3" live, anything else not
                    // started); every other content type gets the view-video label.
                    ActivityData data = msg.getMsgJsonObject();
                    String contentType = data.getType();
                    if ("2".equals(contentType)) {
                        String status = msg.getStatus();
                        actionId = R.string.vr_class_not_start;
                        if ("6".equals(status)) {
                            actionId = R.string.vr_class_ended;
                        } else if ("3".equals(status)) {
                            actionId = R.string.vr_class_living;
                        }
                    } else {
                        actionId = R.string.vr_class_view_video;
                    }
                } else if ("1089".equals(type) || "1093".equals(type)) {
                    //读书任务-详情
                    actionId = R.string.view_book_read_task_detail;
                } else if ("1083".equals(type) || "1082".equals(type) || "1098".equals(type)) {
                    actionId = R.string.edit_visit_content;
                } else if ("1119".equals(type)) {
                    actionId = R.string.edit_server_content;
                } else if ("1120".equals(type)) {
                    ActivityData.parse(msg.getMsgJson());
                    actionId = R.string.publish_add_commuter;
                } else if ("1129".equals(type)) {
                    actionId = R.string.submit_task_child_title;
                    // Managers, previews, the sender and viewers who already submitted see detail
                    // instead of submit.
                    if (isMgr || isPreview || StringUtils.isSameUser(msg.getFromUserId(), userId)
                            || msg.getReaded() == Constants.ToggleFlag.ENABLED.intValue()) {
                        actionId = R.string.action_message_detail;
                    }
                } else if ("1005".equals(type) || "126401".equals(type)
                        || "114401".equals(type)) {
                    actionId = R.string.publish_evaluate_content_title;
                } else if ("1136".equals(type)) {
                    actionId = R.string.action_message_detail;
                } else if ("114301".equals(type) || "1122".equals(type)) {
                    actionId = R.string.action_message_detail;
                } else if ("1196".equals(type)) {
                    int readed = msg.getReaded();
                    // Integer.valueOf("1") unboxes to 1, so this is readed == 1. Mode "5" also
                    // shows detail. Any readed other than 0 or 1 hides the action.
                    if (readed == Integer.valueOf("1") || (!StringUtils.isEmpty(mode) && "5".equals(mode))) {
                        actionId = R.string.action_message_detail;
                        key.setText(actionId);
                        return;
                    } else {
                        if (readed != 0) {
                            item.setVisibility(View.GONE);
                            return;
                        }
                        actionId = R.string.student_assess_action;
                    }
                } else if ("108501".equals(type)) {
                    actionId = R.string.action_message_detail;
                } else if ("1152".equals(type) || "1153".equals(type) || "1155".equals(type)
                        || "1170".equals(type) || "121301".equals(type)) {
                    actionId = R.string.action_message_detail;
                } else if ("1178".equals(type)) {
                    String auditType = msg.getRemark();
                    boolean actionVisible = true;
                    if (auditType != null && auditType.equals("1")) {
                        actionId = R.string.action_message_detail;
                        key.setText(actionId);
                    } else if (auditType != null && auditType.equals("2")) {
                        // For a remark of "2" only the key text is hidden; the item stays visible
                        // and clickable.
                        actionVisible = false;
                    } else {
                        actionId = R.string.teacher_appraisal_start_appraisal;
                        key.setText(actionId);
                    }
                    // The key's visibility is set both ways here, so a hidden key from an earlier
                    // bind is restored.
                    key.setVisibility(actionVisible ? View.VISIBLE : View.GONE);
                    return;
                } else if ("1185".equals(type)) {
                    String actionStr = msg.getExtension();
                    if (!StringUtils.isEmpty(actionStr)) {
                        // The extension holds an end date. A missing, unparseable or past date
                        // hides the action, and readed 1 switches the label from sign to cancel.
                        Date endD = TimeFormatUtil.parseDate(ctx, actionStr);
                        if (endD == null) {
                            item.setVisibility(View.GONE);
                            return;
                        } else if (endD.before(new Date())) {
                            item.setVisibility(View.GONE);
                            return;
                        }
                    } else {
                        item.setVisibility(View.GONE);
                        return;
                    }
                    int attend = msg.getReaded();
                    actionId = attend == Integer.valueOf("1") ? R.string.notice_board_cancel : R.string.notice_board_sign;
                    key.setText(actionId);
                    return;
                } else if ("120601".equals(type)) {
                    // An empty extension means no record exists yet, so the "new" label is used;
                    // otherwise detail.
                    if (StringUtils.isEmpty((msg.getExtension()))) {
                        actionId = R.string.bid_new_client;
                    } else {
                        actionId = R.string.bid_client_detail;
                    }
                } else if ("120602".equals(type)) {
                    if (StringUtils.isEmpty((msg.getExtension()))) {
                        actionId = R.string.bid_new_agent;
                    } else {
                        actionId = R.string.bid_agent_detail;
                    }
                } else if ("122104".equals(type)) {
                    actionId = R.string.back_room_action_text;
                } else if ("122001".equals(type) || "121901".equals(type)) {
                    List<MessageDetail.ApprovalItem> msgApproval = msg.getApproval();
                    if (Utility.isNotEmpty(msgApproval)) {
                        String approvalId = UserInfo.getInstance().getUserId();
                        for (MessageDetail.ApprovalItem item1 : msgApproval) {
                            String ApprovalItemId = item1.getPersonId();
                            // Every approval item is checked, and a single non-matching item hides
                            // the action; a later match only sets the text and never makes it
                            // visible again. So it shows only when each item's person is the
                            // logged-in user from UserInfo, not the userId argument. An empty or
                            // null list returns with the item visible and its label left as it
                            // was.
                            if (StringUtils.isEmpty(approvalId) || !approvalId.equals(ApprovalItemId)) {
                                //不是该审批人时隐藏
                                item.setVisibility(View.GONE);
                            } else {
                                actionId = R.string.back_room_action_text;
                                key.setText(actionId);
                            }
                        }
                    }
                    return;
                } else if ("1265".equals(type)) {
                    actionId = R.string.action_message_detail;
                } else if ("123703".equals(type)) {
                    // Status "2" or preview shows detail; otherwise the appeal prompt.
                    actionId = ("2".equals(msg.getStatus()) || isPreview) ? R.string.action_message_detail : R.string.appeal_hint;
                    key.setText(actionId);
                    return;
                } else if ("1324".equals(type)) {//云打印
                    // The click listener is removed before the status check, so even an
                    // unrecognised msgType returns with no click handling.
                    item.setOnClickListener(null);
                    String miType = msg.getMsgType();
                    if ("-1".equals(miType)) {
                        actionId = R.string.cloud_print_stauts_pared;
                    } else if ("0".equals(miType)) {
                        actionId = R.string.cloud_print_stauts_pring;

                    } else if ("1".equals(miType)) {
                        actionId = R.string.cloud_print_stauts_completed;
                    } else {
                        return;
                    }
                } else if ("1347".equals(type)) {
                    if (CommCheck.isType5(mode)) {
                        if (!isPreview && !msg.getFromUserId().equals(userId)) {
                            item.setVisibility(View.GONE);
                        } else {
                            actionId = R.string.action_message_detail;
                            key.setText(actionId);
                        }
                    } else if (CommCheck.isTypeTwo(mode)) {
                        // In type-two mode, roles matching isTypeTwo2 always see detail. Other
                        // roles see the clock-in label until readed leaves 0.
                        if (CommCheck.isTypeTwo2(roleType)) {
                            actionId = R.string.action_message_detail;
                            key.setText(actionId);
                        } else {
                            actionId = msg.getReaded() == 0 ?
                                    R.string.immediately_clock : R.string.action_message_detail;
                            key.setText(actionId);
                        }
                    } else {
                        // In a mode that is neither type 5 nor type two, 1347 messages hide the
                        // action.
                        item.setVisibility(View.GONE);
                    }


                    return;
                } else if ("1055".equals(type)) {
                    String jsonStr = msg.getMsgJson();
                    ActivityData activityData;
                    int isActivitySpecial;
                    // isAuditor is read from the message JSON and falls back to 0 when the JSON is
                    // empty, unparseable or lacks the field. The sender, or an auditor value of 1,
                    // sees the check-result label; everyone else sees the enrolled or not-enrolled
                    // label from readed.
                    if (StringUtils.isNotEmpty(jsonStr)
                            && (activityData = ActivityData.parse(jsonStr)) != null
                            && activityData.getIsAuditor() != null) {
                        isActivitySpecial = activityData.getIsAuditor();
                    } else {
                        isActivitySpecial = 0;
                    }
                    if ((StringUtils.isMatchingValue(userId, fromUserId)) || (StringUtils.isSameUser(String.valueOf(isActivitySpecial), "1"))) {
                        actionId = R.string.publish_enter_action_check_result;
                    } else {
                        int readed = msg.getReaded();
                        actionId = (Constants.ToggleFlag.ENABLED.intValue() == readed ?
                                R.string.publish_enter_action_has_enroll : R.string.publish_enter_action_un_enroll);
                    }
                } else {
                    // This fallback handles any visible type no branch above labels. A readed
                    // value other than the two flags returns with the label left as it was.
                    int readed = msg.getReaded();
                    if (Constants.ToggleFlag.DISABLED.intValue() == readed) {
                        actionId = R.string.my_enroll_title;
                    } else {
                        if (Constants.ToggleFlag.ENABLED.intValue() != readed) {
                            return;
                        }
                        actionId = R.string.cancel_enroll_title;
                    }
                }

                key.setText(actionId);
            }

        } else {
            View item;
            // In collapsed mode a message with no type action may still show the name of its
            // behavior item. An unparseable behavior hides the action, and an empty one falls
            // through to hiding it below.
            if (collapsed) {
                item = getActionItemView(true);
                if (item == null) {
                    return;
                }
                String action = msg.getAction();
                if (!StringUtils.isEmpty(action)) {
                    MessageDetail.BehaviorItem behaviorItem = MessageDetail.BehaviorItem.parse(action);
                    if (behaviorItem == null) {
                        item.setVisibility(View.GONE);
                        return;
                    } else {
                        item.setVisibility(View.VISIBLE);
                        item.setTag(msg);
                        item.setOnClickListener(listener);
                        TextView key = (TextView) item.findViewById(R.id.key);
                        key.setText(StringUtils.formatText(behaviorItem.name));
                        return;
                    }
                }
            } else {
                item = getActionItemView(false);
                // A null item means there is no action view to hide.
                if (item == null) {
                    return;
                }
            }
            item.setVisibility(View.GONE);
        }
    }
}
