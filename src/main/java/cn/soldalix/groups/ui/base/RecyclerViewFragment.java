/*
 * A title-bar fragment whose layout holds a RecyclerView. It picks the layout with or without a
 * subtitle, and captures the list view once the view exists.
 */
package cn.soldalix.groups.ui.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 具备{@link android.support.v7.widget.RecyclerView}的Fragment
 *
 */
@FragmentName("BaseRecyclerViewFragment")
public abstract class RecyclerViewFragment extends TitleBarFragment {

    /**
     * 是否带子标题
     */
    protected boolean hasSubTitle() {
        return false;
    }

    /**
     * 设置LinearLayoutManager
     */
    protected RecyclerViewFragment setupLinearLayoutManager() {
        // recyclerView is null until onViewCreated runs, so calling this earlier does nothing.
        // Returns this so calls can be chained.
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        return this;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The chosen layout must hold a RecyclerView with id recycle_view. If it is missing,
        // recyclerView stays null.
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
    }

    @Override
    protected int popFragment() {
        return hasSubTitle() ? R.layout.recycler_view_with_sub_title : R.layout.recycler_view;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    protected RecyclerView recyclerView;
}
