package cn.soldalix.groups.ui.fragment;

/**
 * Helpers of the message lists.
 */
public class MessageListHelper {

    /**
     * The text style a list's MessageRenderer draws message texts in; the lists use the default.
     */
    public static class TextStyle {
    }
}
