/*
 * Holds a server reply carrying lists of agent or school entries, each an AgentItem, on top of the
 * BaseResp fields. An AgentItem can be turned into a JSON string with toJson and read back with
 * parse. Both methods go through the Gson instance from GsonUtil, so an item can be passed around
 * as a string.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

/**
 * 代理人或学校数据
 */
public class AgentSchoolResp extends BaseResp {

    private List<AgentItem> datas;

    public List<AgentItem> agents;

    private List<AgentItem> schools;

    public List<AgentItem> getDatas() {
        return datas;
    }

    public List<AgentItem> getSchools() {
        return schools;
    }

    public static class AgentItem {

        public Long id;

        public String name;

        private Address object;

        private String extension;

        private String desc;

        /**
         * Returns null instead of throwing when the Gson call fails, for example on malformed
         * JSON, so callers must null-check the result.
         */
        public static AgentItem parse(String jsonStr) {
            try {
                return GsonUtil.getGson().fromJson(jsonStr, AgentItem.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public String getExtension() {
            return extension;
        }

        public String getDesc() {
            return desc;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Address getObject() {
            return object;
        }

        /**
         * Mirrors parse: if serialization throws, it prints the stack trace and returns null.
         */
        public String toJson() {
            try {
                return GsonUtil.getGson().toJson(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
