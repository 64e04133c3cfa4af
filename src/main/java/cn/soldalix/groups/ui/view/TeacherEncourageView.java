package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.soldalix.groups.logic.transport.data.QuestionInfo;

/**
 * One question of a teacher's encouragement: its number and title, and five stars to rate it.
 */
public class TeacherEncourageView extends LinearLayout {

    private TextView titleView;
    private RatingBar ratingBar;

    public TeacherEncourageView(Context context) {
        super(context);
        build();
    }

    public TeacherEncourageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        build();
    }

    private void build() {
        if (titleView != null) {
            return;
        }
        setOrientation(VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(pad, pad, pad, pad);
        titleView = new TextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        addView(titleView);
        ratingBar = new RatingBar(getContext());
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        addView(ratingBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void bind(int index, QuestionInfo.QuestionItem item) {
        build();
        titleView.setText(index + ". " + (item.getTitle() == null ? "" : item.getTitle()));
        Integer score = item.getScore();
        ratingBar.setRating(score == null ? 0 : score);
    }

    public int getRatingScore() {
        return (int) ratingBar.getRating();
    }
}
