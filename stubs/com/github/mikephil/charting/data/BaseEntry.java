// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project:
// a y value with an optional data object carried along.
package com.github.mikephil.charting.data;

public abstract class BaseEntry {
    private float y;
    private Object mData;

    public BaseEntry(float y) {
        this.y = y;
    }

    public BaseEntry(float y, Object data) {
        this.y = y;
        this.mData = data;
    }

    public float getY() {
        return y;
    }

    public Object getData() {
        return mData;
    }
}
