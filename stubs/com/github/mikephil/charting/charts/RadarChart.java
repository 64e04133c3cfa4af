// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project:
// a web with one spoke per entry; each data set is a polygon whose corners sit at its values.
// A tap selects the nearest spoke and the marker shows that value.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.highlight.Highlight;

public class RadarChart extends Chart<RadarData> {

    private static final float ROTATION = 270f;
    private final YAxis mYAxis = new YAxis();
    private float mWebLineWidth = 2.5f;
    private float mInnerWebLineWidth = 1.5f;
    private int mWebColor = Color.rgb(122, 122, 122);
    private int mWebColorInner = Color.rgb(122, 122, 122);
    private int mWebAlpha = 150;
    private float mCenterX, mCenterY, mRadius, mYMin, mYMax;

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YAxis getYAxis() {
        return mYAxis;
    }

    /** Width in dp of the spokes. */
    public void setWebLineWidth(float width) {
        mWebLineWidth = width;
    }

    /** Width in dp of the rings between the spokes. */
    public void setWebLineWidthInner(float width) {
        mInnerWebLineWidth = width;
    }

    public void setWebColor(int color) {
        mWebColor = color;
    }

    public void setWebColorInner(int color) {
        mWebColorInner = color;
    }

    /** Alpha (0-255) of all web lines. */
    public void setWebAlpha(int alpha) {
        mWebAlpha = alpha;
    }

    private int spokeCount() {
        int count = 0;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            count = Math.max(count, mData.getDataSetByIndex(i).getEntryCount());
        }
        return count;
    }

    private float sliceAngle() {
        return 360f / Math.max(1, spokeCount());
    }

    private float[] point(float value, float angle) {
        float factor = (value - mYMin) / (mYMax - mYMin) * mRadius;
        double rad = Math.toRadians(angle);
        return new float[]{mCenterX + (float) Math.cos(rad) * factor, mCenterY + (float) Math.sin(rad) * factor};
    }

    @Override
    protected void drawChart(Canvas canvas) {
        int spokes = spokeCount();
        if (spokes == 0) {
            return;
        }
        float labelSpace = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled() ? dp(mXAxis.getTextSize()) * 2f + dp(mXAxis.getXOffset()) : dp(5f);
        mCenterX = getWidth() / 2f;
        mCenterY = getHeight() / 2f;
        mRadius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - labelSpace;
        if (mRadius <= 0) {
            return;
        }
        mYMin = mYAxis.resolveMinimum(mData.getYMin());
        mYMax = Math.max(mData.getYMax(), mYMin);
        if (mYMax <= mYMin) {
            mYMax = mYMin + 1f;
        }
        float slice = sliceAngle();

        // web: spokes, then one ring per y label step
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(mWebLineWidth));
        mPaint.setColor(mWebColor);
        mPaint.setAlpha(mWebAlpha);
        for (int i = 0; i < spokes; i++) {
            float[] p = point(mYMax, slice * i + ROTATION);
            canvas.drawLine(mCenterX, mCenterY, p[0], p[1], mPaint);
        }
        mPaint.setStrokeWidth(dp(mInnerWebLineWidth));
        mPaint.setColor(mWebColorInner);
        mPaint.setAlpha(mWebAlpha);
        int rings = Math.max(1, mYAxis.getLabelCount() - 1);
        for (int r = 1; r <= rings; r++) {
            float value = mYMin + (mYMax - mYMin) * r / rings;
            Path ring = new Path();
            for (int i = 0; i < spokes; i++) {
                float[] p = point(value, slice * i + ROTATION);
                if (i == 0) {
                    ring.moveTo(p[0], p[1]);
                } else {
                    ring.lineTo(p[0], p[1]);
                }
            }
            ring.close();
            canvas.drawPath(ring, mPaint);
        }

        // data polygons
        for (int d = 0; d < mData.getDataSetCount(); d++) {
            RadarDataSet set = mData.getDataSetByIndex(d);
            Path shape = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                float[] p = point(set.getEntryForIndex(i).getValue() * mPhaseY, slice * i * mPhaseX + ROTATION);
                if (i == 0) {
                    shape.moveTo(p[0], p[1]);
                } else {
                    shape.lineTo(p[0], p[1]);
                }
            }
            shape.close();
            if (set.isDrawFilledEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                mPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(shape, mPaint);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            mPaint.setColor(set.getColor());
            canvas.drawPath(shape, mPaint);
            if (drawValuesOf(set)) {
                applyValueText(set);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    RadarEntry e = set.getEntryForIndex(i);
                    float[] p = point(e.getValue() * mPhaseY, slice * i * mPhaseX + ROTATION);
                    canvas.drawText(formatValue(set, e.getValue(), e, d), p[0], p[1] - dp(5f), mTextPaint);
                }
            }
        }

        // highlight of the selected point
        if (mHighlight != null) {
            RadarDataSet set = mData.getDataSetByIndex(mHighlight.getDataSetIndex());
            float[] p = getMarkerPosition(mHighlight);
            if (set != null && p != null) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(dp(1f));
                mPaint.setColor(set.getColor());
                if (set.isDrawHighlightIndicatorsEnabled()) {
                    canvas.drawLine(p[0], 0, p[0], getHeight(), mPaint);
                    canvas.drawLine(0, p[1], getWidth(), p[1], mPaint);
                }
                if (set.isDrawHighlightCircleEnabled()) {
                    canvas.drawCircle(p[0], p[1], dp(4f), mPaint);
                }
            }
        }

        // labels round the web and along the first spoke
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            applyText(mXAxis);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < spokes; i++) {
                double rad = Math.toRadians(slice * i + ROTATION);
                float r = mRadius + dp(mXAxis.getTextSize()) + dp(mXAxis.getXOffset());
                float x = mCenterX + (float) Math.cos(rad) * r;
                float y = mCenterY + (float) Math.sin(rad) * r + dp(mXAxis.getTextSize()) / 3f + dp(mXAxis.getYOffset());
                canvas.drawText(mXAxis.getFormattedLabel(i), x, y, mTextPaint);
            }
        }
        if (mYAxis.isEnabled() && mYAxis.isDrawLabelsEnabled()) {
            applyText(mYAxis);
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            for (int r = 0; r <= rings; r++) {
                float value = mYMin + (mYMax - mYMin) * r / rings;
                float[] p = point(value, ROTATION);
                canvas.drawText(mYAxis.getFormattedLabel(value), p[0] + dp(3f), p[1], mTextPaint);
            }
        }
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        int spokes = spokeCount();
        if (spokes == 0 || mRadius <= 0) {
            return null;
        }
        double angle = Math.toDegrees(Math.atan2(y - mCenterY, x - mCenterX)) - ROTATION;
        angle = ((angle % 360) + 360) % 360;
        int index = (int) Math.round(angle / sliceAngle()) % spokes;
        RadarDataSet set = mData.getDataSetByIndex(0);
        if (set == null || index >= set.getEntryCount()) {
            return null;
        }
        RadarEntry e = set.getEntryForIndex(index);
        return new Highlight(index, e.getValue(), 0, index);
    }

    @Override
    protected float[] getMarkerPosition(Highlight highlight) {
        return point(highlight.getY() * mPhaseY, sliceAngle() * highlight.getEntryIndex() * mPhaseX + ROTATION);
    }
}
