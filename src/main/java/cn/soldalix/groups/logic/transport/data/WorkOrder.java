/*
 * Work order carried as JSON: parse builds one from a string and toJson writes it back through the
 * shared Gson, while setters let callers fill a new order field by field. parse returns null on
 * any exception, but toJson lets exceptions reach the caller.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class WorkOrder {

    /**
     * typeId, typeName, startTime and commitTime are public, so callers may set them directly as
     * well as through the accessors.
     */
    public Long typeId;
    public String typeName;
    private Long priorityId;
    private String priorityName;
    private Long appCategoryId;
    private String appCategoryName;
    private String appType;
    private String clientType;
    private String clientTypeName;
    private Long clientId;
    private String clientName;
    private Long id;
    private String status;
    private String content;
    private Long fromUserId;
    private String groupId;
    private Long cityId;
    private String cityName;
    /**
     * A string, while the other user ids here are Long.
     */
    private String responsibleUserId;
    /**
     * Times are kept as strings; nothing here parses or compares them.
     */
    private String expirationTime;
    private Long provinceId;
    private String provinceName;
    /**
     * Primitive double, so 0.0 when absent or never set.
     */
    private double workload;

    public String startTime;
    public String commitTime;


    /**
     * Catches any exception from Gson, prints it and returns null, so callers must check for null.
     */
    public static WorkOrder parse(String data) {
        try {
            return GsonUtil.getGson().fromJson(data, WorkOrder.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Long getAppCategoryId() {
        return appCategoryId;
    }

    public void setWorkload(double workload) {
        this.workload = workload;
    }

    public void setAppCategoryId(Long appCategoryId) {
        this.appCategoryId = appCategoryId;
    }

    public void setAppCategoryName(String appCategoryName) {
        this.appCategoryName = appCategoryName;
    }

    public String getAppCategoryName() {
        return appCategoryName;
    }

    public void setClientId(Long clientId) {
        this.clientId = clientId;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getClientName() {
        return clientName;
    }

    public void setFromUserId(Long fromUserId) {
        this.fromUserId = fromUserId;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getContent() {
        return content;
    }

    public void setPriorityId(Long priorityId) {
        this.priorityId = priorityId;
    }

    public void setClientTypeName(String clientTypeName) {
        this.clientTypeName = clientTypeName;
    }

    public Long getPriorityId() {
        return priorityId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPriorityName() {
        return priorityName;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setPriorityName(String priorityName) {
        this.priorityName = priorityName;
    }

    public String getStatus() {
        return status;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Has no try block, so a serialization error propagates to the caller, unlike
     * ClassroomMessage.toJson.
     */
    public String toJson() {
        return GsonUtil.getGson().toJson(this);
    }
}
