/*
 * Shows a ranking report as a web page with the title bar hidden. onCreate keeps only time and
 * query type from the arguments and then builds the URL at once. An "extra_url" argument is used
 * as given; otherwise H5PageUrls.buildReportUrl assembles it from the getters here, which return
 * these two fields or inherited ones.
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
 * 排行榜页面
 */

@FragmentName("BaseWebRankFragment")
public class RankWebFragment extends WebPageFragment {

    private String time;
    private String queryType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        time = bundle.getString("time");
        bundle.getString("messaeg_from_user_name");
        bundle.getString("messaeg_from_user_id");
        bundle.getString("template_id");
        queryType = bundle.getString("queryType");
        // Called last in onCreate, so time and query type are already set when the getters read
        // them.
        registerReceivers();
    }

    /**
     * 拼接并加载页面地址
     */
    public void registerReceivers() {
        String url = getArguments().getString("extra_url");
        if (StringUtils.isEmpty(url)) {
            H5PageUrls.getInstance();
            // Arguments go by position: message type, group number, start date, end date, query
            // type, time, phone and client id.
            url = H5PageUrls.buildReportUrl(clearDiagnosisCache(), handleBack(), exitFullscreen(),
                    finishActivity(), updateRightButton(), refreshPage(), UserInfo.getInstance().getPhone(), MGApp.getClientId(getActivity()));

        }
        setPageUrl(url);

    }

    public String finishActivity() {
        return endDate;
    }

    public String handleBack() {
        return groupNumber;
    }

    public String refreshPage() {
        return time;
    }

    public String clearDiagnosisCache() {
        return messageType;
    }


    public String exitFullscreen() {
        return startDate;
    }

    public String updateRightButton() {
        return queryType;
    }

    @Override
    protected void handleBridgeMessage(MessageData msgData) {
        super.handleBridgeMessage(msgData);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs R.id.title_bar in the layout; the native title is hidden in favour of the web
        // page.
        View titleBar = view.findViewById(R.id.title_bar);
        titleBar.setVisibility(View.GONE);
    }
}
