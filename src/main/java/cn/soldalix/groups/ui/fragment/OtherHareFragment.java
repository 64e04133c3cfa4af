/*
 * Shows whether a card reader is bound, based on the device JSON stored in AppPrefs under
 * "FW_ble_card_reader" for the current user. Tapping the row opens device search when nothing is
 * bound, or the NfcBandFragment screen titled with the device name when one is. Either screen is
 * started with request code 36866, and a successful result reloads the stored device and refreshes
 * the status text.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;

/**
 * 其他硬件
 */
@FragmentName("OtherHareFragment")
public class OtherHareFragment extends TitleBarFragment {

    private TextView statusView;

    /**
     * A null value means unbound; onClick uses it to pick which screen to open.
     */
    private BLEDevice cardInfo;

    public static Intent createIntent(Context context) {
        return TitleBarFragment.newNormalIntent(context, OtherHareFragment.class);
    }

    private void bindCardInfo(String infoStr) {
        // An empty stored string means unbound. Otherwise it is parsed as a BLEDevice, and the
        // status text follows the same test.
        cardInfo = StringUtils.isEmpty(infoStr) ? null : GsonUtil.getGson().fromJson(infoStr, BLEDevice.class);
        statusView.setText(StringUtils.isEmpty(infoStr) ? R.string.ble_unbind : R.string.ble_binded);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String infoStr = AppPrefs.getBleDevice(getActivity(), "FW_ble_card_reader", getCurrentUserId());
        bindCardInfo(infoStr);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Only code 36866, the one onClick uses, triggers a reload from prefs.
            if (requestCode == 36866) {
                String infoStr = AppPrefs.getBleDevice(getActivity(), "FW_ble_card_reader", getCurrentUserId());
                bindCardInfo(infoStr);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.teacher_band:
                Intent intent;
                if (cardInfo == null) {
                    intent = NormalActivity.newBleDeviceSearchIntent(getActivity());
                } else {
                    String name = cardInfo.deviceName;
                    intent = NormalActivity.newIntentWithTitle(getActivity(), name, false, NfcBandFragment.class);
                }
                startActivityForResult(intent, 36866);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected int popFragment() {
        return R.layout.other_hare;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.other_hare);
        // statusView has to be set here, because onActivityCreated then calls bindCardInfo, which
        // writes to it.
        statusView = findClickableBarText(R.id.teacher_band, R.string.teacher_band);
    }
}
