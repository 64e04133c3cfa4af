package cn.soldalix.groups.logic.transport.data;

/**
 * Settings of the app's message lists.
 */
public class AppSettings {

    /** Search results mix the messages of several groups, so each row names its group. */
    private static boolean showGroupName = true;

    public static boolean isShowGroupName() {
        return showGroupName;
    }
}
