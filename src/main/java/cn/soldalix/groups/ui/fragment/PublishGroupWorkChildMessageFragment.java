/*
 * Turns the commuter publishing screen into one for attendance sign-in and sign-out over Wi-Fi.
 * After the activity is created it asks for the group's allowed Wi-Fi list, and handleResponse for
 * request 8453 stores it, shows the Wi-Fi sections, and registers a connectivity receiver once.
 * refreshSignState, run then and on each connectivity change, shows the sign-in/sign-out row only
 * when the device is on Wi-Fi whose BSSID matches a listed address, and otherwise clears the
 * choice. Picking sign in or out sets category "8", which makes attachPosition send the matched
 * Wi-Fi name as the message position. The receiver is removed in onDestroyView.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AttendanceLogic;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.AttendanceInnerEntinty;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.Position;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 *         发布指定考勤消息
 */
@FragmentName("PublishGroupWorkChildMessageFragment")
public class PublishGroupWorkChildMessageFragment extends PublishCommuterFragment {

    private View wifiTip;
    private View positionTip;
    /**
     * Compared with selectedOptionId using equals, so the checkbox matching the chosen option is
     * ticked.
     */
    public static Integer SIGN_IN_TYPE = 1;
    public static Integer SIGN_OUT_TYPE = 2;
    private View notConnectView;
    @Override
    protected int getTitleRes() {
        return R.string.publish_work_child_title;
    }

    @Override
    protected int getTypeTitleRes() {
        return R.string.work_child_type;
    }

    @Override
    protected int finishActivity() {
        return R.string.work_position;
    }

    @Override
    protected int getRecordTitleRes() {
        return R.string.today_work_record;
    }

    @Override
    protected ActivityData buildSignRequest(String actualTime, String attendanceName, String attendanceType, String attendanceTypeName) {
        ActivityData ac = new ActivityData();
        ac.setAttendanceTypeName(attendanceName);
        ac.setAttendanceType(actualTime);
        ac.setActionType(attendanceType);
        ac.setActionTypeName(attendanceTypeName);
        return ac;
    }

    /**
     * With category "8" the position is a single entry named after the text in addressView, which
     * isInWifiRange fills with the matched Wi-Fi name. Other categories use the base behaviour.
     */
    @Override
    protected void attachPosition(Message message) {
        if("8".equalsIgnoreCase(categoryValue)) {
            List<Position> positions = new ArrayList<Position>();
            Position position = new Position();
            position.setName(addressView.getText().toString());
            positions.add(position);
            message.setPositions(positions);
        } else {
            super.attachPosition(message);
        }
    }
    private NetworkConnectChangedReceiver receiver;

    private TextView addressView;
    /**
     * Only the user and group are sent; actualTime is not used by this request.
     */
    @Override
    protected void loadSignList(String userId, long actualTime, String groupId) {
        new AttendanceLogic(getActivity()).getAttendanceType(userId, groupId, new WeakRefResponseListener(this));
    }

