/*
 * Looks for a card reader whose advertised name starts with "FW_ble_card_reader". After the base
 * class starts scanning, the scan is restarted every 15 seconds following a first 30-second wait.
 * About 3 seconds after a matching result, connectRunnable stores the strongest device through
 * AppPrefs.setBleDevice with the current user id, opens NfcBandFragment titled with its name and
 * calls setResultAndFinish with an empty Intent. Setting state to 2 ends both the restart loop and
 * further connect attempts.
 */
package cn.soldalix.hardware.band;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.NfcBandFragment;
import cn.soldalix.groups.ui.view.EchoesGroups;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

/**
 * Description:老师绑定关联
 */
@FragmentName("ConnectNFCBandFragment")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ConnectNFCBandFragment extends BaseBLEHandlerFragment {
    @Override
    public String getFilterPrefix() {
        return "FW_ble_card_reader";
    }

    private EchoesGroups echoesGroups;

    @Override
    protected void initViews(View view) {
        connText=(TextView)view.findViewById(R.id.conn_text);
        echoesGroups=(EchoesGroups)view.findViewById(R.id.echoes_groups);
        echoesGroups.start(2000);
    }

    @Override
    public void setScanning(boolean scanning) {
        if(scanning){
            // The runnable reposts whatever the timeoutRunnable field holds when it runs; once
            // state is 2 it only stops the scan and schedules nothing more.
            timeoutRunnable=new Runnable() {
                @Override
                public void run() {
                    if(state.get()==2){
                        bleManager.stopScan(ConnectNFCBandFragment.this);
                    }else {
                        bleManager.stopScan(ConnectNFCBandFragment.this);
                        bleManager.startScan(ConnectNFCBandFragment.this);
                        postDelayed(timeoutRunnable,15*1000);
                    }
                }
            };
            postDelayed(timeoutRunnable,30*1000);
            bleManager.startScan(this);
        }else {
            bleManager.stopScan(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIAction.setTitleRes(this,R.string.teacher_band);

        connectRunnable=new Runnable() {
            @Override
            public void run() {
                int currentState=state.get();
                // It returns early when stopped (state 0 or 2) or when nothing has been found, so
                // the repeated posts from handleDevice act only once.
                if(currentState==0||currentState==2){
                    return;
                }else if(devices.isEmpty()){
                    return;
                }
                sortByRssi(devices);
                BLEDevice maxRssiDevice=devices.get(0);
                // Scanning stops and state becomes 2 before the device is saved, so pending
                // timeout and connect runs do nothing more.
                setScanning(false);
                state.set(2);
                AppPrefs.setBleDevice(getActivity(),maxRssiDevice,getCurrentUserId(),false);
                startActivity(NormalActivity.newIntentWithTitle(getActivity(),maxRssiDevice.deviceName,false,NfcBandFragment.class));
                setResultAndFinish(new Intent());
            }
        };
    }

    @Override
    protected int popFragment() {
        return R.layout.ble_devices;
    }
}
