/*
 * Caches the child views of one row root by id so repeated lookups skip findViewById, and offers
 * chainable setters for text, tags, click listeners and visibility.
 */
package cn.soldalix.groups.ui.adapter;

import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class ViewHelper {

    //用于缓存convertView，包含xml的视图元素的SparseArray
    private final SparseArray<View> views;

    //convertView的根View
    private View rootView;

    public ViewHelper(View rootView) {
        this.rootView = rootView;
        this.views = new SparseArray<View>();
    }

    //根据id获取其下铡(包括子选项)的子View
    public <T extends View> T getView(@IdRes int viewId) {
        // A cache miss searches the root and stores the result; a stored null reads back as a
        // miss, so the search repeats for ids that are absent.
        View view = views.get(viewId);
        if (view == null) {
            view = rootView.findViewById(viewId);
            views.put(viewId, view);
        }
        // Unchecked cast: the type comes from the caller, so a mismatch surfaces as a
        // ClassCastException where the result is used.
        return (T) view;
    }

    //为文本控件设定文本使用
    public ViewHelper setText2(@IdRes int viewId, @StringRes int resId) {
        TextView view = getView(viewId);
        view.setText(resId);
        return this;
    }

    //为View附加数据使用
    public ViewHelper setTagWithKey(@IdRes int viewId, int key, Object object) {
        View view = getView(viewId);
        view.setTag(key, object);
        return this;
    }

    /**
     * Each setter returns this, so calls on one row can be chained.
     */
    public ViewHelper setOnClick(@IdRes int viewId, View.OnClickListener listener) {
        View view = getView(viewId);
        view.setOnClickListener(listener);
        return this;
    }

    //为View绑定数据
    public ViewHelper setTag2(@IdRes int viewId, Object tag) {
        View view = getView(viewId);
        view.setTag(tag);
        return this;
    }

    //为View设置可见性
    public ViewHelper setVisible(@IdRes int viewId, boolean visible) {
        View view = getView(viewId);
        // Hidden views use GONE and give up their layout space.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }
}
