package cn.soldalix.groups.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu of actions shown as a dialog at the bottom of the screen, one row a item. A tap on a row
 * closes the menu and tells the listener which item it was.
 */
public class ActionMenuDialog {

    public interface OnItemClickListener {
        void onActionItemClick(ActionMenuDialog actionDialog, Item item);
    }

    /** One action: its id, title and a value the caller attaches. */
    public static class Item {
        private final int id;
        private final CharSequence title;
        private final Object data;

        public Item(int id, CharSequence title, Object data) {
            this.id = id;
            this.title = title;
            this.data = data;
        }

        public int getId() {
            return id;
        }

        public CharSequence getTitle() {
            return title;
        }

        public CharSequence getText() {
            return title;
        }

        public Object getData() {
            return data;
        }
    }

    protected final Context context;
    protected final List<Item> items = new ArrayList<Item>();
    private OnItemClickListener listener;
    private Dialog dialog;

    public ActionMenuDialog(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public Item addItem(int id, int titleRes) {
        return addItem(id, context.getString(titleRes), null);
    }

    public Item addItem(int id, CharSequence title) {
        return addItem(id, title, null);
    }

    public Item addItem(int id, CharSequence title, Object data) {
        Item item = new Item(id, title, data);
        items.add(item);
        return item;
    }

    public void clear() {
        items.clear();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        dismiss();
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (14 * density);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        for (final Item item : items) {
            TextView row = new TextView(context);
            row.setText(item.getTitle());
            row.setGravity(Gravity.CENTER);
            row.setTextSize(16);
            row.setTextColor(Color.BLACK);
            row.setPadding(pad, pad, pad, pad);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    onItemClick(item);
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(list);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    /** Tells the listener; subclasses with their own listener type override this. */
    protected void onItemClick(Item item) {
        if (listener != null) {
            listener.onActionItemClick(this, item);
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
