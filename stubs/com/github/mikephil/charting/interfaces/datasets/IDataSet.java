// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project:
// a list of entries as the chart data hands it out.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry> {
    int getEntryCount();

    T getEntryForIndex(int index);
}
