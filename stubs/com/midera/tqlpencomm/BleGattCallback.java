// Stand-in for the pen SDK's BleGattCallback (com.midera.tqlpencomm), which no registry serves: it
// passes the platform's GATT events on to the pen agent's connect, characteristic, descriptor and
// error listeners.
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.midera.tqlpencomm.listener.BleConnectListener;
import com.midera.tqlpencomm.listener.CharacteristicListener;
import com.midera.tqlpencomm.listener.DescriptorListener;
import com.midera.tqlpencomm.listener.ErrorListener;

public class BleGattCallback extends BluetoothGattCallback {
    private BleConnectListener connectListener;
    private CharacteristicListener characteristicListener;
    private ErrorListener errorListener;
    private DescriptorListener descriptorListener;
    private volatile boolean connected;

    public void setConnectListener(BleConnectListener listener) {
        connectListener = listener;
    }

    public void setCharacteristicListener(CharacteristicListener listener) {
        characteristicListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void setDescriptorListener(DescriptorListener listener) {
        descriptorListener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        BleConnectListener l = connectListener;
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
            if (l != null) {
                l.onConnectSuccess(gatt, status, newState);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            boolean wasConnected = connected;
            connected = false;
            if (l != null) {
                if (wasConnected) {
                    l.onDisConnected(gatt, status, newState);
                } else {
                    l.onConnectFailure(gatt, new BleException("GATT connect failed, status " + status), status);
                }
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BleConnectListener l = connectListener;
        if (l != null) {
            l.onServicesDiscovered(gatt, status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        CharacteristicListener l = characteristicListener;
        if (l != null) {
            l.onCharacteristicChanged(characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        CharacteristicListener l = characteristicListener;
        if (l != null) {
            l.onCharacteristicWrite(gatt, characteristic, status);
        }
        ErrorListener e = errorListener;
        if (status != BluetoothGatt.GATT_SUCCESS && e != null) {
            e.onFailure(new BleException("characteristic write failed, status " + status));
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        DescriptorListener l = descriptorListener;
        if (l != null) {
            l.onDescriptorWrite(gatt, descriptor, status);
        }
    }
}
