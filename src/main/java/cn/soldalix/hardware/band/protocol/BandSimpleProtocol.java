package cn.soldalix.hardware.band.protocol;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.util.UUID;

import cn.soldalix.groups.logic.ble.BandDevice;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.utils.ByteUtils;

/**
 * The simple band (device type 1): it notifies its values on one characteristic.
 * The service and characteristic ids are not given anywhere in the tree; these stand in for them.
 */
public class BandSimpleProtocol implements BandDevice {

    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /** The standard client characteristic configuration descriptor. */
    public static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status, BLEDevice device) {
    }

    /** The value as lowercase hex text, or null when it is empty. */
    @Override
    public Object parse(Context context, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String hex = ByteUtils.bytesToHex(characteristic.getValue());
        return hex == null ? null : hex.toLowerCase();
    }
}
