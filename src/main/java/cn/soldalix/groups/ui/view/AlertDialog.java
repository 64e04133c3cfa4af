/*
 * Shows a styled confirmation dialog with a title, a scrollable message, an optional custom
 * content area and up to two buttons, and implements the BaseAlertDialog setters that the nested
 * Builder forwards to. Views are looked up once when the layout is inflated in the constructor. A
 * button click is not handled inline: onClick posts the button's code and then a dismiss code to a
 * Handler, and handleMessage later runs the stored listener and dismisses. onStart styles the
 * buttons once, from which of them setButton has made visible and from the stored button order.
 */
package cn.soldalix.groups.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.BaseAlertDialog;
import cn.soldalix.groups.utils.UIAction;

/**
 * 提示框
 */
public class AlertDialog extends Dialog implements BaseAlertDialog, View.OnClickListener, Handler.Callback {

    private TextView contentView;
    private TextView titleView;
    private ImageView buttonDivider;
    private Button positiveButton;
    private Button negativeButton;

    /**
     * Bound to this dialog as its Callback, so each queued click code is handled by handleMessage
     * on the thread whose Looper was current when the dialog was built.
     */
    private Handler handler;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnClickListener positiveListener;
    /**
     * Set by the first onStart, so button styling is applied only once even if the dialog is shown
     * again.
     */
    private boolean started;
    /**
     * Chooses which button gets the link text color when both are visible; with this default the
     * negative button is highlighted.
     */
    private int buttonOrder = DialogInterface.BUTTON_NEGATIVE;
    private boolean dismissOnClick = true;
    /**
     * Inflated layout root; findViewById searches only this tree.
     */
    private View rootView;
    private LinearLayout contentContainer;
    private OnCancelListener cancelListener;
    private OnDismissListener dismissListener;
    private ImageView titleDivider;

    public AlertDialog(Context context) {
        this(context, R.layout.mg_alert_dialog, null);
    }

    public AlertDialog(Context context, int layout) {
        this(context, layout, null);
    }

    /**
     * A null layoutParams gives a width taken from the alert_dialog_width dimension and a
     * wrap_content height.
     */
    public AlertDialog(Context context, int layout, ViewGroup.LayoutParams layoutParams) {
        super(context, R.style.dialog);
        initViews(layout, layoutParams);
        // Created after initViews so that the views exist before any click can be queued.
        handler = new Handler(this);
    }

    public static Builder create(Context context) {
        return new Builder(context);
    }

