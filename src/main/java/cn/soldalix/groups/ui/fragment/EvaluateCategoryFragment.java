package cn.soldalix.groups.ui.fragment;

import android.widget.AbsListView;

import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.utils.FragmentName;

/**
 * Declares both listener interfaces with no body of its own. Since the class is not abstract,
 * their methods must come from BaseFragment.
 */
@FragmentName("EvaluateCategoryFragment")
public class EvaluateCategoryFragment extends BaseFragment implements
        AbsListView.OnScrollListener, MemberGridView.OnGridItemClickListener {

}
