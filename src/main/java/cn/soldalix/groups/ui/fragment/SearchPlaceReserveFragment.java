/*
 * Sets the inherited message search so that type filtering is off for every message type, while
 * search, summaries, refresh and local loading are all on.
 */
package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.utils.FragmentName;

/**
 * 搜索 资源预订
 */
@FragmentName("SearchPlaceReserveFragment")
public class SearchPlaceReserveFragment extends SearchMessageFragment {


    @Override
    protected boolean isTypeEnabled(String messageType) {
        return false;
    }

    @Override
    protected boolean isSearchable() {
        return true;
    }

    @Override
    protected boolean isSummaryEnabled() {
        return true;
    }

    @Override
    protected boolean isRefreshable() {
        return true;
    }

    @Override
    protected boolean canLoadLocal() {
        return true;
    }

}
