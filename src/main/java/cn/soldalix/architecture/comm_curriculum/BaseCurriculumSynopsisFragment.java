/*
 * Base fragment for a course synopsis screen that subclasses complete: it reads group and message
 * details from its arguments, builds a title bar, a configured web view and two hidden buttons,
 * then requests the app detail for the message type. Android calls onCreate, onViewCreated and
 * onActivityCreated in that order, so fields are filled before views use them and views exist
 * before the request is sent. The reply with request id 16129 goes to onSynopsisLoaded, and clicks
 * on the buttons and title-bar controls reach empty hooks for subclasses to override.
 */
package cn.soldalix.architecture.comm_curriculum;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.ThirdPartAppRequests;
import cn.soldalix.groups.logic.transport.data.AppResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

@FragmentName("BaseCurriculumSynopsisFragment")
public class BaseCurriculumSynopsisFragment extends TitleBarFragment {
    /**
     * clazz picks the concrete subclass to open. The keys match those read in onCreate, but
     * sub_title and isBn are not put here.
     */
    public static Intent newIntent(Context context, String title, String groupNumber, String messageType, String groupId,
                                   String groupType, String groupName, String msgId, Class clazz) {
        return TitleBarFragment.newNormalIntent(context, clazz)
                .putExtra("title", title)
                .putExtra("group_number", groupNumber)
                .putExtra("message_type", messageType)
                .putExtra("group_id", groupId)
                .putExtra("group_type", groupType)
                .putExtra("group_name", groupName)
                .putExtra("msg_id", msgId);
    }

    protected String title;
    protected String groupNumber;
    protected String messageType;
    protected String groupId;
    protected String groupType;
    protected String groupName;
    protected String msgId;
    protected String subTitle;

    protected View subTitleView;
    protected MGWebView webView;
    protected Button freeReadButton;
    protected Button subscribeButton;
    protected View indexView;

    /**
     * Hook called once from onViewCreated; a subclass may return its own client.
     */
    @NonNull
    protected MGWebView.MGWebClient createWebViewClient() {
        return new MGWebView.MGWebClient();
    }

    @NonNull
    protected MGWebView.TitleChromeClient createWebChromeClient() {
        return new MGWebView.TitleChromeClient();
    }

    /**
     * Runs from onActivityCreated, so getActivity() is attached and messageType was already read
     * in onCreate.
     */
    protected void loadSynopsis() {
        ensureHandler();

        ThirdPartAppRequests thirdPartAppRequests = new ThirdPartAppRequests(getActivity().getApplicationContext());

        thirdPartAppRequests.getAppDetail(messageType, new WeakRefResponseListener(this));
    }

    protected void configureWebView(MGWebView view) {
        WebSettings webSettings = view.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        // setMixedContentMode exists only from API 21, hence the check; compatibility mode lets an
        // HTTPS page load some insecure content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        Utility.enableAppCache(view);
        Utility.enableHardwareAcceleration(getActivity());
    }

    // 由子类实现
    protected void onSynopsisLoaded(AppResp resp) {
        // Throwing null raises a NullPointerException, so any synopsis reply that reaches this
        // base version fails; subclasses override it.
        throw null;
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        // Only request id 16129 is taken as the synopsis reply and its data cast to AppResp; any
        // other id falls through to the superclass handling.
        if (requestId == 16129) {
            onSynopsisLoaded((AppResp) response.getData());
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadSynopsis();
    }

    @Override
    public void onClick(View v) {
        // Routes clicks by view id: the two buttons get this fragment as listener in
        // onViewCreated, the title-bar ids go to their own hooks, and other ids reach the
        // superclass.
        int id = v.getId();
        if (id == R.id.free_read) {
            onFreeReadClick(v);
        } else if (id == R.id.subscribe) {
            onSubscribeClick(v);
        } else if (id == R.id.title_right_btn) {
            onTitleRightClick(v);
        } else if (id == R.id.title_right_img_btn) {
            onTitleRightImgClick(v);
        } else {
            super.onClick(v);
        }
    }

    protected void onFreeReadClick(View v) {

    }

    protected void onTitleRightClick(View v) {

    }

    protected void onTitleRightImgClick(View v) {

    }

    protected void onSubscribeClick(View v) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments() must be non-null here, or this throws; a missing key just leaves its
        // field null.
        title = args.getString("title");
        groupNumber = args.getString("group_number");
        messageType = args.getString("message_type");
        groupId = args.getString("group_id");
        groupType = args.getString("group_type");
        groupName = args.getString("group_name");
        msgId = args.getString("msg_id");
        args.getBoolean("isBn");
        subTitle = args.getString("sub_title");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleText(BaseCurriculumSynopsisFragment.this, StringUtils.nullToEmpty(title));

        subTitleView = view.findViewById(R.id.sub_title_text);
        // Without a subtitle the subtitle view is hidden and the title is re-anchored to the
        // centre of its parent; the cast needs title_text to sit in a RelativeLayout.
        if (StringUtils.isEmpty(subTitle)) {
            subTitleView.setVisibility(View.GONE);
            TextView titleTextView = (TextView) view.findViewById(R.id.title_text);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            titleTextView.setLayoutParams(layoutParams);
        } else {
            UIAction.setSubTitleText(BaseCurriculumSynopsisFragment.this, StringUtils.nullToEmpty(subTitle));
        }

        // The client factories and configureWebView are overridable, so subclasses change web
        // behaviour without touching this setup.
        webView = (MGWebView) view.findViewById(R.id.webview);
        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(createWebChromeClient());
        configureWebView(webView);

        // Both buttons start GONE and nothing in this class shows them; a subclass decides when
        // they appear.
        freeReadButton = (Button) view.findViewById(R.id.free_read);
        freeReadButton.setVisibility(View.GONE);
        freeReadButton.setOnClickListener(this);

        subscribeButton = (Button) view.findViewById(R.id.subscribe);
        subscribeButton.setVisibility(View.GONE);
        subscribeButton.setOnClickListener(this);

        indexView = view.findViewById(R.id.index);
    }

    @Override
    protected int popFragment() {
        // This layout must contain every id looked up in onViewCreated, or those lookups return
        // null and the setup calls throw.
        return R.layout.synopsis_layout;
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }
}
