/*
 * Summary page variant that reports on a date range given in its arguments. onCreate reads the
 * start date, end date and time type that loadData sends. It hides the principal and manager views
 * and loads no push settings.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;

import java.util.HashMap;
import java.util.Map;

@FragmentName("SummaryInnerFragment")
public class SummaryInnerFragment extends SummaryFragment {

    private String timeType;

    @Override
    protected void loadData() {
        // Message types 1049 and 1109 send the dates and timeType in a property map. Every other
        // type uses the direct call with the dates and an empty string.
        if ("1049".equals(messageType) || "1109".equals(messageType)) {
            Map<String, String> properties = new HashMap<>();
            properties.put("startDate", startDate);
            properties.put("endDate", endDate);
            properties.put("timeType", timeType);
            groupService.loadNewSummaryReportWithMap(getCurrentUserId(), messageType, groupNumber, false, properties,
                    new WeakRefResponseListener(this));

            return;
        }

        groupService.loadNewSummaryReport(getCurrentUserId(), messageType, groupNumber, startDate, endDate, "",
                new WeakRefResponseListener(this));
    }

    /**
     * Left empty, so no push setting is loaded for this page.
     */
    @Override
    protected void loadPushSetting(String infoType) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (principalLayout != null) {
            principalLayout.setVisibility(View.GONE);
        }

        if (managerItemView != null) {
            managerItemView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        startDate = arguments.getString("start_time");
        endDate = arguments.getString("end_time");
        // The time type is read from the "is_edit_class" argument.
        timeType = arguments.getString("is_edit_class");
    }
}
