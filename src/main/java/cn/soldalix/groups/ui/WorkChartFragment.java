/*
 * Shows an HTML5 chart page on top of the EvaluateRadarFragment screen. finishActivity fills the
 * URL template from showForwardDialog with values from the inherited methods plus the user's token
 * and client id. handleBridgeMessage copies the chart title that the page sends into valueText.
 */
package cn.soldalix.groups.ui;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.H5PageUrls;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.MessageData;
import cn.soldalix.groups.utils.FragmentName;

import app.evaluation.teacher.EvaluateRadarFragment;

@FragmentName("WorkChartFragment")
public class WorkChartFragment extends EvaluateRadarFragment {

    @Override
    public String showForwardDialog() {
        // The placeholders are positional. %1$s fills both the path segment and groupId, and %7$s
        // fills both the path prefix and appType.
        return "/html5/pages/%7$s/chart/%1$s?groupId=%1$s&fromUserId=%2$s&startDate=%3$s&endDate=%4$s" +
                "&timeType=%5$s&templetId=%6$s&appType=%7$s&tokenId=%8$s&clientId=%9$s";
    }

    @Override
    protected void handleBridgeMessage(MessageData messageData) {
        super.handleBridgeMessage(messageData);
        // The inherited handling runs first for every message. The action match ignores case.
        if ("attandance_chart_title".equalsIgnoreCase(messageData.getAction())) {
            final String content = messageData.getContent();
            valueText.setText(content);
        }
    }

    @Override
    public String finishActivity() {
        final String tokenId = UserInfo.getInstance().getToken();
        final String clientId = MGApp.getClientId(getActivity());
        // Values are passed in placeholder order, so tokenId and clientId must stay eighth and
        // ninth to fill %8$s and %9$s.
        final String baseUrl = H5PageUrls.getInstance().buildFormattedUrl(getActivity(), showForwardDialog(), exitFullscreen(), clearDiagnosisCache(),
                refreshPage(), handleBack(), registerUploadReceiver(), registerReceivers(), updateRightButton(), tokenId, clientId);
        return baseUrl;
    }
}
