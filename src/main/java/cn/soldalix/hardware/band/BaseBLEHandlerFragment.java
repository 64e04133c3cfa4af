/*
 * Base class for fragments that scan for Bluetooth LE devices, keep those whose advertised name
 * matches a subclass prefix, and act on them through hooks. onActivityCreated fetches the shared
 * BLE service and BleManager and sets state to 1. init, called from onPermissionsDenied, creates
 * the handler and device collections and may start scanning. onLeScan passes each scan result to
 * handleDevice, which stores a matching device once per MAC address and schedules the subclass's
 * connectRunnable. onDestroyView cancels pending runnables, sets state to 2 and stops scanning
 * through the setScanning hook.
 */
package cn.soldalix.hardware.band;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ble.BleCallback;
import cn.soldalix.groups.logic.services.BLEServices;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.BleManager;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.ToastUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@FragmentName("BaseBLEHandlerFragment")
public abstract class BaseBLEHandlerFragment extends TitleBarFragment implements BluetoothAdapter.LeScanCallback, View.OnClickListener,BleCallback{
    /**
     * Orders devices with the strongest signal first. compareSignalLevel(a, b) is positive when a
     * is stronger, and the arguments are swapped here, so lhs at -50 and rhs at -70 gives a
     * negative result and lhs sorts ahead.
     */
    private static class RssiComparator implements Comparator<BLEDevice> {
        @Override
        public int compare(BLEDevice lhs, BLEDevice rhs) {
            return WifiManager.compareSignalLevel(rhs.rssi, lhs.rssi);
        }
    }

    private Context context;
    protected BLEServices bleService;
    protected Intent serviceIntent;
    protected BleManager bleManager;
    /**
     * Created only in init; until then postDelayed drops every post and onDestroyView skips
     * removing callbacks.
     */
    private Handler handler21;
    private boolean scanOnStart;
    /**
     * Set to 1 in onActivityCreated and to 2 in onDestroyView; subclass runnables read it to
     * decide whether to keep working.
     */
    protected AtomicInteger state;
    /**
     * Indexes the same BLEDevice objects held in devices by MAC address, so a repeat sighting
     * updates the listed entry instead of adding a duplicate.
     */
    private Map<String, BLEDevice> deviceMap;
    protected List<BLEDevice> devices;
    protected TextView connText;
    protected Runnable connectRunnable;
    protected Runnable timeoutRunnable;
    /**
     * Both collections must exist before setScanning(true), because scan results reach
     * handleDevice, which writes to both.
     */
    public void init(){
        handler21=new Handler();
        devices=new LinkedList<>();
        deviceMap=new HashMap<>();
        if(scanOnStart){
            setScanning(true);
        }
    }

    /**
     * No-op hook where subclasses start or stop the real scan; init calls it with true and
     * onDestroyView with false.
     */
    public void setScanning(boolean scanning){

    }


    /**
     * A non-empty value here takes precedence over getNamePrefixes in handleDevice; with both
     * defaults returning null, no scanned device passes the filter.
     */
    public String getFilterPrefix() {
        return null;
    }

    public String[] getNamePrefixes(){
        return null;
    }


    public boolean autoScanEnabled(){
        return true;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context=getActivity();
        MGApp mgApp= MGApp.getInstance();
        bleService=mgApp.bleService;
        bleManager=BleManager.getInstance();
        serviceIntent=new Intent(context, BLEServices.class);
        state=new AtomicInteger();
        state.set(1);
        scanOnStart=autoScanEnabled();

        if(PermissionManager.checkLocationPermission(getActivity(),this,false)){
            PermissionManager.requestLocationPermission(getActivity(),this,false);
        }
    }

    public void setStatusView(TextView text){
        bleService.setStatusView(text);
    }

    public void enqueueDevice(BLEDevice device){
        bleService.enqueueDevice(device);
        getActivity().startService(serviceIntent);
    }




