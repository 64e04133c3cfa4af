/*
 * Holds a text content, a date string and a user id, and serializes them to JSON.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class ContentMessage {

    private String content;

    private String sdate;


    private Long userId;


   public void setUserId(Long userId) { this.userId = userId; }
    public void setContent(String content) {
        this.content = content;
    }
    public String getContent() {
        return content;
    }
    public void setSdate(String sdate) {
        this.sdate = sdate;
    }




    /**
     * Prints the stack trace and returns null when serialization throws, so callers must handle a
     * null result.
     */
    public String toJsonString() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
