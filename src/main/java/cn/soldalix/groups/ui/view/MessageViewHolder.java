package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.ui.MultipleEncourageView;
import cn.soldalix.groups.ui.view.keywordview.FlowLayout;
import cn.soldalix.groups.utils.ClickSpan;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import java.lang.reflect.Type;
import java.util.List;

public class MessageViewHolder extends RecyclerView.ViewHolder {

    public PraiseShowView praiseShowView;
    private ImageView cardLiveIcon;
    private TextView cardLiveTitle;
    private SignatureView signatureView;
    public ReplyListView replyListView;
    private PositionsLayout positionsLayout;
    private MessageDataBoardView messageDataBoard;
    public EvroVexCardVideoView evrovexCardVideoView;
    private View greetingCardView;
    public ApprovalView approvalView;
    private TextView prevContentText;
    public ReturnView returnView;
    private View bookView;
    private ImageView bookCover;
    private TextView bookTitle;
    private TextView bookInfo;
    public QuestionView questionView;
    public AttachmentsView attachmentsView;
    private View actionSignView;
    private TextView actionSignText;
    private VShowTitleView vShowTitleView;
    public View actionsView;
    public TextView actionText;
    private View vShowPositionView;
    public View categoryView;
    public TextView categoryText;
    private ShowCardGridLayout showCardGridLayout;
    public VideoView videoView;
    public CardActionItemsView cardActionItemsView;
    private View commendTemplateView;
    private ScaleFixedImageView commendTemplateImage;
    private TextView commendTemplateTitle;
    private TextView commendTemplateContent;
    private TextView commendTemplateExtra;
    public TextView modelTitleText;
    private TaskTimeView taskTimeView;
    public TextView modelTitleSubText;
    public FlowLayout keywordLayout;
    public ExpandTextLayout expandTextLayout;
    private Type listType;
    public SingleImageView singleImageView;
    private PlanLogView planLogView;
    private String cachedValue;
    private TeacherDesignView teacherDesignView;
    private TextView screenRangeText;
    public ImagesView imagesView;
    private ClickSpan.OnSpanClickListener spanClickListener;
    private CompactInfoView compactInfoView;
    private View auditResultView;
    private MeetingTimeView meetingTimeView;
    private MultipleEncourageView encourageView;
    private boolean collapsed;
    private MeetingNoteView meetingNoteView;
    private MessageAudiosView audios;
    private View cardLiveView;
    private ScaleFixedImageView cardLiveCover;
    public View rootView;
    public View cardItem;
    public LinearLayout cardRootView;
    public View headerView;
    public ImageView iconView;
    public TextView nameText;
    public TextView dateView;
    public TextView failedText;
    public TextView hintTextView;
    public ViewStub textStub;
    public ViewStub singleImageStub;
    public ViewStub imagesStub;
    public View bottomActionView;
    public RatingBar ratingBar;
    private final ViewGroup ratingContainer;
    public TextView ratingCountText;
    public ImageView voteIcon;
    public TextView voteTitle;
    public ImageButton likeButton;
    public TextView likeCountText;
    public ImageButton replyButton;
    public TextView replyCountText;
    public TextView msgLikeCountText;
    public ImageButton moreButton;
    public ViewStub praiseStub;
    public ViewStub repliesStub;
    public ViewStub titleStub;
    public ViewStub approvalStub;
    public ViewStub returnStub;
    public ViewStub questionStub;
    public ViewStub linkStub;
    public ViewStub attachmentsStub;
    public TextView businessNameText;
    public ViewStub actionStub;
    public ViewStub actionStub2;
    public ViewStub actionsStub;
    public ViewStub categoryStub;
    public ViewStub videoStub;
    public TextView sourceText;
    public TextView columnNameText;
    private ViewStub planStub;
    private ViewStub teacherDesignStub;
    private ViewStub compactInfoStub;
    private ViewStub meetingTimeStub;
    private ViewStub meetingNoteStub;
    private ViewStub audiosStub;
    private ViewStub cardLiveStub;
    private ViewStub positionsStub;
    private ViewStub giveGreetingCardStub;
    private ViewStub prevContentStub;
    private ViewStub bookStub;
    private ViewStub actionSignStub;
    private TextView classNameText;
    private ViewStub vShowTitleStub;
    private ViewStub vShowPositionStub;
    private TextView viewCountText;
    private TextView reviewCountText;
    private ViewStub gridLayoutStub;
    private View praisesAndRepliesView;
    private ViewStub commendTemplateStub;
    private ViewStub taskTimeStub;
    private ImageView styleIcon;
    private TextView styleContentText;
    private TextView multiText;
    private TextView styleStatusText;
    public View headerTopView;
    public View modelTitleView;
    public ViewStub modelTitleStub;
    public ViewStub keywordStub;
    private ViewStub screenRangeStub;
    private ViewStub auditResultStub;
    private ViewStub multiEncourageStub;
    private View moreFoldLayout;
    private final ViewStub evrovexStub;
    private View exampleView;
    private final TextView privateText;
    private final TextView subFromWhereText;
    private final ViewStub signatureStub;
    private final ViewStub dataBoardStub;

