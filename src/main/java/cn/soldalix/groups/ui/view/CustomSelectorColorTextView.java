/*
 * Gives a TextView a colour state list at construction. Selected text, and pressed text while
 * enabled, use the user's link colour when one is set, or the text_pressed resource colour
 * otherwise. Every other state uses the first_text_color resource.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.utils.StringUtils;

public class CustomSelectorColorTextView extends TextView {
    public CustomSelectorColorTextView(Context context) {
        super(context);
        applyTextColor();
    }

    public CustomSelectorColorTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyTextColor();
    }

    public CustomSelectorColorTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTextColor();
    }

    public CustomSelectorColorTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyTextColor();
    }


    /**
     * ColorStateList returns the colour of the first state set that matches. The focused argument
     * is used for state_selected, which is listed twice and behaves as a single entry. The pressed
     * argument requires both pressed and enabled, and the empty set is the fallback. For example,
     * a selected view shows the focused colour, and a disabled pressed view shows the normal
     * colour.
     */
    private ColorStateList createColorStateList(int normal, int pressed, int focused) {
        int[] colors = new int[]{focused, pressed, normal};
        // These placeholder rows are all replaced by the assignments below, so the inner length of
        // 2 has no effect.
        int[][] states = new int[3][2];
        states[0] = new int[]{android.R.attr.state_selected, android.R.attr.state_selected};
        states[1] = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
        states[2] = new int[]{};
        return new ColorStateList(states, colors);
    }

    private void applyTextColor() {
        Resources res = getContext().getResources();
        int defaultTextColor = res.getColor(R.color.first_text_color);
        UserInfo userInfo = UserInfo.getInstance();
        int pressTextColor = res.getColor(R.color.text_pressed);
        if (userInfo != null && !StringUtils.isEmpty(userInfo.getLinkColor())) {
            String mLinkColor = userInfo.getLinkColor();
            // parseColor throws IllegalArgumentException if the stored link colour is not a valid
            // colour string.
            int linkColor = Color.parseColor(mLinkColor);
            pressTextColor = linkColor;

        }
        // The same colour is passed for pressed and focused, so selected and pressed text look
        // identical.
        ColorStateList colorStateList = createColorStateList(defaultTextColor, pressTextColor, pressTextColor);
        setTextColor(colorStateList);
    }
}
