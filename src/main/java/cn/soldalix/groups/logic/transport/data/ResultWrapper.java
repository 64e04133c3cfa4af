/*
 * Generic holder pairing a payload with an int deviceType.
 */
package cn.soldalix.groups.logic.transport.data;

public class ResultWrapper<T> {
    public T data;
    public int deviceType;
}
