/*
 * Declares a named fragment that listens for view clicks and offers a setter taking a category,
 * title, subtitle flag and subtitle; its click handler takes no action.
 */
package cn.soldalix.groups.ui.fragment;

import android.view.View;

import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("ResourceMainTabFragment")
public class ResourceMainTabFragment extends BaseFragment implements View.OnClickListener {

    public void setCategory(CategoryResp.Category category, String title, boolean showSubTitle, String subTitle, String chatOfficeSphere) {
        throw null;
    }

    @Override
    public void onClick(View v) {
    }
}
