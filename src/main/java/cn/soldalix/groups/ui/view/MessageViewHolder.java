/*
 * Binds one message card in a RecyclerView list. The constructor looks up the row's fixed views
 * and ViewStubs once. Each bindX method reads the message type code, local status, viewer and
 * flags and either fills its section or hides it, because a recycled holder still shows whatever
 * the previous message left there. Optional sections are inflated from their stub by a
 * getX(create) accessor on first need; with create false the accessor only returns a section
 * inflated earlier, so hide paths never inflate. Several fields alias one view (the like button is
 * also actionButton, the title stub is also approvalStub2, the action-sign stub is also
 * actionItemStub), so binds under different names act on the same widget. Derived text is cached
 * on the MessageDetail through setSynthetizedContent, setParsedContent and setConvertBusinessName,
 * and listeners reach spans through view tags rather than fields.
 */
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
import cn.soldalix.ui.comm_view.flowlayout.FlowLayout;
import cn.soldalix.groups.utils.ClickSpan;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import java.lang.reflect.Type;
import java.util.List;

import android.text.method.ScrollingMovementMethod;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.DeliveryOrder;
import cn.soldalix.groups.logic.transport.data.PeriodInfo;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.WorkOrder;
import cn.soldalix.groups.utils.LinkMovementMethod;
import cn.soldalix.groups.utils.StringBuilders;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.utils.GroupUtils;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ViewUtil;
import app.approval.submit.ApprovalSubmitter;
import app.ui.recite.RecitationScoreUtils;
import android.content.res.Resources;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import java.util.Calendar;
import android.support.v4.app.Fragment;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries.Attachment;
import cn.soldalix.groups.logic.transport.data.BookData;
import java.lang.ref.WeakReference;
import cn.soldalix.groups.logic.transport.data.ClientDeliverInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.model.MessageDetail.BehaviorItem;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import cn.soldalix.groups.logic.transport.data.BaseResult;
import cn.soldalix.groups.ui.adapter.ViewHelper;
import cn.soldalix.groups.ui.view.MentionUtils.MentionSpan.MentionClickListener;
import cn.soldalix.groups.utils.JsonUtil;
import java.text.DecimalFormat;
import cn.soldalix.groups.logic.endpoint.ApiUrls;

/**
 * View 缓存类
 * Holder for a message card. bind shows, hides and labels the card's action item according to the
 * message type, the viewer, their role, preview state and the holder's mode.
 * 消息列表对象
 * Holds one message list item. Views that appear only for some message types come from ViewStubs
 * and are hidden again when another type is bound to the recycled holder.
 * Holds the views of one message row. Each bind method either fills a section or hides it, because
 * a recycled row still shows whatever the previous message left there.
 * View holder for one message card. Optional sections sit in ViewStubs and are inflated only when
 * a bind first needs them, so fields for those sections stay null until then.
 * 消息列表的holder
 * Recycler view Adapter item ui
 */
