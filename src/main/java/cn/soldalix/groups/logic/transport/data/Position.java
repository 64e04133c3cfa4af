/*
 * Holds one location: name, type, range, coordinates as strings, a message id, address details and
 * status, with getters and setters but no calculation. Message keeps one of these in position and
 * a list in positions.
 */
package cn.soldalix.groups.logic.transport.data;

/**
 * 位置信息
 */
public class Position extends BaseData {

    private static final String TAG = "Position";

    /**
     * Has a getter only, so it is filled through JSON.
     */
    private Long id;

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * Stored as given; nothing here parses the text or checks that it lies between -90 and 90.
     */
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    /**
     * 创建时间
     */
    private String createTime;

    public String getCreateTime() {
        return createTime;
    }

    /**
     * 纬度
     */
    private String latitude;

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    /**
     * 经度
     */
    private String longitude;

    public void setName(String name) {
        this.name = name;
    }

    public String getLongitude() {
        return longitude;
    }

    private String name;

    /**
     * Range is kept as text, with no unit or numeric check in this class.
     */
    public void setRange(String range) {
        this.range = range;
    }

    /**
     * 信息id
     */
    private String msgId;

    /**
     * msgId is a String here while MsgTime keeps its msgId as a Long, so comparing the two needs a
     * conversion.
     */
    public String getMsgId() {
        return msgId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRange() {
        return range;
    }

    public String getType() {
        return type;
    }

    private String range;

    private String type;

    // Values the callers read and write by these names.
    private String address;
    private String coordinateType;
    private String description;
    /**
     * A String rather than a boolean, and nothing in this class derives it from range or the
     * coordinates.
     */
    private String inRange;
    private String modifyTime;
    private String status;
    private String title;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCoordinateType(String coordinateType) {
        this.coordinateType = coordinateType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInRange(String inRange) {
        this.inRange = inRange;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
