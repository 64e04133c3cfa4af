/*
 * Declares a dialog on top of DialogInterface, with setters for icon, resources, title, message,
 * buttons, progress maximum, cancel behaviour and cancel or dismiss listeners, plus show and
 * isShowing.
 */
package cn.soldalix.groups.utils;

import android.content.DialogInterface;
import android.content.res.Resources;

/**
 * 对话框
 */
public interface MessageDialog extends DialogInterface {
    void setIconResId(int resId);

    void setResources(Resources resources);

    void setCancelable(boolean flag);

    void setMaxProgress(int max);

    void setTitle(int titleId);

    void setTitle(CharSequence title);

    void setMessageResId(int resId);

    boolean isShowing();

    void setButton(int whichButton, CharSequence text, OnClickListener listener);

    void setCanceledOnTouchOutside(boolean cs);

    void setMessage(CharSequence message);

    void setOnCancelListener(OnCancelListener cancelListener);

    void setOnDismissListener(OnDismissListener dismissListener);

    void show();
}
