/*
 * Topic record of topic, user id and content parsed from JSON; parse prints the stack trace and
 * returns null on failure, and only topic and content have getters.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class TopicInfo {

    private String topic;
    private String userId;
    private String content;

    public static TopicInfo parse(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, TopicInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getContent() {
        return content;
    }

    public String getTopic() {
        return topic;
    }
}
