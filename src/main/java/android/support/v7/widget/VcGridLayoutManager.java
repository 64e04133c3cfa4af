package android.support.v7.widget;

import android.content.Context;

/**
 * The grid layout manager of the answer-card lists (publish, detail), placed in the support
 * library's package. It lays out like GridLayoutManager.
 */
public class VcGridLayoutManager extends GridLayoutManager {

    public VcGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
