package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.utils.ClickSpan;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

// 消息列表对象
public class MessageViewHolder extends RecyclerView.ViewHolder {

    public ApprovalView approvalView;
    private View actionItemView;
    public View footerView;
    public CardActionItemsView cardActionItemsView;
    private ScaleFixedImageView backgroundImage;
    private TextView contentText;
    private TextView actionText;
    private TextView timeText;
    public ExpandTextLayout expandTextLayout;
    public SingleImageView singleImageView;
    public ImagesView imagesView;
    public View headerView;
    public View menuView;
    public ImageView iconView;
    public TextView nameText;
    public TextView dateView;
    public ViewStub contentStub;
    private final ViewGroup container;
    public TextView countView;
    public ImageButton actionButton;
    public ViewStub specialStub;
    public ViewStub imagesStub;
    public TextView businessNameText;
    public ViewStub positionsStub;
    public ViewStub topImgStub;
    // 状态图标
    private ImageView statusIcon;
    private ViewStub cardStub;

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

        // The group name and logo from the message JSON take priority. The message's own group
        // name is used only when the JSON one is empty, and nullToEmpty keeps the text non-null.
        if (StringUtil.isEmpty(groupName)) {
            groupName = msg.getGroupName();
        }
        actionText.setText(StringUtil.nullToEmpty(groupName));
        ImageLoaderUtils.displayImageOrPlaceholder(backgroundImage, UrlHelper.ApiUrls.getFullUrl(logoUrl), ImageLoaderUtils.commendCardOptions, null, R.drawable.bg_card_message_list_item_commend);

