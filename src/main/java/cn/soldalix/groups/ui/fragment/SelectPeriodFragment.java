/*
 * Lets the user pick an attendance period for one group and returns the picked item's value to the
 * caller as the "text" result. onCreate reads the arguments and closes the screen when there is no
 * group number. onActivityCreated first shows any cached period response, then asks
 * AttendanceLogic for a fresh list; a "name" argument selects which of its two requests is sent.
 * The reply comes back through a WeakRefResponseListener to handleResponse, which fills the list
 * on success.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AttendanceLogic;
import cn.soldalix.groups.logic.transport.data.AttendancePeriodResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.KeyValueAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("SelectPeriodFragment")
public class SelectPeriodFragment extends BaseListFragment<AttendancePeriodResp.PeriodItem> {

    private String groupNumber;
    private boolean hasName;
    private boolean fromVc;

    @Override
    protected int getTitleResId() {
        return R.string.work_time_type;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments or a group number the fragment closes itself, because both the cache
        // key and the request need the group number.
        if (arguments == null) {
            finishCurrent();
            return;
        }
        groupNumber = arguments.getString("group_number");
        if (StringUtils.isEmpty(groupNumber)) {
            finishCurrent();
            return;
        }
        // from_vc only switches on landscape orientation, window adjustment and skipping the notch
        // handling; when the key is absent it stays false.
        if (arguments.containsKey("from_vc")) {
            fromVc = arguments.getBoolean("from_vc", false);
        }
        // Only the presence of the key counts, not its value, so even a null "name" selects the
        // dormitory period request.
        hasName = arguments.containsKey("name");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final String userId = getCurrentUserId();
        String key = AttendanceLogic.buildPeriodFileKey(getCurrentUserId(), groupNumber);
        // The cached response is shown before the request goes out, so the list is not blank while
        // waiting; a null cache is ignored by showPeriods.
        AttendancePeriodResp infos = Utility.readCacheFile(getActivity(), userId, key, AttendancePeriodResp.class);
        showPeriods(infos);
        ensureHandler();
        if (hasName) {
            new AttendanceLogic(getActivity().getApplicationContext()).getAttendanceDormitoryPeriods(groupNumber, userId, new WeakRefResponseListener(this));
        } else {
            new AttendanceLogic(getActivity().getApplicationContext()).getPeriodInfos(userId, groupNumber, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fromVc) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            KeyboardUtils.adjustWindow(getActivity().getWindow());
        }
    }

    @Override
    protected boolean shouldAdjustNotch() {
        if (fromVc) return false;
        return super.shouldAdjustNotch();
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            int headerViewsCount = listView.getHeaderViewsCount();
            // Taps on list header rows are ignored; with one header, position 0 is the header and
            // position 1 is the first period.
            if ((position - headerViewsCount) < 0) {
                return;
            }
        }
        AttendancePeriodResp.PeriodItem info = (AttendancePeriodResp.PeriodItem) parent.getItemAtPosition(position);
        if (info == null) {
            return;
        }
        Intent data = new Intent();
        data.putExtra("text", info.getValue());
        setResultAndFinish(data);
    }

    private void showPeriods(AttendancePeriodResp resp) {
        if (resp == null) return;
        // Only code 1 counts as success, and a null or empty list returns early, so whatever was
        // shown before (for example the cached periods) stays in place instead of being cleared.
        if (resp.getCode() == 1) {
            List<AttendancePeriodResp.PeriodItem> periods = resp.getDatas();
            if (periods == null || periods.isEmpty()) return;
            KeyValueAdapter<AttendancePeriodResp.PeriodItem> adapter = getAdapter();
            adapter.setItems(periods);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected CharSequence getItemText(AttendancePeriodResp.PeriodItem data) {
        return data.getValue();
    }

    @Override
    protected void handleResponse(Response response) {
        // The reply can arrive after the fragment has been detached, and then the UI must not be
        // touched.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Both period request IDs are handled the same way; on failure a message is shown and the
        // current list is kept.
        if (requestId == 8450 || requestId == 8453) {
            AttendancePeriodResp resp = (AttendancePeriodResp) response.getData();
            if (resp != null && (resp.getCode() == 1)) {
                showPeriods(resp);
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }

        } else {
            super.handleResponse(response);
        }
    }
}
