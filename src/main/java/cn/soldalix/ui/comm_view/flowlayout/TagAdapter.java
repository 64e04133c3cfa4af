package cn.soldalix.ui.comm_view.flowlayout;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags of a {@link TagFlowLayout}; subclasses make each tag's view.
 */
public abstract class TagAdapter<T> {

    private final List<T> datas;

    public TagAdapter(List<T> datas) {
        this.datas = datas == null ? new ArrayList<T>() : datas;
    }

    public int getCount() {
        return datas.size();
    }

    public T getItem(int position) {
        return datas.get(position);
    }

    public abstract View getView(FlowLayout parent, int position, T t);
}
