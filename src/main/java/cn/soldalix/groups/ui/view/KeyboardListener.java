package cn.soldalix.groups.ui.view;

/** Told of the soft keyboard: shown (with its height), its state changes, and its key presses. */
public interface KeyboardListener {

    void onKeyboardShown(int keyboardHeight);

    /** The keyboard was shown or hidden; by default a showing is passed to onKeyboardShown. */
    default void onKeyboardStateChanged(boolean visible, int keyboardWidth, int keyboardHeight,
                                        int previousVisibility, int duration) {
        if (visible) {
            onKeyboardShown(keyboardHeight);
        }
    }

    /** A key was pressed; true when it was handled. */
    default boolean handleKeyboardEvent(int keyCode) {
        return false;
    }
}
