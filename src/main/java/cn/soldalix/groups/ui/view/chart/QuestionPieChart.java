/*
 * Pie chart of the responses each option received: one slice for each option with at least one
 * response, labeled by the option's numeral order. It has no hole, legend or description text, and
 * shows the data_is_empty string when no option has responses.
 */
package cn.soldalix.groups.ui.view.chart;

import android.content.Context;
import android.util.AttributeSet;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

public class QuestionPieChart extends PieChart implements ChartView {

    public QuestionPieChart(Context context) {
        super(context);
        initChart();
    }

    public QuestionPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart();
    }

    public QuestionPieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChart();
    }

    private void initChart() {
        setNoDataText(getContext().getString(R.string.data_is_empty));

        Description description = new Description();
        description.setText("");
        setDescription(description);

        getLegend().setEnabled(false);

        // A radius of 0 for both the hole and the transparent circle draws a full pie.
        setHoleRadius(0);
        setTransparentCircleRadius(0);
    }

    /**
     * Options with zero responses are dropped because they would only add empty slices; counts 3,
     * 0 and 5 give two slices, of 3 and 5.
     */
    @Override
    public void setDatas(List<QuestionInfo.QuestionOption> options) {
        List<PieEntry> entities = new ArrayList<>(options.size());

        for (QuestionInfo.QuestionOption option : options) {
            if (option.getJoinCount() == 0) continue;
            entities.add(new PieEntry(option.getJoinCount(), option.getNumeralOrder()));
        }

        // With no slices, the data is removed and clear() resets the chart, so the no-data text
        // appears instead of an empty pie.
        if (entities.size() == 0) {
            setData(null);
            clear();
        } else {
            PieDataSet dataSet = new PieDataSet(entities, "");
            // The data object is created empty, and the set is attached afterwards with
            // setDataSet.
            PieData data = new PieData();
            data.setDrawValues(true);
            dataSet.setColors(ChartColors.getColors());
            data.setDataSet(dataSet);
            setData(data);
        }
        invalidate();
    }
}