    /**
     * Drops the post when init has not yet created the handler or the runnable is null, for
     * example connectRunnable before a subclass assigns it.
     */
    public void postDelayed(Runnable runnable, long time){
        if(handler21!=null&&runnable!=null){
            handler21.postDelayed(runnable,time);
        }
    }






    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 1111, location being enabled leads to a fresh permission request and
        // anything else to the BLE toast; other request codes go to the parent.
        if(requestCode==1111){
            if (PermissionManager.isLocationEnabled(getActivity())){
                PermissionManager.requestLocationPermission(getActivity(),this,false);
            } else {
                ToastUtil.show(getActivity(),R.string.ble_toast);
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        ToastUtil.show(getActivity(),R.string.ble_toast);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        // A denial still reaches init: bleManager.ensureEnabled runs first, then the collections
        // are built and scanning may start.
        bleManager.ensureEnabled();
        init();
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        handleDevice(device,rssi,scanRecord);
    }

    /**
     * Every result is logged and unnamed ones are dropped. A non-empty getFilterPrefix decides
     * alone; otherwise the name must start with any entry of getNamePrefixes. Prefixes are matched
     * against the untrimmed name, while the stored deviceName is trimmed.
     */
    protected void handleDevice(final BluetoothDevice device,int rssi, byte[] scanRecord){
        String name=device.getName();
        String address=device.getAddress();
        FileLogger.debug("BluetoothAdapter",String.format("scan device name=%s, address=%s, rssi=%s",name,address,rssi));
        if(StringUtil.isEmpty(name)){
            return;
        }
        String filterPrefix=getFilterPrefix();
        boolean check=false;
        if(StringUtil.isEmpty(filterPrefix)){
            String[] filterPrefixs=getNamePrefixes();
            if(filterPrefixs!=null){
                for(String filterPrefix_:filterPrefixs){
                    if(name.startsWith(filterPrefix_)){
                        check=true;
                        break;
                    }
                }
            }

        }else {
            check=name.startsWith(filterPrefix);
        }
        if(check){
            BLEDevice bdevice;
            // The first sighting of a MAC creates the entry with its type; later sightings only
            // refresh rssi and keep the first name and type.
            if(!deviceMap.containsKey(address)){
                bdevice=new BLEDevice();
                bdevice.deviceName=name.trim();
                bdevice.mac=address;
                bdevice.rssi=rssi;
                bdevice.type=deviceType(name);
                devices.add(bdevice);
                deviceMap.put(address,bdevice);
            }else {
                bdevice=deviceMap.get(address);
                bdevice.rssi=rssi;
            }

            // Each matching advertisement posts connectRunnable again 3 seconds out, and the
            // handler keeps every post, so several runs can be pending; ConnectNFCBandFragment's
            // version checks state to act once.
            if(!devices.isEmpty()){
                postDelayed(connectRunnable, 3000);
            }
        }
    }

    // Device type derived from the advertised name prefix
    private int deviceType(String name){
        // For example "VBand-01" gives 2, "wozuil7" gives 3 and "FW_ble_card_reader" gives 1; the
        // test is case-sensitive.
        if((name.startsWith("VBand")||name.startsWith("VBadge"))){
            return 2;
        }else if(name.startsWith("wozuil")){
            return 3;
        }
        return 1;
    }

    public void onBleItemClick(){

    }

    @Override
    public void onClick(View view) {
        int id=view.getId();
        if(id==R.id.ble_item){
            onBleItemClick();
        }else {
            super.onClick(view);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // removeCallbacks drops every pending post of the runnable. state is set to 2 so that a
        // connectRunnable which checks it returns early.
        if(timeoutRunnable!=null&&handler21!=null){
            handler21.removeCallbacks(timeoutRunnable);
        }
        if(connectRunnable!=null&&handler21!=null){
            state.set(2);
            handler21.removeCallbacks(connectRunnable);
        }
        setScanning(false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this,R.string.ble_title);
        UIAction.setLeftImageButton(view,R.drawable.ic_back,this);
        initViews(view);
    }

    protected abstract void initViews(View view);


    protected void sortByRssi(List<BLEDevice> devices){
        if (devices == null) {
            return;
        }
        Collections.sort(devices, new RssiComparator());
        FileLogger.debug("BaseBLEHandlerFragment", String.format("Rssi Asc devices %s", devices));
    }
}
