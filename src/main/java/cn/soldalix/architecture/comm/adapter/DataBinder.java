package cn.soldalix.architecture.comm.adapter;

/** Marks a class that fills views from data of type T (such as a remind setting). */
public interface DataBinder<T> {
}
