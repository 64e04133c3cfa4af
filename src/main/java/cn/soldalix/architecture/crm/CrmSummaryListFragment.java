/*
 * Shows a group's CRM summary as a flat list and opens a drill-down screen for a tapped entry.
 * onActivityCreated first fills the list from a cached response, then asks CrmManager for fresh
 * data. The reply arrives in handleResponse as request 3865 and refills the same adapter.
 * fillSummary flattens the response's sections into one list with blank items between them, and
 * SummaryAdapter draws any item without a type as a section row. onItemClick skips those rows and
 * sends typed items either to a group list or to a message search, depending on the group type.
 */
package cn.soldalix.architecture.crm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.transport.data.ClientSummaryResp;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.fragment.BaseListFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.GridItemViews.ItemViewHolder2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 统计简报列表页面
 */
@FragmentName("CrmSummaryListFragment")
public class CrmSummaryListFragment extends BaseListFragment {

    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;
    private boolean isManager;
    /**
     * Created lazily by getSummaryAdapter, so the cached fill and the network fill update one
     * instance.
     */
    private SummaryAdapter adapter;

    @Override
    protected int getTitleResId() {
        return R.string.crm_summary_list_title;
    }

    private SummaryAdapter getSummaryAdapter() {
        if (adapter == null) {
            adapter = new SummaryAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * Flattens the sections and skips those with no data. For section A with two items, B empty
     * and C with one item, the list becomes a1, a2, blank, c1. Because i counts only non-empty
     * sections, no blank leads the list and none marks a skipped section. Null or empty sections
     * clear the adapter.
     */
    private void fillSummary(ClientSummaryResp resp) {
        final SummaryAdapter adapter = getSummaryAdapter();
        final List<ClientSummaryResp.SummarySection> sections = resp.getAppSummarys();
        if (sections == null || sections.isEmpty()) {
            adapter.setItems(null);
        } else {
            int i = 0;
            // an empty item between non-empty sections is shown as a section divider
            List dataList = new ArrayList<>();
            for (ClientSummaryResp.SummarySection section : sections) {
                if (section.getDatas() == null || section.getDatas().isEmpty()) {
                    continue;
                }
                if (i > 0) {
                    dataList.add(new ClientSummaryResp.SummaryItem());
                }
                dataList.addAll(section.getDatas());
                i++;
            }
            adapter.setItems(dataList);
        }
        // Notifies in both branches, so clearing the list also redraws it.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        // Responses to other requests belong to the base list fragment.
        if (response.getRequestInfo().getRequestId() != 3865) {
            super.handleResponse(response);
            return;
        }

        ClientSummaryResp r = (ClientSummaryResp) response.getData();
        // Only code 1 replaces the list; on failure the cached items stay on screen and a message
        // appears.
        if (r != null && r.getCode() == 1) {
            fillSummary(r);
        } else {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();
        // The adapter is attached before any fill, so cached data shows at once.
        listView.setAdapter(getSummaryAdapter());

        final String uid = getCurrentUserId();
        // The cache key is built from the user, the group number and the same "crm_list" tag that
        // is sent with the request below.
        final String key = CrmManager.buildCrmFileKey(uid, groupNumber, "crm_list",
                null, null, null, null);
        ClientSummaryResp resp = Utility.readCacheFile(activity, uid, key, ClientSummaryResp.class);
        if (resp != null && resp.getCode() == 1) {
            fillSummary(resp);
        }

        ensureHandler();
        new CrmManager(getActivity().getApplicationContext()).getCrmSummaryList(uid, groupNumber,
                "crm_list",
                true,
                new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read without a null check, so this fragment needs them set.
        Bundle bundle = getArguments();
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupType = bundle.getString("group_type");
        groupName = bundle.getString("group_name");
        bundle.getString("message_type");
        isManager = bundle.getBoolean("is_manager", false);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Positions include list headers; a click on a header is ignored.
        if (parent instanceof ListView) {
            int headerViewsCount = ((ListView) parent).getHeaderViewsCount();
            if (position - headerViewsCount < 0) {
                return;
            }
        }
        ClientSummaryResp.SummaryItem item = (ClientSummaryResp.SummaryItem) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }

        String messageType = item.getType();
        // Blank separator items have no type, so tapping one does nothing.
        if (StringUtil.isEmpty(messageType)) {
            return;
        }

        SearchMessageFragment.SearchOptions searchParams = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
        searchParams.setSearchType(2);
        searchParams.setMessageType(messageType);
        if (StringUtil.isNotEmpty(item.getName())) {
            searchParams.setTitle(item.getName());
        }

        Intent intent;
        // Group type "5" opens a group list filtered by this message type and carrying the manager
        // flag. Other group types open a message search of search type 2 tagged "crm_summary_v2",
        // titled with the item's name when it has one.
        if ("5".equals(groupType)) {
            ParameterEntity params = new ParameterEntity.ParameterEntityBuilder()
                    .setManager(isManager)
                    .setGroupType(groupType)
                    .setGroupName(groupName)
                    .setGroupNumber(groupNumber)
                    .setGroupId(groupId)
                    .setMessageType(messageType)
                    .setName(item.getName())
                    .build();
            intent = GroupListFragment.createIntent(getActivity(), params);
        }else {
            searchParams.setFragmentType("crm_summary_v2");
            intent = SearchMessage.createOptionsIntent(getActivity(), searchParams);
        }
        startActivity(intent);
    }

    /**
     * Uses two view types: 0 for separator items without a type, drawn as an empty section row,
     * and 1 for entries, drawn as a preference row showing the item name.
     */
    private class SummaryAdapter extends DividerListAdapter {

        private LayoutInflater inflater;

        public SummaryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int type) {
            switch (type) {
                case 0:
                    // A separator row needs no binding, only inflation when no view is recycled.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                    }
                    break;

                case 1:
                    ItemViewHolder2 holder2;

                    // The holder is kept in the view's tag and read back when the view is
                    // recycled.
                    if (convertView == null) {
                        holder2 = new ItemViewHolder2();
                        convertView = inflater.inflate(R.layout.pref_item_a, parent, false);
                        holder2.bindView(convertView);
                        convertView.setTag(holder2);
                    } else {
                        holder2 = (ItemViewHolder2) convertView.getTag();
                    }

                    ClientSummaryResp.SummaryItem item = (ClientSummaryResp.SummaryItem) getItem(position);
                    holder2.keyView.setText(StringUtil.nullToEmpty(item.getName()));
                    break;
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // A null item or an empty type gives 0, so the blank items from fillSummary render as
            // section rows; any item with a type gives 1.
            ClientSummaryResp.SummaryItem item = (ClientSummaryResp.SummaryItem) getItem(position);
            if (item == null || StringUtil.isEmpty(item.getType())) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}
