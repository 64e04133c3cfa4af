/*
 * Meeting message screen that shows one table page for each tab the server returns. onCreate reads
 * the message and group identifiers from the arguments, and onActivityCreated requests tab info
 * for the message id. For request id 10508, a reply with code 1 and a non-empty tab list goes to
 * showItems. A null reply or any other code reveals the empty view and the response message.
 * showItems builds titles from the usable tabs and calls loadTabs, which creates a
 * CommonTableFragment for each of them. Tabs with null params or an empty name are skipped in both
 * places, so titles and pages stay aligned.
 */
package app.meeting;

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
 * 会议消息界面
 */
@FragmentName("MeetingDetailFragment")
public class MeetingDetailFragment extends EvaluationViewPageFragment {
    public String msgId;
    public String messageType;
    public String groupNumber;
    public String groupName;
    public String groupType;
    private SummaryLogic meetingService;
    private String groupId;
    /**
     * Null until the first successful reply, and loadTabs does nothing while it is null.
     */
    private List<ReportResp.TabItem> items;
    private TabPagerAdapter pagerAdapter;
    private View emptyView;

    /**
     * Packs six strings under the keys that onCreate reads back from its arguments.
     */
    public static final Intent createIntent(Context context, String messageType, String groupId, String groupNumber, String groupName, String groupType, String msgId) {
        Intent intent = NormalActivity.newNormalIntent(context, MeetingDetailFragment.class);
        intent.putExtra("message_type", messageType);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_id", groupId);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        msgId = arguments.getString("msg_id");
        messageType = arguments.getString("message_type");
        groupNumber = arguments.getString("group_number");
        groupName = arguments.getString("group_name");
        groupType = arguments.getString("group_type");
        groupId = arguments.getString("group_id");

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.empty_view);
    }

    /**
     * Returns without touching the pager while items is null or empty. Each usable tab's params
     * are serialized to JSON with Gson and passed to the table fragment as its value.
     */
    @Override
    protected void loadTabs(Bundle data) {
        ArrayList<Fragment> fragments = new ArrayList<>();
        if (items == null || items.isEmpty()) {
            return;
        }
        for (ReportResp.TabItem item : items) {
            // Items with null params or no name get no page.
            if (item == null || item.getParams() == null || StringUtils.isEmpty(item.getName())) {
                continue;
            }
            final String value = GsonUtil.getGson().toJson(item.getParams());
            final Fragment fragment = CommonTableFragment.newInstance(messageType, groupNumber, value, false, null, groupType, groupId, "", groupName, null);
            // The flag is added to the arguments that newInstance created, after construction.
            fragment.getArguments().putBoolean("school_has_bind_course", true);
            fragments.add(fragment);
        }
        // The titles come from showItems with the same filter, so page count and title count
        // match. For example, three tabs with one nameless tab give two titles and two pages.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments, titles);
        viewPager.setAdapter(pagerAdapter);
        // The pager always restarts on the first page after a rebuild.
        viewPager.setCurrentItem(0);
    }

    /**
     * Stores the tab list before calling loadTabs, because loadTabs reads the field rather than a
     * parameter.
     */
    private void showItems(List<ReportResp.TabItem> items) {
        this.items = items;
        List<String> titleList = new ArrayList<>();
        for (ReportResp.TabItem item : items) {
            if (item == null || item.getParams() == null || StringUtils.isEmpty(item.getName())) {
                continue;
            }
            titleList.add(item.getName());
        }
        this.titles = titleList.toArray(new String[0]);
        switchAdapter.setNewData(items);
        loadTabs(getArguments());
        setBackEnabled(false);
    }

    @Override
    public void onResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        int what = response.getRequestInfo().getRequestId();
        switch (what) {
            case 10508:
                final ReportResp resp = (ReportResp) response.getData();
                // Only a non-null reply with code 1 counts as success. A successful reply with no
                // tabs returns and leaves the screen unchanged.
                if (resp != null && resp.getCode() == 1) {
                    List<ReportResp.TabItem> items = resp.getTabs();
                    if (items == null || items.isEmpty()) {
                        return;
                    }
                    // With one tab or fewer the switch list is hidden, but that single page is
                    // still built.
                    if (items.size() <= 1) {
                        switchList.setVisibility(View.GONE);
                    }
                    showItems(items);
                } else {
                    // On failure the empty view is shown, the switch list hidden, and the response
                    // message reported.
                    emptyView.setVisibility(View.VISIBLE);
                    switchList.setVisibility(View.GONE);
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    /**
     * Created on first use with the application context and reused for later loads.
     */
    private SummaryLogic getSummaryLogic() {
        if (meetingService == null)
            meetingService = new SummaryLogic(getActivity().getApplicationContext());
        return meetingService;
    }

    private void loadMeetingTabs() {
        // The request carries a single parameter, the message id, and its reply returns to
        // onResponse.
        HashMap<String, String> map = new HashMap<>(1);
        map.put("msgId", msgId);
        ensureHandler();
        getSummaryLogic().loadTabInfo(getCurrentUserId(), messageType, groupNumber, map, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadMeetingTabs();
    }
}
