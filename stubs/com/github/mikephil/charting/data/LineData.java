// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project:
// the data of a line chart.
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {
    public LineData(LineDataSet... dataSets) {
        super(dataSets);
    }
}
