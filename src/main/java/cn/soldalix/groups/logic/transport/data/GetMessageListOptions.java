package cn.soldalix.groups.logic.transport.data;

public class GetMessageListOptions extends Message {
    private String filterType;
    private String idType;
    private String keyType;
    private String time;

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
