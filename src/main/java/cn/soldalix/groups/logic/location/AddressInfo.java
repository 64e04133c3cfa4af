/*
 * Carries the address text LocationHelper builds for an AddressCallback.
 */
package cn.soldalix.groups.logic.location;

public class AddressInfo {

    public void setAddress(String addrStr) {
    }
}
