/*
 * Lists the areas under a parent region and returns the tapped one to the caller. onCreate reads
 * the type, the parent name and an optional parent id. onActivityCreated first fills the list from
 * cached RegionData keyed by user, parent id and type. It then asks the server for areas, passing
 * the cache's timestamp. onResponse for request 1794 replaces the list only when the server
 * answers with code 1 and a non-empty list. A tap returns the area as JSON in two extras and
 * finishes.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.regionclass.RegionListLogic;
import cn.soldalix.groups.region.model.RegionData;
import cn.soldalix.groups.ui.adapter.KeyValueAdapter;
import cn.soldalix.groups.ui.fragment.BaseListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;

import retrofit2.Call;

/**
 * 选择区
 */
@FragmentName("SelectAreaFragment")
public class SelectAreaFragment extends BaseListFragment<RegionData.Area> {

    /**
     * Parent region id. It stays null when the "area_id" argument is absent.
     */
    private String areaId;
    private String requestType;
    private Call<RegionData> call;
    private RegionData.Area selectedItem;
    /**
     * Parent region's display name. It becomes the title and is prefixed to the chosen area's name
     * in the result.
     */
    private String areaName;

    /**
     * The "area" extra holds the item's JSON before any change. The "text" extra holds it after
     * areaName gets the bare name and the area text gets the parent prefix. For example, parent
     * "X" and area "Y" give "area" with area "Y", and "text" with area "XY" and areaName "Y". The
     * item is the adapter's own object and is changed in place.
     */
    protected void selectArea(RegionData.Area area) {
        Intent intent = new Intent();
        intent.putExtra("area", area.toJsonString());

        area.areaName = area.getArea();
        area.setArea(StringUtils.nullToEmpty(areaName) + area.getArea());
        intent.putExtra("text", area.toJsonString());
        setResultAndFinish(intent);
    }

    @Override
    protected CharSequence getItemText(RegionData.Area item) {
        return item.getArea();
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // A failed or empty response leaves the cached list on screen.
        if (requestId == 1794) {
            RegionData data = (RegionData) response.getData();
            if (data != null && data.getCode() == 1) {
                ArrayList<RegionData.Area> areas = data.getAreas();
                if (areas != null&&!areas.isEmpty()) {
                   KeyValueAdapter<RegionData.Area>adapter=getAdapter();
                   adapter.setData(areas);
                   adapter.notifyDataSetChanged();
                }
            }

        } else {
            super.onResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        String userId = getCurrentUserId();
        String cacheKey = RegionListLogic.buildRegionKey(userId, areaId, requestType);
        RegionData data = null;
        // Stays 0 when there is no cache or the cache has no timestamp. It is sent to
        // queryAreaList with the key parts.
        long ts = 0l;
        ArrayList<RegionData.Area> areas = null;
        // The cache is read only when a non-empty key can be built.
        if (!StringUtils.isEmpty(cacheKey)) {
            data = Utility.readCacheFile(getActivity(), userId, cacheKey, RegionData.class);
        }
        if (data != null) {
            if (data.getTs() != null) {
                ts = data.getTs();
            }
            areas = data.getAreas();
        }

        KeyValueAdapter<RegionData.Area>adapter=getAdapter();
        // The adapter is filled even when areas is null, so the list starts empty until the
        // network answers.
        adapter.setData(areas);
        adapter.notifyDataSetChanged();

        // Kept so onDestroyView can cancel it. The listener is a WeakRefResponseListener around
        // this fragment.
        call = new RegionListLogic(getActivity().getApplicationContext()).queryAreaList(userId, areaId, requestType, ts, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        requestType = bundle.getString("type");
        areaName=bundle.getString("area_name");
        if (bundle.containsKey("area_id")) {
            areaId = bundle.getString("area_id");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on header rows give a negative adjusted position and are ignored.
        if (parent instanceof ListView&&(position-((ListView) parent).getHeaderViewsCount())<0) {
            return;
        }
        selectedItem = (RegionData.Area) parent.getItemAtPosition(position);
        if (selectedItem!=null){
            selectArea(selectedItem);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this,StringUtils.nullToEmpty(areaName));
    }
}
