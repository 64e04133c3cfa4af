package cn.soldalix.architecture.comm.navigation;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.soldalix.architecture.comm.click.MessageClickHandler;
import cn.soldalix.groups.logic.MessageQueries;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.ViewMessage;
import cn.soldalix.groups.ui.base.BaseFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Opens the message a list row stands for (the row's tag is its MessageItem) in its group, through the
 * per-type table {@link MessageClickHandler}; the types the table doesn't route open ViewMessage.
 */
public class MessageNavigator {

    private static MessageNavigator instance;

    /** The screen a message opens from when the list's own screen is gone; held weakly so a closed screen is not kept. */
    private WeakReference<Fragment> host;

    public static synchronized MessageNavigator getInstance() {
        if (instance == null) {
            instance = new MessageNavigator();
        }
        return instance;
    }

    public void attach(Fragment fragment) {
        host = new WeakReference<Fragment>(fragment);
    }

    public void open(Fragment fragment, Activity activity, View view, String userId, String groupId,
                     String groupNumber, String groupName, String groupType, String entryType, String styleType,
                     String appType, boolean expand, Uri contentUri, int listType) {
        Object tag = view == null ? null : view.getTag();
        if (!(tag instanceof MessageItem)) {
            return;
        }
        Fragment from = fragment;
        if (from == null || !from.isAdded()) {
            from = host == null ? null : host.get();
        }
        MessageItem item = (MessageItem) tag;
        if (item.getMessageId() == null) {
            return;
        }
        MessageDetail detail = MessageQueries.queryMessageDetail(activity, contentUri, item.getMessageId(),
                item.getGroupNumber() == null ? groupNumber : item.getGroupNumber(), userId);
        if (detail == null) {
            from.startActivity(ViewMessage.putContentUri(ViewMessage.newIntent(activity, groupId, groupNumber, groupType,
                    groupName, item.getMessageId()), contentUri));
            return;
        }
        // The card's approval list (MsgMember rows, saved from the reply's toUsers), filled as the message lists fill theirs.
        MessageQueries.fillApprovals(activity, ClassTreeContract.MmUris.mmUri, new String[] { detail.getMsgId() }, userId,
                new ArrayList<MessageDetail>(Collections.singletonList(detail)), null);
        openDetail((BaseFragment) from, detail, userId, groupId, groupNumber, groupName, groupType, contentUri);
    }

    /** Opens the message through the type table; the types it doesn't route open ViewMessage. */
    public void openDetail(final BaseFragment from, MessageDetail detail, String userId, final String groupId,
                           final String groupNumber, final String groupName, final String groupType, final Uri contentUri) {
        View v = new View(from.getActivity());
        v.setTag(detail);
        openAction(from, v, userId, groupId, groupNumber, groupName, groupType, contentUri);
    }

    /** Hands a tapped view, tagged with its message, to the type table: its id picks the card's action. */
    public void openAction(final BaseFragment from, View v, String userId, final String groupId,
                           final String groupNumber, final String groupName, final String groupType, final Uri contentUri) {
        final Context context = from.getActivity();
        String role = ContentQueries.GroupMember.getUserType(context, groupNumber, userId, userId);
        boolean manager = ContentQueries.GroupMember.isManager(context, groupNumber, userId, userId);
        MessageClickHandler handler = MessageClickHandler.getInstance();
        handler.setListener(new MessageClickHandler.ClickListener() {
            @Override
            public void onFallback(MessageDetail child) {
                from.startActivity(ViewMessage.putContentUri(ViewMessage.newIntent(context, groupId, groupNumber,
                        groupType, groupName, child.getMsgId()), contentUri));
            }
        });
        handler.handleClick(from, context, v, userId, groupType, groupId, groupNumber, groupName, role,
                false, manager, manager, contentUri, 0);
    }
}
