/*
 * Renders the approval part of a message card as a vertical stack of child views: an optional
 * description banner, a summary line naming the people involved, action rows for the current user,
 * and reply lines. There are two entry points, showApproval and setApprovalData, and each first
 * clears every child. setApprovalData hands rendering to one bind*Flow helper chosen by the type
 * code. Binding stores the message, id, type code, listener and selected user ids in fields, which
 * later clicks depend on. A tapped action row reaches onClick through the id it was given; that
 * either calls the listener directly or opens an OptionPicker, whose choice comes back through
 * onOptionSelected and then reaches the listener.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.WorkOrder;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.groups.utils.span.StatusColorSpan;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * One instance is both the click listener of every action row it adds and the selection listener
 * of every OptionPicker it builds. The dialog callbacks therefore see the same approvalId,
 * approvalType, approvalInfo and listener that the last binding stored.
 */
public class ApprovalView extends LinearLayout implements View.OnClickListener, OptionPicker.OnOptionSelectedListener {

    /** The fragment-side actions on a message's approval. */
    public interface OnApprovalListener {
        void onAgree(cn.soldalix.groups.logic.model.MessageItem item);
        void onSubmitOpinion(cn.soldalix.groups.logic.model.MessageItem item, cn.soldalix.groups.logic.model.MessageItem.Opinion opinion);
        void onOpinionAction(String msgId, String type, cn.soldalix.groups.logic.model.MessageItem.Opinion opinion, cn.soldalix.groups.logic.model.MessageItem item);
        void onReject(String msgId, String type, cn.soldalix.groups.logic.model.MessageItem item);
        void onCustomAction(String msgId, String type, String action, String value, cn.soldalix.groups.logic.model.MessageItem item);
        void onTransfer(String msgId, String type, java.util.ArrayList<String> users, cn.soldalix.groups.logic.model.MessageItem item);
    }
    // 回复条目缓存池
    private ArrayList<View> replyViewPool;
    // 审批条目缓存池
    private ArrayList<View> itemViewPool;

    /**
     * Person ids gathered during binding. They are passed to onSubmitWithUsers and stored as a
     * view tag for custom actions. showApproval fills it with recipient ids, deduplicated and
     * skipping status 4. bindSubmitFlow clears it and then adds the id of every approval item,
     * duplicates included.
     */
    private ArrayList<String> selectedUserIds;

    /**
     * Receives clicks from the buttons of rows built by addActionWithTwo. Those buttons bypass
     * onClick and carry the MessageDetail as their tag.
     */
    private View.OnClickListener multiActionListener;

    /**
     * Set by setApprovalData, and by showApproval only on its general path. The 1111 early returns
     * leave the previous listener in place.
     */
    private ApprovalListener listener;
    /**
     * Assigned only on the revise path of showApproval, by casting the listener passed in. That
     * listener must implement ReviseListener, or the cast throws.
     */
    private ReviseListener reviseListener;
    /**
     * The message id. addActionRow puts it on each row as the tag, and it is passed as the first
     * argument of most listener callbacks.
     */
    private String approvalId;
    /**
     * The type code that onClick, onOptionSelected and the dialog builders use to choose texts,
     * dialogs and callbacks. It must be set by a binding call before any row can be clicked.
     */
    private String approvalType;
    /**
     * Colour of the sender-name span in reply lines. It is taken from UserInfo when an instance
     * exists; otherwise it keeps its previous value or is set to the link_text colour.
     */
    private int nameColor;
    /**
     * The constructor context, used to inflate layouts and to read strings and colours.
     */
    private Context context;

    /**
     * The current user's id. showApproval reads it in its executor loop, and bindNoticeFlow,
     * bindStatusFlow and bindFallbackFlow compare approval item ids against it.
     */
    private String currentUserId;

    /**
     * Offers ids 0, 1 and 3. It is built once and reused, and opened from action rows with id 5.
     */
    private OptionPicker agreementDialog;

    /**
     * Offers ids 0, 1, 3 and sometimes 2, matching the cases handled in onOptionSelected.
     */
    private OptionPicker agreeDialog;

    /**
     * Records whether the cached agreeDialog contains option 2, so showAgreeDialog can tell when
     * the cached dialog no longer fits the current type.
     */
    private boolean agreeDialogWithNext;

    /**
     * Opened for type 1234. Its two choices pass matchedItem to onItemSelected or onItemAction.
     */
    private OptionPicker mediationDialog;

    /**
     * The current user's approval item found by showApproval. When it is non-null, an action row
     * is added and the first shown reply gets an extra top margin. Only showApproval resets and
     * sets it, so addReplyRow, reached from setApprovalData, reads whatever value the last
     * showApproval call left.
     */
    private MessageDetail.ApprovalItem focusItem;

    /**
     * Its title is chosen once, when it is built. onOptionSelected sets it to null after OK, so
     * the next showRecordDialog builds it again and picks a title for the type code current at
     * that time.
     */
    private OptionPicker recordDialog;

    /**
     * Built once, but its title is set again on every showConfirmDialog call.
     */
    private OptionPicker confirmDialog;
    /**
     * The approval item chosen by bindHandleFlow. It is passed to the mediation dialog callbacks.
     */
    private MessageDetail.ApprovalItem matchedItem;

    /**
     * Enables the revise row that showApproval offers for type 1111. It takes effect only if set
     * before that call.
     */
    private boolean showRevise;
    /**
     * The message passed to every listener callback. Both entry points set it before their early
     * returns.
     */
    private MessageDetail approvalInfo;

    /**
     * Vertical orientation makes the children appear top to bottom in the order the binding code
     * adds them, and the layout relies on that: banner, then summary, then actions, then replies.
     */
    public ApprovalView(Context context) {
        super(context);
        this.context = context;
        setOrientation(VERTICAL);
    }

