package cn.soldalix.groups.ui.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

/**
 * A single-layout quick adapter. Rows are bound by a subclass's convert, or else by the
 * {@link SimpleAdapterListener} set on it.
 */
public class SimpleAdapter<T> extends BaseQuickAdapter<T, BaseRVHolderWrapper> {

    public interface SimpleAdapterListener<T> {
        void convertItem(BaseRVHolderWrapper helper, T item);
    }

    private SimpleAdapterListener<T> listener;

    public SimpleAdapter(int layoutResId) {
        super(layoutResId);
    }

    public SimpleAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    public void setListener(SimpleAdapterListener<T> listener) {
        this.listener = listener;
    }

    public void setSimpleAdapterListener(SimpleAdapterListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void convert(BaseRVHolderWrapper helper, T item) {
        if (listener != null) {
            listener.convertItem(helper, item);
        }
    }
}
