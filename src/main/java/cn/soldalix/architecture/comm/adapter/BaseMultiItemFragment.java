/*
 * Base fragment for multi-type lists. A subclass registers type-to-layout pairs in initItemTypes,
 * and onViewCreated builds a MultiItemAdapter from that map, so the map must be filled before the
 * adapter is constructed. layoutTypes is created in onCreate, which runs before onViewCreated.
 * Each row binding is delegated back to the fragment's convert, and item clicks arrive at
 * onItemClick; both are empty here.
 */
package cn.soldalix.architecture.comm.adapter;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.RecyclerViewFragment;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public class BaseMultiItemFragment<T extends MultiItemEntity> extends RecyclerViewFragment implements ItemConverter<T, BaseViewHolder>,
        BaseQuickAdapter.OnItemClickListener {

    /**
     * Maps item view types to layout ids; values are read back as Integer, so only Integer layout
     * ids may be stored.
     */
    private SparseArray layoutTypes;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutTypes = new SparseArray();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(createLayoutManager());
        // Must run before createAdapter, since the adapter constructor reads the map.
        initItemTypes(layoutTypes);
        // Any override of createAdapter must return a MultiItemAdapter, or this cast fails.
        adapter = (MultiItemAdapter) createAdapter();
        adapter.setConverter(this);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
    }

    protected void initItemTypes(SparseArray layoutTypes) {
        // 子类在此登记 item 类型与对应布局

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
    }

    @Override
    public void convert(BaseViewHolder holder, T item) {

    }

    protected RecyclerView.Adapter createAdapter() {
        // A surviving adapter is reused, for example when the view is recreated, so its data and
        // registered types carry over.
        return adapter != null ? adapter :
                new MultiItemAdapter(null);
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    protected MultiItemAdapter adapter;

    public class MultiItemAdapter extends BaseMultiItemQuickAdapter<T, BaseRVHolderWrapper> {

        public MultiItemAdapter(List<T> data) {
            super(data);
            // Every registered pair becomes an item type; an empty map registers none.
            for (int index = 0; index < layoutTypes.size(); index++) {
                int key = layoutTypes.keyAt(index);
                addItemType(key, (Integer) layoutTypes.get(key));
            }
        }

        public void setConverter(ItemConverter itemConverter) {
            mItemConverter = itemConverter;
        }

        @Override
        protected void convert(BaseRVHolderWrapper viewHolder, T item) {
            // With no converter set, rows are inflated but left unbound.
            if (mItemConverter != null) {
                mItemConverter.convert(viewHolder, item);
            }
        }

        private ItemConverter mItemConverter;
    }

    public View inflateHeader(@LayoutRes int layoutResId) {
        // Returns null before the RecyclerView exists; the header is added to the current adapter,
        // so call this after onViewCreated.
        if (getRecyclerView() == null) {
            return null;
        }
        View view = LayoutInflater.from(getActivity()).inflate(layoutResId, getRecyclerView(), false);
        adapter.addHeaderView(view);
        return view;
    }

}
