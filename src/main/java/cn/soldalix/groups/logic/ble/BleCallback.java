package cn.soldalix.groups.logic.ble;

/**
 * The hooks of a screen that scans for Bluetooth devices: which device names it accepts, the
 * scanning state, and a tap on the device list.
 */
public interface BleCallback {

    void setScanning(boolean scanning);

    /** A name prefix every accepted device must have; empty to use getNamePrefixes. */
    String getFilterPrefix();

    /** The accepted name prefixes when getFilterPrefix is empty. */
    String[] getNamePrefixes();

    void onBleItemClick();
}
