/*
 * Shows one student's learning-level report in a web view. The contact id, name and group number
 * come from the arguments. onActivityCreated loads a URL built from the contact id and group
 * number, sending clientId and tokenId headers. The bottom item, whose click opens a message
 * search for this student in that group, is hidden when the view is created. The web client loads
 * followed links in the same view and blanks the page on a load error, and the web view is
 * destroyed with the fragment's view.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.HashMap;

/**
 * 学生学习水平
 */
@FragmentName("StudentLearnLevelFragment")
public class StudentLearnLevelFragment extends BaseFragment implements View.OnClickListener {

    private String contactId;
    private String contactName;
    private String groupNumber;
    private MGWebView webView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present; all three values are read from them without a null check.
        Bundle args = getArguments();
        contactId = args.getString("contact_id");
        contactName = args.getString("contact_name");
        groupNumber = args.getString("group_number");
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.student_learn_level, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.student_info_learning_level);
        UIAction.setSubTitleText(this, StringUtils.emptyIfNull(contactName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        webView = (MGWebView) view.findViewById(R.id.webview);
        webView.setWebViewClient(new LearnLevelWebClient());

        WebSettings settings = webView.getSettings();
        // 设置可以在webView运行JS脚本
        settings.setJavaScriptEnabled(true);
        // 支持缩放
        settings.setSupportZoom(true);
        // 将图片调整到适合WebView的大小
        settings.setUseWideViewPort(true);
        // 自适应屏幕
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // 满屏
        settings.setLoadWithOverviewMode(true);

        View v = view.findViewById(R.id.item);
        // The listener is set even though the row is hidden next, so its branch in onClick only
        // runs if the row is shown again.
        v.setOnClickListener(this);
        // 隐藏底部栏
        v.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads only after onViewCreated has set up webView. With contact "s1" and group "g9", the
        // path is "/rest/reportcard/report/studies/s1?groupId=g9", added by ApiUrls.formatUrl.
        if (!StringUtils.isEmpty(getReportUrl())) {
            HashMap<String, String> headers = new HashMap<>(3);
            headers.put("clientId", MGApp.getClientId(getActivity()));
            // The tokenId header carries the phone number of the current UserInfo.
            headers.put("tokenId", UserInfo.getInstance().getPhone());
            webView.loadUrl(getReportUrl(), headers);
        }
    }

    private String getReportUrl() {
        return ApiUrls.formatUrl("/rest/reportcard/report/studies/%1$s?groupId=%2$s",
                contactId, groupNumber);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.item) {
            ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(
                    getActivity(), ClassTreeContract.GUris.gUri,
                    groupNumber, getCurrentUserId());
            // If the group number is not found in the local class tree for this user, the tap does
            // nothing.
            if (groupInfo == null) return;

            SearchMessageFragment.SearchOptions params = new SearchMessageFragment.SearchOptions(groupInfo.getGroupId(), groupInfo.getNumber(), groupInfo.getGroupType(), groupInfo.getName(), contactId);
            params.setCategory(2);
            // 哪种消息
            params.setMessageType("1003");
            params.setSubtitleText(contactName);
            params.setTitle(getString(R.string.student_grade_detail));
            startActivity(SearchMessage.createIntentWithOptions(getActivity(), params));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // The view is hidden before it is destroyed; the field keeps pointing at the destroyed
            // view.
            webView.setVisibility(View.GONE);
            webView.destroy();
        }
    }

    private class LearnLevelWebClient extends MGWebView.MGWebClient {

        public LearnLevelWebClient() {
        }

        @Override
        public void receivedError(MGWebView view, int errorCode, String description, String failingUrl) {
            super.receivedError(view, errorCode, description, failingUrl);
            // Clears the page body with JavaScript, so the error page is replaced by a blank one.
            view.loadUrl("javascript:document.body.innerHTML=\"\"");
        }

        @Override
        public boolean shouldOverride(MGWebView view, String url) {
            // Loads the link in the fragment's own web view, not the view passed in, and then
            // returns whatever the base client decides.
            webView.loadUrl(url);
            return super.shouldOverride(view, url);
        }

    }

}
