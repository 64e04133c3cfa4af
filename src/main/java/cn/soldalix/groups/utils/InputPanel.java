package cn.soldalix.groups.utils;

/**
 * The input panel at the bottom of a message list (reply box, emoji and media panels).
 */
public interface InputPanel {

    /** Hears when the panel's input opens and closes. */
    interface OnVisibilityListener {
        void onInputShown(int mode);

        /** @return true when the hide was handled */
        boolean onInputHidden(int mode);
    }

    int getVisibility();

    void setVisibility(int visibility);

    /** Clears the input and closes the panels. */
    void reset();
}
