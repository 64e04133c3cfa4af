/*
 * Lists the cities under a region. A tap either returns the city directly or opens a further
 * region screen for it, depending on "message_type". Loading is cache first: cached RegionData
 * keyed by user, area id and type fills the list. queryCityList is then sent with the cache's
 * timestamp, and request 1793 replaces the list on a successful non-empty answer. Type "1109"
 * returns a built area, "1203" and "1306" return the city JSON, and anything else opens a type "3"
 * region screen. When that screen returns OK, the city JSON is added to its result and passed
 * back.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.regionclass.RegionListLogic;
import cn.soldalix.groups.region.model.RegionData;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.KeyValueAdapter;
import cn.soldalix.groups.ui.fragment.BaseListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;

import retrofit2.Call;

/**
 * 选择城市
 */
@FragmentName("SelectCityFragment")
public class SelectCityFragment extends BaseListFragment<RegionData.City> {

    private String areaName;
    private String areaId;
    private String requestType;
    private Call<RegionData> call;
    /**
     * Last tapped city. onActivityResult reads it again for request 4097 to add the "city" extra.
     */
    private RegionData.City selectedItem;
    /**
     * Chooses what a tap does. Null or unknown values fall through to openCityPicker.
     */
    private String messageType;

    @Override
    protected int getItemLayoutResId() {
        return R.layout.pref_item_a;
    }


    /**
     * Opens the region screen with type "3", the city id as a string and the city name. Its result
     * comes back under code 4097.
     */
    protected void openCityPicker(RegionData.City city) {
        startActivityForResult(NormalActivity.createRegionIntent(getActivity(), "3",String.valueOf(city.getCityId()),city.getCity()),4097);
    }

    @Override
    protected CharSequence getItemText(RegionData.City item) {
        return item.getCity();
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // A failed or empty response leaves the cached list in place.
        if (requestId == 1793) {
            RegionData data = (RegionData) response.getData();
            if (data != null && data.getCode() == 1) {
                ArrayList<RegionData.City> cities = data.getCitys();
                if (cities != null && !cities.isEmpty()) {
                   KeyValueAdapter<RegionData.City>adapter=getAdapter();
                   adapter.setData(cities);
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
        // Stays 0 without a cached timestamp. It is passed to queryCityList with the key parts.
        long ts = 0l;
        ArrayList<RegionData.City> cities = null;
        if (!StringUtils.isEmpty(cacheKey)) {
            data = Utility.readCacheFile(getActivity(), userId, cacheKey, RegionData.class);
        }
        if (data != null) {
            if (data.getTs() != null) {
                ts = data.getTs();
            }
            cities = data.getCitys();
        }
        KeyValueAdapter<RegionData.City>adapter=getAdapter();
        adapter.setData(cities);
        adapter.notifyDataSetChanged();
        // Kept so onDestroyView can cancel it.
        call = new RegionListLogic(getActivity().getApplicationContext()).queryCityList(userId, areaId, requestType, ts, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 4097:
                    // The caller gets the next screen's extras plus the chosen city under "city".
                    data.putExtra("city", selectedItem.toJsonString());
                    setResultAndFinish(data);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // A null bundle is tolerated here, and every field then stays null.
        if (bundle != null) {
            requestType = bundle.getString("type");
            areaName = bundle.getString("area_name");
            if (bundle.containsKey("area_id")) {
                areaId = bundle.getString("area_id");
            }
            if (bundle.containsKey("message_type")) {
                messageType = bundle.getString("message_type");
            }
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
        if (parent instanceof ListView && (position - ((ListView) parent).getHeaderViewsCount()) < 0) {
            return;
        }
        selectedItem = (RegionData.City) parent.getItemAtPosition(position);
        if (selectedItem == null) {
            return;
        }
        // Builds an area named parent name plus city name, carrying the city id. For example,
        // parent "X" and city "Y" give area "XY" in the "text" extra.
        if ("1109".equals(messageType)) {
            RegionData.Area area = new RegionData.Area();
            area.setArea(StringUtils.nullToEmpty(areaName) + selectedItem.getCity());
            area.cityId = selectedItem.getCityId();
            Intent intent = new Intent();
            intent.putExtra("text", area.toJsonString());
            setResultAndFinish(intent);
            return;
        }
        if ("1203".equals(messageType) || "1306".equals(messageType)) {
            Intent intent = new Intent();
            intent.putExtra("text", selectedItem.toJsonString());
            setResultAndFinish(intent);
            return;
        }
        // Every other message type goes one level deeper instead of returning now.
        openCityPicker(selectedItem);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.nullToEmpty(areaName));
    }
}
