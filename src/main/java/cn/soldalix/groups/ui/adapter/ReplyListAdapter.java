package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.utils.TimeFormatter;

/**
 * The rows of a message's replies: the sender, the time, the text and the praise count. A click on
 * the praise count goes to the callback with the {@link Reply} as the view's tag (id show_like).
 */
public class ReplyListAdapter extends BaseListAdapter<Reply> {

    static class RowHolder {
        TextView name;
        TextView time;
        TextView content;
        TextView like;
    }

    private final boolean showPraise;
    private View.OnClickListener callback;

    public ReplyListAdapter(Context context, boolean showPraise) {
        super(context);
        this.showPraise = showPraise;
    }

    public void setCallback(View.OnClickListener callback) {
        this.callback = callback;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        View view = convertView;
        if (view == null || !(view.getTag() instanceof RowHolder)) {
            int pad = dp(12);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            LinearLayout top = new LinearLayout(context);
            top.setOrientation(LinearLayout.HORIZONTAL);
            holder = new RowHolder();
            holder.name = new TextView(context);
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.time = new TextView(context);
            holder.time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.time.setPadding(pad, 0, pad, 0);
            holder.like = new TextView(context);
            holder.like.setId(R.id.show_like);
            holder.like.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            top.addView(holder.name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            top.addView(holder.time);
            top.addView(holder.like);
            holder.content = new TextView(context);
            holder.content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            row.addView(top);
            row.addView(holder.content);
            row.setTag(holder);
            view = row;
        } else {
            holder = (RowHolder) view.getTag();
        }
        Reply reply = getItem(position);
        String name = reply.getFromUserName();
        String to = reply.getReplyToName();
        holder.name.setText(to == null || to.length() == 0 ? name : name + " \u2192 " + to);
        holder.time.setText(TimeFormatter.format(context, reply.getCreateTime()));
        String content = reply.getContent();
        holder.content.setText(MentionUtils.parseMentions(context, content == null ? "" : content));
        Integer count = reply.getPraiseCount();
        holder.like.setVisibility(showPraise ? View.VISIBLE : View.GONE);
        holder.like.setText(String.valueOf(count == null ? 0 : count.intValue()));
        holder.like.setSelected(reply.getIsPraise() != null && reply.getIsPraise().intValue() == 1);
        holder.like.setTag(reply);
        holder.like.setOnClickListener(callback);
        return view;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
