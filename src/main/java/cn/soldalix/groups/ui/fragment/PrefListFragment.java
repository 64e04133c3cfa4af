/*
 * Base list screen: a layout holding a ListView with id list, plus protected hook methods that
 * subclasses can override. onViewCreated either hides the title bar when isFromViewPager is true,
 * or sets the title and back button. It then registers the item click listener if enabled and
 * installs an empty view chosen by popFragment. finishActivity supplies the layout and
 * getTitleResId the title, with 0 meaning none. onItemClick is empty.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("PrefListFragment")
public class PrefListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    protected ListView listView;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from finishActivity, which defaults to pref_list_view. Any override
        // must contain a ListView with id list, and a title_bar view when shown from a view pager.
        return inflater.inflate(finishActivity(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isFromViewPager()) {
            view.findViewById(R.id.title_bar).setVisibility(View.GONE);
        } else {
            int resId = getTitleResId();
            if (resId != 0) {
                UIAction.setTitleRes(this, resId);
            }
            UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        }
        listView = (ListView) view.findViewById(R.id.list);
        if (isItemClickEnabled()) {
            // With isItemClickEnabled returning false, no listener is set and onItemClick never
            // fires.
            listView.setOnItemClickListener(this);
        }

        // -1 表示不设置空视图，0 表示使用默认空视图
        int emptyTextResId = popFragment();
        // Example: the default popFragment returns 0, which gives the default empty view.
        // Returning a string resource id shows that text instead.
        if (emptyTextResId == -1) {
            return;
        }
        if (emptyTextResId == 0) {
            UIAction.setEmptyViewDefault(listView, getActivity(), null);
        } else {
            UIAction.setEmptyViewWithText(listView, getActivity(), emptyTextResId, null);
        }
    }

    protected int popFragment() {
        return 0;
    }

    protected int finishActivity() {
        return R.layout.pref_list_view;
    }

    protected int getTitleResId() {
        return 0;
    }

    protected boolean isItemClickEnabled() {
        return true;
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

}
