// Stand-in for the pen SDK's BleConnectListener (com.midera.tqlpencomm.listener).
package com.midera.tqlpencomm.listener;

import android.bluetooth.BluetoothGatt;

import com.midera.tqlpencomm.BleException;

public interface BleConnectListener {
    void onServicesDiscovered(BluetoothGatt gatt, int status);

    void onConnectSuccess(BluetoothGatt gatt, int status, int newState);

    void onConnectFailure(BluetoothGatt gatt, BleException exception, int status);

    void onDisConnected(BluetoothGatt gatt, int status, int newState);
}
