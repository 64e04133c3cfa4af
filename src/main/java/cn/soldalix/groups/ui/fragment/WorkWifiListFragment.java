/*
 * Lists the work-attendance WiFi entries of one group and lets the user remove or add entries.
 * onCreate reads the group number from the arguments, and onActivityCreated loads the list; the
 * answer to request 8453 replaces the adapter data. Removing an entry posts a one-item delete
 * edit. The footer row opens WorkAddWifiFragment, and a RESULT_OK under request code 200 reloads
 * the list.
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
import cn.soldalix.groups.logic.AttendanceLogic;
import cn.soldalix.groups.logic.transport.data.AttendanceInnerEntinty;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;

import java.util.ArrayList;
import java.util.List;

/**
 * 打卡wifi列表
 */
@FragmentName("WorkWifiListFragment")
public class WorkWifiListFragment extends WifiListBaseFragment {
    /**
     * Read from the "group_number" argument in onCreate and sent with every list and edit request.
     */
    public String groupNumber;
    /**
     * Created in loadWifiList, so onWifiRemoved depends on the list having been loaded first,
     * which onActivityCreated does.
     */
    private AttendanceLogic wifiRequest;

    @Override
    public boolean hideCheckbox() {
        return true;
    }

    @Override
    public void onWifiRemoved(AttendanceInnerEntinty.WorkAttendanceWifi wifi) {
        super.onWifiRemoved(wifi);
        showLoadingRes(R.string.submitting_data);

        // The edit request carries only the removed entry's id with method "delete", not the whole
        // list.
        AttendanceInnerEntinty post = new AttendanceInnerEntinty();
        post.workAttendanceWifis = new ArrayList<>();
        AttendanceInnerEntinty.WorkAttendanceWifi postModel = new AttendanceInnerEntinty.WorkAttendanceWifi();
        postModel.id = wifi.id;
        postModel.method = "delete";
        post.workAttendanceWifis.add(postModel);

        wifiRequest.editWifiList(groupNumber, post, new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        int id = response.getRequestInfo().getRequestId();
        switch (id) {
            case 8453:
                dismissProgress();
                List<AttendanceInnerEntinty.WorkAttendanceWifi> data = ((AttendanceInnerEntinty) response.getData()).workAttendanceWifis;
                adapter.setNewData(data);
                break;
            // After an edit answer, progress is dismissed and control falls through to default, so
            // the base class also handles this response.
            case 8454:
                dismissProgress();
            default:
                super.handleResponse(response);
                break;
        }
    }

    public static final Intent newIntent(Context context, String groupId) {
        Intent i = TitleBarFragment.newNormalIntent(context, WorkWifiListFragment.class);
        i.putExtra("group_number", groupId);
        return i;
    }

    /**
     * Shows progress and builds a new AttendanceLogic on each call, so a reload replaces the
     * earlier instance.
     */
    private void loadWifiList() {

        showLoadingRes(R.string.loading_data);
        wifiRequest = new AttendanceLogic(getAppContext());
        wifiRequest.getWifiList(groupNumber, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        loadWifiList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result delivered after the fragment has been detached is ignored.
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 200:
                    loadWifiList();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item) {
            // Passes the current list to the add screen and waits for request code 200, which
            // onActivityResult answers with a reload.
            startActivityForResult(WorkAddWifiFragment.newIntent(getActivity(), ((ArrayList<AttendanceInnerEntinty.WorkAttendanceWifi>) adapter.getData()), groupNumber), 200);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupNumber = bundle.getString("group_number");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.wifi_work);

        // The add action is a footer row built from pref_item with its key text set to the add
        // string; its clicks come to onClick.
        View itemView = addFooter(R.layout.pref_item);
        TextView viewById = (TextView) itemView.findViewById(R.id.key);
        viewById.setText(R.string.add);
        itemView.setOnClickListener(this);
    }


    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

}
