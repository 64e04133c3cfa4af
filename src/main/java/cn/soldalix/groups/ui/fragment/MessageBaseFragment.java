package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ActionMenuDialog;

/**
 * The base of the screens that show one message with its replies. It offers what they share: the
 * user, the guest check, the progress and toasts, the "more" menu and sharing a message to other
 * apps; subclasses handle the message itself.
 */
public abstract class MessageBaseFragment extends BaseFragment implements ActionMenuDialog.OnItemClickListener {

    /** The id of the "share" item of the more menu. */
    protected static final int MORE_MENU_SHARE = 1;

    /** Whether the user manages the message's group. */
    protected boolean isManager;
    /** The menu of the title's more button. */
    protected ActionMenuDialog moreMenu;

    public String getUserId() {
        return getCurrentUserId();
    }

    /** The context of the activity, or of the app once the screen has left it. */
    protected Context getSafeContext() {
        Context context = getActivity();
        return context != null ? context : MGApp.getInstance();
    }

    /**
     * Whether the user is a guest, who may only look: the caller then stops.
     */
    protected boolean interceptGuest() {
        if (UserInfo.isGuest()) {
            showToastText(getString(R.string.not_permission_check));
            return true;
        }
        return false;
    }

    /** Closes the screen. */
    protected void finishPage() {
        finishCurrent();
    }

    protected void showLoading(int messageId) {
        showLoadingRes(messageId);
    }

    public void showProgress(int messageId, boolean cancelable) {
        showLoadingWithId(messageId, cancelable);
    }

    protected void showToastText(CharSequence text) {
        Toast.makeText(getSafeContext(), text, Toast.LENGTH_SHORT).show();
    }

    /** The progress was cancelled by the user. */
    protected void onProgressCanceled() {
    }

    /** Where the message was opened from, as the server counts it. */
    protected int getFromType() {
        return 0;
    }

    protected MessageManager getMessageManager() {
        return MessageManager.getInstance(getSafeContext().getApplicationContext());
    }

    /** Where the message is stored; subclasses know its group. */
    protected abstract Uri getMessageUri();

    /** Sends a reply made of a file (a picture, a recording). */
    protected void sendAttachmentReply(File file, Long time, String type) {
    }

    protected void deleteReply(String replyId, String msgId, Object data) {
    }

    protected void deleteMessage(String msgId, String type, String number) {
    }

    /** An action of the message's own kind; subclasses that show such messages handle it. */
    protected void handleMessageAction(MessageItem item) {
    }

    /**
     * Agrees to the message's approval, with no opinion; the reply comes to onResponse.
     */
    public void onAgree(MessageItem item) {
        showProgress(R.string.submitting_data, true);
        getMessageManager().submitApprovalWithOpinion(item.getGroupNumber(), item.getMessageId(), getUserId(), null,
                "4", item.getType(), getFromType(), new WeakRefResponseListener(this), getMessageUri());
    }

    /** A tap on one of the message's action buttons; subclasses that show them handle it. */
    protected void handleKeyAction(View view, boolean fromMenu) {
    }

    /**
     * Shows the more menu of the message: sharing it, when messages of its type may be shared.
     */
    protected void showMoreMenu(MessageItem message, ArrayList<String> shareableTypes) {
        moreMenu = new ActionMenuDialog(getActivity());
        moreMenu.setOnItemClickListener(this);
        moreMenu.addItem(MORE_MENU_SHARE, R.string.card_message_list_share);
        moreMenu.show();
    }

    /** An item of the more menu was picked. */
    protected void handleMoreMenuItem(ActionMenuDialog.Item item, MessageItem message) {
        if (item.getId() == MORE_MENU_SHARE) {
            handleMessageAction(message);
        }
    }

    /**
     * Shares the message to another app, as text with its link.
     */
    protected void shareToExternal(String type, String title, String text, String url, String icon, Object extra) {
        StringBuilder body = new StringBuilder();
        if (!TextUtils.isEmpty(text)) {
            body.append(text);
        }
        if (!TextUtils.isEmpty(url)) {
            if (body.length() > 0) {
                body.append('\n');
            }
            body.append(url);
        }
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, body.toString());
        startActivity(Intent.createChooser(send, title));
    }

    @Override
    public void onActionItemClick(ActionMenuDialog actionDialog, ActionMenuDialog.Item item) {
    }
}
