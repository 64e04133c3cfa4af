package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.util.Patterns;

import java.util.regex.Matcher;

/**
 * Makes the parts of a message text tappable: topics ("#...#"), @ mentions and web addresses,
 * with the faces drawn.
 */
public class TextSpanHelper {

    /** Topics, mentions, faces and links of the text from start on. */
    public static CharSequence applySpans(Context context, CharSequence text, int start) {
        if (text == null) {
            return null;
        }
        CharSequence withMentions = MentionUtils.parseMentionsWithSpans(context, text, null, start);
        CharSequence withTopics = TopicSpans.applyTopicSpans(context, withMentions);
        SpannableStringBuilder ssb = EmojiSpanHelper.getInstance(context).parse(
                new SpannableStringBuilder(withTopics), start, EmojiSpanHelper.FaceParserFactory.getFaceSize(context));
        addLinks(ssb, start);
        return ssb;
    }

    public static CharSequence applyTextSpans(Context context, CharSequence text, int start) {
        return applySpans(context, text, start);
    }

    public static CharSequence applySpans(Context context, CharSequence text) {
        return applySpans(context, text, 0);
    }

    public static CharSequence formatSpans(Context context, CharSequence text) {
        return applySpans(context, text, 0);
    }

    public static CharSequence buildSpannable(Context context, CharSequence text) {
        return applySpans(context, text, 0);
    }

    /** The text with its web addresses as links. */
    public static CharSequence linkify(Context context, CharSequence text) {
        if (text == null) {
            return null;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        addLinks(ssb, 0);
        return ssb;
    }

    private static void addLinks(SpannableStringBuilder ssb, int start) {
        Matcher m = Patterns.WEB_URL.matcher(ssb);
        int from = Math.max(0, Math.min(start, ssb.length()));
        while (m.find(from)) {
            String url = m.group();
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            if (ssb.getSpans(m.start(), m.end(), URLSpan.class).length == 0) {
                ssb.setSpan(new URLSpan(url), m.start(), m.end(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            from = m.end();
            if (from >= ssb.length()) {
                break;
            }
        }
    }
}
