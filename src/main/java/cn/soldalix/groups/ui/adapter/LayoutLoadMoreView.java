package cn.soldalix.groups.ui.adapter;

import android.graphics.Color;

/** The load-more row of a list on a light background: {@link LoadMoreView} in grey text. */
public class LayoutLoadMoreView extends LoadMoreView {

    public LayoutLoadMoreView(int layoutId) {
        super(layoutId);
    }

    @Override
    protected int getTextColor() {
        return Color.GRAY;
    }
}
