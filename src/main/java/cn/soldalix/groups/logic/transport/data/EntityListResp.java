/*
 * Wraps a list of contact entities for JSON transfer through GsonUtil. Both parse and toJson print
 * the stack trace and return null when Gson throws, so callers must check for null.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

import java.util.List;

public class EntityListResp {

    private List<ContactItem> entities;

    public static EntityListResp parse(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, EntityListResp.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<ContactItem> getEntities() {
        return entities;
    }

    public void setEntities(List<ContactItem> entities) {
        this.entities = entities;
    }

    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
