/*
 * Shows the usage summary for a date range passed in the arguments. Data loads only when both the
 * start and end dates are given, and the manager and principal views are hidden when either date
 * is set.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("UsageSummaryInnerFragment")
public class UsageSummaryInnerFragment extends UsageSummaryFragment{

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The "start_time" and "end_time" arguments fill the base class's date fields.
        startDate = bundle.getString("start_time");
        endDate = bundle.getString("end_time");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Either date alone is enough to hide these views, although loadData needs both dates.
        if (!TextUtils.isEmpty(startDate) || !TextUtils.isEmpty(endDate)) {
            if (managerItemView != null)
                managerItemView.setVisibility(View.GONE);
            if (principalLayout != null)
                principalLayout.setVisibility(View.GONE);
            if (principalLayout != null)
                principalLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void loadData() {
        // With one date or none, nothing is requested, so no report is loaded.
        if (!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)) {
            getSummaryLogic().loadUsageSummaryReportByDate(groupNumber, startDate, endDate,
                    new WeakRefResponseListener(this));
        }
    }

}
