/*
 * Connects to a Bluetooth LE pen, decodes what it sends, and delivers pen status and pen dots to
 * one registered PenCallback. A single agent connects through GattHelper, discovers services and
 * enables notifications on three characteristics through a chain of descriptor writes, then routes
 * each incoming value by characteristic UUID. Status notifications are decoded at once on the
 * callback thread, while live and offline stroke chunks are queued and drained by two polling
 * worker threads. Each 10-byte packet goes through parseStrokeData, which keeps stroke state
 * across calls, filters the first points and jumps, and packs the points; buildDot unpacks them,
 * corrects for tilt and hands them to processDot. setCallback must be called before connecting,
 * since the connection and dot paths call penCallback without a null check.
 */
package com.midera.tqlpencomm;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.midera.tqlpencomm.listener.BleConnectListener;
import com.midera.tqlpencomm.listener.CharacteristicListener;
import com.midera.tqlpencomm.listener.DescriptorListener;
import com.midera.tqlpencomm.listener.ErrorListener;
import com.midera.tqlpencomm.listener.PenCallback;
import com.midera.tqlpencomm.util.FileLog;
import com.midera.tqlpencomm.util.PenLog;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One agent per process owns the BLE link, both worker threads and all stroke-decoding state. It
 * implements the characteristic, error and descriptor listener interfaces so that connect and
 * writeDescriptor can register this same object on each BleGattCallback. Incoming values, write
 * results and descriptor completions therefore all come back here. The decoding fields below are
 * plain fields shared by the workers and the GATT callback thread. parseStrokeData is
 * synchronized, so the two workers decode one packet at a time.
 */
public class PenCommAgent implements CharacteristicListener, ErrorListener, DescriptorListener {
    private static final String TAG = "PenCommAgent";
    /**
     * Created by the first getInstance call and kept for the life of the process, since nothing
     * here clears it.
     */
    private static PenCommAgent instance;
    //Ble
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * Chosen once in the constructor. True selects the PenClient scanner in startScan and
     * stopScan; false selects the older BluetoothAdapter.startLeScan path.
     */
    private boolean sdk21Plus = true;
    private PenClient penClient;
    /**
     * Used only on the older scan path: while it is non-null, leScanCallback forwards each
     * advertisement to it.
     */
    private PenClient.ScanCallback scanListener = null;
    /**
     * Static, so the listener set through setCallback is shared by every path in the agent,
     * including both workers. handleNotify is the one path that checks it for null; connection
     * callbacks and dot delivery call it directly.
     */
    private static PenCallback penCallback;
    // Queue
    private ConcurrentLinkedQueue<byte[]> commandQueue = new ConcurrentLinkedQueue<>();
    /**
     * Holds raw offline-transfer chunks until strokeThread decodes them. Clearing it on
     * disconnect, on connect failure and on offline start or stop discards chunks not yet decoded.
     * While it is non-empty, onCharacteristicChanged refuses live stroke chunks.
     */
    private ConcurrentLinkedQueue<byte[]> strokeQueue = new ConcurrentLinkedQueue<>();
    /**
     * Collects each decoded pen setting as its notification arrives, so that onPenStatus can
     * report all of them in one call.
     */
    private PenStatus penStatus = new PenStatus();
    /**
     * Static pen model code, 1 by default. A pen type notification overwrites it, and setPenType
     * turns it into the radius and angle offset used for tilt correction.
     */
    private static int penType = 0x01;
    private int pendingCount = 0;
    //Sensitivity for Dot data.
    private byte sensitivity = 2;
    //Offline note
    private int offlineCount = 0;
    /**
     * Number of 10-byte packets decoded in the current offline transfer. handleOfflineData raises
     * it and divides it by offlineCount to get the progress percentage. Any nonzero value also
     * blocks live stroke chunks in onCharacteristicChanged, until one of the start, end, stop,
     * failure, disconnect or reset paths sets it back to 0.
     */
    private int offlineProgress = 0;
    /**
     * When true, offline chunks are discarded on arrival. writeOfflineTransfer sets it to true on
     * stop and to false on start, and a successful start notification clears it again.
     */
    private Boolean offlineMode = false;
    //dot Radius,Degree
    private double penRadius = 2.9431;
    private int angleOffset = 180;
    //dot tilt
    private double cosDivisor = 1.524, sinDivisor = 1.524;
    /**
     * Current tilt correction in coordinate units. buildDot recomputes it only at pen-down or
     * after a large angle change, and reuses it for the other dots of the stroke.
     */
    private double cosOffset;
    private double sinOffset;
    /**
     * Whole and hundredths parts of cosOffset and sinOffset. buildDot subtracts them separately
     * from a dot's whole and hundredths coordinates and then carries.
     */
    private int cosWhole;
    private int cosFrac;
    private int sinWhole;
    private int sinFrac;
    /**
     * Angles the tilt correction is tracked against. refAngleX is the angle the offset was last
     * computed from, while refAngleY follows drifts of under 10 degrees.
     */
    private int refAngleX = 0, refAngleY = 0;
    // stroke decoding state
    private int baseX;
    private int baseY;
    /**
     * Position of the packet being decoded, as whole units plus a fraction in 1/128 units; for
     * example, dotX 14 with dotFx 64 is 14.5.
     */
    private int dotX;
    private int dotY;
    private int dotFx;
    private int dotFy;
    /**
     * prevX, curX and newX (and their Y partners) hold positions as floats, whole part plus
     * fraction / 128, for the jump and turn tests. predictX and predictY hold the extrapolated
     * replacement point.
     */
    private float prevX;
    private float prevY;
    private float curX;
    private float curY;
    private float newX;
    private float newY;
    private float predictX;
    private float predictY;
    /**
     * Position where the last stroke began. It is compared with the current point when the next
     * stroke starts.
     */
    private float downX = 0.0F;
    private float downY = 0.0F;
    /**
     * Guards lift handling. The first zero-force packet of a stroke sets upReceived, and later
     * ones are rejected until a kind 2 header clears it. upCount counts the lifts of the 176 form
     * that have been refused.
     */
    private boolean upReceived = false;
    private int upCount = 0;
    /**
     * State string carried along with the last packed point. The kind 2 header resets it, and the
     * main path copies the local state into it before each sendDot.
     */
    private String strokeState;
    /**
     * Reused output buffer for every point handed to sendDot. The code here fills at most its
     * first 21 bytes, and buildDot reads it back before sendDot returns, so one buffer serves all
     * packets.
     */
    private byte[] dotBuffer = new byte[62];
    /**
     * Bit fields read from the extended header. The low and high parts are combined into
     * sectionId, ownerId, bookId and pageId, which are copied into every packed point until the
     * next header.
     */
    private int sectionLow;
    private int ownerLow;
    private int bookLow;
    private int pageLow;
    private int sectionHigh;
    private int ownerHigh;
    private int bookHigh;
    private int pageHigh;
    private int sectionId;
    private int ownerId;
    private int bookId;
    private int pageId;
    /**
     * Pen colour nibble from the kind 1 header; here it is only logged.
     */
    private int penColor;
    /**
     * Sliding window of up to four recent positions, oldest first. histCount is the number of
     * entries in use. angleDiffs keeps the turn at the middle of the 3-point and 4-point windows.
     */
    private int histCount;
    private float[] xHist = new float[4];
    private float[] yHist = new float[4];
    private int[] angleDiffs = new int[2];
    /**
     * A deferred point. The pending fields hold a point the filters could not judge yet, and
     * pendingDot marks that it should be packed before the next current point.
     */
    private boolean pendingDot = false;
    private byte pendingCounter;
    private int pendingX;
    private int pendingY;
    private int pendingFx;
    private int pendingFy;
    private int pendingForce;
    private int pendingAngle;
    private long pendingTime;
    /**
     * Turn and speed limits for the history filters. thresholdAngle is reset on every move from
     * the step length: 30 degrees up to 1.6 units, 45 up to 3.2, and 60 beyond.
     */
    private int thresholdAngle = 30;
    private int thresholdTimes = 6;
    private int thresholdDist = 10;
    /**
     * Turn in degrees between the first two segments of a stroke, written by the first-point
     * checks.
     */
    private int strokeAngle;
    /**
     * Number of points since the stroke began. It decides whether a point is stored as one of the
     * first dots or filtered as an ordinary move.
     */
    private int strokeDotCount = 0;
    /**
     * Float positions of the first dots during the split checks. Five slots are allocated, but the
     * checks fill only slots 0 to 3.
     */
    private float[] candX = new float[5];
    private float[] candY = new float[5];
    /**
     * downSeen is set when a stroke starts, and moveSeen when the predictive move path runs. A
     * stroke that ended without a move triggers the extra zero-force point at the next stroke
     * start.
     */
    private boolean moveSeen = false;
    private boolean downSeen = false;
    /**
     * Packet counters of the stroke. refCounter and currentCounter take the latest counter,
     * lastCounter the one before, and counterDelta their difference. Counters wrap, so a counter
     * that is not above its predecessor has 247 added; for example, 2 after 245 gives a difference
     * of 4.
     */
    private int refCounter;
    private int moveCounter;
    /**
     * Set to 1 when the four-point window discards its newest slot. The next normal four-point
     * pass, or a move on the predictive path, clears it.
     */
    private int removeFlag = 0;
    private int lastCounter;
    private int currentCounter;
    private int counterDelta;
    /**
     * Book and page of the current stroke, -1 before the first pen-down. While the pen is down, a
     * positive-force dot on another book or page is dropped.
     */
    private int lastPageId = -1;
    private int lastBookId = -1;
    /**
     * Coordinate mode read by buildDot. 1, the default, leaves coordinates as unpacked. 0 and 2
     * remap short-layout cells into one continuous plane, and 2 then cuts that plane into new
     * tiles.
     */
    private int coordMode = 1;
    /**
     * Running time of the current point in milliseconds. The kind 2 header sets it absolutely, and
     * each point packet adds its step. lastDotTime keeps the latest point time, so a new header
     * cannot move time backwards.
     */
    private long dotTime = 0L;
    private long lastDotTime = 0L;
    /**
     * Which packing layout the current point uses. It is set from the upper nibble of byte 2 and
     * read by both the packer and buildDot.
     */
    private boolean extFormat = false;
    /**
     * Cleared by syncRtc and by the LED notifications. When it is set and pendingCount is
     * positive, the LED config notification triggers an onPenStatus report.
     */
    private Boolean awaitingLedSet = false;
    /**
     * Last delivered dot of the stroke, and the step lengths processDot measures. downLen is one
     * more than the last move step; upLen is one more than the lift's distance from the last dot.
     */
    private Dot lastDot = null;
    private double downLen = 1.0;
    private double upLen = 1.0;
    /**
     * First points of a stroke, held back until the split checks have judged them. firstDots[0] is
     * the stroke's first point, dropFlags marks the ones not to send, and firstDotCount counts
     * stored entries. firstDotState is 0 while waiting, 1 when the dots are due to be flushed and
     * 2 after the flush. firstFull records that the predictive move path filled them.
     */
    private Dot[] firstDots = new Dot[5];
    private boolean[] dropFlags = new boolean[5];
    private int firstDotCount = 0;
    private int firstDotState = 0;
    private boolean firstFull = false;
    /**
     * A turn of at least this many degrees between consecutive counters holds a new point at the
     * current position.
     */
    private int turnAngle = 65;
    /**
     * Factor by which the cross distances 0-2, 0-3, 1-2 and 1-3 of the first four points must
     * exceed both outer steps before checkSplitFour asks for a retry.
     */
    private double ratioLimit = 8.0;
    /**
     * Set by checkSplitFour when the first four points are all far apart. The next move then
     * decides which half of the history to keep.
     */
    private boolean firstRetry = false;
    //线程
    private Runnable commandRunnable;
    /**
     * Both workers loop forever: commandThread decodes live chunks and strokeThread decodes
     * offline chunks.
     */
    private Runnable strokeRunnable;
    private Thread commandThread = null;
    private Thread strokeThread = null;
    /**
     * Handler on the main looper, used for the delayed requests after connecting and for the scan
     * timeout.
     */
    private Handler mainHandler;
    /**
     * Context used for connecting, the BLE feature check and the Bluetooth enable request.
     */
    private Application application;
    /**
     * Drives connection setup. A successful connect starts service discovery, and discovery starts
     * the descriptor chain in setCommandNotify. Failure or disconnect drops the GATT entry,
     * reports to penCallback and discards queued offline data and progress.
     */
    private BleConnectListener bleConnectListener = new BleConnectListener() {

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            PenLog.e(TAG, "BLEConnectListener onServicesDiscovered status=" + status);
            if (bluetoothGatt != null) {
                String mac = bluetoothGatt.getDevice().getAddress().toUpperCase();
                // First descriptor write; onDescriptorWrite continues the chain for the other two
                // characteristics.
                setCommandNotify(mac);
            }
        }

        @Override
        public void onConnectSuccess(BluetoothGatt bluetoothGatt, int status, int newState) {
            PenLog.i(TAG, "BLEConnectListener onConnectSuccess status=" + status+",newState:"+newState);
            if (bluetoothGatt != null) {
                // Recorded here so that the request helpers, which all write to connectedMac,
                // target this pen.
                connectedMac = bluetoothGatt.getDevice().getAddress().toUpperCase();
                // Its completion arrives as onServicesDiscovered, which starts the notify chain.
                bluetoothGatt.discoverServices();
            }
        }

        @Override
        public void onConnectFailure(BluetoothGatt bluetoothGatt, BleException exception, int status) {
            PenLog.e(TAG, "BLEConnectListener onConnectFailure status=" + status+",bleException:"+exception.getDescription());
            if (bluetoothGatt != null) {
                String mac = bluetoothGatt.getDevice().getAddress().toUpperCase();
                disconnect(mac);
            }
            penCallback.onConnectFailed();
            // Chunks from the failed link must not be decoded later, and progress 0 lets live
            // chunks be queued again.
            strokeQueue.clear();
            offlineProgress = 0;
        }

