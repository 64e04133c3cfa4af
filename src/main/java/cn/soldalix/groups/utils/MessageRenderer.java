package cn.soldalix.groups.utils;

/**
 * Renders the message texts of a list in one text style (the list's MessageListHelper.TextStyle).
 */
public class MessageRenderer {

    private final Object textStyle;

    public MessageRenderer(Object textStyle) {
        this.textStyle = textStyle;
    }
}
