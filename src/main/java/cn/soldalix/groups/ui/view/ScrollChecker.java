/*
 * Reports whether the view supplied by a ScrollableViewProvider is scrolled to its top, for list,
 * scroll, recycler and web views, and can also fling that view. The provider is asked afresh on
 * each call, so the checked view can change. Without a provider, or when it returns null, isAtTop
 * answers true.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;

public class ScrollChecker {

    public interface ScrollableViewProvider {
        View getScrollableView();
    }

    /**
     * 判断RecyclerView是否在顶部
     */
    private static boolean isRecyclerAtTop(RecyclerView recycler) {
        // Only a LinearLayoutManager is handled; any other layout manager, or a null view, counts
        // as not at top. An empty list with no child counts as at top.
        if (recycler != null) {
            RecyclerView.LayoutManager lm = recycler.getLayoutManager();
            if (lm instanceof LinearLayoutManager) {
                int firstPosition =
                        ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
                View topChild = recycler.getChildAt(0);
                // At top means the first adapter item is the first visible one and its top edge
                // sits at 0.
                return ((topChild == null) || ((firstPosition == 0) && (topChild.getTop() == 0)));
            }
        }
        return false;
    }

    /**
     * 判断WebView是否在顶部
     */
    private static boolean isWebViewAtTop(WebView webView) {
        return webView != null && webView.getScrollY() <= 0;
    }

    /**
     * 判断ListView是否在顶部
     */
    private static boolean isAdapterViewAtTop(AdapterView adapterView) {
        // Same rule as for RecyclerView: no child, or item 0 shown first with its top at 0.
        if (adapterView != null) {
            int firstPosition =
                    adapterView.getFirstVisiblePosition();
            View topChild = adapterView.getChildAt(0);
            return ((topChild == null) || ((firstPosition == 0) && (topChild.getTop() == 0)));
        }
        return false;
    }

    /**
     * 判断ScrollView是否在顶部
     */
    private static boolean isScrollViewAtTop(ScrollView scrollView) {
        return scrollView != null && scrollView.getScrollY() <= 0;
    }

    /**
     * 提供可滚动View的接口
     */
    private ScrollableViewProvider scrollableViewProvider;

    /**
     * 获取可滚动的View
     *
     * @return 可滚动View或者null
     */
    private View getScrollableView() {
        return scrollableViewProvider == null ? null : scrollableViewProvider.getScrollableView();
    }

    /**
     * Flings whatever view the provider gives and ignores unsupported types. AbsListView.fling
     * exists only from Lollipop, so older lists smooth-scroll by dx and dy instead.
     */
    @SuppressWarnings("unused")
    @SuppressLint("NewApi")
    public void fling2(int velocityY, int dx, int dy) {
        View child = getScrollableView();
        if (child instanceof AbsListView) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((AbsListView) child).fling(velocityY);
            } else {
                ((AbsListView) child).smoothScrollBy(dx, dy);
            }
        } else if (child instanceof ScrollView) {
            ((ScrollView) child).fling(velocityY);
        } else if (child instanceof RecyclerView) {
            ((RecyclerView) child).fling(0, velocityY);
        } else if (child instanceof WebView) {
            ((WebView) child).flingScroll(0, velocityY);
        }
    }

    public void setScrollableViewProvider(ScrollableViewProvider scrollableViewProvider) {
        this.scrollableViewProvider = scrollableViewProvider;
    }

    /**
     * AdapterView is tested first, so list and grid views are judged by item positions. Any view
     * type other than the four handled throws IllegalStateException.
     */
    public boolean isAtTop() {
        View child = getScrollableView();
        if (child == null) {
            return true;
        }
        if (child instanceof AdapterView) {
            return isAdapterViewAtTop((AdapterView) child);
        } else if (child instanceof ScrollView) {
            return isScrollViewAtTop((ScrollView) child);
        } else if (child instanceof RecyclerView) {
            return isRecyclerAtTop((RecyclerView) child);
        } else if (child instanceof WebView) {
            return isWebViewAtTop((WebView) child);
        } else {
            throw new IllegalStateException("scrollableView must be a instance of AdapterView|ScrollView|RecyclerView");
        }
    }
}
