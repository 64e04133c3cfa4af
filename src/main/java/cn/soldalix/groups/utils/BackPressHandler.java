package cn.soldalix.groups.utils;

/**
 * A screen that handles the back key itself.
 */
public interface BackPressHandler {
    /**
     * @return true when the back press was handled here
     */
    boolean handleBackPressed();
}
