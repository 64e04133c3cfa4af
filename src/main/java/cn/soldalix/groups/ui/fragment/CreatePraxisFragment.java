/*
 * Shows a preference-list screen whose list is replaced by a login prompt. After the parent builds
 * the view, the list adapter is removed and an empty-view text is shown. The text is chosen by
 * whether AppConfig2.version equals Versions.DEFAULT. The title is praxis_new_title.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.Versions;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

/**
 * Show/Add a praxis
 */
@FragmentName("CreatePraxisFragment")
public class CreatePraxisFragment extends PrefListFragment implements View.OnClickListener {



    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be present, because getString is called on them with no null check.
        Bundle args = getArguments();
        String categoryId = args.getString("category_id");
        String categoryName = args.getString("category_name");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removing the adapter drops any rows the parent may have bound, so only the empty view
        // with the login text shows.
        listView.setAdapter(null);
        UIAction.setEmptyViewWithText(listView, getActivity(), (AppConfig2.version == Versions.DEFAULT ? R.string.praxis_please_login_v_qi : R.string.praxis_please_login_web), null);
    }

    @Override
    protected int getTitleResId() {
        return R.string.praxis_new_title;
    }


}
