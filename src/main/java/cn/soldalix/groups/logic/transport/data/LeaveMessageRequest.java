/*
 * Request body that wraps one LeaveMessageData under the field name message.
 */
package cn.soldalix.groups.logic.transport.data;

public class LeaveMessageRequest {
    
    private LeaveMessageData message;

    public void setMessage(LeaveMessageData message) {
        this.message = message;
    }
}
