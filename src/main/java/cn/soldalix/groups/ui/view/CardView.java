package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** A card frame around a list item, with the holder of its views. */
public class CardView extends FrameLayout {

    /** The views of one card. */
    public static class Holder {

        /** Implemented by the screens that show cards. */
        public interface Listener {
        }

        public final View itemView;

        public Holder(View itemView) {
            this.itemView = itemView;
        }
    }

    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
