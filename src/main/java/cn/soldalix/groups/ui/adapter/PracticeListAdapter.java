/*
 * Binds practice items into list rows: a title whose optional subject prefix is colored, the
 * item's content, and a subscriber label that appears only in subscriber mode. The prefix color is
 * the link_text resource unless UserInfo holds its own link color, which then replaces it.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.PracticeResp;
import cn.soldalix.groups.utils.StringUtils;

public class PracticeListAdapter extends BaseListAdapter2 {

    /**
     * When false, the time view is left blank whatever each item's subscribe flag says.
     */
    private boolean subscriberMode;

    public PracticeListAdapter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are looked up once per new row and kept in the tag for reuse.
        PracticeViewHolder holder;
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.practice_list_item, parent, false);
            holder = new PracticeViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.timeView = (TextView) convertView.findViewById(R.id.time);
            holder.contentView = (TextView) convertView.findViewById(R.id.content);
            convertView.setTag(holder);
        } else {
            holder = (PracticeViewHolder) convertView.getTag();
        }

        PracticeResp.PracticeItem item = (PracticeResp.PracticeItem) getItem(position);
        String subjectName = StringUtils.nullToEmpty(item.getSubjectName());
        String prefix;
        // Example: the subject "Math" gives the prefix "[Math]"; an empty or null subject gives no
        // prefix, and the title then starts with the space from the format below.
        if (!StringUtils.isEmpty(subjectName)) {
            prefix = String.format("[%1$s]", subjectName);
        } else {
            prefix = "";
        }

        String name = item.getName();
        // For prefix "[Math]" and name "Quiz" the text is "[Math] Quiz", and the span below colors
        // characters 0 to 6, exactly the bracketed subject.
        SpannableString spannableString = new SpannableString(String.format("%1$s %2$s", prefix, name));

        Resources resources = context.getResources();
        int linkColor = resources.getColor(R.color.link_text);

        UserInfo userInfo = UserInfo.getInstance();

        // The user's color is used only when UserInfo exists and has a non-empty link color set.
        if (userInfo != null && !StringUtils.isEmpty(userInfo.getLinkColor())) {
            linkColor = userInfo.resolveLinkColor(getContext());
        }

        spannableString.setSpan(new ForegroundColorSpan(linkColor), 0, prefix.length(), Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.titleView.setText(spannableString);
        holder.contentView.setText(String.valueOf(item.getContent()));
        // The label needs both subscriber mode and an isSubscribe value equal to ENABLED;
        // otherwise the text is cleared so a recycled row drops an earlier label.
        if (subscriberMode && item.getIsSubscribe() != null && Constants.ToggleFlag.ENABLED.equals(item.getIsSubscribe())) {
            holder.timeView.setText(R.string.subscriber_practice);
        } else {
            holder.timeView.setText("");
        }
        return convertView;
    }

    class PracticeViewHolder {
        TextView titleView;
        TextView timeView;
        TextView contentView;
    }

    public void setSubscriberMode(boolean subscriberMode) {
        this.subscriberMode = subscriberMode;
    }
}
