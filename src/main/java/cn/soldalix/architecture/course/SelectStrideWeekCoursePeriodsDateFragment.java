/*
 * Lists the course periods available from a start date for a cross-week course change, and hands
 * the chosen one to SelectStrideWeekCourseFragment. onCreate reads the group identity, the
 * original cell, the start date and an extra value from the arguments. onActivityCreated then
 * requests the periods, and onResponse fills the list when request 15875 answers. Tapping a period
 * opens the course picker with request code 100. An OK result from the picker is passed unchanged
 * to this screen's own caller, so the selected cell travels two screens up.
 */
package cn.soldalix.architecture.course;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TimeTableManager;
import cn.soldalix.groups.logic.transport.data.CourseTablePeriodResp;
import cn.soldalix.groups.logic.transport.data.CourseTablePeriodResp.Data;
import cn.soldalix.groups.logic.transport.data.TableResp2;
import cn.soldalix.groups.logic.transport.data.TableResp2.TableContent.TableCell;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 周调课
 * <p>
 */
@FragmentName("SelectStrideWeekCoursePeriodsDateFragment")
public class SelectStrideWeekCoursePeriodsDateFragment extends SelectCoursePeriodsFragment {

    /**
     * Starts this screen for a result. The cell is sent as JSON, and "data" is later sent to the
     * server as the groupId parameter.
     */
    public static void startForResult(@NonNull Fragment f, int requestCode, ArrayList<Data> datas, String groupNumber, String groupId, String groupName, TableCell tableCell, String startDate, String data) {
        Intent intent = TitleBarFragment.newNormalIntent(f.getActivity(), SelectStrideWeekCoursePeriodsDateFragment.class);
        intent.putExtra("period_list", datas);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("json_string", tableCell.toJson());
        intent.putExtra("startDate",startDate);
        intent.putExtra("data",data);
        f.startActivityForResult(intent, requestCode);
    }

    public String groupId;

    public String groupNumber;

    public String groupName;

    public String startDate;

    /**
     * The originally selected cell, decoded in onCreate and encoded again as JSON on each item
     * click.
     */
    protected TableResp2.TableContent.TableCell jsonString;

    /**
     * The last period list received from the server; it is null until the first response.
     */
    private ArrayList<Data> periods2;

    /**
     * The value of the "data" extra, used as the groupId query parameter.
     */
    private String extraData;

    @Override
    public void convertItem(BaseRVHolderWrapper holderWrapper, Data data) {
        super.convertItem(holderWrapper, data);
        // On top of the default rendering, each row shows the period's count, or blank when the
        // count is null.
        holderWrapper.setText(R.id.value,StringUtils.nullToEmpty(data.count));
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Only the periods request is handled here; every other request id goes to the parent.
        if (requestId == 15875) {
            dismissProgress();
            showPeriods((CourseTablePeriodResp) response.getData());
        } else {
            super.onResponse(response);
        }
    }

    private void showPeriods(CourseTablePeriodResp resp2) {
        periods2 = resp2.datas;
        // A null or empty list leaves the adapter's current rows in place.
        if (Utility.isNotEmpty(periods2)) {
            adapter.setNewData(periods2);
        }
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ensureHandler();
        TimeTableManager timeTableManager = new TimeTableManager(getAppContext());
        showLoadingRes(R.string.loading_data);
        // Two parameters are sent: "sdate" from the startDate extra, and "groupId" from the "data"
        // extra rather than from the group_id field.
        HashMap<String, String> params = new HashMap<>(2);
        params.put("sdate", startDate);
        params.put("groupId", extraData);
        timeTableManager.getMediationCoursePeriods(params, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result can arrive after the fragment has been detached; in that case nothing is
        // forwarded.
        if (!isAdded()) {
            return;
        }

        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    // The picker's result intent, which holds the chosen cell as JSON, becomes
                    // this screen's result.
                    setResultAndFinish(data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        jsonString = TableResp2.TableContent.TableCell.fromJson(bundle.getString("json_string"));
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        startDate = bundle.getString("startDate");
        extraData = bundle.getString("data");
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Reads from this fragment's adapter field, not from the callback's adapter parameter,
        // which shadows the field's name.
        Data datePeriod = this.adapter.getData().get(position);
        // Type "1" and the period name go into the picker's extras; the period and the cell are
        // added next.
        Intent intent = SelectStrideWeekCourseFragment.createIntent(getActivity(), groupNumber, groupId, groupName, "1", datePeriod.name);
        intent.putExtra("select_course_period", datePeriod);
        intent.putExtra("json_string", jsonString.toJson());
        // Request code 100 is matched in onActivityResult.
        startActivityForResult(intent, 100);
    }

}
