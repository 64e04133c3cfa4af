/*
 * Shows a group's header plus a list of its apps, each row with up to three title/value cells.
 * onActivityCreated copies the group fields from the injected entity, adds the header and requests
 * the app summaries. handleResponse feeds response 342 into both the summaries field and the
 * adapter. A row tap is routed by the summary's type to a collection, notes or album screen, a
 * group list, or a message search. Header taps open a group screen chosen by group type, or a
 * search.
 */
package cn.soldalix.architecture.comm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.architecture.crm.GroupListFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.AppSummaryResp;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.SimpleAdapter;
import cn.soldalix.groups.ui.base.RecyclerViewFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.List;

@FragmentName("SearchInGroupNewStyleFragment")
public class SearchInGroupNewStyleFragment extends RecyclerViewFragment {

    /**
     * Both lifecycle methods read this without a null check, so it must be injected before the
     * view is created.
     */
    @SimpleAutowire("text")
    ParameterEntity mEntity;

    private String groupId;
    private String groupNumber;
    private String groupType;
    private String groupName;
    private boolean isAdmin;

    private LinearLayout headerView;

    private boolean groupOnline;

    /**
     * 群的应用列表
     */
    private List<AppSummaryResp.AppSummary> summaries;

    /**
     * 应用概要适配器
     */
    private SimpleAdapter<AppSummaryResp.AppSummary> summaryAdapter = new SimpleAdapter<AppSummaryResp.AppSummary>(R.layout.new_style_search_item, null) {

        // Caches one SummaryHolder per cell on the row view, keyed by the cell id, so findViewById
        // runs only the first time a recycled row view is bound.
        private SummaryHolder getSummaryHolder(View v, BaseRVHolderWrapper holder , int resId) {
            SummaryHolder summaryHolder = (SummaryHolder) v.getTag(resId);
            if (summaryHolder == null) {
                summaryHolder = new SummaryHolder(holder.getView(resId));
                v.setTag(resId, summaryHolder);
            }
            return summaryHolder;
        }

        @Override
        protected void convert(BaseRVHolderWrapper holder, AppSummaryResp.AppSummary item) {
            super.convert(holder, item);
            View itemView = holder.itemView;
            SummaryHolder leftHolder = getSummaryHolder(itemView, holder, R.id.item_left);
            SummaryHolder centerHolder = getSummaryHolder(itemView, holder, R.id.item_center);
            SummaryHolder rightHolder = getSummaryHolder(itemView, holder, R.id.item_right);

            holder.setText(R.id.app_name, item.name);
            List<AppSummaryResp.AppSummary.AppSummaryItem> items = item.summarys;
            int size = items.size();
            // The right cell shows only when there are exactly 3 entries. Example: 2 entries fill
            // left and center and hide right.
            holder.setGone(R.id.item_right, size == 3);
            int i = 0;
            for (AppSummaryResp.AppSummary.AppSummaryItem summaryItem : items) {
                SummaryHolder summaryHolder;
                // Entries go to left, center and right by index; a fourth or later entry is
                // written into the right cell, overwriting the third.
                if (i == 0) {
                    summaryHolder = leftHolder;
                } else if (i == 1) {
                    summaryHolder = centerHolder;
                } else {
                    summaryHolder = rightHolder;
                }
                summaryHolder.titleView.setText(StringUtils.nullToEmpty(summaryItem.title));
                summaryHolder.countView.setText(StringUtils.nullToEmpty(summaryItem.value));
                i++;
            }
            setItemBackground(R.id.item_left, holder, item);
            setItemBackground(R.id.item_center, holder, item);
            setItemBackground(R.id.item_right, holder, item);


        }

        // Types -1, -2 and -3 get a fixed light tint and others use the server color; a null or
        // empty color leaves the background as is. The cell background must be a GradientDrawable,
        // and Color.parseColor throws IllegalArgumentException on a malformed string.
        private void setItemBackground(int id, BaseRVHolderWrapper holder, AppSummaryResp.AppSummary item) {
            String backGroundColor = item.backGroundColor;
            if ("-1".equals(item.type) || "-3".equals(item.type) || "-2".equals(item.type)) {
                backGroundColor = "#fffef2f0";
            }
            backGroundColor = StringUtils.nullToEmpty(backGroundColor);
            if (backGroundColor.isEmpty()) {
                return;
            }
            View view = holder.getView(id);
            GradientDrawable drawable = (GradientDrawable) view.getBackground();
            drawable.setColor(Color.parseColor(backGroundColor));

        }
    };

