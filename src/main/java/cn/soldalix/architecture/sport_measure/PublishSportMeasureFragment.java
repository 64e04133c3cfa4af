/*
 * Runs a group sport measurement session screen: it loads the group's band cards and a measurement
 * summary from the server, polls the summary, and lets the user cycle the session status with the
 * start button. BLE advertisements from onLeScan go to a background HandlerThread. There one of
 * two parsers, picked by device name, extracts steps and heart rate, and while the status is "1"
 * or "2" the results feed per-user charts and a list of records keyed by MAC. Message 2 on that
 * thread uploads a copy of the records every mIntervalSeconds. Publishing is allowed only in
 * status "3"; on view destruction an unpublished session is deleted on the server and the scan
 * thread is quit.
 */
package cn.soldalix.architecture.sport_measure;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.BandLogic;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SportMeasureManager;
import cn.soldalix.groups.logic.transport.data.BandRequest;
import cn.soldalix.groups.logic.transport.data.CardListData;
import cn.soldalix.groups.logic.transport.data.SportMeasureData;
import cn.soldalix.groups.logic.transport.data.SportMeasureData.SportMeasureItem;
import cn.soldalix.groups.logic.transport.data.SportMeasureData.SportMeasureSummary;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.BleManager;
import cn.soldalix.groups.utils.ByteUtils;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.rxutil.wrap.RxFragmentLifeCycle;
import cn.soldalix.groups.utils.PreferenceUtils.ObjectHelper;
import cn.soldalix.groups.utils.support.SimpleOptional;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.BaseEntry;
import com.github.mikephil.charting.data.LineData;
import com.soldalix.SimpleAutowire;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

@FragmentName("PublishSportMeasureFragment")
@SuppressLint("NewApi")
public class PublishSportMeasureFragment extends BaseListFragment<SportMeasureItem> implements Selectable, BluetoothAdapter.LeScanCallback {