        // A non-null parsed content means the preview was already built for this message. In that
        // case only the layout step in the else branch runs. The built text is cached on the
        // message below, so rebinding a recycled holder skips the rebuild.
        final CharSequence pct = msg.getParsedContent();
        if (null == pct) {
            List<MessageDetail.ApprovalItem> approval = msg.getApproval();
            List<MessageDetail.ApprovalItem> commends = null;
            if (Utility.isNotEmpty(approval)) {
                commends = new ArrayList<>();
                for (MessageDetail.ApprovalItem approvalItem : approval) {
                    // Only approval items of type "to" count as commended targets. With no
                    // approval items, commends stays null and the preview is just the message
                    // content.
                    if ("to".equals(approvalItem.getType())) {
                        commends.add(approvalItem);
                    }
                }
            }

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
                    // allClass stays true only if every target's person type is "class" or
                    // "group". productCount counts those targets, and both values feed the count
                    // and its wording.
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
                    if ("2".equals(personType)) {
                        try {
                            extraCount += Integer.parseInt(personType);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    // Names are packed into at most 20 characters, counting one separator before
                    // each name. The loop keeps testing every name, so a short name after a
                    // skipped one can still fit. For example, with a one-character separator and
                    // names of 8, 8 and 8 characters: 0+8+1=9 fits, 9+8+1=18 fits, and 18+8+1=27
                    // does not, so the third name is dropped and "..." plus the count text is
                    // added.
                    if ((sb.length() + approvalItem.getPersonName().length() + symbol.length()) <= messageListCommentMaxCharCount) {
                        sb.append(symbol);
                        sb.append(approvalItem.getPersonName());
                    } else {
                        etcFlag = true;
                    }
                }
                int nameKeywordLength = symbol.length();
                // Each name was preceded by a separator, so removing one separator's length from
                // the front leaves "A、B". If no name fit, the builder is empty and this delete
                // changes nothing.
                sb.delete(0, nameKeywordLength);
                if (etcFlag) {
                    sb.append("...");
                    // etcStartIndex marks where the count text begins, right after "...". It is
                    // the start of the clickable span.
                    etcStartIndex = sb.length();

                    String extensionType = msg.getExtensionType();
                    // The stored extension type becomes the count only when it is empty, "0", or
                    // when every target is a class or group. Otherwise the existing value is kept.
                    // For example, 5 targets of which 2 are classes, with extraCount 0, gives "3".
                    // If all 5 are classes, it gives "5".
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
                    // The content is separated from the names by a single space, added only when
                    // names precede it.
                    sb.append(' ');
                }
                sb.append(content);
            }

            CharSequence previewText = sb.toString();

            if (null != etc) {
                // The span start moves by 2 because a prefix is prepended in front of the names.
                // This assumes the two_chinese_space string, formatted with an empty argument, is
                // exactly two characters long. If that resource changes length, the clickable
                // range lands on the wrong text.
                previewText = new SpannableStringBuilder(mContext.getString(R.string.two_chinese_space, "") + previewText);
                etcStartIndex += 2;
                ClickSpan clickSpan = new ClickSpan(msg);
                int color = mContext.getResources().getColor(R.color.link_text);
                // The link color is the default. A user theme color replaces it only when the
                // current user has one set.
                UserInfo info = UserInfo.getCurrent();
                if (null != info && !StringUtil.isEmpty(info.getThemeColorValue())) {
                    color = info.getThemeColor(mContext);
                }
                clickSpan.setColor(color);
                ((SpannableStringBuilder) previewText).setSpan(clickSpan, etcStartIndex, etcStartIndex + etc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            final CharSequence parsedText = Utility.formatSmileyText(mContext, previewText, SmileyParser.Options.from(mContext));
            msg.setParsedContent(parsedText);

            final String etc1 = etc;
            // The line capacity can only be read after layout, so it is computed in a one-shot
            // global layout listener. The cap is the number of whole lines that fit the measured
            // height. For example, a height of 100 px with 30 px lines allows 3 lines.
            contentText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int hei = contentText.getMeasuredHeight();
                    int lineHei = contentText.getLineHeight();
                    int lineCount = (int) Math.floor(hei / lineHei);

                    contentText.setMaxLines(lineCount);
                    // Single-line text is centred. Multi-line text is left-aligned, and it gets
                    // the two-space prefix only when a count text exists.
                    if (contentText.getLineCount() == 1) {
                        contentText.setText(parsedText);
                        contentText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    } else {
                        if (StringUtil.isBlank(etc1)) {
                            contentText.setText(parsedText);
                        } else {
                            contentText.setText(mContext.getString(R.string.two_chinese_space, parsedText));
                        }
                        contentText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                    // The listener removes itself. Otherwise it would run on every layout pass and
                    // reset the text and gravity each time.
                    contentText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        } else {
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
     * When not shown, the card is hidden only if getCardView returns a view. Otherwise nothing
     * changes.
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

    public interface KeyWordSource {

        String[] split(MessageDetail message, String keyWord);

    }

    /**
     * 绑定关键字
     *
     * @param msg 消息实体
     */
    public void bindKeyWords(Context mContext, MessageDetail msg, String sType, View.OnClickListener onClickListener) {
        // Keywords appear only for type "1181", and never when sType is "5". Missing JSON, a
        // failed parse or an empty keyword list all hide the view.
        final String type = msg.getType();
        final boolean ks = "5".equals(sType);

        boolean vis = !ks
                && "1181".equals(type);
        if (vis) {
            final FlowLayout keyWordsView = getKeyWordView(true);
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
            // The holder is recycled, so keyword chips left from the previous message must be
            // cleared before adding new ones.
            keyWordsView.removeAllViews();
            for (String item : keyWords) {
                if (StringUtil.isEmpty(item)) {
                    continue;
                }
                TextView view = (TextView) LayoutInflater.from(mContext).inflate(R.layout.card_key_word_item_view, keyWordsView, false);
                view.setText(item);
                view.setOnClickListener(onClickListener);
                // The click listener reads the keyword and the message from these tags, not from
                // the view's text.
                view.setTag(R.id.key_word_id, item);
                view.setTag(R.id.tag_message_id, msg);
                keyWordsView.addView(view);
            }
        } else {
            final FlowLayout keyWordsView = getKeyWordView(false);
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

        // Local statuses -12, -13 and -14, or a caller not wanting the action, suppress the visit
        // entry.
        boolean enabled = -14 != localStatus
                && -12 != localStatus
                && -13 != localStatus
                && needVisitContentAction;
        boolean b1033 = enabled
                && "1033".equals(type)
                && "2".equals(msgType);
        // The entry shows only for type "1033" with msgType "2". It also needs either the sender
        // to be the given user or the read flag to be enabled.
        boolean vis = b1033
                && (StringUtil.isEqual(fromUserId, userId) || readed == Constants.ToggleFlag.ENABLED.intValue());

        if (vis) {
            final View visitView = getActionItemView3(true);
            if (null == visitView) {
                return;
            }
            final TextView textView = getKeyText2(true);
            if (null == textView) {
                return;
            }
            visitView.setVisibility(View.VISIBLE);
            visitView.setTag(message);
            visitView.setTag(R.id.tag_type, type);

            visitView.setOnClickListener(onClickListener);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            if (StringUtil.isEqual(fromUserId, userId)) {
                if (Constants.ToggleFlag.ENABLED.intValue() == readed) {
                    textView.setText(R.string.view_visit_content);
                } else {
                    textView.setText(R.string.visit_content);
                }

                // When the sender views a message with no extension, the item sits flush with no
                // top margin and uses the sign background. Every other case gets the top margin.
                if (StringUtil.isEmpty(message.getExtension())) {
                    layout.setMargins(0, 0, 0, 0);
                    UIAction.setBackground(actionItemView, R.drawable.bg_sign_action_item);
                } else {
                    layout.setMargins(0, context.getResources().getDimensionPixelOffset(
                            R.dimen.card_multi_full_width_images_item_margin_top), 0, 0);
                    UIAction.setBackground(actionItemView, R.drawable.bg_card_action_item);
                }

            } else {
                layout.setMargins(0, context.getResources().getDimensionPixelOffset(
                        R.dimen.card_multi_full_width_images_item_margin_top), 0, 0);
                UIAction.setBackground(actionItemView, R.drawable.bg_card_action_item);
                textView.setText(R.string.view_visit_content);
            }

            actionItemView.setLayoutParams(layout);
        } else {
            final View visitView = getActionItemView3(false);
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
        // The tag records which style was last applied to nameText. Color and size are set again
        // only when the style changes, so recycled rows keep the right look without resetting it
        // on every bind.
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
                UserInfo info = UserInfo.getCurrent();
                if (null != info && !StringUtil.isEmpty(info.getThemeColorValue())) {
                    color = info.getThemeColor(mContext);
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
            // These notification-style titles may wrap to two lines. Other titles stay on one
            // line.
            singleLine = false;
        } else {
            if ("appName".equals(nameType)) {
                nameText.setText(StringUtil.nullToEmpty(appName));
            } else {
                String fromName = msg.getFromUserName();
                // Anonymous "1193" messages show the evaluate label in place of the sender's name.
                // This only happens when the JSON says isAnonymous is "1".
                if ("1193".equals(type)) {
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
                // Class and campus names follow the sender name in the second text color. For
                // example, "Li" plus " C1 North" colors characters 2 to the end. With no sender
                // name, the whole text is colored.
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

        // A group signature in the JSON overrides whatever name was set above, for every type
        // except "1006".
        ActivityData data = msg.getMsgJsonObject();
        if (null != data) {
            if (null != data.signature && !"1006".equals(type)) {
                ActivityData.GroupSignature gs = data.signature;
                nameText.setText(gs.groupName);
            }
        }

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
        if (!show || MessageManager.isSpecialNotifyType(type)) {
            businessNameText.setVisibility(View.GONE);
        } else {
            String businessName = msg.getConvertBusinessName();
            // The computed business name is cached on the message, including as "" when nothing
            // applies. Only a null value triggers recomputation.
            if (null == businessName) {
                // When no title is passed in, the message's business name stands in as the
                // fallback.
                if (null == title) {
                    title = msg.getBusinessName();
                }

                if ("1002".equals(type)) {
                    businessName = String.format("%s%s", StringUtil.nullToEmpty(msg.getTitle()), title != null ? title : "");
                } else if ("1039".equals(type)
                        || "1033".equals(type)
                        || "1235".equals(type)) {
                    String t = msg.getTitle();
                    if (null != t) {
                        // The trimmed title is used only if it is non-empty. Otherwise the
                        // fallback title applies.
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
                        || Utility.isCoursePlatform(type)) {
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

                // The name is wrapped in the title format only for messages with a sender name, a
                // non-empty result, and when isNotExcluded allows it.
                if (null != businessName && isNotExcluded(msg)) {
                    businessName = businessName.trim();
                    if (!StringUtil.isEmpty(msg.getFromUserName()) && businessName.length() > 0) {
                        businessName = mContext.getString(R.string.title_fmt_str, businessName);
                    }
                }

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

    public static class GroupNameSpan extends ClickableSpan {

        private String groupName;
        private String groupId;

        public GroupNameSpan(String groupName, String groupId) {
            this.groupName = groupName;
            this.groupId = groupId;
        }

        @Override
        public void onClick(View widget) {
            // The listener is looked up from the widget's tag at click time. A click with no
            // listener tagged does nothing.
            GroupNameListener tag = (GroupNameListener) widget.getTag(R.id.tag_on_group_name_listener);
            if (tag != null) {
                tag.onGroupNameClick(groupName, groupId);
            }
        }

        /**
         * The empty override leaves the text paint unchanged, so the span draws like plain text.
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
            // A click is passed on only when both a tagged listener and the message are present.
            CategoryNameListener tag = (CategoryNameListener) widget.getTag(R.id.tag_on_category_name_listener);
            if (tag != null) {
                MessageDetail detail = category;
                if (detail != null) {
                    tag.onCategoryNameClick(detail);
                }
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
        }

        public interface CategoryNameListener {
            void onCategoryNameClick(MessageDetail category);
        }
    }


}
