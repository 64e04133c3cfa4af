/*
 * Lets the user pick nearby Wi-Fi networks, adds them to a group's work attendance list and
 * submits them. newIntent packs the networks already registered and the group number, and onCreate
 * reads them back. onActivityCreated requests fine location. loadWifiList reads the last scan
 * results, drops duplicates and networks already registered, and fills the adapter. Taps toggle
 * entries in selectedWifis, and the right title button sends that selection through
 * AttendanceLogic. handleResponse finishes with a result when the reply to that request arrives.
 */
package cn.soldalix.groups.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AttendanceLogic;
import cn.soldalix.groups.logic.transport.data.AttendanceInnerEntinty;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * add work wifi fragment to add the wifi
 */
@FragmentName("WorkAddWifiFragment")
public class WorkAddWifiFragment extends WifiListBaseFragment {

    /**
     * Networks already registered for the group, taken from the "datas" extra; when null or empty,
     * nothing is filtered out of the scan.
     */
    ArrayList<AttendanceInnerEntinty.WorkAttendanceWifi> wifiList;
    /**
     * Networks the user has ticked; contains and remove rely on WorkAttendanceWifi equality.
     */
    ArrayList<AttendanceInnerEntinty.WorkAttendanceWifi> selectedWifis = new ArrayList<>();
    String groupNumber;

