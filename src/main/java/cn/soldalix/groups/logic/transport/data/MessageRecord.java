/*
 * One stored message record: ids, creation time, status, app type, a boxed type that may be null,
 * and the Message it wraps.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 消息记录 <code>MessageRecord</code>
 */
public class MessageRecord {
    public String id;
    public String groupId;
    public String userId;
    public String createTime;
    public Message message;
    public String status;
    public String appType;
    public Integer type;
    public String originalId;
}
