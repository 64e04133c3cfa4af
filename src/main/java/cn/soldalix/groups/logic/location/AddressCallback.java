/*
 * Receives an address result: code 1 with info, or -1 with null.
 */
package cn.soldalix.groups.logic.location;

public interface AddressCallback {

    void onLocationResult(int code, AddressInfo inInfo);
}
