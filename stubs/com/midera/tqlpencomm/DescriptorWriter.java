// Stand-in for the pen SDK's DescriptorWriter (com.midera.tqlpencomm), which no registry serves:
// switches notifications on for a characteristic by writing its descriptor. Returns false when the
// write cannot be started.
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class DescriptorWriter {
    public boolean write(BluetoothGatt gatt, String serviceUuid, String characteristicUuid, String descriptorUuid) {
        if (gatt == null) {
            return false;
        }
        try {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            BluetoothGattCharacteristic characteristic = service == null ? null
                    : service.getCharacteristic(UUID.fromString(characteristicUuid));
            if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                return false;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUuid));
            if (descriptor == null) {
                return false;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
