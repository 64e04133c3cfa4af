/*
 * Sign-in state with an open flag and user ID, plus a nested SignRecord type.
 */
package cn.soldalix.groups.logic.transport.data;

public class SignStateResp extends BaseResp {

    /**
     * Primitive, so it is false when absent.
     */
    public boolean open;

    public Long userId;

    public SignStateResp() {
    }

    public static class SignRecord {
        public String userId;
        public String signTime;
        public String clientId;
    }
}
