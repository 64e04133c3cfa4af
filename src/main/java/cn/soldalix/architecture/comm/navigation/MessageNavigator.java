package cn.soldalix.architecture.comm.navigation;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.ui.ViewMessage;

import java.lang.ref.WeakReference;

/**
 * Opens the message a list row stands for (the row's tag is its MessageItem) in its group.
 */
public class MessageNavigator {

    private static MessageNavigator instance;

    /** The screen the next message opens from; held weakly so a closed screen is not kept. */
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
        Fragment from = host == null ? null : host.get();
        if (from == null || !from.isAdded()) {
            from = fragment;
        }
        from.startActivity(ViewMessage.newIntent(activity, groupId, groupNumber, groupType, groupName,
                ((MessageItem) tag).getMessageId()));
    }
}
