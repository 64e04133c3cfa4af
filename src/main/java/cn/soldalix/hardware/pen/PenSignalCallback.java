package cn.soldalix.hardware.pen;

import cn.soldalix.groups.utils.FileLogger;

import com.midera.tqlpencomm.Dot;
import com.midera.tqlpencomm.PenStatus;
import com.midera.tqlpencomm.k.e_2;

/**
 * 笔信号回调的默认实现：只输出日志，收到的点交给 {@link #handleDot(Dot)}。
 */
public class PenSignalCallback implements e_2 {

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
    public void a() {
        FileLogger.debug("TQLPenSignalCallBack", "TQLPen had disconnected");
    }

    @Override
    public void a(String s) {

    }

    @Override
    public void a(byte b) {

    }

    @Override
    public void a(boolean b) {
        FileLogger.debug("TQLPenSignalCallBack", "Disconnected from GATT server.");
    }

    @Override
    public void b(boolean b) {
        FileLogger.debug("TQLPenSignalCallBack", "Disconnected from GATT server.");
    }

    @Override
    public void c(boolean b) {
        FileLogger.debug("TQLPenSignalCallBack", "TQLPen had onFinishedOfflineDownload: " + b);
    }

    @Override
    public void d(boolean b) {

    }

    @Override
    public void e(boolean b) {
        FileLogger.debug("TQLPenSignalCallBack", "Disconnected from GATT server.");
    }

    @Override
    public void f(boolean b) {

    }

    @Override
    public void g(boolean b) {

    }

    @Override
    public void h(boolean b) {
        FileLogger.debug("TQLPenSignalCallBack", "Disconnected from GATT server.");
    }

    @Override
    public void i(boolean b) {

    }

    @Override
    public void j(boolean b) {
        FileLogger.debug("TQLPenSignalCallBack", "Disconnected from GATT server.");
    }

    @Override
    public void k(boolean b) {
        FileLogger.debug("TQLPenSignalCallBack", "TQLPen had onStartOfflineDownload: " + b);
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
        FileLogger.debug("TQLPenSignalCallBack", "Disconnected from GATT server.");
    }

    /**
     * Live dots (this method) and offline dots (b(Dot)) both reach handleDot, so a subclass
     * handles both in one place. The dot is logged with toString first, so a null dot throws
     * before handleDot is reached.
     */
    @Override
    public void a(Dot dot) {
        FileLogger.debug("TQLPenSignalCallBack", "bluetooth service receive=====" + dot.toString());
        handleDot(dot);
    }

    /**
     * 实时点和离线点都会转到这里，由子类处理
     */
    protected void handleDot(Dot dot) {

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

    /**
     * The log text differs from a(Dot), but the dot goes to the same handleDot, so a subclass
     * cannot tell offline dots from live ones.
     */
    @Override
    public void b(Dot dot) {
        FileLogger.debug("TQLPenSignalCallBack", "TQLPen had onReceiveOfflineStrokes: " + dot.toString());
        handleDot(dot);
    }

    @Override
    public void c(byte b) {

    }

    @Override
    public void d(byte b) {

    }

    @Override
    public void d(String s) {
        FileLogger.debug("TQLPenSignalCallBack", "onReceivePenMac " + s);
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
        FileLogger.debug("TQLPenSignalCallBack", "penCustomerID: " + penCustomerID);
    }

    @Override
    public void b(int progress) {
        FileLogger.debug("TQLPenSignalCallBack", "onReceiveOfflineProgress " + progress);
    }

    @Override
    public void g(byte b) {

    }

    /**
     * The size is multiplied by 10 only for the log text and is not kept. For example, 5 is logged
     * as "50 bytes".
     */
    @Override
    public void a(int size) {
        FileLogger.debug("TQLPenSignalCallBack", String.format("TQLPen has OfflineData %s bytes", Integer.toString(size * 10)));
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
}
