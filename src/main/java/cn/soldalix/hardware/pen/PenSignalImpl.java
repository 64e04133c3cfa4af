package cn.soldalix.hardware.pen;

import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.hardware.pen.cache.PenDataCache;

import com.midera.tqlpencomm.Dot;
import com.midera.tqlpencomm.PenStatus;
import com.midera.tqlpencomm.i;
import com.midera.tqlpencomm.k.e_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stores every dot, live or offline, in PenDataCache under the current userId and pen address.
 * Whether an offline download may start depends on how many times a(int) has been called so far.
 */
public class PenSignalImpl implements e_2 {

    private final i penDevice;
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

    public PenSignalImpl(i penCommAgent) {
        this.penDevice = penCommAgent;
    }

    /**
     * PenDataCache drops the dot without saving it while userId or address is empty. setUserId,
     * and a MAC from d(String) or setAddress, must both come before any dot is kept.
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
    public void a() {
        FileLogger.debug("TQLPenSignalImpl", "TQLPen had disconnected");
    }

    @Override
    public void a(String s) {

    }

    @Override
    public void a(byte b) {

    }

    @Override
    public void a(boolean b) {
        FileLogger.debug("TQLPenSignalImpl", "Disconnected from GATT server.");
    }

    @Override
    public void b(boolean b) {
        FileLogger.debug("TQLPenSignalImpl", "Disconnected from GATT server.");
    }

    @Override
    public void c(boolean b) {
        FileLogger.debug("TQLPenSignalImpl", "TQLPen had onFinishedOfflineDownload: " + b);
        // Only a true result marks offline done and schedules penDevice.a() to run 5 seconds
        // later. A false result changes nothing.
        if (b) {
            offlineDone.set(true);
            // 5秒之后再调用设备的 a()
            io.reactivex.android.schedulers.AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    penDevice.a();
                }
            }, 5, TimeUnit.SECONDS);
        }
    }

    @Override
    public void d(boolean b) {

    }

    @Override
    public void e(boolean b) {
        FileLogger.debug("TQLPenSignalImpl", "Disconnected from GATT server.");
    }

    @Override
    public void f(boolean b) {

    }

    @Override
    public void g(boolean b) {

    }

    @Override
    public void h(boolean b) {
        FileLogger.debug("TQLPenSignalImpl", "Disconnected from GATT server.");
    }

    @Override
    public void i(boolean b) {

    }

    @Override
    public void j(boolean b) {
        FileLogger.debug("TQLPenSignalImpl", "Disconnected from GATT server.");
    }

    @Override
    public void k(boolean b) {
        FileLogger.debug("TQLPenSignalImpl", "TQLPen had onStartOfflineDownload: " + b);
    }

    @Override
    public void l(boolean b) {

    }

    @Override
    public void m(boolean b) {

    }

    @Override
    public void n(boolean b) {

    }

    @Override
    public void o(boolean b) {
        FileLogger.debug("TQLPenSignalImpl", "Disconnected from GATT server.");
    }

    @Override
    public void a(Dot dot) {
        FileLogger.debug("TQLPenSignalImpl", "bluetooth service receive=====" + dot.toString());
        saveDot(dot);
    }

    @Override
    public void a(PenStatus penStatus) {

    }

    @Override
    public void a(byte b, Boolean aBoolean) {

    }

    @Override
    public void b(byte b) {

    }

    @Override
    public void b(Dot dot) {
        FileLogger.debug("TQLPenSignalImpl", "TQLPen had onReceiveOfflineStrokes: " + dot.toString());
        saveDot(dot);
    }

    @Override
    public void c(byte b) {

    }

    @Override
    public void d(byte b) {

    }

    @Override
    public void d(String s) {
        // The MAC reported by the pen replaces any address given through setAddress, and later
        // dots are stored under it.
        address = s;
        FileLogger.debug("TQLPenSignalImpl", "onReceivePenMac " + s);
    }

    @Override
    public void c(String s) {

    }

    @Override
    public void a(Boolean aBoolean) {

    }

    @Override
    public void b(Boolean aBoolean) {

    }

    @Override
    public void b(String s) {

    }

    @Override
    public void a(long l) {

    }

    @Override
    public void e(byte b) {

    }

    @Override
    public void a(int x, int y) {

    }

    @Override
    public void f(byte b) {

    }

    @Override
    public void e(String penCustomerID) {
        FileLogger.debug("TQLPenSignalImpl", "penCustomerID: " + penCustomerID);
    }

    @Override
    public void b(int progress) {
        FileLogger.debug("TQLPenSignalImpl", "onReceiveOfflineProgress " + progress);
    }

    @Override
    public void g(byte b) {

    }

    @Override
    public void a(int size) {
        FileLogger.debug("TQLPenSignalImpl", String.format("TQLPen has OfflineData %s bytes", Integer.toString(size * 10)));
        // Every call resets offlineDone: it is true only when the reported size is 0, so a later
        // non-zero report clears it again.
        offlineDone.set(size == 0);
        // The counter goes up before the parity test: the first call gives 1 (odd), the second 2
        // (even), the third 3 (odd). Masking with 1 keeps the alternation even after int overflow
        // wraps the count negative.
        if ((++offlineBatchCount & 0x01) == 1) {
            this.isOddRound = true;
        } else {
            this.isOddRound = false;
        }
        // 有离线数据且已在等待开始时，尝试开始
        if (size > 0 && pendingStart) {
            tryStartDownload();
        }
    }

    @Override
    public void b(long l) {

    }

    @Override
    public void h(byte b) {

    }

    @Override
    public void c(Boolean aBoolean) {

    }

    @Override
    public void c(int i) {

    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * This only sets the flag; nothing starts until a(int) reports a size above 0.
     */
    public void markPendingStart() {
        this.pendingStart = true;
    }

    /**
     * Starts through penDevice.a(true) only on an odd round. Otherwise it sets pendingStart so the
     * next a(int) with a size above 0 calls this again. Nothing shown clears pendingStart, so once
     * it is set, every later non-zero size report calls this again.
     */
    public void tryStartDownload() {
        if (!isOddRound) {
            pendingStart = true;
            return;
        }
        this.penDevice.a(true);
    }

}
