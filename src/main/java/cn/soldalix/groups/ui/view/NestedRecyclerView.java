package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import cn.soldalix.groups.ui.view.vclib.VcGroupAnswerLayoutManager;

/**
 * 测量模式不是 EXACTLY 时，宽度取屏幕宽度，
 * 高度取布局管理器给出的内容高度加上下内边距，以显示 RecyclerView 的所有内容。
 */

public class NestedRecyclerView extends RecyclerView {

    public NestedRecyclerView(Context context) {
        super(context);
    }

    public NestedRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // The layout manager must be a VcGroupAnswerLayoutManager, or the cast throws. It must
        // also be non-null when height is not EXACTLY, because getTotalHeight() is called on it.
        VcGroupAnswerLayoutManager layoutManager = ((VcGroupAnswerLayoutManager) getLayoutManager());

        int widthMode = MeasureSpec.getMode(widthSpec);
        int widthSize = MeasureSpec.getSize(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        int heightSize = MeasureSpec.getSize(heightSpec);

        // With AT_MOST or UNSPECIFIED the parent's width hint is ignored and the full screen width
        // is used.
        if (widthMode != MeasureSpec.EXACTLY) {
            widthSize = getContext().getResources().getDisplayMetrics().widthPixels;
        }
        // Height is getTotalHeight() from the layout manager plus vertical padding, so a scrolling parent shows
        // every row.
        if (heightMode != MeasureSpec.EXACTLY) {
            heightSize = layoutManager.getTotalHeight()
                    + getPaddingTop()
                    + getPaddingBottom();
        }

        setMeasuredDimension(widthSize, heightSize);
    }
}
