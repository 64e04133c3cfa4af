/*
 * Finds a BLE band, badge or rope by name prefix, asks the user to confirm, and registers it with
 * the server. After a successful bind it queues the device for connection and moves on to RFID
 * binding or the about page. actionType, read in onCreate, selects the prefix, titles, image and
 * next page. The inherited state counter guards the flow. connectRunnable acts only while the
 * state is neither 0 nor 2, then sets it to 2 once it picks a device. The scan timeout in
 * setScanning stops rescanning at 2, and the error dialog's retry resets it to 1. When a MAC is
 * supplied, scanning is skipped and that device is queued directly.
 */
package cn.soldalix.hardware.band;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.BandLogic;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.logic.transport.data.BandRequest;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.AlertDialog;
import cn.soldalix.groups.ui.view.EchoesGroups;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.BleManager;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.timer.ModuleInitializer;
import cn.soldalix.groups.utils.timer.TimerTasks;

import com.soldalix.SimpleAutowire;

import java.util.concurrent.TimeUnit;

/**
 * VBand智能终端连接界面
 */
@FragmentName("ConnectVBandFragment")
@TargetApi(18)
public class ConnectVBandFragment extends BaseBLEHandlerFragment {
    /**
     * JSON holding a BandRequest.BandUser, parsed into bandConfig in onActivityCreated.
     */
    @SimpleAutowire("text")
    private String mJson;
    @SimpleAutowire("address")
    private String mMac;
    @SimpleAutowire("extension_json")
    private String mStudentNumber;
    @SimpleAutowire("userId")
    private String mUserId;
    @SimpleAutowire("school_id")
    private String mSchoolId;
    /**
     * The device picked by connectRunnable. handleResponse later fills in user, student and school
     * fields and queues it for connection.
     */
    private BLEDevice deviceInfo;
    private BandRequest.BandUser bandConfig;
    private MessageDialog confirmDialog;
    private EchoesGroups echoesGroups;
    private boolean cancelBleConnect;
    private boolean fromEverySport;
    private boolean fromVBadge;
    private Long deviceId;//设备id
    private String actionType;
    /**
     * Becomes true only after a bind reply. onRightTextClicked reads it to decide whether to show
     * the bind-first hint.
     */
    private boolean bound;
    /**
     * Created lazily by getBleManager and used only for the bind request. Scanning and connecting
     * go through the inherited bleManager instead.
     */
    private BandLogic bleManager2;

    private BandLogic getBleManager() {
        if (bleManager2 == null) {
            bleManager2 = new BandLogic(getActivity().getApplicationContext());
        }
        return bleManager2;
    }

    public static Intent newIntent(Context context, String type, String param1, String param2, String param3, String param4) {
        Intent intent = TitleBarFragment.newNormalIntent(context, ConnectVBandFragment.class);
        // The five strings are passed in order to the injector, which fills the annotated fields.
        ArgumentInjector.injectIntent(intent, ConnectVBandFragment.class, type, param1, param2, param3, param4);
        return intent;
    }

    @Override
    protected int popFragment() {
        return R.layout.ble_devices;
    }

    @Override
    public String[] getNamePrefixes() {
        // "13" gives the VBadge prefix and "9" gives VBand. Any other value, including "14" or
        // null, falls through to "wozuil".
        return new String[] { "13".equals(actionType) ? "VBadge" : "9".equals(actionType) ? "VBand" : "wozuil" };
    }

    @Override
    public boolean autoScanEnabled() {
        // Supplying a MAC turns auto-scan off, because onActivityCreated queues that device
        // directly.
        return StringUtils.isEmpty(mMac) && super.autoScanEnabled();
    }