        @Override
        public void onDisConnected(BluetoothGatt bluetoothGatt, int status, int newState) {
            if (bluetoothGatt != null) {
                String mac = bluetoothGatt.getDevice().getAddress().toUpperCase();
                PenLog.e(TAG, "BLEConnectListener onDisConnected mac=" + mac);
                disconnect(mac);
            }
            penCallback.onDisconnected();
            strokeQueue.clear();
            offlineProgress = 0;
        }
    };
    /**
     * Uppercase address of the pen connected last. The request helpers and disconnect() use it,
     * and onDescriptorWrite refreshes it from the GATT.
     */
    private static String connectedMac;
    /**
     * Callback for the older scan API. startScan and its timeout use this same instance, so
     * stopLeScan can find it.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (scanListener != null) {
                scanListener.onScanResult(device, rssi, scanRecord);
            }
        }
    };
    /**
     * Directory passed to FileLog for the raw packet logs.
     */
    private static final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "";
    /**
     * When true, each dot and each raw 10-byte packet is also written to a log file.
     */
    private static boolean debugEnabled = false;
    /**
     * Static pen-down flag. buildDot reads it before processDot updates it for the same dot, so
     * the first positive-force dot still sees false and resets the tilt reference.
     */
    private static boolean penDown = false;
    /**
     * gattHelper maps an uppercase address to its BluetoothGatt and BleGattCallback. dataWriter is
     * created on the first writeData call.
     */
    private GattHelper gattHelper;
    private DataWriter dataWriter;

    // dotFilter
    DotFilter dotFilter = new DotFilter();

    /**
     * X part of the tilt correction: the pen radius projected on the x axis at the pen angle plus
     * the type's offset, divided by cosDivisor. For example, pen type 1 and angle 0 give 180
     * degrees and cos = -1, so the result is -2.9431 / 1.524 ≈ -1.931. buildDot subtracts this,
     * which moves x by about +1.93.
     */
    private double computeCos(int angle) {
        double deg = (angle + angleOffset) % 360;
        return penRadius * Math.cos(deg * Math.PI / 180.0) / cosDivisor;
    }

    /**
     * Turns a failed write into the code passed to onWriteStatus. The first byte of the written
     * value selects the code from the table, and -1 comes back for a zero status or for a byte
     * that is not listed. The caller passes the byte masked to 0-255, so the switch casts it back
     * to a signed byte to match the negative labels; for example, 160 becomes -96 and maps to 0.
     */
    private int mapCommand(int cmd, int status) {
        if (status != 0) {
            // command codes are signed bytes
            switch ((byte) cmd) {
                case -96:
                    return 0;
                case -94:
                    return 48;
                case -92:
                    return 1;
                case -90:
                    return 3;
                case -88:
                    return 6;
                case -86:
                    return 4;
                case -84:
                    return 49;
                case -80:
                    return 16;
                case -78:
                    return 50;
                case -76:
                    return 51;
                case -74:
                    return 7;
                case -72:
                    return 8;
                case -70:
                    return 52;
                case -68:
                    return 9;
                case -66:
                    return 53;
                case -64:
                    return 80;
                case -62:
                    return 81;
                case -58:
                    return 83;
                case -56:
                    return 84;
                case -48:
                    return 19;
                case -46:
                    return 54;
                case -44:
                    return 23;
                case -42:
                    return 55;
                case -38:
                    return 17;
                case -36:
                    return 18;
                case -28:
                    return 20;
                case -26:
                    return 21;
                case -24:
                    return 56;
                case -22:
                    return 22;
                case -20:
                    return 24;
                case -18:
                    return 57;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Lazily builds the single agent. The Application given on the first call is used for the life
     * of the process, and later arguments are ignored. Building the agent starts both worker
     * threads.
     */
    public static PenCommAgent getInstance(Application application) {
        if (instance == null) {
            synchronized ("PenCommAgent") {
                if (instance == null) {
                    instance = new PenCommAgent(application);
                }
            }
        }
        return instance;
    }


    /**
     * Prepares shared state before the workers exist. The five firstDots are allocated because the
     * decoder writes their fields directly. Then the GATT helper and main handler are created and
     * the default pen type sets the tilt radius. Only after that are the two polling threads
     * started.
     */
    private PenCommAgent(Application application) {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {

                byte[] data = (byte[]) msg.obj;
                Log.i(TAG, "handler msg len=" + data.length);
                if (!offlineMode) {
                    strokeQueue.add(data);
                }
                super.handleMessage(msg);
            }
        };
        this.application = application;
        sdk21Plus = isSdkAtLeast21();
        for (int i = 0; i < 5; i++) {
            firstDots[i] = new Dot();
        }
        initBleHelper();
        mainHandler = new Handler(Looper.getMainLooper());
        // Applies the static default pen type, so computeCos and computeSin have a radius and
        // offset before the first dot.
        setPenType(penType);

        commandRunnable = new Runnable() {
            @Override
            public void run() {
                // Polls with a 1 ms sleep while idle. The loop has no exit, and an interrupt is
                // only printed.
                while (true) {
                    try {
                        if (!commandQueue.isEmpty()) {
                            // Only this thread removes elements from commandQueue, so the element
                            // seen by isEmpty is still there for poll.
                            handleOnlineData(commandQueue.poll());
                        } else {
                            Thread.sleep(1);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        strokeRunnable = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        if (!strokeQueue.isEmpty()) {
                            // Each offline chunk is decoded with online set to false, so its dots
                            // go to onOfflineDot.
                            handleOfflineData(strokeQueue.poll());
                        } else {
                            Thread.sleep(1);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Threads are created and started once per agent, here in the constructor.
        if (commandThread == null)
            commandThread = new Thread(commandRunnable);
        if (strokeThread == null)
            strokeThread = new Thread(strokeRunnable);
        commandThread.start();
        strokeThread.start();
    }

    /**
     * Renders the first receivedMsgCount bytes, capped at the array length, as two-digit
     * lower-case hex, with a colon after each of the first five bytes only. For example, bytes 0A
     * 1B 2C 3D 4E 5F give 0a:1b:2c:3d:4e:5f, and a seventh byte would follow with no separator.
     * Null or empty input returns null.
     */
    private String bytesToHex(byte[] bytes, int receivedMsgCount) {
        StringBuilder sb = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        if (receivedMsgCount >= bytes.length) {
            receivedMsgCount = bytes.length;
        }
        for (int i = 0; i < receivedMsgCount; i++) {
            int v = bytes[i] & 0xff;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
            if (i < 5) {
                sb.append(":");
            }
        }
        return sb.toString();
    }

    /**
     * Appends one text line per dot to dot.txt. The timestamp is the dot's timelong added to a
     * parsed base date; if the parse throws, the time field is left empty.
     */
    private void logDot(Dot dot) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        String begin = "";
        String timeString;
        try {
            Date beginDate = format.parse(begin);
            Date endDate = new Date(beginDate.getTime() + dot.timelong);
            timeString = format.format(endDate);
        } catch (ParseException e) {
            e.printStackTrace();
            timeString = "";
        }

        String builder = "timer: " + timeString +
                " BookID: " + dot.BookID +
                " PageID: " + dot.PageID +
                " Counter: " + dot.Counter +
                "  pointX: " + (dot.x + dot.fx / 100f) +
                "  pointY: " + (dot.y + dot.fy / 100f) +
                "  force: " + dot.force +
                "  angle: " + dot.angle;
        FileLog.write(builder, "", "dot.txt");
    }

    /**
     * Classifies a finished dot by its force and the static penDown flag, then passes it through
     * dotFilter to the online or offline callback. Positive force with the pen up is PEN_DOWN if x
     * and y are positive. Positive force with the pen down is PEN_MOVE on the same book and page.
     * Zero force with the pen down is PEN_UP. A zero-force dot while the pen is up gets no type
     * and is not delivered.
     */
    private void processDot(Dot dot, boolean onlineData) {
        if (debugEnabled) {
            logDot(dot);
        }
        if (dot.force > 0) {
            if (penDown) {
                if (lastPageId != dot.PageID || lastBookId != dot.BookID) {
                    // A dot on another book or page is dropped without ending the stroke.
                    // lastBookId and lastPageId stay unchanged, so every later dot on the new page
                    // is dropped too, until a zero-force dot lifts the pen.
                    return;
                }
                lastBookId = dot.BookID;
                lastPageId = dot.PageID;
                dot.type = Dot.DotType.PEN_MOVE;
                // Step length from the previous dot plus one. It is in whole units when the
                // fractions are below 100, because the integer division by 100 then yields 0.
                downLen = Math.max(Math.abs(dot.x + dot.fx / 100 - lastDot.x - lastDot.fx / 100),
                        Math.abs(dot.y + dot.fy / 100 - lastDot.y - lastDot.fy / 100)) + 1;
                lastDot = dot;
            } else {
                if (dot.x <= 0 || dot.y <= 0) {
                    return;
                }
                penDown = true;
                lastBookId = dot.BookID;
                lastPageId = dot.PageID;
                dot.type = Dot.DotType.PEN_DOWN;
                penCallback.onPenDownChanged(penDown);
                lastDot = dot;
                downLen = 1;
            }
        } else {
            if (penDown) {
                upLen = Math.max(Math.abs(dot.x + dot.fx / 100 - lastDot.x - lastDot.fx / 100),
                        Math.abs(dot.y + dot.fy / 100 - lastDot.y - lastDot.fy / 100)) + 1;
                // Snaps the lift onto the last dot when the lift jumps far compared with the last
                // move step. For example, a last step of 2 gives downLen 3, and a lift 20 units
                // away gives upLen 21. Since 21 / 3 = 7 > 5 and 3 < 40, the up dot takes the last
                // dot's position.
                if (upLen / downLen > 5 && downLen < 40) {
                    dot.x = lastDot.x;
                    dot.fx = lastDot.fx;
                    dot.y = lastDot.y;
                    dot.fy = lastDot.fy;
                }

                penDown = false;
                penCallback.onPenDownChanged(penDown);
                dot.type = Dot.DotType.PEN_UP;
                penCallback.onPenDownChanged(penDown);
                // Cleared so the next stroke starts without a previous dot. PEN_MOVE and PEN_UP
                // read lastDot only while penDown is true, and PEN_DOWN sets it again.
                lastDot = null;
            }

        }
        // Only dots with a type or a force go on. The filter may return any number of dots, and
        // each goes to the callback that matches the data source.
        if (dot.type != null || dot.force != 0) {
            for (Dot dot1 : dotFilter.filter(dot)) {
                if (onlineData) {
                    penCallback.onOnlineDot(dot1);
                } else {
                    penCallback.onOfflineDot(dot1);
                }
            }
        }
    }

    /**
     * Routes each notified value by characteristic UUID. Live stroke chunks are queued only while
     * no offline chunk is waiting and offlineProgress is 0, so live points are not interleaved
     * with an offline transfer. Notify packets are decoded at once on this callback thread.
     * Offline chunks are queued unless offlineMode is set.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        byte[] bytes = characteristic.getValue();
        Log.i(TAG, "onReceiveData: length=" + bytes.length);
        if (uuid.equals(BleUuids.ONLINE)) {
            if (strokeQueue.isEmpty() && offlineProgress == 0) {
                commandQueue.add(bytes);
            }
        } else if (uuid.equals(BleUuids.NOTIFY)) {
            handleNotify(bytes);
        } else if (uuid.equals(BleUuids.OFFLINE)) {
            if (!offlineMode) {
                strokeQueue.add(bytes);
            }
        }
    }

    /**
     * Decodes one status notification. Byte 0 is the command, byte 1 the declared payload length
     * for the variable-length cases, and payload fields start at byte 2. Each case updates
     * penStatus or related fields and reports one callback. The fixed-position cases read bytes 2
     * onward without a length check, so each packet must be as long as its case reads. Nothing is
     * decoded while penCallback is null.
     */
    private void handleNotify(byte[] lpData) {

        byte command = lpData[0];
        Log.i(TAG, "penNotifyCommand ======= " + (int) command);
        if (penCallback != null) {
            switch (command) {
                case -95: {
                    // The copy length is the declared length capped to the bytes present; for
                    // example, a declared 10 in an 8-byte packet copies 6 bytes.
                    int NotifyCommandLen = notifyPayloadLength(lpData);
                    byte[] PacketData = new byte[NotifyCommandLen];
                    System.arraycopy(lpData, 2, PacketData, 0, NotifyCommandLen);
                    String penName = null;
                    try {
                        // With the UTF-8 charset, malformed bytes are decoded as replacement
                        // characters rather than failing.
                        penName = new String(PacketData, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.e(TAG, "NOTIFY_NAME:" + penName);
                    penStatus.mPenName = penName;
                    penCallback.onPenName(penName);
                }
                break;
                case -93: {
                    Boolean bStatus = lpData[2] == 0;
                    Log.e(TAG, "NOTIFY_NAME_STATUS:" + bStatus);
                    penCallback.onSetNameResult(bStatus);
                }
                break;
                case -91: {
                    int NotifyCommandLen = notifyPayloadLength(lpData);
                    byte[] PacketData = new byte[NotifyCommandLen];
                    System.arraycopy(lpData, 2, PacketData, 0, NotifyCommandLen);
                    // Each payload byte becomes two hex digits, with colons after the first five.
                    String penMac = bytesToHex(PacketData, NotifyCommandLen);
                    Log.e(TAG, "NOTIFY_MAC:" + penMac);
                    penStatus.mPenMac = penMac;
                    penCallback.onPenMac(penMac);
                }
                break;
                case -89: {
                    int NotifyCommandLen = notifyPayloadLength(lpData);
                    byte[] PacketData = new byte[NotifyCommandLen];
                    System.arraycopy(lpData, 2, PacketData, 0, NotifyCommandLen);
                    // Decoded with the platform default charset, which is UTF-8 on Android.
                    String version = new String(PacketData);
                    Log.e(TAG, "NOTIFY_FIRMWARE:" + version);
                    penStatus.mBtFirmware = version;
                    penCallback.onFirmwareVersion(version);
                }
                break;
                case -87: {
                    // Byte 2 goes to onBattery and mPenBattery as firmVersion, and byte 3 equal to
                    // 1 sets the charging flag.
                    byte lpData2 = lpData[2];
                    byte firmVersion = (byte) (lpData2 & 0xFF);
                    byte lpData3 = lpData[3];
                    Boolean bCharging = lpData3 == 1;
                    Log.e(TAG, "NOTIFY_BATTERY:" + firmVersion + ",PEN_CHARGING:" + bCharging);
                    penStatus.mPenBattery = firmVersion;
                    penCallback.onBattery(firmVersion, bCharging);
                }
                break;
                case -85: {
                    byte lpData2 = lpData[2];
                    // Assembles a little-endian 32-bit value from bytes 2 to 5, masking each byte
                    // after its shift. For example, 10 27 00 00 gives 0x2710 = 10000.
                    long byte2 = (lpData2 & 0XFF);
                    byte lpData3 = lpData[3];
                    long byte3 = (lpData3 << 8) & 0XFF00;
                    byte lpData4 = lpData[4];
                    long byte4 = (lpData4 << 16) & 0XFF0000;
                    byte lpData5 = lpData[5];
                    long byte5 = (lpData5 << 24) & 0XFF000000;
                    long time = (byte5 | byte4 | byte3 | byte2);
                    Log.e(TAG, "NOTIFY_TIME:" + time);
                    penStatus.mPenTime = time;
                    penCallback.onPenTime(time);
                }
                break;
                case -83: {
                    Boolean bStatus = lpData[2] == 0;
                    Log.e(TAG, "NOTIFY_TIME_STATUS:" + bStatus);
                    penCallback.onSetTimeResult(bStatus);
                }
                break;
                case -79: {
                    byte[] byteData = new byte[2];
                    System.arraycopy(lpData, 2, byteData, 0, 2);
                    // Reads two little-endian bytes, but the byte cast keeps only the low eight
                    // bits; for example, 2C 01 (300) is stored as 44.
                    byte nAutoOffTime = (byte) ((byteData[0] & 0XFF) | ((byteData[1] << 8) & 0XFF00));
                    Log.e(TAG, "NOTIFY_AUTOOFFTIME:" + nAutoOffTime);
                    penStatus.mPenAutoOffTime = nAutoOffTime;
                    penCallback.onAutoOffTime(nAutoOffTime);
                }
                break;
                case -77: {
                    Boolean bStatus = lpData[2] == 0;
                    Log.e(TAG, "NOTIFY_AUTOOFFTIME_STATUS:" + bStatus);
                    penCallback.onSetAutoOffResult(bStatus);
                }
                break;
                case -75: {
                    Boolean bStatus = lpData[2] == 0;
                    Log.e(TAG, "NOTIFY_FACTORYRESET_STATUS:" + bStatus);
                    penCallback.onFactoryResetResult(bStatus);
                }
                break;
                case -73: {
                    byte lpData2 = lpData[2];
                    // Byte 2 is kept as a signed byte, so readings over 127 appear negative.
                    byte nUsedMemery = (byte) (lpData2 & 0xFF);
                    Log.e(TAG, "NOTIFY_USEDMEM:" + (int) nUsedMemery);
                    penStatus.mPenMemory = nUsedMemery;
                    penCallback.onMemoryUsed(nUsedMemery);
                }
                break;
                case -71: {
                    // Only a value of exactly 1 turns the mode on; any other byte gives false.
                    Boolean bAutoOnMode = lpData[2] == 1;
                    Log.e(TAG, "NOTIFY_AUTOONMODE:" + bAutoOnMode);
                    penStatus.mPenPowerOnMode = bAutoOnMode;
                    penCallback.onPowerOnMode(bAutoOnMode);
                }
                break;
                case -69: {
                    Boolean bStatus = lpData[2] == 0;
                    Log.e(TAG, "NOTIFY_AUTOONMODE_STATUS:" + bStatus);
                    penCallback.onSetPowerOnModeResult(bStatus);
                }
                break;
                case -67: {
                    Boolean Beep = lpData[2] == 1;
                    Log.e(TAG, "NOTIFY_BEEP:" + Beep);
                    penStatus.mPenBeep = Beep;
                    penCallback.onBeep(Beep);
                }
                break;
                case -65: {
                    Boolean bStatus = lpData[2] == 0;
                    Log.e(TAG, "NOTIFY_BEEP_STATUS:" + bStatus);
                    penCallback.onSetBeepResult(bStatus);
                }
                break;
                case -63: {
                    byte[] byteData = new byte[4];
                    System.arraycopy(lpData, 2, byteData, 0, 4);
                    // Little-endian 32-bit count from bytes 2 to 5. Dividing by 10 puts it on the
                    // scale that offlineProgress counts in, one unit per 10-byte packet; for
                    // example, 2500 gives 250. handleOfflineData and the end check compare the two
                    // values.
                    int number = (byteData[0] & 0XFF) | ((byteData[1] << 8) & 0XFF00) | ((byteData[2] << 16) & 0XFF0000) | ((byteData[3] << 24) & 0XFF000000);
                    offlineCount = number / 10;
                    Log.e(TAG, "NOTIFY_OFFLINE_INFO PEN_OFFLINELIST:" + offlineCount);
                    penCallback.onOfflineCount(offlineCount);
                }
                break;
                case -61: {
                    Boolean bStatus = lpData[2] == 0;
                    Log.e(TAG, "NOTIFY_OFFLINE_UPLOAD_STATUS:" + bStatus);
                    // A confirmed start reopens the offline queue and discards leftover chunks and
                    // old progress, so the percentage counts from zero.
                    if (bStatus) {
                        offlineMode = false;
                        offlineProgress = 0;
                        strokeQueue.clear();
                        Log.e(TAG, "OFFLINE Start Success");
                    } else {
                        Log.e(TAG, "OFFLINE Start Failure");
                    }
                    penCallback.onOfflineStartResult(bStatus);
                }
                break;
                case -60: {
                    Boolean bStatus = lpData[2] == 0;
                    Log.e(TAG, "NOTIFY_OFFLINE_STOP_STATUS:" + bStatus);
                    // Stop clears the queue and progress whatever the status, so undecoded chunks
                    // are dropped.
                    strokeQueue.clear();
                    offlineProgress = 0;
                    Log.e(TAG, bStatus ? "NOTIFY_OFFLINE_STOP_STATUS Success" : "NOTIFY_OFFLINE_STOP_STATUS Failure");
                }
                break;
                case -59: {
                    Boolean bStatus = lpData[2] == 0;
                    Log.e(TAG, "NOTIFY_OFFLINE_END_STATUS:" + bStatus);
                    Log.e(TAG, bStatus ? "OFFLINE Transfer END" : "OFFLINE Transfer Failure");

                    // On success, a helper thread polls every 10 ms until strokeThread has drained
                    // the queue. It then reports onOfflineEnd(true) half a second later, but only
                    // if every expected packet was counted. In either case it resets
                    // offlineProgress, so live chunks are accepted again. A count mismatch
                    // produces no end callback.
                    if (bStatus) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (true) {
                                    try {
                                        if (strokeQueue.isEmpty()) {
                                            Log.e(TAG, "NOTIFY_OFFLINE_END_STATUS22:true,gProgressNum=" + offlineProgress + ",gOfflineNum=" + offlineCount);
                                            if (offlineProgress == offlineCount) {
                                                Thread.sleep(500);
                                                penCallback.onOfflineEnd(true);
                                            }
                                            offlineProgress = 0;
                                            break;
                                        }

                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).start();
                    } else {
                        penCallback.onOfflineEnd(bStatus);
                    }
                }
                break;
                case -57: {
                    Boolean bStatus = lpData[2] == 0;
                    Log.e(TAG, "NOTIFY_OFFLINE_COMFIRM_STATUS:" + bStatus);
                    penCallback.onOfflineConfirmResult(bStatus);
                }
                break;
                case -55: {
                    Boolean bStatus = lpData[2] == 0;
                    Log.e(TAG, "NOTIFY_OFFLINE_DELET_STATUS:" + bStatus);
                    if (bStatus) {
                        Log.e(TAG, "OFFLINE DELET DATA Success");
                        // Deleted data leaves nothing to transfer, so the expected count is reset.
                        offlineCount = 0;
                    } else {
                        Log.e(TAG, "OFFLINE DELET DATA Failure");
                    }
                    penCallback.onOfflineDeleteResult(bStatus);
                }
                break;
                case -47: {
                    byte lpData2 = lpData[2];
                    byte nSensitivity = (byte) (lpData2 & 0xFF);
                    Log.e(TAG, "NOTIFY_SENSITIVITY:" + (int) nSensitivity);
                    // Also stored in the field that adjustForce reads, so force scaling changes
                    // from the next dot on.
                    sensitivity = nSensitivity;
                    penStatus.mPenSensitivity = nSensitivity;
                    penCallback.onSensitivity(nSensitivity);

                }
                break;
                case -45: {
                    Boolean bStatus = lpData[2] == 0;
                    Log.e(TAG, "NOTIFY_SENSITIVITY_STATUS:" + bStatus);
                    penCallback.onSetSensitivityResult(bStatus);
                }
                break;
                case -43: {

                    byte lpData2 = lpData[2];
                    byte nLedConfig = (byte) (lpData2 & 0xFF);
                    Log.e(TAG, "NOTIFY_LED:" + (int) nLedConfig);
                    penStatus.mPenLedConfig = nLedConfig;
                    penCallback.onLedConfig(nLedConfig);
                    // Completes an outstanding status request: with pendingCount positive and
                    // awaitingLedSet set, the whole penStatus is reported and both values are
                    // cleared.
                    if (pendingCount > 0) {
                        if (awaitingLedSet) {
                            awaitingLedSet = false;
                            pendingCount = 0;
                            penCallback.onPenStatus(penStatus);
                        }
                    }
                }
                break;
                case -41: {
                    Boolean bStatus = lpData[2] == 0;
                    Log.e(TAG, "NOTIFY_LED_STATUS:" + bStatus);
                    penCallback.onSetLedResult(bStatus);

                }
                break;
                case -39: {
                    // Two little-endian 16-bit values, from bytes 2-3 and bytes 4-5.
                    int twentyPressure = (lpData[2] & 0xff) + (lpData[3] << 8 & 0xff00);
                    int thirdPressure = (lpData[4] & 0xff) + (lpData[5] << 8 & 0xff00);
                    penStatus.mPenTwentyPressure = twentyPressure;
                    penStatus.mPenThirdPressure = thirdPressure;
                    penCallback.onPenPressureValue(twentyPressure, thirdPressure);
                }
                break;
                case -37: {
                    String outVersion = "";
                    // Builds the version from bytes 4 and 5 as major * 10 + minor. When the type
                    // in byte 2 is not 1, the patch from byte 7 is appended after an underscore.
                    // For example, major 1, minor 3 and patch 5 give 13_5, or 13 for type 1.
                    byte byteMajorVer = lpData[4];
                    int majorVer = byteMajorVer & 0xFF;
                    byte byteMinorVer = lpData[5];
                    int minorVer = byteMinorVer & 0xFF;
                    Log.i(TAG, "========" + lpData[1] + ", " + lpData[2] + ", " + lpData[3] + ", " + lpData[4] + ", " + lpData[5] + ", " + lpData[6] + ", " + lpData[7]);
                    byte byteMcuType = lpData[2];
                    String mcuType = (byteMcuType & 0xFF) + "";
                    if (!mcuType.equals("1")) {
                        Log.i(TAG, "-----confirm MCU type of version----" + mcuType);
                        byte bytePatchNoVer = lpData[7];
                        int patchNoVer = bytePatchNoVer & 0xFF;
                        outVersion = (majorVer == 0 ? "" : "") + (majorVer * 10 + minorVer) + "_" + patchNoVer;
                    } else {
                        Log.i(TAG, "-----confirm MCU type of version----" + mcuType);
                        outVersion = (majorVer == 0 ? "" : "") + (majorVer * 10 + minorVer);
                    }
                    Log.e(TAG, "NOTIFY_MCUFIRMWARE:" + outVersion);
                    penStatus.mPenMcuVersion = outVersion;
                    penCallback.onMcuVersion(outVersion);
                }
                break;
                case -35: {
                    //uint16 customer_id
                    int nCustomerId = (lpData[2] & 0XFF) | ((lpData[3] << 8) & 0XFF00);
                    //uint16 level
                    int nLevel = (lpData[4] & 0XFF) | ((lpData[5] << 8) & 0XFF00);
                    String strNote = Integer.toString(nCustomerId) + " " +
                            Integer.toString(nLevel);

                    Log.e(TAG, "NOTIFY_CUSTOMER_ID:" + strNote);
                    penStatus.mPenCustomer = strNote;
                    penCallback.onCustomerId(strNote);

                }
                break;
                case -33: {
                    Boolean bStatus = lpData[2] == 0;
                    Log.e(TAG, "NOTIFY_WRITE_CUSTOMERID:" + bStatus);
                }
                break;
                case -31: {

                    long oidFormat = 0;
                    // Bit 7 of byte 2 selects the layout. When it is set, the value is 46 bits
                    // from bytes 8 to 13, with the top two bits of byte 8 cleared. When it is
                    // clear, the value is 28 bits from the low nibble of byte 10 and bytes 11 to
                    // 13.
                    int oidForm = (lpData[2] >> 7) & 1;

                    if (oidForm == 1) {
                        oidFormat = ((long) lpData[8] << 40 & 0x3f0000000000L) + ((long) lpData[9] << 32 & 0xff00000000L)
                                + ((long) lpData[10] << 24 & 0xff000000L) + (lpData[11] << 16 & 0xff0000)
                                + (lpData[12] << 8 & 0xff00) + (lpData[13] & 0xff);
                    } else if (oidForm == 0) {
                        int high = (lpData[10] & 0xf) << 24 | (lpData[11] & 0xff) << 16 | (lpData[12] & 0xff) << 8;
                        oidFormat = (lpData[13] & 0xff) | high;
                    } else {
                        Log.e(TAG, "" + oidForm);
                    }
                    Log.e(TAG, "NOTIFY_READ_OIDFORMAT:" + oidFormat);
                    penCallback.onOidFormat(oidFormat);
                }
                break;
                case -29:
                    break;
                case -27: {
                    byte lpData2 = lpData[2];

                    byte nPenType = (byte) (lpData2 & 0xFF);
                    // Changing the static type also changes the tilt radius and offset used for
                    // the following dots.
                    penType = nPenType;
                    setPenType(penType);
                    Log.e(TAG, "NOTIFY_PEN_TYPE penType:" + (int) nPenType);
                    penStatus.mPenType = nPenType;
                    penCallback.onPenType(nPenType);

                }
                break;
                case -25: {
                    byte lpData2 = lpData[2];
                    byte DataType = (byte) (lpData2 & 0xFF);
                    Log.e(TAG, "NOTIFY_PEN_DOTTYPE :" + (int) DataType);
                    penStatus.mPenDotType = DataType;
                    penCallback.onDotType(DataType);

                }
                break;
                case -23: {
                    Boolean bStatus = lpData[2] == 0;
                    Log.e(TAG, "NOTIFY_WRITE_PEN_DATATYPE :" + bStatus);
                    penCallback.onWriteDataTypeResult(bStatus);
                }
                break;
                case -21: {
                    byte lpData2 = lpData[2];
                    byte dataType = (byte) (lpData2 & 0xFF);
                    Log.e(TAG, "NOTIFY_READ_PEN_DATATYPE :" + (int) dataType);
                    penStatus.mPenDataType = dataType;
                    penCallback.onPenDataType(dataType);
                }
                break;
                case -19: {
                    Boolean mEnableLed = false;
                    byte lpData2 = lpData[2];

                    // Only a byte of exactly 1 enables the LED. After reporting it, the full
                    // penStatus is reported as well.
                    if (lpData2 == 1) {
                        mEnableLed = true;
                    }
                    Log.e(TAG, "NOTIFY_PENENABLE_LED :" + mEnableLed);
                    penStatus.mPenEnableLed = mEnableLed;
                    penCallback.onPenEnableLed(mEnableLed);
                    penCallback.onPenStatus(penStatus);
                    if (pendingCount > 0) {
                        if (awaitingLedSet) {
                            awaitingLedSet = false;
                            pendingCount = 0;
                        }
                    }
                }
                break;
                case -17: {
                    Boolean bStatus = lpData[2] == 0;
                    Log.e(TAG, "NOTIFY_WRITE_PENENABLE_LED :" + bStatus);
                    penCallback.onSetEnableLedResult(bStatus);
                }
                break;
                case -16: {
                    byte i = (byte) (lpData[2] & 0xFF);
                    Log.e(TAG, "NOTIFY_WRITE_CHANGE_APPLED :" + (int) i);
                    penCallback.onChangeApplied(i);
                }
                break;
                case -13: {
                    Boolean bStatus = lpData[2] == 0;
                    Log.e(TAG, "NOTIFY_WRITE_PENPOINT_PARA :" + bStatus);

                }
                break;
                default:
                    // Unknown commands are ignored apart from a log line.
                    Log.e(TAG, "");
                    break;
            }
        } else {
            PenLog.e(TAG, "penSignal Callback is null");
        }

    }

    /**
     * Returns the declared payload length from byte 1, capped to the bytes after the two-byte
     * header. Packets shorter than two bytes give 0.
     */
    private int notifyPayloadLength(byte[] data) {
        if (data.length < 2) {
            return 0;
        }
        return Math.min(data[1] & 0xFF, data.length - 2);
    }

    // Decodes one 10-byte stroke packet, corrects the first points of a stroke
    // and forwards the resulting points packed into dotBuffer.
    private synchronized void parseStrokeData(byte[] data, Boolean online) {
        Dot dot = new Dot();
        // Byte 0 picks the packet kind. 252 is a point packet: a time step, then position or lift
        // data. 254 is a header: kind 1 carries absolute position and ids, kind 2 carries time and
        // the first force. Any other head produces no point.
        int head = data[0] & 0xff;
        String state = "";
        boolean valid;
        byte counter;
        short force;
        short angle;
        // The labelled blocks act as early exits. Leaving noDot zeroes counter, force and angle;
        // leaving parsed keeps the decoded values; both then reach the common validity check.
        // Breaking out of accepted falls through to valid = true.
        parsed:
        {
            noDot:
            {
                if (head == 252) {
                    // Byte 1 is added to the running time. Because of the signed byte cast, 0x10
                    // adds 16 ms but 0xF0 subtracts 16 ms.
                    byte timeStep = (byte) (data[1] & 0xff);
                    dotTime += (long) timeStep;
                    lastDotTime = dotTime;
                    accepted:
                    {
                        // The upper nibble of byte 2 selects the point form. 96 is a relative
                        // point in the short layout, handled by the else branch below. 112 and 176
                        // carry only a lift. 160 is a relative point in the extended layout. 64
                        // and 128 only set the layout and, like other unlisted nibbles, continue
                        // with counter, force and angle zeroed at the current position.
                        if ((data[2] & 0xf0) != 96) {
                            if ((data[2] & 0xf0) == 112) {
                                extFormat = false;
                                counter = data[9];
                                // Angle is 9 bits, from byte 6's low three bits and byte 7's top
                                // six. Force is 10 bits, from byte 7's low two bits and byte 8.
                                // For example, byte 7 = 0x05 and byte 8 = 0x20 give force 256 + 32
                                // = 288.
                                angle = (short) (((data[6] & 7) << 6) + ((data[7] & 0xfc) >> 2));
                                force = (short) (((data[7] & 3) << 8) + (data[8] & 0xff));
                                // In this form a positive force discards the packet, and a zero
                                // force is the lift.
                                if (force > 0) {
                                    valid = false;
                                    break parsed;
                                }
                                if (force != 0) {
                                    break accepted;
                                }
                                // Only the first lift of a stroke is used. It gets a point
                                // extrapolated one step past the current one; for example, prev 10
                                // and cur 12 predict 14. Later lifts are rejected until a kind 2
                                // header clears upReceived.
                                if (upReceived) {
                                    state = "";
                                    valid = false;
                                    break parsed;
                                }
                                upReceived = true;
                                upCount = 3;
                                predictX = curX * 2.0F - prevX;
                                predictY = curY * 2.0F - prevY;
                            } else {
                                if ((data[2] & 0xf0) == 64) {
                                    extFormat = false;
                                    valid = true;
                                    break noDot;
                                }
                                if ((data[2] & 0xf0) == 128) {
                                    extFormat = true;
                                    valid = true;
                                    break noDot;
                                }
                                if ((data[2] & 0xf0) == 160) {
                                    extFormat = true;
                                    if ((data[2] & 4) == 4) {
                                        // Bit 2 of byte 2 is the sign of the x offset. The 8-bit
                                        // magnitude spans byte 2's low two bits and byte 3's top
                                        // six; for example, base 1000 with the sign bit set and
                                        // magnitude 5 gives 1005. The 7-bit fraction spans bytes 3
                                        // and 4. Y uses the same scheme shifted by two bytes.
                                        dotX = baseX + ((data[2] & 3) << 6) + ((data[3] & 0xfc) >> 2);
                                    } else if ((data[2] & 4) == 0) {
                                        dotX = baseX - (((data[2] & 3) << 6) + ((data[3] & 0xfc) >> 2));
                                    }
                                    dotFx = ((data[3] & 3) << 5) + ((data[4] & 0xf8) >> 3);
                                    if ((data[4] & 4) == 4) {
                                        dotY = baseY + ((data[4] & 3) << 6) + ((data[5] & 0xfc) >> 2);
                                    } else if ((data[4] & 4) == 0) {
                                        dotY = baseY - (((data[4] & 3) << 6) + ((data[5] & 0xfc) >> 2));
                                    }
                                    dotFy = ((data[5] & 3) << 5) + ((data[6] & 0xf8) >> 3);
                                    angle = (short) (((data[6] & 7) << 6) + ((data[7] & 0xfc) >> 2));
                                    force = (short) (((data[7] & 3) << 8) + (data[8] & 0xff));
                                    counter = data[9];
                                    if ("".equals(strokeState) && force > 0) {
                                        return;
                                    }
                                    // A zero force here is the lift. The first one keeps its
                                    // decoded position and is accepted; later ones are rejected.
                                    if (force == 0) {
                                        if (!upReceived) {
                                            upReceived = true;
                                            upCount = 3;
                                            state = "";
                                            break accepted;
                                        }
                                        valid = false;
                                        break parsed;
                                    }
                                    state = "";
                                    break accepted;
                                }
                                if ((data[2] & 0xf0) != 176) {
                                    valid = true;
                                    break noDot;
                                }
                                extFormat = true;
                                counter = data[9];
                                angle = (short) (((data[6] & 7) << 6) + ((data[7] & 0xfc) >> 2));
                                force = (short) (((data[7] & 3) << 8) + (data[8] & 0xff));
                                if (force > 0) {
                                    valid = false;
                                    break parsed;
                                }
                                if (force != 0) {
                                    break accepted;
                                }
                                // This lift form is accepted only as the third in a row. Earlier
                                // ones raise upCount and are rejected, and once a lift is accepted
                                // its point is held at the current position.
                                if (upReceived || upCount != 2) {
                                    upCount++;
                                    state = "";
                                    valid = false;
                                    break parsed;
                                }
                                upReceived = true;
                                upCount = 3;
                                predictX = curX;
                                predictY = curY;
                            }
                            // Converts the predicted float back into whole units and a 1/128
                            // fraction through hundredths. For example, 14.375 gives 1437, so dotX
                            // is 14 and dotFx is 37 * 128 / 100 = 47.
                            int predicted = (int) (predictX * 100.0F);
                            dotX = predicted / 100;
                            dotFx = predicted % 100 * 128 / 100;
                            predicted = (int) (predictY * 100.0F);
                            dotY = predicted / 100;
                            dotFy = predicted % 100 * 128 / 100;
                            state = "";
                        } else {
                            extFormat = false;
                            // Same signed relative decoding as the 160 form, here for the short
                            // layout.
                            if ((data[2] & 4) == 4) {
                                dotX = baseX + ((data[2] & 3) << 6) + ((data[3] & 0xfc) >> 2);
                            } else if ((data[2] & 4) == 0) {
                                dotX = baseX - (((data[2] & 3) << 6) + ((data[3] & 0xfc) >> 2));
                            }
                            dotFx = ((data[3] & 3) << 5) + ((data[4] & 0xf8) >> 3);
                            if ((data[4] & 4) == 4) {
                                dotY = baseY + ((data[4] & 3) << 6) + ((data[5] & 0xfc) >> 2);
                            } else if ((data[4] & 4) == 0) {
                                dotY = baseY - (((data[4] & 3) << 6) + ((data[5] & 0xfc) >> 2));
                            }
                            dotFy = ((data[5] & 3) << 5) + ((data[6] & 0xf8) >> 3);
                            angle = (short) (((data[6] & 7) << 6) + ((data[7] & 0xfc) >> 2));
                            force = (short) (((data[7] & 3) << 8) + (data[8] & 0xff));
                            counter = data[9];
                            // A zero force marks the first lift as seen; a repeated lift is
                            // rejected.
                            if (force != 0) {
                                state = "";
                            } else {
                                if (upReceived) {
                                    valid = false;
                                    break parsed;
                                }
                                upReceived = true;
                                upCount = 3;
                                state = "";
                            }
                        }
                    }
                    valid = true;
                    break parsed;
                }
                if (head == 254) {
                    // The low nibble of byte 1 selects the header kind; kinds other than 1 and 2
                    // produce no point.
                    int kind = data[1] & 0xf;
                    if (kind != 1) {
                        if (kind == 2) {
                            // Kind 2 completes the y fraction begun by kind 1, which placed two
                            // high bits at bit 5. For example, high bits 2 give 64, and a low part
                            // of 9 makes 73. It then reads angle, force and counter as a point
                            // packet does.
                            dotFy += (data[2] & 0xf8) >> 3;
                            angle = (short) (((data[2] & 7) << 6) + ((data[3] & 0xfc) >> 2));
                            force = (short) (((data[3] & 3) << 8) + (data[4] & 0xff));
                            counter = data[5];
                            // A kind 2 header restarts the stroke's lift bookkeeping.
                            strokeState = "";
                            upReceived = false;
                            upCount = 0;
                            // Absolute time in seconds, little-endian in bytes 6 to 9, converted
                            // to milliseconds. If it is not after the last point, it is placed 8
                            // ms after it; for example, last 5000 and new 5000 give 5008.
                            dotTime = (data[6] & 0xff) + (data[7] << 8 & 0xff00) + (data[8] << 16 & 0xff0000)
                                    + (data[9] << 24 & 0xff000000);
                            dotTime *= 1000L;
                            if (dotTime <= lastDotTime) {
                                dotTime = lastDotTime + 8L;
                            }
                            Log.i(TAG, "" + dotTime);
                            state = "";
                            valid = true;
                            break parsed;
                        }
                    } else {
                        penColor = (data[1] & 0xf0) >> 4;
                        Log.i(TAG, "lpData[1]=" + (int) data[1] + ",color=" + penColor);
                        int fyHigh;
                        // In the short layout the header gives a 14-bit base x, a 7-bit x
                        // fraction, a 14-bit base y and the two high bits of the y fraction.
                        if ((data[2] & 0xf0) == 96) {
                            extFormat = false;
                            baseX = ((data[4] & 0x3f) << 8) + (data[5] & 0xff);
                            dotFx = (data[6] & 0xfe) >> 1;
                            baseY = ((data[8] & 0xff) << 6) + ((0xfc & data[9]) >> 2);
                            fyHigh = data[9] & 3;
                        } else {
                            if ((data[2] & 0xf0) == 64) {
                                extFormat = false;
                                valid = true;
                                break noDot;
                            }
                            if ((data[2] & 0xf0) == 128) {
                                extFormat = true;
                                valid = true;
                                break noDot;
                            }
                            if ((data[2] & 0xf0) != 160) {
                                valid = true;
                                break noDot;
                            }
                            extFormat = true;
                            // Section is two bits and owner is eight; for example, sectionHigh 1
                            // and sectionLow 1 give section 3.
                            sectionLow = (data[3] & 0x40) >> 6;
                            sectionHigh = data[6] & 1;
                            ownerLow = (data[3] & 0x3c) >> 2;
                            ownerHigh = (data[7] & 0xf0) >> 4;
                            ownerId = ownerHigh * 16 + ownerLow;
                            sectionId = sectionHigh * 2 + sectionLow;
                            int section = sectionId;
                            // Sections 0 to 2 use a 10-bit book, an 8-bit page and 9-bit base
                            // coordinates. Section 3 uses a 4-bit book, an 8-bit page and 12-bit
                            // base coordinates.
                            if (section != 0 && section != 1 && section != 2) {
                                if (section == 3) {
                                    bookLow = data[3] & 3;
                                    bookHigh = (data[7] & 0xc) >> 2;
                                    pageLow = (data[4] & 0xf0) >> 4;
                                    pageHigh = ((data[7] & 3) << 2) + ((data[8] & 0xc0) >> 6);
                                    bookId = bookHigh * 4 + bookLow;
                                    pageId = pageHigh * 16 + pageLow;
                                    baseX = ((data[4] & 0xf) << 8) + (data[5] & 0xff);
                                    baseY = ((data[8] & 0x3f) << 6) + ((data[9] & 0xfc) >> 2);
                                }
                            } else {
                                bookLow = ((data[3] & 3) << 3) + ((data[4] & 0xe0) >> 5);
                                bookHigh = ((data[7] & 0xf) << 1) + ((data[8] & 0x80) >> 7);
                                pageLow = (data[4] & 0x1e) >> 1;
                                pageHigh = (data[8] & 0x78) >> 3;
                                bookId = bookHigh * 32 + bookLow;
                                pageId = pageHigh * 16 + pageLow;
                                baseX = ((data[4] & 1) << 8) + (data[5] & 0xff);
                                baseY = ((data[8] & 7) << 6) + ((0xfc & data[9]) >> 2);
                            }
                            dotFx = (data[6] & 0xfe) >> 1;
                            fyHigh = data[9] & 3;
                        }
                        // A header only positions the pen. It falls through to valid = false, so
                        // no point is packed until a following packet arrives.
                        dotFy = fyHigh << 5;
                        dotX = baseX;
                        dotY = baseY;
                    }
                }
                valid = false;
            }
            // Reached only when leaving noDot, so a valid point from here carries no counter,
            // force or angle.
            counter = 0;
            force = 0;
            angle = 0;
        }
        Log.i(TAG, "-------bValidate-------" + valid + "=====Force=====" + (int) force + "" + extFormat);
        if (valid) {
            dot.Counter = counter & 0xff;
            dot.SectionID = sectionId;
            dot.OwnerID = ownerId;
            dot.BookID = bookId;
            dot.PageID = pageId;
            dot.x = dotX;
            // Dot fractions are in hundredths, so 1/128 steps are rescaled; for example, 64
            // becomes 50.
            dot.fx = dotFx * 100 / 128;
            dot.y = dotY;
            dot.fy = dotFy * 100 / 128;
            dot.force = force;
            dot.angle = angle;
            // the stroke state selects the handling below
            int branch = -1;
            int hash = state.hashCode();
            if (hash != -1908049086) {
                if (hash != 315360137) {
                    if (hash == 315628216 && state.equals("")) {
                        branch = 1;
                    }
                } else if (state.equals("")) {
                    branch = 0;
                }
            } else if (state.equals("")) {
                branch = 2;
            }
            if (branch != 0) {
                if (branch != 1) {
                    if (branch == 2) {
                        Log.i(TAG, "" + dotX + ", " + dotFx + ", " + dotY + ", " + dotFy);
                        // On the predictive path, the first point only arms the flush of the
                        // stored first dot. Points 2 and 3 are stored as first dots and trigger
                        // the split checks once three or four are held. Later points are tested
                        // for jumps.
                        strokeDotCount++;
                        int count = strokeDotCount;
                        moveSeen = true;
                        if (count == 1) {
                            firstDotState = 1;
                            dropFlags[2] = true;
                            dropFlags[3] = true;
                        } else if (count <= 3) {
                            firstDots[count].Counter = counter;
                            firstDots[count].x = dotX;
                            firstDots[count].fx = dotFx;
                            firstDots[count].y = dotY;
                            firstDots[count].fy = dotFy;
                            firstDots[count].force = force;
                            firstDots[count].angle = angle;
                            firstDots[count].timelong = dotTime;
                            firstDotState = 1;
                            firstFull = true;
                            firstDotCount++;
                            if (firstDotCount == 3) {
                                checkSplitThree();
                            } else if (firstDotCount == 4) {
                                checkSplitFour();
                            }
                            dropFlags[3] = true;
                        } else {
                            moveCounter = counter;
                            newX = dotX + dotFx / 128.0F;
                            newY = dotY + dotFy / 128.0F;
                            double dist = Math.sqrt((newX - curX) * (newX - curX) + (newY - curY) * (newY - curY));
                            // Once three history points exist and the new step exceeds 1.5 units,
                            // the new point fills the fourth slot. A turn at the third point of at
                            // least thresholdAngle restores prev and cur from the window and
                            // cancels any pending point. Otherwise the window slides and the point
                            // becomes pending.
                            if (histCount == 3 && dist > 1.5) {
                                xHist[3] = newX;
                                yHist[3] = newY;
                                angleDiffs[1] = angleDiff(angleOf(xHist[1], yHist[1], xHist[2], yHist[2]),
                                        angleOf(xHist[2], yHist[2], xHist[3], yHist[3]));
                                if (angleDiffs[1] >= thresholdAngle) {
                                    prevX = xHist[0];
                                    prevY = yHist[0];
                                    curX = xHist[1];
                                    curY = yHist[1];
                                    pendingDot = false;
                                    xHist[0] = xHist[1];
                                    yHist[0] = yHist[1];
                                    xHist[1] = xHist[3];
                                    yHist[1] = yHist[3];
                                } else {
                                    xHist[0] = xHist[2];
                                    yHist[0] = yHist[2];
                                    xHist[1] = xHist[3];
                                    yHist[1] = yHist[3];
                                    pendingDot = true;
                                }
                            }
                            if (histCount == 3 && !pendingDot || removeFlag == 1) {
                                removeFlag = 0;
                            }
                            int turn = angleDiff(angleOf(prevX, prevY, curX, curY), angleOf(prevX, prevY, newX, newY));
                            double lastDist = Math.sqrt((curX - prevX) * (curX - prevX) + (curY - prevY) * (curY - prevY));
                            if (lastDist == 0.0) {
                                lastDist = 1e-06;
                            }
                            double newDist = Math.sqrt((newX - curX) * (newX - curX) + (newY - curY) * (newY - curY));
                            if (newDist == 0.0) {
                                newDist = 1e-06;
                            }
                            // Counter gap with wrap at 247; for example, refCounter 245 and
                            // moveCounter 2 give 4.
                            int gap = (moveCounter <= refCounter ? moveCounter + 247 : moveCounter) - refCounter;
                            // New step per counter tick relative to the last step. A large ratio
                            // on a fairly straight line marks a jump.
                            double speedRatio = newDist / gap / lastDist;
                            // A jump is replaced by extrapolating along the last step for gap + 1
                            // steps: cur * (gap + 1) - prev * gap. For example, prev 10, cur 11
                            // and gap 2 give 13.
                            if (speedRatio > 15.0 && turn < 30 && lastDist > 0.1 && newDist > 1.5
                                    || speedRatio > 6.0 && turn < thresholdAngle && newDist > 3.0) {
                                float next = gap + 1;
                                float steps = gap;
                                predictX = curX * next - prevX * steps;
                                predictY = next * curY - steps * prevY;
                                int predicted = (int) (predictX * 100.0F);
                                dotX = predicted / 100;
                                dotFx = predicted % 100 * 128 / 100;
                                predicted = (int) (predictY * 100.0F);
                                dotY = predicted / 100;
                                dotFy = predicted % 100 * 128 / 100;
                            }
                            // A turn of turnAngle or more between consecutive counters, with a
                            // step over 1.5 units, instead holds the point at the current
                            // position.
                            if (turn >= turnAngle && gap == 1 && newDist > 1.5) {
                                predictX = curX;
                                predictY = curY;
                                int predicted = (int) (predictX * 100.0F);
                                dotX = predicted / 100;
                                dotFx = predicted % 100 * 128 / 100;
                                predicted = (int) (predictY * 100.0F);
                                dotY = predicted / 100;
                                dotFy = predicted % 100 * 128 / 100;
                            }
                        }
                    }
                } else {
                    // History-window path. Every point shifts prev and cur and updates the counter
                    // bookkeeping, and zero steps are set to 1e-6 so later divisions stay finite.
                    prevX = curX;
                    prevY = curY;
                    curX = dotX + dotFx / 128.0F;
                    curY = dotY + dotFy / 128.0F;
                    double dist = Math.sqrt((curX - prevX) * (curX - prevX) + (curY - prevY) * (curY - prevY));
                    strokeDotCount++;
                    refCounter = counter;
                    lastCounter = currentCounter;
                    currentCounter = counter;
                    counterDelta = (currentCounter <= lastCounter ? currentCounter + 247 : currentCounter) - lastCounter;
                    if (dist == 0.0) {
                        dist = 1e-06;
                    }
                    // For example, a 2-unit step gives 45 degrees.
                    thresholdAngle = dist > 3.2 ? 60 : dist > 1.6 ? 45 : 30;
                    // After checkSplitFour asked for a retry, the new step decides. If it is
                    // longer than the distance from the current point to history slot 1, first
                    // dots 2 and 3 are dropped and slots 0 and 1 are kept. Otherwise first dots 0
                    // and 1 are dropped and the window keeps slots 2 and 3.
                    if (firstRetry) {
                        firstRetry = false;
                        float histX = xHist[1];
                        float histY = yHist[1];
                        if (dist > Math.sqrt((curX - histX) * (curX - histX) + (curY - histY) * (curY - histY))) {
                            dropFlags[2] = true;
                            dropFlags[3] = true;
                            histCount = 3;
                            prevX = xHist[0];
                            prevY = yHist[0];
                            curX = xHist[1];
                            curY = yHist[1];
                        } else {
                            dropFlags[0] = true;
                            dropFlags[1] = true;
                            xHist[0] = xHist[2];
                            yHist[0] = yHist[2];
                            xHist[1] = xHist[3];
                            yHist[1] = yHist[3];
                            histCount = 3;
                            prevX = xHist[0];
                            prevY = yHist[0];
                            curX = xHist[1];
                            curY = yHist[1];
                        }
                    }
                    histCount++;
                    xHist[histCount - 1] = curX;
                    yHist[histCount - 1] = curY;
                    int count = strokeDotCount;
                    // The first three moves are stored as first dots and produce no output until
                    // four are held. Then checkSplitFour judges them and the stage-1 flush below
                    // sends the survivors. If that check asks for a retry, nothing more happens
                    // until the next move.
                    if (count <= 3) {
                        firstDots[count].Counter = counter;
                        firstDots[count].x = dotX;
                        firstDots[count].fx = dotFx;
                        firstDots[count].y = dotY;
                        firstDots[count].fy = dotFy;
                        firstDots[count].force = force;
                        firstDots[count].angle = angle;
                        firstDots[count].timelong = dotTime;
                        firstDotCount++;
                        if (firstDotCount != 4) {
                            return;
                        }
                        firstFull = false;
                        firstDotState = 1;
                        checkSplitFour();
                        dropFlags[3] = true;
                        if (firstRetry) {
                            return;
                        }
                    }
                    // The window is judged only when it has at least three points, the stroke has
                    // at least three points and the step is over 1.5 units, or whenever it holds
                    // four. Otherwise a full 3-point window just drops its oldest point.
                    if ((histCount <= 2 || strokeDotCount < 3 || !(dist > 1.5)) && histCount != 4) {
                        if (histCount == 3) {
                            xHist[0] = xHist[1];
                            yHist[0] = yHist[1];
                            xHist[1] = xHist[2];
                            yHist[1] = yHist[2];
                            histCount = 2;
                        }
                    } else if (histCount == 3) {
                        // For three points: the turn at the middle point, dist1 for the previous
                        // step, and speed for the newest step per counter tick. ratio = speed /
                        // dist1 compares them; for example, dist1 0.5 and a 12-unit step in one
                        // tick give a ratio of 24.
                        angleDiffs[0] = angleDiff(angleOf(xHist[0], yHist[0], xHist[1], yHist[1]),
                                angleOf(xHist[1], yHist[1], xHist[2], yHist[2]));
                        double dist1 = Math.sqrt((xHist[1] - xHist[0]) * (xHist[1] - xHist[0])
                                + (yHist[1] - yHist[0]) * (yHist[1] - yHist[0]));
                        if (dist1 == 0.0) {
                            dist1 = 1e-06;
                        }
                        double dist2 = Math.sqrt((xHist[2] - xHist[1]) * (xHist[2] - xHist[1])
                                + (yHist[2] - yHist[1]) * (yHist[2] - yHist[1]));
                        double speed = dist2 / counterDelta;
                        if (speed == 0.0) {
                            speed = 1e-06;
                        }
                        double ratio = speed / dist1;
                        // The first three tests treat the newest point as a jump. cur and prev
                        // fall back to the older points, the window keeps two entries, and the
                        // packet produces no output. With ratio 24 and dist1 0.5, the third test
                        // applies.
                        if (ratio > 60.0 && dist1 > 1e-06 && angleDiffs[0] >= 20 || ratio > 2E06 && dist1 >= 1e-06) {
                            prevX = xHist[0];
                            prevY = yHist[0];
                            curX = xHist[1];
                            curY = yHist[1];
                            xHist[0] = xHist[1];
                            yHist[0] = yHist[1];
                            xHist[1] = xHist[2];
                            yHist[1] = yHist[2];
                            histCount = 2;
                            Log.i(TAG, "split: remove 1");
                            return;
                        }
                        if (ratio > 15.0 && dist1 > 0.1 && angleDiffs[0] >= 150
                                || ratio > 30.0 && dist1 > 0.05 && angleDiffs[0] >= 150) {
                            prevX = xHist[0];
                            prevY = yHist[0];
                            curX = xHist[1];
                            curY = yHist[1];
                            xHist[0] = xHist[1];
                            yHist[0] = yHist[1];
                            xHist[1] = xHist[2];
                            yHist[1] = yHist[2];
                            histCount = 2;
                            return;
                        }
                        if (ratio > 20.0 && dist1 > 0.1 || ratio > 40.0 && dist1 > 0.05) {
                            prevX = xHist[0];
                            prevY = yHist[0];
                            curX = xHist[1];
                            curY = yHist[1];
                            xHist[0] = xHist[1];
                            yHist[0] = yHist[1];
                            xHist[1] = xHist[2];
                            yHist[1] = yHist[2];
                            histCount = 2;
                            return;
                        }
                        // At a sharp turn, a point that is both fast and far is replaced in the
                        // window by a point extrapolated from the two older ones. Otherwise the
                        // point is saved in the pending fields. Both cases end this packet without
                        // output.
                        if (angleDiffs[0] >= thresholdAngle) {
                            if (!(ratio * counterDelta < thresholdTimes) && !(speed < thresholdDist)) {
                                histCount = 2;
                                xHist[2] = xHist[1] * 2.0F - xHist[0];
                                yHist[2] = yHist[1] * 2.0F - yHist[0];
                                xHist[0] = xHist[1];
                                yHist[0] = yHist[1];
                                xHist[1] = xHist[2];
                                yHist[1] = yHist[2];
                                curX = xHist[1];
                                curY = yHist[1];
                                return;
                            }
                            pendingCounter = counter;
                            pendingX = dotX;
                            pendingFx = dotFx;
                            pendingY = dotY;
                            pendingFy = dotFy;
                            pendingForce = force;
                            pendingAngle = angle;
                            pendingTime = dotTime;
                            return;
                        }
                        // Without a sharp turn, a fast and far point is also replaced by
                        // extrapolation, and so is a point with a ratio above twice thresholdTimes
                        // when dist1 is over 0.1. Moderate ratios are saved as pending, and
                        // anything slower just slides the window.
                        if (!(ratio < thresholdTimes) && !(speed < thresholdDist)) {
                            histCount = 2;
                            xHist[2] = xHist[1] * 2.0F - xHist[0];
                            yHist[2] = yHist[1] * 2.0F - yHist[0];
                            xHist[0] = xHist[1];
                            yHist[0] = yHist[1];
                            xHist[1] = xHist[2];
                            yHist[1] = yHist[2];
                            curX = xHist[1];
                            curY = yHist[1];
                            Log.i(TAG, "split: remove 3");
                            return;
                        }
                        if (ratio > thresholdTimes * 2 && dist1 > 0.1) {
                            histCount = 2;
                            xHist[2] = xHist[1] * 2.0F - xHist[0];
                            yHist[2] = yHist[1] * 2.0F - yHist[0];
                            xHist[0] = xHist[1];
                            yHist[0] = yHist[1];
                            xHist[1] = xHist[2];
                            yHist[1] = yHist[2];
                            curX = xHist[1];
                            curY = yHist[1];
                            Log.i(TAG, "split: remove 2");
                            return;
                        }
                        if (ratio <= thresholdTimes && ratio >= 1.0 && dist1 > 0.3 || ratio > thresholdTimes) {
                            pendingCounter = counter;
                            pendingX = dotX;
                            pendingFx = dotFx;
                            pendingY = dotY;
                            pendingFy = dotFy;
                            pendingForce = force;
                            pendingAngle = angle;
                            pendingTime = dotTime;
                            return;
                        }
                        // A slow, straight point keeps the window moving: the oldest entry falls
                        // out and two remain.
                        xHist[0] = xHist[1];
                        yHist[0] = yHist[1];
                        xHist[1] = xHist[2];
                        yHist[1] = yHist[2];
                        histCount = 2;
                    } else if (histCount == 4) {
                        angleDiffs[1] = angleDiff(angleOf(xHist[1], yHist[1], xHist[2], yHist[2]),
                                angleOf(xHist[2], yHist[2], xHist[3], yHist[3]));
                        double dist1 = Math.sqrt((xHist[2] - xHist[1]) * (xHist[2] - xHist[1])
                                + (yHist[2] - yHist[1]) * (yHist[2] - yHist[1]));
                        if (dist1 == 0.0) {
                            dist1 = 1e-06;
                        }
                        double dist2 = Math.sqrt((xHist[3] - xHist[2]) * (xHist[3] - xHist[2])
                                + (yHist[3] - yHist[2]) * (yHist[3] - yHist[2]));
                        double speed = dist2 / counterDelta;
                        if (speed == 0.0) {
                            speed = 1e-06;
                        }
                        double ratio = speed / dist1;
                        if (ratio > 60.0 && dist1 > 1e-06 && angleDiffs[1] >= 20 || ratio > 2E06 && dist1 >= 1e-06
                                || ratio > 12.0 && dist1 >= 0.1 && angleDiffs[1] >= 60) {
                            histCount = 3;
                            removeFlag = 1;
                            Log.i(TAG, "split: remove 66");
                            return;
                        }
                        // No hard jump at the four-point stage, so the discard marker is cleared.
                        removeFlag = 0;
                        if (ratio > 15.0 && dist1 > 0.1 && angleDiffs[1] >= 150
                                || ratio > 30.0 && dist1 > 0.05 && angleDiffs[1] >= 150) {
                            histCount = 3;
                            return;
                        }
                        if (ratio > 20.0 && dist1 > 0.1 || ratio > 40.0 && dist1 > 0.05) {
                            histCount = 3;
                            return;
                        }
                        // A sharp turn that is not a jump rebuilds the window from an extrapolated
                        // point and the newest one, and clears pending. Without a sharp turn, a
                        // fast and far point is discarded; otherwise the window keeps slots 2 and
                        // 3 and marks a pending point.
                        if (angleDiffs[1] >= thresholdAngle) {
                            double times = ratio * counterDelta;
                            if (!(times < thresholdTimes) && !(speed < thresholdDist)) {
                                histCount = 3;
                                Log.i(TAG, "split: remove 88");
                                return;
                            }
                            if (times > thresholdTimes * 2 && dist1 > 0.1) {
                                histCount = 3;
                                return;
                            }
                            pendingDot = false;
                            xHist[2] = xHist[1] * 2.0F - xHist[0];
                            yHist[2] = yHist[1] * 2.0F - yHist[0];
                            xHist[0] = xHist[2];
                            yHist[0] = yHist[2];
                            xHist[1] = xHist[3];
                            yHist[1] = yHist[3];
                            histCount = 2;
                            Log.i(TAG, "split: remove 77 dtimes=" + times + ",dist2=" + speed + ",gAngleDiff[1]="
                                    + angleDiffs[1] + ",gThresholdAngle=" + thresholdAngle);
                        } else {
                            if (!(ratio < thresholdTimes) && !(speed < thresholdDist)) {
                                histCount = 3;
                                Log.i(TAG, "split: remove 99");
                                return;
                            }
                            xHist[0] = xHist[2];
                            yHist[0] = yHist[2];
                            xHist[1] = xHist[3];
                            yHist[1] = yHist[3];
                            pendingDot = true;
                            histCount = 2;
                        }
                    }
                }
            } else {
                // Stroke start: the counters restart from this packet's counter.
                strokeDotCount = 0;
                lastCounter = -1;
                currentCounter = counter;
                refCounter = counter;
                // Runs when the previous stroke had a start but no move and its last point lies
                // within 120 units of where it began. The last packed buffer is then sent once
                // more, with bytes 11 and 12 (the force in the extended layout) zeroed and its
                // counter advanced. The counter wraps to 0 past 246, so 246 becomes 0.
                if (downSeen && !moveSeen && Math.abs(downX - curX) < 120.0F && Math.abs(downY - curY) < 120.0F) {
                    byte[] buf = dotBuffer;
                    buf[11] = 0;
                    buf[12] = 0;
                    buf[0]++;
                    if ((buf[0] & 0xff) > 246) {
                        buf[0] = 0;
                    }
                    sendDot(dotBuffer, online, Boolean.valueOf(extFormat));
                }
                // Resets the first-dot bookkeeping and stores this packet as firstDots[0]. Because
                // firstDotState is 0, the method returns below, so nothing is sent for the stroke
                // start yet.
                firstDotCount = 0;
                firstDotState = 0;
                firstFull = false;
                for (int i = 0; i < 5; i++) {
                    dropFlags[i] = false;
                }
                firstDots[0].Counter = counter;
                firstDots[0].x = dotX;
                firstDots[0].fx = dotFx;
                firstDots[0].y = dotY;
                firstDots[0].fy = dotFy;
                firstDots[0].force = force;
                firstDots[0].angle = angle;
                firstDots[0].timelong = dotTime;
                firstDotCount++;
                downSeen = true;
                moveSeen = false;
                // The history restarts with this point alone, and prev, cur and the down position
                // all take it.
                curX = dotX + dotFx / 128.0F;
                curY = dotY + dotFy / 128.0F;
                prevX = curX;
                prevY = curY;
                downX = curX;
                downY = curY;
                histCount = 1;
                pendingDot = false;
                xHist[histCount - 1] = curX;
                yHist[histCount - 1] = curY;
                strokeState = "";
                firstRetry = false;
            }
            // Stage 0 sends nothing. Stage 1 flushes the stored first dots once and moves to stage
            // 2, after which each packet is packed directly.
            int stage = firstDotState;
            if (stage == 0) {
                return;
            }
            if (stage == 1) {
                // Each first dot not marked in dropFlags is packed in the extended layout and sent
                // in order. firstDots keep their fractions in 1/128 units, as the decoder does.
                for (int n = 0; n < firstDotCount; n++) {
                    if (!dropFlags[n]) {
                        Dot first = firstDots[n];
                        int millis = (int) (first.timelong % 1000L);
                        long seconds = first.timelong / 1000L;
                        // Section and book share bytes 1 and 3. For example, section 3 and book 5
                        // give 3077, stored as bytes 12 and 5, which buildDot splits back into 3
                        // and 5.
                        int sectionBook = sectionId * 1024 + bookId;
                        byte[] buf = dotBuffer;
                        buf[0] = (byte) first.Counter;
                        buf[1] = (byte) (sectionBook / 256);
                        buf[2] = (byte) ownerId;
                        buf[3] = (byte) (sectionBook % 256);
                        buf[4] = (byte) pageId;
                        buf[5] = (byte) (first.x % 256);
                        buf[6] = (byte) (first.x / 256);
                        buf[7] = (byte) first.fx;
                        buf[8] = (byte) (first.y % 256);
                        buf[9] = (byte) (first.y / 256);
                        buf[10] = (byte) first.fy;
                        buf[11] = (byte) (first.force % 256);
                        buf[12] = (byte) (first.force / 256);
                        // Seconds fill bytes 13 to 16 little-endian, milliseconds bytes 17 and 18,
                        // and the angle bytes 19 and 20.
                        buf[13] = (byte) (int) (seconds % 256L);
                        long rest = seconds / 256L;
                        buf[14] = (byte) (int) (rest % 256L);
                        rest = rest / 256L;
                        buf[15] = (byte) (int) (rest % 256L);
                        buf[16] = (byte) (int) (rest / 256L);
                        buf[17] = (byte) (millis % 256);
                        buf[18] = (byte) (millis / 256);
                        buf[19] = (byte) (first.angle % 256);
                        buf[20] = (byte) (first.angle / 256);
                        strokeState = state;
                        sendDot(buf, online, Boolean.valueOf(extFormat));
                    }
                }
                firstDotState = 2;
            }
            // A pending point is sent only in the extended layout, before the current point, and
            // is then cleared.
            if (pendingDot) {
                boolean ext = extFormat;
                if (ext) {
                    int millis = (int) (pendingTime % 1000L);
                    long seconds = pendingTime / 1000L;
                    int sectionBook = sectionId * 1024 + bookId;
                    byte[] buf = dotBuffer;
                    buf[0] = pendingCounter;
                    buf[1] = (byte) (sectionBook / 256);
                    buf[2] = (byte) ownerId;
                    buf[3] = (byte) (sectionBook % 256);
                    buf[4] = (byte) pageId;
                    buf[5] = (byte) (pendingX % 256);
                    buf[6] = (byte) (pendingX / 256);
                    buf[7] = (byte) pendingFx;
                    buf[8] = (byte) (pendingY % 256);
                    buf[9] = (byte) (pendingY / 256);
                    buf[10] = (byte) pendingFy;
                    buf[11] = (byte) (pendingForce % 256);
                    buf[12] = (byte) (pendingForce / 256);
                    buf[13] = (byte) (int) (seconds % 256L);
                    long rest = seconds / 256L;
                    buf[14] = (byte) (int) (rest % 256L);
                    rest = rest / 256L;
                    buf[15] = (byte) (int) (rest % 256L);
                    buf[16] = (byte) (int) (rest / 256L);
                    buf[17] = (byte) (millis % 256);
                    buf[18] = (byte) (millis / 256);
                    buf[19] = (byte) (pendingAngle % 256);
                    buf[20] = (byte) (pendingAngle / 256);
                    strokeState = "";
                    sendDot(buf, online, Boolean.valueOf(ext));
                    pendingDot = false;
                }
            }
            // Time is split into whole seconds and milliseconds; only the extended layout below
            // stores them.
            long time = dotTime;
            int millis = (int) (time % 1000L);
            long seconds = time / 1000L;
            byte[] buf = dotBuffer;
            // Short layout: the absolute position is split into a cell number and the offset
            // inside the cell. For example, x 500 and y 300 give cell 1 * 74 + 2 = 76 with offsets
            // 58 and 83. Bytes 9 to 14 are zero, and the angle goes in bytes 15 and 16.
            if (!extFormat) {
                int cell = dotY / 217 * 74 + dotX / 221;
                buf[0] = counter;
                buf[1] = (byte) (cell / 256);
                buf[2] = (byte) (cell % 256);
                buf[3] = (byte) (dotX % 221);
                buf[4] = (byte) dotFx;
                buf[5] = (byte) (dotY % 217);
                buf[6] = (byte) dotFy;
                buf[7] = (byte) (force % 256);
                buf[8] = (byte) (force / 256);
                buf[9] = 0;
                buf[10] = 0;
                buf[11] = 0;
                buf[12] = 0;
                buf[13] = 0;
                buf[14] = 0;
                buf[15] = (byte) (angle % 256);
                buf[16] = (byte) (angle / 256);
            } else {
                // Extended layout, the same one used for the first dots, filled with the current
                // packet's values.
                int sectionBook = sectionId * 1024 + bookId;
                buf[0] = counter;
                buf[1] = (byte) (sectionBook / 256);
                buf[2] = (byte) ownerId;
                buf[3] = (byte) (sectionBook % 256);
                buf[4] = (byte) pageId;
                buf[5] = (byte) (dotX % 256);
                buf[6] = (byte) (dotX / 256);
                buf[7] = (byte) dotFx;
                buf[8] = (byte) (dotY % 256);
                buf[9] = (byte) (dotY / 256);
                buf[10] = (byte) dotFy;
                buf[11] = (byte) (force % 256);
                buf[12] = (byte) (force / 256);
                buf[13] = (byte) (int) (seconds % 256L);
                long rest = seconds / 256L;
                buf[14] = (byte) (int) (rest % 256L);
                rest = rest / 256L;
                buf[15] = (byte) (int) (rest % 256L);
                buf[16] = (byte) (int) (rest / 256L);
                buf[17] = (byte) (millis % 256);
                buf[18] = (byte) (millis / 256);
                buf[19] = (byte) (angle % 256);
                buf[20] = (byte) (angle / 256);
                Log.i(TAG, "" + dotX + ", " + dotFx + ", " + dotY + ", " + dotFy);
            }
            // strokeState is set before sendDot, so the next packet sees this packet's state.
            strokeState = state;
            sendDot(dotBuffer, online, Boolean.valueOf(extFormat));
        }
    }

    /**
     * Single hand-off point from the decoder. buildDot unpacks the buffer synchronously, so
     * dotBuffer can be overwritten as soon as this returns.
     */
    private void sendDot(byte[] data, Boolean online, Boolean extFormat) {
        buildDot(data, online, extFormat);
    }

    /**
     * Scales a raw force by the pen's sensitivity setting. Level 0 multiplies by 4 and caps at
     * 1023 above 255, and level 1 doubles and caps above 511. Level 2 and unknown values pass
     * through. Level 3 halves and level 4 quarters, keeping any nonzero force at least 1. For
     * example, 200 at level 0 gives 800, 300 gives 1023, and 3 at level 4 gives 1.
     */
    private int adjustForce(int rawForce) {
        int outputForce = 0;
        Log.i(TAG, "outputForce----------" + (int) sensitivity);
        switch (sensitivity) {
            case 0:
                if (rawForce > 255) {
                    outputForce = 1023;
                } else {
                    outputForce = rawForce * 4;
                }
                break;
            case 1:
                if (rawForce > 511) {
                    outputForce = 1023;
                } else {
                    outputForce = rawForce * 2;
                }
                break;
            case 2:
                outputForce = rawForce;
                break;
            case 3:
                if (rawForce == 0) {
                    outputForce = rawForce;
                } else {
                    outputForce = rawForce / 2;
                    if (outputForce == 0) {
                        outputForce = 1;
                    }
                }
                break;
            case 4:
                if (rawForce == 0) {
                    outputForce = rawForce;
                } else {
                    outputForce = rawForce / 4;
                    if (outputForce == 0) {
                        outputForce = 1;
                    }
                }
                break;
            default:
                outputForce = rawForce;
                break;
        }
        return outputForce;
    }

    /**
     * Turns one packed point back into a Dot. It unpacks the short or extended layout, remaps
     * coordinates for coordMode 0 and 2, reads the time and scales the force. It then keeps the
     * tilt correction current, subtracts it with carry in hundredths, and passes the dot to
     * processDot.
     */
    private void buildDot(byte[] data, Boolean online, Boolean extFormat) {
        Dot dot1 = new Dot();

        if (!extFormat) {
            // Short layout: the cell number's bytes become BookID and PageID, and x and y are
            // offsets inside the cell. Fractions are rescaled from 1/128 to hundredths, and force
            // is little-endian in bytes 7 and 8.
            dot1.Counter = data[0] & 0XFF;
            dot1.BookID = data[1] & 0XFF;
            dot1.PageID = data[2] & 0XFF;
            dot1.x = data[3] & 0XFF;
            dot1.fx = (data[4] & 0XFF) * 100 / 128;
            dot1.y = data[5] & 0XFF;
            dot1.fy = (data[6] & 0XFF) * 100 / 128;
            dot1.force = data[8] & 0XFF;
            dot1.force <<= 8;
            dot1.force = dot1.force + (data[7] & 0xff);
        } else {
            // Extended layout: bytes 1 and 3 hold section * 1024 + book, coordinates are 16-bit
            // little-endian, and force sits in bytes 11 and 12.
            int BookPageId = (data[1] & 0XFF) * 256 + (data[3] & 0XFF);
            dot1.SectionID = BookPageId / 1024;
            dot1.OwnerID = data[2] & 0XFF;
            dot1.BookID = BookPageId % 1024;
            dot1.Counter = data[0] & 0XFF;
            dot1.PageID = data[4] & 0XFF;
            dot1.x = (data[5] & 0XFF) + (data[6] & 0XFF) * 256;
            dot1.fx = (data[7] & 0XFF) * 100 / 128;
            dot1.y = (data[8] & 0XFF) + (data[9] & 0XFF) * 256;
            dot1.fy = (data[10] & 0XFF) * 100 / 128;
            dot1.force = data[12] & 0XFF;
            dot1.force <<= 8;
            dot1.force = dot1.force + (data[11] & 0xff);
        }

        // if PageID,BookID < 0,无效点
        if (dot1.PageID >= 0 && dot1.BookID >= 0) {
            // Rebuilds the cell number from BookID and PageID and adds the cell's origin: 221 per
            // column, and 217 per row of 74 cells. Cell 76 with offsets 58 and 83 becomes x 500
            // and y 300 again. Mode 2 then re-tiles the plane into 315 by 309 cells, 52 per row,
            // so 500, 300 becomes page 1 at 185, 300.
            if (coordMode == 0 || coordMode == 2) {
                int mm = dot1.BookID * 256 + dot1.PageID;
                int rx = mm / 74;
                int ry = mm % 74;
                dot1.x += ry * 221;
                dot1.y += rx * 217;
                dot1.BookID = 0;
                dot1.PageID = 0;
                if (coordMode == 2) {
                    int rx5 = dot1.x / 315;
                    int ry5 = dot1.y / 309;
                    mm = rx5 + ry5 * 52;
                    dot1.BookID = mm / 256;
                    dot1.PageID = mm % 256;
                    dot1.x %= 315;
                    dot1.y %= 309;
                }
            }

            // Seconds from bytes 13 to 16, times 1000, plus milliseconds from bytes 17 and 18; for
            // example, 258 s and 500 ms give 258500.
            long tmp = (data[13] & 0XFF) + (data[14] & 0XFF) * 256 + (data[15] & 0XFF) * 256 * 256 + (data[16] & 0XFF) * 256 * 256 * 256;
            long highTime = tmp * 1000l;
            dot1.timelong = highTime + (data[17] & 0XFF) + (data[18] & 0XFF) * 256;
            dot1.force = adjustForce(dot1.force);
            if (!extFormat) {
                dot1.angle = (data[15] & 0xff) + (data[16] & 0xff) * 256;
            } else {
                dot1.angle = (data[19] & 0xff) + (data[20] & 0xff) * 256;
            }
            // At the first pressured dot of a stroke, the tilt correction is computed from its
            // angle and both references are reset. Later it is recomputed only when the angle has
            // moved more than 45 degrees from refAngleX while staying within 5 of refAngleY.
            // refAngleY follows changes of under 10 degrees.
            if (!penDown && dot1.force > 0) {
                cosOffset = computeCos(dot1.angle);
                sinOffset = computeSin(dot1.angle);
                refAngleX = dot1.angle;
                refAngleY = dot1.angle;
            } else {
                int diffXAngle = angleDiff(dot1.angle, refAngleX);
                int diffYAngle = angleDiff(dot1.angle, refAngleY);
                if (diffXAngle > 45 && diffYAngle < 5) {
                    cosOffset = computeCos(dot1.angle);
                    sinOffset = computeSin(dot1.angle);
                    refAngleX = dot1.angle;
                }
                if (diffYAngle < 10) {
                    refAngleY = dot1.angle;
                }
            }
            // Subtracts whole and hundredths parts separately, then carries. For example,
            // cosOffset -1.931 gives cosWhole -1 and cosFrac -93. x 10 with fx 20 becomes 11 with
            // 113, carried to 12 with 13, a shift of +1.93.
            cosWhole = (int) cosOffset;
            cosFrac = (int) (100 * (cosOffset - cosWhole));
            sinWhole = (int) sinOffset;
            sinFrac = (int) (100 * (sinOffset - sinWhole));

            dot1.x = dot1.x - cosWhole;
            dot1.fx = dot1.fx - cosFrac;
            if (dot1.fx < 0) {
                dot1.fx += 100;
                dot1.x = dot1.x - 1;
            } else if (dot1.fx >= 100) {
                dot1.fx = dot1.fx - 100;
                dot1.x = dot1.x + 1;
            }

            dot1.y = dot1.y - sinWhole;
            dot1.fy = dot1.fy - sinFrac;
            if (dot1.fy < 0) {
                dot1.fy += 100;
                dot1.y = dot1.y - 1;
            } else if (dot1.fy >= 100) {
                dot1.fy = dot1.fy - 100;
                dot1.y = dot1.y + 1;
            }

            processDot(dot1, online.booleanValue());
        }
    }

    /**
     * Decodes one offline chunk. The chunk must be a whole number of 10-byte packets, or it is
     * dropped entirely. Progress is reported first when an expected count is known, and then each
     * packet is copied and parsed as offline data.
     */
    private void handleOfflineData(byte[] data) {
        int dataLen = data.length;
        if (dataLen % 10 == 0) {
            if (penCallback != null && offlineCount > 0) {
                offlineProgress += dataLen / 10;
                // Percentage of expected packets received so far, at least 1. For example, 50 of
                // 200 gives 25, and 1 of 500 gives 1.
                int per = (int) (offlineProgress / (float) offlineCount * 100);
                per = per > 0 ? per : 1;
                Log.i(TAG, "gOfflineNum=" + offlineCount + ",gProgressNum=" + offlineProgress + ",progress=" + per);
                penCallback.onOfflineProgress(per);// 离线数据传输进度
            }
            int ItemNum = dataLen / 10;
            for (int i = 0; i < ItemNum; i++) {
                byte[] d = new byte[10];
                System.arraycopy(data, i * 10, d, 0, 10);
                parseStrokeData(d, false);
                if (debugEnabled) {
                    StringBuilder builder = new StringBuilder();
                    for (int j = 0; j < d.length; j++) {
                        builder.append(Integer.toHexString(d[j] & 0XFF));
                        if (j != d.length - 1) {
                            builder.append(" ");
                        }
                    }
                    FileLog.write(builder.toString(), storageDir, "dataOffline.txt");
                }
            }
        }
    }

    /**
     * Live counterpart of handleOfflineData: the same 10-byte split and parse, with online set to
     * true and no progress reporting.
     */
    private void handleOnlineData(byte[] data) {
        int dataLen = data.length;
        if (dataLen % 10 == 0) {
            int ItemNum = dataLen / 10;
            for (int i = 0; i < ItemNum; i++) {
                byte[] d = new byte[10];
                System.arraycopy(data, i * 10, d, 0, 10);
                parseStrokeData(d, true);
                if (debugEnabled) {
                    StringBuilder builder = new StringBuilder();
                    for (int j = 0; j < d.length; j++) {
                        builder.append(Integer.toHexString(d[j] & 0XFF));
                        if (j != d.length - 1) {
                            builder.append(" ");
                        }
                    }
                    FileLog.write(builder.toString(), storageDir, "dataOnline.txt");
                }
            }
        }
    }

    /**
     * Reports each write result: 0 on GATT success, otherwise the code that mapCommand derives
     * from the first byte of the written value.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Only the first byte of the written value is used; it is masked to 0-255 before
        // mapCommand.
        int value = characteristic.getValue()[0];
        int command = value & 0XFF;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            penCallback.onWriteStatus(0);
        } else {
            int code = mapCommand(command, status);
            penCallback.onWriteStatus(code);
        }
    }

    /**
     * Continues connection setup one descriptor at a time. The characteristic whose descriptor was
     * written selects the next step: the command notify write leads to the stroke notify write,
     * and that one to the offline notify write. The last write reports onConnected and queues the
     * first requests. connectedMac is refreshed from the GATT first, so each step targets the same
     * pen.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (gatt != null) connectedMac = gatt.getDevice().getAddress().toUpperCase();
        if ("".equals(descriptor.getCharacteristic().getUuid().toString())) {
            PenLog.i(TAG, "onWriteDescriptorSuccess: COMMAND_NOTIFY ");
            setStrokeNotify(connectedMac);
        } else if ("".equals(descriptor.getCharacteristic().getUuid().toString())) {
            PenLog.i(TAG, "onWriteDescriptorSuccess: STROKE_NOTIFY ");
            setOfflineNotify(connectedMac);
        } else if ("".equals(descriptor.getCharacteristic().getUuid().toString())) {
            penCallback.onConnected();
            PenLog.i(TAG, "onWriteDescriptorSuccess: OFFLINE_NOTIFY ");
            // The five requests are spaced 200 ms apart on the main thread, in the order MAC,
            // battery, clock, offline list and pen type. The spacing gives each write time to
            // finish before the next starts, as Android GATT handles one operation at a time.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reqPenMac();
                }
            }, 200L);

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reqPenBattery();
                }
            }, 400L);

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "ReqAdjustRTC-----");
                    syncRtcTime();
                }
            }, 600L);

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reqOfflineList();
                }
            }, 800L);

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reqPenType();
                }
            }, 1000L);
        }
    }

    /**
     * Errors reported to this listener are ignored.
     */
    @Override
    public void onFailure(BleException exception) {
    }

    /**
     * Timeouts are ignored as well; writeDescriptor routes a write that cannot start here, so that
     * case has no further effect.
     */
    @Override
    public void onTimeout(BleException exception) {
    }

    /**
     * Picks the tilt radius and angle offset for a pen type code. Types 0 and 3 use offset 17 with
     * radius 3.3641 and 4.3841 respectively. Types 1, 2 and any other code use radius 2.9431 and
     * offset 180.
     */
    private void setPenType(int penType) {
        switch (penType) {
            case 0:
                penRadius = 3.3641;
                angleOffset = 17;
                break;
            case 1:
                penRadius = 2.9431;
                angleOffset = 180;
                break;
            case 2:
                penRadius = 2.9431;
                angleOffset = 180;
                break;
            case 3:
                penRadius = 4.3841;
                angleOffset = 17;
                break;
            default:
                penRadius = 2.9431;
                angleOffset = 180;
                break;
        }
    }

    /**
     * Writes one value to a characteristic of the pen with the given address, through its cached
     * GATT and callback. The DataWriter is created once and reused, with this agent registered as
     * its listener.
     */
    public void writeData(String mac, String serviceUUID, String characteristicUUID, byte[] data) {
        BleGattCallback callback = gattHelper.getCallback(mac);
        PenLog.d(TAG, "writeData ...");
        if (dataWriter == null) {
            dataWriter = new DataWriter(this);
        }
        dataWriter.setListener(this);
        dataWriter.setListener(this);
        dataWriter.write(gattHelper.getGatt(mac), callback, serviceUUID, characteristicUUID, data);
    }

    /**
     * Registers this agent for the descriptor result and writes the descriptor. An address without
     * a cached callback is logged and ignored, and a write that cannot start is passed to
     * onTimeout.
     */
    public void writeDescriptor(String mac, String serviceUUID, String characteristicUUID, String descriptorNameUUID) {
        BleGattCallback callback = gattHelper.getCallback(mac);
        if (callback == null) {
            PenLog.d(TAG, "writeDescriptor error --> BLEGattCallback null");
            return;
        }
        callback.setDescriptorListener(this);
        PenLog.d(TAG, "writeDescriptor BluetoothGatt --> " + gattHelper.getGatt(mac));
        if (!new DescriptorWriter().write(gattHelper.getGatt(mac), serviceUUID, characteristicUUID, descriptorNameUUID)) {
            onTimeout(new BleException(""));
        }
    }

    /**
     * First step of the notify chain, started after service discovery.
     */
    private void setCommandNotify(String mac) {
        PenLog.d(TAG, "setCommandNotify ...");
        writeDescriptor(
                mac,
                "",
                "",
                "");
    }

    /**
     * Second step of the notify chain, started from onDescriptorWrite after the first completes.
     */
    private void setStrokeNotify(String mac) {
        PenLog.d(TAG, "setStrokeNotify ...");
        writeDescriptor(
                mac,
                "",
                "",
                "");
    }

    /**
     * Last step of the notify chain; its completion reports the connection as ready.
     */
    private void setOfflineNotify(String mac) {
        PenLog.d(TAG, "setOfflineNotify ...");
        writeDescriptor(
                mac,
                "",
                "",
                "");
    }

    /**
     * Sends the clock write to the pen connected last; syncRtc is the caller.
     */
    private void writePenTime(long current) {
        PenLog.d(TAG, "WritePenTime ...");
        byte[] data = {};
        writeData(connectedMac, "", "", data);
    }

    /**
     * Starting clears offlineMode, so arriving offline chunks are queued; stopping sets it, so
     * further chunks are discarded in onCharacteristicChanged. Both cases then send their request
     * to the pen connected last.
     */
    private void writeOfflineTransfer(boolean start) {
        PenLog.d(TAG, "WritePenOffLineTransfer ..." + start);
        if (start) {
            offlineMode = false;
            writeData(connectedMac, "", "", new byte[]{});
        } else {
            offlineMode = true;
            writeData(connectedMac, "", "", new byte[]{});
        }
    }

    /**
     * Sends the delete request; a successful delete notification resets offlineCount.
     */
    private void deleteOfflineData() {
        PenLog.d(TAG, "DeleteOfflineData ...");
        writeData(connectedMac, "", "", new byte[]{});
    }

    /**
     * Like the other request helpers, this writes to connectedMac, so it targets the pen connected
     * last.
     */
    private void reqPenBattery() {
        PenLog.d(TAG, "ReqPenBattery ...");
        writeData(connectedMac, "", "", new byte[]{});
    }

    private void reqPenMac() {
        PenLog.d(TAG, "ReqPenMac ...");
        writeData(connectedMac, "", "", new byte[]{});
    }

    private void reqOfflineList() {
        PenLog.d(TAG, "ReqPenOffLineDataList ...");
        writeData(connectedMac, "", "", new byte[]{});
    }

    private void reqPenType() {
        PenLog.d(TAG, "ReqPenType ...");
        writeData(connectedMac, "", "", new byte[]{});
    }

    /**
     * Lollipop is API level 21, the first level with the BluetoothLeScanner API.
     */
    private static boolean isSdkAtLeast21() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Created before any connect call, since connect looks up GATT entries here.
     */
    private void initBleHelper() {
        gattHelper = new GattHelper();
    }

    /**
     * Y part of the tilt correction, negated. For example, pen type 1 and angle 90 give 270
     * degrees and sin = -1, so the result is +1.931. buildDot splits that into 1 and 93 hundredths
     * and subtracts both.
     */
    private double computeSin(int angle) {
        double rad = angle + angleOffset;
        return -penRadius * Math.sin((rad % 360) * Math.PI / 180.0) / sinDivisor;
    }

    /**
     * Absolute difference of two angles, folded into 0 to 180; for example, 350 and 10 give 340,
     * folded to 20. For inputs from angleOf, which lie in -180 to 180, the raw difference never
     * exceeds 360.
     */
    private int angleDiff(int a1, int a2) {

        int diff = Math.abs(a1 - a2);
        if (diff > 180)
            diff = 360 - diff;
        return diff;
    }

    /**
     * Direction from the first point to the second in whole degrees, truncated toward zero, in the
     * range -180 to 180; for example, from 0,0 to 1,1 it is 45.
     */
    private int angleOf(float x1, float y1, float x2, float y2) {
        return (int) (Math.atan2(y2 - y1, x2 - x1) / Math.PI * 180.0);
    }

    /**
     * Static, so the last callback set serves every path of the agent, including both workers.
     */
    public void setCallback(PenCallback callback) {
        PenCommAgent.penCallback = callback;
    }

    /**
     * Sends the delete request for the offline data on the pen.
     */
    public void onOfflineUploadSuccess() {
        PenLog.d(TAG, "UpLoad Offline data Success...");
        deleteOfflineData();
    }

    public void startStopTransfer(boolean start) {
        PenLog.d(TAG, "Start/Stop transfer:" + start);
        writeOfflineTransfer(start);
    }

    /**
     * Starts or resumes a connection and returns whether the attempt began, not whether the pen is
     * connected. It stops scanning, requires Bluetooth to be enabled, uppercases the address, and
     * reuses a cached callback and GATT when one exists. A new GATT has this agent registered for
     * errors and characteristic values before it is cached. An existing GATT is reconnected only
     * if it is not connected. Failures report onDisconnected and return false.
     */
    public boolean connect(String mac) {
        PenLog.d(TAG, "Bluetooth start connect :" + mac);
        stopScan();
        if (!isBluetoothEnabled()) {
            PenLog.d(TAG, "Bluetooth is not enable");
            return false;
        }
        mac = mac.toUpperCase();
        BleGattCallback callback = gattHelper.getCallback(mac);
        if (callback == null) {
            callback = new BleGattCallback();
        }
        callback.setConnectListener(bleConnectListener);
        BluetoothGatt bluetoothGatt = gattHelper.getGatt(mac);
        if (bluetoothGatt == null) {
            PenLog.d(TAG, "Bluetooth connect bluetoothGatt == null, mac=" + mac);
            try {
                bluetoothGatt = new BleConnector().connect(application.getApplicationContext(), mac, callback);
                if (bluetoothGatt == null) {
                    penCallback.onDisconnected();
                    PenLog.d(TAG, "Bluetooth connect failed 1, bluetoothGatt is null");
                    return false;
                } else {
                    callback.setErrorListener(this);
                    callback.setCharacteristicListener(this);
                    gattHelper.put(mac, bluetoothGatt, callback);
                }
                return true;
            } catch (Exception e) {
                PenLog.e(TAG, "Bluetooth connect error1----" + e.toString());
                penCallback.onDisconnected();
                return false;
            }
        } else {
            try {
                boolean connected = gattHelper.isConnected(mac);
                PenLog.d(TAG, "Bluetooth connect bluetoothGatt == null ， ble isConnected-->" + connected);
                if (!connected) {
                    bluetoothGatt.connect();
                }
            } catch (Exception e) {
                PenLog.e(TAG, "Bluetooth connect error2----" + e.toString());
                penCallback.onDisconnected();
                return false;
            }
        }
        return true;
    }

    /**
     * On API 21 and up, a single PenClient is created and reused with the latest callback and
     * timeout. Below that, the adapter's older LE scan runs and a delayed task stops it after
     * scanPeriod milliseconds.
     */
    public void startScan(int scanPeriod, PenClient.ScanCallback scanListener) {
        if (sdk21Plus) {
            if (penClient == null) {
                penClient = new PenClient(scanPeriod, scanListener);
            }
            penClient.setScanCallback(scanListener);
            penClient.setScanTimeout(scanPeriod);
            penClient.startScan();

        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                PenLog.d(TAG, "Scan for Android 4.4");
                this.scanListener = scanListener;
                bluetoothAdapter.startLeScan(leScanCallback);
                // The delayed stop passes the same callback object that startLeScan was given.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PenLog.e(TAG, "Scan TimeOut Stop");
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                }, scanPeriod);
            }
        }
    }

    /**
     * Stops whichever scanner startScan used on this API level.
     */
    public void stopScan() {
        if (sdk21Plus) {
            if (penClient != null) {
                penClient.stopScan();
            }
        } else {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(null);
            }
        }
    }

    /**
     * Computes the current time as whole seconds since a base date. Formatting now and parsing it
     * back drops the milliseconds, and the base is parsed with the same pattern. If either parse
     * throws, the error is logged and nothing is sent.
     */
    public void syncRtcTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String begin = format.format(new Date());
        try {
            Date date1 = format.parse(begin);
            Date date2 = format.parse("");
            long diff = date1.getTime() - date2.getTime();
            syncRtc(diff / 1000);
        } catch (Exception e) {
            Log.e(TAG, "error:" + e.getMessage());
        }
    }

    /**
     * Clears awaitingLedSet before sending the time.
     */
    public void syncRtc(long timeSecond) {
        awaitingLedSet = false;
        writePenTime(timeSecond);
    }

    /**
     * Returns 30001 when there is no adapter, 30002 when the BLE feature is missing, and 0
     * otherwise. When Bluetooth is off it also launches the system enable request, but it still
     * returns 0, so callers cannot tell that case apart from ready.
     */
    public int checkBleState() {
        int errorCode = 0;
        if (hasBluetooth()) {
            if (hasBle()) {
                if (!isBluetoothEnabled()) {
                    requestEnableBluetooth(application.getApplicationContext());
                    return errorCode;
                } else {
                    return errorCode;
                }
            } else {
                errorCode = 30002;
                PenLog.d(TAG, "No Suppert BLE");
                return errorCode;
            }
        } else {
            errorCode = 30001;
            PenLog.d(TAG, "No Suppert Bluetooth");
            return errorCode;
        }
    }

    /**
     * Looks up the address exactly as given, while connect and disconnect uppercase it before
     * using gattHelper.
     */
    public boolean isConnected(String mac) {
        return gattHelper.isConnected(mac);
    }

    public boolean hasBluetooth() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /**
     * Checks the package manager for the BLE system feature.
     */
    public boolean hasBle() {
        return application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * False when there is no adapter; otherwise the adapter's enabled state.
     */
    public boolean isBluetoothEnabled() {
        if (hasBluetooth()) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter.isEnabled();
        }
        return false;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context here is the Application rather than an
     * activity.
     */
    public void requestEnableBluetooth(Context context) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(enableBtIntent);
    }

    /**
     * Removes the GATT entry for the uppercased address; null or empty addresses are ignored. The
     * method is synchronized, so concurrent disconnect calls run one at a time.
     */
    public synchronized void disconnect(String mac) {

        if (mac == null || "".equals(mac))
            return;
        mac = mac.toUpperCase();
        gattHelper.remove(mac);
    }

    /** Whether the pen connected last is still connected. */
    public boolean isConnected() {
        return connectedMac != null && isConnected(connectedMac);
    }

    /** Disconnects the pen connected last, if any. */
    public void disconnect() {
        disconnect(connectedMac);
    }

    /** Drops queued strokes and offline progress before a new connection, as a failed one does. */
    public void reset() {
        strokeQueue.clear();
        offlineProgress = 0;
    }

    /**
     * Judges the first three points of a stroke and marks outliers in dropFlags. It compares the
     * first step per counter tick with the other two distances, treats a large ratio as a stray
     * first point and tries to pull that point onto the line through points 1 and 2. It then tests
     * the middle and third points the same way and trims the history window to match. Flag 3 is
     * always set.
     */
    private void checkSplitThree() {

        int[] gAngleDiff = new int[3];

        dropFlags[3] = true;
        for (int m = 0; m < 3; m++) {
            candX[m] = firstDots[m].x + firstDots[m].fx / 128.0f;
            candY[m] = firstDots[m].y + firstDots[m].fy / 128.0f;
            gAngleDiff[m] = firstDots[m].angle;
            dropFlags[m] = false;
        }

        int angle1 = angleOf(candX[0], candY[0], candX[1], candY[1]);
        int angle2 = angleOf(candX[1], candY[1], candX[2], candY[2]);
        strokeAngle = angleDiff(angle1, angle2);

        // Counter gap between the first two points, with wrap at 247; for example, 245 then 1
        // gives 3. Equal counters give 0, and the division below then yields infinity, which
        // passes every greater-than test.
        int deltaCounter = (firstDots[1].Counter + 247 - firstDots[0].Counter) % 247;
        double dist1 = Math.sqrt((candX[1] - candX[0]) * (candX[1] - candX[0]) + (candY[1] - candY[0]) * (candY[1] - candY[0]));
        double dist2 = Math.sqrt((candX[2] - candX[1]) * (candX[2] - candX[1]) + (candY[2] - candY[1]) * (candY[2] - candY[1]));
        double dist3 = Math.sqrt((candX[2] - candX[0]) * (candX[2] - candX[0]) + (candY[2] - candY[0]) * (candY[2] - candY[0]));
        if (dist1 == 0) {
            dist1 = 1e-6;
        }
        if (dist2 == 0) {
            dist2 = 1e-6;
        }
        if (dist3 == 0) {
            dist3 = 1e-6;
        }

        // dtimes1 is the first step per tick. times12 and times13 compare it, and the span 0-2,
        // against step 1-2. times21 and times23 compare the first step and step 1-2 against the
        // span 0-2.
        double dtimes1 = dist1 / deltaCounter;
        double times12 = dtimes1 / dist2;
        double times13 = dist3 / dist2;
        double times21 = dtimes1 / dist3;
        double times23 = dist2 / dist3;


        // A first step far longer than the second marks point 0 as stray.
        if (times12 > 3 && times13 > 3 && strokeAngle > 45 && dist2 > 0.08 || times12 > 15 && times13 > 15 &&
                dist2 > 0.08) {
            // Applies when the three points do not line up on one axis and turn by 20 to 160
            // degrees. Point 0 is then moved onto the line through points 1 and 2, along the axis
            // that needs the smaller shift. For example, line y = 2x and point 4,2 give candidates
            // x 1 or y 8, so x becomes 1. The point is still dropped if it ends up more than three
            // times the second step away from point 1.
            if ((candX[0] != candX[1] || candX[1] != candX[2]) && (candY[0] != candY[1] || candY[1] != candY[2])
                    && (candX[1] != candX[2] || candY[1] != candY[2]) && strokeAngle >= 20 && strokeAngle <= 160) {
                //直线拟合
                double A, B;
                if (candX[1] == candX[2]) {
                    // A vertical line gets its slope from a 1e-6 run, so the fit stays finite.
                    A = (candY[2] - candY[1]) / 1.0e-6;
                } else {
                    A = (candY[2] - candY[1]) / (candX[2] - candX[1]);
                }
                B = candY[1] - candX[1] * A;
                double lineY1 = candX[0] * A + B;
                double lineX1 = (candY[0] - B) / A;

                if (Math.abs(candX[0] - lineX1) > Math.abs(candY[0] - lineY1)) {
                    firstDots[0].y = (int) lineY1;
                    firstDots[0].fy = (int) ((lineY1 - firstDots[0].y) * 128);
                } else {
                    firstDots[0].x = (int) lineX1;
                    firstDots[0].fx = (int) ((lineX1 - firstDots[0].x) * 128);
                }
                float x00 = firstDots[0].x + firstDots[0].fx / 128.0f;
                float y00 = firstDots[0].y + firstDots[0].fy / 128.0f;
                double dist00 = Math.sqrt((candX[1] - x00) * (candX[1] - x00) + (candY[1] - y00) * (candY[1] - y00));
                if (dist00 / dist2 > 3) {
                    dropFlags[0] = true;
                }
                return;
            }
            // Points too aligned to fit, or with a turn outside 20 to 160 degrees, drop point 0.
            dropFlags[0] = true;
        }
        double times1_3 = dist2 / dtimes1;
        double times2_3 = dist3 / dtimes1;

        // The middle point is a spike when step 1-2 and the first step both dwarf the span 0-2.
        if (times23 > 3 && times21 > 3 && strokeAngle > 45 || times23 > 15 && times21 > 15) {
            dropFlags[1] = true;
        }
        // When both points are kept, a reversal of more than 135 degrees drops whichever side the
        // ratios single out.
        if (!dropFlags[0] && !dropFlags[1]) {
            int angle3 = angleOf(candX[0], candY[0], candX[1], candY[1]);
            int angle4 = angleOf(candX[1], candY[1], candX[2], candY[2]);
            strokeAngle = angleDiff(angle3, angle4);
            if (strokeAngle > 135) {
                if (times12 > 3 && times23 > 3) {
                    dropFlags[0] = true;
                } else if (times23 > 3 && times21 > 3 && dist3 > 0.08) {
                    dropFlags[1] = true;
                }
            }
        }
        // The third point is tested only when the predictive move path filled the first dots.
        if ((times1_3 > 3 && times2_3 > 3 && strokeAngle > 45 || times1_3 > 15 && times2_3 > 15) && firstFull) {
            dropFlags[2] = true;
        }
        // Dropped points are removed from the history window, leaving two entries.
        if (dropFlags[0]) {
            xHist[0] = xHist[1];
            yHist[0] = yHist[1];
            xHist[1] = xHist[2];
            yHist[1] = yHist[2];

            histCount = 2;
        }
        if (dropFlags[1]) {
            xHist[1] = xHist[2];
            yHist[1] = yHist[2];

            histCount = 2;
        }
        if (dropFlags[2]) {
            if (firstFull) {
                histCount = 2;
            }
        }
        // Applies when all three points are kept and the move path filled them. The window then
        // gets the same turn and speed test as the three-point filter. Any sharp turn drops point
        // 2, as does a fast and far point, or a ratio over twice thresholdTimes with dist1 over
        // 0.1; two entries then remain. Otherwise three entries stay.
        if (!dropFlags[0] && !dropFlags[1] && !dropFlags[2]) {
            if (firstFull) {
                histCount = 3;

                int angleX1 = angleOf(xHist[0], yHist[0], xHist[1], yHist[1]);
                int angleX2 = angleOf(xHist[1], yHist[1], xHist[2], yHist[2]);
                angleDiffs[0] = angleDiff(angleX1, angleX2);

                double distanceX1 = Math.sqrt((xHist[1] - xHist[0]) * (xHist[1] - xHist[0])
                        + (yHist[1] - yHist[0]) * (yHist[1] - yHist[0]));
                if (distanceX1 == 0) {
                    distanceX1 = 1e-6;
                }
                double distanceX2 = Math.sqrt((xHist[2] - xHist[1]) * (xHist[2] - xHist[1])
                        + (yHist[2] - yHist[1]) * (yHist[2] - yHist[1]));
                double timesX12 = distanceX2 / (counterDelta);
                if (timesX12 == 0) {
                    timesX12 = 1e-6;
                }
                double timesX1 = timesX12 / distanceX1;
                if (angleDiffs[0] < thresholdAngle) {
                    if (!(timesX1 < thresholdTimes) && !(timesX12 < thresholdDist)) {
                        dropFlags[2] = true;
                    } else {
                        if (!(timesX1 > thresholdTimes * 2) || !(distanceX1 > 0.1)) {
                            dropFlags[2] = false;
                            histCount = 3;
                            return;
                        }
                        dropFlags[2] = true;
                    }
                    histCount = 2;
                    return;
                }
                dropFlags[2] = true;
                histCount = 2;
            }
        }
    }

    /**
     * Judges the first four points of a stroke. It computes turn angles and all six pairwise
     * distances, then handles cases in order: points 1 and 2 forming an out-and-back spike, all
     * four points far apart (deferred through firstRetry), point 0 stray with point 3 returning
     * near it, and finally the three-point tests on points 0 to 2 plus a test of point 2. The
     * history window and prev, cur and new are rebuilt to match, and on the move path a start-up
     * jump is replaced by extrapolation.
     */
    private void checkSplitFour() {

        int[] gAngleDiff = new int[4];

        Log.i(TAG, "CheckFirstPtValidate_SplitData_4P: pointX123="
                + candX.length + ",gFirstDots=" + firstDots.length);
        for (int m = 0; m < 4; m++) {
            candX[m] = firstDots[m].x + firstDots[m].fx / 128.0f;
            candY[m] = firstDots[m].y + firstDots[m].fy / 128.0f;
            gAngleDiff[m] = firstDots[m].angle;
            dropFlags[m] = false;
        }

        int a0 = angleOf(candX[0], candY[0], candX[1], candY[1]);
        int a1 = angleOf(candX[1], candY[1], candX[2], candY[2]);
        int angle012 = angleDiff(a0, a1);
        a0 = angleOf(candX[0], candY[0], candX[1], candY[1]);
        a1 = angleOf(candX[1], candY[1], candX[3], candY[3]);
        int angle013 = angleDiff(a0, a1);
        a0 = angleOf(candX[0], candY[0], candX[2], candY[2]);
        a1 = angleOf(candX[2], candY[2], candX[3], candY[3]);
        int angle023 = angleDiff(a0, a1);
        a0 = angleOf(candX[1], candY[1], candX[2], candY[2]);
        a1 = angleOf(candX[2], candY[2], candX[3], candY[3]);
        int angle123 = angleDiff(a0, a1);

        double dist01 = Math.sqrt((candX[1] - candX[0]) * (candX[1] - candX[0]) + (candY[1] - candY[0]) * (candY[1] - candY[0]));
        if (dist01 == 0) {
            dist01 = 1e-6;
        }
        double dist02 = Math.sqrt((candX[2] - candX[0]) * (candX[2] - candX[0]) + (candY[2] - candY[0]) * (candY[2] - candY[0]));
        if (dist02 == 0) {
            dist02 = 1e-6;
        }
        double dist03 = Math.sqrt((candX[3] - candX[0]) * (candX[3] - candX[0]) + (candY[3] - candY[0]) * (candY[3] - candY[0]));
        if (dist03 == 0) {
            dist03 = 1e-6;
        }
        double dist12 = Math.sqrt((candX[2] - candX[1]) * (candX[2] - candX[1]) + (candY[2] - candY[1]) * (candY[2] - candY[1]));
        if (dist12 == 0) {
            dist12 = 1e-6;
        }
        double dist13 = Math.sqrt((candX[3] - candX[1]) * (candX[3] - candX[1]) + (candY[3] - candY[1]) * (candY[3] - candY[1]));
        if (dist13 == 0) {
            dist13 = 1e-6;
        }
        double dist23 = Math.sqrt((candX[3] - candX[2]) * (candX[3] - candX[2]) + (candY[3] - candY[2]) * (candY[3] - candY[2]));
        if (dist23 == 0) {
            dist23 = 1e-6;
        }
        // Applies when point 3 is closer to point 0 than both middle points, both turns are sharp,
        // and points 2 and 3 are each far from point 1 relative to step 1-2. Points 1 and 2 are
        // then dropped, and the window keeps points 0 and 3.
        if (angle013 > 135 && angle023 > 135 && dist03 < dist01 && dist03 < dist02 && dist23 / dist12 >= 3 && dist13 / dist12 >= 3) {
            dropFlags[1] = true;
            dropFlags[2] = true;
            xHist[1] = xHist[3];
            yHist[1] = yHist[3];
            histCount = 2;
            prevX = xHist[0];
            prevY = yHist[0];
            curX = xHist[3];
            curY = yHist[3];
            return;
        }
        double proportion02 = dist02 / dist01;
        double proportion12 = dist12 / dist01;
        double proportion1223 = dist12 / dist23;
        // The cross distances are each more than ratioLimit times both outer steps, both outer
        // steps exceed 0.001 and step 1-2 is over 3 units. No decision is made yet; firstRetry
        // leaves it to the next move.
        if (proportion02 > ratioLimit && dist03 / dist01 > ratioLimit && proportion12 > ratioLimit
                && dist13 / dist01 > ratioLimit && dist02 / dist23 > ratioLimit && dist03 / dist23 > ratioLimit
                && proportion1223 > ratioLimit && dist13 / dist23 > ratioLimit && dist01 > 0.001 && dist23 > 0.001
                && dist12 > 3.0) {
            firstRetry = true;
            return;
        }

        // The out-and-back case with point 0 stray. The line fit from the three-point check is
        // tried on point 0, and both outcomes then shift the window to points 1 to 3.
        if (angle013 > 135 && angle023 > 135 && dist03 < dist01 && dist03 < dist02 && dist23 / dist12 < 3
                && dist13 / dist12 < 3 && dist12 / dist02 < 3 && dist01 > 1.5) {
            fitted:
            {
                if ((candX[0] != candX[1] || candX[1] != candX[2]) && (candY[0] != candY[1] || candY[1] != candY[2])
                        && (candX[1] != candX[2] || candY[1] != candY[2]) && angle012 >= 20 && angle012 <= 160) {
                    double A, B;
                    if (candX[1] == candX[2]) {
                        A = (candY[2] - candY[1]) / 1.0e-6;
                    } else {
                        A = (candY[2] - candY[1]) / (candX[2] - candX[1]);
                    }
                    B = candY[1] - candX[1] * A;
                    double lineY1 = candX[0] * A + B;
                    double lineX1 = (candY[0] - B) / A;
                    if (Math.abs(candX[0] - lineX1) > Math.abs(candY[0] - lineY1)) {
                        firstDots[0].y = (int) lineY1;
                        firstDots[0].fy = (int) ((lineY1 - firstDots[0].y) * 128);
                    } else {
                        firstDots[0].x = (int) lineX1;
                        firstDots[0].fx = (int) ((lineX1 - firstDots[0].x) * 128);
                    }
                    float x00 = firstDots[0].x + firstDots[0].fx / 128.0f;
                    float y00 = firstDots[0].y + firstDots[0].fy / 128.0f;
                    if (Math.sqrt((candX[1] - x00) * (candX[1] - x00) + (candY[1] - y00) * (candY[1] - y00)) / dist12 > 3.0) {
                        dropFlags[0] = true;
                    }
                    break fitted;
                }
                dropFlags[0] = true;
                xHist[0] = xHist[1];
                yHist[0] = yHist[1];
                xHist[1] = xHist[2];
                yHist[1] = yHist[2];
                xHist[2] = xHist[3];
                yHist[2] = yHist[3];
                histCount = 3;
                if (firstFull) {
                    prevX = xHist[0];
                    prevY = yHist[0];
                    curX = xHist[1];
                    curY = yHist[1];
                    newX = xHist[2];
                    newY = yHist[2];
                } else {
                    prevX = xHist[1];
                    prevY = yHist[1];
                    curX = xHist[2];
                    curY = yHist[2];
                }
            }
            histCount = 3;
            if (firstFull) {
                prevX = xHist[1];
                prevY = yHist[1];
                curX = xHist[2];
                curY = yHist[2];
                newX = xHist[3];
                newY = yHist[3];
            } else {
                prevX = xHist[2];
                prevY = yHist[2];
                curX = xHist[3];
                curY = yHist[3];
            }
            xHist[0] = xHist[1];
            yHist[0] = yHist[1];
            xHist[1] = xHist[2];
            yHist[1] = yHist[2];
            xHist[2] = xHist[3];
            yHist[2] = yHist[3];
            return;
        }
        angleDiff(gAngleDiff[0], gAngleDiff[1]);
        angleDiff(gAngleDiff[1], gAngleDiff[2]);
        angleDiff(gAngleDiff[2], gAngleDiff[0]);
        strokeAngle = angleDiff(angleOf(candX[0], candY[0], candX[1], candY[1]),
                angleOf(candX[1], candY[1], candX[2], candY[2]));
        // From here the three-point tests are repeated on points 0 to 2, with extra triggers based
        // on step 1-2 and on the ratio of the outer steps.
        int deltaCounter = (firstDots[1].Counter + 247 - firstDots[0].Counter) % 247;
        double dist1 = Math.sqrt((candX[1] - candX[0]) * (candX[1] - candX[0]) + (candY[1] - candY[0]) * (candY[1] - candY[0]));
        double dist2 = Math.sqrt((candX[2] - candX[1]) * (candX[2] - candX[1]) + (candY[2] - candY[1]) * (candY[2] - candY[1]));
        double dist3 = Math.sqrt((candX[2] - candX[0]) * (candX[2] - candX[0]) + (candY[2] - candY[0]) * (candY[2] - candY[0]));
        if (dist1 == 0) {
            dist1 = 1e-6;
        }
        if (dist2 == 0) {
            dist2 = 1e-6;
        }
        if (dist3 == 0) {
            dist3 = 1e-6;
        }
        double dtimes1 = dist1 / deltaCounter;
        double times12 = dtimes1 / dist2;
        double times13 = dist3 / dist2;
        double times21 = dtimes1 / dist3;
        double times23 = dist2 / dist3;
        // Stray test for point 0. A successful fit ends the check at once, with the window on
        // points 1 to 3; an unsuccessful one drops point 0 and continues.
        if (times12 > 3 && times13 > 3 && (strokeAngle > 45 && dist2 > 0.08) || (times12 > 15 && times13 > 15 && dist2 > 0.08
                || times12 > 10 && times13 > 10 && dist2 > 0.6 || times12 > 3 && times13 > 3 && dist01 / dist23 > 3.0)) {
            if ((candX[0] != candX[1] || candX[1] != candX[2]) && (candY[0] != candY[1] || candY[1] != candY[2])
                    && (candX[1] != candX[2] || candY[1] != candY[2]) && strokeAngle >= 20 && strokeAngle <= 160) {
                double A, B;
                if (candX[1] == candX[2]) {
                    A = (candY[2] - candY[1]) / 1.0e-6;
                } else {
                    A = (candY[2] - candY[1]) / (candX[2] - candX[1]);
                }
                B = candY[1] - candX[1] * A;
                double lineY1 = candX[0] * A + B;
                double lineX1 = (candY[0] - B) / A;
                if (Math.abs(candX[0] - lineX1) > Math.abs(candY[0] - lineY1)) {
                    firstDots[0].y = (int) lineY1;
                    firstDots[0].fy = (int) ((lineY1 - firstDots[0].y) * 128);
                } else {
                    firstDots[0].x = (int) lineX1;
                    firstDots[0].fx = (int) ((lineX1 - firstDots[0].x) * 128);
                }
                float x00 = firstDots[0].x + firstDots[0].fx / 128.0f;
                float y00 = firstDots[0].y + firstDots[0].fy / 128.0f;
                if (Math.sqrt((candX[1] - x00) * (candX[1] - x00) + (candY[1] - y00) * (candY[1] - y00)) / dist12 > 3.0) {
                    dropFlags[0] = true;
                }
                histCount = 3;
                if (firstFull) {
                    prevX = xHist[1];
                    prevY = yHist[1];
                    curX = xHist[2];
                    curY = yHist[2];
                    newX = xHist[3];
                    newY = yHist[3];
                } else {
                    prevX = xHist[2];
                    prevY = yHist[2];
                    curX = xHist[3];
                    curY = yHist[3];
                }
                xHist[0] = xHist[1];
                yHist[0] = yHist[1];
                xHist[1] = xHist[2];
                yHist[1] = yHist[2];
                xHist[2] = xHist[3];
                yHist[2] = yHist[3];
                return;
            }
            dropFlags[0] = true;
            if (firstFull) {
                prevX = xHist[1];
                prevY = yHist[1];
                curX = xHist[2];
                curY = yHist[2];
                newX = xHist[3];
                newY = yHist[3];
            } else {
                prevX = xHist[2];
                prevY = yHist[2];
                curX = xHist[3];
                curY = yHist[3];
            }
            xHist[0] = xHist[1];
            yHist[0] = yHist[1];
            xHist[1] = xHist[2];
            yHist[1] = yHist[2];
            xHist[2] = xHist[3];
            yHist[2] = yHist[3];
            histCount = 3;
        }
        // Spike test for the middle point, widened by a case that weighs the ratios by the span
        // 0-2.
        if (times23 > 3 && times21 > 3 && strokeAngle > 45 && dist3 > 0.08 || times23 > 15 && times21 > 15 && dist3 > 0.06
                || Math.max(times23, times21) * dist3 > 1.5 && times23 > 15 && times21 > 15) {
            dropFlags[1] = true;
        }
        // When both points are kept, a reversal of more than 135 degrees drops whichever side the
        // ratios single out.
        if (!dropFlags[0] && !dropFlags[1]) {
            strokeAngle = angleDiff(angleOf(candX[0], candY[0], candX[1], candY[1]),
                    angleOf(candX[1], candY[1], candX[2], candY[2]));
            if (strokeAngle > 135) {
                if (times12 > 3 && times23 > 3 && dist2 > 0.08) {
                    dropFlags[0] = true;
                } else if (times23 > 3 && times21 > 3 && dist3 > 0.08) {
                    dropFlags[1] = true;
                }
            }
        }
        // Point 2 is stray when step 1-2 and the span 0-2 both dwarf step 0-1, either with a turn
        // or by a wide margin. It is kept when steps 1-2 and 2-3 are similar (ratio 0.66 to 1.5)
        // and the path through it is nearly straight.
        if (proportion12 > 3 && proportion02 > 3 && angle012 > 45 && dist12 > 1.5 || proportion12 > 15 && proportion02 > 15 && dist12 > 1.5) {
            if (proportion1223 > 0.66 && proportion1223 < 1.5 && angle123 < 20) {
                Log.i(TAG, "CheckFirstPtValidate_SplitData_4P: PT3 NOT Fly 1");
            } else {
                Log.i(TAG, "CheckFirstPtValidate_SplitData_4P: PT3 Fly 1");
                dropFlags[2] = true;
                histCount = 3;
                if (firstFull) {
                    prevX = xHist[0];
                    prevY = yHist[0];
                    curX = xHist[1];
                    curY = yHist[1];
                    newX = xHist[3];
                    newY = yHist[3];
                } else {
                    prevX = xHist[1];
                    prevY = yHist[1];
                    curX = xHist[3];
                    curY = yHist[3];
                }
                xHist[2] = xHist[3];
                yHist[2] = yHist[3];
            }
        }
        // Each dropped point shifts the window past it; with nothing dropped, the window simply
        // advances to points 1 to 3. firstFull chooses whether prev, cur and new, or only prev and
        // cur, take the result.
        if (dropFlags[0]) {
            xHist[0] = xHist[1];
            yHist[0] = yHist[1];
            xHist[1] = xHist[2];
            yHist[1] = yHist[2];
            xHist[2] = xHist[3];
            yHist[2] = yHist[3];
            histCount = 3;
            if (firstFull) {
                prevX = xHist[0];
                prevY = yHist[0];
                curX = xHist[1];
                curY = yHist[1];
                newX = xHist[2];
                newY = yHist[2];
            } else {
                prevX = xHist[1];
                prevY = yHist[1];
                curX = xHist[2];
                curY = yHist[2];
            }
        }
        if (dropFlags[1]) {
            xHist[1] = xHist[2];
            yHist[1] = yHist[2];
            xHist[2] = xHist[3];
            yHist[2] = yHist[3];
            if (firstFull) {
                prevX = xHist[0];
                prevY = yHist[0];
                curX = xHist[1];
                curY = yHist[1];
                newX = xHist[2];
                newY = yHist[2];
            } else {
                prevX = xHist[1];
                prevY = yHist[1];
                curX = xHist[2];
                curY = yHist[2];
            }
            histCount = 3;
        }
        if (dropFlags[2]) {
            xHist[2] = xHist[3];
            yHist[2] = yHist[3];
            histCount = 3;
            if (firstFull) {
                prevX = xHist[0];
                prevY = yHist[0];
                curX = xHist[1];
                curY = yHist[1];
                newX = xHist[2];
                newY = yHist[2];
            } else {
                prevX = xHist[1];
                prevY = yHist[1];
                curX = xHist[2];
                curY = yHist[2];
            }
        }
        if (!dropFlags[0] && !dropFlags[1] && !dropFlags[2]) {
            histCount = 3;
            xHist[0] = xHist[1];
            yHist[0] = yHist[1];
            xHist[1] = xHist[2];
            yHist[1] = yHist[2];
            xHist[2] = xHist[3];
            yHist[2] = yHist[3];
            if (firstFull) {
                prevX = xHist[0];
                prevY = yHist[0];
                curX = xHist[1];
                curY = yHist[1];
                newX = xHist[2];
                newY = yHist[2];
            } else {
                prevX = xHist[1];
                prevY = yHist[1];
                curX = xHist[2];
                curY = yHist[2];
            }
        }
        // On the move path, the last point is checked for a start-up jump. The three kept points
        // give a turn and a step-per-tick ratio. A jump is replaced by extrapolation, or by the
        // middle point at a sharp turn between consecutive counters, and the result is written
        // into dotX and dotFx for packing.
        if (firstFull) {
            float startX = candX[1];
            float startY = candY[1];
            float midX = candX[2];
            float midY = candY[2];
            float endX = candX[3];
            float endY = candY[3];
            int endCounter = firstDots[3].Counter;
            int midCounter = firstDots[2].Counter;
            if (dropFlags[2]) {
                startX = candX[0];
                startY = candY[0];
                midX = candX[1];
                midY = candY[1];
                endX = candX[3];
                endY = candY[3];
                midCounter = firstDots[1].Counter;
            } else if (dropFlags[1]) {
                startX = candX[0];
                startY = candY[0];
                midX = candX[2];
                midY = candY[2];
                endX = candX[3];
                endY = candY[3];
                midCounter = firstDots[2].Counter;
            }
            int turn = angleDiff(angleOf(startX, startY, midX, midY), angleOf(startX, startY, endX, endY));
            float dx1 = midX - startX;
            float dy1 = midY - startY;
            double seg1 = Math.sqrt(dx1 * dx1 + dy1 * dy1);
            if (seg1 == 0.0) {
                seg1 = 1e-06;
            }
            float dx2 = endX - midX;
            float dy2 = endY - midY;
            double seg2 = Math.sqrt(dx2 * dx2 + dy2 * dy2);
            if (seg2 == 0.0) {
                seg2 = 1e-06;
            }
            // Counter gap with wrap at 247, as on the move path.
            int gap = (endCounter <= midCounter ? endCounter + 247 : endCounter) - midCounter;
            double speedRatio = seg2 / gap / seg1;
            if (speedRatio > 15.0 && turn < 30 && seg1 > 0.1 || speedRatio > 6.0 && turn < 30 && seg2 > 3.0) {
                float next = gap + 1;
                float steps = gap;
                float predictedY = next * midY - steps * startY;
                int predicted = (int) ((next * midX - startX * steps) * 100.0F);
                dotX = predicted / 100;
                dotFx = predicted % 100 * 128 / 100;
                predicted = (int) (predictedY * 100.0F);
                dotY = predicted / 100;
                dotFy = predicted % 100 * 128 / 100;
            }
            if (turn >= turnAngle && gap == 1) {
                int predicted = (int) (midX * 100.0F);
                dotX = predicted / 100;
                dotFx = predicted % 100 * 128 / 100;
                predicted = (int) (midY * 100.0F);
                dotY = predicted / 100;
                dotFy = predicted % 100 * 128 / 100;
            }
        }
    }

}
