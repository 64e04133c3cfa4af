/*
 * Shows a teacher-space screen with one tab per supported message type, each backed by a
 * MyTeacherSpaceTabItemFragment. onViewCreated reads the titles and types from the arguments and
 * closes the screen when there are no titles. It then waits for the first layout pass so that the
 * root width is known. That width is split evenly across the tabs by setupTabStrip, and
 * setupViewPager builds the pages and binds them to the strip.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.res.Resources;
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
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 * 老师空间Fragment -- Tab
 */
@FragmentName("MyTeacherSpaceTabFragment")
public class MyTeacherSpaceTabFragment extends BaseFragment implements View.OnClickListener {

    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private TabPagerAdapter adapter;

    private String[] titles;
    private String[] types;

    private void setupTabStrip(int tabWidth) {
        tabStrip.setAllCaps(false);
        tabStrip.setShouldExpand(false);
        tabStrip.setDrawLine(false);
        Resources resources = getResources();
        tabStrip.setIndicatorColor(resources.getColor(R.color.tab_line_color));
        tabStrip.setIndicatorHeight(resources.getDimensionPixelOffset(R.dimen.tab_line_height));
        tabStrip.setTabTextSelectColor(resources.getColor(R.color.tab_line_color));
        tabStrip.setTextColor(resources.getColor(R.color.second_text_color));
        tabStrip.setTextSize(resources.getDimensionPixelSize(R.dimen.ts_30));

        // Every tab gets the same share of the width, for example 1080 px across 3 titles gives
        // 360 px each; titles is non-empty because onViewCreated closes the screen otherwise.
        tabWidth /= titles.length;
        tabStrip.setTabWidth(tabWidth);
    }

    private void setupViewPager( Bundle bundle) {
        ArrayList<Fragment> fragments = new ArrayList<>();
        addTabFragments(fragments, bundle);

        adapter = new TabPagerAdapter(getChildFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        tabStrip.setViewPager(viewPager);
    }

    private void addTabFragments(ArrayList<Fragment> fragments, Bundle bundle) {
        // A null types array adds no pages.
        if (types != null && types.length >= 0) {
            for (String element : types) {
                String type = "";
                String messageType = null;
                Bundle newBundle = new Bundle();
                // Each page gets its own copy of the screen arguments, so adding "type" and
                // "message_type" does not touch the other pages' bundles.
                newBundle.putAll(bundle);
                // Only these three element values make a page, each mapped to its own type value
                // with the element kept as message_type; any other value is skipped with no page.
                if ("1072".equals(element)) {
                    type = "6";
                    messageType = "1072";
                } else if ("1047".equals(element)) {
                    type = "3";
                    messageType = "1047";
                } else if("1073".equals(element)) {
                    type = "7";
                    messageType = "1073";
                }else {
                    continue;
                }

                newBundle.putString("type", type);
                newBundle.putString("message_type", messageType);
                fragments.add(NewFragmentUtil.newFragment(MyTeacherSpaceTabItemFragment.class, newBundle));
            }
        }
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_sub_tab, container, false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.my_teacher_space_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        final Bundle bundle = getArguments();
        titles = bundle.getStringArray("extra_titles");
        types = bundle.getStringArray("extra_types");

        // Without titles there are no tabs to size or label, and the width split would divide by
        // zero.
        if (titles == null || titles.length <= 0) {
            finishCurrent();
            return;
        }
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(bundle.getString("sub_title")));

        // The view width is 0 until layout, so the strip and pager are built on the first global
        // layout callback instead of right away.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int tabWidth = view.getWidth();
                // The listener is removed at once so that later layout passes do not build the
                // pager and its fragments a second time.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                setupTabStrip(tabWidth);
                setupViewPager(getArguments());
            }
        });
    }
}
