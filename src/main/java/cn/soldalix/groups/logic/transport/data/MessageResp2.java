/*
 * BaseResp response that adds a single public Message field.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 一般接口应答
 */
public class MessageResp2 extends BaseResp {
    public Message message;
}
