/*
 * Lists a group's time-table rules and opens MonitoringOpenRuleEditFragment to add or change one.
 * onActivityCreated computes ruleKey with Utility.getMediaTitle for the current user and group,
 * and an empty key means nothing is loaded. loadData asks MonitoringLogic for the rules, and the
 * reply with request id 5376 replaces the list. The footer row opens an empty editor, and a list
 * row opens the editor with that rule as JSON, both with request code 1. An OK result that carries
 * data reloads the list.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MonitoringLogic;
import cn.soldalix.groups.logic.transport.data.PlaceResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.List;

@FragmentName("MonitoringOpenFragment")
public class MonitoringOpenFragment extends BaseListFragment {

    @SimpleAutowire("group_name")
    String mGroupName;

    @SimpleAutowire("group_number")
    String mGroupNumber;

    String ruleKey;

    private MonitoringLogic ruleManager;

    /**
     * Created once, on first use, with the application context and reused for every load.
     */
    private MonitoringLogic getRuleManager() {
        if (ruleManager == null) {
            ruleManager = new MonitoringLogic(getActivity().getApplicationContext());
        }
        return ruleManager;
    }

    /**
     * 获取远程数据
     */
    private void loadData() {
        // The reply comes back through onResponse as request id 5376.
        getRuleManager().getTimeTable(ruleKey, getWeakListener());
    }

    public static Intent newIntent(Context context, String groupName, String groupNumber) {
        Intent intent = newNormalIntent(context, MonitoringOpenFragment.class);
        ArgumentInjector.injectIntent(intent, MonitoringOpenFragment.class, groupName, groupNumber);
        return intent;
    }

    @Override
    protected boolean hasSubTitle() {
        return true;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_a;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, Object it) {
        super.convertItem(holder, it);
        PlaceResp.TimeTable item = (PlaceResp.TimeTable) it;
        holder.setText(R.id.key, StringUtils.nullToEmpty(item.getTitle()));

        List<PlaceResp.WeekSelect> weekSelects = item.getWeeks();

        boolean isAllSelect = true;
        // Only an explicit false clears isAllSelect; a null flag counts as selected.
        for (PlaceResp.WeekSelect weekSelect : weekSelects) {
            //未选定
            if (weekSelect.getSelected() != null && !weekSelect.getSelected()) {
                isAllSelect = false;
                break;
            }
        }
        StringBuilder sb = new StringBuilder();
        if (isAllSelect) {
            // With every day selected the range is written as first day 到 last day, for example
            // "Mon到Sun".
            sb.append(weekSelects.get(0).getWeekName())
                    .append("到")
                    .append(weekSelects.get(weekSelects.size() - 1).getWeekName());
        } else {
            for (PlaceResp.WeekSelect weekSelect : weekSelects) {
                // Otherwise only days flagged true are joined with "、" and the trailing separator
                // is removed; for example Mon true, Tue false, Wed true gives "Mon、Wed".
                if (weekSelect.getSelected() == null || !weekSelect.getSelected()) continue;
                sb.append(weekSelect.getWeekName()).append("、");
            }
            if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
        }

        // The time range is added straight after the days with no separator, for example
        // "Mon、Wed08:00~12:00".
        sb.append(item.getStartTime()).append("~").append(item.getEndTime());
        holder.setText(R.id.value, sb.toString());
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Only request id 5376, the rule list from loadData, is handled here.
        if (requestId != 5376) {
            super.onResponse(response);
            return;
        }
        PlaceResp resp = (PlaceResp) response.getData();
        if (resp != null && resp.getCode() == 1) {
            List<PlaceResp.TimeTable> timeTables = resp.getTimeTables();
            // Replaces all rows; on failure the current rows stay and handleError reports the
            // error.
            getAdapter().setNewData(timeTables);
        } else {
            handleError(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty key skips loading and leaves the list empty.
        ruleKey = Utility.getMediaTitle(getActivity(), getCurrentUserId(), mGroupNumber);
        if (StringUtils.isEmpty(ruleKey)) return;
        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list reloads only when the editor returns OK with a non-null data intent for request
        // 1.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1:
                    loadData();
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
        // R.id.item is the footer row added in onViewCreated.
        if (id == R.id.item) { //添加
            Intent intent = MonitoringOpenRuleEditFragment.createIntent(getActivity());
            startActivityForResult(intent, 1);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        PlaceResp.TimeTable timeTable = (PlaceResp.TimeTable) adapter.getItem(position);
        // The editor gets the tapped rule as its JSON form.
        String rule = timeTable.toJson();
        Intent intent = MonitoringOpenRuleEditFragment.createIntentWithRule(getActivity(), rule);
        startActivityForResult(intent, 1);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.monitoring_open);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(mGroupName));
        // Adds the footer row that opens the editor for a new rule and labels it with
        // monitoring_open_role.
        View footer = addFooter(R.layout.pref_item);
        footer.findViewById(R.id.item).setOnClickListener(this);
        UIAction.bindRightAlignedItem(footer, R.id.item, R.string.monitoring_open_role);
    }
}
