package cn.soldalix.groups.ui.view;

import android.content.Context;

/** A menu to pick one entry from, at the bottom of the screen. */
public class MenuPickerDialog extends ActionMenuDialog {

    public interface OnItemSelectedListener {
        void onItemSelected(MenuPickerDialog picker, MenuItem data);
    }

    /** The picked entry: its id and name. */
    public static class MenuItem {
        private final int id;
        private final CharSequence name;

        public MenuItem(int id, CharSequence name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public CharSequence getName() {
            return name;
        }
    }

    private OnItemSelectedListener selectedListener;

    public MenuPickerDialog(Context context) {
        super(context);
    }

    public static MenuPickerDialog create(Context context) {
        return new MenuPickerDialog(context);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.selectedListener = listener;
    }

    @Override
    protected void onItemClick(Item item) {
        if (selectedListener != null) {
            selectedListener.onItemSelected(this, new MenuItem(item.getId(), item.getTitle()));
        }
    }
}
