// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project:
// the text drawn in a chart's bottom right corner.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "Description Label";

    public Description() {
        mTextSize = 8f;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
