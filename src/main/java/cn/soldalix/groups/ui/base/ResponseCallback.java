package cn.soldalix.groups.ui.base;

/**
 * Shows the text that a server reply leaves for the user (see UIAction.showResponseMessage).
 */
public interface ResponseCallback {

    void showLongToast(CharSequence text);

    default void showMessage(CharSequence message) {
        showLongToast(message);
    }
}
