/*
 * Builds a tabbed homework summary: it requests a tab list, then creates one page per usable tab
 * in the inherited view pager. onViewCreated sends the request with a parameter map built from the
 * inherited date range and the optional message, user and id arguments. A successful tab reply
 * fills the inherited switch list and titles and then builds pages, while a failure shows the
 * empty view. Each tab becomes a native summary page or a web chart page, or is dropped, depending
 * on its url and type.
 */
package app.homework;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.TabPagerAdapter;
import cn.soldalix.groups.ui.fragment.EvaluationViewPageFragment;
import cn.soldalix.groups.ui.fragment.WebPageFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NewFragmentUtil;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@FragmentName("HomeWorkSummaryPageFragment")
public class HomeworkSummaryPageFragment extends EvaluationViewPageFragment {
    /**
     * Created on first use by finishActivity and reused for later requests.
     */
    private SummaryLogic requestClient;
    protected String userId;
    protected List<ReportResp.TabItem> summaryItems;
    private String msgId;
    private String id;
    private TabPagerAdapter pagerAdapter2;
    private View rootView;
    private View emptyView;

    /**
     * Lazily creates the SummaryLogic client with the application context and returns the cached
     * one afterwards.
     */
    private SummaryLogic finishActivity() {
        if (requestClient == null) {
            requestClient = new SummaryLogic(getActivity().getApplicationContext());
        }
        return requestClient;
    }

    /**
     * Sends the tab request with the inherited message type and group number; handleResponse reads
     * the tabs under request id 10508.
     */
    private void requestSummary() {
        final HashMap<String, String> map = popFragment();
        ensureHandler();
        finishActivity().loadTabInfo(getCurrentUserId(), messageType, groupNumber, map, new WeakRefResponseListener(this));
    }

    /**
     * Native page for a type "2" tab: a HomeWorkSummaryFragment built on the shared base arguments
     * and given the tab item.
     */
    @NonNull
    public Fragment createItemFragment(Bundle baseArgs, ReportResp.TabItem tabItem) {
        HomeWorkSummaryFragment fragment = NewFragmentUtil.newFragment(HomeWorkSummaryFragment.class, baseArgs);
        fragment.setSummary(tabItem);
        return fragment;
    }

    /**
     * Tabs without params, and tabs whose page comes back null, are skipped. Each kept page adds
     * its name to titles, so the adapter gets titles and pages that line up; with no tabs nothing
     * changes.
     */
    @Override
    protected void loadTabs(Bundle baseArgs) {
        final ArrayList<Fragment> fragments = new ArrayList<>();
        final List<String> pageTitles = new ArrayList<>();
        if (summaryItems == null || summaryItems.isEmpty()) {
            return;
        }
        for (ReportResp.TabItem item : summaryItems) {
            if (item != null && item.getParams() != null) {
                Fragment page = createPageFragment(baseArgs, item);
                if (page != null) {
                    fragments.add(page);
                    pageTitles.add(item.getName());
                }
            }
        }
        titles = pageTitles.toArray(new String[0]);
        pagerAdapter2 = new TabPagerAdapter(getChildFragmentManager(), fragments, titles);
        viewPager.setAdapter(pagerAdapter2);
        viewPager.setCurrentItem(0);
    }


    /**
     * A tab with a non-empty url always becomes a web page without header, fed the tab as chart
     * data. Without a url, type "2" gives a native page, type "4" a web page, and any other type
     * null. Example: tabs of type "2" and "3" without url plus one with a url give two
     * native-or-web pages; the type "3" tab is dropped.
     */
    protected Fragment createPageFragment(Bundle baseArgs, ReportResp.TabItem item) {
        if (StringUtil.isEmpty(item.getParams().getUrl())) {
            if ("2".equals(item.getParams().type)) {
                return createItemFragment(baseArgs, item);
            } else if (!"4".equals(item.getParams().type)) {
                return null;
            }
        }
        WebPageFragment f2 = NewFragmentUtil.newFragment(WebPageFragment.class, baseArgs);
        f2.needHeader = false;
        f2.setChartData(item);
        return f2;
    }

    /**
     * Titles skip null items and blank names, so there can be fewer titles than items. loadTabs
     * then sets one title per page it builds, so the adapter's titles match its pages.
     */
    protected void showSummaryItems(List<ReportResp.TabItem> items) {
        summaryItems = items;
        List<String> titleList = new ArrayList<>();
        for (ReportResp.TabItem item : items) {
            if (item != null && !StringUtil.isEmpty(item.getName())) {
                titleList.add(item.getName());
            }
        }
        titles = titleList.toArray(new String[0]);
        rootView.getWidth();
        switchAdapter.setNewData(items);
        loadTabs(getArguments());
        dismissProgress();
    }


    /**
     * An empty or missing tab list returns without showing the empty view; a failed reply shows it
     * and hides the switch list.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 10508) {
            ReportResp resp = (ReportResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                List<ReportResp.TabItem> items = resp.getTabs();
                if (items == null || items.isEmpty()) return;
                // a single tab needs no switch list
                if (items.size() <= 1) {
                    switchList.setVisibility(View.GONE);
                }
                showSummaryItems(items);

            } else {
                emptyView.setVisibility(View.VISIBLE);
                switchList.setVisibility(View.GONE);
                UIAction.showResponseMessage(HomeworkSummaryPageFragment.this, getActivity(), response, 0);
            }
        } else {
            super.handleResponse(response);
        }
    }

    /**
     * Left empty with no super call, so the base class's initData work does not run; loading
     * starts from onViewCreated instead.
     */
    @Override
    protected void initData(View view) {
    }

    /**
     * Each value is read only when its key is present; absent keys leave the fields null, and
     * popFragment then leaves them out of the request.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments.containsKey("msg_id")) {
            msgId = arguments.getString("msg_id");
        }
        if (arguments.containsKey("userId")) {
            userId = arguments.getString("userId");
        }
        if (arguments.containsKey("id")) {
            id = arguments.getString("id");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        emptyView = view.findViewById(R.id.empty_view);
        requestSummary();
    }

    /**
     * Collects only non-empty filters, using the inherited startTime and endTime as the date
     * range. For example, with only msgId set the map holds just "msgId".
     */
    @NonNull
    public HashMap<String, String> popFragment() {
        final HashMap<String, String> map = new HashMap<>();
        if (!StringUtil.isEmpty(startTime)) {
            map.put("startDate", startTime);
        }
        if (!StringUtil.isEmpty(endTime)) {
            map.put("endDate", endTime);
        }

        if (!StringUtil.isEmpty(msgId)) {
            map.put("msgId", msgId);
        }
        if (!StringUtil.isEmpty(userId)) {
            map.put("userId", userId);
        }
        if (!StringUtil.isEmpty(id)) {
            map.put("id", id);
        }
        return map;
    }

}
