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
 * A sheet of actions at the bottom of the screen; tapping one closes the sheet and tells the
 * listener which.
 */
public class ActionSheet implements View.OnClickListener {

    public interface ActionSheetListener {
        void onActionSheetItemClick(ActionSheet actionSheet, ActionSheetItem item);
    }

    public static class ActionSheetItem {
        private final int id;
        private final CharSequence name;
        private final Object data;

        public ActionSheetItem(int id, CharSequence name, Object data) {
            this.id = id;
            this.name = name;
            this.data = data;
        }

        public int getId() {
            return id;
        }

        public int getItemId() {
            return id;
        }

        public String getName() {
            return name == null ? null : name.toString();
        }

        public Object getData() {
            return data;
        }
    }

    private final Context context;
    private final List<ActionSheetItem> items = new ArrayList<>();
    private ActionSheetListener listener;
    private Dialog dialog;

    public ActionSheet(Context context) {
        this.context = context;
    }

    public static ActionSheet create(Context context) {
        return new ActionSheet(context);
    }

    public ActionSheetItem addItem(int id, CharSequence name, Object data) {
        ActionSheetItem item = new ActionSheetItem(id, name, data);
        items.add(item);
        return item;
    }

    public ActionSheetItem addItem(int id, CharSequence name) {
        return addItem(id, name, null);
    }

    public ActionSheetItem addItem(int id, int nameRes) {
        return addItem(id, context.getString(nameRes), null);
    }

    public ActionSheetItem addItemRes(int id, int nameRes) {
        return addItem(id, nameRes);
    }

    public ActionSheetItem addAction(int id, int nameRes) {
        return addItem(id, nameRes);
    }

    public void clear() {
        items.clear();
    }

    public void setListener(ActionSheetListener listener) {
        this.listener = listener;
    }

    public void setActionListener(ActionSheetListener listener) {
        this.listener = listener;
    }

    public void setActionSheetListener(ActionSheetListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        dismiss();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
        for (ActionSheetItem item : items) {
            TextView row = new TextView(context);
            row.setText(item.name);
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

    public void showSheet() {
        show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void dismissSheet() {
        dismiss();
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onActionSheetItemClick(this, (ActionSheetItem) v.getTag());
        }
    }
}
