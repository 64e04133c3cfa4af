/*
 * Chart screen built on ChartFragment. It points its page at one of two HTML5 views, and when the
 * page posts a "fixOrderReport" bridge message it opens a web page with a drill-down URL. The same
 * filter values also go into that page's intent extras. Seven inherited accessors supply the query
 * parameters in a fixed positional order.
 */
package cn.soldalix.groups.logic;

import android.content.Intent;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.reports.ChartFragment;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.MessageData;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.utils.FragmentName;

/**
 * 线上检修工单统计
 */
@FragmentName("MaintenWorkSheetChartFragment")
public class MaintenWorkSheetChartFragment extends ChartFragment {

    public MaintenWorkSheetChartFragment() {
    }

    @Override
    public void showForwardDialog() {
        // An org type that is a valid number selects the pieChart page, and anything else selects
        // the Detail page. Both format strings take the same seven positional arguments, so the
        // argument order must stay in line with %1$s (groupId) through %7$s (appType).
        String url = (CommCheck.isValidNumber(GroupSessionFacade.getOrgType()))?
                ApiUrls.buildUrl(String.format("/html5/pages/1302/pieChart?groupId=%1$s&fromUserId=%2$s&startDate=%3$s&endDate=%4$s&timeType=%5$s&templetId=%6$s&appType=%7$s", exitFullscreen(), clearDiagnosisCache(),
                        refreshPage(), finishActivity(), registerUploadReceiver(), registerReceivers(), updateRightButton())):
                ApiUrls.buildUrl(String.format("/html5/pages/1302/Detail?groupId=%1$s&fromUserId=%2$s&startDate=%3$s&endDate=%4$s&timeType=%5$s&templetId=%6$s&appType=%7$s", exitFullscreen(), clearDiagnosisCache(),
                        refreshPage(), finishActivity(), registerUploadReceiver(), registerReceivers(), updateRightButton()));
        setPageUrl(url);
    }


    @Override
    protected void handleBridgeMessage(MessageData message) {
        // The parent sees every message before this type check runs.
        super.handleBridgeMessage(message);
        if ("fixOrderReport".equals(message.getType())) {
            String url;
            // Level 2 opens the pieChart page and any other level opens the Detail page. Unlike
            // showForwardDialog, groupId here comes from the message rather than from the
            // inherited accessor.
            if (message.level == 2)
                url = ApiUrls.buildUrl(String.format("/html5/pages/1302/pieChart?groupId=%1$s&fromUserId=%2$s&startDate=%3$s&endDate=%4$s&timeType=%5$s&templetId=%6$s&appType=%7$s", message.getGroupId(), clearDiagnosisCache(),
                        refreshPage(), finishActivity(), registerUploadReceiver(), registerReceivers(), updateRightButton()));
            else {
                url = ApiUrls.buildUrl(String.format("/html5/pages/1302/Detail?groupId=%1$s&fromUserId=%2$s&startDate=%3$s&endDate=%4$s&timeType=%5$s&templetId=%6$s&appType=%7$s", message.getGroupId(), clearDiagnosisCache(),
                        refreshPage(), finishActivity(), registerUploadReceiver(), registerReceivers(), updateRightButton()));
            }
            Intent i = ViewWebPage.newIntent(getActivity(), null, url);
            // The extras repeat the URL values: refreshPage() supplies both startDate and
            // start_time, finishActivity() both endDate and end_time, registerUploadReceiver()
            // both timeType and time, and registerReceivers() both templetId and template_id.
            i.putExtra("group_number", groupNumber);
            i.putExtra("start_time", refreshPage());
            i.putExtra("end_time", finishActivity());
            i.putExtra("time", registerUploadReceiver());
            i.putExtra("message_type", messageType);
            i.putExtra("template_id", registerReceivers());
            startActivity(i);
        }
    }
}
