package cn.soldalix.groups.logic.transport.data;

public class AddressData {
    private String address;
    private Long addressId;
    private String endTime;
    private Long id;
    private Long msgId;
    private String name;
    private String startTime;
    private String status;

    public String getEndTime() {
        return endTime;
    }

    public Long getId() {
        return id;
    }

    public Long getMsgId() {
        return msgId;
    }

    public String getName() {
        return name;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getStatus() {
        return status;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAddressId(Long addressId) {
        this.addressId = addressId;
    }

}
