package cn.soldalix.groups.utils;

/**
 * A screen that handles the back key itself.
 */
public interface BackHandler {
    /** @return true when the key was handled here */
    boolean onBackKey();
}
