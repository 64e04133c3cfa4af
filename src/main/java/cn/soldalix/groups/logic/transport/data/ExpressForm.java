/*
 * Wraps one delivery address, made of area, address and phone, under an express field.
 */
package cn.soldalix.groups.logic.transport.data;

public class ExpressForm {
    public ExpressAddress express;
    public static class ExpressAddress {
        public String area;
        public String address;
        public String phone;
    }
}
