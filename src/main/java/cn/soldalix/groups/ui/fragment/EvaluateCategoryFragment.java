package cn.soldalix.groups.ui.fragment;

import android.view.View;
import android.widget.AbsListView;

import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.utils.FragmentName;

/**
 * Declares both listener interfaces. The screen has no list or grid of its own, so the callbacks
 * do nothing and a grid click is not consumed.
 */
@FragmentName("EvaluateCategoryFragment")
public class EvaluateCategoryFragment extends BaseFragment implements
        AbsListView.OnScrollListener, MemberGridView.OnGridItemClickListener {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public boolean onGridItemClick(MemberGridView view, int position, int action, View itemView, Object item) {
        return false;
    }
}
