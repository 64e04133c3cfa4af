package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The load-more row of the live screens' lists, in light text for their dark background: the
 * given layout with a spinner while loading, a retry text on failure and an end text laid over it.
 */
public class LoadMoreView extends com.chad.library.adapter.base.loadmore.LoadMoreView {

    private static final int LOADING_ID = 0x7e0b0001;
    private static final int FAIL_ID = 0x7e0b0002;
    private static final int END_ID = 0x7e0b0003;

    private final int layoutId;

    public LoadMoreView(int layoutId) {
        this.layoutId = layoutId;
    }

    protected int getTextColor() {
        return Color.WHITE;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (40 * density)));
        if (layoutId != 0) {
            View background = inflater.inflate(layoutId, root, false);
            background.setVisibility(View.INVISIBLE);
            root.addView(background);
        }
        LinearLayout loading = new LinearLayout(context);
        loading.setId(LOADING_ID);
        loading.setGravity(Gravity.CENTER);
        loading.setOrientation(LinearLayout.HORIZONTAL);
        loading.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
        loading.setVisibility(View.GONE);
        root.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(text(context, "\u21BB", FAIL_ID), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(text(context, "\u2014", END_ID), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    private TextView text(Context context, String s, int id) {
        TextView view = new TextView(context);
        view.setId(id);
        view.setGravity(Gravity.CENTER);
        view.setText(s);
        view.setTextColor(getTextColor());
        view.setVisibility(View.GONE);
        return view;
    }

    @Override
    protected int getLayoutId() {
        return layoutId;
    }

    @Override
    protected int getLoadingViewId() {
        return LOADING_ID;
    }

    @Override
    protected int getLoadFailViewId() {
        return FAIL_ID;
    }

    @Override
    protected int getLoadEndViewId() {
        return END_ID;
    }
}
