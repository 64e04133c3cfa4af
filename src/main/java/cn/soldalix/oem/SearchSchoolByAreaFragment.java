/*
 * Lets the user find schools by choosing a city and typing part of a name. The city comes from one
 * of two sources: the region picker, or a location fix, whose city name is looked up as an area id
 * (reply 1795). Either one sets selectedArea. Typing in the search field or tapping the arrow
 * calls searchSchools. searchSchools sends the city id and the name (reply 366), and the reply
 * replaces the adapter's list. Tapping a school opens the intent from buildSchoolIntent, and when
 * that activity returns, this screen finishes with a result.
 */
package cn.soldalix.oem;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.regionclass.RegionListLogic;
import cn.soldalix.groups.region.model.RegionData;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.location.LocationData;
import cn.soldalix.groups.logic.location.LocationHelper;
import cn.soldalix.groups.logic.location.LocationInfoCallback;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 根据地区搜索学校
 */
@FragmentName("SearchSchoolByAreaFragment")
public class SearchSchoolByAreaFragment extends KvRecycleViewFragment<GroupResp.PesSchool> implements LocationInfoCallback {

    /**
     * selectedArea stays null until the location lookup or the picker fills it; only its cityId is
     * sent in searches.
     */
    private RegionData.Area selectedArea;
    private LocationHelper locationHelper;

    private TextView areaText;

    private GroupManager dataManager;

    /**
     * Created lazily with the application context and reused for every search.
     */
    private GroupManager getDataManager() {
        if (dataManager == null) {
            dataManager = GroupManager.newInstance(getActivity().getApplicationContext());
        }
        return dataManager;
    }

    private void searchSchools(String text) {
        Map<String, String> params = new HashMap<>(2);
        // selectedArea must be non-null here; both callers return first when validateInput reports
        // true for it.
        params.put("areaId", String.valueOf(selectedArea.cityId));

        // Empty text sends no request, so clearing the field leaves the earlier results on screen.
        if(StringUtils.isNotEmpty(text)) {
            params.put("name", text);
            getDataManager().queryGroupByKeywords(params, getWeakListener());
        }
    }
    protected EditText searchInput;

    /**
     * Hook that runs on every 366 reply before its result is checked; it does nothing by default.
     */
    protected void onSchoolsLoaded() {

    }

    protected Intent buildSchoolIntent(GroupResp.PesSchool school) {
        throw null;
    }

    protected void initRequest() {
        locationHelper = new LocationHelper(getActivity(), false, this);
        // The listener is registered before start, so the first fix reaches onLocationData.
        locationHelper.registerListener();
        locationHelper.start();
    }

    @Override
    public void onLocationData(int id, LocationData data) {
        // Without location data, only a toast is shown; selectedArea is left unchanged.
        if(data == null) {
            showShortToast(R.string.get_local_error);
            return;
        }

        String province = data.getProvince();
        String city = data.getCity();

        // emptyIfNull keeps a missing part from showing as "null". For example, a null province
        // with city X shows just "X".
        areaText.setText(StringUtils.emptyIfNull(province) + StringUtils.emptyIfNull(city));

        RegionListLogic regionListLogic = new RegionListLogic(getActivity().getApplicationContext());
        // The area id for the city name comes back in onResponse as request 1795.
        regionListLogic.queryAreaId("city", city, "VXiao", getWeakListener());
    }

    @Override
    public void convertItem(BaseRVHolderWrapper wrapper, GroupResp.PesSchool item) {
        super.convertItem(wrapper, item);
        wrapper.setText(R.id.key, item.name);
        wrapper.setText(R.id.value, item.getAreaName());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);

        // In the code shown, location tracking is started from this callback.
        initRequest();
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();

