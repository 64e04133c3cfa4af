/*
 * Runs a band firmware upgrade over BLE and reports the result. After the activity is created,
 * progress and error callbacks are registered on BleManager. Two seconds later the firmware file
 * is split into chunks and the pending frame is sent. Progress updates a label until the value 255
 * arrives; that reports the new version with the device MAC to the server and shows a completion
 * dialog that finishes with a result. Errors offer retry or leave, back and title buttons ask
 * before leaving, and onDestroyView drops callbacks and pending posts.
 */
package cn.soldalix.hardware.band;

import cn.soldalix.hardware.band.protocol.BandCommands;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.BandLogic;
import cn.soldalix.groups.logic.transport.data.BandRequest;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.AlertDialog;
import cn.soldalix.groups.utils.BaseAlertDialog;
import cn.soldalix.groups.utils.BleManager;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.ArgumentInjector;

import com.soldalix.SimpleAutowire;

/**
 * 手环OTA
 */
@FragmentName("BandOTAFragment")
public class BandOTAFragment extends TitleBarFragment implements Selectable {

    /**
     * Firmware file path handed to BandPacketBuilder.splitIntoChunks.
     */
    @SimpleAutowire("text")
    String mPath;

    /**
     * Version shown in the hint text and reported to the server after the upgrade.
     */
    @SimpleAutowire("category_id")
    String mVersion;

    private BleManager bandManager;

    /**
     * Created on the main thread in onActivityCreated. BLE callbacks post through it so views are
     * only touched on that thread.
     */
    private Handler handler;

    private TextView processText;

    private BaseAlertDialog cancelDialog;

    private BaseAlertDialog failDialog;

    private BaseAlertDialog upgradeDialog;

    @Override
    protected int popFragment() {
        return R.layout.band_ota;
    }

    private void sendVersionBind() {
        // Reports mVersion with the device MAC, or with a null MAC when there is no device info.
        // The completion dialog is shown without waiting for the server reply.
        BLEDevice deviceInfo = bandManager.getDeviceInfo();
        String mac = deviceInfo != null ? deviceInfo.mac : null;
        BandRequest request = new BandRequest();
        BandRequest.BindResult result = new BandRequest.BindResult();
        result.macAddress = mac;
        result.version = mVersion;
        request.vdevice = result;
        new BandLogic(getActivity().getApplicationContext()).updateVersion(request, new WeakRefResponseListener(this));
        showUpgradeDialog();
    }

    private void showExitDialog() {
        // A new dialog is built on each request; confirming calls finishCurrent.
        cancelDialog = UIAction.createCancelEditDialog(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishCurrent();
            }
        });
        cancelDialog.show();
    }

    /**
     * 显示升级完成对话框
     */
    private void showUpgradeDialog() {
        if (upgradeDialog == null) {
            // Built once and cannot be dismissed by touching outside it. The negative button is
            // hidden, so the only way out is the OK button, which finishes with an empty result
            // intent.
            upgradeDialog = UIAction.createAlertDialog(getActivity());
            upgradeDialog.setCanceledOnTouchOutside(false);
            upgradeDialog.setMessageRes(R.string.band_upgrade);
            upgradeDialog.setMessageGravity(Gravity.CENTER);
            upgradeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok), null);
            upgradeDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResultAndFinish(new Intent());
                }
            });
            ((AlertDialog) upgradeDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        }
        upgradeDialog.show();
    }

    @Override
    protected void onLeftButtonClicked(View v, int flags) {
        // Leaving from the title bar always asks for confirmation first.
        showExitDialog();
    }

    @Override
    public boolean onBackPressed() {
        showExitDialog();
        // Returning true consumes the back press, so only the confirmation dialog can close the
        // screen.
        return true;
    }

    private void startUpgrade() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A null result means no chunks are available. The screen shows the failure
                // message and closes instead of sending anything.
                if (BandPacketBuilder.getInstance().splitIntoChunks(mPath) == null) {
                    Toast.makeText(getActivity(), R.string.band_fail, Toast.LENGTH_SHORT).show();
                    finishCurrent();
                    return;
                }
                // Sending starts only after the two-second delay and a successful split.
                bandManager.sendPendingFrame();
            }
        }, 2000L);
    }

    private void registerProgressListener() {
        bandManager.setProgressCallback(new BleManager.ProgressCallback() {
            @Override
            public void onProgress(final int progress) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }

                        // 255 is treated as the finish signal. Other values are shown one-based,
                        // so 0 shows "1" followed by the process_fmt text.
                        if (progress == 255) {
                            sendVersionBind();
                        } else {
                            processText.setText((progress + 1) + getString(R.string.process_fmt));
                        }
                    }
                });
            }
        });
    }

    private void registerErrorListener() {
        bandManager.setErrorCallback(new BleManager.ErrorCallback() {

            @Override
            public void onError(final int code) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Errors that arrive after the fragment is removed are ignored.
                        if (!isAdded()) {
                            return;
                        }

                        showErrorDialog(code);
                    }
                });
            }
        });
    }

    private void showErrorDialog(final int code) {
        // Built once; only the message changes, with the error code appended to the failure text
        // each time.
        if (failDialog == null) {
            failDialog = UIAction.createAlertDialog(getActivity());
            failDialog.setMessageGravity(Gravity.CENTER);
            // The positive button, labelled with the "later" text, leaves the screen.
            failDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.band_version_late), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishCurrent();
                }
            });
            failDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.band_version_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry writes "03" on the control channel, then resends the pending frame 700
                    // ms later on the handler.
                    bandManager.writeData(BandCommands.Channel.CONTROL, "03");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bandManager.sendPendingFrame();
                        }
                    }, 700L);
                }
            });
        }
        failDialog.setMessage(getString(R.string.band_fail) + code);
        failDialog.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        bandManager = BleManager.getInstance();
        handler = new Handler();
        registerProgressListener();
        registerErrorListener();
        startUpgrade();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (handler != null) {
            // Removes the delayed start and any queued progress or error posts. Clearing both
            // callbacks stops BleManager from calling into this fragment.
            handler.removeCallbacksAndMessages(null);
        }
        if (bandManager != null) {
            bandManager.setProgressCallback(null);
            bandManager.setErrorCallback(null);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.ble_ota_upgrade);
        ((TextView) view.findViewById(R.id.version_hint)).setText(getString(R.string.band_version_hint, mVersion));
        processText = (TextView) view.findViewById(R.id.process);
    }

    public static Intent newIntent(Context context , String category_name , String category_id) {
        Intent intent = TitleBarFragment.newNormalIntent(context, BandOTAFragment.class);
        ArgumentInjector.injectIntent(intent, BandOTAFragment.class, category_name, category_id);
        // Sets "na_back" to true in addition to the injected arguments.
        intent.putExtra("na_back", true);
        return intent;
    }

}
