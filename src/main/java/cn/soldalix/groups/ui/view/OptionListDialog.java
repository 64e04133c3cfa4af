package cn.soldalix.groups.ui.view;

import android.content.Context;

/** A list of options at the bottom of the screen; picking one closes it and tells the listener. */
public class OptionListDialog extends ActionMenuDialog {

    public interface OnItemSelectedListener {
        void onItemSelected(OptionListDialog dialog, Item item);
    }

    private OnItemSelectedListener selectedListener;

    public OptionListDialog(Context context) {
        super(context);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.selectedListener = listener;
    }

    @Override
    protected void onItemClick(Item item) {
        if (selectedListener != null) {
            selectedListener.onItemSelected(this, item);
        }
    }
}