    /**
     * The extra keys here must match the ones onCreate reads.
     */
    public static final Intent newIntent(Context context, ArrayList<AttendanceInnerEntinty.WorkAttendanceWifi> wifis, String groupNumber) {
        Intent intent = TitleBarFragment.newNormalIntent(context, WorkAddWifiFragment.class);
        intent.putParcelableArrayListExtra("datas", wifis);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    @Override
    public boolean hideDeleteButton() {
        return true;
    }

    public List<ScanResult> scanWifiList() {
            // Turns Wi-Fi on and then takes whatever results the system holds from its latest
            // scan; this method starts no scan itself.
            WifiManager mWifiManager = (WifiManager) getAppContext().getSystemService(Context.WIFI_SERVICE);
            mWifiManager.setWifiEnabled(true);
            List<ScanResult> wifiList = mWifiManager.getScanResults();
            List<ScanResult> result = new ArrayList<>();

            if (wifiList != null && wifiList.size() > 0) {
                // keep one entry per SSID and security type
                HashMap<String, Integer> signalStrength = new HashMap<String, Integer>();

                for (int i = 0; i < wifiList.size(); i++) {
                    ScanResult wifi = wifiList.get(i);
                    // Networks with an empty SSID are skipped.
                    if (!wifi.SSID.isEmpty()) {
                        // Example: two access points named "Office" with the same capabilities
                        // string collapse into the first one listed, while an "Office" with a
                        // different capabilities string stays as its own entry.
                        String key = wifi.SSID + " " + wifi.capabilities;
                        if (!signalStrength.containsKey(key)) {
                            signalStrength.put(key, i);
                            result.add(wifi);
                        }
                    }
                }
            }

            return result;

    }

    public void loadWifiList() {

        // Both branches below dismiss this loading indicator.
        showLoadingRes(R.string.loading_data);
        final List<ScanResult> results = scanWifiList();
        if (Utility.isNotEmpty(results)) {
            // No schedulers are set, so the chain runs on the calling thread and the adapter is
            // filled before loadWifiList returns.
            io.reactivex.Observable

                    .fromIterable(results)
                    // skip networks that are already in the passed list
                    .filter(new io.reactivex.functions.Predicate<ScanResult>() {
                        @Override
                        public boolean test(ScanResult scanResult) {
                            if (Utility.isNotEmpty(wifiList)) {

                                for (AttendanceInnerEntinty.WorkAttendanceWifi wifi : wifiList) {
                                    // Matching is by BSSID, ignoring case, against wifiAddr. Since
                                    // scanWifiList kept one access point per SSID and security
                                    // type, only that first BSSID is compared.
                                    if (StringUtils.equalsIgnoreCase(wifi.wifiAddr, scanResult.BSSID)) {
                                        return false;
                                    }
                                }
                            }
                            return true;
                        }
                    })
                    .map(new io.reactivex.functions.Function<ScanResult, AttendanceInnerEntinty.WorkAttendanceWifi>() {
                        @Override
                        public AttendanceInnerEntinty.WorkAttendanceWifi apply(ScanResult scanResult) {
                            AttendanceInnerEntinty.WorkAttendanceWifi wifi = new AttendanceInnerEntinty.WorkAttendanceWifi();
                            wifi.wifiName = scanResult.SSID;
                            wifi.wifiAddr = scanResult.BSSID;
                            // The group number is stored in the groupId field.
                            wifi.groupId = groupNumber;
                            return wifi;
                        }
                    })
                    .collect(new Callable<List<AttendanceInnerEntinty.WorkAttendanceWifi>>() {
                        @Override
                        public List<AttendanceInnerEntinty.WorkAttendanceWifi> call() {
                            // Sized to the full scan count, which is an upper bound because the
                            // filter can only remove entries.
                            return new ArrayList<AttendanceInnerEntinty.WorkAttendanceWifi>(results.size());
                        }
                    }, new io.reactivex.functions.BiConsumer<List<AttendanceInnerEntinty.WorkAttendanceWifi>, AttendanceInnerEntinty.WorkAttendanceWifi>() {
                        @Override
                        public void accept(List<AttendanceInnerEntinty.WorkAttendanceWifi> attendanceWifis, AttendanceInnerEntinty.WorkAttendanceWifi workAttendanceWifi) {
                            attendanceWifis.add(workAttendanceWifi);
                        }
                    })
                    .subscribe(new io.reactivex.functions.BiConsumer<List<AttendanceInnerEntinty.WorkAttendanceWifi>, Throwable>() {
                        @Override
                        public void accept(List<AttendanceInnerEntinty.WorkAttendanceWifi> workAttendanceWifis, Throwable throwable) {
                            // This callback runs on success and on error alike; it dismisses the
                            // loading indicator and hands its list argument to the adapter.
                            dismissProgress();
                            adapter.setNewData(workAttendanceWifis);
                        }
                    });
        } else {
            // With no scan results, the adapter keeps whatever data it already had.
            dismissProgress();
        }

    }

    @Override
    protected boolean isWifiChecked(AttendanceInnerEntinty.WorkAttendanceWifi wifi) {
        // Each row's tick mark follows the current selection.
        return selectedWifis.contains(wifi);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> denied) {
        super.onPermissionsDenied(requestCode, denied);
       // Called once location permission is granted (the hooks are named the other way round).
       loadWifiList();
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void handleResponse(Response response) {
        // Only a reply with this request id ends the screen with a result; others go to the base
        // class.
        if (response.getRequestInfo().getRequestId() != 8454) {
            super.handleResponse(response);
        } else {
            dismissProgress();
            setResultAndFinish(new Intent());
        }
    }

    @Override
    protected void onRightImageClicked(View v, int id) {

        // An empty selection shows a hint and sends nothing.
        if (Utility.isEmpty(selectedWifis)) {
            showShortToast2(R.string.add_wifi_hint);
        } else {
            ensureHandler();
            showLoadingRes(R.string.submitting_data);
            AttendanceLogic logic = new AttendanceLogic(getAppContext());
            AttendanceInnerEntinty entinty = new AttendanceInnerEntinty();
            // The selection list itself is placed in the request entity, not a copy.
            entinty.workAttendanceWifis = selectedWifis;
            logic.editWifiList(groupNumber, entinty, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scan results need the location permission; the list is not loaded from here.
        PermissionManager.getInstance().requestPermissionsFragment(this, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        wifiList = arguments.getParcelableArrayList("datas");
        groupNumber = arguments.getString("group_number");
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Reads the row from this fragment's adapter field rather than from the adapter parameter.
        AttendanceInnerEntinty.WorkAttendanceWifi wifi = this.adapter.getItem(position);
        if (selectedWifis.contains(wifi)) {
            selectedWifis.remove(wifi);
        } else {
            selectedWifis.add(wifi);
        }
        // Rebinds every row so isWifiChecked redraws the tick marks after the toggle.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.add_work_wifi_title);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }
}
