package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The options of a vote on a message card, one {@link Item} row each. */
public class VoteView extends LinearLayout {

    /** One option of a vote. */
    public static class Item extends TextView {

        /** Implemented by the screens that show votes. */
        public interface Listener {
        }

        public Item(Context context) {
            super(context);
        }

        public Item(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    public VoteView(Context context) {
        this(context, null);
    }

    public VoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
