/*
 * Builds a request body that names an agent or a contact, with a range value, and serializes it
 * with toJson through the Gson instance from GsonUtil.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class ObjectRangeReq {

    private ObjectRef object;

    private Integer range;

    /**
     * Returns null after printing the stack trace if serialization throws.
     */
    public String toJson() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setObject(ObjectRef object) {
        this.object = object;
    }

    public static class ObjectRef {
        public void setAgentId(Long agentId) {
            this.agentId = agentId;
        }

        public void setContactId(Long contactId) {
            this.contactId = contactId;
        }

        private Long agentId;

        private Long contactId;
    }
}
