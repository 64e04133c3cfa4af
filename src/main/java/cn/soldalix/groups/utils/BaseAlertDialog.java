package cn.soldalix.groups.utils;

/**
 * The app's alert dialog (cn.soldalix.groups.ui.view.AlertDialog): a message, a title and up to two
 * buttons, one of them emphasized.
 */
public interface BaseAlertDialog extends AppDialog, MGDialog {

    /** Whether a button click also dismisses the dialog. */
    void setDismissOnClick(boolean flag);

    @Override
    default void setMessageRes(int resId) {
        setMaxProgress(resId);
    }

    /** The emphasized button (a DialogInterface.BUTTON_* value). */
    default void setDefaultButton(int which) {
        setIconResId(which);
    }
}
