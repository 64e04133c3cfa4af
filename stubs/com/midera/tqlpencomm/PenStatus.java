// Stand-in for the pen SDK's PenStatus (com.midera.tqlpencomm), which no registry serves: the last
// values the pen reported.
package com.midera.tqlpencomm;

public class PenStatus {
    public String mPenName;
    public String mPenMac;
    public String mBtFirmware;
    public String mPenMcuVersion;
    public String mPenCustomer;
    public byte mPenBattery;
    public byte mPenAutoOffTime;
    public byte mPenMemory;
    public byte mPenSensitivity;
    public byte mPenLedConfig;
    public byte mPenType;
    public byte mPenDotType;
    public byte mPenDataType;
    public long mPenTime;
    public Boolean mPenPowerOnMode;
    public Boolean mPenBeep;
    public Boolean mPenEnableLed;
    public int mPenTwentyPressure;
    public int mPenThirdPressure;
}
