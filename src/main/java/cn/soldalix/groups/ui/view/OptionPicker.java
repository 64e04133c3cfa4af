package cn.soldalix.groups.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
 * A bottom sheet listing options; picking one calls the listener and closes the sheet.
 * The rows are built in code: an optional title, an optional message, then one row per option.
 */
public class OptionPicker implements View.OnClickListener, DialogInterface.OnDismissListener {

    public interface OnOptionSelectedListener {
        void onOptionSelected(OptionPicker picker, OptionItem item);
    }

    public interface MenuDismissListener {
        void onPayDialogCancel(OptionPicker picker);
    }

    public static class OptionItem {
        private final int id;
        private final CharSequence name;
        private final Object data;

        public OptionItem(int id, CharSequence name, Object data) {
            this.id = id;
            this.name = name;
            this.data = data;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name == null ? null : name.toString();
        }

        public String getText() {
            return getName();
        }

        public Object getData() {
            return data;
        }

        public Object getValue() {
            return data;
        }
    }

    private final Context context;
    private final List<OptionItem> items = new ArrayList<>();
    private Dialog dialog;
    private OnOptionSelectedListener listener;
    private MenuDismissListener dismissListener;
    private CharSequence title;
    private CharSequence message;
    private boolean messageVisible = true;
    private boolean showTitle = true;
    private boolean showCancelButton;
    private boolean cancelable = true;
    private boolean picked;
    private Object tag;

    public OptionPicker(Context context) {
        this.context = context;
    }

    public static OptionPicker create(Context context) {
        return new OptionPicker(context);
    }

    public static OptionPicker newInstance(Context context) {
        return new OptionPicker(context);
    }

    public static OptionPicker createInstance(Context context) {
        return new OptionPicker(context);
    }

    public static OptionItem createItem(OptionPicker picker, int id, CharSequence name, Object data) {
        return new OptionItem(id, name, data);
    }

    public static OptionItem createItem(OptionPicker picker, int id, CharSequence name) {
        return new OptionItem(id, name, null);
    }

    public static OptionItem createTextItem(OptionPicker picker, int id, CharSequence name) {
        return new OptionItem(id, name, null);
    }

    public static OptionItem createOption(OptionPicker picker, int id, CharSequence name, Object data) {
        return new OptionItem(id, name, data);
    }

    public static OptionItem newItem(OptionPicker picker, int id, CharSequence name, Object data) {
        return new OptionItem(id, name, data);
    }

    public Context getContext() {
        return context;
    }

    public OptionItem addItem(int id, CharSequence name, Object data) {
        OptionItem item = new OptionItem(id, name, data);
        items.add(item);
        return item;
    }

    public OptionItem addItem(int id, CharSequence name) {
        return addItem(id, name, null);
    }

    public OptionItem addItem(int id, int nameRes) {
        return addItem(id, context.getString(nameRes), null);
    }

    public OptionItem addItem(int id, int nameRes, Object data) {
        return addItem(id, context.getString(nameRes), data);
    }

    public OptionItem addOption(int id, CharSequence name) {
        return addItem(id, name, null);
    }

    public OptionItem addOption(int id, int nameRes) {
        return addItem(id, nameRes);
    }

    public OptionItem addOption(int id, CharSequence name, Object data) {
        return addItem(id, name, data);
    }

    public OptionItem addOption(int id, CharSequence name, Object data, Object unused) {
        return addItem(id, name, data);
    }

    public OptionItem addOptionRes(int id, int nameRes) {
        return addItem(id, nameRes);
    }

    public OptionItem addResItem(int id, int nameRes) {
        return addItem(id, nameRes);
    }

    public OptionItem addItemRes(int id, int nameRes) {
        return addItem(id, nameRes);
    }

    public OptionItem addTextItem(int id, CharSequence name) {
        return addItem(id, name, null);
    }

    public OptionItem addItemWithData(int id, int nameRes, Object data) {
        return addItem(id, nameRes, data);
    }

    public OptionItem add(int id, int nameRes) {
        return addItem(id, nameRes);
    }

    public OptionItem add(int id, CharSequence name, Object data) {
        return addItem(id, name, data);
    }

    public void setItems(List<OptionItem> options) {
        items.clear();
        if (options != null) {
            items.addAll(options);
        }
    }

    public void setOptions(List<OptionItem> options) {
        setItems(options);
    }

    public List<OptionItem> getItems() {
        return items;
    }

    public void clear() {
        items.clear();
    }

    public void clearItems() {
        items.clear();
    }

    public void clearOptions() {
        items.clear();
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    public void setListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    public void setOnItemSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    public void setOnMenuItemClickListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    public void setOnMenuDismissListener(MenuDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setTitle(int titleRes) {
        this.title = context.getString(titleRes);
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public void setMessageVisible(boolean visible) {
        this.messageVisible = visible;
    }

    public void setTips(CharSequence tips) {
        this.message = tips;
    }

    public void setShowTips(boolean show) {
        this.messageVisible = show;
    }

    public void setShowCancelButton(boolean show) {
        this.showCancelButton = show;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public boolean isPickerShowing() {
        return isShowing();
    }

    /**
     * Builds the rows from the current items each time, so items added after a previous show
     * appear on the next one.
     */
    public void show() {
        if (isShowing()) {
            dialog.dismiss();
        }
        picked = false;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);
        dialog.setOnDismissListener(this);
        dialog.setContentView(buildContent());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    public void showPicker() {
        show();
    }

    public void showOptions() {
        show();
    }

    public void showSheet() {
        show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void hide() {
        dismiss();
    }

    public void dismissPicker() {
        dismiss();
    }

    public void destroy() {
        dismiss();
        dialog = null;
    }

    public void release() {
        destroy();
    }

    private View buildContent() {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        if (showTitle && title != null) {
            list.addView(createRow(title, 14, Color.GRAY, null));
        }
        if (messageVisible && message != null) {
            list.addView(createRow(message, 14, Color.GRAY, null));
        }
        for (OptionItem item : items) {
            list.addView(createRow(item.name, 16, Color.BLACK, item));
        }
        if (showCancelButton) {
            list.addView(createRow(context.getString(android.R.string.cancel), 16, Color.BLACK, null));
        }
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(list);
        return scrollView;
    }

    private TextView createRow(CharSequence text, int sp, int color, OptionItem item) {
        TextView row = new TextView(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                context.getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        row.setTextColor(color);
        row.setText(text);
        row.setTag(item);
        row.setOnClickListener(this);
        return row;
    }

    @Override
    public void onClick(View v) {
        Object item = v.getTag();
        if (item == null) {
            if (v instanceof TextView && ((TextView) v).getText().equals(context.getString(android.R.string.cancel))) {
                dismiss();
            }
            return;
        }
        picked = true;
        dismiss();
        if (listener != null) {
            listener.onOptionSelected(this, (OptionItem) item);
        }
    }

    @Override
    public void onDismiss(DialogInterface d) {
        if (!picked && dismissListener != null) {
            dismissListener.onPayDialogCancel(this);
        }
    }
}
