/*
 * Shows the dormitory members of the current group as one list split into sections.
 * onActivityCreated asks DormitoryManager for the data using the current user id and group number.
 * onPostActivityCreated first shows any cached copy stored under the same request id and group
 * number. Both paths end in showRooms, which gathers the members of every place, groups them and
 * hands the result to the adapter.
 */
package cn.soldalix.architecture.dormitory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.DormitoryManager;
import cn.soldalix.groups.logic.transport.data.DormitoryData;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SectionAndContentFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.ListGrouper;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 宿舍列表
 */

@FragmentName("DormitoryRoomListFragment")
public class DormitoryRoomListFragment extends SectionAndContentFragment<DormitoryData.DormitoryUser> {
    /**
     * The intent carries no arguments; the group used for the request comes from
     * GroupSessionFacade.
     */
    public static Intent createIntent(Context context) {
        return TitleBarFragment.newNormalIntent(context, DormitoryRoomListFragment.class);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.praxis_rank_item;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, DormitoryData.DormitoryUser item) {
        super.convertItem(holder, item);

        holder.setText(R.id.key, item.name);
        // Rows show only the name and avatar, so the arrow view of the shared rank-item layout is
        // hidden.
        holder.getView(R.id.arrow).setVisibility(View.GONE);
        ImageLoader.loadAvatar(getActivity(), item.avatar, (ImageView) holder.getView(R.id.icon));
    }


    @Override
    public void onContentItemClick(BaseRVHolderWrapper holder, DormitoryData.DormitoryUser item) {
        super.onContentItemClick(holder, item);
        // After the base class handles the click, the clicked row's section_title view is set to
        // that member's floorName.
        holder.setText(R.id.section_title, item.floorName);
    }

    @Override
    protected void handleResponse(Response response) {
        // Request id 36869 is also the id used for the cache lookup in onPostActivityCreated;
        // every other id goes to the base handling.
        switch (response.getRequestInfo().getRequestId()) {
            case 36869:
                DormitoryData t = (DormitoryData) response.getData();
                showRooms(t);
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    /**
     * Flattens members from all places, then groups them so each group starts with a header entry.
     * For example, floor "A" with places "101" and "102" gives two groups, keyed "A101" and
     * "A102".
     */
    private void showRooms(DormitoryData t) {
        List<DormitoryData.DormitoryPlace> dormitoryPlaceList = t.dormitoryPlaceList;

        // With a null-free but empty place list the adapter is not touched, so a cached list shown
        // earlier stays on screen.
        if (Utility.isNotEmpty(dormitoryPlaceList)) {
            List<DormitoryData.DormitoryUser> list = CollectionFactory.newList();
            for (DormitoryData.DormitoryPlace place : dormitoryPlaceList) {
                List<DormitoryData.DormitoryUser> relations = place.relations;
                // Places without members add nothing to the flat list.
                if (Utility.isNotEmpty(relations)) {
                    list.addAll(relations);
                }
            }

            ListGrouper<String, DormitoryData.DormitoryUser> listGrouper = new ListGrouper<>();
            listGrouper.setItems(list);
            listGrouper.setKeyExtractor(new ListGrouper.KeyExtractor<String, DormitoryData.DormitoryUser>() {
                @Override
                public String extractKey(DormitoryData.DormitoryUser source) {
                    // The key joins floor and place names with no separator, so floorName "A" and
                    // placeName "101" give "A101". A null part becomes the text "null" by Java
                    // string concatenation.
                    return source.floorName + source.placeName;
                }
            });

            listGrouper.setGroupFiller(new ListGrouper.GroupFiller<String, DormitoryData.DormitoryUser>() {
                @Override
                public void fill(String key, List<DormitoryData.DormitoryUser> sources, List<DormitoryData.DormitoryUser> destinations) {
                    // 添加标题
                    DormitoryData.DormitoryUser u = new DormitoryData.DormitoryUser();
                    // The header entry carries only the group key in floorName and itemType 1. A
                    // key with two members therefore adds three entries: the header first, then
                    // the members.
                    u.floorName = key;
                    u.itemType = 1;
                    destinations.add(u);
                    destinations.addAll(sources);
                }
            });

            List<DormitoryData.DormitoryUser> dormitoryUsers = listGrouper.group();
            // setNewData replaces whatever the adapter held, including a list shown from the
            // cache.
            adapter.setNewData(dormitoryUsers);

        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        UIAction.setTitleRes(this, R.string.dormitory_title);
        ensureHandler();
        DormitoryManager requestManager = DormitoryManager.create(getActivity());
        requestManager.getUsersListInClass(getCurrentUserId(), GroupSessionFacade.getGroupNumber(), new WeakRefResponseListener(this));
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        // Turns on the base class's error handling for this screen's requests.
        return true;
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // The cache key pairs the same request id, 36869, with the group number sent in the
        // request, so only this group's cached list is shown.
        DormitoryData data = obtainHelper(DormitoryData.class, new String[]{String.valueOf(36869), GroupSessionFacade.getGroupNumber()});
        if (data != null) {
            showRooms(data);
        }
    }
}
