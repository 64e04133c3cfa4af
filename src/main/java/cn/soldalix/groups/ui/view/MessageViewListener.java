package cn.soldalix.groups.ui.view;

/** Told of taps inside a message card: its content, a link in it, its type label. */
public interface MessageViewListener {

    void onMessageContentClick(Object target, Object data, boolean flag);

    void onMessageLinkClick(String first, String second);

    void onTypeClick(String type, android.view.View v);
}
