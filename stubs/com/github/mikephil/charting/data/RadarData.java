// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project:
// the data of a radar chart.
package com.github.mikephil.charting.data;

public class RadarData extends ChartData<RadarDataSet> {
    public RadarData(RadarDataSet... dataSets) {
        super(dataSets);
    }
}
