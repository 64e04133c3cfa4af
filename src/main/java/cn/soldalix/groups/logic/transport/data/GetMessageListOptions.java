package cn.soldalix.groups.logic.transport.data;

public class GetMessageListOptions {
    private String category;
    private String categoryId;
    private String createTime;
    private String direction;
    private String endDate;
    private String filterType;
    private String groupId;
    private String groupNumber;
    private String idType;
    private String keyType;
    private String keyword;
    private String messageType;
    private Long parentId;
    private String startDate;
    private String subCategory;
    private String time;
    private String type;
    private Long userId;

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

}
