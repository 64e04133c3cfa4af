// Stand-in for the pen SDK's GattHelper (com.midera.tqlpencomm), which no registry serves: the open
// GATT connections and their callbacks, by pen MAC.
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;

import java.util.HashMap;
import java.util.Map;

public class GattHelper {
    private final Map<String, BluetoothGatt> gatts = new HashMap<String, BluetoothGatt>();
    private final Map<String, BleGattCallback> callbacks = new HashMap<String, BleGattCallback>();

    public synchronized void put(String mac, BluetoothGatt gatt, BleGattCallback callback) {
        gatts.put(mac, gatt);
        callbacks.put(mac, callback);
    }

    public synchronized BluetoothGatt getGatt(String mac) {
        return gatts.get(mac);
    }

    public synchronized BleGattCallback getCallback(String mac) {
        return callbacks.get(mac);
    }

    public synchronized boolean isConnected(String mac) {
        BleGattCallback callback = callbacks.get(mac);
        return gatts.get(mac) != null && callback != null && callback.isConnected();
    }

    /** Closes and forgets the connection to mac. */
    public synchronized void remove(String mac) {
        BluetoothGatt gatt = gatts.remove(mac);
        callbacks.remove(mac);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }
}
