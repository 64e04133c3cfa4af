package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.utils.ImageDisplay;
import cn.soldalix.groups.utils.ViewUtil;

/**
 * The header of a message detail screen over a {@link MessageItem}: the sender, the time, the text
 * and the sections the message carries. Each bind* shows its section when the message has data for
 * it (its fields, attachments, or its extension JSON) and hides it otherwise.
 */
public class MessageItemView extends MessageViewHolder {

    /** The vote section; the callback hears when a vote changed the message. */
    public static final class VoteBinder {
        private VoteBinder() {
        }

        public interface Callback {
            void onMessageChanged(MessageItem item);
        }
    }

    /** The task section; the callback runs the task's action. */
    public static final class TaskBinder {
        private TaskBinder() {
        }

        public interface Callback {
            void onExecuteAction(String id, String type, MessageItem item);
        }
    }

    public interface ActionCallback {
        CharSequence formatText(MessageItem item, CharSequence text);

        String[] getTypeNames(MessageItem item, String type);

        boolean onHtmlImageClick(View view, String url, ArrayList<String> urls);

        ContentQueries.Attachment findImageAttachment(String url);
    }

    public interface AvatarCallback {
        void onGroupClick(String groupNumber, String userId);

        void onUserNameClick(String userId, String userName);
    }

    public ImageView avatarView;
    public View userLayout;
    public View linkView;
    public View likeView;
    public View readCountView;
    public View replyCountLayout;
    public TextView timeView;
    private final TextView titleView;
    private final TextView subTitleView;
    private final TextView sourceView;
    private final LinearLayout approvalLayout;
    private LinkCardView linkCardView;

    public MessageItemView(View itemView) {
        super(itemView);
        avatarView = (ImageView) itemView.findViewById(R.id.avatar);
        userLayout = itemView.findViewById(R.id.user_layout);
        categoryView = itemView.findViewById(R.id.category);
        linkView = itemView.findViewById(R.id.link);
        likeView = itemView.findViewById(R.id.like);
        readCountView = itemView.findViewById(R.id.vote_title);
        replyCountLayout = itemView.findViewById(R.id.reply_count_layout);
        timeView = (TextView) itemView.findViewById(R.id.time);
        titleView = (TextView) itemView.findViewById(R.id.title);
        subTitleView = (TextView) itemView.findViewById(R.id.sub_title);
        sourceView = (TextView) itemView.findViewById(R.id.source);
        approvalLayout = (LinearLayout) itemView.findViewById(R.id.approval_layout);
        approvalView = (ApprovalView) approvalLayout;
    }

