/*
 * Declares an empty interface with no methods or constants.
 */
package cn.soldalix.groups.utils;

public interface Marker2 {
}
