/*
 * Lists provinces for a region and, once the user picks one and completes a follow-up region
 * screen, returns the pick to the caller. onViewCreated reads the arguments and sets the title.
 * onActivityCreated, which runs after it, uses those arguments to build a cache key, shows any
 * cached provinces at once and then queries for updates from the cached timestamp. A tap stores
 * the province and opens the next region screen for a result. When that screen returns OK, this
 * fragment adds the province fields to its data and finishes with it.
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

@FragmentName("SelectProvinceFragment")
public class SelectProvinceFragment extends BaseListFragment<RegionData.Province> {
    private String provinceId;
    private String provinceName;
    private String type;
    private String areaName;
    private String areaId;
    private String messageType;
    /**
     * Province last tapped; kept so onActivityResult can add its JSON to the returned data.
     */
    private RegionData.Province selectedItem;

    private Call<RegionData> request;

    @Override
    protected int getItemLayoutResId() {
        return R.layout.pref_item_a;
    }

    @Override
    protected CharSequence getItemText(RegionData.Province object) {
        return object.getProvince();
    }

    /**
     * Saves id and name before launching, because onActivityResult reads them to build the final
     * result; 4096 is the request code onActivityResult checks for.
     */
    protected void selectItem(RegionData.Province object) {
        selectedItem = object;
        provinceId = String.valueOf(object.getProvinceId());
        provinceName = object.getProvince();
        Intent intent = NormalActivity.createRegionIntent(getActivity(), "2", provinceId, provinceName);
        // The message type is forwarded only when it was given in the arguments, so the next
        // screen gets the same extra this one received.
        if (!StringUtils.isEmpty(messageType)) {
            intent.putExtra("message_type", messageType);
        }
        startActivityForResult(intent, 4096);

    }

    @Override
    public void onResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped, so the adapter is not
        // touched without a host.
        if (!isAdded()) {
            return;
        }

        // Only request id 1792 is treated as the province list; any other response goes to the
        // base class.
        if (response.getRequestInfo().getRequestId() != 1792) {
            super.onResponse(response);
            return;
        }
        RegionData data = (RegionData) response.getData();
        // The list is replaced only on code 1 with a non-empty province list, so a failed or empty
        // reply leaves the cached rows showing.
        if (data != null && data.getCode() == 1) {
            ArrayList<RegionData.Province> provincies = data.getProvinces();
            if (provincies != null && !provincies.isEmpty()) {
                adapter.setData(provincies);
                adapter.notifyDataSetChanged();
            }

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();

        // type and areaId are set in onViewCreated, which runs first, so the cache key reflects
        // the arguments; an empty key skips the cache read.
        String userId = getCurrentUserId();
        long lastId = 0L;
        String key = RegionListLogic.buildRegionKey(userId, areaId, type);
        RegionData cache = null;
        if (!StringUtils.isEmpty(key)) {
            cache = Utility.readCacheFile(getActivity(), userId, key, RegionData.class);
        }
        if (cache != null) {
            // lastId stays 0 when there is no cache or no timestamp, so the query then asks for
            // the full list.
            if (cache.getTs() != null) {
                lastId = cache.getTs();
            }
        }

        ArrayList<RegionData.Province> provincies = null;
        if (cache != null) {
            provincies = cache.getProvinces();
        }
        KeyValueAdapter<RegionData.Province> adapter = getAdapter();
        adapter.setData(provincies);
        adapter.notifyDataSetChanged();
        RegionListLogic logic = new RegionListLogic(getActivity().getApplicationContext());
        // The handle is kept so onDestroy can cancel it; the weak-reference listener delivers the
        // reply to onResponse.
        request = logic.queryProvinceList(userId, type, lastId, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with data for request 4096 is completed here; the returned data is
        // extended with the province id, name and JSON and passed on to this screen's caller.
        if (resultCode == Activity.RESULT_OK && null != data) {
            if (requestCode == 4096) {
                data.putExtra("provice_id", provinceId);
                data.putExtra("provice_name", provinceName);
                data.putExtra("provice", selectedItem.toJsonString());
                setResultAndFinish(data);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops a pending query from finishing after the fragment is gone.
        if (request != null) request.cancel();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView lv = (ListView) parent;
            int headerCount = lv.getHeaderViewsCount();
            // Positions below the header count are header rows, not provinces, so taps on them are
            // ignored.
            if (position - headerCount < 0) {
                return;
            }
        }
        RegionData.Province object = (RegionData.Province) parent.getItemAtPosition(position);
        if (object == null) {
            return;
        }
        selectItem(object);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        type = arguments.getString("type");
        areaName = arguments.getString("area_name");
        // area_id and message_type are read only when present, so a missing key leaves the field
        // null.
        if (arguments.containsKey("area_id")) {
            areaId = arguments.getString("area_id");
        }

        if (arguments.containsKey("message_type")) {
            messageType = arguments.getString("message_type");
        }
        UIAction.setTitleText(this, StringUtils.emptyIfNull(areaName));

    }
}
