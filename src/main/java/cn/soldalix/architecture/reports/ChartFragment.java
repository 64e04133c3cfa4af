/*
 * Shows a report chart as a web page with the title bar hidden. onCreate copies time, sender id,
 * template id and query type from the arguments and then builds the page URL at once. An
 * "extra_url" argument is used as given; otherwise the chart format is filled from the getters
 * here, which return these fields or inherited ones. The URL then loses a null template parameter
 * and, for most message types, has fromUserId renamed before setPageUrl.
 */
package cn.soldalix.architecture.reports;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.H5PageUrls;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.MessageData;
import cn.soldalix.groups.ui.fragment.WebPageFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

/**
 * 报表图表网页
 */

@FragmentName("BaseChartFragment")
public class ChartFragment extends WebPageFragment {

    private String templateId;
    private String queryType;
    private String fromUserId;
    private String time;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        time = bundle.getString("time");
        bundle.getString("messaeg_from_user_name");
        fromUserId = bundle.getString("messaeg_from_user_id");
        templateId = bundle.getString("template_id");
        queryType = bundle.getString("queryType");
        // Runs after the fields above are set, because the URL getters read them.
        showForwardDialog();
    }

    /**
     * 拼接并加载页面地址
     */
    public void showForwardDialog() {
        String url = getArguments().getString("extra_url");
        if (StringUtils.isEmpty(url)) {
            H5PageUrls instance = H5PageUrls.getInstance();
            // Values go to the format by position: group number, sender, start date, end date,
            // time, template id, message type, then phone and client id. The suffix from
            // handleBack is appended, and is empty when that method returns null.
            url = instance.buildFormattedUrl(getActivity(),
                    instance.reportChartUrlFormat, exitFullscreen(), clearDiagnosisCache(), refreshPage(),
                    finishActivity(), registerUploadReceiver(), registerReceivers(), updateRightButton(),
                    UserInfo.getInstance().getPhone(), MGApp.getClientId(getActivity())) +
                    StringUtils.nullToEmpty(handleBack());
        }
        // Example: for message type 1150, a URL ending "&fromUserId=7&templetId=null" becomes
        // "&userId=7", while 1302 or 1073 keep fromUserId; replace changes every occurrence.
        if (url.contains("templetId")) {
            url = url.replace("&templetId=null", "");
            if (!"1302".equals(messageType) && !"1073".equals(messageType)) {
                url = url.replace("fromUserId", "userId");
            }
        }
        setPageUrl(url);
    }

    public String finishActivity() {
        return endDate;
    }

    /**
     * 按消息类型追加的地址参数
     */
    public String handleBack() {
        // The message type must be non-null here, since a switch on a null String throws. Example:
        // type 1150 with query type 2 gives "&noTempletReport=1&level=3&queryType=2"; 1073 drops
        // the level part, and other types give null.
        switch (updateRightButton()) {
            case "1150":
                return "&noTempletReport=1" + "&level=3" + "&"
                        + "queryType" + "=" + queryType;
            case "1073":
                return "&noTempletReport=1" + "&"
                        + "queryType" + "=" + queryType;
            default:
                break;
        }
        return null;
    }

    @Override
    protected void handleBridgeMessage(MessageData msgData) {
        super.handleBridgeMessage(msgData);
    }


    public String refreshPage() {
        return startDate;
    }

    /**
     * 未指定发送人时使用当前用户
     */
    public String clearDiagnosisCache() {
        // A null or empty sender falls back to the current user, so the URL carries that id
        // instead.
        return StringUtils.isEmpty(fromUserId) ? getCurrentUserId() : fromUserId;
    }


    public String registerReceivers() {
        return templateId;
    }


    public String exitFullscreen() {
        return groupNumber;
    }

    public String updateRightButton() {
        return messageType;
    }


    public String registerUploadReceiver() {
        return time;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must contain R.id.title_bar or this call throws; the web page is shown
        // without the native title.
        View titleBar = view.findViewById(R.id.title_bar);
        titleBar.setVisibility(View.GONE);
    }
}