@SuppressWarnings("UnusedDeclaration")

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
    /**
     * Holds a String value; none of the bind paths below read or write it.
     */
    private String cachedValue;
    private TeacherDesignView teacherDesignView;
    private TextView screenRangeText;
    public ImagesView imagesView;
    /**
     * Listener given to every link span built by buildPublishInfo and buildMessageInfo;
     * appendSpanText stores it on the text view under tag_on_span_click_listener, where the span
     * looks it up on a tap.
     */
    private ClickSpan.OnSpanClickListener spanClickListener;
    private CompactInfoView compactInfoView;
    private View auditResultView;
    private MeetingTimeView meetingTimeView;
    private MultipleEncourageView encourageView;

    /**
     * Set through setCollapsed. bind reads it to show a behavior action on types with no action of
     * their own, bindFooter to always fill positions, bindAvatar to load avatars for special
     * notify types, and bindCountText to show a read count when the type is empty.
     */
    private boolean collapsed;
    private MeetingNoteView meetingNoteView;
    private MessageAudiosView audios;
    private View cardLiveView;
    private ScaleFixedImageView cardLiveCover;
    /**
     * The whole item view passed to the constructor, kept so callers can reach the row from the
     * holder.
     */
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
    /**
     * Final because the constructor assigns it once; bindRating reaches this container only
     * through its alias container.
     */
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
    public ViewStub attachmentsStub; // 点赞数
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
    public ViewStub positionsStub;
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
    /**
     * Final like the other late stubs; getEvroVexCardVideoView inflates it and keeps the inner
     * video view, not the stub's root.
     */
    private final ViewStub evrovexStub;
    private View exampleView;
    private final TextView privateText;
    private final TextView subFromWhereText;
    private final ViewStub signatureStub;
    private final ViewStub dataBoardStub;

    /**
     * Looks up every fixed child and every ViewStub of the row once, so binds never search the
     * item view again. Section views such as approvalView or imagesView stay null here and are
     * filled only when their getX(true) accessor inflates the stub.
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
        // footerStub is declared further down with the other late fields; getFooterView inflates
        // it for bindPositionItem.
        footerStub = (ViewStub) itemView.findViewById(R.id.footer_stub);
        // countView and voteTitle are both looked up by R.id.vote_title, so they are one TextView;
        // bindJoinButton and bindCountText write to it through countView.
        countView = (TextView) itemView.findViewById(R.id.vote_title);
        iconView2 = (ImageView) itemView.findViewById(R.id.icon1);
        ratingBar = (RatingBar) itemView.findViewById(R.id.rating_bar);
        ratingContainer = (ViewGroup) itemView.findViewById(R.id.ratting_container);
        // container and ratingContainer name the same group, and on the next line evaluateView and
        // ratingCountText name the same text; bindRating works through container and evaluateView.
        container = ratingContainer;
        evaluateView = ratingCountText = (TextView) itemView.findViewById(R.id.rating_count);
        voteIcon = (ImageView) itemView.findViewById(R.id.vote_icon);
        voteTitle = (TextView) itemView.findViewById(R.id.vote_title);
        likeButton = (ImageButton) itemView.findViewById(R.id.like);
        // actionButton is the like button. updateFavoriteState sets its selected state, and
        // bindJoinButton and bindCountText read its visibility to decide whether bottomActionView
        // may be hidden.
        actionButton = likeButton;
        likeCountText = (TextView) itemView.findViewById(R.id.like_count);
        replyButton = (ImageButton) itemView.findViewById(R.id.reply);
        // actionButton2 names the reply button, so code using either name changes the same view.
        actionButton2 = replyButton;
        replyCountText = (TextView) itemView.findViewById(R.id.msg_reply_count);
        msgLikeCountText = (TextView) itemView.findViewById(R.id.msg_like_count);
        moreButton = (ImageButton) itemView.findViewById(R.id.more);
        // favoriteButton and moreButton come from the same id R.id.more; bindFavorite toggles that
        // one button.
        favoriteButton = (ImageButton) itemView.findViewById(R.id.more);
        praiseStub = (ViewStub) itemView.findViewById(R.id.praise_stub);
        repliesStub = (ViewStub) itemView.findViewById(R.id.replies_stub);
        // approvalStub2 and titleStub are the same stub; getAtNameView inflates it as the @-name
        // TextView that bindSubtitle fills.
        approvalStub2 = titleStub = (ViewStub) itemView.findViewById(R.id.title_stub);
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
        // The tag lets any code holding only businessNameText reach the row's item view; the null
        // check covers row layouts without a business name.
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
        // actionItemStub aliases actionSignStub. getActionItemView inflates it once and sets both
        // actionItemView2 and keyText2, the single action item that bind and bindVisitContent
        // label.
        actionItemStub = actionSignStub = (ViewStub) itemView.findViewById(R.id.action_sign_stub);
        // contentStub holds the two-button key-actions row; getActionItem inflates it and wraps it
        // in a ViewHelper.
        contentStub = (ViewStub) itemView.findViewById(R.id.key_actions_stub);
        classNameText = (TextView) itemView.findViewById(R.id.show_class_name);
        vShowTitleStub = (ViewStub) itemView.findViewById(R.id.v_show_title_stub);
        vShowPositionStub = (ViewStub) itemView.findViewById(R.id.v_show_position_stub);
        // readCountText and viewCountText name one view, as do commentCountText and
        // reviewCountText on the next line; bindReadCount and bindCommentCount write through the
        // first names.
        readCountText = viewCountText = (TextView) itemView.findViewById(R.id.view_count);
        commentCountText = reviewCountText = (TextView) itemView.findViewById(R.id.review_count);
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
        // atStub aliases modelTitleStub; getAtText inflates it as a TextView for the essay title.
        atStub = modelTitleStub = (ViewStub) itemView.findViewById(R.id.model_titile_stub);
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
     * Lazy accessor shared in form by every section below. With create false it returns the layout
     * only if an earlier call inflated it. The field check is needed because a ViewStub can be
     * inflated only once; a second inflate on the same stub would fail.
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
     * Same lazy form for the V-show title; bindTitle(message, fType) is the only code here that
     * calls it, with true to show the title and false to hide it.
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
     * Clickable span over the category part of columnNameText. It holds only the message and finds
     * its listener at tap time in the clicked view's tag tag_on_category_name_listener, which
     * bindGroupName sets. updateDrawState is empty, so the span keeps the text's own color and
     * gets no underline.
     */
    public static class CategoryNameSpan extends ClickableSpan {

        private MessageDetail category;

        public CategoryNameSpan(MessageDetail category) {
            this.category = category;
        }

        @Override
        public void onClick(View view) {
            // A tap does nothing when the tag was never set or the span was built with a null
            // message.
            CategoryNameListener listener = (CategoryNameListener) view.getTag(R.id.tag_on_category_name_listener);
            if (listener != null && category != null) {
                listener.onCategoryNameClick(category);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
        }

        public interface CategoryNameListener {
            void onCategoryNameClick(MessageDetail category);
        }
    }

    /**
     * Builds the header lines for types 1104, 1287 and 1291, then appends info. Each non-empty
     * value among client, channel and project becomes a label, a full-width colon and a link span
     * followed by a newline. The link's id is stored on the text view under the same string
     * resource id the ClickSpan carries, so a click handler can fetch the id by the span's key.
     * Example: client "A", empty channel, project "P" gives "client-label：A\ncontract-label：P\n"
     * then info. The project span is keyed by R.string.crm_project_state, not by its label's id.
     * layout must already be inflated, since its text view is used throughout.
     */
    private CharSequence buildPublishInfo(Context context, ExpandTextLayout layout, CharSequence info, String client, String channel,
                                   Long id, Long channelId, String project, Long projectStateId) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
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

        if (!StringUtils.isEmpty(project)) {
            builder.append(context.getString(R.string.crm_contract_title)).append("：");
            appendSpanText(context, project, builder, spanClickListener, layout.getTextView(), R.string.crm_project_state);
            layout.getTextView().setTag(R.string.crm_project_state, projectStateId);
        }

        builder.append(info);

        return builder;
    }


    /**
     * Same header as buildPublishInfo without the project line, plus two type rules. Returns null
     * when detail is null, before anything is built.
     */
    private CharSequence buildMessageInfo(Context context, ExpandTextLayout layout, CharSequence info, String client,
                                          String channel, Long id, Long channelId, String project, Long projectStateId, MessageDetail detail) {
        if (detail == null) {
            return null;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // For 108501 the body's first line, up to and including its first newline, is moved ahead
        // of the client lines. replace removes it from info itself, so the caller's
        // SpannableStringBuilder changes too. With no newline, indexOf gives -1, end is 0, and
        // nothing moves. A plain String info is left in place.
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

        // 108501 also gets its formatted extension as a line after the client and channel lines,
        // just before the body.
        if ("108501".equals(detail.getType())) {
            builder.append(StringUtils.format(detail.getExtension())).append("\n");
        }

        builder.append(info);

        return builder;
    }

    /**
     * Appends text as one link span colored R.color.link_text, followed by a newline. The
     * ClickSpan carries tag, the resource id that the callers also use as the view-tag key for the
     * related id. Every call stores the same listener on the view under
     * tag_on_span_click_listener.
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
     * Shows the approval view for the listed type codes unless the local status is -14, -12 or
     * -13, and hides any inflated one otherwise. The public bindApproval reaches this method only
     * for types that isSpecialType rejects; the special ones go through bindApprovalWithListener.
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
        if (isShowApprovalView) {
            ApprovalView approvalView = getApprovalView(true);
            if (approvalView != null) {
                approvalView.showApproval(message, type, userId, listener, queryType);
            }
        } else {
            // Assigning the ApprovalView to a LinearLayout variable compiles only because
            // ApprovalView extends LinearLayout; hiding needs nothing more than setVisibility.
            LinearLayout approvalView = getApprovalView(false);
            if (approvalView != null) {
                approvalView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clickable span over the group part of columnNameText. Like CategoryNameSpan it finds its
     * listener in the tapped view's tag, here tag_on_group_name_listener, and draws no link style.
     * bindGroupName constructs it with the group number as the first argument and the displayed
     * group text as the second, and onGroupNameClick receives them in that order.
     */
    public static class GroupNameSpan extends ClickableSpan {

        private String groupName;

        private String groupId;

        public GroupNameSpan(String groupName, String groupId) {
            this.groupName = groupName;
            this.groupId = groupId;
        }

        @Override
        public void onClick(View widget) {
            GroupNameListener listener = (GroupNameListener) widget.getTag(R.id.tag_on_group_name_listener);
            if (listener != null) {
                listener.onGroupNameClick(groupName, groupId);
            }
        }

        @Override
        public void updateDrawState(TextPaint tp) {

        }

        public interface GroupNameListener {
            /**
             * 组名字被点击时运行.
             * @param groupName 被点击的组名字
             * @param groupId  被点击的组id
             */
            void onGroupNameClick(String groupName, String groupId);
        }
    }

    /**
     * Unlike the private bindApproval it applies no type filter: any message routed here is shown
     * unless its local status is -14, -12 or -13. isScreenReview comes from the public
     * bindApproval's show flag and mutiActionListener from its clickListener; both are passed to
     * the view on every bind.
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
        /**
         * 生成消息的显示内容
         * @param msg 消息
         * @param content 消息或者摘要的文本内容
         */
        CharSequence format2(MessageDetail msg, CharSequence content);
    }

    /**
     * True only when the list is non-empty and no entry has extension exactly "0"; a null or empty
     * list gives false. Example: extensions "1","2" give true, "1","0" give false. A null
     * extension does not match "0", so it counts as passed.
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
     * Chooses the types whose approval goes through bindApprovalWithListener and whose data board
     * bindDataBoard shows. Type 1001 qualifies only when msgType is "1"; message is read for that
     * case alone.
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

    /**
     * Types that bindActionItems(context, ...) handles with the two-button key-actions row; every
     * other type hides that row.
     */
    public boolean isSpecialCode(String type) {
        return "1040".equals(type)||"1007".equals(type)||"1042".equals(type)||"1308".equals(type)||"1192".equals(type);
    }
    public TextView keyText2;
    public TextView atText;

    private final ViewGroup container;
    public TextView contentText;
    private ScaleFixedImageView cardScaleFixedImageView;
    private TextView timeText;
    private ScaleFixedImageView backgroundImage;
    public ViewStub contentStub;
    private ViewStub stub;
    public View bodyView;
    public View contentView2;
    public View actionItemView2;
    public ImageView iconView2;
    public TextView categoryName;
    private TextView contentTextView;
    // 状态图标
    private ImageView statusIcon;
    public TextView likeCountView;
    public PraiseShowView praiseView;
    private ImageView actionIcon;
    private TextView leftCountText;
    public ViewStub actionItemStub;
    public ViewStub atStub;

    private MeetingNoteView meetingNote;
    private ViewStub audioStub;

    // 返回长度为 2 的数组时, 第一项用作头像 id
    public interface KeyWordSource {
        /**
         * bindAvatar calls this for avatar types and uses element 0 only when exactly two elements
         * come back; for those types the caller must pass a non-null source.
         */
        public String[] split(MessageDetail message, String type);
    }

    /**
     * Read by later binds, so set it before bind, bindFooter, bindAvatar and bindCountText run for
     * the row.
     */
    public void setCollapsed(boolean c) {
        collapsed = c;
    }

    /**
     * Inflates the commend card on first need and looks up its background, time, title and content
     * views; the title goes into the public actionText field. Returns null when inflate is false
     * and the card was never built.
     */
    public View getCardView(boolean inflate, ClickSpan.OnSpanClickListener clickListener) {
        if (inflate && bodyView == null) {
            if (stub != null) {
                bodyView = stub.inflate();
                if (bodyView != null) {
                    backgroundImage = (ScaleFixedImageView) bodyView.findViewById(R.id.background);
                    // The background image is given a height scale of 0.6.
                    backgroundImage.setHeightScale(0.6F);
                    timeText = (TextView) bodyView.findViewById(R.id.time);
                    actionText = (TextView) bodyView.findViewById(R.id.title);
                    contentText = (TextView) bodyView.findViewById(R.id.content);
                    // Scrolling is the default; when a span listener is given it is stored on the
                    // text and the link movement method replaces scrolling so the ClickSpans in
                    // the content react to taps. Both happen only at first inflation.
                    contentText.setMovementMethod(ScrollingMovementMethod.getInstance());

                    if (clickListener != null) {
                        contentText.setTag(R.id.tag_on_span_click_listener, clickListener);
                        contentText.setMovementMethod(cn.soldalix.groups.utils.LinkMovementMethod.getInstance());
                    }
                }
            }
        }
        return bodyView;
    }

    /**
     * Tests actionItemView2, not keyText2. bind calls getActionItemView(true) first, which sets
     * both fields, so here this normally just returns keyText2.
     */
    public TextView getKeyText(boolean inflate) {
        if (inflate && actionItemView2 == null) {
            if (actionItemStub != null) {
                keyText2 = (TextView) actionItemStub.inflate().findViewById(R.id.key);
            }
        }
        return keyText2;
    }

    /**
     * The click listener is attached only when the stub is inflated; a different listener passed
     * on later binds is not applied.
     */
    public TextView getCategoryNameView(boolean inflate, View.OnClickListener clickListener) {
        if (inflate && categoryName == null) {
            if (categoryStub != null) {
                View view = categoryStub.inflate();
                categoryName = (TextView) view.findViewById(R.id.category_name);
                categoryName.setOnClickListener(clickListener);
            }
        }
        return categoryName;
    }


    /**
     * The mention listener is stored on the text only at inflation, like the category listener
     * above.
     */
    public TextView getAtText(boolean inflate, MentionUtils.MentionSpan.MentionClickListener listener) {
        if (inflate && atText == null) {
            if (atStub != null) {
                atText = (TextView) atStub.inflate();
                atText.setTag(R.id.tag_on_at_click_listener, listener);
            }
        }
        return atText;
    }

    /**
     * Returns the category cached on the message; otherwise parses extensionType as category JSON
     * and stores the result on the message, so the next call skips parsing unless the parse gave
     * null. Returns null when extensionType is empty.
     */
    public CategoryResp.Category getCategory(MessageDetail messageDetail) {
        CategoryResp.Category category = messageDetail.getCategory();
        if (category != null) {
            return category;
        }
        String extensionType = messageDetail.getExtensionType();
        if (StringUtil.isEmpty(extensionType)) {
            return null;
        }

        category = CategoryResp.Category.fromJson(extensionType);
        messageDetail.setCategory(category);
        return category;
    }

    public ApprovalView getApprovalView() {
        return approvalView;
    }


    /**
     * View caches are handed to the row only when it is inflated; later calls return the same view
     * whatever list is passed.
     */
    public CardActionItemsView getActionItems(boolean inflate, ArrayList<View> viewCaches) {
        if (inflate && actionItemsView == null) {
            if (actionStub != null) {
                actionItemsView = (CardActionItemsView) actionStub.inflate();
                actionItemsView.setViewCaches(viewCaches);
            }
        }
        return actionItemsView;
    }

    public CardActionItemsView actionItemsView;
    public ViewStub ballotStub;

    /**
     * Inflates the expandable text on first need. The link movement method is built from the
     * application context and currentUserId, and the topic and @ listeners are stored as tags; all
     * of these are set only at inflation. bindExpandableText passes its expandable flag as
     * expanded and its fromWhere string as currentUserId.
     */
    public ExpandTextLayout getExpandText(boolean inflate, TopicSpans.TopicClickableSpan.OnTopicClickListener clickListener, MentionUtils.MentionSpan.MentionClickListener atClickListener, ExpandTextLayout.ExpandCallback callback, boolean expanded, int count, Context context, String currentUserId) {
        if (inflate && expandTextLayout == null) {
            if (textStub != null) {
                expandTextLayout = (ExpandTextLayout) textStub.inflate();
                expandTextLayout.setCallback(callback);

                android.text.method.MovementMethod linkMovementMethod = cn.soldalix.groups.utils.LinkMovementMethod.initWithContext(MGApp.getInstance().getApplicationContext(), currentUserId);
                expandTextLayout.getTextView().setMovementMethod(linkMovementMethod);
                expandTextLayout.getTextView().setTag(R.id.tag_on_topic_click_listener, clickListener);
                expandTextLayout.getTextView().setTag(R.id.tag_on_at_click_listener, atClickListener);

                // The tag holds contentView2; getReplyList tags the reply list the same way.
                expandTextLayout.setTag(contentView2);
            }
        }
        // Applied on every call, also to an already inflated view: not expanded collapses to count
        // lines, expanded marks it open with count.
        if (expandTextLayout != null) {
            if (!expanded) {
                expandTextLayout.setCollapseLines(count);
            } else {
                expandTextLayout.setExpanded(true, count);
            }
        }
        return expandTextLayout;
    }


    /**
     * Listeners are wired once at inflation; later binds reuse them.
     */
    public MeetingNoteView getMeetingNote(boolean inflate, TopicSpans.TopicClickableSpan.OnTopicClickListener clickListener, MentionUtils.MentionSpan.MentionClickListener atClickListener, MeetingNoteView.MeetingNoteListener listener) {
        if (inflate && meetingNote == null) {
            if (meetingNoteStub != null) {
                meetingNote = (MeetingNoteView) meetingNoteStub.inflate();
                meetingNote.setListeners(clickListener, atClickListener, listener);
            }
        }
        return meetingNote;
    }

    /**
     * Caches, value getter and click listener are set once at inflation; bindAudios then sets its
     * second listener on every bind.
     */
    public MessageAudiosView getAudios(boolean inflate, MessageAudiosView.AudioClickListener clickListener, ArrayList<View> viewCaches, MessageAudiosView.AudioValueGetter audioValueGetter) {
        if (inflate && audios == null) {
            if (audiosStub != null) {
                audios = (MessageAudiosView) audiosStub.inflate();
                audios.setViewCaches(viewCaches);
                audios.setValueGetter(audioValueGetter);
                audios.setClickListener(clickListener);
            }
        }
        return audios;
    }
    private PlanLogView planLog;

    /**
     * Listeners wired at inflation only. bindPlanLog uses the result with create true without a
     * null check, so planStub must exist in layouts that show type 1034.
     */
    public PlanLogView getPlanLog(boolean inflate, TopicSpans.TopicClickableSpan.OnTopicClickListener clickListener, MentionUtils.MentionSpan.MentionClickListener atClickListener, PlanLogView.ActionListener listener) {
        if (inflate && planLog == null) {
            if (planStub != null) {
                planLog = (PlanLogView) planStub.inflate();
                planLog.setClickListeners(clickListener, atClickListener, listener);
            }
        }
        return planLog;
    }


    /**
     * The reply list is inflated from repliesStub and shares the caller's view caches, keyed by
     * string.
     */
    public ReplyListView getReplyList(boolean inflate, HashMap<String, ArrayList<View>> viewCaches) {
        if (inflate && replyListView == null) {
            if (repliesStub != null) {
                replyListView = (ReplyListView) repliesStub.inflate();
                replyListView.setViewCaches(viewCaches);
                // The same contentView2 is also stored by bindReplies under tag_convert_view.
                replyListView.setTag(contentView2);
            }
        }
        return replyListView;
    }

    /**
     * True when the message has no images, null or empty; bindEncourage shows the encourage view
     * only in that case.
     */
    private boolean isFeedbackEmpty(MessageDetail detail) {
        return detail.getImages() == null || detail.getImages().isEmpty();
    }

    /**
     * Shows the positions layout with the list, the message type and the message. When the list is
     * null or empty the method changes nothing.
     */
    private void fillPositions(MessageDetail detail) {
        ArrayList<MessageDetail.Position2> positions = detail.getPositions();
        if (positions != null && !positions.isEmpty()) {
            PositionsLayout layout = getPositionsLayout(true);
            if (layout != null) {
                layout.setPositions(positions, detail.getMsgType(), detail);
                layout.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Reads client, agent and contract fields from the message JSON and builds the header through
     * buildPublishInfo or buildMessageInfo. Returns contents unchanged when msgJson is empty.
     * msgJson is parsed as a Gson JSON object before the type check, so it must be a JSON object
     * even for 1104, or getAsJsonObject throws.
     */
    public CharSequence buildContractText(Context context, CharSequence contents, String type, MessageDetail messageDetail) {
        String msgJson = messageDetail.getMsgJson();

        if (StringUtil.isEmpty(msgJson)) {
            return contents;
        }

        JsonParser jsonParser = new JsonParser();
        JsonElement el = jsonParser.parse(msgJson);
        JsonObject body = el.getAsJsonObject();

        Long clientId = null;
        String clientName = null;
        String contactName = null;
        Long agentId = null;
        String name = null;
        Long contactId = null;
        String contractName = null;
        // For 1104 the JSON is read as a DeliveryOrder, whose agent id is a string.
        if ("1104".equals(type)) {
            DeliveryOrder bean = DeliveryOrder.fromString(msgJson);
            if (bean != null) {
                DeliveryOrder.DeliveryDetail delivery = bean.getDelivery();
                if (delivery != null) {
                    clientId = delivery.getClientId();
                    clientName = delivery.getClientName();
                    try {
                        // A non-numeric agent id throws NumberFormatException, which is caught so
                        // agentId stays null and the rest of the delivery is still read.
                        Long agentId2 = StringUtil.isNotEmpty(delivery.getAgentId()) ? Long.valueOf(delivery.getAgentId()) : null;
                        agentId = agentId2;
                    } catch (NumberFormatException e) {
                        // agent id is not numeric, leave it null
                    }
                    contactName = delivery.getAgentName();
                    contactId = delivery.getContractId();
                    contractName = delivery.getContractName();
                }
            }
        } else {

            // Other types read each key from the raw object only when it is present; a missing key
            // leaves its variable null.
            if (Utility.hasJsonKey(body, "clientId")) {
                clientId = body.get("clientId").getAsLong();
            }

            if (Utility.hasJsonKey(body, "clientName")) {
                clientName = body.get("clientName").getAsString();
            }

            if (Utility.hasJsonKey(body, "agentId")) {
                agentId = body.get("agentId").getAsLong();
            }

            if (Utility.hasJsonKey(body, "agentName")) {
                contactName = body.get("agentName").getAsString();
            }

            if (Utility.hasJsonKey(body, "contractMsgId")) {
                contactId = body.get("contractMsgId").getAsLong();
            }

            if (Utility.hasJsonKey(body, "contractName")) {
                contractName = body.get("contractName").getAsString();
            }

            if (Utility.hasJsonKey(body, "name")) {
                name = body.get("name").getAsString();
            }
        }
        // Null names become empty strings, so the builders skip their lines through the isEmpty
        // checks.
        String finalName = name == null ? "" : name;
        String finalClientName = clientName == null ? "" : clientName;
        String finalContactName = contactName == null ? "" : contactName;
        String finalContractName = contractName == null ? "" : contractName;


        // For 1104, 1287 and 1291 the agent name is passed as the channel text with agentId as its
        // id, and the contract name as the project with the contract message id.
        if ("1104".equals(type) || "1287".equals(type) || "1291".equals(type)) {
            return buildPublishInfo(context,
                    expandTextLayout, contents,
                    finalClientName, finalContactName, clientId, agentId, finalContractName, contactId);
        }
        // Other types pass the "name" key as the project; buildMessageInfo shows it only for
        // 106501, as the contract-name line.
        return buildMessageInfo(context,
                expandTextLayout, contents,
                finalClientName, finalContactName, clientId, agentId, finalName, contactId, messageDetail);
    }


    /**
     * 1000 to 9999 use the k format with readCount / 1000, and 10000 or more the w format with
     * readCount / 10000. Integer division truncates, so 1999 gives 1 and 25000 gives 2. Counts up
     * to 999, including zero and negatives, are printed as they are.
     */
    protected String formatCount(Context context, int readCount) {
        if (readCount > 999 && readCount < 10000) {
            return context.getString(R.string.count_k_fmt, readCount / 1000);
        } else if (readCount >= 10000) {
            return context.getString(R.string.count_w_fmt, readCount / 10000);
        }
        return String.valueOf(readCount);
    }

    /**
     * Builds the plain text shown for a message, choosing a recipe by type code. Results are
     * cached with setSynthetizedContent, so the first line returns the cached string on later
     * binds. Some early returns below skip the cache, and those types are rebuilt on every call.
     */
    protected String formatContent(Context context, MessageDetail detail, String id, TextFormatter formatter) {
        //如果已经合成过内容,直接返回已经生成的内容
        String strRet = detail.getSynthetizedContent();
        if (strRet != null) {
            return strRet;
        }

        String type = detail.getType();
        // Type 1032 reads a questionnaire from extensionType only for its expiration date; a
        // missing or unparsable date selects the shorter format without a date.
        if ("1032".equals(type)) {
            String extensionType = detail.getExtensionType();
            String expirationDate = "";
            if (!StringUtil.isEmpty(extensionType)) {
                QuestionInfo.Questionnaire questionNaire = QuestionInfo.Questionnaire.fromJson(extensionType);
                if (questionNaire != null) {
                    Date date = TimeFormatUtil.parseGmtTime(context, questionNaire.getExpirationDate());
                    if (date != null) {
                        expirationDate = TimeFormatUtil.formatDate(context, date);
                    }
                }
            }

            String extension = detail.getContent();
            if (StringUtil.isEmpty(expirationDate)) {
                strRet = context.getString(R.string.encourage_person_fmt, extension);
            } else {
                strRet = context.getString(R.string.encourage_person_date_fmt, extension, expirationDate);
            }

            strRet = strRet.trim();
        } else if ("1037".equals(type)) {
            // The inner assignment loads the content. An empty content is cached and returned as
            // it is; otherwise it is wrapped in the compact format. A null content caches null, so
            // the next call runs this branch again.
            detail.setSynthetizedContent(strRet
                    = StringUtil.isEmpty((strRet = detail.getContent()))
                    ? strRet : context.getString(R.string.compact_content_fmt, strRet));
            return strRet;
        } else if ("1126".equals(type)) {
            detail.setSynthetizedContent(strRet = StringUtil.isEmpty((strRet = detail.getContent())) ? strRet : context.getString(R.string.demand_history_fmt, strRet));
            return strRet;
        } else if ("1018".equals(type) || "1013".equals(type)) {
            strRet = detail.getTitle();
        } else if ("1051".equals(type) || "1292".equals(type)) {
            String msgType = detail.getMsgType();

            String content = detail.getContent();
            ActivityData data = detail.getMsgJsonObject();
            StringBuilders.ChainStringBuilder bd = StringBuilders.newBuilder();
            if (data != null) {
                String title = data.getName();
                bd.appendIfNotEmpty(title,
                        title, "\n");
                bd.appendIfNotEmpty(data.getExtension(),
                        data.getExtension(), "\n");
            }
            // For msgType "4" the content follows as "activity title：content" and is dropped when
            // the activity has no title; other msgTypes append the content when non-empty.
            if ("4".equals(msgType)) {
                if (data != null) {
                    String activityTitle = data.getTitle();
                    if (!StringUtil.isEmpty(activityTitle)) {
                        bd.append(String.format("%s：%s", activityTitle, StringUtil.nullToEmpty(content)));
                    }
                }
            } else {
                bd.appendIfNotEmpty(content,
                        content);
            }
            strRet = bd.build();
        } else if ("1185".equals(type)) {
            String extension = detail.getExtension();
            if (StringUtil.isEmpty(extension)) {
                return detail.getContent();
            } else {
                strRet = context.getString(R.string.publish_task_time_fmt, extension.substring(0, 10));
                strRet = strRet + "\n" + detail.getContent();
            }
        } else if ("1203".equals(type) || "1306".equals(type)) {
            String msgJson = detail.getMsgJson();
            if (StringUtil.isEmpty(msgJson)) {
                return detail.getContent();
            } else {
                WorkOrder workOrder = WorkOrder.parse(msgJson);
                if (workOrder == null) {
                    return detail.getContent();
                } else {
                    String workOrderContent = workOrder.getContent();
                    if (StringUtil.isEmpty(workOrderContent)) {
                        return detail.getContent();
                    } else {
                        strRet = workOrderContent + "\n" + detail.getContent();
                    }
                }
            }
        } else if ("1248".equals(type)) {
            // For 1248 a non-empty extensionType selects the numbered document format, which
            // includes it. Null parts become empty strings so the format never prints "null".
            String extensionType = detail.getExtensionType();
            if (StringUtil.isEmpty(extensionType)) {
                strRet = context.getString(R.string.document_fmt,
                        StringUtil.nullToEmpty(detail.getTitle()),
                        StringUtil.nullToEmpty(detail.getCategoryName()),
                        StringUtil.nullToEmpty(detail.getContent()));
            } else {
                strRet = context.getString(R.string.document_num_fmt,
                        StringUtil.nullToEmpty(detail.getTitle()),
                        StringUtil.nullToEmpty(extensionType),
                        StringUtil.nullToEmpty(detail.getCategoryName()),
                        StringUtil.nullToEmpty(detail.getContent()));
            }
            detail.setSynthetizedContent(strRet);
            return strRet;
        } else if ("1016".equals(type)) {
            strRet = detail.getContent();
            ActivityData activityData = detail.getMsgJsonObject();
            if (activityData != null) {
                ActivityData.GroupSignature signature = activityData.signature;
                if (signature != null) {
                    String groupName = StringUtil.nullToEmpty(signature.groupName);
                    strRet = StringUtil.concat(context.getString(R.string.signature_fmt), groupName, "\n", strRet);
                    detail.setSynthetizedContent(strRet);
                }
            }
            return strRet;
        } else if ("1169".equals(type)) {
            StringBuilders.ChainStringBuilder chainStringBuilder = StringBuilders.newBuilder();
            chainStringBuilder.appendIfNotEmpty(detail.getTitle(),
                    context.getString(R.string.act_theme_fmt), detail.getTitle(), "\n");
            ArrayList<ContentQueries.TimeEntry> times = detail.getTimes();
            if (Utility.isNotEmpty(times)) {
                ContentQueries.TimeEntry timeEntry = times.get(0);
                long time = timeEntry.getTimestamp();
                if (time != 0) {
                    String showTime = TimeFormatUtil.formatDateMinute(time);
                    chainStringBuilder.append(context.getString(R.string.deadline_fmt));
                    chainStringBuilder.append(showTime);
                }
            }
            if (StringUtil.isNotEmpty(detail.getContent())) {
                chainStringBuilder.append("\n");
                chainStringBuilder.append(detail.getContent());
            }
            strRet = chainStringBuilder.build();
        } else if ("1011".equals(type)) {
            detail.getCategoryName();
            String remark = detail.getRemark();
            StringBuilder bEx = new StringBuilder();

            String title = detail.getTitle();
            if (StringUtil.isNotEmpty(title)) {
                bEx.append(title);
                bEx.append("\n");
            }

            if (StringUtil.isNotEmpty(remark)) {
                bEx.append(remark);
                bEx.append("\n");
            }

            strRet = detail.getContent();
            if (StringUtil.isNotEmpty(strRet)) {
                bEx.append(strRet);
            }
            strRet = bEx.toString();
        } else {
            // 1161 and 1163 differ only in the role label. Categories are joined with "、", and
            // deleteLast drops the trailing separator. Without a JSON object the branch does not
            // return and falls through to the default content handling below.
            if ("1161".equals(type) || "1163".equals(type)) {
                int n;
                if ("1161".equals(type)) {
                    n = R.string.group_members_teacher;
                } else {
                    n = R.string.user_base_info_student;
                }
                StringBuilders.ChainStringBuilder chainStringBuilder = StringBuilders.newBuilder();
                chainStringBuilder.appendIfNotEmpty(detail.getExtensionType(),
                        context.getString(n), "：", detail.getExtensionType(), "\n");

                ActivityData data = detail.getMsgJsonObject();
                if (data != null) {
                    List<CategoryResp.Category> categories = data.categorys;
                    if (Utility.isNotEmpty(categories)) {
                        chainStringBuilder.appendTwo(context.getString(R.string.teacher_style_role_title), "：");
                        for (CategoryResp.Category category : categories) {
                            chainStringBuilder.append(category.getName());
                            chainStringBuilder.append("、");
                        }
                        chainStringBuilder.deleteLast();
                        chainStringBuilder.append("\n");
                    }

                    chainStringBuilder.append(context.getString(R.string.honor_fmt));
                    chainStringBuilder.append(detail.getTitle());

                    strRet = chainStringBuilder.build();
                    detail.setSynthetizedContent(strRet);
                    return strRet;
                }
            } else if ("1326".equals(type)) {
                strRet = detail.getContent();
                String title = detail.getTitle();
                StringBuilders.ChainStringBuilder chainStringBuilder = StringBuilders.newBuilder();
                if (StringUtil.isNotEmpty(title)) {
                    chainStringBuilder.append(detail.getTitle());
                    chainStringBuilder.append("\n");
                }
                chainStringBuilder.append(detail.getContent());
                strRet = chainStringBuilder.build();
                detail.setSynthetizedContent(strRet);
                return strRet;
            }

            // Default path. With no formatter, emoji tags are stripped before trimming; with a
            // formatter the text is only trimmed, so bindExpandableText's formatter still sees the
            // tags. A null content is returned without caching.
            strRet = detail.getContent();
            if (strRet != null) {
                if (formatter == null) {
                    strRet = Utility.removeEmojiTags(strRet).trim();
                } else {
                    strRet = strRet.trim();
                }
                // Type 1002 with a homework type gets that type prefixed through the homework
                // format.
                if (detail.getHomeWorkType() != null && !StringUtil.isEmpty(detail.getHomeWorkType()) && "1002".equals(type)) {
                    strRet = context.getString(R.string.home_work_type_name, detail.getHomeWorkType()) + strRet;
                }
                detail.setSynthetizedContent(strRet);
            }
            return strRet;
        }
        detail.setSynthetizedContent(strRet);
        return strRet;
    }

    /**
     * Both branches end the same way: any inflated second action item is hidden and none is
     * inflated. The view stays hidden whatever the local status.
     */
    public void hideStatusView(Context context, MessageDetail detail) {
        int status = detail.getLocalStatus();
        if (status != -14 && status != -12 && status != -13) {
            detail.getType();
            View view = getActionItemView2(false);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            return;
        }
        View view = getActionItemView2(false);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * For type 1021 the live card is labelled from the period in the extension. Now before begin
     * shows the wait icon and the formatted start; after end shows the play icon and the ended
     * format; in between shows the play icon and the live title. Example: begin 10:00, end 11:00,
     * now 10:30 gives the live title. A missing extension or period, or an unparsable begin or
     * end, hides the card.
     */
    public void bindLiveView(Context context, MessageDetail detail, View.OnClickListener videoOnClickListener) {
        if ("1021".equals(detail.getType())) {
            // getLiveView(true) also sets cardScaleFixedImageView, actionIcon and leftCountText,
            // which the code below uses; it returns null only when the row has no live stub.
            View view = getLiveView(true);
            if (view == null) {
                return;
            }
            String extension = detail.getExtension();
            if (!StringUtil.isEmpty(extension)) {
                PeriodInfo bean = PeriodInfo.parseJson(extension);
                if (bean != null) {
                    Date begin = TimeFormatUtil.parseGmtTime(context, bean.getBeginTime());
                    Date end = TimeFormatUtil.parseGmtTime(context, bean.getEndTime());
                    if (begin != null && end != null) {
                        Date now = new Date();
                        String date = TimeFormatUtil.formatChineseDateTimeWeek(context, begin);
                        if (now.before(begin)) {
                            actionIcon.setImageResource(R.drawable.ico_wait);
                            leftCountText.setText(StringUtil.nullToEmpty(date));
                        } else if (end.before(now)) {
                            actionIcon.setImageResource(R.drawable.ico_play);
                            leftCountText.setText(context.getString(R.string.live_end_fmt, date));
                        } else {
                            actionIcon.setImageResource(R.drawable.ico_play);
                            leftCountText.setText(R.string.liveing_title);
                        }

                        // Both tap targets carry the message as tag, so one shared listener knows
                        // which card was tapped.
                        cardScaleFixedImageView.setOnClickListener(videoOnClickListener);
                        actionIcon.setOnClickListener(videoOnClickListener);
                        cardScaleFixedImageView.setTag(detail);
                        actionIcon.setTag(detail);
                        view.setVisibility(View.VISIBLE);
                        cardScaleFixedImageView.setHeightScale(0.4F);
                        cardScaleFixedImageView.setBackgroundResource(R.drawable.bg_video_item);
                        return;
                    }
                }
            }
            view.setVisibility(View.GONE);
        } else {
            View view = getLiveView(false);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Source type set by setSourceType. bind reads it for 1228 through GroupUtils, for 1255 and
     * 1347 through CommCheck, and for 1196 directly against "5".
     */
    private String mode;

    /**
     * Decides whether the single action item under the card shows and with which label. First
     * phase: actionItemVisible comes from the type, viewer, role and flags. Second phase, when
     * visible: the item is inflated, tagged with the message, given the listener, and a string id
     * is picked per type, with many types hiding the item again when their own checks fail. When
     * not visible, a collapsed holder may still show the behavior named in msg.getAction().
     */
    public void bind(Context ctx, MessageDetail msg, View.OnClickListener listener, String userId, String roleType, boolean isPreview, boolean isMgr) {
        // 本地状态为 -14、-12、-13 时隐藏Action
        int localStatus = msg.getLocalStatus();
        // A message in one of these local states never gets an action; returning first also avoids
        // inflating the item.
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
            // Shown unless the content already contains the action label text; for 1107 getContent
            // must be non-null here.
            if (!msg.getContent().contains(ctx.getString(R.string.action_message_relative))) {
                actionItemVisible = true;
            }
        } else if ("1020".equals(type)) {
            // For 1020 the item shows whenever the viewer is not the sender.
            if ((msg.getReaded() == 0 || "1020".equals(type)) && !StringUtils.isSameUser(userId, fromUserId)) {
                actionItemVisible = true;
            }
        } else if ("1127".equals(type)) {
            // 1127 shows only for roleType "3" or "4".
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
            // Any type in the list above, a "url" msgType, a system code or an editable message
            // enters the second phase; the label branches below name most of them, and the final
            // else labels the rest by read flag.
            actionItemVisible = true;
        } else if ("1198".equals(type)) {
            // 1198, and 123701 below, show unless msgType is "1".
            actionItemVisible = !"1".equals(msg.getMsgType());
        } else if ("123701".equals(type)) {
            actionItemVisible = !"1".equals(msg.getMsgType());
        } else if ("1228".equals(type)) {
            // 1228 depends on mode, so setSourceType must run before bind.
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
            // 1033 shows only to the sender. On the creation day an existing extension hides it; a
            // past day or an empty extension shows it.
            if (!StringUtils.isSameUser(userId, fromUserId)) {
                actionItemVisible = false;
            } else {
                if (!StringUtils.isEmpty(msg.getExtension()) && !TimeFormatUtil.isPastDay(ctx, msg.getCreateTime())) {
                    actionItemVisible = false;
                } else {
                    actionItemVisible = true;
                }
            }
        } else if ("1002".equals(type)) {
            // 1002 shows when any one holds: manager, sender, non-empty extensionType, JSON
            // matching the ENABLED flag while roleType is "3", or non-empty msgType.
            actionItemVisible = isMgr || StringUtils.isSameUser(userId, fromUserId)
                    || !StringUtils.isEmpty(msg.getExtensionType())
                    || (StringUtils.isMatchingValue(String.valueOf(Constants.ToggleFlag.ENABLED), msg.getMsgJson())
                    && "3".equals(roleType))
                    || !StringUtils.isEmpty(msg.getMsgType());
        } else if ("1077".equals(type)) {
            // 1077 shows only for content type "1" or "2"; a null JSON object leaves it hidden,
            // which the label branch below relies on.
            ActivityData data = msg.getMsgJsonObject();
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
            // 1119 is also in the long list above, which catches it first, so this branch decides
            // only for 1083, 1098 and 1082: sender or manager.
            actionItemVisible = true;
        } else if ("1120".equals(type)) {
            // 1120 needs manager or sender, the creation day, and non-empty JSON, all three.
            boolean b1 = isMgr || StringUtils.isSameValue(msg.getFromUserId(), userId);
            actionItemVisible = (b1) && (!TimeFormatUtil.isPastDay(ctx, msg.getCreateTime()))
                    && !StringUtils.isEmpty(msg.getMsgJson());
        } else if ("1005".equals(type)
                || "126401".equals(type)
                || "114401".equals(type)) {
            // 126401 is also in the long list, so only 1005 and 114401 reach here. Only the sender
            // qualifies, with content that has no newline after its first character and no
            // attachments or images. indexOf('\n') < 1 holds for no newline (-1) or a newline at
            // index 0.
            if (StringUtils.isSameUser(userId, msg.getFromUserId())) {
                String content = msg.getContent();
                ArrayList<ContentQueries.Attachment> attachments = msg.getAttachments();
                ArrayList<ContentQueries.Attachment> images = msg.getImages();
                actionItemVisible = (content == null || content.indexOf('\n') < 1) && (attachments == null || attachments.isEmpty()) && (images == null || images.isEmpty());
            }
        } else if ("122104".equals(type)) {
            // 122104 shows only in preview with status "1".
            actionItemVisible = isPreview && "1".equals(msg.getStatus());
        }

        if (actionItemVisible) {
            // From here the item is visible; each label branch either sets actionId for the shared
            // setText at the end, sets text itself and returns, or hides the item and returns.
            View item = getActionItemView(true);
            if (item == null) {
                return;
            }
            item.setVisibility(View.VISIBLE);
            item.setTag(msg);
            item.setOnClickListener(listener);
            // getActionItemView(true) already looked up keyText2, so this returns it without
            // inflating.
            TextView key = getKeyText(true);
            if (key != null) {
                // The background is reset on every bind because the 1033 branch below gives the
                // same recycled item a different one.
                UIAction.setBackgroundKeepPadding(item, R.drawable.bg_card_action_item);

                int actionId;
                if ("1006".equals(type)) {
                    actionId = R.string.mark_read_msg;
                } else if ("1107".equals(type)) {
                    actionId = R.string.action_message_relative;
                } else if ("1032".equals(type)) {
                    //问卷鼓励
                    String extension = msg.getExtensionType();
                    if (StringUtils.isEmpty(extension)) {
                        item.setVisibility(View.GONE);
                    }
                    QuestionInfo.Questionnaire questionnaire = QuestionInfo.Questionnaire.fromJson(extension);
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
                    // 1040 needs a first address date whose end time is still ahead, and a viewer
                    // who is not the sender.
                    List<MessageDetail.AddressDate> addr = msg.getAddressDates();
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
                    // isParticipate holds when remark equals the ENABLED flag. The label shows
                    // only when the status is neither "4" nor "5" and isParticipate holds.
                    // Example: status "4" hides; status "1" with remark ENABLED shows the join
                    // label.
                    boolean isParticipate = !fromUserId.equals(userId) &&
                            StringUtils.isNotEmpty(remark) && String.valueOf(Constants.ToggleFlag.ENABLED).equals(remark);
                    if (!(("4".equals(approvalType) || "5".equals(approvalType)) || !isParticipate)) {
                        actionId = R.string.meeting_join_title;
                    } else {
                        item.setVisibility(View.GONE);
                        return;
                    }
                } else if ("1047".equals(type) || "1069".equals(type)) {
                    // 1047 and 1069 show detail to a manager, roleType "2", the sender or a viewer
                    // who already read it; others get the start label.
                    if (isMgr || "2".equals(roleType) || StringUtils.isSameUser(fromUserId, userId)
                            || Constants.ToggleFlag.ENABLED.intValue() == msg.getReaded()) {
                        actionId = R.string.praxis_action_detail;
                    } else {
                        actionId = R.string.praxis_start_question;
                    }
                } else if ("1018".equals(type) || "1013".equals(type)) {
                    // 1018 and 1013 use isQuestionEnabled, the joinFlag in the extension, to
                    // choose between detail and start.
                    boolean answered = isQuestionEnabled(msg);
                    if (isMgr || answered) {
                        actionId = R.string.praxis_action_detail;
                    } else {
                        actionId = R.string.praxis_start_question;
                    }
                } else if ("1290".equals(type)) {
                    // 1290 shows detail in preview. Otherwise the viewer must be among the
                    // approvers for the feedback label; with no match it returns before setting
                    // text, so the visible key keeps its earlier text. An empty approval list
                    // hides the item.
                    if (isPreview) {
                        actionId = R.string.action_message_detail;
                    } else {
                        List<MessageDetail.ApprovalItem> lis = msg.getApproval();
                        if (!Utility.isNotEmpty(lis)) {
                            item.setVisibility(View.GONE);
                            return;
                        }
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
                    if (!(isMgr || (StringUtils.isSameUser(fromUserId, userId)
                            || (Constants.ToggleFlag.ENABLED.intValue() == readed)))) {
                        actionId = R.string.instant_encourage;
                        ActivityData activityData = msg.getMsgJsonObject();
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
                    // Every type in this list gets the plain detail label.
                    actionId = R.string.action_message_detail;
                } else if ("1181".equals(type)) {
                    actionId = R.string.read_model_essay_now;
                } else if ("1186".equals(type)) {
                    // For 1186 an empty JSON returns with the item visible and the key text
                    // unchanged. The JSON is parsed with Gson, and an appraise is read from a
                    // non-empty remark.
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
                        // reciteType "1" takes the first rule set; isAttend is a read flag equal
                        // to ENABLED; the default label is check-answer.
                        boolean isGroup = "1".equals(activityData.getReciteType());
                        int readed = msg.getReaded();
                        boolean isAttend = Constants.ToggleFlag.ENABLED.intValue() == readed;
                        actionId = R.string.recitation_action_check_answer;
                        if (isGroup) {
                            // In the first rule set, a viewer who is not roleType "2", not
                            // previewing and not the sender may get the submit label. roleType "3"
                            // with an appraise gets it unless (no users and attended) or every
                            // user passed; other roles get it while not attended.
                            if (!("2".equals(roleType)) && !(isPreview) && !(StringUtils.isSameUser(fromUserId, userId))) {
                                if ("3".equals(roleType) && appraise != null) {
                                    List<PraiseInfo> lists = appraise.getUsers();
                                    // Example for roleType "3": users empty and attended keeps
                                    // check-answer; one user with extension "0" gives submit; all
                                    // users with other extensions keep check-answer.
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
                            // Second rule set: roleType "2", preview or sender with no score gets
                            // publish-score; any score gives check-score; everyone else hides
                            // actionItemView2, which is the same view as item.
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
                    // 1257: readed equal to DISABLED gives the relay label; ENABLED gives detail;
                    // any other value shows the formatted remark as the label text.
                    if (Constants.ToggleFlag.DISABLED.equals(readed)) {
                        actionId = R.string.immediately_relay;
                        message = ctx.getString(actionId);
                    } else if (!Constants.ToggleFlag.ENABLED.equals(readed)) {
                        message = StringUtils.formatText(msg.getRemark());
                    } else {
                        actionId = R.string.action_message_detail;
                        message = ctx.getString(actionId);
                    }
                    key.setText(message);
                    return;
                } else if ("1255".equals(type)) {
                    // 1255 in the mode CommCheck.isType5 accepts hides the item for a viewer who
                    // is neither the sender nor previewing; otherwise the same three-way read-flag
                    // labels as 1257 apply.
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
                    // 1187 and 1067 hand the labelling to ApprovalSubmitter and
                    // RecitationScoreUtils, which receive this holder and set the views
                    // themselves.
                    ApprovalSubmitter.submitApproval(ctx, this, msg, roleType, isPreview);
                    return;
                } else if ("1067".equals(type)) {
                    RecitationScoreUtils.showScore(ctx, this, msg, roleType, isPreview);
                    return;
                } else if ("1208".equals(type)) {
                    // 1208 gives the dictation label to viewers who are not manager, not attended,
                    // not roleType "2" and not the sender; the rest get detail.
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
                    // 1094 shows the total amount in the quoted-price format. Missing JSON,
                    // contract or amount hides actionItemView2, the same view as item.
                    String extensionType = msg.getMsgJson();
                    if (StringUtils.isEmpty(extensionType)) {
                        actionItemView2.setVisibility(View.GONE);
                        return;
                    } else {
                        ContractDetail detail = ContractDetail.parse(extensionType);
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
                    // For 1033 the sender on the creation day gets one of two labels picked by
                    // msgType "1". Anyone else, or a past day, gets a grey, non-clickable label
                    // with the plain background when there is no extension, and a hidden item when
                    // there is one.
                    if (StringUtils.isSameUser(msg.getFromUserId(), userId) && !TimeFormatUtil.isPastDay(ctx, msg.getCreateTime())) {
                        if ("1".equals(msg.getMsgType())) {
                            actionId = R.string.come_off_work;
                        } else {
                            actionId = R.string.sign_out;
                        }
                    } else {
                        if (StringUtils.isEmpty(msg.getExtension())) {
                            key.setText("1".equals(msg.getMsgType()) ? R.string.un_come_off_work : R.string.un_sign_out);
                            key.setTextColor(ctx.getResources().getColor(R.color.second_text_color));
                            UIAction.setBackgroundKeepPadding(item, R.drawable.bg_card_action_item_normal);
                            item.setOnClickListener(null);
                        } else {
                            item.setVisibility(View.GONE);
                        }
                        return;
                    }
                } else if ("1002".equals(type)) {
                    // 1002 is online homework when msgType or behavior is 1067, 1346 or 1002.
                    // Viewers who are not manager, roleType "2", sender or already read get a
                    // start label, picked by msgType 1067; the rest get the recite label.
                    if ((!StringUtils.isEmpty(msg.getMsgType())
                            && ("1067".equals(msg.getMsgType())
                            || "1346".equals(msg.getMsgType()) || "1002".equals(msg.getMsgType())))
                            || (!StringUtils.isEmpty(msg.getBehavior())
                            && ("1067".equals(msg.getBehavior())
                            || "1346".equals(msg.getBehavior()) || "1002".equals(msg.getBehavior())))

                            ) {
                        if (!(isMgr || ("2".equals(roleType)) || (StringUtils.isSameUser(fromUserId, userId))
                                || Constants.ToggleFlag.ENABLED.intValue() == msg.getReaded())) {
                            actionId = "1067".equals(msg.getMsgType()) ? R.string.home_work_online_img_text : R.string.home_work_online_recite;
                        } else {
                            actionId = R.string.recite_action;
                        }
                    } else {
                        // Other 1002 messages choose the grade label by whether extensionType is
                        // empty.
                        if (StringUtils.isEmpty(msg.getExtensionType())) {
                            actionId = R.string.publish_home_work_grade;
                        } else {
                            actionId = R.string.home_work_grade;
                        }
                    }
                } else if ("1059".equals(type)) {
                    // 1059, and 1075 below, show detail to manager, sender, attended viewers or
                    // roleType "2"; others get the start label.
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
                    // The JSON object is non-null here because the first phase shows 1077 only
                    // when it exists. Content type "2" labels by status, "6" ended and "3" live,
                    // else not started; other content types get the view-video label.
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
                    // 1129 starts with the submit label and switches to detail for manager,
                    // preview, sender or an already read message.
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
                    // 1196: readed 1 or mode "5" shows detail; readed 0 the assess label; any
                    // other readed value hides the item.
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
                    // 1178: remark "1" shows detail; "2" hides only the key text and leaves the
                    // item visible; any other value, null included, shows the start-appraisal
                    // label.
                    boolean actionVisible = true;
                    if (auditType != null && auditType.equals("1")) {
                        actionId = R.string.action_message_detail;
                        key.setText(actionId);
                    } else if (auditType != null && auditType.equals("2")) {
                        actionVisible = false;
                    } else {
                        actionId = R.string.teacher_appraisal_start_appraisal;
                        key.setText(actionId);
                    }
                    key.setVisibility(actionVisible ? View.VISIBLE : View.GONE);
                    return;
                } else if ("1185".equals(type)) {
                    // 1185 parses the extension as a date; a missing, unparsable or past date
                    // hides the item. readed 1 then gives the cancel label, any other value the
                    // sign label.
                    String actionStr = msg.getExtension();
                    if (!StringUtils.isEmpty(actionStr)) {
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
                    // 120601 and 120602 pick a new or detail label by whether the extension is
                    // empty.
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
                    // Every approver is checked against the signed-in user from UserInfo, not
                    // against userId. Any non-matching approver hides the item and a match does
                    // not show it again, so the item stays visible only when every approver is the
                    // current user. Example: [me] shows the label; [me, other] ends hidden. An
                    // empty list returns with the key text unchanged.
                    List<MessageDetail.ApprovalItem> msgApproval = msg.getApproval();
                    if (Utility.isNotEmpty(msgApproval)) {
                        String approvalId = UserInfo.getInstance().getUserId();
                        for (MessageDetail.ApprovalItem item1 : msgApproval) {
                            String ApprovalItemId = item1.getPersonId();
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
                    // 123703 shows detail when status is "2" or in preview, else the appeal label.
                    actionId = ("2".equals(msg.getStatus()) || isPreview) ? R.string.action_message_detail : R.string.appeal_hint;
                    key.setText(actionId);
                    return;
                } else if ("1324".equals(type)) {//云打印
                    // 1324 removes the click listener and labels msgType "-1", "0" or "1" with a
                    // status; any other msgType returns with the key text unchanged.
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
                    // 1347: in the CommCheck.isType5 mode only preview or the sender sees detail.
                    // In the isTypeTwo mode, roles passing isTypeTwo2 see detail and others the
                    // clock label while unread (readed 0). Any other mode hides the item.
                    if (CommCheck.isType5(mode)) {
                        if (!isPreview && !msg.getFromUserId().equals(userId)) {
                            item.setVisibility(View.GONE);
                        } else {
                            actionId = R.string.action_message_detail;
                            key.setText(actionId);
                        }
                    } else if (CommCheck.isTypeTwo(mode)) {
                        if (CommCheck.isTypeTwo2(roleType)) {
                            actionId = R.string.action_message_detail;
                            key.setText(actionId);
                        } else {
                            actionId = msg.getReaded() == 0 ?
                                    R.string.immediately_clock : R.string.action_message_detail;
                            key.setText(actionId);
                        }
                    } else {
                        item.setVisibility(View.GONE);
                    }


                    return;
                } else if ("1055".equals(type)) {
                    String jsonStr = msg.getMsgJson();
                    ActivityData activityData;
                    int isActivitySpecial;
                    // 1055 takes isAuditor from the JSON, 0 when the JSON, the parse or the field
                    // is missing. The sender or isAuditor 1 sees check-result; others see enrolled
                    // or not-enrolled by the read flag.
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
                    // Fallback for types with no branch of their own: DISABLED shows one enroll
                    // label, ENABLED the cancel label, and any other read value returns with the
                    // key text unchanged.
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
            // Not visible: a collapsed holder inflates the item to offer the behavior parsed from
            // msg.getAction(), hiding it when the parse fails. An empty action falls through and
            // hides the item just inflated. A non-collapsed holder hides an inflated item without
            // inflating one.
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
                if (item == null) {
                    return;
                }
            }
            item.setVisibility(View.GONE);
        }
    }
    private View actionItemView;
    public View footerView;
    public View menuView;
    public TextView countView;
    public ImageButton actionButton;
    /** The row's second action, its reply button. */
    public ImageButton actionButton2;
    public ViewStub specialStub;
    public ViewStub topImgStub;
    private ViewStub cardStub;

    /**
     * Fills the commend card: creation time, group name and logo from the JSON object, falling
     * back to the message's group name, and a preview text built once and cached with
     * setParsedContent. The preview is the "to" approvers' names joined by the stop symbol within
     * 20 characters, then "..." and a link showing the total count when names were left out, then
     * the content. Text is set inside a global-layout callback, after contentText has a measured
     * height, so the line cap fits the card.
     */
    public void bindCommendItem(Context mContext, final MessageDetail msg, ClickSpan.OnSpanClickListener onSpanClickListener) {
        final View view = getCardView(true, onSpanClickListener);
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);

        Calendar c = Calendar.getInstance();
        long time = msg.getCreateTime();
        c.setTimeInMillis(time);
        final Date d = c.getTime();
        timeText.setText(TimeFormatUtil.formatDate(mContext, d));

        String logoUrl = null;
        String groupName = null;
        ActivityData data = msg.getMsgJsonObject();
        if (null != data) {
            groupName = data.getGroupName();
            logoUrl = data.getLogo();
        }

        if (StringUtil.isEmpty(groupName)) {
            groupName = msg.getGroupName();
        }
        actionText.setText(StringUtil.nullToEmpty(groupName));
        // A null or unloadable logo shows the commend background drawable as placeholder.
        ImageLoaderUtils.displayImageOrPlaceholder(backgroundImage, UrlHelper.ApiUrls.getFullUrl(logoUrl), ImageLoaderUtils.commendCardOptions, null, R.drawable.bg_card_message_list_item_commend);

        final CharSequence pct = msg.getParsedContent();
        if (null == pct) {
            List<MessageDetail.ApprovalItem> approval = msg.getApproval();
            List<MessageDetail.ApprovalItem> commends = null;
            if (Utility.isNotEmpty(approval)) {
                commends = new ArrayList<>();
                for (MessageDetail.ApprovalItem approvalItem : approval) {
                    if ("to".equals(approvalItem.getType())) {
                        commends.add(approvalItem);
                    }
                }
            }

            // Character budget for the joined names. A name is added only while the builder length
            // plus the name plus the separator stays within 20; names that do not fit are skipped
            // whole and set etcFlag, and a later shorter name may still fit. Example with
            // one-character separators and nine-character names: the first takes 10, the second
            // 20, the third would reach 30 and is left out.
            int messageListCommentMaxCharCount = 20;
            StringBuilder sb = new StringBuilder();

            int commentTotal = 0;
            String etc = null;
            int etcStartIndex = 0;
            if (null != commends && !commends.isEmpty()) {
                commentTotal = commends.size();
                String symbol = mContext.getString(R.string.symbol_stop);
                boolean allClass = true;
                int productCount = 0;
                for (MessageDetail.ApprovalItem approvalItem : commends) {
                    // allClass stays true only when every commend is a class or group;
                    // productCount counts those entries.
                    boolean allC = "class".equals(approvalItem.getPersonType()) || "group".equals(approvalItem.getPersonType());
                    if (!allC) {
                        allClass = false;
                    } else {
                        productCount++;
                    }
                }

                boolean etcFlag = false;
                int extraCount = 0;
                for (MessageDetail.ApprovalItem approvalItem : commends) {
                    String personType = approvalItem.getPersonType();
                    // An entry whose person type is "2" adds Integer.parseInt of that type, 2, to
                    // extraCount; other types add nothing.
                    if ("2".equals(personType)) {
                        try {
                            extraCount += Integer.parseInt(personType);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    if ((sb.length() + approvalItem.getPersonName().length() + symbol.length()) <= messageListCommentMaxCharCount) {
                        sb.append(symbol);
                        sb.append(approvalItem.getPersonName());
                    } else {
                        etcFlag = true;
                    }
                }
                int nameKeywordLength = symbol.length();
                // Removes the separator in front of the first name. On an empty builder
                // StringBuilder.delete clamps the end to the length and leaves it empty.
                sb.delete(0, nameKeywordLength);
                if (etcFlag) {
                    sb.append("...");
                    etcStartIndex = sb.length();

                    String extensionType = msg.getExtensionType();
                    // The count is written to extensionType when it is empty or "0", or whenever
                    // every commend is a class or group. It is commentTotal + extraCount when all
                    // are class or group, else commentTotal + extraCount - productCount. Example:
                    // 5 commends, 2 of them class, none of type "2" gives 3.
                    if (StringUtil.isEmpty(extensionType) || extensionType.equals("0") || (commentTotal == productCount)) {
                        msg.setExtensionType(String.valueOf(commentTotal == productCount ? (commentTotal + extraCount) : commentTotal + extraCount - productCount));
                    }
                    if (allClass) {
                        etc = mContext.getString(R.string.card_message_list_commend_etc_fmt_class, msg.getExtensionType());
                    } else {
                        etc = mContext.getString(R.string.card_message_list_commend_etc_fmt, msg.getExtensionType());
                    }
                    sb.append(etc);
                }
            }

            String content = msg.getContent();
            if (!StringUtil.isEmpty(content)) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(content);
            }

            CharSequence previewText = sb.toString();

            if (null != etc) {
                // The indent prefix goes in front and etcStartIndex moves by 2, so the count span
                // lands on etc only when the formatted prefix is two characters long.
                previewText = new SpannableStringBuilder(mContext.getString(R.string.two_chinese_space, "") + previewText);
                etcStartIndex += 2;
                ClickSpan clickSpan = new ClickSpan(msg);
                int color = mContext.getResources().getColor(R.color.link_text);
                UserInfo info = UserInfo.getInstance();
                // A user-set link color replaces the default link color for the count link.
                if (null != info && !StringUtil.isEmpty(info.getLinkColor())) {
                    color = info.resolveLinkColor(mContext);
                }
                clickSpan.setColor(color);
                ((SpannableStringBuilder) previewText).setSpan(clickSpan, etcStartIndex, etcStartIndex + etc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            final CharSequence parsedText = EmojiSpanHelper.getInstance(mContext).parse(previewText, 0, EmojiSpanHelper.FaceParserFactory.getFaceSize(mContext));
            msg.setParsedContent(parsedText);

            final String etc1 = etc;
            // The listener computes how many whole lines fit the measured height and caps maxLines
            // to that; example: height 120 px and line height 40 px give 3. One line is centred;
            // more lines are left-aligned, with the indent prefix added again in front when a
            // count link exists. It removes itself after the first run.
            contentText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int hei = contentText.getMeasuredHeight();
                    int lineHei = contentText.getLineHeight();
                    int lineCount = (int) Math.floor(hei / lineHei);

                    contentText.setMaxLines(lineCount);
                    if (contentText.getLineCount() == 1) {
                        contentText.setText(parsedText);
                        contentText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    } else {
                        if (StringUtil.isBlank(etc1)) {
                            contentText.setText(parsedText);
                        } else {
                            contentText.setText(new SpannableStringBuilder(mContext.getString(R.string.two_chinese_space, "")).append(parsedText));
                        }
                        contentText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                    contentText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        } else {
            // With cached text the same fit is run and both cases set pct; only the gravity
            // differs.
            contentText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int hei = contentText.getMeasuredHeight();
                    int lineHei = contentText.getLineHeight();
                    int lineCount = (int) Math.floor(hei / lineHei);

                    contentText.setMaxLines(lineCount);
                    if (contentText.getLineCount() == 1) {
                        contentText.setText(pct);
                        contentText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    } else {
                        contentText.setText(pct);
                        contentText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                    contentText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
    }

    /**
     * Lets a caller hide the card without inflating it; needShow true builds it through
     * bindCommendItem.
     */
    public void bindCommendItemOptional(Context mContext, MessageDetail msg, ClickSpan.OnSpanClickListener onSpanClickListener, boolean needShow) {
        if (needShow) {
            bindCommendItem(mContext, msg, onSpanClickListener);
        } else {
            View view = getCardView(false, null);
            if (null == view) {
                return;
            }
            view.setVisibility(View.GONE);
        }
    }

    /**
     * 绑定关键字
     *
     * @param msg 消息实体
     */
    public void bindKeyWords(Context mContext, MessageDetail msg, String sType, View.OnClickListener onClickListener) {
        final String type = msg.getType();
        // Keywords show only for type 1181 when sType is not "5".
        final boolean ks = "5".equals(sType);

        boolean vis = !ks
                && "1181".equals(type);
        if (vis) {
            final FlowLayout keyWordsView = getFlowLayout(true);
            if (null == keyWordsView) {
                return;
            }
            String msgJson = msg.getMsgJson();
            if (StringUtil.isEmpty(msgJson)) {
                keyWordsView.setVisibility(View.GONE);
                return;
            }
            ActivityData data = ActivityData.parse(msgJson);
            if (null == data) {
                keyWordsView.setVisibility(View.GONE);
                return;
            }
            List<String> keyWords = data.getKeyWords();
            if (keyWords == null || keyWords.isEmpty()) {
                keyWordsView.setVisibility(View.GONE);
                return;
            }

            keyWordsView.setVisibility(View.VISIBLE);
            // Chips from the previous message on this row are removed first. Each non-empty
            // keyword becomes a chip inflated from card_key_word_item_view and tagged with the
            // keyword and the message, so one listener serves all chips; empty keywords are
            // skipped.
            keyWordsView.removeAllViews();
            for (String item : keyWords) {
                if (StringUtil.isEmpty(item)) {
                    continue;
                }
                TextView view = (TextView) LayoutInflater.from(mContext).inflate(R.layout.card_key_word_item_view, keyWordsView, false);
                view.setText(item);
                view.setOnClickListener(onClickListener);
                view.setTag(R.id.key_word_id, item);
                view.setTag(R.id.tag_message_id, msg);
                keyWordsView.addView(view);
            }
        } else {
            final FlowLayout keyWordsView = getFlowLayout(false);
            if (null != keyWordsView) {
                keyWordsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * bindVisitContent
     *
     * @param context                context
     * @param message                message
     * @param userId                 user
     * @param onClickListener        listener
     * @param needVisitContentAction whether the visit content action is wanted
     */
    public void bindVisitContent(Context context, MessageDetail message, String userId, View.OnClickListener onClickListener, boolean needVisitContentAction) {
        final int localStatus = message.getLocalStatus();
        final String type = message.getType();
        final String msgType = message.getMsgType();
        final String fromUserId = message.getFromUserId();
        final int readed = message.getReaded();

        // The visit action shows only for 1033 with msgType "2", a local status other than -14,
        // -12 and -13, the caller's flag set, and a viewer who is the sender or has read the
        // message.
        boolean enabled = -14 != localStatus
                && -12 != localStatus
                && -13 != localStatus
                && needVisitContentAction;
        boolean b1033 = enabled
                && "1033".equals(type)
                && "2".equals(msgType);
        boolean vis = b1033
                && (StringUtil.isEqual(fromUserId, userId) || readed == Constants.ToggleFlag.ENABLED.intValue());

        if (vis) {
            final View visitView = getActionItemView(true);
            if (null == visitView) {
                return;
            }
            final TextView textView = getKeyText(true);
            if (null == textView) {
                return;
            }
            visitView.setVisibility(View.VISIBLE);
            visitView.setTag(message);
            // A second tag keyed by tag_type carries the type beside the message tag, so the
            // listener can read either.
            visitView.setTag(R.id.tag_type, type);

            visitView.setOnClickListener(onClickListener);
            // Fresh layout params are built on every bind, so margins from an earlier message
            // never carry over.
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // The sender sees the view label once read and the visit label before. An empty
            // extension gives no top margin and the sign background; a set extension gives the
            // standard top margin and the action background. Other viewers always get the margin,
            // the action background and the view label. actionItemView2 is the same view as
            // visitView.
            if (StringUtil.isEqual(fromUserId, userId)) {
                if (Constants.ToggleFlag.ENABLED.intValue() == readed) {
                    textView.setText(R.string.view_visit_content);
                } else {
                    textView.setText(R.string.visit_content);
                }

                if (StringUtil.isEmpty(message.getExtension())) {
                    layout.setMargins(0, 0, 0, 0);
                    UIAction.setBackgroundKeepPadding(actionItemView2, R.drawable.bg_sign_action_item);
                } else {
                    layout.setMargins(0, context.getResources().getDimensionPixelOffset(
                            R.dimen.card_multi_full_width_images_item_margin_top), 0, 0);
                    UIAction.setBackgroundKeepPadding(actionItemView2, R.drawable.bg_card_action_item);
                }

            } else {
                layout.setMargins(0, context.getResources().getDimensionPixelOffset(
                        R.dimen.card_multi_full_width_images_item_margin_top), 0, 0);
                UIAction.setBackgroundKeepPadding(actionItemView2, R.drawable.bg_card_action_item);
                textView.setText(R.string.view_visit_content);
            }

            actionItemView2.setLayoutParams(layout);
        } else {
            final View visitView = getActionItemView(false);
            if (null == visitView) {
                return;
            }
            visitView.setVisibility(View.GONE);
        }
    }

    /**
     * 绑定标题
     *
     * @param onClickListener listener
     */
    public void bindTitleItem(Context mContext, MessageDetail msg, String appName, String filterString, View.OnClickListener onClickListener) {
        final String type = msg.getType();
        String tag = null;
        String nameType;
        boolean singleLine = true;

        nameText.setVisibility(View.VISIBLE);
        // The tag records which style, title or sender name, was last applied, so colors and sizes
        // are redone only when a recycled row changes kind.
        tag = (String) nameText.getTag(R.id.tag_item_view_type);
        if (MessageManager.isSpecialNotifyType(type)) {
            nameType = "title";
        } else {
            nameType = "fromUserName";
        }
        Resources r = mContext.getResources();
        if (null == tag || !tag.equals(nameType)) {
            if ("title".equals(nameType) || "appName".equals(nameType)) {
                nameText.setTextColor(r.getColor(R.color.first_text_color));
                nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.ts_36));
            } else {
                int color = r.getColor(R.color.link_text);
                UserInfo info = UserInfo.getInstance();
                if (null != info && !StringUtil.isEmpty(info.getLinkColor())) {
                    color = info.resolveLinkColor(mContext);
                }
                nameText.setTextColor(color);
                nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getDimension(R.dimen.ts_30));
            }
            nameText.setTag(R.id.tag_item_view_type, nameType);
        }

        // 如果收到的是通知消息，不显示from name，消息内容直接显示
        if (MessageManager.isSpecialNotifyType(type)
                || ("1161".equals(type) && !msg.isInterface())
                || ("1163".equals(type) && !msg.isInterface())
                || "1170".equals(type)
                || ("1177".equals(type) && !msg.isInterface())
                || "1048".equals(type)
        ) {
            String from = null;
            if ("1161".equals(type) || "1163".equals(type)) {
                // 1161 and 1163 show extensionType; 1170 leaves the name invisible without
                // changing its text; 1177 shows the business name; 1048 the sender name; the rest
                // the title.
                from = msg.getExtensionType();
            } else if ("1170".equals(type)) {
                // 不显示标题
                nameText.setVisibility(View.INVISIBLE);
            } else if ("1177".equals(type)
                    || "1194".equals(type)) {
                from = msg.getBusinessName();
            } else if ("1048".equals(type)) {
                from = msg.getFromUserName();
            } else {
                from = msg.getTitle();
            }

            if (!"1170".equals(type)) {
                nameText.setText(StringUtil.nullToEmpty(from));
            }
            nameText.setClickable(false);
            singleLine = false;
        } else {
            if ("appName".equals(nameType)) {
                nameText.setText(StringUtil.nullToEmpty(appName));
            } else {
                String fromName = msg.getFromUserName();
                if ("1193".equals(type)) {
                    // For an anonymous 1193 the sender name becomes the evaluate label. A
                    // non-empty JSON must parse to a non-null object, since getIsAnonymous is
                    // called on it directly.
                    String msgJson = msg.getMsgJson();
                    if (!StringUtil.isEmpty(msgJson)) {
                        ActivityData data = ActivityData.parse(msgJson);
                        String isAnonymous = data.getIsAnonymous();
                        if (StringUtil.isEqual(isAnonymous, "1")) {
                            fromName = mContext.getString(R.string.evaluate);
                        }
                    }
                }

                StringBuilder sb = null;
                // For 1171 class and campus names follow the sender, each with a leading space,
                // and are colored second_text_color from the end of the sender name. Example:
                // sender "Li", class "C1" gives "Li C1" with " C1" grey.
                if ("1171".equals(type)) {
                    String msgJson = msg.getMsgJson();
                    if (!StringUtil.isEmpty(msgJson)) {
                        ActivityData data = ActivityData.parse(msgJson);
                        if (null != data) {
                            sb = new StringBuilder();
                            String className = data.getClassName();
                            if (!StringUtil.isEmpty(className)) {
                                sb.append(" ");
                                sb.append(className);
                            }
                            String campusName = data.getCampusName();
                            if (!StringUtil.isEmpty(campusName)) {
                                sb.append(" ");
                                sb.append(campusName);
                            }
                        }
                    }
                }
                if (sb != null && sb.length() > 0) {
                    final String fn = StringUtil.nullToEmpty(fromName) + sb.toString();
                    SpannableStringBuilder builder = new SpannableStringBuilder(fn);
                    int end = 0;
                    if (!StringUtil.isEmpty(fromName)) {
                        end = fromName.length();
                    }
                    ForegroundColorSpan color = new ForegroundColorSpan(mContext.getResources().getColor(R.color.second_text_color));
                    builder.setSpan(color, end, fn.length(), Spanned.SPAN_INTERMEDIATE);
                    nameText.setText(builder);
                } else {
                    nameText.setText(StringUtil.nullToEmpty(fromName));
                }
                nameText.setClickable(true);
                nameText.setOnClickListener(onClickListener);
            }
        }

        // A group signature in the JSON replaces whatever name was set above, for every type
        // except 1006.
        ActivityData data = msg.getMsgJsonObject();
        if (null != data) {
            if (null != data.signature && !"1006".equals(type)) {
                ActivityData.GroupSignature gs = data.signature;
                nameText.setText(gs.groupName);
            }
        }

        // Single-line mode is restored on every bind because the branch above may have turned it
        // off for the previous message on this row.
        if (!singleLine) {
            nameText.setSingleLine(false);
            nameText.setMaxLines(2);
        } else {
            nameText.setSingleLine(true);
        }
    }

    /**
     * bindSummary
     *
     * @param show show status
     */
    public void bindSummary(Context mContext, MessageDetail msg, boolean show, String title, View.OnClickListener onClickListener) {
        // 显示汇总
        if (null == businessNameText) {
            return;
        }

        final String type = msg.getType();
        // Hidden when not requested or for special notify types.
        if (!show || MessageManager.isSpecialNotifyType(type)) {
            businessNameText.setVisibility(View.GONE);
        } else {
            // The summary is built once per message and cached with setConvertBusinessName; later
            // binds reuse it even if title differs.
            String businessName = msg.getConvertBusinessName();
            if (null == businessName) {
                if (null == title) {
                    title = msg.getBusinessName();
                }

                // For 1002 the message title is followed by title; title falls back to the
                // business name when the caller passes null.
                if ("1002".equals(type)) {
                    businessName = String.format("%s%s", StringUtil.nullToEmpty(msg.getTitle()), title != null ? title : "");
                } else if ("1039".equals(type)
                        || "1033".equals(type)
                        || "1235".equals(type)) {
                    String t = msg.getTitle();
                    if (null != t) {
                        t = t.trim();
                        if (t.length() > 0) {
                            businessName = t;
                        }
                    }
                } else if ("1079".equals(type)
                        || "1094".equals(type)
                        || "1102".equals(type)
                        || "1111".equals(type)
                        || "1117".equals(type)
                        || "1185".equals(type)
                        || "121201".equals(type)
                        || "1011".equals(type)
                        || Utility.isOnlineCourseCode(type)) {
                    // Listed types join the category name and the business name.
                    businessName = StringUtil.concat(msg.getCategoryName(), StringUtil.nullToEmpty(msg.getBusinessName()));
                } else if ("1234".equals(type)
                        || "1142".equals(type)
                        || "1016".equals(type)
                        || "130501".equals(type)
                        || "1170".equals(type)) {
                    businessName = msg.getBusinessName();
                }

                if (null == businessName) {
                    businessName = title;
                }

                // Except for 1011 and 1016, the text is trimmed and wrapped in the title format
                // when the sender name is non-empty and the trimmed text is not empty.
                if (null != businessName && isNotExcluded(msg)) {
                    businessName = businessName.trim();
                    if (!StringUtil.isEmpty(msg.getFromUserName()) && businessName.length() > 0) {
                        businessName = mContext.getString(R.string.title_fmt_str, businessName);
                    }
                }

                // An empty string is cached in place of null, so the next bind returns at the
                // cache check instead of rebuilding.
                if (null == businessName) {
                    businessName = "";
                }
                msg.setConvertBusinessName(businessName);
            }
            businessNameText.setVisibility(View.VISIBLE);
            businessNameText.setText(businessName);
            businessNameText.setOnClickListener(onClickListener);
        }
    }

    private TextView alertStatusText;

    public ViewStub extraStub;

    private TextView badgeView;

    public ViewStub approvalStub2;

    private ClickSpan.OnSpanClickListener attachmentBinder;

    /**
     * 为单行显示消息列表提供字符数
     * @param context 上下文
     * @param groupId 群组id
     * @param m 消息记录
     * @param maxLines 允许的最多行数
     */
    public void bindContent(Context context, String groupId, MessageDetail m, int maxLines, boolean loadCache) {
        final String msgStyle = m.getType();
        // Only 1161 and 1163 use the fitted content. 115002 shows a book line from the extension,
        // and every other type hides the content and the badge.
        if (!"1163".equals(msgStyle) && !"1161".equals(msgStyle)) {
            if (!"115002".equals(msgStyle)) {
                contentTextView.setVisibility(View.GONE);
                if (badgeView == null) {
                    return;
                }
                badgeView.setVisibility(View.GONE);
                return;
            }
            String extension = m.getExtension();
            if (!StringUtils.isEmpty(extension)) {
                final BookData.Book book = BookData.Book.parseJson(extension);
                if (book != null) {
                    contentTextView.setVisibility(View.VISIBLE);
                    contentTextView.setText(context.getString(R.string.v_book_alms_fmt,
                            book.getName(), book.getAuthor(), book.getBookConcern()));
                    return;
                }
            }
            contentTextView.setVisibility(View.GONE);
        } else {
            // loadCount is the per-line unit count saved for this group times maxLines, rounded
            // up; example: 12.5 saved per line and 3 lines give ceil(37.5) = 38. A zero count
            // means nothing is saved yet and the measuring path below runs.
            int loadCount = (int) Math.ceil(UserPrefsCache.loadSingleLineFloatCount(context, groupId) * maxLines);
            if (loadCount > 0){
                String content = StringUtils.getParsedText(m.getContent());
                if (StringUtils.isEmpty(content)) {
                    contentTextView.setText("");
                } else {
                    // Content of at least loadCount units, as Utility.getByteLength counts them,
                    // has its first loadCount units shown. Exactly loadCount hides the badge;
                    // longer content sends the text from loadCount + 1 onward to the badge.
                    if (Utility.getByteLength(content) >= loadCount){
                        contentTextView.setVisibility(View.VISIBLE);
                        contentTextView.setText(Utility.truncateText(content, 0, loadCount));
                        contentTextView.setMaxLines(maxLines);

                        if (loadCount >= Utility.getByteLength(content)) {
                            badgeView.setVisibility(View.GONE);
                            return;
                        }

                        String text = Utility.truncateText(content, loadCount + 1, Utility.getByteLength(content));
                        if (!StringUtils.isEmpty(text)){
                            badgeView.setText(text);
                            badgeView.setVisibility(View.VISIBLE);
                            return;
                        }
                    } else {
                        contentTextView.setText(content);
                    }
                }
                badgeView.setVisibility(View.GONE);
            } else {
                // No saved count: all the text is shown first, and the code below cuts it at the
                // start of line maxLines once it has been laid out.
                contentTextView.setVisibility(View.VISIBLE);
                contentTextView.setText(StringUtils.getParsedText(m.getContent()));
                if (maxLines > 0) {
                    if (loadCache) {
                        // With loadCache the measurement waits 200 ms; without it, it waits for
                        // the next global layout.
                        contentTextView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (contentTextView.getLineCount() > maxLines) {
                                    int lineEnd = contentTextView.getLayout().getLineStart(maxLines);
                                    String text = contentTextView.getText().toString();
                                    contentTextView.setText(text.substring(0, lineEnd));
                                    // The count per line is saved only when none exists or it is
                                    // larger than the saved one. Example: 60 units over 3 lines
                                    // saves 20.0 unless a larger value is already stored.
                                    float wordCount = Utility.getByteLength(contentTextView.getText()) / (float) maxLines;
                                    float oldCount = UserPrefsCache.loadSingleLineFloatCount(context, groupId);
                                    if (oldCount == 0 || oldCount < wordCount) {
                                        UserPrefsCache.saveSingleLineFloatCount(context, groupId, wordCount);
                                    }

                                    // Text past the cut goes to the badge; nothing past it hides
                                    // the badge.
                                    if (lineEnd < (text.length())) {
                                        text = text.substring(lineEnd);
                                        if (!StringUtils.isEmpty(text)) {
                                            badgeView.setText(text);
                                            badgeView.setVisibility(View.VISIBLE);
                                            return;
                                        }
                                    }
                                } else if (badgeView == null) {
                                    return;
                                }
                                badgeView.setVisibility(View.GONE);
                            }
                        }, 200);
                    } else {
                        contentTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (contentTextView.getLineCount() > maxLines) {
                                    int lineEnd = contentTextView.getLayout().getLineStart(maxLines);
                                    String text = contentTextView.getText().toString();
                                    contentTextView.setText(text.substring(0, lineEnd));
                                    float wordCount = Utility.getByteLength(contentTextView.getText()) / (float) maxLines;
                                    float oldCount = UserPrefsCache.loadSingleLineFloatCount(context, groupId);
                                    if (oldCount == 0 || oldCount < wordCount) {
                                        UserPrefsCache.saveSingleLineFloatCount(context, groupId, wordCount);
                                    }

                                    if (lineEnd < (text.length())) {
                                        text = text.substring(lineEnd);
                                        if (!StringUtils.isEmpty(text)) {
                                            badgeView.setText(text);
                                            badgeView.setVisibility(View.VISIBLE);
                                        } else {
                                            badgeView.setVisibility(View.GONE);
                                        }
                                    } else {
                                        badgeView.setVisibility(View.GONE);
                                    }
                                } else if (badgeView != null) {
                                    badgeView.setVisibility(View.GONE);
                                }
                                // Removed after one run so later layouts of the row do not cut the
                                // text again.
                                contentTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * 绑定副标题
     * @param m 消息记录
     */
    public void bindSubtitle(Context context, String type, MessageDetail m, MentionUtils.MentionSpan.MentionClickListener atClickListener) {
        final String msgStyle = m.getType();
        // 1269 and every type after the inner parenthesis qualify whatever type is; the types
        // inside the parenthesis qualify only when type is not "5".
        boolean process = "1269".equals(msgStyle)
                || (!"5".equals(type) && ("1006".equals(msgStyle) || "1020".equals(msgStyle) || "1040".equals(msgStyle)
                || "url".equals(m.getMsgType()) || "1047".equals(msgStyle) || "1021".equals(msgStyle)
                || "1075".equals(msgStyle) || "1077".equals(msgStyle) || "1062".equals(msgStyle)))
                || "1080".equals(msgStyle) || "1087".equals(msgStyle) || "1088".equals(msgStyle)
                || "1082".equals(msgStyle) || "1093".equals(msgStyle) || "1094".equals(msgStyle)
                || "1111".equals(msgStyle) || "1126".equals(msgStyle) || "1069".equals(msgStyle) || "1186".equals(msgStyle) || "1157".equals(msgStyle)
                || "10029".equals(msgStyle) || "1158".equals(msgStyle) || "1159".equals(msgStyle) || "1159".equals(msgStyle) || "1055".equals(msgStyle);

        if (process) {
            String subtitle = m.getTitle();
            // 1021 uses the period name from the extension, and an empty string when the extension
            // or period is missing.
            if ("1021".equals(msgStyle)) {
                String extraData = m.getExtension();
                if (!StringUtils.isEmpty(extraData)) {
                    PeriodInfo info = PeriodInfo.parseJson(extraData);
                    if (info != null) {
                        subtitle = info.getName();
                    } else {
                        subtitle = "";
                    }
                } else {
                    subtitle = "";
                }
            } else if ("1077".equals(msgStyle) || "1079".equals(msgStyle)) {
                // 1077 gets the category name as a prefix when it is set.
                String categoryName = m.getCategoryName();
                if (!StringUtils.isEmpty(categoryName)) {
                    subtitle = String.format("%1$s：%2$s", categoryName, StringUtils.getParsedText(subtitle));
                }
            }
            // The subtitle text is parsed for @ mentions; an empty subtitle hides the view.
            TextView atNameView = getAtNameView(true, atClickListener);
            if (ViewUtil.isNotNull(atNameView)) {
                atNameView.setVisibility(StringUtils.isNotEmpty(subtitle) ? View.VISIBLE : View.GONE);
                if (StringUtils.isNotEmpty(subtitle)) {
                    atNameView.setText(MentionUtils.parseMentions(context, subtitle));
                }
            }
        } else {
            TextView atNameView = getAtNameView(false, atClickListener);
            if (atNameView != null) {
                atNameView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 延迟调用对列表项中对内容描述的初始化。
     * 内容可用的行数为 7 减去 contentText 的行数。
     * @param context 上下文
     * @param groupId 此消息所在的群
     * @param msg 消息
     * @param loadCache 是否需要读取并保存缓存
     */
    public void bindContentDeferred(final Context context,
                                    final String groupId, final MessageDetail msg, final boolean loadCache) {
        // Returns at once when the row has no content text view, so bindContent never runs without
        // one.
        if(contentTextView == null) {
            return;
        }
        if (contentText != null) {
            // post runs after contentText has laid out, so getLineCount reflects the current text;
            // example: 2 lines leave 5 for bindContent.
            contentText.post(new Runnable() {
                @Override
                public void run() {
                    int mMaxLines = contentText.getLineCount();
                    bindContent(context, groupId, msg, 7 - mMaxLines, loadCache);
                }
            });
        } else {
            bindContent(context, groupId, msg, 7, loadCache);
        }
    }

    /**
     * 给消息列表项的展开文本赋值
     * @param fragment 显示消息列表的fragment
     * @param m 消息1
     * @param context 上下文
     * @param defaultTextSize 文本尺寸
     * @param topicListener 点击"#...#"监听器
     * @param atListener "@"监听器
     * @param expandListener 展开文本的监听器
     * @param rememberExpandMsgIds 需要记忆的展开id
     * @param keyWords 搜索关键词
     * @param expandable 是否可以展开.
     * @param l 点击事件
     * @param maxLines 最大显示行数
     * @param keyWordSource 内容格式化器. 如果不为null, 则用它生成显示的内容.
     * @param color 文本颜色 @see R.color.***
     * @param fromWhere 消息来自哪里
     */
    public void bindExpandableText(Fragment fragment, MessageDetail m,
                                   Context context, int defaultTextSize,
                                   TopicSpans.TopicClickableSpan.OnTopicClickListener topicListener,
                                   MentionUtils.MentionSpan.MentionClickListener atListener,
                                   ExpandTextLayout.ExpandCallback expandListener,
                                   ArrayList<String> rememberExpandMsgIds, String keyWords, boolean expandable, View.OnClickListener l,
                                   int maxLines, final TextFormatter keyWordSource, int color, String fromWhere) {
        final String type = m.getType();
        // 1048 and 132501 never show expandable text.
        boolean process = !"1048".equals(type) && !"132501".equals(type);
        if (process) {
            String content = formatContent(context, m, keyWords, keyWordSource);
            // An empty result from formatContent is treated like an excluded type and hides the
            // section.
            if (content == null || content.length() <= 0) {
                process = false;
            } else {
                final ExpandTextLayout expandTextView = getExpandText(true, topicListener, atListener, expandListener, expandable, maxLines, context, fromWhere);

                if(expandTextView == null) {
                    return;
                }

                // Type 1011 gets no expand toggle; the copy action copies the raw content, not the
                // formatted text.
                expandTextView.setShowToggle(!"1011".equals(type));
                expandTextView.setCopyContent(m.getContent());

                expandTextView.setOnClickListener(l);
                expandTextView.getTextView().setOnClickListener(l);
                // The fragment sits in a WeakReference on the tag, so the recycled view does not
                // keep it reachable.
                expandTextView.getTextView().setTag(R.id.tag_fragment, fragment != null ? new WeakReference<Fragment>(fragment) : null);

                expandTextView.setRememberExpandMsgIds(rememberExpandMsgIds);
                expandTextView.getTextView().setTag(R.id.tag_message_id, m);
                // Spans are parsed once per message and cached with setParsedContent; the per-type
                // rewrites below run on every bind on top of the cached value.
                CharSequence parsedContent = m.getParsedContent();
                if (parsedContent == null) {
                    if (keyWordSource != null) {
                        parsedContent = keyWordSource.format2(m, content);
                    } else {
                        final boolean isSpecialType = MessageManager.isSpecialNotifyType(m.getType());
                        content = Utility.removeEmojiTags(content);
                        if (isSpecialType) {
                            // Special notify types collapse runs of newlines into one before
                            // trimming.
                            parsedContent = content.replaceAll("\n+", "\n").trim();
                        } else {
                            parsedContent = content.trim();
                        }
                    }

                    parsedContent = TextSpanHelper.applySpans(context, parsedContent);
                    // Evaluation types 1005, 126401 and 114401 parse with the message id; other
                    // types without it.
                    if ("1005".equals(type) || "126401".equals(type) || "114401".equals(type)) {
                        parsedContent = Utility.parseDisplayTextForMessage(context, parsedContent, m.getMsgId(),
                                defaultTextSize);
                    } else {
                        parsedContent = Utility.parseDisplayText(context, parsedContent, defaultTextSize);
                    }
                    m.setParsedContent(parsedContent);
                }

                // 1181 turns carriage returns into newlines; the result is a plain String,
                // dropping any spans.
                if ("1181".equals(type) && !StringUtils.isEmpty(parsedContent.toString()) && parsedContent.toString().contains("\r")) {
                    parsedContent = parsedContent.toString().replaceAll("\\r", "\n");
                } else if ("108501".equals(type) || "106501".equals(type) || "1104".equals(type) || "1287".equals(type) || "1291".equals(type)) {
                    // Contract types get the client and channel header from buildContractText,
                    // which for 108501 edits the builder it is given.
                    parsedContent = buildContractText(context, parsedContent, type, m);
                } else if ("120903".equals(type) && StringUtils.isNotEmpty(m.getTitle())) {
                    parsedContent = context.getString(R.string.panorama_moment_content_fmt, m.getTitle(), parsedContent);
                } else if ("120901".equals(type) && StringUtils.isNotEmpty(m.getTitle())) {
                    parsedContent = context.getString(R.string.panorama_moment_content_fmt, m.getTitle(), parsedContent);
                } else if ("1265".equals(type) && StringUtils.isNotEmpty(m.getTitle())) {
                    parsedContent = m.getTitle() + "\n" + parsedContent;
                } else if ("1266".equals(type) && ContractDetail.parse(m.getExtension()) != null) {
                    // For 1266 the contract summary is built: agent, client and project lines when
                    // present, a price-and-discount line as a ClickSpan carrying the contract
                    // detail and attachmentBinder, then the special-clause line from the content.
                    // The detail is parsed again for use, and the group number is set on it so the
                    // span's handler can read it.
                    ContractDetail detail = ContractDetail.parse(m.getExtension());
                    detail.messageGroupNumber = m.getGroupNumber();
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    if (StringUtils.isNotEmpty(detail.getAgentName())) {
                        sb.append(context.getString(R.string.agent_name_fmt, detail.getAgentName()));
                        sb.append("\n");
                    }
                    if (StringUtils.isNotEmpty(detail.getClientName())) {
                        sb.append(context.getString(R.string.client_name_fmt, detail.getClientName()));
                        sb.append("\n");
                    }
                    if (StringUtils.isNotEmpty(detail.getProjectName())) {
                        sb.append(context.getString(R.string.project_name_fmt, detail.getProjectName()));
                        sb.append("\n");
                    }
                    SpannableString string = new SpannableString(context.getString(R.string.yuan_and_discount_fmt,
                            detail.requestPrice, detail.discount));
                    string.setSpan(new ClickSpan(detail, attachmentBinder), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.append(string);
                    sb.append("\n");
                    sb.append(context.getString(R.string.special_clause_name_fmt, m.getContent()));
                    parsedContent = sb;
                }

                // 设置视图中的数据
                expandTextView.setContent(m.getMsgId(), parsedContent);

                // Integer.MAX_VALUE means keep the current color; the shorter overload passes it.
                if (color != Integer.MAX_VALUE) {
                    expandTextView.setTextColor(context.getResources().getColor(color));
                }

                // A 1016 message whose final text is empty hides the view; every other type shows
                // it.
                final int visibility = "1016".equals(type)
                        && (parsedContent == null || parsedContent.length() == 0)
                        ? View.GONE : View.VISIBLE;
                expandTextView.setVisibility(visibility);
            }
        }

        if (!process) {
            // The hide path passes create false, so the remaining arguments are not used.
            LinearLayout expandTextView = getExpandText(false, null, null, null, false, 7, context, fromWhere);
            if (expandTextView != null) {
                expandTextView.setVisibility(View.GONE);
            }
        }
    }

    public interface KeywordSource {
        String[] getKeywords(MessageDetail msg, String text);
    }

    /**
     * 给消息列表项的展开文本赋值, 使用默认文本颜色
     * @param fragment 显示消息列表的fragment
     * @param m 消息1
     * @param context 上下文
     * @param textSize 文本尺寸
     * @param topicListener 点击"#...#"监听器
     * @param atListener "@"监听器
     * @param expandListener 展开文本的监听器
     * @param rememberExpandMsgIds 需要记忆的展开id
     * @param keyWords 搜索关键词
     * @param expandable 是否可以展开.
     * @param l 点击事件
     * @param maxLines 最大显示行数
     * @param keyWordSource 内容格式化器. 如果不为null, 则用它生成显示的内容.
     * @param fromWhere 消息来自哪里
     */
    public void bindExpandableText(Fragment fragment, MessageDetail m,
                                   Context context,int textSize,
                                   TopicSpans.TopicClickableSpan.OnTopicClickListener topicListener,
                                   MentionUtils.MentionSpan.MentionClickListener atListener,
                                   ExpandTextLayout.ExpandCallback expandListener,
                                   ArrayList<String> rememberExpandMsgIds, String keyWords, boolean expandable, View.OnClickListener l,
                                   int maxLines, final TextFormatter keyWordSource, String fromWhere) {
        // Delegates with Integer.MAX_VALUE as color so the text keeps its current color.
        bindExpandableText(fragment,m,context,textSize,topicListener,atListener,expandListener,
                rememberExpandMsgIds,keyWords,expandable,l,maxLines,keyWordSource,Integer.MAX_VALUE, fromWhere);
    }

    /**
     * 绑定加入按钮的事件
     * @param msg 消息
     * @param context 上下文
     */
    public void bindJoinButton(MessageDetail msg, Context context, View.OnClickListener l) {
        final String type = msg.getType();
        // Join counts show only for 1007, 1018 and 1013.
        boolean process = "1007".equals(type) || "1018".equals(type)
                || "1013".equals(type);

        if (process) {
            int count = getQuestionScore(msg);
            // A positive join count shows the count, with the answer wording for 1007; the count
            // is tapped through l with the message as tag.
            if (count > 0) {
                bottomActionView.setVisibility(View.VISIBLE);
                iconView2.setVisibility(View.GONE);
                countView.setVisibility(View.VISIBLE);
                if ("1007".equals(type)) {
                    countView.setText(context.getString(R.string.answer_join_title_fmt, count));
                } else {
                    countView.setText(context.getString(R.string.join_title_fmt, count));
                }
                countView.setOnClickListener(l);
                countView.setTag(msg);
            } else {
                // bottomActionView hides only when the like button is hidden too, so the like
                // button keeps its row.
                if (actionButton.getVisibility() == View.GONE) {
                    bottomActionView.setVisibility(View.GONE);
                }

                iconView2.setVisibility(View.GONE);
                countView.setVisibility(View.GONE);
                countView.setClickable(false);
            }
        } else {
            if (actionButton.getVisibility() == View.GONE) {
                bottomActionView.setVisibility(View.GONE);
            }

            iconView2.setVisibility(View.GONE);
            countView.setVisibility(View.GONE);
        }
    }

    /**
     * 给消息列表的消息示格绑定可点击视图
     * @param m 消息
     * @param l 点击事件
     */
    public void bindClickableView(MessageDetail m, View.OnClickListener l) {
        final String type = m.getType();
        // Only type 1071 shows the greeting card; its inner button's listener is set at inflation
        // only.
        if ("1071".equals(type)) {
            View v = getGreetingCardView(true, l);
            if (v == null) {
                return;
            }
            v.setVisibility(View.VISIBLE);
            v.setTag(m);
        } else {
            View v = getGreetingCardView(false, (View.OnClickListener) null);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 绑定附件
     * @param m 消息
     * @param valueGetter 获取值
     * @param inflatedStubs 以inflated的ViewStub
     * @param itemClickListener listener
     */
    public void bindAttachments(MessageDetail m, AttachmentsView.ValueGetter valueGetter, ArrayList<View> inflatedStubs,
                                AttachmentsView.AttachmentClickListener itemClickListener, boolean checkAttachment,
                                VideoView.VideoClickListener videoClickLister, String fromWhere) {
        ArrayList<Attachment> attachments = m.getAttachments();
        ArrayList<Attachment> videoAttachment = null;

        // Without checkAttachment, 1278 keeps only photo attachments; with no photos the list
        // becomes null and the view hides.
        if(!checkAttachment) {
            if ("1278".equals(m.getType())) {
                if(attachments != null && !attachments.isEmpty()) {
                    ArrayList<Attachment> photos = null;
                    for(Attachment a : attachments) {
                        if("photo".equals(a.getType())) {
                            if (photos == null) {
                                photos = new ArrayList<Attachment>();
                            }
                            photos.add(a);
                        }
                    }

                    attachments = photos;
                }
            }
        } else {
            // With checkAttachment the attachments are split: video type, mp4 extra, or url type
            // with video or audio extra go to the video view; the rest to the attachments view.
            // Example: [photo, mp4, file] gives [photo, file] and [mp4].
            if(attachments != null && !attachments.isEmpty()) {
                ArrayList<Attachment> list = null;
                ArrayList<Attachment> videos = null;
                for(Attachment attachment : attachments) {
                    if(!("video".equals(attachment.getType()) || "mp4".equals(attachment.getExtra()) ||
                            ("url".equals(attachment.getType()) && ( "video".equals(attachment.getExtra()) || "audio".equals(attachment.getExtra()) )))) {
                        if(list == null) {
                            list = new ArrayList<Attachment>();
                        }
                        list.add(attachment);
                    } else {
                        if(videos == null) {
                            videos = new ArrayList<Attachment>();
                        }
                        videos.add(attachment);
                    }
                }

                attachments = list;
                videoAttachment = videos;
            }
        }

        if(attachments != null && !attachments.isEmpty()) {
            AttachmentsView attachmentsView = getAttachmentsView(true, inflatedStubs);
            if (attachmentsView != null) {
                attachmentsView.setValueGetter(valueGetter);
                attachmentsView.setOnClickListener(itemClickListener);
                int status = m.getLocalStatus();
                // Local status -13 or -12 is passed to bindItems as a flag.
                attachmentsView.bindItems(m, attachments, status == -13 || status == -12);
                attachmentsView.setVisibility(View.VISIBLE);
            }
        } else {
            LinearLayout ll = getAttachmentsView(false, (ArrayList<View>) null);
            if (ll != null) {
                ll.setVisibility(View.GONE);
            }
        }

        if (videoAttachment != null && !videoAttachment.isEmpty()) {
            VideoView videoView = getVideoView(true);
            if (videoView != null) {
                videoView.showAttachments(videoAttachment, videoClickLister, m.getType());
                videoView.setVisibility(View.VISIBLE);
            }
        } else {
            LinearLayout ll = getVideoView(false);
            if (ll != null) {
                ll.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 绑定图片
     * @param m 消息
     * @param imageClickListener 图片点击回调
     */
    public void bindImages(MessageDetail m, ImagesView.ImageActionListener imageClickListener, com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadListener, ArrayList<String> images, boolean checkAttachment, ArrayList<String> rememberLoadImageFailedUrls) {
        // Delegates with no group name, isListArchives false and no key; checkAttachment becomes
        // showAlbum and rememberLoadImageFailedUrls becomes showAlbumList.
        bindImages(m, imageClickListener, imageLoadListener, images, checkAttachment, rememberLoadImageFailedUrls, null, false, null);
    }
    // 点赞
    private View praiseDivider;

    public void bindImages(MessageDetail message, ImagesView.ImageActionListener listener, com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadListener, ArrayList<String> show, boolean showAlbum, ArrayList<String> showAlbumList, String groupName, boolean isListArchives, String lighkey) {
        String type = message.getType();
        ArrayList<ContentQueries.Attachment> images = message.getImages();
        String msgType = message.getMsgType();
        // For 1040 with msgType equal to the ENABLED flag, sent by the id passed as groupName or
        // shown in archives, the first image is turned into a QR-code entry with the drawable id
        // as payload. This changes the message's own attachment object.
        if ("1040".equals(type) && String.valueOf(Constants.ToggleFlag.ENABLED).equals(msgType)
                && (message.getFromUserId().equals(groupName) || isListArchives) && Utility.isNotEmpty(images)) {
            ContentQueries.Attachment attachment = images.get(0);
            attachment.setType("qrCode");//二维码类型
            attachment.setPayload(Integer.valueOf(R.drawable.ic_qr_code));//设置二维码的图标
        }
        // Album mode shows the images in the single-image view and hides the grid.
        if (showAlbum) {
            LinearLayout imagesView = getImagesView(false);
            if (imagesView != null) {
                imagesView.setVisibility(View.GONE);
            }
            if (images != null && !images.isEmpty()) {
                SingleImageView singleImageView = getSingleImageView(true);
                if (singleImageView != null) {
                    singleImageView.setVisibility(View.VISIBLE);
                    singleImageView.bindImage(images, imageLoadListener, show);
                }
            } else {
                SingleImageView singleImageView = getSingleImageView(false);
                if (singleImageView != null) {
                    singleImageView.setVisibility(View.GONE);
                }
            }

        } else {
            CategoryResp.Category category = getCategory(message);
            // Evaluation types with images and a category get one "category" entry per sub
            // category, or the category itself when it has none. Old category entries are removed
            // first and the new list is stored on the message, so repeated binds do not add them
            // twice.
            if (("1005".equals(message.getType()) || "114401".equals(message.getType()) || "126401".equals(message.getType())) && (images != null && !images.isEmpty()) && category != null) {
                List<CategoryResp.Category> subCategories = category.getDatas();
                if (subCategories == null || subCategories.isEmpty()) {
                    subCategories = new ArrayList<>();
                    subCategories.add(category);
                }
                if (!subCategories.isEmpty()) {
                    if (images == null) {
                        images = new ArrayList<ContentQueries.Attachment>();
                    }
                    ArrayList<ContentQueries.Attachment> newImages = new ArrayList<ContentQueries.Attachment>();
                    if (images.size() > 0) {
                        for(ContentQueries.Attachment i: images) {
                            if ("category".equals(i.getType())) {
                                continue;
                            }
                            newImages.add(i);
                        }
                    }

                    message.setImages(newImages);
                    
                    for(CategoryResp.Category c: subCategories) {
                        ContentQueries.Attachment a = new ContentQueries.Attachment();
                        a.setType("category");
                        a.setPayload(c);
                        newImages.add(a);
                    }

                    images = newImages;
                }
            }

            // These types get a "position" entry at index 0 holding up to two [longitude,
            // latitude] pairs, skipped when the first image already is one, so repeated binds add
            // it once. The list is stored on the message.
            if ("1033".equals(type) || "1083".equals(message.getType())
                || "1098".equals(message.getType())
                || "1082".equals(message.getType()) || "1119".equals(message.getType())
                || "1120".equals(message.getType()) || "1198".equals(message.getType())
                || "123701".equals(message.getType())
                ) {
                ArrayList<MessageDetail.Position2> positions = message.getPositions();
                if (positions != null && !positions.isEmpty()) {
                    if (images == null) {
                        images = new ArrayList<ContentQueries.Attachment>();
                    }

                    ContentQueries.Attachment attachment = null;
                    if (images.size() > 0) {
                        attachment = images.get(0);
                    }

                    if (attachment == null || !"position".equals(attachment.getType())) {
                        // Example: 3 positions give a 2-row array. A position with both
                        // coordinates empty returns from the whole method, leaving the image views
                        // as they were; an unparsable coordinate stays 0.0.
                        double[][] pos = new double[Math.min(2, positions.size())][];
                        int index = 0;
                        for(int i = 0; i < pos.length; i++) {
                            MessageDetail.Position2 p2 = positions.get(i);
                            if (StringUtils.isEmpty(p2.getLongitude()) && StringUtils.isEmpty(p2.getLatitude())) {
                                return;
                            }
                            pos[index] = new double[2];
                            try {
                                pos[index][0] = Double.parseDouble(p2.getLongitude());
                            } catch(Exception ignored) {
                            }
                            try {
                                pos[index][1] = Double.parseDouble(p2.getLatitude());
                            } catch (Exception ignored) {
                            }
                            index++;
                        }
                        ContentQueries.Attachment position = new ContentQueries.Attachment();
                        position.setType("position");
                        position.setPayload(pos);
                        images.add(0, position);
                        message.setImages(images);
                    }
                }
            }
            if (images == null || images.isEmpty()) {
                LinearLayout imagesView = getImagesView(false);
                if (imagesView != null) {
                    imagesView.setVisibility(View.GONE);
                }
            } else {
                ImagesView imagesView = getImagesView(true);
                if (imagesView == null) {
                    return;
                }
                // Expand keys are set only when given; otherwise the view keeps the ones it had.
                if (showAlbumList != null) {
                    imagesView.setExpandKeys(showAlbumList);
                }
                imagesView.setOnClickListener(listener);
                imagesView.setImages(images, imageLoadListener, show, message.getMsgId(), message, groupName, lighkey);
                imagesView.setTag(message);
                imagesView.setVisibility(View.VISIBLE);
            }

            // Grid mode always hides the single-image view.
            SingleImageView singleImageView = getSingleImageView(false);
            if (singleImageView != null) {
                singleImageView.setVisibility(View.GONE);
            }
        }
    }

    public void bindPraise(MessageDetail message, PraiseShowView.PraiseItemProvider provider, PraiseShowView.PraiseClickableSpan.OnPraiseClickListener listener) {
        ArrayList<MessageDetail.Praise> praises = message.getPraises();
        //如果是系统通知不在这里处理
        if (praises == null
                || praises.isEmpty()
                || MessageManager.isSpecialNotifyType(message.getType())
                || "124401".equals((message.getType()))) {
            PraiseShowView praiseShowView = getPraiseView(false);
            if (praiseShowView != null) {
                praiseShowView.setVisibility(View.GONE);
            }
            if (praiseDivider != null) {
                praiseDivider.setVisibility(View.GONE);
            }
            return;
        }
        PraiseShowView praiseShowView = getPraiseView(true);
        if(praiseShowView != null) {
            praiseShowView.bindPraises(praises, provider, listener);
            praiseShowView.setVisibility(View.VISIBLE);

            if (praiseDivider != null) {
                praiseDivider.setVisibility(View.VISIBLE);
            }
        }
    }

    public void bindQuestion(MessageDetail message, QuestionView.AnswerListener listener){
        // The question view is inflated and then hidden for every message.
        LinearLayout linearLayout = getQuestionView(true);
        if(linearLayout != null){
           linearLayout.setVisibility(View.GONE);
        }
    }

    public void bindShowCardGrid(MessageDetail message, ShowCardGridTwo.OnCardClickListener onCardClickListener,
                    com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadListener, ArrayList<String> showAlbumList) {
            ArrayList<ContentQueries.Attachment> attachments = message.getImages();
            // The card grid shows when the message has images and hides otherwise.
            if(attachments != null && !attachments.isEmpty()){
                ShowCardGridLayout gridLayout = getGridLayout(true);
                if(gridLayout != null){
                    gridLayout.setVisibility(View.VISIBLE);
                    gridLayout.bindCards(message, attachments, onCardClickListener, showAlbumList, imageLoadListener);
                }
            } else {
                LinearLayout linearLayout = getGridLayout(false);
                if(linearLayout != null){
                    linearLayout.setVisibility(View.GONE);
                }
            }
    }

    public void bindMeetingNote(MessageDetail message, TopicSpans.TopicClickableSpan.OnTopicClickListener topicClickListener, MentionUtils.MentionSpan.MentionClickListener atClickListener, MeetingNoteView.MeetingNoteListener meetingNoteListener, final int colorBackground, String showKey) {
        // Only 1040 gets the meeting note; this path does not set VISIBLE itself.
        if (message != null && "1040".equals(message.getType())) {
            MeetingNoteView view = getMeetingNote(true, topicClickListener, atClickListener, meetingNoteListener);
            if (view != null) {
                view.setMessage(message, showKey, colorBackground);
            }
        } else {
            LinearLayout layout = getMeetingNote(false, topicClickListener, atClickListener, meetingNoteListener);
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
        }
    }

    public void bindTeacherDesign(MessageDetail message, TopicSpans.TopicClickableSpan.OnTopicClickListener topicClickListener, MentionUtils.MentionSpan.MentionClickListener atClickListener, PlanLogView.ActionListener actionListener, int groupType, boolean empty) {
        boolean showAlbum = false;
        // The teacher design shows only for 1031 and only when empty is true.
        if (message != null && empty) {
            showAlbum = "1031".equals(message.getType());
        }
        if (showAlbum) {
            TeacherDesignView planLog = getTeacherDesignView(true, topicClickListener, atClickListener, actionListener);
            if (planLog != null) {
                planLog.setMessage(message, groupType);
            }
            return;
        }
        LinearLayout linearLayout = getTeacherDesignView(false, topicClickListener, atClickListener, actionListener);
        if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
        }
    }

    public void bindPlanLog(MessageDetail message, TopicSpans.TopicClickableSpan.OnTopicClickListener topicClickListener, MentionUtils.MentionSpan.MentionClickListener atClickListener, PlanLogView.ActionListener actionListener, int groupType, boolean isChangePlanLog, String showKey) {
        // Only 1034 gets the plan log; getPlanLog(true) is used without a null check.
        if (message != null && "1034".equals(message.getType())) {
            PlanLogView planLog = getPlanLog(true, topicClickListener, atClickListener, actionListener);
            planLog.setPlanInfo(message, groupType, isChangePlanLog, showKey);
        } else {
            LinearLayout linearLayout = getPlanLog(false, topicClickListener, atClickListener, actionListener);
            if (linearLayout != null) {
                linearLayout.setVisibility(View.GONE);
            }
        }
    }
    public void bindTitle(MessageDetail message, String groupName, View.OnClickListener categoryNameClick, boolean isExpnad) {
        final String type = message.getType();
        // The category name is hidden for groupName "5", system codes and the listed types.
        boolean shouldShowCategoryName = !("5".equals(groupName)
                || "1001".equals(type) || "1039".equals(type) || "1235".equals(type)
                || CommCheck.isSystemCode(type)
                || "1075".equals(type) || "1077".equals(type) || "1079".equals(type)
                || "1094".equals(type) || "1111".equals(type) || "1109".equals(type)
                || "1117".equals(type) || "1112".equals(type) || "1113".equals(type)
                || "1114".equals(type) || "1115".equals(type) || "1116".equals(type)
                || "1121".equals(type) || "1107".equals(type) || "1149".equals(type)
                || "1170".equals(type) || "1185".equals(type) || "1048".equals(type)
                || "121201".equals(type) || "1142".equals(type) || "1198".equals(type)
                || "1248".equals(type) || "123701".equals(type) || "129001".equals(type)
                || "1339".equals(type));

        if (!shouldShowCategoryName) {
            TextView categoryName = getCategoryNameView(false, categoryNameClick);
            if (categoryName != null) {
                categoryName.setVisibility(View.GONE);
            }
            return;
        }
        TextView categoryName = getCategoryNameView(true, categoryNameClick);
        if (categoryName == null) {
            return;
        }
        // 这些类型使用标题代替分类名称
        boolean useTitle = "1065".equals(type) || "1081".equals(type) || "1084".equals(type)
                || "1083".equals(type) || "1098".equals(type) || "1095".equals(type)
                || "1102".equals(type) || "1119".equals(type);
        // A message without a category id hides it, except the title types and 1126.
        if (StringUtils.isEmpty(message.getCategoryId()) && !useTitle && !"1126".equals(type)) {
            categoryName.setVisibility(View.GONE);
            return;
        }
        String temp = message.getCategoryName();
        // 1033 uses the first client's name from the JSON; missing JSON, parse result, clients or
        // first client hide the label.
        if ("1033".equals(type)) {
            String json = message.getMsgJson();
            if (StringUtils.isEmpty(json)) {
                categoryName.setVisibility(View.GONE);
                return;
            } else {
                ActivityData data = ActivityData.parse(json);
                if (data == null) {
                    categoryName.setVisibility(View.GONE);
                    return;
                } else {
                    List<GroupInfo> clients = data.getClients();
                    if (clients == null || clients.isEmpty()) {
                        categoryName.setVisibility(View.GONE);
                        return;
                    } else {
                        GroupInfo client = clients.get(0);
                        if (client == null) {
                            categoryName.setVisibility(View.GONE);
                            return;
                        } else {
                            temp = client.getName();
                        }
                    }
                }
            }
        } else if (useTitle) {
            temp = message.getTitle();
        } else if ("1126".equals(type)) {
            String json = message.getMsgJson();
            if (!StringUtils.isEmpty(json)) {
                ClientDeliverInfo clientDeliverInfo = ClientDeliverInfo.parseJson(json);
                if (clientDeliverInfo != null) {
                    temp = clientDeliverInfo.getClientName();
                }
            }
        } else if ("1002".equals(type)) {
            String json = message.getRemark();
            temp = null;
            if (!StringUtils.isEmpty(json)) {
                Message.Appraise appraise = Message.Appraise.fromJsonString(json);
                if (appraise != null) {
                    temp = appraise.getCategoryName();
                }
            }
        }

        if (StringUtils.isEmpty(temp)) {
            categoryName.setVisibility(View.GONE);
        } else {
            categoryName.setVisibility(View.VISIBLE);
            categoryName.setText(StringUtils.safeText(temp));
            categoryName.setTag(message);
        }
    }

    public void bindReturn(MessageDetail message, String groupId, ReturnView.ReturnListener returnListener) {
        final int status = message.getLocalStatus();
        // Only 1105 with a local status other than -14, -12 and -13 gets the return view.
        if ("1105".equals(message.getType()) && status != -14 && status != -12 && status != -13){
            ReturnView returnView = getReturnView(true);
            if(returnView != null){
                returnView.bindAction(message,groupId,returnListener);
            }
        } else {
            LinearLayout linearLayout = getReturnView(false);
            if(linearLayout != null){
                linearLayout.setVisibility(View.GONE);
            }
        }
    }

    public void bindGroupName(MessageDetail message, String groupName, GroupNameSpan.GroupNameListener listener, CategoryNameSpan.CategoryNameListener categoryListener) {
        if (columnNameText == null) {
            return;
        }
        // groupName "10" marks a notice group. Without a notice group or a special notify type the
        // column is hidden.
        boolean isNotice = "10".equals(groupName);
        boolean special = MessageManager.isSpecialNotifyType(message.getType());
        if (!isNotice && !special) {
            columnNameText.setVisibility(View.GONE);
            return;
        }

        String groupText = message.getGroupName();
        boolean showGroup = isNotice && !StringUtils.isEmpty(groupText);

        String categoryText = message.getCategoryName();
        // The business name replaces an empty category name, and always for 1051 and 1292.
        if (StringUtils.isEmpty(categoryText) || "1051".equals(message.getType()) || "1292".equals(message.getType())) {
            categoryText = message.getBusinessName();
        }

        boolean showCategory = special && !StringUtils.isEmpty(categoryText);
        String temp = " ";

        if (!showGroup && !showCategory) {
            columnNameText.setVisibility(View.GONE);
            return;
        }

        // Parts are joined with a trailing space each and the last space is removed. Example:
        // group "G1" and category "Cat" give "G1 Cat", with the group span over 0–2 and the
        // category span over 3–6.
        StringBuilder text = new StringBuilder();
        if (showGroup) {
            text.append(groupText);
            text.append(temp);
        }
        if (showCategory) {
            text.append(categoryText);
            text.append(temp);
        }
        text.deleteCharAt(text.length() - 1);
        SpannableStringBuilder spannable = new SpannableStringBuilder(text.toString());
        if (showGroup) {
            spannable.setSpan(new GroupNameSpan(message.getGroupNumber(), groupText), 0, groupText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (showCategory) {
            // 分类名称位于分组名称和空格之后
            int start = showGroup ? groupText.length() + 1 : 0;
            spannable.setSpan(new CategoryNameSpan(message), start, start + categoryText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        columnNameText.setVisibility(View.VISIBLE);
        columnNameText.setText(spannable);
        // Listeners go into the tags the spans read on tap; a null listener leaves the earlier tag
        // in place.
        if (listener != null) {
            columnNameText.setTag(R.id.tag_on_group_name_listener, listener);
        }

        if (categoryListener != null) {
            columnNameText.setTag(R.id.tag_on_category_name_listener, categoryListener);
        }

        // The movement method is installed once and kept for later binds.
        if (columnNameText.getMovementMethod() == null) {
            columnNameText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public void bindAvatar(final MessageDetail message, final String groupName, final KeyWordSource keyWordSource) {
        if (iconView == null) {
            return;
        }

        final String type = message.getType();
        if (MessageManager.isSpecialNotifyType(type)) {
            // Special notify types load the sender's avatar image only in a collapsed holder;
            // otherwise the avatar is hidden.
            if (collapsed) {
                String avatar = message.getFromUserAvatar();
                ImageLoader.loadAvatarImage(iconView.getContext(), avatar, iconView);
            } else {
                iconView.setVisibility(View.GONE);
            }
        } else {
            // Types listed here, online course codes and empty or "0" types load the avatar image
            // URL directly; the others resolve an id first.
            boolean hasAvatar = !StringUtils.isEmpty(type) && !"0".equals(type)
                    && !"1068".equals(type) && !"1019".equals(type)
                    && !"1060".equals(type) && !"1182".equals(type)
                    && !"1187".equals(type) && !"120801".equals(type)
                    && !"1193".equals(type) && !"1090".equals(type)
                    && !"1076".equals(type) && !"1067".equals(type)
                    && !"1071".equals(type) && !"1091".equals(type)
                    && !"1107".equals(type) && !"1130".equals(type) && !"115001".equals(type)
                    && !"122101".equals(type) && !"122104".equals(type) && !"121602".equals(type)
                    && !"122102".equals(type) && !"122103".equals(type)
                    && !"125501".equals(type) && !"125701".equals(type)
                    && !Utility.isOnlineCourseCode(type);

            if (hasAvatar) {
                if ("1072".equals(type)) {
                    // 1072 always uses the id from keyWordSource, null when it does not return
                    // exactly two elements.
                    String[] split = keyWordSource.split(message, type);
                    String id = null;
                    if (split != null && split.length == 2) {
                        id = split[0];
                    }
                    ImageLoader.loadAvatar(iconView.getContext(), id, iconView);
                } else if ("10029".equals(type) || "1159".equals(type)) {
                    String remark = message.getFromUserAvatar();
                    ImageLoader.loadAvatarImage(iconView.getContext(), remark, iconView);
                } else {
                    // Other types use the keyWordSource id when it is set and fall back to the
                    // sender's avatar value.
                    String[] split = keyWordSource.split(message, type);
                    String id = null;
                    if (split != null && split.length == 2) {
                        id = split[0];
                    }
                    if (StringUtils.isEmpty(id)) {
                        String remark = message.getFromUserAvatar();
                        ImageLoader.loadAvatar(iconView.getContext(), remark, iconView);
                    } else {
                        ImageLoader.loadAvatar(iconView.getContext(), id, iconView);
                    }
                }
            } else {
                String avatar = message.getFromUserAvatar();
                // An anonymous 1193 shows an empty avatar; a non-empty JSON must parse, since
                // getIsAnonymous is called directly.
                if ("1193".equals(type)) {
                    String json = message.getMsgJson();
                    if (!StringUtils.isEmpty(json)) {
                        ActivityData activityData = ActivityData.parse(json);
                        if (StringUtils.isEqual(activityData.getIsAnonymous(), "1")) {
                            avatar = "";
                        }
                    }
                }

                ImageLoader.loadAvatarImage(iconView.getContext(), avatar, iconView);
            }
            // The avatar carries the message under R.id.avatar for tap handling.
            iconView.setTag(R.id.avatar, message);
            iconView.setVisibility(View.VISIBLE);
        }
    }

    public void bindTaskTime(MessageDetail message, String groupName, boolean showMessageTime, TaskTimeView.TaskTimeListener taskTimeListener) {
        int localStatus = message.getLocalStatus();
        String type = message.getType();
        String messageStatus = message.getStatus();

        // Only 1039 with a local status other than -14, -12 and -13 shows the task time.
        if ("1039".equals(type) && localStatus != -14
                && localStatus != -12
                && localStatus != -13) {
            TaskTimeView view = getTaskTimeView(true);
            if (view != null) {
                view.setTaskInfo(message.getApproval(), type, message.getMsgId(), groupName, messageStatus, showMessageTime, taskTimeListener, message);
            }
        } else {
            LinearLayout linearLayout = getTaskTimeView(false);
            if (linearLayout != null) {
                linearLayout.setVisibility(View.GONE);
            }
        }

    }
    public View contentView;
    public TeacherDesignView getTeacherDesignView(boolean show,TopicSpans.TopicClickableSpan.OnTopicClickListener topicClickListener,
                                MentionUtils.MentionSpan.MentionClickListener atClickListener, PlanLogView.ActionListener listener) {
        // Listeners are wired at inflation only, as in the other section accessors.
        if (show && teacherDesignView == null) {
            if (teacherDesignStub != null) {
                View v = teacherDesignStub.inflate();
                teacherDesignView = (TeacherDesignView) v;
                teacherDesignView.setListeners(topicClickListener, atClickListener, listener);
            }
        }
        return teacherDesignView;
    }

    private View emptyView;

    public TextView atNameView;
    public View footerView2;
    public TextView extraInfoView;
    public TextView evaluateView;

    private TextView almsStatusView;

    private TextView compromiseText;

    private Type itemType;

    /**
     * 绑定行为项
     *
     * @param data 消息
     * @param behaviorViewHolders 行为项的持有者
     * @param clickListener 点击监听器
     */
    public void bindActionItems(MessageDetail data, ArrayList<View> behaviorViewHolders,
                                View.OnClickListener clickListener) {
        // The behavior list comes from the message's cache, or is parsed from the behavior JSON
        // with Gson and cached on the message. A parse failure gives no items, and a failure while
        // caching is ignored.
        List<BehaviorItem> behaviorItems = data.getBehaviorList();
        if (behaviorItems == null) {
            String behavior = data.getBehavior();
            if (behavior != null && behavior.length() > 0) {
                try {
                    // The TypeToken type is built once per holder and reused for later parses.
                    if (itemType == null) {
                        itemType = new TypeToken<List<BehaviorItem>>() {}.getType();
                    }
                    behaviorItems = GsonUtil.getGson().fromJson(behavior, itemType);
                    try {
                        data.setBehaviorList(behaviorItems);
                    } catch (Exception e) {
                        // 缓存解析结果失败时忽略
                    }
                } catch (Exception e) {
                    behaviorItems = null;
                }
            }
        }
        if (behaviorItems != null && !behaviorItems.isEmpty()) {
            CardActionItemsView actionItems = getActionItems(true, behaviorViewHolders);
            if (actionItems == null) {
                return;
            }

            // Buttons from the previous message are cleared before the new ones are added; null
            // items are skipped and each button is tagged with its item.
            actionItems.clearItems();

            for (BehaviorItem item : behaviorItems) {
                if (item == null) {
                    continue;
                }
                View v = actionItems.addItem(item.getName(), clickListener);
                v.setTag(R.id.tag_obj, item);
            }
            // If every item was null, the row is hidden instead of shown empty.
            if (actionItems.getChildCount() > 0) {
                actionItems.setVisibility(View.VISIBLE);
            } else {
                actionItems.setVisibility(View.GONE);
            }
        } else {
            CardActionItemsView actionItems = getActionItems(false, (ArrayList<View>) null);
            if (actionItems == null) {
                return;
            }
            actionItems.setVisibility(View.GONE);
        }
    }

    /**
     * 绑定点赞数和评论数
     *
     * @param data 消息数据
     * @param visible 是否显示点赞数和评论数
     */
    public void bindCounts(MessageDetail data, boolean visible) {
        // Nothing happens unless both count views exist in this row.
        if (likeCountView == null || extraInfoView == null) {
            return;
        }

        likeCountView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        extraInfoView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            // A zero like count is INVISIBLE so it keeps its space; zero reviews are GONE.
            likeCountView.setVisibility(data.getLikeCount() == 0 ? View.INVISIBLE : View.VISIBLE);
            extraInfoView.setVisibility(data.getReviewCount() == 0 ? View.GONE : View.VISIBLE);
            likeCountView.setText(String.valueOf(data.getLikeCount()));
            extraInfoView.setText(String.valueOf(data.getReviewCount()));
        }
    }

    public void bindUrgentFlag(MessageDetail data, boolean show, Context context,
                               View.OnClickListener clickListener, String returnReason) {
        // privateText shows only when isPrivate is "1".
        ViewUtil.setVisibilityIfNotNull(privateText, "1".equals(data.getIsPrivate()));
    }

    public void bindAudios(MessageDetail data, boolean hasReplies, MessageAudiosView.AudioDeleteListener audioDeleteListener,
                           ArrayList<View> recycledViews,
                           MessageAudiosView.AudioValueGetter audioValueGetter,
                           MessageAudiosView.AudioClickListener2 listener) {

        ArrayList<ContentQueries.Attachment> attachments = data.getAudios();
        // Audios show only with hasReplies and at least one audio; 1187 marks them as appraisal
        // audios.
        boolean isAppraiseAudio = "1187".equals(StringUtils.nonNull(data.getType()));
        if (hasReplies && attachments != null && !attachments.isEmpty()) {
            MessageAudiosView audiosView = getAudios(true, audioDeleteListener, recycledViews, audioValueGetter);
            if (audiosView != null) {
                audiosView.setClickListener(listener);
                audiosView.setTag(R.id.tag_obj, data.getMsgId());
                audiosView.setAudios(attachments, false, isAppraiseAudio);
                audiosView.setVisibility(View.VISIBLE);
            }
        } else {
            LinearLayout audios = getAudios(false, audioDeleteListener, recycledViews, audioValueGetter);
            if (audios != null) {
                audios.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 绑定回复列表.
     */
    public void bindReplies(MessageDetail data, boolean show,
                            ReplyListView.ReplyValueGetter getter,
                            ReplyListView.AttachmentValueGetter attachmentValueGetter,
                            HashMap<String, ArrayList<View>> replyViewHolders,
                            ReplyListView.ItemClickListener listener,
                            ReplyListView.ExpandClickListener expandClickListener,
                            ReplyListView.ItemLongClickListener itemLongClickListener, int topMargin,
                            MentionUtils.MentionSpan.MentionClickListener atClickListener,
                            ReplyListView.BubbleClickListener bubbleClickListener,
                            ArrayList<String> dontLoadImageUris,
                            ImageLoadingListener imageLoadingListener, ReplyListView.ValueBinder valueBinder) {

        ArrayList<MessageDetail.Reply2> replies = data.getReplies();
        if (!show || replies == null || replies.isEmpty()) {
            // bindItems(null, null) clears the old replies before the list is hidden.
            ReplyListView replyList = getReplyList(false, (HashMap<String, ArrayList<View>>) null);

            if (replyList != null) {
                replyList.bindItems(null, null);
                replyList.setVisibility(View.GONE);
            }

            // The divider hides only when the praise view is not visible, since praises also use
            // it.
            if (praiseDivider != null) {
                if (praiseView == null || praiseView.getVisibility() != View.VISIBLE) {
                    praiseDivider.setVisibility(View.GONE);
                }
            }

            return;
        }

        boolean showExpand = false;

        ReplyListView replyList = getReplyList(true, replyViewHolders);
        replyList.setTag(R.id.tag_convert_view, contentView2);

        replyList.setValueGetter(getter);
        replyList.setValueBinder(valueBinder);
        replyList.setClickAudioListener(bubbleClickListener);
        replyList.setAttachmentValueGetter(attachmentValueGetter);
        replyList.setExpandVisible(true);
        replyList.setOnClickListener(listener);
        replyList.setAtClickListener(atClickListener);
        replyList.setOnItemLongClickListener(itemLongClickListener);
        replyList.setOnExpandClickListener(expandClickListener);
        replyList.setDontLoadImageUris(dontLoadImageUris);
        replyList.setImageLoadingListener(imageLoadingListener);
        // In the replies flag, bit value 1 means expandable and bit value 2 means expanded.
        // Example: 3 shows the collapse text with 200 rows; 1 shows the expand text with 7 rows; 0
        // or 2 shows no toggle.
        if (expandClickListener != null) {
            int flag = data.getRepliesFlag();
            if ((flag & 1) != 0) {
                int maxRows;
                if ((flag & 2) != 0) {
                    replyList.setExpandText(R.string.reply_list_collapse);
                    maxRows = 200;
                } else {
                    replyList.setExpandText(R.string.reply_list_expand);
                    maxRows = 7;
                }
                replyList.setMaxRows(maxRows);
                showExpand = true;
            }
        }

        replyList.bindItems(data, replies);

        if (expandClickListener != null) {
            replyList.setExpandVisible(showExpand);
        }

        replyList.setVisibility(View.VISIBLE);
        if (praiseDivider != null) {
            praiseDivider.setVisibility(View.VISIBLE);
        }

        // The top margin applies only when praises are shown above the replies. The params are
        // reset only on change, since setLayoutParams requests a new layout.
        int top = 0;
        if (praiseView != null && praiseView.getVisibility() == View.VISIBLE) {
            top = topMargin;
        }

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) replyList.getLayoutParams();
        if (layoutParams.topMargin != top) {
            layoutParams.topMargin = top;
            replyList.setLayoutParams(layoutParams);
        }
    }

    /**
     * 绑定和审批相关的视图
     *
     * @param data 消息
     * @param isAddApproval 是否显示修改
     * @param userId 用户id
     * @param approvalListener 审批监听器
     * @param show 是否需要显示
     * @param clickListener 点击监听器
     */
    public void bindApproval(MessageDetail data, boolean isAddApproval,
                             String userId, ApprovalView.ApprovalListener approvalListener,
                             boolean show, View.OnClickListener clickListener) {

        // For 1111 the approval view is inflated and given the revise flag and the message before
        // the routing below.
        if("1111".equals(data.getType())) {
            ApprovalView approvalView = getApprovalView(true);
            if(approvalView != null) {
                approvalView.setIsShowRevise(isAddApproval);
                approvalView.setTag(data);
            }
        }

        // Special types go through bindApprovalWithListener, which also receives show and
        // clickListener; the rest through the type-filtered private bindApproval.
        if (isSpecialType(data, data.getType())) {
            bindApprovalWithListener(data, userId, approvalListener, show, clickListener);
        } else {
            bindApproval(data, userId, approvalListener);
        }
    }

    /**
     * Used by the 1266 price span in bindExpandableText; set it before that bind runs.
     */
    public void setAttachmentBinder(ClickSpan.OnSpanClickListener attachmentBinder) {
        this.attachmentBinder = attachmentBinder;
    }

    /**
     * 绑定评分.
     *
     * @param userId 用户id
     * @param data 消息
     * @param showRating 是否展示评分.
     * @param context 上下文
     * @param listener 监听器
     */
    public void bindRating(String userId, MessageDetail data, boolean showRating, Context context,
                           View.OnClickListener listener, boolean isCollapse) {
        // The rating shows only when requested and the type is set; local status -13, -12 or -14
        // hides the bar and the label.
        if (showRating && !StringUtils.isEmpty(data.getType())) {
            int localStatus = data.getLocalStatus();
            if (-13 == localStatus || -12 == localStatus || -14 == localStatus) {
                ratingBar.setVisibility(View.GONE);
                evaluateView.setVisibility(View.GONE);
                return;
            }

            String type = data.getType();
            final UserInfo uinfo = UserInfo.getInstance();

            float fRating = 0.0f;
            if (!StringUtils.isEmpty(data.getScore())) {
                // A non-numeric score makes Float.parseFloat throw.
                fRating = Float.parseFloat(data.getScore());
            }
            // 1060, 1067, 120801 and 1187 first decide whether the viewer can evaluate and whether
            // the score and label show.
            if ("1060".equals(type) || "1067".equals(type) || "120801".equals(type) || "1187".equals(type)) {
                // 是否可以评价
                boolean canEvaluate = true;
                // 可以评价时是否显示"评价"
                boolean showEvaluate = true;
                // 不可评价时是否仍显示已有分数
                boolean showScore = true;
                if ("120801".equals(type)) {
                    // 120801 reads isAppraiseable from the extension; without an extension only
                    // the sender can evaluate.
                    String remark = data.getExtension();
                    if (!StringUtils.isEmpty(remark)) {
                        ActivityData appraise = ActivityData.parse(remark);
                        canEvaluate = null != appraise
                                && null != appraise.getIsAppraiseable()
                                && appraise.getIsAppraiseable().intValue() == 1;
                    } else {
                        canEvaluate = StringUtils.isEqual(data.getFromUserId(), UserInfo.getInstance().getUserId());
                    }
                } else if ("1187".equals(type)) {
                    // For 1187, and 1067 below, the last score-type preference must be "2" and
                    // extensionType must have text. The rating then comes from that integer, so a
                    // non-integer value throws.
                    String flag3 = AppPrefs.getReciteLastScoreType(context);
                    String extensionType = data.getExtensionType();
                    boolean hasText = RecitationScoreUtils.hasText(extensionType);
                    if (!"2".equals(flag3) || !hasText) {
                        showScore = false;
                        canEvaluate = false;
                    } else {
                        fRating = Integer.valueOf(extensionType).intValue();
                        showEvaluate = ApprovalSubmitter.isMyRemark(data.getRemark());
                    }
                } else if ("1067".equals(type)) {
                    String flag3 = AppPrefs.getHomeWorkLastScoreType(context);
                    String extensionType = data.getExtensionType();
                    boolean hasText = RecitationScoreUtils.hasText(extensionType);
                    if (!"2".equals(flag3) || !hasText) {
                        showScore = false;
                        canEvaluate = false;
                    } else {
                        fRating = Integer.valueOf(extensionType).intValue();
                        showEvaluate = RecitationScoreUtils.isScoreEnabled(data.getRemark());
                    }
                } else {
                    // 1060 reads isAppraiseable from the appraise in the remark; without a remark
                    // only the sender can evaluate.
                    String remark = data.getRemark();
                    if (StringUtils.isEmpty(remark)) {
                        canEvaluate = StringUtils.isEqual(data.getFromUserId(), UserInfo.getInstance().getUserId());
                    } else {
                        Message.Appraise appraise = Message.Appraise.fromJsonString(remark);
                        canEvaluate = null != appraise
                                && null != appraise.getIsAppraiseable()
                                && appraise.getIsAppraiseable().intValue() == 1;
                    }
                }

                // Without evaluation rights, an existing non-zero score is shown read-only when
                // showScore allows; otherwise the container hides.
                if (!canEvaluate) {
                    evaluateView.setVisibility(View.GONE);
                    if (!StringUtils.isEmpty(data.getScore()) && !"0".equals(data.getScore()) && showScore) {
                        ratingBar.setRating(fRating);
                        container.setVisibility(View.VISIBLE);
                    } else {
                        container.setVisibility(View.GONE);
                    }
                    return;
                }

                ratingBar.setRating(fRating);
                container.setVisibility(View.VISIBLE);
                evaluateView.setVisibility(showEvaluate ? View.VISIBLE : View.GONE);
                if ( bottomActionView != null &&  bottomActionView.getVisibility() == View.GONE){
                    bottomActionView.setVisibility(View.VISIBLE);
                }
                // A scored 120801 gets an empty label.
                if ("120801".equals(type) && data.getIsScore() == Constants.ToggleFlag.ENABLED.intValue()) {
                    evaluateView.setText("");
                } else {
                    evaluateView.setText(R.string.evaluate);
                }
                int color = context.getResources().getColor(R.color.link_text);
                if (uinfo != null) {
                    if (!StringUtils.isEmpty(uinfo.getLinkColor())) {
                        color = uinfo.resolveLinkColor(context);
                    }
                }
                evaluateView.setTextColor(color);
                if (listener != null) {
                    evaluateView.setOnClickListener(listener);
                }
                evaluateView.setTag(data);
                return;
            }

            // Types other than 1039 show the rating with either the review count, grey and not
            // clickable once scored, or the evaluate link.
            if (!"1039".equals(type)) {
                ratingBar.setRating(fRating);
                container.setVisibility(View.VISIBLE);
                evaluateView.setVisibility(View.VISIBLE);
                if (bottomActionView != null && bottomActionView.getVisibility() == View.GONE) {
                    bottomActionView.setVisibility(View.VISIBLE);
                }
                if (data.getIsScore() == Constants.ToggleFlag.ENABLED.intValue()) {
                    evaluateView.setText(context.getString(R.string.review_count_fmt,
                            String.valueOf(data.getReviewCount())));
                    evaluateView.setTextColor(context.getResources().getColor(R.color.second_text_color));
                    evaluateView.setClickable(false);
                    return;
                }
                evaluateView.setText(R.string.evaluate);
                int color = context.getResources().getColor(R.color.link_text);
                if (uinfo != null) {
                    if (!StringUtils.isEmpty(uinfo.getLinkColor())) {
                        color = uinfo.resolveLinkColor(context);
                    }
                }
                evaluateView.setTextColor(color);
                if (listener != null) {
                    evaluateView.setOnClickListener(listener);
                }
                evaluateView.setTag(data);
                return;
            }

            ratingBar.setRating(fRating);
            ratingBar.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
            String status = data.getStatus();
            String fromId = data.getFromUserId();
            String userId1 = UserInfo.getInstance().getUserId();
            // For 1039 a non-sender sees the bar, hidden only for status "3", and never the label.
            if("1039".equals(type) && !StringUtils.isEqual(fromId,userId1)){
                //不是发送者本人
                if ("3".equals(status) ) {
                    container.setVisibility(View.GONE);
                }
                evaluateView.setVisibility(View.GONE);
                return;
            }
            // For the sender, status "4" shows the evaluate link unless already scored; status "3"
            // falls through and hides both; any other status keeps the bar.
            if ("4".equals(status)) {
                if(data.getIsScore()==Constants.ToggleFlag.ENABLED.intValue()){
                    evaluateView.setVisibility(View.GONE);
                }else{
                    evaluateView.setVisibility(View.VISIBLE);
                    evaluateView.setText(R.string.evaluate);
                    int color = context.getResources().getColor(R.color.link_text);
                    if (uinfo != null) {
                        if (!StringUtils.isEmpty(uinfo.getLinkColor())) {
                            color = uinfo.resolveLinkColor(context);
                        }
                    }
                    evaluateView.setTextColor(color);
                    if (listener != null) {
                        evaluateView.setOnClickListener(listener);
                    }
                    evaluateView.setTag(data);
                }
                return;
            }
            if (!"3".equals(status)) {
                return;
            }
        } else if (!ViewUtil.isVisible(container)) {
            return;
        }
        container.setVisibility(View.GONE);
        evaluateView.setVisibility(View.GONE);
    }

    /**
     * 根据用户是否在 Praise 列表中更新按钮的选中状态.
     * @param data 消息对象
     * @param userId 登录用户的id
     * @return 是否选中.
     */
    public boolean updateFavoriteState(MessageDetail data, String userId) {
        if (actionButton == null) {
            return false;
        }

        boolean selected = false;

        ArrayList<MessageDetail.Praise> praise = data.getPraises();
        if (praise != null && !praise.isEmpty()) {
            // Stops at the first praise whose person id matches userId.
            for (MessageDetail.Praise p : praise) {
                if (StringUtils.isEqual(p.getPersonId(), userId)) {
                    selected = true;
                    break;
                }
            }
        }

        actionButton.setSelected(selected);
        return selected;
    }

    /**
     * 判断消息类型是否为 132501、132901 或 133501
     *
     * @param messageType 消息类型
     */
    public boolean isLetPassType(String messageType) {
        return "132501".equals(messageType)
                || "132901".equals(messageType)
                || "133501".equals(messageType);
    }

    /**
     * 活得问卷的分数
     *
     * @param data 消息数据
     */
    public int getQuestionScore(MessageDetail data) {
        String json = data.getExtensionType();
        // 1013 reads the questionnaire from the content and other types from extensionType; empty
        // or unparsable gives 0.
        if ("1013".equals(data.getType())) {
            json = data.getContent();
        }
        if (StringUtils.isEmpty(json)) {
            return 0;
        }
        QuestionInfo.Questionnaire questionnaire = QuestionInfo.Questionnaire.fromJson(json);
        if (questionnaire == null) {
            return 0;
        }

        return questionnaire.getJoinCount();
    }

    /**
     * Inflates the action-sign stub and sets actionItemView2 and keyText2 together; bind,
     * bindVisitContent and bindActionItems all go through this view.
     */
    public View getActionItemView(boolean isAddActionItem) {
        if (isAddActionItem && actionItemView2 == null) {
            if (actionItemStub != null) {
                View v = actionItemStub.inflate();
                actionItemView2 = v.findViewById(R.id.action_item);
                keyText2 = (TextView) v.findViewById(R.id.key);
            }
        }
        return actionItemView2;
    }

    public View getGreetingCardView(boolean isMyGreetingCard, View.OnClickListener listener) {
        // emptyView holds the greeting card's root; the inner present button gets the listener at
        // inflation only.
        if (isMyGreetingCard && emptyView == null) {
            if (giveGreetingCardStub != null) {
                View v = giveGreetingCardStub.inflate();
                emptyView = v;
                View present = v.findViewById(R.id.give_greeting_card_as_present);
                present.setOnClickListener(listener);
            }
        }
        return emptyView;
    }

    public ImageView getAvatarView() {
        return iconView;
    }


    /**
     * 获取 @ 名字视图, 需要时才加载.
     *
     * @param isShowAt 是否需要加载
     * @param atClickListener @ 点击监听器.
     */
    public TextView getAtNameView(boolean isShowAt, MentionUtils.MentionSpan.MentionClickListener atClickListener) {
        // Inflates approvalStub2, the same stub as titleStub, as the @-name text; the listener tag
        // is set at inflation only.
        if (isShowAt && atNameView == null) {

            if (approvalStub2 != null) {
                atNameView = (TextView) approvalStub2.inflate();
                atNameView.setTag(R.id.tag_on_at_click_listener, atClickListener);
            }
        }
        return atNameView;
    }
    public AttachmentsView getAttachmentsView(boolean isShowAttachment, ArrayList<View> attachmentViewCaches) {
        // View caches are set at inflation only.
        if (isShowAttachment && attachmentsView == null) {
            if (attachmentsStub != null) {
                attachmentsView = (AttachmentsView) attachmentsStub.inflate();
                attachmentsView.setViewCaches(attachmentViewCaches);
            }
        }
        return attachmentsView;
    }
    public void bindAlmsStatus(Context context, MessageDetail data) {
        if (almsStatusView == null) {
            return;
        }

        // 115002 shows the gift status when the extension parses as a book; extensionType "1"
        // picks the waiting text.
        if ("115002".equals(data.getType())) {
            almsStatusView.setVisibility(View.VISIBLE);
            String content = data.getExtension();
            if (StringUtils.isEmpty(content) || BookData.Book.parseJson(content) == null) {
                almsStatusView.setVisibility(View.GONE);
                return;
            }
            almsStatusView.setVisibility(View.VISIBLE);
            if ("1".equals(data.getExtensionType())) {
                //待赠送
                almsStatusView.setText(context.getString(R.string.v_book_alms_wait));
            } else {
                //已赠送
                almsStatusView.setText(context.getString(R.string.v_book_alms_ok));
            }
        } else {
            almsStatusView.setVisibility(View.GONE);
        }
    }

    public void bindFooter(Context context, MessageDetail data, View.OnClickListener approvalListener) {
        final String type = data.getType();
        // Positions show for the listed types and for every type when the holder is collapsed.
        if ("1033".equals(type) || "1083".equals(type) ||
                "1098".equals(type) || "1119".equals(type)
                || "1082".equals(type) || collapsed) {
            fillPositions(data);
        } else {
            LinearLayout positionsLayout = getPositionsLayout(false);
            if (positionsLayout != null) {
                positionsLayout.setVisibility(View.GONE);
            }
        }
    }

    private TextView classNameView;

    private TextView bookContentView;

    private TextView bookNameView;

    private ImageView bookIconView;

    private ViewStub bookItemStub;

    private View bookItemView;

    private View voiceTimeMaskingView;

    public void bindActionItems(Context context, MessageDetail message,
                                View.OnClickListener listener, String ownerId, String role,
                                boolean isGrouper, boolean myMsg) {

        int status = message.getLocalStatus();
        // Local status -14, -12 or -13 hides the single action item and skips the two-button row.
        if (status == -14 || status == -12 || status == -13) {
            View v = getActionItemView(false);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            return;
        }
        String type = message.getType();
        String from = message.getFromUserId();
        // Each bind resets the row: both buttons and both holders hidden, both buttons tagged with
        // the message and given the listener, then each type turns on what applies. holderView1
        // shows only when both buttons do.
        if (isSpecialCode(type)) {
            ViewHelper helper = getActionItem(true);
            if (helper == null) {
                return;
            }
            helper.setVisible(R.id.action_item, true);
            helper.setVisible(R.id.key_action_one, false);
            helper.setVisible(R.id.key_action_two, false);
            helper.setVisible(R.id.holderView1, false);
            helper.setVisible(R.id.holderView2, false);

            helper.setTag2(R.id.key_action_one, message);
            helper.setTag2(R.id.key_action_two, message);

            helper.setOnClick(R.id.key_action_one, listener);
            helper.setOnClick(R.id.key_action_two, listener);
            if ("1040".equals(type)) {// 会议
                // For 1040 only the sender or the group owner sees the sign-in detail button,
                // which also gets action2 set to true as a keyed tag.
                if (!ownerId.equals(from) && !isGrouper) {
                    helper.setVisible(R.id.action_item, false);
                } else {
                    helper.setText2(R.id.key_action_one, R.string.meeting_sign_in_detail);
                    helper.setVisible(R.id.key_action_one, true);
                    helper.setTagWithKey(R.id.key_action_one, R.id.action2, true);
                }
            } else if ("1007".equals(type)) {
                boolean includeSelf = false;

                // For 1007, includeSelf comes from the extension JSON; the extension must be a
                // JSON object when it parses.
                String extra = message.getExtension();

                if (StringUtil.isNotEmpty(extra)) {
                    JsonElement obj1 = JsonUtil.parseJson(extra);
                    if (obj1 != null) {
                        JsonObject object = obj1.getAsJsonObject();

                        if (JsonUtil.hasKey(object, "includeSelf") && object.get("includeSelf").getAsInt()
                                == Constants.ToggleFlag.ENABLED.intValue()) {
                            includeSelf = true;
                        }
                    }
                }

                String extension = message.getQuestionInfo();
                if (StringUtil.isEmpty(extension)) {
                    helper.setVisible(R.id.action_item, false);
                    return;
                }

                QuestionInfo.Questionnaire questionnaire = QuestionInfo.Questionnaire.fromJson(extension);
                if (questionnaire == null) {
                    helper.setVisible(R.id.action_item, false);
                    return;
                }

                String time = questionnaire.getExpirationDate();
                Date date = null;
                if (!StringUtil.isEmpty(time)) {
                    date = TimeFormatUtil.parseDate(context, time);
                }

                int expired = message.getExpireFlag();
                // The list button shows for the sender, the group owner, or an expired message.
                boolean showListBtn = message.getFromUserId().equals(ownerId) || isGrouper
                        || expired == Constants.ToggleFlag.ENABLED.intValue();

                helper.setVisible(R.id.key_action_one, showListBtn);
                helper.setText2(R.id.key_action_one, R.string.view_answer_question_result_title);

                boolean showJoinBtn;
                // The join button needs a non-expired message and an expiration date still ahead;
                // the sender also needs includeSelf.
                if (message.getFromUserId().equals(ownerId)) {
                    showJoinBtn = includeSelf && expired != Constants.ToggleFlag.ENABLED.intValue()
                            && date != null && date.after(new Date());
                } else {
                    showJoinBtn = expired != Constants.ToggleFlag.ENABLED.intValue()
                            && date != null && date.after(new Date());
                }

                helper.setVisible(R.id.key_action_two, showJoinBtn);
                helper.setVisible(R.id.holderView1, !showJoinBtn || !showListBtn ? false : true);
                helper.setText2(R.id.key_action_two, R.string.jon_answer_question_title);
                return;
            } else if ("1042".equals(type)) {
                // 1042 follows 1007's rules without includeSelf, reading the questionnaire from
                // the extension.
                String extra = message.getExtension();
                if (StringUtil.isEmpty(extra)) {
                    helper.setVisible(R.id.action_item, false);
                    return;
                }

                QuestionInfo.Questionnaire questionnaire = QuestionInfo.Questionnaire.fromJson(extra);
                if (questionnaire == null) {
                    helper.setVisible(R.id.action_item, false);
                    return;
                }

                String time = questionnaire.getExpirationDate();
                Date date = null;
                if (!StringUtil.isEmpty(time)) {
                    date = TimeFormatUtil.parseDate(context, time);
                }

                boolean showListBtn = message.getFromUserId().equals(ownerId) || isGrouper
                        || message.getExpireFlag() == Constants.ToggleFlag.ENABLED.intValue();

                helper.setVisible(R.id.key_action_one, showListBtn);
                helper.setText2(R.id.key_action_one, R.string.praxis_action_detail);

                boolean showJoinBtn = message.getExpireFlag() != Constants.ToggleFlag.ENABLED.intValue()
                        && date != null && date.after(new Date());

                helper.setVisible(R.id.key_action_two, showJoinBtn);
                helper.setText2(R.id.key_action_two, R.string.praxis_start_question);
                helper.setVisible(R.id.holderView1, !showJoinBtn || !showListBtn ? false : true);
                return;
            } else if ("1192".equals(type)) {// 课程评价
                // 1192: the sender or owner sees an evaluate button until receipted plus the
                // result button; others see one button, evaluate until receipted and result after.
                boolean receipted = StringUtil.isNotEmpty(message.getReceiptStatus());
                if (isGrouper || from.equals(ownerId)) {// 发布者或管理员可见
                    if (!receipted) {
                        helper.setVisible(R.id.key_action_one, true);
                        helper.setVisible(R.id.holderView1, true);
                        helper.setText2(R.id.key_action_one, R.string.immediately_evaluate_class);
                    }
                    helper.setVisible(R.id.key_action_two, true);
                    helper.setText2(R.id.key_action_two, R.string.view_answer_question_result_title);
                    return;
                }
                helper.setVisible(R.id.key_action_one, true);
                helper.setText2(R.id.key_action_one, !receipted ? R.string.immediately_evaluate_class :
                        R.string.view_answer_question_result_title);
            } else if ("1308".equals(type)) {

                helper.setVisible(R.id.key_action_one, true);
                String readFlag = message.getReceiptStatus();
                // 1308: roles that CommCheck.isType3 accepts get evaluate until readFlag is "1",
                // then detail. Roles passing isTypeTwo2 see detail plus the publish button when
                // privateFlag is "1"; other roles hide the row.
                if (CommCheck.isType3(role)) {
                    helper.setText2(R.id.key_action_one, !"1".equals(readFlag) ? R.string.evaluate_imm : R.string.action_message_detail);
                    return;
                }
                if (!CommCheck.isTypeTwo2(role)) {
                    helper.setVisible(R.id.action_item, false);
                    return;
                }
                helper.setText2(R.id.key_action_one, R.string.action_message_detail);
                boolean showSendBtn = "1".equals(message.getPrivateFlag());
                helper.setVisible(R.id.holderView1, showSendBtn);
                helper.setVisible(R.id.key_action_two, showSendBtn);
                helper.setText2(R.id.key_action_two, R.string.make_sure_to_pub);
                return;
            } else {
                return;
            }

            helper.setVisible(R.id.key_action_two, false);
            helper.setVisible(R.id.holderView1, false);
        } else {
            ViewHelper helper = getActionItem(false);
            if (helper != null) {
                helper.setVisible(R.id.action_item, false);
            }
        }
    }

    public void bindClassName(Context context, MessageDetail message, String actionName, View.OnClickListener listener) {
        if (classNameView == null) {
            return;
        }
        String type = message.getType();
        // Types Utility.isVShowType accepts, with an extension, show "group class" from the JSON;
        // without a JSON object the view hides.
        boolean show = Utility.isVShowType(type) && !StringUtil.isEmpty(message.getExtension());

        if (show) {
            ActivityData ad = message.getMsgJsonObject();
            classNameView.setOnClickListener(listener);
            classNameView.setTag(message);
            if (ad != null) {
                classNameView.setVisibility(View.VISIBLE);
                classNameView.setText(context.getString(R.string.v_show_class_name_fmt,
                        StringUtil.nullToEmpty(ad.getGroupName()), StringUtil.nullToEmpty(ad.getClassName())));
                return;
            }
        }
        classNameView.setVisibility(View.GONE);
    }

    public void bindEssayTitle(Context context, String fType, MessageDetail msg, MentionUtils.MentionSpan.MentionClickListener listener) {
        String type = msg.getType();
        // The essay title shows only for 1181 with a title when fType is not "5".
        boolean show = !"5".equals(fType) && "1181".equals(type);
        if (show) {
            String title = msg.getTitle();
            if (!StringUtil.isEmpty(title)) {
                TextView at = getAtText(true, listener);
                if (at != null) {
                    at.setVisibility(View.VISIBLE);
                    at.setText(context.getString(R.string.message_type_model_essay_tittle,
                            StringUtil.nullToEmpty(msg.getFromUserName()), title));
                }
            } else {
                TextView at = getAtText(false, listener);
                if (at != null) {
                    at.setVisibility(View.GONE);
                }
            }
        } else {
            TextView at = getAtText(false, listener);
            if (at != null) {
                at.setVisibility(View.GONE);
            }
        }
    }

    public void bindBookItem(MessageDetail message, View.OnClickListener listener) {
        String type = message.getType();
        // getBookItemView inflates the book stub on any type, since the hide path also needs the
        // view.
        View v = getBookItemView();
        if (v == null) {
            return;
        }
        // 1089 shows the book's logo, name and content; a missing extension, parse result or book
        // hides it.
        if ("1089".equals(type)) {
            String extra = message.getExtension();
            if (StringUtil.isEmpty(extra)) {
                v.setVisibility(View.GONE);
                return;
            }

            BookData bd = BookData.parseJson(extra);
            if (bd == null) {
                v.setVisibility(View.GONE);
                return;
            }
            BookData.Book book = bd.getBook();
            if (book == null) {
                v.setVisibility(View.GONE);
                return;
            }

            v.setVisibility(View.VISIBLE);
            v.setTag(book);
            v.setTag(R.id.tag_message_id, message);
            v.setOnClickListener(listener);
            ImageLoaderUtils.displayReadDefault(bookIconView, book.getLogo());
            bookNameView.setText(StringUtil.nullToEmpty(book.getName()));
            bookContentView.setText(StringUtil.nullToEmpty(book.getContent()));
        } else {
            v.setVisibility(View.GONE);
        }
    }

    public void bindTitle(MessageDetail message, String fType) {
        String type = message.getType();
        // Types Utility.isVShowType accepts show the V-show title, and fType is passed to
        // bindData.
        boolean show = Utility.isVShowType(type);
        if (show) {
            VShowTitleView v = getVShowTitleView(true);
            if (v == null) {
                return;
            }
            v.setVisibility(View.VISIBLE);
            v.bindData(message, fType);
        } else {
            LinearLayout stub = getVShowTitleView(false);
            if (stub == null) {
                return;
            }
            stub.setVisibility(View.GONE);
        }
    }

    public void bindCountText(MessageDetail message, boolean msgComment,
                              Context context, View.OnClickListener listener, String fromType) {
        if (msgComment) {
            String type = message.getType();

            // bottomActionView first follows the like button; branches below may force it visible.
            boolean actionVisible = actionButton.getVisibility() == View.VISIBLE;
            if (actionVisible) {
                bottomActionView.setVisibility(View.VISIBLE);
            } else {
                bottomActionView.setVisibility(View.GONE);
            }

            // For 1032 only a joined questionnaire shows the already-encouraged label, not
            // clickable.
            if ("1032".equals(type)) {
                String extra = message.getQuestionInfo();

                iconView2.setVisibility(View.GONE);

                if (StringUtil.isEmpty(extra)) {
                    countView.setVisibility(View.GONE);
                    return;
                }

                QuestionInfo.Questionnaire msg = QuestionInfo.Questionnaire.fromJson(extra);
                if (msg == null) {
                    countView.setVisibility(View.GONE);
                    return;
                }

                if (msg.isJoinFlag()) {
                    bottomActionView.setVisibility(View.VISIBLE);
                    countView.setVisibility(View.VISIBLE);
                    countView.setText(R.string.already_encourage);
                    countView.setClickable(false);
                } else {
                    countView.setVisibility(View.GONE);
                }
                return;
            }
            View.OnClickListener listener1 = null;
            View.OnClickListener listener2 = null;
            // listener2 applies only to 1185 with enroll info when fromType is "5".
            if ("5".equals(fromType) && "1185".equals(type) && !StringUtil.isEmpty(message.getEnrollInfo())) {
                listener2 = listener;
            }

            // listener1 applies outside fromType "5" and "9", or for the listed types anywhere;
            // otherwise countView is made non-clickable.
            if (!"5".equals(fromType) && !"9".equals(fromType) || "1161".equals(type)
                    || "1157".equals(type) || "1163".equals(type) || "1058".equals(type)
                    || "121201".equals(type) || "1159".equals(type)) {
                listener1 = listener;
            } else {
                countView.setClickable(false);
            }
            int num = countOf(message);
            if ("1".equals(message.getPrivateFlag()) && !"5".equals(fromType)) {
                iconView2.setImageResource(R.drawable.bg_small_private);
            }

            iconView2.setVisibility(View.GONE);
            bottomActionView.setVisibility(View.VISIBLE);
            countView.setVisibility(View.VISIBLE);
            // The listener is skipped for fromType values CommCheck.isType23 accepts; the
            // system-code and 121201 branches below attach listener1 again without that check.
            if (listener1 != null && !CommCheck.isType23(fromType)) {
                countView.setTag(message);
                countView.setClickable(true);
                countView.setOnClickListener(listener1);
            }
            // url content shows the join count for 1042, else the count with the source when one
            // is set; no JSON object hides the count.
            if ("url".equals(message.getContentType())) {
                if ("1042".equals(type)) {
                    countView.setText(context.getString(R.string.join_title_fmt, num));
                } else {
                    ActivityData ad = message.getMsgJsonObject();
                    if (ad == null) {
                        countView.setVisibility(View.GONE);
                        return;
                    }

                    iconView2.setVisibility(View.GONE);

                    if (!StringUtil.isEmpty(ad.getSource())) {
                        countView.setText(context.getString(R.string.url_count_fmt, num, ad.getSource()));
                    } else {
                        countView.setText(String.valueOf(num));
                    }

                }
            } else if ("1076".equals(type)) {
                String extra = message.getExtension();
                if (StringUtil.isEmpty(extra)) {
                    countView.setVisibility(View.GONE);
                    iconView2.setVisibility(View.GONE);
                    return;
                }
                BaseResult baseResult = BaseResult.parseResult(extra);
                if (baseResult == null) {
                    countView.setVisibility(View.GONE);
                    iconView2.setVisibility(View.GONE);
                    return;
                }
                // The score is formatted with at most two decimals: 3.456 gives "3.46" and 4.0
                // gives "4".
                float score = baseResult.getScore();
                String strCount = new DecimalFormat("#.##").format(score);
                countView.setVisibility(View.VISIBLE);
                countView.setText(context.getString(R.string.voice_score_fmt, String.valueOf(strCount)));
                iconView2.setVisibility(View.GONE);
            } else if ("130201".equals(type)) {
                iconView2.setImageResource(R.drawable.bg_small_private);
                iconView2.setVisibility(View.GONE);
                countView.setText(context.getString(R.string.read_msg_count_fmt, num));

            } else if ("1020".equals(type)) {
                countView.setText(context.getString(R.string.enroll_count_fmt, num));

            } else if ("1040".equals(type)) {
                countView.setText(context.getString(R.string.meeting_join_fmt, num));
            } else if ("1059".equals(type) || "1129".equals(type)) {
                countView.setText(context.getString(R.string.submit_home_work_fmt, num));

            } else if ("1002".equals(type)) {
                countView.setText(StringUtil.isEmpty(message.getContentType()) && StringUtil.isEmpty(message.getSubContentType())
                        ? context.getString(R.string.read_msg_count_fmt, num)
                        : context.getString(R.string.submit_home_work_fmt, num));

            } else if ("1047".equals(type) || "1069".equals(type) || "1075".equals(type)) {
                countView.setText(context.getString(R.string.join_title_fmt, num));
            } else if ("1042".equals(type) || "1208".equals(type)) {
                countView.setText(context.getString(R.string.join_title_fmt, num));

            } else if ("1186".equals(type)) {
                // 1186 and 124401 show empty text for a zero count.
                countView.setText(num == 0 ? "" : context.getString(R.string.recitation_submit_count, String.valueOf(num)));
            } else if ("124401".equals(type)) {
                countView.setText(num == 0 ? "" : context.getString(R.string.sport_submit_count, String.valueOf(num)));
            } else if ("1185".equals(type)) {
                // 1185 with enroll info shows the enroll count and returns before the shared
                // VISIBLE call, which the count already has.
                if (!StringUtil.isEmpty(message.getEnrollInfo())) {
                    countView.setText(context.getString(R.string.enroll_count_fmt, num));
                    if (listener2 != null) {
                        countView.setTag(message);
                        countView.setClickable(true);
                        countView.setOnClickListener(listener2);
                    }
                    return;
                } else {
                    countView.setText(context.getString(R.string.read_msg_count_fmt, num));
                }
            } else if ("1080".equals(type) || "1102".equals(type) || CommCheck.isSystemCode(type)
                    || "1228".equals(type) || "1081".equals(type) || "1195".equals(type) || "108501".equals(type)) {
                countView.setText(context.getString(R.string.read_msg_count_fmt, num));
                if (listener1 != null) {
                    countView.setTag(message);
                    countView.setClickable(true);
                    countView.setOnClickListener(listener1);
                }
            } else if ("121201".equals(type)) {
                countView.setText(context.getString(R.string.read_msg_count_fmt, num));
                if (listener1 != null) {
                    countView.setTag(message);
                    countView.setClickable(true);
                    countView.setOnClickListener(listener1);
                }
            } else if (StringUtil.isNotEmpty(type) || collapsed) {
                countView.setText(context.getString(R.string.read_msg_count_fmt, num));
            } else {
                countView.setVisibility(View.GONE);
                return;
            }
            countView.setVisibility(View.VISIBLE);
        } else {
            iconView2.setVisibility(View.GONE);
            countView.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the mode that bind reads; call it before bind for the row.
     */
    public void setSourceType(String fromType) {
        this.mode = fromType;
    }

    public int countOf(MessageDetail message) {
        return message.getReadCount();
    }

    public View getBookItemView() {
        // Inflates on the first call whenever the stub exists, and caches the book item's icon,
        // name and content views.
        if (bookItemStub == null) {
            return null;
        }
        if (bookItemView == null) {
            View view = bookItemStub.inflate();
            if (view == null) {
                return null;
            }
            bookItemView = view.findViewById(R.id.book_item);
            bookIconView = (ImageView) bookItemView.findViewById(R.id.icon);
            bookNameView = (TextView) bookItemView.findViewById(R.id.book_name);
            bookContentView = (TextView) bookItemView.findViewById(R.id.book_content);
        }
        return bookItemView;
    }

    public FlowLayout flowLayout;

    public View getBottomView() {
        return headerView;
    }

    public View getContentView2() {
        return contentView2;
    }


    public TextView countTextView;

    public TextView getDescriptionView() {
        return businessNameText;
    }
    private TextView extraTextView;
    private View actionDividerView;

    public TextView summaryText;
    public ViewStub expandTextStub;
    private ViewGroup contentContainer;
    public ImageView avatarView;
    public TextView subtitleText;
    private TextView readCountText;
    private TextView commentCountText;
    public ViewStub keyWordStub;

    public ShowCardGridLayout getGridLayout(boolean canCreate) {
        if (canCreate) {
            // gridLayout is the inner grid_layout view, not the stub's root.
            if (gridLayoutStub != null && gridLayout == null) {
                gridLayout = (ShowCardGridLayout) gridLayoutStub.inflate().findViewById(R.id.grid_layout);
            }
        }
        return gridLayout;
    }

    public TextView getStatusTextView() {
        // The example view must be a TextView in the row layout, or the cast throws.
        return (TextView)exampleView;
    }

    public PraiseShowView getPraiseView(boolean canCreate) {
        if (canCreate) {
            if (praiseView == null && praiseStub != null) {
                praiseView = (PraiseShowView) praiseStub.inflate();
            }
        }
        return praiseView;
    }


    public TextView getTagView() {
        return columnNameText;
    }

    public void bindMeetingTime(Context context, MessageDetail m) {
        String type = m.getType();
        // Only 1040 with address dates shows meeting time, from the first date.
        boolean isVrClass = "1040".equals(type) && (m.getAddressDates() != null && !m.getAddressDates().isEmpty());
        if (isVrClass) {
            MeetingTimeView meetingTimeView = getMeetingTimeView(true);
            if (meetingTimeView == null) {
                return;
            }
            meetingTimeView.setAddressDate(m.getAddressDates().get(0));
        } else {
            LinearLayout meetingTimeView = getMeetingTimeView(false);
            if (meetingTimeView != null) {
                meetingTimeView.setVisibility(View.GONE);
            }
        }
    }

    public TextView getTitleView() {
        return nameText;
    }

    public boolean isNotExcluded(MessageDetail m) {
        String type = m.getType();
        // False for 1011 and 1016; bindSummary and updateVisibility use it.
        return !"1011".equals(type) && !"1016".equals(type);
    }

    public void bindStatusView(MessageDetail m) {
        if(exampleView == null) {
            return;
        }
        Integer isExample = m.getIsExample();
        // The example marker shows when isExample or isTop equals the ENABLED flag.
        boolean exampleVisibility = (Constants.ToggleFlag.ENABLED.equals(isExample) || Constants.ToggleFlag.ENABLED.intValue() == m.getIsTop());
        exampleView.setVisibility(exampleVisibility ? View.VISIBLE : View.GONE);
    }

    public void bindFavorite(MessageDetail m, View.OnClickListener listener) {
        boolean isFavorite = m.isFavorite();
        // favoriteButton shows when the message is not a favorite and favoriteView when it is;
        // only a favorite view gets the listener and the message tag.
        ViewUtil.setVisibilityIfNotNull(favoriteButton, !isFavorite);
        ViewUtil.setVisibilityIfNotNull(favoriteView, isFavorite);
        if (ViewUtil.isNotNull(favoriteView)) {
            favoriteView.setOnClickListener(!isFavorite ? null : listener);
            if (isFavorite) {
                favoriteView.setTag(m);
            }
        }
    }

    public CompactInfoView getCompactInfoView(boolean canCreate) {
        if (canCreate) {
            if (compactInfoView == null && compactInfoStub != null) {
                compactInfoView=(CompactInfoView) compactInfoStub.inflate();
            }
        }
        return compactInfoView;
    }

    public void bindReadCount(Context context, MessageDetail item) {
        if (readCountText == null) {
            return;
        }
        // Counts pass through formatCount, so 1500 shows in the k format as 1.
        readCountText.setText(formatCount(context, item.getReadCount()));
    }

    public void bindCommentCount(Context context, MessageDetail item) {
        if (commentCountText == null) {
            return;
        }
        // Zero comments hide the view.
        commentCountText.setVisibility((item.getReviewCount() == 0) ? View.GONE : View.VISIBLE);
        commentCountText.setText(formatCount(context, item.getReviewCount()));
    }

    public TextView getCommentCountText() {
        return commentCountText;
    }

    public ImagesView getImagesView(boolean canCreate) {
        if (canCreate) {
            if (imagesView == null && imagesStub != null) {
                imagesView = (ImagesView) imagesStub.inflate();
            }
        }
        return imagesView;
    }

    public FlowLayout getFlowLayout(boolean canCreate) {
        if (canCreate) {
            if (flowLayout == null && keywordStub != null) {
                flowLayout = (FlowLayout) keywordStub.inflate().findViewById(R.id.key_word_view);
            }
        }
        return flowLayout;
    }

    public void bindSource(Context context, MessageDetail detail) {
        if(sourceText == null) {
            return;
        }
        String sourceMslId = detail.getSourceMsgId();
        // The source label shows when sourceMsgId is set and not "0", except for the listed types.
        if (!StringUtils.isEmpty(sourceMslId) && !"0".equals(sourceMslId)){
            if(!StringUtils.isEmpty(detail.getType()) && ("1123".equals(detail.getType()) || "1073".equals(detail.getType()) || "1269".equals(detail.getType()) || "1151".equals(detail.getType()) || "1043".equals(detail.getType()) || "1156".equals(detail.getType()) || "1072".equals(detail.getType()) || "1069".equals(detail.getType()) || "1047".equals(detail.getType()) || "1002".equals(detail.getType()) || "1031".equals(detail.getType()) || "1074".equals(detail.getType()))){
                sourceText.setVisibility(View.GONE);
                return;
            }
            sourceText.setText(context.getString(R.string.card_message_list_source_fmt));
            sourceText.setVisibility(View.VISIBLE);
        }else{
            sourceText.setVisibility(View.GONE);
        }
    }

    private View favoriteView;

    public ImageButton favoriteButton;

    public void bindEncourage(MessageDetail item) {
        String type = item.getType();
        // The encourage view is inflated and hidden on every bind, then shown only for the listed
        // types with no images and a category.
        boolean isSupportEncourage = "1005".equals(type) || "126401".equals(type) ||
                "114401".equals(type) || "1107".equals(type) || "1097".equals(type);
        boolean isNullEncourage = isSupportEncourage && isFeedbackEmpty(item);
        MultipleEncourageView encourageView = getEncourageView(true);
        ViewUtil.setGone(encourageView);
        if (isNullEncourage) {
            final CategoryResp.Category category = getCategory(item);
            if (category == null) {
                return;
            }

            final List<CategoryResp.Category> categories;
            /**
             * 没有子类时，以自身作为唯一一项
             */
            List<CategoryResp.Category> categoryList = category.getDatas();
            // A category without sub categories is used as the only entry; the view receives the
            // parent category either way.
            if (categoryList == null || categoryList.isEmpty()) {
                categories = new ArrayList<>();
                categories.add(category);
            } else {
                categories = categoryList;
            }

            boolean hasData = Utility.isNotEmpty(categories);
            if (hasData) {
                ViewUtil.setVisible(encourageView);
                encourageView.setData(category);
            }
        }
    }

    public MultipleEncourageView getEncourageView(boolean canCreate) {
        if (canCreate) {
            if (encourageView == null && multiEncourageStub != null) {
                encourageView = (MultipleEncourageView) multiEncourageStub.inflate();
            }
        }
        return encourageView;
    }

    private TextView tipText;
    private View liveView;

    private ShowCardGridLayout gridLayout;

    public void bindTip(MessageDetail item) {

        String msgType = item.getType();

        // 130201 shows the title and 125501 the group name as the tip.
        boolean showTip = "130201".equals(msgType) || "125501".equals(msgType);

        if (showTip && ViewUtil.isNotNull(subFromWhereText)) {
            ViewUtil.setVisible(subFromWhereText);

            if ("130201".equals(msgType)) {
                subFromWhereText.setText(item.getTitle());
            } else if ("125501".equals(msgType)) {
                subFromWhereText.setText(item.getGroupName());
            }
        } else {
            ViewUtil.hideIfVisible(subFromWhereText);
        }
    }


    public void bindSignature(MessageDetail detail) {
        String type = detail.getType();
        // The signature view is inflated on every bind and shown only for 1006.
        SignatureView sv = getSignatureView(true);
        if ("1006".equals(type)) {
            ViewUtil.setVisible(sv);
            if (ViewUtil.isNotNull(sv)) {
                sv.setSignature(detail);
            }
        } else {
            ViewUtil.hideIfVisible(sv);
        }
    }


    public View getActionItemView2(boolean canCreate) {
        if (canCreate) {
            // Inflates actionStub2; actionDividerView is its inner action_item.
            if (actionDividerView == null && actionStub2 != null) {
                View rootView = actionStub2.inflate();
                actionDividerView = rootView.findViewById(R.id.action_item);
                TextView actionKey = (TextView) rootView.findViewById(R.id.key);
            }
        }
        return actionDividerView;
    }

    private ViewStub actionItemStub2;


    /**
     * 绑定任务时间
     *
     * @param context the context
     * @param m       cn.soldalix.groups.logic.model.MessageDetail
     */
    public void bindTaskTime(Context context, MessageDetail m) {
        String type = m.getType();
        // 1077 with JSON type "2" uses the first "start" time entry; 1039 uses the first "end"
        // entry.
        boolean isVrClass = "1077".equals(type); // vr课堂任务消息
        String msg = null;
        if (isVrClass) {
            ActivityData vrData = m.getMsgJsonObject();
            if (vrData != null) {
                if("2".equals(vrData.getType())) {
                    ArrayList<ContentQueries.TimeEntry> times = m.getTimes();
                    if (times != null && !times.isEmpty()) {
                        for (ContentQueries.TimeEntry time : times) {
                            if ("start".equals(time.getType())) {
                                final long timestamp = time.getTimestamp();
                                // The loop stops at the first matching entry even when its
                                // timestamp is 0, leaving no text.
                                if (timestamp > 0L) {
                                    msg = context.getString(R.string.vr_class_start_time,
                                            TimeFormatUtil.formatMonthDayTime(context, new Date(timestamp)));
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } else if("1039".equals(type)) {
            ArrayList<ContentQueries.TimeEntry> times = m.getTimes();
            if (times != null && !times.isEmpty()) {
                for (ContentQueries.TimeEntry time : times) {
                    if ("end".equals(time.getType())) {
                        final long timestamp = time.getTimestamp();
                        if (timestamp > 0L) {
                            msg = context.getString(R.string.publish_task_time_fmt,
                                    TimeFormatUtil.formatDate(context, new Date(timestamp)));
                        }
                        break;
                    }
                }
            }
        }
        if(msg != null) {
            TextView textView = getExtraTextView(true);
            if (textView == null) {
                return;
            }
            textView.setText(msg);
            textView.setVisibility(View.VISIBLE);
            textView.setTag(m);

        }else {
            TextView textView = getExtraTextView(false);
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    public TextView getExtraTextView(boolean canCreate) {
        if (canCreate) {
            if (extraTextView == null && extraStub != null) {
                extraTextView = (TextView) extraStub.inflate();
            }
        }
        return extraTextView;
    }

    /**
     * 绑定查看位置信息的条目
     *
     * @param m       获取数据的对象
     * @param onClickListener 方位位置详细信息的监听
     */
    public void bindPositionItem(MessageDetail m, View.OnClickListener onClickListener) {
        String type = m.getType();
        // Online course types show the first position's name in the footer; its tap carries the
        // position.
        if (Utility.isOnlineCourseCode(type)) {
            View rootView = getFooterView(true);
            if (rootView == null) {
                return;
            }
            List<MessageDetail.Position2> positions2 = m.getPositions();
            if(positions2 == null || positions2.isEmpty()) {
                rootView.setVisibility(View.GONE);
                return;
            }
            MessageDetail.Position2 position2 = positions2.get(0);
            if (position2 == null) {
                rootView.setVisibility(View.GONE);
                return;
            }
            View showPositionItem = rootView.findViewById(R.id.show_position_item);
            showPositionItem.setTag(position2);
            showPositionItem.setOnClickListener(onClickListener);
            TextView showPositionItemKey = (TextView) rootView.findViewById(R.id.title);
            rootView.setVisibility(View.VISIBLE);
            showPositionItemKey.setText(StringUtils.emptyIfNull(position2.getName()));
        }else {
            View rootView = getFooterView(false);
            if (rootView == null) {
                return;
            }
            rootView.setVisibility(View.GONE);
        }
    }

    public boolean isQuestionEnabled(MessageDetail m) {
        String extData = m.getExtension();
        if (StringUtils.isEmpty(extData)) {
            return false;
        }
        QuestionInfo.Questionnaire setting = QuestionInfo.Questionnaire.fromJson(extData);
        // True only when the extension parses and its joinFlag is set.
        return setting != null && setting.isJoinFlag();
    }

    public void bindCompactInfo(MessageDetail m) {
        // Only 1037 shows the compact info.
        if (m != null && "1037".equals(m.getType())) {
            CompactInfoView compactInfoView = getCompactInfoView(true);
            if(compactInfoView != null) {
                compactInfoView.setCompactInfo(m);
            }
        }else {
            LinearLayout compactInfoView = getCompactInfoView(false);
            if(compactInfoView != null) {
                compactInfoView.setVisibility(View.GONE);
            }
        }
    }

    public QuestionView getQuestionView(boolean canCreate) {
        if (canCreate) {
            if (questionView == null && questionStub != null) {
                questionView = (QuestionView) questionStub.inflate();
            }
        }
        return questionView;
    }

    public ApprovalView getApprovalView(boolean canCreate) {
        if (canCreate) {
            if (approvalView == null && approvalStub != null) {
                approvalView = (ApprovalView) approvalStub.inflate();
            }
        }
        return approvalView;
    }

    public View getLiveView(boolean canCreate) {
        if (canCreate) {
            if (liveView == null && cardLiveStub != null) {
                // Also looks up the live icon, small icon and value text that bindLiveView writes.
                liveView = cardLiveStub.inflate();
                cardScaleFixedImageView = (ScaleFixedImageView) liveView.findViewById(R.id.live_icon);
                actionIcon = (ImageView) liveView.findViewById(R.id.live_small_icon);
                leftCountText = (TextView) liveView.findViewById(R.id.live_value);
            }
        }
        return liveView;
    }

    public void bindCount(Context context, MessageDetail m) {
        if (countTextView == null) {
            return;
        }
        // Zero likes are INVISIBLE so they keep their space.
        countTextView.setVisibility((m.getLikeCount() == 0) ? View.INVISIBLE : View.VISIBLE);
        countTextView.setText(formatCount(context, m.getLikeCount()));
    }

    public void bindIcon(Context context, MessageDetail currentDetail, View.OnClickListener clickListener) {
        ImageView iconView = statusIcon;
        if(iconView == null) {
            return;
        }
        if (currentDetail == null) {
            iconView.setVisibility(View.GONE);
        }else {
            final String type = currentDetail.getType();
            // 1161 and 1163 show the last image's remote URI, made absolute when non-empty, in
            // statusIcon; no usable last image hides it.
            if ("1163".equals(type) || "1161".equals(type)) {
                List<ContentQueries.Attachment> attachments = currentDetail.getImages();
                if (attachments != null && !attachments.isEmpty()) {
                    ContentQueries.Attachment attachment = attachments.get(attachments.size() - 1);
                    if (attachment != null) {
                        String iconUrl = attachment.getRemoteUri();
                        if (!StringUtils.isEmpty(iconUrl)) {
                            iconUrl = ApiUrls.getFullUrl(iconUrl);
                        }
                        iconView.setVisibility(View.VISIBLE);
                        if (clickListener != null) {
                            iconView.setTag(currentDetail);
                            iconView.setOnClickListener(clickListener);
                        }
                        ImageLoaderUtils.displayImageWithoutOptions(iconView, iconUrl);
                        return;
                    }
                }
                iconView.setVisibility(View.GONE);
            }else if ("115002".equals(type)) { // 读书
                iconView.setVisibility(View.VISIBLE);
                String msgJson = currentDetail.getMsgJson();
                // 115002 shows the book logo from the JSON, or the default background when the
                // JSON, book or logo is missing.
                if (StringUtils.isEmpty(msgJson)) {
                    iconView.setBackgroundResource(R.drawable.bg_book_default);
                }
                BookData.Book book = BookData.Book.parseJson(msgJson);
                if (book == null || StringUtils.isEmpty(book.getLogo())) {
                    iconView.setBackgroundResource(R.drawable.bg_book_default);
                    iconView.setVisibility(View.VISIBLE);
                    return;
                }
                iconView.setVisibility(View.VISIBLE);
                ImageLoaderUtils.displayBookImage(iconView, book.getLogo(), null, R.drawable.bg_book_default);
            }else {
                iconView.setVisibility(View.GONE);
            }
        }

    }

    public void bindTagAction(MessageDetail m, View.OnClickListener clickListener) {
        m.getType();
    }

    public void bindDataBoard(MessageDetail m) {
        // The data board is inflated on every bind and shown only for isSpecialType types.
        MessageDataBoardView dataBoardView = getMessageDataBoardView(true);
        String type = m.getType();
        if (ViewUtil.isNotNull(dataBoardView) && isSpecialType(m, type)) {
            ViewUtil.setVisible(dataBoardView);
            dataBoardView.setDataSource(m);
        } else {
            ViewUtil.hideIfVisible(dataBoardView);
        }
    }


    public MessageDataBoardView getMessageDataBoardView(boolean canCreate) {
        if (canCreate) {
            if (messageDataBoard == null && dataBoardStub != null) {
                messageDataBoard = (MessageDataBoardView) dataBoardStub.inflate();
            }
        }
        return messageDataBoard;
    }

    public void bindTextContent(MessageDetail item) {
        String type = item.getType();
        boolean isActivityType = "1051".equals(type) || "1292".equals(type);
        // The screen-range text is inflated only for 1051 and 1292, and shows the activity
        // extension when one is set.
        TextView screenRangeText = getScreenRangeText(isActivityType);
        if(screenRangeText == null) {
            return;
        }
        if (isActivityType) {
            screenRangeText.setVisibility(View.VISIBLE);
            String json = item.getMsgJson();
            if (!StringUtils.isEmpty(json)) {
                ActivityData activity = ActivityData.parse(json);
                if (activity != null && !StringUtils.isEmpty(activity.getExtension())) {
                    screenRangeText.setVisibility(View.VISIBLE);
                    screenRangeText.setText(StringUtils.emptyIfNull(activity.getExtension()));
                }else {
                    screenRangeText.setVisibility(View.GONE);
                }
            } else {
                screenRangeText.setVisibility(View.GONE);
            }
        } else {
            screenRangeText.setVisibility(View.GONE);
        }
    }

    public void bindSendState(MessageDetail item) {
        // Local status -14 shows the failed text in place of the date; other statuses show the
        // date. The resend hint is hidden either way.
        if (item.getLocalStatus() == -14) {
            failedText.setVisibility(View.VISIBLE);
            hintTextView.setVisibility(View.GONE);
            dateView.setVisibility(View.GONE);
        } else {
            failedText.setVisibility(View.GONE);
            hintTextView.setVisibility(View.GONE);
            dateView.setVisibility(View.VISIBLE);
        }
    }

    public void bindVideo(MessageDetail item) {
        int status = item.getLocalStatus();
        // These video types show the card video unless the local status is -14, -12 or -13.
        if (status != -14 && status != -12 && status != -13) {
            String type = item.getType();
            if ("128002".equals(type) || "128001".equals(type) || "1293".equals(type) || "1304".equals(type)
                    || "1341".equals(type) || "2500".equals(type) || "1345".equals(type) || "131301".equals(type)
                    || "131201".equals(type)) {
                EvroVexCardVideoView videoView = getEvroVexCardVideoView(true);
                if (videoView != null) {
                    videoView.setVisibility(View.VISIBLE);
                    videoView.bindData(item, item.getVideoInfo());
                }
            } else {
                View videoView = getEvroVexCardVideoView(false);
                if (videoView != null) {
                    videoView.setVisibility(View.GONE);
                }
            }
            return;
        }
        View videoView = getEvroVexCardVideoView(false);
        if (videoView != null) {
            videoView.setVisibility(View.GONE);
        }
    }

    public View getBottomActionView() {
        return bottomActionView;
    }

    public ViewHelper getActionItem(boolean canCreate) {
        if (canCreate) {
            // One ViewHelper is created at inflation and kept in the row's tag under
            // R.id.action_item, so later calls reuse it without a field.
            if (contentView == null && contentStub != null) {
                contentView = contentStub.inflate().findViewById(R.id.action_item);
                if(contentView != null) {
                    ViewHelper viewHelper = new ViewHelper(contentView);
                    contentView.setTag(R.id.action_item, viewHelper);
                }
            }
        }
        if(ViewUtil.isNotNull(contentView)) {
            return (ViewHelper) contentView.getTag(R.id.action_item);
        }
        return null;
    }

    public TextView getCountTextView() {
        return countTextView;
    }

    public ViewStub stateStub;
    public TextView secondaryText;
    public ImageView imageView;
    public TextView extraText;
    public TextView detailText;
    private ViewStub footerStub;
    private TextView keyText;

    /**
     * Shows the name text when the item's name is visible, hides it otherwise.
     * Returns true when the name text was hidden.
     */
    public boolean updateVisibility(MessageDetail item) {

        item.getType();
        boolean vis;
        // Types 1011 and 1016 get an INVISIBLE name, which keeps its space; others are shown.
        if (isNotExcluded(item)) {
            nameText.setVisibility(View.VISIBLE);
            vis = false;
        } else {
            nameText.setVisibility(View.INVISIBLE);
            vis = true;
        }

        return vis;
    }

    public ReturnView getReturnView(boolean create) {
        if (create && returnView == null && returnStub != null) {
            returnView = (ReturnView) returnStub.inflate();
        }
        return returnView;
    }

    public TextView getScreenRangeText(boolean create) {
        if (create && screenRangeText == null && screenRangeStub != null) {
            View view = screenRangeStub.inflate();
            screenRangeText = (TextView) view.findViewById(R.id.v_screen_rang_text);
        }
        return screenRangeText;
    }

    public View getFooterView(boolean create) {
        if (create && footerView == null) {
            if (footerStub != null) {
                footerView = footerStub.inflate();
            }
        }
        return footerView;
    }

    public SignatureView getSignatureView(boolean create) {
        if (create && signatureView == null && signatureStub != null) {
            signatureView = (SignatureView) signatureStub.inflate();
        }
        return signatureView;
    }

    public SingleImageView getSingleImageView(boolean create) {
        if (create && singleImageView == null && singleImageStub != null) {
            singleImageView = (SingleImageView) singleImageStub.inflate();
        }
        return singleImageView;
    }

    public TaskTimeView getTaskTimeView(boolean create) {
        if (create && taskTimeView == null && taskTimeStub != null) {
            taskTimeView = (TaskTimeView) taskTimeStub.inflate();
        }
        return taskTimeView;
    }

    public MeetingTimeView getMeetingTimeView(boolean create) {
        if (create && meetingTimeView == null && meetingTimeStub != null) {
            meetingTimeView = (MeetingTimeView) meetingTimeStub.inflate();
        }
        return meetingTimeView;
    }

    public EvroVexCardVideoView getEvroVexCardVideoView(boolean create) {
        if (create && evrovexCardVideoView == null && evrovexStub != null) {
            View view = evrovexStub.inflate();
            // evrovexCardVideoView is the inner video view found by id, not the stub's root.
            evrovexCardVideoView = (EvroVexCardVideoView) view.findViewById(R.id.evrovex_video_view);
        }
        return evrovexCardVideoView;
    }

    public VideoView getVideoView(boolean create) {
        if (create && videoView == null && videoStub != null) {
            videoView = (VideoView) videoStub.inflate();
        }
        return videoView;
    }
}
