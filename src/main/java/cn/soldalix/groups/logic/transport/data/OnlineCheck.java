package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

/**
 * An online check pushed to the class during a live lesson, carried as JSON in the classroom
 * message's data.
 */
public class OnlineCheck extends Question {

    /**
     * Returns null for text that is not a valid check, so the caller shows nothing.
     */
    public static OnlineCheck parse(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, OnlineCheck.class);
        } catch (Exception e) {
            return null;
        }
    }
}
