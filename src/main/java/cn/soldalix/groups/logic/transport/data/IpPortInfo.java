/*
 * Holds an ip, port and group id and converts to and from JSON. Unlike its neighbours, it lets
 * Gson errors propagate as exceptions.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class IpPortInfo extends BaseInfo {
    public String ip;
    public Integer port;
    public String groupId;

    public String describe() {
        return GsonUtil.getGson().toJson(this);
    }

    public static IpPortInfo parseJson(String json) {
        return GsonUtil.getGson().fromJson(json, IpPortInfo.class);
    }
}
