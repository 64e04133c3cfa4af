/*
 * A pair of type and status strings, converted to and from JSON through GsonUtil.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

/**
 * 带类型的 状态类型
 */
public class TypedStatus {

    private String type;
    private String status;


    public TypedStatus() {

    }

    /**
     * Returns null on any parse failure, without logging.
     */
    public static TypedStatus parseJson(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, TypedStatus.class);
        }catch (Exception e) {
            return null;
        }

    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * There is no try block here, so any Gson exception reaches the caller, unlike parseJson,
     * which returns null.
     */
    public String toJson() {
        return GsonUtil.getGson().toJson(this);
    }
}
