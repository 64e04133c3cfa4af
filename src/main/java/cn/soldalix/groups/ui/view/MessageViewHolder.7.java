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
import app.approval.submit.ApprovalSubmitter;
import app.ui.recite.RecitationScoreUtils;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.BehaviorItem;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.BookData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.utils.ClickSpan;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ViewUtil;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * View holder for one message card. Optional sections sit in ViewStubs and are inflated only when
 * a bind first needs them, so fields for those sections stay null until then.
 */
public class MessageViewHolder extends RecyclerView.z {
    private final TextView privateText;

    private final ViewGroup container;

    private View bodyView;
    public TeacherDesignView getTeacherDesignView(boolean show,TopicSpans.TopicClickableSpan.OnTopicClickListener topicClickListener,
                                MentionUtils.MentionSpan.MentionClickListener atClickListener, PlanLogView.ActionListener listener) {
        // A ViewStub can be inflated only once, so the field is checked first and every later call
        // returns the same view. The listeners passed on later calls are ignored.
        if (show && teacherDesignView == null) {
            if (teacherDesignStub != null) {
                View v = teacherDesignStub.inflate();
                teacherDesignView = (TeacherDesignView) v;
                teacherDesignView.setListeners(topicClickListener, atClickListener, listener);
            }
        }
        return teacherDesignView;
    }

    public ImageButton actionButton;

    private TextView timeText;
    public ImageView iconView;

    private View emptyView;
    private ViewStub stub;
    public ViewStub approvalStub2;

    public ViewStub attachmentsStub;
    public ViewStub actionItemStub;

    public TextView atNameView;
    public AttachmentsView attachmentsView;
    public ImageView iconView2;
    public TextView keyText2;
    public View actionItemView2;
    public View contentView2;
    public View footerView2;
    public ImagesView imagesView;

    private View praiseDivider;
    public PraiseShowView praiseView;
    public View headerView;
    public ViewStub approvalStub;
    public TextView extraInfoView;
    public TextView likeCountView;

    private TeacherDesignView teacherDesignView;

    private ViewStub teacherDesignStub;

    public View bottomActionView;

    public RatingBar ratingBar;
    public TextView evaluateView;

    private ViewStub giveGreetingCardStub;

    private TextView badgeView;

    private TextView almsStatusView;
    private ImageView statusIcon;
    private ClickSpan.OnSpanClickListener attachmentBinder;
    private boolean collapsed;

    private TaskTimeView taskTimeView;

    private TextView compromiseText;

