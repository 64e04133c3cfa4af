/*
 * Supplies list screens whose rows use a checkable item layout and that can place a select-all
 * header or a search bar above the list. Both header builders inflate into recyclerView but attach
 * the header only when the adapter already exists, so a subclass must create the adapter first for
 * the header to appear; the inflated view is returned either way. initContent is an empty hook
 * that runs once the activity has been created.
 */
package cn.soldalix.architecture.publish_to_vscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ViewUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

/**
 * 选择列表的基类
 */
@FragmentName("BaseSelectFragment")
public class BaseSelectFragment<T> extends BaseListFragment<T> {

    protected TextView selectAllText;

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_with_check;
    }

    /**
     * Does nothing until createSelectAllHeader has run, because selectAllText is only assigned
     * there.
     */
    public void setSelectAllText(final int rid) {
        if (ViewUtil.isNotNull(selectAllText)) {
            selectAllText.setText(rid);
        }
    }

    public ViewGroup createSelectAllHeader() {
        ViewGroup headView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.select_all_view, recyclerView, false);
        // Clicks on the header's group view are routed to this fragment's own click handling.
        headView.findViewById(R.id.group).setOnClickListener(this);
        selectAllText = (TextView) headView.findViewById(R.id.text);
        selectAllText.setText(R.string.select_all);
        BaseQuickAdapter<T, BaseViewHolder> adapter = this.adapter;
        if (adapter != null) {
            adapter.addHeaderView(headView);
        }
        return headView;
    }

    /**
     * Empty by default; subclasses fill in their content here, after super.onActivityCreated has
     * finished.
     */
    protected void initContent() {

    }

    protected SearchBar addSearchBarHeader(SearchBar.OnSearchListener mOnSearchListener){
        View headView = LayoutInflater.from(getActivity()).inflate(R.layout.search_bar, recyclerView, false);
        SearchBar searchBar = (SearchBar) headView.findViewById(R.id.search_bar);
        searchBar.setOnSearchListener(mOnSearchListener);
        BaseQuickAdapter<T, BaseViewHolder> adapter = this.adapter;
        if (adapter != null) {
            adapter.addHeaderView(headView);
        }
        return searchBar;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initContent();
    }
}
