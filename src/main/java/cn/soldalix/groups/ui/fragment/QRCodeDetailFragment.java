/*
 * Shows a QR code page and shares it through SocialShare, either for a person (when the
 * person-info flag is in the arguments) or for a group found locally by its number. onCreate reads
 * the arguments, onViewCreated binds the views and paints the rounded backgrounds, and
 * onActivityCreated fills in the name and icon. When a share type was passed, onActivityCreated
 * also asks the server for an invite code, which onResponse stores. The share button handler in
 * onClick reads the fields these steps filled and passes them to sendShare, so sharing depends on
 * that order having run.
 */
package cn.soldalix.groups.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SocialShare;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.DrawableBuilder;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 自己的二维码
 */
@SuppressWarnings("unused")
@FragmentName("QRCodeDetailFragment")
public class QRCodeDetailFragment extends TitleBarFragment implements View.OnClickListener{

    private String groupNumber;
    /**
     * When this is null in group mode, onActivityCreated falls back to
     * ClassTreeContract.GUris.gUri before the lookup.
     */
    private Uri contentUri;
    private ImageView iconView;
    private TextView schoolNameView;
    private TextView nameNumView;

    /**
     * Only loaded in group mode; if the lookup fails the activity is finished, so later group-mode
     * code can rely on it being set.
     */
    private ContentQueries.GroupInfo2 groupInfo;
    /**
     * Chooses person mode or group mode in onActivityCreated, onClick, sendShare and
     * onViewCreated.
     */
    private boolean fromPersonInfo;
    /**
     * In person mode this value is used as the logo path for the icon and for the shared image.
     */
    private String qrCodeText;
    private String personName;
    /**
     * Stays null when no parent group is found; onClick then shares an empty text.
     */
    private String shareTitle;// 为身份（管理员, 老师）加学校名
    private String shareType;
    /**
     * Taken from the action of the first message in the invite-code reply; while it is empty and a
     * share type is set, sharing is refused.
     */
    private String inviteCode;
    protected SocialShare groupService;

    /**
     * The type argument becomes the share title and the title argument becomes the share text.
     * Link fields are set only when content is non-empty. Person mode uses content itself as the
     * URL and the full image URL as title URL. Group mode uses a fixed registration address whose
     * groupId parameter is filled with groupNumber, and the full URL of the group's logo as title
     * URL.
     */
    private void sendShare(String type,
                           String title,
                           String content,
                           String imageUrl) {
        SocialShare.ShareContent shareContent = new SocialShare.ShareContent();

        if (!StringUtils.isEmpty(type)) {
            shareContent.setTitle(type);
        }
        if (!StringUtils.isEmpty(title)) {
            shareContent.setText(title);
        }
        // When content is empty, no URL, image URL or title URL is set. Only the title and the
        // text can still be filled.
        if (!StringUtils.isEmpty(content)) {
            String shareUrl = fromPersonInfo ? content : String.format("http://h5.app.example/#/register?groupId=%s", groupNumber);
            shareContent.setUrl(shareUrl);
            if (fromPersonInfo) {
                shareContent.setImageUrl(UrlHelper.ApiUrls.getFullUrl(imageUrl));
            }

            shareContent.setTitleUrl(fromPersonInfo ?
                    UrlHelper.ApiUrls.getFullUrl(imageUrl) : UrlHelper.ApiUrls.getFullUrl(groupInfo.getLogo()));
            shareContent.setText(title);
        }
        SocialShare share = getShareService();
        share.share(getActivity(), shareContent, null);
    }

