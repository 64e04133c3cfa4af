// Stand-in for the pen SDK's PenCallback (com.midera.tqlpencomm.listener), which no registry serves:
// everything PenCommAgent reports about the pen, named as PenCommAgent calls it.
package com.midera.tqlpencomm.listener;

import com.midera.tqlpencomm.Dot;
import com.midera.tqlpencomm.PenStatus;

public interface PenCallback {
    void onConnected();

    void onConnectFailed();

    void onDisconnected();

    void onPenDownChanged(boolean penDown);

    void onSetNameResult(boolean success);

    void onOfflineEnd(boolean success);

    void onSetTimeResult(boolean success);

    void onSetAutoOffResult(boolean success);

    void onFactoryResetResult(boolean success);

    void onSetPowerOnModeResult(boolean success);

    void onSetBeepResult(boolean success);

    void onOfflineConfirmResult(boolean success);

    void onOfflineDeleteResult(boolean success);

    void onOfflineStartResult(boolean success);

    void onSetSensitivityResult(boolean success);

    void onSetLedResult(boolean success);

    void onWriteDataTypeResult(boolean success);

    void onSetEnableLedResult(boolean success);

    void onPowerOnMode(Boolean autoOn);

    void onBeep(Boolean beep);

    void onPenEnableLed(Boolean enabled);

    void onPenName(String name);

    void onFirmwareVersion(String version);

    void onMcuVersion(String version);

    void onPenMac(String mac);

    void onCustomerId(String customerId);

    void onAutoOffTime(byte minutes);

    void onMemoryUsed(byte percent);

    void onSensitivity(byte sensitivity);

    void onLedConfig(byte config);

    void onChangeApplied(byte value);

    void onPenType(byte type);

    void onDotType(byte type);

    void onPenDataType(byte type);

    void onOfflineCount(int count);

    void onOfflineProgress(int progress);

    void onWriteStatus(int code);

    void onPenTime(long time);

    void onOidFormat(long format);

    void onPenPressureValue(int twentyPressure, int thirdPressure);

    void onBattery(byte battery, Boolean charging);

    void onOnlineDot(Dot dot);

    void onOfflineDot(Dot dot);

    void onPenStatus(PenStatus status);
}
