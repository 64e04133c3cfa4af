/*
 * Panel that turns speech into text for a target EditText. Pressing the start button shows a
 * non-cancelable "recognizing" dialog and starts recognition through the shared SpeechHelper, and
 * each result rewrites the field. Releasing or cancelling the touch dismisses the dialog and stops
 * recognition. The close button hides the panel and unselects the control view, and detaching
 * releases the recognizer. The buttons are looked up in onFinishInflate, so the inflated layout
 * must contain both ids.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.LoadingDialog;
import cn.soldalix.groups.utils.SpeechHelper;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

public class VoiceInputLayout extends ConstraintLayout implements View.OnClickListener {
    private EditText inputEditText;
    private ImageView controlView;
    private LoadingDialog progressDialog;

    public VoiceInputLayout(Context context) {
        super(context);
    }

    public VoiceInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoiceInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onClick(View v) {
        // Hides the whole panel; the control view is cleared only if one was set.
        setVisibility(View.GONE);
        if (null != controlView) {
            controlView.setSelected(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The recognizer belongs to the shared SpeechHelper, so it is released when this panel
        // leaves the window.
        SpeechHelper.getInstance().releaseRecognizer();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        progressDialog = new LoadingDialog(getContext());
        progressDialog.setMessageRes(R.string.recognizing);
        // Not cancelable, so the dialog closes only through the release handling below.
        progressDialog.setCancelable(false);

        Button startRecord = (Button) findViewById(R.id.start_voice_change_text);
        startRecord.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        // The recognizer is requested again on every press, before recognition
                        // starts; the init result code is ignored.
                        SpeechHelper.getInstance().getRecognizer(getContext(), true, new InitListener() {
                            @Override
                            public void onInit(int code) {

                            }
                        });
                        SpeechHelper.getInstance().startRecognition(new SpeechHelper.LoggingRecognizerListener() {
                            @Override
                            public void onError(SpeechError speechError) {
                                super.onError(speechError);
                            }

                            @Override
                            public void onResult(RecognizerResult results, boolean isLast) {
                                super.onResult(results, isLast);
                                String text = SpeechHelper.getInstance().appendResult(results);
                                if (inputEditText != null) {
                                    // The field is replaced with whatever appendResult returns,
                                    // not appended to, and the cursor is moved to the end.
                                    inputEditText.setText(text);
                                    inputEditText.setSelection(text.length());
                                }
                            }
                        });
                    }
                    break;
                    // Cancel is handled like release, so recognition also stops when the gesture
                    // is taken away from the button.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        progressDialog.dismiss();
                        SpeechHelper.getInstance().stopRecognition();
                    }
                    break;
                }
                // Returning false leaves the event to the button's normal touch handling.
                return false;
            }
        });
        //关闭
        Button close = (Button) findViewById(R.id.btn_close);
        close.setOnClickListener(this);

    }

    public void setControllView(ImageView controlView) {
        this.controlView = controlView;
    }

    public void setEditText(EditText editText) {
        this.inputEditText = editText;
    }
}
