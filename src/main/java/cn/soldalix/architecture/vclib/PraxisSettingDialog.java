/*
 * Edits the score and countdown time of a question that a Message carries as JSON in its extension
 * type. showFor parses that JSON into a Question, fills the two fields with "1" and "0" when they
 * are empty, and shows the dialog only when the parse yields a question with an id. On OK the
 * edited values go back into the Question, it is re-serialised into the message, and the listener
 * may be told, together with the sync checkbox state. The modified flag records whether the
 * checkbox changed after showFor attached its watcher; resetSync detaches the watcher and clears
 * the flag.
 */
package cn.soldalix.architecture.vclib;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToastUtils;

/**
 * 习题设置对话框
 */
public class PraxisSettingDialog extends Dialog implements View.OnClickListener {
    /**
     * Receives the message with the edited question already written back into it, the question
     * itself, and whether the sync box is ticked.
     */
    public interface OnConfirmListener {
        void onConfirm(Message message, Question praxisInfo, boolean isSync);
    }

    private Question praxisInfo;

    private EditText scoreEdit;
    private EditText countDownEdit;

    /**
     * Becomes true on any checkbox change after showFor attaches its listener; onClick uses it to
     * decide whether the listener is called at all.
     */
    public boolean modified;
    private CheckBox syncCheckBox;

    private Message message;

    OnConfirmListener confirmListener;

    public PraxisSettingDialog(@NonNull Context context) {
        super(context, R.style.dialog);
        initLayout(context);
    }

    private void initLayout(Context context) {
        setContentView(R.layout.vc_praxis_setting_dialog);
        ImageView back = findViewById(R.id.back);
        ImageView okButton = findViewById(R.id.ok);
        countDownEdit = findViewById(R.id.count_down_edit);
        scoreEdit = findViewById(R.id.score_edit);
        syncCheckBox = findViewById(R.id.cb_sync_all);
        okButton.setOnClickListener(this);
        back.setOnClickListener(this);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        // The dialog takes 80% of the screen width, truncated to whole pixels, e.g. a 1080 px wide
        // screen gives 864 px.
        params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8); //设置宽度
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    public void resetSync() {
        syncCheckBox.setOnCheckedChangeListener(null);
        modified = false;
    }

    public void setConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
    }

    public void showFor(Message message, boolean isChecked) {
        this.message = message;
        // The checked state is set before the listener is attached, so this programmatic change
        // never marks the dialog as modified.
        syncCheckBox.setChecked(isChecked);
        syncCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                modified = true;
            }
        });
        String extensionType = message.getExtensionType();
        // On an empty or unparsable extension the dialog stays hidden and only a toast appears,
        // but the message, checkbox state and watcher set above remain in place.
        if (StringUtils.isEmpty(extensionType)) {
            ToastUtils.show(getContext(), R.string.praxis_info_error);
            return;
        }
        
        praxisInfo = Question.parse(extensionType);
        if (praxisInfo == null || praxisInfo.getId() == null) {
            ToastUtils.show(getContext(), R.string.praxis_info_error);
            return;
        }

        // Empty points are shown as "1" and an empty countdown as "0"; onClick applies the same
        // defaults when the user clears a field.
        String point = StringUtils.isNotEmpty(praxisInfo.points) ? praxisInfo.points : "1";
        scoreEdit.setText(point);

        String countdownTime = StringUtils.isNotEmpty(praxisInfo.countdownTime) ? praxisInfo.countdownTime : "0";
        countDownEdit.setText(countdownTime);

        super.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            dismiss();
        } else if (id == R.id.ok) {
            // The dialog is dismissed first; the edit fields still hold their text, so reading
            // them afterwards works.
            dismiss();

            String score = scoreEdit.getText().toString();
            // praxisInfo is the question parsed by the last successful showFor, and it is changed
            // in place.
            praxisInfo.points = StringUtils.defaultIfEmpty(score, "1");

            String countDown = countDownEdit.getText().toString();
            praxisInfo.countdownTime = StringUtils.defaultIfEmpty(countDown, "0");

            message.setExtensionType(praxisInfo.toJson());
            if (confirmListener != null) {
                // The edited values are written into the message either way, but the listener is
                // skipped when the box is unticked and was never toggled; ticking and then
                // unticking it still notifies, with isSync false.
                if (modified || syncCheckBox.isChecked()) {
                    confirmListener.onConfirm(message, praxisInfo, syncCheckBox.isChecked());
                }
            }
        }
    }
}
