package cn.soldalix.groups.logic;

/**
 * Notices that the group's notice board changed. The main screen reloads the group's messages on
 * an update.
 */
public class NoticeManager {

    /** One notice board update. */
    public static class NoticeUpdate {
    }
}
