/*
 * Wrapper that holds one forward message, set through a setter and never read back by any method
 * here.
 */
package cn.soldalix.groups.logic.transport.data;

public class ForwardMessageHolder {

    private ForwardMessage message;

    public void setMessage(ForwardMessage message) {
        this.message = message;
    }
}
