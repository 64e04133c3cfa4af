/*
 * Shows a school's association list, or the course list when the category is "23", and adds a
 * search bar header that filters the loaded list by name. onCreate reads the category from the
 * arguments. onPostActivityCreated first shows any cached GroupResp for this school and category,
 * then loadData requests fresh data, and a response with id 357 replaces the list. mGroups holds
 * the full list and mSearchResult the filtered matches; the adapter is pointed at one or the
 * other, and clearing the search points it back at mGroups.
 */
package cn.soldalix.architecture.comm;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 查看学校的社团信息列表，支持按名称搜索
 */
@FragmentName("ViewAssociationInfoFragment")
public class AssociationInfoFragment extends BaseViewInfoFragment implements SearchBar.SearchListener {

    // 类别
    private String categoryType;

    /**
     * Full list from the last shown response; searching filters against it and clearing the search
     * shows it again.
     */
    private List<GroupInfo> mGroups;

    // 搜索结果
    private List<GroupInfo> mSearchResult;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // getArguments() must not be null here; "category_type" drives the title, the request
        // parameters and the cache key.
        categoryType = b.getString("category_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header's search bar reports to this fragment through onSearchCleared and
        // onSearchTextChanged.
        View header = addHeader(R.layout.search_bar_with_summary);
        SearchBar searchBar = (SearchBar) header.findViewById(R.id.search_bar);
        searchBar.setOnSearchListener(this);
    }

    @Override
    public int getTitleResId() {
        // 课程
        if ("23".equals(categoryType)) {
            // Only the exact string "23" gets the course title; any other value, null included,
            // falls through to the association title.
            return R.string.course_title;
        }
        return R.string.association;
    }

    @Override
    @NonNull
    protected String getRequestType() {
        return null;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.org_arch_item;
    }

    @Override
    protected void loadData() {
        Map<String, String> map = CollectionFactory.newMap(3);
        // mParentId from the base fragment is sent as the school id.
        map.put("schoolId", mParentId);
        map.put("type", categoryType);
        // For "23" the request carries two parameters; any other category also sends
        // isElectiveClass, set to the category value itself, for three.
        if (!"23".equals(categoryType)) {
            map.put("isElectiveClass", categoryType);
        }
        infoLoader.getGroupInfoByType(map, getCurrentUserId(), getWeakListener());
    }

    @Override
    public void onResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            // 社团列表
            case 357:
                // 357 is the request id this fragment handles itself; every other response goes to
                // the base class.
                showGroups((GroupResp) response.getData());
                break;
            default:
                super.onResponse(response);
                break;
        }

    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // The cache is keyed by parent id and category, so a hit fills the list before the network
        // response arrives.
        GroupResp groupResp = obtainHelper(GroupResp.class, mParentId, categoryType);
        if (groupResp != null) {
            showGroups(groupResp);
        }
    }

    private void showGroups(GroupResp res) {
        // The adapter receives the same list instance that is kept as mGroups.
        mGroups = res.getGroups();
        adapter.setNewData(mGroups);
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, GroupInfo info) {
        ImageView imageView = holder.getView(R.id.icon_wrapper);
        String url = info.getLogo();
        // mGroupType comes from the base fragment and is passed along with the logo URL.
        UIAction.loadClassCover(getActivity(), imageView, url, mGroupType);
        holder.setText(R.id.mobile_num, info.getName());
        holder.setText(R.id.remark, info.remark);
    }

    @Override
    public void onSearchCleared(SearchBar bar) {
        adapter.setNewData(mGroups);
    }

    @Override
    public void onSearchTextChanged(SearchBar bar, String keyWork) {
        // Nothing is filtered until a non-empty list has loaded; the adapter keeps what it shows.
        if (Utility.isEmpty(mGroups)) {
            return;
        }
        // One buffer is reused and cleared on every keystroke, so the adapter only sees the
        // current matches.
        if (mSearchResult == null) {
            mSearchResult = new ArrayList<>();
        }
        mSearchResult.clear();
        for (GroupBaseInfo info : mGroups) {
            // Case-sensitive substring test: "Art" matches "Art Club" but not "art club", and an
            // empty keyword matches every group.
            if (info.getName().contains(keyWork)) {
                mSearchResult.add((GroupInfo) info);
            }
        }
        adapter.setNewData(mSearchResult);
    }
}
