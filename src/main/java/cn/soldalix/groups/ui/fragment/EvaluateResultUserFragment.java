/*
 * Shows the people related to a class group, keyed by group number, and opens a user's result
 * screen when a row is tapped. onActivityCreated shows the cached reply first, then queries
 * ClassGroupLogic, and onResponse refreshes the list on success. The adapter sends row clicks back
 * to onClick through each row's tag, which holds the row's GroupRelationInfo.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ExtendLinearListView;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

@FragmentName("EvaluateResultUserFragment")
public class EvaluateResultUserFragment extends BaseFragment implements View.OnClickListener {

    private String groupNumber;

    /**
     * Created lazily with this fragment as its row click listener.
     */
    private GroupRelationAdapter relationAdapter;

    private ExtendLinearListView listView;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evaluate_result_list, container, false);
    }

    /**
     * Attaching the listener here gives every row view the same handler.
     */
    private GroupRelationAdapter getOrCreateAdapter() {
        if (relationAdapter == null) {
            relationAdapter = new GroupRelationAdapter(getActivity());
            relationAdapter.setClickListener(this);
        }
        return relationAdapter;
    }
    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        // Request 2063 is the relation list; a failed 2063 breaks out and shows nothing, while
        // other ids go to the base class.
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 2063: {
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    showResult(resp);
                    return;
                }
                break;
            }
            default:
                super.onResponse(response);
                return;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        String url = ClassGroupLogic.buildUserTeacherClassGroupKey(userId, groupNumber);
        // This uses the same key as queryUserTeacherClassGroup, so the cached copy matches what the
        // request returns.
        GroupResp localResp = Utility.readCacheFile(getActivity(), userId, url, GroupResp.class);
        // A cached copy is shown only if it holds a success code, and the network reply then
        // replaces it.
        if(localResp != null && localResp.getCode() == 1){
            showResult(localResp);
        }
        ensureHandler();

        ClassGroupLogic fragment = new ClassGroupLogic(getActivity().getApplicationContext());
        // The reply comes back through onResponse.
        fragment.queryUserTeacherClassGroup(userId, groupNumber, new WeakRefResponseListener(EvaluateResultUserFragment.this));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ExtendLinearListView) view.findViewById(R.id.list);
        listView.setAdapter(getOrCreateAdapter());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        args.getString("group_id");
        // Arguments must be non-null here, or getString fails.
        groupNumber = args.getString("group_number");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.item:
                // The tag is the GroupRelationInfo stored by getItemView; a row without one is
                // ignored.
                GroupRelationInfo info = (GroupRelationInfo) v.getTag();
                if (info == null) {
                    return;
                }
                Intent intent = NormalActivity.createUserResultIntent(getActivity(), groupNumber,
                        info.getUserId(), info.getName());
                startActivity(intent);
                break;
        }
    }
    /**
     * Replaces the list data and re-sets the adapter on the list view, which onViewCreated
     * assigned before this can be called.
     */
    private void showResult(GroupResp resp) {
        GroupRelationAdapter adapter = getOrCreateAdapter();
        adapter.setData(resp.getRelations());
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
    }

    /**
     * Group info adapter
     *
     */
    public class GroupRelationAdapter extends BaseListAdapter2<GroupRelationInfo> {

        public View.OnClickListener clickListener;

        public void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        /**
         * 构造器
         *
         * @param context 上下文
         */
        public GroupRelationAdapter(Context context) {
            super(context);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            GridItemViews.ItemViewHolder2 holder;
            // New views get a holder stored in their tag; recycled views reuse it.
            if (convertView == null) {
                holder = new GridItemViews.ItemViewHolder2();
                convertView = getInflater().inflate(R.layout.pref_item_a, parent, false);
                holder.init(convertView);

                convertView.setTag(holder);
            } else {
                holder = (GridItemViews.ItemViewHolder2) convertView.getTag();
            }

            GroupRelationInfo info = getItem(position);
            // The tag is rebound on every call, so a recycled view always points at its current
            // item.
            if (clickListener != null) {
                holder.itemView.setOnClickListener(clickListener);
                holder.itemView.setTag(info);
            }

            holder.titleView.setText(StringUtils.nonNull(StringUtils.nonNull(info.getName())));

            // The background depends on the row position and keeps the view's existing padding.
            int resId = getItemBackground(position);
            UIAction.setBackgroundKeepPadding(holder.itemView, resId);

            return convertView;
        }

    }
}
