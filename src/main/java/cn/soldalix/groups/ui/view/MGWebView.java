/*
 * A WebView that turns on JavaScript, registers an ImageOpenBridge as "imageListener" and removes
 * three named JavaScript interfaces in every constructor. MGWebClient and TitleChromeClient make
 * the framework callbacks final and forward each one to an overridable method typed with
 * MGWebView, so subclasses override those methods instead. After each page finishes, MGWebClient
 * runs injectImageClickScript, whose handlers call imageListener.openImage to open the clicked
 * image in the image viewer. ActionBridge is a separate JavaScript-callable object that turns
 * action strings into MessageData and sends them to a Handler. The final callbacks cast their
 * view, so these clients must be attached only to an MGWebView.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.MessageData;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;

public class MGWebView extends WebView {

    /** A client that hands each address the page opens to {@link #shouldOverrideUrl}. */
    public abstract static class UrlHandler extends android.webkit.WebViewClient {
        public abstract boolean shouldOverrideUrl(MGWebView view, String url);

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // For any WebView that is not an MGWebView this returns false, so the framework loads
            // the address as usual.
            return view instanceof MGWebView && shouldOverrideUrl((MGWebView) view, url);
        }
    }

    /**
     * While true, every measure pass first calls invalidate(); it starts true and only
     * setInvalidateOnMeasure changes it.
     */
    private boolean invalidateOnMeasure = true;

    public MGWebView(Context context) {
        super(context);
        initSettings();
    }

    public MGWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    public MGWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSettings();
    }

    public MGWebView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initSettings();
    }

    public MGWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        initSettings();
    }

    @SuppressLint("AddJavascriptInterface")
    protected void initSettings() {
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        // The name must match window.imageListener in the script built by injectImageClickScript,
        // or image clicks reach nothing.
        addJavascriptInterface(new ImageOpenBridge(getContext()), "imageListener");
        // After these calls, page scripts cannot reach any object registered under these three
        // names.
        removeJavascriptInterface("searchBoxJavaBridge_");
        removeJavascriptInterface("accessibility");
        removeJavascriptInterface("accessibilityTraversal");
    }

    public static class MGWebClient extends WebViewClient {

        /**
         * Subclasses can set this to false so that pageFinished skips the image click script.
         */
        protected boolean injectImageScript = true;

        // tel: 和 genseetb:// 链接不在当前webView中加载
        private boolean handleUrl(WebView view, String url) {
            // For any other scheme the address is loaded into the same view and false is returned;
            // true means the link was left unloaded, e.g. "tel:123" returns true and loads
            // nothing.
            if (!url.startsWith("tel:") && !url.startsWith("genseetb://")) {
                view.loadUrl(url);
                return false;
            }
            return true;
        }

        public void receivedError(MGWebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Subclasses overriding this must call super to keep the image script injection, as
         * ImageAutoLoadClient does.
         */
        public void pageFinished(MGWebView view, String url) {
            super.onPageFinished(view, url);
            if (injectImageScript) {
                injectImageClickScript(view);
            }
        }

        public void pageStarted(MGWebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * By default only the framework result is returned; the String callback does not pass
         * through handleUrl.
         */
        public boolean shouldOverride(MGWebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Final so a subclass cannot bypass pageFinished; the cast throws ClassCastException if
         * the client is set on a plain WebView.
         */
        @Override
        public final void onPageFinished(WebView view, String url) {
            pageFinished((MGWebView) view, url);
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageStarted((MGWebView) view, url, favicon);
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            receivedError((MGWebView) view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                url = request.getUrl().toString();
            } else {
                // Below LOLLIPOP the request's string form is used as the address.
                url = request.toString();
            }
            if (handleUrl(view, url)) {
                super.shouldOverrideUrlLoading(view, request);
            }
            return true;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            return shouldOverride((MGWebView) view, url);
        }
    }

    /**
     * Uses the same pattern as MGWebClient: the final title and file chooser callbacks cast the
     * view and forward to notifyTitle and showFileChooser.
     */
    public static class TitleChromeClient extends WebChromeClient {

        public void notifyTitle(MGWebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        public boolean showFileChooser(MGWebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }

        @Override
        public final void onReceivedTitle(WebView view, String title) {
            notifyTitle((MGWebView) view, title);
        }

        @Override
        public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            return showFileChooser((MGWebView) webView, filePathCallback, fileChooserParams);
        }
    }

    /**
     * 把webView的setLoadsImagesAutomatically值改为true
     */
    public static class ImageAutoLoadClient extends MGWebClient {

        @Override
        public void pageFinished(MGWebView view, String url) {
            super.pageFinished(view, url);
            if (!view.getSettings().getLoadsImagesAutomatically()) {
                view.getSettings().setLoadsImagesAutomatically(true);
            }
        }
    }

    @Override
    public void destroy() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                ViewParent parent = getParent();
                if (parent != null) {
                    ((ViewGroup)parent).removeView(this);
                }
                removeAllViews();
            }
            super.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
    * js注入到html中，给未被<a></a>包裹的图片设置点击事件，点击的时候去加载图片
     */
    public static void injectImageClickScript(WebView view) {
        // The script walks up to five ancestors from each image's parent; e.g. an img inside a
        // span inside an a finds the a at the second step and gets no handler. The walk also stops
        // when the top of the tree is reached.
        String injectScript = "javascript: (function() {\n" +
                "    var objs = document.getElementsByTagName(\"img\");\n" +
                "    var objNode;\n" +
                "    var node;\n" +
                "    var wrapByA;\n" +
                "    for (var i = 0; i < objs.length; i++) {\n" +
                "        objNode = objs[i];\n" +
                "        node = objNode.parentElement;\n" +
                "        wrapByA = false;\n" +
                "        for (var j = 0; j < 5; j++) {\n" +
                "            if (node.tagName == 'a' || node.tagName == 'A') {\n" +
                "                wrapByA = true;\n" +
                "                break;\n" +
                "            }\n" +
                "            node = node.parentElement;\n" +
                "            if (!node) {\n" +
                "                break;\n" +
                "            }\n" +
                "        }\n" +
                "        if (!wrapByA) {\n" +
                "            objNode.onclick = function() {\n" +
                "                window.imageListener.openImage(this.src);\n" +
                "            }\n" +
                "        }\n" +
                "    }\n" +
                "})()";
        // Loading a javascript: address runs the script in the current page without navigating
        // away.
        view.loadUrl(injectScript);
    }

    /**
     * The caller chooses the Handler and the message code, and every parsed action is sent to that
     * Handler with that code.
     */
    public static class ActionBridge {

        private Handler handler;
        private int what;

        public ActionBridge(Handler handler, int what) {
            this.handler = handler;
            this.what = what;
        }

        @JavascriptInterface
        public void jsAction(String action) {
            // Null or empty strings are ignored.
            if (StringUtils.isEmpty(action)) {
                return;
            }
            // One leading and one trailing double quote are removed, e.g. "\"abc\"" becomes abc,
            // so JSON-quoted strings can be passed in.
            if (action.startsWith("\"")) {
                action = action.substring(1);
            }
            if (action.endsWith("\"")) {
                action = action.substring(0, action.length() - 1);
            }
            MessageData data = MessageData.parse(action);
            // If MessageData cannot parse the text, nothing is sent.
            if (data == null) {
                return;
            }
            // The message is handled on the Handler's thread, not on the JavaScript bridge thread
            // that calls this method.
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.obj = data;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void postJsAction(String action) {
            if (StringUtils.isEmpty(action)) {
                return;
            }
            if (action.startsWith("\"")) {
                action = action.substring(1);
            }
            if (action.endsWith("\"")) {
                action = action.substring(0, action.length() - 1);
            }
            MessageData data = MessageData.parse(action);
            if (data == null) {
                return;
            }
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.obj = data;
            handler.sendMessage(msg);
        }
    }


    public class ImageOpenBridge {
        private Context context;

        public ImageOpenBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void openImage(String src) {
            if (StringUtils.isEmpty(src)) {
                return;
            }
            // The viewer is given a one-item list starting at index 0, with saving enabled and the
            // index bar hidden.
            ArrayList<ViewImage> images = new ArrayList<ViewImage>(1);
            ViewImage image = new ViewImage();
            image.setRemoteUri(src);
            images.add(image);
            Intent intent = ViewImages.newIntentForImages(context, images, 0);
            ViewImages.putSaveEnabled(intent, true);
            ViewImages.putShowIndexBar(intent, false);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The redraw is requested before the framework measures the view.
        if(invalidateOnMeasure) {
            invalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setInvalidateOnMeasure(boolean invalidateOnMeasure) {
        this.invalidateOnMeasure = invalidateOnMeasure;
    }
}
