package cn.soldalix.groups.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.soldalix.groups.R;

/**
 * Soft keyboard, screen size, dp conversion and window helpers.
 */
public class KeyboardUtils {

    // ---- soft keyboard ----

    public static void hideSoftInput(Context context, IBinder windowToken) {
        if (context == null || windowToken == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static void hideSoftInput(Context context, View view) {
        if (view == null) {
            if (context instanceof Activity && ((Activity) context).getCurrentFocus() != null) {
                view = ((Activity) context).getCurrentFocus();
            } else {
                return;
            }
        }
        hideSoftInput(context, view.getWindowToken());
    }

    public static void hideSoftInput(View view) {
        if (view != null) {
            hideSoftInput(view.getContext(), view.getWindowToken());
        }
    }

    public static void hideSoftInput(Window window) {
        if (window == null) {
            return;
        }
        View focus = window.getCurrentFocus();
        hideSoftInput(window.getContext(), focus != null ? focus : window.getDecorView());
    }

    public static void hideKeyboard(Context context, View view) {
        hideSoftInput(context, view);
    }

    public static void hideKeyboard(View view) {
        hideSoftInput(view);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        hideSoftInput(context, view);
    }

    public static void hideKeyboardForToken(Context context, IBinder windowToken) {
        hideSoftInput(context, windowToken);
    }

    public static void hideKeyboardFor(Context context, View view) {
        hideSoftInput(context, view);
    }

    /** Hides the keyboard of the panel's window. */
    public static void hidePanel(ViewGroup panel) {
        hideSoftInput(panel);
    }

    public static void showSoftInput(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void showKeyboard(Context context, EditText editText) {
        showSoftInput(context, editText);
    }

    /** Touching anything outside a text field hides the keyboard. */
    public static void setupKeyboardHiding(final Activity activity, View view) {
        if (view == null) {
            return;
        }
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftInput(activity, v);
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupKeyboardHiding(activity, group.getChildAt(i));
            }
        }
    }

    // ---- record panel tips ----

    /** Tells the user no more recordings can be added. */
    public static void showRecordLimit(ViewGroup recordPanel) {
        if (recordPanel != null) {
            Toast.makeText(recordPanel.getContext(), R.string.record_count_limit, Toast.LENGTH_SHORT).show();
        }
    }

    public static void notifyLimitReached(ViewGroup recordPanel) {
        showRecordLimit(recordPanel);
    }

    // ---- sizes ----

    public static int dpToPx(Context context, float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dpToPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The full height of the display, system bars included. */
    public static int getDisplayHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return getScreenHeight(context);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    // ---- windows and dialogs ----

    /** The back key does not close the dialog. */
    public static void disableBackKey(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    /** Full screen (video conference screens in landscape). */
    public static void adjustWindow(Window window) {
        setFullScreen(window);
    }

    public static void setFullScreen(Window window) {
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void hideStatusBar(Window window) {
        setFullScreen(window);
    }

    /** Keeps the screen on and resizes the content for the keyboard (class screens). */
    public static void setupWindow(Window window) {
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setSoftInputAdjust(window);
        }
    }

    public static void setSoftInputAdjust(Window window) {
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Colors the status bar.
     *
     * @param lightMode   dark text on a light bar
     * @param colorRes    the bar's color
     * @param translucent the content is laid out under the bar
     */
    public static void setStatusBar(Activity activity, boolean lightMode, int colorRes, boolean translucent) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        int color = ContextCompat.getColor(activity, colorRes);
        Window window = activity.getWindow();
        if (translucent) {
            UIAction.setStatusBarColor(window, color);
        } else {
            window.setStatusBarColor(color);
        }
        StatusBarUtil.setStatusBarMode(activity, lightMode);
    }

    public static void applyStatusBarStyle(Activity activity, boolean lightMode, int colorRes, boolean translucent) {
        setStatusBar(activity, lightMode, colorRes, translucent);
    }
}
