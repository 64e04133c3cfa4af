package cn.soldalix.groups.ui.view.picker;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.OnWheelChangedListener;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;

/**
 * A panel of wheels with a header holding cancel and confirm buttons. It stays in its screen's
 * layout and is shown and hidden there; confirm and cancel hide it and tell the listener.
 */
public class PickerBase extends LinearLayout implements View.OnClickListener {

    public interface PickerEventListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * The same listener under the name some screens use.
     */
    public interface PickerListener extends PickerEventListener {
    }

    protected PickerEventListener pickerEventListener;
    private TextView titleView;

    public PickerBase(Context context) {
        super(context);
    }

    public PickerBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PickerBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PickerBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Finds the wheel with the given id under parent and registers the listener on it.
     */
    public static WheelNumTextView createWheel(View parent, int id, OnWheelChangedListener listener, Resources res) {
        WheelNumTextView wheel = (WheelNumTextView) parent.findViewById(id);
        if (wheel != null) {
            wheel.addChangingListener(listener);
        }
        return wheel;
    }

    /**
     * Called by subclasses once their header and wheels are added: wires the header's buttons.
     */
    protected void finishInit() {
        TextView header = titleView;
        View cancel = findViewById(R.id.cancel);
        if (cancel != null) {
            cancel.setOnClickListener(this);
        }
        View confirm = findViewById(R.id.confirm);
        if (confirm != null) {
            confirm.setOnClickListener(this);
        }
        View title = findViewById(R.id.title);
        if (title instanceof TextView) {
            titleView = (TextView) title;
        } else if (header != null) {
            titleView = header;
        }
    }

    protected void setHeaderTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    /**
     * Adds the header row made in code: cancel, the title, confirm.
     */
    protected void addHeader() {
        Context context = getContext();
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = new TextView(context);
        cancel.setId(R.id.cancel);
        cancel.setText(android.R.string.cancel);
        cancel.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        TextView confirm = new TextView(context);
        confirm.setId(R.id.confirm);
        confirm.setText(android.R.string.ok);
        confirm.setPadding(pad, pad, pad, pad);
        header.addView(cancel);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(confirm);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        titleView = title;
    }

    /**
     * Adds a wheel filling the width under the header.
     */
    protected WheelNumTextView addWheel(OnWheelChangedListener listener) {
        WheelNumTextView wheel = new WheelNumTextView(getContext());
        if (listener != null) {
            wheel.addChangingListener(listener);
        }
        addView(wheel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return wheel;
    }

    public void setPickerEventListener(PickerEventListener listener) {
        this.pickerEventListener = listener;
    }

    public void setTitleText(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.confirm) {
            onConfirmClicked();
        } else if (id == R.id.cancel) {
            onCancelClicked();
        }
    }

    protected void onConfirmClicked() {
        hide();
        if (pickerEventListener != null) {
            pickerEventListener.onConfirm();
        }
    }

    protected void onCancelClicked() {
        hide();
        if (pickerEventListener != null) {
            pickerEventListener.onCancel();
        }
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void showPicker() {
        show();
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void hidePicker() {
        hide();
    }

    public void dismiss() {
        hide();
    }

    public void close() {
        hide();
    }

    public void handleDismiss() {
        hide();
    }

    public void reset() {
        hide();
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public boolean isPickerShowing() {
        return isShowing();
    }

    public boolean isPickerShown() {
        return isShowing();
    }
}
