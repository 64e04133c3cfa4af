package cn.soldalix.groups.ui.view.vclib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog of the class screens: the subclass's layout across the bottom of the screen, as high
 * as {@link #getContentHeight} says; the subclass finds its views in {@link #initViews}, which
 * runs in the constructor so the views can be filled before the first show.
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        initViews();
    }

    public abstract int getLayoutId();

    protected abstract void initViews();

    /**
     * The height of the dialog's window, WRAP_CONTENT unless a subclass says otherwise.
     */
    public int getContentHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, getContentHeight());
        }
    }
}
