/*
 * Builds StateListDrawable selectors in code: one swaps two drawable resources on press, one shows
 * a flat color when selected, and one shows a rounded translucent bubble on press. Each method
 * adds the state-specific drawable before the default one. This order matters because
 * StateListDrawable uses the first entry whose states match, and the empty state set matches
 * everything.
 */
package cn.soldalix.groups.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import cn.soldalix.groups.R;

/**
 * 状态Drawables
 */
public class StateDrawables {

    public static StateListDrawable pressedSelector(Context context, int normal, int pressed) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                context.getResources().getDrawable(pressed)
        );
        stateListDrawable.addState(new int[]{}, context.getResources().getDrawable(normal));
        return stateListDrawable;
    }

    public static StateListDrawable colorSelector(Context context, Drawable normal, int selectColor) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Despite the variable name, this color is shown for the selected state, not the pressed
        // state.
        ColorDrawable pressed = new ColorDrawable(context.getResources().getColor(selectColor));
        stateListDrawable.addState(new int[] {android.R.attr.state_selected},
                pressed
        );
        stateListDrawable.addState(new int[] {}, normal);
        return stateListDrawable;
    }

    public static StateListDrawable bubbleSelector(Context context, Drawable normal, int selectColor) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(
                context.getResources().getDimensionPixelOffset(R.dimen.chat_bubble_left_margin_left));
        gradientDrawable.setStroke(KeyboardUtils.dpToPx(context, 0.5f),
                context.getResources().getColor(R.color.white));

        gradientDrawable.setColor(context.getResources().getColor(selectColor));
        // Alpha 180 of 255 is about 70% opaque and applies to the whole bubble, including its
        // stroke.
        gradientDrawable.setAlpha(180);

        stateListDrawable.addState(new int[] {android.R.attr.state_pressed},
                gradientDrawable
        );
        stateListDrawable.addState(new int[] {}, normal);
        return stateListDrawable;
    }

}
