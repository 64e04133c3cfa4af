package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.ArrayList;

/**
 * The @ mentions of chat texts, in the markup of {@link MentionUtils}: the users a typed text
 * mentions, the text without the markup, and a tappable span for a mention.
 */
public class AtTextHelper {

    /**
     * The text with its mention spans written as markup, the mentioned user ids added to
     * receivers; null when the text holds no mention.
     */
    public static String extractAtUsers(CharSequence text, ArrayList<String> receivers) {
        if (!(text instanceof Spannable)) {
            return null;
        }
        return MentionUtils.spannableToPlainText((Spannable) text, receivers);
    }

    /** The text with each mention's markup replaced by "@name". */
    public static String removeAtTags(String text) {
        if (text == null) {
            return null;
        }
        return MentionUtils.toDisplayText(text);
    }

    /** The markup of a mention of the user, with a space after it when asked. */
    public static String buildAtText(String name, String userId, boolean tailSpace) {
        return MentionUtils.buildMentionMarkup(userId, name, tailSpace);
    }

    /** The text with its mention markup shown as tappable names. */
    public static CharSequence formatAtText(Context context, CharSequence text) {
        return MentionUtils.parseMentions(context, text);
    }

    /** Turns a name picked after "@" in a text box into a mention, as {@link MentionUtils.MentionTextWatcher}. */
    public static class AtTextWatcher extends MentionUtils.MentionTextWatcher {
        public AtTextWatcher(Context context) {
            super(context);
        }
    }

    /** A mention in a shown text: a tap or long tap on it tells the listener who it is. */
    public static class AtSpan extends ClickableSpan {

        public interface OnAtClickListener {
            void onAtClick(String userId, String name);

            void onAtLongClick(String userId, String name, String text);

            void onReplyUserClick(String userId, String name, ReplyListView view);
        }

        private final String userId;
        private final String name;
        private final int color;
        private final OnAtClickListener listener;

        public AtSpan(String userId, String name, int color, OnAtClickListener listener) {
            this.userId = userId;
            this.name = name;
            this.color = color;
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onAtClick(userId, name);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
            ds.setUnderlineText(false);
        }
    }
}
