package cn.soldalix.groups.utils;

/**
 * A message dialog with resource and gravity setters.
 */
public interface AppDialog extends MessageDialog {

    /** The message, from a string resource. */
    default void setMessageRes(int resId) {
        setMaxProgress(resId);
    }

    /** The gravity of the message text. */
    default void setMessageGravity(int gravity) {
        setMessageResId(gravity);
    }

    /** Which button is emphasized (a DialogInterface.BUTTON_* value). */
    default void setTitleMode(int which) {
        setIconResId(which);
    }
}
