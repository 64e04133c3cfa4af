package cn.soldalix.groups.ui.view;

import android.content.Context;

import java.util.List;

/**
 * The action menu of the chat screen: an {@link ActionMenuDialog} whose items are made ahead
 * and set all at once, with its own listener.
 */
public class ActionMenu extends ActionMenuDialog {

    public interface OnItemClickListener {
        void onMenuItemClick(ActionMenu menu, Item item);
    }

    private OnItemClickListener menuListener;

    public ActionMenu(Context context) {
        super(context);
    }

    /** An item for a menu; the menu may not be made yet. */
    public static Item createItem(ActionMenu menu, int id, CharSequence title) {
        return new Item(id, title, null);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.menuListener = listener;
    }

    public void setItems(List<Item> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
    }

    @Override
    protected void onItemClick(Item item) {
        if (menuListener != null) {
            menuListener.onMenuItemClick(this, item);
        }
    }
}
