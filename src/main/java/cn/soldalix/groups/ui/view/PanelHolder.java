package cn.soldalix.groups.ui.view;

import android.view.View;
import android.widget.PopupWindow;

/** Holds a panel popped up over a screen (a menu), closing it on dismiss. */
public class PanelHolder {

    /** Implemented by the screens that pop panels up. */
    public interface PanelCallback {
    }

    private final PopupWindow window;

    public PanelHolder(View panel) {
        window = new PopupWindow(panel, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
    }

    public void show(View anchor) {
        window.showAsDropDown(anchor);
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void dismiss() {
        window.dismiss();
    }
}
