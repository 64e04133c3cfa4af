package cn.soldalix.architecture.vclib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.soldalix.groups.R;

/**
 * Shows the right answer (mode 1) or the explanation (mode 2) of a question in class.
 */
public class AnswerDialog extends Dialog {

    public static final int MODE_ANSWER = 1;
    public static final int MODE_EXPLAIN = 2;

    private TextView titleView;
    private TextView contentView;
    private CharSequence content;
    private int mode = MODE_ANSWER;

    public AnswerDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getContext().getResources().getDisplayMetrics());
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        titleView = new TextView(getContext());
        contentView = new TextView(getContext());
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(contentView);
        root.addView(titleView);
        root.addView(scroll);
        setContentView(root);
        bind();
    }

    /**
     * @param mode {@link #MODE_ANSWER} or {@link #MODE_EXPLAIN}
     */
    public void setContent(CharSequence content, int mode) {
        this.content = content;
        this.mode = mode;
        bind();
    }

    private void bind() {
        if (titleView == null) {
            return;
        }
        titleView.setText(mode == MODE_EXPLAIN ? R.string.praxis_answer_content : R.string.praxis_right_answer);
        contentView.setText(content);
    }
}