    @Override
    protected void onResponseError(Response response) {
        // Stops the echo animation, then shows the server's message from the BandRequest in a
        // dialog that cannot be dismissed by touch or back.
        if (echoesGroups != null) {
            echoesGroups.stopEchoes();
        }
        BandRequest bandRequest = (BandRequest) response.getData();
        AlertDialog dialog = (AlertDialog) UIAction.createCommonDialog((Context) getActivity());
        dialog.setMessage(bandRequest.getMsg());
        dialog.setMessageResId(17);
        dialog.setButton(-1, getString(R.string.band_version_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry restarts the animation, sets state to 1 so connectRunnable can pick a
                // device again, stops any running scan, and reruns init.
                echoesGroups.startEchoes(2000);
                state.set(1);
                setScanning(false);
                init();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel finishes with an empty result intent.
                setResultAndFinish(new Intent());
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies can arrive after the fragment is detached. Without this guard, getActivity and
        // the string lookups below would fail.
        if(!isAdded()) return;
        int requestId = response.getRequestInfo().getRequestId();
        // Both request ids count as a successful bind.
        if ((requestId == 12032) || (requestId == 12040)) {
            showShortToast(R.string.smart_terminal_v_card_bind_success);
            bound = true;
            deviceId = ((BandRequest) response.getData()).vdevice.id;
            // Other screens listening locally for "base_info_chang" are told that the base info
            // changed.
            Intent intent = new Intent("base_info_chang");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            BLEDevice deviceInfo = this.deviceInfo;
            // The bound device is marked for writing and given the user, student number and school
            // before it is queued through bindDevice.
            deviceInfo.isNeedWriteVBand = true;
            deviceInfo.userId = mUserId;
            deviceInfo.studenNumber = mStudentNumber;
            deviceInfo.schooId = mSchoolId;
            bindDevice(deviceInfo);
            // Any earlier check under the same tag is cancelled first, so only one 15-second
            // connection check is pending at a time.
            ModuleInitializer.getInstance().cancel("tag_timer_check_vband");
            ModuleInitializer.ScheduledTask scheduledTask = ModuleInitializer.getInstance().newTask();
            scheduledTask.tag("tag_timer_check_vband");
            scheduledTask.delay(15L, TimeUnit.SECONDS);
            scheduledTask.mainThread();
            scheduledTask.task(new TimerTasks.RunTask() {
                @Override
                public void run() {
                    // This runs on the main thread 15 seconds after the bind. It shows a timeout
                    // toast only if the shared BleManager is still not connected.
                    if(!isAdded()) return;
                    if (!BleManager.getInstance().isConnected()) {
                        ToastUtils.showMessage(getActivity(), getStringWithArg(R.string.device_connect_timeout, getBleTitleRes()));
                    }
                }
            });
            scheduledTask.start();
            // Type "14" goes to AboutBandFragment with a parsed school id. Every other type goes
            // to BindRFIDFragment, which gets the name from bandConfig and the new device id.
            boolean eduFlag = "14".equals(actionType);
            FragmentActivity activity = getActivity();
            if (eduFlag) {
                startActivity(AboutBandFragment.newIntent(activity, mUserId, false, deviceId,
                        null, Long.valueOf(Long.parseLong(mSchoolId)), deviceInfo.mac));
            } else {
                startActivity(BindRFIDFragment.newIntent(activity, mUserId, this.deviceInfo.info.name, mSchoolId,
                        this.deviceInfo.mac, cancelBleConnect, fromEverySport, fromVBadge, deviceId));
            }
            finishCurrent();
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    protected void onRightTextClicked(View v, int menuItemId) {
        super.onRightTextClicked(v, menuItemId);
        // Skipping shows the bind-first hint only while no bind has succeeded.
        if(!bound)showShortToast(getStringWithArg(R.string.bind_device_hint, getBleTitleRes()));
    }

    @Override
    protected void initViews(View view) {
        UIAction.setTitleText(this, getBindTitle());
        connText = (TextView) view.findViewById(R.id.conn_text);
        echoesGroups = (EchoesGroups) view.findViewById(R.id.echoes_groups);
        // The echo animation starts with the view and stops on error or in onDestroyView.
        echoesGroups.startEchoes(2000);
        connText.setText(getConnectingTitle());
        ImageView bg = (ImageView) view.findViewById(R.id.bg);
        // The background image uses the same actionType mapping as the titles: "13" badge, "14"
        // rope, anything else band.
        bg.setImageResource("13".equals(actionType) ? R.drawable.icon_vbadge : "14".equals(actionType) ? R.drawable.icon_jumping_rope : R.drawable.icon__animationbg);
    }

    private String getConnectingTitle() {
        return getStringWithArg(R.string.device_connecting_fmt, "13".equals(actionType) ? R.string.device_badge : "14".equals(actionType) ? R.string.connect_jumping_rope_title : R.string.device_band);
    }

    private String getBindTitle() {
        return getStringWithArg(R.string.bind_device_fmt, "13".equals(actionType) ? R.string.device_badge : "14".equals(actionType) ? R.string.connect_jumping_rope_title : R.string.device_band);
    }

    private int getBleTitleRes() {
        return "13".equals(actionType) ? R.string.ble_badge_title : "14".equals(actionType) ? R.string.connect_jumping_rope_title : R.string.ble_title;
    }

    @Override
    public void setScanning(boolean scanning) {
        if (scanning) {
            // Each runnable checks that it is still the current timeoutRunnable, so stale copies
            // do nothing once scanning stops or restarts. The first check fires at 30 seconds and
            // restarts the scan every 15 seconds after that. For example, it fires at 30, 45, 60
            // and so on until state reaches 2, when it stops the scan and does not repost.
            timeoutRunnable = new Runnable() {
                public void run() {
                    if (timeoutRunnable != this) return;
                    if (state.get() == 2) {
                        bleManager.stopScan(ConnectVBandFragment.this);
                    } else {
                        bleManager.stopScan(ConnectVBandFragment.this);
                        bleManager.startScan(ConnectVBandFragment.this);
                        ConnectVBandFragment.this.postDelayed(timeoutRunnable, 15000L);
                    }
                }
            };
            postDelayed(timeoutRunnable, 30000L);
            bleManager.startScan(this);
        } else {
            // Clearing the field turns any pending timeout into a no-op through the identity check
            // above.
            timeoutRunnable = null;
            bleManager.stopScan(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // bandConfig must be parsed before connectRunnable or the MAC path attaches it to a
        // device.
        bandConfig = GsonUtil.getGson().fromJson(this.mJson, BandRequest.BandUser.class);
        connectRunnable = new Runnable() {
            @Override
            public void run() {
                // Nothing happens in state 0 or 2, or while no device has been found. Otherwise
                // the device at index 0 after sortByRssi is taken.
                int status = state.get();
                if (status == 0 || status == 2){
                    return;
                }else if (devices.isEmpty()) {
                    return;
                } else {
                    sortByRssi(devices);
                    deviceInfo = devices.get(0);
                    deviceInfo.studenNumber = mStudentNumber;
                    deviceInfo.info = bandConfig;
                    setScanning(false);
                    // Setting state 2 stops this runnable and the scan timeout from acting again
                    // while the dialog is open.
                    state.set(2);
                    // The dialog is built once and reused. Its button reads the deviceInfo field
                    // when clicked, so it binds the latest picked device.
                    if (confirmDialog == null) {
                        confirmDialog = UIAction.createCommonDialog((Context) getActivity());
                        confirmDialog.setMessage(getString(R.string.confirm_device_hint, getString(getBleTitleRes())));
                        confirmDialog.setButton(-2, getString(R.string.cancel), null);
                        confirmDialog.setButton(-1, getString(R.string.bind_imm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BandRequest bandRequest = new BandRequest();
                                BandRequest.BindResult bindResult = new BandRequest.BindResult();
                                bindResult.macAddress = deviceInfo.mac;
                                bandRequest.vdevice = bindResult;
                                bindResult.type = actionType;
                                // 这里要设置用户的id
                                bindResult.userId = Long.parseLong(mUserId);
                                bindResult.schoolId = Long.parseLong(mSchoolId);
                                ensureHandler();
                                // The reply to this request arrives in handleResponse (success) or
                                // onResponseError.
                                getBleManager().bindVPEN(bandRequest, getWeakListener());
                            }
                        });
                        confirmDialog.setIconResId(-1);
                    }
                    confirmDialog.show();
                }
            }
        };
        // With a known MAC, the current connection is dropped and a type-2 device carrying
        // bandConfig is queued without scanning.
        if (!StringUtils.isEmpty(mMac)) {
            bleManager.disconnect();
            BLEDevice bleDevice = new BLEDevice();
            bleDevice.userId = mUserId;
            bleDevice.mac = mMac;
            bleDevice.type = 2;
            bleDevice.info = bandConfig;
            bindDevice(bleDevice);
        }
    }

    private void bindDevice(BLEDevice bleDevice) {
        enqueueDevice(bleDevice);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // cancle_ble_connect defaults to true when the extra is missing, unlike the other two
        // flags, which default to false.
        cancelBleConnect = bundle.getBoolean("cancle_ble_connect", true);
        fromEverySport = bundle.getBoolean("extra_from_every_sport", false);
        fromVBadge = bundle.getBoolean("from_vbadge", false);
        Long.valueOf(bundle.getLong("id"));
        bundle.getString("card_id", "");
        actionType = bundle.getString("action_type");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the tagged timer here stops the connection-check toast from firing after the
        // view is gone.
        ModuleInitializer.getInstance().cancel("tag_timer_check_vband");
        if (echoesGroups != null){
            echoesGroups.stopEchoes();
        }
    }


}
