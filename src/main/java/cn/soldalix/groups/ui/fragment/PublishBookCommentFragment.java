/*
 * Publishes a comment on a book through the shared content form. The book id and name come from
 * the fragment arguments. buildMessage adds the book fields to the base message. doSend either
 * publishes at once or, when the message has media, hands it to a MediaUploader first. The
 * uploader reports back through onMessageReady, which publishes, or onUploadFailed, which keeps
 * the pending state and stops the progress dialog.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MediaUploader;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 发布书籍评论
 */
@FragmentName("PublishBookCommentFragment")
public class PublishBookCommentFragment extends BaseContentFragment {

    /**
     * Must be numeric text, because buildMessage passes it to Long.parseLong as the parent id.
     */
    private String bookId;
    private String bookName;
    private MediaUploader mediaUploader;

    @Override
    protected int getHintRes() {
        return R.string.book_comment_hint;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.book_comment_hint;
    }

    @Override
    protected Message buildMessage(boolean addPublishBtn) {
        Message message = super.buildMessage(addPublishBtn);
        // The base class returns null when the form is not valid, and that stops the send.
        if (message == null) {
            return null;
        }
        message.setType("1091");
        message.setParentId(Long.parseLong(bookId));
        // Each build gets a new random ref id, so every call to doSend produces a new ref id.
        message.setRefId(MessageManager.randomId());
        Utility.fillSenderInfo(message);
        // groupNumber is inherited from the base form.
        Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());
        message.setExtensionType("review");
        message.setFlag("1");
        return message;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.publish_book_comment_title);
    }

    @Override
    protected void doSend() {
        // Stored in the inherited pending field so the upload callbacks and a later retry use the
        // same message.
        pendingMessage = buildMessage((true));
        if (pendingMessage == null) {
            return;
        }
        hideKeyboard();
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        List<Media> medias = pendingMessage.getMedias();
        ensureHandler();
        if (medias != null && !medias.isEmpty()) {
            // Only one uploader is kept, and the previous one is released before it is replaced.
            if (mediaUploader != null) {
                mediaUploader.release();
            }
            // This fragment is passed in as the listener whose onMessageReady and onUploadFailed
            // overrides below finish the send.
            mediaUploader = new MediaUploader(getActivity(), pendingMessage, pendingPosition, this);
        } else {
            // Without media there is nothing to upload, so the message is published directly.
            MessageManager.getInstance(getActivity().getApplicationContext()).publishBookComment(pendingMessage, getCurrentUserId(), true,
                    new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onUploadFailed(Message message, int position) {
        // Keeps the message and position the uploader returned and closes the progress dialog, so
        // the user can send again.
        pendingPosition = position;
        pendingMessage = message;
        showShortToast(R.string.action_failed);
        dismissProgress();
    }

    @Override
    public void onMessageReady(Message message, int position) {
        pendingMessage = message;
        pendingPosition = position;
        ensureHandler();
        // Publishes the message as returned by the uploader, not the one built in doSend.
        MessageManager.getInstance(getActivity().getApplicationContext()).publishBookComment(pendingMessage, getCurrentUserId(), true,
                new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        bookId = bundle.getString("book_id");
        bookName = bundle.getString("book_name");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the uploader together with the view so it does not outlive the screen.
        if (mediaUploader != null) {
            mediaUploader.release();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tags, mentions and visible-range controls are hidden on this form, and the book name
        // becomes the subtitle.
        view.findViewById(R.id.tag).setVisibility(View.GONE);
        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.visual_range).setVisibility(View.GONE);
        UIAction.setSubTitleText(this, bookName);
    }
}