    @Override
    public ImageView getAvatarView() {
        return avatarView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getSubTitleView() {
        return subTitleView;
    }

    public TextView getSourceView() {
        return sourceView;
    }

    public LinearLayout getApprovalLayout() {
        return approvalLayout;
    }

    /** The text layout, inflated on first use when inflate is set; null before that. */
    public ExpandTextLayout getContentLayout(boolean inflate, LinkTextHelper.OnTagClickListener tagListener,
                                             MentionHelper.MentionSpan.OnMentionClickListener atListener,
                                             ExpandTextLayout.Callback callback, boolean expanded, int lines,
                                             Context context, String userId) {
        ExpandTextLayout layout = getExpandText(inflate, null, MentionHelper.wrap(atListener), null, expanded, lines,
                context, userId);
        if (layout != null && tagListener != null) {
            layout.getTextView().setTag(R.id.tag_on_tag_click_listener, tagListener);
        }
        return layout;
    }

    public void bindContent(Fragment fragment, MessageItem item, Context context, int width,
                            LinkTextHelper.OnTagClickListener tagListener,
                            MentionHelper.MentionSpan.OnMentionClickListener atListener,
                            ExpandTextLayout.Callback expandCallback, ArrayList<String> expandedIds,
                            String functionName, boolean expanded, ActionCallback callback, int lines,
                            LinkTextHelper.OnLinkClickListener linkListener, String userId) {
        String content = item.getContent();
        ExpandTextLayout layout = getContentLayout(!TextUtils.isEmpty(content), tagListener, atListener,
                expandCallback, expanded, lines, context, userId);
        if (layout == null) {
            return;
        }
        if (TextUtils.isEmpty(content)) {
            layout.setVisibility(View.GONE);
            return;
        }
        layout.setVisibility(View.VISIBLE);
        layout.setRememberExpandMsgIds(expandedIds);
        layout.setCopyContent(content);
        CharSequence text = MentionUtils.parseMentions(context, content);
        CharSequence formatted = callback == null ? null : callback.formatText(item, text);
        layout.setContent(item.getMessageId(), formatted == null ? text : formatted);
    }

    public void bindAvatar(final MessageItem item, String groupType, final AvatarCallback callback) {
        if (avatarView == null) {
            return;
        }
        ImageDisplay.displayAvatar(avatarView.getContext(), item.getUserAvatar(), avatarView, null);
        avatarView.setTag(item);
    }

    public void bindUser(Context context, final MessageItem item, String functionName, String groupType,
                         final AvatarCallback callback) {
        ViewUtil.setVisible(userLayout, true);
        if (nameText != null) {
            nameText.setText(item.getUserName());
            nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onUserNameClick(item.getUserId(), item.getUserName());
                }
            });
        }
        TextView group = (TextView) itemView.findViewById(R.id.group_name);
        if (group != null) {
            setText(group, item.getGroupName());
            group.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onGroupClick(item.getGroupNumber(), item.getUserId());
                }
            });
        }
    }

    public void bindSource(Context context, MessageItem item, boolean showType, String functionName,
                           ActionCallback callback) {
        String source = functionName;
        if (TextUtils.isEmpty(source) && showType && callback != null) {
            String[] names = callback.getTypeNames(item, item.getType());
            source = names == null || names.length == 0 ? null : names[0];
        }
        setText(sourceView, source);
    }

    public void bindSubTitle(MessageItem item, String groupType,
                             MentionHelper.MentionSpan.OnMentionClickListener atListener,
                             LinkTextHelper.OnTagClickListener tagListener) {
        String subTitle = item.getSubTitle();
        setText(subTitleView, subTitle == null ? null
                : MentionUtils.parseMentions(subTitleView == null ? null : subTitleView.getContext(), subTitle));
        if (subTitleView != null) {
            subTitleView.setTag(R.id.tag_on_at_click_listener, MentionHelper.wrap(atListener));
            subTitleView.setTag(R.id.tag_on_tag_click_listener, tagListener);
        }
    }

    public void bindApproval(MessageItem item, boolean add, String userId, ApprovalView.OnApprovalListener listener,
                             boolean isManager, View.OnClickListener clickListener) {
        bindSection(R.id.approval_layout, extString(item, "approval"));
        if (approvalLayout != null) {
            approvalLayout.setTag(item);
        }
    }

    public void bindRating(String userRole, MessageItem item, boolean show, Context context,
                           View.OnClickListener listener, boolean isManager) {
        bindSection(R.id.rating_layout, show ? extString(item, "rating") : null);
    }

    public void bindScore(MessageItem item, boolean show, Context context, View.OnClickListener listener,
                          String groupType) {
        bindSection(R.id.score, show ? extString(item, "score") : null);
    }

    public void bindActions(Context context, MessageItem item, View.OnClickListener listener, String userId,
                            String userRole, boolean isManager, boolean groupOnline) {
        View actions = itemView.findViewById(R.id.more);
        if (actions != null) {
            actions.setTag(item);
            actions.setOnClickListener(listener);
            ViewUtil.setVisible(actions, !groupOnline);
        }
    }

    public void bindOperations(Context context, MessageItem item, View.OnClickListener listener, String userId,
                               String userRole, boolean isManager, boolean groupOnline) {
        View operations = itemView.findViewById(R.id.operations);
        if (operations != null) {
            operations.setTag(item);
            operations.setOnClickListener(listener);
            ViewUtil.setVisible(operations, isManager || TextUtils.equals(userId, item.getUserId()));
        }
    }

    public void bindTags(MessageItem item) {
        bindSection(R.id.tags, extString(item, "tags"));
    }

    /** Liked as the like view last showed it (the praise toggle selects it). */
    public boolean isLiked(MessageItem item, String userId) {
        return likeView != null && likeView.isSelected();
    }

    public void bindCategory(Context context, String groupType, MessageItem item, View.OnClickListener listener) {
        String name = null;
        if (item.getExtension() != null && item.getExtension().getCategory() != null) {
            name = item.getExtension().getCategory().getName();
        }
        if (categoryView instanceof TextView) {
            setText((TextView) categoryView, name);
        } else {
            ViewUtil.setVisible(categoryView, name != null);
        }
    }

    public void bindLocation(Context context, MessageItem item) {
        MessageItem.Location location = item.getLocation();
        bindSection(R.id.location, location == null ? null : location.getAddress());
    }

    public void bindSchedule(Context context, MessageItem item) {
        bindSection(R.id.schedule, extString(item, "schedule"));
    }

    public void bindVote(MessageItem item, String groupType, VoteBinder.Callback callback, boolean isManager) {
        bindSection(R.id.vote_layout, extString(item, "vote"));
    }

    public void bindStatus(MessageItem item) {
        bindSection(R.id.status, extString(item, "status"));
    }

    public void bindTask(final MessageItem item, String userId, boolean isManager, final TaskBinder.Callback callback) {
        View task = bindSection(R.id.task_layout, extString(item, "task"));
        if (task != null) {
            task.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onExecuteAction(item.getMessageId(), item.getType(), item);
                }
            });
        }
    }

    public void bindLinkCard(MessageItem item, LinkCardView.Holder.Callback callback) {
        String url = item.getUrl();
        if (linkCardView == null) {
            linkCardView = (LinkCardView) itemView.findViewById(R.id.link_card);
        }
        if (linkCardView == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            linkCardView.setVisibility(View.GONE);
            return;
        }
        linkCardView.setVisibility(View.VISIBLE);
        linkCardView.setTag(item);
        linkCardView.bind(new LinkCardView.Holder(item.getTitle(), url, extString(item, "image")), callback);
    }

    public LinkCardView getLinkCardView() {
        return linkCardView;
    }

    public void bindMarkState(MessageItem item) {
        bindSection(R.id.mark_state, extString(item, "mark"));
    }

    public void bindSurvey(MessageItem item) {
        bindSection(R.id.survey, extString(item, "survey"));
    }

    public void bindQuestion(MessageItem item, QuestionView.OnAnswerListener listener) {
        bindSection(R.id.question, extString(item, "question"));
    }

    public void bindPraise(Context context, MessageItem item, PraiseShowView.DataProvider<MessageItem.PraiseUser> provider) {
        bindSection(R.id.praise_count, item.getLikeCount() > 0 ? String.valueOf(item.getLikeCount()) : null);
    }

    public void bindAudios(MessageItem item, boolean hasReplies,
                           MessageAudiosView.DataProvider<ContentQueries.Attachment> provider, ArrayList<View> caches,
                           MessageAudiosView.OnAudioClickListener clickListener,
                           MessageAudiosView.OnAudioBindListener bindListener) {
        ViewUtil.setVisible(itemView.findViewById(R.id.audios), countOf(item, "audio") > 0);
    }

    public void bindAttachments(MessageItem item, AttachmentsView.DataProvider<ContentQueries.Attachment> provider,
                                ArrayList<View> caches, AttachmentsView.OnAttachmentClickListener listener,
                                boolean showImages, ImageLoadingListener loadingListener, String userId) {
        ArrayList<ContentQueries.Attachment> files = new ArrayList<>();
        for (ContentQueries.Attachment a : item.getAttachments() == null ? files : item.getAttachments()) {
            if (a != null && !"image".equals(a.getType()) && !"audio".equals(a.getType())) {
                files.add(a);
            }
        }
        AttachmentsView<ContentQueries.Attachment> view = (AttachmentsView<ContentQueries.Attachment>) itemView.findViewById(R.id.attachments);
        ViewUtil.setVisible(view, !files.isEmpty());
        if (view != null && !files.isEmpty()) {
            // the provider's values, the rest from the attachment as CardMessageAdapter maps them
            view.setValueGetter(new AttachmentsView.ValueGetter<ContentQueries.Attachment>() {
                public String getTitle(ContentQueries.Attachment a) { return provider.getAttachmentName(a); }
                public String getUrl(ContentQueries.Attachment a) { return provider.getAttachmentType(a); }
                public boolean isFinished(ContentQueries.Attachment a) { return false; }
                public long getSize(ContentQueries.Attachment a) { return provider.getAttachmentSize(a); }
                public String getExtension(ContentQueries.Attachment a) { return provider.getAttachmentSuffix(a); }
                public int getCount(ContentQueries.Attachment a) { return a.getDownloadCount(); }
                public int getStatus(ContentQueries.Attachment a) { return a.getLocalStatus(); }
                public long getProgress(ContentQueries.Attachment a) { return a.getId(); }
            });
            view.setOnClickListener((AttachmentsView.ItemClickListener<ContentQueries.Attachment>)
                    (group, row, tag, a) -> listener.onAttachmentClick(group, row, tag, a));
            view.bindItems(item, files, false);
        }
    }

    public void bindVideo(MessageItem item, Context context, VideoView.OnPlayListener listener) {
        ViewUtil.setVisible(itemView.findViewById(R.id.video), countOf(item, "video") > 0);
    }

    public void bindComments(Context context, MessageItem item, String userId,
                             ReplyListView.DataProvider<MessageItem.ReplyItem> provider, boolean enabled) {
        ArrayList<MessageItem.ReplyItem> replies = item.getReplies();
        ViewUtil.setVisible(itemView.findViewById(R.id.comments), enabled && replies != null && !replies.isEmpty());
    }

    public void bindMentions(MessageItem item, ArrayList<String> names, View.OnClickListener listener) {
        View mentions = bindSection(R.id.mentions, extString(item, "mentions"));
        if (mentions != null) {
            mentions.setTag(item);
            mentions.setOnClickListener(listener);
        }
    }

    public void bindCourse(Context context, MessageItem item) {
        bindSection(R.id.course, extString(item, "course"));
    }

    public void bindExtension(Context context, MessageItem item, View.OnClickListener listener) {
        View source = bindSection(R.id.extension, item.getDescription());
        if (source != null) {
            source.setTag(item);
            source.setOnClickListener(listener);
        }
    }

    public void bindReadState(MessageItem item, boolean show) {
        ViewUtil.setVisible(readCountView, show);
    }

    public void bindQuote(MessageItem item, LinkTextHelper.OnTagClickListener tagListener,
                          MentionHelper.MentionSpan.OnMentionClickListener atListener, ArrayList<String> expandedIds,
                          int width, boolean expanded) {
        String quote = extString(item, "quote");
        TextView view = (TextView) bindSection(R.id.quote, quote);
        if (view != null && quote != null) {
            view.setText(MentionUtils.parseMentions(view.getContext(), quote));
            view.setTag(R.id.tag_on_at_click_listener, MentionHelper.wrap(atListener));
            view.setTag(R.id.tag_on_tag_click_listener, tagListener);
        }
    }

    public void bindKeyActions(MessageItem item, View.OnClickListener listener) {
        View actions = bindSection(R.id.key_actions, extString(item, "keyActions"));
        if (actions != null) {
            actions.setTag(item);
            actions.setOnClickListener(listener);
        }
    }

    public void bindCustomer(MessageItem item, View.OnClickListener listener) {
        View customer = bindSection(R.id.customer, extString(item, "customer"));
        if (customer != null) {
            customer.setTag(item);
            customer.setOnClickListener(listener);
        }
    }

    public void bindLive(Context context, MessageItem item, View.OnClickListener listener, boolean show) {
        // the live icons the detail's click switch opens the channel from
        for (int id : new int[] {R.id.live_icon, R.id.live_small_icon}) {
            View live = itemView.findViewById(id);
            if (live != null) {
                live.setVisibility(show ? View.VISIBLE : View.GONE);
                live.setTag(item);
                live.setOnClickListener(listener);
            }
        }
    }

    public void bindExtra(MessageItem item) {
        bindSection(R.id.extra, extString(item, "extra"));
    }

    public void bindGreeting(MessageItem item) {
        bindSection(R.id.greeting, extString(item, "greeting"));
    }

    public void bindClient(MessageItem item) {
        bindSection(R.id.client, extString(item, "client"));
    }

    public void bindTaskTime(MessageItem item) {
        bindSection(R.id.task_time, extString(item, "taskTime"));
    }

    /** Shows the view with this id when value is set (as its text when it is a TextView); returns it when shown. */
    private View bindSection(int id, CharSequence value) {
        View view = itemView.findViewById(id);
        if (view == null) {
            return null;
        }
        if (view instanceof TextView) {
            setText((TextView) view, value);
        } else {
            view.setVisibility(value == null ? View.GONE : View.VISIBLE);
        }
        return view.getVisibility() == View.VISIBLE ? view : null;
    }

    private static void setText(TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** A value of the message's extension JSON as text; null when absent. */
    private static String extString(MessageItem item, String key) {
        String json = item.getExtensionJson();
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JsonElement root = new JsonParser().parse(json);
            if (!root.isJsonObject()) {
                return null;
            }
            JsonElement value = ((JsonObject) root).get(key);
            if (value == null || value.isJsonNull()) {
                return null;
            }
            return value.isJsonPrimitive() ? value.getAsString() : value.toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** How many attachments of the message have this type. */
    private static int countOf(MessageItem item, String type) {
        int count = 0;
        ArrayList<ContentQueries.Attachment> attachments = item.getAttachments();
        if (attachments != null) {
            for (ContentQueries.Attachment a : attachments) {
                if (a != null && type.equals(a.getType())) {
                    count++;
                }
            }
        }
        return count;
    }
}
