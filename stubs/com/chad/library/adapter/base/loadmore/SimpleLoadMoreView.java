// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library), written for this project:
// the plain load-more row: a spinner with a text while loading, a retry text on failure, an end text.
// It is built in code, so it needs no layout resource.
package com.chad.library.adapter.base.loadmore;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class SimpleLoadMoreView extends LoadMoreView {
    private static final int LOADING_ID = 0x7e0a0001;
    private static final int FAIL_ID = 0x7e0a0002;
    private static final int END_ID = 0x7e0a0003;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (40 * density)));

        LinearLayout loading = new LinearLayout(context);
        loading.setId(LOADING_ID);
        loading.setGravity(Gravity.CENTER);
        loading.setOrientation(LinearLayout.HORIZONTAL);
        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        loading.addView(progress);
        loading.addView(text(context, "Loading…"));
        root.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView fail = text(context, "Load failed, tap to retry");
        fail.setId(FAIL_ID);
        root.addView(fail, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView end = text(context, "No more data");
        end.setId(END_ID);
        root.addView(end, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    private static TextView text(Context context, String s) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setText(s);
        view.setTextColor(0xff999999);
        view.setVisibility(View.GONE);
        return view;
    }

    @Override
    protected int getLayoutId() {
        return 0;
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
