package cn.soldalix.groups.utils;

/**
 * The loading indicator of a screen.
 */
public interface ProgressView {
    int getVisibility();
}
