// Stand-in for the pen SDK's PenClient (com.midera.tqlpencomm), which no registry serves: the
// Bluetooth LE pen scanner. No Bluetooth devices are here, so a scan finds no pen; it ends silently
// after its timeout.
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothDevice;

public class PenClient {
    public interface ScanCallback {
        void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onScanFailed(BleException exception);
    }

    private ScanCallback scanCallback;
    private int scanTimeout;
    private boolean scanning;

    public PenClient(int scanTimeout, ScanCallback scanCallback) {
        this.scanTimeout = scanTimeout;
        this.scanCallback = scanCallback;
    }

    public void setScanCallback(ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    public void setScanTimeout(int scanTimeout) {
        this.scanTimeout = scanTimeout;
    }

    public void startScan() {
        scanning = true;
    }

    public void stopScan() {
        scanning = false;
    }
}
