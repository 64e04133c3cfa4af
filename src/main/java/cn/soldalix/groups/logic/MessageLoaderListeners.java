package cn.soldalix.groups.logic;

import java.util.ArrayList;

import cn.soldalix.groups.logic.model.MessageItem;

/** What the message list loader (loader.message.MessageListLoader) tells while it loads. */
public final class MessageLoaderListeners {

    private MessageLoaderListeners() {
    }

    /** Told the messages of each load. */
    public interface DataListener {
        void onMessagesLoaded(ArrayList<MessageItem> items);
    }

    /** Told the group numbers the loaded messages belong to. */
    public interface GroupListener {
        void onGroupsLoaded(ArrayList<String> groupNumbers);
    }

    /** Told the users who sent the loaded messages. */
    public interface UserListener {
        void onUsersLoaded(ArrayList<String> userIds);
    }
}
