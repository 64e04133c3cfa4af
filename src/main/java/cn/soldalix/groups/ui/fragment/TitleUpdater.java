package cn.soldalix.groups.ui.fragment;

/**
 * Shows a title for a screen that has no title bar of its own, e.g. the page of a pager.
 */
public interface TitleUpdater {

    void updateTitle(CharSequence title);
}
