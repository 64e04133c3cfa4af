/*
 * Runs a staff attendance screen offering three check-in channels: BLE beacon, Wi-Fi access point
 * and GPS area. Each channel is a three-part row: an icon at child 0 and a label at child 1.
 * Request 8460 returns the allowed channel types and their locations. That response enables or
 * disables each row, starts the background blink, refreshes the Wi-Fi state and starts a BLE scan.
 * Each row tracks its state in view tags: the plain tag holds the server flag, R.id.custom_id
 * holds whether the row is drawn enabled, and R.id.tag holds the matched location. Tapping a row
 * selects it only when both flags are true; success responses play an animation and then reload
 * the history list.
 */
package cn.soldalix.oem;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AttendanceLogic;
import cn.soldalix.groups.logic.location.LocationHelper;
import cn.soldalix.groups.logic.location.LocationInfoCallback;
import cn.soldalix.groups.logic.location.LocationData;
import cn.soldalix.groups.logic.transport.data.AttendanceRollResponse;
import cn.soldalix.groups.logic.transport.data.TeacherWorkAttendanceReq;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.utils.BleManager;
import cn.soldalix.groups.utils.DistanceCalculator;
import cn.soldalix.groups.utils.DrawableBuilder;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@FragmentName("PublishStaffAttendanceNoGroupFragment")
public class PublishStaffAttendanceNoGroupFragment extends BaseListFragment<AttendanceRollResponse.AttendanceItem> {

    /**
     * The three channel rows. Each needs an ImageView at child 0 and a TextView at child 1,
     * because the enable, disable and select helpers cast those positions directly.
     */
    protected LinearLayout bleItem, wifiItem, gpsItem;

    protected LocationHelper locationHelper;
    protected AttendanceLogic attendanceLogic;
    protected List<TeacherWorkAttendanceReq> dataList;
    private List<AttendanceRollResponse.AttendanceLocation> bleList;
    protected List<AttendanceRollResponse.AttendanceLocation> wifiList;
    protected List<AttendanceRollResponse.AttendanceLocation> gpsList;

    protected LocationData location;
    private BleManager bleScanner;
    private View bgView;
    private ObjectAnimator blinkAnim;
    private ImageView successImage;
    /**
     * Set by updateWifiStatus. onClick reads it to choose between selecting the Wi-Fi row and
     * opening the system Wi-Fi picker.
     */
    protected boolean wifiConnected;
    /**
     * Set by the GPS distance check. When there is no fix or no GPS location list, updateGpsStatus
     * reuses the last value to redraw the row.
     */
    protected boolean gpsInScope;
    /**
     * Number of BLE, WIFI or GPS types the last 8460 response marked with a disable value other
     * than "1". When it is zero, resetHolderView turns the centre button into an inert
     * placeholder.
     */
    protected int enabledCount;
    protected String selectedName;
    protected TextView immText;
    protected DrawableBuilder.ShapeBuilder holderSelector;
    protected DrawableBuilder.ShapeBuilder bleSelector;
    protected View holderView;

