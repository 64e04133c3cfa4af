package cn.soldalix.groups.ui.fragment;

/**
 * A screen whose content can be scrolled back to its start, e.g. on a double tap on the title bar.
 */
public interface ScrollableFragment {

    void scrollToTop();
}
