/*
 * Shows two OnLinePlaceListFragment pages for the same group number and message type, one created
 * with "1" and one with "2", inside a NoScrollViewPager. Two header TextViews switch pages and
 * keep their selected state in step with the current page. The title and header labels depend on
 * whether the message type is "1315" or "1316". onViewCreated runs before onActivityCreated, so
 * viewPager and the adapter are in place when the pages are added.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.adapter.TabStatePagerAdapter;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.ui.comm_view.NoScrollViewPager;

import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

@FragmentName("SelectOnLinePlaceListFragment")
public class SelectOnLinePlaceListFragment extends TitleBarFragment {

    @SimpleAutowire("group_number")
    String mGroupNumber;
    @SimpleAutowire("message_type")
    String mMessageType;
    @SimpleAutowire("title")
    String mTitle;

    private NoScrollViewPager viewPager;
    private TabStatePagerAdapter pagerAdapter;

    /**
     * Created once on the child fragment manager. onViewCreated attaches it to the pager and
     * onActivityCreated fills it, so both must get this same instance.
     */
    private TabStatePagerAdapter getPagerAdapter() {
        if (pagerAdapter == null) {
            pagerAdapter = new TabStatePagerAdapter(getChildFragmentManager(), null);
        }
        return pagerAdapter;
    }

    /**
     * Builds the intent for this fragment and passes the five values to ArgumentInjector in the
     * order given.
     */
    public static Intent newIntent(Context context, String groupNumber, String messageType, String selectedId,
                                   String title, String subTitle) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SelectOnLinePlaceListFragment.class);
        ArgumentInjector.injectIntent(intent, SelectOnLinePlaceListFragment.class, groupNumber, messageType, selectedId, title, subTitle);
        return intent;
    }

    @Override
    protected int popFragment() {
        return R.layout.select_online_place_list;
    }

    private TextView titleGroup;
    private TextView titleCourse;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty title gets a default from the message type only for "1315" and "1316"; other
        // types keep the empty title.
        if (StringUtils.isEmpty(mTitle)) {
            if ("1315".equals(mMessageType)) {
                mTitle = getString(R.string.online_course_title);
            } else if ("1316".equals(mMessageType)) {
                mTitle = getString(R.string.online_exam_tile);
            }
        }
        setTitleText(mTitle);
        List<Fragment> fragmentList = new ArrayList<Fragment>();
        OnLinePlaceListFragment classfragment = new OnLinePlaceListFragment();
        classfragment.setParams(mGroupNumber, mMessageType, "1");
        fragmentList.add(classfragment);

        OnLinePlaceListFragment coursefragment = new OnLinePlaceListFragment();
        coursefragment.setParams(mGroupNumber, mMessageType, "2");
        fragmentList.add(coursefragment);

        TabStatePagerAdapter pagerAdapter = getPagerAdapter();
        // With two pages the limit is 1, which keeps the page that is not showing alive.
        viewPager.setOffscreenPageLimit(fragmentList.size() - 1);
        pagerAdapter.setFragments(fragmentList);
        pagerAdapter.notifyDataSetChanged();
        // Page 0 matches the group header that onViewCreated marks as selected.
        viewPager.setCurrentItem(0);
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.group) {
            titleGroup.setSelected(true);
            titleCourse.setSelected(false);
            viewPager.setCurrentItem(0);
        } else if (id == R.id.course) {
            titleGroup.setSelected(false);
            titleCourse.setSelected(true);
            viewPager.setCurrentItem(1);
        } else {
            super.onClick(v);
        }
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleGroup = (TextView) view.findViewById(R.id.group);
        titleCourse = (TextView) view.findViewById(R.id.course);
        titleGroup.setSelected(true);
        viewPager = (NoScrollViewPager) view.findViewById(R.id.vp);
        // Labels change only for "1315" and "1316"; other message types keep the layout's text.
        if ("1315".equals(mMessageType)) {
            titleGroup.setText(R.string.online_record_class_title);
            titleCourse.setText(R.string.online_record_course_title);
        } else if ("1316".equals(mMessageType)) {
            titleGroup.setText(R.string.online_record_place_title);
            titleCourse.setText(R.string.online_record_course_title);
        }

        titleGroup.setOnClickListener(this);
        titleCourse.setOnClickListener(this);

        viewPager.setAdapter(getPagerAdapter());

    }


}
