/*
 * Shows each comment in one TextView as sender name plus content, styled by lightTheme. In light
 * theme the name gets a coloured prefix span, there is no background and the text is 15dp. In the
 * other theme the text is plain "name: content" over a semi-transparent rounded shape at 13dp.
 * setLightTheme only affects rows bound after it is called.
 */
package cn.soldalix.architecture.live.adapter;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.DrawableBuilder;
import cn.soldalix.groups.utils.StringUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * 评论 adapter
 */
public class ReplyListAdapter extends BaseQuickAdapter<Reply, BaseRVHolderWrapper> {
    private boolean lightTheme;

    public ReplyListAdapter() {
        super(R.layout.video_meeting_reply_item);
    }

    @Override
    protected void convert(BaseRVHolderWrapper helper,
                           Reply item) {
        TextView replyContent = (TextView) helper.getView(R.id.reply_content);
        if (lightTheme) {
            // The span runs from 0 to the builder's length at that moment, which is the name plus
            // the full-width colon. A two-character name gives a span over 0 to 3. Content
            // appended after it stays outside because the span is exclusive at both ends.
            SpannableStringBuilder builder = new SpannableStringBuilder();
            if (!StringUtils.isEmpty(item.getFromUserName())) {
                builder.append(StringUtils.nonNull(item.getFromUserName())).append("：");
                builder.setSpan(new ForegroundColorSpan(AppResources.getColor(R.color.second_text_color)), 0, builder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            builder.append(item.getContent());
            helper.setText(R.id.reply_content, builder);
            // Removes the rounded shape that a dark-theme bind may have put on this recycled view.
            replyContent.setBackground(null);
        } else {
            // An empty or null name still leaves a leading ": ". This branch uses a half-width
            // colon and a space, unlike the full-width colon above.
            helper.setText(R.id.reply_content, StringUtils.nonNull(item.getFromUserName()) + ": " + item.getContent());
            DrawableBuilder.ShapeBuilder builder = DrawableBuilder.create();
            builder.createGradient();
            builder.setView(replyContent);
            builder.setColor2(R.color.transparent_50);
            builder.setCornerRadius2(R.dimen.dp_2);
            builder.apply();
        }
        // Runs after both branches. In light theme this colour covers the content, while the span
        // keeps its own colour on the name.
        helper.setTextColor(R.id.reply_content, AppResources.getColor(lightTheme ? R.color.share_cancel_color : R.color.live_tv_repl));
        // Size is in density-independent pixels, so 15 and 13 scale with screen density.
        replyContent.setTextSize(
                TypedValue.COMPLEX_UNIT_DIP, lightTheme ? 15 : 13);
    }

    public void setLightTheme(boolean lightTheme) {
        this.lightTheme = lightTheme;
    }

}
