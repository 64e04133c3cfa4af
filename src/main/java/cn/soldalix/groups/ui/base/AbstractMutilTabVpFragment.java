/*
 * Base fragment that pairs a horizontal strip of tab buttons with a ViewPager whose swiping is
 * turned off, so pages change only through tab clicks. onViewCreated finds the views, then calls
 * onTitleViewCreated, initViews, initSwitchList and initViewPager in that order. Subclasses supply
 * tabs through showTabs and pages through createFragments or setFragments. A tab click marks that
 * tab selected, jumps the pager to the same index without animation and reports the tab to
 * onTabSelected, so tab order and page order must match.
 */
package cn.soldalix.groups.ui.base;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.TabListData;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.SimpleAdapter;
import cn.soldalix.groups.ui.adapter.TabStatePagerAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.NoScrollViewPager;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

@FragmentName("AbstractMutilTabVpFragment")
public abstract class AbstractMutilTabVpFragment extends TitleBarFragment implements BaseQuickAdapter.OnItemClickListener {
    protected RecyclerView switchList;
    protected NoScrollViewPager viewPager;
    protected TextView titleDate;

    private TabStatePagerAdapter tabPagerAdapter;
    protected SwitchTabAdapter switchTabAdapter;

    /**
     * Layout whose switch_list, vp and title_date views onViewCreated looks up; an override must
     * keep those ids.
     */
    @Override
    protected int popFragment() {
        return R.layout.base_report_layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        switchList = (RecyclerView) view.findViewById(R.id.switch_list);
        viewPager = (NoScrollViewPager) view.findViewById(R.id.vp);
        titleDate = (TextView) view.findViewById(R.id.title_date);
        // The fragment itself handles title clicks. onTitleViewCreated lets subclasses adjust the
        // title before the tab strip and pager are set up.
        titleDate.setClickable(true);
        titleDate.setOnClickListener(this);
        onTitleViewCreated(titleDate);
        initViews();
        initSwitchList();
        initViewPager();
    }

    protected void onTitleViewCreated(TextView titleView) {}

    protected abstract void initViews();

    /**
     * An override of createSwitchTabAdapter must return a SwitchTabAdapter, or the cast throws
     * ClassCastException. onAdapterReady runs only after the adapter and the layout manager are
     * attached.
     */
    protected void initSwitchList() {
        BaseQuickAdapter adapter = createSwitchTabAdapter();
        switchTabAdapter = (SwitchTabAdapter) adapter;
        adapter.setOnItemClickListener(this);
        RecyclerView.LayoutManager layoutManager = createLayoutManager();
        switchList.setAdapter(adapter);
        switchList.setLayoutManager(layoutManager);
        onAdapterReady(adapter);
    }

    @NonNull
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
    }

    /**
     * The pager adapter starts with no fragments; when createFragments returns null, pages appear
     * only after a later setFragments call.
     */
    protected void initViewPager() {
        tabPagerAdapter = createTabPagerAdapter();
        viewPager.setAdapter(tabPagerAdapter);
        viewPager.setNoScroll(true);
        List<Fragment> fragments = createFragments(viewPager, tabPagerAdapter);
        if (fragments != null) {
            setFragments(fragments);
        }
    }

    @NonNull
    protected TabStatePagerAdapter createTabPagerAdapter() {
        return new TabStatePagerAdapter(getChildFragmentManager(), null);
    }

    protected List<Fragment> createFragments(NoScrollViewPager viewPager, TabStatePagerAdapter tabPagerAdapter) {
        return null;
    }

    protected void onTabSelected(TabListData.TabItem.TempletInfo tabItem) {
    }

    protected void onAdapterReady(BaseQuickAdapter adapter) {
    }

    @LayoutRes
    protected int getSwitchItemLayout() {
        return R.layout.summary_switch_item;
    }

    @NonNull
    protected BaseQuickAdapter createSwitchTabAdapter() {
        return new SwitchTabAdapter(getSwitchItemLayout(), null);
    }

    /**
     * Keeps every page alive by setting the offscreen limit to size minus one: with 4 fragments
     * the limit is 3, so from any page all others stay retained. Lists rejected by
     * Utility.isNotEmpty are ignored.
     */
    protected void setFragments(List<Fragment> fragments) {
        if (Utility.isNotEmpty(fragments)) {
            viewPager.setOffscreenPageLimit(fragments.size() - 1);
            tabPagerAdapter.setFragments(fragments);
            tabPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The first tab is always reported to onTabSelected. With one tab the strip is hidden and
     * never filled. With more tabs, the first is marked selected before the data is set, so it
     * renders highlighted.
     */
    protected void showTabs(List<TabListData.TabItem.TempletInfo> tabs) {
        if (Utility.isNotEmpty(tabs)) {
            onTabSelected(tabs.get(0));
            if (tabs.size() == 1) {
                switchList.setVisibility(View.GONE);
            } else {
                tabs.get(0).isSelect = true;
                switchTabAdapter.setNewData(tabs);
            }
        }
    }

    /**
     * Updates the tab highlight first, then switches the page, then runs the subclass callback.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        switchTabAdapter.selectTab(position);
        viewPager.setCurrentItem(position, false);
        onTabSelected((TabListData.TabItem.TempletInfo) adapter.getItem(position));
    }

    protected class SwitchTabAdapter extends SimpleAdapter<TabListData.TabItem.TempletInfo> {

        public SwitchTabAdapter(int layoutResId, @Nullable List<TabListData.TabItem.TempletInfo> data) {
            super(layoutResId, data);
        }

        /**
         * Clears every flag and then sets the clicked one, so exactly one tab is selected; a
         * position outside mData throws.
         */
        public void selectTab(int position) {
            for (TabListData.TabItem.TempletInfo item : mData) {
                item.isSelect = false;
            }
            mData.get(position).isSelect = true;
            notifyDataSetChanged();
        }

        /**
         * The background depends on position: the first item gets the left-rounded shape, the last
         * the right-rounded one, and middle items the plain selector. With two tabs that gives
         * left then right; a single tab takes the left shape because position 0 is checked first.
         * setSelected then drives the drawable's selected state.
         */
        @Override
        protected void convert(BaseRVHolderWrapper holder, TabListData.TabItem.TempletInfo item) {
            super.convert(holder, item);
            int position = holder.getAdapterPosition();
            TextView titleView = holder.getView(R.id.value);
            Resources resources;
            if (position == 0) {
                resources = getResources();
                titleView.setBackground(resources.getDrawable(R.drawable.bg_left_round));
            } else if (position == getData().size() - 1) {
                resources = getResources();
                titleView.setBackground(resources.getDrawable(R.drawable.bg_right_round));
            } else {
                resources = getResources();
                titleView.setBackground(resources.getDrawable(R.drawable.bg_summary_switch_selector));
            }
            holder.setText(R.id.value, item.name);
            titleView.setSelected(item.isSelect);
        }
    }
}
