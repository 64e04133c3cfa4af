/*
 * Gets one device location through the Baidu location SDK and reports it to callbacks, optionally
 * followed by a nearby POI search. The constructor builds the client and, for POI use, the search
 * object. registerListener adds this class as a listener and applies the options, and start begins
 * locating and arms a 30-second timeout. The first GPS or network fix fills LocationData, notifies
 * callbacks with code 1, stops the client and timer, then starts the POI search. If no fix arrives
 * in time, callbacks get -1 and null.
 */
package cn.soldalix.groups.logic.location;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.ToastUtil;
import cn.soldalix.groups.utils.Utility;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationHelper implements BDLocationListener, OnGetPoiSearchResultListener {
    private LocationClient client;
    private Context context;

    private LocationInfoCallback locationCallback;
    private AddressCallback addressCallback;
    private PoiCallback poiCallback;
    private LocationData locationData;
    private PoiSearch poiSearch;

    /**
     * True passes the SDK's full address string; false builds one from city, district, street and
     * street number.
     */
    private boolean fullAddress;
    private boolean usePoi = false;
    /**
     * Written by the listener added in initClient from each non-null report's address; null until
     * then.
     */
    public String city;
    /**
     * 0 makes searchNearbyPoi fall back to a radius of 1000.
     */
    private int searchRadius = 0;

    public LocationHelper(Context c,
                          boolean full, LocationInfoCallback r) {
        context = c;
        locationCallback = r;
        fullAddress = full;
        initClient();
    }

    public LocationHelper(Context context,
                          boolean full, boolean isPoi, LocationInfoCallback r, PoiCallback p) {
        this.context = context;
        locationCallback = r;
        fullAddress = full;
        usePoi = isPoi;
        poiCallback = p;
        initClient();
    }

    /**
     * 是否已收到定位回调
     */
    public boolean located;

    /**
     * The anonymous listener here sets located on every report and city on non-null ones; this
     * class joins it only through registerListener. The option object is created here but applied
     * only in configureOption.
     */
    private void initClient() {
        client = new LocationClient(context.getApplicationContext());

        client.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                located = true;
                if (location != null) {
                    city = location.getAddress().city;
                } else {
                    ToastUtil.show(context, R.string.get_local_error);
                }
            }
        });
        clientOption = new LocationClientOption();
        // usePoi is already set because both constructors assign it before calling initClient.
        if (usePoi) {
            poiSearch = PoiSearch.newInstance();
            poiSearch.setOnGetPoiSearchResultListener(this);
        }
    }

    @Override
    public void onGetPoiResult(PoiResult poiResult) {
        List<PoiInfo> all = poiResult.getAllPoi();
        if (poiCallback != null) {
            poiCallback.onPoiResult(1, all);
        }
    }

    private LocationClientOption clientOption;

    /**
     * Scan span 1000 asks for repeated fixes, but onReceiveLocation stops the client after the
     * first accepted one; priority is 2 when the network type name is "wifi", else 1.
     */
    private void configureOption() {
        clientOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        clientOption.setOpenGps(true);
        clientOption.setIsNeedAddress(true);
        clientOption.setCoorType("bd09ll");
        clientOption.setPriority("wifi".equals(Utility.getNetworkTypeName(context)) ? 2 : 1);
        clientOption.setProdName("campus-app");
        clientOption.setScanSpan(1000);
        client.setLocOption(clientOption);
    }

    /**
     * Stops locating and drops the location callbacks and data, so a late timeout message finds no
     * location callback to call.
     */
    public void release() {
        stopLocation();
        locationCallback = null;
        addressCallback = null;
        locationData = null;
    }

    public void setSearchRadius(int radius) {
        searchRadius = radius;
    }

    /**
     * Does nothing unless built with POI search; results arrive later in onGetPoiResult, 20 per
     * page, nearest first, for a fixed keyword.
     */
    public void searchNearbyPoi(int radius, double latitude, double longitude, int pageNum) {
        if (poiSearch == null) {
            return;
        }
        PoiNearbySearchOption o = new PoiNearbySearchOption();
        o.keyword("写字楼");
        o.sortType(PoiSortType.distance_from_near_to_far);
        o.location(new LatLng(latitude, longitude));
        o.radius(radius == 0 ? 1000 : radius);
        o.pageNum(pageNum);
        o.pageCapacity(20);

        poiSearch.searchNearby(o);
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
    }

    @Override
    public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {
    }

    /**
     * Null reports, and any type other than GPS or network, are ignored and leave the timeout
     * running, so a run that sees only such reports ends in the -1 result.
     */
    @Override
    public void onReceiveLocation(BDLocation location) {
        if (location == null) {
            return;
        }
        int type = location.getLocType();
        FileLogger.info("MyLocationClient",
                String.format("onReceiveLocation locType: %d, latitude: %f, longitude: %f",
                        type, location.getLatitude(), location.getLongitude()));
        if (type != BDLocation.TypeGpsLocation &&
                type != BDLocation.TypeNetWorkLocation) {
            return;
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        if (locationCallback != null) {
            // One LocationData is created lazily and reused, so a later fix overwrites the object
            // a callback may still hold.
            if (locationData == null) {
                locationData = new LocationData();
            }
            locationData.setLongitude(longitude);
            locationData.setLatitude(latitude);
            locationData.setCityCode(location.getCityCode());
            locationData.setCity(location.getCity());
            locationData.setProvince(location.getProvince());
            locationData.setDistrict(location.getDistrict());
            locationData.setStreet(location.getStreet());
            locationData.setStreetNumber(location.getStreetNumber());

            if (fullAddress) {
                locationData.setAddress(location.getAddrStr());
            } else {
                // Empty parts are skipped and the rest joined with no separator, e.g. city "A",
                // empty district, street "B", number "3" give "AB3".
                StringBuilder sb = new StringBuilder();
                if (!StringUtil.isEmpty(location.getCity())) {
                    sb.append(location.getCity());
                }
                if (!StringUtil.isEmpty(location.getDistrict())) {
                    sb.append(location.getDistrict());
                }
                if (!StringUtil.isEmpty(location.getStreet())) {
                    sb.append(location.getStreet());
                }
                if (!StringUtil.isEmpty(location.getStreetNumber())) {
                    sb.append(location.getStreetNumber());
                }

                locationData.setAddress(sb.toString());
            }
            locationData.setLocationType(type == BDLocation.TypeGpsLocation ? 1 : 0);
            locationCallback.onLocationData(1, locationData);
        }

        if (addressCallback != null) {
            AddressInfo i = new AddressInfo();
            if (fullAddress) {
                i.setAddress(location.getAddrStr());
            } else {
                StringBuilder sb = new StringBuilder();
                if (!StringUtil.isEmpty(location.getCity())) {
                    sb.append(location.getCity());
                }
                if (!StringUtil.isEmpty(location.getDistrict())) {
                    sb.append(location.getDistrict());
                }
                if (!StringUtil.isEmpty(location.getStreet())) {
                    sb.append(location.getStreet());
                }
                if (!StringUtil.isEmpty(location.getStreetNumber())) {
                    sb.append(location.getStreetNumber());
                }

                i.setAddress(sb.toString());
            }
            addressCallback.onLocationResult(1, i);
        }
        // Stopping here also cancels the pending timeout task before the POI search starts with
        // this fix's coordinates, searchRadius and page 0.
        stopLocation();

        if (poiSearch != null) {
            searchNearbyPoi(searchRadius, latitude, longitude, 0);
        }
    }

    /**
     * Needed before start for this class to receive fixes and for the options to reach the client.
     */
    public void registerListener() {
        client.registerLocationListener(this);
        configureOption();
    }

    /**
     * The client calls are skipped when no client exists, but the timeout is armed either way.
     */
    public synchronized void start() {
        if (client != null) {
            client.start();
            client.requestLocation();
        }
        startTimeout();
    }

    private TimeoutTask timeoutTask;
    private Timer timer;

    private class TimeoutTask extends TimerTask {

        @Override
        public void run() {
            timeoutHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Any earlier timer is cancelled first, so repeated starts keep one pending timeout of 30 *
     * 1000 ms.
     */
    public synchronized void startTimeout() {
        cancelTimeout();
        timer = new Timer();
        timeoutTask = new TimeoutTask();
        timer.schedule(timeoutTask, 30 * 1000);
    }

    public synchronized void stopLocation() {
        if (client != null) {
            client.stop();
        }
        cancelTimeout();
    }

    /**
     * Timer.cancel ends the timer's thread, so each startTimeout creates a fresh Timer instead of
     * reusing this one.
     */
    public synchronized void cancelTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * The timer fires on its own thread; message 0 is handled by this Handler, bound to the looper
     * of the thread that created the helper, so the timeout callbacks run there.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                stopLocation();
                // 如果没有返回定位结果
                if (locationCallback != null) {
                    locationCallback.onLocationData(-1, null);
                }
                if (addressCallback != null) {
                    addressCallback.onLocationResult(-1, null);
                }
            }
        }
    };
}