    /**
     * Matches scanned BLE devices against the configured beacon addresses. It uses exact,
     * case-sensitive string equality. On the first match it stops scanning, shows the beacon name,
     * stores the record under R.id.tag and enables the row; later matches are ignored.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String address = device.getAddress();
            if (StringUtils.isNotEmpty(address)) {
                if (Utility.isNotEmpty((Collection) bleList)) {
                    for (final AttendanceRollResponse.AttendanceLocation record : bleList) {
                        String addr = record.addr;
                        if (StringUtils.isNotEmpty(addr) && addr.equals(address)) {
                            PublishStaffAttendanceNoGroupFragment.this.onRecordMatched(record);
                            bleScanner.stopScan(this);
                            TextView textView = (TextView) UIAction.getChildViewAt(bleItem, 1);
                            selectedName = record.name;
                            textView.setText(selectedName);
                            bleItem.setTag(R.id.tag,record);
                            setGroupEnabled(bleItem, R.drawable.ic_ble_enable, 0);
                            return;
                        }
                    }
                }
            }
        }
    };

    @Override
    protected int getItemLayout() {
        return R.layout.staff_attendance_item;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, AttendanceRollResponse.AttendanceItem item) {
        super.convertItem(holder, item);
        holder.setText(R.id.time, TimeFormatUtil.formatParsedDateTime(getActivity(), item.modifyTime));
        String type = item.type;
        String mainText = null;
        int res = 0;
        if ("WIFI".equals(type) || "8".equals(item.type)) {
            mainText = getString(R.string.wifi_work);
            res = R.drawable.ic_status_wifi;
        }
        else if ("GPS".equals(type)) {
            mainText = getString(R.string.gps_attendance_hint);
            res = R.drawable.ic_status_gps;
        }
        else if ("BLE".equals(type)) {
            mainText = getString(R.string.ble_attendance_hint);
            res = R.drawable.ic_status_ble;
        }

        holder.setText(R.id.attendance_detail, getString(R.string.praxis_fill_content_fmt, mainText, item.name));
        holder.setImageResource(R.id.icon, res);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        // Starts location updates and loads the attendance configuration. A callback state of 1 is
        // the only success case: it stores the fix and recomputes GPS eligibility. Any other state
        // shows a locate-error toast.
        locationHelper = new LocationHelper(getAppContext(), false, new LocationInfoCallback() {
            @Override
            public void onLocationData(int state, LocationData data) {
                if (state != 1) {
                    PublishStaffAttendanceNoGroupFragment.this.showShortToast(R.string.location_locate_err);
                } else {
                    location = data;
                    updateGpsStatus();
                }
            }
        });
        locationHelper.registerListener();
        locationHelper.start();

        attendanceLogic = new AttendanceLogic(getAppContext());
        loadAttendanceData();
    }

    /**
     * Returns early until an 8460 response has stored Boolean.TRUE as the GPS row's plain tag. The
     * first location whose distance is under limitScope wins; a limitScope of 0 accepts any
     * distance. For example, with limitScope 200 and a computed distance of 150 the row is
     * enabled, its label shows the current address, and the record, renamed to that address, goes
     * to onRecordMatched.
     */
    protected void updateGpsStatus() {
        if (!Boolean.TRUE.equals(gpsItem.getTag()))
            return;
        if (location != null && Utility.isNotEmpty((Collection) gpsList)) {
            gpsInScope = false;
            for (AttendanceRollResponse.AttendanceLocation attendanceLocation : gpsList) {
                // Latitude and longitude come from the server as strings. Double.parseDouble
                // throws if either is missing or not numeric.
                double distance = DistanceCalculator.haversineDistance(Double.parseDouble(attendanceLocation.latitude), Double.parseDouble(attendanceLocation.longitude), location.getLatitude(), location.getLongitude());
                if (distance < attendanceLocation.limitScope || attendanceLocation.limitScope == 0) {
                    gpsInScope = true;
                    gpsItem.setTag(R.id.tag, attendanceLocation);
                    break;
                }
            }

            if (!gpsInScope) {
                setGroupDisabled(gpsItem, R.drawable.ic_gps_disable, R.string.disable);
            } else {
                AttendanceRollResponse.AttendanceLocation record = (AttendanceRollResponse.AttendanceLocation) gpsItem.getTag(R.id.tag);
                record.name = location.getAddress();
                onRecordMatched(record);
                setGroupEnabled(gpsItem, R.drawable.ic_gps_enable, 0);
                ((TextView) UIAction.getChildViewAt(gpsItem, 1)).setText(location.getAddress());
            }
        }
        else {
            if (!gpsInScope) {
                setGroupDisabled(gpsItem, R.drawable.ic_gps_disable, R.string.disable);
            } else {
                setGroupEnabled(gpsItem, R.drawable.ic_gps_enable, 0);
            }
        }
    }

    /**
     * Hook called with whichever location record matched, for BLE, Wi-Fi or GPS. It does nothing
     * here.
     */
    protected void onRecordMatched(AttendanceRollResponse.AttendanceLocation record) {
    }

    /**
     * Like updateGpsStatus, this runs only after the server has flagged the Wi-Fi type with the
     * plain tag. The row counts as connected only when the active network is Wi-Fi and its BSSID
     * matches a configured address.
     */
    protected void updateWifiStatus() {
        if (!Boolean.TRUE.equals(wifiItem.getTag()))
            return;
        wifiConnected = isWifiConnected() && checkWifiAttendance();
        if (!wifiConnected) {
            setGroupDisabled(wifiItem, R.drawable.ic_wifi_disable, R.string.ble_conn_dis);
        } else {
            setGroupEnabled(wifiItem, R.drawable.ic_wifi_enable, 0);
        }
    }

    protected void loadAttendanceData()
    {
        throw null;
    }

