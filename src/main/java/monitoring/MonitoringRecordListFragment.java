/*
 * Lists monitoring recordings for one school. newIntent stores the school id in the launching
 * intent, onCreate reads it back, and loadData requests the footage list with the school, group
 * and device ids. The reply reaches handleResponse, where the matching response's recordings
 * become the list rows, while other responses go to the parent's handling.
 */
package monitoring;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.VisionService;
import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

@FragmentName("MonitoringRecordListFragment")
public class MonitoringRecordListFragment extends MonitoringListFragment {

    public String schoolId;

    public String deviceId;

    public String groupId;


    public static final Intent newIntent(Context context, String schoolId) {
        Intent intent = TitleBarFragment.newNormalIntent(context, MonitoringRecordListFragment.class);
        intent.putExtra("school_id", schoolId);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Reads the same "school_id" key that newIntent writes, so the id is only present when the
        // fragment is opened through that intent.
        schoolId = getActivity().getIntent().getStringExtra("school_id");
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void loadData() {
        showLoadingRes(R.string.loading_data);
        new VisionService(getAppContext()).loadMonitoringFootageList(schoolId, groupId, deviceId, new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(Response response) {
        final long requestId = response.getRequestInfo().getRequestId();
        // Only request id 65544 is treated as the footage-list reply; any other id is passed to
        // the superclass unchanged.
        if (requestId != 65544) {
            super.handleResponse(response);
        } else {
            dismissProgress();
            EvroVexResp data = (EvroVexResp) response.getData();
            List<EvroVexResp.Recording> recordings = data.recordings;
            List<MonitoringItem> monitoringItems = new ArrayList<>();
            // Recordings can be added to a MonitoringItem list because Recording is a
            // MonitoringItem subtype.
            monitoringItems.addAll(recordings);
            setItems(monitoringItems);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If groupId is "7", the toast reads "7 " followed by the monitoring_video string;
        // otherwise it shows only that string.
        showShortToast(StringUtils.isNotEmpty(groupId)?(groupId + " " + getString(R.string.monitoring_video)):getString(R.string.monitoring_video));
    }
}
