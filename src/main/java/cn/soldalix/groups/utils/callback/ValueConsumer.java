/*
 * Callback that receives one value of type T and returns nothing.
 */
package cn.soldalix.groups.utils.callback;

public interface ValueConsumer<T> {

    void accept(T t);
}
