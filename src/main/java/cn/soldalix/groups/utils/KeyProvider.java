/*
 * Contract for objects that expose a list of string keys.
 */
package cn.soldalix.groups.utils;

import java.util.List;

public interface KeyProvider {
    List<String> getKeys();
}
