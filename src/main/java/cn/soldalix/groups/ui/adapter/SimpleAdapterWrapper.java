package cn.soldalix.groups.ui.adapter;

import java.util.List;

/**
 * The adapter list screens make for themselves: a {@link SimpleAdapter} whose rows are bound
 * by the screen through its listener.
 */
public class SimpleAdapterWrapper<T> extends SimpleAdapter<T> {

    public SimpleAdapterWrapper(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }
}
