/*
 * Shows order lists in a tab strip above a ViewPager, with two OrderListFragment pages that get
 * "type" 1 and 2. The titles come from a string array in onViewCreated. The tabs and pages are
 * built only inside a one-time global layout listener, because each tab's width is the root view's
 * width divided by the number of titles, which is known only after layout. popFragment pairs the
 * pages with the titles by list position and then links the strip to the pager. The back button
 * only forwards to the activity's onBackPressed.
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
import android.view.ViewTreeObserver;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.adapter.TabPagerAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.PagerSlidingTabStrip;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NewFragmentUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 *交易展示页面
 */
@FragmentName("MainOrderTabFragment")
public class MainOrderTabFragment extends BaseFragment implements View.OnClickListener {

    private PagerSlidingTabStrip tabStrip;

    private ViewPager viewPager;


    private TabPagerAdapter pagerAdapter;
    /**
     * Filled in onViewCreated before the layout listener can run, so setupTabs can divide by its
     * length.
     */
    private String[] titles;

    private void setupTabs(int width) {
        tabStrip.setAllCaps(false);
        // The strip does not stretch tabs itself, because an explicit width is set at the end of
        // this method.
        tabStrip.setShouldExpand(false); // 平均分配
        tabStrip.setDrawLine(false); // 垂直分割线
        Resources res = getResources();
        tabStrip.setIndicatorColor(res.getColor(R.color.tab_line_color));
        tabStrip.setIndicatorHeight(res.getDimensionPixelOffset(R.dimen.tab_line_height));
        tabStrip.setTabTextSelectColor(res.getColor(R.color.tab_line_color));
        tabStrip.setTextColor(res.getColor(R.color.second_text_color));
        tabStrip.setTextSize(res.getDimensionPixelSize(R.dimen.ts_30));
        // Integer division: a width of 1080 with two titles gives tabs 540 pixels wide, and any
        // remainder pixels are dropped.
        int w = width / titles.length;
        tabStrip.setTabWidth(w);
    }

    private void popFragment() {
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        Bundle args =  new Bundle();
        args.putInt("type",1);
        // Pages are matched to titles by position, so the type 1 list sits under titles[0] and the
        // type 2 list under titles[1].
        Fragment bizActivityFragment = NewFragmentUtil.newFragment(OrderListFragment.class, args);
        fragments.add(bizActivityFragment);

        Bundle calendarArgs =  new Bundle();
        calendarArgs.putInt("type",2);
        Fragment courseFragment = NewFragmentUtil.newFragment(OrderListFragment.class, calendarArgs);
        fragments.add(courseFragment);
        // The child fragment manager makes the pages belong to this fragment rather than to the
        // activity.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments, titles);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            viewPager.setAdapter(pagerAdapter);
        }
        // Linked after the adapter is set so the strip can read the pages and titles from it.
        tabStrip.setViewPager(viewPager);
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.course_main_tab, container, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn: {
                getActivity().onBackPressed();
                break;
            }
        }
    }


    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.order);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        titles = getResources().getStringArray(R.array.shop_completed);
        ViewTreeObserver treeObserver = view.getViewTreeObserver();
        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int w = view.getWidth();
                // Removed before doing the work so the setup runs once; later layout passes would
                // otherwise rebuild the adapter and pages.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                setupTabs(w);
                popFragment();
            }
        });
    }
}
