/*
 * Evaluation report table with tab switching, built on TabSwitchTableFragment. showApprovePopup
 * assembles request parameters from the arguments and the date range. requestSummaryReport adds
 * the user and loads the data, and buildParams later adds the selected tab's queryType to the same
 * map. When messageType is "1186", hideFooter is true, and this turns off the tabs, the history
 * request, the push setting and the fallback type, and uses a short table.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ReportQuery;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FragmentName("EvaluationMultiTabFragment")
public class EvaluationMultiTabFragment extends TabSwitchTableFragment {
    //添加参数返回给报表获取数据
    private HashMap<String, String> queryParams;

    //是否显示tag
    public Boolean showTabs = true;
    public Boolean keepFocus = true;
    private String timeType;//时间类型
    private String queryType;
    private String noTempletReport;//报表标识


    /**
     * Relies on queryParams having been built by showApprovePopup, which requestSummaryReport
     * calls; before that the map is null. The tab's queryType overrides the one taken from the
     * arguments.
     */
    @Override
    public Map<String, String> buildParams(ReportQuery query) {
        if (!StringUtils.isEmpty(query.queryType) && !hideFooter()) {
            queryParams.put("queryType", query.queryType);

        }
        return queryParams;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            timeType = b.getString("timeType");
            queryType = b.getString("queryType");
            noTempletReport = b.getString("noTempletReport");
        }
        if (hideFooter()) {
            showPushSet = false;
            isShortTable = true;
        }
    }

    @Override
    public void requestSummaryReport(String id, String n, String r, boolean showCheckBox) {
        // The userId argument takes priority; the id passed in is used only when that argument is
        // empty.
        String userId = getArguments().getString("userId");
        Map<String, String> params = showApprovePopup();
        if (!StringUtils.isEmpty(userId)) {
            params.put("userId", userId);
        } else {
            params.put("userId", id);
        }
        loadData(id, n, r, showCheckBox, params);
    }

    @Override
    protected List<ReportQuery> maxColumnCount(List<ReportQuery> subType) {
        List<ReportQuery> queryTypes = null;
        // Appends two tabs to the given list itself. The first is selected with queryType "2" and
        // the second has "1", at positions 0 and 1. When tabs are off, the method returns null.
        if (showTabs && !hideFooter()) {
            queryTypes = subType;
            String[] array = {getString(R.string.publish_group_evaluate_remark_class), getString(R.string.group_members_teacher)};
            int index = 0;
            for (String a : array) {
                ReportQuery query = new ReportQuery();
                if (index == 0) {
                    query.isSelect = true;
                    query.queryType = "2";
                } else {
                    query.queryType = "1";
                }
                query.data = a;
                query.postion = index++;

                queryTypes.add(query);
            }
        }
        return queryTypes;
    }

    protected Map<String, String> showApprovePopup() {
        // A new map is built on each call, so parameters from an earlier request never carry over.
        queryParams = new HashMap<>();
        if (!StringUtils.isEmpty("2")) {
            queryParams.put("reportType", "2");
        }
        if (!StringUtils.isEmpty(startDate)) {
            queryParams.put("startDate", startDate);
        }
        if (!StringUtils.isEmpty(endDate)) {
            queryParams.put("endDate", endDate);
        }
        if ("2".equals(queryParams.get("reportType"))) {
            // queryType falls back to "4" only when the argument is absent; an empty string is
            // kept as it is.
            queryParams.put("queryType", queryType == null ? "4" : queryType);
        }
        if (!StringUtils.isEmpty(timeType)) {
            queryParams.put("timeType", timeType);
        }
        if (!StringUtils.isEmpty(noTempletReport)) {
            queryParams.put("noTempletReport", noTempletReport);
        }
        return queryParams;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The keyboard is hidden only when keepFocus is false.
        if (!keepFocus)
            KeyboardUtils.hideKeyboard(getActivity(), getView());

        loadPushSetting(getCurrentUserId());
    }

    @Override
    protected void requestHistory(String type) {
        if (hideFooter())
            return;
        super.requestHistory(type);
    }

    protected boolean hideFooter() {
        // Only messageType "1186" switches this mode on.
        if ("1186".equals(messageType)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean isEmptyFallbackType() {
        if (hideFooter())
            return false;
        return super.isEmptyFallbackType();
    }
}