    /**
     * Clickable group name inside message text. The listener comes from a tag on the widget rather
     * than from the span, so one span instance works in any view that carries that tag.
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
            // If the host view has no listener under this tag, the click does nothing.
            GroupNameListener listener = (GroupNameListener) widget.getTag(R.id.tag_on_group_name_listener);
            if (listener != null) {
                listener.onGroupNameClick(groupName, groupId);
            }
        }

        /**
         * Left empty so the span keeps the text's own paint, without the default link color or
         * underline of ClickableSpan.
         */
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
     * Built once per holder and reused for every behavior parse.
     */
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
        // The list is parsed from the JSON behavior string only when no parsed list is cached on
        // the message yet.
        List<BehaviorItem> behaviorItems = data.getBehaviorList();
        if (behaviorItems == null) {
            String behavior = data.getBehavior();
            if (behavior != null && behavior.length() > 0) {
                try {
                    if (itemType == null) {
                        itemType = new TypeToken<List<BehaviorItem>>() {}.getType();
                    }
                    behaviorItems = GsonUtil.getGson().fromJson(behavior, itemType);
                    try {
                        // The parse result is stored back on the message so the next bind skips
                        // the JSON parse. If storing it fails, the parsed list is still used for
                        // this bind.
                        data.setBehaviorList(behaviorItems);
                    } catch (Exception e) {
                        // 缓存解析结果失败时忽略
                    }
                } catch (Exception e) {
                    // Malformed JSON is treated like no behaviors, and the action items are
                    // hidden.
                    behaviorItems = null;
                }
            }
        }
        if (behaviorItems != null && !behaviorItems.isEmpty()) {
            CardActionItemsView actionItems = getActionItems(true, behaviorViewHolders);
            if (actionItems == null) {
                return;
            }

            // The holder is reused across messages, so items from the previous bind must go before
            // new ones are added.
            actionItems.clearItems();

            for (BehaviorItem item : behaviorItems) {
                if (item == null) {
                    continue;
                }
                View v = actionItems.addItem(item.getName(), clickListener);
                // Each item view carries its BehaviorItem so the shared click listener can tell
                // which behavior was clicked.
                v.setTag(R.id.tag_obj, item);
            }
            // If every entry was null, no child was added and the row is hidden.
            if (actionItems.getChildCount() > 0) {
                actionItems.setVisibility(View.VISIBLE);
            } else {
                actionItems.setVisibility(View.GONE);
            }
        } else {
            // Passing false hides an already inflated row without inflating it. If it was never
            // inflated, there is nothing to hide.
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
        if (likeCountView == null || extraInfoView == null) {
            return;
        }

        // The like count uses INVISIBLE so it keeps its space in the layout, while the review
        // count collapses with GONE.
        likeCountView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        extraInfoView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            // A count of zero is hidden, even when counts are meant to be visible.
            likeCountView.setVisibility(data.getLikeCount() == 0 ? View.INVISIBLE : View.VISIBLE);
            extraInfoView.setVisibility(data.getReviewCount() == 0 ? View.GONE : View.VISIBLE);
            likeCountView.setText(String.valueOf(data.getLikeCount()));
            extraInfoView.setText(String.valueOf(data.getReviewCount()));
        }
    }

    public void bindUrgentFlag(MessageDetail data, boolean show, Context context,
                               View.OnClickListener clickListener, String returnReason) {
        // Shown only when isPrivate is exactly "1". Null or any other value hides it.
        ViewUtil.setVisible(privateText, "1".equals(data.getIsPrivate()));
    }

    public void bindAudios(MessageDetail data, boolean hasReplies, MessageAudiosView.AudioDeleteListener audioDeleteListener,
                           ArrayList<View> recycledViews,
                           MessageAudiosView.AudioValueGetter audioValueGetter,
                           MessageAudiosView.AudioClickListener2 listener) {

        ArrayList<ContentQueries.Attachment> attachments = data.getAudios();
        boolean isAppraiseAudio = "1187".equals(StringUtils.nonNull(data.getType()));
        // Audios are shown only when hasReplies is true and there is at least one audio. Otherwise
        // an already inflated audio view is hidden.
        if (hasReplies && attachments != null && !attachments.isEmpty()) {
            MessageAudiosView audiosView = getAudios(true, audioDeleteListener, recycledViews, audioValueGetter);
            if (audiosView != null) {
                audiosView.setValueBinder(listener);
                // The message id is kept on the view so audio callbacks can find their message.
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
        // When replies are turned off or empty, the list is cleared as well as hidden, so a reused
        // holder keeps no rows from the previous message.
        if (!show || replies == null || replies.isEmpty()) {
            ReplyListView replyList = getReplyList(false, (HashMap<String, ArrayList<View>>) null);

            if (replyList != null) {
                replyList.bindItems(null, null);
                replyList.setVisibility(View.GONE);
            }

            if (praiseDivider != null) {
                // The divider stays only if the praise view above it is still visible.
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
        // Visible by default. When there is no expand listener, nothing below changes it.
        replyList.setExpandVisible(true);
        replyList.setOnClickListener(listener);
        replyList.setAtClickListener(atClickListener);
        replyList.setOnItemLongClickListener(itemLongClickListener);
        replyList.setOnExpandClickListener(expandClickListener);
        replyList.setDontLoadImageUris(dontLoadImageUris);
        replyList.setImageLoadingListener(imageLoadingListener);
        if (expandClickListener != null) {
            // Bit value 1 marks the list as expandable. Bit value 2 marks it as currently
            // expanded. For example, flag 3 shows "collapse" with up to 200 rows, flag 1 shows
            // "expand" with 7 rows, and flags 0 or 2 show no expand control.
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

        // With an expand listener, the control shows only when bit value 1 was set.
        if (expandClickListener != null) {
            replyList.setExpandVisible(showExpand);
        }

        replyList.setVisibility(View.VISIBLE);
        if (praiseDivider != null) {
            praiseDivider.setVisibility(View.VISIBLE);
        }

        // The top margin is applied only when the praise view sits above the list. Otherwise the
        // list starts flush.
        int top = 0;
        if (praiseView != null && praiseView.getVisibility() == View.VISIBLE) {
            top = topMargin;
        }

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) replyList.getLayoutParams();
        // Layout params are written back only on change, because setLayoutParams requests a new
        // layout.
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

        // For type "1111", the approval view is inflated and tagged with the message before the
        // common approval binding below.
        if("1111".equals(data.getType())) {
            ApprovalView approvalView = getApprovalView(true);
            if(approvalView != null) {
                approvalView.setIsShowRevise(isAddApproval);
                approvalView.setTag(data);
            }
        }

        if (isSpecialType(data, data.getType())) {
            bindApprovalWithListener(data, userId, approvalListener, show, clickListener);
        } else {
            bindApproval(data, userId, approvalListener);
        }
    }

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
        if (showRating && !StringUtils.isEmpty(data.getType())) {
            int localStatus = data.getLocalStatus();
            // For local statuses -12, -13 and -14, rating and evaluate are hidden and the
            // container is left as it was.
            if (-13 == localStatus || -12 == localStatus || -14 == localStatus) {
                ratingBar.setVisibility(View.GONE);
                evaluateView.setVisibility(View.GONE);
                return;
            }

            String type = data.getType();
            final UserInfo uinfo = UserInfo.getInstance();

            float fRating = 0.0f;
            // An empty score counts as 0.
            if (!StringUtils.isEmpty(data.getScore())) {
                fRating = Float.parseFloat(data.getScore());
            }
            if ("1060".equals(type) || "1067".equals(type) || "120801".equals(type) || "1187".equals(type)) {
                // 是否可以评价
                boolean canEvaluate = true;
                // 可以评价时是否显示"评价"
                boolean showEvaluate = true;
                // 不可评价时是否仍显示已有分数
                boolean showScore = true;
                // For type 120801, evaluating needs isAppraiseable == 1 in the extra data. Without
                // extra data, only the sender may evaluate.
                if ("120801".equals(type)) {
                    String remark = data.getExtraData();
                    if (!StringUtils.isEmpty(remark)) {
                        ActivityData appraise = ActivityData.parse(remark);
                        canEvaluate = null != appraise
                                && null != appraise.getIsAppraiseable()
                                && appraise.getIsAppraiseable().intValue() == 1;
                    } else {
                        canEvaluate = StringUtils.isEqual(data.getFromUserId(), UserInfo.getInstance().getUserId());
                    }
                } else if ("1187".equals(type)) {
                    String flag3 = AppPrefs.getReciteLastScoreType(context);
                    String extensionType = data.getExtensionType();
                    boolean hasText = RecitationScoreUtils.hasText(extensionType);
                    // Score is shown only when the last recite score type is "2" and extensionType
                    // has text. The rating then comes from extensionType, parsed as an integer,
                    // instead of the score.
                    if (!"2".equals(flag3) || !hasText) {
                        showScore = false;
                        canEvaluate = false;
                    } else {
                        fRating = Integer.valueOf(extensionType).intValue();
                        showEvaluate = ApprovalSubmitter.isFlagSet(data.getRemark());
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
                    // Same rule as for 120801, but read from the remark JSON.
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

                if (!canEvaluate) {
                    evaluateView.setVisibility(View.GONE);
                    // When evaluating is not allowed, an existing score still shows unless it is
                    // empty, "0", or suppressed above.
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
                // The bottom action row is forced visible so the evaluate control can be reached.
                if ( bottomActionView != null &&  bottomActionView.getVisibility() == View.GONE){
                    bottomActionView.setVisibility(View.VISIBLE);
                }
                // For an already scored 120801 message, the evaluate view stays visible but with
                // empty text.
                if ("120801".equals(type) && data.getIsScore() == Constants.ToggleFlag.ENABLED.intValue()) {
                    evaluateView.setText("");
                } else {
                    evaluateView.setText(R.string.evaluate);
                }
                // The default link color is replaced by the user's own link color when one is set.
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
                // The message travels as a tag so the shared click listener knows which card was
                // evaluated.
                evaluateView.setTag(data);
                return;
            }

            // All other types except 1039 always show the rating. Once scored, they show the
            // review count in secondary color instead of an evaluate link.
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

            // Type 1039 only from here on.
            ratingBar.setRating(fRating);
            ratingBar.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
            String status = data.getStatus();
            String fromId = data.getFromUserId();
            String userId1 = UserInfo.getInstance().getUserId();
            // Someone other than the sender never sees evaluate. A status "3" message also hides
            // the rating.
            if("1039".equals(type) && !StringUtils.isEqual(fromId,userId1)){
                //不是发送者本人
                if ("3".equals(status) ) {
                    container.setVisibility(View.GONE);
                }
                evaluateView.setVisibility(View.GONE);
                return;
            }
            // For the sender, status "4" offers evaluate until the message is scored.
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
            // Status "3" falls through to hide rating and evaluate. Any other status leaves the
            // rating shown.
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
            // Selected as soon as any praise belongs to the user. With no praises it stays
            // unselected.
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
        // The questionnaire JSON comes from the content for type 1013 and from extensionType for
        // every other type.
        if ("1013".equals(data.getType())) {
            json = data.getContent();
        }
        // Empty or unparsable JSON gives 0.
        if (StringUtils.isEmpty(json)) {
            return 0;
        }
        QuestionInfo.Questionnaire questionnaire = QuestionInfo.Questionnaire.fromJson10(json);
        if (questionnaire == null) {
            return 0;
        }

        return questionnaire.getJoinCount();
    }

    public View getActionItemView(boolean isAddActionItem) {
        // The stub can be inflated only once, so the inflated views are cached in fields and
        // returned on every later call.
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
        // The present button's listener is attached only at first inflation.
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
        // The mention listener is stored as a tag only when the view is first inflated.
        if (isShowAt && atNameView == null) {

            if (approvalStub2 != null) {
                atNameView = (TextView) approvalStub2.inflate();
                atNameView.setTag(R.id.tag_on_at_click_listener, atClickListener);
            }
        }
        return atNameView;
    }
    public AttachmentsView getAttachmentsView(boolean isShowAttachment, ArrayList<View> attachmentViewCaches) {
        // View caches are handed over only at first inflation. Later lists are ignored.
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

        // For type 115002, the status shows only when the extra data parses as a book.
        // extensionType "1" selects the first text.
        if ("115002".equals(data.getType())) {
            almsStatusView.setVisibility(View.VISIBLE);
            String content = data.getExtraData();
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
        // Positions are filled for the listed types, or for any type while the holder is
        // collapsed. Otherwise an inflated positions layout is hidden, and none is created.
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

}
