/*
 * Radar chart of responses per option: each option is one spoke, and its join count sets the
 * distance from the center, drawn as a filled polygon in the first palette color. Axis and marker
 * text use the OpenSans-Light asset font, and tapping a point shows RadarMarkerView with that
 * count above it.
 */
package cn.soldalix.groups.ui.view.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.utils.Utility;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class QuestionRadarChart extends RadarChart implements ChartView {

    protected Typeface typeface;

    public QuestionRadarChart(Context context) {
        super(context);
        initChart();
    }

    public QuestionRadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart();
    }

    public QuestionRadarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChart();
    }

    private void initChart() {
        // Loaded from the app's assets and shared by the x axis, the y axis and the value text.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Light.ttf");
        getDescription().setEnabled(false);
        setWebLineWidth(1f);
        setWebColor(Color.LTGRAY);
        setWebLineWidthInner(1f);
        setWebColorInner(Color.LTGRAY);
        setWebAlpha(100);
        getLegend().setEnabled(false);
        // Both axes animate in over 1400 ms with ease-in-out.
        animateXY(1400, 1400, Easing.EaseInOutQuad);
        XAxis xAxis = getXAxis();
        xAxis.setTypeface(typeface);
        xAxis.setTextSize(9f);
        xAxis.setYOffset(0f);
        xAxis.setXOffset(0f);
        xAxis.setTextColor(Color.BLACK);


        YAxis yAxis = getYAxis();
        yAxis.setTypeface(typeface);
        yAxis.setTextSize(9f);
        // A minimum of 0 keeps the center at zero responses, and the ring labels are hidden.
        yAxis.setAxisMinimum(0f);
        yAxis.setDrawLabels(false);

        // The marker is bound to this chart so it can position itself against it.
        MarkerView mv = new RadarMarkerView(getContext(), R.layout.radar_markerview);
        mv.setChartView(this);
        setMarker(mv);
    }


    /**
     * Non-static inner class, so each marker keeps a reference to its enclosing chart; it shows
     * the touched entry's count as a whole number.
     */
    public class RadarMarkerView extends MarkerView {

        private final TextView contentView;
        /**
         * The pattern prints no decimals: 12.6 becomes 13 and 0.0 becomes 0.
         */
        private final DecimalFormat valueFormat = new DecimalFormat("##0");

        public RadarMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);
            contentView = findViewById(R.id.tvContent);
            contentView.setTypeface(Typeface.createFromAsset(context.getAssets(), "OpenSans-Light.ttf"));
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            //set content
            contentView.setText(valueFormat.format(e.getY()));

            // The super call lets MarkerView measure and lay out the new text.
            super.refreshContent(e, highlight);
        }

        @Override
        public MPPointF getOffset() {
            // Centers the marker horizontally on the point and places it its own height plus 10
            // pixels above the point.
            return new MPPointF(-(getWidth() / 2), -getHeight() - 10);
        }
    }

    @Override
    public void setDatas(List<QuestionInfo.QuestionOption> options) {
        // Null or empty input leaves the previously drawn data in place.
        if(Utility.isEmpty(options)){
            return;
        }
        List<String> labels = new ArrayList<>();
        List<RadarEntry> yVals1 = new ArrayList<>();
        // Entries and labels are added in the same order, so spoke i shows labels[i].
        for(QuestionInfo.QuestionOption option : options){
            yVals1.add(new RadarEntry(option.getJoinCount()));
            labels.add(option.getNumeralOrder());
        }
        XAxis xAxis = getXAxis();
        xAxis.setValueFormatter(new QuestionLabelFormatter(labels));

        // One y-axis label step per option, although setDrawLabels(false) keeps those labels
        // hidden.
        getYAxis().setLabelCount(options.size(), false);

        RadarDataSet set1 = new RadarDataSet(yVals1, "");
        set1.setColor(ChartColors.getColors().get(0));
        set1.setFillColor(ChartColors.getColors().get(0));
        set1.setDrawFilled(true);
        // A fill alpha of 180 out of 255 leaves the web visible through the polygon.
        set1.setFillAlpha(180);
        set1.setLineWidth(2f);
        set1.setDrawHighlightCircleEnabled(true);
        set1.setDrawHighlightIndicators(false);

        RadarData data = new RadarData(set1);
        data.setValueTextSize(8f);
        // Values are not drawn on the points; the marker shows the number on tap instead.
        data.setDrawValues(false);
        data.setValueTextColor(Color.BLACK);
        data.setValueTypeface(typeface);
        setData(data);
        invalidate();
    }
}
