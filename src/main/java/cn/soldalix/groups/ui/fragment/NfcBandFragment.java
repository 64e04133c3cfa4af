/*
 * Shows a BLE card reader stored for the current user and lets the user disconnect it.
 * onActivityCreated drops any live connection, reads the device saved under the same prefix that
 * getFilterPrefix returns, and enqueues it with the base class. Tapping the BLE row opens a
 * picker. Its disconnect choice saves the device with a true flag, disconnects, stops BLEServices
 * and finishes with an empty result.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.services.BLEServices;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.BleManager;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.hardware.band.BaseBLEHandlerFragment;

@FragmentName("NFCBandFragment")
public class NfcBandFragment extends BaseBLEHandlerFragment {

    /**
     * Built on the first tap on the BLE row, reused afterwards, and dismissed in onDestroyView.
     */
    private OptionPicker actionDialog;
    /**
     * Stays null when no device was stored.
     */
    private BLEDevice cardReaderInfo;
    private TextView stateView;

    @Override
    protected int popFragment() {
        return R.layout.wrist_band;
    }

    @Override
    protected void initViews(View view) {
        // category_name from the arguments labels the BLE row.
        Bundle args = getArguments();
        String categoryName = args.getString("category_name");
        TextView nameView = (TextView) view.findViewById(R.id.name);
        nameView.setText(categoryName);

        view.findViewById(R.id.ble_item).setOnClickListener(this);
        stateView = (TextView) view.findViewById(R.id.state);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setStatusView(stateView);

        // 清除已经连接的蓝牙
        BleManager.getInstance().disconnect();
        // The stored value is a BLEDevice as JSON. When it is empty, nothing is enqueued.
        String bleItem = AppPrefs.getBleDevice(getActivity(), "FW_ble_card_reader", getCurrentUserId());
        if (!StringUtils.isEmptyText(bleItem)) {
            cardReaderInfo = GsonUtil.getGson().fromJson(bleItem, BLEDevice.class);
            enqueueDevice(cardReaderInfo);
        }
    }

    @Override
    public String getFilterPrefix() {
        return "FW_ble_card_reader";
    }

    @Override
    public void onBleItemClick() {
        if (actionDialog == null) {
            actionDialog = new OptionPicker(getActivity());
            actionDialog.addItem(2, R.string.ble_disconn_title);
            // The -1 cancel choice has no case in the listener, so picking it changes nothing.
            actionDialog.addItem(-1, R.string.cancel);
            actionDialog.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
                    switch (item.getId()) {
                        case 2: {
                            // The device is saved first. Then the connection is dropped and the
                            // service stopped before the screen closes.
                            AppPrefs.setBleDevice(getActivity(), cardReaderInfo, getCurrentUserId(), true);
                            BleManager.getInstance().disconnect();
                            getActivity().stopService(new Intent(getActivity(), BLEServices.class));
                            setResultAndFinish(new Intent());
                            break;
                        }
                    }
                }
            });
        }
        actionDialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the picker so it does not stay open after the view is gone.
        if (actionDialog != null) {
            actionDialog.dismiss();
        }
    }

    @Override
    public boolean autoScanEnabled() {
        return false;
    }
}
