/*
 * Bound Android service that queues Bluetooth devices and connects each one to the manager that
 * matches its name. Clients bind through BLEBinder and call initBle to create the main-thread
 * handler and set up BleManager, then add devices to the bounded queue with enqueueDevice. Each
 * onStartCommand takes one queued device on the executor and routes it by name to BleManager or
 * the pen helper. Connection changes are posted to the main thread as a ConnectionRunnable, which
 * installs the callbacks that upload band and rope data. Upload replies come back to onResponse,
 * which may disconnect the band; fields are package-visible so those helper classes can read and
 * reset them.
 */
package cn.soldalix.groups.logic.services;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.logic.transport.data.BandRequest;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.BleManager;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ThreadPoolHelper;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.hardware.jumping_rope.JumpRopeData;
import cn.soldalix.hardware.pen.cache.SyncDataHelper;
import cn.soldalix.hardware.pen.cache.VPenHelper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(18)
public class BLEServices extends Service implements BleManager.ConnectionCallback, Response.ResponseListener {

    /**
     * Returned from every onBind, so all bound clients share this one service instance.
     */
    private final IBinder binder = new BLEBinder();

    public BleManager bleManager;
    Context context;
    TextView statusView;
    /**
     * Created in initBle on the main looper, and onConnectionChanged posts to it, so initBle has
     * to run before any connection event arrives.
     */
    private Handler handler;
    /**
     * Bounded to 20 entries in onCreate; before onCreate it is null and enqueueDevice ignores
     * devices.
     */
    private LinkedBlockingQueue<BLEDevice> dataQueue = null;
    private ExecutorService executor;
    /**
     * Filled by RopeDataCallback across the packets of one rope sync and set back to null after
     * the upload.
     */
    List<JumpRopeData> ropeDataList;
    private SyncDataHelper penConnector;
    private VPenHelper penManager;

    /**
     * Created as false in onCreate; ConnectionRunnable checks and resets it.
     */
    AtomicBoolean busy = null;

    /**
     * On Android O and later, creates a channel of importance none, promotes the service to
     * foreground with notification id 1, then at once leaves foreground and removes the
     * notification (argument true); on earlier versions it does nothing. Runs from onCreate and
     * from every onStartCommand.
     */
    private void showForegroundNotice() {
        NotificationCompat.Builder builder;
        if (CommCheck.isOreoOrLater()) {
            String CHANNEL_ONE_ID = "BLEServices";
            String CHANNEL_ONE_NAME = "BLEServices";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ONE_ID);
            Notification notification = builder.build();
            final int NOTIFICATION_ID = 1;
            startForeground(NOTIFICATION_ID, notification);
            stopForeground(true);
        }
    }

    /**
     * Creates the pen helper on the first call and returns that same one afterwards, until
     * onDestroy clears it; peekPenConnector returns it without creating one, so it may return
     * null.
     */
    public SyncDataHelper getPenConnector() {
        if (null == penConnector) {
            penConnector = new SyncDataHelper(this);
        }

        return penConnector;
    }

    public void attachActivity(Activity activity) {
        getPenConnector().loadBoundCards(activity);
    }

    @Override
    public void onConnectionChanged(BluetoothGatt gatt, int newStatus, BLEDevice device) {
        FileLogger.debug("BLEServices", String.format("onConnection newStatus=%s ", newStatus));
        // Posting makes ConnectionRunnable run on the main thread, where the status TextView may
        // be updated.
        handler.post(new ConnectionRunnable(this, newStatus, device));
    }

    public void initBle(Context context) {
        handler = new Handler(getMainLooper());
        bleManager = BleManager.getInstance();
        // The service is the connection callback, and the manager shares the same main-thread
        // handler.
        bleManager.init(context, this, handler);
        this.context = context;
    }

    public void setStatusView(TextView status) {
        statusView = status;
    }

    public void enqueueDevice(BLEDevice device) {
        if (dataQueue != null) {
            // offer does not block: when 20 devices are already queued, the new device is dropped
            // without notice.
            dataQueue.offer(device);
        }
    }

    public LinkedBlockingQueue<BLEDevice> getDataQueue() {
        return dataQueue;
    }

    public SyncDataHelper peekPenConnector() {
        return penConnector;
    }

    public void initPenManager() {
        // Runs before each pen connect and reuses the VPenHelper singleton.
        penManager = VPenHelper.getInstance();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created with size argument 1; onStartCommand submits connect tasks here so they stay off
        // the main thread.
        executor = ThreadPoolHelper.getInstance().createThreadPool(1);
        dataQueue = new LinkedBlockingQueue<>(20);
        busy = new AtomicBoolean();
        busy.set(false);
        showForegroundNotice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bleManager != null) {
            bleManager.disconnect();
            bleManager = null;
        }
        penConnector=null;
    }

    @Override
    public void onResponse(Response response) {
        Request request = response.getRequestInfo();
        int deviceId = request.getRequestId();
        // Only upload replies with request id 12034 and result code 1 are handled, and all others
        // are ignored; a non-empty details list is only logged.
        if (deviceId == 12034) {
            BandRequest result = (BandRequest) response.getData();
            if (result != null && result.getCode() == 1) {
                boolean upload = Utility.isNotEmpty(result.details);
                if (upload) {
                    FileLogger.debug("BLEServices", "sport data upload");
                }
                BLEDevice deviceData = (BLEDevice) request.getData();
                // The request data is the BLEDevice. When it asks for a disconnect and the shared
                // BleManager is still connected, the band link is closed after a successful
                // upload.
                if (deviceData != null && deviceData.needDisconnect) {
                    FileLogger.debug("BLEServices", "disconnect vband");
                    BleManager vbandManager = BleManager.getInstance();
                    if (vbandManager.isConnected()) {
                        vbandManager.disconnect();
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        showForegroundNotice();
        // Each start command consumes at most one device, so three enqueued devices need three
        // start commands before all of them are connected. The emptiness check keeps take from
        // blocking in the normal case.
        if (dataQueue != null && (!dataQueue.isEmpty())) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        BLEDevice device = dataQueue.take();
                        String deviceName = device.deviceName;
                        FileLogger.debug("BLEServices", "connect to " + deviceName);
                        // Routing by device name: VBand, VBadge, FW_ble_card_reader or a name
                        // starting with wozuil go to BleManager, which is skipped if initBle has
                        // not run or the service was destroyed. A non-empty name starting with SP_
                        // goes to the pen helper, and any other name, null included, is dropped
                        // after being taken.
                        if ("VBand".equals(deviceName) || "VBadge".equals(deviceName)
                                || "FW_ble_card_reader".equals(deviceName) || (deviceName != null && deviceName.startsWith("wozuil"))) {
                            if (bleManager != null) {
                                bleManager.connect(device);
                            }
                        } else if (StringUtils.isNotEmpty(deviceName) && deviceName.startsWith("SP_")) {
                            initPenManager();
                            if (penManager != null) {
                                penManager.connect(device);
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupted take leaves the device unconnected; the exception is only
                        // printed.
                        e.printStackTrace();
                    }
                }
            });
        }
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // rebuilds the queue empty.
        return START_STICKY;
    }

    /**
     * Lets a bound client get the service instance so it can call initBle, enqueueDevice and the
     * other public methods.
     */
    public class BLEBinder extends Binder {
        public BLEServices getService() {
            return BLEServices.this;
        }
    }
}
