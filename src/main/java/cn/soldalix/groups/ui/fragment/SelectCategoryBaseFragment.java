/*
 * Same grade-type selection screen, but titled with `titleResId` when it isn't -1, otherwise the
 * show-time string.
 */
package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("SelectCategoryBaseFragment")
public class SelectCategoryBaseFragment extends SelectGradeTypeFragment {

    @Override
    protected int getTitleRes() {
        if (titleResId != -1) {
            return titleResId;
        }
        return R.string.show_time;
    }
}