        switch (requestId) {
            case 366:
                GroupResp resp = (GroupResp) response.getData();
                onSchoolsLoaded();
                // A null reply or a code other than 1 goes to handleError, and the list keeps its
                // old data.
                if (resp == null || resp.getCode() != 1) {
                    handleError(response);
                } else {
                    List<GroupResp.PesSchool> list = resp.schools;
                    adapter.setNewData(list);
                }
                break;
            case 1795:
                RegionData respAreaId = (RegionData) response.getData();
                // An unreadable or failed lookup leaves selectedArea as it was, even though the
                // area text already shows the located name.
                if (respAreaId == null || respAreaId.getCode() != 1) {
                    return;
                }

                // A missing or zero area id is also ignored.
                if(respAreaId.getAreaId() == null || respAreaId.getAreaId() == 0) {
                    return;
                }

                // Replaces any earlier selection with an Area that carries only the city id.
                selectedArea = new RegionData.Area();
                selectedArea.setCityId(respAreaId.getAreaId());
                break;
            default:
                super.onResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showKeyboard(searchInput);
        PermissionManager permissionManager = PermissionManager.getInstance();
        // If the permission request is cancelled, the PermissionManager is told to finish the
        // screen.
        permissionManager.setFinishOnCancel(true);
        permissionManager.requestPermissionsFragment(this, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.area_item) {
            Intent intent = NormalActivity.newRegionPickerIntent(getActivity(), "1",
                    null, getString(R.string.select_province));
            intent.putExtra("message_type", "1109");
            // The picked area comes back as text in the "text" extra and is parsed by Area.parse;
            // if parsing gives null, the label is cleared.
            startActivityWithCallback(intent, 4097, new ResultCallback() {

                @Override
                public void onResult(int resultCode, int requestCode, Intent data) {
                    String pickedArea = data.getStringExtra("text");
                    if (StringUtils.isEmpty(pickedArea)) {
                        return;
                    }
                    selectedArea = RegionData.Area.parse(pickedArea);
                    areaText.setText(selectedArea == null ? "" : StringUtils.emptyIfNull(selectedArea.getArea()));
                }
            });
        } else if (R.id.arrow == id) {
            // The arrow requires an area first. An empty name then calls validateInput only to
            // show its hint message, and the method returns either way.
            if (validateInput(selectedArea, 1,
                    R.string.publish_expenditure_city)) {
                return;
            }

            String name = searchInput.getText().toString();
            if (StringUtils.isEmpty(name)) {
                validateInput(name, 0,
                        R.string.publish_model_essay_key_word);
                return;
            }
            searchSchools(name);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // locationHelper is null unless initRequest ran, so the check avoids releasing something
        // that was never created.
        if(locationHelper != null) {
            locationHelper.release();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        GroupResp.PesSchool school = (GroupResp.PesSchool) adapter.getItem(position);

        Intent intent = buildSchoolIntent(school);

        // Whatever result the school screen returns, this screen finishes with createResultIntent.
        startActivityWithCallback(intent, 0xc000, new ResultCallback() {
            @Override
            public void onResult(int resultCode, int requestCode, Intent data) {
                setResultAndFinish(createResultIntent());
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.school_name_hint);
        View header = addHeader(R.layout.search_school_by_area_header);

        // The area row is bound with this fragment as its click listener, so taps reach onClick as
        // area_item.
        areaText = UIAction.bindRequiredValueItem(header, R.id.area_item, R.string.publish_expenditure_city, this, false);

        View searchBar = header.findViewById(R.id.search_school_item);
        searchBar.findViewById(R.id.key).setVisibility(View.GONE);
        searchInput = (EditText) searchBar.findViewById(R.id.value);
        searchInput.setGravity(Gravity.LEFT);
        searchInput.setHint(R.string.school_name_hint);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = s.toString();

                if (validateInput(selectedArea, 1,
                        R.string.publish_expenditure_city)) {
                    return;
                }

                searchSchools(name);
            }
        });

        ImageView arrow = (ImageView) searchBar.findViewById(R.id.arrow);
        arrow.setImageResource(R.drawable.ic_search_bar_search);
        // The arrow reuses onClick with id arrow to search right away.
        arrow.setOnClickListener(this);
    }
}
