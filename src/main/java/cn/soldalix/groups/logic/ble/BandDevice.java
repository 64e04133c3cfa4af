package cn.soldalix.groups.logic.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import cn.soldalix.groups.logic.transport.data.BLEDevice;

/**
 * The protocol of one kind of band: it prepares the device once its services are known and turns
 * the values it notifies into results.
 */
public interface BandDevice {

    /** Called when the device's services have been discovered, with the device it belongs to. */
    void onServicesDiscovered(BluetoothGatt gatt, int status, BLEDevice device);

    /** The result carried by a notified or read value, or null when it carries none. */
    Object parse(Context context, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
