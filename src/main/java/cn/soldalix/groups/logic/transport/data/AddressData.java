package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class AddressData implements Serializable {
    private Long aId;
    private String address;
    private Long addressId;
    private String endTime;
    private String et;
    private Long id;
    private Long msgId;
    private String name;
    private Long rId;
    private String st;
    private String startTime;
    private String status;
    private java.util.Date day;

    public Long getAId() {
        return aId;
    }

    public String getAddress() {
        return address;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getEt() {
        return et;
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

    public Long getRId() {
        return rId;
    }

    public String getSt() {
        return st;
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

    public void setDay(java.util.Date day) {
        this.day = day;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
