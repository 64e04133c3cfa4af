// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this project:
// the row of colour keys with labels under a chart.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
