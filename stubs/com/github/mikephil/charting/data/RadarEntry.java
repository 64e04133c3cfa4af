// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project:
// the value on one axis of a radar chart.
package com.github.mikephil.charting.data;

public class RadarEntry extends Entry {
    public RadarEntry(float value) {
        super(0f, value);
    }

    public float getValue() {
        return getY();
    }
}
