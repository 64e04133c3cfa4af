/*
 * Renders a list of replies as a vertical stack of rows, one per reply. Each row uses a text,
 * audio or photo layout, chosen by the attachment key of the reply's first attachment. bindItems
 * first moves the current rows into a cache keyed by that type, which setViewCaches can share
 * between lists. It then reuses or inflates a row for each reply, fills its styled text through
 * buildReplyText and appendReply, wires click handlers and passes the row to an optional
 * ValueBinder. onClick sends expand, bubble/image and row clicks to separate listeners, each given
 * the data from the last bind.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.utils.LinkMovementMethod;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 回复列表布局。
 */
public class ReplyListView<T> extends LinearLayout
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Typed accessors for the fields of a reply item: sender, receiver, text content and media
     * list.
     */
    public interface DataProvider<T> {
        String getReplyUserName(T item);
        String getReplyToName(T item);
        String getReplyContent(T item);
        java.util.List getReplyMedias(T item);
    }

    /**
     * Created on the first bind and then shared by every row: full width, height wrapped to the
     * content.
     */
    private LinearLayout.LayoutParams mLayoutParams;
    private LayoutInflater mInflater;
    private ValueBinder mValueBinder;

    /**
     * Width limit passed to the emoji parser; bindItems fills it with the screen width while it is
     * still below 1.
     */
    private int mMaxWidth;

    /**
     * Holds detached rows, keyed by the same type string stored under tag_item_view_type: "audio",
     * "photo", another attachment key, or "" when a reply has none.
     */
    private HashMap<String, ArrayList<View>> mViewCaches; // 本控件中的缓存view
    private ReplyValueGetter<T> mValueGetter;
    private ItemClickListener mItemClickListener;
    private ItemLongClickListener mItemLongClickListener;
    private MentionUtils.MentionSpan.MentionClickListener mAtClickListener;

    private AttachmentValueGetter mAttachmentGetter;
    private BubbleClickListener mBubbleClickListener;

    /**
     * 展开回复原文的点击事件
     */
    private ExpandClickListener mExpandClickListener;
    /**
     * Passed unchanged to buildReplyText on every bind.
     */
    private boolean mClickableNames;
    /**
     * The data given to the latest bindItems. Every listener receives it, and appendReply checks
     * it to decide whether to append a reply time.
     */
    private Object mBoundData;

    /**
     * 展开回复原文
     */
    private TextView mExpandView;

    /**
     * 显示回复的最大行数。默认展示所有行
     */
    private int mMaxRows = Integer.MAX_VALUE;

    /**
     * Every constructor ends in initView, so the inflater is always ready and the orientation is
     * always vertical.
     */
    public ReplyListView(Context context) {
        super(context);
        initView();
    }

    public ReplyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ReplyListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public ReplyListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Appends "sender[reply-who]receiver：content" to ssb and runs emoji, text-span and mention
     * parsing over it. It then adds clickable spans to the result. The sender and receiver spans
     * are added only when a listener is given.
     */
    private void appendReply(Context context, SpannableStringBuilder ssb, Object data, Object item,
                             ReplyValueGetter getter, boolean isLongPressed, ItemClickListener listener, boolean clickableNames) {
        // Offsets are taken from the builder's current length, so the spans stay correct even when
        // ssb already holds earlier text.
        int start = ssb.length();

        String senderName = getter.getSenderName(item);
        // A null sender counts as length 0, so its link span covers an empty range.
        int senderNameLen = senderName != null ? senderName.length() : 0;

        String receiverName = getter.getReceiverName(item);
        String original = getter.getContent(item);

        int receiverNameStart = 0;
        int receiverNameLen = 0;
        if (senderName != null) {
            ssb.append(senderName);
        }
        // The connector string and receiver name are added only for a non-empty receiver.
        // receiverNameStart marks the index just after the connector.
        if (receiverName != null) {
            receiverNameLen = receiverName.length();
            if (receiverNameLen > 0) {
                ssb.append(context.getString(R.string.reply_list_reply_who));
                receiverNameStart = ssb.length();
                ssb.append(receiverName);
            }
        }
        ssb.append("：");

        if (original != null) {
            ssb.append(original);
        }
        // Points at the colon. Example: "Ann" + "：" + "hi" has length 6, so contentStart = 6 - 2 -
        // 1 = 3, the colon's index, and the sender name is left out of face and text-span parsing.
        int contentStart = ssb.length() - (original != null ? original.length() : 0) - 1;

        // Each parser works on the previous result: faces within mMaxWidth, then text spans from
        // contentStart, then mentions. The spans below go onto ssb2.
        SpannableStringBuilder ssb1 = EmojiSpanHelper.getFaceParser(context).parseFaces(ssb, contentStart, mMaxWidth);
        ssb1 = (SpannableStringBuilder) TextSpanHelper.applyTextSpans(context, ssb1, contentStart);
        SpannableStringBuilder ssb2 = (SpannableStringBuilder) MentionUtils.parseMentions(context, ssb1);

        // Starts with the resource link color and switches to the user's resolved color only when
        // UserInfo holds a non-empty one.
        int linkColor = context.getResources().getColor(R.color.link_text);
        UserInfo userInfo = UserInfo.getInstance();
        if (userInfo != null) {
            if (!StringUtils.isEmpty(userInfo.getLinkColor())) {
                linkColor = userInfo.resolveLinkColor(getContext());
            }
        }

        // The sender span reports through onItemClickDetail with highlight false.
        if (listener != null) {
            LinkClickSpan linkSpan = new LinkClickSpan(linkColor);
            linkSpan.setListener(listener);
            linkSpan.setData(data);
            linkSpan.setTag(item);
            ssb2.setSpan(linkSpan, start, start + senderNameLen, LinkClickSpan.SPAN_FLAG);
        }

        // The receiver span sets highlight true, so a listener can tell a receiver click from a
        // sender click.
        if (receiverNameLen > 0 && listener != null) {
            LinkClickSpan linkSpan = new LinkClickSpan(linkColor);
            linkSpan.setListener(listener);
            linkSpan.setData(data);
            linkSpan.setTag(item);
            linkSpan.setHighlight(true);
            ssb2.setSpan(linkSpan, receiverNameStart, receiverNameStart + receiverNameLen, LinkClickSpan.SPAN_FLAG);
        }

        // buildReplyText always passes false here. The whole-reply span is added only when a
        // caller passes true, and it reports onItemClick with a null list view.
        if (isLongPressed && listener != null) {
            ObjectClickSpan objectClickSpan = new ObjectClickSpan();
            objectClickSpan.setTag(item);
            objectClickSpan.setData(data);
            objectClickSpan.setListener(listener);
            ssb2.setSpan(objectClickSpan, start, ssb2.length(), LinkClickSpan.SPAN_FLAG);
        }

        // 特定消息类型下追加回复时间
        if (mBoundData != null && mBoundData instanceof MessageDetail) {

            MessageDetail data2 = ((MessageDetail) mBoundData);

            // Applies only to Reply2 items whose bound message has a form type. createTime is
            // parsed as epoch milliseconds, and Long.parseLong throws on non-numeric text.
            if (item instanceof MessageDetail.Reply2 && Utility.isFormMessageType(data2.getType())) {
                MessageDetail.Reply2 reply = (MessageDetail.Reply2) item;
                if (!StringUtils.isEmpty(reply.createTime)) {
                    Date date = new Date(Long.parseLong(reply.createTime));
                    String time = TimeFormatUtil.formatMonthDay(date);
                    ssb2.append(getContext().getString(R.string.two_space));
                    int start2 = ssb2.length();
                    ssb2.append(time);
                    int end2 = ssb2.length();
                    // The second argument makes the size 12 dip rather than 12 pixels, so the time
                    // text follows screen density.
                    AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(12, true);
                    ssb2.setSpan(sizeSpan, start2, end2, LinkClickSpan.SPAN_FLAG);
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.second_text_color));
                    ssb2.setSpan(colorSpan, start2, end2, LinkClickSpan.SPAN_FLAG);
                }
            }
        }
    }

    /**
     * Shared by all constructors. Rows are inflated with this inflater and stacked top to bottom.
     */
    private void initView() {
        mInflater = LayoutInflater.from(getContext());
        setOrientation(VERTICAL);
    }

    /**
     * 构建回复.
     *
     * @param context     上下文环境
     * @param data        数据
     * @param item        回复
     * @param getter      数据获取器
     * @param listener    点击回复的事件
     */
    public SpannableStringBuilder buildReplyText(Context context,
                                                 Object data, Object item, ReplyValueGetter getter,
                                                 ItemClickListener listener, boolean clickable) {
        // Starts from an empty builder with isLongPressed false, so the result holds only name
        // links and parsed content, never the whole-reply span.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        appendReply(context, ssb, data, item, getter, false, listener, clickable);
        return ssb;
    }

    /**
     * 回收视图
     */
    public void recycleViews() {

        // Always takes child 0 and counts down the original child count, because each removal
        // shifts the remaining children forward.
        int count = getChildCount();
        if (count > 0) {
            HashMap<String, ArrayList<View>> caches = null;
            while (count-- > 0) {
                View v = getChildAt(0);
                removeViewAt(0);
                // 展开回复原文
                if (v == mExpandView) {
                    // The expand view is detached but not cached, so it is never reused as a reply
                    // row. setExpandVisible adds it back.
                    continue;
                }
                // The cache map is created only when a reply row actually needs storing.
                if (caches == null) {
                    if (mViewCaches == null) {
                        mViewCaches = new HashMap<>();
                    }
                    caches = mViewCaches;
                }
                // Rows inflated by bindItems always carry this tag, so each one goes back under
                // the key it was inflated for.
                String type = (String) v.getTag(R.id.tag_item_view_type);
                ArrayList<View> views = caches.get(type);
                if (views == null) {
                    views = new ArrayList<>();
                    caches.put(type, views);
                }
                views.add(v);
            }
        }
    }

    /**
     * 绑定数据.
     *
     * @param data     数据
     * @param replies  回复
     */
    public void bindItems(Object data, List<T> replies) {
        // Stored before rows are built, so appendReply and later clicks see the new data.
        mBoundData = data;
        if (mMaxWidth < 1) {
            mMaxWidth = EmojiSpanHelper.FaceParserFactory.getScreenWidth(getContext());
        }

        ArrayList<View> views;

        // Recycling happens before the empty check, so a null or empty list leaves no reply rows
        // and also detaches the expand view.
        recycleViews();

        if (replies == null || replies.isEmpty()) {
            return;
        }

        final Context context = getContext();
        // The value getter must be set before binding a non-empty list, since each reply is read
        // through it.
        final ReplyValueGetter getter = mValueGetter;
        final ItemClickListener listener = mItemClickListener;

        int i = 0;
        for (T mode : replies) {
            // Only the first attachment decides the row type; a photo row shows the full list
            // size. Example: three photos give type "photo" and a count of 3.
            List items = getter.getReplies(mode);
            Object item;
            String type = "";
            if (items == null || items.isEmpty()) {
                item = null;
            } else {
                item = items.get(0);

                if (item != null) {
                    // The attachment getter is needed whenever any reply has a non-null first
                    // attachment.
                    type = mAttachmentGetter.getAttachmentKey(item);
                }
            }
            // A null key becomes "", so it shares the cache bucket of plain text rows.
            if (type == null) {
                type = "";
            }
            View view = null;
            // Takes the first cached row of the same type, which may come from another list if the
            // cache is shared.
            if (mViewCaches != null && !mViewCaches.isEmpty()) {
                views = mViewCaches.get(type);
                if (views != null && !views.isEmpty()) {
                    view = views.remove(0);
                }
            }

            AudioBubbleView bubble = null;

            // Bubble setup and click wiring happen only on inflate, and reused views keep them.
            // The image count text is set again on every bind below.
            if (view == null) {
                // The bubble's tag is the row itself, so onClick can go from the bubble to the row
                // and read the reply from it.
                if ("audio".equals(type)) {
                    view = mInflater.inflate(R.layout.reply_list_audio_item, this, false);
                    bubble = (AudioBubbleView) view.findViewById(R.id.bubble);
                    bubble.init(false);
                    bubble.setAnimationDrawable((AnimationDrawable) getResources().getDrawable(R.drawable.ic_message_audio));
                    bubble.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    bubble.setOnClickListener(this);
                    bubble.setTag(view);
                } else {
                    if ("photo".equals(type)) {
                        view = mInflater.inflate(R.layout.reply_list_image_item, this, false);
                        TextView tv = (TextView) view.findViewById(R.id.image);
                        tv.setText(String.format(getResources().getString(R.string.image_count), items == null ? 0 : items.size()));
                        tv.setOnClickListener(this);
                        tv.setTag(view);
                    } else {
                        view = mInflater.inflate(R.layout.reply_list_text_item, this, false);
                    }
                }
                // recycleViews files the row under this key when it is reused later.
                view.setTag(R.id.tag_item_view_type, type);
            }
            TextView tv = (TextView) view.findViewById(R.id.text);

            if (tv != null) {
                // The movement method is installed once per TextView and lets the ClickableSpans
                // in the text react to touches.
                if (listener != null && tv.getMovementMethod() == null) {
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                }
                if (mAtClickListener != null) {
                    // Mention spans can find this list view through this tag.
                    tv.setTag(R.id.tag_on_reply_list_view, this);
                }
                // The whole reply (mode) goes to the text builder, not its first attachment.
                tv.setText(buildReplyText(context, data, mode, getter, listener, mClickableNames));
            }

            // onClick, onLongClick and bubble/image clicks all read the reply from this tag.
            view.setTag(R.id.tag_obj, mode);
            if (listener != null) {
                view.setOnClickListener(this);
            } else {
                view.setClickable(false);
            }
            if (mItemLongClickListener != null) {
                view.setOnLongClickListener(this);
            } else {
                view.setOnLongClickListener(null);
            }

            if ("audio".equals(type)) {
                // The label shows the full duration, but the bubble width is capped at 60 seconds.
                // Example: 95 seconds shows the label for 95 while the bubble is sized for 60.
                int duration = Utility.durationToSeconds(mAttachmentGetter.getAttachmentTime(item), 0);
                final TextView durationText = (TextView) view.findViewById(R.id.duration);
                durationText.setText(Utility.formatDuration(duration));
                // Reused audio rows did not go through inflation, so their bubble is looked up
                // here.
                if (bubble == null) {
                    bubble = (AudioBubbleView) view.findViewById(R.id.bubble);
                }
                if (duration > 60) {
                    duration = 60;
                }
                bubble.setDuration(duration);
                bubble.updateWidth();
            } else if ("photo".equals(type)) {
                TextView imageText = (TextView) view.findViewById(R.id.image);
                imageText.setText(String.format(getResources().getString(R.string.image_count), items == null ? 0 : items.size()));
            }
            if (mLayoutParams == null) {
                mLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
            addView(view, mLayoutParams);
            // Audio rows call updateWidth both before and after being attached to this layout.
            if (bubble != null) {
                bubble.updateWidth();
            }

            final ValueBinder valueBinder = mValueBinder;
            if (valueBinder != null) {
                // The binder runs last, so anything it sets on the row replaces the defaults set
                // above.
                valueBinder.bind(this, view, type, data, mode);
            }
            i++;
            // Stops once mMaxRows rows are added. Example: maxRows 2 with five replies shows two
            // rows; the default shows them all.
            if (i >= mMaxRows) {
                break;
            }
        }
    }

    /**
     * Checks the expand view first, then the bubble or image, and treats any other clicked view as
     * a reply row.
     */
    @Override
    public void onClick(View v) {
        final int viewId = v.getId();

        if (viewId == R.id.expand_replies) {// 展开回复原文
            if (mExpandClickListener != null) {
                mExpandClickListener.onExpandClick(this, v, mBoundData);
                return;
            }
            return;
        }
        if (viewId == R.id.bubble || viewId == R.id.image) {
            if (mBubbleClickListener == null) {
                return;
            }
            // The tag was set to the row at inflation; the reply itself comes from that row's
            // tag_obj.
            View bubbleView = (View) v.getTag();

            Object item = bubbleView.getTag(R.id.tag_obj);
            if (item == null) {
                return;
            }
            mBubbleClickListener.onBubbleClick(this, bubbleView, v, mBoundData, item);
            return;
        }
        final ItemClickListener listener = mItemClickListener;
        if (listener == null) {
            return;
        }
        // A view without a reply tag is ignored.
        Object item = v.getTag(R.id.tag_obj);
        if (item == null) {
            return;
        }
        listener.onItemClick(this, v, mBoundData, item);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        TextView expandView = (TextView) findViewById(R.id.expand_replies);
        mExpandView = expandView;
        if(mExpandView != null) {
            mExpandView.setOnClickListener(this);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        ItemLongClickListener listener = mItemLongClickListener;
        if (listener != null) {
            Object item = v.getTag(R.id.tag_obj);
            return listener.onItemLongClick(this, v, mBoundData, item);
        }
        return false;
    }

    /**
     * 设置@用户的点击监听事件。
     *
     * @param listener  监听器
     */
    public void setAtClickListener(MentionUtils.MentionSpan.MentionClickListener listener) {
        mAtClickListener = listener;
    }

    /**
     * 设置附件值提供者.
     *
     * @param getter 获取器
     */
    public void setAttachmentValueGetter(AttachmentValueGetter getter) {
        mAttachmentGetter = getter;
    }

    public void setImageLoadingListener(ImageLoadingListener listener) {

    }

    /**
     * 设置点击事件监听器
     *
     * @param listener 监听器
     */
    public void setOnClickListener(ItemClickListener listener) {
        // Also decides, on the next bindItems, whether rows get a click handler and text views get
        // the link movement method. Set it before binding.
        mItemClickListener = listener;
    }

    /**
     * 设置展开回复原文的点击事件
     * @param listener
     */
    public void setOnExpandClickListener(ExpandClickListener listener) {
        mExpandClickListener = listener;
    }

    /**
     * 设置长按事件监听器
     *
     * @param listener 监听器
     */
    public void setOnItemLongClickListener(ItemLongClickListener listener) {
        mItemLongClickListener = listener;
    }

    /**
     * 设置数据与View绑定者
     *
     * @param binder 绑定者
     */
    public void setValueBinder(ValueBinder binder) {
        mValueBinder = binder;
    }

    /**
     * 设置值获取器.
     *
     * @param getter 获取器
     */
    public void setValueGetter(ReplyValueGetter<T> getter) {
        mValueGetter = getter;
    }

    /**
     * 设置缓存view。在一个列表中可以使用同一个缓存view
     * @param caches  缓存view列表
     */
    public void setViewCaches(HashMap<String, ArrayList<View>> caches) {
        // Replaces the current cache. Giving several lists the same map lets them reuse each
        // other's detached rows.
        mViewCaches = caches;
    }

    /**
     * Receives clicks on both audio bubbles and photo count labels.
     */
    public void setClickAudioListener(BubbleClickListener listener) {
        mBubbleClickListener = listener;
    }

    public void setDontLoadImageUris(ArrayList<String> uris) {
    }

    /**
     * 设置查看剩余回复的文字
     * @param resId
     */
    public void setExpandText(int resId) {
        // Does nothing when the layout has no expand view.
        if(mExpandView != null) {
            mExpandView.setText(resId);
        }
    }

    /**
     * 设置是否显示展开回复原文
     * @param visible
     */
    public void setExpandVisible(boolean visible) {
        if(mExpandView == null) {
            return;
        }

        if(visible) {
            // recycleViews detaches the expand view, so it is appended again here and lands after
            // any rows already bound.
            if(mExpandView.getParent() == null) {
                addView(mExpandView);
            }
            mExpandView.setVisibility(View.VISIBLE);
        } else {
            mExpandView.setVisibility(View.GONE);
        }
    }

    /**
     * 设置最多显示的回复的行数
     * @param maxRows
     */
    public void setMaxRows(int maxRows) {
        // Takes effect on the next bindItems.
        mMaxRows = maxRows;
    }

    /**
     * Spans a whole reply and reports onItemClick with a null list view. Its empty updateDrawState
     * leaves the text style unchanged.
     */
    private static class ObjectClickSpan extends ClickableSpan {

        private ItemClickListener listener;

        private Object data;

        private Object tag;

        public ObjectClickSpan() {
        }

        public void setListener(ItemClickListener listener) {
            this.listener = listener;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View widget) {
            if(listener != null) {
                listener.onItemClick(null, widget, data, tag);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {

        }

    }

    /**
     * Spans a sender or receiver name and reports through onItemClickDetail with its highlight
     * flag.
     */
    private static class LinkClickSpan extends ClickableSpan {

        /**
         * Exclusive on both ends, so text inserted at a span's edges is not absorbed into the
         * link.
         */
        public static final int SPAN_FLAG = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;

        private ItemClickListener listener;
        private Object data;
        private int color;
        private boolean highlight;
        private Object tag;

        public LinkClickSpan(int color) {
            this.color = color;
        }

        public void setListener(ItemClickListener listener) {
            this.listener = listener;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public void setHighlight(boolean highlight) {
            this.highlight = highlight;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onItemClickDetail(data, tag, highlight);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Because super is not called, ClickableSpan's default underline and link color are
            // skipped. Only the given color is applied, and only when it is non-zero.
            if (color != 0) {
                ds.setColor(color);
            }
        }
    }

    /**
     * 附件值获取器.
     * <p>
     * 此接口是用来获取 附件的值.
     */
    public interface AttachmentValueGetter<T> {
        /**
         * 获取附件标志.
         *
         * @param data 附件对象
         * @return 附件类型标志
         */
        String getAttachmentKey(T data);

        /**
         * 获取附件的时长.
         *
         * @param data 附件对象
         * @return 附件的时长
         */
        long getAttachmentTime(T data);
    }

    /**
     * 回复列表条目的通用监听器.
     */
    public interface ItemClickListener<T> {
        /**
         * 列表项的点击.
         *
         * @param view     列表项的视图
         * @param data     列表项所属的对象
         * @param dataItem 列表项的内容
         */
        void onItemClick(ReplyListView listView, View view, Object data, T dataItem);

        /**
         * Called for name clicks; highlight is true for the receiver and false for the sender.
         */
        void onItemClickDetail(Object data, T dataItem, boolean highlight);
    }

    /**
     * 回复气泡的点击监听器.
     */
    public interface BubbleClickListener<T> {

        void onBubbleClick(ReplyListView listView, View container, View view, Object data, T dataItem);
    }

    /**
     * 回复列表条目的通用监听器.
     */
    public interface ItemLongClickListener<T> {
        /**
         * 列表项的长按.
         *
         * @param view     列表项的视图
         * @param data     列表项所属的对象
         * @param dataItem 列表项的内容
         */
        boolean onItemLongClick(ReplyListView listView, View view, Object data, T dataItem);
    }

    /**
     * 值的获取器.
     * <p>
     * 此接口定义如何从数据项中获取其它需要的值
     */
    public interface ReplyValueGetter<T> {

        /**
         * Returns the attachment list of a reply; its first element decides the row type.
         */
        List getReplies(T data);

        String getContent(T data);

        String getSenderName(T data);

        String getReceiverName(T data);
    }

    /**
     * 值的绑定器.
     * <p>
     * 此接口定义将某个值与View绑定.
     */
    public interface ValueBinder {
        /**
         * 绑定值.
         *
         * @param listView 回复列表视图
         * @param view     列表项的视图
         * @param type     数据的类型
         * @param data     数据
         * @param item     回复项
         */
        void bind(ReplyListView listView, View view, String type, Object data, Object item);
    }

    /**
     * 更多回复的点击回调监听.
     */
    public interface ExpandClickListener<T> {
        void onExpandClick(ReplyListView listView, View view, Object data);
    }

}
