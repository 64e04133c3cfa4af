/*
 * Hosts two selection pages, SelectCrmClientTabFragment and SelectCrmChannelTabFragment, in a
 * ViewPager under a PagerSlidingTabStrip. onCreate reads an optional title from the arguments.
 * onViewCreated sets the title bar, back button and tab labels, then calls configureTabs, which
 * styles the strip and calls setupViewPager. Both pages receive this fragment's own arguments.
 * Scrolling between pages hides the soft keyboard.
 */
package cn.soldalix.groups.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.architecture.crm.SelectCrmChannelTabFragment;
import cn.soldalix.architecture.crm.SelectCrmClientTabFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.adapter.TabPagerAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.PagerSlidingTabStrip;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.NewFragmentUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

@FragmentName("SelectVisitObjectTabFragment")
public class SelectVisitObjectTabFragment extends BaseFragment implements View.OnClickListener {

    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private String title;
    /**
     * Tab labels from R.array.visit_object_titles. The adapter pairs them with the two pages by
     * index, and their count sets each tab's width.
     */
    private String[] titles;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.course_main_tab, container, false);
    }

    /**
     * Handles only the title bar's back button, which passes the press to the activity's back
     * handling.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        String groupNumber = arguments.getString("group_number");
        String groupName = arguments.getString("group_name");
        // title is assigned only when the key is present. onViewCreated then chooses between this
        // title and R.string.visit_object_title.
        if (arguments.containsKey("title")) {
            title = arguments.getString("title");
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        if (StringUtil.isEmpty(title)) {
            UIAction.setTitleRes(this, R.string.visit_object_title);
        } else {
            UIAction.setTitleText(this, title);
        }
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        // titles must be loaded before configureTabs, which divides the screen width by their
        // count and hands them to the adapter.
        titles = getResources().getStringArray(R.array.visit_object_titles);
        configureTabs();
    }

    /**
     * The order of the pagers list fixes the tab order: the client page first and the channel page
     * second, matched to titles by index. The child fragment manager is used because the pages are
     * nested inside this fragment.
     */
    private void setupViewPager(Bundle arguments) {
        ArrayList<Fragment> pagers = new ArrayList<Fragment>();
        pagers.add(NewFragmentUtil.
                newFragment(SelectCrmClientTabFragment.class, arguments));
        pagers.add(NewFragmentUtil.
                newFragment(SelectCrmChannelTabFragment.class, arguments));
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), pagers, titles);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new PageChangeListener());
        // The strip is bound only after the ViewPager has its adapter, since the strip builds its
        // tabs from that adapter's pages.
        tabStrip.setViewPager(viewPager);
    }

    private void configureTabs() {
        tabStrip.setAllCaps(false);
        tabStrip.setShouldExpand(false);
        tabStrip.setDrawLine(false);
        Resources resources = getResources();
        tabStrip.setIndicatorColor(resources.getColor(R.color.tab_line_color));
        tabStrip.setIndicatorHeight(resources.getDimensionPixelOffset(R.dimen.tab_line_height));
        tabStrip.setTabTextSelectColor(resources.getColor(R.color.tab_line_color));
        tabStrip.setTextColor(resources.getColor(R.color.second_text_color));
        tabStrip.setTextSize(resources.getDimensionPixelSize(R.dimen.ts_30));
        // Each tab gets an equal share of the display width. With two titles on a 1080-pixel-wide
        // display, each tab is 540 pixels wide.
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        tabStrip.setTabWidth(width / titles.length);
        setupViewPager(getArguments());
    }

    /**
     * Only onPageScrolled acts. It hides the soft keyboard and can run many times during a single
     * swipe.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            KeyboardUtils.hideSoftInput(getActivity(), getView());
        }

        @Override
        public void onPageSelected(int position) {
        }
    }
}
