/*
 * Bar chart of how many responses each question option received, one bar per option in list order.
 * initChart sets a static look with no zoom, drag or scaling, and shows four placeholder bars
 * until setDatas replaces them with real counts and option labels.
 */
package cn.soldalix.groups.ui.view.chart;

import android.content.Context;
import android.util.AttributeSet;

import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.utils.StringUtil;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.List;

public class QuestionBarChart extends BarChart implements ChartView {

    public QuestionBarChart(Context context) {
        super(context);
        initChart();
    }

    public QuestionBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart();
    }

    public QuestionBarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChart();
    }

    private void initChart() {
        getDescription().setEnabled(false);

        // Value labels are drawn on the bars only while fewer than 60 entries are visible.
        setMaxVisibleValueCount(60);
        setPinchZoom(false);
        setDrawBarShadow(false);
        setDragEnabled(false);
        setDrawGridBackground(false);
        setScaleEnabled(false);

        XAxis xAxis = getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);

        getAxisLeft().setDrawGridLines(false);
        // Bars grow upward over 1500 ms when the chart is first drawn.
        animateY(1500);
        getLegend().setEnabled(false);

        // 占位数据
        List<BarEntry> yVals1 = new ArrayList<>();
        // Placeholder bars at x 0 to 3 with heights 0, 10, 20 and 30.
        for (int i = 0; i < 4; i++) {
            yVals1.add(new BarEntry(i, i * 10));
        }

        BarDataSet set1 = new BarDataSet(yVals1, "");
        BarData data = new BarData(set1);
        setData(data);

        xAxis = getXAxis();
        // Granularity 1 keeps axis labels on whole x positions, matching the integer bar indexes
        // used in setDatas.
        xAxis.setGranularity(1f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
    }

    /**
     * Each bar's x is the option's list index, and labels is filled in the same order, so bar i
     * pairs with labels[i]; for example, the second option sits at x 1 with its label at
     * labels[1].
     */
    @Override
    public void setDatas(List<QuestionInfo.QuestionOption> options) {
        List<String> labels = new ArrayList<>();
        List<BarEntry> yVals1 = new ArrayList<>();
        int index = 0;
        for(QuestionInfo.QuestionOption option : options){
            labels.add(StringUtil.toDisplayText(option.getNumeralOrder()));
            yVals1.add(new BarEntry(index, option.getJoinCount()));
            index++;
        }
        XAxis xAxis = getXAxis();
        xAxis.setValueFormatter(new QuestionLabelFormatter(labels));

        BarDataSet set1 = new BarDataSet(yVals1, "");
        // Bar colors come from the shared ChartColors palette.
        set1.setColors(ChartColors.getColors());
        BarData data = new BarData(set1);
        setData(data);
        invalidate();
    }
}
