package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.Spannable;

import java.util.ArrayList;

/**
 * Mention markup for the message detail screen; the work is done by {@link MentionUtils}.
 */
public class MentionHelper {

    public static final class MentionSpan {
        private MentionSpan() {
        }

        public interface OnMentionClickListener {
            void onUserClick(String userId, String userName);

            void onReplyUserClick(String userId, String userName, ReplyListView view);
        }
    }

    /** Types @-typing in an edit box into mention spans. */
    public static class MentionWatcher extends MentionUtils.MentionTextWatcher {
        public MentionWatcher(Context context) {
            super(context);
        }
    }

    /** The text with its mention spans as markup; null when it holds no mention. */
    public static String toXml(Spannable text, ArrayList<String> mentions) {
        return MentionUtils.spannableToPlainText(text, mentions);
    }

    public static String toPlainText(String text) {
        return MentionUtils.toDisplayText(text);
    }

    public static String buildMention(String name, String userId, boolean tailSpace) {
        return MentionUtils.buildMentionMarkup(userId, name, tailSpace);
    }

    /** Lets mention spans made by {@link MentionUtils} report to an {@link MentionSpan.OnMentionClickListener}. */
    public static MentionUtils.MentionSpan.MentionClickListener wrap(final MentionSpan.OnMentionClickListener listener) {
        if (listener == null) {
            return null;
        }
        return new MentionUtils.MentionSpan.MentionClickListener() {
            @Override
            public void onMentionClick(String userName, String userId) {
                listener.onUserClick(userId, userName);
            }

            @Override
            public void onMentionClickInReply(String userName, String userId, ReplyListView replyListView) {
                listener.onReplyUserClick(userId, userName, replyListView);
            }

            @Override
            public void onMentionClickWithExtra(String userName, String userId, String extra) {
                listener.onUserClick(userId, userName);
            }
        };
    }
}
