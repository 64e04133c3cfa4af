/*
 * Implements the pen library's PenCallback listener with bodies that either do nothing or write a
 * debug line through FileLogger under a single tag. The only path that carries data is onOnlineDot
 * and onOfflineDot: each logs the dot and then hands it to handleDot, which is empty here. A
 * subclass overrides handleDot to get points from both live writing and offline download through
 * one method. The class keeps no fields, so callbacks can arrive in any order without affecting
 * each other.
 */
package cn.soldalix.hardware.pen;

import cn.soldalix.groups.utils.FileLogger;

import com.midera.tqlpencomm.Dot;
import com.midera.tqlpencomm.PenStatus;
import com.midera.tqlpencomm.listener.PenCallback;

/**
 * 笔信号回调的默认实现：只输出日志，收到的点交给 {@link #handleDot(Dot)}。
 */
public class PenSignalCallback implements PenCallback {

    /**
     * Only logs. No connection state is recorded, so nothing here can tell later callbacks whether
     * the pen is connected.
     */
    @Override
    public void onConnected() {
        FileLogger.debug("TQLPenSignalCallBack", "TQLPen had connected");
    }

    /**
     * Left empty: a failed connection produces neither a log line nor any call to handleDot.
     */
    @Override
    public void onConnectFailed() {

    }

    /**
     * Only logs. Dots already passed to handleDot are not affected by a disconnect.
     */
    @Override
    public void onDisconnected() {
        FileLogger.debug("TQLPenSignalCallBack", "TQLPen had disconnected");
    }

    @Override
    public void onPenName(String name) {

    }

    @Override
    public void onAutoOffTime(byte minutes) {

    }

    @Override
    public void onPenDownChanged(boolean penDown) {
        FileLogger.debug("TQLPenSignalCallBack", "Disconnected from GATT server.");
    }

    @Override
    public void onSetNameResult(boolean success) {
        FileLogger.debug("TQLPenSignalCallBack", "Disconnected from GATT server.");
    }

    /**
     * The success flag is only logged. No follow-up call is made to the pen from this class.
     */
    @Override
    public void onOfflineEnd(boolean success) {
        FileLogger.debug("TQLPenSignalCallBack", "TQLPen had onFinishedOfflineDownload: " + success);
    }

    @Override
    public void onSetTimeResult(boolean success) {

    }

    @Override
    public void onSetAutoOffResult(boolean success) {
        FileLogger.debug("TQLPenSignalCallBack", "Disconnected from GATT server.");
    }

    @Override
    public void onFactoryResetResult(boolean success) {

    }

    @Override
    public void onSetPowerOnModeResult(boolean success) {

    }

    @Override
    public void onSetBeepResult(boolean success) {
        FileLogger.debug("TQLPenSignalCallBack", "Disconnected from GATT server.");
    }

    @Override
    public void onOfflineConfirmResult(boolean success) {

    }

    @Override
    public void onOfflineDeleteResult(boolean success) {
        FileLogger.debug("TQLPenSignalCallBack", "Disconnected from GATT server.");
    }

    @Override
    public void onOfflineStartResult(boolean success) {
        FileLogger.debug("TQLPenSignalCallBack", "TQLPen had onStartOfflineDownload: " + success);
    }

    @Override
    public void onSetSensitivityResult(boolean success) {

    }

    @Override
    public void onSetLedResult(boolean success) {

    }

    @Override
    public void onWriteDataTypeResult(boolean success) {

    }

    @Override
    public void onSetEnableLedResult(boolean success) {
        FileLogger.debug("TQLPenSignalCallBack", "Disconnected from GATT server.");
    }

    @Override
    public void onOnlineDot(Dot dot) {
        // dot.toString() runs before handleDot, so a null dot throws here and the subclass hook is
        // never reached.
        FileLogger.debug("TQLPenSignalCallBack", "bluetooth service receive=====" + dot.toString());
        // This is the same hook that onOfflineDot uses. A subclass cannot tell a live dot from an
        // offline one unless it tracks that itself.
        handleDot(dot);
    }

    /**
     * 实时点和离线点都会转到这里，由子类处理
     */
    protected void handleDot(Dot dot) {

    }

    @Override
    public void onPenStatus(PenStatus penStatus) {

    }

    @Override
    public void onBattery(byte battery, Boolean charging) {

    }

    @Override
    public void onMemoryUsed(byte percent) {

    }

    @Override
    public void onOfflineDot(Dot dot) {
        FileLogger.debug("TQLPenSignalCallBack", "TQLPen had onReceiveOfflineStrokes: " + dot.toString());
        // Offline dots take the same route as live ones, with a log line first and then handleDot.
        handleDot(dot);
    }

    @Override
    public void onSensitivity(byte sensitivity) {

    }

    @Override
    public void onLedConfig(byte config) {

    }

    @Override
    public void onPenMac(String mac) {
        // The MAC is only logged and is not stored. Code that needs the pen address must keep it
        // itself.
        FileLogger.debug("TQLPenSignalCallBack", "onReceivePenMac " + mac);
    }

    @Override
    public void onMcuVersion(String version) {

    }

    @Override
    public void onPowerOnMode(Boolean autoOn) {

    }

    @Override
    public void onBeep(Boolean beep) {

    }

    @Override
    public void onFirmwareVersion(String version) {

    }

    @Override
    public void onPenTime(long time) {

    }

    @Override
    public void onChangeApplied(byte value) {

    }

    @Override
    public void onPenPressureValue(int twentyPressure, int thirdPressure) {

    }

    @Override
    public void onPenType(byte type) {

    }

    @Override
    public void onCustomerId(String penCustomerID) {
        FileLogger.debug("TQLPenSignalCallBack", "penCustomerID: " + penCustomerID);
    }

    @Override
    public void onOfflineProgress(int progress) {
        // The progress value is logged exactly as received, with no range check or scaling.
        FileLogger.debug("TQLPenSignalCallBack", "onReceiveOfflineProgress " + progress);
    }

    @Override
    public void onDotType(byte type) {

    }

    @Override
    public void onOfflineCount(int size) {
        // The logged figure is size multiplied by ten; for example, size 3 is logged as "TQLPen
        // has OfflineData 30 bytes".
        FileLogger.debug("TQLPenSignalCallBack", String.format("TQLPen has OfflineData %s bytes", Integer.toString(size * 10)));
    }

    @Override
    public void onOidFormat(long format) {

    }

    @Override
    public void onPenDataType(byte type) {

    }

    @Override
    public void onPenEnableLed(Boolean enabled) {

    }

    @Override
    public void onWriteStatus(int code) {

    }
}
