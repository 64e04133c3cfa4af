package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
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
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.BookData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.MultipleEncourageView;
import cn.soldalix.groups.ui.adapter.ViewHelper;
import cn.soldalix.groups.ui.view.keywordview.FlowLayout;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageViewHolder extends RecyclerView.ViewHolder {

    private final TextView subFromWhereText;

    public View headerView;
    public View contentView2;
    public PraiseShowView praiseView;

    private final ViewStub dataBoardStub;

    public FlowLayout flowLayout;

    public View getBottomView() {
        return headerView;
    }

    public View getContentView2() {
        return contentView2;
    }

    public interface TextFormatter {
        CharSequence format2(MessageDetail detail, CharSequence str);
    }

    public interface KeyWordSource {
        String[] split(MessageDetail detail, String keyWord);
    }


    public TextView countTextView; // 点赞数
    public TextView businessNameText;
    private MessageDataBoardView messageDataBoard;

    public TextView getDescriptionView() {
        return businessNameText;
    }
    private CompactInfoView compactInfoView;
    public TextView sourceText;
    public TextView hintTextView;
    public SingleImageView singleImageView;
    public TextView failedText;
    public TextView dateView;
    private TextView extraTextView;
    private View actionDividerView;
    private View exampleView;

    public TextView summaryText;
    public ExpandTextLayout expandTextLayout;
    public ImageView iconView;
    public ViewStub expandTextStub;
    public ViewStub singleImageStub;
    public ViewStub imagesStub;
    private final ViewGroup contentContainer;
    public ImageView avatarView;
    public TextView subtitleText;
    public TextView columnNameText;
    public ViewStub contentStub;
    private TextView readCountText;
    private TextView commentCountText;
    private ImageView statusIcon;
    public ViewStub keyWordStub;

    public QuestionView questionView;

    public View bottomActionView;

    private TextView leftCountText;

    /**
     * Each lazy getter inflates its ViewStub at most once, because a ViewStub can only be inflated
     * a single time. With canCreate false it never inflates and returns null if the view was never
     * built, so hide paths do not create views just to hide them.
     */
    public ShowCardGridLayout getGridLayout(boolean canCreate) {
        if (canCreate) {
            if (gridLayoutStub != null && gridLayout == null) {
                gridLayout = (ShowCardGridLayout) gridLayoutStub.inflate().findViewById(R.id.grid_layout);
            }
        }
        return gridLayout;
    }

    /**
     * exampleView must be a TextView for this cast to succeed.
     */
    public TextView getStatusTextView() {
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

    private ImageView actionIcon;

    public void bindMeetingTime(Context context, MessageDetail m) {
        String type = m.getType();
        // Only "1040" messages with at least one address date show the meeting time, and only the
        // first date is used.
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

    /**
     * Returns false only for types "1011" and "1016".
     */
    public boolean isNotExcluded(MessageDetail m) {
        String type = m.getType();
        return !"1011".equals(type) && !"1016".equals(type);
    }

    public void bindStatusView(MessageDetail m) {
        if(exampleView == null) {
            return;
        }
        Integer isExample = m.getIsExample();
        // Shown when the message is marked as an example or pinned to the top. The equals call on
        // ENABLED returns false for a null isExample.
        boolean exampleVisibility = (Constants.ToggleFlag.ENABLED.equals(isExample) || Constants.ToggleFlag.ENABLED.intValue() == m.getIsTop());
        exampleView.setVisibility(exampleVisibility ? View.VISIBLE : View.GONE);
    }

    /**
     * The button and the favourite view are mutually exclusive. The click listener and the message
     * tag go only on the favourite view, and only when the item is a favourite.
     */
    public void bindFavorite(MessageDetail m, View.OnClickListener listener) {
        boolean isFavorite = m.isFavorite();
        ViewUtil.setVisibleIf(favoriteButton, !isFavorite);
        ViewUtil.setVisibleIf(favoriteView, isFavorite);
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
        readCountText.setText(formatCount(context, item.getReadCount()));
    }

    public void bindCommentCount(Context context, MessageDetail item) {
        if (commentCountText == null) {
            return;
        }
        // A zero comment count removes the view from layout entirely.
        commentCountText.setVisibility((item.getCommentCount() == 0) ? View.GONE : View.VISIBLE);
        commentCountText.setText(formatCount(context, item.getCommentCount()));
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
            if (flowLayout == null && keyWordStub != null) {
                flowLayout = (FlowLayout) keyWordStub.inflate().findViewById(R.id.key_word_view);
            }
        }
        return flowLayout;
    }

    public void bindSource(Context context, MessageDetail detail) {
        if(sourceText == null) {
            return;
        }
        // An empty id or "0" means the message has no source.
        String sourceMslId = detail.getSourceMsgId();
        if (!StringUtils.isEmpty(sourceMslId) && !"0".equals(sourceMslId)){
            // These types never show the source line, even when a source id is present.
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

    public ApprovalView approvalView;

    private TextView timeText;

    public TextView nameText;

    public ImageButton favoriteButton;

    public ImageButton actionButton;
    public ViewStub ballotStub;
    public ViewStub praiseStub;
    private ViewStub cardLiveStub;

    /**
     * The encourage view is always created and hidden first, so a recycled holder never keeps the
     * previous item's view. It is shown again only for the listed types when the feedback is empty
     * and a category exists.
     */
    public void bindEncourage(MessageDetail item) {
        String type = item.getType();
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
            if (encourageView == null && encourageStub != null) {
                encourageView = (MultipleEncourageView) encourageStub.inflate();
            }
        }
        return encourageView;
    }

    public View contentView;

    private ScaleFixedImageView cardScaleFixedImageView;

    public ViewStub questionStub;

    public ViewStub approvalStub;

    public TextView extraInfoView;

    private TextView tipText;

    private ViewStub compactInfoStub;

    private ViewStub positionsStub;

    public ImagesView imagesView;

    public RatingBar ratingBar;
    private View liveView;

    private ViewStub encourageStub;
    private MultipleEncourageView encourageView;

    private ShowCardGridLayout gridLayout;

    private ViewStub gridLayoutStub;

    public void bindTip(MessageDetail item) {

        String msgType = item.getType();

        // "130201" shows the title and "125501" shows the group name. Every other type hides the
        // text.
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
        SignatureView sv = getSignatureView(true);
        // Only "1006" shows the signature. For other types it is hidden if it was shown before.
        if ("1006".equals(type)) {
            ViewUtil.setVisible(sv);
            if (ViewUtil.isNotNull(sv)) {
                sv.setSignature(detail);
            }
        } else {
            ViewUtil.hideIfVisible(sv);
        }
    }


    /**
     * The returned view is the action_item child of the inflated layout, not the stub's root.
     */
    public View getActionItemView2(boolean canCreate) {
        if (canCreate) {
            if (actionDividerView == null && actionItemStub2 != null) {
                View rootView = actionItemStub2.inflate();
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
        // Only the first time entry of the matching kind is used. The loop breaks on it even when
        // its timestamp is 0 or negative, and then no text is shown. Timestamps are milliseconds,
        // as passed to Date(long).
        String type = m.getType();
        boolean isVrClass = "1077".equals(type); // vr课堂任务消息
        String msg = null;
        if (isVrClass) {
            ActivityData vrData = m.getMsgJsonObject();
            if (vrData != null) {
                // For "1077" the start time is shown only when the parsed activity data has type
                // "2".
                if("2".equals(vrData.getType())) {
                    ArrayList<ContentQueries.TimeEntry> times = m.getTimes();
                    if (times != null && !times.isEmpty()) {
                        for (ContentQueries.TimeEntry time : times) {
                            if ("start".equals(time.getType())) {
                                final long timestamp = time.getTimestamp();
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
            // The message is stored on the text view so a click handler can read which message it
            // belongs to.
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

    private ViewStub extraStub;

    /**
     * 绑定查看位置信息的条目
     *
     * @param m       获取数据的对象
     * @param onClickListener 方位位置详细信息的监听
     */
    public void bindPositionItem(MessageDetail m, View.OnClickListener onClickListener) {
        // Only the first position is shown. The footer is hidden when the list is empty or its
        // first entry is null. The position object is put on the item's tag for the click
        // listener.
        String type = m.getType();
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

    /**
     * Empty ext data, or data that parses to no setting, counts as disabled.
     */
    public boolean isQuestionEnabled(MessageDetail m) {
        String extData = m.getExtData();
        if (StringUtils.isEmpty(extData)) {
            return false;
        }
        QuestionInfo.Setting setting = QuestionInfo.Setting.parse(extData);
        return setting != null && setting.isEnabled();
    }

    public void bindCompactInfo(MessageDetail m) {
        // Only "1037" fills the compact info. Other types, and a null message, hide it if it was
        // ever created.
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
        // A zero like count uses INVISIBLE, so the text keeps its layout space. The comment count
        // uses GONE instead.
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
            // For these types the last attachment gives the icon. A relative remote URI is
            // expanded to a full URL, and an empty one is passed on as it is.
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
                        // The tag and listener are set only when a listener is supplied.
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

    /**
     * The data board is created for every message, and shown only when the view exists and the
     * type passes isSpecialType.
     */
    public void bindDataBoard(MessageDetail m) {
        MessageDataBoardView dataBoardView = getMessageDataBoardView(true);
        String type = m.getType();
        if (ViewUtil.isNotNull(dataBoardView) && isSpecialType(type)) {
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
        // The screen range text is only created for "1051" and "1292". It is shown only when the
        // message JSON parses and has a non-empty extension.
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
        // Status -14 shows the failure text in place of the date. The hint text is hidden in both
        // branches.
        if (item.getStatus() == -14) {
            failedText.setVisibility(View.VISIBLE);
            hintTextView.setVisibility(View.GONE);
            dateView.setVisibility(View.GONE);
        } else {
            failedText.setVisibility(View.GONE);
            hintTextView.setVisibility(View.GONE);
            dateView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Statuses -14, -12 and -13 hide the video for every type. Otherwise only the listed types
     * show it.
     */
    public void bindVideo(MessageDetail item) {
        int status = item.getStatus();
        if (status != -14 && status != -12 && status != -13) {
            String type = item.getType();
            if ("128002".equals(type) || "128001".equals(type) || "1293".equals(type) || "1304".equals(type)
                    || "1341".equals(type) || "2500".equals(type) || "1345".equals(type) || "131301".equals(type)
                    || "131201".equals(type)) {
                EvroVexCardVideoView videoView = getVideoView(true);
                if (videoView != null) {
                    videoView.setVisibility(View.VISIBLE);
                    videoView.bind(item, item.getVideoInfo());
                }
            } else {
                View videoView = getVideoView(false);
                if (videoView != null) {
                    videoView.setVisibility(View.GONE);
                }
            }
            return;
        }
        View videoView = getVideoView(false);
        if (videoView != null) {
            videoView.setVisibility(View.GONE);
        }
    }

    public View getBottomActionView() {
        return bottomActionView;
    }

    /**
     * The ViewHelper is built once, when the stub is inflated, and is cached as a tag on the
     * action item under R.id.action_item. Later calls read it back from that tag. Null is returned
     * when the stub is absent or the layout has no action_item child.
     */
    public ViewHelper getActionItem(boolean canCreate) {
        if (canCreate) {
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

    public static class GroupNameSpan extends ClickableSpan {

        private String id;

        private String name;

        public GroupNameSpan(String name, String id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            GroupNameListener onClickListener = (GroupNameListener) v.getTag(R.id.tag_on_group_name_listener);
            if (onClickListener != null) {
                onClickListener.onGroupNameClick(name, id);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {

        }

        public interface GroupNameListener {
            void onGroupNameClick(String name, String id);

        }
    }

    public static class CategoryNameSpan extends ClickableSpan {
            private MessageDetail category;

            public CategoryNameSpan(MessageDetail category) {
                this.category = category;
            }

            @Override
            public void onClick(View v) {
                CategoryNameListener onClickListener = (CategoryNameListener) v.getTag(R.id.tag_on_category_name_listener);
                if (onClickListener != null && category != null) {
                    onClickListener.onCategoryNameClick(category);
                }
            }

            /**
             * Left empty for the same reason as in GroupNameSpan: no link colour or underline.
             */
            @Override
            public void updateDrawState(TextPaint ds) {
            }

            public interface CategoryNameListener {
                void onCategoryNameClick(MessageDetail m);
            }
        }

    public ViewStub stateStub;

}
