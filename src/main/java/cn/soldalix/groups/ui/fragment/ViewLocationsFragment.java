/*
 * Shows the locations passed in the arguments as markers on a map, with a bubble above the
 * selected one. onCreate copies the argument array and the message fields; onViewCreated sets up
 * the map and registers the load and marker-click callbacks. onActivityCreated calls popFragment,
 * which places one marker per location, stores each location in its marker's extras and writes the
 * marker position back onto the location. When the map finishes loading, the view is fitted to the
 * markers and the first location's bubble is shown. Bubbles are cached per Location and reused,
 * while selectedLocation tracks the one on screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.Location;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 地址查看页面<br>
 * Start this Fragment with arguments:<br>
 * 1) A {@link Location} array(android.os.ParcelableArray) with "locations" key<br>
 * 2) msg_id with string type<br>
 * 3) contact name with string type, just be used as subtitle<br>
 * 4) time with long type <br>
 */
@FragmentName("ViewLocationsFragment")
public class ViewLocationsFragment extends BaseFragment implements View.OnClickListener,
        BaiduMap.OnMapLoadedCallback, BaiduMap.OnMarkerClickListener {

    private MapView mapView;

    private BaiduMap baiduMap;

    private List<Overlay> overlays;

    /**
     * Cache of built bubbles per location; it is filled by createInfoWindow and emptied in
     * onDestroy.
     */
    private HashMap<Location, InfoWindow> infoWindows;

    private Location selectedLocation;

    private Location[] locations;

    private String msgId;
    private String contactName;
    private long time;
    private String messageType;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_locations, container, false);
    }

    /**
     * Subclasses may override this; a null address gives empty text.
     */
    protected CharSequence getLocationTitle(Location location) {
        return StringUtils.emptyIfNull(location.getAddress());
    }

    protected InfoWindow createInfoWindow(Location location) {
        Button button = new Button(getActivity());
        // 设置气泡UI背景
        button.setBackgroundResource(R.drawable.location_tips);
        button.setText(getLocationTitle(location));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_30));
        button.setTextColor(getResources().getColor(R.color.white));

        // The position comes from location.getLatLng(), which popFragment sets, so bubbles only
        // work for locations that already have markers; the last argument is the vertical offset
        // from that point.
        InfoWindow infoWindow = new InfoWindow(button, location.getLatLng(), -47);

        if (infoWindows == null) {
            infoWindows = new HashMap<Location, InfoWindow>();
        }

        // showInfoWindow looks the bubble up again with this same location as the key.
        infoWindows.put(location, infoWindow);

        return infoWindow;
    }

    /**
     * Records the selection first, then reuses a cached bubble or builds one; only one bubble is
     * shown on the map at a time.
     */
    protected void showInfoWindow(Location location) {
        selectedLocation = location;
        InfoWindow infoWindow = null;
        if (infoWindows != null) {
            infoWindow = infoWindows.get(location);
        }
        if (infoWindow == null) {
            infoWindow = createInfoWindow(location);
        }
        baiduMap.showInfoWindow(infoWindow);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 弹出覆盖物
        popFragment();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;

            case R.id.title_right_btn:
                // 进入签到详情页面
                if (!StringUtils.isEmpty(msgId)) {
                    startActivity(NormalActivity.createSignDetailIntent(getActivity(), msgId, contactName, time));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs in onCreate, before createView inflates the layout that holds the MapView.
        MGApp.initMapSdk(getActivity());
        Bundle args = getArguments();
        if (args != null) {
            Parcelable[] locations = args.getParcelableArray("locations");
            Location[] l = null;
            // A null or empty array leaves locations null, so no markers or bubbles appear.
            if (locations != null && locations.length > 0) {
                l = new Location[locations.length];
                int index = 0;
                for (Parcelable p : locations) {
                    // Each element is cast, so any non-Location entry throws a ClassCastException.
                    l[index++] = (Location) p;
                }
            }
            this.locations = l;
            this.msgId = args.getString("msg_id");
            this.contactName = args.getString("contact_name");
            // A missing time defaults to 0.
            this.time = args.getLong("time", 0);
            this.messageType = args.getString("message_type");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the overlays, releases the MapView and drops the cached bubbles; each step is
        // skipped when its object was never created.
        if (baiduMap != null) {
            baiduMap.clear();
        }

        if (mapView != null) {
            mapView.onDestroy();
        }

        if (infoWindows != null) {
            infoWindows.clear();
        }
    }

    @Override
    public void onMapLoaded() {
        // Fitting waits for the map to finish loading, and the first location's bubble is shown
        // only after that.
        fitMapToMarkers();
        final Location[] locations = this.locations;
        if (locations != null && locations.length > 0) {
            showInfoWindow(locations[0]);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker == null) {
            return false;
        }

        Bundle extraInfo = marker.getExtraInfo();
        Location location = null;
        // Reads the location that popFragment stored under the same key.
        if (extraInfo != null && extraInfo.containsKey("location")) {
            location = extraInfo.getParcelable("location");
        }
        // Tapping the marker that is already selected changes nothing; returning true marks the
        // click as handled.
        if (location != null && !location.equals(selectedLocation)) {
            showInfoWindow(location);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.view_locations_title);
        UIAction.setSubTitleText(this, StringUtils.emptyIfNull(contactName));

        mapView = (MapView) view.findViewById(R.id.map);
        baiduMap = mapView.getMap();

        // 地图加载完成回调
        baiduMap.setOnMapLoadedCallback(this);
        // 点击标志回调
        baiduMap.setOnMarkerClickListener(this);

        // Starts at zoom 18 and limits zooming to the range 3 to 19.
        baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(18));
        baiduMap.setMaxAndMinZoomLevel(19, 3);
        baiduMap.setBuildingsEnabled(false);

        // 拖动使能
        baiduMap.getUiSettings().setScrollGesturesEnabled(true);

        // Starts from an empty map; popFragment adds the markers afterwards.
        baiduMap.clear();

        // The sign-detail button appears only when there is a message id and the message type is
        // exactly "1033".
        if (!StringUtils.isEmpty(msgId) && "1033".equals(messageType)) {
            // 设置右上角签到详情按钮
            UIAction.setRightTitleButton(view, R.string.sign_current_day, this);
        }
    }

    /**
     * 弹出覆盖物
     */
    protected void popFragment() {
        // Clears the map and the overlay list so that repeated calls do not stack duplicate
        // markers.
        baiduMap.clear();
        if (overlays != null) {
            overlays.clear();
        }

        // Overridable source of the locations to show; by default it returns the array from the
        // arguments.
        Location[] locations = finishActivity();

        if (locations == null || locations.length < 1) {
            return;
        }

        // A single icon bitmap is shared by every marker.
        final BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.location_arrows);

        for (Location location : locations) {
            // 添加覆盖物
            MarkerOptions ool = new MarkerOptions().position(
                    new LatLng(location.getLatitude(), location.getLongitude())).icon(
                    bitmap);

            // Stores the marker position on the location, which createInfoWindow later uses to
            // place the bubble.
            location.setLatLng(ool.getPosition());

            Marker marker = (Marker) baiduMap.addOverlay(ool);

            if (overlays == null) {
                // Sized to the number of locations on the first marker added.
                overlays = new ArrayList<Overlay>(locations.length);
            }
            overlays.add(marker);

            // The location travels with its marker so that onMarkerClick can recover it.
            Bundle b = new Bundle(1);
            b.putParcelable("location", location);
            marker.setExtraInfo(b);
        }
    }

    /**
     * @return 可以弹出的地址信息
     */
    protected Location[] finishActivity() {
        return locations;
    }

    /**
     * 适配地图到覆盖物上
     */
    protected void fitMapToMarkers() {
        // Does nothing when there is no map or no markers yet.
        if (baiduMap == null) {
            return;
        }

        if (overlays == null || overlays.isEmpty()) {
            return;
        }

        // A single marker centres the map on it and keeps the current zoom.
        if (overlays.size() == 1) {
            Marker overlay = (Marker) overlays.get(0);
            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(overlay.getPosition()));
            return;
        }

        // 缩放地图
        if (overlays != null && overlays.size() > 1) {
            // With two or more markers, a bounds box is built from every marker's position and the
            // map is zoomed to show them all.
            final LatLngBounds.Builder llbb = new LatLngBounds.Builder();
            for (Overlay overlay : overlays) {
                if (overlay instanceof Marker) {
                    llbb.include(((Marker) overlay).getPosition());
                }
            }

            baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(llbb.build()));
        }
    }
}
