package cn.soldalix.ui.comm_view.doodle.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

/** The round swatches of the doodle screen's colour and size pickers. */
public class GradientFactory {

    /**
     * A filled circle with a ring: strokeWidth wide when it is above 0, else ringWidth wide.
     */
    public static GradientDrawable createShape(int fillColor, int strokeWidth, int strokeColor, int ringWidth) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(fillColor);
        int width = strokeWidth > 0 ? strokeWidth : ringWidth;
        if (width > 0) {
            d.setStroke(width, strokeColor);
        }
        return d;
    }

    /** A filled circle of the given size with a ring strokeWidth wide. */
    public static GradientDrawable createSizedShape(int fillColor, int width, int height, int strokeColor, int strokeWidth) {
        GradientDrawable d = createShape(fillColor, strokeWidth, strokeColor, 0);
        d.setSize(width, height);
        return d;
    }

    /** The top drawable over the bottom one, inset on every side. */
    public static Drawable createLayer(Drawable bottom, Drawable top, int inset) {
        LayerDrawable layer = new LayerDrawable(new Drawable[]{bottom, top});
        layer.setLayerInset(1, inset, inset, inset, inset);
        return layer;
    }

    /** The selected drawable while the view is selected, else the normal one. */
    public static Drawable createSelector(Drawable selected, Drawable normal) {
        StateListDrawable list = new StateListDrawable();
        list.addState(new int[]{android.R.attr.state_selected}, selected);
        list.addState(new int[0], normal);
        return list;
    }
}
