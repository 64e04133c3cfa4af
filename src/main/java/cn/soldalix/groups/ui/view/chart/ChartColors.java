package cn.soldalix.groups.ui.view.chart;

import android.graphics.Color;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The colours the question charts give their bars, slices and radar areas, in order.
 */
public class ChartColors {

    private static final List<Integer> COLORS = Collections.unmodifiableList(Arrays.asList(
            Color.rgb(30, 136, 229), Color.rgb(67, 160, 71), Color.rgb(251, 140, 0),
            Color.rgb(229, 57, 53), Color.rgb(142, 36, 170), Color.rgb(0, 172, 193),
            Color.rgb(253, 216, 53), Color.rgb(109, 76, 65)));

    public static List<Integer> getColors() {
        return COLORS;
    }
}
