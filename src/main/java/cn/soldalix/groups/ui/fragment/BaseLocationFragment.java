/*
 * Shows a position on a Baidu map, either a point passed in the arguments or a fix from a location
 * helper, and can return the chosen point to the caller. onCreate initialises the map SDK and
 * copies longitude, latitude, address, title and need_locate from the arguments into a shared
 * Position. onActivityCreated requests location permissions. initMap sets the zoom limits, clears
 * the map, and then either starts locating or shows the stored position. Each fix arrives in
 * onLocationData, overwrites the shared position and draws a marker with a name bubble. The OK
 * button returns that point, and the map view and locator follow the pause, resume and
 * destroy-view lifecycle.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.location.LocationData;
import cn.soldalix.groups.logic.location.LocationHelper;
import cn.soldalix.groups.logic.location.LocationInfoCallback;
import cn.soldalix.groups.logic.transport.data.Position;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.List;

/**
 * 基本位置信息显示(采用百度api)
 */
@FragmentName("BaseLocationFragment")
public class BaseLocationFragment extends BaseFragment implements View.OnClickListener, LocationInfoCallback{

    /**
     * mapView is assigned in onViewCreated, but baiduMap is set only in initMap, so showLocation
     * needs initMap to have run first.
     */
    protected MapView mapView;
    protected BaiduMap baiduMap;

    private View loadingView;

    /**
     * Created lazily by locate, locateOrShow or onResume with this fragment as the callback, and
     * released in onDestroyView.
     */
    protected LocationHelper locator;
    /**
     * Created in onCreate and never reassigned, so it is non-null afterwards; it is filled from
     * the arguments and overwritten by each successful fix.
     */
    protected Position position;

    protected Position finishActivity() {
        return position;
    }

    private String title;

    /**
     * Defaults to true. When the arguments turn it off, onResume does not locate, the OK button is
     * not shown, and initMap shows the given position instead.
     */
    private boolean needLocate = true;

