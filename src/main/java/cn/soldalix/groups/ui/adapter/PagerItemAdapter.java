package cn.soldalix.groups.ui.adapter;

/** The pages of a pager that want to know when they are shown and when they go. */
public final class PagerItemAdapter {

    /** A page told of its showing and its end. */
    public interface PageLifecycle {
        void onPageShown();

        void onPageDestroyed();
    }

    private PagerItemAdapter() {
    }
}
