/*
 * Shows a reading rank list for one message. Cached rank data is shown first, and then a network
 * load refreshes it through onRequestResponse. Both paths feed the same lazily created adapter.
 * Tapping a ranked member opens a search of that member's messages under this message, using group
 * details looked up by group number when the activity is created.
 */
package cn.soldalix.groups.ui.fragment;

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
import cn.soldalix.groups.logic.BookManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CompletionData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

/**
 * 阅读排行
 * class <code>ReadTaskRankListFragment</code>
 */
@FragmentName("ReadTaskRankListFragment")
public class ReadTaskRankListFragment extends BaseListFragment {

    private String msgId;
    private String groupNumber;
    private String userId;
    private String ownerId;
    private String groupType;
    private RankAdapter rankAdapter;

    /**
     * Created on first use, because either onViewCreated or a cached bind in onActivityCreated may
     * need the adapter first.
     */
    private RankAdapter getRankAdapter() {
        if (rankAdapter == null) {
            rankAdapter = new RankAdapter(getActivity());
        }
        return rankAdapter;
    }

    private void bindRankData(CompletionData d) {
        RankAdapter adapter = getRankAdapter();
        adapter.setData(d.getDatas());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Responses that arrive after the fragment has been detached are ignored.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 7939) {
            super.onRequestResponse(response);
        } else {
            CompletionData d = (CompletionData) response.getData();
            // A null result or a code other than 1 shows the response message and leaves the list
            // as it is.
            if (d == null || d.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            bindRankData(d);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String uid = getCurrentUserId();

        // Looks up the group by number for the current user. If it is not found, userId, groupType
        // and ownerId stay null and are passed as null to the search in onItemClick.
        ContentQueries.GroupInfo2 g = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                ClassTreeContract.GUris.gUri, groupNumber, uid);
        if (null!=g) {
            userId=g.getGroupId();
            groupType=g.getName();
            ownerId=g.getOwnerId();
        }

        String bookFileName = BookManager.bookFileName(uid, msgId, "rank");
        CompletionData d = Utility.readCacheFile(getActivity(), uid, bookFileName, CompletionData.class);
        // Cached data is shown at once if its code is 1; the network load below then replaces it.
        if (d != null && d.getCode() == 1) {
            bindRankData(d);
        }

        ensureHandler();
        BookManager bookManager = new BookManager(getActivity().getApplicationContext());
        // The listener holds only a weak reference to this fragment, and its result is handled in
        // onRequestResponse.
        bookManager.loadReadRankList(uid, msgId, "rank", true, new WeakRefResponseListener(this));
    }

    @Override
    protected int getTitleResId() {
        return R.string.read_task_rank_title;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present and carry msg_id and group_number; there is no null check
        // on the bundle.
        Bundle args = getArguments();
        msgId = args.getString("msg_id");
        groupNumber = args.getString("group_number");
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Taps on header rows give a negative adjusted position and are ignored.
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }
        CompletionData.CompletionMember student = (CompletionData.CompletionMember) parent.getItemAtPosition(position);
        if (student != null && student.getUserId() != null) {
            // Builds search options scoped to this message as parent, with category 7, message
            // type "1090" and the tapped member as source. Members without a user id are skipped.
            SearchMessageFragment.SearchOptions p = new SearchMessageFragment.SearchOptions(userId, groupNumber, ownerId, groupType);
            p.setCategory(7);
            p.setParentId(msgId);
            p.setMessageType("1090");
            p.setSourceId(String.valueOf(student.getUserId()));
            Intent i = NormalActivity.newSearchResultIntent(getActivity(), p, String.valueOf(student.getUserId()), student.getName());
            startActivity(i);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setAdapter(getRankAdapter());
    }


    public class RankAdapter extends BaseListAdapter2<CompletionData.CompletionMember> {

        public RankAdapter(Context context) {
            super(context);
        }

        /**
         * Rows are recycled through a ViewHolder stored in the view tag, so findViewById runs only
         * when a row is first inflated.
         */
        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = getInflater().inflate(R.layout.praxis_rank_item, parent, false);
                holder.itemView = view.findViewById(R.id.item);
                holder.iconView = (ImageView) view.findViewById(R.id.icon);
                holder.keyView = (TextView) view.findViewById(R.id.key);
                holder.valueView = (TextView) view.findViewById(R.id.value);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }
            CompletionData.CompletionMember child = getItem(position);
            ImageLoaderUtils.displayAvatar(holder.iconView, child.getAvatar());
            holder.keyView.setText(StringUtils.nullToEmpty(child.getName()));
            holder.valueView.setText(StringUtils.nullToEmpty(child.getExtension()));
            UIAction.setBackgroundKeepPadding(holder.itemView, getDividerResId(position));
            return view;
        }

        @Override
        protected int getDividerResId(int position) {
            // The last row gets the background without a divider; every other row gets the list
            // item background.
            if (position == getCount() - 1) {
                return R.drawable.bg_pref_item_divider_none;
            } else {
                return R.drawable.bg_notify_list_item;
            }
        }

        class ViewHolder {
            View itemView;
            ImageView iconView;
            TextView keyView;
            TextView valueView;
        }
    }
}
