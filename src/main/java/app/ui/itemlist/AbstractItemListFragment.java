/*
 * Base class for sectioned RecyclerView lists whose items are MultiItemEntity, built on
 * SectionAndContentFragment. Once the activity exists, it ensures the handler and calls the
 * subclass's loadData. The remaining hooks are empty defaults, not called from this class, for
 * subclasses to override. It also gives helpers for setting several item views gone and for adding
 * a key/value footer row.
 */
package app.ui.itemlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SectionAndContentFragment;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public abstract class AbstractItemListFragment<T extends MultiItemEntity> extends SectionAndContentFragment<T> {


    /**
     * 是否要空布局
     * @return 默认false不要空布局,true要空布局
     */
    protected boolean isEmptyViewEnabled() {
        return false;
    }

    /**
     * 加载数据
     */
    protected abstract void loadData();


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler is ensured before loadData, so a subclass's request can deliver its reply.
        ensureHandler();
        loadData();
    }

    /**
     * Empty by default; subclasses override the hooks they need.
     */
    protected void initViews() {

    }

    protected void onPreLoad() {

    }

    /**
     * 隐藏多个view
     * @param helper
     * @param viewIds
     */
    protected void setViewsGone(BaseRVHolderWrapper helper, int... viewIds) {
        // Passes false to setGone for each id; with no ids nothing is changed.
        for (int viewId : viewIds) {
            helper.setGone(viewId, false);
        }
    }

    protected void onEntityClick(T entity) {

    }

    protected void onDataLoaded(List<T> datas) {

    }

    protected void onItemScaleChanged(T entity, float scaleValue) {

    }

    protected void onItemPercentChanged(T entity, float scaleValue) {

    }

    protected View createFooterView(int infoTipKey, int infoTipValue) {
        // Inflated with recyclerView as the parent for layout params but not attached to it; the
        // adapter adds it below.
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.pref_item_a, recyclerView, false);
        // A resource id of 0 leaves that text as the layout has it.
        if (infoTipKey != 0) {
            UIAction.setKeyTextRes(footerView, infoTipKey);
        }
        if (infoTipValue != 0) {
            UIAction.setItemValue(footerView, infoTipValue);
        }
        // Without an adapter the view is still built and returned, but not added as a footer.
        if (adapter != null) {
            adapter.addFooterView(footerView);
        }
        return footerView;
    }
}
