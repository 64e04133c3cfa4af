/*
 * Shows a ranked list of group members with a per-member count, filled first from a cached file
 * and then from a fresh CruxManager request, and opens a detail screen for the tapped member.
 * onCreate reads the group arguments, onViewCreated attaches the shared RankAdapter,
 * onActivityCreated loads the cache and sends the request, and handleResponse replaces the items
 * when the reply arrives. When the detail screen returns RESULT_OK with data, this screen finishes
 * with that same data.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CruxManager;
import cn.soldalix.groups.logic.transport.data.SummaryListResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

@FragmentName("CruxRelationFragment")
public class CruxRelationFragment extends BaseListFragment {

    private String groupId;
    private String groupNumber;
    private String groupType;
    private String groupName;

    private RankAdapter adapter;

    /**
     * Created lazily so onViewCreated, the cache load and handleResponse all work on one adapter
     * instance, whichever runs first.
     */
    private RankAdapter getRankAdapter() {
        if (adapter == null) {
            adapter = new RankAdapter(getActivity());
        }
        return adapter;
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId) {
            case 11264:
                SummaryListResp listResp = (SummaryListResp) response.getData();
                // On failure the message is shown and the list keeps whatever the cache filled in.
                if (listResp == null || listResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, -1);
                    return;
                }

                RankAdapter adapter = getRankAdapter();
                adapter.setItems(listResp.getDatas());
                adapter.notifyDataSetChanged();
                break;

            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reading the cached reply first lets the list show before the network answers; only a
        // cache with code 1 is used.
        String fileName = CruxManager.relationFileName(getCurrentUserId(), groupNumber);
        SummaryListResp response = Utility.readCacheFile(getActivity(),
                getCurrentUserId(), fileName, SummaryListResp.class);
        if (response != null && response.getCode() == 1) {
            RankAdapter adapter = getRankAdapter();
            adapter.setItems(response.getDatas());
            adapter.notifyDataSetChanged();
        }
        // The handler is ensured before the request so its reply can reach handleResponse.
        ensureHandler();
        new CruxManager(getActivity().getApplicationContext()).requestCruxRelation(getCurrentUserId(),
                groupNumber, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Results that are not RESULT_OK go straight to the base class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // Request code 1 is the one used in onItemClick; a non-null result is passed on as
            // this screen's own result.
            case 1:
                if (data != null) {
                    setResultAndFinish(data);
                    return;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments there is no group to show, so the screen closes.
        if (bundle == null) {
            finishCurrent();
            return;
        }
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupType = bundle.getString("group_type");
        groupName = bundle.getString("group_name");
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Taps on list header rows are ignored: with one header, position 0 gives 0 - 1 = -1.
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }

        SummaryListResp.SummaryUser u = (SummaryListResp.SummaryUser) parent.getItemAtPosition(position);
        if (u == null) {
            return;
        }
        // Members without a user id cannot be opened.
        Long uid = u.getUserId();
        if (uid == null) {
            return;
        }

        // Null name and season become empty strings before going into the detail intent.
        Intent intent = NormalActivity.createCruxDetailIntent(getActivity(), groupId, groupNumber, groupName, groupType,
                String.valueOf(uid), StringUtils.nullToEmpty(u.getUserName()), StringUtils.nullToEmpty(u.getSeason()));

        startActivityForResult(intent, 1);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setAdapter(getRankAdapter());
        UIAction.setTitleRes(this, R.string.crux_summary_title);
    }

    private class RankAdapter extends BaseListAdapter2<SummaryListResp.SummaryUser> {

        public RankAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no view is recycled; otherwise the holder stored in
            // the view's tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getInflater().inflate(R.layout.praxis_rank_item, parent, false);
                holder.itemView = convertView.findViewById(R.id.item);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.keyView = (TextView) convertView.findViewById(R.id.key);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SummaryListResp.SummaryUser u = getItem(position);
            ImageLoaderUtils.displayAvatar(holder.icon, u.getAvatar());
            holder.keyView.setText(StringUtils.nullToEmpty(u.getUserName()));
            // A null count is shown as 0.
            int sum = u.getCount() == null ? 0 : u.getCount();
            holder.valueView.setText(getString(R.string.crux_summary_fmt, sum));
            return convertView;
        }

        /**
         * Adds an icon view to the fields of the base item holder.
         */
        class ViewHolder extends GridItemViews.ItemViewHolder2 {
            ImageView icon;
        }
    }
}
