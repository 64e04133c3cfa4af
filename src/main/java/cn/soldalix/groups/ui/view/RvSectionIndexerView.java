package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.SectionIndexer;

/**
 * The section index strip for a RecyclerView.
 */
public class RvSectionIndexerView extends SectionIndexerView {

    private RecyclerView recyclerView;

    public RvSectionIndexerView(Context context) {
        super(context);
    }

    public RvSectionIndexerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupWithRecyclerView(SectionIndexer indexer, RecyclerView recyclerView) {
        setSectionIndexer(indexer);
        this.recyclerView = recyclerView;
    }

    @Override
    protected void scrollToPosition(int position) {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
    }
}
