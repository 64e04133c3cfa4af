package cn.soldalix.groups.utils;

/**
 * A content fragment that takes the Back key first (see UIAction.isFragmentActive).
 */
public interface Selectable {
    /** @return true when the back press was handled here and the screen stays */
    boolean onBackPressed();
}
