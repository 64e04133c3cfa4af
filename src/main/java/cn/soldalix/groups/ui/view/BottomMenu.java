package cn.soldalix.groups.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu that slides up from the bottom; tapping an item closes it and tells the listener.
 */
public class BottomMenu implements View.OnClickListener {

    public interface OnItemClickListener {
        void onMenuItemClick(BottomMenu menu, Item item);
    }

    public static class Item {
        private final int id;
        private final CharSequence text;
        private final Object data;

        public Item(int id, CharSequence text, Object data) {
            this.id = id;
            this.text = text;
            this.data = data;
        }

        public int getId() {
            return id;
        }

        public CharSequence getText() {
            return text;
        }

        public Object getData() {
            return data;
        }
    }

    private final Context context;
    private final List<Item> items = new ArrayList<>();
    private OnItemClickListener listener;
    private Dialog dialog;

    public BottomMenu(Context context) {
        this.context = context;
    }

    public Item addItem(int id, CharSequence text, Object data) {
        Item item = new Item(id, text, data);
        items.add(item);
        return item;
    }

    public Item addTextItem(int id, int textRes) {
        return addItem(id, context.getString(textRes), null);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        dismiss();
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        for (Item item : items) {
            TextView row = new TextView(context);
            row.setText(item.text);
            row.setGravity(Gravity.CENTER);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setTextColor(Color.BLACK);
            row.setPadding(pad, pad, pad, pad);
            row.setTag(item);
            row.setOnClickListener(this);
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(scroll);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onMenuItemClick(this, (Item) v.getTag());
        }
    }
}
