/*
 * A contract search screen with four tabs, whose labels mapSearchType builds in position order.
 * Selecting a tab loads a detail table through SummaryLogic for that tab's record type and queries
 * messages of the matching message type, restarting at page one. unregisterReceivers sends the
 * first tab's queries with category 1 and a date range. The start comes from getCurrentYearStart
 * and the end from getLastYearEnd. The request object is shared, so fields set by one query stay
 * on it for the next.
 */
package cn.soldalix.architecture.crm.contract;

import android.view.View;

import cn.soldalix.architecture.crm.project.CrmProjectSearchFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ReportQuery;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.TimeFormatUtil;

import java.util.Date;
import java.util.List;

@FragmentName("SearchCrmContractFragment")
public class SearchCrmContractFragment extends CrmProjectSearchFragment {

    /**
     * Applied to the request only for tab 0.
     */
    private final Long defaultCategoryId = 1L;
    /**
     * Indexed by tab position, so its order must match the labels in mapSearchType and the cases
     * of the switch; positions outside 0 to 3 throw when indexed.
     */
    private String[] recordTypes = new String[]{"contractReceivableRecord", "contractRecord", "backpayRecord", "invoiceRecord"};


    @Override
    public void onItemClick6(View view, int position, List<ReportQuery> data) {
        adapter.setSelectedPosition(position);
        ReportQuery query = data.get(position);
        options.setTitle(query.data);
        request.setExtension("type");
        getCourseInfoStore();
        progressBar.setVisibility(View.VISIBLE);
        ensureHandler();
        request.setCategoryId((Long) null);
        switch (position) {
            // Tabs 0 and 1 use the same message type; they differ only in tab 0's category.
            case 0:
                request.setMsgType("106501");
                request.setType("106501");
                // Only tab 0 sets the category. The category is cleared before each tab
                // change, so tabs 1 to 3 query without it.
                request.setCategoryId(defaultCategoryId);
                break;

            case 1:
                request.setMsgType("106501");
                request.setType("106501");
                break;

            case 2://回款
                request.setMsgType("1081");
                request.setType("1081");
                break;

            case 3:
                request.setMsgType("1102");
                request.setType("1102");
                break;

            default:
                break;
        }
        SummaryLogic summaryLogic = new SummaryLogic(getActivity().getApplicationContext());
        // Picks the record type by the same position, so tab 2 loads "backpayRecord".
        summaryLogic.loadDetailTable(groupNumber, "1046", recordTypes[position], getCurrentUserId(), options.getParentId(), new WeakRefResponseListener(this));
        // Resets paging so the new tab's results start from the first page.
        pageNo = 1;
        messageSearcher.queryTypeMessages(request, getCurrentUserId(), pageNo, 0, getListType(), getContentUri(), new WeakRefResponseListener(this));
    }

    @Override
    protected void unregisterReceivers() {

        ensureHandler();
        getCourseInfoStore();
        progressBar.setVisibility(View.VISIBLE);
        SummaryLogic summaryLogic = new SummaryLogic(getActivity().getApplicationContext());
        summaryLogic.loadDetailTable(groupNumber, "1046", recordTypes[0], getCurrentUserId(), options.getParentId(), new WeakRefResponseListener(this));
        pageNo = 1;
        // Unlike the tab handler, this also sets start and end dates; the tab handler never clears
        // them, so they stay on the request for later tab queries.
        request.setCategoryId(1L);
        Date yearStartDay = TimeFormatUtil.getCurrentYearStart();
        Date lastYearEndTime = TimeFormatUtil.getLastYearEnd();
        String startDays = TimeFormatUtil.formatCompactDayString(getActivity(), yearStartDay);
        String lastYearEndDay = TimeFormatUtil.formatCompactDayString(getActivity(), lastYearEndTime);
        request.setStartDate(startDays);
        request.setEndDate(lastYearEndDay);
        messageSearcher.queryTypeMessages(request, getCurrentUserId(), pageNo, 0, getListType(), getContentUri(), new WeakRefResponseListener(this));
    }


    @Override
    protected void mapSearchType() {

        // The label order fixes the positions 0 to 3 used by recordTypes and the tab switch.
        String[] types = new String[]{getString(R.string.crm_contract_state), getString(R.string.crm_contract_title), getString(R.string.crm_back_pay_title), getString(R.string.invoice_tab_title)};
        for (int i = 0; i < types.length; i++) {
            ReportQuery query = new ReportQuery();
            query.setData(types[i]);
            query.postion = i;
            query.queryType = String.valueOf(i);
            queryTypes.add(query);
        }
        // Marks the first tab as selected, matching the tab 0 query sent by unregisterReceivers.
        ReportQuery reportQuery = queryTypes.get(0);
        reportQuery.isSelect = true;
    }

}
