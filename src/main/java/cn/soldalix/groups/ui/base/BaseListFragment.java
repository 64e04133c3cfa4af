/*
 * Base fragment for a list of one row type. It builds one adapter lazily, attaches it with a
 * layout manager once the view exists, and routes the adapter's item, child-click and convert
 * callbacks back into itself. Those hooks are empty here so subclasses can override them. Every
 * helper works on the same adapter field, and addHeader and addFooter return null while
 * getRecyclerView gives no view.
 */
package cn.soldalix.groups.ui.base;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.SimpleAdapter;
import cn.soldalix.groups.ui.adapter.SimpleAdapterWrapper;
import cn.soldalix.groups.utils.ViewUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public abstract class BaseListFragment<T> extends RecyclerViewFragment implements
        BaseQuickAdapter.OnItemClickListener, SimpleAdapter.SimpleAdapterListener<T>,
        BaseQuickAdapter.OnItemChildClickListener {
    /**
     * Created on the first getAdapter call and reused after that; it stays null until then, which
     * updateEmptyView checks for.
     */
    protected BaseQuickAdapter<T, BaseViewHolder> adapter;

    public BaseQuickAdapter getAdapter() {
        if (adapter == null) {
            adapter = createAdapter();
        }
        return adapter;
    }

    /**
     * Layout resource for each row, read by createAdapter when the default adapter is built.
     */
    protected abstract int getItemLayout();

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    public View addFooter(@LayoutRes int l) {
        if (getRecyclerView() == null) {
            return null;
        }
        // Inflated against the RecyclerView with attachToRoot false, so the view gets matching
        // layout params while the adapter, not the inflater, adds it to the list.
        View footer = LayoutInflater.from(getActivity()).inflate(l, getRecyclerView(), false);
        getAdapter().addFooterView(footer);
        return footer;
    }

    protected BaseQuickAdapter createAdapter() {
        // Null data gives an adapter with no rows; rows arrive later through setData2 or
        // setNewData.
        return new SimpleAdapterWrapper<T>(getItemLayout(), null);
    }

    public View addHeader(@LayoutRes int l) {
        if (getRecyclerView() == null) {
            return null;
        }
        View header = LayoutInflater.from(getActivity()).inflate(l, getRecyclerView(), false);
        getAdapter().addHeaderView(header);
        return header;
    }

    public void updateEmptyView() {
        if (adapter == null) {
            return;
        }
        adapter.setEmptyView(R.layout.list_empty_view, recyclerView);
    }

    protected void hideEmptyView() {
        ViewUtil.setVisibleIfHidden(adapter.getEmptyView().findViewById(R.id.empty_view));
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, T item) {

    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Goes through getAdapter so an adapter built earlier by a helper is reused rather than
        // replaced.
        adapter = getAdapter();

        recyclerView.setLayoutManager(createLayoutManager());
        recyclerView.setAdapter(adapter);
        if (adapter != null) {
            // Only a SimpleAdapter gets this fragment as its listener, which is the path by which
            // convertItem reaches this fragment; other adapters returned by an overridden
            // createAdapter skip it.
            if (adapter instanceof SimpleAdapter) {
                ((SimpleAdapter) adapter).setListener(this);
            }
            // Taps on rows, and on child views a holder registers, reach onItemClick and
            // onItemChildClick here.
            adapter.setOnItemClickListener(this);
            adapter.setOnItemChildClickListener(this);
        }
    }

    /**
     * Clears the rows before the first page is requested again.
     */
    protected void resetPage() {
        getAdapter().setNewData(null);
    }

    /**
     * Requests the list. Subclasses that load their rows themselves override it.
     */
    protected void requestData() {
    }

    /**
     * Replaces the whole row list rather than appending; passing null clears it, as resetPage
     * does.
     */
    public void setData2(List<T> data) {
        getAdapter().setNewData(data);
    }
}
