/*
 * Shows demand-work statistics as a tabbed pager of table pages. After the activity is created it
 * requests the tab list for the current user, message type and group, passing queryType as a query
 * parameter. On success, each tab that has a name and params becomes a table page whose options
 * are those params as JSON. A failed response shows the empty view and hides the switch list, and
 * a single tab also hides the switch list. Pages appear only once bindData has set relationList,
 * since loadTabs returns early before that.
 */
package cn.soldalix.groups.ui.demandwork.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.soldalix.architecture.reports.CommonTableFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.TabPagerAdapter;
import cn.soldalix.groups.ui.fragment.EvaluationViewPageFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 需求工作统计表格
 */

@FragmentName("DemandWorkTableFragment")
public class DemandWorkTableFragment extends EvaluationViewPageFragment {

    /**
     * Copied from the launch arguments in onCreate and passed to each table page.
     */
    public String messageType;
    public String groupNumber;
    public String groupName;
    public String groupType;
    private SummaryLogic relationService;
    private View emptyView;

    private TabPagerAdapter pagerAdapter;
    private List<ReportResp.TabItem> relationList;
    private String groupId;

    /**
     * newIntent puts no "queryType" extra, so this is null unless a caller adds that extra itself.
     */
    private String queryType;

    /**
     * Builds the launch intent; onCreate reads these extras back.
     */
    public static final Intent newIntent(Context context,
                                         String messageType, String gNum, String gName,
                                         String groupType, String groupId) {
        Intent intent = NormalActivity.newIntent(context, DemandWorkTableFragment.class);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", gNum);
        intent.putExtra("group_name", gName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_id", groupId);
        return intent;
    }


    /**
     * Only non-null items with a name and params produce a title. The switch adapter still receives the full
     * tab list.
     */
    private void bindData(List<ReportResp.TabItem> tabItems) {
        relationList = tabItems;
        List<String> tabStrings = new ArrayList<>();
        for (ReportResp.TabItem item : tabItems) {
            if (item != null && !StringUtils.isEmpty(item.getName()) && item.getParams() != null) {
                tabStrings.add(item.getName());
            }
        }
        // titles and switchAdapter are not declared here and come from the base pager fragment.
        // loadTabs pairs these titles with the pages it builds.
        titles = tabStrings.toArray(new String[0]);
        switchAdapter.setNewData(tabItems);
        // Passes the arguments as the bundle, though loadTabs does not read it.
        loadTabs(getArguments());
        showSwitchList(false);
    }

    private SummaryLogic getLogic() {
        if (relationService == null) {
             relationService = new SummaryLogic(getActivity().getApplicationContext());
        }
        return relationService;
    }

    @Override
    protected void loadTabs(Bundle savedInstanceState) {
        // One CommonTableFragment per item that has a name and params, with the params serialized to JSON as
        // the table's options. With no tab data, the pager is left untouched.
        ArrayList<Fragment> fragments = new ArrayList<>();
        if(relationList == null || relationList.isEmpty()){
            return;
        }
        for (ReportResp.TabItem item : relationList) {
            if (item != null && item.getParams() != null && !StringUtils.isEmpty(item.getName())) {
                String options = GsonUtil.getGson().toJson(item.getParams());
                Fragment fragment = CommonTableFragment.newInstance(messageType, groupNumber, options,false, null, groupType, groupId, "",groupName,null);
                // Each page gets this flag added to its arguments after creation.
                fragment.getArguments().putBoolean("school_has_bind_course", true);
                fragments.add(fragment);
            }
        }
        // The adapter is rebuilt on each call, replacing any earlier pages, and the first tab is
        // selected.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments, titles);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        messageType = arguments.getString("message_type");
        groupNumber = arguments.getString("group_number");
        groupName = arguments.getString("group_name");
        groupType = arguments.getString("group_type");
        groupId = arguments.getString("group_id");
        queryType = arguments.getString("queryType");

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.empty_view);
    }


    private void loadData() {
        // The map holds a single entry, so it is sized 1.
        HashMap<String, String> queryMap = new HashMap(1);
        queryMap.put("queryType", queryType);
        ensureHandler();
        getLogic().loadTabInfo(getCurrentUserId(), messageType, groupNumber,queryMap, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading starts here so that emptyView and the base-class views are set before the
        // response handler uses them.
        loadData();
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Only 10508 is handled here; other ids go to the base class.
        if (requestId != 10508) {
            super.onResponse(response);
            return;
        }

        ReportResp resp = (ReportResp) response.getData();
        // A missing body or a code other than 1 shows the empty view, hides the switch list and
        // shows the response message.
        if (resp == null || resp.getCode() != 1) {
            emptyView.setVisibility(View.VISIBLE);
            switchList.setVisibility(View.GONE);
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }

        List<ReportResp.TabItem> tabItems = resp.getTabs();
        // A successful response with no tabs leaves the screen unchanged.
        if (tabItems == null || tabItems.isEmpty()) {
            return;
        }
        // With one tab there is nothing to switch to, so the switch list is hidden before binding.
        if (tabItems.size() <= 1) {
            switchList.setVisibility(View.GONE);
        }
        bindData(tabItems);
    }
}
