/*
 * List fragment with a search bar above the list. Its layout must contain R.id.search_bar and an
 * EditText R.id.text, which onViewCreated looks up after the base list setup. Search events come
 * back to the empty hooks for subclasses to fill in.
 */
package cn.soldalix.groups.ui.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("WithSearchBarFragment")
public abstract class SearchBarListFragment<T> extends BaseListFragment<T>
        implements SearchBar.SearchListener {

    protected SearchBar searchBar;

    private EditText hintEdit;

    public boolean isSearchEnabled() {
        return false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Off by default; a subclass returning true gets a search title button with this fragment
        // passed as its handler.
        if (isSearchEnabled()) {
            UIAction.setRightTitleButton(view, R.string.search, this);
        }
        searchBar = (SearchBar) view.findViewById(R.id.search_bar);
        searchBar.setBackgroundResource(R.color.white);
        searchBar.setOnSearchListener(this);
        hintEdit = (EditText) view.findViewById(R.id.text);

        // Zero keeps the layout's own hint; any other id is passed as the argument to the
        // search_message_hint string.
        int hintResId = getHintResId();
        if (hintResId != 0) {
            hintEdit.setHint(getStringWithArg(R.string.search_message_hint, hintResId));
        }
    }

    @Override
    protected int popFragment() {
        // Returns the layout that holds both the search bar and the list views looked up in
        // onViewCreated.
        return R.layout.pref_rv_with_search;
    }

    protected abstract int getHintResId();

    @Override
    public void onSearchTextChanged(SearchBar bar, String text) {
    }

    @Override
    public void onSearchCleared(SearchBar bar) {
    }
}
