/*
 * Publishes a site share message as a child of the message named by the "parent_id" argument,
 * through BaseContentFragment. buildMessage accepts a message only when it has both text and at
 * least one media item. An accepted message gets the parent id, status "1" and a random ref id,
 * and a rejected one shows a toast and returns null.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

/**
 * 园区分享
 */
@FragmentName("PublishSiteShareMessageFragment")
public class PublishSiteShareFragment extends BaseContentFragment {

    /**
     * Read from the arguments in onCreate and parsed to a long only when a message is accepted.
     */
    private String parentId;

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_site_share_title;
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_site_share_hint;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.publish_site_share_toast;
    }

    @Override
    protected Message buildMessage(boolean isData) {
        Message msg = super.buildMessage(isData);
        if (msg == null) {
            return null;
        }

        List<Media> medias = msg.getMedias();
        int msgId = 0;
        // Checks run in order: empty text first, then missing media. For example, text with no
        // photo shows publish_site_media_empty.
        if (StringUtils.isEmpty(msg.getContent())) {
            msgId = getEmptyContentErrorRes();
        } else if (medias == null || medias.isEmpty()) {
            msgId = R.string.publish_site_media_empty;
        } else {
            // Only an accepted message reaches here, so only it gets the parent, status and ref
            // id.
            msg.setParentId(Long.parseLong(parentId));
            msg.setStatus("1");
            msg.setRefId(MessageManager.randomId());
            return msg;
        }

        showShortToast(msgId);
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentId = getArguments().getString("parent_id");
    }
}
