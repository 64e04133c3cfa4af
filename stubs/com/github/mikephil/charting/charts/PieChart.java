// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project:
// slices sized by each entry's share of the total, with an optional hole and a text in the middle.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

public class PieChart extends Chart<PieData> {

    private CharSequence mCenterText = "";
    private float mHoleRadiusPercent = 50f;
    private float mTransparentCircleRadiusPercent = 55f;
    private final RectF mCircleBox = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
        invalidate();
    }

    /** Radius of the hole in the middle, in percent of the pie's radius; 0 for a solid pie. */
    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    /** Radius of the pale ring round the hole, in percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadiusPercent = percent;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        PieDataSet set = mData.getDataSet();
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - dp(10f);
        if (radius <= 0 || set == null) {
            return;
        }
        mCircleBox.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += Math.abs(set.getEntryForIndex(i).getValue());
        }
        if (total <= 0f) {
            return;
        }
        float angle = 270f;
        mPaint.setStyle(Paint.Style.FILL);
        float[] mids = new float[set.getEntryCount()];
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = Math.abs(set.getEntryForIndex(i).getValue()) / total * 360f * mPhaseY;
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(mCircleBox, angle, sweep, true, mPaint);
            mids[i] = angle + sweep / 2f;
            angle += sweep;
        }
        float hole = radius * mHoleRadiusPercent / 100f;
        float ring = radius * mTransparentCircleRadiusPercent / 100f;
        if (ring > hole) {
            mPaint.setColor(Color.WHITE);
            mPaint.setAlpha(100);
            canvas.drawCircle(cx, cy, ring, mPaint);
        }
        if (hole > 0) {
            mPaint.setColor(Color.WHITE);
            mPaint.setAlpha(255);
            canvas.drawCircle(cx, cy, hole, mPaint);
        }

        // Slice labels and values halfway across the ring (or at 70 % of a solid pie's radius).
        float labelRadius = hole > 0 ? (radius + hole) / 2f : radius * 0.7f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            double rad = Math.toRadians(mids[i]);
            float x = cx + (float) Math.cos(rad) * labelRadius;
            float y = cy + (float) Math.sin(rad) * labelRadius;
            String label = e.getLabel();
            if (label != null && label.length() > 0) {
                mTextPaint.setTextSize(dp(10f));
                mTextPaint.setTypeface(null);
                mTextPaint.setColor(Color.WHITE);
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label, x, y, mTextPaint);
                y += mTextPaint.getTextSize() * 1.2f;
            }
            if (drawValuesOf(set)) {
                applyValueText(set);
                canvas.drawText(formatValue(set, e.getValue(), e, 0), x, y, mTextPaint);
            }
        }

        if (mCenterText.length() > 0) {
            mTextPaint.setTextSize(dp(12f));
            mTextPaint.setTypeface(null);
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            String[] lines = mCenterText.toString().split("\n");
            float lineHeight = mTextPaint.getTextSize() * 1.2f;
            float y = cy - lineHeight * (lines.length - 1) / 2f + mTextPaint.getTextSize() / 3f;
            for (String line : lines) {
                canvas.drawText(line, cx, y, mTextPaint);
                y += lineHeight;
            }
        }
    }
}
