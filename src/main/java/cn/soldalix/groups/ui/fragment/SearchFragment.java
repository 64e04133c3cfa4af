/*
 * Base for list screens that filter their items as the user types in a search bar. After the base
 * view is built, a search bar is inserted into the window layout below the title bar, and the list
 * and empty views are moved below it. Text changes replace the adapter's source with whatever the
 * subclass's searchItems returns, and clearing the search restores the full list from getDataList.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;

import java.util.List;

/**
 * 搜索的Fragment
 */
@FragmentName("SearchFragment")
public abstract class SearchFragment<T extends Object> extends BaseListFragment2<T> implements SearchBar.OnSearchListener{
    public abstract List<T> getDataList();
    @Override
    public void onSearchCleared(SearchBar sb) {
        List<T> list = getDataList();
        // With no full list to restore, the adapter keeps its current source.
        if (list == null || list.isEmpty()) {
            return;
        }
        adapter.setSource(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchTextChanged(SearchBar sb, String newText) {
        List<T> list = searchItems(sb,newText);
        if (adapter != null) {
            adapter.setSource(list);
            adapter.notifyDataSetChanged();
        }
    }

    protected abstract List<T> searchItems(SearchBar sb, String newText);

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All layout changes happen only if the layout has a RelativeLayout with id window.
        RelativeLayout window = (RelativeLayout)getView().findViewById(R.id.window);
        if(window!=null) {
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
                    R.layout.search_bar, null, true);
            SearchBar searchBar = (SearchBar) linearLayout.findViewById(R.id.search_bar);
            // The inserted bar gets a fixed id so the list and empty view can be anchored below
            // it.
            linearLayout.setId(R.id.custom_id);
            searchBar.setOnSearchListener(this);
            window.addView(linearLayout);

            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.search_bar_height));
            p.addRule(RelativeLayout.BELOW, R.id.title_bar);
            linearLayout.setLayoutParams(p);

            // Reuses the list's existing RelativeLayout params and only adds the BELOW rule,
            // keeping its other rules.
            p = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            p.addRule(RelativeLayout.BELOW, R.id.custom_id);
            listView.setLayoutParams(p);

            View emptyView = getView().findViewById(R.id.empty_view);
            if(emptyView!=null) {
                p = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
                p.addRule(RelativeLayout.BELOW, R.id.custom_id);
                emptyView.setLayoutParams(p);
            }
        }


    }
}
