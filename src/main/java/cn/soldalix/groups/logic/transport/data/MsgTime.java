/*
 * Holds one time entry tied to a message by msgId, with a type, a set time, a title, a status and
 * optional start and end times, all kept as plain strings. Message carries a list of these in its
 * times field.
 */
package cn.soldalix.groups.logic.transport.data;

public class MsgTime extends BaseData {
    private Long id;
    private Long msgId;
    private String setTime;
    private String title;
    private String type;
    private String createTime;
    private String modifyTime;

    public MsgTime() {}

    /**
     * Fills only type and setTime; id, msgId and the other fields stay null until they are set or
     * read from JSON.
     */
    public MsgTime(String type, String setTime) {
        this.type = type;
        this.setTime = setTime;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    public void setSetTime(String setTime) {
        this.setTime = setTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * createTime and modifyTime have getters but no setters in this class.
     */
    public String getCreateTime() {
        return createTime;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public Long getMsgId() {
        return msgId;
    }

    public String getSetTime() {
        return setTime;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    // Values the callers read and write by these names.
    private String endTime;
    /**
     * startTime and endTime are write-only here, and nothing in this class checks that the start
     * comes before the end.
     */
    private String startTime;
    private String status;
    private String timeType;
    private String value;

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
