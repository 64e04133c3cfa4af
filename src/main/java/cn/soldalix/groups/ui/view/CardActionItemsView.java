package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The row of a card's action items (the message's behaviours): one text button each. Removed
 * item views go to the shared cache and are taken from it again, so scrolling cards reuse them.
 */
public class CardActionItemsView extends LinearLayout {

    private ArrayList<View> viewCaches;

    public CardActionItemsView(Context context) {
        this(context, null);
    }

    public CardActionItemsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setViewCaches(ArrayList<View> viewCaches) {
        this.viewCaches = viewCaches;
    }

    /** Removes every item, keeping the views in the cache. */
    public void clearItems() {
        if (viewCaches != null) {
            for (int i = 0; i < getChildCount(); i++) {
                viewCaches.add(getChildAt(i));
            }
        }
        removeAllViews();
    }

    /** Adds an item with the name; returns its view. */
    public View addItem(String name, View.OnClickListener listener) {
        TextView item = null;
        if (viewCaches != null && !viewCaches.isEmpty()) {
            View cached = viewCaches.remove(viewCaches.size() - 1);
            if (cached instanceof TextView && cached.getParent() == null) {
                item = (TextView) cached;
            }
        }
        if (item == null) {
            item = new TextView(getContext());
            int pad = (int) (8 * getResources().getDisplayMetrics().density);
            item.setPadding(pad, pad / 2, pad, pad / 2);
            item.setGravity(Gravity.CENTER);
        }
        item.setText(name);
        item.setOnClickListener(listener);
        addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return item;
    }
}
