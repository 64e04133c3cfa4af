package cn.soldalix.hardware.jumping_rope;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import cn.soldalix.groups.logic.ble.BandDevice;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.utils.ByteUtils;

/**
 * The skipping rope (device type 3): each notified value is one record. The tree does not say
 * which record is the last of a sync, so every record comes as not the last.
 */
public class JumpRopeProtocol implements BandDevice {

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status, BLEDevice device) {
    }

    @Override
    public Object parse(Context context, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String hex = ByteUtils.bytesToHex(characteristic.getValue());
        if (hex == null) {
            return null;
        }
        JumpRopeData data = new JumpRopeData();
        data.localData = hex;
        data.last = false;
        return data;
    }
}