    /**
     * Constructor used when the view is inflated from XML. It sets the same vertical orientation.
     */
    public ApprovalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(VERTICAL);
    }

    /**
     * Key looked up in the extension JSON by bindAgreeFlow. Its string value becomes the waiting
     * text shown under the replies.
     */
    private String waitApproveKey = "waitApprove";

    // 以下类型的审批操作使用自定义动作(11)
    private int itemSlotFor(String type) {
        // Returns the id for a start-approval row. The listed type codes get 11, which onClick
        // sends to CustomActionListener.onCustomClick; every other code, null included, gets 0,
        // which goes to the agree, mediation or submit handling. For example, "1238" gives 11 and
        // "1050" gives 0.
        int i = 0;
        if ("1248".equals(type) || "1001".equals(type) || "123501".equals(type) || "1235".equals(type)
                || "1225".equals(type) || "1224".equals(type)
                || "1211".equals(type) || "1238".equals(type)
                 || "1287".equals(type) || "1291".equals(type)) {
            i = 11;
        }
        return i;
    }

    /**
     * Adds the given banner with the message description, but only when the description is
     * non-empty and stepCode differs from skipCode. For example, with skipCode "5", step "3" shows
     * the banner and step "5" hides it. skipCode must be non-null; stepCode may be null.
     */
    private void setDescriptionIfVisible(MessageDetail detail, View banner, TextView bannerText, String skipCode, String stepCode) {
        String desc = detail.getDescription();
        if (StringUtils.isNotEmpty(desc) && !skipCode.equals(stepCode)) {
            bannerText.setText(desc);
            // The banner is added at the current end of the stack, so callers call this before
            // adding replies and action rows if they want it on top.
            addView(banner);
        }
    }

    /**
     * Used for type 106501. It parses the message extension as JSON and returns without adding
     * anything when the extension is empty or there are no approval items. A non-empty extension
     * must hold a JSON object, since Gson's getAsJsonObject throws for any other JSON value.
     */
    private void bindAgreeFlow(List<MessageDetail.ApprovalItem> data, String userId, ArrayList<MessageDetail.Reply2> list, MessageDetail approvalInfo, LayoutInflater inflater, View contentView, TextView descView, String stepCode) {
        String detail = approvalInfo.getExtension();
        JsonParser parser = new JsonParser();
        if (StringUtils.isEmpty(detail)) {
            return;
        }
        JsonObject discussionSection = parser.parse(detail).getAsJsonObject();
        if (discussionSection == null) {
            return;
        }
        if (Utility.isEmpty(data)) {
            return;
        }

        // In steps 1 and 3 the order is action rows, then replies, then the waiting text. In steps
        // 4 and 5 only replies are shown, and any other step adds nothing.
        if ("3".equals(stepCode) || "1".equals(stepCode)) {
            for (MessageDetail.ApprovalItem approvalItem : data) {
                String stepResult = approvalItem.getStatus();
                // There is no break, so each executor item of the current user with status 3 or 1
                // adds its own start-approval row with id 0. The status is read only after the
                // type matches, so executor items must have a non-null status, and userId must be
                // non-null.
                if ("executor".equals(approvalItem.getType())
                        && (stepResult.equals("3") || stepResult.equals("1")) && userId.equals(approvalItem.getPersonId())
                ) {
                    addActionRow(inflater, 0, context.getString(R.string.approval_start_agree));
                }
            }
            if (Utility.isNotEmpty((Collection<?>) list)) {
                addReplyItems(list, inflater);
            }
            if (discussionSection.has(waitApproveKey)) {
                // nullToEmpty keeps the text view from getting null when the JSON value converts
                // to null.
                descView.setText(StringUtils.nullToEmpty(discussionSection.get(waitApproveKey).getAsString()));
                addView(contentView);
            }
        } else if ("4".equals(stepCode) || "5".equals(stepCode)) {
            if (Utility.isNotEmpty((Collection<?>) list)) {
                addReplyItems(list, inflater);
            }
        }
    }

    /**
     * Shows the agree dialog. Types 1310 and 1340 get agree, disagree and cancel (ids 0, 1, 3);
     * every other type also gets the next-step-person option (id 2). onOptionSelected turns 0 into
     * onSubmit, 1 into onReject and 2 into onSubmitWithUsers; 3 has no case.
     */
    private void showAgreeDialog() {
        boolean withNext = !"1310".equals(this.approvalType) && !"1340".equals(this.approvalType);
        // The cached dialog is reused only when it exists and its option set matches. So showing
        // it for type 1310 after type 1001 replaces the dialog that had option 2.
        if (agreeDialog == null || agreeDialogWithNext != withNext) {
            agreeDialog = new OptionPicker(this.getContext());
            agreeDialogWithNext = withNext;
            agreeDialog.setOnOptionSelectedListener(this);
            agreeDialog.addItem(0, R.string.approval_agree);
            // The dialog is built again whenever the current approvalType changes whether option
            // 2 exists. Otherwise the cached items are reused.
            if (withNext) {
                agreeDialog.addItem(2, R.string.approval_next_step_person);
            }
            agreeDialog.addItem(1, R.string.approval_disagree);
            agreeDialog.addItem(3, R.string.cancel);
        }
        agreeDialog.show();
    }

    /**
     * Used by setApprovalData for the submit-style types: optional banner, replies, at most one
     * action row for the current user, then the collection of person ids. Clearing selectedUserIds
     * first keeps ids from a previous binding out of onSubmitWithUsers.
     */
    private void bindSubmitFlow(List<MessageDetail.ApprovalItem> approvalItems, String currentUserId, ArrayList<MessageDetail.Reply2> answers, MessageDetail approvalInfo, LayoutInflater inflater, View badgeView, TextView badgeLabel, String stepCode) {
        if (selectedUserIds == null) {
            selectedUserIds = new ArrayList<>();
        }
        selectedUserIds.clear();
        String description = approvalInfo.getDescription();
        // The banner is left out only in step 8.
        if (StringUtils.isNotEmpty(description) && !"8".equals(stepCode)) {
            badgeLabel.setText(description);
            addView(badgeView);
        }

        if (Utility.isNotEmpty((Collection<?>) answers)) {
            addReplyItems(answers, inflater);
        }
        if (Utility.isEmpty(approvalItems)) {
            return;
        }
        int actionName;
        String msgType = approvalInfo.getMsgType();
        // The executor row text comes from the message's own msgType, not the approvalType
        // argument of setApprovalData. Codes 130501 and 1287 read "immediately execute"; 1235
        // reads "confirm" when the group type is type two; everything else reads "executor
        // completed".
        if ("130501".equals(msgType) || "1287".equals(approvalInfo.getMsgType())) {
            actionName = R.string.immediately_execute;
        } else {
            actionName = R.string.approval_executor_completed;
        }
        if ("1235".equals(msgType)) {
            if (CommCheck.isTypeTwo(GroupSessionFacade.getGroupType())) {
                actionName = R.string.confirm_imm;
            }
        }
        // The slot decides whether the recipient's row opens the custom action (11) or the normal
        // start-approval handling (0).
        int slot = itemSlotFor(msgType);
        // The loop stops at the first row added, so this adds at most one row. A recipient item
        // whose status is not 4 adds a start row for the current user. An executor item adds a row
        // with id 4 only in step 4 and only when its status is not 8. Items of other users are
        // skipped.
        for (MessageDetail.ApprovalItem approvalItem : approvalItems) {
            if ("to".equals(approvalItem.getType()) && !"4".equals(approvalItem.getStatus())) {
                // currentUserId must be non-null here, since equals is called on it.
                if (currentUserId.equals(approvalItem.getPersonId())) {
                    addActionRow(inflater, slot, context.getString(R.string.approval_start_agree));
                    break;
                }
            } else if ("executor".equals(approvalItem.getType())) {
                if ("4".equals(stepCode) && !"8".equals(approvalItem.getStatus())) {
                    if (currentUserId.equals(approvalItem.getPersonId())) {
                        //执行人
                        addActionRow(inflater, 4, context.getString(actionName));
                        break;
                    }
                }
            }
        }

        // Collects the person id of every item, whatever its type or status and with repeats. This
        // list is what option 2 and the custom action receive.
        for (MessageDetail.ApprovalItem approvalItem : approvalItems) {
            String userId = approvalItem.getPersonId();
            selectedUserIds.add(userId);
        }
    }

    /**
     * Adds one reply line and returns false. A reply with empty content adds nothing and returns
     * true, which addReplyItems uses to skip it in its count. Only the first shown line (index 0)
     * gets the extra top margin, and only when focusItem is set.
     */
    private boolean addReplyRow(LayoutInflater inflater, int index, MessageDetail.Reply2 reply3) {
        if (StringUtils.isEmpty(reply3.getContent())) {
            return true;
        }
        View totalView = inflater.inflate(R.layout.reply_list_text_item, this, false);
        if (index == 0) {
            if (focusItem != null) {
                // The layout is inflated with this view as parent, so its params support margins.
                MarginLayoutParams lp = (MarginLayoutParams) totalView.getLayoutParams();
                lp.topMargin = (getResources().getDimensionPixelOffset(R.dimen.praise_drawable_left));
                totalView.setLayoutParams(lp);
            }
        }
        addView(totalView);
        TextView textView = (TextView) totalView;
        String contentStr = reply3.getContent();
        // Without a full-width colon, the line is built as sender name, colon and content, with
        // the name coloured. For example, sender "abc" and content "ok" give "abc：ok" with
        // characters 0 to 3 coloured. The sender name must be non-null, since its length is read.
        if (StringUtils.isEmpty(contentStr) || !contentStr.contains("：")) {
            String nameStr = reply3.getFromUserName();
            SpannableStringBuilder builder = new SpannableStringBuilder(reply3.getFromUserName());
            builder.append("：");
            builder.append(contentStr);
            builder.setSpan(new ForegroundColorSpan(nameColor), 0, nameStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(builder);
        } else {
            // When the content already contains a full-width colon, everything before the first
            // one is coloured. For "abc：ok" that is characters 0 to 3.
            SpannableStringBuilder builder = new SpannableStringBuilder(contentStr);
            int index1 = contentStr.indexOf("：");
            builder.setSpan(new ForegroundColorSpan(nameColor), 0, index1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(builder);
        }
        return false;
    }

    /**
     * Used for type 130501 with subtype 2. It adds the banner unless the step is 5, then the
     * replies, then one "confirm" row with id 0 for the first recipient item of the current user,
     * but only in step 3.
     */
    private void bindConfirmFlow(List<MessageDetail.ApprovalItem> data, String userId, ArrayList<MessageDetail.Reply2> list, MessageDetail approvalInfo, LayoutInflater inflater, View contentView, TextView descView, String stepCode, boolean isParticipant) {
        setDescriptionIfVisible(approvalInfo, contentView, descView, "5", stepCode);
        if (Utility.isNotEmpty((Collection<?>) list)) {
            addReplyItems(list, inflater);
        }
        if (Utility.isEmpty(data)) {
            return;
        }
        for (MessageDetail.ApprovalItem approvalItem : data) {
            if ("to".equals(approvalItem.getType()) && userId.equals(approvalItem.getPersonId()) && "3".equals(stepCode)) {
                addActionRow(inflater, 0, context.getString(R.string.confirm_imm));
                break;
            }
        }
    }

    /**
     * Refreshes nameColor and adds every reply. style counts only the lines actually shown, so the
     * top-margin rule in addReplyRow applies to the first non-empty reply even when earlier ones
     * are empty. For example, replies with contents "", "a", "b" put the margin on "a".
     */
    private void addReplyItems(List<MessageDetail.Reply2> answers, LayoutInflater inflater) {
        int style = 0;
        UserInfo userInfo = UserInfo.getInstance();
        if (userInfo != null) {
            nameColor = userInfo.resolveLinkColor(getContext());
        }
        for (MessageDetail.Reply2 reply3 : answers) {
            if (addReplyRow(inflater, style, reply3)) continue;
            style++;
        }
    }

    /**
     * Adds one clickable row at the end of the stack and returns it, so callers can hide it. Its
     * id is the key that onClick switches on, and its tag is the message id. A view taken from
     * itemViewPool keeps the params it already had; only a newly inflated row gets the top margin
     * set here.
     */
    protected View addActionRow(LayoutInflater inflater, int id, String text) {
        View view;
        if (itemViewPool == null || itemViewPool.isEmpty()) {
            view = inflater.inflate(R.layout.approval_item_list, this, false);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            lp.topMargin = (getResources().getDimensionPixelOffset(R.dimen.praise_drawable_left));
        } else {
            view = itemViewPool.remove(0);
        }
        TextView textView = (TextView) view.findViewById(R.id.key);
        textView.setText(text);
        view.setId(id);
        view.setTag(approvalId);
        view.setOnClickListener(this);
        addView(view);
        return view;
    }

    /**
     * Adds a row with up to two text buttons; when both flags are false it adds nothing and
     * returns null. Both buttons send clicks to multiActionListener with the MessageDetail as tag.
     * The row's id and tag are set only when the second button is shown. For example, one=true and
     * two=false gives a single unpadded button, hides holderView1 and leaves the row id unset.
     */
    protected View addActionWithTwo(MessageDetail detail, LayoutInflater inflater, int id, String oneText, String twoText, boolean one, boolean two) {
        View view = null;
        if (one || two) {
            view = inflater.inflate(R.layout.card_multi_action_item, this, false);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            lp.topMargin = (getResources().getDimensionPixelOffset(R.dimen.praise_drawable_left));
            addView(view);
        }

        if (one) {
            TextView textView = (TextView) view.findViewById(R.id.key_action_one);
            textView.setText(oneText);
            textView.setPadding(0, 0, 0, 0);
            textView.setOnClickListener(multiActionListener);
            textView.setTag(detail);
            textView.setVisibility(VISIBLE);
        }

        // holderView1 stays visible only when both buttons are shown. The null check covers the
        // case where neither flag is set and no row exists.
        if (!one || !two) {
            if (ViewUtil.isNotNull(view)) {
                view.findViewById(R.id.holderView1).setVisibility(View.GONE);
            }
        }

        if (two) {
            TextView textView = (TextView) view.findViewById(R.id.key_action_two);
            textView.setText(twoText);
            textView.setOnClickListener(multiActionListener);
            textView.setTag(detail);
            view.setId(id);
            view.setTag(approvalId);
            // When the second button stands alone it loses its padding, just as the first one does
            // whenever it is shown.
            if (!one) {
                textView.setPadding(0, 0, 0, 0);
            }
        }

        return view;
    }

    /**
     * Takes the pooled reply views out of this layout. They remain in the pool list for reuse.
     */
    public void removeReplyViews() {
        if (replyViewPool == null || replyViewPool.isEmpty()) {
            return;
        }
        for (View child : replyViewPool) {
            removeView(child);
        }
    }

    /**
     * Renders the message either from its participants, chosen by stepCode and approvalType, or
     * through the 1111 special case. The view must already have LinearLayout.LayoutParams, because
     * they are cast and changed before anything else; if the params are null or of another class,
     * the call throws. currentUserId must be non-null on the step 8 path and in steps 1 and 3.
     */
    @SuppressLint("StringFormatMatches")
    public void showApproval(MessageDetail messageDetail, String approvalType, String currentUserId, ApprovalListener l, String stepCode) {
        List<MessageDetail.ApprovalItem> approvalItems = messageDetail.getApproval();
        ArrayList<MessageDetail.Reply2> list = messageDetail.getReplies();
        // Stored before the 1111 early returns, so approvalInfo changes on every call even when
        // the listener and the type fields keep earlier values.
        this.approvalInfo = messageDetail;
        String approvalId = messageDetail.getMsgId();
        this.currentUserId = currentUserId;
        // Everything from the previous binding is removed before drawing starts, so calling this
        // again does not stack duplicate rows.
        removeAllViews();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.getLayoutParams();
        lp.topMargin = (0);
        setLayoutParams(lp);
        // Type 1111 reads a communication mode from the extension of the MessageDetail kept as
        // this view's tag, and the tag must be a MessageDetail. The mode stays null when there is
        // no tag, so the later tag.getStatus() is reached only with a tag present.
        if ("1111".equals(approvalType)) {
            MessageDetail tag = (MessageDetail) getTag();
            String communicationMode = null;
            if (tag != null) {
                String workerContent = tag.getExtension();
                ActivityData data = GsonUtil.getGson().fromJson(workerContent, ActivityData.class);
                if (data != null) {
                    communicationMode = data.getCommunicationMode();
                }
            }
            setVisibility(VISIBLE);
            View totalView = LayoutInflater.from(getContext()).inflate(R.layout.approval_item_list, this, false);
            TextView textView = (TextView) totalView.findViewById(R.id.key);
            // The revise row appears only when revise is enabled, the mode is "3" and the tagged
            // message has status "3". It takes the user's link colour and id 6, which makes
            // onClick call onRevise.
            if (this.showRevise && "3".equals(communicationMode) && tag.getStatus().equals("3")) {
                reviseListener = (ReviseListener) l;
                textView.setText(getContext().getString(R.string.publish_expenditure_revise));
                int textColor = getResources().getColor(R.color.link_text);
                UserInfo userInfo = UserInfo.getInstance();
                if (userInfo != null) {
                    textColor = userInfo.resolveLinkColor(getContext());
                }
                textView.setTextColor(textColor);
                totalView.setId(6);
                totalView.setOnClickListener(this);
                addView(totalView);
                return;
            }
            // Without the revise row, each reply is shown as a plain text row, with no name
            // colouring. When there are no replies, the 1111 type continues into the general path
            // below.
            if (list != null && !list.isEmpty()) {
                for (MessageDetail.Reply2 reply : list) {
                    View reportView = LayoutInflater.from(getContext()).inflate(R.layout.approval_item_list, this, false);
                    TextView reasonView = (TextView) reportView.findViewById(R.id.key);
                    reasonView.setText(StringUtils.nullToEmpty(reply.getContent()));
                    reasonView.setTextColor(context.getResources().getColor(R.color.first_text_color));
                    addView(reportView);
                }
                return;
            }
        }

        // With no approval items and no replies the whole view is hidden, and the listener and id
        // fields keep their previous values.
        if ((approvalItems == null || approvalItems.isEmpty()) && (list == null || list.isEmpty())) {
            setVisibility(GONE);
        } else {
            // Resets the state for this binding. A fresh selectedUserIds is what the recipient
            // loop below uses to remove duplicates.
            focusItem = null;
            selectedUserIds = new ArrayList<>();
            this.listener = l;
            this.approvalId = approvalId;
            this.approvalType = approvalType;
            setVisibility(VISIBLE);
            LayoutInflater inflater = LayoutInflater.from(context);
            String creatorName = "";

            // Steps other than 1 and 3 show either the delivery confirmation (step 8, types
            // 1104/1105) or the executor summary.
            if (!"1".equals(stepCode) && !"3".equals(stepCode)) {
                // The creator loop keeps the last creator item it meets. The text names that
                // creator, and only the creator gets a row with id 8, which opens the confirm
                // dialog.
                if ("8".equals(stepCode) && ("1105".equals(this.approvalType) || "1104".equals(this.approvalType))) {
                    View totalView;
                    if (itemViewPool != null && !itemViewPool.isEmpty()) {
                        totalView = itemViewPool.remove(0);
                    } else {
                        totalView = inflater.inflate(R.layout.approval_item_list, this, false);
                        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) totalView.getLayoutParams();
                        lp2.topMargin = (getResources().getDimensionPixelSize(R.dimen.praise_drawable_left));
                        totalView.setMinimumHeight(0);
                        UIAction.setBackgroundKeepPadding(totalView, R.drawable.bg_pref_item_divider_none_compat_vs);
                    }
                    String creatorId = "";
                    for (MessageDetail.ApprovalItem approvalItem : approvalItems) {
                        if ("creator".equals(approvalItem.getType())) {
                            creatorName = approvalItem.getPersonName();
                            creatorId = approvalItem.getPersonId();
                        }
                    }
                    TextView textView = (TextView) totalView.findViewById(R.id.key);
                    textView.setText(this.context.getString(R.string.delivery_confirm_fmt, creatorName));
                    addView(totalView);
                    if (currentUserId.equals(creatorId)) {
                        addActionRow(inflater, 8, this.context.getString(R.string.confirm_deliver_title));
                    }
                } else if (("4".equals(stepCode) || "123501".equals(this.approvalType)
                        || "106501".equals(this.approvalType) || "1050".equals(this.approvalType))
                        && approvalItems != null && !approvalItems.isEmpty()) {
                    StringBuilder executorNames = new StringBuilder();
                    MessageDetail.ApprovalItem executorItem = null;
                    for (MessageDetail.ApprovalItem approvalItem : approvalItems) {
                        String userId = approvalItem.getPersonId();
                        String name = approvalItem.getPersonName();
                        String toId = approvalItem.getType();
                        // Joins the names of executors whose status is not 4, separated by
                        // full-width commas, so A and B give "A，B". executorItem ends up as the
                        // last such item that belongs to the current user.
                        if (!"4".equals(approvalItem.getStatus()) && "executor".equals(toId)) {
                            executorNames.append(name);
                            executorNames.append("，");
                            if (StringUtils.isEqual(userId, this.currentUserId)) {
                                executorItem = approvalItem;
                            }
                        }
                    }
                    if (executorNames.length() > 0) {
                        //去除最后的逗号
                        executorNames.deleteCharAt(executorNames.length() - 1);
                        View totalView;
                        if (itemViewPool != null && !itemViewPool.isEmpty()) {
                            totalView = itemViewPool.remove(0);
                        } else {
                            totalView = inflater.inflate(R.layout.approval_item_list, this, false);
                            totalView.setMinimumHeight(0);
                            UIAction.setBackgroundKeepPadding(totalView, R.drawable.bg_pref_item_divider_none_compat_vs);
                        }
                        TextView textView = (TextView) totalView.findViewById(R.id.key);
                        // Types 1104 and 1105 use the consigner format, which also takes the
                        // message title; 123501 uses the record format; every other type uses the
                        // general executor format.
                        if (!"1104".equals(this.approvalType) && !"1105".equals(this.approvalType)) {
                            if ("123501".equals(this.approvalType)) {
                                String content = this.context.getString(
                                        R.string.record_executor_fmt, executorNames.toString());
                                textView.setText(content);
                            } else if (executorNames.length() > 0) {
                                String content = this.context.getString(
                                        R.string.approval_executor_fmt, executorNames.toString());
                                textView.setText(content);
                            }
                        } else {
                            String content = this.context.getString(
                                    R.string.consigner_executor_fmt, executorNames.toString(), messageDetail.getTitle());
                            textView.setText(content);
                        }
                        if (executorNames.length() > 0) {
                            textView.setTextColor(context.getResources().getColor(R.color.first_text_color));
                            addView(totalView);
                        }
                    }
                    // A current-user executor gets a row unless the type is 1065 or 1081. Types
                    // 1001, 123501, 1104 and 1105 get id 4 (confirm or record dialog). Types 1142
                    // and 1050 get an id 0 row that is added but hidden. All others get a visible
                    // id 0 "work completed" row.
                    if (executorItem != null && !"1065".equals(this.approvalType) && !"1081".equals(this.approvalType)) {
                        if ("1001".equals(this.approvalType)) {
                            addActionRow(inflater, 4, this.context.getString(R.string.approval_executor_completed));
                        } else if ("123501".equals(this.approvalType)) {
                            addActionRow(inflater, 4, this.context.getString(R.string.put_on_record_tittle));
                        } else if (!"1104".equals(this.approvalType) && !"1105".equals(this.approvalType)) {
                            if (!"1142".equals(this.approvalType) && !"1050".equals(this.approvalType)) {
                                addActionRow(inflater, 0, this.context.getString(R.string.work_completed));
                            } else {
                                addActionRow(inflater, 0, "").setVisibility(GONE);
                            }
                        } else {
                            addActionRow(inflater, 4, this.context.getString(R.string.consigner_completed));
                        }
                    }
                }
            } else if (approvalItems != null && !approvalItems.isEmpty()) {
                StringBuilder userNames = new StringBuilder();
                StringBuilder executorNames = new StringBuilder();
                for (MessageDetail.ApprovalItem approvalItem : approvalItems) {
                    String userId = approvalItem.getPersonId();
                    String name = approvalItem.getPersonName();
                    String stepResult = approvalItem.getStatus();
                    // Items with status 4 are skipped entirely: they are not named, not collected
                    // and never become focusItem.
                    if ("4".equals(stepResult)) {
                        continue;
                    }
                    String toId = approvalItem.getType();
                    if ("to".equals(toId)) {
                        // Recipients are deduplicated by id through selectedUserIds, which then
                        // holds exactly the recipient ids that option 2 passes on.
                        if (selectedUserIds.contains(userId)) {
                            continue;
                        }
                        selectedUserIds.add(userId);
                        if (!StringUtils.isEmpty(name)) {
                            userNames.append(name).append("，");
                        }
                        // focusItem comes from a recipient item of the current user, or for type
                        // 106501 also from an executor item. When several match, the last one
                        // wins.
                        if (StringUtils.isSame(userId, currentUserId)) {
                            focusItem = approvalItem;
                        }
                    } else if ("executor".equals(toId)) {
                        if (!StringUtils.isEmpty(name)) {
                            executorNames.append(name).append("，");
                        }
                        if (StringUtils.isSame(userId, currentUserId)
                                && "106501".equals(this.approvalType)) {
                            focusItem = approvalItem;
                        }
                    }
                }
                if (userNames.length() > 0) {
                    //去除最后的逗号
                    userNames.deleteCharAt(userNames.length() - 1);
                }
                if (executorNames.length() > 0) {
                    executorNames.deleteCharAt(executorNames.length() - 1);
                }

                View totalView;
                if (itemViewPool != null && !itemViewPool.isEmpty()) {
                    totalView = itemViewPool.remove(0);
                } else {
                    totalView = inflater.inflate(R.layout.approval_item_list, this, false);
                    LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) totalView.getLayoutParams();
                    lp2.topMargin = (getResources().getDimensionPixelSize(R.dimen.praise_drawable_left));
                    lp2.height = (ViewGroup.LayoutParams.WRAP_CONTENT);
                    totalView.setMinimumHeight(0);
                }
                TextView textView = (TextView) totalView.findViewById(R.id.key);
                // Chooses the summary text. For the listed types, recipients and executors
                // together use a combined format, for example type 1001 with recipient A and
                // executor B gives approval_content_executor_fmt(A, B); executors alone use an
                // executor format; no executors uses approval_content_fmt. Type 1102 uses the
                // invoice text, 1142 adds a row with id 5 (agreement dialog) instead, and all
                // others use work_content_fmt.
                if ("1001".equals(this.approvalType) || "123501".equals(this.approvalType)
                        || "1104".equals(this.approvalType) || "1105".equals(this.approvalType)
                        || "1109".equals(this.approvalType) || "1050".equals(this.approvalType)) {
                    if (executorNames.length() > 0) {
                        if (userNames.length() > 0) {
                            if (!"1104".equals(this.approvalType) && !"1105".equals(this.approvalType)) {
                                if ("123501".equals(this.approvalType)) {
                                    String content = this.context.getString(
                                            R.string.put_on_record_content_executor_fmt,
                                            userNames.toString(), executorNames.toString());
                                    textView.setText(content);
                                } else if ("106501".equals(this.approvalType)) {
                                    String content = this.context.getString(
                                            R.string.contract_content_executor_fmt,
                                            userNames.toString(), executorNames.toString());
                                    textView.setText(content);
                                } else {
                                    String content = "1109".equals(this.approvalType)
                                            ? this.context.getString(R.string.crm_contract_confirm_wait_audit,
                                            executorNames.toString())
                                            : this.context.getString(R.string.approval_content_executor_fmt,
                                            userNames.toString(), executorNames.toString());
                                    textView.setText(content);
                                }
                            } else {
                                String content = this.context.getString(
                                        R.string.consigner_content_executor_fmt,
                                        userNames.toString(), executorNames.toString(), messageDetail.getTitle());
                                textView.setText(content);
                            }
                        } else if ("1104".equals(this.approvalType) || "1105".equals(this.approvalType)) {
                            String content = this.context.getString(
                                    R.string.consigner_executor_fmt, executorNames.toString(), messageDetail.getTitle());
                            textView.setText(content);
                        } else {
                            String content = "106501".equals(this.approvalType)
                                    ? this.context.getString(R.string.crm_contract_confirm_wait_audit,
                                    executorNames.toString())
                                    : "123501".equals(this.approvalType)
                                    ? this.context.getString(R.string.put_on_record_executor_fmt,
                                    executorNames.toString())
                                    : this.context.getString(R.string.approval_executor_fmt,
                                    executorNames.toString());
                            textView.setText(content);
                        }
                    } else {
                        String content = this.context.getString(
                                R.string.approval_content_fmt, userNames.toString());
                        textView.setText(content);
                    }
                } else if ("1102".equals(this.approvalType)) {
                    textView.setText(this.context.getString(
                            R.string.invoice_process_result_fmt, userNames.toString()));
                } else if ("1142".equals(this.approvalType)) {
                    addActionRow(inflater, 5, this.context.getString(R.string.visitor_handler));
                } else {
                    String content = this.context.getString(
                            R.string.work_content_fmt, userNames.toString());
                    textView.setText(content);
                }

                textView.setTextColor(context.getResources().getColor(R.color.first_text_color));

                // The summary row is added only when at least one recipient was named. For
                // example, type 1001 with executors but no recipients builds the text but never
                // shows it.
                if (userNames.length() > 0 && !"1142".equals(this.approvalType)) {
                    addView(totalView);
                }
                // The action text and id depend on the type. Types 1203 and 1306 get id 7
                // (onObjectAction); 1142 and 1109 add hidden rows; every other listed type gets an
                // id 0 row, which onClick sends to a dialog or to onSubmit.
                if (focusItem != null) {
                    if ("1001".equals(this.approvalType) || "123501".equals(this.approvalType)
                            || "1104".equals(this.approvalType) || "1050".equals(this.approvalType)
                            || "1105".equals(this.approvalType) || "1310".equals(this.approvalType)) {
                        String revise = context.getString(R.string.approval_start_agree);
                        addActionRow(inflater, 0, revise);
                    } else if ("1081".equals(this.approvalType)) {
                        addActionRow(inflater, 0, this.context.getString(R.string.crm_back_pay_confirm));
                    } else if ("1102".equals(this.approvalType)) {
                        addActionRow(inflater, 0, this.context.getString(R.string.invoice_process_result));
                    } else if ("106501".equals(this.approvalType)) {
                        addActionRow(inflater, 0, this.context.getString(R.string.crm_contract_confirm_audit));
                    } else if ("1142".equals(this.approvalType)) {
                        addActionRow(inflater, 0, "").setVisibility(GONE);
                    } else if ("1109".equals(this.approvalType)) {
                        addActionRow(inflater, 0, this.context.getString(R.string.work_completed)).setVisibility(GONE);
                    } else if ("1203".equals(this.approvalType)) {
                        addActionRow(inflater, 7, this.context.getString(R.string.work_evaluation));
                    } else if ("1306".equals(this.approvalType)) {
                        addActionRow(inflater, 7, this.context.getString(R.string.bug_evaluation));
                    } else {
                        String workCompleted = this.context.getString(R.string.work_completed);
                        addActionRow(inflater, 0, workCompleted);
                    }
                }
            }

            // Replies always come last. nameColor starts as the link_text colour and is replaced
            // by the user's own colour when UserInfo exists.
            if (list != null && !list.isEmpty()) {
                removeReplyViews();
                nameColor = this.context.getResources().getColor(R.color.link_text);
                UserInfo userInfo = UserInfo.getInstance();
                if (userInfo != null) {
                    nameColor = userInfo.resolveLinkColor(getContext());
                }

                // Type 1109 shows only the newest reply, uncoloured, and returns.
                if ("1109".equals(approvalType)) {
                    MessageDetail.Reply2 lastReply = list.get(list.size() - 1);
                    View totalView = inflater.inflate(R.layout.reply_list_text_item, this, false);
                    TextView reportView = (TextView) totalView;
                    reportView.setText(StringUtils.nullToEmpty(lastReply.getContent()));
                    addView(totalView);
                    return;
                }

                // ord counts only the shown replies, so the card_margin_top offset goes to the
                // first non-empty one, and only when the current user has an action row above.
                int ord = 0;
                for (MessageDetail.Reply2 reply : list) {
                    if (StringUtils.isEmpty(reply.getContent())) {
                        continue;
                    }

                    View totalView;
                    if (replyViewPool != null && !replyViewPool.isEmpty()) {
                        totalView = replyViewPool.remove(0);
                    } else {
                        totalView = inflater.inflate(R.layout.reply_list_text_item, this, false);
                    }
                    if (ord == 0) {
                        if (focusItem != null) {
                            MarginLayoutParams lp1 = (MarginLayoutParams) totalView.getLayoutParams();
                            lp1.topMargin = (this.context.getResources().getDimensionPixelOffset(R.dimen.card_margin_top));
                            totalView.setLayoutParams(lp1);
                        }
                    }
                    addView(totalView);
                    TextView totalText = (TextView) totalView;
                    String replyValue = reply.getContent();
                    CharSequence totalStr = null;
                    // Unlike addReplyRow, a reply without a full-width colon is shown as it is,
                    // with no sender name added in front.
                    if (!StringUtils.isEmpty(replyValue) && replyValue.contains("：")) {
                        SpannableStringBuilder builder = new SpannableStringBuilder(replyValue);
                        int index = replyValue.indexOf("：");
                        builder.setSpan(new ForegroundColorSpan(nameColor), 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        totalStr = builder;
                    } else {
                        totalStr = StringUtils.nullToEmpty(reply.getContent());
                    }
                    totalText.setText(totalStr);
                    ord++;
                }
            }
        }
    }

    /**
     * The picker that fired is identified by reference against the cached dialogs. Id 3 (cancel)
     * has no case in any branch, so choosing it calls nothing here.
     */
    @Override
    public void onOptionSelected(OptionPicker sheet, OptionPicker.OptionItem item) {
        if (sheet == agreeDialog) {
            if (listener == null) {
                return;
            }
            // Maps agree-dialog choices: 0 submits, 1 rejects, 2 submits with the collected user
            // ids.
            switch (item.getId()) {
                case 0:
                    this.listener.onSubmit(approvalInfo);
                    break;
                case 1:
                    this.listener.onReject(approvalId, approvalType, approvalInfo);
                    break;
                case 2:
                    this.listener.onSubmitWithUsers(approvalId, approvalType, selectedUserIds, approvalInfo);
                    break;
            }
        } else if (sheet == mediationDialog) {
            // Mediation choices pass matchedItem, the item bindHandleFlow found for the current
            // user.
            switch (item.getId()) {
                case 0:
                    this.listener.onItemSelected(approvalInfo, matchedItem);
                    break;
                case 1:
                    this.listener.onItemAction(approvalId, approvalType, matchedItem, approvalInfo);
                    break;
            }
        } else if (sheet == recordDialog) {
            if (listener == null) {
                return;
            }
            switch (item.getId()) {
                // OK dismisses the record dialog and drops it, so the next one is built with a
                // title for the type code current at that time, then calls onConfirm.
                case 4:
                    if (recordDialog != null) {
                        if (recordDialog.isShowing()) {
                            recordDialog.dismiss();
                        }
                        recordDialog = null;
                    }
                    this.listener.onConfirm(approvalId, approvalType, approvalInfo);
                    break;
            }
        } else if (sheet == agreementDialog) {
            // The agreement dialog is dismissed before dispatch but kept for reuse, since its
            // options do not depend on the type.
            if (agreementDialog != null) {
                if (agreementDialog.isShowing()) {
                    agreementDialog.dismiss();
                }
            }
            switch (item.getId()) {
                case 0:
                    if (listener == null) {
                        return;
                    }
                    this.listener.onSubmit(approvalInfo);
                    break;
                case 1:
                    if (listener == null) {
                        return;
                    }
                    this.listener.onReject(approvalId, approvalType, approvalInfo);
                    break;
            }
        } else if (sheet == confirmDialog) {
            if (listener == null) {
                return;
            }
            switch (item.getId()) {
                // After OK, types 1104 and 1105 send the pair "creator" and "12"; types 1211 and
                // 1224 send "to" and "8". For other types only the dismissal happens.
                case 8:
                    if (confirmDialog != null) {
                        if (confirmDialog.isShowing()) {
                            confirmDialog.dismiss();
                        }
                        confirmDialog = null;
                    }
                    if ("1104".equals(approvalType) || "1105".equals(approvalType)) {
                        this.listener.onTypedAction(approvalId, approvalType, "creator", "12", approvalInfo);
                    } else if ("1211".equals(approvalType) || "1224".equals(approvalType)) {
                        this.listener.onTypedAction(approvalId, approvalType, "to", "8", approvalInfo);
                    }
                    break;
            }
        }
    }

    /**
     * Dispatches on the id that addActionRow gave the tapped row. Ids 0, 4 and 8 choose between
     * dialogs and direct callbacks by type; 1, 2, 7, 9 and 10 call the listener directly; 5 opens
     * the agreement dialog; 6 is the revise action; 11 is the custom action.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case 0://开始审批。。。
                if (listener == null) {
                    return;
                }
                // The listed types first confirm through the agree dialog, type 1234 uses the
                // mediation dialog, and any other type submits at once.
                if ("1001".equals(approvalType)
                        || "123501".equals(approvalType)
                        || "1235".equals(approvalType)
                        || "1104".equals(approvalType)
                        || "1050".equals(approvalType)
                        || "106501".equals(approvalType)
                        || "121201".equals(approvalType)
                        || "1105".equals(approvalType) || "1236".equals(approvalType)
                        || "1266".equals(approvalType) || "1310".equals(approvalType)
                        || "1340".equals(approvalType)) {
                    showAgreeDialog();
                } else if ("1234".equals(approvalType)) {
                    showMediationDialog();
                } else {
                    listener.onSubmit(approvalInfo);
                }


                break;
            case 1://拒绝审批
                if (this.listener != null) {
                    this.listener.onReject(approvalId, approvalType, approvalInfo);
                }
                break;
            case 2://转交下一步
                if (listener != null) {
                    this.listener.onSubmitWithUsers(approvalId, approvalType, selectedUserIds, approvalInfo);
                }
                break;
            case 4:
                // These types confirm straight away. Every other type first asks through the
                // record dialog, whose OK leads to the same onConfirm.
                if ("1104".equals(approvalType) || "1105".equals(approvalType) ||
                        "1287".equals(approvalType) || "128901".equals(approvalType) ||
                        "130501".equals(approvalType) || "1203".equals(approvalType)
                        || "1306".equals(approvalType)) {
                    listener.onConfirm(approvalId, approvalType, approvalInfo);
                } else {
                    showRecordDialog();
                }
                break;
            case 5:
                showAgreementDialog();
                break;
            case 6:
                if (reviseListener != null) {
                    reviseListener.onRevise(view, this);
                }
                break;
            case 7:
                if (this.listener != null) {
                    this.listener.onObjectAction(approvalId, approvalType, (Object) approvalInfo);
                }
                break;
            case 8:
                // 确认发货
                showConfirmDialog();
                break;
            // Ids 9 and 10 come only from bindExchangeFlow: 9 for the enroll person, 10 for the
            // redirect person.
            case 9:
                if (this.listener != null) {
                    this.listener.onTypedAction(approvalId, approvalType, "enroll", "12", approvalInfo);
                }
                break;
            case 10:
                if (this.listener != null) {
                    this.listener.onTypedAction(approvalId, approvalType, "redirect", "8", approvalInfo);
                }
                break;
            case 11:// 自定义动作
                // The collected user ids are stored under R.id.custom_id before the call, so the
                // receiver can read them from this view. If the listener does not implement
                // CustomActionListener, the click does nothing.
                if (listener instanceof CustomActionListener) {
                    setTag(R.id.custom_id, selectedUserIds);
                    ((CustomActionListener) listener).onCustomClick(this, approvalInfo);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Read only by the 1111 path of showApproval, so it must be set before that call.
     */
    public void setIsShowRevise(boolean show) {
        showRevise = show;
    }

    /**
     * Returns early while the dialog is already on screen, so repeated taps do not show it twice.
     */
    private void showAgreementDialog() {
        if (agreementDialog != null && agreementDialog.isShowing()) {
            return;
        }
        if (agreementDialog == null) {
            agreementDialog = new OptionPicker(this.getContext());
            agreementDialog.setOnOptionSelectedListener(this);
            agreementDialog.addItem(0, R.string.visitor_agreement);
            agreementDialog.addItem(1, R.string.visitor_refuse);
            agreementDialog.addItem(3, R.string.cancel);
        }

        agreementDialog.show();
    }

    private void showConfirmDialog() {
        if (confirmDialog == null) {
            confirmDialog = new OptionPicker(this.getContext());
            confirmDialog.setOnOptionSelectedListener(this);
            confirmDialog.setShowTitle(true);
            confirmDialog.addItem(8, R.string.ok);
            confirmDialog.addItem(3, R.string.cancel);
        }

        // Types 1211, 1224 and 1225 get their own goods titles; everything else, such as 1104 and
        // 1105 from the step 8 row, gets the delivery title.
        if ("1211".equals(approvalType)) {
            confirmDialog.setTitle(R.string.confirm_receive_goods);
        } else if ("1224".equals(approvalType)) {
            confirmDialog.setTitle(R.string.confirm_enter_goods);
        } else if ("1225".equals(approvalType)) {
            confirmDialog.setTitle(R.string.confirm_scarp_goods);
        } else{
            confirmDialog.setTitle(R.string.confirm_deliver_title);
        }

        confirmDialog.show();
    }

    /**
     * Built once. Its ids 0 and 1 map to onItemSelected and onItemAction in onOptionSelected.
     */
    private void showMediationDialog() {
        if (mediationDialog == null) {
            mediationDialog = new OptionPicker(this.getContext());
            mediationDialog.setOnOptionSelectedListener(this);
            mediationDialog.addItem(0, R.string.mediation_course_agree);
            mediationDialog.addItem(1, R.string.mediation_course_un_agree);
            mediationDialog.addItem(3, R.string.cancel);
        }

        mediationDialog.show();
    }

    private void showRecordDialog() {
        if (recordDialog == null) {
            recordDialog = new OptionPicker(this.getContext());
            recordDialog.setOnOptionSelectedListener(this);
            recordDialog.setShowTitle(true);
            // For types 123501 and 1235 the title follows the group type; other types get the
            // "executor completed" title.
            if ("123501".equals(approvalType) || "1235".equals(approvalType)) {
                if (CommCheck.isTypeTwo(GroupSessionFacade.getGroupType())) {
                    recordDialog.setTitle(R.string.receive_confirm);
                } else {
                    recordDialog.setTitle(R.string.put_on_record_tittle);
                }
            } else {
                recordDialog.setTitle(R.string.approval_executor_completed);
            }
            recordDialog.addItem(4, R.string.ok);
            recordDialog.addItem(3, R.string.cancel);

        }

        recordDialog.show();
    }

    /**
     * Must be set before binding: addActionWithTwo attaches the current value to each button as it
     * creates it.
     */
    public void setMutiActinoListener(View.OnClickListener l) {
        multiActionListener = l;
    }

    /**
     * Stores the shared fields, clears the view and makes it visible, then passes detail2 to one
     * helper as its step code. The branch is chosen by approvalType and, for 130501, by the
     * message subtype. currentUserId and approvalInfo must be non-null, since the helpers call
     * methods on them.
     */
    public void setApprovalData(List<MessageDetail.ApprovalItem> data, String approvalType, String approvalId, String currentUserId
            , ArrayList<MessageDetail.Reply2> list, ApprovalListener l, String detail2, final MessageDetail approvalInfo, boolean isParticipant) {
        this.currentUserId = currentUserId;
        this.listener = l;
        this.approvalId = approvalId;
        this.approvalType = approvalType;
        this.approvalInfo = approvalInfo;
        removeAllViews();
        setVisibility(VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(context);

        // One summary view is inflated per call and handed to the chosen helper, which uses it as
        // its banner or status line. Helpers that may reach it more than once check getParent
        // before adding it.
        View totalView = inflater.inflate(R.layout.approval_item_list, this, false);
        TextView textView = (TextView) totalView.findViewById(R.id.key);
        textView.setTextColor(context.getResources().getColor(R.color.first_text_color));
        String typeTwo = approvalInfo.getSubType();
        // Type 130501 with subtype 4 joins the submit flow here; subtype 5 joins it in the next
        // branch.
        if ("1001".equals(approvalType) || "123501".equals(approvalType) || "1235".equals(approvalType) || "1248".equals(approvalType)
                || "1224".equals(approvalType) || "1225".equals(approvalType) || "1063".equals(approvalType) || "1287".equals(approvalType)
                || ("4".equals(approvalInfo.getSubType()) && "130501".equals(approvalType))) {

            bindSubmitFlow(data, currentUserId, list, approvalInfo, inflater, totalView, textView, detail2);

        } else if ("5".equals(approvalInfo.getSubType()) && "130501".equals(approvalType) || "1291".equals(approvalType) || "1310".equals(approvalType)) {

            bindSubmitFlow(data, currentUserId, list, approvalInfo, inflater, totalView, textView, detail2);

        } else if ("106501".equals(approvalType)) {

            bindAgreeFlow(data, currentUserId, list, approvalInfo, inflater, totalView, textView, detail2);

        } else if ("121201".equals(approvalType)) {

            bindHideFlow(data, currentUserId, list, approvalInfo, inflater, totalView, textView, detail2);

        } else if ("1236".equals(approvalType)) {

            bindExchangeFlow(data, currentUserId, list, approvalInfo, inflater, totalView, textView, detail2);

        } else if ("1238".equals(approvalType)) {

            bindQuoteFlow(data, currentUserId, list, approvalInfo, inflater, totalView, textView, detail2);

        } else if ("1234".equals(approvalType)) {

            bindHandleFlow(data, currentUserId, list, approvalInfo, inflater, totalView, textView, detail2);

        } else if ("1266".equals(approvalType)) {

            bindDeliverFlow(data, currentUserId, list, approvalInfo, inflater, totalView, textView, detail2);

        } else if ("128901".equals(approvalType)) {

            bindFallbackFlow(data, currentUserId, list, approvalInfo, inflater, totalView, textView, detail2);

        } else if ("1203".equals(approvalType) || "1306".equals(approvalType)) {

            bindStatusFlow(data, currentUserId, list, approvalInfo, inflater, totalView, textView, detail2, isParticipant);

        } else if ("130201".equals(approvalType)) {

            bindEvaluateFlow(data, currentUserId, list, approvalInfo, inflater, totalView, textView, detail2, isParticipant);

        } else if ("1051".equals(approvalType)) {

            bindNoticeFlow(data, currentUserId, list, approvalInfo, inflater, totalView, textView, detail2, isParticipant);

        } else if ("130501".equals(approvalType)) {

            // Only subtypes 1, 2 and 3 reach here for 130501. Any other subtype leaves the cleared
            // view visible and empty.
            if ("1".equals(approvalInfo.getSubType())) {
                bindDetailFlow(data, currentUserId, list, approvalInfo, inflater, totalView, textView, detail2, isParticipant);
            } else if ("2".equals(typeTwo)) {
                bindConfirmFlow(data, currentUserId, list, approvalInfo, inflater, totalView, textView, detail2, isParticipant);
            } else if ("3".equals(typeTwo)) {
                bindReceiveFlow(data, currentUserId, list, approvalInfo, inflater, totalView, textView, detail2, isParticipant);
            }

        } else if ("1339".equals(approvalType)) {

            bindBackRoomFlow(data, currentUserId, list, approvalInfo, inflater, totalView, textView, detail2);

        } else {
            // The fallback hides the banner in step "5" when the subtype is 1211, and in step "8"
            // otherwise. For example, subtype 1211 with detail2 "5" shows no banner. It then adds
            // replies and the common action rows.
            String stepCode = "5";
            if (!"1211".equals(typeTwo)) {
                stepCode = "8";
            }
            setDescriptionIfVisible(approvalInfo, totalView, textView, stepCode, detail2);
            if (Utility.isNotEmpty((Collection<?>) list)) {
                addReplyItems(list, inflater);
            }
            bindCompleteFlow(data, currentUserId, list, approvalInfo, inflater, totalView, textView, detail2, isParticipant);
        }
    }

    /**
     * Used for type 130501 with subtype 1: banner unless step 5, then replies, then detail
     * buttons. Every recipient item of the current user in step 3 adds a two-button row (detail
     * and start approval). With no such item, a single detail button is added when the current
     * user sent the message or is a participant.
     */
    private void bindDetailFlow(List<MessageDetail.ApprovalItem> data, String userId, ArrayList<MessageDetail.Reply2> list, MessageDetail approvalInfo, LayoutInflater inflater, View totalView, TextView textView, String detail2, boolean isParticipant) {
        setDescriptionIfVisible(approvalInfo, totalView, textView, "5", detail2);

        if (Utility.isNotEmpty((Collection<?>) list)) {
            addReplyItems(list, inflater);
        }

        if (Utility.isEmpty(data)) {
            return;
        }

        boolean match = userId.equals(approvalInfo.getFromUserId());
        boolean oneAction = match || isParticipant;

        boolean hasAction = false;
        for (MessageDetail.ApprovalItem approvalItem : data) {
            String toId = approvalItem.getType();
            String name = approvalItem.getPersonId();
            boolean anotherAction = "to".equals(toId) && userId.equals(name) && "3".equals(detail2);
            if (anotherAction) {
                // 待审批
                String action2 = context.getString(R.string.approval_start_agree);
                addActionWithTwo(approvalInfo, inflater, 0,
                        context.getString(R.string.action_message_detail),
                        action2, true, anotherAction);
                hasAction = true;
            }
        }
        if (!hasAction) {
            addActionWithTwo(approvalInfo, inflater, 0,
                    context.getString(R.string.action_message_detail),
                    null, oneAction, false);
        }
    }

    /**
     * Used for type 130201. Only the newest reply is shown, in the link_text colour. The row comes
     * from the first item that matches the stage: stage -1 gives a recipient's start button;
     * stages -2 and -3 give the creator an acceptance or evaluation button.
     */
    private void bindEvaluateFlow(List<MessageDetail.ApprovalItem> data, String userId, ArrayList<MessageDetail.Reply2> list, MessageDetail approvalInfo, LayoutInflater inflater, View totalView, TextView textView, String detail2, boolean isParticipant) {
        String description = approvalInfo.getDescription();
        if (StringUtils.isNotEmpty(description) && !"8".equals(detail2)) {
            textView.setText(description);
            addView(totalView);
        }
        if (Utility.isNotEmpty((Collection<?>) list)) {
            nameColor = this.context.getResources().getColor(R.color.link_text);
            // 只显示最后一条回复
            addReplyRow(inflater, 0, list.get(list.size() - 1));
        }
        if (Utility.isEmpty(data)) {
            return;
        }
        String stage = approvalInfo.getStage();
        // The detail button shows only for stages -1 and -2. A null stage counts as -1 when
        // matching items but hides the detail button. For example, stage -3 with a matching
        // creator shows only the evaluate button.
        boolean showDetail = "-1".equals(stage) || "-2".equals(stage);
        String stageCode = approvalInfo.getStage() == null ? "-1" : approvalInfo.getStage();
        boolean handled = false;
        for (MessageDetail.ApprovalItem approvalItem : data) {
            String oneText;
            String twoText;
            boolean showTwo;
            if ("-1".equals(stageCode) && "3".equals(detail2) && "to".equals(approvalItem.getType())
                    && userId.equals(approvalItem.getPersonId()) && !"4".equals(approvalItem.getStatus())) {
                oneText = context.getString(R.string.quote_detail);
                twoText = context.getString(R.string.approval_start_agree);
                showTwo = true;
            } else if ("-2".equals(stageCode) && "creator".equals(approvalItem.getType()) && detail2.equals("3")) {
                oneText = context.getString(R.string.quote_detail);
                twoText = context.getString(R.string.check_before_acceep_imm);
                showTwo = userId.equals(approvalItem.getPersonId());
            } else if ("-3".equals(stageCode) && "creator".equals(approvalItem.getType()) && detail2.equals("3")) {
                oneText = context.getString(R.string.quote_detail);
                twoText = context.getString(R.string.evaluate_imm);
                showTwo = userId.equals(approvalItem.getPersonId());
            } else {
                continue;
            }
            addActionWithTwo(approvalInfo, inflater, 0, oneText, twoText, showDetail, showTwo);
            handled = true;
            break;
        }
        // When no item matched, a lone detail button is added for stages -1 and -2.
        if (!handled && showDetail) {
            addActionWithTwo(approvalInfo, inflater, 0, context.getString(R.string.quote_detail),
                    null, StringUtils.isNotEmpty(stageCode), false);
        }
    }

    /**
     * Used for type 1051: replies first, then, unless the step is 4 or 5, one start row for the
     * first recipient item that belongs to the current user. Recipient items must have non-null
     * person ids.
     */
    private void bindNoticeFlow(List<MessageDetail.ApprovalItem> data, String userId, ArrayList<MessageDetail.Reply2> list, MessageDetail approvalInfo, LayoutInflater inflater, View totalView, TextView textView, String detail2, boolean isParticipant) {
        if (Utility.isNotEmpty((Collection<?>) list)) {
            addReplyItems(list, inflater);
        }
        if (!Utility.isEmpty(data) && !"4".equals(detail2) && !"5".equals(detail2)) {
            for (MessageDetail.ApprovalItem approvalItem : data) {
                if ("to".equals(approvalItem.getType()) && approvalItem.getPersonId().equals(currentUserId)) {
                    addActionRow(inflater, 0, context.getString(R.string.approval_start_agree));
                    return;
                }
            }
        }
    }

    /**
     * Shared by the fallback branch, with s as the step code. A recipient item of the current user
     * gets a start row using the custom or normal slot, except in step 4. An executor gets an
     * "immediately execute" row with id 4 only in step 4 and when its status is not 8. The loop
     * stops after the first row.
     */
    private void bindCompleteFlow(List<MessageDetail.ApprovalItem> data, String currentUserId, ArrayList<MessageDetail.Reply2> list, MessageDetail approvalInfo, LayoutInflater inflater, View totalView, TextView textView, String s, boolean isParticipant) {
        if (Utility.isEmpty(data)) {
            return;
        }
        int slot = itemSlotFor(approvalInfo.getMsgType());
        for (MessageDetail.ApprovalItem approvalItem : data) {
            String toId = approvalItem.getType();
            if ("to".equals(toId) && !"4".equals(s)) {
                String name = approvalItem.getPersonId();
                if (currentUserId.equals(name)) {
                    addActionRow(inflater, slot,
                            context.getString(R.string.approval_start_agree));
                    break;
                }

            } else if ("executor".equals(toId)) {
                if ("4".equals(s) && !"8".equals(approvalItem.getStatus())) {
                    String name = approvalItem.getPersonId();
                    if (currentUserId.equals(name)) {
                        //执行人
                        addActionRow(inflater, 4,
                                context.getString(R.string.immediately_execute));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Used for type 1339: banner unless step 4, then replies, then one back-room row for the
     * current user's first recipient item whose status is not 4. The row id comes from
     * itemSlotFor.
     */
    private void bindBackRoomFlow(List<MessageDetail.ApprovalItem> data, String userId, ArrayList<MessageDetail.Reply2> list, final MessageDetail approvalInfo, LayoutInflater inflater, View totalView, TextView textView, String detail2) {
        if (!"4".equals(detail2)) {
            String text = approvalInfo.getDescription();
            if (StringUtils.isNotEmpty(text)) {
                textView.setText(text);
                addView(totalView);
            }
        }

        if (Utility.isNotEmpty((Collection<?>) list)) {
            addReplyItems(list, inflater);
        }

        if (Utility.isEmpty(data)) {
            return;
        }
        boolean action1 = false;
        int slot = itemSlotFor(approvalInfo.getMsgType());

        for (MessageDetail.ApprovalItem approvalItem : data) {
            String toId = approvalItem.getType();
            if ("to".equals(toId)) {
                String name = approvalItem.getPersonId();
                if (userId.equals(name)) {
                    String stepResult = approvalItem.getStatus();
                    if (!"4".equals(stepResult)) {
                        action1 = true;
                        addActionRow(inflater, slot, context.getString(R.string.back_room_action_text));
                    }
                }
            }

            if (action1) {
                break;
            }
        }
    }

    /**
     * Used for type 1234. In step 3 it picks the current user's recipient item with status 3, in
     * step 4 the executor item with status 3. The choice is kept in matchedItem, and a "handle"
     * row with id 0 opens the mediation dialog. The description banner is added only once, because
     * of the parent check.
     */
    private void bindHandleFlow(List<MessageDetail.ApprovalItem> data, String id, ArrayList<MessageDetail.Reply2> list, final MessageDetail approvalInfo, LayoutInflater inflater, View totalView, TextView textView, String detail2) {
        String detail = approvalInfo.getDescription();
        if (StringUtils.isNotEmpty(detail)) {
            if (totalView.getParent() == null) {
                addView(totalView);
            }
            textView.setText(StringUtils.nullToEmpty(detail));
        }

        if (Utility.isNotEmpty((Collection<?>) list)) {
            addReplyItems(list, inflater);
        }
        boolean isExecutor = "4".equals(detail2);
        if (Utility.isNotEmpty((Collection<?>) data) && ("3".equals(detail2) || isExecutor)) {
            // fromIterable over a list is synchronous, and blockingFirst with a default returns
            // the first item that passes the filter, or null when none does.
            matchedItem = (MessageDetail.ApprovalItem) ((io.reactivex.Observable) io.reactivex.Observable.fromIterable(data).filter(new io.reactivex.functions.Predicate<MessageDetail.ApprovalItem>() {
                @Override
                public boolean test(MessageDetail.ApprovalItem approvalItem) {
                    boolean match = false;
                    if (approvalItem.getPersonId().equals(id) && "3".equals(approvalItem.getStatus())) {
                        if (isExecutor) {
                            if ("executor".equals(approvalItem.getType())) {
                                match = true;
                            }
                        } else if ("to".equals(approvalItem.getType())) {
                            match = true;
                        }
                    }
                    return match;
                }
            })).blockingFirst((Object) null);
            if (matchedItem != null) {
                addActionRow(inflater, 0, context.getString(R.string.handle));
            }
        }
    }

    /**
     * Used for type 1266. Unless the step is 4, each recipient item rewrites the summary text, so
     * the last recipient's name is shown, and every recipient item of the current user adds its
     * own start row. Replies come after the rows, and the item list must be non-null here.
     */
    private void bindDeliverFlow(List<MessageDetail.ApprovalItem> data, String an, ArrayList<MessageDetail.Reply2> list, MessageDetail approvalInfo, LayoutInflater inflater, View totalView, TextView textView, String detail2) {
        if (!"4".equals(detail2)) {
            for (MessageDetail.ApprovalItem approvalItem : data) {
                String toId = approvalItem.getType();
                if ("to".equals(toId)) {
                    if (totalView.getParent() == null) {
                        addView(totalView);
                    }
                    String content = getContext().getString(R.string.approval_content_fmt, approvalItem.getPersonName());
                    textView.setText(StringUtils.nullToEmpty(content));
                    String name = approvalItem.getPersonId();
                    if (name.equals(an)) {
                        // 开始审批
                        String agree = context.getString(R.string.approval_start_agree);
                        addActionRow(inflater, 0, agree);
                    }
                }
            }
        }

        if (Utility.isNotEmpty((Collection<?>) list)) {
            addReplyItems(list, inflater);
        }
    }

    /**
     * Used for types 1203 and 1306. It shows a coloured status label followed by the message
     * content, then an update row with id 4 for participants or for executors and recipients. The
     * message status must be non-null, since switching on a null String throws.
     */
    private void bindStatusFlow(List<MessageDetail.ApprovalItem> data, String an, ArrayList<MessageDetail.Reply2> list, MessageDetail approvalInfo, LayoutInflater inflater, View totalView, TextView textView, String detail2, boolean isParticipant) {
        if (Utility.isNotEmpty((Collection<?>) list)) {
            addReplyItems(list, inflater);
        }
        String status = approvalInfo.getStatus();
        int fColor = R.color.plan_have_not_estimate;
        int s = R.string.have_not_estimate;
        switch (status) {
            case "3":
                s = R.string.wait_process;
                fColor = R.color.plan_not_started;
                break;
            // Status 4 compares the current time with the start and commit times in the extension.
            // Before the start it counts as not started; from the start until the commit time it
            // is in hand; at or after the commit time it is delayed. For example, a start
            // yesterday and a commit tomorrow give current_week with the in-hand colour. A missing
            // time, or an extension that yields no WorkOrder, counts as not started.
            case "4":
                s = R.string.wait_process;
                WorkOrder workOrder = WorkOrder.parse(approvalInfo.getExtension());
                if (workOrder != null) {
                    String endDate = workOrder.commitTime;
                    String beginDate = workOrder.startTime;

                    if (StringUtils.isEmpty(beginDate) || StringUtils.isEmpty(endDate)) {
                        fColor = R.color.plan_not_started;
                    } else {
                        Date currentDate = new Date();
                        Date beginTime = TimeFormatUtil.parseGmtTime(getContext(), beginDate);
                        Date endTime = TimeFormatUtil.parseGmtTime(getContext(), endDate);
                        boolean isBegin = !currentDate.before(beginTime);
                        if (!isBegin) { //未开始执行
                            fColor = R.color.plan_not_started;
                        } else {//已开始但未结束,或者延迟
                            boolean isEnd = !currentDate.before(endTime);
                            if (!isEnd) {
                                s = R.string.current_week;
                                fColor = R.color.plan_have_in_hand;
                            } else {
                                s = R.string.plan_delay;
                                fColor = R.color.plan_plan_delay;
                            }
                        }
                    }
                } else {
                    fColor = R.color.plan_not_started;
                }
                break;
            case "8":
                s = R.string.already_finished;
                fColor = R.color.plan_already_finished;
                break;
            case "6":
                // Status 6 keeps the default colour and gets the closed label; any status not
                // listed keeps both defaults.
                s = R.string.already_close;
                break;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(AppResources.getString(s));
        StatusColorSpan span = new StatusColorSpan(getContext(), fColor, AppResources.getString(s));
        int end = builder.length();
        builder.setSpan(span, 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append(StringUtils.nullToEmpty(approvalInfo.getContent()));

        textView.setText(builder);
        addView(totalView);

        // A closed item gets no update row.
        if ("6".equals(approvalInfo.getStatus())) {
            return;
        }


        // Participants get the row without any check of the item list. Everyone else needs an
        // executor or recipient item that carries their id, and gets at most one row.
        if (isParticipant) {
            addActionRow(inflater, 4, context.getString(R.string.update_read_task));
        } else if (Utility.isNotEmpty((Collection<?>) data)) {
            for (MessageDetail.ApprovalItem approvalItem2 : data) {
                String toId = approvalItem2.getType();
                if ("executor".equals(toId) || "to".equals(toId)) {
                    String name = approvalItem2.getPersonId();
                    if (name.equals(currentUserId)) {
                        addActionRow(inflater, 4, context.getString(R.string.update_read_task));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Used for type 128901. It stops at the first executor item of the current user held in the
     * field, and adds the fall-back row with id 4 only when that id also equals the id passed in
     * as an.
     */
    private void bindFallbackFlow(List<MessageDetail.ApprovalItem> data, String an, ArrayList<MessageDetail.Reply2> list, MessageDetail approvalInfo, LayoutInflater inflater, View totalView, TextView textView, String detail2) {
        if (Utility.isNotEmpty((Collection<?>) list)) {
            addReplyItems(list, inflater);
        }
        if (Utility.isNotEmpty((Collection<?>) data)) {
            //执行人
            for (MessageDetail.ApprovalItem approvalItem : data) {
                String toId = approvalItem.getType();
                if ("executor".equals(toId)) {
                    if (approvalItem.getPersonId().equals(currentUserId)) {
                        String name = approvalItem.getPersonId();
                        if (name.equals(an)) {
                            String action1 = context.getString(R.string.progress_fell_back);
                            addActionRow(inflater, 4, action1);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Used for type 1236. It sorts the items into recipients and a single enroll and redirect
     * item, where the last one of each wins, and renders only when all three are present. Step 3
     * shows the audit text and start rows, step 4 the old-product step for the redirect person (id
     * 10), and step 8 the new-product step for the enroll person (id 9). Replies come last.
     */
    private void bindExchangeFlow(List<MessageDetail.ApprovalItem> data, String id, ArrayList<MessageDetail.Reply2> list, MessageDetail approvalInfo, LayoutInflater inflater, View totalView, TextView textView, String detail2) {
        if (Utility.isEmpty(data)) {
            return;
        }
        List<MessageDetail.ApprovalItem> exciterItemList = new ArrayList<>();
        MessageDetail.ApprovalItem enrollApprovalItem = null;
        MessageDetail.ApprovalItem redirectApprovalItem = null;
        for (MessageDetail.ApprovalItem approvalItem : data) {
            String toId = approvalItem.getType();
            // nullToEmpty lets items with a null type fall to default instead of making the String
            // switch throw.
            switch (StringUtils.nullToEmpty(toId)) {
                case "to":
                    exciterItemList.add(approvalItem);
                    break;
                case "enroll":
                    enrollApprovalItem = approvalItem;
                    break;
                case "redirect":
                    redirectApprovalItem = approvalItem;
                    break;
                default:
                    break;
            }
        }

        if (Utility.isNotEmpty((Collection<?>) exciterItemList) && enrollApprovalItem != null && redirectApprovalItem != null) {
            if ("3".equals(detail2)) {
                // Each pending recipient rewrites the text, so the last one's name is shown, and
                // every pending recipient item of the current user adds its own start row.
                for (MessageDetail.ApprovalItem approvalItem : exciterItemList) {
                    String stepResult = approvalItem.getStatus();
                    if (!stepResult.equals("4")) {
                        String content = context.getString(R.string.exchange_approval_audit_fmt,
                                approvalItem.getPersonName(), redirectApprovalItem.getPersonName(),
                                enrollApprovalItem.getPersonName());
                        textView.setText(content);
                        if (totalView.getParent() == null) {
                            addView(totalView);
                        }
                        String name = approvalItem.getPersonId();
                        if (name.equals(id)) {
                            // 开始审批
                            String agree = context.getString(R.string.approval_start_agree);
                            addActionRow(inflater, 0, agree);
                        }
                    }
                }
            } else if ("4".equals(detail2)) {
                String text = context.getString(R.string.exchange_approval_old_product_fmt,
                        redirectApprovalItem.getPersonName(), enrollApprovalItem.getPersonName());
                textView.setText(text);
                addView(totalView);
                String name = redirectApprovalItem.getPersonId();
                if (name.equals(id)) {
                    String agree = context.getString(R.string.exchange_approval_option_old_product_fmt);
                    addActionRow(inflater, 10, agree);
                }
            } else if ("8".equals(detail2)) {
                String contents = context.getString(
                        R.string.exchange_approval_new_product_fmt, enrollApprovalItem.getPersonName());
                textView.setText(contents);
                addView(totalView);
                String name = enrollApprovalItem.getPersonId();
                if (name.equals(id)) {
                    String action1 = context.getString(
                            R.string.exchange_approval_option_new_product_fmt);
                    addActionRow(inflater, 9, action1);
                }
            }
        }

        if (Utility.isNotEmpty((Collection<?>) list)) {
            addReplyItems(list, inflater);
        }
    }

    /**
     * Used for type 1238. In step 3, each pending recipient item that belongs to the current user
     * sets the summary text to that name and adds a start row with id 11, which reaches
     * onCustomClick. Every item must have non-null status and person id.
     */
    private void bindQuoteFlow(List<MessageDetail.ApprovalItem> data, String id, ArrayList<MessageDetail.Reply2> list, MessageDetail approvalInfo, LayoutInflater inflater, View totalView, TextView textView, String detail2) {
        if ("3".equals(detail2) && Utility.isNotEmpty((Collection<?>) data)) {
            for (MessageDetail.ApprovalItem approvalItem : data) {
                String stepResult = approvalItem.getStatus();
                if (!stepResult.equals("4")) {
                    String name = approvalItem.getPersonId();
                    if (name.equals(id)) {
                        String toId = approvalItem.getType();
                        if ("to".equals(toId)) {
                            String content = context.getString(R.string.approval_content_fmt,
                                    approvalItem.getPersonName());
                            textView.setText(content);
                            if (totalView.getParent() == null) {
                                addView(totalView);
                            }
                            String name2 = approvalItem.getPersonId();
                            if (name2.equals(id)) {
                                // 开始审批
                                String action1 = context.getString(R.string.approval_start_agree);
                                addActionRow(inflater, 11, action1);
                            }
                        }
                    }
                }
            }
        }
        if (Utility.isNotEmpty((Collection<?>) list)) {
            addReplyItems(list, inflater);
        }

    }

    /**
     * Used for type 121201. The summary view is hidden and never added. With no approval items it
     * returns before the replies, so the replies are not shown either. In steps 1 and 3, every
     * recipient item of the current user adds a start row.
     */
    private void bindHideFlow(List<MessageDetail.ApprovalItem> data, String id, ArrayList<MessageDetail.Reply2> list, MessageDetail approvalInfo, LayoutInflater inflater, View totalView, TextView textView, String detail2) {
        totalView.setVisibility(GONE);

        if (Utility.isEmpty(data)) {
            return;
        }
        if (Utility.isNotEmpty((Collection<?>) list)) {
            addReplyItems(list, inflater);
        }

        if ("3".equals(detail2) || "1".equals(detail2)) {
            for (MessageDetail.ApprovalItem approvalItem : data) {
                String toId = approvalItem.getType();
                if ("to".equals(toId)) {
                    String name = approvalItem.getPersonId();
                    if (id.equals(name)) {
                        String text = context.getString(R.string.approval_start_agree);
                        addActionRow(inflater, 0, text);
                    }
                }
            }
        }
    }

    /**
     * Used for type 130501 with subtype 3: banner unless step 8, then replies, then in step 4 one
     * "immediately execute" row with id 0 for the current user's first executor item. onClick
     * sends that row straight to onSubmit, because 130501 is not in its dialog list.
     */
    private void bindReceiveFlow(List<MessageDetail.ApprovalItem> data, String id, ArrayList<MessageDetail.Reply2> list, MessageDetail approvalInfo, LayoutInflater inflater, View totalView, TextView textView, String detail2, boolean isParticipant) {
        setDescriptionIfVisible(approvalInfo, totalView, textView, "8", detail2);
        if (Utility.isNotEmpty((Collection<?>) list)) {
            addReplyItems(list, inflater);
        }
        if (Utility.isEmpty(data)) {
            return;
        }
        for (MessageDetail.ApprovalItem approvalItem : data) {
            String toId = approvalItem.getType();
            if ("executor".equals(toId) && id.equals(approvalItem.getPersonId()) && "4".equals(detail2)) {
                //执行人
                addActionRow(inflater, 0, context.getString(R.string.immediately_execute));
                break;
            }
        }
    }

    /**
     * Every callback has an empty default, so an implementation overrides only the actions its
     * screen offers. The parameters named an and detail2 receive approvalId and approvalType.
     */
    public interface ApprovalListener {
        default void onSubmit(final MessageDetail approvalInfo) {
        }

        default void onItemSelected(final MessageDetail approvalInfo, MessageDetail.ApprovalItem approvalItem) {
        }

        default void onItemAction(String an, String detail2, MessageDetail.ApprovalItem approvalItem, final MessageDetail approvalInfo) {
        }

        default void onReject(String an, String detail2, final MessageDetail approvalInfo) {
        }

        default void onObjectAction(String an, String detail2, final Object approvalInfo) {
        }

        default void onTypedAction(String an, String detail2, String key1, String value1, final MessageDetail approvalInfo) {
        }

        default void onSubmitWithUsers(String an, String detail2, ArrayList<String> l, final MessageDetail approvalInfo) {
        }

        default void onConfirm(String an, String detail2, final MessageDetail approvalInfo) {
        }
    }

    /**
     * Needed for rows with id 11: onClick ignores those rows unless the bound listener implements
     * this interface.
     */
    public interface CustomActionListener extends ApprovalListener {
        void onCustomClick(ApprovalView v, final MessageDetail approvalInfo);
    }

    /**
     * The listener passed to showApproval must implement this when the type 1111 revise row can
     * appear, because it is cast to this type there.
     */
    public interface ReviseListener extends ApprovalListener {
        void onRevise(View v, ApprovalView view);
    }
}
