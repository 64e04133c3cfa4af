/*
 * Settings screen that adds a Wi-Fi row; tapping it turns on Wi-Fi and opens the work Wi-Fi list
 * for the group. newIntent packs the message type, group type and group number as extras, and
 * groupNumber is used when the list opens.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.SettingFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;

@FragmentName("WorkSettingFragment")
public class WorkSettingFragment extends SettingFragment {

    /**
     * Extras use the keys "message_type", "group_type" and "group_number".
     */
    public static final Intent newIntent(Context context, String messageType, String groupType, String groupNumber) {
        return NormalActivityIntents.createIntent(context, WorkSettingFragment.class).
                putExtra("message_type", messageType).
                putExtra("group_type", groupType).
                putExtra("group_number", groupNumber);
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        if(id == R.id.wifi_setting){
            // Wi-Fi is switched on through the application context before the list opens; the
            // boolean result of setWifiEnabled is not checked.
            WifiManager wifiManager = (WifiManager) getAppContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(true); // true 表示打开Wi-Fi, false表示关闭Wi-Fi
            startActivity(WorkWifiListFragment.newIntent(getActivity(), groupNumber));
        }else{
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The row's id is wifi_setting, the id onClick matches; other ids go to the base class.
        addTextItem(R.id.wifi_setting,R.string.wifi_work,this);
    }


}
