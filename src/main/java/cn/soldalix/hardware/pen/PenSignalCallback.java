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
     * Each event below only logs or does nothing, so a subclass overrides just the ones it needs;
     * events with an empty body are dropped.
     */
    @Override
    public void onConnected() {
        FileLogger.debug("TQLPenSignalCallBack", "TQLPen had connected");
    }

    @Override
    public void onConnectFailed() {

    }

    @Override
    public void onDisconnected() {
        FileLogger.debug("TQLPenSignalCallBack", "TQLPen had disconnected");
    }

    @Override
    public void onPenName(String s) {

    }

    @Override
    public void onAutoOffTime(byte b) {

    }

    @Override
    public void onPenDownChanged(boolean b) {
        FileLogger.debug("TQLPenSignalCallBack", "Disconnected from GATT server.");
    }

    @Override
    public void onSetNameResult(boolean b) {
        FileLogger.debug("TQLPenSignalCallBack", "Disconnected from GATT server.");
    }

    @Override
    public void onOfflineEnd(boolean b) {
        FileLogger.debug("TQLPenSignalCallBack", "TQLPen had onFinishedOfflineDownload: " + b);
    }

    @Override
    public void onSetTimeResult(boolean b) {

    }

    @Override
    public void onSetAutoOffResult(boolean b) {
        FileLogger.debug("TQLPenSignalCallBack", "Disconnected from GATT server.");
    }

    @Override
    public void onFactoryResetResult(boolean b) {

    }

    @Override
    public void onSetPowerOnModeResult(boolean b) {

    }

    @Override
    public void onSetBeepResult(boolean b) {
        FileLogger.debug("TQLPenSignalCallBack", "Disconnected from GATT server.");
    }

    @Override
    public void onOfflineConfirmResult(boolean b) {

    }

    @Override
    public void onOfflineDeleteResult(boolean b) {
        FileLogger.debug("TQLPenSignalCallBack", "Disconnected from GATT server.");
    }

    @Override
    public void onOfflineStartResult(boolean b) {
        FileLogger.debug("TQLPenSignalCallBack", "TQLPen had onStartOfflineDownload: " + b);
    }

    @Override
    public void onSetSensitivityResult(boolean b) {

    }

    @Override
    public void onSetLedResult(boolean b) {

    }

    @Override
    public void onWriteDataTypeResult(boolean b) {

    }

    @Override
    public void onSetEnableLedResult(boolean b) {
        FileLogger.debug("TQLPenSignalCallBack", "Disconnected from GATT server.");
    }

    /**
     * Live dots (this method) and offline dots (b(Dot)) both reach handleDot, so a subclass
     * handles both in one place. The dot is logged with toString first, so a null dot throws
     * before handleDot is reached.
     */
    @Override
    public void onOnlineDot(Dot dot) {
        FileLogger.debug("TQLPenSignalCallBack", "bluetooth service receive=====" + dot.toString());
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
    public void onBattery(byte b, Boolean aBoolean) {

    }

    @Override
    public void onMemoryUsed(byte b) {

    }

    /**
     * The log text differs from a(Dot), but the dot goes to the same handleDot, so a subclass
     * cannot tell offline dots from live ones.
     */
    @Override
    public void onOfflineDot(Dot dot) {
        FileLogger.debug("TQLPenSignalCallBack", "TQLPen had onReceiveOfflineStrokes: " + dot.toString());
        handleDot(dot);
    }

    @Override
    public void onSensitivity(byte b) {

    }

    @Override
    public void onLedConfig(byte b) {

    }

    @Override
    public void onPenMac(String s) {
        FileLogger.debug("TQLPenSignalCallBack", "onReceivePenMac " + s);
    }

    @Override
    public void onMcuVersion(String s) {

    }

    @Override
    public void onPowerOnMode(Boolean aBoolean) {

    }

    @Override
    public void onBeep(Boolean aBoolean) {

    }

    @Override
    public void onFirmwareVersion(String s) {

    }

    @Override
    public void onPenTime(long time) {

    }

    @Override
    public void onChangeApplied(byte b) {

    }

    @Override
    public void onPenPressureValue(int x, int y) {

    }

    @Override
    public void onPenType(byte b) {

    }

    @Override
    public void onCustomerId(String penCustomerID) {
        FileLogger.debug("TQLPenSignalCallBack", "penCustomerID: " + penCustomerID);
    }

    @Override
    public void onOfflineProgress(int progress) {
        FileLogger.debug("TQLPenSignalCallBack", "onReceiveOfflineProgress " + progress);
    }

    @Override
    public void onDotType(byte b) {

    }

    /**
     * The size is multiplied by 10 only for the log text and is not kept. For example, 5 is logged
     * as "50 bytes".
     */
    @Override
    public void onOfflineCount(int size) {
        FileLogger.debug("TQLPenSignalCallBack", String.format("TQLPen has OfflineData %s bytes", Integer.toString(size * 10)));
    }

    @Override
    public void onOidFormat(long format) {

    }

    @Override
    public void onPenDataType(byte b) {

    }

    @Override
    public void onPenEnableLed(Boolean aBoolean) {

    }

    @Override
    public void onWriteStatus(int i) {

    }
}
