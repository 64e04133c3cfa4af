/*
 * Shows one answer in a web view with a toggle button that reports open and closed states to a
 * listener. onFinishInflate looks up the child views by id and configures the web view, so this
 * view must be inflated from a layout that contains those ids before any click arrives. Each
 * toggle click flips the expanded flag, restyles the button for the new state and passes the
 * praxis id and state to the listener; while no listener is set, clicks do nothing. destroyWebView
 * hides and destroys the web view when the host tears down.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.StringUtils;

/**
 * 答案展开视图
 */
public class PraxisAnswerSingleView extends LinearLayout implements View.OnClickListener {

    private MGWebView webView;
    private Button openButton;
    private OpenChangeListener listener;
    /**
     * Toggle state starts collapsed and is changed only in onClick, and only when a listener is
     * present, so the button's text and colours stay in step with it.
     */
    private boolean expanded = false;
    private String praxisId;

    public interface OpenChangeListener {
        void onOpenChanged(String praxisId, boolean isOpen);
    }

    public PraxisAnswerSingleView(Context context) {
        super(context);
    }

    public PraxisAnswerSingleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PraxisAnswerSingleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PraxisAnswerSingleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Hides the web view before destroying it; does nothing if inflation never ran and webView is
     * still null.
     */
    public void destroyWebView() {
        WebView view = webView;
        if (view != null) {
            view.setVisibility(GONE);
            webView.destroy();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_open) {
            if (listener == null) {
                return;
            }
            // Flipped before styling so the branch below styles the button for the new state, e.g.
            // collapsed to expanded gives white text, the footer background and the un-open label.
            expanded = !expanded;
            if (expanded) {
                openButton.setTextColor(getResources().getColor(R.color.white));
                UIAction.setBackgroundKeepPadding(openButton, R.drawable.bg_footer_btn);
                openButton.setText(R.string.un_open_single_praxis);
                listener.onOpenChanged(praxisId, true);
            } else {
                // Collapsed styling starts from the default link colour and switches to the user's
                // configured link colour when one is set.
                int color = getContext().getResources().getColor(R.color.link_text);
                final UserInfo userInfo = UserInfo.getInstance();
                if (userInfo != null && !StringUtils.isEmpty(userInfo.getLinkColor())) {
                    color = userInfo.resolveLinkColor(getContext());
                }
                UIAction.setBackgroundKeepPadding(openButton, R.drawable.bg_empty_btn);
                openButton.setTextColor(color);
                openButton.setText(R.string.open_single_praxis);
                listener.onOpenChanged(praxisId, false);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The casts require the layout to hold an MGWebView under webview and a Button under
        // btn_open; if either id is missing, findViewById returns null and the calls that follow
        // throw.
        webView = (MGWebView) findViewById(R.id.webview);
        webView.setWebChromeClient(new MGWebView.TitleChromeClient());
        webView.setWebViewClient(new PraxisWebViewClient());

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); // 设置支持javascript脚本
        settings.setSupportZoom(true); // 支持缩放控件（箭头）
        settings.setUseWideViewPort(true); // 支持双击缩放，和一些页面屏幕适配用
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setLoadWithOverviewMode(true);
        // 不使用缓存，总是从网络加载
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        openButton = (Button) findViewById(R.id.btn_open);
        openButton.setOnClickListener(this);

        findViewById(R.id.praxis_values);

        LinearLayout values = (LinearLayout)findViewById(R.id.values);
    }

    /**
     * Clears the page body when a load fails, and loads each URL passed to shouldOverride inside
     * this same web view before deferring to the base client.
     */
    private class PraxisWebViewClient extends MGWebView.MGWebClient {
        public PraxisWebViewClient() {
        }

        @Override
        public void receivedError(MGWebView view, int errorCode, String description, String failingUrl) {
            super.receivedError(view, errorCode, description, failingUrl);
            // Replaces the document body with an empty string through a script URL, so a failed
            // load leaves an empty body.
            view.loadUrl("javascript:document.body.innerHTML=\"\"");
        }

        @Override
        public void pageFinished(MGWebView view, String url) {
            super.pageFinished(view, url);
        }

        @Override
        public boolean shouldOverride(MGWebView view, String url) {
            // Loads the requested URL here first, then returns whatever the base client decides.
            view.loadUrl(url);
            return super.shouldOverride(view, url);
        }
    }

}
