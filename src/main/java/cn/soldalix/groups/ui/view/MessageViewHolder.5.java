package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries.Attachment;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.BookData;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.PeriodInfo;
import cn.soldalix.groups.utils.ClickSpan;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Holds one message list item. Views that appear only for some message types come from ViewStubs
 * and are hidden again when another type is bound to the recycled holder.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {

    private ViewStub stub;

    public ViewStub singleImageStub;

    private TaskTimeView taskTimeView;

    private TextView contentTextView;

    private TextView alertStatusText;

    private ViewStub meetingTimeStub;

    private ImageView statusIcon;

    public View headerView;

    public TextView contentText;

    public ViewStub extraStub;

    public ViewStub ballotStub;

    private TextView timeText;

    private TextView badgeView;

    public TextView likeCountView;

    public ImagesView imagesView;

    public TextView countView;

    public ViewStub approvalStub2;

    public ImageButton actionButton;

    public View bottomActionView;

    public View contentView2;

    public ImageView iconView2;

    private View bodyView;

    /**
     * This receives clicks on the contract price span built in bindExpandableText.
     */
    private ClickSpan.OnSpanClickListener attachmentBinder;

    public static class GroupNameSpan extends ClickableSpan {

        private String groupName;
        private String groupId;

        public GroupNameSpan(String groupName, String groupId) {
            this.groupName = groupName;
            this.groupId = groupId;
        }

        @Override
        public void onClick(View widget) {
            // The listener is looked up from the clicked view's tag at click time. The span holds
            // no listener, and a view without the tag ignores the click.
            GroupNameListener listener = (GroupNameListener) widget.getTag(R.id.tag_on_group_name_listener);
            if (listener != null) {
                listener.onGroupNameClick(groupName, groupId);
            }
        }

        /**
         * Left empty so the span keeps the surrounding text style, with no link colour or
         * underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
        }

        public interface GroupNameListener {
            void onGroupNameClick(String groupName, String groupId);
        }

    }

    public static class CategoryNameSpan extends ClickableSpan {

        private MessageDetail category;

        public CategoryNameSpan(MessageDetail category) {
            this.category = category;
        }

        @Override
        public void onClick(View widget) {
            CategoryNameListener listener = (CategoryNameListener) widget.getTag(R.id.tag_on_category_name_listener);
            // Clicks are ignored when the tag is missing or the span has no category.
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
     * 为单行显示消息列表提供字符数
     * @param context 上下文
     * @param groupId 群组id
     * @param m 消息记录
     * @param maxLines 允许的最多行数
     */
    public void bindContent(Context context, String groupId, MessageDetail m, int maxLines, boolean loadCache) {
        final String msgStyle = m.getType();
        // Only these three types show a content summary. All others hide the content view and,
        // when present, the badge.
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
            // An empty extension or a book that fails to parse leaves the content view hidden.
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
            // Characters allowed = cached per-line count for the group times maxLines, rounded up.
            // For example, 12.5 per line over 3 lines gives ceil(37.5) = 38. A cached 0 gives 0,
            // so the text is measured after layout instead.
            int loadCount = (int) Math.ceil(UserPrefsCache.loadSingleLineFloatCount(context, groupId) * maxLines);
            if (loadCount > 0){
                String content = StringUtils.getParsedText(m.getContent());
                if (StringUtils.isEmpty(content)) {
                    contentTextView.setText("");
                } else {
                    if (Utility.getByteLength(content) >= loadCount){
                        contentTextView.setVisibility(View.VISIBLE);
                        contentTextView.setText(Utility.truncateText(content, 0, loadCount));
                        contentTextView.setMaxLines(maxLines);

                        // Here the length is already known to be >= loadCount, so this returns
                        // only when the two are equal. The whole text then fits and there is no
                        // remainder for the badge.
                        if (loadCount >= Utility.getByteLength(content)) {
                            badgeView.setVisibility(View.GONE);
                            return;
                        }

                        // The remainder starts one past loadCount and fills the badge when it is
                        // not empty.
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
                // Reached for empty content, for content shorter than loadCount, and for an empty
                // remainder.
                badgeView.setVisibility(View.GONE);
            } else {
                // With no cached per-line count, the full text is shown first and cut down once
                // the TextView has laid out its lines.
                contentTextView.setVisibility(View.VISIBLE);
                contentTextView.setText(StringUtils.getParsedText(m.getContent()));
                if (maxLines > 0) {
                    if (loadCache) {
                        // The measurement is delayed so that getLineCount and getLayout reflect
                        // the text just set.
                        contentTextView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (contentTextView.getLineCount() > maxLines) {
                                    // This is the character offset where line maxLines + 1 would
                                    // start, so everything before it fits in the allowed lines.
                                    int lineEnd = contentTextView.getLayout().getLineStart(maxLines);
                                    String text = contentTextView.getText().toString();
                                    contentTextView.setText(text.substring(0, lineEnd));
                                    // Per-line estimate = length of the kept text / maxLines. For
                                    // example, 90 over 3 lines gives 30.0.
                                    float wordCount = Utility.getByteLength(contentTextView.getText()) / (float) maxLines;
                                    float oldCount = UserPrefsCache.loadSingleLineFloatCount(context, groupId);
                                    // The cached per-line count only grows, or is set when still
                                    // 0. Later binds in the same group therefore use the largest
                                    // estimate seen so far.
                                    if (oldCount == 0 || oldCount < wordCount) {
                                        UserPrefsCache.saveSingleLineFloatCount(context, groupId, wordCount);
                                    }

                                    if (lineEnd < (text.length())) {
                                        text = text.substring(lineEnd, text.length() - 1);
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
                        // This runs on the next layout pass. Every path falls through to the
                        // removal at the end, so it fires once per bind.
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
                                        text = text.substring(lineEnd, text.length() - 1);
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
    public void bindSubtitle(Context context, String type, MessageDetail m, MentionUtils.MentionSpan.AtClickListener atClickListener) {
        final String msgStyle = m.getType();
        // Type "5" excludes the first group of message types. The remaining types show a subtitle
        // regardless of type.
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
            // The subtitle comes from the PeriodInfo name in extraData. It becomes empty when
            // extraData is missing or unparseable, which hides the view.
            if ("1021".equals(msgStyle)) {
                String extraData = m.getExtraData();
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
                String categoryName = m.getCategoryName();
                if (!StringUtils.isEmpty(categoryName)) {
                    // The category name is prefixed to the title with a full-width colon.
                    subtitle = String.format("%1$s：%2$s", categoryName, StringUtils.getParsedText(subtitle));
                }
            }
            TextView atNameView = getAtNameView(true, atClickListener);
            if (ViewUtil.isNotNull(atNameView)) {
                // An empty subtitle hides the view instead of showing blank text.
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
        // Without the content view there is nothing to bind, and bindContent would dereference it.
        if(contentTextView == null) {
            return;
        }
        if (contentText != null) {
            // The title's line count is only known after layout, hence the post. Content gets 7
            // minus the title's lines: a 2-line title leaves 5. A title of 7 or more lines gives
            // maxLines <= 0. Then loadCount is <= 0 and maxLines > 0 fails, so the full text is
            // shown untruncated.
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
                                   TopicSpans.TopicClickableSpan.TopicClickListener topicListener,
                                   MentionUtils.MentionSpan.AtClickListener atListener,
                                   ExpandTextLayout.ExpandListener expandListener,
                                   ArrayList<String> rememberExpandMsgIds, String keyWords, boolean expandable, View.OnClickListener l,
                                   int maxLines, final TextFormatter keyWordSource, int color, String fromWhere) {
        final String type = m.getType();
        // These two types never show expandable text.
        boolean process = !"1048".equals(type) && !"132501".equals(type);
        if (process) {
            String content = formatContent(context, m, keyWords, keyWordSource);
            // Empty formatted content turns off processing, so the hide path below runs.
            if (content == null || content.length() <= 0) {
                process = false;
            } else {
                final ExpandTextLayout expandTextView = getExpandText(true, topicListener, atListener, expandListener, expandable, maxLines, context, fromWhere);

                // Nothing is hidden when the view cannot be obtained; the method just returns.
                if(expandTextView == null) {
                    return;
                }

                expandTextView.setShowToggle(!"1011".equals(type));
                expandTextView.setCopyContent(m.getContent());

                expandTextView.setOnClickListener(l);
                expandTextView.getTextView().setOnClickListener(l);
                // The fragment is held through a WeakReference, so the tag on a recycled view does
                // not keep the fragment alive.
                expandTextView.getTextView().setTag(R.id.tag_fragment, fragment != null ? new WeakReference<Fragment>(fragment) : null);

                expandTextView.setRememberExpandMsgIds(rememberExpandMsgIds);
                expandTextView.getTextView().setTag(R.id.tag_message_id, m);
                // The parsed text is cached on the message, so emoji removal, spans and display
                // parsing run once per message. Later binds reuse it until the message's parsed
                // content is cleared. The type-specific rewrites below are not cached and run on
                // every bind.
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
                    if ("1005".equals(type) || "126401".equals(type) || "114401".equals(type)) {
                        parsedContent = Utility.parseDisplayTextForMessage(context, parsedContent, m.getMsgId(),
                                defaultTextSize);
                    } else {
                        parsedContent = Utility.parseDisplayText(context, parsedContent, defaultTextSize);
                    }
                    m.setParsedContent(parsedContent);
                }

                // Carriage returns are turned into newlines for this type only.
                if ("1181".equals(type) && !StringUtils.isEmpty(parsedContent.toString()) && parsedContent.toString().contains("\r")) {
                    parsedContent = parsedContent.toString().replaceAll("\\r", "\n");
                } else if ("108501".equals(type) || "106501".equals(type) || "1104".equals(type) || "1287".equals(type) || "1291".equals(type)) {
                    parsedContent = buildContractText(context, parsedContent, type, m);
                } else if ("120903".equals(type) && StringUtils.isNotEmpty(m.getTitle())) {
                    parsedContent = context.getString(R.string.panorama_moment_content_fmt, m.getTitle(), parsedContent);
                } else if ("120901".equals(type) && StringUtils.isNotEmpty(m.getTitle())) {
                    parsedContent = context.getString(R.string.panorama_moment_content_fmt, m.getTitle(), parsedContent);
                } else if ("1265".equals(type) && StringUtils.isNotEmpty(m.getTitle())) {
                    parsedContent = m.getTitle() + "\n" + parsedContent;
                } else if ("1266".equals(type)) {
                    // The text is rebuilt from the contract extension: agent, client and project
                    // lines when present, the price line, then the message content.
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
                    // The price line is clickable as a whole, and clicks go to attachmentBinder
                    // with the parsed contract detail.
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

                // Integer.MAX_VALUE means no colour was given and the view's current colour is
                // kept. The shorter overload passes it.
                if (color != Integer.MAX_VALUE) {
                    expandTextView.setTextColor(context.getResources().getColor(color));
                }

                // Only type 1016 hides the view when the final content is empty. Other types stay
                // visible.
                final int visibility = "1016".equals(type)
                        && (parsedContent == null || parsedContent.length() == 0)
                        ? View.GONE : View.VISIBLE;
                expandTextView.setVisibility(visibility);
            }
        }

        if (!process) {
            // The hide path passes no listeners, since the view is only made invisible.
            LinearLayout expandTextView = getExpandText(false, null, null, null, false, 7, context, fromWhere);
            if (expandTextView != null) {
                expandTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A formatter replaces the default emoji removal and trimming. Its result still goes through
     * applySpans and display parsing.
     */
    public interface TextFormatter {
        /**
         * 生成消息的显示内容
         * @param msg 消息
         * @param content 消息或者摘要的文本内容
         */
        CharSequence format2(MessageDetail msg, CharSequence content);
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
                                   TopicSpans.TopicClickableSpan.TopicClickListener topicListener,
                                   MentionUtils.MentionSpan.AtClickListener atListener,
                                   ExpandTextLayout.ExpandListener expandListener,
                                   ArrayList<String> rememberExpandMsgIds, String keyWords, boolean expandable, View.OnClickListener l,
                                   int maxLines, final TextFormatter keyWordSource, String fromWhere) {
        // Integer.MAX_VALUE as the colour leaves the text colour unchanged.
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
        boolean process = "1007".equals(type) || "1018".equals(type)
                || "1013".equals(type);

        if (process) {
            // The count line and its click target appear only when the score is positive.
            int count = getQuestionScore(msg);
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
                // The click listener reads the message back from this tag.
                countView.setTag(msg);
            } else {
                // The bottom bar is hidden only when the action button is gone too, since that
                // button still needs it.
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
        // Only type 1071 shows the greeting card, with the message as its tag for the click
        // listener.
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

        if(!checkAttachment) {
            // For this type the attachments are replaced with the photo list built below. The list
            // is null when no attachment is a photo, which hides the attachments view.
            if ("1278".equals(m.getType())) {
                if(attachments != null && !attachments.isEmpty()) {
                    ArrayList<Attachment> photos = null;
                    for(Attachment a : attachments) {
                        if("photo".equals(a.getType())) {
                            photos = new ArrayList<Attachment>();
                            photos.add(a);
                        }
                    }

                    attachments = photos;
                }
            }
        } else {
            // Videos are split out: video type, mp4 extra, or a url whose extra is video or audio.
            // Each list stays null when nothing matches, which hides its view.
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
                // Only local statuses -13 and -12 pass true as the third argument.
                attachmentsView.setAttachments(m, attachments, status == -13 || status == -12);
                attachmentsView.setVisibility(View.VISIBLE);
            }
        } else {
            LinearLayout ll = getAttachmentsView(false, (ArrayList<View>) null);
            if (ll != null) {
                ll.setVisibility(View.GONE);
            }
        }

        // When checkAttachment is false, videoAttachment stays null and the video view is hidden.
        if (videoAttachment != null && !videoAttachment.isEmpty()) {
            VideoView videoView = getVideoView(true);
            if (videoView != null) {
                videoView.setVideos(videoAttachment, videoClickLister, m.getType());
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
    public void bindImages(MessageDetail m, ImagesView.ImageClickListener imageClickListener, d.c.a.b.m.a_2 imageLoadListener, ArrayList<String> images, boolean checkAttachment, ArrayList<String> rememberLoadImageFailedUrls) {
        // This delegates with the trailing arguments set to null, false and null.
        bindImages(m, imageClickListener, imageLoadListener, images, checkAttachment, rememberLoadImageFailedUrls, null, false, null);
    }

}
