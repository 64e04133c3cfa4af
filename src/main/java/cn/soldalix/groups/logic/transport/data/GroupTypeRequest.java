/*
 * Request pairing a groupId with a type. toJson serializes both through Gson and does not catch
 * exceptions.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class GroupTypeRequest {
    public String groupId;
    public String type;

    public String toJson() {
        return GsonUtil.getGson().toJson(this);
    }
}
