package cn.soldalix.groups.ui.view.ninegrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Up to nine cells in a grid of square cells: three a row (two a row for four). The cells come
 * from a layout ({@link #inflateLayout}); only the first {@link #setDisplayCount} are shown.
 * Subclasses make their cells in {@link #initViews()} and bind data of type T.
 */
public abstract class AbstractNineGridLayout<T> extends ViewGroup {

    private int displayCount;
    private final int gap;

    public AbstractNineGridLayout(Context context) {
        this(context, null);
    }

    public AbstractNineGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = (int) (4 * getResources().getDisplayMetrics().density);
        initViews();
    }

    protected abstract void initViews();

    /** Makes the views of the layout (the children of its root) this grid's cells. */
    protected void inflateLayout(int layoutRes) {
        FrameLayout holder = new FrameLayout(getContext());
        View root = LayoutInflater.from(getContext()).inflate(layoutRes, holder, false);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            while (group.getChildCount() > 0) {
                View child = group.getChildAt(0);
                group.removeViewAt(0);
                addView(child);
            }
        } else {
            addView(root);
        }
    }

    /** The cells with that id and type, in order. */
    @SuppressWarnings("unchecked")
    protected <V extends View> V[] findViews(int id, Class<V> type) {
        List<V> found = new ArrayList<V>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getId() == id && type.isInstance(child)) {
                found.add((V) child);
            }
        }
        return found.toArray((V[]) Array.newInstance(type, found.size()));
    }

    /** Shows the first count cells and hides the others. */
    protected void setDisplayCount(int count) {
        displayCount = Math.max(0, Math.min(count, getChildCount()));
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i < displayCount ? VISIBLE : GONE);
        }
        requestLayout();
    }

    private int columns() {
        return displayCount == 4 ? 2 : 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cell = (width - getPaddingLeft() - getPaddingRight() - gap * 2) / 3;
        int rows = displayCount == 0 ? 0 : (displayCount + columns() - 1) / columns();
        int cellSpec = MeasureSpec.makeMeasureSpec(Math.max(cell, 0), MeasureSpec.EXACTLY);
        for (int i = 0; i < displayCount; i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
        int height = rows == 0 ? 0 : rows * cell + (rows - 1) * gap + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columns = columns();
        for (int i = 0; i < displayCount; i++) {
            View child = getChildAt(i);
            int cell = child.getMeasuredWidth();
            int left = getPaddingLeft() + (i % columns) * (cell + gap);
            int top = getPaddingTop() + (i / columns) * (cell + gap);
            child.layout(left, top, left + cell, top + cell);
        }
    }
}
