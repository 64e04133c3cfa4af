/*
 * Reply carrying one password string, readable through a getter only.
 */
package cn.soldalix.groups.logic.transport.data;

public class DoorPasswordResp extends BaseResp {
    private String password;

    public String getPassword() {
        return password;
    }
}
