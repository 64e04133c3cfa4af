package cn.soldalix.architecture.class_util.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ClassUtilData;

/**
 * A classroom question on the student's screen: a title, the question's own layout
 * ({@link #getLayoutResId()}) and a submit button. Submitting builds the answer
 * ({@link #buildResult()}) and hands it to the submit listener; null means nothing to send.
 */
public abstract class BasePraxisView extends LinearLayout implements View.OnClickListener {

    public interface PraxisSubmitListener {
        void onSubmit(ClassUtilData.TcpData data);
    }

    /** An answer: the question type and the chosen options ("A,C"). */
    public static class AnswerData extends ClassUtilData.TcpData {
        public Integer praxisType;
        public String answer;
    }

    protected TextView titleView;
    protected Button submitButton;
    protected FrameLayout contentView;
    private PraxisSubmitListener submitListener;
    private int type;

    public BasePraxisView(@NonNull Context context) {
        this(context, null);
    }

    public BasePraxisView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BasePraxisView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(18);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentView = new FrameLayout(context);
        LayoutInflater.from(context).inflate(getLayoutResId(), contentView, true);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        submitButton = new Button(context);
        submitButton.setText(R.string.submit);
        submitButton.setOnClickListener(this);
        addView(submitButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        findViews();
    }

    /** Finds the views of the question's layout; subclasses add theirs after calling this. */
    protected void findViews() {
    }

    /** The answer to send, or null when there is none yet. */
    protected abstract ClassUtilData.TcpData buildResult();

    abstract int getLayoutResId();

    public void setOnSubmitListener(PraxisSubmitListener listener) {
        this.submitListener = listener;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setTitle(int titleRes) {
        titleView.setText(titleRes);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    @Override
    public void onClick(View v) {
        if (v == submitButton) {
            ClassUtilData.TcpData data = buildResult();
            if (data != null && submitListener != null) {
                submitListener.onSubmit(data);
            }
        }
    }

    /** Stops what runs on its own (timers); the view is not used afterwards. */
    public void release() {
        submitListener = null;
    }
}
