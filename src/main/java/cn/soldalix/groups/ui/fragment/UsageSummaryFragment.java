/*
 * Usage-statistics variant of SummaryFragment. Navigation opens usage detail and usage summary
 * screens. The report, history and JSON loads are sent to the summary logic's usage calls, each
 * with a weak-reference listener on this fragment.
 */
package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.logic.transport.data.TableResp;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("UsageSummaryFragment")
public class UsageSummaryFragment extends SummaryFragment {

    @Override
    protected void openDetail(TableResp.TableData.TableItem summary, String groupNumber, String messageType, final String sendRecordId, final String title, String attr, boolean fromSubReport) {
        TableResp.TableData.TableItem.TableItemParams params = summary.getParams();
        // Rows without params open nothing.
        if (params == null) {
            return;
        }
        startActivity(NormalActivity.createUsageDetailIntent(getActivity(), groupNumber, messageType, sendRecordId, attr,
                params.getId(), params.getType()));
    }

    @Override
    protected void openSummaryReport(String groupNumber, String messageType, final String sendRecordId, final String title, String attr, boolean isStatisticsTypeCount) {
        startActivity(NormalActivity.createUsageSummaryIntent(getActivity(), groupNumber, messageType, title, attr, isStatisticsTypeCount));
    }

    @Override
    public void requestSummaryReport(String sendId, String messageType, String groupNumber, boolean isCount) {
        // Only sendId, groupNumber and isCount are passed to the report load.
        getSummaryLogic().loadUsageSummaryReport(sendId, groupNumber, isCount, new WeakRefResponseListener(this));
    }

    @Override
    public void requestSummary(String msgId, String userId) {
        // The history load receives only the user id.
        getSummaryLogic().loadUsageSummaryHistory(userId, new WeakRefResponseListener(this));
    }

    @Override
    protected void requestHistory(String msgId) {
        getSummaryLogic().loadUsageSummaryReportByJson(msgId, new WeakRefResponseListener(this));
    }
}
