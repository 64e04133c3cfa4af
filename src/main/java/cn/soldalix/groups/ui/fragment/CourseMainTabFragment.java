/*
 * Shows the course types of one category as three swipeable tabs under a title taken from the
 * arguments. onCreate reads "category_id" and "title". onViewCreated sets up the back button and
 * title, then loads the tab titles from the course_type string array before the tab strip and
 * pager are built. setupTabStrip must run after tabTitles is set, because it divides the screen
 * width by its length. setupPager creates one CourseTypeListFragment per index, hands them to a
 * TabPagerAdapter, and binds the strip to the pager.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.adapter.TabPagerAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.PagerSlidingTabStrip;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

@FragmentName("CourseMainTabFragment")
public class CourseMainTabFragment extends BaseFragment implements View.OnClickListener {

    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;

    private String[] tabTitles;

    private TabPagerAdapter pagerAdapter;

    private String categoryId;

    private String title;

    private void setupTabStrip() {
        tabStrip.setAllCaps(false);
        tabStrip.setShouldExpand(false);
        tabStrip.setDrawLine(false);
        Resources res = getResources();
        tabStrip.setIndicatorColor(res.getColor(R.color.tab_line_color));
        tabStrip.setIndicatorHeight(res.getDimensionPixelOffset(R.dimen.tab_line_height));
        tabStrip.setTabTextSelectColor(res.getColor(R.color.tab_line_color));
        tabStrip.setTextColor(res.getColor(R.color.second_text_color));
        tabStrip.setTextSize(res.getDimensionPixelSize(R.dimen.ts_30));
        // Each tab gets an equal share of the display width. For example, 1080 px across 3 titles
        // gives 360 px per tab. The course_type array must not be empty, or this division fails.
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        tabStrip.setTabWidth(width / tabTitles.length);
    }

    private void setupPager() {
        // The page count is fixed at 3 rather than taken from tabTitles.length, so course_type
        // must also hold three titles for the tabs and pages to line up.
        int length = 3;
        ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
        for (int i = 0; i < length; i++) {
            // Each page receives the shared categoryId and its own index, 0 to 2.
            Fragment fragment = CourseTypeListFragment.newInstance(categoryId, i);
            fragmentList.add(fragment);
        }
        // The child fragment manager makes the pages nested fragments owned by this fragment.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fragmentList, tabTitles);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            viewPager.setAdapter(pagerAdapter);
        }
        // The strip is bound to the pager after the adapter is set.
        tabStrip.setViewPager(viewPager);
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.course_main_tab, container, false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            // The left image button acts as the system back action.
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        categoryId = arg.getString("category_id");
        title = arg.getString("title");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleText(this, StringUtils.emptyIfNull(title));
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        tabTitles = getResources().getStringArray(R.array.course_type);
        setupTabStrip();
        setupPager();
    }
}
