package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.ui.comm_view.CheckableRelativeLayout;

/**
 * 评选推荐模板布局
 */
public class CommendTemplateLayout extends CheckableRelativeLayout {
    private TextView titleView;
    private TextView contentView;
    private TextView timeView;
    private int measuredWidth;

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
     * Multiplies margins and padding by scale and truncates to int; a 10 px margin at 1.35 becomes
     * 13. The layout params must be MarginLayoutParams.
     */
    private void scaleView(View v, float scale) {
        MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
        lp.topMargin *= scale;
        lp.bottomMargin *= scale;
        lp.leftMargin *= scale;
        lp.rightMargin *= scale;
        v.setLayoutParams(lp);

        int pt = v.getPaddingTop();
        int pb = v.getPaddingBottom();

        v.setPadding((int) (v.getPaddingLeft() * scale),
                (int) (pt * scale),
                (int) (v.getPaddingRight() * scale),
                (int) (pb * scale));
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
        // Scaling runs only when the width changes, so repeated measure passes at the same width
        // do not rescale.
        if (width > 0 && measuredWidth != width) {
            measuredWidth = width;
            // Converts the width to dp with integer division: 1440 px at 480 dpi gives 480 dp.
            int realWidthDp = this.measuredWidth * 160 / getResources().getDisplayMetrics().densityDpi;
            int tempResouceWidth = 360;
            // Above 360 dp, scale = (dp - 20) / 340, so 480 dp gives 460 / 340, about 1.35. The 2x
            // cap applies above 700 dp.
            if (realWidthDp > tempResouceWidth) {
                realWidthDp -= 20;
                float scale = realWidthDp / 340f;
                if (scale > 2f) {
                    scale = 2f;
                }
                // Text size is read and written in px, so the scale applies to the current size.
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() * scale);
                contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentView.getTextSize() * scale);
                timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeView.getTextSize() * scale);

                scaleView(titleView, scale);
                scaleView(contentView, scale);
                scaleView(timeView, scale);
            }
        }
        // The superclass measures after scaling so the new sizes are counted.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
