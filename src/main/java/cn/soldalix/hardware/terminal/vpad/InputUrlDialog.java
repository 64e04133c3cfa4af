/*
 * Shows a dialog, 80% of the screen wide, in which the user types a URL that is handed to a
 * listener. The constructor sets the layout and then wires the back and OK buttons, and each show
 * resets the text to a default prefix. OK passes non-empty text to the listener and closes the
 * dialog. Empty text only shows a toast.
 */
package cn.soldalix.hardware.terminal.vpad;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToastUtils;

public class InputUrlDialog extends Dialog implements View.OnClickListener {

    private  EditText urlEdit;

    public interface UrlInputListener {
        void onUrlEntered(String url);
    }

    UrlInputListener listener;

    /**
     * Order matters here: views can only be looked up after setContentView, so initViews comes
     * last. The width is 80% of the display width; for example, 1080 px gives 864 px.
     */
    public InputUrlDialog(@NonNull Context context) {
        super(context, R.style.vcDialog);
        setFullscreenFlag();
        setContentView(getLayoutResId());
        Window window = this.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        double w = getContext().getResources().getDisplayMetrics().widthPixels;
        wlp.width = (int) (w * 0.8);
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);
        initViews();
    }

    private void setFullscreenFlag() {
        // Below KitKat the window keeps its default flags.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void fillDefaultUrl() {
        String url = "http://www..com";
        urlEdit.setText(url);
        // place the cursor right after "http://www."
        urlEdit.setSelection(11);
    }

    /**
     * The dialog is dismissed even when no listener is set. With empty text it stays open so the
     * user can retry.
     */
    private  void submitUrl() {
        String url = urlEdit.getText().toString();
        if (StringUtils.isNotEmpty(url)) {
            if (listener != null) {
                listener.onUrlEntered(url);
            }
            this.dismiss();
        } else {
            ToastUtils.showToast(getContext(), AppResources.getString(R.string.please_input_url));
        }
    }

    public int getLayoutResId() {
        return R.layout.dialog_input_url;
    }

    public void setListener(UrlInputListener listener) {
        this.listener = listener;
    }

    protected void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        urlEdit = (EditText) findViewById(R.id.edit_content);
        fillDefaultUrl();
    }



    @Override
    public void onClick(View v) {
        int r = v.getId();
        if (r == R.id.back) {
            this.dismiss();
        } else if (r == R.id.ok) {
            submitUrl();
        }
    }

    /**
     * Refilling after super.show discards whatever was typed last time, so a reused dialog always
     * opens on the default text.
     */
    @Override
    public void show() {
        super.show();
        fillDefaultUrl();
    }
}