    /**
     * Delay after scanning starts (message 3) before message 5 stops and restarts the scan once: 5
     * minutes, that is 300000 ms.
     */
    public static final long MEASURE_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5);
    protected TextView mSectionTitleView;

    /**
     * Returns true when the start button's tag holds any status other than "1". onClick then shows
     * the settings dialog instead of leaving. It returns false until updateStatus has set a tag,
     * and also when the header was never built.
     */
    @Override
    public boolean onBackPressed() {
        Button startButton = mStartButton;
        if (startButton == null) {
            return false;
        }

        Object tag = startButton.getTag();
        if (tag == null) {
            return false;
        }

        return !ObjectHelper.safeEquals((String) tag, "1");
    }

    /**
     * Parses HW702 advertisements. The raw bytes become upper-case hex, and the packet must start
     * with "0F09" and contain "07FF". The first "FF" is located, and the byte just before it is
     * read as a length that counts the FF byte itself. Example: with "FF" at index 20 preceded by
     * "07", len is 7, endIndex is 20 + 14 = 34, and the payload is chars 22 to 34, which is 6
     * bytes. Returns null unless both values are positive.
     */
    public static class SportMeasureHrParser implements SportDataParser {
        @Override
        public Object[] parse(byte[] data) {
            String s = ByteUtils.bytesToHex(data);
            if (StringUtils.isEmpty(s)) {
                return null;
            }

            String hexString = s.toUpperCase();
            // 通过广播数据识别手环
            if ((hexString.startsWith("0F09") && hexString.contains("07FF"))) {
                // 计步
                // 厂商自定义数据长度
                int startIndex = hexString.indexOf("FF");
                // The length byte takes the two hex characters before "FF", so an "FF" at index 0
                // or 1 has no length.
                if (startIndex < 2) {
                    return null;
                }
                int len = Integer.parseInt(hexString.substring(startIndex - 2, startIndex), 16);
                int endIndex = startIndex + len * 2;
                // A length of 0 puts endIndex before the payload start, and a length past the
                // string end would overrun it; both are rejected.
                if (endIndex < startIndex + 2 || endIndex > hexString.length()) {
                    return null;
                }

                // 获取厂商自定义数据
                String reportValue = hexString.substring(startIndex + 2, endIndex);
                // The heart rate sits at characters 10 to 12, so the payload needs at least 6
                // bytes.
                if (reportValue.length() < 12) {
                    return null;
                }
                // 获取步数和心率
                int steps = Integer.parseInt(reportValue.substring(2, 4) + reportValue.substring(0, 2), 16);
                int heartRate = Integer.parseInt(reportValue.substring(10, 12), 16);

                if (heartRate > 0 && steps > 0) {
                    return new Object[]{steps, heartRate};
                }
            }

            return null;
        }
    }

    /**
     * Parses VBand packets through toHexString, which returns either 18 lower-case hex characters
     * or an empty string or null. Steps come from characters 4 to 8, little-endian, and heart rate
     * from characters 8 to 10. Unlike the HR parser this never returns null: unusable input yields
     * {0, 0}, and those zeros still reach updateBandData.
     */
    public static class SportMeasureStepParser implements SportDataParser {
        @Override
        public Object[] parse(byte[] data) {
            String s = toHexString(data);

            int heartRate = 0;
            int steps = 0;
            if (s != null && s.length() > 8) {
                String report = s.substring(4, 8);
                // 步数
                steps = Integer.parseInt(report.substring(2, 4) + report.substring(0, 2), 16);

                if (s.length() > 10) {
                    heartRate = Integer.parseInt(s.substring(8, 10), 16);
                    // Readings of 0 or 1 are treated as no heart rate; updateBandData then leaves
                    // the record's previous heart rate in place.
                    if (heartRate <= 1) { // 异常数值
                        heartRate = 0;
                    }
                }
            }

            return new Object[]{steps, heartRate};
        }
    }

    /**
     * Returns {steps, heartRate} as boxed Integers, or null when the packet has nothing usable;
     * the scan callback casts both elements to Integer.
     */
    public interface SportDataParser {
        Object[] parse(byte[] data);
    }

    /**
     * Its tag holds the current status string written by updateStatus. onBackPressed, onClick and
     * onRightImageClicked all read it as the status.
     */
    private Button mStartButton;

    private MessageDialog mActionDialog;

    /**
     * Periodic detail poll. handleSportInfo disposes and replaces it, so only one poller is
     * active.
     */
    protected Disposable mPersonTimer;

    /**
     * Injected from the "id" extra that start() puts on the intent.
     */
    @SimpleAutowire("id")
    protected Long mBoxID;

    protected SportMeasureManager mRequestHelper;
    private boolean mPublished;

    /**
     * Handler on mScanHandlerThread. Every message in initScanCallback runs on that thread.
     * onDestroyView nulls it, and each sender checks it for null first.
     */
    private Handler mScanHandler;
    private HandlerThread mScanHandlerThread;
    private boolean mScanning;
    private Handler.Callback mScanCallback;
    /**
     * Time of the last accepted advertisement. onLeScan uses it to forward at most one packet per
     * 5 seconds.
     */
    private long mLastScanTime;
    /**
     * Band cards from the card-list response; updateBandData maps an advertising MAC to a user
     * through them.
     */
    private List<CardListData.CardInfo> mBandInfos;

    @SimpleAutowire("group_id")
    private String mGroupId;
    protected SportMeasureSummary mSportInfo;
    // 空闲、计步中、计时器
    private String mStatus = "4";

    private TextView mTimeTextView;
    protected TextView mNameTextView;
    /**
     * Records uploaded by message 2, with a second index by MAC so each band gets exactly one
     * record. Both are read and changed only under the lock on mSportRecords, because the scan
     * thread fills them and updateStatus clears them on the main thread.
     */
    private List<BandRequest.SportRecord> mSportRecords = new ArrayList<BandRequest.SportRecord>();
    private Map<String, BandRequest.SportRecord> mRecordsByMac = new HashMap<String, BandRequest.SportRecord>();
    private SportDataParser mStepParser;
    private SportDataParser mHrParser;
    private SportDataParser mCurrentParser;

    /**
     * Period in seconds for the upload loop (message 2). handleSportInfo replaces it with the
     * server's query interval.
     */
    private Long mIntervalSeconds = 5L;

    /**
     * Per-user chart data and latest values keyed by user id. updateBandData writes them on the
     * scan thread, and convertItem reads them when rows are bound.
     */
    private Map<Long, LineData> mHeartRateCharts = new HashMap<>();
    private Map<Long, Float> mDistances = new HashMap<>();
    private Map<Long, Integer> mHeartRates = new HashMap<>();
    private Map<Long, Float> mCalories = new HashMap<>();
    private Map<Long, LineData> mStepCharts = new HashMap<>();

    /**
     * X-axis counters shared by every user's chart, not kept per user. The heart-rate index starts
     * at 10 and grows by 10 before each entry, so the first point lands at x = 20. mStepValue is
     * the constant y of every step entry.
     */
    private int mHeartRateIndex = 10;
    private int mStepValue = 10;
    private int mStepIndex = 0;


    protected Disposable mTimerDisposable;

    /**
     * Stops the elapsed-time ticker started in status "2". It is called before a new ticker starts
     * and whenever the status moves to "3".
     */
    private void disposeTimer() {
        if (mTimerDisposable != null && !mTimerDisposable.isDisposed()) {
            mTimerDisposable.dispose();
        }
    }

    /**
     * Builds the scan-thread callback. Message 1 parses an advertisement, 2 uploads and
     * reschedules itself, 3 starts scanning and schedules one restart, 4 stops, and 5 restarts.
     * Messages arriving after the fragment is detached are consumed and ignored.
     */
    private void initScanCallback() {
        mScanCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (!isAdded()) {
                    return true;
                }
                switch (msg.what) {
                    case 1:
                        Object[] objs = (Object[]) msg.obj;
                        String name = (String) objs[0];
                        String macAddr = (String) objs[1];
                        byte[] rec = (byte[]) objs[2];
                        // The device name picks the parser; each parser is created once and
                        // reused.
                        if (name.startsWith("HW702")) {
                            if (mHrParser == null) {
                                mHrParser = new SportMeasureHrParser();
                            }
                            mCurrentParser = mHrParser;
                        } else {
                            if (mStepParser == null) {
                                mStepParser = new SportMeasureStepParser();
                            }
                            mCurrentParser = mStepParser;
                        }
                        // A parser that returns null leaves the band data unchanged for this
                        // packet.
                        Object[] data = mCurrentParser.parse(rec);
                        if (data != null) {
                            int steps = (Integer) data[0];
                            int heartRate = (Integer) data[1];
                            FileLogger.debug("TAG_BLE", String.format("%s(%s) step(%s) heartRate(%s)", name, macAddr, steps, heartRate));
                            updateBandData(macAddr, steps, heartRate);
                        }
                        break;
                    case 2:
                        // The list is copied under the lock so a status "3" clear on the main
                        // thread cannot interleave with the copy. The copy is shallow: the
                        // uploaded list holds the same SportRecord objects that later scans keep
                        // updating.
                        if (Utility.isNotEmpty(mSportRecords)) {
                            BandRequest request = new BandRequest();
                            request.groupId = mGroupId;
                            synchronized (mSportRecords) {
                                request.details = new ArrayList<BandRequest.SportRecord>(mSportRecords);
                            }
                            if (isAdded()) {
                                new BandLogic(getAppContext()).uploadSportData(request, null, new WeakRefResponseListener(PublishSportMeasureFragment.this));
                            }
                        }
                        // Reschedules itself whether or not anything was uploaded. The loop only
                        // ends when updateStatus removes message 2 or the handler is gone.
                        // Example: an interval of 5 gives an upload attempt every 5000 ms.
                        if (mScanHandler != null) {
                            mScanHandler.sendEmptyMessageDelayed(2, mIntervalSeconds * 1000L);
                        }
                        break;
                    // Message 3 is sent from onPermissionsDenied. Message 5 is not rescheduled, so
                    // each start yields a single restart after 5 minutes.
                    case 3: // start
                        BleManager.getInstance().startScan(PublishSportMeasureFragment.this);
                        mScanning = true;
                        mScanHandler.sendEmptyMessageDelayed(5, MEASURE_TIMEOUT_MILLIS);
                        break;
                    case 4: // stop
                        BleManager.getInstance().stopScan(PublishSportMeasureFragment.this);
                        mScanning = false;
                        break;

                    case 5:
                        BleManager bleManager = BleManager.getInstance();
                        bleManager.stopScan(PublishSportMeasureFragment.this);
                        mScanning = false;
                        // The one-second pause between stop and start blocks only the scan thread,
                        // delaying any queued packets and uploads.
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            //ignore
                        }
                        bleManager.startScan(PublishSportMeasureFragment.this);
                        mScanning = true;
                        break;
                }

                return true;
            }
        };
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_sport_measure;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        ToastUtils.showToast(getActivity(), R.string.ble_toast);
    }

    /**
     * Requests location permission only when checkLocationPermission returns true. The scan
     * handler must already exist at that point, because the permission callbacks post to it.
     */
    private void requestBluetoothPermission() {
        if (PermissionManager.checkLocationPermission(getActivity(), this, false)) {
            PermissionManager.requestLocationPermission(getActivity(), this, false);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        BleManager bleManager = BleManager.getInstance();
        bleManager.ensureEnabled();

        if (mScanHandler != null) {
            mScanHandler.sendEmptyMessageDelayed(3, bleManager.isBluetoothEnabled() ? 1000L : 2000L);
        }
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, SportMeasureItem item) {
        super.convertItem(holder, item);
        ImageView avatarImageView = holder.getView(R.id.userAvatarImageview);
        ImageLoader.loadAvatar(getActivity(), item.getAvatar(), avatarImageView);

        holder.setText(R.id.userNameTextView, item.getName());
        // 图表
        boolean userMeasureSelected = "1".equals(item.getStatus());
        boolean showMeasure = userMeasureSelected && mSportInfo != null && !"1".equals(mSportInfo.getStatus());
        // contentView and statusTextView are driven by opposite values, so exactly one of them is
        // affected by showMeasure.
        holder.setGone(R.id.contentView, showMeasure);
        holder.setGone(R.id.statusTextView, !showMeasure);


        if (showMeasure) {
            LineData heartRateChart = mHeartRateCharts.get(item.getUserId());
            if (heartRateChart != null) {
                HeartRateChartView heartRateChartView = holder.getView(R.id.heartRateChart);
                heartRateChartView.setNoDataText("");
                heartRateChartView.setUpData(heartRateChart);
            }

            LineData stepChart = mStepCharts.get(item.getUserId());
            if (stepChart != null) {
                DistanceView distanceView = holder.getView(R.id.step_chart);
                distanceView.setNoDataText("");
                distanceView.setUpData(stepChart);
            }

            // Values not yet seen default to 0 km, 70 bpm and 0 calories.
            holder.setText(R.id.distancetTextView, AppResources.getFormattedString(R.string.sport_measure_distancet, NullSafe.floatOrDefault(mDistances.get(item.getUserId()), 0.0F)));
            holder.setText(R.id.heartRateTextView, AppResources.getFormattedString(R.string.sport_measure_heart_rate, NullSafe.intOrDefault(mHeartRates.get(item.getUserId()), 70)));
            holder.setText(R.id.sport_calorie, AppResources.getFormattedString(R.string.calories_fmt, NullSafe.floatOrDefault(mCalories.get(item.getUserId()), 0.0F)));
            ProgressBar caloriesProgressBar = holder.getView(R.id.calorie_value);
            Float calories = mCalories.get(item.getUserId());
            // Progress takes the integer part of the calories, so 12.7 shows as 12; a missing
            // value shows as 0.
            caloriesProgressBar.setProgress(calories == null || calories == 0 ? 0 : calories.intValue());

        } else {
            int statusRef;
            if (userMeasureSelected) {
                statusRef = R.string.sport_measure_person_ready;
            } else {
                SportMeasureSummary info = mSportInfo;
                statusRef = info!= null && "4".equals(info.getStatus()) ? R.string.sport_measure_person_un_measure : R.string.sport_measure_person_un_ready;
            }
            holder.setText(R.id.statusTextView, statusRef);
        }

    }

    /**
     * Overridable hook. When it returns true, onDestroyView deletes an unpublished session on the
     * server.
     */
    protected boolean shouldSubmitOnDestroy() {
        return true;
    }

    /**
     * Stores the latest heart rate and appends it to the user's red line, creating the chart on
     * first use. Once a set holds more than 50 entries it is cleared and the shared index is
     * reset. The next point then sits at x = 10. A reading of 0 is drawn as 70.
     */
    private void updateHeartRateChart(int heartRate, Long userId) {
        mHeartRates.put(userId, heartRate);
        LineData chart = mHeartRateCharts.get(userId);
        if (chart == null) {
            LineDataSet lineDataSet = new LineDataSet(new ArrayList<Entry>(), "label 1");
            lineDataSet.setLineWidth(1.0f);
            lineDataSet.setColor(Color.RED);
            lineDataSet.setDrawCircles(false);
            lineDataSet.setDrawValues(false);
            chart = new LineData(lineDataSet);
            mHeartRateCharts.put(userId, chart);
        }

        // The cast works because every chart here is built from a LineDataSet of Entry.
        DataSet<Entry> dataSet = (DataSet<Entry>) chart.getDataSetByIndex(0);
        if (dataSet.getEntryCount() > 50) {
            dataSet.getValues().clear();
            mHeartRateIndex = 0;
        }
        chart.addEntry(new Entry(mHeartRateIndex += 10, heartRate == 0 ? 70F : heartRate), 0);
    }

    /**
     * Converts cumulative steps into distance and calories and appends a point to the user's green
     * chart. The stride is 0.7 or 0.5 metres. Example: 2000 steps at 0.7 gives 1.4 km, and with a
     * non-zero weight the calories are 0.7 × 1.4 × 2000 / 1217 ≈ 1.61. The weight only gates this
     * calculation and does not enter the formula.
     */
    private void updateDistanceChart(float length, int step, Long userId, Integer weight) {
        // Incremented on every call, including calls that end up drawing nothing, so the x
        // positions can skip values.
        mStepIndex += 1;
        LineData chart = mStepCharts.get(userId);
        if (chart == null) {
            LineDataSet lineDataSet = new LineDataSet(new ArrayList<Entry>(), "label 1");
            lineDataSet.setLineWidth(1.0f);
            lineDataSet.setColor(Color.GREEN);
            lineDataSet.setCircleColor(AppResources.getColor(R.color.link_text));
            lineDataSet.setCircleHoleColor(Color.WHITE);
            lineDataSet.setCircleHoleRadius(2);
            lineDataSet.setCircleRadius(2.5f);
            lineDataSet.setDrawCircles(true);
            lineDataSet.setDrawValues(false);
            chart = new LineData(lineDataSet);
            mStepCharts.put(userId, chart);
        }

        float totalDistance = step * length / 1000;
        if (NullSafe.intOrDefault(weight, 0) != 0) {
            float calories = length * totalDistance * step / 1217F;
            mCalories.put(userId, calories);
        }
        mDistances.put(userId, totalDistance);

        // A point is added only when the distance grows past the last plotted one, so repeated or
        // falling step counts leave the line unchanged. The distance is stored in the entry's data
        // field, and the check reads it back from there.
        int entryCount = ((IDataSet) chart.getDataSetByIndex(0)).getEntryCount();
        if (entryCount != 0) {
            BaseEntry last = ((IDataSet) chart.getDataSetByIndex(0)).getEntryForIndex(entryCount - 1);
            if (last != null && ((Float) last.getData()).floatValue() >= totalDistance) {
                return; // 不画
            }

        }
        chart.addEntry(new Entry(mStepIndex, mStepValue, totalDistance), 0);
    }

    public static void start(Context context, Long boxId, String groupId) {
        Intent intent = NormalActivity.newIntent(context, PublishSportMeasureFragment.class);
        intent.putExtra("id", boxId);
        intent.putExtra("group_id", groupId);
        context.startActivity(intent);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new Random();
        if (supportsBle()) {
            // 屏幕常亮
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mScanHandlerThread = new HandlerThread("mScanHandlerThread");
            mScanHandlerThread.start();
            initScanCallback();
            mScanHandler = new Handler(mScanHandlerThread.getLooper(), mScanCallback);
            requestBluetoothPermission();
        }
        mRequestHelper = new SportMeasureManager(getAppContext());
        ensureHandler();
        showLoadingRes(R.string.loading_data);
        if (supportsBle()) {
            mRequestHelper.getCardList(mGroupId, new WeakRefResponseListener(this));
            mRequestHelper.initSportMeasure(mBoxID, mGroupId, new WeakRefResponseListener(this));
        }
    }

    /**
     * Overridable hook. When it returns false, no scanning, header, keep-screen-on flag or server
     * requests are set up.
     */
    protected boolean supportsBle() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1111 returns from the location settings screen. Permission is requested
        // only if location is now on; otherwise the Bluetooth toast is shown.
        switch (requestCode) {
            case 1111:
                if (PermissionManager.isLocationEnabled(getActivity())) {
                    PermissionManager.requestLocationPermission(getActivity(), this, false);
                } else {
                    ToastUtils.showToast(getActivity(), R.string.ble_toast);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_btn: {
                Object status = mStartButton.getTag();
                if (status == null) {
                    return;
                }
                if (mSportInfo == null || mSportInfo.getId() == null) {
                    return;
                }

                String toValue = (String) status;
                switch ((String) status) {
                    case "1":
                        toValue = "2";
                        break;
                    case "2":
                        toValue = "3";
                        break;
                    case "3":
                        toValue = "1";
                        break;
                }


                SportMeasureData requestInfo = new SportMeasureData();
                SportMeasureSummary summary = requestInfo.new SportMeasureSummary();
                summary.setId(mSportInfo.getId());
                summary.setStatus(toValue);
                // Ending the measurement stops the ticker and sends the elapsed milliseconds that
                // the ticker last stored in the time view's tag.
                if ("3".equals(toValue)) {
                    disposeTimer();
                    Long timeText = (Long) mTimeTextView.getTag();
                    summary.setDuration(timeText);
                }

                requestInfo.setDetermination(summary);
                mRequestHelper.modifySportMeasureStatus(requestInfo, new WeakRefResponseListener(this));
                break;
            }

            case R.id.title_left_img_btn:
                // While a session is running or finished, the back button shows the settings
                // dialog; the dialog is created once and reused.
                if (onBackPressed()) {
                    if (mActionDialog == null) {
                        mActionDialog = UIAction.createSettingsDialog(getActivity(), this);
                    }
                    if (!mActionDialog.isShowing()) {
                        mActionDialog.show();
                    }

                    return;
                }
            // Without a break, a back click that is not intercepted falls through, so the base
            // class handles it like any other view.
            default:
                super.onClick(v);
        }
    }

    @Override
    protected void onResponseError(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 20481:
                handleError(response);
                break;
            case 20737:
                if (mScanHandler != null) {
                    mScanHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mRequestHelper != null) {
                                mRequestHelper.getCardList(mGroupId, new WeakRefResponseListener(PublishSportMeasureFragment.this));
                            }
                        }
                    }, 3000);
                }
                break;
            case 20482:
                break;
            default:
                super.onResponseError(response);
                break;
        }
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        Object data = response.getData();
        switch (requestId) {
            case 20737:
                CardListData cardList = (CardListData) data;
                mBandInfos = cardList.getCards();
                // 获取手环
                break;
            case 20484:
                break;
            case 20481: {
                SportMeasureData dataModel = (SportMeasureData) data;
                dismissProgress();
                handleSportInfo(dataModel);
                break;
            }
            case 20482: {
                SportMeasureData measureData = (SportMeasureData) data;
                // Replaces the summary on each response and resets the row list from it; a null
                // summary clears the rows.
                mSportInfo = measureData.getDetermination();
                if (mSportInfo != null) {
                    mSectionTitleView.setText(AppResources.getFormattedString(R.string.sport_measure_person_ready_fmt, mSportInfo.getReadyCount()));
                    mNameTextView.setText(StringUtils.nullToEmpty(mSportInfo.getTerminalName()));
                }
                adapter.setNewData(mSportInfo != null ? mSportInfo.getDeterminationUsers() : null);
                break;
            }
            case 20483: {
                SportMeasureData dataModel = (SportMeasureData) data;
                SportMeasureSummary summary = dataModel.getDetermination();
                if (summary != null) {
                    // notifyDataSetChanged rebinds the rows, because convertItem chooses between
                    // charts and status text based on the session status.
                    updateStatus(summary.getStatus());
                }
                adapter.notifyDataSetChanged();
                break;
            }
            case 1026: {
                // Marks the session published so onDestroyView does not delete it.
                mPublished = true;
                dismissProgress();
                setResultAndFinish(new Intent());
                break;
            }
            default: {
                super.handleResponse(response);
                break;
            }
        }
    }

    @Override
    protected void onRightImageClicked(View view, int which) {
        super.onRightImageClicked(view, which);
        if (mSportInfo != null && mSportInfo.getId() != null) {
            Object status = mStartButton.getTag();
            if (status == null) {
                return;
            }
            // 仅状态为 3 时可发布
            if (!ObjectHelper.safeEquals((String) status, "3")) {
                ToastUtils.showToast(getActivity(), R.string.sport_measure_publish_not_tips);
                return;
            }
            showLoadingRes(R.string.loading_data);
            cn.soldalix.groups.logic.transport.data.Message message = new cn.soldalix.groups.logic.transport.data.Message();
            message.setType("125201");
            message.setLocalMsgId(MessageManager.randomId());
            message.setRelatedId(String.valueOf(mSportInfo.getId()));
            message.setFromUserName(UserInfo.getInstance().getUserName());
            message.setContent(mSportInfo.getContent());
            message.setFromUserId(Long.valueOf(getCurrentUserId()));
            MessageManager.getInstance(getAppContext()).publishGroupMessage2(message, getCurrentUserId(), new WeakRefResponseListener(this));
        }
    }

    /**
     * Stores the init summary, then filters it through a one-shot stream. Nothing happens when the
     * summary is null or its query interval is 3 or less, not even a header update. Otherwise it
     * updates the header and status and requests details right away, again after 3 s, and then
     * every (interval − 1) seconds. Example: an interval of 5 polls at 0 s, 3 s, 4 s, 8 s and so
     * on, and sets the upload period to 5 s.
     */
    private void handleSportInfo(SportMeasureData data) {
        mSportInfo = data.getDetermination();
        addDisposable(Observable.just(SimpleOptional.ofNullable(mSportInfo))
                .filter(new io.reactivex.functions.Predicate<SimpleOptional<SportMeasureSummary>>() {
                    @Override
                    public boolean test(SimpleOptional<SportMeasureSummary> optional) {
                        return optional.isPresent();
                    }
                })
                .filter(new io.reactivex.functions.Predicate<SimpleOptional<SportMeasureSummary>>() {
                    @Override
                    public boolean test(SimpleOptional<SportMeasureSummary> summaryOptional) {
                        return summaryOptional.get().getQueryInterval() > 3L;
                    }
                })
                .map(new io.reactivex.functions.Function<SimpleOptional<SportMeasureSummary>, SportMeasureSummary>() {
                    @Override
                    public SportMeasureSummary apply(SimpleOptional<SportMeasureSummary> optional) {
                        return optional.get();
                    }
                })
                .subscribe(new io.reactivex.functions.Consumer<SportMeasureSummary>() {
                    @Override
                    public void accept(SportMeasureSummary sportMeasureSummary) {
                        mNameTextView.setText(StringUtils.nullToEmpty(sportMeasureSummary.getTerminalName()));
                        mSectionTitleView.setText(AppResources.getFormattedString(R.string.sport_measure_person_ready_fmt, sportMeasureSummary.getReadyCount()));
                        String status = sportMeasureSummary.getStatus();
                        updateStatus(status);
                        requestSportInfo(sportMeasureSummary.getId());

                        // The old poller is disposed first so repeated init responses do not stack
                        // pollers. Both new timers end when the view is destroyed.
                        if (mPersonTimer != null) {
                            mPersonTimer.dispose();
                        }
                        Disposable d = Observable.timer(3L, TimeUnit.SECONDS).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .compose(PublishSportMeasureFragment.this.bindUntilEvent(RxFragmentLifeCycle.DESTROY_VIEW))
                                .subscribe(new io.reactivex.functions.Consumer<Long>() {
                                    @Override
                                    public void accept(Long aLong) {
                                        requestSportInfo(sportMeasureSummary.getId());
                                    }
                                });
                        addDisposable(d);

                        Long interval = sportMeasureSummary.getQueryInterval();
                        // Always true after the filter above, so mIntervalSeconds always takes the
                        // server interval here.
                        if (interval >= 3) {
                            mIntervalSeconds = interval;
                        }

                        mPersonTimer = Observable.interval(mIntervalSeconds - 1, TimeUnit.SECONDS)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .compose(PublishSportMeasureFragment.this.bindUntilEvent(RxFragmentLifeCycle.DESTROY_VIEW))
                                .subscribe(new io.reactivex.functions.Consumer<Long>() {
                                    @Override
                                    public void accept(Long aLong) {
                                        requestSportInfo(sportMeasureSummary.getId());
                                    }
                                });
                        addDisposable(mPersonTimer);
                    }
                }));
    }

    /**
     * Overridable poll step; the answer comes back through handleResponse.
     */
    protected void requestSportInfo(Long id) {
        mRequestHelper.getSportMeasureDetail(id, new WeakRefResponseListener(this));
    }

    /**
     * Runs on the scan thread for each parsed packet. The MAC is compared case-insensitively
     * against every card, and the loop does not stop at the first match, so duplicate cards are
     * each updated. In status "1" or "2" it updates the user's charts and the single record for
     * that MAC. Steps are overwritten with the latest cumulative value, and the heart rate is kept
     * unless the new reading is above 1. Other statuses change nothing.
     */
    private void updateBandData(String macAddr, int steps, int heartRate) {
        if (!isAdded()) {
            return;
        }
        if (Utility.isNotEmpty(mBandInfos)) {
            for (CardListData.CardInfo b : mBandInfos) {
                if (b != null && !StringUtils.isEmpty(b.getMacAddress())) {
                    String mac = b.getMacAddress();
                    if (mac.equalsIgnoreCase(macAddr)) {
                        // 处理
                        switch (mStatus) {
                            case "1":
                            case "2":
                                Long userId = b.getUserId();
                                // Stride in metres: 0.7 when sex is 1, otherwise 0.5.
                                float length = b.getSex() == 1 ? 0.7f : 0.5f;
                                updateHeartRateChart(heartRate, userId);
                                updateDistanceChart(length, steps, userId, b.weight);
                                synchronized (mSportRecords) {
                                    BandRequest.SportRecord sr = mRecordsByMac.get(mac);
                                    if (sr == null) {
                                        sr = new BandRequest.SportRecord();
                                        sr.userId = b.getUserId();
                                        mSportRecords.add(sr);
                                        mRecordsByMac.put(mac, sr);
                                    }
                                    sr.step = steps;
                                    if (heartRate > 1) {
                                        sr.heartRate = String.valueOf(heartRate);
                                    }
                                }
                                break;
                            case "3":
                                break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Applies a server status, ignoring null. It always stores the status in mStatus and the
     * button tag, where updateBandData, onClick, onBackPressed and publishing read it. "1" resets
     * the clock and starts an upload in 100 ms. "2" starts the elapsed-time ticker and the upload
     * loop. "3" stops both and discards all collected records. Any other value only updates the
     * field and the tag.
     */
    private void updateStatus(String status) {
        if (status == null) {
            return;
        }
        // 空闲、计步中、计时器
        mStatus = status;
        mStartButton.setTag(status);
        switch (status) {
            case "1":// 空闲状态
                mStartButton.setText(R.string.sport_measure_start);
                String timeStart = TimeFormatUtil.formatMillisMinuteSecond(0);
                // The time text is always shown without the formatter's last character, wherever
                // it is set.
                mTimeTextView.setText(timeStart.substring(0, timeStart.length() - 1));
                if (mScanHandler != null) {
                    mScanHandler.sendEmptyMessageDelayed(2, 100L);
                }
                break;
            case "2": //计步中
                mStartButton.setText(R.string.sport_measure_end);
                disposeTimer();
                // Each tick covers 59 ms, so tick n shows n × 59 ms; for example, tick 1017 gives
                // 60003 ms, just over a minute. The value is also stored in the tag for the
                // duration sent when the session ends.
                mTimerDisposable = Observable.interval(59, TimeUnit.MILLISECONDS)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindUntilEvent(RxFragmentLifeCycle.DESTROY_VIEW))
                        .subscribe(new io.reactivex.functions.Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) {
                                long millis = aLong * 59;
                                mTimeTextView.setTag(millis);
                                String timeStart = TimeFormatUtil.formatMillisMinuteSecond(millis);
                                // 计时器
                                mTimeTextView.setText(timeStart.substring(0, timeStart.length() - 1));
                            }
                        });
                addDisposable(mTimerDisposable);
                // Checking for a pending message 2 keeps a single upload loop, because message 2
                // reschedules itself.
                if (mScanHandler != null && !mScanHandler.hasMessages(2)) {
                    mScanHandler.sendEmptyMessageDelayed(2, 100L);
                }

                break;
            case "3":
                mStartButton.setText(R.string.sport_measure_reset);
                disposeTimer();
                if (mScanHandler != null && mScanHandler.hasMessages(2)) {
                    mScanHandler.removeMessages(2);
                }
                // Clearing both under the lock keeps the list and the MAC index consistent with
                // any upload copy taken on the scan thread.
                synchronized (mSportRecords) {
                    mSportRecords.clear();
                    mRecordsByMac.clear();
                }
                // 停止(重置, 清零)
                return;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (supportsBle()) {
            showShortToast2(R.string.sport_measure_title);
            UIAction.setRightImageButton(view, R.drawable.ic_ok, this);


            View header = LayoutInflater.from(getActivity()).inflate(R.layout.header_create_sport_measure, recyclerView, false);
            View item = header.findViewById(R.id.item);
            mNameTextView = item.findViewById(R.id.key);

            mTimeTextView = header.findViewById(R.id.timeTextView);
            mTimeTextView.setTag(0);
            String timeStart = TimeFormatUtil.formatMillisMinuteSecond(0);
            mTimeTextView.setText(timeStart.substring(0, timeStart.length() - 1));

            mStartButton = header.findViewById(R.id.start_btn);
            mStartButton.setOnClickListener(this);

            mSectionTitleView = header.findViewById(R.id.section_title);

            adapter.addHeaderView(header);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mSportInfo != null && !mPublished) {
            if (shouldSubmitOnDestroy()) {
                SportMeasureData requestInfo = new SportMeasureData();
                SportMeasureSummary summary = requestInfo.new SportMeasureSummary();
                summary.setId(mSportInfo.getId());
                requestInfo.setDetermination(summary);
                mRequestHelper.deleteSportMeasure(requestInfo, new WeakRefResponseListener(this));
            }
        }

        ViewUtil.dismissDialog(mActionDialog);

        if (supportsBle()) {
            // 屏幕常亮
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            BleManager ble = BleManager.getInstance();
            if (ble != null) {
                ble.stopScan(this);
            }
            if (mScanHandlerThread != null) {
                mScanHandlerThread.quit();
                mScanHandlerThread = null;
                mScanHandler = null;
            }
        }

    }


    /**
     * Called when a remote Bluetooth LE device advertisement has been found.
     *
     * @param device The remote device.
     * @param rssi   The RSSI value for the remote device as reported by the
     *               Bluetooth hardware. 0 if no RSSI value is available.
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] rec) {
        String name = device.getName();
        if (StringUtils.isEmpty(name)) {
            return;
        }

        // The 5-second throttle is global, not per device: with several bands nearby, only one
        // packet from any of them is forwarded per window.
        long now = System.currentTimeMillis();
        if (!(now - mLastScanTime > 5000)) {
            return;
        }

        // Only names equal to "VBand" (ignoring case) or starting with "HW702" are forwarded, and
        // only those advance mLastScanTime.
        if (("VBand".equalsIgnoreCase(name) || name.startsWith("HW702"))) {
            // 交给扫描线程解析数据
            if (mScanHandler == null) {
                return;
            }

            // Packs name, address and raw record for message 1 so parsing happens off this
            // callback's thread, with a 30 ms delay.
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = new Object[]{name, device.getAddress(), rec};
            mScanHandler.sendMessageDelayed(msg, 30L);
            mLastScanTime = now;
        }
    }


    /**
     * Hex-encodes the bytes in lower case, two characters per byte (0x0A becomes "0a"). It then
     * returns the 18 characters that start 14 characters after the first "ff". Example: "ff" at
     * index 10 gives characters 24 to 42, so the string must be at least 42 long. It returns null
     * for null or empty input, and an empty string when "ff" is absent or the data is too short.
     */
    public static String toHexString(byte[] value) {
        StringBuilder stringBuilder = new StringBuilder();
        if (null == value || value.length <= 0) {
            return null;
        }
        for (byte aValue : value) {
            String hv = Integer.toHexString(aValue & 0xFF);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        int len = stringBuilder.length();
        if (len == 0) {
            return "";
        }
        // The search runs over characters, not byte boundaries, so "ff" can also be found at an
        // odd index.
        int index = stringBuilder.indexOf("ff");
        if (index == -1) {
            return "";
        }
        // 取 "ff" 之后偏移 14 起的 18 个十六进制字符
        int start = index + 14;
        int end = start + 18;
        if (len < end) {
            return "";
        }
        return stringBuilder.substring(start, end);
    }
}
