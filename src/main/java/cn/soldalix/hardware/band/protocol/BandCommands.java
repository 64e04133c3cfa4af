package cn.soldalix.hardware.band.protocol;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.util.UUID;

import cn.soldalix.groups.logic.ble.BandDevice;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.logic.transport.data.BandRequest;
import cn.soldalix.groups.utils.BleManager;
import cn.soldalix.groups.utils.ByteUtils;

/**
 * The command band (device type 2): commands go to the control channel, replies come back on the
 * notify characteristic and firmware frames on the frame characteristic.
 * The service and characteristic ids are not given anywhere in the tree; these stand in for them.
 */
public class BandCommands implements BandDevice {

    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID FRAME_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    /** The characteristics commands are written to. */
    public static class Channel {
        public static final UUID CONTROL = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
    }

    private BleManager.ResultCallback resultCallback;
    private BleManager.ResultCallback fallbackResultCallback;
    private BandRequest.BandUser info;

    public BandCommands() {
    }

    public BandCommands(BleManager.ResultCallback fallbackResultCallback) {
        this.fallbackResultCallback = fallbackResultCallback;
    }

    public void setResultCallback(BleManager.ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    /** The user the band belongs to. */
    public void setInfo(BandRequest.BandUser info) {
        this.info = info;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status, BLEDevice device) {
        info = device.info;
    }

    /** The reply as lowercase hex text ("fe" tells a finished operation), or null when empty. */
    @Override
    public Object parse(Context context, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String hex = ByteUtils.bytesToHex(characteristic.getValue());
        return hex == null ? null : hex.toLowerCase();
    }
}
