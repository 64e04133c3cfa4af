/*
 * Wraps one message so it serializes as an object holding that message; toJsonString prints any
 * Gson error and returns null instead.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

/**
 *
 * 消息外层封装
 */

public class MessageWrapper {
    private Message message;

    public String toJsonString() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
