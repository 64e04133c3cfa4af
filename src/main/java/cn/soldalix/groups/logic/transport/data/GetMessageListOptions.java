package cn.soldalix.groups.logic.transport.data;

public class GetMessageListOptions extends Message {
    private String category;
    private String direction;
    private String filterType;
    private String groupNumber;
    private String idType;
    private String keyType;
    private String keyword;
    private String messageType;
    private String subCategory;
    private String time;

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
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

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
