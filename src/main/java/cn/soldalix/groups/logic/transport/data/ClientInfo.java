/*
 * Holds a user id, a client string and a client id behind setters only; with no getters, the
 * values can leave the object only through reflection, such as JSON serialization of the private
 * fields.
 */
package cn.soldalix.groups.logic.transport.data;

public class ClientInfo {

    private String userId;
    private String client;
    private String clientId;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
