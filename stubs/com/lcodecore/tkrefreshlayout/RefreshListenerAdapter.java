// Stand-in for TwinklingRefreshLayout (com.lcodecore.tkrefreshlayout), written for this project:
// the listener of a TwinklingRefreshLayout; override what is wanted.
package com.lcodecore.tkrefreshlayout;

public abstract class RefreshListenerAdapter {
    /** The content was pulled down past the header and released. */
    public void onRefresh(TwinklingRefreshLayout refreshLayout) {
    }

    /** The content was pulled up past the bottom view and released. */
    public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
    }
}
