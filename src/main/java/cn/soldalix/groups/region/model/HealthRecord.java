/*
 * Holds one health entry for a user: status, diagnosis cause, period, temperature and free-text
 * descriptions. It is filled through setters or public fields. toJsonString and toJson both hand
 * the whole object to the shared Gson from GsonUtil and return the same JSON text. Gson reads
 * fields directly rather than getters, so the output covers fields that have no accessor here.
 */
package cn.soldalix.groups.region.model;

import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.utils.GsonUtil;

public class HealthRecord {

    private String type;
    private String createTime;//创建时间
    private String modifyTime;
    private String diagnosisCauseText;//异常原因
    private String status;
    private String categoryIds;
    private String diagnosisCauseId;
    private String data;
    private String periodType;
    private String periodValue;
    private String avatar;
    /**
     * diagnosis, groupId, leavePerson and sickData are public and have no accessors, so callers
     * read and write them directly.
     */
    public String diagnosis;
    public String groupId;
    /**
     * Serialized as a nested JSON object inside this record.
     */
    public GroupRelationInfo leavePerson;
    public String sickData;
    private String remark;
    private String fmtValue;
    private String extension;
    /**
     * Boxed Integer, so it stays null until set; assigning a null value to an int throws
     * NullPointerException.
     */
    public Integer placeId;
    private String name;
    /**
     * Typed Long here, while UserInfo2 keeps its userId as a String, so moving an id between the
     * two needs a conversion.
     */
    private Long userId;
    /**
     * Boxed Double that may be null; unboxing null into a double throws NullPointerException. Only
     * code with direct access can set it.
     */
    public Double temperature;
    private String statusText;
    private String label;
    /**
     * Fields such as periodType, periodValue, label, number, symptomExtension,
     * temperatureDescription, userName and content have setters but no getters. Their values leave
     * this object only through the JSON produced by toJsonString.
     */
    private String number;
    private String subtitle;
    private String symptomExtension;
    private String description;
    private String temperatureDescription;
    private String userName;
    private String content;


    public String getAvatar() {
        return avatar;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }


    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCategoryIds() {
        return categoryIds;
    }

    public void setCategoryIds(String categoryIds) {
        this.categoryIds = categoryIds;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getExtension() {
        return extension;
    }

    public void setDiagnosisCauseId(String diagnosisCauseId) {
        this.diagnosisCauseId = diagnosisCauseId;
    }

    public String getFmtValue() {
        return fmtValue;
    }

    public void setDiagnosisCauseText(String diagnosisCauseText) {
        this.diagnosisCauseText = diagnosisCauseText;
    }

    public String getName() {
        return name;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getType() {
        return type;
    }

    public void setFmtValue(String fmtValue) {
        this.fmtValue = fmtValue;
    }

    public Long getUserId() {
        return userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The output depends on how GsonUtil configures its Gson, for example on whether null fields
     * are written.
     */
    public String toJsonString() {
        return GsonUtil.getGson().toJson(this);
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    public void setPeriodValue(String periodValue) {
        this.periodValue = periodValue;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setType(String type) {
        this.type = type;
    }
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getRemark() {
        return remark;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSymptomExtension(String symptomExtension) {
        this.symptomExtension = symptomExtension;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTemperatureDescription(String temperatureDescription) {
        this.temperatureDescription = temperatureDescription;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Delegates to toJsonString, so both methods always return the same text.
     */
    public String toJson() {
        return toJsonString();
    }
}
