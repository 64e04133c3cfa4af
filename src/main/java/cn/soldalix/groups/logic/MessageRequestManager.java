package cn.soldalix.groups.logic;

/** Names the message searches send with their requests. */
public final class MessageRequestManager {

    /** The tag key of the key-tag search (type 1181): the messages marked as key points. */
    private static final String KEY_TAG = "keyTag";

    private MessageRequestManager() {
    }

    public static String getKeyTag() {
        return KEY_TAG;
    }

    /**
     * The number under which a group's VC (video course) entries are stored: the message table of
     * the group itself, so the group number.
     */
    public static String toVcNumber(String groupNumber) {
        return groupNumber;
    }
}