    protected void onHolderClick()
    {
        throw null;
    }

    /**
     * Runs only when no channel is available. It restores the plain oval background, removes the
     * click handler so the centre button does nothing, shows the contact-manager text and hides
     * the blinking background.
     */
    protected void resetHolderView()
    {
        if(enabledCount == 0) {
            holderSelector.setView(holderView);
            holderSelector.apply();
            holderView.setOnClickListener(null);
            immText.setText(R.string.contact_manager);
            immText.setTextColor(getResources().getColor(R.color.second_text_color));
            ViewUtil.hideIfVisible(bgView);
        }
    }

    @Override
    public void onResponse(Response response)
    {
        switch (response.getRequestInfo().getRequestId())
        {
            // Attendance configuration. If the type list is empty, all three rows are hidden.
            case 8460:
                dismissProgress();
                AttendanceRollResponse resp = ((AttendanceRollResponse)response.getData());
                List<AttendanceRollResponse.AttendanceRollType> list = resp.workAttendanceRollTypes;
                if(Utility.isEmpty((Collection<?>) list))
                {
                    ViewUtil.updateVisibility(bleItem, false);
                    ViewUtil.updateVisibility(wifiItem, false);
                    ViewUtil.updateVisibility(gpsItem, false);
                    resetHolderView();
                    return;
                }

                // Reset before counting so a repeated response does not add to the previous total.
                enabledCount = 0;
                boolean needResetWifi = false;
                boolean needResetBle = false;
                for(AttendanceRollResponse.AttendanceRollType type : list)
                {
                    String _type = type.type;
                    // disable is true when the server's field is anything other than "1". That
                    // value is counted, stored as the row's plain tag and used as the row's
                    // visibility.
                    boolean disable = !"1".equals(type.disable);
                    if(disable) {
                        if ("BLE".equals(_type) || "WIFI".equals(_type) || "GPS".equals(_type))
                            ++enabledCount;
                    }

                    // Each row is first drawn disabled. It is enabled only after an actual match:
                    // a scanned beacon, a matching BSSID or a GPS fix in range.
                    if("BLE".equals(_type))
                    {
                        setGroupDisabled(bleItem, R.drawable.ic_ble_disable, disable ? R.string.ble_conn_dis : R.string.disable);
                        bleList = type.typeList;
                        bleItem.setTag(disable);
                        ViewUtil.updateVisibility(bleItem, disable);
                        needResetBle = disable;
                    }
                    else if("WIFI".equals(_type)){
                        setGroupDisabled(wifiItem, R.drawable.ic_wifi_disable, disable ? R.string.ble_conn_dis : R.string.disable);
                        wifiList = type.typeList;
                        wifiItem.setTag(disable);
                        ViewUtil.updateVisibility(wifiItem, disable);
                        needResetWifi = disable;
                    }
                    else if("GPS".equals(_type))
                    {
                        setGroupDisabled(gpsItem, R.drawable.ic_gps_disable, disable ? R.string.ble_conn_dis : R.string.disable);
                        gpsItem.setTag(disable);
                        gpsList = type.typeList;
                        // GPS is evaluated in the loop because its tag and list are already set
                        // and a fix may already exist. Wi-Fi and BLE checks wait until after the
                        // loop.
                        updateGpsStatus();
                        ViewUtil.updateVisibility(gpsItem, disable);
                    }
                }
                // Blinking starts only when at least one channel is offered; resetHolderView then
                // acts only in the opposite case.
                if(enabledCount > 0)
                    startBlinking();
                resetHolderView();
                if(needResetWifi)
                    updateWifiStatus();
                if(needResetBle)
                    startBleScan();
                break;
            // Check-in success. A GIF replaces the prompt text; after 2000 ms the text returns and
            // the attendance history is requested again.
            case 1026:
            case 8462:
                dismissProgress();
                ImageLoader.loadGif(getActivity(), R.drawable.submit_succ).into(new SimpleTarget<GifDrawable>() {
                    @Override
                    public void onResourceReady(GifDrawable resource, @Nullable Transition<? super GifDrawable> transition) {
                        successImage.setVisibility(View.VISIBLE);
                        immText.setVisibility(View.GONE);
                        resource.setLoopCount(0);
                        successImage.setImageDrawable(resource);
                        resource.start();
                        successImage.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed runnable can fire after the fragment is detached.
                                // This guard stops it from touching views or requesting data then.
                                if(!isAdded()) {
                                    return;
                                }
                                immText.setVisibility(View.VISIBLE);
                                successImage.setVisibility(View.GONE);
                                attendanceLogic.listTeacherWorkAttendanceByUserId(getCurrentUserId(), getWeakListener());
                            }
                        }, 2000);
                    }
                });
                break;
            // Attendance history. When there are 5 or more items, the list height is fixed to
            // dp_180; the list becomes visible only when it is non-empty.
            case 8461:
                AttendanceRollResponse attendance = ((AttendanceRollResponse)response.getData());
                List<AttendanceRollResponse.AttendanceItem> attendanceItems = attendance.data;
                if(Utility.isNotEmpty((Collection<?>) attendanceItems))
                {
                    if(attendanceItems.size() >= 5)
                        recyclerView.getLayoutParams().height = getResources().getDimensionPixelOffset(R.dimen.dp_180);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // Called for empty or null results too, so the adapter is always replaced with the
                // latest data.
                adapter.setNewData(attendanceItems);
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    /**
     * Draws a row as unavailable: the given icon and text, no elevation, the gray rounded
     * background built in onViewCreated, and custom_id set to false so setGroupSelected ignores
     * the row.
     */
    protected void setGroupDisabled(ViewGroup group, int res, int tips)
    {
        ((ImageView)group.getChildAt(0)).setImageResource(res);
        ((TextView)group.getChildAt(1)).setText(tips);
        group.setElevation(0);

        bleSelector.setView(group);
        bleSelector.apply();
        group.setTag(R.id.custom_id, false);
    }

    /**
     * Uses the shared BleManager instance. onDestroyView stops the scan with the same callback.
     */
    private void startBleScan()
    {
        bleScanner = BleManager.getInstance();
        bleScanner.startScan(leScanCallback);
    }

    /**
     * Draws a row as available: icon, elevation, and custom_id set to true. A tips value of 0
     * keeps the current label, for example the matched beacon name. If no drawable is stored under
     * R.id.container, it builds a state list: a rounded coloured shape when selected, the white
     * rounded background otherwise. The resulting background is then stored under
     * R.id.del_container.
     */
    protected void setGroupEnabled(ViewGroup group, int res, int tips)
    {
        ((ImageView)group.getChildAt(0)).setImageResource(res);
        if(tips != 0)
            ((TextView)group.getChildAt(1)).setText(tips);
        group.setTag(R.id.custom_id, true);
        group.setElevation(getResources().getDimensionPixelOffset(R.dimen.globar_elevation));

        Drawable drawable = (Drawable) group.getTag(R.id.container);
        if(drawable == null)
        {
            DrawableBuilder.ShapeBuilder groupSelector = DrawableBuilder.create();
            groupSelector.setContext(getActivity());
            groupSelector.createStateList();
            groupSelector.setView(group);
            groupSelector.addState2(new DrawableBuilder.DrawableProvider() {
                @Override
                public Drawable provide()
                {
                    GradientDrawable _d = new GradientDrawable();
                    _d.setShape(GradientDrawable.RECTANGLE);
                    _d.setCornerRadius(AppResources.getDimension(R.dimen.dp_6));
                    _d.setColor(AppResources.getColor(R.color.staff_select_color));
                    return _d;
                }
            }, new int[]{android.R.attr.state_selected});

            groupSelector.addState2(new DrawableBuilder.DrawableProvider() {
                @Override
                public Drawable provide()
                {
                    return getResources().getDrawable(R.drawable.bg_white_radius);
                }
            }, new int[0]);
            groupSelector.apply();
            group.setTag(R.id.del_container, group.getBackground());
        }
        else
            group.setBackground(drawable);
    }


    /**
     * Selects the row only if both the server flag (plain tag) and the enabled flag (custom_id)
     * are true. Returns when the plain tag is null. The custom_id cast assumes one of the two draw
     * helpers has already run, which onActivityCreated guarantees for all three rows.
     */
    public void setGroupSelected(ViewGroup group, int res)
    {
        Object obj = group.getTag();
        if(obj == null)
            return;
        boolean disable = (Boolean)obj;
        Object obj1 = group.getTag(R.id.custom_id);
        boolean enable = (Boolean)obj1;
        if(disable && enable) {
            group.setSelected(true);
            ((ImageView) group.getChildAt(0)).setImageResource(res);
            ((TextView) group.getChildAt(1)).setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Mirror of setGroupSelected. It restores the unselected icon and the secondary text colour
     * under the same two-flag condition.
     */
    public void setGroupUnselected(ViewGroup group, int res)
    {
        Object obj = group.getTag();
        if(obj == null)
            return;
        boolean disable = (Boolean)obj;
        Object obj1 = group.getTag(R.id.custom_id);
        boolean enable = (Boolean)obj1;
        if(disable && enable) {
            group.setSelected(false);
            ((ImageView) group.getChildAt(0)).setImageResource(res);
            ((TextView) group.getChildAt(1)).setTextColor(getResources().getColor(R.color.second_text_color));
        }
    }

    /**
     * Returns null when the Wi-Fi system service is unavailable; checkWifiAttendance treats that
     * as no match.
     */
    public WifiInfo getWifiInfo() {
        WifiManager wifiManager = (WifiManager) getAppContext().getSystemService(getAppContext().WIFI_SERVICE);
        if (wifiManager != null)
            return wifiManager.getConnectionInfo();
        else
            return null;
    }

    /**
     * True only when the active network is connected and of Wi-Fi type.
     */
    public boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null)
            return mNetworkInfo.isConnected() && mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        else
            return false;
    }

    /**
     * Returns false for a missing connection, an empty BSSID or an empty configured list.
     * Addresses with a different number of ':' parts never match.
     */
    public boolean checkWifiAttendance()
    {
        WifiInfo wifiInfo = getWifiInfo();
        if (wifiInfo == null)
            return false;

        String addr = wifiInfo.getBSSID();
        if(StringUtils.isEmpty(addr))
            return false;

        if(Utility.isEmpty((Collection<?>)wifiList))
        {
            return false;
        }

        // Compare the BSSID octet by octet; single-digit octets of the configured address get a leading zero
        boolean equaled;
        String[] splits = addr.split(":");
        int length = splits.length;
        for(AttendanceRollResponse.AttendanceLocation r : wifiList)
        {
            String p1 = r.addr;
            String[] strings = p1.split(":");
            if(strings.length == length)
            {
                equaled = true;
                for(int i = 0; i < strings.length; ++i)
                {
                    // For example, the configured "a:1b:2c:3d:4e:5f" becomes "0a" at the first
                    // part, which matches the BSSID "0A:1B:2C:3D:4E:5F" under equalsIgnoreCase.
                    if(strings[i].length() == 1)
                        strings[i] = "0"+strings[i];
                    if(!splits[i].equalsIgnoreCase(strings[i]))
                    {
                        equaled = false;
                        break;
                    }
                }
            }
            else
                equaled = false;

            // The first matching record is used: it goes to onRecordMatched, its name becomes the
            // row label and it is stored under R.id.tag.
            if(equaled) {
                onRecordMatched(r);
                String wifiName = StringUtils.nullToEmpty(wifiInfo.getSSID());
                if(wifiName.contains("\""))
                    wifiName.replace("\"","");
                TextView text = (TextView) wifiItem.getChildAt(1);
                text.setText(r.name);
                wifiItem.setTag(R.id.tag, r);
                return true;
            }
        }
        return false;
    }

    private void startBlinking()
    {
        // Cancels the previous animator first, so repeated 8460 responses do not stack animations
        // on bgView.
        if (blinkAnim != null)
            blinkAnim.cancel();
        // Fades the background between full and 0.1 alpha over 1300 ms, reversing forever until
        // onDestroyView cancels it.
        ObjectAnimator anim = ObjectAnimator.ofFloat(bgView, "alpha", 1.0f, 0.1f);
        blinkAnim = anim;
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setDuration(1300);
        anim.start();
    }

    @Override
    public void onBroadcastReceived(Intent intent)
    {
        super.onBroadcastReceived(intent);
        final String action = intent.getAction();
        // Receives the connectivity broadcast registered in onViewCreated, so the Wi-Fi row is
        // re-evaluated whenever the network changes.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
            updateWifiStatus();
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        // All three rows start disabled. This also writes custom_id on each row before any click
        // can reach the select helpers.
        setGroupDisabled(bleItem, R.drawable.ic_ble_disable, R.string.ble_conn_dis);
        setGroupDisabled(wifiItem, R.drawable.ic_wifi_disable, R.string.ble_conn_dis);
        setGroupDisabled(gpsItem, R.drawable.ic_gps_disable, R.string.disable);

        // The location permission is requested only when this check returns true.
        if (PermissionManager.checkLocationPermission(getActivity(),this, true))
        {
            PermissionManager.requestLocationPermission(getActivity(), this, true);
        }
        dataList = new ArrayList<>();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 1111: if location services are now on, permission is requested again; otherwise
        // a toast is shown.
        if(requestCode == 1111){
            if(PermissionManager.isLocationEnabled(getActivity()))
                PermissionManager.requestLocationPermission(getActivity(), this, false);
            else
                ToastUtils.show(getActivity(), R.string.ble_toast);
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.holderView:
                onHolderClick();
                break;
            // Selecting one channel always unselects the other two, so at most one row appears
            // selected.
            case R.id.ble_item:
            {
                setGroupUnselected(wifiItem, R.drawable.ic_wifi_enable);
                setGroupUnselected(gpsItem, R.drawable.ic_gps_enable);
                setGroupSelected(bleItem, R.drawable.ic_ble_select);
            }
                break;
            case R.id.wifi_item:
            {
                setGroupUnselected(bleItem, R.drawable.ic_ble_enable);
                setGroupUnselected(gpsItem, R.drawable.ic_gps_enable);
                // The Wi-Fi row reacts only when the server flagged it. If it is not connected,
                // the system Wi-Fi picker opens instead of selecting the row.
                Object obj = v.getTag();
                if(obj == null)
                    return;
                boolean disable = (Boolean)obj;
                if(!disable)
                    return;
                if(wifiConnected)
                {
                    setGroupSelected(wifiItem, R.drawable.ic_wifi_select);
                }
                else {
                    Intent intent = new Intent();
                    intent.setAction(android.net.wifi.WifiManager.ACTION_PICK_WIFI_NETWORK);
                    startActivity(intent);
                }
            }
                break;
            case R.id.gps_item:
            {
                setGroupUnselected(wifiItem, R.drawable.ic_wifi_enable);
                setGroupUnselected(bleItem, R.drawable.ic_ble_enable);
                setGroupSelected(gpsItem, R.drawable.ic_gps_select);
            }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops each source started while the view was alive: location updates, the BLE scan and
        // the infinite blink animator.
        if (locationHelper != null) {
            locationHelper.stopLocation();
        }
        if(bleScanner != null)
            bleScanner.stopScan(leScanCallback);
        if (blinkAnim != null) {
            blinkAnim.cancel();
            blinkAnim = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.publish_work_child_title);
        bleItem = (LinearLayout) view.findViewById(R.id.ble_item);
        wifiItem = (LinearLayout) view.findViewById(R.id.wifi_item);
        gpsItem = (LinearLayout) view.findViewById(R.id.gps_item);
        holderView = view.findViewById(R.id.holderView);
        bgView = view.findViewById(R.id.bg);
        Resources res = getResources();
        Drawable drawable = res.getDrawable(R.drawable.bg_staff_attendance);
        // 255 × 0.2 gives an alpha of 51, so the blinking background starts faint.
        drawable.setAlpha((int)(255f * 0.2f));
        bgView.setBackground(drawable);

        holderView.setOnClickListener(this);
        immText = (TextView) view.findViewById(R.id.attendance_imm);

        // Gray rounded shape that setGroupDisabled applies to any row.
        DrawableBuilder.ShapeBuilder builder = DrawableBuilder.create();
        builder.setContext(getActivity());
        builder.createGradient();
        builder.setColor2(R.color.share_empty_color);
        builder.setCornerRadius2(R.dimen.dp_6);
        bleSelector = builder;
        registerGlobalReceiver(new String[] {
                ConnectivityManager.CONNECTIVITY_ACTION });

        // Oval placeholder dp_135 wide and high, applied to the centre button by resetHolderView.
        int corner = res.getDimensionPixelOffset(R.dimen.dp_135);
        DrawableBuilder.ShapeBuilder defaultView= DrawableBuilder.create();
        defaultView.setContext(getActivity());
        defaultView.createGradient();
        defaultView.setColor2(R.color.share_empty_color);
        defaultView.setShape2(GradientDrawable.OVAL);
        defaultView.setSize2(corner, corner);
        holderSelector = defaultView;

        view.findViewById(R.id.attandanceView);
        successImage = (ImageView) view.findViewById(R.id.succ_img);

    }

    @Override
    protected int popFragment() {
        return R.layout.public_staff_layout;
    }
}
