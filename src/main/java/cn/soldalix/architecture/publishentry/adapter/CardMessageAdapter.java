/*
 * Extends the base message list adapter with a second list, messages2, of MessageDetail cards
 * shown after the base rows. getItemCount adds messages2's size. getItemViewType returns 5 for
 * every position that is not the header, the footer or inside 1..getMessageCount().
 * onCreateViewHolder and onBindViewHolder handle type 5 themselves and pass other types to the
 * base class. A card is bound through many MessageViewHolder calls that take this adapter as the
 * value getter for attachments, audio, praises and replies, together with listeners stored earlier
 * through setters. Image loads that fail with a missing file are recorded in a caller-supplied URL
 * list that is also passed to image and reply binding.
 */
package cn.soldalix.architecture.publishentry.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.adapter.MessageAdapter;
import cn.soldalix.groups.ui.view.AttachmentsView;
import cn.soldalix.groups.ui.view.ExpandTextLayout;
import cn.soldalix.groups.ui.view.ImagesView;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.MessageAudiosView;
import cn.soldalix.groups.ui.view.MessageViewHolder;
import cn.soldalix.groups.ui.view.PraiseShowView;
import cn.soldalix.groups.ui.view.ReplyListView;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.WeakImageListener;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter implements the getter interfaces itself, so each holder binding call below can pass
 * this and read attachment, reply and praise fields through it; each getter maps one interface
 * slot onto one model accessor.
 */
