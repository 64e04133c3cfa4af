// Stand-in for the pen SDK's DataWriter (com.midera.tqlpencomm), which no registry serves: writes a
// command to a characteristic of the pen and reports a write that cannot be made to its listener.
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.midera.tqlpencomm.listener.ErrorListener;

import java.util.UUID;

public class DataWriter {
    private ErrorListener listener;

    public DataWriter(ErrorListener listener) {
        this.listener = listener;
    }

    public void setListener(ErrorListener listener) {
        this.listener = listener;
    }

    public void write(BluetoothGatt gatt, BleGattCallback callback, String serviceUuid, String characteristicUuid, byte[] data) {
        if (gatt == null) {
            fail("no connection");
            return;
        }
        try {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            BluetoothGattCharacteristic characteristic = service == null ? null
                    : service.getCharacteristic(UUID.fromString(characteristicUuid));
            if (characteristic == null) {
                fail("characteristic not found: " + characteristicUuid);
                return;
            }
            characteristic.setValue(data);
            if (!gatt.writeCharacteristic(characteristic)) {
                fail("write not started");
            }
        } catch (IllegalArgumentException e) {
            fail("bad UUID: " + e.getMessage());
        }
    }

    private void fail(String description) {
        ErrorListener l = listener;
        if (l != null) {
            l.onFailure(new BleException(description));
        }
    }
}
