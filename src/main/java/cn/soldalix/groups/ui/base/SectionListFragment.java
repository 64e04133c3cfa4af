/*
 * Fragment for a list with section headers, backed by WithSectionAdatper. getAdapter builds the
 * adapter once from the row and section layouts. onViewCreated attaches it with a linear layout
 * manager and registers this fragment for section drawing, section taps and row taps, whose hooks
 * are empty here.
 */
package cn.soldalix.groups.ui.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.SectionWrapper;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.WithSectionAdatper;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ViewUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.SectionEntity;

@FragmentName("WithSectionAdapterFragment")
public abstract class SectionListFragment<T extends SectionEntity> extends RecyclerViewFragment implements
        BaseQuickAdapter.OnItemClickListener, WithSectionAdatper.SectionAdapterListener {
    /**
     * Created lazily in getAdapter with no data; null until then, which updateEmptyView checks
     * for.
     */
    protected WithSectionAdatper sectionAdapter;

    public WithSectionAdatper getAdapter() {
        if (sectionAdapter == null) {
            sectionAdapter = new WithSectionAdatper(getItemLayout(), getSectionItemLayout(), null);
        }
        return sectionAdapter;
    }

    protected abstract int getItemLayout();

    @NonNull
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    /**
     * Default section header layout; an override must return its value before the adapter is first
     * built, because it is read only once.
     */
    protected int getSectionItemLayout() {
        return R.layout.list_section_item;
    }

    protected void updateEmptyView() {
        if (sectionAdapter == null) {
            return;
        }
        // Inflates list_empty_view under recyclerView and makes it the adapter's empty view.
        sectionAdapter.setEmptyView(R.layout.list_empty_view, recyclerView);
    }

    protected void hideEmptyView(){//隐藏emptyView
        ViewUtil.setVisibleIfHidden(sectionAdapter.getEmptyView().findViewById(R.id.empty_view));
    }


    @Override
    public void convertSection(BaseRVHolderWrapper helper, SectionWrapper item) {

    }

    @Override
    public void onSectionItemClick(BaseRVHolderWrapper helper, SectionWrapper sectionWrapper) {

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reuses an adapter already made by an earlier getAdapter call instead of building a
        // second one.
        sectionAdapter = getAdapter();
        recyclerView.setAdapter(sectionAdapter);
        recyclerView.setLayoutManager(createLayoutManager());
        if (sectionAdapter != null) {
            // Hooking up the listener lets convertSection and onSectionItemClick receive the
            // adapter's section callbacks.
            sectionAdapter.setListener(this);
            sectionAdapter.setOnItemClickListener(this);
        }
    }
}
