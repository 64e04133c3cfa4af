// Stand-in for the pen SDK's BleConnector (com.midera.tqlpencomm), which no registry serves: opens a
// GATT connection to the pen with the given MAC through the platform's Bluetooth adapter. Returns
// null when there is no adapter (as on a machine without Bluetooth).
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

public class BleConnector {
    public BluetoothGatt connect(Context context, String mac, BleGattCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        if (device == null) {
            return null;
        }
        return device.connectGatt(context, false, callback);
    }
}
