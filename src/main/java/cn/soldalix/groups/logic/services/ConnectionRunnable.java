/*
 * Applies one Bluetooth connection change for BLEServices on the main thread. On connect it
 * refreshes the status view, sends a local action_conn_succ broadcast and installs
 * SportDataCallback and RopeDataCallback. Those callbacks keep this runnable so they can reach the
 * service and the device. On disconnect it drops the status view.
 */
package cn.soldalix.groups.logic.services;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.logic.transport.data.BLEDevice;

class ConnectionRunnable implements Runnable {

    final BLEServices bleServices;
    final int status;
    final BLEDevice device;

    ConnectionRunnable(BLEServices bleServices, int status, BLEDevice device) {
        this.bleServices = bleServices;
        this.status = status;
        this.device = device;
    }

    @Override
    public void run() {
        // The body runs only when busy is false at this point; busy is set back to false at once,
        // so it is not held while the body runs.
        if (bleServices.busy.compareAndSet(false, true)) {
            bleServices.busy.set(false);
            boolean success = (status == BluetoothGatt.STATE_CONNECTED);
            if (success) {
                if (bleServices.statusView != null) {
                    bleServices.bleManager.updateStatusText(bleServices.statusView, bleServices.bleManager.connectionState);
                }
                Intent intent = new Intent();
                intent.setAction("action_conn_succ");
                LocalBroadcastManager.getInstance(bleServices.context).sendBroadcast(intent);
                // Both callbacks are replaced on every connect, so they refer to the device of the
                // latest connection.
                bleServices.bleManager.setFallbackResultCallback(new SportDataCallback(this));
                bleServices.bleManager.setPacketCallback(new RopeDataCallback(this));
            } else if (status == BluetoothGatt.STATE_DISCONNECTED) {
                bleServices.statusView = null;
            }
        }
    }
}
