/*
 * Reuses the shared about-me screen, giving it its own layout id through popFragment and setting
 * the user base info title once the parent has set up the view.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.oem.AboutMeFragment;

@FragmentName("VXAboutMeFragment")
public class VXAboutMeFragment extends AboutMeFragment {


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The parent's setup runs first, then the title is set to the user base info text.
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this,R.string.user_base_info_title);
    }

    @Override
    protected int popFragment() {
        return R.layout.vx_about_me;
    }
}
