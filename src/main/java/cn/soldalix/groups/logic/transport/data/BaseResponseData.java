package cn.soldalix.groups.logic.transport.data;

public class BaseResponseData {
    private Integer code;

    public Integer getCode() {
        return code;
    }

}
