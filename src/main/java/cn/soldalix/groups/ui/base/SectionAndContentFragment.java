/*
 * Fragment for a list that mixes section rows and content rows. Entities of type T are drawn by an
 * adapter built from two layouts, and this fragment acts as that adapter's listener for content
 * conversion and clicks. The adapter is created lazily by getAdapter and attached in
 * onViewCreated. The empty view is installed right away, so an empty list shows the placeholder.
 */
package cn.soldalix.groups.ui.base;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.RVSectionAndContentAdapter;
import cn.soldalix.groups.utils.FragmentName;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;

@FragmentName("RVSectionAndContentFragment")
public abstract class SectionAndContentFragment<T extends MultiItemEntity> extends RecyclerViewFragment implements
        RVSectionAndContentAdapter.SectionContentListener<T>, BaseQuickAdapter.OnItemClickListener {

    /**
     * Null until getAdapter first runs; updateEmptyView does nothing while it is null.
     */
    protected RVSectionAndContentAdapter<T> adapter;

    public RVSectionAndContentAdapter<T> getAdapter() {
        if (adapter == null) {
            // Both layouts are read only once here, so later changes to what getItemLayout or
            // getSectionItemLayout return do not affect an existing adapter.
            adapter = new RVSectionAndContentAdapter<T>(getItemLayout(), getSectionItemLayout(), null);
        }
        return adapter;
    }

    protected abstract int getItemLayout();

    @NonNull
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    public View addFooter(@LayoutRes int l) {
        if (getRecyclerView() == null) {
            return null;
        }
        // attachToRoot false lets the adapter add the view itself while the RecyclerView supplies
        // layout params.
        View footer = LayoutInflater.from(getActivity()).inflate(l, getRecyclerView(), false);
        getAdapter().addFooterView(footer);
        return footer;
    }

    /**
     * Default section header layout, read once when the adapter is first built.
     */
    protected int getSectionItemLayout() {
        return R.layout.list_section_item;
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

    public void convertItem(BaseRVHolderWrapper helper, T item) {

    }

    @Override
    public void onContentItemClick(BaseRVHolderWrapper helper, T item) {

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = getAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(createLayoutManager());
        if (adapter != null) {
            // Registers this fragment for the adapter's section and content callbacks, then for
            // row taps.
            adapter.setListener(this);
            adapter.setOnItemClickListener(this);
            // Installs the empty view right after attaching, so a list with no data shows the
            // placeholder from the start.
            updateEmptyView();
        }
    }
}
