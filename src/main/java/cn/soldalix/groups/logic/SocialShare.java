/*
 * Wraps third-party social features: one-key sharing of text, images, links and files, launching a
 * WeChat mini program, and WeChat or QQ login. WeChat login is asynchronous. loginWeChat registers
 * a broadcast receiver for "action_wx_login" and then sends an auth request. When the code
 * arrives, the receiver stores it and passes it to UserManager to either log in or bind, and
 * stopReceiver unregisters that receiver.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.content.Intent;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.StringUtils;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class SocialShare extends BaseLogic {
    /**
     * Created lazily by the first loginWeChat call and kept for the life of this object.
     */
    private MGReceiver receiver;
    /**
     * Last auth code delivered to the receiver; null until one arrives.
     */
    private String authCode;

    public SocialShare(Context context) {
        super(context);
    }
    public static SocialShare create(Context context) {
        return new SocialShare(context);
    }

    private OnekeyShare createShare(Context context) {
        final OnekeyShare oks = new OnekeyShare();
        // Every share built here has SSO disabled for authorization.
        oks.disableSSOWhenAuthorize();
        return oks;
    }

    public void share(Context context, ShareContent content, String platform) {
        // When the share flag is off, the call does nothing at all and no dialog is shown.
        if (AppConfig2.FeatureFlags.isShareEnabled()) {
            OnekeyShare shareParams = createShare(context);
            String titleUrl = content.getTitleUrl();
            // Each field is copied only if it is non-empty, so null or empty ShareContent values
            // are never set on the OnekeyShare.
            if (!StringUtils.isEmpty(titleUrl)) {
                shareParams.setTitleUrl(titleUrl); // 标题的超链接
            }
            String title = content.getTitle();
            if (!StringUtils.isEmpty(title)) {
                // Title and text pass through MentionUtils.toDisplayText before sharing; the other
                // fields are passed as given.
                shareParams.setTitle(MentionUtils.toDisplayText(title));  // 标题
            }
            String text = content.getText();
            if (!StringUtils.isEmpty(text)) {
                shareParams.setText(MentionUtils.toDisplayText(text));
            }
            String imagePath = content.getImagePath();
            if (!StringUtils.isEmpty(imagePath)) {
                shareParams.setImagePath(imagePath);
            }
            String imageUrl = content.getImageUrl();
            if (!StringUtils.isEmpty(imageUrl)) {
                shareParams.setImageUrl(imageUrl);
            }
            String url = content.getUrl();
            if (!StringUtils.isEmpty(url)) {
                shareParams.setUrl(url);
            }
            String comment = content.getComment();
            if (!StringUtils.isEmpty(comment)) {
                shareParams.setComment(comment);
            }
            String site = content.getSite();
            if (!StringUtils.isEmpty(site)) {
                shareParams.setSite(site);
            }
            String siteUrl = content.getSiteUrl();
            if (!StringUtils.isEmpty(siteUrl)) {
                shareParams.setSiteUrl(siteUrl);
            }
            String filePath = content.getFilePath();
            if (!StringUtils.isEmpty(filePath)) {
                shareParams.setFilePath(filePath);
            }
            // An empty platform is treated the same as null.
            if (!StringUtils.isEmpty(platform)) {
                shareParams.setPlatform(platform);
            }
            shareParams.show(context);
        }

    }

    /**
     * Fire and forget: the result of sendReq is not checked, and nothing is reported back to the
     * caller.
     */
    public void launchMiniProgram(Context context, String userName,
                                  String path) {
        // The same app id string is used here and in loginWeChat.
        IWXAPI api = WXAPIFactory.createWXAPI(context,
                "WX_APP_ID");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName; // 填小程序原始id
        req.path = path; // 拉小程序页面的路径
        // Always targets the release build of the mini program.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        api.sendReq(req);
    }

    public void loginWeChat(BaseFragment fragment,
                                      final Response.ResponseListener l, final boolean bind) {
        IWXAPI api = WXAPIFactory.createWXAPI(
                fragment.getActivity().getApplicationContext(), "WX_APP_ID");
        // The app is registered with the WeChat API before sendReq is called below.
        api.registerApp("WX_APP_ID");

        // The receiver is built only once. Its callback captures bind, l and manager from the
        // first call, so later calls reuse those values instead of their own arguments.
        if (receiver == null) {
            final UserManager manager = new UserManager(
                    fragment.getActivity().getApplicationContext());
            receiver = new MGReceiver(fragment, new MGReceiver.ReceiveCallback() {
                @Override
                public void onIntentReceived(Intent intent, int what) {
                    // The code arrives in the broadcast's "text" extra and is kept for getAuthCode
                    // before being sent on.
                    authCode = intent.getStringExtra("text");
                    if (bind) {
                        manager.sendWxBind(authCode, new WeakRefResponseListener(l));
                    } else {
                        manager.loginWithWeixinCode(authCode, new WeakRefResponseListener(l));
                    }
                }
            }, "action_wx_login");
        }

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        // The result does not come back here; it arrives later through the receiver registered
        // above.
        api.sendReq(req);
    }

    public void stopReceiver() {
        if (receiver != null) {
            // The receiver is unregistered but the reference is kept, so a later loginWeChat will
            // not build a new receiver.
            receiver.unregister();
        }
    }

    /**
     * Mutable holder read by share(); any field left null is skipped there.
     */
    public static class ShareContent {
        private String comment;

        private String text;

        private String imageUrl;

        private String imagePath;

        private String site;

        private String siteUrl;

        private String url;

        private String filePath;

        private String title;

        private String titleUrl;

        public String getComment() {
            return comment;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public String getSite() {
            return site;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getSiteUrl() {
            return siteUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getTitleUrl() {
            return titleUrl;
        }

        public String getUrl() {
            return url;
        }
    }

    public void loginQq(BaseFragment fragment, IUiListener listener) {
        Tencent tencent = Tencent.createInstance("QQ_APP_ID",
                fragment.getActivity().getApplicationContext());
        // "all" asks QQ login for every permission scope, and the outcome is delivered to
        // listener.
        tencent.login(fragment, "all", listener);
    }

    public void release(Context context) {
    }

    /**
     * Returns the code from the most recent WeChat login broadcast, or null if none has arrived.
     */
    public String getAuthCode() {
        return authCode;
    }

}
