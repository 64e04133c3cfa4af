/*
 * Enlarges the title, content and time text and their margins and padding in proportion to the
 * measured width once it exceeds 360 dp. onMeasure computes the scale whenever the width changes
 * and applies it to base text sizes and base boxes captured when scaling first happens, so sizes
 * never compound across measures. onFinishInflate must find the three children before the first
 * measure.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import cn.soldalix.groups.R;
import cn.soldalix.ui.comm_view.CheckableRelativeLayout;

/**
 * 评选推荐模板布局
 */
public class CommendTemplateLayout extends CheckableRelativeLayout {
    private TextView titleView;
    private TextView contentView;
    private TextView timeView;
    /**
     * Last width handled, in px; 0 until the first non-zero measure.
     */
    private int measuredWidth;
    /**
     * Original text sizes in px; 0 until scaling first happens.
     */
    private float titleBaseSize;
    private float contentBaseSize;
    private float timeBaseSize;
    /**
     * Each child's original margins and padding, stored as top, bottom, left and right margin,
     * then left, top, right and bottom padding.
     */
    private final Map<View, int[]> baseBoxes = new HashMap<>();

    public CommendTemplateLayout(Context context) {
        super(context);
    }

    public CommendTemplateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommendTemplateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Multiplies the original margins and padding by scale and truncates to int; a 10 px margin at 1.35 becomes
     * 13. The layout params must be MarginLayoutParams.
     */
    private void scaleView(View v, float scale) {
        MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
        int pt = v.getPaddingTop();
        int pb = v.getPaddingBottom();
        int[] b = baseBoxes.get(v);
        if (b == null) {
            b = new int[]{lp.topMargin, lp.bottomMargin, lp.leftMargin, lp.rightMargin,
                    v.getPaddingLeft(), pt, v.getPaddingRight(), pb};
            baseBoxes.put(v, b);
        }
        lp.topMargin = (int) (b[0] * scale);
        lp.bottomMargin = (int) (b[1] * scale);
        lp.leftMargin = (int) (b[2] * scale);
        lp.rightMargin = (int) (b[3] * scale);
        v.setLayoutParams(lp);

        v.setPadding((int) (b[4] * scale),
                (int) (b[5] * scale),
                (int) (b[6] * scale),
                (int) (b[7] * scale));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.title);
        contentView = (TextView) findViewById(R.id.content);
        timeView = (TextView) findViewById(R.id.time);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 宽度较大时按比例放大文字和边距，最多放大两倍
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only a changed width does work, so repeated measures at one width cost nothing.
        if (width > 0 && measuredWidth != width) {
            measuredWidth = width;
            // Px to dp: 1440 px at 480 dpi gives 480 dp, over 360, so the scale is (480 - 20) /
            // 340, about 1.35. Up to 360 dp the scale stays 1, and the cap of 2 is reached from
            // 700 dp.
            int realWidthDp = this.measuredWidth * 160 / getResources().getDisplayMetrics().densityDpi;
            int tempResouceWidth = 360;
            float scale = 1f;
            if (realWidthDp > tempResouceWidth) {
                realWidthDp -= 20;
                scale = realWidthDp / 340f;
                if (scale > 2f) {
                    scale = 2f;
                }
            }
            // Skipped while never scaled, but once base sizes exist a return to scale 1 still
            // runs, restoring the originals.
            if (scale != 1f || titleBaseSize > 0) {
                if (titleBaseSize == 0) {
                    titleBaseSize = titleView.getTextSize();
                    contentBaseSize = contentView.getTextSize();
                    timeBaseSize = timeView.getTextSize();
                }
                // Text size is read and written in px, so the scale applies to the original size.
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleBaseSize * scale);
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentBaseSize * scale);
                timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeBaseSize * scale);

                scaleView(titleView, scale);
                scaleView(contentView, scale);
                scaleView(timeView, scale);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
