/*
 * Shows a live channel watching one remote screen, identified by the vscreen_id argument, and
 * closes the page when that screen cannot be watched. onActivityCreated schedules a 30-second
 * timeout message and, if the network is up, sends the inspect request. The first decoded video
 * from that screen's uid cancels the timeout and dismisses the progress dialog. The page also
 * finishes on a failed response to request 5633, a lost connection, that uid going offline, a
 * cancelled progress dialog, or no network.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VScreenManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.rtc.AppBridge;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

/**
 * 隔空巡课
 */
@FragmentName("VScreenInspectionFragment")
public class VScreenInspectionFragment extends LiveChannelFragment implements Selectable {

    /**
     * Remote screen id from the arguments, 0 when absent. It is compared with channel uids after a
     * cast to int, which keeps only its low 32 bits.
     */
    private long vscreenId;
    private Handler handler;

    /** 超时未收到远端画面时关闭页面 */
    private class InspectionHandlerCallback implements android.os.Handler.Callback {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            if (!isAdded()) {
                return false;
            }

            // Message 0 is the timeout sent in onActivityCreated. It finishes the page unless
            // onFirstRemoteVideoDecoded removed it first.
            switch (msg.what) {
                case 0: {
                    finishCurrent();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Leaves the channel when the app's data store exists, but returns false on every path so the
     * default back handling still runs.
     */
    @Override
    public boolean onBackPressed() {
        MGApp app = (MGApp) getActivity().getApplication();
        AppBridge dataStore = app.getDataStore();
        if(dataStore == null){
            return false;
        }
        dataStore.leaveChannel();
        return false;
    }

    @Override
    public void onConnectionLost() {
        super.onConnectionLost();
        if (!isAdded()) {
            return;
        }
        // The toast and the finish are posted to the handler built in onActivityCreated, and
        // isAdded is checked again when the post runs.
        handler.post(new Runnable() {
            public void run() {
                if (!isAdded()) {
                    return;
                }
                showLongToast(R.string.vscreen_inspection_connection_lost);
                finishCurrent();
            }
        });
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vscreen_inspection, container, false);
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        super.onUserOffline(uid, reason);
        if (!isAdded()) {
            return;
        }

        // Only the inspected screen's uid going offline closes the page; other users are ignored.
        if (uid == (int) vscreenId) {
            handler.post(new Runnable() {
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    showLongToast(R.string.vscreen_inspection_connection_lost);
                    finishCurrent();
                }
            });
        }
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        if (uid == (int) vscreenId) {
            dismissProgress();
            handler.removeMessages(0);
        }

        super.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
    }

    /**
     * The body is empty, so the base class's join handling does not run here.
     */
    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {

    }

    @Override
    public void onResponse(Response response) {
        super.onResponse(response);
        if (!isAdded()) {
            return;
        }

        // Only responses to the inspect request are handled here. A null body or a code other than
        // 1 shows the response message and closes the page.
        if (response.getRequestInfo().getRequestId() != 5633) {
            return;
        }

        Object json = response.getData();
        BaseResp ar = (BaseResp) json;
        if (ar == null || ar.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            finishCurrent();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The handler and the 30-second timeout are set up before the superclass runs.
        handler = new Handler(new InspectionHandlerCallback());
        handler.sendEmptyMessageDelayed(0, 30 * 1000);
        super.onActivityCreated(savedInstanceState);

        if (!Utility.isNetworkConnected(getActivity())) {
            showLongToast(R.string.network_broken);
            (new Handler()).post(new Runnable() {
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    finishCurrent();
                }
            });
        } else {
            showLoadingWithId(R.string.please_wait, true);
            ensureHandler();

            VScreenManager vScreenManager = new VScreenManager(getActivity().getApplicationContext());
            // Requests the inspection for this group, message and screen; the weak-reference
            // listener delivers the reply to onResponse.
            vScreenManager.inspectVScreen(getGroupNumber(), getMsgId(), vscreenId, "1",
                    new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bunder = getArguments();
        if (bunder != null) {
            vscreenId = bunder.getLong("vscreen_id", 0);
        }
    }

    @Override
    protected void onProgressCancel() {
        // Cancelling the loading dialog closes the page as well.
        super.onProgressCancel();
        finishCurrent();
    }

    @Override
    protected CharSequence getLiveTitle() {
        return getString(R.string.vscreen_inspection_in_live);
    }

}
