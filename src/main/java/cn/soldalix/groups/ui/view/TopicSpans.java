/*
 * Finds #topic# markers in text, renders each one as a colored clickable span, and lists the
 * topics found. A tap is passed to a listener kept in the tapped view's tag. TopicTextWatcher
 * strips and reapplies every topic span after each edit, so the links follow the text.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicSpans {

    /**
     * A topic is one or more non-hash characters between two hashes. Matches do not overlap, so in
     * #a#b#c# only #a# and #c# are found. The pattern allows line breaks; they are filtered later.
     */
    public static final Pattern TOPIC_PATTERN = Pattern.compile("#[^#]+#");

    /**
     * Example: the topic abc gives #abc#, followed by a space when addSpaceAtLast is set.
     */
    public static String buildTopicText(String topic, boolean addSpaceAtLast) {
        return String.format("#%1$s#%2$s", topic, addSpaceAtLast ? " " : "");
    }

    public static CharSequence applyTopicSpans(Context context, CharSequence text) {
        Matcher m = TOPIC_PATTERN.matcher(text);
        boolean has = m.find();
        if (!has) {
            // Unlike the image tag scan, no match returns the text itself rather than null.
            return text;
        }

        Spannable span;
        if (text instanceof Spannable) {
            span = (Spannable) text;
        } else {
            span = new SpannableStringBuilder(text);
        }
        // The user's configured link color, when set, replaces the default link color.
        int linkColor = context.getResources().getColor(R.color.link_text);
        UserInfo userInfo = UserInfo.getInstance();
        if (userInfo != null && !StringUtils.isEmpty(userInfo.getLinkColor())) {
            linkColor = userInfo.resolveLinkColor(context);
        }
        while (has) {
            String grp = m.group();
            String topicStr = grp.substring(1, grp.length() - 1);
            // Topics that contain a line break, or that StringUtils judges empty, stay plain text.
            if ((topicStr.indexOf('\n') > -1) || StringUtils.isEmpty(topicStr)) {
                has = m.find();
                continue;
            }
            int start = m.start();
            span.setSpan(new TopicClickableSpan(topicStr, linkColor), start, start + grp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            has = m.find();
        }

        return span;
    }

    /**
     * Returns topic names without hashes, in order, keeping duplicates and line breaks, or null
     * when no marker is present.
     */
    public static ArrayList<String> findTopics(CharSequence text) {
        Matcher m = TOPIC_PATTERN.matcher(text);
        boolean has = m.find();
        if (!has) {
            return null;
        }

        ArrayList<String> topics = new ArrayList<String>();

        while (has) {
            String grp = m.group();
            String topicStr = grp.substring(1, grp.length() - 1);
            if (!StringUtils.isEmpty(topicStr)) {
                topics.add(topicStr);
            }

            has = m.find();
        }

        return topics;
    }

    public static class TopicClickableSpan extends ClickableSpan {

        private String topic;
        private int topicColor;

        public TopicClickableSpan(String topic, int topicColor) {
            this.topic = topic;
            this.topicColor = topicColor;
        }

        @Override
        public void onClick(View v) {
            // The listener comes from the view's tag; with none, a tap does nothing.
            OnTopicClickListener l = (OnTopicClickListener) v.getTag(R.id.tag_on_topic_click_listener);
            if (l != null) {
                l.onTopicClick(topic, v);
            }
        }

        /**
         * Only the color is set, so the default link underline is not drawn.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(topicColor);
        }

        public interface OnTopicClickListener {

            void onTopicClick(String topic, View view);
        }
    }

    public static class TopicTextWatcher extends SimpleTextWatcher {

        private Context context;

        public TopicTextWatcher(Context context) {
            this.context = context;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Old spans are stripped only from a SpannableStringBuilder, so removed or broken
            // markers lose their link. New spans are then added to s in place, which takes effect
            // only when s is Spannable.
            if (s instanceof SpannableStringBuilder) {
                int len = s.length();
                SpannableStringBuilder ssb = (SpannableStringBuilder) s;
                TopicClickableSpan[] ts = ssb.getSpans(0, len, TopicClickableSpan.class);
                if ((ts != null) && (ts.length > 0)) {
                    for (TopicClickableSpan t : ts) {
                        ssb.removeSpan(t);
                    }
                }
            }
            TopicSpans.applyTopicSpans(context, s);
        }
    }
}