    /**
     * Created on first use with the current activity and reused for later shares.
     */
    private SocialShare getShareService() {
        if (groupService == null) {
            groupService = new SocialShare(getActivity());
        }
        return groupService;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResponse(Response response) {
        // A reply can arrive after the fragment is detached; it is then dropped so nothing touches
        // views or resources.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Other request ids go to the base class; only 1066 is treated as the invite-code reply.
        if (requestId != 1066) {
            super.onResponse(response);
        } else {
            MessageResp resp = (MessageResp) response.getData();
            if (resp != null) {
                int code = resp.getCode();
                // A code other than 1, a null body or an empty list leaves inviteCode unchanged,
                // so the share button keeps showing the loading toast.
                if (code == 1) {
                    List<Message> list = resp.getMessages();
                    if (Utility.isNotEmpty(list)) {
                        Message message = list.get(0);
                        set(message);
                    }
                }
            }
        }
    }

    private void set(Message message) {
        inviteCode = message.getAction();
    }

    /**
     * Runs after onViewCreated, so the view fields are already bound here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String logo = null;
        String name = null;
        if (fromPersonInfo) {
            name = personName;
            logo = qrCodeText;
        } else {
            if (contentUri == null) {
                contentUri = ClassTreeContract.GUris.gUri;
            }
            groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), contentUri, groupNumber, getCurrentUserId());
            if (groupInfo == null) {
                // Without group data the page cannot show anything, so the hosting activity is
                // closed and nothing else runs.
                finishActivity();
                return;
            }
            name = getString(R.string.qr_code_group_fmt, groupInfo.getName(), groupNumber);
            logo = groupInfo.getLogoUrl();
            // The parent group supplies the school label and the share text, which combines school
            // name, group name and the current user's role name.
            ContentQueries.GroupInfo2 schoolInfo = Utility.findParentGroup(getActivity(), getCurrentUserId(), groupNumber);
            if (null != schoolInfo) {
                schoolNameView.setText(schoolInfo.getName());
                shareTitle = getString(R.string.share_title_fmt, schoolInfo.getName(), this.groupInfo.getName(), UserInfo.getInstance().getRoleName());
            }
        }

        nameNumView.setText(StringUtils.nullToEmpty(name));

        String icon = null;
        // An empty logo passes a null icon to the image loader instead of a built URL.
        if (!StringUtils.isEmpty(logo)) {
            icon = UrlHelper.ApiUrls.getFullUrl(logo);
        }
        ImageLoaderUtils.displayImageWithoutOptions(iconView, icon);

        // The invite code is fetched only when a share type was given; without one onClick shares
        // the logo URL instead.
        if (StringUtils.isNotEmpty(shareType)) {
            showProgress();
            requestInvitecode();
        }
    }

    /**
     * 请求邀请码
     */
    private void requestInvitecode() {

        // Sends the group number and share type in a message wrapped in MessageResp; the listener
        // hands the reply back to this fragment's onResponse.
        Message msg = new Message();//message
        msg.setGroupId(groupNumber);
        msg.setType(shareType);

        MessageResp sendMessage = new MessageResp();
        sendMessage.setMessage(msg);

        MessageManager.getInstance(getActivity().getApplicationContext()).getShareUrlFromType2(sendMessage, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();

        } else if (id == R.id.title_right_btn) {
            // Same logo choice as in onActivityCreated: the QR text in person mode, the group's
            // logo URL otherwise.
            String logo = null;
            if (fromPersonInfo) {
                logo = qrCodeText;
            } else {
                logo = groupInfo.getLogoUrl();
            }

            String content;
            String title;

            // With a share type, the shared content is the user's signature followed by the invite
            // code. Example: signature S and code C give SC.
            if (StringUtils.isNotEmpty(shareType)) {
                if (StringUtils.isEmpty(inviteCode)) {
                    showShortToast(R.string.loading_data);
                    return;
                }

                //需要分享URL
                content = UserInfo.getInstance().getSignature() + inviteCode;
            } else {
                // Without a share type, the content is the full logo URL, or a fixed built image
                // URL when there is no logo.
                if (StringUtils.isEmpty(logo)) {
                    content = UrlHelper.ApiUrls.buildUrl("/web/2016-06-27/7xfugeub1rk7etmc3d7qasyu/7xfugeub1rk7etmc3d7qasyu.gif");
                } else {
                    content = UrlHelper.ApiUrls.getFullUrl(logo);
                }
            }

            // In person mode the title is the person's name and the text is the scan-to-evaluate
            // prompt; in group mode they are the invite prompt and shareTitle.
            title = fromPersonInfo ? StringUtils.nullToEmpty(personName) : getString(R.string.invite_join_group);


            String text = fromPersonInfo ? getString(R.string.scan_to_evaluate) : StringUtils.nullToEmpty(shareTitle);
            sendShare(title, text, content, logo);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are required; a fragment created without them fails with a
        // NullPointerException on the next line.
        Bundle bundle = getArguments();
        groupNumber = bundle.getString("group_number");
        contentUri = bundle.getParcelable("content_uri");
        fromPersentInfo(bundle);

        shareType = bundle.getString("share_type");//获取分享识别码
    }


    /**
     * 个人信息进入二维码
     */
    private void fromPersentInfo(Bundle bundle) {
        // The person-mode flag defaults to false, so missing arguments select group mode.
        fromPersonInfo = bundle.getBoolean("enter_qrcode_detial_from_person_info", false);
        qrCodeText = bundle.getString("extra_qrcode");
        personName = bundle.getString("extra_person_name");
        bundle.getString("messaeg_from_user_id");
    }

    @Override
    protected int popFragment() {
        return R.layout.qr_code_detail;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        // Both title-bar buttons report to onClick, which tells them apart by view id.
        UIAction.setRightTitleButton(view, R.string.share, this);
        UIAction.setTitleRes(this, R.string.q_code_title);

        iconView = (ImageView) view.findViewById(R.id.icon);
        schoolNameView = (TextView) view.findViewById(R.id.school_name);
        nameNumView = (TextView) view.findViewById(R.id.name_num);

        // 背景色
        DrawableBuilder.ShapeBuilder builder = DrawableBuilder.create();
        builder.setView(view.findViewById(R.id.container));
        builder.createGradient();
        builder.setColor2(R.color.qr_code_bg);
        builder.setCornerRadius2(R.dimen.chat_bubble_left_margin_left);
        builder.apply();

        builder = DrawableBuilder.create();
        builder.setView(view.findViewById(R.id.qr_code_container));
        builder.createGradient();
        builder.setColor2(R.color.white);
        builder.setCornerRadius2(R.dimen.chat_bubble_left_margin_left);
        builder.apply();

        // Person mode replaces the name label with the scan hint.
        if (fromPersonInfo) {
            ((TextView) view.findViewById(R.id.name)).setText(R.string.scan_to_hint);
        }
    }
}
