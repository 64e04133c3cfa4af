/*
 * Connection details for a group, parsed from a JSON string: a host and port, a type and the
 * related users. parse prints any exception and returns null instead of throwing.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

import cn.soldalix.groups.utils.GsonUtil;

public class GroupConnectionData {

    private String groupId;
    /**
     * Starts as null and stays null when the JSON has no relations list, so callers check before
     * iterating.
     */
    private List<RelationUser> relations = null;
    private String type;
    private String ip;
    /**
     * Primitive int, so it is 0 when the JSON has no port.
     */
    private int port;

    public static GroupConnectionData parse(String data) {
        try {
            return GsonUtil.getGson().fromJson(data, GroupConnectionData.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public List<RelationUser> getRelations() {
        return relations;
    }

    public String getType() {
        return type;
    }

    /**
     * Only userId is exposed; the name stays inside.
     */
    public class RelationUser {

        private Long userId;
        private String name;

        public Long getUserId() {
            return userId;
        }
    }
}
