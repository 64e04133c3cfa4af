/*
 * Receives pen events and stores every live and offline dot in PenDataCache under the current
 * userId and address. It also coordinates when the offline transfer starts. userId comes from
 * setUserId, and address comes from setAddress or is overwritten by onPenMac; both are read each
 * time a dot is saved. Each onOfflineCount call flips an odd/even round counter and records
 * whether the pen reported zero offline data. tryStartDownload sends startStopTransfer(true) only
 * in an odd round and otherwise parks the request in pendingStart until a later count arrives. A
 * successful onOfflineEnd marks the download done and calls onOfflineUploadSuccess on the same
 * agent five seconds later.
 */
package cn.soldalix.hardware.pen;

import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.hardware.pen.cache.PenDataCache;

import com.midera.tqlpencomm.Dot;
import com.midera.tqlpencomm.PenStatus;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.listener.PenCallback;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class PenSignalImpl implements PenCallback {

    /**
     * The agent that both the transfer start and the delayed upload-success call go to. It is
     * fixed by the constructor.
     */
    private final PenCommAgent penDevice;
    /**
     * 用户id
     */
    private String userId;
    /**
     * 笔的 MAC 地址
     */
    private String address;

    /**
     * 离线数据回调次数是否为奇数
     */
    private boolean isOddRound;
    /**
     * 待开始
     */
    private boolean pendingStart;
    /**
     * 离线数据回调次数
     */
    private int offlineBatchCount;
    /**
     * 全部离线包下载完毕
     */
    private AtomicBoolean offlineDone = new AtomicBoolean(false);

    /**
     * Only the agent is set here. userId and address start as null and are passed as they are to
     * the cache until a setter or onPenMac fills them in.
     */
    public PenSignalImpl(PenCommAgent penCommAgent) {
        this.penDevice = penCommAgent;
    }

    /**
     * userId and address are read when the dot arrives, not when it is written. A dot received
     * before onPenMac or setUserId is filed under whatever values exist at that moment.
     */
    private void saveDot(Dot dot) {
        PenDataCache.getInstance().saveDot(userId, address, dot);
    }

    @Override
    public void onConnected() {
        FileLogger.debug("TQLPenSignalImpl", "TQLPen had connected");
    }

    @Override
    public void onConnectFailed() {

    }

    @Override
    public void onDisconnected() {
        FileLogger.debug("TQLPenSignalImpl", "TQLPen had disconnected");
    }

    @Override
    public void onPenName(String name) {

    }

    @Override
    public void onAutoOffTime(byte minutes) {

    }

    @Override
    public void onPenDownChanged(boolean penDown) {
        FileLogger.debug("TQLPenSignalImpl", "Disconnected from GATT server.");
    }

    @Override
    public void onSetNameResult(boolean success) {
        FileLogger.debug("TQLPenSignalImpl", "Disconnected from GATT server.");
    }

    @Override
    public void onOfflineEnd(boolean success) {
        FileLogger.debug("TQLPenSignalImpl", "TQLPen had onFinishedOfflineDownload: " + success);
        // Only a true result marks offline done and schedules penDevice.onOfflineUploadSuccess() to run 5 seconds
        // later. A false result changes nothing.
        if (success) {
            // Set before the delayed call is scheduled, so offlineDone is already true during the
            // five-second wait.
            offlineDone.set(true);
            // 5秒之后再调用设备的 onOfflineUploadSuccess()
            io.reactivex.android.schedulers.AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    penDevice.onOfflineUploadSuccess();
                }
            }, 5, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onSetTimeResult(boolean success) {

    }

    @Override
    public void onSetAutoOffResult(boolean success) {
        FileLogger.debug("TQLPenSignalImpl", "Disconnected from GATT server.");
    }

    @Override
    public void onFactoryResetResult(boolean success) {

    }

    @Override
    public void onSetPowerOnModeResult(boolean success) {

    }

    @Override
    public void onSetBeepResult(boolean success) {
        FileLogger.debug("TQLPenSignalImpl", "Disconnected from GATT server.");
    }

    @Override
    public void onOfflineConfirmResult(boolean success) {

    }

    @Override
    public void onOfflineDeleteResult(boolean success) {
        FileLogger.debug("TQLPenSignalImpl", "Disconnected from GATT server.");
    }

    @Override
    public void onOfflineStartResult(boolean success) {
        FileLogger.debug("TQLPenSignalImpl", "TQLPen had onStartOfflineDownload: " + success);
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
        FileLogger.debug("TQLPenSignalImpl", "Disconnected from GATT server.");
    }

    @Override
    public void onOnlineDot(Dot dot) {
        FileLogger.debug("TQLPenSignalImpl", "bluetooth service receive=====" + dot.toString());
        // PenDataCache.saveDot only queues the dot for its write thread, so this callback returns
        // without waiting for the file write.
        saveDot(dot);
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
        FileLogger.debug("TQLPenSignalImpl", "TQLPen had onReceiveOfflineStrokes: " + dot.toString());
        // Offline dots are written to the same page files as live ones, so a page's file mixes
        // both in arrival order.
        saveDot(dot);
    }

    @Override
    public void onSensitivity(byte sensitivity) {

    }

    @Override
    public void onLedConfig(byte config) {

    }

    @Override
    public void onPenMac(String mac) {
        // Replaces any address given through setAddress. Later dots go under this MAC, which the
        // cache upper-cases when it builds paths.
        address = mac;
        FileLogger.debug("TQLPenSignalImpl", "onReceivePenMac " + mac);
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
        FileLogger.debug("TQLPenSignalImpl", "penCustomerID: " + penCustomerID);
    }

    @Override
    public void onOfflineProgress(int progress) {
        FileLogger.debug("TQLPenSignalImpl", "onReceiveOfflineProgress " + progress);
    }

    @Override
    public void onDotType(byte type) {

    }

    @Override
    public void onOfflineCount(int size) {
        // The logged count is size times ten; size 4 logs "40 bytes".
        FileLogger.debug("TQLPenSignalImpl", String.format("TQLPen has OfflineData %s bytes", Integer.toString(size * 10)));
        // True only when the pen reports zero. A later report with a non-zero size sets it back to
        // false.
        offlineDone.set(size == 0);
        // The counter is incremented before the parity test, so calls 1, 3, 5 are odd rounds and
        // calls 2, 4 are even. After int overflow the low bit still alternates.
        if ((++offlineBatchCount & 0x01) == 1) {
            this.isOddRound = true;
        } else {
            this.isOddRound = false;
        }
        // 有离线数据且已在等待开始时，尝试开始
        if (size > 0 && pendingStart) {
            // The round was just updated, so a deferred start goes ahead only if this call made
            // the round odd. Example: pending is set, call 2 (even) with size 5 re-parks the
            // request, and call 3 (odd) with size 5 issues startStopTransfer(true). A zero size
            // never triggers a start.
            tryStartDownload();
        }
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

    /**
     * The cache ignores saves whose userId is reported empty by StringUtils.isEmpty, so set this
     * before dots arrive.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * onPenMac overwrites this value when the pen reports its MAC.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Only raises the flag. The transfer actually starts on a later onOfflineCount with size above
     * 0 that lands in an odd round.
     */
    public void markPendingStart() {
        this.pendingStart = true;
    }

    /**
     * Starts through penDevice.startStopTransfer(true) only on an odd round. Otherwise it sets pendingStart so the
     * next a(int) with a size above 0 calls this again. pendingStart is cleared once the start is
     * issued, so a later non-zero size report does not start it again.
     */
    public void tryStartDownload() {
        if (!isOddRound) {
            pendingStart = true;
            return;
        }
        // Cleared before the agent call, so if startStopTransfer throws, the request is still
        // treated as issued and is not retried by later counts.
        pendingStart = false;
        this.penDevice.startStopTransfer(true);
    }

}
