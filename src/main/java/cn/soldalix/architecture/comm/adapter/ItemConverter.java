package cn.soldalix.architecture.comm.adapter;

/** Binds one item of a list to its row's holder. */
public interface ItemConverter<T, K> {
    void convert(K holder, T item);
}
