package cn.soldalix.groups.ui.view.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.List;

/** Labels a question chart's axis with the options' order marks: position i shows label i. */
public class QuestionLabelFormatter implements IAxisValueFormatter {

    private final List<String> labels;

    public QuestionLabelFormatter(List<String> labels) {
        this.labels = labels;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int index = Math.round(value);
        if (labels == null || index < 0 || index >= labels.size()) {
            return "";
        }
        return labels.get(index);
    }
}