    private void initViews(int layout, ViewGroup.LayoutParams layoutParams) {
        View view = LayoutInflater.from(getContext()).inflate(layout, null, false);
        titleView = (TextView) view.findViewById(R.id.title);
        titleDivider = (ImageView) view.findViewById(R.id.title_divider);
        contentView = (TextView) view.findViewById(R.id.content);
        // Lets long messages scroll inside the content TextView instead of growing the dialog.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        buttonDivider = (ImageView) view.findViewById(R.id.btn_divider);
        positiveButton = (Button) view.findViewById(R.id.positive);
        // Either button may be absent from a custom layout, so listeners are attached only to
        // those that exist.
        if (positiveButton != null) {
            positiveButton.setOnClickListener(this);
        }
        negativeButton = (Button) view.findViewById(R.id.negative);
        if (negativeButton != null) {
            negativeButton.setOnClickListener(this);
        }
        final ViewStub progressStub = (ViewStub) view.findViewById(R.id.progress_layout_stub);
        contentContainer = (LinearLayout) view.findViewById(R.id.view);

        ViewGroup.LayoutParams dialogViewLayoutParams = layoutParams;
        if (dialogViewLayoutParams == null) {
            Resources resources = getContext().getResources();
            dialogViewLayoutParams = new ViewGroup.LayoutParams(resources.getDimensionPixelSize(R.dimen.alert_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setContentView(view, dialogViewLayoutParams);
        rootView = view;
    }

    @Override
    public void setIconResId(int resId) {
        // Stores the value as the button order, which onStart compares with BUTTON_POSITIVE;
        // Builder.setButtonOrder reaches here.
        buttonOrder = resId;
    }

    public void setOnDismissListener2(OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void setResources(Resources r) {
        // Recolors the title text only while the title is shown, and tints the divider only when
        // it is also shown.
        if (titleView != null && titleView.getVisibility() == View.VISIBLE) {
            titleView.setTextColor(r.getColor(R.color.first_text_color));
            if (titleDivider != null && titleDivider.getVisibility() == View.VISIBLE) {
                titleDivider.setImageResource(R.color.cook_book_line_color);
            }
        }
    }

    public void setCustomView(View customView) {
        // Replaces anything already in the container. A view whose params are not LinearLayout
        // params is added as match_parent by wrap_content instead.
        contentContainer.removeAllViews();
        ViewGroup.LayoutParams layoutParams = customView.getLayoutParams();
        if (!(layoutParams instanceof LinearLayout.LayoutParams)) {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        contentContainer.addView(customView, layoutParams);
    }

    @Override
    public void setDismissOnClick(boolean flag) {
        dismissOnClick = flag;
    }

    @Override
    public void setMaxProgress(int id) {
        // Loads the string resource and shows it as the message, so an empty string hides the
        // content view.
        setMessage(getContext().getString(id));
    }

    @Override
    public void setMessageResId(int resId) {
        // The value is applied as the content text gravity; Builder.setGravity passes its argument
        // here.
        contentView.setGravity(resId);
    }

    @Override
    public void cancel() {
        // The cancel listener runs before the platform cancel.
        if (cancelListener != null) {
            cancelListener.onCancel(this);
        }
        super.cancel();
    }

    public Button getButton(int whichButton) {
        // Any value other than BUTTON_POSITIVE returns the negative button, which may be null if
        // the layout lacks it.
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            return positiveButton;
        } else {
            return negativeButton;
        }
    }

    @Override
    public void dismiss() {
        // The listener set through setOnDismissListener2 is called on every dismiss call, before
        // the platform dismiss runs.
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
        super.dismiss();
    }

    @Override
    public View findViewById(int id) {
        // Views are looked up in the inflated root rather than through the window.
        return rootView.findViewById(id);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The codes cannot collide: BUTTON_POSITIVE is -1, BUTTON_NEGATIVE is -2, and 0 means
        // dismiss. Any other code is left unhandled by returning false.
        switch (msg.what) {
            case DialogInterface.BUTTON_POSITIVE:
                if (positiveListener != null) {
                    positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                }
                return true;
            case DialogInterface.BUTTON_NEGATIVE:
                if (negativeListener != null) {
                    negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
                }
                return true;
            case 0:
                dismiss();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onClick(View view) {
        // A button message is queued only when its listener is set. With dismissOnClick off the
        // method returns before queuing the dismiss, so the dialog stays open. Clicks on other
        // views do nothing.
        switch (view.getId()) {
            case R.id.positive:
                if (positiveListener != null) {
                    handler.sendEmptyMessage(DialogInterface.BUTTON_POSITIVE);
                }
                if (!dismissOnClick) {
                    return;
                }
                break;
            case R.id.negative:
                if (negativeListener != null) {
                    handler.sendEmptyMessage(DialogInterface.BUTTON_NEGATIVE);
                }
                if (!dismissOnClick) {
                    return;
                }
                break;
            default:
                return;
        }
        // Queued after the button code, so the listener runs before dismiss; for example, a
        // positive tap queues -1 then 0.
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every show, so this guard keeps the styling to the first time.
        if (started) {
            return;
        }
        started = true;

        // Styling needs both buttons and the divider; layouts missing any of them keep their own
        // look.
        if (positiveButton == null || negativeButton == null || buttonDivider == null) {
            return;
        }

        boolean positive = positiveButton.getVisibility() == View.VISIBLE;
        boolean negative = negativeButton.getVisibility() == View.VISIBLE;

        // Backgrounds follow the buttons made visible by setButton: two buttons get left and right
        // shapes plus the divider, and one button gets the single shape.
        if (positive && negative) {
            // Double button
            buttonDivider.setVisibility(View.VISIBLE);
            positiveButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_right);
            negativeButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_left);
        } else if (positive) {
            // Single button
            positiveButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_single);
        } else if (negative) {
            // Single button
            negativeButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_single);
        }

        // Example: with both buttons visible and the order set to BUTTON_POSITIVE (-1), the
        // positive text gets link_text and the negative gets the normal color. With the default
        // order the colors are swapped. If only one or neither button is visible, the lone branch
        // below colors that button, falling back to negative.
        if (positive && negative) {
            if (buttonOrder == DialogInterface.BUTTON_POSITIVE) {
                positiveButton.setTextColor(getContext().getResources().getColorStateList(R.color.link_text));
                negativeButton.setTextColor(getContext().getResources().getColorStateList(R.color.mg_alert_dialog_normal_btn_text));
            } else {
                positiveButton.setTextColor(getContext().getResources().getColorStateList(R.color.mg_alert_dialog_normal_btn_text));
                negativeButton.setTextColor(getContext().getResources().getColorStateList(R.color.link_text));
            }
        } else if (positive) {
            positiveButton.setTextColor(getContext().getResources().getColorStateList(R.color.link_text));
        } else {
            negativeButton.setTextColor(getContext().getResources().getColorStateList(R.color.link_text));
        }
    }

    @Override
    public void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
        // The matching button must exist in the layout. Values other than positive and negative
        // are ignored. Calling it again for the same button replaces the text and the listener.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                positiveButton.setText(text);
                positiveButton.setVisibility(View.VISIBLE);
                positiveListener = listener;
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                negativeButton.setText(text);
                negativeButton.setVisibility(View.VISIBLE);
                negativeListener = listener;
                break;
        }
    }

    @Override
    public void setMessage(CharSequence content) {
        // Null or empty content hides the view but keeps its previous text.
        if (content != null && content.length() > 0) {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(content);
        } else {
            contentView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTitle(int id) {
        setTitle(getContext().getString(id));
    }

    @Override
    public void setTitle(CharSequence r) {
        final int visibility;
        // Null or empty hides both the title and its divider without clearing the old text.
        if (r != null && r.length() > 0) {
            titleView.setText(r);
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        titleView.setVisibility(visibility);
        titleDivider.setVisibility(visibility);
    }

    /**
     * {@link cn.soldalix.groups.utils.BaseAlertDialog}的构造辅助工具
     */
    public static class Builder {

        private BaseAlertDialog dialog;

        /**
         * Each setter forwards to the dialog created here and returns this Builder for chaining,
         * so calls act on the dialog at once rather than at build time.
         */
        public Builder(Context context) {
            dialog = UIAction.createCommonDialog(context);
        }

        public Builder setButtonOrder(int order) {
            dialog.setIconResId(order);
            return this;
        }

        public Builder setGravity(int des) {
            dialog.setMessageResId(des);
            return this;
        }

        public Builder setMessage2(String res) {
            dialog.setMessage(res);
            return this;
        }

        public Builder setNegativeButton(String des, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, des, listener);
            return this;
        }

        public Builder setPositiveButton(String des, DialogInterface.OnClickListener listener) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, des, listener);
            return this;
        }

        /**
         * Returns the same instance the setters configured; it is not shown by this method.
         */
        public BaseAlertDialog build() {
            return dialog;
        }
    }
}
