/*
 * Scans for pens and binds the first one whose name starts with the filter prefix, then connects
 * to it once the server confirms. A three-minute Rx timer and the scan start together in
 * onActivityCreated. A matching scan result fills bindDevice, sends the bind request and disposes
 * the timer. That disposal cancels the timeout, and the isDisposed check in the scan callback
 * stops any later result from binding again. handleResponse reads bindDevice when the reply
 * arrives, stores and connects the device, may open DisplayVPenDataFragment, and finishes the
 * screen. onDestroyView stops both the scan and the echo animation.
 */
package cn.soldalix.hardware.pen;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.BandLogic;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.logic.transport.data.BandRequest;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.EchoesGroups;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.ToastUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.hardware.band.BaseBLEHandlerFragment;
import cn.soldalix.hardware.pen.cache.VPenHelper;

import com.soldalix.SimpleAutowire;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

/**
 * 描述：绑定pen
 */
@FragmentName("ConnectVPENFragment")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ConnectVPENFragment extends BaseBLEHandlerFragment {
    /**
     * Set from the first matching result. Later matches are ignored, and handleResponse uses
     * whatever value is here when the bind reply arrives.
     */
    private BLEDevice bindDevice;
    private EchoesGroups echoesGroups;
    private BandLogic transportService;

    @SimpleAutowire("userId")
    String mUserId;

    @SimpleAutowire("display_type")
    boolean mNeedStartDispaly;

    @SimpleAutowire("school_id")
    Long mSchoolId;

    /**
     * Builds the launch intent. The three values are handed to ArgumentInjector in the order
     * schoolId, userId, needStartDisplay.
     */
    public static Intent newIntent(Context context, Long schoolId, String userId, boolean needStartDisplay) {
        Intent intent = TitleBarFragment.newNormalIntent(context, ConnectVPENFragment.class);
        ArgumentInjector.injectIntent(intent, ConnectVPENFragment.class, schoolId, userId, needStartDisplay);
        return intent;
    }


    @Override
    protected void initViews(View view) {
        UIAction.setTitleRes(this, R.string.vpen_item_text);
        TextView mTextView = (TextView) view.findViewById(R.id.conn_text);
        mTextView.setText(R.string.conn_vpan_text);
        ImageView imgeView = (ImageView) view.findViewById(R.id.bg);
        imgeView.setImageResource(R.drawable.icon_connect_pen);
        imgeView.setVisibility(View.VISIBLE);
        echoesGroups = (EchoesGroups) view.findViewById(R.id.echoes_groups);
        // The animation started here is stopped in onDestroyView.
        echoesGroups.startEchoes(2000);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Emits one item after three minutes and handles it on the main thread: it shows the
        // timeout toast and finishes with an empty result intent. The Disposable is final so the
        // scan callback can check and dispose it, and it is passed to addDisposable at the end of
        // the method.
        final io.reactivex.disposables.Disposable timeout = Observable.just(1)
                .delay(3L, TimeUnit.MINUTES)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        ToastUtil.showToast(getActivity(), R.string.vpen_connect_timeout);
                        setResultAndFinish(new Intent());
                    }
                });
        transportService = new BandLogic(getActivity().getApplicationContext());
        ensureHandler();
        VPenHelper.getInstance().getPenComm().startScan(180000, new com.midera.tqlpencomm.PenClient.ScanCallback() {
            @Override
            public void onScanResult(BluetoothDevice device, int rssi, byte[] advertisedData) {
                // Drops scan results that arrive after the fragment is detached, since the rest of
                // the callback uses the activity and registers this fragment as the response
                // listener.
                if (!isAdded()) {
                    return;
                }
                String name = device.getName();
                FileLogger.debug("ConnectVPENFragment", "onScanResult " + name);
                // 做一些过滤
                if (StringUtil.isNotEmpty(name) && name.startsWith(getFilterPrefix()) && !timeout.isDisposed()) {
                    // 绑定pen
                    bindDevice = new BLEDevice();
                    bindDevice.deviceName = name;
                    bindDevice.mac = device.getAddress();
                    bindDevice.rssi = rssi;
                    bindDevice.userId = mUserId;
                    BandRequest request = new BandRequest();
                    BandRequest.BindResult bindResult = new BandRequest.BindResult();
                    bindResult.macAddress = bindDevice.mac;
                    request.vdevice = bindResult;
                    bindResult.type = "11";
                    // Long.parseLong throws NumberFormatException if mUserId is null or not a
                    // decimal number, so a bind needs a numeric user id.
                    bindResult.userId = Long.parseLong(mUserId);
                    bindResult.schoolId = mSchoolId;
                    transportService.bindVPEN(request, new WeakRefResponseListener(ConnectVPENFragment.this));
                    // Disposing the timer cancels the timeout toast. It also makes the isDisposed
                    // check above false for every later scan result, so only one bind request is
                    // sent.
                    if (!timeout.isDisposed()) {
                        timeout.dispose();
                    }
                }
            }

            @Override
            public void onScanFailed(com.midera.tqlpencomm.BleException error) {
                FileLogger.debug("ConnectVPENFragment", "onScanFailed " + error.getDescription());
            }
        });
        addDisposable(timeout);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        echoesGroups.stopEchoes();
        VPenHelper.getInstance().getPenComm().stopScan();
    }

    @Override
    protected int popFragment() {
        return R.layout.ble_devices;
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        // Only replies with request id 12032 are handled here; every other response goes to the
        // superclass.
        if (response.getRequestInfo().getRequestId() == 12032) {
            BandRequest brb = (BandRequest) response.getData();
            BandRequest.BindResult data = brb.vdevice;
            // A reply with no vdevice does nothing, and the screen stays open. The timer was
            // already disposed, so no timeout finishes it.
            if (data != null) {
                Intent intent = new Intent("base_info_chang");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                if (bindDevice != null) {
                    AppPrefs.setBleDevice(getActivity(), bindDevice, getCurrentUserId(), false);
                    // An existing connection to the same address is dropped first, so that connect
                    // runs on a device marked isBindConnect.
                    if (VPenHelper.getInstance().isBound(bindDevice.mac)) {
                        VPenHelper.getInstance().disconnectAddress(bindDevice.mac);
                    }
                    bindDevice.isBindConnect = true;
                    if (VPenHelper.getInstance().connect(bindDevice)) {
                        // userBindId from the reply becomes the card id of the display screen,
                        // which later uses it for unbinding.
                        if (mNeedStartDispaly) {
                            startActivity(DisplayVPenDataFragment.newIntent(getActivity(),
                                    data.userBindId, mUserId, bindDevice.mac, true));
                        }
                    } else {
                        ToastUtil.showToast(getActivity(), R.string.text_bind_vpen_fail);
                    }
                }
                // Once the reply carries data, the screen finishes whether or not the connect
                // succeeded.
                setResultAndFinish(new Intent());
            }
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public String getFilterPrefix() {
        // Scan results are matched against this prefix with startsWith.
        return "SP_";
    }
}
