package cn.soldalix.groups.utils;

/**
 * 刷新
 */
public interface Refreshable {
    /** 刷新 */
    void refresh();
}
