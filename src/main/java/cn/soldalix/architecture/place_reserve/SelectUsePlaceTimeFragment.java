/*
 * Lets the user pick one or more time periods for a place type and date, shows how many places are
 * free across the picks, and returns the result as JSON. The injected json argument can restore an
 * earlier TimeSlot and its selectTimes, and the period list comes from
 * PlaceReserveManager.getTimeList. Each tap toggles a period in selectedTimes and re-queries
 * getPlaceListInTimeRange with all selected ids. onResponse handles both replies: one fills the
 * list, the other replaces periodInfo and the header. The confirm button returns periodInfo with
 * its selectTimes set to the current picks.
 */
package cn.soldalix.architecture.place_reserve;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PlaceReserveManager;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.PlaceScheduleResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckableLinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 预约时间段
 */
@FragmentName("SelectUsePlaceTimeFragment")
public class SelectUsePlaceTimeFragment extends BaseListFragment<PlaceScheduleResp.TimeSlot> {

    /**
     * newIntent injects these in the order json, type, endDate, time. json may hold an earlier
     * TimeSlot to restore, mType and mDate become query parameters, and mTime is shown as the
     * subtitle.
     */
    @SimpleAutowire("text")
    String json;
    @SimpleAutowire("placeId")
    String mType;
    @SimpleAutowire("endDate")
    String mDate;
    @SimpleAutowire("time")
    String mTime;

    /**
     * This map is shared by the initial time query and every place query, so the timeIds entry is
     * added to the same map and overwritten on each tap.
     */
    private Map<String, String> queryParams;
    private PlaceReserveManager loader;
    private TextView periodView;
    private PlaceScheduleResp.TimeSlot periodInfo;
    /**
     * selectedCount mirrors periodInfo.count, the free-place count for the current picks. A value
     * of zero blocks confirming.
     */
    private int selectedCount;
    /**
     * Keyed by periodId, so both a row's checked state and toggling are map lookups. It is built
     * lazily when nothing was restored.
     */
    private Map<Integer, PlaceScheduleResp.TimeSlot> selectedTimes;

    private void showPeriodInfo() {
        // Writes the header as the period text followed by the formatted free count, and copies
        // that count into selectedCount. periodInfo must be non-null here.
        String playTime = periodInfo.period;
        String idleCount = getString(R.string.idle_place_fmt, periodInfo.count);
        selectedCount = periodInfo.count;
        periodView.setText(playTime + " " + idleCount);
    }

    public static Intent newIntent(Context context, String json, String type, String endDate, String time) {
        Intent intent = NormalActivityIntents.createIntent(context, SelectUsePlaceTimeFragment.class);
        ArgumentInjector.injectIntent(intent, SelectUsePlaceTimeFragment.class, json, type, endDate, time);
        return intent;
    }

    @Override
    protected boolean hasSubTitle() {
        return true;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_with_check;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, PlaceScheduleResp.TimeSlot timeSlot) {
        super.convertItem(holder, timeSlot);
        holder.setText(R.id.key, getString(R.string.dom_add_per_fmt, timeSlot.start, timeSlot.end));
        holder.setText(R.id.value, getString(R.string.idle_place_fmt, timeSlot.count));
        CheckableLinearLayout checkableLinearLayout = (CheckableLinearLayout) holder.getView(R.id.group);
        checkableLinearLayout.setCheckableChild((Checkable) holder.getView(R.id.checkbox));
        // The checkbox reflects membership in selectedTimes, so notifyDataSetChanged after a
        // toggle redraws every row's state.
        boolean selected = selectedTimes != null && selectedTimes.containsKey(timeSlot.periodId);
        checkableLinearLayout.setChecked(selected);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.work_time_type);
        setSubTitleText(mTime);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        // A header row above the list serves as periodView, centred and enlarged, and holds the
        // free-place summary.
        View v = addHeader(R.layout.list_section_item);
        v.setBackgroundResource(R.drawable.bg_pref_item_divider_pressed);
        periodView = (TextView) v.findViewById(R.id.section_title);
        periodView.setGravity(Gravity.CENTER);
        float size = getResources().getDimension(R.dimen.ts_26);
        periodView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The earlier selection is restored before the load starts, so rows drawn later come up
        // already checked.
        if (StringUtils.isNotEmpty(json)) {
            periodInfo = GsonUtil.getGson().fromJson(json, PlaceScheduleResp.TimeSlot.class);
            if (periodInfo != null) {
                showPeriodInfo();
                selectedTimes = new HashMap<>();
                List<PlaceScheduleResp.TimeSlot> times = periodInfo.selectTimes;
                for (PlaceScheduleResp.TimeSlot timeSlot : times) {
                    selectedTimes.put(timeSlot.periodId, timeSlot);
                }
            }
        }
        queryParams = new HashMap<>();
        queryParams.put("groupId", GroupSessionFacade.getGroupNumber());
        queryParams.put("type", mType);
        queryParams.put("date", mDate);