    /**
     * The loading view is made visible before starting, and showLocation or a failed fix hides it
     * again.
     */
    protected void locate() {
        if (locator == null) {

            locator = new LocationHelper(getActivity(), false, this);
            locator.registerListener();
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        locator.start();
    }

    /**
     * Layout used by createView; a subclass can override it to inflate a different layout.
     */
    protected int popFragment() {
        return R.layout.location_base;
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(popFragment(), container, false);
    }

    /**
     * @param code 返回码
     * @param data 返回数据
     */
    @Override
    public void onLocationData(int code, LocationData data) {
        // Any code other than 1 counts as a failure. The position keeps its previous values and
        // the loading view is hidden.
        if (code != 1) {
            showShortToast(R.string.location_locate_err);
            dismissProgress();
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            return;
        }

        // The coordinates are stored as strings, so showLocation and onClick parse them back with
        // Double.parseDouble.
        position.setLatitude(String.valueOf(data.getLatitude()));
        position.setLongitude(String.valueOf(data.getLongitude()));
        position.setName(data.getAddress());
        showLocation(position);
    }

    protected void showLocation(Position p) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // Both coordinates must be set. If the arguments carried only an address and locating is
        // off, parseDouble receives null and throws.
        double latitude = Double.parseDouble(p.getLatitude());
        double longitude = Double.parseDouble(p.getLongitude());
        LatLng center = new LatLng(latitude, longitude);
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(center);
        // Only the centre changes here; the zoom level set in initMap is kept.
        baiduMap.setMapStatus(u);
        BitmapDescriptor bit = BitmapDescriptorFactory.fromResource(R.drawable.location_arrows);
        MarkerOptions mo = new MarkerOptions().position(center).icon(bit);

        // A new marker is added on every call, and only initMap clears the map.
        baiduMap.addOverlay(mo);
        //气泡
        Button buttonTip = new Button(getActivity().getApplicationContext());
        buttonTip.setBackgroundResource(R.drawable.location_tips);
        buttonTip.setText(p.getName());
        buttonTip.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.ts_30));
        buttonTip.setTextColor(getResources().getColor(R.color.white));
        InfoWindow mInfoWindow = new InfoWindow(buttonTip, center, -47);

        baiduMap.showInfoWindow(mInfoWindow);
    }

    protected void locateOrShow(boolean isLocation, Position p) {
        Context context = getActivity().getApplicationContext();
        // position is non-null after onCreate, so in practice the isLocation flag decides between
        // locating and showing.
        if (isLocation || p == null) {
            if (locator == null) {
                locator = new LocationHelper(context, false, this);
                locator.registerListener();
            }
            locator.start();
        } else {
            showLocation(p);
        }
    }

    // 6.0以上系统权限回调
    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissions) {
        // The map is still set up when permission is denied; with needLocate on, initMap still
        // starts the locator.
        super.onPermissionsDenied(requestCode, permissions);
        initMap();
    }

    protected void hideKeyboard() {
        KeyboardUtils.hideSoftInput(getActivity(), getView());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PermissionManager manager = PermissionManager.getInstance();
        manager.setFinishOnCancel(true);
        manager.requestPermissionsFragment(this,
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    @Override
    public void onClick(View v) {

        int vId = v.getId();
        // The keyboard is hidden on every click before the view id is checked.
        hideKeyboard();

        if (vId == R.id.title_left_img_btn) {
            getActivity().onBackPressed();

        } else {
            if (vId == R.id.title_right_img_btn) {
                // Nothing is returned until the position has a non-empty name, for example before
                // the first fix when no address was passed in.
                if (this.position == null) {
                    return;
                }

                final String name = this.position.getName();
                if (StringUtils.isEmpty(name)) {
                    return;
                }

                Intent result = new Intent();
                // These extras use the same keys and types that onCreate reads, so the result can
                // be passed as arguments to another instance.
                result.putExtra("longitude", Double.parseDouble(this.position.getLongitude()));
                result.putExtra("latitude", Double.parseDouble(this.position.getLatitude()));
                result.putExtra("address", name);

                setResultAndFinish(result);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs before the view is created, so the SDK is initialised before createView
        // inflates the MapView.
        MGApp.initMapSdk(getActivity());

        position = new Position();
        Bundle data = getArguments();
        // Without arguments the position stays empty, the title stays null, and needLocate keeps
        // its default of true.
        if (data == null) {
            return;
        }
        if (data.containsKey("longitude")) {
            // Each key is checked before it is read, so a missing coordinate stays null instead of
            // becoming 0.0.
            position.setLongitude(String.valueOf(data.getDouble("longitude", 0.0)));
        }
        if (data.containsKey("latitude")) {
            position.setLatitude(String.valueOf(data.getDouble("latitude", 0.0)));
        }
        if (data.containsKey("address")) {
            position.setName(data.getString("address"));
        }
        if (data.containsKey("title")) {
            title = data.getString("title");
        }
        needLocate = data.getBoolean("need_locate", true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (locator != null) {
            locator.release();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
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
        // Every resume restarts the locator when needLocate is on, so returning to the screen
        // fetches a fresh fix.
        if (this.needLocate) {
            if (locator == null) {
                locator = new LocationHelper(getActivity(), false, this);
                locator.registerListener();
            }
            locator.start();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleText(this, getTitleText());
        this.mapView = (MapView) view.findViewById(R.id.map);
        mapView.showZoomControls(false);
        if (needLocate) {
            // The OK button exists only in locating mode; without it onClick never returns a
            // result.
            UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        }
        loadingView = view.findViewById(R.id.layout_location_loading);
        // The loading view stays visible until showLocation or a failed fix hides it.
        loadingView.setVisibility(View.VISIBLE);
    }

    protected String getTitleText() {
        // A non-empty title from the arguments overrides the default title string.
        return StringUtils.isEmpty(title) ? getString(R.string.location_title) : title;
    }

    protected void initMap() {
        this.baiduMap = mapView.getMap();
        // Zoom 18 lies inside the 3 to 19 range that is set on the next call.
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(18.0f);
        baiduMap.setMapStatus(msu);
        // 设置地图最大最小比例尺
        baiduMap.setMaxAndMinZoomLevel(19.0f, 3.0f);
        baiduMap.setBuildingsEnabled(false);

        baiduMap.getUiSettings().setScrollGesturesEnabled(true);
        // Removes any earlier overlays before locateOrShow draws a new marker.
        baiduMap.clear();
        locateOrShow(needLocate, position);
    }
}
