package cn.soldalix.groups.logic.transport.data;

public class ApiResponse {
    private Integer code;

    public Integer getCode() {
        return code;
    }

}