        loader = new PlaceReserveManager(getAppContext());
        loader.getTimeList(queryParams, getWeakListener());
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // This reply fills the list with every period for the type and date.
            case 10765: {
                dismissProgress();
                List<PlaceScheduleResp.TimeSlot> datas = ((PlaceScheduleResp) response.getData()).datas;
                this.adapter.setNewData(datas);
                break;
            }
            case 10766: { // 获取空闲的场馆信息
                dismissProgress();
                List<PlaceScheduleResp.TimeSlot> datas = ((PlaceScheduleResp) response.getData()).datas;
                // An empty result clears the header and selectedCount, then returns early.
                if (Utility.isEmpty(datas)) {
                    periodView.setText("");
                    selectedCount = 0;
                    return;
                }
                // Only the first entry is used, and its period and count become the header and
                // selectedCount.
                periodInfo = datas.get(0);
                showPeriodInfo();
                break;
            }
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        PlaceScheduleResp.TimeSlot timeSlot = (PlaceScheduleResp.TimeSlot) adapter.getItem(position);
        if (selectedTimes == null) {
            selectedTimes = new HashMap<>();
        }
        // Tapping toggles the row: an unselected period is added and a selected one is removed.
        if (!selectedTimes.containsKey(timeSlot.periodId)) {
            selectedTimes.put(timeSlot.periodId, timeSlot);
        } else {
            selectedTimes.remove(timeSlot.periodId);
        }
        // Removing the last pick clears the header and the count locally instead of sending a
        // query.
        if (selectedTimes.isEmpty()) {
            periodView.setText("");
            selectedCount = 0;
        } else {
            showProgress(R.string.please_wait);
            StringBuilder sb = new StringBuilder();
            Set<Integer> set = selectedTimes.keySet();
            // Ids are joined with underscores in HashMap iteration order; for example, picks 3 and
            // 5 give "3_5". deleteCharAt drops the trailing separator, which works because this
            // branch always has at least one id.
            for (Integer id : set) {
                sb.append(id).append("_");
            }
            sb.deleteCharAt(sb.length() - 1);
            String timeIds = sb.toString();
            queryParams.put("timeIds", timeIds);
            loader.getPlaceListInTimeRange(queryParams, getWeakListener());
        }
        this.adapter.notifyDataSetChanged();
    }

    @Override
    protected void onRightImageClicked(View v, int position) {
        super.onRightImageClicked(v, position);
        // Confirming needs a nonzero free count and a periodInfo. selectTimes is rebuilt from the
        // current picks, so periods toggled off since a restore are dropped.
        if (NullSafe.intOrZero(selectedCount) == 0 || periodInfo == null) {
            showShortToast(R.string.able_to_use_place_hint);
            return;
        }
        periodInfo.selectTimes = new ArrayList<>(selectedTimes.values());
        setResultText(GsonUtil.getGson().toJson(periodInfo));
    }
}
