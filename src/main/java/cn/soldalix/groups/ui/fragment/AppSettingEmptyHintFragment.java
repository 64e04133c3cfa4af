/*
 * Shows the app_setting_empty_hint layout, supplied to the title-bar base class through
 * popFragment, and shows a short toast with the group switch title once the view exists.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("AppSettingEmptyHintFragment")
public class AppSettingEmptyHintFragment extends TitleBarFragment {

    @Override
    protected int popFragment() {
        return R.layout.app_setting_empty_hint;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.group_switch_title);
    }
}
