/*
 * Connects to a Bluetooth LE device by address, finds one GATT service, and exchanges IP
 * configuration, version, configuration status and reboot notices with it through four
 * characteristics. connect registers a callback that discovers services, stores the service, then
 * schedules a read of the IP-configuration characteristic and a version request. Reads and
 * notifications both go to handleCharacteristic, which picks a branch by characteristic UUID and
 * posts results to every registered BleListener on the TaskExecutor handler. requestVersion and
 * sendIpConfig do nothing until service discovery has set the service, and each enables
 * notification on its characteristic before writing to it after a delay.
 */
package cn.soldalix.hardware.terminal;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.transport.data.IpConfigurationInfo;
import cn.soldalix.groups.utils.BleManager;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.task.TaskExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * 蓝牙连接
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleClient {

    /**
     * Current connection; replaced on each reconnect attempt in the callback, and used by the
     * scheduled reads and writes.
     */
    private BluetoothGatt gatt;
    /**
     * Set only by a successful service discovery; while it is null, requestVersion and
     * sendIpConfig return without doing anything.
     */
    private BluetoothGattService service;
    /**
     * Service holding the four characteristics below; handleCharacteristic chooses its branch by
     * comparing the incoming characteristic's UUID with them.
     */
    private final UUID serviceUuid = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
    private final UUID ipConfigUuid = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");
    private final UUID versionUuid = UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb");
    private final UUID statusUuid = UUID.fromString("0000ffa3-0000-1000-8000-00805f9b34fb");
    private final UUID rebootUuid = UUID.fromString("0000ffa4-0000-1000-8000-00805f9b34fb");
    private Context context;
    private Handler handler;
    /**
     * Used as a countdown of reconnect attempts rather than for waiting: each disconnect with a
     * non-success status spends one, so at most five reconnects are made over this client's
     * lifetime.
     */
    private CountDownLatch connectRetryLatch;
    /**
     * Never null after construction; addListener refuses duplicates, and each result is delivered
     * to every entry in insertion order.
     */
    private List<BleListener> listeners;

    private final BluetoothAdapter  bluetoothAdapter;

    public BleClient() {
        context = MGApp.getInstance();
        // All listener callbacks and delayed GATT operations are posted to this handler.
        handler = TaskExecutor.getInstance().getHandler();
        connectRetryLatch = new CountDownLatch(5);
        listeners = new ArrayList<>();
        bluetoothAdapter = BleManager.getInstance().getAdapter();
    }

    private void prepareServices() {

    }

    /**
     * Dispatches one characteristic value, from a read or a notification, to the listeners; a null
     * value is logged and dropped, and a UUID matching none of the four is ignored.
     */
    private void handleCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        final UUID uuid = characteristic.getUuid();
        byte[] values = characteristic.getValue();
        if (values == null){
            FileLogger.debug("BLEClinet","readData: value == null");
            return;
        }
        if (ipConfigUuid.equals(uuid)) {
            //解析配置信息
            if (values.length == 18) {
                // Only an 18-byte payload gets here: byte 0 is the assignment mode, bytes 1-4 the
                // IP, byte 5 the prefix length, bytes 6-9 the gateway, and bytes 10-13 and 14-17
                // the two DNS servers; other lengths are dropped without logging.
                final int ipAssignment = values[0] & 0xff;
                // Masking with 0xff reads each byte as unsigned, so a byte stored as -64 prints as
                // 192; for example, bytes C0 A8 01 0A give 192.168.1.10.
                final String ip = String.format("%s.%s.%s.%s",
                        values[1] & 0xff,
                        values[2] & 0xff,
                        values[3] & 0xff,
                        values[4] & 0xff);
                // The prefix is kept as decimal text, so byte 24 gives "24".
                final String networkPrefix = String.valueOf(values[5] & 0xff);
                final String gateway = String.format("%s.%s.%s.%s",
                        values[6] & 0xff,
                        values[7] & 0xff,
                        values[8] & 0xff,
                        values[9] & 0xff);
                final String dns1 = String.format("%s.%s.%s.%s",
                        values[10] & 0xff,
                        values[11] & 0xff,
                        values[12] & 0xff,
                        values[13] & 0xff);
                final String dns2 = String.format("%s.%s.%s.%s",
                        values[14] & 0xff,
                        values[15] & 0xff,
                        values[16] & 0xff,
                        values[17] & 0xff);
                final IpConfigurationInfo info = new IpConfigurationInfo(ipAssignment, ip, networkPrefix, gateway, dns1, dns2);
                FileLogger.debug("BLEClinet", "onReceiveIPConfig " + info);
                if (listeners != null) {
                    // Delivery is posted, so listeners run later on the handler with the parsed
                    // info captured as final.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (final BleListener listener : listeners) {
                                listener.onIpConfig(info);
                            }
                        }
                    });
                }
            }
        } else if (versionUuid.equals(uuid)) {
            // Decoded with the platform default charset; the payload length then chooses between a
            // numeric version and free text.
            final String data = new String(values);
            FileLogger.debug("BLEClinet", "onReceiveCheckVersion data: " + data);
            // A single byte is treated as one text digit and parsed, so byte 0x37 ('7') becomes 7;
            // longer payloads go to onVersionText as the whole string.
            if (values.length == 1) {
                if (listeners == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (final BleListener listener : listeners) {
                            listener.onVersion(Integer.valueOf(data));
                        }
                    }
                });
            } else {
                if (listeners == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (final BleListener listener : listeners) {
                            listener.onVersionText(data);
                        }
                    }
                });
            }
        } else if (statusUuid.equals(uuid)) {
            // Status is a single unsigned byte, and payloads of any other length are ignored;
            // NetworkConfigFragment treats 0 as success.
            if (values.length != 1) {
                return;
            }
            final int status = values[0] & 0xff;
            if (listeners == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (final BleListener listener : listeners) {
                        listener.onConfigStatus(status);
                    }
                }
            });
        } else if (rebootUuid.equals(uuid)) {
            final String data = new String(values);
            FileLogger.debug("BLEClinet", "reboot data: " + data);
            // Only a one-byte payload signals a reboot; its content is logged but not checked.
            if (values.length == 1) {
                if (listeners == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (final BleListener listener : listeners) {
                            listener.onReboot();
                        }
                    }
                });
            }
        }
    }

    /**
     * Releases the current connection; does nothing if connect was never called.
     */
    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt.disconnect();
        }
    }

    /**
     * Enables notification on the version characteristic 600 ms from now, then writes the one-byte
     * request 500 ms after that, so the reply arrives through onCharacteristicChanged. The id is
     * cut to its low byte, so 0x100 is sent as 0x00.
     */
    public void requestVersion(final int requestId) {
        if (service == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final BluetoothGattCharacteristic characteristic = service.getCharacteristic(versionUuid);
                if (characteristic != null) {
                    gatt.setCharacteristicNotification(characteristic, true);
                    FileLogger.debug("BLEClinet", "run: write version Characteristic requestId=" +requestId);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            characteristic.setValue(new byte[]{(byte) requestId});
                            characteristic.setWriteType(1);
                            gatt.writeCharacteristic(characteristic);
                        }
                    }, 500);
                }
            }
        }, 600);

    }

    /**
     * Writes the serialized configuration to the status characteristic, not the IP-configuration
     * one, after enabling its notifications; the device's one-byte reply then reaches
     * onConfigStatus. Each of the two steps waits 300 ms.
     */
    public void sendIpConfig(final IpConfigurationInfo info) {
        if (service == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final BluetoothGattCharacteristic characteristic = service.getCharacteristic(statusUuid);
                if (characteristic != null) {
                    gatt.setCharacteristicNotification(characteristic, true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            characteristic.setValue(info.getBluetoothData());
                            characteristic.setWriteType(1);
                            gatt.writeCharacteristic(characteristic);
                            FileLogger.debug("BLEClinet", "设置IP: ");
                        }
                    }, 300);
                }
            }
        }, 300);
    }

    /**
     * A listener that is already registered is ignored, so no listener receives a result twice.
     */
    public void addListener(BleListener bleListener) {
        if (!listeners.contains(bleListener)) {
            listeners.add(bleListener);
        }
    }

    /**
     * 从蓝牙连接并解析数据
     */
    public boolean connect(String address) {
        // Starts an asynchronous connection and returns false on every path; success or failure
        // shows only through the callback below.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }
        FileLogger.debug("BLEClinet", "connect: " + device.getAddress());
        final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                FileLogger.debug("BLEClinet", String.format("BluetoothGattCallback onConnectionStateChange  status=%s, newState=%s ", status, newState));
                // On connect, discovery runs on the field's connection, which is the one this
                // client created most recently.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    BleClient.this.gatt.discoverServices();
                } else {
                    // A disconnect with success status asks the same connection object to
                    // reconnect; any other status closes it and, while retries remain, opens a new
                    // connection with this same callback and replaces the field.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        gatt.connect();
                    } else {
                        gatt.close();
                        gatt.disconnect();
                        if (connectRetryLatch.getCount() > 0) {
                            BleClient.this.gatt = device.connectGatt(context, false, this);
                            connectRetryLatch.countDown();
                        }
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                FileLogger.debug("BLEClinet", "onServicesDiscovered: " + status);
                // A failed discovery leaves service null, so later requests stay inert.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    prepareServices();
                    service = BleClient.this.gatt.getService(serviceUuid);
                    FileLogger.debug("BLEClinet", "mService: " + service);
                    if (service == null) {
                        return;
                    }
                    // The IP-configuration read is delayed 300 ms, while requestVersion schedules
                    // its steps at 600 and 1100 ms, so the read is issued first.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final BluetoothGattCharacteristic characteristic = service.getCharacteristic(ipConfigUuid);
                            if (characteristic != null) {
                                FileLogger.debug("BLEClinet", "run: read IP Characteristic");
                                BleClient.this.gatt.readCharacteristic(characteristic);
                            }

                        }
                    }, 300);

                    // Request id 0x00 is sent as the initial version query.
                    requestVersion(0x00);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                FileLogger.debug("BLEClinet", "onCharacteristicRead: " + status);
                // Reads and notifications share one parser, so the initial IP-configuration read
                // and later notifications are handled the same way.
                handleCharacteristic(gatt, characteristic);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                FileLogger.debug("BLEClinet", "onCharacteristicWrite: " + status);

            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                FileLogger.debug("BLEClinet", "onCharacteristicChanged: ");
                handleCharacteristic(gatt, characteristic);
            }
        };

        // The first connection is opened with auto-connect off; reconnects in the callback use the
        // same flag and callback.
        gatt = device.connectGatt(MGApp.getInstance(), false, bluetoothGattCallback);
        return false;
    }

    /**
     * Removing a listener that was never added has no effect.
     */
    public void removeListener(BleListener bleListener) {
        if (listeners.contains(bleListener)) {
            listeners.remove(bleListener);
        }
    }

    /**
     * 蓝牙连接接口
     */
    public interface BleListener {
        /**
         * @param version 版本号
         */
        void onVersion(int version);

        /**
         * @param status  配置状态
         */
        void onConfigStatus(int status);

        /**
         * @param info ip配置信息
         */
        void onIpConfig(IpConfigurationInfo info);

        /**
         * 开始重新启动
         */
        void onReboot();

        /**
         * @param bleTag 蓝牙返回的字符串
         */
        void onVersionText(String bleTag);
    }
}
