package cn.soldalix.groups.utils;

/**
 * A list that refreshes when pulled down.
 */
public interface PullRefreshView {
    int getVisibility();
}
