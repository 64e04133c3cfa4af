/*
 * Turns a live-stream message into a share through SocialShare. onResponse handles request code
 * 1032: it unpacks the first message of a successful MessageResp and either starts a QR-code
 * request or passes the message fields to sendNotification. forwardMessage does the same for a
 * MessageDetail. It first looks for a stored share URL, and when none exists it requests one from
 * MessageManager and returns without sharing. Both paths choose the title by the same rules and
 * end in sendNotification, which builds one ShareContent and shares it with the lazily created
 * SocialShare kept in messageSender.
 */
package cn.soldalix.architecture.live;

import android.content.Context;
import android.net.Uri;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SocialShare;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

public class LiveResponseHandler implements Response.ResponseListener
{

    /**
     * Used for resources, toasts and sharing. getMessageService passes its application context to
     * MessageManager.getInstance instead of this context itself.
     */
    private final Context context;
    /**
     * Stays null until the first sendNotification, which creates it; later shares reuse the same
     * instance.
     */
    protected SocialShare messageSender;


    public LiveResponseHandler(Context context)
    {
        this.context = context;
    }


    private Uri buildUri(String groupId)
    {
        return MessageManager.buildMessageUri(groupId);
    }

    /**
     * Fixed value passed to getShareUri2 as the request type in forwardMessage.
     */
    private int getRequestType()
    {
        return 1;
    }


    private Context getContext()
    {
        return context;
    }

    /**
     * 获取消息服务
     *
     * @return 消息服务
     */
    private MessageManager getMessageService()
    {
        return MessageManager.getInstance(getContext().getApplicationContext());
    }

    public String getCurrentUserId()
    {
        return UserInfo.getInstance().getUserId();
    }

    @Override
    public void onResponse(Response response)
    {
        Request request = response.getRequestInfo();
        // The request id picks the branch; every code other than 1032 falls to default and is
        // ignored.
        final int requestCode = request.getRequestId();

        switch (requestCode)
        {
            case 1032:
            {//直播信息
                MessageResp resp = (MessageResp) response.getData();
                // The method returns silently unless the response code is 1. A null or empty
                // message list, or a null first element, also ends it without sharing; only the
                // first message is ever used.
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                List<Message> vals = resp.getMessages();
                if (vals == null || vals.isEmpty()) {
                    return;
                }
                Message message = vals.get(0);
                if (message == null) {
                    return;
                }
                // The request's attached data is read as a MessageDraft. A count of exactly 10
                // shows a toast and requests a QR code for the message id instead of sharing, with
                // the result routed back to this handler through a weak-reference listener.
                MessageManager.MessageDraft  track = (MessageManager.MessageDraft) request.getData();
                if (track != null && track.getCount() == 10) {
                    ToastUtils.showToast(getContext(), AppResources.getString(R.string.qr_code_downing));
                    // 需要生成二维码
                    getMessageService().getShareQrCode2(String.valueOf(message.getId()),
                            new WeakRefResponseListener(this));
                    return;
                }

                // The message extension holds the share URL; when it is empty there is nothing to
                // share and the method returns.
                String shareUrl = message.getExtension();
                if (StringUtils.isEmpty(shareUrl)) {
                    return;
                }
                String content = message.getContent();
                String type = message.getType();
                String title = message.getTitle();
                // An empty title falls back to the business name, and type "1255" uses the
                // business name even when a title exists.
                if (StringUtils.isEmpty(title)) {
                    title = message.getBusinessName();
                }
                if ("1255".equals(type)) {
                    title = message.getBusinessName();
                }
                String iconUrl = null;
                List<Media> mediaList = message.getMedias();
                if (mediaList != null && !mediaList.isEmpty()) {
                    // Every photo media overwrites iconUrl, so the last photo wins; for photos A
                    // then B the icon is B's file id, and with no photo it stays null.
                    for (Media media : mediaList) {
                        if ("photo".equals(media.getType())) {
                            iconUrl = media.getFileId();
                        }
                    }
                }
                sendNotification(type, title, content, shareUrl, iconUrl, null);
                break;
            }

            default:
                break;
        }
    }




    /**
     * The share URL comes from the detail's extension, then from the local content store for this
     * group, message and current user, and only then from a server request. Once a URL is found,
     * this method builds the title as onResponse does and shares the first image attachment.
     */
    protected void forwardMessage(MessageDetail detail, String messageId, String groupNumber) {
        String shareUrl = detail.getExtension();
        String type = detail.getType();
        if (StringUtils.isEmpty(shareUrl)) {
            Uri uri = buildUri(groupNumber);
            shareUrl = ContentQueries.ContentRecord.queryShareUrl(getContext(), uri,
                    messageId, getCurrentUserId());
            if (StringUtils.isEmpty(shareUrl)) {
                Message message = new Message();
                // Long.parseLong throws NumberFormatException when messageId is not a decimal
                // number.
                message.setId(Long.valueOf(Long.parseLong(messageId)));
                message.setGroupId(groupNumber);
                message.setType(type);
                // The request runs asynchronously through a weak-reference listener on this
                // handler, so this call shares nothing and returns right after it.
                Utility.fillSenderInfo(message);
                getMessageService().getShareUri2(message, getCurrentUserId(),
                        getRequestType(), buildUri(groupNumber), new WeakRefResponseListener(this));
                return;
            }
        }
        String title = detail.getTitle();
        if (StringUtils.isEmpty(title)) {
            title = detail.getBusinessName();
        }
        if ("1255".equals(type)) {
            title = detail.getBusinessName();
        }
        String content = detail.getContent();
        String iconUrl = null;
        String imagePath = null;
        // Only the first attachment is used, giving both the remote icon URL and the local image
        // path.
        List<ContentQueries.Attachment> attachments = detail.getImages();
        if (attachments != null && !attachments.isEmpty()) {
            iconUrl = attachments.get(0).getRemoteUri();
            imagePath = attachments.get(0).getLocalUri();
        }
        sendNotification(type, title, content, shareUrl, iconUrl, imagePath);
    }


    /**
     * The content goes into the share text. The title goes into the share title, or the content
     * when the title is empty. Type "1003" adds
     * the current user to the URL. The icon URL and local image, when present, give the share image.
     * The sender is created once and reused.
     */
    protected void sendNotification(String type, String title, String content, String shareUrl, String iconUrl, String imagePath) {
        SocialShare.ShareContent i = new SocialShare.ShareContent();
        if (!StringUtils.isEmpty(content)) {
            i.setText(content);
        }
        if (!StringUtils.isEmpty(title)) {
            i.setTitle(title);
        }
        if (!StringUtils.isEmpty(shareUrl)) {
            if ("1003".equals(type)) {
                shareUrl = MessageManager.userUriFor(shareUrl, getCurrentUserId());
            }
            i.setUrl(shareUrl);
            i.setTitleUrl(shareUrl);
            // A default URL-share image path is set first; a non-empty imagePath further down
            // replaces it.
            i.setImagePath(Utility.getShareImagePath(getContext(), "url"));
        }
        if (!StringUtils.isEmpty(iconUrl)) {
            i.setImageUrl(iconUrl);
        }
        if (!StringUtils.isEmpty(imagePath)) {
            i.setImagePath(imagePath);
        }
        if (StringUtils.isEmpty(title)) {
            i.setTitle(content);
        }
        if (messageSender == null) {
            messageSender = new SocialShare(getContext());
        }
        messageSender.share(getContext(), i, null);
    }

}
