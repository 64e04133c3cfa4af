/*
 * Renders reply or notification rows with avatar, user name, formatted content and relative time,
 * plus a like toggle and count when showLike is set. showLike picks the layout and decides which
 * views get the shared click listener: the avatar in plain mode, the like button in like mode. The
 * item is stored as the clicked view's tag so the listener can tell which reply was tapped.
 * Content text goes through emoji, span and mention parsing, and the last row gets a full-width
 * divider.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.ui.view.EmojiSpanHelper;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.TextSpanHelper;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.Date;

public class NotifyListAdapter extends BaseListAdapter3 {
    private Context context;
    /**
     * Shared by avatar and like clicks. Each receives the Reply through the view tag.
     */
    private View.OnClickListener clickListener;
    private int highlightColor;
    private LayoutInflater inflater;
    // 是否用于展示喜欢的选项
    private boolean showLike;

    public NotifyListAdapter(Context context, boolean showLike) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        highlightColor = EmojiSpanHelper.FaceParserFactory.getHighlightColor(context);
        this.showLike = showLike;
    }

    static class NotifyViewHolder extends GridItemViews.BaseViewHolder2 {
        ImageView likeView;
        TextView likeCountView;
    }

    protected int getLayoutResId() {
        // The like-mode layout also holds the show_like and show_like_count views that getItemView
        // looks up.
        if (showLike) {
            return R.layout.show_notify_list_item;
        } else {
            return R.layout.notify_list_item;
        }
    }

    @Override
    protected int getDividerRes(int position) {
        // The last row uses the full-width divider, for example position 4 of 5 rows, and every
        // other row uses the list-item background.
        if (position == getCount() - 1) {
            return R.drawable.bg_pref_item_divider_full;
        } else {
            return R.drawable.bg_notify_list_item;
        }
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        NotifyViewHolder holder;
        if (view == null) {
            view = inflater.inflate(getLayoutResId(), parent, false);
            holder = new NotifyViewHolder();
            view.setTag(holder);
            holder.findViews(view);
            if (showLike) {
                holder.likeView = (ImageView) view.findViewById(R.id.show_like);
                holder.likeCountView = (TextView) view.findViewById(R.id.show_like_count);
            }
            // The listener is read only when the row is inflated, so setClickListener must run
            // before rows are created, or avatars keep no listener.
            final View.OnClickListener clickListener = this.clickListener;
            if (clickListener != null && !showLike) {
                holder.avatarView.setOnClickListener(clickListener);
            }

            // Content may wrap onto up to 100 lines instead of being cut to one.
            holder.contentView.setSingleLine(false);
            holder.contentView.setMaxLines(100);
        } else {
            holder = (NotifyViewHolder) view.getTag();
        }

        Reply item = (Reply) getItem(position);
        if (item != null) {
            ImageLoaderUtils.displayAvatar(holder.avatarView, item.getAvatar());

            // The tag lets the avatar click listener find which reply's author was tapped.
            holder.avatarView.setTag(item);

            holder.nameView.setText(StringUtil.emptyIfNull(item.getUserName()));

            CharSequence text;
            // With a reply-to name, the content is prefixed by the formatted "reply to" string,
            // and an empty content leaves just that prefix.
            if (StringUtil.isEmpty(item.getReplyToName())) {
                text = item.getContent();
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(context.getString(R.string.reply_footer_panel_hint_reply_to, item.getReplyToName()));
                if (!StringUtil.isEmpty(item.getContent())) {
                    sb.append(item.getContent());
                }
                text = sb.toString();
            }
            // Empty text skips span parsing. Otherwise emoji, text spans and mentions are applied
            // in that order, each working on the previous result.
            if (text == null || text.length() <= 0) {
                text = "";
            } else {
                text = EmojiSpanHelper.getInstance(context).parse(text, 0, highlightColor);
                text = TextSpanHelper.applySpans(context, text, 0);
                text = MentionUtils.parseMentions(context, text);
            }
            holder.contentView.setText(text);

            // A creation time that cannot be parsed clears the time view, so a reused row shows no
            // stale time.
            Date time = TimeFormatUtil.parseDate(context, item.getCreateTime());
            if (time != null) {
                holder.timeView.setText(TimeFormatUtil.formatRelativeDateTime(context, time.getTime()));
            } else {
                holder.timeView.setText("");
            }

            // 如果展示赞的信息
            if (showLike) {
                holder.likeView.setTag(item);
                holder.likeView.setOnClickListener(clickListener);
                // The like button shows as selected only when the praise flag equals ENABLED. A
                // null flag leaves it unselected.
                holder.likeView.setSelected(item.getIsPraise() != null && item.getIsPraise().equals(Constants.ToggleFlag.ENABLED));
                // A null praise count is shown as 0.
                holder.likeCountView.setText(String.valueOf(item.getPraiseCount() != null ? item.getPraiseCount().intValue() : 0));
            }
        }
        return view;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
