// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project:
// the values of one radar polygon, one per axis.
package com.github.mikephil.charting.data;

import java.util.List;

public class RadarDataSet extends LineRadarDataSet<RadarEntry> {
    private boolean mDrawHighlightCircleEnabled = false;

    public RadarDataSet(List<RadarEntry> values, String label) {
        super(values, label);
    }

    /** Whether the highlighted point gets a circle around it. */
    public void setDrawHighlightCircleEnabled(boolean enabled) {
        mDrawHighlightCircleEnabled = enabled;
    }

    public boolean isDrawHighlightCircleEnabled() {
        return mDrawHighlightCircleEnabled;
    }
}
