/*
 * Receives a fix as code 1 with data, or -1 with null after timeout.
 */
package cn.soldalix.groups.logic.location;

public interface LocationInfoCallback {

    void onLocationData(int code, LocationData info);
}