    /**
     * The entity is injected into the intent and read back through mEntity.
     */
    public static Intent createIntent(Context context, ParameterEntity parameterEntity) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SearchInGroupNewStyleFragment.class);
        ArgumentInjector.injectIntent(intent, SearchInGroupNewStyleFragment.class, parameterEntity);
        return intent;
    }

    private BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            // Types -1, -3 and 1046 open dedicated screens and return at once; every other type
            // falls through to a search.
            AppSummaryResp.AppSummary summary = summaries.get(position);
            String type = summary.type;
            String title = summary.name;
            Intent intent;
            if ("-1".equals(type)) {
                intent = NormalActivity.newGroupCollectionIntent(getActivity(), groupId, groupNumber, groupName, groupType, groupOnline);
                startActivity(intent);
                return;
            } else if ("-3".equals(type)) {
                if ("5".equals(groupType)) {
                    intent = NormalActivity.newFamilyGroupNotesIntent(getActivity(), groupId, groupNumber, groupType, groupName);
                } else {
                    intent = NormalActivity.newGroupNotesIntent(getActivity(), groupId, groupNumber, groupName, groupType);
                }
                intent.putExtra("group_online", groupOnline);
                startActivity(intent);
                return;
            } else if ("1046".equals(type)) {
                startActivity(NormalActivity.newGroupAlbumIntent(getActivity(), groupId, groupNumber, groupName, groupType));
                return;
            }

            SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
            // Online course codes search category 12 under the app name; everything else uses
            // category 2.
            if (Utility.isOnlineCourseCode(type)) {
                params.setCategory(12);
                params.setTitle(title);
            } else {
                params.setCategory(2);
            }
            // Three types are searched under a different message type code; every other type is
            // searched under itself.
            if ("1212".equals(type))
            {
                params.setMessageType("121201");
            }
            else if ("1049".equals(type))
            {
                params.setMessageType("104901");
            }
            else if ("1216".equals(type))
            {
                params.setMessageType("121601");
            }
            else
            {
                params.setMessageType(type);
            }
            // In groups of type 5, every type except 1011 and 1216 opens the group list instead of
            // the search, and the search options built above go unused.
            if ("5".equals(groupType) && !"1011".equals(type) && !"1216".equals(type)) {
                ParameterEntity parameterEntity = new ParameterEntity.ParameterEntityBuilder().setGroupId(groupId).setGroupNumber(groupNumber).setGroupName(groupName).setGroupType(groupType).setAdmin(isAdmin).setType(type).setTitle(title).build();
                intent = GroupListFragment.createIntent(getActivity(), parameterEntity);
            } else {
                intent = SearchMessage.createOptionsIntent(getActivity(), params);
            }



            startActivity(intent);
        }
    };

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 342:
                // 应用列表
                dismissProgress();
                AppSummaryResp summary = (AppSummaryResp) response.getData();
                // A null body or any code other than 1 shows the server message and leaves the
                // current list unchanged.
                if (summary == null || summary.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                summaries = summary.appSummarys;
                summaryAdapter.setNewData(summaries);
                if(Utility.isEmpty(summaries)) {
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fields are copied here; onViewCreated, which the fragment lifecycle runs first,
        // reads mEntity directly.
        groupType = mEntity.groupType;
        groupId = mEntity.groupId;
        groupNumber = mEntity.groupNumber;
        groupName = mEntity.groupName;
        // Inflated against recyclerView (set up in onViewCreated) without attaching, so the header
        // gets the right layout params.
        headerView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.group_header_view, recyclerView, false);
        headerView.findViewById(R.id.user_avatar).setOnClickListener(this);
        summaryAdapter.addHeaderView(headerView);

        summaryAdapter.setOnItemClickListener(itemClickListener);
        showProgress();
        // The result arrives in handleResponse, and the weak listener lets the fragment be
        // collected while the request is pending.
        new GroupManager(getActivity().getApplicationContext()).getAppsSummarys(getCurrentUserId(), groupNumber, new WeakRefResponseListener(this));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setAdapter(summaryAdapter);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        UIAction.setTitleText(this, StringUtils.nullToEmpty(mEntity.groupName));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent;
        // Avatar taps route by group type: 12, 13, 14 and 20 open members, 16 the friend group, 5
        // the family group, 8, 9 and 10 org info, and any other type the general group info.
        if (id == R.id.user_avatar) {
            if ("12".equals(groupType)
                    || "13".equals(groupType)
                    || "14".equals(groupType)
                    || "20".equals(groupType)) {
                intent = NormalActivity.newGroupMembersIntent(getActivity(), groupId, groupNumber, groupType);
            } else if ("16".equals(groupType)) {
                intent = NormalActivity.newFriendGroupIntent(getActivity(), groupId, groupNumber);
            }else if ("5".equals(groupType)){
                intent = NormalActivity.newFamilyGroupIntent(getActivity(), groupId,groupName);
            } else if (!"10".equals(groupType)
                    && !"9".equals(groupType)
                    && !"8".equals(groupType)) {
                intent = NormalActivity.newGroupInfoIntent(getActivity(), groupId, groupNumber);
                intent.putExtra("group_online",groupOnline);
            } else
            {
                intent = NormalActivity.newOrgGroupInfoIntent(getActivity(), groupId, groupNumber);
            }
        } else if (id == R.id.text) {
            SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType,
                    groupName);
            // Category 0 with the group name as class id opens a general search inside this group.
            params.setCategory(0);
            params.setClassId(groupName);
            intent = SearchMessage.createIntentWithOptions(getActivity(), params);
        } else {
            super.onClick(v);
            return;
        }
        startActivity(intent);
    }

    /**
     * Holds one cell's title and value views so convert can set them without repeated lookups.
     */
    private class SummaryHolder{

        public TextView titleView;
        public TextView countView;

        public  SummaryHolder(View itemView) {
            titleView = (TextView) itemView.findViewById(R.id.title);
            countView = (TextView) itemView.findViewById(R.id.left_count);

        }
    }
}
