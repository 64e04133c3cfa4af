package cn.soldalix.groups.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.soldalix.groups.R;

/**
 * 定义支持下拉刷新和上拉加载数据的ListView
 */
public class MGSwipeRefreshListView extends PullToRefreshListView
        implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2, PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnPullEventListener {
    /** The footer loading view. */
    private View footerLoadingView;
    /** The footer text. */
    private TextView footerText;
    /** The footer progress. */
    private ProgressBar footerProgress;

    /** The refresh listener. */
    private RefreshListener refreshListener;

    private LastItemVisibleListener lastItemVisibleListener;

    /** The pull event listener. */
    private PullEventListener pullEventListener;

    /** The loading layout. */
    private com.handmark.pulltorefresh.library.ILoadingLayout loadingLayout;

    private boolean isLoadingMore;

    private boolean canLoadMore;

    private AbsListView.OnScrollListener externalScrollListener;

    private View footerView;

    private Mode mode;

    private CharSequence noMoreText;
    private CharSequence loadingMoreText;
    private CharSequence loadMoreText;

    /** Whether to show refreshing message at footer. */
    private boolean showRefreshTextAtFooter;

    private CharSequence refreshingText;

    /**
     * The default -1 turns off loading triggered by scrolling.
     */
    private int pullUpThreshold = -1;


    /**
     * Instantiates a new m listview.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public MGSwipeRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MGSwipeRefreshListView(Context context, Mode mode) {
        super(context, mode);
        initView();
    }

    /**
     * Instantiates a new m listview.
     *
     * @param context the context
     */
    public MGSwipeRefreshListView(Context context) {
        super(context);
        initView();
    }

    /**
     * Inits the footer.
     */
    private void initFooter() {
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.footer_loading_view,
                getRefreshableView(), false);
        footerLoadingView = footerView.findViewById(R.id.footer_loading_view);
        footerLoadingView.setOnClickListener(this);
        // The footer stays hidden until setCanLoadMore(true), setMode with BOTH or PULL_FROM_END,
        // or setNoMore.
        footerLoadingView.setVisibility(View.GONE);
        footerText = (TextView) footerView.findViewById(R.id.text);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.progress);

        // The footer is added as not selectable, with no data object.
        getRefreshableView().addFooterView(footerView, null, false);
        footerText.setText(loadMoreText);
    }

    /**
     * Init view.
     */
    private void initView() {
        setPullToRefreshOverScrollEnabled(false);
        setShowViewWhileRefreshing(true);
        setScrollingWhileRefreshingEnabled(true);
        // The super setters are called explicitly because this class replaces setOnScrollListener
        // to store the external listener. The internal listener forwards every callback to that
        // listener.
        super.setOnLastItemVisibleListener(this);
        super.setOnScrollListener(new LoadMoreScrollListener());
        setShowIndicator(false);
        // this is neither a RefreshListener nor a PullEventListener, so these calls resolve to the
        // inherited setters that take the library listener types.
        setOnRefreshListener(this);
        setOnPullEventListener(this);
        Context context = getContext();
        // The texts must be loaded before initFooter, which reads loadMoreText.
        loadingMoreText = context.getString(R.string.loading_more);
        loadMoreText = context.getString(R.string.load_more);
        noMoreText = context.getString(R.string.load_to_end);
        initFooter();
        // loadingLayout must be assigned before the three label setters below, which all
        // dereference it.
        loadingLayout = getLoadingLayoutProxy(true, false);
        setRefreshText(context.getString(R.string.pull_to_refresh_pull_label));
        setRefreshingText(context.getString(R.string.pull_to_refresh_refreshing_label));
        setReleaseToRefreshText(context.getString(R.string.pull_to_refresh_release_label));
    }

    @Override
    protected com.handmark.pulltorefresh.library.internal.LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {
        return new FlipLoadingLayout(context, mode, getPullToRefreshScrollDirection(), attrs);
    }



    /** {@inheritDoc} */
    @Override
    public void onLastItemVisible() {
        if (lastItemVisibleListener != null) {
            lastItemVisibleListener.onLastItemVisible(this);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
    }

    /** {@inheritDoc} */
    @Override
    public void onPullEvent(PullToRefreshBase refreshView, PullToRefreshBase.State state, Mode direction) {
        if (pullEventListener != null) {
            // Any library state not listed below is reported as RESET.
            State s = State.RESET;
            switch (state) {
                case PULL_TO_REFRESH:
                    s = State.PULL_TO_REFRESH;
                    break;
                case RELEASE_TO_REFRESH:
                    s = State.RELEASE_TO_REFRESH;
                    break;
                case REFRESHING:
                    s = State.REFRESHING;
                    break;
                case MANUAL_REFRESHING:
                    s = State.MANUAL_REFRESHING;
                    break;
                case OVERSCROLLING:
                    s = State.OVERSCROLLING;
                    break;
                default:
                    break;
            }
            // isPullDown is true only for PULL_FROM_START.
            pullEventListener.onPullEvent(this, (direction == Mode.PULL_FROM_START), s);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onRefreshing(boolean doScroll) {
        super.onRefreshing(doScroll);

        if (showRefreshTextAtFooter) {
            if (footerLoadingView != null && footerLoadingView.getVisibility() == View.VISIBLE) {
                if (refreshingText != null) {
                    // With the option on and the footer visible, a refresh also marks
                    // loading-more. This blocks loadMore until setLoadMore, setNoMore or a hide
                    // clears it.
                    isLoadingMore = true;
                    footerText.setText(refreshingText);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    /**
     * Gets the footer loading view.
     * @return the footer loading view
     */
    public View getFooterLoadingView () {
        return footerLoadingView;
    }

    /** {@inheritDoc} */
    @Override
    public Mode getMode() {
        // This falls back to super only until setMode has stored a value.
        return mode == null ? super.getMode() : mode;
    }

    /**
     * Removes the footer.
     */
    public void removeFooter() {
        getRefreshableView().removeFooterView(footerView);
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        loadMore();
    }

    private class LoadMoreScrollListener implements AbsListView.OnScrollListener {
        private boolean isScrolling;
        private boolean reachedEnd;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            isScrolling = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                    || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;

            if (externalScrollListener != null) {
                externalScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // A negative threshold turns off scroll-triggered loading. 0 triggers only when the
            // last item is reached.
            if (pullUpThreshold > -1) {
                // lastItemIndex is one past the last visible position. With firstVisible 10,
                // visible 8, total 22 and threshold 3, it is 18 and lastIndex is 21, so 18 >= 18
                // enters the window.
                int lastItemIndex = firstVisibleItem + visibleItemCount;
                int lastIndex = totalItemCount - 1;
                if (lastItemIndex >= lastIndex - pullUpThreshold) {
                    // reachedEnd allows one trigger per approach and is cleared only after
                    // scrolling back above the window. Resting at the very end without a touch
                    // scroll or fling also sets it, so no load fires until the list leaves the
                    // window and returns.
                    if (!reachedEnd) {
                        if (lastItemIndex >= lastIndex) {
                            reachedEnd = true;
                        }
                        // Loading starts only during a touch scroll or fling and only when
                        // setCanLoadMore(true) was called.
                        if (isScrolling && canLoadMore) {
                            reachedEnd = true;
                            loadMore();
                        }
                    }
                } else {
                    reachedEnd = false;
                }
            }

            if (externalScrollListener != null) {
                externalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    }

    /**
     * Load more.
     */
    private synchronized void loadMore() {
        // The footer is not clickable while loading or after setNoMore, so both the footer click
        // and the scroll trigger are ignored in those states. isRefreshing() must also be false.
        if (!isLoadingMore && footerLoadingView != null && footerLoadingView.getVisibility() == View.VISIBLE
                && footerLoadingView.isClickable() && !isRefreshing()) {
            // The flag is set before the listener runs, so a nested call from onLoadMore returns
            // without repeating the request.
            isLoadingMore = true;
            setLoadingMore(null);

            if (refreshListener != null) {
                refreshListener.onLoadMore(this);
            }
        }
    }

    /**
     * Reset load more.
     */
    public void resetLoadMore() {
        super.onRefreshComplete();
        // After super.onRefreshComplete(), the footer returns to the idle load-more text and becomes clickable.
        setLoadMore(null);
    }

    /**
     * Sets the call pull up while scrollTo.
     * @param threshold After how many 'last few' items, pull up will be invoked.
     */
    public void setCallPullUpWhileScrollTo(int threshold) {
        this.pullUpThreshold = threshold;
    }

    /**
     * Sets the can load more.
     *
     * @param canLoadMore If this listView can load more data. Set to false if we have loaded all the data to the end.
     */
    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
        // This also shows or hides the footer to match.
        setLoadMoreVisible(canLoadMore);
    }

    /**
     * Sets the can refresh.
     */
    public void setCanRefresh(boolean canRefresh) {

        setMode(canRefresh ? Mode.PULL_FROM_START : Mode.DISABLED);
    }

    /**
     * Sets the load more.
     *
     * @param text the new load more
     */
    public void setLoadMore(CharSequence text) {
        footerProgress.setVisibility(View.GONE);
        if (text != null) {
            footerText.setText(text);
        } else {
            footerText.setText(loadMoreText);
        }
        // This re-arms loading: the footer becomes clickable and the flag is cleared.
        footerLoadingView.setClickable(true);
        isLoadingMore = false;
    }

    /**
     * Sets the load more text.
     *
     * @param loadMoreText the new load more text
     */
    public void setLoadMoreText(CharSequence loadMoreText) {
        // This only affects the next setLoadMore(null) and does not change text already shown.
        this.loadMoreText = loadMoreText;
    }

    /**
     * Sets the load more visible.
     *
     * @param visible the new load more visible
     */
    public void setLoadMoreVisible(boolean visible) {
        if (visible) {
            footerLoadingView.setVisibility(View.VISIBLE);
        } else {
            footerLoadingView.setVisibility(View.GONE);
            // Hiding the footer also clears a pending load flag, so a later show starts idle.
            isLoadingMore = false;
        }
    }

    /**
     * Sets the loading more.
     *
     * @param text the new loading more
     */
    public void setLoadingMore(CharSequence text) {
        if (text != null) {
            footerText.setText(text);
        } else {
            footerText.setText(loadingMoreText);
        }
        footerLoadingView.setClickable(false);
        footerProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the loading more text.
     *
     * @param loadingMoreText the new loading more text
     */
    public void setLoadingMoreText(CharSequence loadingMoreText) {
        // This only affects the next setLoadingMore(null).
        this.loadingMoreText = loadingMoreText;
    }

    /**
     * Sets the mode.
     *
     * @param mode the new mode
     */
    @Override
    public void setMode(Mode mode) {
        this.mode = mode;

        // Only BOTH and PULL_FROM_END show the footer. Other modes leave its visibility unchanged.
        if (mode == Mode.BOTH || mode == Mode.PULL_FROM_END) {
            setLoadMoreVisible(true);
        }

        if (mode == Mode.BOTH) {
            mode = Mode.PULL_FROM_START;

        } else if (mode == Mode.PULL_FROM_END) {
            mode = Mode.DISABLED;
        }
        super.setMode(mode);
    }

    /**
     * Sets the no more.
     *
     * @param text the new no more
     */
    public void setNoMore(CharSequence text) {
        footerProgress.setVisibility(View.GONE);
        if (text != null) {
            footerText.setText(text);
        } else {
            footerText.setText(noMoreText);
        }

        // The footer stays visible but not clickable, which blocks loadMore until setLoadMore or
        // resetLoadMore.
        footerLoadingView.setClickable(false);
        footerLoadingView.setVisibility(View.VISIBLE);
        isLoadingMore = false;
    }

    /**
     * Sets the no more text.
     *
     * @param noMoreText the new no more text
     */
    public void setNoMoreText(CharSequence noMoreText) {
        // This only affects the next setNoMore(null).
        this.noMoreText = noMoreText;
    }

    /**
     * Sets the on last item visible listener.
     *
     * @param listener The listener to listen for the last item visible event
     */
    public void setOnLastItemVisibleListener(LastItemVisibleListener listener) {
        lastItemVisibleListener = listener;
    }

    /**
     * Sets the on pull event listener.
     *
     * @param listener the new on pull event listener
     */
    public void setOnPullEventListener(PullEventListener listener) {
        pullEventListener = listener;
    }

    /**
     * Sets the on refresh listener.
     *
     * @param listener the new on refresh listener
     */
    public void setOnRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    /** {@inheritDoc} */
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        // A new listener replaces the previous one. The internal scroll listener stays installed.
        externalScrollListener = listener;
    }

    /**
     * Sets the refresh text.
     *
     * @param text the new refresh text
     */
    public void setRefreshText(CharSequence text) {
        loadingLayout.setPullLabel(text);
    }

    /**
     * Sets the refreshing text.
     *
     * @param refreshingText the new refreshing text
     */
    public void setRefreshingText(CharSequence refreshingText) {
        // The text is kept for the footer as well as the header layout.
        this.refreshingText = refreshingText;
        loadingLayout.setRefreshingLabel(refreshingText);
    }

    /**
     * Sets the releast refresh text.
     *
     * @param text the new releast refresh text
     */
    public void setReleaseToRefreshText(CharSequence text) {
        loadingLayout.setReleaseLabel(text);
    }

    /**
     * Sets the show refresh text at footer.
     *
     * @param showRefreshTextAtFooter true, to show refresh text while refreshing at the footer
     */
    public void setShowRefreshTextWhileRefreshingAtFooter(boolean showRefreshTextAtFooter) {
        this.showRefreshTextAtFooter = showRefreshTextAtFooter;
    }

    public interface LastItemVisibleListener {
        /**
         * Called when the user scrolls to the bottom of the list.
         * @param refreshView the list view on which the last item became visible
         */
        void onLastItemVisible(MGSwipeRefreshListView refreshView);
    }
    public interface PullEventListener {
        /**
         * On pull event.
         *
         * @param listView the listView
         * @param isPullDown whether the pull comes from the start of the list
         * @param state the state
         */
        void onPullEvent(MGSwipeRefreshListView listView, boolean isPullDown, State state);
    }

    public interface RefreshListener {
        /**
         * On load more.
         *
         * @param listView the listView
         */
        void onLoadMore(MGSwipeRefreshListView listView);

        /**
         * On refresh.
         *
         * @param listView the listView
         */
        void onRefresh(MGSwipeRefreshListView listView);
    }

    /**
     * Loading layout that uses the flip drawable.
     */
    @SuppressLint("ViewConstructor")
    private static class FlipLoadingLayout extends com.handmark.pulltorefresh.library.internal.FlipLoadingLayout {

        /**
         * Instantiates a new flip loading layout.
         *
         * @param context the context
         * @param mode the mode
         * @param scrollDirection the scroll direction
         * @param attrs the attrs
         */
        public FlipLoadingLayout(Context context, PullToRefreshBase.Mode mode,
                                 PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
            super(context, mode, scrollDirection, attrs);
        }

        /** {@inheritDoc} */
        @Override
        protected int getDefaultDrawableResId() {
            return R.drawable.ic_ptr_flip_top;
        }
    }

    /**
     * Current refresh state.
     */
    public enum State {

        /** The refresh reset. */
        RESET(0x0),

        /** The refresh pull to refresh. */
        PULL_TO_REFRESH(0x1),

        /** The refresh release to refresh. */
        RELEASE_TO_REFRESH(0x2),

        /** The refresh refreshing. */
        REFRESHING(0x8),

        /** The manual refreshing. */
        MANUAL_REFRESHING(0x9),

        /** The overscrolling. */
        OVERSCROLLING(0x10);

        /** The M int value. */
        private int mIntValue;

        /**
         * Instantiates a new refresh state.
         *
         * @param intValue the int value
         */
        State(int intValue) {
            mIntValue = intValue;
        }
    }
}
