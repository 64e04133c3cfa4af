package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A page of a panel grid: at most maxLines rows, with the vertical spacing given as origin.
 */
public class PanelOptimizedGridView extends GridView {

    private int maxLines;
    private int verticalSpacingOrigin;

    public PanelOptimizedGridView(Context context) {
        super(context);
    }

    public PanelOptimizedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PanelOptimizedGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public void setVerticalSpacingOrigin(int spacing) {
        this.verticalSpacingOrigin = spacing;
    }

    /**
     * Applies the vertical spacing set as origin.
     */
    public void applySpacing() {
        setVerticalSpacing(verticalSpacingOrigin);
    }

    public boolean isEmptyPage() {
        return getAdapter() == null || getAdapter().getCount() == 0;
    }
}
