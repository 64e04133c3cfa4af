/*
 * Holds the shared state of a user-selection page: the selection option, the listener told about
 * selection changes, and the handler for single-item clicks. The owner sets all three and
 * subclasses read them through the getters. After onActivityCreated, the optional created listener
 * is told that the page is ready. Subclasses must supply refreshItem and refreshList and may
 * override updateCheckState, which does nothing here.
 */
package cn.soldalix.groups.ui.userselect.fragment2;

import android.os.Bundle;

import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.userselect.listener.ItemClickHandler;
import cn.soldalix.groups.ui.userselect.listener.OnSelectionChangedListener;
import cn.soldalix.groups.ui.userselect.util.UserSelectOption;

/**
 * 选择人的容器
 */
public abstract class BaseSelectFragment extends TitleBarFragment {

    private UserSelectOption selectOption;

    private OnSelectionChangedListener selectHandler;

    public ItemClickHandler itemClickHandler;

    OnCreatedListener createdListener;

    public OnSelectionChangedListener getSelectHandler() {
        return selectHandler;
    }

    public ItemClickHandler getItemClickHandler() {
        return itemClickHandler;
    }

    public UserSelectOption getSelectOption() {
        return selectOption;
    }

    public void setCreatedListener(OnCreatedListener onCreatedListener) {
        this.createdListener = onCreatedListener;
    }

    public void setSelectHandler(OnSelectionChangedListener onSelectionChangedListener) {
        this.selectHandler = onSelectionChangedListener;
    }


    @Override
    public boolean isFromViewPager() {
        // Always reports being inside a view pager.
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The callback runs after the base class has finished its own setup; with no listener set,
        // nothing happens.
        if (createdListener != null) {
            createdListener.onCreated();
        }
    }

    public void onSingleSelected(ItemClickHandler clickHandler) {
        // Only stores the handler for later reads through getItemClickHandler; it triggers no
        // selection.
        this.itemClickHandler = clickHandler;
    }

    /**
     * 设置选择项
     */
    public void setSelectOption(UserSelectOption selectOption) {
        this.selectOption = selectOption;
    }

    public abstract void refreshItem(GroupRelationInfo groupRelationInfo);

    public void updateCheckState() {

    }

    /**
     * 数据改变刷新页面
     */
    public abstract void refreshList();

    public interface OnCreatedListener {
        void onCreated();
    }

}
