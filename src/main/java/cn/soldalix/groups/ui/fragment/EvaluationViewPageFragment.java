/*
 * Hosts a pager of evaluation pages that cannot be swiped, with a horizontal tab strip that
 * switches pages. onCreate reads the message type, group number and optional time window from the
 * arguments. onViewCreated wires up the pager, tab titles and tab strip, then calls initData,
 * which builds the pages in loadTabs. Tapping a tab moves the pager to that index and highlights
 * the tab. The strip adapter starts with no data, so tabs appear only after setNewData is called.
 */
package cn.soldalix.groups.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.SimpleAdapter;
import cn.soldalix.groups.ui.adapter.TabPagerAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NewFragmentUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.ui.comm_view.NoScrollViewPager;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 点评总结viewPage
 */

@FragmentName("EvaluationViewPageFragment")
public class EvaluationViewPageFragment extends BaseFragment implements View.OnClickListener {
    protected String messageType;
    protected String groupNumber;

    /**
     * Stay null unless the arguments contain start_time or end_time.
     */
    protected String startTime;
    protected String endTime;

    /**
     * Filled from R.array.rank_table in onViewCreated before loadTabs hands it to the pager
     * adapter.
     */
    protected String[] titles;

    protected NoScrollViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    public RecyclerView switchList;
    public SwitchTabAdapter switchAdapter;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evalution_view_page, container, false);
    }

    /**
     * Every branch creates exactly two pages, and both get the same argument bundle.
     */
    protected void loadTabs(Bundle bundle) {
        ArrayList<Fragment> fragments = new ArrayList<>();
        // Message type "1186" gives a leaderboard page followed by a multi-tab page with its own
        // tabs hidden.
        if ("1186".equals(messageType)) {
            fragments.add(
                    NewFragmentUtil.newFragment(SummaryLeaderboardFragment.class, bundle));
            EvaluationMultiTabFragment evaluationMultiTabFragment =
                    NewFragmentUtil.newFragment(EvaluationMultiTabFragment.class, bundle);
            evaluationMultiTabFragment.keepFocus = false;
            evaluationMultiTabFragment.showTabs = false;
            fragments.add(evaluationMultiTabFragment);
        } else {
            // Any other message type gives a rank page followed by a multi-tab page.
            EvaluationRankFragment rank = NewFragmentUtil.newFragment(EvaluationRankFragment.class, bundle);
            String gradeId = bundle.getString("grade_id");
            // When a grade_id is present the rank page turns needApprove off, and the multi-tab
            // page hides its tabs.
            if (!StringUtils.isEmpty(gradeId)) {
                rank.needApprove = false;
            }
            // The flags are set on the new instances before the pager adapter receives them.
            rank.showDividers = false;
            fragments.add(rank);
            EvaluationMultiTabFragment evaluationMultiTabFragment =
                    NewFragmentUtil.newFragment(EvaluationMultiTabFragment.class, bundle);
            evaluationMultiTabFragment.keepFocus = false;
            fragments.add(evaluationMultiTabFragment);
            if (!StringUtils.isEmpty(gradeId)) {
                rank.needApprove = false;
                evaluationMultiTabFragment.showTabs = false;
            }
        }

        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments, titles);
        viewPager.setAdapter(pagerAdapter);
        // Always opens on the first page, which matches setNewData selecting tab 0.
        viewPager.setCurrentItem(0);
    }

    protected void showSwitchList(boolean shown) {
        // Shows or fully removes the tab strip; GONE frees its space in the layout.
        switchList.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    protected void initData(View view) {
        loadTabs(getArguments());
        // Called after the pages are attached.
        setBackEnabled(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the left title button is handled; it acts like the system back key.
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same arguments bundle is later passed to every page by initData.
        Bundle arguments = getArguments();
        messageType = arguments.getString("message_type");
        groupNumber = arguments.getString("group_number");
        if (arguments.containsKey("start_time")) {
            startTime = arguments.getString("start_time");
        }
        if (arguments.containsKey("end_time")) {
            endTime = arguments.getString("end_time");
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, R.string.summary_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        viewPager = (NoScrollViewPager) view.findViewById(R.id.view_pager);
        // Turns off swiping, so pages change only through setCurrentItem from the tab strip.
        viewPager.setNoScroll(true);
        titles = getResources().getStringArray(R.array.rank_table);

        switchList = (RecyclerView) view.findViewById(R.id.switch_list);
        // Starts with null data, so the strip is empty until setNewData is called.
        switchAdapter = new SwitchTabAdapter(R.layout.summary_switch_item, null);

        switchList.setAdapter(switchAdapter);
        switchList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        switchAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The tab position is used directly as the page index.
                viewPager.setCurrentItem(position);
                switchAdapter.selectTab(position);

            }
        });

        // Runs last because loadTabs needs viewPager and titles, which are set above.
        initData(view);
    }

    /**
     * Adapter for the tab strip; each item's isSelect flag controls its highlight.
     */
    public class SwitchTabAdapter extends SimpleAdapter<ReportResp.TabItem> {

        public SwitchTabAdapter(int layoutResId, @Nullable List<ReportResp.TabItem> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseRVHolderWrapper holder, ReportResp.TabItem item) {
            super.convert(holder, item);
            int position = holder.getAdapterPosition();
            TextView textView = (TextView) holder.getView(R.id.value);
            Drawable drawable;
            // The first tab gets a left-rounded background, the last a right-rounded one, and the
            // rest the selector; a single tab gets the left one because position 0 is checked
            // first.
            if (position == 0) {
                drawable = getResources().getDrawable(R.drawable.bg_left_round);
            } else if (position == getData().size() - 1) {
                drawable = getResources().getDrawable(R.drawable.bg_right_round);
            } else {
                drawable = getResources().getDrawable(R.drawable.bg_summary_switch_selector);
            }
            textView.setBackgroundDrawable(drawable);
            holder.setText(R.id.value, item.getName());
            // The selected state comes from isSelect, which selectTab keeps set on exactly one
            // item.
            textView.setSelected(item.isSelect);
        }

        public void selectTab(int position) {
            // Clears every flag, sets the one at position and redraws all rows; a position outside
            // the list makes mData.get throw.
            for (ReportResp.TabItem data : mData) {
                data.isSelect = false;
            }
            ReportResp.TabItem item = mData.get(position);
            item.isSelect = true;
            notifyDataSetChanged();
        }

        @Override
        public void setNewData(@Nullable List<ReportResp.TabItem> data) {
            super.setNewData(data);
            // Any non-empty new list starts with the first tab selected, matching the pager's
            // initial item 0.
            if (!mData.isEmpty()) {
                switchAdapter.selectTab(0);
            }
        }
    }
}
