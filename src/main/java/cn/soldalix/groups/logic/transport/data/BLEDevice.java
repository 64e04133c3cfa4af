/*
 * Plain holder for one device entry: its mac, rssi, distance, type, user and band info, plus
 * connection flags.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.StringUtils;

public class BLEDevice {

    public String userId;
    public String deviceName;
    public String mac;
    public int rssi;
    public int type;
    public Double distance;
    public long time;

    public String studenNumber;

    public BandRequest.BandUser info;

    public String data;

    public String schooId;
    /**
     * 已经绑定，并且连接。
     */
    public boolean isBindConnect;
    public boolean isNeedWriteVBand;
    public boolean needDisconnect;

    @Override
    public boolean equals(Object o) {
        // A null or non-BLEDevice argument gives false. Otherwise equality rests only on
        // StringUtils.isEqual of the two mac values, so name, rssi and every other field are
        // ignored.
        if (o != null && o instanceof BLEDevice) {
            BLEDevice info1 = (BLEDevice) o;
            if (StringUtils.isEqual(mac, info1.mac)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Leaves out userId, time, info, data and the flag fields, so log lines show identity,
        // signal and distance only.
        return "BLEDevice{" +
                "deviceName='" + deviceName + '\'' +
                ", mac='" + mac + '\'' +
                ", rssi=" + rssi +
                ", type=" + type +
                ", distance=" + distance +
                ", studenNumber='" + studenNumber + '\'' +
                '}';
    }
}
