/*
 * Declares an interface with no methods, so implementing it requires nothing.
 */
package cn.soldalix.groups.trtc;

public interface TrtcListener {
}