    /**
     * Looks up every view once. Many ids exist only in some card layouts, so any field here may be
     * null and callers must check before use.
     */
    public MessageViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        cardItem = itemView.findViewById(R.id.card_item);
        cardRootView = (LinearLayout) itemView.findViewById(R.id.card_root_view);
        headerView = itemView.findViewById(R.id.header_view);
        iconView = (ImageView) itemView.findViewById(R.id.avatar);
        nameText = (TextView) itemView.findViewById(R.id.name);
        dateView = (TextView) itemView.findViewById(R.id.time);
        failedText = (TextView) itemView.findViewById(R.id.failed);
        hintTextView = (TextView) itemView.findViewById(R.id.resend);
        textStub = (ViewStub) itemView.findViewById(R.id.text_stub);
        singleImageStub = (ViewStub) itemView.findViewById(R.id.single_image_stub);
        imagesStub = (ViewStub) itemView.findViewById(R.id.images_stub);
        bottomActionView = itemView.findViewById(R.id.options_view);
        ratingBar = (RatingBar) itemView.findViewById(R.id.rating_bar);
        ratingContainer = (ViewGroup) itemView.findViewById(R.id.ratting_container);
        ratingCountText = (TextView) itemView.findViewById(R.id.rating_count);
        voteIcon = (ImageView) itemView.findViewById(R.id.vote_icon);
        voteTitle = (TextView) itemView.findViewById(R.id.vote_title);
        likeButton = (ImageButton) itemView.findViewById(R.id.like);
        likeCountText = (TextView) itemView.findViewById(R.id.like_count);
        replyButton = (ImageButton) itemView.findViewById(R.id.reply);
        replyCountText = (TextView) itemView.findViewById(R.id.msg_reply_count);
        msgLikeCountText = (TextView) itemView.findViewById(R.id.msg_like_count);
        moreButton = (ImageButton) itemView.findViewById(R.id.more);
        praiseStub = (ViewStub) itemView.findViewById(R.id.praise_stub);
        repliesStub = (ViewStub) itemView.findViewById(R.id.replies_stub);
        titleStub = (ViewStub) itemView.findViewById(R.id.title_stub);
        ViewStub encourageStub = (ViewStub) itemView.findViewById(R.id.encourage_stub);
        approvalStub = (ViewStub) itemView.findViewById(R.id.approval_stub);
        returnStub = (ViewStub) itemView.findViewById(R.id.return_stub);
        questionStub = (ViewStub) itemView.findViewById(R.id.question_stub);
        ViewStub viewMessageDetailStub = (ViewStub) itemView.findViewById(R.id.view_message_detail_stub);
        linkStub = (ViewStub) itemView.findViewById(R.id.link_stub);
        attachmentsStub = (ViewStub) itemView.findViewById(R.id.attachments_stub);
        ViewStub columnStub = (ViewStub) itemView.findViewById(R.id.column_stub);
        businessNameText = (TextView) itemView.findViewById(R.id.business_name);
        actionStub = (ViewStub) itemView.findViewById(R.id.action_stub);
        actionStub2 = (ViewStub) itemView.findViewById(R.id.action_stub2);
        actionsStub = (ViewStub) itemView.findViewById(R.id.actions_stub);
        categoryStub = (ViewStub) itemView.findViewById(R.id.category_stub);
        videoStub = (ViewStub) itemView.findViewById(R.id.video_stub);
        sourceText = (TextView) itemView.findViewById(R.id.source);
        // Stores the whole row on the business-name text so code that holds only that text view
        // can get back to its card.
        if (businessNameText != null) {
        businessNameText.setTag(R.id.tag_convert_view, itemView);
        }
        columnNameText = (TextView) itemView.findViewById(R.id.column_name);
        ViewStub positionStub = (ViewStub) itemView.findViewById(R.id.position_stub);
        planStub = (ViewStub) itemView.findViewById(R.id.plan_view_stub);
        teacherDesignStub = (ViewStub) itemView.findViewById(R.id.teacher_design_view_stub);
        compactInfoStub = (ViewStub) itemView.findViewById(R.id.compact_view_stub);
        meetingTimeStub = (ViewStub) itemView.findViewById(R.id.meeting_time_stub);
        meetingNoteStub = (ViewStub) itemView.findViewById(R.id.meeting_note_stub);
        audiosStub = (ViewStub) itemView.findViewById(R.id.audios_stub);
        cardLiveStub = (ViewStub) itemView.findViewById(R.id.card_live_stub);
        ViewStub clientInfoStub = (ViewStub) itemView.findViewById(R.id.client_stub);
        positionsStub = (ViewStub) itemView.findViewById(R.id.positions_stub);
        giveGreetingCardStub = (ViewStub) itemView.findViewById(R.id.give_greeting_card_as_present_stub);
        prevContentStub = (ViewStub) itemView.findViewById(R.id.prev_content_stub);
        bookStub = (ViewStub) itemView.findViewById(R.id.book_stub);
        actionSignStub = (ViewStub) itemView.findViewById(R.id.action_sign_stub);
        classNameText = (TextView) itemView.findViewById(R.id.show_class_name);
        vShowTitleStub = (ViewStub) itemView.findViewById(R.id.v_show_title_stub);
        vShowPositionStub = (ViewStub) itemView.findViewById(R.id.v_show_position_stub);
        viewCountText = (TextView) itemView.findViewById(R.id.view_count);
        reviewCountText = (TextView) itemView.findViewById(R.id.review_count);
        gridLayoutStub = (ViewStub) itemView.findViewById(R.id.grid_layout_stub);
        praisesAndRepliesView = itemView.findViewById(R.id.praises_and_replies);
        commendTemplateStub = (ViewStub) itemView.findViewById(R.id.commend_template_stub);
        taskTimeStub = (ViewStub) itemView.findViewById(R.id.task_time_stub);
        styleIcon = (ImageView) itemView.findViewById(R.id.style_icon);
        styleContentText = (TextView) itemView.findViewById(R.id.style_content);
        multiText = (TextView) itemView.findViewById(R.id.multi_text);
        styleStatusText = (TextView) itemView.findViewById(R.id.style_status);
        headerTopView = itemView.findViewById(R.id.header_top_view);
        modelTitleView = itemView.findViewById(R.id.model_titile_view);
        modelTitleStub = (ViewStub) itemView.findViewById(R.id.model_titile_stub);
        keywordStub = (ViewStub) itemView.findViewById(R.id.key_word_stub);
        screenRangeStub = (ViewStub) itemView.findViewById(R.id.v_screen_rang_stub);
        auditResultStub = (ViewStub) itemView.findViewById(R.id.audit_result);
        multiEncourageStub = (ViewStub) itemView.findViewById(R.id.show_encourage_mutli_stub);
        moreFoldLayout = itemView.findViewById(R.id.more_fold_layout);
        evrovexStub = (ViewStub) itemView.findViewById(R.id.evrovex_video_stub);
        exampleView = itemView.findViewById(R.id.example_view);
        privateText = (TextView) itemView.findViewById(R.id.tv_private);
        subFromWhereText = (TextView) itemView.findViewById(R.id.sub_from_where_tv);
        signatureStub = (ViewStub) itemView.findViewById(R.id.signature_view);
        dataBoardStub = (ViewStub) itemView.findViewById(R.id.message_data_board_view_stub);
    }

    /**
     * Inflates the positions stub on first request and caches the result. A ViewStub can be
     * inflated only once because it leaves the hierarchy, so later calls must return the cached
     * view. With create false, or with no stub in this layout, the result stays null.
     */
    private PositionsLayout getPositionsLayout(boolean create) {
        if (positionsLayout == null && create) {
            if (positionsStub != null) {
                positionsLayout = (PositionsLayout) positionsStub.inflate();
            }
        }

        return positionsLayout;
    }

    /**
     * Same lazy, one-time inflation as getPositionsLayout. It returns null until a call with
     * create true finds the stub.
     */
    private VShowTitleView getVShowTitleView(boolean create) {
        if (vShowTitleView == null && create) {
            if (vShowTitleStub != null) {
                vShowTitleView = (VShowTitleView) vShowTitleStub.inflate();
            }
        }

        return vShowTitleView;
    }

    /**
     * Clickable span for a category name. The listener is not held by the span; it is read from
     * the clicked view's tag at click time, so the host must set tag_on_category_name_listener on
     * the text view.
     */
    public static class CategoryNameSpan extends ClickableSpan {

        private MessageDetail category;

        public CategoryNameSpan(MessageDetail category) {
            this.category = category;
        }

        /**
         * Does nothing when no listener is tagged on the view or the span was built with a null
         * category.
         */
        @Override
        public void onClick(View view) {
            CategoryNameListener listener = (CategoryNameListener) view.getTag(R.id.tag_on_category_name_listener);
            if (listener != null && category != null) {
                listener.onCategoryNameClick(category);
            }
        }

        /**
         * Left empty so the span text keeps the surrounding paint, without the default link colour
         * and underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
        }

        public interface CategoryNameListener {
            void onCategoryNameClick(MessageDetail category);
        }
    }

    /**
     * Lines appear in a fixed order: client, channel, project, then the body info. Each is added
     * only when its string is non-empty, and each gets a label, a full-width colon and a trailing
     * newline from appendSpanText. Example: client "A" and info "body" give "label：A\nbody".
     */
    private CharSequence buildPublishInfo(Context context, ExpandTextLayout layout, CharSequence info, String client, String channel,
                                   Long id, Long channelId, String project, Long projectStateId) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (!StringUtils.isEmpty(client)) {
            builder.append(context.getString(R.string.publish_sign_client)).append("：");
            appendSpanText(context, client, builder, spanClickListener, layout.getTextView(), R.string.publish_sign_client);
            // Each id is stored on the text view under the same resource key given to its
            // ClickSpan, so a span click can find its id by that key.
            layout.getTextView().setTag(R.string.publish_sign_client, id);
        }

        if (!StringUtils.isEmpty(channel)) {
            builder.append(context.getString(R.string.crm_client_info_v1p1_channel)).append("：");
            appendSpanText(context, channel, builder, spanClickListener, layout.getTextView(), R.string.crm_client_info_v1p1_channel);
            layout.getTextView().setTag(R.string.crm_client_info_v1p1_channel, channelId);
        }

        if (!StringUtils.isEmpty(project)) {
            builder.append(context.getString(R.string.crm_contract_title)).append("：");
            // The label uses crm_contract_title, but the span and the view tag both use
            // crm_project_state as the key. The two keys must stay matched.
            appendSpanText(context, project, builder, spanClickListener, layout.getTextView(), R.string.crm_project_state);
            layout.getTextView().setTag(R.string.crm_project_state, projectStateId);
        }

        builder.append(info);

        return builder;
    }


    /**
     * Returns null when detail is null. Otherwise it builds the same client and channel lines as
     * buildPublishInfo, with extra lines that depend on the detail type.
     */
    private CharSequence buildMessageInfo(Context context, ExpandTextLayout layout, CharSequence info, String client,
                                          String channel, Long id, Long channelId, String project, Long projectStateId, MessageDetail detail) {
        if (detail == null) {
            return null;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // For 108501 the first line of the body is moved ahead of the client info. This mutates
        // the caller's info in place, and only when it is a SpannableStringBuilder. Example:
        // "Title\nBody" gives end 6; "Title\n" is copied into builder and info becomes "Body".
        // With no newline, indexOf returns -1, end is 0, and nothing moves.
        if ("108501".equals(detail.getType())) {
            // 将正文第一行移到客户信息之前
            if (info instanceof SpannableStringBuilder) {
                SpannableStringBuilder tempInfo = (SpannableStringBuilder) info;
                String text = tempInfo.toString();
                int end = text.indexOf("\n") + 1;
                builder.append(text.substring(0, end));
                tempInfo.replace(0, end, "");
            }
        } else if ("106501".equals(detail.getType())) {
            builder.append(context.getString(R.string.compact_name_hint)).append("：").append(project).append("\n");
        }
        if (!StringUtils.isEmpty(client)) {
            builder.append(context.getString(R.string.publish_sign_client)).append("：");
            appendSpanText(context, client, builder, spanClickListener, layout.getTextView(), R.string.publish_sign_client);
            layout.getTextView().setTag(R.string.publish_sign_client, id);
        }

        if (!StringUtils.isEmpty(channel)) {
            builder.append(context.getString(R.string.crm_client_info_v1p1_channel)).append("：");
            appendSpanText(context, channel, builder, spanClickListener, layout.getTextView(), R.string.crm_client_info_v1p1_channel);
            layout.getTextView().setTag(R.string.crm_client_info_v1p1_channel, channelId);
        }

        // The formatted extension for 108501 goes after the client and channel lines and before
        // the rest of the body.
        if ("108501".equals(detail.getType())) {
            builder.append(StringUtils.format(detail.getExtension())).append("\n");
        }

        builder.append(info);

        return builder;
    }

    /**
     * Makes the whole of text one clickable span and then adds a newline. EXCLUSIVE_EXCLUSIVE
     * keeps text appended later from joining the span. The listener tag is rewritten on every
     * call, so the last listener passed wins for every span on the view.
     */
    private void appendSpanText(Context context, String text, SpannableStringBuilder builder, ClickSpan.OnSpanClickListener spanClickListener,
                                ExpandTextView view, int tag) {
        SpannableString spannableString = new SpannableString(text);
        ClickSpan clickSpan = new ClickSpan(tag);
        view.setTag(R.id.tag_on_span_click_listener, spanClickListener);
        clickSpan.setColor(context.getResources().getColor(R.color.link_text));
        spannableString.setSpan(clickSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(spannableString);
        builder.append("\n");
    }

    /**
     * Shows the approval view only for the listed type codes and only when the local status is not
     * -14, -12 or -13. In every other case it hides whatever getApprovalView(false) returns; a
     * null result is skipped.
     */
    private void bindApproval(MessageDetail message, String userId, ApprovalView.ApprovalListener listener) {
        int localStatus = message.getLocalStatus();
        String type = message.getType();
        String queryType = message.getQueryType();
        boolean isShowApprovalView = false;
        if (("1039".equals(type) || "1235".equals(type) || "1081".equals(type) || "1104".equals(type) || "1105".equals(type)
                || "1102".equals(type) || "1142".equals(type) || "1109".equals(type) || "1111".equals(type) || "1050".equals(type)
                || "1185".equals(type) || "1203".equals(type) || "1306".equals(type) || "1310".equals(type) || "1340".equals(type))
                && localStatus != -14 && localStatus != -12 && localStatus != -13) {
            isShowApprovalView = true;
        }
        // getApprovalView(true) may still return null, so the result is checked before use.
        if (isShowApprovalView) {
            ApprovalView approvalView = getApprovalView(true);
            if (approvalView != null) {
                approvalView.showApproval(message, type, userId, listener, queryType);
            }
        } else {
            LinearLayout approvalView = getApprovalView(false);
            if (approvalView != null) {
                approvalView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Clickable span for a group name. Like CategoryNameSpan, it finds its listener through the
     * view tag tag_on_group_name_listener at click time. Null name or id values are passed to the
     * listener as they are.
     */
    public static class GroupNameSpan extends ClickableSpan {

        private String groupName;
        private String groupId;

        public GroupNameSpan(String groupName, String groupId) {
            this.groupName = groupName;
            this.groupId = groupId;
        }

        @Override
        public void onClick(View view) {
            GroupNameListener listener = (GroupNameListener) view.getTag(R.id.tag_on_group_name_listener);
            if (listener != null) {

                listener.onGroupNameClick(groupName, groupId);
            }
        }

        /**
         * Left empty so the group name is drawn with the surrounding text style.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
        }

        public interface GroupNameListener {
            void onGroupNameClick(String groupName, String groupId);
        }
    }

    /**
     * Unlike bindApproval, this variant ignores the type and decides only on local status. The
     * view is shown unless the status is -14, -12 or -13. The multi-action listener is set before
     * setApprovalData.
     */
    private void bindApprovalWithListener(MessageDetail message, String userId, ApprovalView.ApprovalListener listener,boolean isScreenReview,View.OnClickListener mutiActionListener) {
        int localStatus = message.getLocalStatus();
        String type = message.getType();
        String queryType = message.getQueryType();
        boolean isShowApprovalView = localStatus != -14 && localStatus != -12 && localStatus != -13;
        if (isShowApprovalView) {
            ApprovalView approvalView = getApprovalView(true);
            if (approvalView != null) {
                approvalView.setMutiActinoListener(mutiActionListener);
                approvalView.setApprovalData(message.getApproval(),type, message.getMsgId(), userId, message.getSysReplys(), listener, queryType,message,isScreenReview);
            }
        } else {
            LinearLayout approvalView = getApprovalView(false);
            if (approvalView != null) {
                approvalView.setVisibility(View.GONE);
            }
        }
    }

    public interface TextFormatter {
        CharSequence format2(MessageDetail messageDetail, CharSequence msg);
    }

    /**
     * True only when the list is non-empty and no entry has extension "0". A null or empty list
     * gives false. A null extension counts as passed.
     */
    private boolean allItemsPassed(List<PraiseInfo> praises) {
        if (Utility.isNotEmpty(praises)) {
            boolean allPass = true;
            for (PraiseInfo praise : praises) {
                if ("0".equals(praise.getExtension())) {
                    allPass = false;
                    break;
                }
            }
            if (allPass) {
                return true;
            }
        }
        return false;
    }

    /**
     * The 1001 test reads message only when type is "1001" and all earlier codes have failed, so
     * message may be null for any other type. For 1001 it matches only when msgType equals "1"; a
     * null msgType gives false.
     */
    private boolean isSpecialType(MessageDetail message, String type) {
        return "106501".equals(type) || "121201".equals(type) || "123501".equals(type) || "1235".equals(type)
                || "1211".equals(type) || "1224".equals(type) || "1225".equals(type)
                || "1236".equals(type) || "1238".equals(type) || "1266".equals(type) || "1287".equals(type) || "1063".equals(type) || "1248".equals(type)
                || ("1001".equals(type) && message.getMsgType() != null && message.getMsgType().equals("1")) || "1234".equals(type)
                || "130201".equals(type)||"128901".equals(type)
                || "1203".equals(type) || "1306".equals(type) || "1291".equals(type)||"130501".equals(type)|| "1051".equals(type)|| "1310".equals(type)||"1340".equals(type)
                || "1339".equals(type)
                ;
    }

    private boolean isSpecialCode(String type) {
        return "1040".equals(type)||"1007".equals(type)||"1042".equals(type)||"1308".equals(type)||"1192".equals(type);
    }


}
