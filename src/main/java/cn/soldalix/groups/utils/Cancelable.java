package cn.soldalix.groups.utils;

/**
 * A screen that may cancel leaving it (for example to ask about unsaved input).
 */
public interface Cancelable {
    /** @return true when the back press was handled here and the screen stays */
    boolean onBackPressed();
}