    private List<AttendanceInnerEntinty.WorkAttendanceWifi> wifiList;
    private CheckBox signInCheck;
    private CheckBox signOutCheck;
    private View clockLayout;
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 8453) {
            super.handleResponse(response);
        } else {
            AttendanceInnerEntinty attendance = (AttendanceInnerEntinty) response.getData();
            if (attendance == null || attendance.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            wifiList = attendance.workAttendanceWifis;
            if(Utility.isNotEmpty(wifiList)) {
                positionTip.setVisibility(View.VISIBLE);
                wifiTip.setVisibility(View.VISIBLE);
                refreshSignState();

                // The null check keeps the receiver from being registered twice when the list
                // arrives again.
                if(receiver == null) {
                    receiver = new NetworkConnectChangedReceiver();
                    final IntentFilter filter = new IntentFilter();
                    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                    getActivity().registerReceiver(receiver, filter);
                }
            }
        }
    }
    @Override
    protected String formatTitle(String name, String time) {
       return AttendanceLogic.buildTypeFileKey(name, time);
    }

    @Override
    protected void requestMessageDetail(String groupId, String repeatMessage) {
        AttendanceLogic info = new AttendanceLogic(getActivity());
        info.getCommuterRecord(groupId, repeatMessage, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new AttendanceLogic(getAppContext()).getWifiList(groupNumber, new WeakRefResponseListener(this));
    }

    public WifiInfo getWifiInfo() {
        WifiManager wifiManager = (WifiManager) getAppContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null) {
            return wifiManager.getConnectionInfo();
        }
        return null;
    }

    public boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns false when there is no connection info, no BSSID or no stored list. As a side effect
     * a match writes the Wi-Fi name into addressView.
     */
    public boolean isInWifiRange() {
        WifiInfo wifiInfo = getWifiInfo();
        if(wifiInfo == null) {
            return false;
        }
        String bssid = wifiInfo.getBSSID();
        if (StringUtils.isEmpty(bssid) || Utility.isEmpty(wifiList)) {
            return false;
        }

        String[] bssids = bssid.split(":");
        int len = bssids.length;
        for (AttendanceInnerEntinty.WorkAttendanceWifi workAttendanceWifi : wifiList) {
            String[] wifiAddrs = workAttendanceWifi.wifiAddr.split(":");
            // Entries whose address splits into a different number of parts than the current BSSID
            // are skipped.
            if(wifiAddrs.length != len) {
                continue;
            }
            // only the first five address parts are compared
            boolean in = true;
            for(int i=0;i<5;i++) {
                // Single-digit parts are zero-padded, and the compare ignores case. Example: BSSID
                // "aa:bb:0c:dd:ee:ff" matches stored "AA:BB:c:DD:EE:11" because "c" becomes "0c"
                // and the last part is not checked.
                if(wifiAddrs[i].length() == 1) {
                    wifiAddrs[i] = "0" + wifiAddrs[i];
                }
                if(!bssids[i].equalsIgnoreCase(wifiAddrs[i])) {
                    in = false;
                    break;
                }
            }
            if(in) {
                addressView.setText(StringUtils.nullToEmpty(workAttendanceWifi.wifiName));
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the chosen option and category, and unticks both boxes, so nothing can be sent as a
     * Wi-Fi sign after leaving range.
     */
    public void resetSignState() {
        selectedOptionId = null;
        categoryValue = null;
        signInCheck.setChecked(false);
        signOutCheck.setChecked(false);
    }

    private void refreshSignState() {
        // Both must hold. Connected Wi-Fi with an unknown BSSID still resets the choice, shows the
        // not-connected row, and hides the clock row.
        boolean wifiConnected = isWifiConnected();
        boolean inWifi = isInWifiRange();
        if(!wifiConnected || !inWifi) {
            resetSignState();
        }
        clockLayout.setVisibility(wifiConnected && inWifi ? View.VISIBLE : View.GONE);
        notConnectView.setVisibility(wifiConnected && inWifi ? View.GONE : View.VISIBLE);

    }

    public View.OnClickListener signClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            // Any view other than sign_in_item is treated as sign out; only the two sign rows use
            // this listener.
            if(viewId == R.id.sign_in_item) {
                selectSignType(SIGN_IN_TYPE, getString(R.string.sign_in_address_title));
            } else {
                selectSignType(SIGN_OUT_TYPE, getString(R.string.sign_out_address_title));
            }
        }
    };

    /**
     * selectedOptionId is set before setCategoryValue("8") so the override ticks the right
     * checkbox. Category counts are then cleared and the adapter refreshed.
     */
    public void selectSignType(int typeForSign, String title) {
        selectedOptionValue = title;
        selectedOptionId = typeForSign;
        categoryName = getString(R.string.wifi_work);
        setCategoryValue("8");
        if(Utility.isNotEmpty(categories)) {
            for (CategoryResp.Category category : categories) {
                category.setCount(null);
            }
            CategoryAdapter adapter = popFragment();
            adapter.setData(categories);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void prepareMessage(Message message) {
        // Category id and name are cleared, and the message type is fixed to "1".
        message.setCategoryId((Long)null);
        message.setCategoryName((String)null);
        message.setMsgType("1");
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // The not-connected row opens the system Wi-Fi picker; all other clicks go to the base
        // class.
        if(i == R.id.wifi_item) {
            Intent intent = new Intent();
            intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
            startActivity(intent);
            return;
        }
        super.onClick(v);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        wifiTip = view.findViewById(R.id.wifi_tip);
        UIAction.setSectionTitleRes(wifiTip, R.string.wifi_work);
        positionTip = view.findViewById(R.id.position_tip);
        UIAction.setSectionTitleRes(positionTip, R.string.position_work);

        // The wifi_item row is both the not-connected notice and the button that opens Wi-Fi
        // settings.
        notConnectView = view.findViewById(R.id.wifi_item);
        TextView textView = UIAction.bindRequiredValueItem(view, R.id.wifi_item, R.string.not_connect_wifi, this, false);
        textView.setText(R.string.immediately_connect);

        clockLayout = view.findViewById(R.id.wifi_clock_item);

        addressView = (TextView)clockLayout.findViewById(R.id.option);

        clockLayout.findViewById(R.id.sign_in_item).setOnClickListener(signClickListener);
        clockLayout.findViewById(R.id.sign_out_item).setOnClickListener(signClickListener);
        TextView temp =  (TextView)clockLayout.findViewById(R.id.sign_in);
        temp.setText(R.string.sign_in_address_title);
        temp =  (TextView)clockLayout.findViewById(R.id.sign_out);
        temp.setText(R.string.sign_out_address_title);

        // Both checkboxes ignore taps, so their state changes only through setCategoryValue and
        // resetSignState.
        signOutCheck = (CheckBox)clockLayout.findViewById(R.id.result_sign_out);
        signOutCheck.setClickable(false);
        signInCheck = (CheckBox)clockLayout.findViewById(R.id.result_sign_in);
        signInCheck.setClickable(false);
    }

    @Override
    public void setCategoryValue(String value) {
        super.setCategoryValue(value);

        // A box is ticked only when the category is "8" and its type is the chosen option; any
        // other category unticks both.
        boolean viewFlag = "8".equals(value);
        signInCheck.setChecked(viewFlag && SIGN_IN_TYPE.equals(selectedOptionId));
        signOutCheck.setChecked(viewFlag && SIGN_OUT_TYPE.equals(selectedOptionId));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering with the same activity and clearing the field lets a later list response
        // register a new receiver.
        if(receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Inner class so each connectivity broadcast can rerun the enclosing fragment's
     * refreshSignState.
     */
    public class NetworkConnectChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                refreshSignState();
            }
        }
    }
}