public class CardMessageAdapter extends MessageAdapter
        implements ImageLoadingListener,//加载图片状态监听
        ReplyListView.AttachmentValueGetter<ContentQueries.Attachment>,//评论附件绑定
        ReplyListView.ReplyValueGetter<MessageDetail.Reply2>,
        AttachmentsView.ValueGetter<ContentQueries.Attachment>,//附件绑定(附件view处理)
        PraiseShowView.PraiseItemProvider<MessageDetail.Praise>,//赞
        MessageAudiosView.AudioValueGetter<ContentQueries.Attachment> {//音频播放
    private final Fragment fragment;
    private final ImagesView.ImageActionListener imageListener;
    /**
     * URIs whose image load failed with a missing file. It stays null until setFailedImageUrls
     * supplies a list, and while it is null nothing is recorded. The same list reference is passed
     * to image and reply binding.
     */
    private ArrayList<String> failedImageUrls;
    private MessageAudiosView.AudioClickListener2 audioPlayListener;
    private MessageAudiosView.AudioDeleteListener audioListener;
    /**
     * Never null after construction; every card passes it to bindAttachments.
     */
    private ArrayList<View> viewList;
    private AttachmentsView.AttachmentClickListener attachmentsListener;
    private PraiseShowView.PraiseClickableSpan.OnPraiseClickListener praiseListener;
    private ArrayList<View> clickableViews;
    private ReplyListView.ValueBinder replyMoreListener;
    /**
     * Pixel offset read once in the constructor and passed to every bindReplies call.
     */
    private final int repliesMarginTop;
    /**
     * Created the first time setFailedImageUrls receives a non-null list and kept from then on;
     * null before that.
     */
    private WeakImageListener imageLoadHelper;
    /**
     * While true, onLoadingFailed returns without recording anything.
     */
    private boolean stopped;

    /**
     * Listener fields are read at bind time, so their setters must run before rows are bound; a
     * later setter only affects rows bound after it.
     */
    private ReplyListView.ItemClickListener replyListener;
    private ReplyListView.ExpandClickListener replyActionListener;
    private ReplyListView.ItemLongClickListener replyLongClickListener;
    private ReplyListView.BubbleClickListener replyAvatarListener;
    private MentionUtils.MentionSpan.MentionClickListener cardListener;
    private ExpandTextLayout.ExpandCallback expandListener;
    private String sourceTag;
    private String groupId;
    private boolean enabled;

    public CardMessageAdapter(Context context, String tag, boolean smsEnable, Fragment fragment, View.OnClickListener l,
                              ImagesView.ImageActionListener imageListener, ArrayList<View> viewList) {
        super(context, tag, smsEnable);
        this.fragment = fragment;
        this.itemClickListener = l;
        this.imageListener = imageListener;
        this.viewList = viewList;
        this.label = tag;
        this.repliesMarginTop = context.getResources().getDimensionPixelOffset(R.dimen.card_message_list_item_replies_view_margin_top);
        // Replaces a null list with an empty one, so bindAttachments always receives a list.
        this.viewList = viewList != null ? viewList : new ArrayList<View>();
    }

    /**
     * Shows the more/top button and tags the footer view with the message under tag_obj, so
     * anything reading that view later can get its message.
     */
    private void bindMoreIcon(View footerView, MessageDetail message, cn.soldalix.groups.ui.view.MessageViewHolder holder) {
        holder.favoriteButton.setVisibility(View.VISIBLE);
        footerView.setTag(R.id.tag_obj, message);
        if (holder.favoriteButton != null) {
            // A message whose isTop equals the ENABLED flag value shows the top icon; any other
            // value shows the plain more icon.
            if (Constants.ToggleFlag.ENABLED.intValue() == message.getIsTop()) {
                holder.favoriteButton.setImageResource(R.drawable.bg_top);
            } else {
                holder.favoriteButton.setImageResource(R.drawable.ic_card_message_list_item_more);
            }
        }
    }

    /**
     * cardListener and expandListener come from setters, so a card bound before setCardListener or
     * setExpandListener receives null for them.
     */
    private void bindCard(MessageDetail message, cn.soldalix.groups.ui.view.MessageViewHolder holder) {
        holder.bindExpandableText(fragment, message, context, 0, null, cardListener,
                expandListener, null, null, false, null, 7, null, label);
    }

    /**
     * Fills dateView by checking in this order: the local status, then the wait-publish case, then
     * the category types, and otherwise the relative creation time.
     */
    private void bindContentText(MessageDetail message, cn.soldalix.groups.ui.view.MessageViewHolder holder, String type) {
        int status = message.getLocalStatus();
        if (status != -13 && status != -12) {
            // The wait-publish text needs both the matching type and a status string of "3"; a
            // matching type with any other status falls through to the later branches.
            if (("1047".equals(message.getType()) || "1072".equals(message.getType())) && "3".equals(message.getStatus())) {
                //等待发布
                holder.dateView.setText(R.string.vc_message_wait_publish);
            } else if ("1161".equals(type) || "1163".equals(type)) {
                String content = message.getCategoryJson();
                // A missing category JSON, or one that parseJson returns null for, falls back to
                // the plain title, with an empty string when the title is null.
                if (!StringUtils.isEmpty(content)) {
                    CategoryResp resp = CategoryResp.parseJson(content);
                    if (resp != null) {
                        StringBuilder s = new StringBuilder();
                        List<CategoryResp.Category> categorys = resp.getCategorys();
                        if (categorys != null && !categorys.isEmpty()) {
                            // Names are joined with "、" and blank names are skipped. For example,
                            // names "A", "", "B" with title "T" give "A、" then "A、B、", then "A、B"
                            // after trimming, then "A、B  ", and finally "A、B  \nT".
                            for (CategoryResp.Category category : categorys) {
                                if (StringUtils.isEmpty(category.getName()))
                                    continue;
                                s.append(category.getName()).append("、");
                            }
                            // Removes the trailing separator. Every appended name adds at least
                            // two characters, so a length above 1 means at least one name was
                            // written.
                            if (s.length() > 1) {
                                s.deleteCharAt(s.length() - 1);
                            }
                            // The two spaces are appended whenever the category list is non-empty,
                            // even if every name was blank.
                            s.append("  ");
                        }
                        if (!StringUtils.isEmpty(StringUtils.nullToEmpty(message.getTitle()))) {
                            s.append("\n");
                            s.append(StringUtils.nullToEmpty(message.getTitle()));
                        }
                        holder.dateView.setText(s.toString());
                        // Multi-line display lets the category line and the title appear on
                        // separate lines.
                        holder.dateView.setSingleLine(false);
                    } else {
                        holder.dateView.setText(StringUtils.nullToEmpty(message.getTitle()));
                    }
                } else {
                    holder.dateView.setText(StringUtils.nullToEmpty(message.getTitle()));
                }
            } else {
                holder.dateView.setText(TimeFormatUtil.formatRelativeDateTime(context, message.getCreateTime()));
                // Restores single-line mode, because a recycled holder may still be multi-line
                // from an earlier category card.
                holder.dateView.setSingleLine(true);
            }
        } else {
            //发送中..
            holder.dateView.setText(R.string.send_loading);
        }
    }

    private void bindImages(MessageDetail message, cn.soldalix.groups.ui.view.MessageViewHolder holder) {
        holder.bindImages(message, imageListener, imageLoadHelper, failedImageUrls, false, null);
    }

    /**
     * Tags both action buttons with the message and gives them the shared itemClickListener, so
     * that one listener can tell which message was clicked from the view tag.
     */
    private void bindClickListeners(MessageDetail message, cn.soldalix.groups.ui.view.MessageViewHolder holder) {
        holder.updateFavoriteState(message, label);
        holder.actionButton.setTag(message);
        holder.actionButton.setOnClickListener(itemClickListener);
        holder.bindPraise(message, this, praiseListener);
        holder.actionButton2.setTag(message);
        holder.actionButton2.setOnClickListener(itemClickListener);
        holder.bindReplies(message, true, this, this, null, replyListener,
                replyActionListener, replyLongClickListener, repliesMarginTop, cardListener,
                replyAvatarListener, failedImageUrls, imageLoadHelper, replyMoreListener);
    }

    @Override
    public String getUrl(ContentQueries.Attachment object) {
        return object.getType();
    }

    @Override
    public int getCount(ContentQueries.Attachment object) {
        return object.getDownloadCount();
    }

    /**
     * Uses the download rate when it is at least 1. Otherwise it parses the size string, so rate 0
     * with size "300" returns 300, and a parse failure keeps the rate value.
     */
    @Override
    public long getAttachmentTime(ContentQueries.Attachment object) {
        long id = object.getDownloadRate();
        if (id <1 && !StringUtils.isEmpty(object.getSize())) {
            try {
                id = Long.parseLong(object.getSize());
            } catch (Exception exception) {
            }
        }
        return id;
    }

    @Override
    public String getPraiserId(MessageDetail.Praise object) {
        //赞 点赞者Id
        return object.getPersonId();
    }

    @Override
    public String getPraiserName(MessageDetail.Praise object) {
        //赞 点赞者名称
        return object.getPersonName();
    }

    /**
     * Returns null when the reply has no distinct addressee, meaning the target id is empty, "0",
     * or the sender's own id. For example, from "5" to "5" gives null, while from "5" to "8"
     * returns the target's name.
     */
    @Override
    public String getReceiverName(MessageDetail.Reply2 object) {
        String toUserId = object.getToUserId();
        if (StringUtils.isEmpty(toUserId) || "0".equals(toUserId) || toUserId.equals(object.getFromUserId())) {
            return null;
        }
        return object.getToUserName();
    }

    @Override
    public String getExtension(ContentQueries.Attachment object) {//获取扩展名
        return Utility.getFileExtension(object.getName());
    }

    @Override
    public String getContent(MessageDetail.Reply2 object) {
        return object.getContent();
    }

    @Override
    public String getSenderName(MessageDetail.Reply2 object) {
        //回复者名称
        return object.getFromUserName();
    }

    @Override
    public List getReplies(MessageDetail.Reply2 obj) {
        return obj.getAttachments();
    }

    @Override
    public String getTitle(ContentQueries.Attachment object) {//音频文件名称
        return object.getName();
    }

    @Override
    public long getProgress(ContentQueries.Attachment object) {
        //附件id
        return object.getId();
    }

    @Override
    public int getStatus(ContentQueries.Attachment object) {//附件的状态
        return object.getLocalStatus();
    }

    /**
     * Every attachment reports as unfinished.
     */
    @Override
    public boolean isFinished(ContentQueries.Attachment object) {
        return false;
    }

    /**
     * Returns 0 for an empty or non-numeric size string. For example, "2048" gives 2048 and "abc"
     * gives 0.
     */
    @Override
    public long getSize(ContentQueries.Attachment object) {//获取附件大小
        long size = 0;
        String sizeStr = object.getSize();
        if (!StringUtils.isEmpty(sizeStr)) {
            try {
                size = Long.parseLong(sizeStr);
            } catch (Exception exception) {
            }
        }
        return size;
    }

    @Override
    public String getAttachmentKey(ContentQueries.Attachment object) {
        return object.getType();
    }

    @Override
    public long getValue(ContentQueries.Attachment object) {//音频时长
        return object.getDuration();
    }

    public void setAttachmentsListener(AttachmentsView.AttachmentClickListener listener) {
        this.attachmentsListener = listener;
    }

    public void setExpandListener(ExpandTextLayout.ExpandCallback expandListener) {
        this.expandListener = expandListener;
    }

    public void setAudioListener(MessageAudiosView.AudioDeleteListener audioListener) {
        this.audioListener = audioListener;
    }

    public void setAudioPlayListener(MessageAudiosView.AudioClickListener2 listener) {
        this.audioPlayListener = listener;
    }

    public void setPraiseListener(PraiseShowView.PraiseClickableSpan.OnPraiseClickListener listener) {
        this.praiseListener = listener;
    }

    public void setReplyAvatarListener(ReplyListView.BubbleClickListener replyAvatarListener) {
        this.replyAvatarListener = replyAvatarListener;
    }

    public void setReplyMoreListener(ReplyListView.ValueBinder listener) {
        this.replyMoreListener = listener;
    }

    public void setReplyListener(ReplyListView.ItemClickListener replyListener) {
        this.replyListener = replyListener;
    }

    public void setReplyActionListener(ReplyListView.ExpandClickListener replyActionListener) {
        this.replyActionListener = replyActionListener;
    }

    public void setReplyLongClickListener(ReplyListView.ItemLongClickListener replyLongClickListener) {
        this.replyLongClickListener = replyLongClickListener;
    }

    public void setCardListener(MentionUtils.MentionSpan.MentionClickListener cardListener) {
        this.cardListener = cardListener;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    /**
     * Only runs recording when the adapter is not stopped.
     */
    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if (stopped) {
            return;
        }
        // Records a URI only when the failure is an IO error caused by FileNotFoundException and a
        // list has been supplied; duplicates are skipped, so each URI appears at most once.
        if (failReason != null && failedImageUrls != null && failReason.getType() == FailReason.FailType.IO_ERROR
                && failReason.getCause() instanceof FileNotFoundException &&
                !failedImageUrls.contains(imageUri)) {
            failedImageUrls.add(imageUri);
        }
    }

    /**
     * The helper wraps this adapter and is created once. Passing null first leaves both fields
     * null, and a later non-null list then creates the helper.
     */
    public void setFailedImageUrls(ArrayList<String> list) {
        failedImageUrls = list;
        if (failedImageUrls != null && imageLoadHelper == null) {
            imageLoadHelper = new WeakImageListener(this);
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override
    public void setMessages(List<Message> messages) {
        super.setMessages(messages);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }

    //音频控件集合
    public void setClickableViews(ArrayList<View> clickTextViews) {
        this.clickableViews = clickTextViews;
    }

    /**
     * Extra cards shown after the footer position; set through setMessages2 and read by index in
     * onBindViewHolder.
     */
    public List<MessageDetail> messages2;

    /**
     * Replacing the list refreshes every row, because the extra rows' positions depend on the base
     * counts.
     */
    public void setMessages2(List<MessageDetail> messages2) {
        this.messages2 = messages2;
        this.notifyDataSetChanged();
    }

    /**
     * A null or empty messages2 adds nothing to the base count.
     */
    @Override
    public int getItemCount() {
        return super.getItemCount() + (Utility.isEmpty(messages2) ? 0 : messages2.size());
    }

    /**
     * For example, with a header, a footer and 3 base messages: position 0 is 1, positions 1 to 3
     * are 0, position 4 is 2, and positions 5 and up are 5.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0 && headerView != null) {
            return 1;
        }

        if (position == getMessageCount() + 1 && footerView != null) {
            return 2;
        }

        // This range test only sees positions above 0, so with no header, position 0 also falls
        // through to type 5.
        if (position > 0 && hasMessages() && position <= getMessageCount()) {
            return 0;
        }

        return 5;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int index = getItemViewType(position);
        if (index == 5) {
            // Holders of any other class are left unbound.
            if (!(holder instanceof cn.soldalix.groups.ui.view.MessageViewHolder)) {
                return;
            }
            // Removes the header, footer and base message rows from the position. For example,
            // header, footer, 3 messages and position 5 give 5-1-1-3 = 0, the first extra card.
            int i = position - (headerView != null ? 1 : 0);
            if (footerView != null) {
                i--;
            }
            i -= getMessageCount();
            // Requires messages2 to be non-null with enough entries; getItemCount only counts them
            // when the list is non-empty.
            MessageDetail message = messages2.get(i);
            String type = message.getType();

            cn.soldalix.groups.ui.view.MessageViewHolder itemHolder = (cn.soldalix.groups.ui.view.MessageViewHolder) holder;
            bindClickListeners(message, itemHolder);
            // The footer view fetched here is what bindMoreIcon tags with the message.
            bindMoreIcon(itemHolder.getFooterView(true), message, itemHolder);
            String avatarUrl = message.getFromUserAvatar();
            if (avatarUrl != null) {
                //设置头像
                ImageLoader.display(context, avatarUrl, itemHolder.getAvatarView());
            }
            //设置标题/名称
            itemHolder.bindTitleItem(context, message, "", groupId, null);
            itemHolder.nameText.setTag(message);
            itemHolder.bindClassName(context, message, groupId, itemClickListener);
            itemHolder.bindPositionItem(message, itemClickListener);
            itemHolder.bindTitle(message, groupId);
            itemHolder.bindReadCount(context, message);
            itemHolder.bindCount(context, message);
            itemHolder.bindCommentCount(context, message);
            itemHolder.bindGroupName(message, groupId, null, null);
            bindContentText(message, itemHolder, type);
            itemHolder.hintTextView.setTag(message);
            itemHolder.favoriteButton.setTag(message);
            itemHolder.actionButton.setTag(message);
            itemHolder.actionButton2.setTag(message);
            // actionButton2 also carries the adapter position under tag_position, so the row index
            // travels with the view along with the message.
            itemHolder.actionButton2.setTag(R.id.tag_position, Integer.valueOf(position));
            itemHolder.replyButton.setTag(message);
            itemHolder.replyButton.setOnClickListener(itemClickListener);

            itemHolder.bindStatusView(message);
            itemHolder.updateFavoriteState(message, label);
            itemHolder.bindTitle(message, groupId, itemClickListener, enabled);
            //卡片内容
            bindCard(message, itemHolder);
            itemHolder.bindTagAction(message, itemClickListener);
            itemHolder.bindEncourage(message);
            //底部布局:回复,点赞数 ...
            itemHolder.bindFooter(context, message, itemClickListener);
            //语音
            itemHolder.bindAudios(message, false, audioListener, clickableViews, this, audioPlayListener);
            //图片回显
            bindImages(message, itemHolder);
            //附件
            itemHolder.bindAttachments(message, this, viewList, attachmentsListener, false, null, label);
            //点赞概要
            itemHolder.bindPraise(message, this, praiseListener);
            //评论回复概要
            int replyMarginTop = this.repliesMarginTop;
            ReplyListView.ItemClickListener replyListener = this.replyListener;
            ReplyListView.ExpandClickListener replyActionListener = this.replyActionListener;
            ReplyListView.ItemLongClickListener replyLongClickListener = this.replyLongClickListener;
            MentionUtils.MentionSpan.MentionClickListener cardListener = this.cardListener;
            ReplyListView.BubbleClickListener replyAvatarListener = this.replyAvatarListener;
            itemHolder.bindReplies(message, true, this, this, null, replyListener,
                    replyActionListener, replyLongClickListener, replyMarginTop, cardListener,
                    replyAvatarListener, failedImageUrls, imageLoadHelper, replyMoreListener);
            // The general bind runs after the specific bind calls above, using label, sourceTag
            // and enabled from the adapter's fields.
            itemHolder.bind(context, message, itemClickListener, label, sourceTag, enabled, false);
            itemHolder.bindCountText(message, true, context, itemClickListener, groupId);
            //来源组
            itemHolder.bindSource(context, message);
            itemHolder.bindLiveView(context, message, itemClickListener);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only type 5 uses the card layout; every other type uses the base holder creation.
        if (viewType == 5) {
            View view = LayoutInflater.from(context).inflate(R.layout.card_message_list_item, parent, false);
            return new cn.soldalix.groups.ui.view.MessageViewHolder(view);
        }
        return super.onCreateViewHolder(parent, viewType);
    }
}
