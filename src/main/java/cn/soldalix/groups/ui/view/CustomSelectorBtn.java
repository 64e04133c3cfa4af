/*
 * Gives a Button a pressed/normal StateListDrawable background from each constructor. When the
 * user info has both a non-empty bind code and a non-empty link colour, the background is built
 * from those two colour strings. Otherwise it uses the two footer-button drawable resources.
 * createStateDrawable is static so that resource-based state lists can be built without an
 * instance.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.utils.StringUtils;

public class CustomSelectorBtn extends Button {


    public CustomSelectorBtn(Context context) {
        super(context);
        applyBackground();
    }

    public CustomSelectorBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBackground();
    }

    public CustomSelectorBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyBackground();
    }

    public CustomSelectorBtn(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        applyBackground();
    }

    /**
     * StateListDrawable uses the first state set that matches, in the order added, so pressed is
     * checked before enabled. The empty set matches every state, so a disabled button shows the
     * normal drawable.
     */
    public static StateListDrawable createStateDrawable(Context context, int normalId, int pressedId) {
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(pressedId));
        bg.addState(new int[]{android.R.attr.state_enabled}, context.getResources().getDrawable(normalId));
        bg.addState(new int[]{}, context.getResources().getDrawable(normalId));
        return bg;
    }

    public void applyBackground() {
        UserInfo userInfo = UserInfo.getInstance();
        String normalColor = userInfo.getBindCode();
        String pressedColor = userInfo.getLinkColor();
        // Both strings must be present; if either is empty, the resource drawables are used
        // instead.
        if (StringUtils.isEmpty(normalColor) || StringUtils.isEmpty(pressedColor)) {
            Drawable stateDrawable = createStateDrawable(getContext(), R.drawable.bg_footer_btn_normal, R.drawable.bg_footer_btn_pressed);
            setBackgroundDrawable(stateDrawable);
        } else {
            setColorBackground(normalColor, pressedColor);
        }
    }

    public void setColorBackground(String normalColor, String pressedColor) {
        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException for strings it cannot parse.
        ColorDrawable normalDrawable = new ColorDrawable(Color.parseColor(normalColor));
        ColorDrawable pressedDrawable = new ColorDrawable(Color.parseColor(pressedColor));

        StateListDrawable bg = new StateListDrawable();

        // The first argument's colour is shown while pressed, and the second is shown in every
        // other state. applyBackground passes the bind code first and the link colour second.
        bg.addState(new int[]{android.R.attr.state_pressed}, normalDrawable);
        bg.addState(new int[]{android.R.attr.state_enabled}, pressedDrawable);
        bg.addState(new int[]{}, pressedDrawable);
        setBackgroundDrawable(bg);
    }
}
