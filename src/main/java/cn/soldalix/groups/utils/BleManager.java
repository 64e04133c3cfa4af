/*
 * Keeps one shared Bluetooth LE link to a band or jump-rope device: it scans, connects over GATT,
 * and writes or reads characteristics of the connected device. Incoming values arrive on the inner
 * GATT callback. Frame-channel values go to handleFrame, which sends the next or the same packet.
 * All other values go to handleCharacteristic, which picks a parser by the device type and passes
 * its result to whichever callback fits. init must run first, because it supplies the context, the
 * toast handler, the adapter and the GATT callback. The gatt, deviceInfo and protocol fields hold
 * the state of the current connection, and disconnect clears them.
 */
package cn.soldalix.groups.utils;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ble.BandDevice;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.logic.transport.data.MessageData;
import cn.soldalix.groups.logic.transport.data.ResultWrapper;
import cn.soldalix.hardware.band.BandPacketBuilder;
import cn.soldalix.hardware.band.protocol.BandCommands;
import cn.soldalix.hardware.band.protocol.BandSimpleProtocol;
import cn.soldalix.hardware.jumping_rope.JumpRopeData;
import cn.soldalix.hardware.jumping_rope.JumpRopeProtocol;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleManager {
    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static BleManager instance;
    private String tag = BleManager.class.getSimpleName();
    /**
     * Holds a BluetoothProfile state constant. connect, disconnect and onConnectionStateChange
     * write it.
     */
    public int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothManager manager;
    /**
     * The current GATT connection. connect replaces it and disconnect sets it to null. Each read
     * and write method returns at once while it is null.
     */
    private BluetoothGatt gatt;
    private ConnectionCallback connectCallback;
    private BleGattCallback gattCallback;
    /**
     * When this is non-null it receives connection events instead of connectCallback.
     */
    private ConnectionCallback stateCallback;
    /**
     * handleCharacteristic sends MessageData to resultCallback and uses fallbackResultCallback
     * only when resultCallback is null. Both are also handed to the type-2 parser.
     */
    private ResultCallback resultCallback, fallbackResultCallback;
    private BLEDevice deviceInfo;
    /**
     * Set in onServicesDiscovered from the device type and cleared by disconnect. Type 3 reuses it
     * when parsing.
     */
    private BandDevice protocol;
    public Handler mainHandler;
    private ScanCallback scanCallback;
    private PacketCallback packetCallback;
    /**
     * The frame index handleFrame wrote last. It is reset to 0 when progress reaches 255, and
     * sendPendingFrame resumes from it, or from 0 when it is null.
     */
    private Integer pendingIndex;

    private ErrorCallback errorCallback;
    private CompletionCallback completionCallback;
    private ProgressCallback progressCallback;
    private TextCallback textCallback;

    //失败计数器
    private AtomicInteger retryCount = new AtomicInteger(0);

    private BleManager() {
    }

    /**
     * Double-checked lock, so that threads racing on the first call build only one instance.
     */
    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    /**
     * Call this before anything else: toasts need the context and handler, and connect returns
     * false until initBluetooth has set the adapter.
     */
    public void init(Context context, ConnectionCallback connectCallback, Handler handler) {
        this.connectCallback = connectCallback;
        this.mainHandler = handler;
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            initBluetooth(this.context);
        }
        gattCallback = new BleGattCallback();
    }

    /**
     * Any state other than connecting or connected, disconnecting included, shows the disconnected
     * text.
     */
    public void updateStatusText(TextView textView, int connectionState) {
        String text;
        if (connectionState == BluetoothProfile.STATE_CONNECTING) {
            text = context.getString(R.string.ble_conning_dis);
        } else if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            text = context.getString(R.string.ble_conn_succ);
        } else {
            text = context.getString(R.string.ble_conn_dis);
        }
        textView.setText(text);
    }

    public void setPacketCallback(PacketCallback packetCallback) {
        this.packetCallback = packetCallback;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void setCompletionCallback(CompletionCallback completionCallback) {
        this.completionCallback = completionCallback;
    }

    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    public void setTextCallback(TextCallback textCallback) {
        this.textCallback = textCallback;
    }


    /**
     * The value is not returned here. It arrives in onCharacteristicRead and goes through
     * handleCharacteristic like a notification.
     */
    public void readCharacteristic(UUID cha) {
        if (gatt == null) return;
        BluetoothGattService mGattService = gatt.getService(BandCommands.SERVICE_UUID);
        if (mGattService == null) {
            mainHandler.post(new ToastRunnable(context.getString(R.string.ble_toast_service)));
            return;
        }
        final BluetoothGattCharacteristic cr = mGattService.getCharacteristic(cha);
        if (cr == null) {
            mainHandler.post(new ToastRunnable(context.getString(R.string.ble_toast_cha)));
            return;
        }
        gatt.readCharacteristic(cr);
    }

    /**
     * Returns the result of writeCharacteristic. It returns false when there is no connection,
     * service or characteristic, or when encoding fails.
     */
    public boolean writeGbkData(UUID cha, String data) {
        if (gatt == null) return false;
        BluetoothGattService mGattService = gatt.getService(BandCommands.SERVICE_UUID);
        if (mGattService == null) {
            mainHandler.post(new ToastRunnable(context.getString(R.string.ble_toast_service)));
            return false;
        }
        final BluetoothGattCharacteristic cr = mGattService.getCharacteristic(cha);
        if (cr == null) {
            mainHandler.post(new ToastRunnable(context.getString(R.string.ble_toast_cha)));
            return false;
        }
        try {
            // The text is converted to full-width, encoded as GB2312, then turned into hex and
            // back. The hex copy is only there for the log line; the bytes written are the same.
            final String hexString = ByteUtils.bytesToHex(ByteUtils.toFullWidth(data).getBytes("gb2312"));
            FileLogger.info(tag, "data:" + data + "gbk:" + hexString);
            cr.setValue(ByteUtils.hexToBytes(hexString));
            return gatt.writeCharacteristic(cr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // This write sends whatever value the characteristic already held, and the method
            // still reports false.
            gatt.writeCharacteristic(cr);
            return false;
        }
    }

    /**
     * data is a hex string decoded by ByteUtils.hexToBytes. The write result is not reported.
     */
    public void writeData(UUID cha, String data) {
        if (gatt == null) return;
        BluetoothGattService mGattService = gatt.getService(BandCommands.SERVICE_UUID);
        if (mGattService == null) {
            mainHandler.post(new ToastRunnable(context.getString(R.string.ble_toast_service)));
            return;
        }
        final BluetoothGattCharacteristic cr = mGattService.getCharacteristic(cha);
        if (cr == null) {
            mainHandler.post(new ToastRunnable(context.getString(R.string.ble_toast_cha)));
            return;
        }
        cr.setValue(ByteUtils.hexToBytes(data));
        gatt.writeCharacteristic(cr);
    }

    /**
     * Unlike the other writers, a missing service returns here without a toast.
     */
    public void writeAndNotify(UUID cha, String data, boolean isSend) {
        if (gatt == null) return;
        BluetoothGattService mGattService = gatt.getService(BandCommands.SERVICE_UUID);
        if (mGattService == null) {
            return;
        }
        final BluetoothGattCharacteristic cr = mGattService.getCharacteristic(cha);
        if (cr == null) {
            mainHandler.post(new ToastRunnable(context.getString(R.string.ble_toast_cha)));
            return;
        }
        cr.setValue(ByteUtils.hexToBytes(data));
        // This turns on local delivery of notifications only. No descriptor is written, unlike in
        // enableNotification.
        gatt.setCharacteristicNotification(cr, true);
        gatt.writeCharacteristic(cr);
    }

    /**
     * Like writeData, except the service comes from the caller instead of BandCommands. The write
     * result is logged.
     */
    public void writeDataToService(UUID mainServiceUUID, UUID cha, String data) {
        if (gatt == null) return;
        BluetoothGattService mGattService = gatt.getService(mainServiceUUID);
        if (mGattService == null) {
            mainHandler.post(new ToastRunnable(context.getString(R.string.ble_toast_service)));
            return;
        }
        final BluetoothGattCharacteristic cr = mGattService.getCharacteristic(cha);
        if (cr == null) {
            mainHandler.post(new ToastRunnable(context.getString(R.string.ble_toast_cha)));
            return;
        }
        cr.setValue(ByteUtils.hexToBytes(data));
        boolean result = gatt.writeCharacteristic(cr);
        FileLogger.debug(tag, "writeData:" + data + " \nresult" + result);
    }

    /**
     * Turning on notifications takes two steps: the local flag, then writing
     * ENABLE_NOTIFICATION_VALUE to the given descriptor so the device starts sending.
     */
    public void enableNotification(UUID mainServiceUUID, UUID cha, UUID notification) {
        if (gatt == null) return;
        BluetoothGattService mGattService = gatt.getService(mainServiceUUID);
        if (mGattService == null) {
            mainHandler.post(new ToastRunnable(context.getString(R.string.ble_toast_service)));
            return;
        }
        final BluetoothGattCharacteristic cr = mGattService.getCharacteristic(cha);
        if (cr == null) {
            mainHandler.post(new ToastRunnable(context.getString(R.string.ble_toast_cha)));
            return;
        }
        BluetoothGattDescriptor descriptor = cr.getDescriptor(notification);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean b = gatt.setCharacteristicNotification(cr, true);
        gatt.writeDescriptor(descriptor);
        FileLogger.debug(tag, "enableNotification result:" + b);
    }

    /**
     * Writes raw bytes. handleFrame and sendPendingFrame use it for frame packets.
     */
    public void writeBytes(UUID cha, byte[] bytes) {
        if (gatt == null) return;
        BluetoothGattService mGattService = gatt.getService(BandCommands.SERVICE_UUID);
        if (mGattService == null) {
            mainHandler.post(new ToastRunnable(context.getString(R.string.ble_toast_service)));
            return;
        }
        final BluetoothGattCharacteristic cr = mGattService.getCharacteristic(cha);
        if (cr == null) {
            mainHandler.post(new ToastRunnable(context.getString(R.string.ble_toast_cha)));
            return;
        }
        cr.setValue(bytes);
        gatt.writeCharacteristic(cr);
    }

    /**
     * The manager is fetched once and cached. The adapter is re-read from
     * BluetoothAdapter.getDefaultAdapter on every call. Returns false when either one is missing.
     */
    public boolean initBluetooth(Context context) {
        if (manager == null) {
            manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null) {
                FileLogger.debug(tag, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            FileLogger.debug(tag, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Returns true once the attempt has started, not once the link is up. The real outcome arrives
     * later in onConnectionStateChange.
     */
    public boolean connect(final BLEDevice device) {
        if (adapter == null || device == null) return false;
        deviceInfo = device;
        // BluetoothAdapter.getRemoteDevice accepts only upper-case MAC addresses and throws on
        // lower-case ones.
        String address = deviceInfo.mac.toUpperCase();
        final BluetoothDevice mDevice = adapter.getRemoteDevice(address);
        if (mDevice == null) {
            return false;
        }
        // The callback keeps its own copy of the device and hands it to connection listeners.
        gattCallback.setDeviceInfo(device);
        // Closes the old connection before opening a new one, so two GATT clients are never open
        // together from this manager.
        if (gatt != null) {
            gatt.close();
        }
        // autoConnect false asks for a direct connection instead of waiting in the background for
        // the device.
        gatt = mDevice.connectGatt(context, false, gattCallback);
        connectionState = BluetoothProfile.STATE_CONNECTING;
        FileLogger.debug(tag, "start connect " + deviceInfo.deviceName + " mac" + deviceInfo.mac);
        return true;
    }

    /**
     * 接受默认的提醒
     */
    public void enableDefaultNotification() {
        // Uses the BandSimpleProtocol service, notify characteristic and descriptor rather than
        // the BandCommands ones used by most other methods.
        if (gatt == null) return;
        BluetoothGattService mGattService = gatt.getService(BandSimpleProtocol.SERVICE_UUID);
        if (mGattService == null) {
            mainHandler.post(new ToastRunnable(context.getString(R.string.ble_toast_service)));
            return;
        }
        final BluetoothGattCharacteristic cr = mGattService.getCharacteristic(BandSimpleProtocol.NOTIFY_UUID);
        if (cr == null) {
            mainHandler.post(new ToastRunnable(context.getString(R.string.ble_toast_cha)));
            return;
        }
        gatt.setCharacteristicNotification(cr, true);
        BluetoothGattDescriptor clientConfig = cr.getDescriptor(BandSimpleProtocol.DESCRIPTOR_UUID);
        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(clientConfig);
    }

    /**
     * A second call returns early, because gatt is already null by then.
     */
    public void disconnect() {
        if (adapter == null || gatt == null) {
            Log.i(tag, "BluetoothAdapter not initialized");
            return;
        }
        gatt.disconnect();
        gatt.close();
        // close() suppresses the state callback, so the state and listeners are updated here.
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        ConnectionCallback listener = stateCallback != null ? stateCallback : connectCallback;
        if (listener != null) {
            listener.onConnectionChanged(gatt, BluetoothProfile.STATE_DISCONNECTED, deviceInfo);
        }
        // Cleared only after the listener has been called, so the listener still receives the gatt
        // that was just closed.
        gatt = null;
        protocol = null;
        deviceInfo = null;
    }

    /**
     * On Lollipop and later, the legacy callback is wrapped in a ScanCallback kept in a field.
     * stopScan can therefore stop only the most recent scan.
     */
    public void startScan(final BluetoothAdapter.LeScanCallback callback) {
        FileLogger.debug(tag, "startScan$" + callback.hashCode());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner bleScanner = adapter.getBluetoothLeScanner();
            if (bleScanner != null) {
                ScanSettings.Builder builder = new ScanSettings.Builder();
                // A delay of 0 delivers each result as it is found instead of in batches.
                builder.setReportDelay(0L);
                //设置蓝牙LE扫描滤波器硬件匹配的匹配模式
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                }
                builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanFailed(int errorCode) {
                        super.onScanFailed(errorCode);
                        FileLogger.debug(tag, String.format("onScanFailed errorCode=%s ", errorCode));
                    }

                    @TargetApi(21)
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        if (callback != null) {
                            ScanRecord sr = result.getScanRecord();
                            // The raw scan record may be missing, so null is passed on in that
                            // case.
                            callback.onLeScan(result.getDevice(), result.getRssi(), sr == null ? null : sr.getBytes());
                        }
                    }
                };
                // An empty filter list reports every advertising device.
                bleScanner.startScan(new ArrayList<ScanFilter>(), builder.build(), scanCallback);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            adapter.startLeScan(callback);
        }
    }

    /**
     * On Lollipop and later the argument is only logged; the scan that stops is the stored
     * scanCallback.
     */
    public void stopScan(BluetoothAdapter.LeScanCallback callback) {
        FileLogger.debug(tag, "stopScan$" + callback.hashCode());
        // Without an adapter (init found none, or never ran) no scan was started.
        if (adapter == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner bleScanner = adapter.getBluetoothLeScanner();
            if (bleScanner != null) {
                if (scanCallback != null) {
                    bleScanner.stopScan(scanCallback);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            adapter.stopLeScan(callback);
        }
    }

    /**
     * Type 1 and type 2 build a fresh parser on each call, and type 3 reuses the one built at
     * service discovery. Any other type parses nothing. A "fe" string calls onComplete and any
     * other string calls onText; after either, notifications on NOTIFY_UUID are turned off, unless
     * the matching callback is null, in which case the method returns first.
     */
    private void handleCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (deviceInfo == null) return;
        BandDevice protocol = null;
        switch (deviceInfo.type) {
            case 1:
                protocol = new BandSimpleProtocol();
                break;
            case 2:
                protocol = new BandCommands(fallbackResultCallback);
                ((BandCommands) protocol).setResultCallback(resultCallback);
                break;
            case 3:
                protocol = this.protocol;
                break;
        }
        if (protocol != null) {
            Object result = protocol.parse(context, gatt, characteristic);
            if (result != null) {
                if (result instanceof MessageData) {
                    if (resultCallback != null) {
                        resultCallback.onResult((MessageData) result);
                    } else {
                        // Reached only when resultCallback is null.
                        fallbackResultCallback.onResult((MessageData) result);
                    }
                } else if (result instanceof String) {
                    if ("fe".equals(result)) {
                        if (completionCallback == null) return;
                        completionCallback.onComplete();
                    } else {
                        if (textCallback == null) return;
                        textCallback.onText((String) result);
                    }
                    disableNotification(BandCommands.NOTIFY_UUID);
                } else if (result instanceof JumpRopeData) {
                    JumpRopeData jumpRopeData = (JumpRopeData) result;
                    if (packetCallback != null) {
                        ResultWrapper rw = new ResultWrapper();
                        rw.data = jumpRopeData;
                        // Tagged with type 3, the same value that selected the jump-rope parser.
                        rw.deviceType = 3;
                        packetCallback.onPacket(rw);
                    }
                }
            }
        }
    }

    public void setFallbackResultCallback(ResultCallback fallbackCallback) {
        this.fallbackResultCallback = fallbackCallback;
    }

    /**
     * Reads one frame reply. Byte 6 is the progress, byte 5 the status and bytes 2–3 the packet
     * index. Example: status 0xf0 with index 7 writes packet 8 and stores 8 in pendingIndex.
     * Status 0x18 with index 7 resends packet 7 until checkRetry gives up.
     */
    private void handleFrame(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] packet = characteristic.getValue();
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        // The mask turns the signed byte into 0..255.
        int progress = buffer.get(6) & 0xff;
        if (progressCallback != null) {
            progressCallback.onProgress(progress);
            Log.d(tag, "onCharacteristicChanged: 接收到服务器发来的数据" + ByteUtils.bytesToHex(packet));
            Log.d(tag, "onCharacteristicChanged: 进度" + progress);
        }
        // A progress of 255 ends the transfer: the next sendPendingFrame starts again at 0, and
        // frame notifications stop.
        if (progress == 255) {
            pendingIndex = 0;
            disableNotification(BandCommands.FRAME_UUID);
            return;
        }
        // Formats the byte as lower-case hex, so 0x18 becomes "18" and 0xF0 becomes "f0". The case
        // labels below compare against these strings.
        String status = String.format("%01x", buffer.get(5) & 0xff);
        ((Buffer) buffer).position(2);
        byte[] temp = new byte[2];
        buffer.get(temp, 0, 2);
        // ByteUtils.bytesToIntWithLength turns bytes 2 and 3 into the index the device reported.
        int packetIndex = ByteUtils.bytesToIntWithLength(temp, 2);
        switch (status) {
            case "18":
            case "f0":
            case "f1":
                if ("18".equals(status)) {
                    // Status "18" resends the same index, and checkRetry decides when to stop.
                    if (checkRetry()) return;
                } else {
                    // "f0" and "f1" move on to the next packet and clear the run of retries.
                    packetIndex += 1;
                    retryCount.set(0);
                }
                byte[] bytes = BandPacketBuilder.getInstance().buildPacket(packetIndex);
                // When the builder has no packet for this index, a toast shows the index and
                // pendingIndex keeps its old value.
                if (bytes != null) {
                    writeBytes(BandCommands.FRAME_UUID, bytes);
                    pendingIndex = packetIndex;
                } else {
                    final int finalIndex = packetIndex;
                    // GATT callbacks do not run on the main thread, so the toast is posted there.
                    MGApp.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(MGApp.getInstance(), context.getString(R.string.frame_do_not_exit) + finalIndex);
                        }
                    });
                }
                break;
            // Status "15" and any unlisted status both report error -1 and stop frame
            // notifications.
            case "15":
                if (errorCallback != null) {
                    errorCallback.onError(-1);
                }
                disableNotification(BandCommands.FRAME_UUID);
                break;
            default:
                if (errorCallback != null) {
                    errorCallback.onError(-1);
                }
                disableNotification(BandCommands.FRAME_UUID);
                break;
        }
    }

    /**
     * Returns true once the limit is hit: it reports error 18, resets the count and stops frame
     * notifications. The count goes 0..6, so six "18" statuses are answered with resends and the
     * seventh gives up. The count is also reset by an "f0" or "f1" status, so it counts only
     * consecutive "18" statuses.
     */
    private boolean checkRetry() {
        // 错误
        if (retryCount.get() > 5) {
            if (errorCallback != null) {
                errorCallback.onError(18);
            }
            retryCount.set(0);
            disableNotification(BandCommands.FRAME_UUID);
            return true;
        }
        retryCount.set(retryCount.get() + 1);
        return false;
    }

    /**
     * Clears only the local notification flag; no descriptor is written. It always looks in the
     * BandCommands service.
     */
    private void disableNotification(UUID notification) {
        if (gatt == null) return;
        BluetoothGattService mGattService = gatt.getService(BandCommands.SERVICE_UUID);
        if (mGattService == null) {
            mainHandler.post(new ToastRunnable(context.getString(R.string.ble_toast_service)));
            return;
        }
        final BluetoothGattCharacteristic cr = mGattService.getCharacteristic(notification);
        if (cr == null) {
            mainHandler.post(new ToastRunnable(context.getString(R.string.ble_toast_cha)));
            return;
        }
        gatt.setCharacteristicNotification(cr, false);
    }

    /**
     * One instance is created in init and reused across connections.
     */
    private class BleGattCallback extends BluetoothGattCallback {
        /**
         * Set by connect. Unlike the outer deviceInfo, disconnect does not clear it.
         */
        private BLEDevice deviceInfo;

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            UUID uuid = characteristic.getUuid();
            FileLogger.debug(tag, "onCharacteristicChanged " + characteristic.getUuid().toString());
            // Frame replies and all other characteristics take separate paths.
            if (BandCommands.FRAME_UUID.equals(uuid)) {
                handleFrame(gatt, characteristic);
            } else {
                handleCharacteristic(gatt, characteristic);
            }
        }

        public void setDeviceInfo(BLEDevice info) {
            this.deviceInfo = info;
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            FileLogger.debug(tag, "onCharacteristicRead " + characteristic.getUuid().toString());
            handleCharacteristic(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            FileLogger.debug(tag, "onCharacteristicWrite " + status + "===" + characteristic.getUuid().toString());
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            FileLogger.debug(tag, "connection stateChange  status:" + status + " newState:" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = BluetoothProfile.STATE_CONNECTED;
                if (BleManager.this.gatt != null) {
                    BleManager.this.gatt.discoverServices();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                // The gatt passed in is closed on any disconnected report.
                gatt.close();
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                connectionState = BluetoothProfile.STATE_CONNECTING;
            } else {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
            }
            if (stateCallback != null) {
                stateCallback.onConnectionChanged(gatt, newState, deviceInfo);
            } else {
                if (connectCallback != null) {
                    connectCallback.onConnectionChanged(gatt, newState, deviceInfo);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            FileLogger.debug(tag, "onServicesDiscovered status:" + status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                FileLogger.error(tag, "not Discovered Services");
                ToastUtils.show(context, R.string.ble_toast_service);
                return;
            }
            if (BleManager.this.deviceInfo == null) return;
            // For any type other than 1–3 the field keeps its earlier value, which is null after
            // disconnect.
            switch (BleManager.this.deviceInfo.type) {
                case 1:
                    protocol = new BandSimpleProtocol();
                    break;
                case 2:
                    // Built without result callbacks, unlike the type-2 parsers made in
                    // handleCharacteristic.
                    protocol = new BandCommands();
                    break;
                case 3:
                    protocol = new JumpRopeProtocol();
                    break;
            }
            if (protocol != null)
                protocol.onServicesDiscovered(gatt, status, BleManager.this.deviceInfo);
        }
    }

    /**
     * Posted through mainHandler, so the Toast is created on that handler's thread.
     */
    private class ToastRunnable implements Runnable {
        private String text;

        public ToastRunnable(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reflects only the cached state field, which onConnectionStateChange and disconnect keep up
     * to date.
     */
    public boolean isConnected() {
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public BLEDevice getDeviceInfo() {
        return deviceInfo;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public ResultCallback getResultCallback() {
        return resultCallback;
    }

    public BandDevice getProtocol() {
        return protocol;
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    /**
     * handleCharacteristic passes a ResultWrapper through this raw generic type.
     */
    public interface PacketCallback<T> {
        void onPacket(T t);
    }

    /**
     * Receives the new connection state, despite the parameter name.
     */
    public interface ConnectionCallback {
        void onConnectionChanged(BluetoothGatt gatt, int status, BLEDevice deviceInfo);
    }

    public interface ResultCallback {
        void onResult(MessageData data);
    }

    public interface ProgressCallback {
        void onProgress(int progress);
    }

    public interface TextCallback {
        void onText(String text);
    }

    public interface CompletionCallback {
        void onComplete();
    }

    public interface ErrorCallback {
        void onError(int code);
    }

    /**
     * Reports false while no adapter has been found.
     */
    public boolean isBluetoothEnabled() {
        if (adapter != null) {
            return adapter.isEnabled();
        }
        return false;
    }

    /**
     * Starts or resumes a frame transfer. It turns on local notifications for FRAME_UUID and then
     * writes the packet at pendingIndex. After that, handleFrame drives each further packet from
     * the device's replies.
     */
    public void sendPendingFrame() {
        if (gatt == null) return;
        BluetoothGattService mGattService = gatt.getService(BandCommands.SERVICE_UUID);
        if (mGattService == null) {
            mainHandler.post(new ToastRunnable(context.getString(R.string.ble_toast_service)));
            return;
        }
        final BluetoothGattCharacteristic cr = mGattService.getCharacteristic(BandCommands.FRAME_UUID);
        if (cr == null) {
            mainHandler.post(new ToastRunnable(context.getString(R.string.ble_toast_cha)));
            return;
        }
        gatt.setCharacteristicNotification(cr, true);
        int packetIndx = pendingIndex != null ? pendingIndex : 0;
        byte[] bytes = BandPacketBuilder.getInstance().buildPacket(packetIndx);
        writeBytes(BandCommands.FRAME_UUID, bytes);
    }

    /**
     * Has an effect only for type 2, after service discovery has set a BandCommands parser.
     */
    public void applyDeviceInfo() {
        if (deviceInfo == null) return;
        if (deviceInfo.type == 2) {
            if (protocol != null && protocol instanceof BandCommands) {
                ((BandCommands) protocol).setInfo(deviceInfo.info);
            }
        }
    }

    /**
     * Asks the adapter to switch on directly, with no user dialog. Whether it worked is not
     * reported.
     */
    public void enableAdapter() {
        if (adapter != null) {
            adapter.enable();
        }
    }

    /**
     * Goes through getInstance, which returns this same shared object.
     */
    public void ensureEnabled() {
        BleManager bleManager = BleManager.getInstance();
        if (!bleManager.isBluetoothEnabled()) {
            bleManager.enableAdapter();
        }
    }
}
