/*
 * Reuses the class-work publishing screen to take attendance for one dormitory place.
 * showHideTipDialog requests the dormitory attendance periods. When they arrive, the first period
 * becomes selectedItem2, is shown in valueText, and triggers loadAttendanceList, which requests
 * the student list for dormitoryId under that period's type. Tapping the item row opens a
 * selection screen instead, and its parsed PeriodItem replaces selectedItem2 and reloads the list.
 * Single-selected records are stamped with this place id, and category selection is turned off.
 */
package cn.soldalix.architecture.dormitory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.AttendancePeriodResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.region.model.HealthRecord;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.PublishClassWorkMessageFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ArgumentInjector;

import com.soldalix.SimpleAutowire;

import java.util.List;

@FragmentName("DormitoryAttendanceFragment")
public class DormitoryAttendanceFragment extends PublishClassWorkMessageFragment {

    /**
     * Also assigned directly from the "placeId" argument in onCreate.
     */
    @SimpleAutowire("placeId")
    Integer dormitoryId;

    @SimpleAutowire("area_name")
    String name;

    /**
     * The arguments are injected in the order cId, schoolId, placeId, placeName, placeFloorName.
     */
    public static Intent newIntent(Context context, Integer cId, Integer schoolId, Integer placeId,
                                   String placeName, String placeFloorName) {
        Intent intent = NormalActivity.newIntent(context, DormitoryAttendanceFragment.class);
        ArgumentInjector.injectIntent(intent, DormitoryAttendanceFragment.class, cId, schoolId, placeId,
                placeName, placeFloorName);
        return intent;
    }

    @Override
    protected void loadAttendanceList() {
        if (selectedItem2 == null) {
            return;
        }
        ensureHandler();
        classWorkRequester.getAttendanceDormitoryStudentList(String.valueOf(dormitoryId), selectedItem2.getType(), new WeakRefResponseListener(this));
    }

    @Override
    protected String showEmptyTip() {
        return "3";
    }

    @Override
    protected void showHideTipDialog() {
        // Instead of showing a dialog, this override starts the period request handled under id
        // 8453.
        ensureHandler();
        classWorkRequester.getAttendanceDormitoryPeriods(GroupSessionFacade.getGroupNumber(),
                getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    protected void onSingleSelected(HealthRecord healthRecord) {
        super.onSingleSelected(healthRecord);
        // Runs after the parent has handled the selection, then tags the record with this
        // dormitory place.
        healthRecord.placeId = dormitoryId;
    }

    @Override
    protected void handleResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            case 8454:
                // Group data is handed to the parent's handleGroupResp unchanged.
                handleGroupResp((GroupResp) response.getData());
                break;
            case 8453: {
                // An empty period list, or a null first entry, leaves the current period and list
                // as they are. Otherwise the first period is shown and its students are loaded.
                AttendancePeriodResp attendancePeriodResp = (AttendancePeriodResp) response.getData();
                List<AttendancePeriodResp.PeriodItem> periods = attendancePeriodResp.getDatas();
                if (Utility.isEmpty(periods)) {
                    return;
                }
                selectedItem2 = periods.get(0);
                if (selectedItem2 == null) {
                    return;
                }
                valueText.setText(selectedItem2.getValue());
                loadAttendanceList();
            }
            break;
            case 8455: {
                // Hides progress and closes the screen.
                dismissProgress();
                finishCurrent();
            }
            break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    protected boolean isCategorySelectable(CategoryResp.Category category) {
        // Returns false for every category, so none can be chosen here.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Only the item row is intercepted; every other view goes to the parent's handling.
        if (v.getId() == R.id.item) {
            Intent intent = NormalActivity.newSelectIntent(getActivity(), GroupSessionFacade.getGroupNumber());
            intent.putExtra("name", 12292);
            startActivityWithCallback(intent, 12292, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    String result = data.getStringExtra("text");
                    // An empty result, or one PeriodItem.parse cannot read, keeps the current
                    // period.
                    if (StringUtil.isEmpty(result)) {
                        return;
                    }
                    AttendancePeriodResp.PeriodItem item = AttendancePeriodResp.PeriodItem.parse(result);
                    if (item == null) {
                        return;
                    }
                    // valueText shows an empty string rather than null when the period has no
                    // value.
                    valueText.setText(StringUtil.emptyIfNull(item.getValue()));

                    selectedItem2 = item;
                    loadAttendanceList();
                }
            });
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        Integer cid = args.getInt("appCategoryId");
        Integer schoolId = args.getInt("school_id");
        // getInt returns 0 for a missing key, so dormitoryId is never null after onCreate.
        dormitoryId = args.getInt("placeId");
        String name = args.getString("place_name");
        // name is taken from "area_name" and later shown as the subtitle.
        this.name = args.getString("area_name");

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The group identity comes from the current session rather than from arguments, and
        // messageType is fixed for this screen.
        groupId = GroupSessionFacade.getGroupId();
        groupName = GroupSessionFacade.getGroupName();
        groupNumber = GroupSessionFacade.getGroupNumber();
        messageType = "128401";
        UIAction.setTitleRes(this, R.string.pub_dor_title);
        UIAction.setSubTitleText(this, StringUtil.emptyIfNull(name));
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }
}
