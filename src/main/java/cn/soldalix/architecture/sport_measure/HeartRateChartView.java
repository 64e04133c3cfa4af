package cn.soldalix.architecture.sport_measure;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

/**
 * The heart rate of a student during a sports measurement, as a line over time.
 */
public class HeartRateChartView extends LineChart {

    public HeartRateChartView(Context context) {
        super(context);
    }

    public HeartRateChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeartRateChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Shows the line. */
    public void setUpData(LineData data) {
        setData(data);
        invalidate();
    }
}
