package cn.soldalix.groups.ui.view;

/**
 * Told by {@link DetectKeyboardRelativeLayout} when the soft keyboard shows or hides and when the
 * layout changes.
 */
public interface KeyboardCallback {

    void onLayoutChanged(boolean changed, int left, int top, int right, int bottom);

    void onKeyboardShown(int keyboardHeight);

    /**
     * @return true to keep the keyboard counted as showing
     */
    default boolean onKeyboardHidden(int keyboardHeight) {
        return false;
    }

    /**
     * Keyboard changes are reported only while this is true.
     */
    default boolean isKeyboardListening() {
        return true;
    }
}
