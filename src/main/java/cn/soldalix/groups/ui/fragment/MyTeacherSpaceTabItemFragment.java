/*
 * Shows the resource course list in a tab, with title setup left empty and the plain list_view
 * layout.
 */
package cn.soldalix.groups.ui.fragment;

import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.FragmentName;

/**
 * Description: 处理我的老师空间
 */
@FragmentName("MyTeacherSpaceTabItemFragment")
public class MyTeacherSpaceTabItemFragment extends MyResourceCourseListFragment {

    @Override
    protected void initTitle(View container) {
    }

    @Override
    protected int getListLayoutId() {
        return R.layout.list_view;
    }
}
