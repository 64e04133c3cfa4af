/*
 * Shows one school's rooms as a list grouped by floor name, with a section header row before each
 * floor. Rows are first built from the JSON passed in the "text" argument. They are rebuilt when a
 * school-list response arrives, using the entry whose cId equals this page's placeId argument.
 * Tapping a room opens the dormitory attendance screen when the action type is 1, and the
 * persons-in-dormitory screen otherwise. When the persons screen returns, the school list is
 * requested again.
 */
package cn.soldalix.architecture.dormitory;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.DormitoryManager;
import cn.soldalix.groups.logic.transport.data.DormitoryData;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.SectionAndContentFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ListGrouper;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.List;

@FragmentName("DormitoryDetailFragment")
public class DormitoryDetailFragment extends SectionAndContentFragment<DormitoryData.DormitoryPlace> {

    /**
     * Action type, where 1 sends room taps to attendance and any other value sends them to the
     * persons screen.
     */
    @SimpleAutowire("action_type")
    int type;

    /**
     * Holds the school entry's cId passed to newInstance; handleResponse uses it to find this
     * page's school in a fresh school list.
     */
    @SimpleAutowire("placeId")
    Integer cId;

    @SimpleAutowire("text")
    String text;

    private DormitoryManager requestManager;

    /**
     * The bundle keys match the autowired field names, so json, cid and type reach text, cId and
     * type.
     */
    public static DormitoryDetailFragment newInstance(String json, int cid, int type) {
        Bundle args = new Bundle();
        args.putString("text", json);
        args.putInt("placeId", cid);
        args.putInt("action_type", type);
        DormitoryDetailFragment fragment = new DormitoryDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_a;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holderWrapper, DormitoryData.DormitoryPlace item) {
        // Room rows show the dom_fmt text built from name and floorNum, with the count in the
        // value column.
        holderWrapper.setText(R.id.key, getString(R.string.dom_fmt, item.name, item.floorNum));
        holderWrapper.setText(R.id.value, String.valueOf(item.count));
    }

    @Override
    public void convertSection(BaseRVHolderWrapper holderWrapper, DormitoryData.DormitoryPlace item) {
        // Section rows show only name, which for headers is the floor name set in showPlaces.
        holderWrapper.setText(R.id.section_title, item.name);
    }

    /**
     * Groups rooms by floorName. For example, rooms on floor "1F" become a header named "1F"
     * followed by those rooms. A null list leaves the adapter unchanged.
     */
    protected void showPlaces(List<DormitoryData.DormitoryPlace> items) {
        if (items != null) {
            ListGrouper<String, DormitoryData.DormitoryPlace> grouper = new ListGrouper<>();
            grouper.setItems(items);
            grouper.setKeyExtractor(new ListGrouper.KeyExtractor<String, DormitoryData.DormitoryPlace>() {
                @Override
                public String extractKey(DormitoryData.DormitoryPlace item) {
                    return item.floorName;
                }
            });

            // each floor gets a section header followed by its rooms
            grouper.setGroupFiller(new ListGrouper.GroupFiller<String, DormitoryData.DormitoryPlace>() {
                @Override
                public void fill(String s, List<DormitoryData.DormitoryPlace> all, List<DormitoryData.DormitoryPlace> filter) {
                    DormitoryData.DormitoryPlace header = new DormitoryData.DormitoryPlace();
                    // itemType 1 marks a header; room rows keep a null itemType, which onItemClick
                    // relies on to ignore header taps.
                    header.itemType = 1;
                    header.name = s;
                    filter.add(header);
                    filter.addAll(all);
                }
            });
            List<DormitoryData.DormitoryPlace> list = grouper.group();
            adapter.setNewData(list);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            case 36865: {
                dismissProgress();
                DormitoryData data = (DormitoryData) response.getData();
                // Only the first entry whose cId matches is used. With no match, or an empty list,
                // the current rows stay.
                List<DormitoryData.DormitoryPlace> list = data.dormitoryPlaceList;
                if (Utility.isNotEmpty(list)) {
                    for (DormitoryData.DormitoryPlace item : list) {
                        if (cId != null && cId.equals(item.cId)) {
                            showPlaces(item.placeList);
                            break;
                        }
                    }
                }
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

        // The rooms arrive as serialized text from the pager that created this page.
        List<DormitoryData.DormitoryPlace> places = Utility.parseArrayList(text, DormitoryData.DormitoryPlace.class);
        showPlaces(places);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        DormitoryData.DormitoryPlace place = (DormitoryData.DormitoryPlace) adapter.getItem(position);
        // Header rows have itemType set and do nothing when tapped.
        if (place.itemType == null) {
            final Integer placeId = place.id;
            final String floorName = place.floorName;
            final String name = place.name;
            final int type_ = this.type;
            FragmentActivity activity = getActivity();
            Integer cid = place.cid;
            Integer schoolId = place.schoolId;
            if (1 == type_) {
                startActivity(DormitoryAttendanceFragment.newIntent(activity, cid, schoolId,
                        placeId, floorName, name));
            } else {
                Intent intent = PersonsInDormitoryFragment.createIntent(activity, cid, schoolId,
                        placeId, floorName, name);
                BaseFragment.ResultCallback callback = new BaseFragment.ResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        // The manager is created on first use with the application context.
                        if (requestManager == null) {
                            requestManager = DormitoryManager.create(
                                    getActivity().getApplicationContext());
                        }
                        ensureHandler();
                        showLoadingWithId(R.string.please_wait, true);
                        // The school list is requested with the session parent id, and its
                        // response is routed back into this page's handleResponse.
                        requestManager.getSchoolList(getCurrentUserId(),
                                GroupSessionFacade.getParentId(), new WeakRefResponseListener(DormitoryDetailFragment.this));
                    }
                };
                startActivityWithCallback(intent, 1111, callback);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Utility.hideTitleBar(view, getActivity());
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }
}
