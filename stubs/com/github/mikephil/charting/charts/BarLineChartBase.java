// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project:
// the charts on a plain x/y grid (bars, lines): the left value axis, the x axis and their labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {

    protected YAxis mAxisLeft = new YAxis();
    private boolean mDrawGridBackground = true;
    protected final RectF mContent = new RectF();
    protected float mXMin, mXMax, mYMin, mYMax;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    /** This chart neither zooms nor pans; pinch zoom stays off. */
    public void setPinchZoom(boolean enabled) {
    }

    /** This chart neither zooms nor pans; dragging stays off. */
    public void setDragEnabled(boolean enabled) {
    }

    /** This chart neither zooms nor pans; scaling stays off. */
    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** Room the x range takes past the first and last entry, in x units. */
    protected abstract float getXSpace();

    protected float xToPx(float x) {
        return mContent.left + (x - mXMin) / (mXMax - mXMin) * mContent.width();
    }

    protected float yToPx(float y) {
        return mContent.bottom - (y - mYMin) / (mYMax - mYMin) * mContent.height();
    }

    @Override
    protected void drawChart(Canvas canvas) {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            DataSet<? extends Entry> set = mData.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                xMin = Math.min(xMin, set.getEntryForIndex(j).getX());
                xMax = Math.max(xMax, set.getEntryForIndex(j).getX());
            }
        }
        mXMin = xMin - getXSpace();
        mXMax = xMax + getXSpace();
        if (mXMax <= mXMin) {
            mXMax = mXMin + 1f;
        }
        mYMin = mAxisLeft.resolveMinimum(mData.getYMin());
        mYMax = Math.max(mData.getYMax(), mYMin);
        mYMax += (mYMax - mYMin) * 0.1f;
        if (mYMax <= mYMin) {
            mYMax = mYMin + 1f;
        }

        boolean leftLabels = mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled();
        boolean xLabels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
        boolean xTop = mXAxis.getPosition() == XAxis.XAxisPosition.TOP || mXAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED;
        boolean xBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM || mXAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED;
        float labelHeight = dp(mXAxis.getTextSize()) + dp(mXAxis.getYOffset());
        mContent.set(getPaddingLeft() + (leftLabels ? dp(35f) : dp(10f)),
                getPaddingTop() + (xLabels && xTop ? labelHeight : 0) + dp(15f),
                getWidth() - getPaddingRight() - dp(10f),
                getHeight() - getPaddingBottom() - (xLabels && xBottom ? labelHeight : 0) - dp(5f));

        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mPaint);
        }
        drawAxes(canvas, leftLabels, xLabels, xTop, xBottom);
        drawData(canvas);
    }

    private void drawAxes(Canvas canvas, boolean leftLabels, boolean xLabels, boolean xTop, boolean xBottom) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(0.5f));
        mPaint.setColor(Color.GRAY);
        int count = mAxisLeft.getLabelCount();
        applyText(mAxisLeft);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < count; i++) {
            float value = mYMin + i * (mYMax - mYMin) / (count - 1);
            float y = yToPx(value);
            if (mAxisLeft.isEnabled() && mAxisLeft.isDrawGridLinesEnabled()) {
                canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
            }
            if (leftLabels) {
                canvas.drawText(mAxisLeft.getFormattedLabel(value), mContent.left - dp(5f), y + mTextPaint.getTextSize() / 3f, mTextPaint);
            }
        }
        if (mAxisLeft.isEnabled()) {
            canvas.drawLine(mContent.left, mContent.top, mContent.left, mContent.bottom, mPaint);
        }
        if (!mXAxis.isEnabled()) {
            return;
        }
        canvas.drawLine(mContent.left, mContent.bottom, mContent.right, mContent.bottom, mPaint);
        applyText(mXAxis);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float step = Math.max(mXAxis.getGranularity(), (mXMax - mXMin) / 12f);
        if (step <= 0) {
            step = 1f;
        }
        for (float x = (float) Math.ceil(mXMin); x <= mXMax; x += step) {
            float px = xToPx(x);
            if (mXAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(px, mContent.top, px, mContent.bottom, mPaint);
            }
            if (xLabels) {
                String label = mXAxis.getFormattedLabel(x);
                if (xBottom) {
                    canvas.drawText(label, px, mContent.bottom + dp(mXAxis.getYOffset()) + mTextPaint.getTextSize(), mTextPaint);
                }
                if (xTop) {
                    canvas.drawText(label, px, mContent.top - dp(15f) - dp(mXAxis.getYOffset()), mTextPaint);
                }
            }
        }
    }

    /** Draws the data sets inside mContent. */
    protected abstract void drawData(Canvas canvas);
}
